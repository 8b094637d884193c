/*
 * Immutable input for CheckUpdateRequestTask: the platform and version to report, and the service
 * URL.
 */
package ru.tellevan.android.mttphone.json.checkupdate;

public class CheckUpdateData {
	private final String platform;
	private final String version;
	private final String jsonUrl;
	
	public CheckUpdateData(String platform, String version, String jsonUrl) {
		this.platform = platform;
		this.version = version;
		this.jsonUrl = jsonUrl;
	}
	
	public String getPlatform() {
		return platform;
	}
	
	public String getVersion() {
		return version;
	}
	
	public String getJsonUrl() {
		return jsonUrl;
	}
	
}
