/*
 * Carries what a voicemail deletion needs: login, password, JSON URL, the ids to delete, a
 * ConnectivityManager and the Wi-Fi-only preference. The Context constructor reads each value from
 * PhonePreferenceManager and the system connectivity service, while the other takes them
 * ready-made. No setters exist, so the references are fixed after construction.
 */
package ru.tellevan.android.mttphone.json.voice2email;

import android.content.Context;
import android.net.ConnectivityManager;

import java.util.List;

import ru.tellevan.android.mttphone.PhonePreferenceManager;
import ru.tellevan.android.mttphone.json.MTTJSON;

/**
 * Task parameters, used for deleting items from voicemail list
 */
public class Voice2EmailDeleteItemsRequestData {

	private String username;
	private String password;
	private String jsonUrl;
	private List<String> ids;
	private ConnectivityManager connectivityManager;
	private boolean onlyWiFi;

	public Voice2EmailDeleteItemsRequestData(String username, String password,
			List<String> ids, String jsonUrl,
			ConnectivityManager connectivityManager, boolean onlyWiFi) {
		this.username = username;
		this.password = password;
		this.ids = ids;
		this.jsonUrl = jsonUrl;
		this.connectivityManager = connectivityManager;
		this.onlyWiFi = onlyWiFi;
	}

	public Voice2EmailDeleteItemsRequestData(Context context, List<String> ids) {
		this.username = PhonePreferenceManager.getCurrentLogin(context);
		this.password = PhonePreferenceManager.getCurrentPassword(context);
		// Uses the Context overload of MTTJSON.getJsonURL, whereas the tariff data passes a
		// preference string to it.
		this.jsonUrl = MTTJSON.getJsonURL(context);
		this.ids = ids;
		this.connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		this.onlyWiFi = PhonePreferenceManager.onlyWiFi(context);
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

	/**
	 * Returns the list passed in, not a copy, so later changes by either side are visible to both.
	 */
	public List<String> getIds() {
		return ids;
	}

	public ConnectivityManager getConnectivityManager() {
		return connectivityManager;
	}

	public boolean onlyWiFi() {
		return onlyWiFi;
	}
}
