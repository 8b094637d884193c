/*
 * Represents one entry in a voice message list: the caller's phone, the name to show, the date,
 * the message id and a selection flag toggled through Selectable. The message-based constructor
 * normalizes the caller with TelephoneNumber.uniform and looks up a contact name, falling back to
 * the phone when none is found. compareTo orders entries newest first.
 */
package ru.tellevan.android.mttphone;

import ru.tellevan.android.mttphone.json.voice2email.V2MMessage;

public class Voice2EmailItem implements Selectable, Comparable<Voice2EmailItem> {

	private String displayName;
	private String phone;
	private long date;
	private boolean selected;
	private String id;

	public Voice2EmailItem(String displayName, String phone, long date, String id) {
		this.displayName = displayName;
		this.phone = phone;
		this.date = date;
		this.selected = false;

		setId(id);
	}

	public Voice2EmailItem(V2MMessage message, MTTContact contact) {
        this.phone = TelephoneNumber.uniform( message.getCaller() );

        String dName = contact.getDisplayName( phone );
        if ( dName == null || dName.length() == 0 ) {
            dName = phone;
        }
        
        this.displayName = dName;
        // The message time is scaled by 1000 using a long literal, so the product is computed as a
        // long.
        this.date = message.getTime() * 1000L;
        this.selected = false;

        setId(message.getId());
	}

	public String getDisplayName() {
		return displayName;
	}

	public String getPhone() {
		return phone;
	}

	public long getDate() {
		return date;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@Override
	public int compareTo(Voice2EmailItem another) {
		int result = 0;
		long anotherDate = another.getDate();

		if ( date < anotherDate ) {
			result = 1;
		} else if ( date > anotherDate ){
			result = -1;
		}

		return result;
	}

	@Override
	public void setSelected(boolean newState) {
		selected = newState;
	}

	@Override
	public boolean isSelected() {
		return selected;
	}

	@Override
	public void changeSelection() {
		selected = !selected;
	}
}
