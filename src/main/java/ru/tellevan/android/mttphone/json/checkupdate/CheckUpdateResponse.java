/*
 * Immutable holder for the number pool hash read from the update-check reply.
 */
package ru.tellevan.android.mttphone.json.checkupdate;

public class CheckUpdateResponse {
	private final String hash;

	public CheckUpdateResponse(String hash) {
		this.hash = hash;
	}

	public String getHash() {
		return hash;
	}

}
