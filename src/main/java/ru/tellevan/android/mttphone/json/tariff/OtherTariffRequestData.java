/*
 * Holds the inputs for a tariff lookup: the dialled number, the JSON service URL and a
 * currency-code map. The Context constructor resolves the URL from preferences through MTTJSON,
 * while the String constructor keeps the URL exactly as given.
 */
package ru.tellevan.android.mttphone.json.tariff;

import android.content.Context;

import java.util.Map;

import ru.tellevan.android.mttphone.PhonePreferenceManager;
import ru.tellevan.android.mttphone.json.MTTJSON;

public class OtherTariffRequestData {

	private final String phone;
	private final String jsonUrl;
	private final Map<String, String> currencies;

	public OtherTariffRequestData(String phone, Context context,
			Map<String, String> currencies) {
		this.phone = phone;
		jsonUrl = MTTJSON.getJsonURL(PhonePreferenceManager.getJsonUrl(context));
		this.currencies = currencies;
	}

	public OtherTariffRequestData(String phone, String jsonUrl,
			Map<String, String> currencies) {
		this.phone = phone;
		this.jsonUrl = jsonUrl;
		this.currencies = currencies;
	}

	public String getPhone() {
		return phone;
	}

	public String getJsonURL() {
		return jsonUrl;
	}
	
	public boolean hasMappingForCurrency(String currency) {
		return currencies.containsKey(currency);
	}
	
	/**
	 * Falls back to the code itself when no mapping exists: with {"RUR"→"RUB"}, "RUR" gives "RUB"
	 * and "USD" gives "USD"; a key mapped to null returns null.
	 */
	public String getMappingForCurrency(String currency) {
		return currencies.containsKey(currency) ? currencies.get(currency)
				: currency;
	}
}
