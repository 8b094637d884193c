/*
 * Reads and creates contact groups through the Android contacts provider. Each group row becomes
 * an id/title pair, and toString gives the title so items can be shown directly in list widgets.
 * The unfiltered listing skips deleted rows and keeps only the first id for each exact title. The
 * name lookups, the name check and the id-to-name lookup all scan that deduplicated list, so they
 * never see a second group with the same title. findOrCreate looks a name up and inserts a new
 * group when nothing matches.
 */
package ru.tellevan.android.mttphone;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.Groups;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class MTTGroupItem {

	private String mId;
	private String mName;



	MTTGroupItem(String id, String name) {
		setId(id);
		setName(name);
	}

	@Override
	public String toString() {
		return getName();
	}

	public static List<MTTGroupItem> getListGroups(Context context) {
		List<MTTGroupItem> lg = new ArrayList<MTTGroupItem>();
		Cursor groupC = context.getContentResolver().query(Groups.CONTENT_URI,
				null, null, null, Groups.TITLE + " ASC");
		// Holds the titles already taken. Rows arrive sorted by title, so the first non-deleted
		// row for a title wins: two "Friends" rows give one item carrying the first row's id.
		Hashtable<String, String> hg = new Hashtable<String, String>();
		while (groupC.moveToNext()) {
			String grouptitle = groupC.getString(groupC
					.getColumnIndex(Groups.TITLE));
			String groupid = groupC
					.getString(groupC.getColumnIndex(Groups._ID));
			int deleted = groupC.getInt(groupC.getColumnIndex(Groups.DELETED));
			if (deleted == 0 && !hg.containsKey(grouptitle)) {
				hg.put(grouptitle, groupid);
				lg.add(new MTTGroupItem(groupid, grouptitle));
			}
		}
		groupC.close();
		return lg;
	}

	public static List<MTTGroupItem> getListGroups(Context context, String gtitle) {
		List<MTTGroupItem> lg = new ArrayList<MTTGroupItem>();
		// Deleted rows are filtered in the query itself, and every row with exactly this title is
		// returned, duplicates included.
		String where = Groups.TITLE+" = ? AND "+Groups.DELETED+" = 0";
		Cursor groupC = context.getContentResolver().query(Groups.CONTENT_URI,
				null, where, new String[] { String.valueOf(gtitle) }, null);
		
		while (groupC.moveToNext()) {
			String grouptitle = groupC.getString(groupC
					.getColumnIndex(Groups.TITLE));
			String groupid = groupC
					.getString(groupC.getColumnIndex(Groups._ID));
			int deleted = groupC.getInt(groupC.getColumnIndex(Groups.DELETED));
			if (deleted == 0) {
				lg.add(new MTTGroupItem(groupid, grouptitle));
			}
		}
		groupC.close();
		return lg;
	}	
	
	public static boolean isValidName(Context context, String groupName){
		boolean res=false;
		if (groupName==null||groupName.length()<=0)
			return res;
		List<MTTGroupItem> lgi=getListGroups(context);
		for (int i=0;i<lgi.size();i++) {
			// The match ignores case, so "friends" matches an existing "Friends" group and the
			// method returns true.
			if (lgi.get(i).getName().equalsIgnoreCase(groupName))
				return true;
		}
		return res;
	}
	
	public static List<String> findFromName(Context context, String name){
		List<String> ls=new ArrayList<String>();
		if (name==null||name.length()<=0)
			return ls;
		List<MTTGroupItem> lgi=getListGroups(context);
		for (int i=0;i<lgi.size();i++) {
			// Case differences survive deduplication, so "Work" and "work" can both match here and
			// the list can hold several ids.
			if (lgi.get(i).getName().equalsIgnoreCase(name)) {
				String id=lgi.get(i).getId();
				ls.add(id);
			}
		}
		return ls;
	}
	
	/**
	 * Returns the title of the first listed group whose id matches, or null when the id is empty
	 * or nothing matches.
	 */
	public static String findNameFromId(Context context, String id){
		String name=null;
		if (id==null||id.length()<=0)
			return name;
		List<MTTGroupItem> lgi=getListGroups(context);
		for (int i=0;i<lgi.size();i++) {
			if (lgi.get(i).getId().equalsIgnoreCase(id)) {
				name=lgi.get(i).getName();
				return name;
			}
		}
		return name;
	}
	
	public static String createFromName(Context context, String name){
		// create the group
		Account[] accounts = AccountManager.get(context).getAccounts();
		ContentResolver cr=context.getContentResolver();
		ContentValues groupValues = new ContentValues();
		groupValues.put(Groups.TITLE,name);
		groupValues.put(Groups.GROUP_VISIBLE, 1);
		// The account fields are set only when the device has at least one account, and they
		// always get the same fixed value.
		if (accounts.length>0) {
			groupValues.put(Groups.ACCOUNT_NAME, "YouMagic");
			groupValues.put(Groups.ACCOUNT_TYPE, "YouMagic");
		}
		
		Uri groupUri = cr.insert(Groups.CONTENT_URI, groupValues);

		// parseId reads the numeric last path segment of the new row's URI, which is returned as a
		// string.
		long groupId = ContentUris.parseId(groupUri);

		return String.valueOf(groupId);
	}	

	public static String findOrCreate(Context context, String name){
		String id;
		List<String> ls=findFromName(context,name);
		// A group is created only when no title matches ignoring case. Otherwise the first match
		// is used, following the title-sorted order.
		if (ls.size()==0)
			id=createFromName(context,name);
		else
			id=ls.get(0);
		return id;
	}	

	public String getId() {
		return mId;
	}

	public void setId(String mId) {
		this.mId = mId;
	}

	public String getName() {
		return mName;
	}

	public void setName(String mName) {
		this.mName = mName;
	}

}
