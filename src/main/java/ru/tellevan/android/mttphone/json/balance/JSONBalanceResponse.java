/*
 * Immutable balance and currency pair parsed from the balance reply, with a "balance currency"
 * display string.
 */
package ru.tellevan.android.mttphone.json.balance;

public class JSONBalanceResponse {
	private final String balance;
	private final String currency;
	
	public JSONBalanceResponse(String balance, String currency) {
		this.balance = balance;
		this.currency = currency;
	}
	
	public String getPrice() {
		return balance;
	}
	
	public String getCurrency() {
		return currency;
	}
	
	public String getReadable() {
		String balanceSafe = (balance==null) ? "" : balance;
		return balanceSafe + " " + (currency==null ? "" : currency);
	}
	
	/**
	 * A length of 1 means only the space remains, so both parts were null or empty. For example,
	 * null and "" give " ".
	 */
	public boolean isEmpty() {
		return getReadable().length()==1;
	}
	
}
