package ru.tellevan.android.mttphone.core;

/**
 * This wrapper never deletes its native object. Every getter passes nativePtr to native code.
 */
class PayloadTypeImpl implements PayloadType {

	protected final long nativePtr;

	protected PayloadTypeImpl(long aNativePtr) {
		nativePtr = aNativePtr;
	}

	/**
	 * Get rate in hz of payload type.
	 * @return rate
	 */
	public int getRate() {
		return getRate(nativePtr);
	}
	private native int getRate(long nativePtr);

	/**
	 * get mime type of payload type
	 * @return mime type
	 */
	public String getMime() {
		return getMime(nativePtr);
	}
	private native String getMime(long nativePtr);

	/**
	 * get string representation of payload type
	 * @return description from native code
	 */
	public String toString() {
		return toString(nativePtr);
	}
	private native String toString(long nativePtr);

}
