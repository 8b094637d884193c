/*
 * Shows voice-to-email messages fetched from a server and lets the user play one, delete one from
 * the context menu, or select several and delete them together. A list request built in
 * loadV2MMessages reports to itemsLoadedCallback, which replaces both the adapter's list and
 * items. Delete requests report to itemsDeletedCallback, which stores any parser errors and
 * reloads. A reload starts each time the tab becomes visible after onCreateView has built the
 * adapter. The click handler indexes items by position and removeSelectedElements scans it, so
 * items must be the same list the adapter shows.
 */
package ru.tellevan.android.mttphone;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.tellevan.android.mttphone.json.JSONErrorData;
import ru.tellevan.android.mttphone.json.JSONParserError;
import ru.tellevan.android.mttphone.json.ParserValidatorListResult;
import ru.tellevan.android.mttphone.json.voice2email.V2MMessage;
import ru.tellevan.android.mttphone.json.voice2email.Voice2Email;
import ru.tellevan.android.mttphone.json.voice2email.Voice2EmailDeleteItemsRequestData;
import ru.tellevan.android.mttphone.json.voice2email.Voice2EmailDeleteItemsTask;
import ru.tellevan.android.mttphone.json.voice2email.Voice2EmailListRequestData;
import ru.tellevan.android.mttphone.json.voice2email.Voice2EmailListRequestTask;
import ru.tellevan.android.mttphone.ui.LeafTabFragment;
import ru.tellevan.android.mttphone.ui.PreloaderAndAlert;

public class NDHistoryVoice2email extends
        NDSelectableTabFragment<Voice2EmailItem> implements
        NDContextMenuCallback<Voice2EmailItem>, RemoveableElements {

    /**
     * Action code matched in onContextMenuAction for deleting one message.
     */
    public final int REMOVE_ACTION = 0;
    private ListView listView;
    private NDAdvancedAdapter<Voice2EmailItem> adapter;
    private String[] months;
    private PreloaderAndAlert preloaderAndAlert;
    private NDContextMenu<Voice2EmailItem> contextMenu;
    /**
     * Replaced on each load by the same list given to the adapter, so positions here match list
     * rows.
     */
    private ArrayList<Voice2EmailItem> items;
    private MTTContact mttContact;

    private SimpleAsyncTaskCallback<ParserValidatorListResult<V2MMessage>> itemsLoadedCallback;
    private SimpleAsyncTaskCallback<List<Tuple<String, JSONParserError>>> itemsDeletedCallback;

    public NDHistoryVoice2email(String tag) {
        super(tag);
        // Created here so the adapter built in onCreateView has a list to wrap. NORMAL_MODE starts
        // outside selection mode, which initiateRemoveOperation enters with SELECTION_MODE.
        items = new ArrayList<Voice2EmailItem>();
        setMode(NORMAL_MODE);

        itemsLoadedCallback = new SimpleAsyncTaskCallback<ParserValidatorListResult<V2MMessage>>() {

            @Override
            public void onTaskResult(
                    ParserValidatorListResult<V2MMessage> result) {

                // Valid messages become items with names looked up through mttContact, and parser
                // errors are stored through JSONErrorData. Sorting is skipped when there are fewer
                // than two items.
                ArrayList<Voice2EmailItem> v2emList = new ArrayList<Voice2EmailItem>();
                List<V2MMessage> messages = result.getValidResults();
                for (V2MMessage message : messages) {
                    v2emList.add(new Voice2EmailItem(message, mttContact));
                }

                List<JSONParserError> errors = result.getJsonParserErrors();
                if (errors != null && errors.size() > 0) {
                    JSONErrorData.storeErrorData(errors, getActivity());
                }

                if (v2emList != null && v2emList.size() > 1) {
                    Collections.sort(v2emList);
                }

                // The adapter and items are pointed at the same new list before notifying, keeping
                // the click handler's positions in step with the rows.
                adapter.setList(v2emList);
                items = v2emList;
                adapter.notifyDataSetChanged();

                // NORMAL_MODE shows the list and ALERT_MODE the empty alert.
                preloaderAndAlert.setMode(v2emList.size() != 0 ? PreloaderAndAlert.NORMAL_MODE : PreloaderAndAlert.ALERT_MODE);

                listView.invalidate();
            }
        };

        itemsDeletedCallback = new SimpleAsyncTaskCallback<List<Tuple<String, JSONParserError>>>() {

            @Override
            public void onTaskResult(List<Tuple<String, JSONParserError>> result) {

                // Only the error part of each tuple is kept for storage. The list is reloaded
                // whether or not errors came back, so it reflects what the server now holds.
                if (result.size() > 0) {
                    List<JSONParserError> errors = new ArrayList<JSONParserError>();
                    for (Tuple<String, JSONParserError> tuple : result) {
                        errors.add(tuple.getB());
                    }
                    JSONErrorData.storeErrorData(errors, getActivity());
                }

                loadV2MMessages();
            }
        };
    }

    public static LeafTabFragment newInstance(String tag) {
        LeafTabFragment fragment = new NDHistoryVoice2email(tag);
        initArgs(tag, fragment);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        Context context = new ContextThemeWrapper(getActivity(),
                R.style.MTTTheme_Light);

        RelativeLayout view = (RelativeLayout) inflater.cloneInContext(context)
                .inflate(R.layout.nd_voice_mail, container, false);

        // itemsLoadedCallback uses this contact helper when it builds each Voice2EmailItem.
        mttContact = new MTTContact(context);
        listView = (ListView) view.findViewById(R.id.listview);

        months = getActivity().getResources().getStringArray(R.array.months);

        // The adapter starts on the empty list created in the constructor and gets filled when the
        // first load result arrives.
        adapter = new NDAdvancedAdapter<Voice2EmailItem>(getActivity(),
                R.layout.nd_v2email_item, (List<Voice2EmailItem>) items,
                getAdapterFormat(), null, null);

        listView.setAdapter(adapter);

        listView.invalidate();

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                // Same in-place selection toggle as the recordings list: rows are tagged with
                // their date, and level 1 marks a selected row.
                if (isInSelectionMode()) {
                    Voice2EmailItem item = items.get(position);
                    item.changeSelection();
                    // Rows are tagged with their message date
                    View tagged = parent.findViewWithTag(item.getDate());
                    ImageView trashImg = (ImageView) tagged
                            .findViewById(R.id.trash_bin);
                    trashImg.setImageLevel(item.isSelected() ? 1 : 0);
                } else {
                    // Outside selection mode the message is fetched by id and then played by
                    // V2MGetMessageRequest.
                    listenMessage(items.get(position).getId());
                }
            }
        });

        // The menu works on the same list view and adapter, and this fragment receives its actions
        // through onContextMenuAction.
        contextMenu = new NDContextMenu<Voice2EmailItem>(inflater, container,
                R.layout.context_menu_voice2email, listView, adapter, this);

        contextMenu.setShadowShift(getResources().getDimensionPixelSize(
                R.dimen.context_menu_shadow_shift));

        preloaderAndAlert = new PreloaderAndAlert(view, true,
                context.getString(R.string.alert_empty_voice_to_email), listView);

        return view;
    }

    /**
     * The request task is only constructed here with itemsLoadedCallback. The result reaches the
     * list through that callback, not through a return value.
     */
    private void loadV2MMessages() {
        Voice2EmailListRequestData data = new Voice2EmailListRequestData(
                getActivity());
        new Voice2EmailListRequestTask(itemsLoadedCallback, data);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // adapter is null until onCreateView has run, and this hint can arrive before that.
        // PRELOADER_MODE is set before each reload.
        if (isVisibleToUser && adapter != null) {
            preloaderAndAlert.setMode(PreloaderAndAlert.PRELOADER_MODE);
            loadV2MMessages();
        }

        // While this tab is visible, the header shows only its title and remove button.
        if (isVisibleToUser && MTTPhoneActivity.isInstanciated()) {
            MTTPhoneActivity activity = MTTPhoneActivity.instance();
            activity.setContextMenuButtonsVisible(new Integer[] {
                    NDHeader.TITLE, NDHeader.REMOVE_BUTTON });
        }

        // Any change of visibility puts the fragment back in NORMAL_MODE, so selection mode does
        // not persist across tab switches.
        setMode(NORMAL_MODE);
    }

    private void listenMessage(String id) {
        // The stored login and password go to the task as params in the order username, password,
        // id, which doInBackground reads by index.
        String username = PhonePreferenceManager
                .getCurrentLogin(getActivity());
        String password = PhonePreferenceManager
                .getCurrentPassword(getActivity());

        new V2MGetMessageRequest(getActivity()).execute(username, password, id);
    }

    /**
     * The preloader covers the download. doInBackground returns a local file path, or null on
     * failure. onPostExecute restores the list and, for a non-null path, opens the file as
     * audio/mpeg3.
     */
    public class V2MGetMessageRequest extends AsyncTask<String, Void, String> {

        private Context mContext;

        public V2MGetMessageRequest(Context context) {
            this.mContext = context;
        }

        protected void onPreExecute() {
            super.onPreExecute();
            preloaderAndAlert.setMode(PreloaderAndAlert.PRELOADER_MODE);
        }

        @Override
        protected String doInBackground(String... params) {
            String username = params[0];
            String password = params[1];
            String id = params[2];
            String res = Voice2Email.getMessage(username, password, id,
                    mContext);
            return res;
        }

        @Override
        protected void onPostExecute(String res) {
            preloaderAndAlert.setMode(PreloaderAndAlert.NORMAL_MODE);
            if (res != null) {
                Intent i = new Intent();
                String action = "android.intent.action.VIEW";
                i.setAction(action);
                File file = new File(res);
                i.setDataAndType(Uri.fromFile(file), "audio/mpeg3");
                getActivity().startActivity(i);
            }
        }
    }

    /**
     * Deletes one message by id with the same three params. On success the preloader stays up
     * while the list reloads. On failure the list is shown again unchanged.
     */
    public class V2MDeleteRequest extends AsyncTask<String, Void, Boolean> {

        private Context mContext;

        public V2MDeleteRequest(Context context) {
            this.mContext = context;
        }

        protected void onPreExecute() {
            super.onPreExecute();
            preloaderAndAlert.setMode(PreloaderAndAlert.PRELOADER_MODE);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            String username = params[0];
            String password = params[1];
            String id = params[2];
            boolean res = Voice2Email.deleteMessage(username, password, id,
                    mContext);
            return res;
        }

        @Override
        protected void onPostExecute(Boolean res) {
            if (res) {
                preloaderAndAlert.setMode(PreloaderAndAlert.PRELOADER_MODE);
                loadV2MMessages();
            } else {
                preloaderAndAlert.setMode(PreloaderAndAlert.NORMAL_MODE);
            }
        }
    }

    @Override
    public void onContextMenuAction(int action, Voice2EmailItem item) {
        // The row is removed from the adapter at once, without waiting for the server. The delete
        // callback then reloads the list.
        switch (action) {
        case REMOVE_ACTION:
            Activity context = getActivity();
            List<String> ids = new ArrayList<String>();
            ids.add(item.getId());
            Voice2EmailDeleteItemsRequestData data = new Voice2EmailDeleteItemsRequestData(
                    context, ids);
            new Voice2EmailDeleteItemsTask(itemsDeletedCallback, data);
            adapter.removeItem(item);
            break;
        }
    }

    /**
     * Flips only the items that are selected, which clears every selection, and then rebinds the
     * rows. It does nothing before onCreateView has created the adapter.
     */
    @Override
    void resetAdapterSelectionState() {
        if (adapter != null) {
            Filter<Voice2EmailItem> selected = new Filter<Voice2EmailItem>() {

                @Override
                public boolean isOk(Voice2EmailItem item) {
                    return item.isSelected();
                }
            };

            ItemTransformer<Voice2EmailItem> changeSelection = new ItemTransformer<Voice2EmailItem>() {

                @Override
                public void modifyItem(List<Voice2EmailItem> items,
                        Voice2EmailItem item) {
                    item.changeSelection();
                }
            };

            adapter.modifyItems(selected, changeSelection);

            adapter.notifyDataSetChanged();
        }
    }

    @Override
    void setDataNormalMode(Voice2EmailItem data, View view) {
        // The date tag lets the click handler find this row.
        view.setTag(Long.valueOf(data.getDate()));
        ImageView imgAt = (ImageView) view.findViewById(R.id.at);
        ImageView imgTrash = (ImageView) view.findViewById(R.id.trash_bin);
        // Recycled rows may still show the trash icon from selection mode, so the at icon is
        // restored.
        if (imgAt.getVisibility() == View.GONE) {
            imgAt.setVisibility(View.VISIBLE);
            imgTrash.setVisibility(View.GONE);
        }
        ((TextView) view.findViewById(R.id.name_field)).setText(data
                .getDisplayName());
        ((TextView) view.findViewById(R.id.phone_field)).setText(data
                .getPhone());
        ((TextView) view.findViewById(R.id.date_time_field)).setText(IMMessage
                .getDateReadable(NDChat.calendarFromTime(data.getDate()),
                        months));
    }

    @Override
    void setDataSelectionMode(Voice2EmailItem data, View view) {
        view.setTag(Long.valueOf(data.getDate()));
        ImageView imgAt = (ImageView) view.findViewById(R.id.at);
        ImageView imgTrash = (ImageView) view.findViewById(R.id.trash_bin);
        if (imgAt.getVisibility() == View.VISIBLE) {
            imgAt.setVisibility(View.GONE);
            imgTrash.setVisibility(View.VISIBLE);
        }
        // Trash image level 1 marks a selected message and level 0 an unselected one.
        imgTrash.setImageLevel(data.isSelected() ? 1 : 0);

        ((TextView) view.findViewById(R.id.name_field)).setText(data
                .getDisplayName());
        ((TextView) view.findViewById(R.id.phone_field)).setText(data
                .getPhone());
        ((TextView) view.findViewById(R.id.date_time_field)).setText(IMMessage
                .getDateReadable(NDChat.calendarFromTime(data.getDate()),
                        months));

    }

    /**
     * Rebinding after the mode switch makes every visible row show its trash icon.
     */
    @Override
    public void initiateRemoveOperation() {
        setMode(SELECTION_MODE);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void removeSelectedElements() {
        List<String> ids = new ArrayList<String>();
        // Collects the server ids of selected messages.
        for (Voice2EmailItem item : items) {
            if (item.isSelected()) {
                ids.add(item.getId());
            }
        }
        // Nothing is sent when no item is marked. The mode returns to NORMAL_MODE either way.
        if (ids.size() > 0) {
            preloaderAndAlert.setMode(PreloaderAndAlert.PRELOADER_MODE);
            Voice2EmailDeleteItemsRequestData data = new Voice2EmailDeleteItemsRequestData(
                    getActivity(), ids);
            new Voice2EmailDeleteItemsTask(itemsDeletedCallback, data);
        }
        setMode(NORMAL_MODE);
    }

    @Override
    public void removeAllElements() {

        Filter<Voice2EmailItem> unselected = new Filter<Voice2EmailItem>() {

            @Override
            public boolean isOk(Voice2EmailItem item) {
                return !item.isSelected();
            }
        };

        ItemTransformer<Voice2EmailItem> changeSelection = new ItemTransformer<Voice2EmailItem>() {

            @Override
            public void modifyItem(List<Voice2EmailItem> items, Voice2EmailItem item) {
                item.changeSelection();
            }
        };

        adapter.modifyItems(unselected, changeSelection);
    }
}
