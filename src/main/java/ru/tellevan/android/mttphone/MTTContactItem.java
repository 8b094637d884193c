package ru.tellevan.android.mttphone;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.tellevan.android.mttphone.core.MTTPhoneCore;
import ru.tellevan.android.mttphone.core.MTTPhoneCoreException;
import ru.tellevan.android.mttphone.core.MTTPhoneFriend;
import ru.tellevan.android.mttphone.core.MTTPhoneFriendImpl;

/**
 * The class is intended for maintaining full information on contact item
 *
 */
public class MTTContactItem implements Comparable<MTTContactItem> {
	private String mId;
	private String mDisplayName;
	private Bitmap mPic;
	/**
	 * The list passed to the constructor or to setPhoneList is stored as given, not copied, so
	 * later changes made through either reference show up in both places.
	 */
	private List<String> mPhoneList;

	/**
	 * These positions match the projection of getContactsIdsWithPhonesCursor (_ID, DISPLAY_NAME,
	 * PHOTO_ID). Indexes 0 and 1 also match getContactsWithPhonesCursor. Reordering either
	 * projection breaks every reader that uses these constants.
	 */
	static final int CONTACT_ID_COLUMN_INDEX = 0;
    static final int CONTACT_DNAME_COLUMN_INDEX = 1;
    static final int CONTACT_PHOTO_ID_COLUMN_INDEX = 2;
    static final int PHONE_NUMBER_INDEX = 0;

    /**
     * Starts with an empty, growable list so addPhone and addNumber work straight away.
     */
    public MTTContactItem(String id, String dname, Bitmap bm) {
		setId(id);
		setDisplayName(dname);
		setPic(bm);
		mPhoneList = new ArrayList<String>();
	}
	
	public MTTContactItem(String id, String dname, Bitmap bm, List<String> phoneList) {
		setId(id);
		setDisplayName(dname);
		setPic(bm);
		mPhoneList = phoneList;
	}
	
	public MTTContactItem(String id, String dname, Bitmap bm, String phone) {
		setId(id);
		setDisplayName(dname);
		setPic(bm);
		mPhoneList = new ArrayList<String>();
		mPhoneList.add(phone);
	}
	
	/**
	 * Orders by display name with String.compareTo, which is case-sensitive and by character code.
	 * A null display name on either side throws NullPointerException.
	 */
	public int compareTo(MTTContactItem cItem) {		
		String s1 = this.getDisplayName();
		String s2 = cItem.getDisplayName();
		return s1.compareTo(s2);
	}
	
	public void addFriendToDB() {
		if (mPhoneList.size() > 0) {
			String phone = TelephoneNumber.uniform(mPhoneList.get(0));
			String sipAdress = "\"" + mDisplayName + "\"" + " <sip:" ;
			if (phone.charAt(0) == '+')
				phone = phone.substring(1);
			sipAdress = sipAdress + phone + "@voip.example>";
			MTTPhoneFriend friend;
			try {
				friend = new MTTPhoneFriendImpl(sipAdress);
				MTTPhoneCore lc = MTTPhoneManager.getLc();
				lc.addFriend(friend);
			} catch (MTTPhoneCoreException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Membership in any group returned for the name counts. For group ids 3 and 5, the IN list is
	 * " ('3','5') ". Group ids are written into the SQL text, while the contact id is passed as a
	 * bound argument. With no group of that name, the result is false and no query runs.
	 */
	private static boolean isInGroup(Context context, String contactId, String groupName) {
		boolean res = false;
		List<MTTGroupItem> lgi = MTTGroupItem.getListGroups(context,groupName);
		if(lgi.size()>0){
			String sIn = " (\'" + lgi.get(0).getId();
			for(int i =1; i<lgi.size(); i++){
				sIn = sIn+"\',\'"+ lgi.get(i).getId();
			}
			sIn = sIn+"\') ";
			String where = ContactsContract.Data.DATA1 + " in "+ sIn + 
											" AND " + 
											ContactsContract.Data.CONTACT_ID + "=? AND " + 
											ContactsContract.Data.MIMETYPE + "='" + ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE + "'";
			Cursor cursor = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, null, 
					where, new String[]{String.valueOf(contactId)}, null);
			if (cursor.getCount()>0)
				res =true;
			cursor.close();
			}
		return res;
	}
	
	/**
	 * One aggregated contact may have several raw contacts. Ids come back in provider order.
	 */
	private static List<String> getListRawId (Context context, String contactId){
		List<String> lri = new ArrayList<String>();
		Cursor rawCur = context.getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI,
                new String[]{ContactsContract.RawContacts._ID},
                ContactsContract.RawContacts.CONTACT_ID + "=?",
                new String[]{contactId}, null);
        while (rawCur.moveToNext()) {
            final String rawId = rawCur.getString(0);
            lri.add(rawId);
        	}
        rawCur.close();
        return lri;
	}
	
	/**
	 * Does nothing when the contact is already in any group of that name, has no raw contacts, or
	 * no such group exists. Otherwise it adds one membership row linking the first raw contact to
	 * the first group. A failed batch is only printed.
	 */
	public static void addToGroup(Context context, String personId, String groupName){
		if(!isInGroup(context,personId, groupName)){
			List<String> lri = getListRawId(context,personId);
			List<MTTGroupItem> lgi = MTTGroupItem.getListGroups(context,groupName);
        	if (lri.size()>0 && lgi.size()>0){
	        	String groupId= lgi.get(0).getId();
	        	final ContentResolver resolver = context.getContentResolver();	        	
	        	String pRawId = lri.get(0);
	        	final ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
	        	ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
	        			.withValue(ContactsContract.Data.RAW_CONTACT_ID, pRawId)
	        			.withValue(ContactsContract.Data.DATA1, groupId)
	        			.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE)
	        			.build());
	        	try {
					resolver.applyBatch(ContactsContract.AUTHORITY, ops);
				} catch (RemoteException e) {
					e.printStackTrace();
				} catch (OperationApplicationException e) {
					e.printStackTrace();
				} 
        	}
		}
	}
	
	/**
	 * The delete matches by contact id, not raw id, so membership rows of every raw contact in
	 * every group with that name are removed. The raw id list only serves as a non-empty check.
	 */
	public static void deleteFromGroup(Context context, String personId, String groupName){
		if(isInGroup(context,personId, groupName)){
			List<String> lri = getListRawId(context, personId);
			if (lri.size()>0){
				final ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
				List<MTTGroupItem> lgi = MTTGroupItem.getListGroups(context,groupName);
				if(lgi.size()>0){
					String sIn = " (\'" + lgi.get(0).getId();
					for(int i =1; i<lgi.size(); i++){
						sIn = sIn+"\',\'"+ lgi.get(i).getId();
					}
					sIn = sIn+"\') ";				
					ops.add(ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI)
			        		.withSelection( ContactsContract.Data.DATA1 + " in "+ sIn + " AND " +
			        				ContactsContract.Data.CONTACT_ID + "=? AND " + ContactsContract.Data.MIMETYPE + "='" + ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE +"'",					
			        				new String[]{personId})
			        		.build());
					
					try {
		            	context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
		            	} catch (RemoteException e) {
						e.printStackTrace();
						} catch (OperationApplicationException e) {
							e.printStackTrace();
					}
				}
			}
		}
	}
	
	/**
	 * This function returns all contacts with names and phones
	 *  
	 * @param context - Activity context
	 * @return ArrayList containing all contacts with their names and phones
	 */
	public static ArrayList<MTTContactItem> getContactsWithPhones(Context context) {
		// Reads the full range, from 0 to the row count. Contacts whose phone lookup finds nothing
		// are left out.
		Cursor cursor = getContactsWithPhonesCursor(context);
		ArrayList<MTTContactItem> contactList = getContactItemsFromCursor(cursor, context, 0, cursor.getCount());
		cursor.close();
		return contactList;
	}
	
	/**
	 * Only contacts in visible groups that have a phone number, sorted by localized name. Columns
	 * 0 and 1 are read through CONTACT_ID_COLUMN_INDEX and CONTACT_DNAME_COLUMN_INDEX.
	 */
	public static final Cursor getContactsWithPhonesCursor(Context context) {
		
		Uri uri;
		String[] projection;
		String selection;
		String [] selectionArgs;
		Cursor cursor = null;
		ContentResolver cr;
		String sortOrder;
		
		uri = ContactsContract.Contacts.CONTENT_URI;
		projection = new String[] {                 
				ContactsContract.Contacts._ID,
				ContactsContract.Contacts.DISPLAY_NAME,
				ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER 
		};
		selection = ContactsContract.Contacts.IN_VISIBLE_GROUP + " = '" + 
		            ("1") + "' and " +
		            ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER + " = '" +
		             ("1") + "'";		
		selectionArgs = null;
		cr = context.getContentResolver();
		sortOrder = ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " COLLATE LOCALIZED ASC";
		cursor = cr.query(uri, // Uri
				projection, // Projection
				selection, // Selection
				selectionArgs, // Selection args (none).
				sortOrder); // Sort order.
		
		return cursor;
	}
		
	/**
	 * Unlike getContactsWithPhonesCursor, this is not limited to visible groups. PHOTO_ID sits at
	 * index 2 for fillMTTContactItemListFromCursor.
	 */
	public static final Cursor getContactsIdsWithPhonesCursor(Context context) {
		
		Uri uri;
		String[] projection;
		String selection;
		String [] selectionArgs;
		Cursor cursor = null;
		ContentResolver cr;
		String sortOrder;
		
		uri = ContactsContract.Contacts.CONTENT_URI;
		projection = new String[] {                 
				ContactsContract.Contacts._ID,
				ContactsContract.Contacts.DISPLAY_NAME, 
				ContactsContract.Contacts.PHOTO_ID
		};
		selection = ContactsContract.Contacts.HAS_PHONE_NUMBER + " = '" + ("1") + "'";		
		selectionArgs = null;
		cr = context.getContentResolver();
		sortOrder = ContactsContract.Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC";
		cursor = cr.query(uri, // Uri
				projection, // Projection
				selection, // Selection
				selectionArgs, // Selection args (none).
				sortOrder); // Sort order.
		
		return cursor;
	}
	
	/**
	 * This function take all phone numbers from cursor and collects  
	 * them in ArrayList together with their display names,
	 * ids and pictures
	 * 
	 * @param cursor - cursor needed to take contacts' phone numbers from
	 * @param context - Activity context
	 * @param startIndex - index of the first contact to take
	 * @param endIndex - index after the last contact to take
	 * @return ArrayList of MTTContactItems
	 */
	public static ArrayList<MTTContactItem> getContactItemsFromCursor(
			Cursor cursor, 
			Context context, 
			int startIndex,
			int endIndex) {
		// The range is half-open, from startIndex up to but not including endIndex. An empty
		// cursor, endIndex past the count, or startIndex after endIndex gives an empty list. The
		// result can be shorter than the range, because contacts without numbers are dropped.
		ArrayList<MTTContactItem> contactList = new ArrayList<MTTContactItem>();
		String name, id;
		Bitmap bm;
		int l = cursor.getCount();

		if ((l > 0) && (endIndex <= l) && (startIndex <= endIndex)) {
			// move is relative to the current position, so the cursor must be before the first
			// row. For startIndex 2, move goes from -1 to 1, and the first moveToNext lands on row
			// 2.
			cursor.move(startIndex);
			for (int i = startIndex; i < endIndex; i++) {
				cursor.moveToNext();
				id = cursor.getString(CONTACT_ID_COLUMN_INDEX);
				ArrayList<String> pl = MTTContactItem.getPhoneNumbers(context, id);
				if (pl.size()>0) {
					name = cursor.getString(CONTACT_DNAME_COLUMN_INDEX);
					bm = MTTContact.getPhoto(context, new Long(id));
					MTTContactItem c = new MTTContactItem(id, name, bm);
					c.setPhoneList(pl);
					contactList.add(c);
				}
			}
		}
		return contactList;
	}
	
	/**
	 * This function returns all contacts with their 
	 * names and phones and maybe pictures
	 *  
	 * @param context - Activity context
	 * @return ArrayList containing all contacts with their names and phones
	 */
	public static ArrayList<MTTContactItem> getYouMagicContacts(
			Context context) {

		// Makes one item per matching phone row, so a contact with two such numbers appears twice,
		// each with a one-number list. Rows with a null display name are dropped. The photo is
		// loaded only when PHOTO_ID is set. No sort order is requested.
		ArrayList<MTTContactItem> contactList = new ArrayList<MTTContactItem>();
		ContentResolver cr = context.getContentResolver();

        // the data that we need are 
        // contact ids, display names, phone numbers and photo ids
		String [] projection = {ContactsContract.CommonDataKinds.Phone.NUMBER,
								ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
								ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
								ContactsContract.CommonDataKinds.Phone.PHOTO_ID};
        Cursor pCur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, 
                projection, 
                null,
                null, null);
       
        if (pCur != null) {
        	final int indexNumber = pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
        	final int indexId = pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID);
        	final int indexDN = pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
        	final int indexPH = pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.PHOTO_ID);
 
        	while (pCur.moveToNext()) {
	        	ArrayList <String> phones = new ArrayList<String>();
	            String number = pCur.getString(indexNumber);
	            
	        	if(isYouMagicNumber(number)) {
	                phones.add(number);
	                String id = pCur.getString(indexId); // get id
	                String dName = pCur.getString(indexDN); // get dispalay name
	                if (dName != null) {
		                MTTContactItem ci = new MTTContactItem(id, pCur.getString(indexDN), null);
		                String phId = pCur.getString(indexPH);
		                if(ci != null) {
		                	if(phId != null) {
			                	Bitmap bm = MTTContact.getPhoto(context, new Long(id));
				                ci.setPic(bm);
		                	}
			                ci.setPhoneList(phones);
			                contactList.add(ci);
		                }
	                } 
                }  
	        }
        	pCur.close();
        }
		return contactList;
	}
		
	/**
	 * Every phone row with NUMBER and CONTACT_ID. The readers of this cursor look these columns up
	 * by name.
	 */
	public static Cursor getPhonesWithContactsCursor(Context context) {

		Cursor cursor = null;
		ContentResolver cr = context.getContentResolver();
		String [] projection;
		String sortOrder;

		projection = new String[ ] {
				ContactsContract.CommonDataKinds.Phone.NUMBER,
				ContactsContract.CommonDataKinds.Phone.CONTACT_ID
		};
        sortOrder = ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME   
				+ " COLLATE LOCALIZED ASC";
        
		//all phones are needed
        cursor = cr.query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI, // Uri
                projection, // Projection
                null, // Selection
                null, // Selection args (none).
                sortOrder); // Sort order.

        return cursor;
	}
	
	/**
	 * Returns null when no group has that name, so callers must check for it.
	 */
	public static Cursor getCursorToPhonesFromGroup(Context context,String groupName) {
		
		ContentResolver cr = context.getContentResolver();
		String [] projection = new String[ ] {
				ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
				ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, 
				ContactsContract.CommonDataKinds.Phone.PHOTO_ID,
		};
		Cursor cur = null;
		
		List<MTTGroupItem> lgi = MTTGroupItem.getListGroups(context,groupName);
		if(lgi.size()>0){
			String sIn = " (\'" + lgi.get(0).getId();
			for(int i =1; i<lgi.size(); i++){
				sIn = sIn+"\',\'"+ lgi.get(i).getId();
			}
			sIn = sIn+"\') ";
			String where = ContactsContract.Data.DATA1 + " in "+ sIn + " AND " + 
			ContactsContract.Data.MIMETYPE + "='" + ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE + "'";
		
			final String sortOrder = ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME
					+ " COLLATE LOCALIZED ASC";
        
			cur = cr.query(ContactsContract.Data.CONTENT_URI, projection, where, null, sortOrder);
			                              
		}
        return cur;
	}
	
	/**
	 * This function peacks up a fixed number of items from cursor   
	 * and collects them in an array together with their display names,
	 * ids and pictures
	 * 
	 * @param cursor - cursor needed to take contacts' phone numbers from
	 * @param context - Activity context
	 * @param howMuch - number of contacts whose info should be taken
	 * @return array of MTTContactItems
	 */
	public static MTTContactItem[] getPhonesWithContactsFromCursor(
			Cursor cursor, 
			Context context, 
			int howMuch) {
		
		// Returns null for a null cursor, an exhausted cursor, or a non-positive howMuch. Reading
		// starts with the row after the current one. For example, with 10 rows, position 7 and
		// howMuch 5, the count is clamped to 2 and rows 8 and 9 are read. Array slots stay null
		// where the contact lookup finds nothing.
		MTTContactItem cis[] = null;
        String phone;
        String contactId;
		int i, l, pos;
		
		if (cursor != null) {
			l = cursor.getCount();
			pos = cursor.getPosition();
			if ((cursor != null) && (pos != l) && (l > 0) && (howMuch > 0)) {
				if (pos + howMuch >= l) {
					howMuch = l - pos - 1;
				}
				
		        final int phoneIdx = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
		        final int idIdx = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID);
		        cis = new MTTContactItem[howMuch];
		        for (i = 0; i < howMuch; i++) {
		        	cursor.moveToNext();       	
		         	contactId = cursor.getString(idIdx);
		         	MTTContactItem ci = getMTTContactItem(context, contactId);
		        	if(ci != null) {
		        		phone = cursor.getString(phoneIdx);
		        		Bitmap bm = MTTContact.getPhoto(context, new Long(contactId));
		        		ci.setPic(bm);
		        		ci.addPhone(phone);
		        		cis[i] = ci;
		        	}
		     	}
			}
		}
        return cis;
	}
	
	/**
	 * This function peacks up a fixed number of items from cursor   
	 * and collects them in ArrayList together with their display names,
	 * ids and pictures
	 * 
	 * @param contactList - array list to put contacts into
	 * @param cursor - cursor needed to take contacts' phone numbers from
	 * @param context - Activity context
	 * @param howMuch - number of contacts whose info should be taken
	 * @return Boolean     - returns false if no more contacts can be found
	 */
	public static Boolean fillMTTContactItemListFromCursor(
			List<MTTContactItem> contactList,
			Cursor cursor, 
			Context context, 
			int howMuch) {
		
		// Expects a cursor from getContactsIdsWithPhonesCursor, because columns are read by
		// position. howMuch counts contacts, not items: each phone number becomes its own item,
		// and contacts without numbers add none. The result turns false only when moveToNext
		// fails, so a batch ending exactly on the last row still returns true.
		Boolean needToRepeat = true;
		
		while (howMuch-- > 0) {
			if (!cursor.moveToNext()) {
				needToRepeat = false;
				break;
			}
			String id = cursor.getString(CONTACT_ID_COLUMN_INDEX);
			String displayName = cursor.getString(CONTACT_DNAME_COLUMN_INDEX);
			String photo_id = cursor.getString(CONTACT_PHOTO_ID_COLUMN_INDEX);
			Bitmap userPic = null;
			if (photo_id != null) {
				userPic = MTTContact.getPhoto(context, new Long(id));
			}
			ArrayList<String> phoneNumbers = getPhoneNumbers(context, id);
			// create contact item for each phone number
			for (int j = 0, phonesTotal = phoneNumbers.size(); j < phonesTotal; ++j) {
				contactList.add(new MTTContactItem(id, displayName, userPic, phoneNumbers.get(j)));
			}
		}
		return needToRepeat;
	}
	
	/**
	 * This function allows to take only new members from cursor and put
	 * them into the array list thus saving on re-structuring of the list
	 * 
	 * @param contactList - array list to put contacts into
	 * @param cursor - cursor needed to take contacts' phone numbers from
	 * @param context - Activity context
	 * @param howMuch - number of contacts whose info should be taken
	 * @return Boolean     - returns false if no more contacts can be found
	 */
	public static Boolean putPhonesForContactsFromCursorToArray(
			List<MTTContactItem> contactList, 
			Cursor cursor, 
			Context context, 
			int howMuch) {
		
		// Unlike getPhonesWithContactsFromCursor, this reads the current row before advancing, so
		// the cursor must already be on a row. For example, with 10 rows, position 8 and howMuch
		// 5, rows 8 and 9 are read and false is returned.
		int l, pos;

		Boolean needToRepeat = true;
		
		if ((cursor == null) || (cursor.isClosed())) {
			needToRepeat = false;
		}
		else {
			l = cursor.getCount();
			
			pos = cursor.getPosition();
			
			// pos equal to the count means the cursor is already past the last row.
			if ((cursor == null) || (pos == l) || (l <= 0) || (howMuch <= 0)) {
				needToRepeat = false;
			}
			else {
				int endIndex;
				if (pos + howMuch > l) {
					endIndex = l - pos;	
					needToRepeat = false;
				}
				else {
					endIndex = howMuch;	
				}
		        for (int i = 0; i < endIndex; ++i) {
		        	// isClosed is checked again around each slow lookup, so a cursor closed
		        	// meanwhile ends the batch with false instead of being read.
		        	if (cursor.isClosed()) {
		        		needToRepeat = false;
		        		break;
		        	}
		        	String id = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));
		        	MTTContactItem ci = getMTTContactItem(context, id);
		        	if(ci != null) {
		        		if (cursor.isClosed()) {
		        			needToRepeat = false;
		        			break;
		        		}
		        		ci.setPic(MTTContact.getPhoto(context, new Long(id)));
		        		if (cursor.isClosed()) {
		        			needToRepeat = false;
		        			break;
		        		}
		        		ci.addPhone(cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)));
		        		contactList.add(ci);
		        	}
		        	if (cursor.isClosed()) {
		        		needToRepeat = false;
		        		break;
		        	}
		        	cursor.moveToNext();
                }			
			}
		}
		
        return needToRepeat;
	}
	
	/**
	 * Makes one item per membership row, so a contact can appear more than once. Items are sorted
	 * with compareTo.
	 */
	public static List<MTTContactItem> getListContactFromGroup (Context context, String groupName){
		List<String> cIds = getListContactId(context,groupName);
		List<MTTContactItem> lci = getListContactDisplayName(context, cIds);
		Collections.sort(lci);
		
		return lci;
	}
	
	/**
	 * Duplicate contact ids are kept, one for each matching membership row.
	 */
	private static List<String> getListContactId(Context context, String groupName){
		List<String> lc = new ArrayList<String> ();
		List<MTTGroupItem> lgi = MTTGroupItem.getListGroups(context, groupName);
		if(lgi.size()>0){
			String sIn = " (\'" + lgi.get(0).getId();
			for(int i =1; i<lgi.size(); i++){
				sIn = sIn+"\',\'"+ lgi.get(i).getId();
			}
			sIn = sIn+"\') ";
			String where = ContactsContract.Data.DATA1 + " in "+ sIn + " AND " + 
							ContactsContract.Data.MIMETYPE + "='" + ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE + "'";
			Cursor cursor = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, null, 
					where, null, null);
			while (cursor.moveToNext()) {
				String contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.CONTACT_ID));
				lc.add(contactId);
			}
			cursor.close();
		}
			
		return lc;
	}
	
	/**
	 * Runs one query per id. The phone list stays empty when the contact has no numbers.
	 */
	private static List<MTTContactItem> getListContactDisplayName(Context context, List<String> cIds){
		List<MTTContactItem> ln = new ArrayList<MTTContactItem> ();
		for(int i =0; i<cIds.size();i++ ){
			String id = cIds.get(i);
			Uri uri = ContactsContract.Contacts.CONTENT_URI;
			String[] projection = {ContactsContract.Contacts.DISPLAY_NAME};
			
			String selection = ContactsContract.Contacts._ID + " = ?";
			ContentResolver cr= context.getContentResolver();
			Cursor cur = cr.query(uri, projection, selection, new String []{id}, null);
			if (cur != null){
				cur.moveToNext();
				Bitmap bm = MTTContact.getPhoto(context, new Long(id));
				MTTContactItem ci = new MTTContactItem(id, cur.getString(cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME)), bm);
				ArrayList<String> pl = MTTContactItem.getPhoneNumbers(context, id);
				if(pl.size()>0)
					ci.setPhoneList(pl);
				ln.add(ci);
				cur.close();
			}
		}
		
		return ln;
	}
	
	/**
	 * Returns false whenever the core is not available.
	 */
	public static boolean isYouMagicNumber(String number) {

		String unum = TelephoneNumber.uniform(number);
		unum = TelephoneNumber.rejectPlus(unum);
		MTTPhoneCore lc = MTTPhoneManager.getLc();
		return (lc != null ? lc.isYouMagic(unum) : false);
	}
	
	/**
	 * This function constructs and returns a MTTContactItem object based on
	 * the supplied contact id
	 * 
	 * @param context - Activity context
	 * @param id - contact id
	 */
	
	private static MTTContactItem getMTTContactItem(Context context, String id) {

		// Returns null when the query fails or no contact has this id. The item has no photo and
		// an empty phone list.
		MTTContactItem ci = null;
		Uri uri = ContactsContract.Contacts.CONTENT_URI;
		String [] projection = {ContactsContract.Contacts.DISPLAY_NAME};
		String selection = ContactsContract.Contacts._ID + " = ?";
		ContentResolver cr = context.getContentResolver();
		Cursor cur = cr.query(uri, projection, selection, new String[] {id}, null);
		if (cur != null) {
			if(cur.getCount() > 0) {
				cur.moveToNext();
				ci = new MTTContactItem(id, cur.getString(
						cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME)), null);
			}
			cur.close();
		}
		return ci;
	}

    /** 
    * This function returns a list of all phone numbers associated with a given id
    * @param context - Activity context
    * @param id - contact id
    * @return ArrayList of phone numbers
    */
	
	public static ArrayList<String> getPhoneNumbers(Context context, String id) {
		// Collects both SIP address rows and phone rows. Duplicates are removed by exact string
		// only, so the same number formatted differently is kept twice. First-seen order is kept.
		ArrayList <String> phones = new ArrayList<String>();
		
		ContentResolver cr = context.getContentResolver();
        String [] projection = {ContactsContract.CommonDataKinds.Phone.NUMBER};
        Cursor pCur = cr.query(ContactsContract.Data.CONTENT_URI, 
             projection,
             "contact_id = ? AND (mimetype='vnd.android.cursor.item/sip_address' OR mimetype='vnd.android.cursor.item/phone_v2')",
        	new String[]{id}, null);			
		while (pCur.moveToNext()) {
			String number = pCur.getString(0);
			if(!phones.contains(number)) {
				phones.add(number);
			}
		}
        pCur.close();
        return phones;
	}
	
    /**
     * This function returns a list of all phone numbers associated with a given id and
     * beginning with a given prefix 
     * @param context - Activity context
     * @param id - contact id
     * @param pref - prefix the phone numbers must start with
     * @return ArrayList of phone numbers
     */
		
		public static ArrayList<String> getPhoneNumbersPrefix(Context context, String id, String pref) {
			// Matches the prefix against the number exactly as stored, with no normalization.
			// Duplicates are kept.
			ArrayList <String> phones = new ArrayList<String>();
					
			ContentResolver cr = context.getContentResolver();
			
	        Cursor pCur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, 
	                null, 
	                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", 
	                 new String[]{id}, null);			
			while (pCur.moveToNext()) {
				String numb = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
				if (numb.startsWith(pref, 0)) {
					phones.add(numb);
				}
			}
	        pCur.close();
	        return phones;
		}
	

	public void addNumber(String num) {
		this.getPhoneList().add(num);
	}
	
	public String getId() {
		return mId;
	}
	
	public void setId(String id) {
		mId = id;
	}
	
	public String getDisplayName() {
		return mDisplayName;
	}
	public void setDisplayName(String dname) {
		mDisplayName = dname;
	}
	
	public Bitmap getPic() {
		return mPic;
	}
	
	public void setPic(Bitmap pic) {
		mPic = pic;
	}
	
	public List<String> getPhoneList() {
		return mPhoneList;
	}
	
	public void setPhoneList(List<String> list) {
		mPhoneList = list;
	}
	
	public void addPhone(String phone) {
		mPhoneList.add(phone);
	}
}
