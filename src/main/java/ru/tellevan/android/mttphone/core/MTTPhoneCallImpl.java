package ru.tellevan.android.mttphone.core;

/**
 * A call held by native code; it stays readable after the call has ended.
 */
class MTTPhoneCallImpl implements MTTPhoneCall {

	protected final long nativePtr;

	protected MTTPhoneCallImpl(long aNativePtr) {
		nativePtr = aNativePtr;
	}

	public MTTPhoneAddress getRemoteAddress() {
		return new MTTPhoneAddressImpl(getRemoteAddress(nativePtr));
	}
	private native long getRemoteAddress(long ptr);

	public CallDirection getDirection() {
		return isIncoming(nativePtr) ? CallDirection.Incoming : CallDirection.Outgoing;
	}
	private native boolean isIncoming(long ptr);

	public int getDuration() {
		return getDuration(nativePtr);
	}
	private native int getDuration(long ptr);

	public String[] getStreamDescription() {
		return getStreamDescription(nativePtr);
	}
	private native String[] getStreamDescription(long ptr);

	public void setRecordStatus(boolean record) {
		// The file goes to the core's record directory, named after the call log id.
		setRecordStatus(nativePtr, record);
	}
	private native void setRecordStatus(long ptr, boolean record);
}
