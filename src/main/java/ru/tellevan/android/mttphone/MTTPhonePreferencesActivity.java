package ru.tellevan.android.mttphone;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The old settings screen over R.xml.preferences. When the screen is left, the stored values are
 * copied to the current account and the config is reloaded from them.
 */
public class MTTPhonePreferencesActivity extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (isFinishing()) {
			AccountData.updateCurrentAccountDataFromPreferences(this);
			AccountData.updateSystemConfigurationFromDefaultPreferences(this);
		}
	}
}
