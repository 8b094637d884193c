/*
 * Callback that runs one setting-related action given an Android Context.
 */
package ru.tellevan.android.mttphone;

import android.content.Context;

public interface NDSettingAction {

	
	public void performAction(Context context);
}
