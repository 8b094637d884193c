/*
 * Remembers the stored string at construction and reports that a re-init from config is needed
 * whenever the field's current text differs from it.
 */
package ru.tellevan.android.mttphone;

import android.content.Context;
import android.widget.EditText;

public class NDSettingStringInitiable extends NDSettingString implements NDSettingInitiable {
	
	private String historicalValue;

	public NDSettingStringInitiable(int key, String defaultValue, EditText line, Context context) {
		super(key, defaultValue, line, context);
		historicalValue = PhonePreferenceManager.getString(key, defaultValue, context);
	}

	@Override
	public Boolean needInitFromConf() {
		return !historicalValue.equals(this.getValue());
	}

}
