/*
 * Builds, on a background thread, the list of conversation items for a messaging screen and hands
 * it to a callback on the UI thread. With solutionList set, it reads every device phone number
 * grouped by contact lookup key. It then walks all contacts and keeps only the numbers the phone
 * core accepts through isYouMagic, turning each into a SIP item. Otherwise it merges the core's
 * friends with its call-history addresses and appends the SMS conversation items. Both paths need
 * the core from MTTPhoneManager.getLc(). Without a core, the task returns whatever contactsList
 * already holds, which is null for a fresh task.
 */
package ru.tellevan.android.mttphone;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.tellevan.android.mttcontact.util.BeamPhone;
import ru.tellevan.android.mttphone.core.MTTPhoneCore;
import ru.tellevan.android.mttphone.core.MTTPhoneFriend;
import ru.tellevan.android.mttphone.sms.SMSManager;
import ru.tellevan.android.system.Log;

public class NDLoadConversationsTask extends AsyncTask<Void, Void, List<NDConversationItem>> {

	/**
	 * Result of doInBackground; left untouched, so null on a new task, when no phone core exists.
	 */
	private List<NDConversationItem> contactsList;
	private NDConversationsASyncCallback ndMessages;
	private final Context context;
	private final String userUri;
	private final boolean solutionList;
	private Activity activity;
	private SupportForContactAPIClass mContact;
	
	public NDLoadConversationsTask(NDConversationsASyncCallback ndMessagesActivity, 
			Context context, String userUri, boolean solutionList) {
		ndMessages = ndMessagesActivity;
		this.context = context;
		this.userUri = userUri;
		this.solutionList = solutionList;
		// The context must be an Activity or this cast throws ClassCastException; the activity is
		// what getBeamContactsList passes to getPhonesForContact.
		activity = (Activity) context;
		mContact = new SupportForContactAPIClass(context);
	}
	
	@Override
	protected List<NDConversationItem> doInBackground(Void... params) {
		MTTPhoneCore core = MTTPhoneManager.getLc();
		if (core != null) {
			if(solutionList){
				contactsList = getBeamContactsList();
			}
			else{
				// mixArrays returns a new ArrayList, so appending the SMS items with addAll is
				// allowed.
				contactsList = mixArrays(core.getFriends(), core
						.getHistoryAddresses(1), context, userUri);
				contactsList.addAll(SMSManager.getNDConversationItems(context));
			}
		}
		return contactsList;
	}
	
	/**
	 * Queries the phone table once into a map keyed by lookup key, then makes one pass over the
	 * contacts cursor and looks up each contact's numbers in that map. For example, a contact with
	 * three numbers, of which one passes isYouMagicNumber, yields one item carrying that contact's
	 * display name.
	 */
	public List<NDConversationItem> getBeamContactsList() {
		List<NDConversationItem> mBeamContacts = new ArrayList<NDConversationItem>();

		String displayNameKey = mContact.getTypeSortingContact();

		Cursor contactsCursor = mContact.getAllContacts();
		
		Map<String, List<BeamPhone>> listContactPhones = getPhonesForContact(
				activity, mContact);
		
		if (contactsCursor.moveToFirst()) {
			while (!contactsCursor.isAfterLast()) {
				// Get name
				int displayNameColumn = contactsCursor
						.getColumnIndex(displayNameKey);
				// Falls back to DISPLAY_NAME when the sorting-name column is not in the cursor; if
				// that is also absent, getColumnIndexOrThrow throws.
				if (displayNameColumn < 0) {
					displayNameColumn = contactsCursor
							.getColumnIndexOrThrow(ContactsContract.Data.DISPLAY_NAME);
				}
				String displayName = contactsCursor
						.getString(displayNameColumn);

				// get ID contact
				String lookUpKey = contactsCursor
						.getString(contactsCursor
								.getColumnIndexOrThrow(ContactsContract.Contacts.LOOKUP_KEY));

				// getNumber
				List<BeamPhone> listPhones = listContactPhones.get(lookUpKey);
				for (BeamPhone phone : listPhones) {
					// Numbers equal after TelephoneNumber.uniform were already collapsed per
					// contact, so one contact does not produce the same item twice.
					if (isYouMagicNumber(phone.getPhone())) {
						// Both the SIP URI and the item's number use the number without a leading
						// plus, on the voip.example domain.
						String spamUri = "sip:" + TelephoneNumber.uniformNoPlus(phone
								.getPhone()) + "@voip.example";
						NDConversationItem bc = new NDConversationItem(
								spamUri, userUri, TelephoneNumber.uniformNoPlus(phone
										.getPhone()), displayName);
						mBeamContacts.add(bc);
					}
				}
				contactsCursor.moveToNext();
			}
		}
		// The cursor is closed only after the loop finishes normally.
		contactsCursor.close();
		return mBeamContacts;
	}
	
	/**
	 * Groups every phone row by its contact lookup key, keeping a number only if no number already
	 * stored for that contact has the same TelephoneNumber.uniform value, so the first such row
	 * wins. Numbers passing isYouMagicNumber get type "u" and a true flag; the others get the type
	 * string from getPhoneStringTypeFromIdType and a false flag.
	 */
	public static Map<String, List<BeamPhone>> getPhonesForContact(
			Context context, SupportForContactAPIClass mContact) {
		Cursor cursorPhones = mContact.getAllPhoneNumbersCursor();

		Map<String, List<BeamPhone>> result = new HashMap<String, List<BeamPhone>>();

		if (cursorPhones.moveToFirst()) {
			while (!cursorPhones.isAfterLast()) {
				long phoneId = cursorPhones.getLong(cursorPhones
						.getColumnIndex(Phone._ID));
				String lookUpKey = cursorPhones
						.getString(cursorPhones
								.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY));
				String phone = cursorPhones
						.getString(cursorPhones.getColumnIndex(Phone.NUMBER));
				int type = cursorPhones.getInt(cursorPhones
						.getColumnIndex(Phone.TYPE));

				List<BeamPhone> data;
				// A new list is made for a key's first number and stored by the put below; later
				// rows for the same key append to that stored list.
				if (result.containsKey(lookUpKey)) {
					data = result.get(lookUpKey);
				} else {
					data = new ArrayList<BeamPhone>();
				}

				boolean repetitionPhone = false;

				if (data.size() > 0) {
					// Compares against every number already kept for this contact; one match is
					// enough to skip the row.
					for (BeamPhone i : data) {
						if (TelephoneNumber.uniform(phone).equals(TelephoneNumber.uniform(i.getPhone()))) {
							repetitionPhone = true;
						}
					}
				}

				if (!repetitionPhone) {

					BeamPhone phoneAndType;
					if (isYouMagicNumber(phone)) {
						String typeStr = "u";
						phoneAndType = new BeamPhone(phoneId, phone, typeStr,
								true);
					} else {
						String typeStr = mContact
								.getPhoneStringTypeFromIdType(type);
						phoneAndType = new BeamPhone(phoneId, phone, typeStr,
								false);
					}
					data.add(phoneAndType);

					result.put(lookUpKey, data);
				}
				cursorPhones.moveToNext();
			}
		}
		cursorPhones.close();
		return result;
	}
	
	/**
	 * Strips one leading plus from the uniform form before asking the core. With no core, the
	 * method returns false, so every number counts as ordinary.
	 */
	public static boolean isYouMagicNumber(String number)
	{	
		String unum = TelephoneNumber.uniform(number);
		if(unum.startsWith("+")){
			unum = unum.substring(1);
		}
		MTTPhoneCore lc = MTTPhoneManager.getLc();
		if (lc != null)
		{
			return lc.isYouMagic(unum);
		}
		else return false;
	}

	
	/**
	 * Drops history addresses whose string equals a friend's asStringUriOnly form, then keys the
	 * remaining history by address string. Friends are keyed by user name, and a friend overwrites
	 * any entry with the same key. Output order follows the HashMap, not the input. For example,
	 * history {"a","b","a"} with no friends gives two items and logs "Duplicate history item: a"
	 * once.
	 */
	protected static List<NDConversationItem> mixArrays(List<MTTPhoneFriend> friends, String[] addresses, Context context, String userUri) {
		Map<String, NDConversationItem> result = new HashMap<String, NDConversationItem>();
		List<String> friendsAddresses = getAddresses(friends);
		List<String> toAdd;
		// A null history array counts as empty; the array is copied into an ArrayList because the
		// fixed-size list from Arrays.asList throws UnsupportedOperationException when removeAll
		// has to remove anything.
		if (addresses == null) {
			toAdd = new ArrayList<String>();
		} else {
			toAdd = new ArrayList<String>(Arrays.asList(addresses));
		}
		// removeAll drops every occurrence of a matching address, not just the first.
		toAdd.removeAll(friendsAddresses);
		int friendsCount = friends.size();
		int toAddCount = toAdd.size();
		for (int i = 0; i < toAddCount; i++) {
			String username = toAdd.get(i);
			if (result.containsKey(username)) {
				Log.e("Duplicate history item: " + username);
			}
			result.put(username, new NDConversationItem(username, userUri));
		}
		for (int i = 0; i < friendsCount; i++) {
			String username = friends.get(i).getAddress().getUserName();
			if (result.containsKey(username)) {
				Log.e("Duplicate friend: " + username);
			}
			result.put(username, new NDConversationItem(friends.get(i), context, userUri));
		}
		return new ArrayList<NDConversationItem>(result.values());
	}

	/**
	 * Lists each friend's address in asStringUriOnly form, in friend order, for the history filter
	 * in mixArrays.
	 */
	private static List<String> getAddresses(List<MTTPhoneFriend> friends) {
		List<String> addresses = new ArrayList<String>();
		int count = friends.size();
		for (int i = 0; i < count; i++) {
			addresses.add(friends.get(i).getAddress().asStringUriOnly());
		}
		return addresses;
	}
	
	@Override
	protected void onPostExecute(List<NDConversationItem> result) {
		super.onPostExecute(result);
		// With no callback the loaded list is dropped.
		if (ndMessages != null) {
			ndMessages.onFriendsLoaded(result);
		}
	}
}
