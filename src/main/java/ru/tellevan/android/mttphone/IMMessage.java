/*
 * Holds one chat message, meaning its sender, text, preformatted time and id, together with a
 * status that can change. Status changes are stored locally and passed by id to the phone core
 * from MTTPhoneManager.getLc(). A static helper turns a Calendar into a short label measured
 * against the current date.
 */
package ru.tellevan.android.mttphone;

import java.util.Calendar;

import ru.tellevan.android.mttphone.core.MTTPhoneCore;
import ru.tellevan.android.mttphone.core.MessageStatus;

/**
 * Message Item
 *
 */
public class IMMessage {
	
	static final int DEFAULT_ID = -1;

	final String sender;
	final String text;
	final String time;
	final int id;
	private MessageStatus status;
	
	IMMessage(String sender, String text, String time, int id, MessageStatus status) {
		this.sender = sender;
		this.text = text;
		this.time = time;
		this.id = id;
		this.status = status;
	}
	
	public void setMessageStatus(MessageStatus status) {
		this.status = status;
		// The core is told of the change by message id after the local field is updated.
		MTTPhoneCore core = MTTPhoneManager.getLc();
		core.setMessageStatus(id, status);
	}

	public MessageStatus getStatus() {
		return status;
	}

	public String getSender() {
		return sender;
	}

	public String getText() {
		return text;
	}

	public String getTime() {
		return time;
	}

	/**
	 * @param months Array of month names
	 */
	public static String getDateReadable(Calendar date, String[] months) {
		String dateString;
		
		Calendar current = Calendar.getInstance();
		int dYear = date.get(Calendar.YEAR);
		int dMonth = date.get(Calendar.MONTH);
		int dDay = date.get(Calendar.DATE);
		int cYear = current.get(Calendar.YEAR);
		int cMonth = current.get(Calendar.MONTH);
		int cDay = current.get(Calendar.DATE);
		
		if (cYear == dYear && cMonth == dMonth && cDay == dDay) {
			int minutes = date.get(Calendar.MINUTE);
			int hours = date.get(Calendar.HOUR_OF_DAY);
			// Pads to two digits, so 5 minutes becomes "05".
			String mString = minutes < 10 ? "0" + Integer.toString(minutes) : Integer.toString(minutes);
			String hString = hours < 10 ? "0" + Integer.toString(hours) : Integer.toString(hours);
			dateString = hString + ":" + mString;
		}else
		if (cYear == dYear) {
			dateString = dDay + " " + months[dMonth];
		}else {
			dateString = dDay + " " + months[dMonth] + " " + dYear;
		}
		
		return dateString;
	}

}
