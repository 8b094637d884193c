/*
 * Lists call recordings stored as .wav files in the record directory, pairing each file with the
 * call log entry whose id sits in its name to show the other party's name, number and call time.
 * loadData scans the directory, builds sorted Record items and installs a fresh adapter. loadData
 * uses listView and preloaderAndAlert, so onCreateView must run first. The two binding methods
 * swap a record icon for a trash icon. Clicks either toggle a row's selection or open the
 * recording in an audio player, and deleteItem removes the file from storage.
 */
package ru.tellevan.android.mttphone;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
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
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.tellevan.android.mttphone.core.MTTPhoneCallLog;
import ru.tellevan.android.mttphone.ui.LeafTabFragment;
import ru.tellevan.android.mttphone.ui.PreloaderAndAlert;

public class NDHistoryRecords extends NDRemovableTabFragment<Record> implements
        RemoveableElements {

    /**
     * Accepts a name only if it ends with a dot plus the extension, compared case-sensitively:
     * with "wav", "x.42.wav" passes but "x.42.WAV" does not.
     */
    public class FilterByExtension implements FilenameFilter {
        String extension;

        public FilterByExtension(String extension) {
            this.extension = "." + extension;
        }

        public boolean accept(File dir, String name) {
            return name.endsWith(extension);
        }
    }

    private ListView listView;
    private String[] months;
    private NDAdvancedAdapter<Record> adapter;
    private PreloaderAndAlert preloaderAndAlert;

    public NDHistoryRecords(String tag) {
        super(tag);
    }

    public static LeafTabFragment newInstance(String tag) {
        LeafTabFragment fragment = new NDHistoryRecords(tag);
        initArgs(tag, fragment);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedState) {

        // Inflation and string lookups both go through this light-themed context.
        Context context = new ContextThemeWrapper(getActivity(),
                R.style.MTTTheme_Light);

        RelativeLayout view = (RelativeLayout) inflater.cloneInContext(context)
                .inflate(R.layout.nd_simple_list, container, false);

        listView = (ListView) view.findViewById(R.id.listview);
        months = getActivity().getResources().getStringArray(R.array.months);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                // In selection mode the visible row is updated in place instead of rebinding the
                // whole list: image level 1 shows the item as selected and level 0 as not
                // selected.
                if (isInSelectionMode()) {
                    Record entry = (Record) adapter.getItem(position);
                    entry.changeSelection();
                    // Rows are tagged with their record date
                    View tagged = parent.findViewWithTag(entry.getDate());
                    ImageView trashImg = (ImageView) tagged
                            .findViewById(R.id.trash_bin);
                    trashImg.setImageLevel(entry.isSelected() ? 1 : 0);
                } else {
                    // Outside selection mode the file is handed to whichever app handles a VIEW
                    // intent for audio/x-wav.
                    File file = ((Record) adapter.getItem(position)).getRecord();

                    if (file != null) {
                        Intent i = new Intent();
                        String action = "android.intent.action.VIEW";
                        i.setAction(action);
                        i.setDataAndType(Uri.fromFile(file), "audio/x-wav");
                        getActivity().startActivity(i);
                    }
                }
            }
        });

        // The alert text is what ALERT_MODE shows when there are no recordings.
        preloaderAndAlert = new PreloaderAndAlert(view, false,
                context.getString(R.string.alert_empty_records), listView);

        return view;
    }

    /**
     * Linear search of the current call logs, returning the first entry whose id matches. It
     * returns null when getLc is null or no entry matches, and loadData then skips the file.
     */
    private MTTPhoneCallLog getCallLog(int id) {
        if (MTTPhoneManager.getLc() == null) return null;
        List<MTTPhoneCallLog> logs = MTTPhoneManager.getLc().getCallLogs();
        MTTPhoneCallLog result = null;
        for (int i = 0; i < logs.size(); i++) {
            MTTPhoneCallLog current = logs.get(i);
            if (current.getId() == id) {
                result = current;
                break;
            }
        }
        return result;
    }

    // File names have three dot-separated parts, the middle one being the call log id
    private int extractId(String fileName) {
        // 0 means "no id": any name without exactly three parts yields 0, and loadData skips it.
        // For "x.42.wav" the result is 42. A non-numeric middle part also yields 0.
        int id = 0;
        String[] parts = fileName.split("\\.");
        if (parts.length == 3) {
            try {
                id = Integer.parseInt(parts[1]);
            } catch (NumberFormatException e) {
                id = 0;
            }
        }
        return id;
    }

    /**
     * Returns null when root is missing or is not a directory, and listFiles itself can return
     * null on an I/O error; loadData shows the alert for null.
     */
    private File[] getFiles(File root, FilenameFilter fnf) {
        File[] files = null;
        if (root.exists() && root.isDirectory()) {
            files = root.listFiles(fnf);
        }
        return files;
    }

    @Override
    void setDataNormalMode(Record data, View view) {
        // The date tag is what the click handler searches with findViewWithTag to reach this row.
        view.setTag(Long.valueOf(data.getDate()));
        ImageView imgRecord = (ImageView) view.findViewById(R.id.record);
        ImageView imgTrash = (ImageView) view.findViewById(R.id.trash_bin);
        // Rows may be recycled from selection mode, so the trash icon is hidden and the record
        // icon restored.
        if (imgTrash.getVisibility() == View.VISIBLE) {
            imgTrash.setVisibility(View.GONE);
            imgRecord.setVisibility(View.VISIBLE);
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
    void setDataSelectionMode(Record data, View view) {
        view.setTag(Long.valueOf(data.getDate()));
        ImageView imgRecord = (ImageView) view.findViewById(R.id.record);
        ImageView imgTrash = (ImageView) view.findViewById(R.id.trash_bin);
        // The reverse swap: a row recycled from normal mode gets the trash icon in place of the
        // record icon.
        if (imgTrash.getVisibility() == View.GONE) {
            imgTrash.setVisibility(View.VISIBLE);
            imgRecord.setVisibility(View.GONE);
        }
        imgTrash.setImageLevel(data.isSelected() ? 1 : 0);

        ((TextView) view.findViewById(R.id.name_field)).setText(data
                .getDisplayName());
        ((TextView) view.findViewById(R.id.phone_field)).setText(data
                .getPhone());
        ((TextView) view.findViewById(R.id.date_time_field)).setText(IMMessage
                .getDateReadable(NDChat.calendarFromTime(data.getDate()),
                        months));
    }

    @Override
    public void deleteItem(Record item) {
        File file = item.getRecord();
        // The boolean result of delete is ignored.
        file.delete();
    }

    @Override
    public void loadData() {
        File[] files = null;
        try {
            // If getRecordDirName throws, files stays null and the else branch shows the alert.
            String pathToDir = MTTPhoneManager.getRecordDirName();

            files = getFiles(new File(pathToDir), new FilterByExtension("wav"));
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        if (files != null) {
            List<Record> items = new ArrayList<Record>();
            int len = files.length;
            Context context = getActivity();
            MTTContact mttContact = new MTTContact(context);
            String unknownCaller = context.getString(R.string.unknown_number);
            // The current account's user name is compared with the call's sender to decide which
            // side is the other party.
            String userName = AccountData.getCurrentAccountData(context)
                    .getUsername(context);

            for (int i = 0; i < len; i++) {
                String idName = files[i].getName();
                int id = extractId(idName);

                // Files whose name yields no id (0) are skipped, as are ids with no matching call
                // log.
                if (id != 0) {
                    MTTPhoneCallLog res = getCallLog(id);
                    if (res != null) {

                        // The other party is the sender unless the sender is the current account,
                        // in which case it is the recipient.
                        String itemUserName = res.getFrom().getUserName();
                        if (itemUserName.equals(userName)) {
                            itemUserName = res.getTo().getUserName();
                        }
                        String loadedName = mttContact
                                .getDisplayName(itemUserName);

                        // A null or whitespace-only contact name falls back to the unknown-number
                        // string.
                        String displayName = (loadedName == null || loadedName
                                .trim().length() == 0) ? unknownCaller
                                : loadedName;

                        // The start date is multiplied by the long literal 1000l, so the product
                        // is computed as a long: 1500 becomes 1500000.
                        items.add(new Record(displayName, itemUserName, res
                                .getStartDate() * 1000l, files[i]));
                    }
                }
            }
            // Sorting uses Record's own ordering.
            Collections.sort(items);

            // Each load builds a new adapter and gives it to both the base class and the list
            // view.
            adapter = new NDAdvancedAdapter<Record>(getActivity(),
                    R.layout.nd_record_item, (List<Record>) items,
                    getAdapterFormat(), null, null);
            setAdapter(adapter);
            listView.setAdapter(adapter);

            listView.invalidate();
            // ALERT_MODE shows the empty-records alert and NORMAL_MODE shows the list.
            preloaderAndAlert.setMode(items.size() == 0 ? PreloaderAndAlert.ALERT_MODE : PreloaderAndAlert.NORMAL_MODE);
        } else {
            preloaderAndAlert.setMode(PreloaderAndAlert.ALERT_MODE);
        }
    }

    @Override
    public void onEmptyList() {
        // Called when the list becomes empty, for example after deletions, so the empty alert
        // replaces it.
        preloaderAndAlert.setMode(PreloaderAndAlert.ALERT_MODE);
    }

}
