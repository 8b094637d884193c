/*
 * Ties a string preference to an EditText, loading the stored text or the default into the field
 * at construction. The field itself holds the value, so getValue and saveDataToPreferences read
 * the current editable text. setValue and setToDefault only change what is shown until the next
 * save.
 */
package ru.tellevan.android.mttphone;

import android.content.Context;
import android.view.View;
import android.widget.EditText;

public class NDSettingString implements NDSettingDisableable<String> {

	private int key;
	private EditText view;
	private String defaultValue;



	public NDSettingString(int key, String defaultValue, EditText string, Context context) {
		this.key = key;
		string.setText(PhonePreferenceManager.getString(key, defaultValue, context));
		this.defaultValue = defaultValue;
		this.view = string;
	}

	@Override
	public void setEnabled(Boolean value) {
		view.setEnabled(value);
	}

	@Override
	public void saveDataToPreferences(Context context) {
		PhonePreferenceManager.putString(key, view.getEditableText().toString(), context);
	}

	@Override
	public void setToDefault() {
		setValue(defaultValue);
	}

	@Override
	public void setValue(String value) {
		view.setText(value);
	}

	@Override
	public View getView() {
		return this.view;
	}

	@Override
	public String getValue() {
		return view.getEditableText().toString();
	}



}
