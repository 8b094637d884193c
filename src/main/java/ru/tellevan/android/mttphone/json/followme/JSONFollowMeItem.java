/*
 * Holds one follow-me entry as parsed from the server reply, with id, number and timeout kept as
 * strings; FollowMeItem converts id and timeout to int.
 */
package ru.tellevan.android.mttphone.json.followme;

public class JSONFollowMeItem {
	
	private final String id;
	private final String number;
	private final String timeout;
	
	public JSONFollowMeItem(String id, String number, String timeout) {
		this.id = id;
		this.number = number;
		this.timeout = timeout;
	}
	
	public String getId() {
		return id;
	}
	
	public String getNumber() {
		return number;
	}
	
	public String getTimeout() {
		return timeout;
	}
}
