/*
 * Immutable input for ConfirmationRequestTask: the number, the confirmation code, the service URL
 * and a vendor tag.
 */
package ru.tellevan.android.mttphone.json.confirmation;

public class ConfirmationRequestData {
	private final String youmagicNumber;
	private final String confirmationCode;
	private final String jsonUrl;
	private final String vendor;
	
	public ConfirmationRequestData(String youmagicNumber, String confirmationCode, String jsonUrl){
		this.youmagicNumber = youmagicNumber;
		this.confirmationCode = confirmationCode;
		this.jsonUrl = jsonUrl;
		// "NONE" is what appears as VENDOR=[NONE] in the device description the task sends.
		this.vendor = "NONE";
	}
	
	public ConfirmationRequestData(String youmagicNumber, String confirmationCode, String jsonUrl, String vendor) {
		this.youmagicNumber = youmagicNumber;
		this.confirmationCode = confirmationCode;
		this.jsonUrl = jsonUrl;
		this.vendor = vendor;
	}

	public String getYoumagicNumber() {
		return youmagicNumber;
	}

	public String getConfirmationCode() {
		return confirmationCode;
	}

	public String getJsonUrl() {
		return jsonUrl;
	}

	public String getVendor() {
		return vendor;
	}
	
}
