/*
 * Turns the phone core's call logs into items for a call history list, each carrying direction,
 * status, a time in milliseconds, the dialled or calling number, a display name and the log ids it
 * stands for. getCallList makes one item per log, getCallListGrouped merges consecutive matching
 * logs into one item, and getList interleaves day dividers that compareTo sorts newest first. All
 * three read logs through MTTPhoneManager.getLc() and return an empty list when it is null.
 * Selection state is kept for the Selectable interface.
 */
package ru.tellevan.android.mttphone;

import android.content.Context;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import ru.tellevan.android.mttphone.core.CallDirection;
import ru.tellevan.android.mttphone.core.MTTPhoneAddress;
import ru.tellevan.android.mttphone.core.MTTPhoneCallLog;

public class HistoryItem implements Comparable<HistoryItem>, Selectable{
	/**
	 * INCOMING and OUTGOING fill the direction field while DIVIDER and RECORD fill the type field,
	 * so their equal values never collide.
	 */
	public static int INCOMING = 0; 
	public static int OUTGOING = 1;
	public static int DIVIDER = 0;
	public static int RECORD  = 1;
	/**
	 * Milliseconds in 24 hours: 24 × 60 × 60 × 1000 = 86,400,000.
	 */
	private static long ONE_DAY = 86400000; 
	private String displayName ;
	private String mNumber;
	private long mDate;
	private boolean selected;
	private int mStatus;
	private int mDir;
	private int mType;
	private  int duration;
	/**
	 * Ids of every call log merged into this item; null for items built without logs.
	 */
	private Integer[] ids;

	public HistoryItem(MTTPhoneCallLog list_entry, MTTContact contact, Integer[] ids) {

		int stat = list_entry.getStatus().toInt();
		this.ids = ids;
		int dir;
		MTTPhoneAddress lAddress;
		// The other party is the caller for incoming calls and the callee otherwise.
		if(list_entry.getDirection() == CallDirection.Incoming) {
			dir = INCOMING;
			lAddress = list_entry.getFrom();
		}else {
			dir = OUTGOING;
			lAddress = list_entry.getTo();
		}
		long date = list_entry.getStartDate();
		// Start time is scaled by 1000 to milliseconds, the unit of the Calendar times used for
		// dividers and sorting.
		date = date * 1000;

		String number = lAddress.getUserName();

		String dtmf = list_entry.getDtmf();
		if(dtmf != null) {
			// DTMF digits follow the number after a comma, e.g. "1234,56".
			number += ","+ dtmf;
		}

		init(stat, dir, date, number);
		
		duration = list_entry.getDuration();
	}

		
	public HistoryItem(int stat, int dir, long date, String number) {
		init(stat, dir, date, number);
	}
	
	/**
	 * Builds a day divider whose label is kept in the number field; status and direction stay 0
	 * and ids stay null.
	 */
	public HistoryItem(long date, String name) {
		setDate(date);
		setNumber(name);
		setType(DIVIDER);
	}
	
	public void setIdsList(Integer[] ids)
	{
		this.ids = ids;

	}

	public int getIdsCount() {
		return ids == null ? 0 : ids.length;
	}

	public int getFirstId() {
		// Returns -1 when the item holds no ids.
		return ids == null || ids.length == 0 ? -1 : ids[0];
	}

	public Integer[] getIds()
	{
		return ids;
	}
	
	private void init(int stat, int dir, long date, String number) {
		setStatus(stat);
		setDirection(dir);
		setDate(date);
		setNumber(number);
		setType(RECORD);
	}
	
	public void setDisplayName(String name)
	{
		displayName = name;
	}
	
	public String getDisplayName()
	{
		return displayName;
	}
	
	public int getDuration(){
		return duration;
	}

	/**
	 * Builds one item per log, each with a single id and a display name looked up from the item's
	 * number.
	 */
	public static ArrayList<HistoryItem> getCallList(Context context) {
		ArrayList<HistoryItem> hlist = new ArrayList<>();
		MTTContact mttContact = new MTTContact(context);

		Calendar todayCal = Calendar.getInstance();
		todayCal.set(Calendar.HOUR_OF_DAY, 23);
		todayCal.set(Calendar.MINUTE, 59);
		todayCal.set(Calendar.SECOND, 59);
		todayCal.set(Calendar.MILLISECOND, 999);
		//Get earliest time value
		long minDate = todayCal.getTimeInMillis();

		if (MTTPhoneManager.getLc() == null) return hlist;
		List<MTTPhoneCallLog> logs = MTTPhoneManager.getLc().getCallLogs();
		for (int i = 0; i < logs.size(); i++) {
			MTTPhoneCallLog current = logs.get(i);
			HistoryItem hi = new HistoryItem(current, mttContact, new Integer[] {current.getId() });
			String displayName = mttContact.getDisplayName(hi.getNumber());
			hi.setDisplayName(displayName);
			hlist.add(hi);
			//Get earliest time value
			if (hi.getDate() < minDate) minDate = hi.getDate();
		}
		return hlist;
	}

	public static ArrayList<HistoryItem> getCallListGrouped(Context context) {
		ArrayList<HistoryItem> historyItemslist = new ArrayList<>();
		MTTContact mttContact = new MTTContact(context);
		if (MTTPhoneManager.getLc()!=null){

			List<MTTPhoneCallLog> logs = MTTPhoneManager.getLc().getCallLogs();

			// Sorting first makes matching calls adjacent in the order that the grouping loop
			// below relies on.
			Collections.sort(logs);

			MTTPhoneCallLog previous = null;
			HistoryItem previousItem = null;
			List<Integer> ids = new ArrayList<>();

			for (int i = 0, l = logs.size(); i < l; i++) {
				MTTPhoneCallLog current = logs.get(i);

				// True on the first log, since previous is null, and whenever status, direction or
				// opponent change, e.g. logs A(in, x), B(in, x), C(out, x) give item A with ids
				// [A, B] and item C with ids [C].
				if (differsEnough(current, previous)) {
					//Group is no longer actual
					if (previousItem != null) {
						//save ids to a group
						if (ids != null) {
							Integer[] idsArray;
							idsArray = new Integer[ids.size()];
							ids.toArray(idsArray);
							// Replaces the single id set by the constructor with every id gathered
							// for the group.
							previousItem.setIdsList(idsArray);
							ids = new ArrayList<>();
						}
						historyItemslist.add(previousItem);
					}
					//Create a new group
					previousItem = historyItemWithDisplayName(current, mttContact);
				}
				ids.add(current.getId());
				previous = current;
			}

			// The last group is never closed inside the loop, so it is saved here.
			if (previousItem != null) {
				if (ids != null && ids.size() > 0) {
					Integer[] idsArray;
					idsArray = new Integer[ids.size()];
					ids.toArray(idsArray);
					previousItem.setIdsList(idsArray);
				}
				historyItemslist.add(previousItem);
			}

		}

		return historyItemslist;
	}

	private static boolean differsEnough(MTTPhoneCallLog current, MTTPhoneCallLog previous) {
		return current == null || previous == null ||
			!(sameStatus(current, previous) && sameDirection(current, previous) && sameOpponent(current, previous));
	}

	private static boolean sameOpponent(MTTPhoneCallLog current, MTTPhoneCallLog previous) {
		// Compares the full address strings of the other party, not just the user name used for
		// the item's number.
		String  op1 = (current.getDirection() == CallDirection.Incoming) ? current.getFrom().toString() : current.getTo().toString(),
				op2 = (previous.getDirection() == CallDirection.Incoming) ? previous.getFrom().toString() : previous.getTo().toString();
		return op1.equals(op2);
	}

	private static boolean sameDirection(MTTPhoneCallLog current, MTTPhoneCallLog previous) {
		return current.getDirection().toString().equals(previous.getDirection().toString());
	}

	private static boolean sameStatus(MTTPhoneCallLog current, MTTPhoneCallLog previous) {
		return current.getStatus().toInt() == previous.getStatus().toInt();
	}

	private static HistoryItem historyItemWithDisplayName(MTTPhoneCallLog current, MTTContact mttContact) {
		HistoryItem hi = new HistoryItem(current, mttContact, new Integer[]{current.getId()});
		String displayName = mttContact.getDisplayName(hi.getNumber());
		hi.setDisplayName(displayName);
		return hi;
	}

	/**
	 * Records are mixed with dividers placed at 23:59:59.999 of each day from today back to the
	 * day of the earliest record, sorted newest first, and dividers that have no record beneath
	 * them are then dropped.
	 */
	public static ArrayList<HistoryItem> getList(Context context) {
		ArrayList<HistoryItem> hlist = new ArrayList<>();
		MTTContact mttContact = new MTTContact(context);
		
		Calendar todayCal = Calendar.getInstance();
		todayCal.set(Calendar.HOUR_OF_DAY, 23);
		todayCal.set(Calendar.MINUTE, 59);
		todayCal.set(Calendar.SECOND, 59);
		todayCal.set(Calendar.MILLISECOND, 999);
		//Get earliest time value 
		long minDate = todayCal.getTimeInMillis();

		if (MTTPhoneManager.getLc() == null) return hlist;
		List<MTTPhoneCallLog> logs = MTTPhoneManager.getLc().getCallLogs();
		for(int i=0; i< logs.size(); i++){
			HistoryItem hi = new HistoryItem(logs.get(i), mttContact, new Integer[] { logs.get(i).getId() });
			hlist.add(hi);
			//Get earliest time value 
			if (hi.getDate() < minDate) minDate = hi.getDate();
		}
		Calendar lastCal = Calendar.getInstance();
		lastCal.setTimeInMillis(minDate);
		lastCal.set(Calendar.HOUR_OF_DAY, 0);
		lastCal.set(Calendar.MINUTE, 0);
		lastCal.set(Calendar.SECOND, 0);
		lastCal.set(Calendar.MILLISECOND, 0);
		
		HistoryItem hd = new HistoryItem(todayCal.getTimeInMillis(),
				context.getString(ru.tellevan.android.mttphone.library.R.string.today_history));
		hlist.add(hd);
		
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(todayCal.getTimeInMillis() - ONE_DAY);
		// Stops once the divider time would reach midnight of the earliest record's day, so that
		// day still gets a divider.
		while (cal.getTimeInMillis() > lastCal.getTimeInMillis()) {
			HistoryItem hd1 = new HistoryItem(cal.getTimeInMillis(), "");
			hlist.add(hd1);
			cal.setTimeInMillis(cal.getTimeInMillis() - ONE_DAY);
		}
		
		Collections.sort(hlist);
		
		boolean cd = true;
		// Walking from oldest to newest, cd is true until a record is seen; a divider is kept only
		// when records follow it, e.g. [today, R1, day-1, day-2, R2] becomes [today, R1, day-2,
		// R2].
		for (int i = hlist.size() - 1; i >= 0; i--) {
			HistoryItem hi = hlist.get(i);
			if (cd && hi.getType() == DIVIDER) {
				hlist.remove(i);
			}else {
				if (!cd && hi.getType() == DIVIDER) {
					cd = true;
				}else {
					cd = false;
				}
			}
		}
		
		return hlist;
	}
	
	@Override
	public int compareTo(HistoryItem another) {
		int res = 0;
		if (this.getDate() < another.getDate()) res = 1;
		else
		if (this.getDate() > another.getDate()) res = -1;
		return res;
	}

	public int getStatus() {
		return mStatus;
	}

	public void setStatus(int mStatus) {
		this.mStatus = mStatus;
	}

	public int getDirection() {
		return mDir;
	}

	public void setDirection(int mDir) {
		this.mDir = mDir;
	}

	public long getDate() {
		return mDate;
	}

	public void setDate(long mDate) {
		this.mDate = mDate;
	}

	public String getNumber() {
		return mNumber;
	}

	public void setNumber(String mNumber) {
		this.mNumber = mNumber;
	}

	public int getType() {
		return mType;
	}

	public void setType(int mType) {
		this.mType = mType;
	}

	@Override
	public void setSelected(boolean sel) {
		selected = sel;
	}

	@Override
	public boolean isSelected() {
		return selected;
	}

	@Override
	public void changeSelection() {
		selected = !selected;
	}
	
}
