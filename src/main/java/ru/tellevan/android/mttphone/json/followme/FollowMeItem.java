/*
 * Mutable follow-me entry made of an order, a phone number and a timeout. It is built from
 * explicit values, from defaults, or by parsing the string fields of a JSONFollowMeItem, and
 * equalsItem compares all three fields.
 */
package ru.tellevan.android.mttphone.json.followme;

public class FollowMeItem {

	private int order;
	private String number;
	private int timeout;

	public FollowMeItem(int ORDER, String NUMBER, int TIMEOUT) {
		this.setOrder(ORDER);
		this.setNumber(NUMBER);
		this.setTimeout(TIMEOUT);
	}

	public FollowMeItem() {
		// Defaults are order 100000, an empty number and timeout 10.
		this.setOrder(100000);
		this.setNumber("");
		this.setTimeout(10);
	}

	public FollowMeItem(JSONFollowMeItem jfmi) {
		// Integer.parseInt throws NumberFormatException if the id or timeout is null or not a
		// decimal integer, so "5" gives 5 but "5s" fails.
		this.order = Integer.parseInt(jfmi.getId());
		this.number = jfmi.getNumber();
		this.timeout = Integer.parseInt(jfmi.getTimeout());
	}

	@Override
	public String toString() {
		return "follow me item // order:" + order + "  number:" + number + "  timeout:" + timeout;
	}
	
	/**
	 * Text representation used for logging.
	 */
	public String getString() {
		return "follow me item // order:" + order + "  number:" + number + "  timeout:" + timeout;
	}
	
	public int getOrder() {
		return order;
	}

	public void setOrder(int order) {
		this.order = order;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public int getTimeout() {
		return timeout;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}
	
	/**
	 * This item's number must be non-null, because the comparison calls number.equals on it.
	 */
	public boolean equalsItem(FollowMeItem otherFollowMeItem) {
		return order == otherFollowMeItem.getOrder() &&
				timeout == otherFollowMeItem.getTimeout()&&
				number.equals(otherFollowMeItem.getNumber());
	}

}
