package ru.tellevan.android.system;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Base64 text codec for stored binary values and downloaded files, on top of android.util.Base64.
 */
public class Base64 {

	/**
	 * Encodes the bytes as one line of Base64 text.
	 */
	public static String encodeBytes(byte[] source) {
		return android.util.Base64.encodeToString(source, android.util.Base64.NO_WRAP);
	}

	/**
	 * Decodes Base64 text; line breaks are skipped. Bad input throws IllegalArgumentException.
	 */
	public static byte[] decode(String s) {
		return android.util.Base64.decode(s, android.util.Base64.DEFAULT);
	}

	/**
	 * Decodes Base64 text into the file at the given path, replacing it; missing folders are made.
	 */
	public static void decodeToFile(String dataToDecode, String filename) throws IOException {
		File file = new File(filename);
		File dir = file.getParentFile();
		if (dir != null && !dir.exists()) {
			dir.mkdirs();
		}
		FileOutputStream out = new FileOutputStream(file);
		try {
			out.write(decode(dataToDecode));
		} finally {
			out.close();
		}
	}
}
