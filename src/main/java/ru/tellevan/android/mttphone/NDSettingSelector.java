/*
 * Binds a group of child views to one string setting. Each child is tagged with a value, and a
 * click makes that child's tag the current value. Only children whose tag equals the value are
 * shown as selected. The value is read from preferences at construction unless the key is -1, and
 * is written back only by saveDataToPreferences.
 */
package ru.tellevan.android.mttphone;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

public class NDSettingSelector implements NDSettingDisableable<String> {
	
	private int key;
	private String value;
	private String defaultValue;
	private View[] views;
	private ViewGroup view;

	/**
	 * values must have at least as many entries as the group has children, since child i gets
	 * values[i] as its tag. With values {"a","b","c"} and a stored "b", the second child ends up
	 * selected.
	 */
	public NDSettingSelector(int key, ViewGroup view, String[] values, String defaultValue, Context context) {
		this.key = key;
		this.view = view;
		this.views = getChildren(view);
		this.value = key == -1 ? "" : PhonePreferenceManager.getString(key, defaultValue, context);
		this.defaultValue = defaultValue;
		setTagIndexes(views, values);
		setValue(value);
		View.OnClickListener clickListener = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				setValue((String) v.getTag());
				
			}
		};
		addClickListener(views, clickListener);
	}
	
	public int getKey() {
		return this.key;
	}
	
	@Override
	public String getValue() {
		return this.value;
	}

	private View[] getChildren(ViewGroup view) {
		int l = view.getChildCount();
		View[] views = new View[l];
		for(int i = 0; i < l; i++) {
			views[i] = view.getChildAt(i);
		}
		return views;
	}
	
	
	private static void addClickListener(View[] views, View.OnClickListener listener) {
		int l = views.length;
		for(int i = 0; i < l; i++) {
			views[i].setOnClickListener(listener);
		}
	}
	
	private static void setTagIndexes(View[] views, String[] values) {
		int l = views.length;
		for(Integer i = 0; i < l; i++) {
			views[i].setTag(values[i]);
		}
	}

	private static void setViewSelected(String string, View[] views) {
		for(View view : views) {
			view.setSelected(string.equals(view.getTag()));
		}
	}
	
	@Override
	public void saveDataToPreferences(Context context) {
		PhonePreferenceManager.putString(key, value, context);
	}

	@Override
	public void setEnabled(Boolean value) {
		for (View i : views) {
			i.setEnabled(value);
			if (value == false) {
				i.setSelected(false);
			}
		}
		if (value) {
			setValue(this.value);
		}
	}

	@Override
	public void setToDefault() {
		setValue(defaultValue);
	}

	@Override
	public void setValue(String value) {
		this.value = value;
		setViewSelected(value, views);
	}

	@Override
	public View getView() {
		return this.view;
	}
	
}
