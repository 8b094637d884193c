/*
 * Mutable snapshot of the voicemail-to-email settings: on/off flag, target e-mail, message count
 * and timeout. Both constructors go through init, which writes every field via the setters.
 */
package ru.tellevan.android.mttphone.json.voice2email;

public class V2MStatus {

	private boolean mStatus; //status (On/Off)
	private String mEMail;	 //e-mail address
	private int mMsgNum;	 //number of messages in the mailbox
	private int mTimeout;	 //value of timeout
	
	/**
	 * Named values for the on/off flag taken by setStatus and the four-argument constructor.
	 */
	public static boolean STATUS_OFF = false;
	public static boolean STATUS_ON = true;
	
	//getters/setters
	public boolean isStatus() {
		return mStatus;
	}
	public void setStatus(boolean mStatus) {
		this.mStatus = mStatus;
	}
	public String getEMail() {
		return mEMail;
	}
	public void setEMail(String mEMail) {
		this.mEMail = mEMail;
	}
	public int getMsgNum() {
		return mMsgNum;
	}
	public void setMsgNum(int mMsgNum) {
		this.mMsgNum = mMsgNum;
	}
	public int getTimeout() {
		return mTimeout;
	}
	public void setTimeout(int mTimeout) {
		this.mTimeout = mTimeout;
	}
	
	//constructors
	private void init(boolean aStatus, String aEMail, int aMsgNum, int aTimeout) {
		
		setStatus(aStatus);
		setEMail(aEMail);
		setMsgNum(aMsgNum);
		setTimeout(aTimeout);
	}
	
	public V2MStatus () {
		
		// Defaults are off, empty e-mail, zero messages and zero timeout; Voice2Email's status
		// calls start from this state.
		init(false, "", 0, 0);
	}
	
	public V2MStatus (boolean aStatus, String aEMail, int aMsgNum, int aTimeout) {
		
		init(aStatus, aEMail, aMsgNum, aTimeout);
	}
	
}
