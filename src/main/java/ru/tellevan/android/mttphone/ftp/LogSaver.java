/*
 * Uploads log text to a fixed FTP server under a name built from a prefix, the caller's id and the
 * current local time; true means login and upload both succeeded.
 */
package ru.tellevan.android.mttphone.ftp;

import android.util.Log;

import java.util.Calendar;

public class LogSaver {
	
	private static final String DOMAIN = "logs.example";
	private static final String LOGIN = "FTP_LOGIN_PLACEHOLDER";
	private static final String PASSWORD = "FTP_PASSWORD_PLACEHOLDER";
	private static final String ANDROID_PREFIX = "A";
	
	public static boolean storeLog(String input, String id) {
		Log.d("CRI", "log storing operation started");
		// For id "42" the name starts "A-42-" and ends with the timestamp.
		String path = ANDROID_PREFIX + "-" + id + "-" + getCurrentDateString();
		return FTPManager.storeString(DOMAIN, LOGIN, PASSWORD, input, path);
	}
	
	private static String getCurrentDateString() {
		String dateString = new String();
		Calendar calendar = Calendar.getInstance();
		int year = calendar.get(Calendar.YEAR);
		// Calendar months start at zero, so one is added.
		int month = calendar.get(Calendar.MONTH) + 1;
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		int minute = calendar.get(Calendar.MINUTE);
		int second = calendar.get(Calendar.SECOND);
		int[] dateParameters = { year, month, day, hour, minute, second };
		for (int parameter : dateParameters) {
			dateString += addZeroes(Integer.toString(parameter), 2);
		}
		return dateString;
	}
	
	private static String addZeroes(String input, int finalLength) {
		int initialLength = input.length();
		// Inputs that are already long enough, such as a four-digit year, come back unchanged;
		// shorter ones get leading zeros, so 5 becomes "05".
		if (initialLength >= finalLength) {
			return input;
		}
		String output = new String();
		for (int i = 0; i < finalLength - initialLength; ++i) {
			output += "0";
		}
		output += input;
		return output;
	}

}
