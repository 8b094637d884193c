/*
 * Transport selector whose choice is stored as one boolean preference per transport name instead
 * of under a single key. It reports whether the choice changed between construction and the last
 * save.
 */
package ru.tellevan.android.mttphone;

import android.content.Context;
import android.view.ViewGroup;

public class NDSettingSelectorTransports extends NDSettingSelector implements NDSettingInitiable {
	private String historicalValue;
	private String finalValue;
	String[] values;

	public NDSettingSelectorTransports(ViewGroup view, String[] values, String defaultValue, Context context) {
		// Key -1 makes the base start with an empty value instead of reading a single string
		// preference.
		super(-1, view, values, defaultValue, context);
		this.values = values;
		for(String i : values) {
			// Each name's flag defaults to true only for the default transport; if several flags
			// are true, the last one wins.
			if(PhonePreferenceManager.getBoolean(i, (Boolean) i.equals(defaultValue), context)) {
				this.historicalValue = i;
				setValue(historicalValue);
			}
		}
	}

	@Override
	public void saveDataToPreferences(Context context) {
		for(String i : values) {
			boolean value = i.equals(super.getValue());
			PhonePreferenceManager.putBoolean(i, value, context);
			if(value) {
				finalValue = i;
			}
		}
	}

	@Override
	public Boolean needInitFromConf() {
		return !historicalValue.equals(finalValue);
	}

}
