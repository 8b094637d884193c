/*
 * Manages three call-forwarding timeout entries as one ordered list of phone slots under the
 * call_forwarding_phones container. A phoneWatcher on each phone field reports when it becomes
 * empty or non-empty. onPhoneEmpty shifts later numbers up to close the gap, and refreshVisibility
 * then hides surplus empty slots, while onPhoneNotEmpty reveals the next slot. Dialog callbacks,
 * saving and resetting are forwarded to every entry, and setEnabled shows or hides the whole
 * container.
 */
package ru.tellevan.android.mttphone;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import ru.tellevan.android.mttphone.ui.NDCallForwardingTimeoutView;

public class NDSettingCallForwardingGroup implements NDSettingDisableable<Object>, OnItemClickedCallback {
	
	private View view;
	private List<NDSettingCallForwardingTimeout> settings = new ArrayList<NDSettingCallForwardingTimeout>();
	
	public NDSettingCallForwardingGroup(View root, Activity activity) {
		view = root.findViewById(R.id.call_forwarding_phones);
		
		NDSettingCallForwardingTimeout forwardingSettings1 = new NDSettingCallForwardingTimeout(R.string.pref_call_forwarding1_key, "",
				(NDCallForwardingTimeoutView) root.findViewById(R.id.forwarding1), activity);
		
		NDSettingCallForwardingTimeout forwardingSettings2 = new NDSettingCallForwardingTimeout(R.string.pref_call_forwarding2_key, "",
				(NDCallForwardingTimeoutView) root.findViewById(R.id.forwarding2), activity);

		NDSettingCallForwardingTimeout forwardingSettings3 = new NDSettingCallForwardingTimeout(R.string.pref_call_forwarding3_key, "",
				(NDCallForwardingTimeoutView) root.findViewById(R.id.forwarding3), activity);
		settings.add(forwardingSettings1);
		settings.add(forwardingSettings2);
		settings.add(forwardingSettings3);
		// Positions must equal the entries' indexes in settings, since the callbacks index the
		// list with them.
		forwardingSettings1.setTextWatcher(new phoneWatcher(0, this));
		forwardingSettings2.setTextWatcher(new phoneWatcher(1, this));
		forwardingSettings3.setTextWatcher(new phoneWatcher(2, this));
		refreshVisibility();
		
	}

	public View getView() {
		return view;
	}

	public void setValue(Object value) {
	}

	public Object getValue() {
		return null;
	}

	public void setToDefault() {
		for (NDSettingCallForwardingTimeout timeout : settings) {
			timeout.setData(",0,4,9,18");
		}
	}

	public void saveDataToPreferences(Context context) {
		for (NDSettingCallForwardingTimeout i : settings) {
			i.saveDataToPreferences(context);
		}
		
	}

	public void setEnabled(Boolean enabled) {
		view.setVisibility(enabled ? View.VISIBLE : View.GONE);
	}

	public void itemClicked(int item) {
		for (NDSettingCallForwardingTimeout i : settings) {
			i.itemClicked(item);
		}
	}

	public void dismissed() {
		for (NDSettingCallForwardingTimeout i : settings) {
			i.dismissed();
		}
	}
	
	class phoneWatcher implements TextWatcher {
		
		private int position;
		private String before;
		private String after;
		private NDSettingCallForwardingGroup callback;
		
		public phoneWatcher(int position, NDSettingCallForwardingGroup callback) {
			this.position = position;
			this.callback = callback;
		}

		/**
		 * Any edit that leaves the field empty triggers onPhoneEmpty. A non-empty result calls
		 * onPhoneNotEmpty only if the text was empty before, so edits inside an existing number
		 * change nothing.
		 */
		public void afterTextChanged(Editable s) {
			after = s.toString();
			if (after.length() == 0) {
				callback.onPhoneEmpty(position);
			} else if (before.length() == 0) {
				callback.onPhoneNotEmpty(position);
			}
		}

		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			before = s.toString();
		}

		public void onTextChanged(CharSequence s, int start, int before, int count) {
			
		}
	}

	/**
	 * Walks from the last slot down to position, writing into each slot the data of the slot after
	 * it (the last slot gets ""), and skips writes that change nothing. Example with A, "", C and
	 * position 1: slot 2 becomes "" and slot 1 becomes C, giving A, C, "".
	 */
	public void onPhoneEmpty(int position) {
		int l = settings.size() - 1;
		String oldData = "";
		for (int i = l; i >= position; i--) {
			String currentData = settings.get(i).getData();
			if (!currentData.equals(oldData)) {
				settings.get(i).setData(oldData);
				oldData = currentData;
			}
		}
		refreshVisibility();
	}
	
	/**
	 * oldData starts as "*", so the first slot is never hidden. An empty slot stays visible only
	 * if the slot before it is filled. All empty gives slot 0 shown and slots 1 and 2 hidden; A,
	 * C, "" gives slot 2 shown. Filled slots get a remove button, but their visibility is not
	 * changed here.
	 */
	public void refreshVisibility() {
		int l = settings.size();
		NDSettingCallForwardingTimeout current;
		String oldData = "*";
		String currentData;
		for (int i = 0; i < l; i++) {
			current = settings.get(i);
			currentData = current.getData();
			if (currentData.equals("")) {
				current.setRemoveButtonVisible(false);
				if (currentData.equals(oldData)) {
					current.getView().setVisibility(View.GONE);
				} else {
					current.getView().setVisibility(View.VISIBLE);
				}
			} else {
				current.setRemoveButtonVisible(true);
			}
			oldData = currentData;
		}
	}

	public void onPhoneNotEmpty(int position) {
		int l = settings.size();
		settings.get(position).setRemoveButtonVisible(true);
		// The last slot has no successor to reveal.
		if (position < l - 1) {
			settings.get(position + 1).getView().setVisibility(View.VISIBLE);
		}
	}
}
