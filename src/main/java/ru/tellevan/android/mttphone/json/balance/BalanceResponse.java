/*
 * Immutable balance result that also carries the login, with a "balance currency" display string.
 */
package ru.tellevan.android.mttphone.json.balance;

public class BalanceResponse {
	private final String balance;
	private final String currency;
	private final String login;
	
	public BalanceResponse(String balance, String currency, String login) {
		this.balance = balance;
		this.currency = currency;
		this.login = login;
	}
	
	public String getPrice() {
		return balance;
	}
	
	public String getCurrency() {
		return currency;
	}
	
	public String getLogin() {
		return login;
	}
	
	/**
	 * A null balance or currency is treated as "". For example, "12.5" with "RUB" gives "12.5
	 * RUB".
	 */
	public String getReadable() {
		String balanceSafe = (balance==null) ? "" : balance;
		return balanceSafe + " " + (currency==null ? "" : currency);
	}
	
	/**
	 * True only when both parts are null or empty, since the result is then the single separating
	 * space " ".
	 */
	public boolean isEmpty() {
		return getReadable().length()==1;
	}
	
}
