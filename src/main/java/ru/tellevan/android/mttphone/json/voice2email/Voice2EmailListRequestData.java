/*
 * Holds the login, password and JSON endpoint URL used by the voice-mail list request.
 */
package ru.tellevan.android.mttphone.json.voice2email;

import android.content.Context;

import ru.tellevan.android.mttphone.PhonePreferenceManager;
import ru.tellevan.android.mttphone.json.MTTJSON;

public class Voice2EmailListRequestData {
	private final String username;
	private final String password;
	private final String jsonUrl;
	
	/**
	 * All three values are read once here and kept in final fields, so later preference changes do
	 * not reach an existing instance.
	 */
	public Voice2EmailListRequestData(Context context) {
		username = PhonePreferenceManager.getCurrentLogin(context);
		password = PhonePreferenceManager.getCurrentPassword(context);
		jsonUrl = MTTJSON.getJsonURL(context);
	}
	
	public String getUsername() {
		return username;
	}
	
	public String getPassword() {
		return password;
	}

	public String getJsonUrl() {
		return jsonUrl;
	}
}
