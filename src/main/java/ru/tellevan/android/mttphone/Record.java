/*
 * Selectable list entry for a saved recording: contact name, phone, timestamp and file, with
 * selection off at creation. compareTo orders records by date, descending.
 */
package ru.tellevan.android.mttphone;

import java.io.File;

public class Record implements Selectable, Comparable<Record> {
	
	private String displayName;
	private String phone;
	private long date;
	private File record;
	private boolean selected;
	
	public Record(String name, String phoneNum, long _date, File file) {
		
		this.displayName = name;
		this.phone = phoneNum;
		this.date = _date;
		this.setRecord(file);
		this.selected = false;
	}

	/**
	 * @return the displayName
	 */
	public String getDisplayName() {
		return displayName;
	}

	/**
	 * @return the phone
	 */
	public String getPhone() {
		return phone;
	}

	/**
	 * @return the date
	 */
	public long getDate() {
		return date;
	}

	/**
	 * @return the record
	 */
	public File getRecord() {
		return record;
	}

	/**
	 * @param record the record to set
	 */
	public void setRecord(File record) {
		this.record = record;
	}

	@Override
	public void setSelected(boolean isSelected) {
		
		this.selected = isSelected;
	}

	@Override
	public boolean isSelected() {
		return selected;
	}

	@Override
	public void changeSelection() {
		this.selected = !this.selected;
	}

	@Override
	public int compareTo(Record another) {
		// newest records first
		int rv = 0;
		// With date 200 against another's 100, the result is -1, so this record sorts earlier.
		// Equal dates give 0, and Collections.sort, being stable, keeps their existing order.
		long otherDate = another.getDate();
		if( date < otherDate) {
			rv = +1;
		}
		else if( date > otherDate ) {
			rv = -1;
		}
		return rv;
	}
}
