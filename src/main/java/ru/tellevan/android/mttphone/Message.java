package ru.tellevan.android.mttphone;

public class Message {

	private static final String DATE_KEY = "time";
	private static final String TEXT_KEY = "message";

	private final String messageText;
	private final long messageDate;

	/**
	 * Constructs new {@link Message}
	 * <code>source</code> format is <i>message=hello;time=1294314090;</i>
	 * 
	 * @param source
	 *            String with key-value pairs separated by ';' symbol
	 */
	Message(String source) {
		// Each key is found where a pair starts, at the beginning of source or right after ';',
		// and must be followed by '='.
		messageText = getItemContent(source, TEXT_KEY);
		messageDate = getDateFromMessage(source);
	}

	/**
	 * Retrieves message time from raw string
	 * 
	 * @param source
	 *            String with message time
	 * @return message time in msec from epoch
	 */
	private long getDateFromMessage(String source) {
		long date = 0;
		String messageDateString = getItemContent(source, DATE_KEY);
		// A missing or blank time gives 0. A non-numeric or space-padded value makes
		// Long.parseLong throw NumberFormatException.
		if (messageDateString != null && messageDateString.trim().length() > 0) {
			// Source time is in seconds. For example, time=1294314090 becomes 1294314090000 ms.
			date = Long.parseLong(messageDateString) * 1000;
		}
		return date;
	}

	/**
	 * Retrieves content by item type
	 * 
	 * @param source
	 *            String to retrieve value
	 * @param item
	 *            Name of key
	 * 
	 * @return Item value
	 */
	private String getItemContent(String source, String item) {
		String content = null;
		int itemIndex = (";" + source).indexOf(";" + item + "=");
		if (itemIndex != -1) {
			int msgLen = source.length();
			// The +1 skips the one separator after the key. In "message=hello;" the value spans
			// indices 8 to 13, giving "hello".
			int valueStartIndex = itemIndex + item.length() + 1;
			int valueEndIndex = source.indexOf(";", valueStartIndex);
			// The text may hold ';' itself: unless a time pair follows it, it runs to the last ';'.
			if (valueEndIndex != -1 && item.equals(TEXT_KEY)
					&& source.indexOf(";" + DATE_KEY + "=", valueStartIndex) == -1) {
				valueEndIndex = source.lastIndexOf(";");
			}
			// A value not followed by ';' yields null, so the last pair needs a trailing ';'.
			if (valueEndIndex != -1 && valueStartIndex < msgLen
					&& valueEndIndex < msgLen) {
				content = source.substring(valueStartIndex, valueEndIndex);
			}
		}
		return content;
	}

	public String getText() {
		return messageText;
	}

	public long getDate() {
		return messageDate;
	}

}
