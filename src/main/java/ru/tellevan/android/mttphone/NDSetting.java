package ru.tellevan.android.mttphone;

import android.content.Context;
import android.view.View;

/**
 * One setting holding a value of type A, with its own view, default and persistence.
 */
public interface NDSetting<A> {

	/**
	 * Returns the view that will be added to the view tree in the activity
	 */
	View getView();
	
	A getValue();
	void setValue(A value);
	
	/**
	 * Is called when should reset data to default
	 */
	void setToDefault();
	/**
	 * Is called when need to save data to preferences
	 */
	void saveDataToPreferences(Context context);
}
