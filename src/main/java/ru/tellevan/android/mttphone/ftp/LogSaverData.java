/*
 * Immutable holder for log text and the id part of the uploaded file's name.
 */
package ru.tellevan.android.mttphone.ftp;

public class LogSaverData {
	
	private final String data;
	
	private final String prefix;
	
	public LogSaverData(String data, String prefix) {
		this.data = data;
		this.prefix = prefix;
	}
	
	public String getData() {
		return data;
	}
	
	public String getPrefix() {
		return prefix;
	}

}
