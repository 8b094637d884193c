/*
 * Shows history entries, with date header rows among them, as a list over a filtered view of
 * everything loaded. Each resume reloads the entries, resolves each distinct number once through a
 * ContactStore into name and number maps, formats one date label per entry, then reapplies the
 * current filter. The filter produces visibleIndices, which maps each list position to an index in
 * entries; clicks translate positions through it before reading an entry. The filter choice goes
 * into the saved-instance bundle and is restored before the next onResume reload.
 */
package ru.tellevan.android.mttphone;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HistoryActivity extends MTTListActivity {

	private final static String FILTER_TYPE_KEY = "filter_type_key";

	private final static int NO_ID = -1;
	private final static int NO_FILTER = -1;
	private final static int FILTER_ALL = 0;
	private final static int FILTER_MISSED = 1;
	private final static int FILTER_INCOMING = 2;
	private final static int FILTER_OUTGOING = 3;

	Drawable defaultAvatar;

	/**
	 * Built by reloadEntries: entries is the full loaded list, visibleIndices maps list positions
	 * into it, and dateLabels is indexed like entries, not like the filtered list.
	 */
	List entries;
	Integer[] visibleIndices;
	Map contactNumbers;
	Map contactNames;
	String[] dateLabels;

	private ContactStore historyStore;

	LayoutInflater inflater;
	private HistoryAdapter adapter;

	private Button filterButton;
	FilterPopup filterPopup;
	private String[] filterNames;

	String emptyMessage;
	int filterType;

	protected final void showFilterMenu() {
		filterPopup.showAsDropDown(findViewById(R.id.filter_button), 0, 0);
	}
	
	protected final void applyFilter(int filterType) {
		// filterType must be 0 to 3, since it also indexes filterNames below. Missed keeps
		// KIND_CALL entries whose status is 1, 2 or 3; incoming keeps KIND_CALL entries of any
		// status; outgoing keeps KIND_OUTGOING entries of any status; all keeps every index.
		switch (filterType) {
		case FILTER_ALL:
			visibleIndices = rangeIndices(entries.size());
			break;
		case FILTER_MISSED:
			visibleIndices = computeVisibleIndices(entries, HistoryEntry.KIND_CALL, new int[]{1, 2, 3});
			break;
		case FILTER_INCOMING:
			visibleIndices = computeVisibleIndices(entries, HistoryEntry.KIND_CALL, new int[] {NO_FILTER});
			break;
		case FILTER_OUTGOING:
			visibleIndices = computeVisibleIndices(entries, HistoryEntry.KIND_OUTGOING, new int[] {NO_FILTER});
			break;
		}

		// On the first call from reloadEntries the adapter is still null; reloadEntries creates it
		// right after.
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}

		// Jumps back to the top only when at least one row is visible.
		if (0 < visibleIndices.length) {
			getListView().setSelectionAfterHeaderView();
		}
		
		filterButton.setText(filterNames[filterType]);
	}

	protected final void onEntryClicked(int indexInFiltered) {
		// indexInFiltered is a list position and is mapped through visibleIndices; only
		// message-type entries open the history view.
		HistoryEntry entry = (HistoryEntry) entries.get(visibleIndices[indexInFiltered]);
		if (entry.getType() == HistoryEntry.TYPE_MESSAGE) {
			HistoryOpener.open(this, historyStore, entry.getNumber());
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

		setContentView(R.layout.history_screen);

		ListView listView = getListView();
		listView.setOnItemLongClickListener(new HistoryLongClickListener(this));

		filterButton = (Button) findViewById(R.id.filter_button);
		if (filterButton != null) {
			filterButton.setOnClickListener(new FilterButtonClickListener(this));
		}
		
		filterPopup = new FilterPopup(inflater, R.layout.history_filter_menu);
		filterPopup.setOnDismissListener(new FilterDismissListener(this));

		// Labels are indexed by the FILTER_ constants, so the length must reach FILTER_OUTGOING,
		// which is 3.
		filterNames = new String[4];
		filterNames[FILTER_ALL] = getString(R.string.history_filter_all);
		filterNames[FILTER_MISSED] = getString(R.string.history_filter_missed);
		filterNames[FILTER_INCOMING] = getString(R.string.history_filter_incoming);
		filterNames[FILTER_OUTGOING] = getString(R.string.history_filter_outgoing);
		
		filterButton.setText(filterNames[FILTER_ALL]);
		emptyMessage = getString(R.string.history_empty_view);
		
		setHeaderText(getString(R.string.clear_history_confirmation));
	}

	private static Map loadContactNames(ContactStore store, String[] numbers) {
		// Keyed by the raw number string, with each lookup result stored as returned.
		Map map = new HashMap();
		
		for (String number : numbers) {
			map.put(number, store.lookupName(number));
		}
		
		return map;
	}

	private static Map loadContactNumbers(ContactStore contactStore, String[] numbers) {
		Map map = new HashMap();
		
		for(String number : numbers) {
			map.put(number, contactStore.lookupNumber(number));
		}
		
		return map;
	}

	private void reloadEntries() {
		// Everything derived from entries is rebuilt here in turn, so the maps, labels and indices
		// all refer to the same list; the adapter is replaced last.
		entries = HistoryEntry.load(this);

		historyStore = new ContactStore(this);
		String[] numbers = uniqueNumbers(entries);
		contactNumbers = loadContactNumbers(historyStore, numbers);
		contactNames = loadContactNames(historyStore, numbers);

		SimpleDateFormat format = new SimpleDateFormat(getString(R.string.history_date_format));
		dateLabels = formatDates(entries, format);

		applyFilter(filterType);
		// The popup gets the current filter so its selection matches the list.
		filterPopup.select(filterType);

		adapter = new HistoryAdapter(this);
		setListAdapter(adapter);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getHeaderBar().addMenuItem(R.id.menu_clear_history);
		getHeaderBar().refresh();
		return true;
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// The superclass receives the entries index instead of the raw position; tapping a
		// message-type entry starts a call to its number.
		super.onListItemClick(l, v, visibleIndices[position], id);
		HistoryEntry entry = (HistoryEntry) entries.get(visibleIndices[position]);
		if (entry.getType() == HistoryEntry.TYPE_MESSAGE) {
			MTTPhoneActivity.startCall(entry.getNumber(), null, null);
		}
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_clear_history:
			// Clears the stored history, then reloads so the list reflects it under the current
			// filter. The method returns false for every item.
			MTTPhoneManager.getCore().clearHistory();
			reloadEntries();
			break;
		default:
			super.onOptionsItemSelected(item);
			break;
		}
		return false;
	}

	@Override
	protected void onPause() {
		filterPopup.dismiss();
		super.onPause();
	}

	@Override
	protected void onRestoreInstanceState(Bundle b) {
		// Android calls this before onResume, so the reload there applies the restored filter.
		filterType = b.getInt(FILTER_TYPE_KEY);
	}

	@Override
	protected void onResume() {
		super.onResume();

		defaultAvatar = ResourceUtils.loadDefaultAvatar(this);
		
		reloadEntries();
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onRetainNonConfigurationInstance()
	 */
	@Override
	public Object onRetainNonConfigurationInstance() {
		return filterPopup.getState();
	}

	@Override
	protected void onSaveInstanceState(Bundle b) {
		b.putInt(FILTER_TYPE_KEY, filterType);
	}

	private static String[] formatDates(List entries, SimpleDateFormat format) {
		// One label per entry, headers included, in the same order as entries.
		String[] dates = new String[entries.size()];
		for (int i = 0; i < dates.length; ++i) {
			dates[i] = format.format(new Date(((HistoryEntry) entries.get(i)).getTime()));
		}
		return dates;
	}

	private static String[] uniqueNumbers(List entries) {
		List result = new ArrayList();
		// Keeps the first occurrence of each number in order: numbers [a, b, a] give [a, b].
		for (int i = 0, len = entries.size(); i < len; ++i) {
			String number = ((HistoryEntry) entries.get(i)).getNumber();
			if (!result.contains(number)) {
				result.add(number);
			}
		}
		String[] numbers = new String[result.size()];
		result.toArray(numbers);
		return numbers;
	}

	private static Integer[] computeVisibleIndices(List entries, int callType, int[] statusTypes) {
		int index;
		HistoryEntry entry;
		// Sorts the caller's array in place.
		Arrays.sort(statusTypes);
		List visibleIndices = new ArrayList();
		// Example where D marks headers and only C1 and C5 match: [D0, C1, D2, C3, D4, C5] adds 0
		// and 1, adds 2, skips 3, replaces 2 with 4, adds 5, giving [0, 1, 4, 5].
		for (int i = 0, len = entries.size(); i < len; ++i) {
			entry = (HistoryEntry) entries.get(i);
			if (entry.getType() == HistoryEntry.TYPE_DATE) {
				// consecutive date headers collapse into the latest one
				index = visibleIndices.size() - 1;
				if (index >= 0) {
					if (((HistoryEntry) entries.get(((Integer) visibleIndices.get(index)).intValue()))
							.getType() == HistoryEntry.TYPE_DATE) {
						visibleIndices.set(index, new Integer(i));
					} else {
						visibleIndices.add(new Integer(i));
					}
				} else {
					visibleIndices.add(new Integer(i));
				}
			} else {
				if (matchesEntry(callType, statusTypes, entry).booleanValue()) {
					visibleIndices.add(new Integer(i));
				}
			}
		}
		// A header left in last place has no matching entry after it and is dropped; at most one
		// can be there, since runs of headers are collapsed.
		if ((visibleIndices.size() > 0)
				&& (((HistoryEntry) entries.get(((Integer) visibleIndices.get(visibleIndices.size() - 1))
						.intValue())).getType() == HistoryEntry.TYPE_DATE)) {
			visibleIndices.remove(visibleIndices.size() - 1);
		}
		Integer[] ret = new Integer[visibleIndices.size()];
		visibleIndices.toArray(ret);
		return ret;
	}

	private static Boolean matchesEntry(int callType, int[] statusTypes, HistoryEntry entry) {
		// Status is checked only when the kind matches, so a kind mismatch gives false without
		// looking at the status.
		Boolean kindMatch = matchesFilter(callType, entry.getKind());
		Boolean statusMatch = Boolean.valueOf(false);
		if (kindMatch.booleanValue()) {
			statusMatch = matchesFilter(statusTypes, entry.getStatus());
		}
		return Boolean.valueOf(kindMatch.booleanValue() && statusMatch.booleanValue());
	}

	private static Boolean matchesFilter(int filter, int value) {
		// NO_FILTER accepts any value.
		if (filter == NO_FILTER) {
			return Boolean.valueOf(true);
		}

		if (value == filter) {
			return Boolean.valueOf(true);
		}

		return Boolean.valueOf(false);
	}

	private static Boolean matchesFilter(int[] filter, int value) {
		// NO_FILTER anywhere in the array accepts every value, so {NO_FILTER} matches all
		// statuses; otherwise the value must appear in the array.
		if (containsValue(filter, NO_FILTER).booleanValue()) {
			return Boolean.valueOf(true);
		}

		if (containsValue(filter, value).booleanValue()) {
			return Boolean.valueOf(true);
		}

		return Boolean.valueOf(false);
	}

	private static Boolean containsValue(int[] values, int target) {
		for (int value : values) {
			if (value == target) {
				return Boolean.valueOf(true);
			}
		}

		return Boolean.valueOf(false);
	}

	private static String getNumberAt(List entries, int index) {
		HistoryEntry entry = (HistoryEntry) entries.get(index);
		// Date headers and other non-message entries give an empty string.
		if (entry.getType() == HistoryEntry.TYPE_MESSAGE) {
			return entry.getNumber();
		}
		return "";
	}

	private static Integer[] rangeIndices(int count) {
		// Identity mapping: count 3 gives [0, 1, 2] and count 0 gives an empty array.
		Integer[] indices = new Integer[count];
		for (int i = 0; i < count; i++) {
			indices[i] = i;
		}
		return indices;
	}
}
