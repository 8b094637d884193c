/*
 * Lets the user reorder codecs and switch them on or off for one codec profile, Wi-Fi or mobile.
 * onCreate picks the profile from the intent extra or else the active profile, loads CodecsProfile
 * and builds items, an array whose index is the codec's priority. The row buttons swap entries or
 * toggle their check, then redraw. Edits stay in items until Back or Home, when they are written
 * into the profile and saved, then reapplied if that profile is the active one.
 */
package ru.tellevan.android.mttphone;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import ru.tellevan.android.mttphone.core.CodecsProfile;
import ru.tellevan.android.mttphone.core.MTTCodec;

public class CodecListActivity extends MTTListActivity {

    public static final String MIME_PROFILE_KEY = "mime_profile_key";

    public static final int WIFI_MIME = 0;
    public static final int G_MIME = 1;

    /**
     * The index is the priority, with 0 at the top; only codecs marked in use are included.
     */
    private ItemCheckableEnableable[] items = null;

    private LayoutInflater mInflater;
    private CustomListPreferenceAdapter adapter;
    
    private View.OnClickListener codecUpClickListener;
    private View.OnClickListener codecCheckedListener;

    private Context context;

    private NDHeader header;

    private int currentMimeProfile;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        setContentView(R.layout.codecs);
        context = this;
        codecUpClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each row's tag holds its position; the row swaps with the one above it, and the
                // top row has nothing to swap with.
                int position = (Integer) v.getTag();
                if (position > 0) {
                    ItemCheckableEnableable currentMime = items[position];
                    ItemCheckableEnableable belowMime = items[position - 1];
                    items[position] = belowMime;
                    items[position - 1] = currentMime;
                    adapter.notifyDataSetChanged();
                }
            }
        };
        codecCheckedListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = (Integer) v.getTag();
                // Toggles the entry's check in memory only; nothing is saved until onKeyDown.
                boolean checked = items[position].getChecked();
                items[position].setChecked(!checked);
                adapter.notifyDataSetChanged();
            }
        };

        header = ((NDHeader) findViewById(R.id.header));
        // Header actions come from the main activity, and only when that activity exists.
        if (MTTPhoneActivity.isInstanciated()) {
            MTTPhoneActivity phoneActivity = MTTPhoneActivity.instance();
            header.setActionTable(phoneActivity.getActionTable());
        }

        Bundle bundle = getIntent().getExtras();
        if (null != bundle) {
            // Bundle.getInt gives 0, WIFI_MIME, when the key is missing.
            currentMimeProfile = bundle.getInt(MIME_PROFILE_KEY);
            String s = null;
            // Any value other than WIFI_MIME gets the mobile codecs title.
            if (currentMimeProfile == WIFI_MIME) {
                s = getResources().getString(R.string.pref_wifi_codecs);
            } else {
                s = getResources().getString(R.string.pref_4g3g2g_codecs);
            }
            header.setTitle(s);
        } else {
            currentMimeProfile = PhonePreferenceManager.getActiveMimeProfile(context);
        }

        // Profiles must be loaded before getItemsFromSharedPreferences calls getCodecProfile.
        CodecsProfile.load(context);

        items = getItemsFromSharedPreferences(currentMimeProfile);
    }
    
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Edits are saved only on Back or Home; super still handles the key afterwards.
        if (KeyEvent.KEYCODE_BACK == keyCode || KeyEvent.KEYCODE_HOME == keyCode) {
            updateCodecsInSharedPreferences(currentMimeProfile, items);
            // Only the profile in use is reactivated, so edits to the other profile just get
            // stored.
            if (currentMimeProfile == PhonePreferenceManager.getActiveMimeProfile(context)) {
                CodecsProfile.activateMimesProfile(context, PhonePreferenceManager.getActiveMimeProfile(context));
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    private void updateCodecsInSharedPreferences(int profile, ItemCheckableEnableable[] items) {
        CodecsProfile cp = CodecsProfile.getCodecProfile(profile);
        // The array index becomes the stored order, so shown codecs are renumbered 0..n-1 in
        // display order; codecs not shown keep their stored order.
        for (int i = 0; i < items.length; i++) {
            String s = items[i].getName();
            MTTCodec codec = cp.get(s);
            codec.setOrder(i);
            codec.setOn(items[i].getChecked());
        }
        CodecsProfile.saveCodecProfile(cp.getName(), cp, this);
    }

    /**
     * Instantiates an array in accordance with the profile
     * 
     * @param profile
     * @return the array in accordance with the profile
     */
    private ItemCheckableEnableable[] getItemsFromSharedPreferences(int profile) {
    
        CodecsProfile cp = CodecsProfile.getCodecProfile(profile);
    
        ItemCheckableEnableable[] items = new ItemCheckableEnableable[cp.size()];
    
        int len = 0;
        for (String key : cp.keySet()) {
            MTTCodec codec = cp.get(key);
            String s = codec.getMimetype();
            if (codec.isUse()) {
                // Used codecs land at their stored order, in an array sized to all codecs: with
                // orders 0 and 2 used and 1 unused, this gives [a, null, c].
                items[codec.getOrder()] = new ItemCheckableEnableable(s, codec.isOn(), true);
                len++;
            }
        }
    
        ItemCheckableEnableable[] che = new ItemCheckableEnableable[len];
        // Compacts by skipping gaps, so the example becomes [a, c] with priorities kept.
        for (int i = 0, j = 0; i < cp.size(); i++) {
            if (items[i] != null) {
                che[j] = items[i];
                j++;
            }
        }
        return che;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        getMenuManager().removeAllMenuItems();

        return true;
    }

    protected void onResume() {
        super.onResume();

        // A new adapter is built on each resume over the current items array.
        adapter = new CustomListPreferenceAdapter();
        setListAdapter(adapter);
        if (MTTPhoneActivity.isInstanciated()) {
            MTTPhoneActivity phoneActivity = MTTPhoneActivity.instance();
            phoneActivity.setContextToController(this);
        }
    };

    @SuppressWarnings("unused")
    private class CustomListPreferenceAdapter extends BaseAdapter {

        public CustomListPreferenceAdapter() {
            super();
        }

        @Override
        public int getCount() {
            return items.length;
        }

        @Override
        public Object getItem(int position) {
            return items[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = null;
            View codec_up_button = null;
            View click_field = null;

            if (convertView != null) {
                view = convertView;
                codec_up_button = view.findViewById(R.id.codec_up_button);
                click_field = view.findViewById(R.id.click_field);
            } else {
                view = mInflater.inflate(R.layout.codec_cell, parent, false);
                codec_up_button = view.findViewById(R.id.codec_up_button);
                click_field = view.findViewById(R.id.click_field);

                // Listeners are attached only to newly inflated rows; recycled rows keep theirs.
                codec_up_button.setOnClickListener(codecUpClickListener);
                click_field.setOnClickListener(codecCheckedListener);
            }

            // Tags are reset on every bind so that a recycled row reports its current position.
            codec_up_button.setTag(position);
            click_field.setTag(position);

            ItemCheckableEnableable currentItem = items[position];
            String name = currentItem.getName();
            boolean enabled = currentItem.getEnabled();
            boolean checked = currentItem.getChecked();

            view.setEnabled(enabled);

            TextView nameView = (TextView) view.findViewById(R.id.codec_name);
            nameView.setText(name);

            FrameLayout checkbox = (FrameLayout) view.findViewById(R.id.checkbox);
            View checkedView = checkbox.findViewById(R.id.checked);
            View uncheckedView = checkbox.findViewById(R.id.unchecked);
            // A disabled entry always shows unchecked, whatever its stored check.
            if (enabled) {
                checkedView.setVisibility(checked ? View.VISIBLE : View.GONE);
                uncheckedView.setVisibility(checked ? View.GONE : View.VISIBLE);
            } else {
                checkedView.setVisibility(View.GONE);
                uncheckedView.setVisibility(View.VISIBLE);
            }

            ImageView codecUp = (ImageView) view.findViewById(R.id.codec_up);
            // Only the first row has its up arrow disabled; every other row, the last included,
            // keeps it enabled.
            if (position == 0 || position == (getCount() - 1)) {
                if (position == 0) {
                    codecUp.setEnabled(false);
                } else {
                    codecUp.setEnabled(true);
                }
            } else {
                codecUp.setEnabled(true);
            }

            return view;
        }
    }
}
