/*
 * Shows the grouped call history as a list fragment with a normal and a selection mode. Each
 * resume switches to normal mode and calls loadData, which runs LoadHistoryCalls on a
 * SimpleAsyncTask. onTaskResult then builds a newest-first adapter, records the history visit and
 * swaps the preloader for the list or an empty alert. Rows are bound by mode: in normal mode a row
 * shows a status icon and a tap dials, and in selection mode it shows a trash toggle. A long press
 * opens a context menu to view call info or, for some numbers, to open a chat.
 */
package ru.tellevan.android.mttphone;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;

import ru.tellevan.android.mttphone.core.MTTPhoneCore;
import ru.tellevan.android.mttphone.ui.LeafTabFragment;
import ru.tellevan.android.mttphone.ui.PreloaderAndAlert;

public class NDHistoryCalls 
extends NDRemovableTabFragment<HistoryItem>
implements SimpleAsyncTaskCallback<ArrayList<HistoryItem>>, RemoveableElements {	

	/**
	 * Work handed to SimpleAsyncTask: returns the grouped call list for the given context.
	 */
	private class LoadHistoryCalls implements Operation<ArrayList<HistoryItem>, Context> {
		@Override
		public ArrayList<HistoryItem> calculate(Context data) {
			return HistoryItem.getCallListGrouped(data);
		}
	}
	
	private String[] months;
	private ListView listView;
	private NDAdvancedAdapter<HistoryItem> adapter;
	private ContextMenu<HistoryItem> contextMenu;
	private final int VIEW_ITEM_ACTION = 0;
	private final int WRITE_ITEM_ACTION = 1;
	private PreloaderAndAlert preloaderAndAlert;
	private SimpleAsyncTask<ArrayList<HistoryItem>, Context> callsLoaderTask;
	private String unknownCaller;
	
	public static LeafTabFragment newInstance(String title) {
		LeafTabFragment f = new NDHistoryCalls(title);
		initArgs(title, f);
		return f;
	}
	
	public NDHistoryCalls(String title) {
		super(title);
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// 1 - normal mode
		setMode(NORMAL_MODE);
		// Reloads on every resume so that newly logged calls appear; loadData needs
		// preloaderAndAlert, which onCreateView has already set by then.
		loadData();
		
	}
		
	/**
	 * Stores the current time as the last history visit and updates the main activity's counter
	 * only when that activity has been instantiated; called after each finished load.
	 */
	public void dropCloudCounter() {
		PhonePreferenceManager.setLastHistoryVisit(getActivity(), Calendar.getInstance().getTimeInMillis());		
		if (MTTPhoneActivity.isInstanciated()) {
			MTTPhoneActivity.instance().setCounter(1, 0, false);
		}
	}
	
	
	
	/**
	 * Maps a call to a status icon level: statuses 1 and 2 share level 1, status 3 gives 2, and 0
	 * or any other value gives 0. For example an outgoing call with status 3 gives 2 + 3 = 5, and
	 * an incoming one with status 2 gives 1.
	 */
	private int directionAndStatusToLevel(int direction, int status) {
		int statusResult = 0;
		
		switch (status) {
			case 0: statusResult = 0; break;
			case 1: statusResult = 1; break;
			case 2: statusResult = 1; break;
			case 3: statusResult = 2; break;
		}
		
		// outgoing calls use the second set of levels
		return statusResult + (direction == HistoryItem.INCOMING ? 0 : 3);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Wraps the activity in the light theme, so this list is inflated with that theme whatever
		// the activity's own theme is.
		Context context = new ContextThemeWrapper(getActivity(), R.style.MTTTheme_Light);
		LayoutInflater localInflater = inflater.cloneInContext(context);
		RelativeLayout v = (RelativeLayout) localInflater.inflate(R.layout.nd_simple_list, container,false);
		
		unknownCaller = context.getString(R.string.unknown_number);
		
		listView = (ListView) v.findViewById(R.id.listview);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent,View view,int position,long id) {
				if (adapter.getItem(position) == null)
					return;
				
				// NORMAL_MODE dials the number and SELECTION_MODE toggles selection; any other mode
				// ignores the tap.
				switch (getMode()) {
				case NORMAL_MODE:
					MTTPhoneActivity.setAddressAndGoToDialer(adapter.getItem(position).getNumber(), null, null);
					break;
					
				case SELECTION_MODE:
					adapter.getItem(position).changeSelection();
					adapter.notifyDataSetChanged();
					break;
				}
			}
		});
		
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				HistoryItem item = adapter.getItem(position);
				// The write action is offered only for numbers that isYouMagicNumber accepts; its
				// visibility is set again on every long press because one menu instance is reused.
				if (isYouMagicNumber(item.getNumber())) {
					contextMenu.setButtonVisible(WRITE_ITEM_ACTION, true);
				} else {
					contextMenu.setButtonVisible(WRITE_ITEM_ACTION, false);
				}
				contextMenu.show(view, adapter.getItem(position));
				return true;
			}
		});
		
		preloaderAndAlert = new PreloaderAndAlert(v, true, context.getString(R.string.alert_empty_history), listView);
		
		months = getActivity().getResources().getStringArray(R.array.months);
		
		contextMenu = new ContextMenu<HistoryItem>(getActivity(), R.layout.context_menu_history);
		contextMenu.setShadowShift(getResources().getDimensionPixelSize(R.dimen.context_menu_shadow_shift));
		contextMenu.setOnSelectionMadeListener(new ContextMenu.OnSelectionMadeListener<HistoryItem>() {
			@Override
			public void onSelectionMade(int selection, HistoryItem item) {
				switch (selection) {
				case VIEW_ITEM_ACTION:
					// open the call info screen for this record
					ActivityManager.openCallInfo(getActivity(), item);
					break;
				case WRITE_ITEM_ACTION:
					String number = item.getNumber();
					// An empty number is skipped, which also keeps charAt(0) from throwing; a
					// leading '+' is dropped, so "+12345" becomes the address sip:12345 at the
					// fixed host.
					if (number.length() > 0) {
						openChat(item.getDisplayName(),"sip:" + (number.charAt(0) == '+' ? number.substring(1) : number) + "@voip.example");
					}
					break;
				}
				
			}
		});
		
		return v;
	}
	
	/**
	 * Normalises the number with TelephoneNumber.uniform, drops one leading '+' and asks the core;
	 * when there is no core the answer is false.
	 */
	public static boolean isYouMagicNumber(String number) {
		number = TelephoneNumber.uniform(number);
		if (number.startsWith("+")) {
			number = number.substring(1);
		}
		MTTPhoneCore mttPhoneCore = MTTPhoneManager.getLc();
		return mttPhoneCore != null ? mttPhoneCore.isYouMagic(number) : false;
	}

	private void openChat(String friendDisplayName, String friendUri) {
		startActivity(NDChat.chatIntent(getActivity(), friendDisplayName, friendUri));		
	}

	@Override
	public void onTaskResult(ArrayList<HistoryItem> result) {
		// A new adapter is built for every load, sorted with lastOnTop; that field's initializer
		// runs at construction, so it is set by the time results arrive.
		adapter = new NDAdvancedAdapter<HistoryItem>(getActivity(), R.layout.nd_history_item, result, getAdapterFormat(), null, lastOnTop);
		setAdapter(adapter);
		listView.setAdapter(adapter);
		listView.invalidate();
		dropCloudCounter();
		// 1 - alert, 2 - content
		preloaderAndAlert.setMode(result.size() == 0 ? PreloaderAndAlert.ALERT_MODE : PreloaderAndAlert.NORMAL_MODE);
		Log.d("jdoe control:", "Calls loader task executed - end");
	}
	
	@Override
	void setDataNormalMode(HistoryItem data, View convertView) {
		ImageView status = (ImageView) convertView.findViewById(R.id.status);
		ImageView trash = (ImageView) convertView.findViewById(R.id.trash_bin);
		
		// Recycled rows may come from selection mode, so the status icon is swapped back in only
		// when it is hidden.
		if (status.getVisibility() != View.VISIBLE) {
			status.setVisibility(View.VISIBLE);
			trash.setVisibility(View.GONE);
		}
		
		status.setImageLevel(directionAndStatusToLevel(data.getDirection(), data.getStatus()));
		int idsCount = data.getIdsCount();
		String displayName = data.getDisplayName();
		TextView namefield = (TextView) convertView.findViewById(R.id.name_field);
		namefield.setText(getDisplayNameFormatted(displayName, idsCount, unknownCaller));
		TextView numberfield = (TextView) convertView.findViewById(R.id.phone_field);
		numberfield.setText(data.getNumber());
		TextView timefield = (TextView) convertView.findViewById(R.id.date_time_field);
		timefield.setText(IMMessage.getDateReadable(NDChat.calendarFromTime(data.getDate()),months));
	}
	
	@Override
	void setDataSelectionMode(HistoryItem data, View convertView) {
		ImageView status = (ImageView) convertView.findViewById(R.id.status);
		ImageView trash = (ImageView) convertView.findViewById(R.id.trash_bin);

		// Mirrors the normal-mode swap; trash level 1 marks a selected item and level 0 an
		// unselected one.
		if (trash.getVisibility() != View.VISIBLE) {
			status.setVisibility(View.GONE);
			trash.setVisibility(View.VISIBLE);
		}
		trash.setImageLevel(data.isSelected() ? 1 : 0);
		int idsCount = data.getIdsCount();
		String displayName = data.getDisplayName();

		TextView namefield = (TextView) convertView.findViewById(R.id.name_field);
		namefield.setText(getDisplayNameFormatted(displayName, idsCount, unknownCaller));
		TextView numberfield = (TextView) convertView.findViewById(R.id.phone_field);
		numberfield.setText(data.getNumber());
		TextView timefield = (TextView) convertView.findViewById(R.id.date_time_field);
		timefield.setText(IMMessage.getDateReadable(NDChat.calendarFromTime(data.getDate()),months));
	}
	
	/**
	 * Blank or null names fall back to the unknown-caller text, and a group of more than one call
	 * gets its count appended with no space: "Ann" with 3 ids gives "Ann(3)".
	 */
	private String getDisplayNameFormatted(String displayName, int idsCount, String unknownCaller) {
		boolean empty = displayName == null || displayName.trim().length() == 0;
		String result = empty ? unknownCaller : displayName;
		if (idsCount > 1) {
			result += "(" + idsCount + ")";
		}
		return result;
	}

	@Override
	public void deleteItem(HistoryItem item) {
		MTTPhoneCore mphone = MTTPhoneManager.getLc();
		// A grouped item can stand for several call log entries, so each of its ids is deleted
		// from the core one by one.
		Integer[] someids = item.getIds();
		for(Integer id:someids){
			mphone.deleteCallLog(id);
		}
	}

	@Override
	public void loadData() {
		Context context = getActivity();
		// A previous load that has not finished is cancelled with interruption before a new task
		// replaces it; an AsyncTask can execute only once, so each load needs a new instance.
		if (callsLoaderTask != null && callsLoaderTask.getStatus() != AsyncTask.Status.FINISHED) {
			callsLoaderTask.cancel(true);
		}
		callsLoaderTask = new SimpleAsyncTask<ArrayList<HistoryItem>, Context>(
				NDHistoryCalls.this,
				new LoadHistoryCalls(),
				context);
		callsLoaderTask.execute();
		Log.d("jdoe control:", "Calls loader task executed - start");
		// 0 - preloader
		preloaderAndAlert.setMode(PreloaderAndAlert.PRELOADER_MODE);
	}

	@Override
	public void onEmptyList() {
		// 1 - alert
		preloaderAndAlert.setMode(PreloaderAndAlert.ALERT_MODE);
	}
	
	/**
	 * Sorts newest first by comparing the long dates rather than subtracting them, which could
	 * overflow an int result: dates 200 and 100 give -1, so 200 comes first.
	 */
	private Comparator<HistoryItem> lastOnTop = new Comparator<HistoryItem>() {
		@Override
		public int compare(HistoryItem lhs, HistoryItem rhs) {
			long ld = lhs.getDate();
			long rd = rhs.getDate();
			return ld > rd ? -1 : ( ld < rd ? 1 : 0);
		}
	};
}
