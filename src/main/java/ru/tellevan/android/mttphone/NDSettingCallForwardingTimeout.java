/*
 * Edits one call-forwarding entry with a timeout, held in an NDCallForwardingTimeoutView whose
 * data string is loaded from and saved to preferences under key. getValue and getData both return
 * the view's current data, and setData and setValue both replace it. The remove button sets the
 * data to an empty string. The dialog callbacks do nothing here, and extra watchers added with
 * setTextWatcher let a group react to phone edits.
 */
package ru.tellevan.android.mttphone;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ImageButton;

import ru.tellevan.android.mttphone.ui.NDCallForwardingTimeoutView;

public class NDSettingCallForwardingTimeout implements NDSettingDisableable<String>, OnItemClickedCallback {
	private int key;
	
	private String defaultValue;
	private NDCallForwardingTimeoutView view;
	private ImageButton removeButton;
	
	public NDSettingCallForwardingTimeout(int key, String defaultValue,
			NDCallForwardingTimeoutView view, final Activity context) {
		this.key = key;
		this.defaultValue = defaultValue;
		this.view = view;
		
		// Loads with an empty-string fallback; defaultValue is applied only by setToDefault.
		String data = PhonePreferenceManager.getString(key, "", context);
		view.setData(data);
		view.getPhoneEditText().addTextChangedListener(new TextWatcher() {
			String textBefore;
			
			String textAfter;
			
			public void afterTextChanged(Editable s) {
				textAfter = s.toString();
				// Acts only on the change from empty to non-empty text. This watcher is registered
				// before any watcher added through setTextWatcher.
				if (textBefore.length() == 0 && textAfter.length() != 0) {
					setRemoveButtonVisible(false);
				}
				if (textAfter.length() == 0) {
					
				}
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				textBefore = s.toString();
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
		});
		// The remove button is looked up inside this entry's own view, so each entry controls its
		// own button.
		removeButton = (ImageButton) view.findViewById(R.id.remove);
		removeButton.setOnClickListener(new View.OnClickListener() { 
			@Override
			public void onClick(View v) {
				setData("");
			}
		});
	}

	public void setRemoveButtonVisible(boolean visible) {
		removeButton.setVisibility(visible ? View.VISIBLE : View.GONE);
	}
	
	public String getValue() {
		return view.getData();
	}

	public String getData() {
		return view.getData();
	}

	public void setData(String data) {
		view.setData(data);
	}

	public void show() {
		view.setVisibility(View.VISIBLE);		
	}

	public void setValue(String value) {
		view.setData(value);
	}

	public void setToDefault() {
		view.setData(defaultValue);
	}

	public void saveDataToPreferences(Context context) {
		PhonePreferenceManager.putString(key, view.getData(), context);
	}

	public void setEnabled(Boolean enabled) {
		view.setEnabled(enabled);
	}

	public View getView() {
		return view;
	}
	
	public void setTextWatcher(TextWatcher textWatcher) {
		view.getPhoneEditText().addTextChangedListener(textWatcher);
	}

	public void itemClicked(int item) {
		
	}

	public void dismissed() {
		
	}
}
