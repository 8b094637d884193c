/*
 * Immutable price, currency and phone for one tariff.
 */
package ru.tellevan.android.mttphone.json.tariff;

public class TariffResponse {

	private final String price;
	private final String currency;
	private final String phone;

	public TariffResponse(String price, String currency, String phone) {
		this.price = price;
		this.currency = currency;
		this.phone = phone;
	}

	public String getPrice() {
		return price;
	}

	public String getCurrency() {
		return currency;
	}

	public String getPhone() {
		return phone;
	}

	public String getReadable() {
		String priceSafe = price == null ? "" : price;
		return priceSafe + " " + (currency == null ? "" : currency);
	}

	/**
	 * True only when price and currency are both null or empty, since getReadable then yields the
	 * lone space: null/null gives " " (length 1), "5"/null gives "5 " (length 2).
	 */
	public boolean isEmpty() {
		return getReadable().length() == 1;
	}
}
