/*
 * Syncs the device's contacts with the friend list of the phone core. updateContacts walks every
 * contact that has a phone number, and processContact reads that contact's data rows, collecting
 * usable numbers into a shared table and adding or renaming core friends through
 * addOrUpdateFriends. processContact then creates, updates or deletes this account's own raw
 * contact for the contact by using a batch. After a full pass, deleteUnusable removes core friends
 * whose number was seen in no contact. The static fields hold per-sync state, so updateContacts
 * must load them before processContact runs; both methods are synchronized on the class.
 */
package ru.tellevan.android.mttphone.sync;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.Log;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import ru.tellevan.android.mttphone.MTTContactItem;
import ru.tellevan.android.mttphone.MTTPhoneManager;
import ru.tellevan.android.mttphone.TelephoneNumber;
import ru.tellevan.android.mttphone.core.MTTPhoneCore;
import ru.tellevan.android.mttphone.core.MTTPhoneCoreException;
import ru.tellevan.android.mttphone.core.MTTPhoneFriend;
import ru.tellevan.android.mttphone.core.MTTPhoneFriendImpl;
import ru.tellevan.android.mttphone.library.R;

/**
 * Class for managing contacts sync interactions
 */

public class ContactManager {

	public static final String CUSTOM_IM_PROTOCOL = "SampleSyncAdapter";
	private static final String DESTRUCTIVE_TAG = "DEST";
	/**
	 * Core friends loaded at the start of updateContacts; addOrUpdateFriends appends new friends
	 * and deleteUnusable removes the matched ones from it.
	 */
	private static List<MTTPhoneFriend> lFriends;
	/**
	 * Display name of the contact being processed, set by updateContacts before each
	 * processContact call, with null turned into an empty string.
	 */
	private static String mDName;
	/**
	 * Normalized number to display name for every usable number seen in the current sync; its keys
	 * decide which friends deleteUnusable keeps.
	 */
	private static Hashtable<String, String> htYMContacts = new Hashtable<String, String>();

	public static synchronized void updateContacts(Account account,
			Context context) {

		Log.d(DESTRUCTIVE_TAG, "sync started");
		ContentResolver cr = context.getContentResolver();
		String[] projection = new String[] {
				ContactsContract.Contacts._ID,
				ContactsContract.Contacts.DISPLAY_NAME, };

		// Get all contacts that have a phone number
		Cursor pCur = cr.query(ContactsContract.Contacts.CONTENT_URI,
				projection, ContactsContract.Contacts.HAS_PHONE_NUMBER
						+ " = '1'", null, null);

		// Cleared so that numbers from an earlier sync cannot protect friends from removal.
		htYMContacts.clear();

		MTTPhoneCore mc = MTTPhoneManager.getLc();

		// Without a core nothing is synced, but the cursor is still closed below.
		if (mc != null) {
			lFriends = mc.getFriends();
			boolean stopped = false;

			while (pCur.moveToNext()) {
				long id = pCur.getLong(0);
				mDName = pCur.getString(1);
				if (mDName == null)
					mDName = "";
				// A nonzero result means the core rejected a friend. The sync stops, and the
				// cleanup below is skipped, since it would see only numbers gathered so far.
				if (processContact(account, context, id) != 0) {
					stopped = true;
					break;
				}
			}

			if (!stopped)
				deleteUnusable(lFriends, htYMContacts);
		}
		pCur.close();
		Log.d(DESTRUCTIVE_TAG, "sync finished");
	}

	/**
	 * Takes out of friends every entry whose user name matches a kept number, then removes each
	 * remaining entry from the core. Example: friends A, B, C with kept numbers A and C leaves B,
	 * which is removed from the core.
	 */
	private static void deleteUnusable(List<MTTPhoneFriend> friends,
			Hashtable<String, String> contacts) {
		Iterator<String> iterator = contacts.keySet().iterator();
		while (iterator.hasNext()) {
			String key = iterator.next();
			MTTPhoneFriend fr = search(friends, key);
			friends.remove(fr);
		}
		
		// friends left in the list have no matching contact
		Iterator<MTTPhoneFriend> friendIterator = friends.iterator();
		while(friendIterator.hasNext()){
			MTTPhoneFriend mttPhoneFriend = friendIterator.next();
			// The core is looked up again on each pass; if it is gone, the remaining friends stay
			// untouched.
			MTTPhoneCore core = MTTPhoneManager.getLc();
			if (core != null) {
				try {
					core.removeFriend(mttPhoneFriend);
					Log.d(DESTRUCTIVE_TAG, "friend removed:"+mttPhoneFriend.getAddress().toString());
				} catch (MTTPhoneCoreException e) {
					e.printStackTrace();
				}
			} else
				break;
		}

	}

	/**
	 * Returns 1 when the core rejected adding a friend, and 0 otherwise.
	 */
	public static synchronized int processContact(Account account,
			Context context, long sId) {

		ArrayList<String> uMagicPhones = new ArrayList<String>();

		// Zero in rawContactYMId means no raw contact of this account was found. rawYMId ends up
		// as the raw contact that supplied the last accepted number.
		long rawContactYMId = 0;
		int rawContactYMType = 0;
		long rawYMId = 0;
		boolean bChanged = false;
		ContentResolver cr = context.getContentResolver();
		String[] projection = new String[] { 
				ContactsContract.Data.RAW_CONTACT_ID,
				ContactsContract.CommonDataKinds.Phone.NUMBER,
				ContactsContract.CommonDataKinds.Phone.TYPE,
				ContactsContract.Data.MIMETYPE, };

		// data rows of all raw contacts of the given contact
		Cursor pCur = cr.query(
				ContactsContract.Data.CONTENT_URI,
				projection,
				ContactsContract.Data.CONTACT_ID + " = ?",
				new String[] { new Long(sId).toString() }, null);

		// These indexes follow the order of the projection above.
		int indexRawid = 0, indexNumber = 1, indexType = 2, indexMime = 3;

		Log.d("CRI", "iteration");
		// iterate through results of query
		while (pCur.moveToNext()) {
			String number = pCur.getString(indexNumber);
			int typeYM = pCur.getInt(indexType);
			long rawId = pCur.getLong(indexRawid);

			String mime = pCur.getString(indexMime);

			// check, whether this raw contact is youmagic account
			String type = getRawType(rawId, context);
			if (type != null && type.equalsIgnoreCase(Constants.ACCOUNT_TYPE)) {

				// if it is, record it
				if (mime != null
						&& mime.equals("vnd.android.cursor.item/vnd.youmagic.profile")) {
					Log.d("CRI", "id and type are set");
					rawContactYMId = rawId;
					rawContactYMType = typeYM;
				}

				continue;

			}

			// if it is not phone number or encountering same phone number, skip
			if ((mime == null
					|| (!mime
							.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE) && !mime
							.equals(ContactsContract.CommonDataKinds.SipAddress.CONTENT_ITEM_TYPE))) ||
							(!MTTContactItem.isYouMagicNumber(number)) ||
							(uMagicPhones.contains(number))) {
				continue;
			}

			// The duplicate check uses the number as stored, while the table key is normalized. So
			// two spellings of one number both reach addOrUpdateFriends, and the second call finds
			// the friend added by the first and at most renames it.
			uMagicPhones.add(number);
			rawYMId = rawId;
			// add every new phone number from other accounts
			String num = TelephoneNumber.rejectPlus(
					TelephoneNumber.uniform(number));
			Log.d("CRI", "number is added to the hash");
			htYMContacts.put(num, mDName);
			// An early return applies no change to this contact's own raw contact.
			if (addOrUpdateFriends(num, mDName) != 0){
				
				pCur.close();
				return 1;
			}

		}

		ContentResolver resolver = context.getContentResolver();
		BatchOperation batchOperation = new BatchOperation(context, resolver);

		// choose operation on partnership
		if (uMagicPhones.size() > 0) {

			// Numbers with an existing own raw contact of another type get it updated. Numbers
			// with none get a new one. An existing own raw contact that is already the real type
			// is left as it is. With no numbers, an existing own raw contact is deleted.
			if (rawContactYMId != 0
					&& rawContactYMType != YouMagicAccount.YOUMAGIC_REAL) {
				updatePartnership(context, resolver, account.name,
						context.getString(R.string.youmagic_name),
						YouMagicAccount.YOUMAGIC_REAL,
						context.getString(R.string.youmagic_label_r),
						rawContactYMId, batchOperation);
				bChanged = true;
			} else if (rawContactYMId == 0) {
				long rid = ContactOperations.newPartnership(context,
						account.name, mDName,
						context.getString(R.string.youmagic_name),
						YouMagicAccount.YOUMAGIC_REAL,
						context.getString(R.string.youmagic_label_r), sId);
				Log.d(DESTRUCTIVE_TAG, "ym account aggeregated:" + rid);
				// Links the new raw contact with the raw contact that supplied the last number,
				// called in both argument orders.
				ContactOperations.aggregation(rawYMId, rid, context);
				ContactOperations.aggregation(rid, rawYMId, context);
				bChanged = true;
			}
		} else if (rawContactYMId != 0) {
			deletePartnership(context, rawContactYMId, batchOperation);
			Log.d(DESTRUCTIVE_TAG, "ym account deleted:" + rawContactYMId);
			bChanged = true;
		}

		// The batch runs only when some branch above chose an operation.
		if (bChanged) {
			batchOperation.execute();
		}
		pCur.close();

		return 0;
	}

	/**
	 * Renames the friend with the given number or adds a new one
	 * 
	 * @param num
	 *            the number of the friend
	 * @param dname
	 *            the display name of the contact
	 * @return 0 on success, 1 if the core rejected adding the friend
	 */
	private static int addOrUpdateFriends(String num, String dname) {
		int res = 0;

		MTTPhoneFriend friend = search(lFriends, num);
		// friend is present. change name
		if (friend != null) {
			String friendName = friend.getAddress().getDisplayName();
			if (friendName == null || !friendName.equals(dname)) {
				friend.renameFriend(dname);
				Log.d(DESTRUCTIVE_TAG, "friend renamed:"
						+ friend.getAddress().asString());
			}
		} else {

			// The address is built from the shared mDName, which equals dname when called from
			// processContact.
			String sipAdress = "\"" + mDName + "\" <sip:" + num + "@voip.example>";
			MTTPhoneFriend friend1 = new MTTPhoneFriendImpl(sipAdress);

			MTTPhoneCore mc = MTTPhoneManager.getLc();
			// With no core, the friend is not added and the method still returns 0.
			if (mc != null) {
				try {
					mc.addFriend(friend1);
					Log.d(DESTRUCTIVE_TAG, "friend added:"
							+ friend1.getAddress().asString());
					// Added to the loaded list so that later numbers in this sync find it and
					// deleteUnusable keeps it.
					lFriends.add(friend1);
				} catch (MTTPhoneCoreException e) {
					e.printStackTrace();
					res = 1;
				}
			}
		}
		return res;
	}

	/**
	 * Returns the first non-null friend whose user name equals num, ignoring case, or null when
	 * there is no match or either argument is null.
	 */
	private static MTTPhoneFriend search(List<MTTPhoneFriend> friends,
			String num) {
		if (num == null || friends == null)
			return null;
		for (int i = 0; i < friends.size(); i++) {
			if (friends.get(i) != null
					&& friends.get(i).getAddress().getUserName()
							.equalsIgnoreCase(num))
				return friends.get(i);
		}
		return null;
	}

	private static String getRawType(long rId, Context context) {
		// This placeholder is returned when no raw contact row matches, and it never equals the
		// account type, so the row is then handled as one from another account. With several rows
		// the last one wins, and a null column gives null, which processContact also handles.
		String resul = "Не нашли";

		String[] projection = new String[] {
				ContactsContract.RawContacts.ACCOUNT_TYPE,
				ContactsContract.RawContacts.ACCOUNT_NAME };

		ContentResolver cr = context.getContentResolver();
		Cursor pCur = cr.query(ContactsContract.RawContacts.CONTENT_URI,
				projection, ContactsContract.RawContacts._ID + " = ?",
				new String[] { new Long(rId).toString() }, null);

		while (pCur.moveToNext()) {
			resul = pCur.getString(0);
		}

		pCur.close();

		return resul;
	}

	/**
	 * Queues into the batch an update of every relation row and profile row of the given raw
	 * contact, using the new name, type and label; rows of other MIME types are left alone.
	 */
	private static void updatePartnership(Context context,
			ContentResolver resolver, String accountName, String name,
			int type, String label, long rawContactId,
			BatchOperation batchOperation) {
		// Load data rows for raw contact
		Cursor c1 = resolver.query(ContactsContract.Data.CONTENT_URI,
				DataQuery.PROJECTION, DataQuery.SELECTION,
				new String[] { String.valueOf(rawContactId) }, null);

		ContactOperations contactOp = ContactOperations
				.updateExistingContact(context, rawContactId, batchOperation);
		try {
			while (c1.moveToNext()) {
				long id = c1.getLong(DataQuery.COLUMN_ID);
				String mimeType = c1.getString(DataQuery.COLUMN_MIMETYPE);
				Uri uri = ContentUris.withAppendedId(
						ContactsContract.Data.CONTENT_URI, id);

				if (mimeType
						.equals(ContactsContract.CommonDataKinds.Relation.CONTENT_ITEM_TYPE)) {
					contactOp.updatePartnership(name, label, uri);
					Log.d(DESTRUCTIVE_TAG, "partnership updated:" + uri);
				}
				if (mimeType.equals("vnd.android.cursor.item/vnd.youmagic.profile")) {
					contactOp.updateYouMagic(name, type, label, uri);
					Log.d(DESTRUCTIVE_TAG, "partnership updated for umagic:"
							+ uri);
				}

			}
		} finally {
			c1.close();
		}

	}

	/**
	 * Queues the deletion of the whole raw contact; it runs only when the caller executes the
	 * batch.
	 */
	private static void deletePartnership(Context context, long rawContactId,
			BatchOperation batchOperation) {
		batchOperation.add(ContactOperations.newDeleteCpo(
				ContentUris.withAppendedId(
						ContactsContract.RawContacts.CONTENT_URI, rawContactId),
				true).build());
	}

	/**
	 * Query for all data rows of one raw contact; the column constants index the first two
	 * projection entries.
	 */
	private interface DataQuery {
		String[] PROJECTION = new String[] {
				ContactsContract.Data._ID,
				ContactsContract.Data.MIMETYPE,
				ContactsContract.Data.DATA1,
				ContactsContract.Data.DATA2,
				ContactsContract.Data.DATA3 };

		int COLUMN_ID = 0;
		int COLUMN_MIMETYPE = 1;

		String SELECTION = ContactsContract.Data.RAW_CONTACT_ID + "=?";
	}

}
