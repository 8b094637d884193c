package ru.tellevan.android.mttphone;

/**
 * Callback for changes to the entered number or address.
 */
public interface NDAddressChangedListener {

	 /**
	 *
	 * Invoked when number is changed
	 */
	void onAddressChanged(String number);

}
