/*
 * Carries the JSON service URL that NumberPoolRequestTask's operation reads when it builds its
 * POST.
 */
package ru.tellevan.android.mttphone.json.numberpool;

public class NumberPoolRequestData {

	private String jsonUrl;
	
	public NumberPoolRequestData(String jsonUrl) {
		this.jsonUrl = jsonUrl;
	}
	
	public String getJsonUrl() {
		return this.jsonUrl;
	}

}
