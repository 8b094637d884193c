/*
 * Uploads a string as a file to an FTP server: storeString connects and logs in, ftpUpload encodes
 * the text as UTF-8 and stores it under the given path, and disconnectClient runs afterwards;
 * failures are printed and reported as false rather than thrown.
 */
package ru.tellevan.android.mttphone.ftp;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import org.apache.commons.net.ftp.FTPClient;

public class FTPManager {
	
	public static boolean storeString(String domainURL, String login, String password, String data, String path) {
		boolean result = false;
		FTPClient client = new FTPClient();
		try {
			client.connect(domainURL);
			boolean loggedIn = client.login(login, password);
			// A failed login returns false at once, but the finally block still logs out and
			// disconnects.
			if (loggedIn != true) {
				return false;
			}
			result = ftpUpload(client, data, path);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			disconnectClient(client);
		}
		return result;
	}
	
	private static boolean disconnectClient(FTPClient client) {
		boolean result = false;
		try {
			client.logout();
			client.disconnect();
			result = true;
		} catch (Exception e) { } // Attempting to disconnect after connecting unsuccessfully causes various kinds of exceptions.
		return result;
	}
	
	public static boolean ftpUpload(FTPClient client, String input, String path) {
		boolean result = false;
		try {
			InputStream inputStream = new ByteArrayInputStream(input.getBytes("UTF-8"));
			try {
				// The result of storeFile becomes the result here; an IOException leaves it false,
				// and the stream is closed either way.
				result = client.storeFile(path, inputStream);
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return result;
	}

}
