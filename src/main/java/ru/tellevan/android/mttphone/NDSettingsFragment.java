/*
 * Base for the settings tabs, whose subclasses fill the settings list. On pause, each setting is
 * saved and, if it is an action, performed right after its own save. Account data is then
 * refreshed from preferences, and the core is re-initialised from config if any initiable setting
 * changed.
 */
package ru.tellevan.android.mttphone;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.Button;

import java.util.ArrayList;
import java.util.List;

import ru.tellevan.android.mttphone.ui.LeafTabFragment;
import ru.tellevan.android.system.Log;

public class NDSettingsFragment extends LeafTabFragment {
    
    List<NDSetting<?>> settings = new ArrayList<NDSetting<?>>();

    public NDSettingsFragment(String title) {
        super(title);
    }


    @Override
    public void onPause() {
        super.onPause();
        Activity context = getActivity();
        for (NDSetting<?> i : settings) {
            if (i != null) {
                i.saveDataToPreferences(context);

                if (i instanceof NDSettingAction) {
                    ((NDSettingAction) i).performAction(getActivity());
                }
            }
        }
        // Account data and the config check both come after the loop, so they see every saved
        // value.
        AccountData.updateCurrentAccountDataFromPreferences(context);
        initFromConfig(settings, context);
    }

    public void initFromConfig(List<NDSetting<?>> settings, Context context) {
        boolean needInitFromConf = false;

        for (NDSetting<?> i : settings) {
            if (!(i instanceof NDSettingInitiable)) {
                continue;
            }

            // Stops at the first initiable setting that reports a change, so later ones are not
            // asked.
            needInitFromConf = ((NDSettingInitiable) i).needInitFromConf();

            if (needInitFromConf) {
                break;
            }
        }

        if (needInitFromConf) {
            try {
                MTTPhoneManager.getInstance().initFromConf(context);
            } catch (MTTPhoneException e) {
                // A config exception is ignored; other failures are logged and the pause
                // continues.
                if (!(e instanceof MTTPhoneConfigException)) {
                    Log.e(e,"Cannot update config");
                }
            }
        }
    }

    public List<NDSetting<?>> getSettings() {
        return settings;
    }


	public void setupDefaultButton(Button defaultSettings) {
		// Resetting only changes the widgets; the defaults reach preferences at the next onPause.
		defaultSettings.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            	for (NDSetting<?> i : settings) {
                    i.setToDefault();
                }

            }
        });
	}

}
