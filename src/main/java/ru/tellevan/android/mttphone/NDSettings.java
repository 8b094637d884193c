/*
 * Settings activity with two tabs, basic and advanced, whose fragments are built in setFragments.
 * It also creates the day and hour pick-lists requested through onCreateDialog and hands the
 * picked index to the basic fragment. On resume it shows the main activity's action table in the
 * header when that activity exists.
 */
package ru.tellevan.android.mttphone;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import ru.tellevan.android.mttphone.ui.LeafTabFragment;

public class NDSettings extends NDSimpleTabsPagerActivity {
    /**
     * These ids match the positions of the fragments in setFragments, which getFragment uses as
     * indexes.
     */
    private static final int BASIC_SETTINGS_ID = 0;
    private static final int ADVANCED_SETTINGS_ID = 1;

    @Override
    protected LeafTabFragment[] setFragments() {
        LeafTabFragment fragments[] = {
        		new NDSettingsBasicFragment(getString(R.string.settings_basic_tab)),
        		new NDSettingsAdvancedFragment(getString(R.string.settings_additional_tab)),
        };
        return fragments;
    }

    /**
     * Returns the decimal strings 0 to max-1: with 24 this is "0" to "23", one per hour, and with
     * 0 an empty array.
     */
    protected static String[] getNumbersArray(int max) {
        String[] array = new String[max];
        for (int i = 0; i < max; i++) {
            array[i] = Integer.toString(i);
        }
        return array;
    }

    @Override
    public void onResume() {
        super.onResume();
        if(MTTPhoneActivity.isInstanciated()) {
            ((NDHeader)findViewById(R.id.header)).setActionTable(MTTPhoneActivity.instance().getActionTable());
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        // Ids other than the two forwarding dialogs leave the dialog null.
        switch (id) {
            case NDSettingCallForwarding.DAY_DIALOG:
                // The chosen index goes to the basic tab, cast as an item-click callback.
                dialog = getListDialog(getResources().getString(R.string.select_day), getResources().getStringArray(R.array.days_full), this, (OnItemClickedCallback) getFragment(BASIC_SETTINGS_ID));

                break;
            case NDSettingCallForwarding.HOUR_DIALOG:
                dialog = getListDialog(getResources().getString(R.string.select_hour), getNumbersArray(24), this, (OnItemClickedCallback) getFragment(BASIC_SETTINGS_ID));
                break;
        }

        return dialog;
    }

    @Override
    protected int setContentView() {
        return R.layout.settings;
    }

    //! Builds a list dialog that reports the chosen item index to the listener
    protected static Dialog getListDialog(String title, String[] items, Context context, final OnItemClickedCallback listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                listener.itemClicked(item);
            }
        });
        return builder.create();
    }

}
