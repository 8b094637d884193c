/*
 * A Boolean setting whose performAction runs the supplied action only if the value now differs
 * from the one stored when it was built; that stored value is read once and never refreshed.
 */
package ru.tellevan.android.mttphone;

import android.content.Context;
import android.view.View;

public class NDSettingBooleanAction extends NDSettingBoolean implements NDSettingAction {
	private boolean historicalValue;
	private NDAction<Context> action;
	
	NDSettingBooleanAction(int key, Boolean defaultValue, View button, Context context, NDAction<Context> action) {
		super(key, defaultValue, button, context);
		historicalValue = PhonePreferenceManager.getBoolean(key, defaultValue, context);
		this.action = action;
	}

	@Override
	public void performAction(Context context) {
		if (historicalValue != getValue()) {
			action.performAction(context);
		}
	}
}
