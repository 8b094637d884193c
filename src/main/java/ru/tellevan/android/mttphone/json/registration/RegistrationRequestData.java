/*
 * Bundles the phone, email and password that RegistrationRequestTask sends as positional params,
 * plus the URL the request is posted to; all four are fixed at construction.
 */
package ru.tellevan.android.mttphone.json.registration;

public class RegistrationRequestData {

	private final String phone;
	private final String email;
	private final String password;
	private final String jsonUrl;
	
	public RegistrationRequestData(String phone, String email, String password, String jsonUrl) {
		this.phone = phone;
		this.email = email;
		this.password = password;
		this.jsonUrl = jsonUrl;
	}
	
	public String getPhone() {
		return phone;
	}

	public String getEmail() {
		return email;
	}

	public String getPassword() {
		return password;
	}

	public String getJsonUrl() {
		return jsonUrl;
	}
}
