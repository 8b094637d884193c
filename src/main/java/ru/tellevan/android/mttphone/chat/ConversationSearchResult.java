/*
 * Keeps the outcome of matching a search against a conversation: the matched ranges within the
 * contact name and within a message string, plus that message's date. Callers check hasNameResult
 * and hasMessageResult before using the ranges.
 */
package ru.tellevan.android.mttphone.chat;

public class ConversationSearchResult {

	private final int nameSelectionStart;
	private final int nameSelectionEnd;
	/**
	 * Start and end bound the matched part of string. A negative start or a zero end marks that
	 * the message had no match.
	 */
	private final int stringSelectionStart;
	private final int stringSelectionEnd;
	private final String string;
	private final long date;

	ConversationSearchResult(int nameSelectionStart, int nameSelectionEnd,
			int stringSelectionStart, int stringSelectionEnd, String string,
			long date) 
	{
		this.nameSelectionStart = nameSelectionStart;
		this.nameSelectionEnd = nameSelectionEnd;
		this.stringSelectionStart = stringSelectionStart;
		this.stringSelectionEnd = stringSelectionEnd;
		this.string = string;
		this.date = date;
	}

	public int getNameSelectionStart() {
		return nameSelectionStart;
	}

	public int getNameSelectionEnd() {
		return nameSelectionEnd;
	}

	public int getStringSelectionStart() {
		return stringSelectionStart;
	}

	public int getStringSelectionEnd() {
		return stringSelectionEnd;
	}

	public String getString() {
		return string;
	}

	public long getDate() {
		return date;
	}
	
	/**
	 * True only when there is a message text and its range is set. A range ending at 0 counts as
	 * no match.
	 */
	public boolean hasMessageResult() {
		return string.length() > 0 && stringSelectionStart >= 0 && stringSelectionEnd > 0;
	}
	
	/**
	 * Uses the same negative-start or zero-end rule as the message range.
	 */
	public boolean hasNameResult() {
		return nameSelectionStart >= 0 && nameSelectionEnd > 0;
	}
}
