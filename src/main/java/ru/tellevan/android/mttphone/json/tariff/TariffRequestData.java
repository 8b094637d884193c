/*
 * Adds the caller's own number to the tariff lookup inputs, which TariffRequestTask sends ahead of
 * the dialled number; both constructors hand the other arguments to the matching parent
 * constructor.
 */
package ru.tellevan.android.mttphone.json.tariff;

import android.content.Context;

import java.util.Map;

/**
 * Tariff request data
 */
public class TariffRequestData extends OtherTariffRequestData {

	private final String userPhone;

	public TariffRequestData(String userPhone, String phone, Context context,
			Map<String, String> currencies) {
		super(phone, context, currencies);
		this.userPhone = userPhone;
	}

	public TariffRequestData(String userPhone, String phone, String jsonUrl,
			Map<String, String> currencies) {
		super(phone, jsonUrl, currencies);
		this.userPhone = userPhone;
	}

	public String getUserPhone() {
		return userPhone;
	}

}
