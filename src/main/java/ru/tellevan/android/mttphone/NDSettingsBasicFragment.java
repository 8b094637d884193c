/*
 * Basic settings tab that builds autostart, call forwarding, Wi-Fi-only, outgoing-call interrupter
 * and screen-orientation settings into the shared list, and manages country selection. Pressing
 * the country button disables the button, hides the settings and adds a country selector fragment.
 * When that fragment reports a choice through callbackMethod, the country and a phone number
 * derived from its code are stored, and the page is shown again.
 */
package ru.tellevan.android.mttphone;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import ru.tellevan.android.mttphone.fragments.CountrySelectorFragment;
import ru.tellevan.android.mttphone.ui.LeafTabFragment;

public class NDSettingsBasicFragment extends NDSettingsFragment implements CountryListInterface {
    /**
     * Themed context made in onCreateView and used later for preference reads and writes, so it is
     * set only once the view is created.
     */
    private Context context;
    private TextView countryText;
    private NDSettingForwarding forwarding;
    CountrySelectorFragment firstFragment = null;
    /**
     * Static flag set to true when the country selector is shown; this class only ever sets it to
     * true.
     */
    public static boolean country_fragment_shown = false;


    private Button countries;
    private View settings_view;


    public NDSettingsBasicFragment(String title) {
        super(title);
    }

    public static LeafTabFragment newInstance(String title) {
        LeafTabFragment f = new NDSettingsBasicFragment(title);
        initArgs(title, f);
        return f;
    }

    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	context = new ContextThemeWrapper(getActivity(), R.style.MTTTheme_Light);
        FrameLayout root = (FrameLayout) inflater.cloneInContext(context).inflate(R.layout.settings_basic, container, false);
        setupSettings(root);
        setupDefaultButton((Button)root.findViewById(R.id.reset_default_settings));
        return root;
    }

    private void setupSettings(ViewGroup root) {
        Activity activity = getActivity();
        settings.add(new NDSettingBoolean(R.string.pref_autostart_key, true, root.findViewById(R.id.autostart), activity));
        forwarding = new NDSettingForwarding((ViewGroup) root.findViewById(R.id.call_forwarding_block), activity);
        settings.add(forwarding);
        // Wi-Fi-only is initiable, so changing it triggers a core re-init from config on pause.
        settings.add(new NDSettingBooleanInitiable(R.string.pref_onlywifi_key, false, root.findViewById(R.id.only_wifi), activity));
        settings.add(new NDSettingBoolean(R.string.pref_outgoing_call_interrupter_from_settings_key, true, root.findViewById(R.id.pref_outgoing_call_interrupter_from_settings), activity));
        String[] values = activity.getResources().getStringArray(R.array.screenOrientationValues);
        // The first orientation value is the default, and the selector is added as a dependant of
        // the fixed-orientation flag.
        NDSettingSelector orientation = new NDSettingSelector(R.string.pref_orientation_key, (ViewGroup) root.findViewById(R.id.fixation_types), values, values[0], activity);
        NDSettingBoolean orientationFixed = new NDSettingBoolean(R.string.pref_new_orientation_fixed_key, true, root.findViewById(R.id.fixed_orientation), activity);
        orientationFixed.addDependant(orientation);
        settings.add(orientationFixed);
        settings.add(orientation);
        
        firstFragment = new CountrySelectorFragment(this);
        countries = (Button) root.findViewById(R.id.country_button_settings);
        settings_view = (View) root.findViewById(R.id.settings_basic);
        countries.setOnClickListener (new View.OnClickListener() {
    		@Override
    		public void onClick(View arg0) {
    	          // INVISIBLE keeps the settings' layout space while the selector is added to the
    	          // additional_settings container.
    	          setEnabledCountries(false);//Disable whole page
    	          country_fragment_shown=true;
    	          FragmentTransaction ft= getFragmentManager().beginTransaction();
    	          ft.add(R.id.additional_settings, firstFragment).commit();
    		}
    	});
        
        countryText = (TextView) root.findViewById(R.id.country_text_settings);
        // Shows the stored country name, with the choose-country string resource as the default
        // when nothing is stored.
        countryText.setText(PhonePreferenceManager.getString(R.string.pref_country_location, R.string.mttphone_registration_choose, context)); 
    }  
    
    @Override
    public void callbackMethod(String code, String country) {
	    // Country data is stored only when the view exists, but the page is re-enabled either way.
	    if (countryText != null) {
	    	PhonePreferenceManager.putString(R.string.pref_phone_no_plus, new CountryFakePhone(code).getDummyPhone(), context);
	        PhonePreferenceManager.putString(R.string.pref_country_location, country, context);
	        countryText.setText(country);
	    }
	    setEnabledCountries(true);
    }
    
	public void setEnabledCountries (boolean e) {
		countries.setEnabled(e);
		// true makes the settings visible and the button usable; false hides the settings and
		// disables the button.
		int i = (e ? View.VISIBLE : View.INVISIBLE);
		settings_view.setVisibility(i);
	}
}
