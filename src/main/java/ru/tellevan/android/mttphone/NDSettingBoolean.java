/*
 * Binds a persisted Boolean preference to a toggle-style View. The constructor loads the stored
 * value and shows it as the view's selected state, and each click flips it. Settings registered
 * with addDependant are enabled or disabled to match the current value. Nothing is written back
 * until saveDataToPreferences is called.
 */
package ru.tellevan.android.mttphone;

import android.content.Context;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class NDSettingBoolean implements NDSetting<Boolean> {
	private int key;
	private Boolean value;
	private Boolean defaultValue;
	private View button;
	private List<NDSettingDisableable<?>> dependants;
	
	NDSettingBoolean(int key, Boolean defaultValue, View button, Context context) {
		this.key = key;
		this.button = button;
		value = PhonePreferenceManager.getBoolean(key, defaultValue, context);
		this.defaultValue = defaultValue;
		// Syncs the button's selected state with the loaded value; no dependants exist yet, so
		// none are touched.
		setValue(value);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setValue(!value);
			}
		});
	}

	public void saveDataToPreferences(Context context) {
		PhonePreferenceManager.putBoolean(key, value, context);
	}
	
	@Override
	public Boolean getValue() {
		return value;
	}
	
	public void addDependant(NDSettingDisableable<?> dependant) {
		if (dependants == null) {
			dependants = new ArrayList<NDSettingDisableable<?>>();
		}
		dependants.add(dependant);
		// Applies the current value at once, so a new dependant matches without waiting for a
		// toggle.
		dependant.setEnabled(value);
	}

	public void setToDefault() {
		setValue(defaultValue);
	}

	public void setValue(Boolean value) {
		this.value = value;
		button.setSelected(value);
		button.invalidate();
		if (dependants != null) {
			setDependantsEnabled(value);
		}
	}

	private void setDependantsEnabled(Boolean enabled) {
		for (NDSettingDisableable<?> i : dependants) {
			i.setEnabled(enabled);
		}
	}

	public View getView() {
		return button;
	}
}
