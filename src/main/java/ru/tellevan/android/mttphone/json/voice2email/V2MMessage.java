/*
 * Plain holder for one voicemail entry: id, caller number and arrival time as a long, filled
 * through the setters by Voice2Email's list parsing.
 */
package ru.tellevan.android.mttphone.json.voice2email;

public class V2MMessage {

	private String mId; // message id
	private String mCaller; // caller's telephone number
	private long mTime; // date/time when the message has been arrived

	// getters/setters
	public String getId() {
		return mId;
	}

	public void setId(String mId) {
		this.mId = mId;
	}

	public String getCaller() {
		return mCaller;
	}

	public void setCaller(String mCaller) {
		this.mCaller = mCaller;
	}

	public long getTime() {
		return mTime;
	}

	public void setTime(long mTime) {
		this.mTime = mTime;
	}

	// constructors
	public V2MMessage() {
		setId(null);
		setCaller(null);
		setTime(0);
	}

	public V2MMessage(String aId, String aCaller, String aDate) {

		mId = aId;
		mCaller = aCaller;
		// An empty date gives 0; any other text must parse as a long or NumberFormatException is
		// thrown, and a null date throws NullPointerException.
		mTime = (aDate.length() > 0) ? Long.parseLong(aDate) : 0;
	}

	public String getReadable() {

		return "V2MMessage " + "id:" + mId + "  caller:" + mCaller + "  time:"
				+ mTime;
	}
}
