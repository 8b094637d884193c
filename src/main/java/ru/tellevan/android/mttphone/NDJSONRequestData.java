package ru.tellevan.android.mttphone;

import android.content.Context;

/**
 * Account credentials for a JSON request. The username and password are read from the account when
 * the object is built, so later account changes are not seen.
 */
public class NDJSONRequestData {
	private String username;
	private String password;
	private Context context;

	NDJSONRequestData(AccountData accountData, Context context) {
		this.username = accountData.getUsername(context);
		this.password = accountData.getPassword(context);
		this.context = context;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}

	public Context getContext() {
		return context;
	}
}
