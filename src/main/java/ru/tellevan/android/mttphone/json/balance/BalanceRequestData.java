/*
 * Holds the login, password, service URL and currency-code mapping for one balance request, so
 * that BalanceRequestTask can read them from a single object.
 */
package ru.tellevan.android.mttphone.json.balance;

import android.content.Context;

import java.util.Map;

import ru.tellevan.android.mttphone.PhonePreferenceManager;
import ru.tellevan.android.mttphone.json.MTTJSON;

public class BalanceRequestData {
	private final String login;
	private final String password;
	private final String jsonUrl;
	private final Map<String,String> currencies;
	
	public BalanceRequestData(String login, String password, Context context, Map<String,String> currencies) {
		this.login = login;
		this.password = password;
		// The preference value is passed through MTTJSON.getJsonURL here. The other constructor
		// stores the given URL as it is.
		this.jsonUrl = MTTJSON.getJsonURL(PhonePreferenceManager.getJsonUrl(context));
		this.currencies = currencies;
	}
	
	public BalanceRequestData(String login, String password, String jsonUrl, Map<String,String> currencies) {
		this.login = login;
		this.password = password;
		this.jsonUrl = jsonUrl;
		this.currencies = currencies;
	}
	
	public String getLogin() {
		return login;
	}
	
	public String getPassword() {
		return password;
	}
	
	public String getJsonUrl() {
		return jsonUrl;
	}
	
	/**
	 * The map must not be null. This and getMappingForCurrency both call methods on it directly.
	 */
	public boolean hasMappingForCurrency(String currency) {
		return currencies.containsKey(currency);
	}
	
	/**
	 * Falls back to the code itself when no key exists. For a map {"USD":"$"}, "USD" gives "$" and
	 * "EUR" gives "EUR". A key that is present but mapped to null gives null.
	 */
	public String getMappingForCurrency(String currency) {
		return currencies.containsKey(currency) ? currencies.get(currency) : currency;		
	}
	
}
