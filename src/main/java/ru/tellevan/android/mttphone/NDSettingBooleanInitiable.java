/*
 * A Boolean setting that reports through needInitFromConf whether its value now differs from the
 * one stored when it was built; that snapshot is never refreshed.
 */
package ru.tellevan.android.mttphone;

import android.content.Context;
import android.view.View;

public class NDSettingBooleanInitiable extends NDSettingBoolean implements NDSettingInitiable {
	private boolean historicalValue;
	
	NDSettingBooleanInitiable(int key, Boolean defaultValue, View button, Context context) {
		super(key, defaultValue, button, context);
		historicalValue = PhonePreferenceManager.getBoolean(key, defaultValue, context);
	}
	
	public Boolean needInitFromConf() {
		return historicalValue != getValue();
	}
}
