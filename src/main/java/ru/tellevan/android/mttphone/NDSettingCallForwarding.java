/*
 * Edits one call-forwarding entry, a phone number plus a day and hour range, held in an
 * NDCallForwardingView whose data string is loaded from and saved to preferences under key.
 * Tapping a day or hour field opens the matching Activity dialog and records in state which field
 * asked. The dialog's selection then arrives through itemClicked, which writes it to that field
 * and returns to NORMAL_STATE; dismissed also returns to NORMAL_STATE. A remove button clears the
 * data.
 */
package ru.tellevan.android.mttphone;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ImageButton;

import ru.tellevan.android.mttphone.ui.NDCallForwardingView;

public class NDSettingCallForwarding implements NDSettingDisableable<String>, OnItemClickedCallback {
	private int key;
	
	private String defaultValue;
	private NDCallForwardingView view;
	private ImageButton removeButton;
	/**
	 * Dialog ids handed to Activity.showDialog by the field click listeners.
	 */
	public static final int DAY_DIALOG = 23;
	public static final int HOUR_DIALOG = 25;
	/**
	 * Values of state: which field the next itemClicked result belongs to, or NORMAL_STATE when
	 * none is pending.
	 */
	public static final int NORMAL_STATE = 10;
	public static final int FROM_DAY_STATE = 11;
	public static final int TO_DAY_STATE = 12;
	public static final int FROM_HOUR_STATE = 13;
	public static final int TO_HOUR_STATE = 14;
	private int state;
	
	public NDSettingCallForwarding(int key, String defaultValue,
			NDCallForwardingView view, final Activity context) {
		this.key = key;
		this.defaultValue = defaultValue;
		this.view = view;
		state = NORMAL_STATE;
		view.findViewById(R.id.from_day).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				context.showDialog(DAY_DIALOG);
				// State is set after the dialog is requested; the user's choice only arrives later
				// through itemClicked, so it is already in place.
				state = FROM_DAY_STATE;
			}
		});
		
		view.findViewById(R.id.to_day).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				context.showDialog(DAY_DIALOG);
				state = TO_DAY_STATE;
			}
		});
		
		view.findViewById(R.id.from_time).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				context.showDialog(HOUR_DIALOG);
				state = FROM_HOUR_STATE;
			}
		});
		
		view.findViewById(R.id.to_time).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				context.showDialog(HOUR_DIALOG);
				state = TO_HOUR_STATE;
			}
		});
		
		// Stored data is loaded with an empty-string fallback; defaultValue is used only by
		// setToDefault.
		String data = PhonePreferenceManager.getString(key, "", context);
		view.setData(data);
		view.getPhoneEditText().addTextChangedListener(new TextWatcher() {
			String textBefore;
			
			String textAfter;
			
			public void afterTextChanged(Editable s) {
				textAfter = s.toString();
				// Acts only on the change from empty to non-empty text.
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
		return null;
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

	/**
	 * Routes the picked item to the field named by state. For example, after tapping to_time,
	 * state is TO_HOUR_STATE, so the item goes to setToHour. In NORMAL_STATE the item is ignored,
	 * and state is reset in every case.
	 */
	public void itemClicked(int item) {
		switch (state) {
		case FROM_DAY_STATE:
			view.setFromDay(item);
			break;
		case TO_DAY_STATE:
			view.setToDay(item);
			break;
		case FROM_HOUR_STATE:
			view.setFromHour(item);
			break;
		case TO_HOUR_STATE:
			view.setToHour(item);
			break;
		}
		state = NORMAL_STATE;
	}

	public void dismissed() {
		state = NORMAL_STATE;
	}
}
