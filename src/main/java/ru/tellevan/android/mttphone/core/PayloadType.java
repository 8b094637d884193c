package ru.tellevan.android.mttphone.core;

/**
 * Only the MIME type is exposed here; PayloadTypeImpl adds rate and a string form.
 */
public interface PayloadType {

	/**
	 * Get associated mime type
	 * @return mime type
	 */
	public abstract String getMime();

}
