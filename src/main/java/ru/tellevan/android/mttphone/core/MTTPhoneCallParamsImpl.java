/*
 * Wraps a parameter handle that MTTPhoneCoreImpl obtains in createDefaultCallParameters and then
 * passes to inviteAddressWithParams; each setter writes straight through to native code.
 */
package ru.tellevan.android.mttphone.core;

/**
 * Parameters of a new call, held by native code.
 */
class MTTPhoneCallParamsImpl implements MTTPhoneCallParams {

	/**
	 * Read by MTTPhoneCoreImpl when it starts a call.
	 */
	protected final long nativePtr;

	protected MTTPhoneCallParamsImpl(long aNativePtr) {
		nativePtr = aNativePtr;
	}

	public boolean getVideoEnabled() {
		return getVideoEnabled(nativePtr);
	}
	private native boolean getVideoEnabled(long ptr);

	public void setVideoEnabled(boolean enable) {
		setVideoEnabled(nativePtr, enable);
	}
	private native void setVideoEnabled(long ptr, boolean enable);

	public void setAudioBandwidth(int bandwidth) {
		setAudioBandwidth(nativePtr, bandwidth);
	}
	private native void setAudioBandwidth(long ptr, int bandwidth);
}
