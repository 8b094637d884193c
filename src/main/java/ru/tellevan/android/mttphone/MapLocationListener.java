package ru.tellevan.android.mttphone;

/**
 * The no-argument overload reports failure. MapLocationRetriever calls it when geocoding throws
 * IOException.
 */
public interface MapLocationListener {

	/**
	 * Method called when request is successfull
	 * 
	 * @param code
	 *            Address country code @see android.location.Address#getCountryCode
	 * @param name
	 *            Address country name @see android.location.Address#getCountryName
	 */
	void onMapLocationReceived(String code, String name);

	/**
	 * Method called when request if failed
	 */
	void onMapLocationReceived();

}
