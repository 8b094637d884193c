/*
 * Settings screen for testing options, including the testing JSON server address. While visible,
 * it listens for shared-preference changes, refreshes the current AccountData and shows the
 * effective JSON URL as the field summary. When the screen finishes, the phone manager reloads its
 * configuration and the listener is removed.
 */
package ru.tellevan.android.mttphone;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.PreferenceActivity;

import ru.tellevan.android.system.Log;

public class SpecialPreferences extends PreferenceActivity {
	
	private Context mContext;
	private EditTextPreference jsonUrl;
	/**
	 * Kept in a field because SharedPreferences holds registered listeners only weakly; a listener
	 * with no other reference could be garbage-collected.
	 */
	private SharedPreferences.OnSharedPreferenceChangeListener sharedPreferenceChangeListener;
	private String jsonUrlKey;
	private String jsonTestEnabledKey;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.special);
		
		mContext = this;
		
		jsonUrlKey = mContext.getString(R.string.pref_testing_json_ip_key);
		jsonTestEnabledKey = mContext.getString(R.string.pref_use_testing_json_server_key);
		jsonUrl = (EditTextPreference) findPreference(jsonUrlKey);

		sharedPreferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
			public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

				AccountData.updateCurrentAccountDataFromPreferences(mContext);
				
				// Either key can change the URL that PhonePreferenceManager reports, so the
				// summary is refreshed for both.
				if ( key.equals(jsonUrlKey) || key.equals(jsonTestEnabledKey)) {
					jsonUrl.setSummary(PhonePreferenceManager.getJsonUrl(mContext));
				}
			}
		};
		
		jsonUrl.setSummary(PhonePreferenceManager.getJsonUrl(mContext));
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Runs only when the screen is being left for good, not on a rotation or a switch to
		// another app.
		if (isFinishing()) {
			// call to update config
			final MTTPhoneManager mgr = MTTPhoneManager.getInstance();
			try {
				mgr.initFromConf(getApplicationContext());
			}
			catch (final MTTPhoneException e) {
				// An MTTPhoneConfigException is tolerated and unregistering goes ahead. Any other
				// MTTPhoneException is logged and the method returns here.
				if (! (e instanceof MTTPhoneConfigException)) {
					Log.e(e, "Cannot update config");
					return;
				}
			}

			final SharedPreferences p = AccountData.defaultPreferences(mContext);
			p.unregisterOnSharedPreferenceChangeListener(sharedPreferenceChangeListener);
			
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		final SharedPreferences p = AccountData.defaultPreferences(mContext);
		p.registerOnSharedPreferenceChangeListener(sharedPreferenceChangeListener);
	}
}
