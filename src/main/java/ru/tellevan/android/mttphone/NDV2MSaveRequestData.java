/*
 * Holds the values for a save request. Username and password are read once from the given
 * AccountData during construction, so later account changes are not reflected. The Context is kept
 * for whoever consumes the request.
 */
package ru.tellevan.android.mttphone;

import android.content.Context;

public class NDV2MSaveRequestData {
	private String username;
	private String password;
	private boolean status;
	private String eMail;
	private int delay;
	private Context context;
	
	NDV2MSaveRequestData(AccountData accountData, boolean status, String eMail, int delay, Context context){
		
		this.username = accountData.getUsername(context);
		this.password = accountData.getPassword(context);
		this.status = status;
		this.eMail = eMail;
		this.delay = delay;
		this.context = context;
	}

	public String getUsername() {
		return username;
	}
	
	public String getPassword() {
		return password;
	}

	public boolean getStatus() {
		return status;
	}
	
	public String getEmail() {
		return eMail;
	}

	public int getDelay() {
		return delay;
	}
	

	public Context getContext() {
		return context;
	}


}
