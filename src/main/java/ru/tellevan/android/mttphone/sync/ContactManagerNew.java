/*
 * Mirrors the device's contacts into the phone core's friend list and into raw contacts of the
 * app's own account. updateContacts reads the names of contacts that have phones, all profile,
 * phone and SIP data rows, and each raw contact's account type, and getSyncContactDatas then
 * groups these per contact. From that grouping, updateFriends renames or adds a friend for each
 * kept number, and updateAccount queues one batch that creates or deletes the account's raw
 * contact for each contact. deleteUnused then removes every friend whose user name matches no kept
 * number. The friend map is shared by these steps and is emptied of matched numbers in the last
 * one, so their order matters.
 */
package ru.tellevan.android.mttphone.sync;

import android.accounts.Account;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.tellevan.android.mttphone.MTTPhoneManager;
import ru.tellevan.android.mttphone.PhonePreferenceManager;
import ru.tellevan.android.mttphone.TelephoneNumber;
import ru.tellevan.android.mttphone.core.MTTPhoneCore;
import ru.tellevan.android.mttphone.core.MTTPhoneCoreException;
import ru.tellevan.android.mttphone.core.MTTPhoneFriend;
import ru.tellevan.android.mttphone.core.MTTPhoneFriendImpl;
import ru.tellevan.android.mttphone.library.R;

public class ContactManagerNew {
	private final static String DESTRUCTIVE_TAG = "DEST";
	private final static String SIP_CONTENT_ITEM_TYPE= "vnd.android.cursor.item/sip_address";
	
	/**
	 * Being static and synchronized, concurrent calls wait on the class lock, so two syncs never
	 * interleave. When there is no core, nothing is read or written and only the start and finish
	 * are logged.
	 */
	public static synchronized void updateContacts(Account account, Context context) {
		Log.d(DESTRUCTIVE_TAG, "sync started");
		MTTPhoneCore mc = MTTPhoneManager.getLc();
		if (mc != null) {
			
			
			Map<Long, String> idsNames = getIdsAndNames(context);
			List<SyncContactDataRaw> rawDatas = getSyncContactDatasRaw(context);
			Map<Long, String> rawTypes = getRawTypes(context);
			
			List<MTTPhoneFriend> friends = mc.getFriends();
			// Keyed by each friend's address user name. If two friends share one, the later
			// replaces the earlier in the map, so the earlier friend is neither renamed nor
			// removed in this pass.
			Map<String, MTTPhoneFriend> numberFriendMap = getNumberFriendMap(friends);
			
			Map<Long, SyncContactData> syncContactDatas = getSyncContactDatas(context, rawDatas, idsNames, rawTypes);
			
			Log.d(DESTRUCTIVE_TAG, "data loaded");
			
			// Runs before deleteUnused, which strips matched numbers out of numberFriendMap.
			// Friends added here are not in that map, so they cannot be removed in the same pass.
			updateFriends(syncContactDatas, numberFriendMap, context);
			
			updateAccount(context, syncContactDatas, account);
			deleteUnused(syncContactDatas, numberFriendMap);
			Log.d(DESTRUCTIVE_TAG, "data processed");
		}
		Log.d(DESTRUCTIVE_TAG, "sync finished");
	}

	/**
	 * Collects the operations for every contact into one list and applies them in a single batch,
	 * and skips the call when the list is empty. A RemoteException or
	 * OperationApplicationException is printed and the sync continues.
	 */
	private static void updateAccount(Context context, 
			Map<Long, SyncContactData> syncContactDatas, Account account) {
		ContentResolver resolver = context.getContentResolver();
		ArrayList<ContentProviderOperation> accountOperations = new ArrayList<ContentProviderOperation>();
		String ymName = context.getString(R.string.youmagic_name);
		String ymLabel = context.getString(R.string.youmagic_label_r);
		for(SyncContactData data: syncContactDatas.values()) {
			// The per-contact overload emits operations only when exactly one of these holds, so
			// an entry with neither phones nor a raw contact id is skipped here.
			if (data.hasYmPhones() || data.getRawContactId() != 0) {
				accountOperations.addAll(
						updateAccount(context, data, account, resolver, ymName, ymLabel));
			}
		}
		try {
			if (accountOperations.size() > 0) {
				resolver.applyBatch(ContactsContract.AUTHORITY, accountOperations);
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		} catch (OperationApplicationException e) {
			e.printStackTrace();
		}
	}

	private static Map<Long, String> getIdsAndNames(Context context) {
		Map<Long, String> result = new HashMap<Long, String>();
		ContentResolver cr = context.getContentResolver();
    	String[] projection = new String[] {Contacts._ID, Contacts.DISPLAY_NAME};
	    // Only contacts flagged as having a phone number get a name here. A contact missing from
	    // this map gets a null display name in getSyncContactDatas.
	    Cursor pCur = cr.query(Contacts.CONTENT_URI, projection, Contacts.HAS_PHONE_NUMBER + " = '1'", null, null);
	    if (pCur != null){
	    	while (pCur.moveToNext()) {
	    		long id = pCur.getLong(0);
	    		String displayName = pCur.getString(1);
	    		result.put(id, displayName);
	    	}
	    	pCur.close();
	    }
		return result;
	}
	
	/**
	 * Reads every Data row and keeps the profile, phone and SIP rows. The number and type columns
	 * are the generic DATA1 and DATA2 columns, so for a profile row they hold the Relation name
	 * and type written by ContactOperations, and for a SIP row they hold the address. Each value
	 * is normalized with TelephoneNumber.newUniform before grouping.
	 */
	private static List<SyncContactDataRaw> getSyncContactDatasRaw(
			Context context) {
		List<SyncContactDataRaw> result = new ArrayList<SyncContactDataRaw>();
		ContentResolver cr = context.getContentResolver();
		String[] projection = new String[] {Data.RAW_CONTACT_ID, Phone.NUMBER, 
				Phone.TYPE, ContactsContract.Data.MIMETYPE, Data.CONTACT_ID};
		Cursor pCur = cr.query(Data.CONTENT_URI, projection, null, null, null);
		while (pCur.moveToNext()) {
			String mime = pCur.getString(3);
			if (mime != null &&
					(
							mime.equals("vnd.android.cursor.item/vnd.youmagic.profile")
							|| mime.equals(Phone.CONTENT_ITEM_TYPE)
							|| mime.equals(SIP_CONTENT_ITEM_TYPE)
					)) {
				// The three mime types are distinct strings, so exactly one flag is true for every
				// row that passed the outer check.
				boolean sampleMime = mime.equals("vnd.android.cursor.item/vnd.youmagic.profile");
				boolean phoneMime = !sampleMime && mime.equals(Phone.CONTENT_ITEM_TYPE);
				boolean sipMime = !sampleMime && !phoneMime && mime.equals(SIP_CONTENT_ITEM_TYPE);
				if (sampleMime || phoneMime || sipMime) {
					SyncContactDataRaw data = new SyncContactDataRaw(
							pCur.getLong(0), 
							TelephoneNumber.newUniform(pCur.getString(1), false),
							pCur.getInt(2),
							mime, pCur.getLong(4));
					result.add(data);
				}
			}
		}
		pCur.close();
		return result;
	}
	
	// Groups the phone/SIP rows per contact and attaches the profile row of this account, if any
	private static Map<Long, SyncContactData> getSyncContactDatas(Context context,
			List<SyncContactDataRaw> rawDatas, Map<Long, String> idsNames, Map<Long, String> rawTypes) {
		Map<Long, SyncContactData> result = new HashMap<Long, SyncContactData>();
		Map<Long, SyncContactDataRaw> typeInfos = new HashMap<Long, SyncContactDataRaw>();
		Map<Long, List<SyncContactDataRaw>> phonesForIds = new HashMap<Long, List<SyncContactDataRaw>>();
		for(SyncContactDataRaw rawData: rawDatas) {
			// Null when the row's raw contact is not in rawTypes, and isAccountType treats null as
			// not this account.
			String type = rawTypes.get(rawData.getRawid());
			// A contact with several profile rows of this account keeps only the last one read.
			if (isAccountType(type) && rawData.isSampleMime()) {
				typeInfos.put(rawData.getContactId(), rawData);
			} else if (rawData.isPhoneOrSipMime() && rawData.isYouMagic()) {
				List<SyncContactDataRaw> phones = phonesForIds.get(rawData.getContactId());
				if (phones == null) {
					phones = new ArrayList<SyncContactDataRaw>();
				}
				phones.add(rawData);
				phonesForIds.put(rawData.getContactId(), phones);
			}
		}
		// The keys are copied first because the loop below removes entries from phonesForIds,
		// which would break an iterator over its key set.
		long[] contactIds = getKeys(phonesForIds);	
		// Contacts with at least one kept phone or SIP row get an entry. A missing profile
		// row gives YOUMAGIC_NONE and a raw id of 0.
		for(long contactId: contactIds){
			List<SyncContactDataRaw> phoneDatas = phonesForIds.remove(contactId);
			if (!phoneDatas.isEmpty()) {
				ArrayList<String> phones = new ArrayList<String>();
				// Removing the profile row here leaves in typeInfos only the contacts without kept
				// phones, which the next loop handles.
				SyncContactDataRaw typeInfo = typeInfos.remove(contactId);
				for(SyncContactDataRaw phoneData: phoneDatas) {
					phones.add(phoneData.getNumber());
				}
				// The raw id of the first kept phone row becomes the partner for aggregation. For
				// example, contact 7 with phone rows in raw contacts 31 and 32 and no profile row
				// becomes (7, name, YOUMAGIC_NONE, 0, 31, both numbers).
				SyncContactData data = new SyncContactData(
						contactId, idsNames.get(contactId), 
						typeInfo == null ? YouMagicAccount.YOUMAGIC_NONE : typeInfo.getType(),
						typeInfo == null ? 0 : typeInfo.getRawid(),
						phoneDatas.get(0).getRawid(),
						phones);
				result.put(contactId, data);
			}
		}
		// A contact left with this account's raw contact but no kept phones gets an entry without
		// phones, so updateAccount deletes that raw contact.
		for(SyncContactDataRaw typeInfo: typeInfos.values()) {
			result.put(typeInfo.getContactId(), new SyncContactData(typeInfo.getContactId(), idsNames.get(typeInfo.getContactId()),
					typeInfo.getType(), typeInfo.getRawid(), 0, new ArrayList<String>()));
		}
		return result;
	}
	
	/**
	 * Unboxes the keys into a primitive array in the map's iteration order. An empty map gives an
	 * empty array.
	 */
	private static <A> long[] getKeys(Map<Long, A> map) {
		long[] keys = new long[map.size()];
		int i = 0;
		for(Long key: map.keySet()) {
			keys[i] = key;
			i++;
		}
		return keys;
	}

	/**
	 * Case-insensitive match against the same account type that ContactOperations writes when it
	 * creates raw contacts.
	 */
	private static boolean isAccountType(String type) {
		return type != null && type.equalsIgnoreCase("ru.tellevan.android.mttphone");
	}

	/**
	 * Once every kept number is removed from the map, only friends with no matching number remain,
	 * and each of them is removed from the core. This modifies the caller's map. The core is
	 * fetched again for every friend and the loop stops once it is null. A failed removal is
	 * printed and the remaining removals still run.
	 */
	private static void deleteUnused(Map<Long, SyncContactData> contactDatas, Map<String, MTTPhoneFriend> numberFriendMap) {
		List<String> numbers = getNumbers(contactDatas.values());
		for(String number: numbers) {
			numberFriendMap.remove(number);
		}
		for(MTTPhoneFriend mttPhoneFriend: numberFriendMap.values()) {
			MTTPhoneCore core = MTTPhoneManager.getLc();
			if (core == null) break;
			try {
				core.removeFriend(mttPhoneFriend);
				Log.d(DESTRUCTIVE_TAG, "friend removed:" + mttPhoneFriend.getAddress().toString());
			} catch (MTTPhoneCoreException e) {
				e.printStackTrace();
			}
		}
	}

	private static Map<String, MTTPhoneFriend> getNumberFriendMap(List<MTTPhoneFriend> friends) {
		Map<String, MTTPhoneFriend> result = new HashMap<String, MTTPhoneFriend>();
		for(MTTPhoneFriend friend: friends) {
			result.put(friend.getAddress().getUserName(), friend);
		}
		return result;
	}

	private static List<String> getNumbers(Collection<SyncContactData> contactDatas) {
		List<String> result = new ArrayList<String>();
		for(SyncContactData data: contactDatas) {
			for(String phone: data.getYmPhones()) {
				result.add(phone);
			}
		}
		return result;
	}

	/**
	 * Returns a delete when the contact has this account's raw contact but no kept phones, and an
	 * add when it has kept phones but no such raw contact; otherwise the list is empty.
	 * rawContactYMId is the raw contact of the profile row, and rawYMId is the raw contact of the
	 * first kept phone row.
	 */
	private static ArrayList<ContentProviderOperation> updateAccount(Context context, SyncContactData contactData,
			Account account, ContentResolver resolver, String ymName, String ymLabel) {
		ArrayList<ContentProviderOperation> accountOperations = new ArrayList<ContentProviderOperation>();
		long id = contactData.getId();
		ArrayList<String> uMagicPhones = contactData.getYmPhones();
		String displayName = contactData.getDisplayName();
		long rawContactYMId = contactData.getRawContactId();
		long rawYMId = contactData.getRawId();
		if (rawContactYMId != 0 && uMagicPhones.isEmpty()) {
			// Built with the sync-adapter flag and with yield allowed.
			ContentProviderOperation deleteOperation = ContactOperations.newDeleteCpo(
					ContentUris.withAppendedId(
							RawContacts.CONTENT_URI, rawContactYMId), 
							true).build();
			Log.d(DESTRUCTIVE_TAG, "ym account deleted:" +  rawContactYMId);
			accountOperations.add(deleteOperation);
		} else if (rawContactYMId == 0 && !uMagicPhones.isEmpty()) {
			// The raw contact is inserted at once, outside the batch, because its new id is needed
			// in the data rows and aggregation exceptions queued next.
			Uri resultUri = ContactOperations.getResultUri(context, id, account.name);
			// parseId returns a long, and it is narrowed here because getPartnershipOps takes an
			// int id.
			int rid = (int)ContentUris.parseId(resultUri);
			accountOperations.addAll(ContactOperations.getPartnershipOps(
					displayName, ymName,  YouMagicAccount.YOUMAGIC_REAL, ymLabel, rid));
			// Join the new raw contact with the existing one in both directions
			accountOperations.add(ContactOperations.getAggregationOperation(rawYMId, rid));
			accountOperations.add(ContactOperations.getAggregationOperation(rid, rawYMId));
			Log.d(DESTRUCTIVE_TAG, "ym account added:" + displayName + " rId:" + rid + " rawYMId:" + rawYMId);
		}
		return accountOperations;
	}

	/**
	 * Any MTTPhoneCoreException ends the whole pass, so numbers after the failing one are neither
	 * renamed nor added. The exception is printed.
	 */
	private static void updateFriends(
			Map<Long, SyncContactData> syncContactDatas,
			Map<String, MTTPhoneFriend> numberFriendMap, Context context)
					 {
		try {
			for(SyncContactData data: syncContactDatas.values()) {
				if (data.hasYmPhones()) {
					for(String num: data.getYmPhones()) {
						updateFriends(num, data.getDisplayName(), numberFriendMap, context);
					}
				}
			}
		} catch (MTTPhoneCoreException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Renames an existing friend whose display name is null or differs from the contact's name; a
	 * null dname counts as different from any non-null name. An unknown number becomes a new
	 * friend instead.
	 */
	private static void updateFriends(String num, String dname,
			Map<String, MTTPhoneFriend> lFriends, Context context) throws MTTPhoneCoreException {
		MTTPhoneFriend friend = lFriends.get(num);
		if (friend != null) {
			String friendName = friend.getAddress().getDisplayName();
			if (friendName == null
					|| !friendName.equals(dname)) {
				friend.renameFriend(dname);
				Log.d(DESTRUCTIVE_TAG, "friend renamed:" + friend.getAddress().asString());
			}
		} else {
			// The display name is quoted and the number becomes the user part of the SIP URI, so
			// for dname Ann and num 123 the user part is 123.
			String sipAdress = "\"" + dname
					+ "\" <sip:" + num + "@voip.example>";
			MTTPhoneFriend friend1 = new MTTPhoneFriendImpl(sipAdress);
			MTTPhoneCore mc = MTTPhoneManager.getLc();
			// A friend is added only while a core exists and the service is not shutting down.
			if (mc != null && !PhonePreferenceManager.getBoolean("ShuttingDownService", false, context)) {
				Log.d(DESTRUCTIVE_TAG, "adding friend:" + friend1.getAddress().asString() + " " + dname);
				mc.addFriend(friend1);
				Log.d(DESTRUCTIVE_TAG, "friend added:" + friend1.getAddress().asString() + " " + dname);
			}
		}
	}

	/**
	 * Maps every raw contact id to its account type, which may be null. getSyncContactDatas uses
	 * this map to find the profile rows that belong to this account.
	 */
	private static Map<Long, String> getRawTypes(Context context) {
		Map<Long, String> rawTypes = new HashMap<Long, String>();
		 String[] projection = new String[] {RawContacts._ID, RawContacts.ACCOUNT_TYPE, RawContacts.ACCOUNT_NAME};
		 ContentResolver cr = context.getContentResolver();
		 Cursor pCur = cr.query(RawContacts.CONTENT_URI, 
				 projection, 
				 null, null, null);
		 while (pCur.moveToNext()) {
			 long id = pCur.getLong(0);
			 String type = pCur.getString(1);
			 rawTypes.put(id, type);
		 }
		 pCur.close();
		 return rawTypes;
	}

}
