/*
 * Loads the contact list off the UI thread as BeamContact objects, either all contacts or only
 * those from the YouMagic query, depending on the mode id given at construction. Each load reads
 * the contact cursor, a phone map keyed by lookup key, and two id lists that set each contact's
 * status, and it puts a test-call entry first. A content observer registered in the constructor
 * forces a reload whenever the contacts provider changes, and onReset unregisters it. The last
 * result is cached in mBeamContacts, so a restart redelivers it without querying.
 */
package ru.tellevan.android.mttcontact;

import android.app.Activity;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v4.content.AsyncTaskLoader;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.tellevan.android.mttcontact.util.BeamPhone;
import ru.tellevan.android.mttphone.MTTPhoneManager;
import ru.tellevan.android.mttphone.R;
import ru.tellevan.android.mttphone.SupportForContactAPIClass;
import ru.tellevan.android.mttphone.TelephoneNumber;
import ru.tellevan.android.mttphone.core.MTTPhoneCore;

public class BeamContactsLoader extends AsyncTaskLoader<List<BeamContact>> {

	public static final int CONTACTS_LOADER_ID = 1001;
	public static final int YOUMAGIC_LOADER_ID = 1002;
	private List<BeamContact> mBeamContacts;
	private SupportForContactAPIClass mContact;
	/**
	 * Created with a null Handler, so onChange can arrive off the UI thread; the reload is
	 * therefore posted through the activity.
	 */
	private ContentObserver mObserver = new ContentObserver(null) {

		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			if (activity != null)
				activity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						forceLoad();

					}
				});
			}
		};

	private int listMode;
	private Activity activity;

	public BeamContactsLoader(Activity activity, int listMode) {
		super(activity);
		this.activity = activity;
		this.listMode = listMode;
		mContact = new SupportForContactAPIClass(activity);
		mContact.getContentResolver().registerContentObserver(
				ContactsContract.Contacts.CONTENT_URI, true, mObserver);
	}

	@Override
	protected void onStartLoading() {
		// A cached list is redelivered; only the first start queries the provider.
		if (mBeamContacts != null) {
			deliverResult(mBeamContacts);
		} else {
			forceLoad();
		}
	}

	@Override
	public void deliverResult(List<BeamContact> data) {
		// Null results are dropped, so listeners never receive null.
		if (data != null) {
			super.deliverResult(data);
		}
	}

	@Override
	public List<BeamContact> loadInBackground() {
		Log.d("CRI", "loading youmagic contacts");
		mBeamContacts = new ArrayList<BeamContact>();
		mBeamContacts = getBeamContactsList();
		Log.d("CRI", "loaded youmagic contacts");

		return mBeamContacts;
	}

	public List<BeamContact> getBeamContactsList() {

		List<BeamContact> mBeamContacts = new ArrayList<BeamContact>();
		String displayNameKey = mContact.getTypeSortingContact();
		Cursor contactsCursor;
		// Any mode other than CONTACTS_LOADER_ID, including YOUMAGIC_LOADER_ID, uses the YouMagic
		// query.
		if (listMode == CONTACTS_LOADER_ID)
			contactsCursor = mContact.getAllContacts();
		else
			contactsCursor = mContact.getAllYouMagicContacts();

		Map<String, List<BeamPhone>> listContactPhones = BeamContactsLoader
				.getPhonesForContact(activity, mContact);
		List<Long> realList = mContact.getYouMagicContactsReal();
		List<Long> questionList = mContact.getYouMagicContactsQuestion();
		// The test-call row always comes first, with id -1, no lookup key, no phones and status 0.
		BeamContact bcTest = new BeamContact(activity.getResources().getString(
				R.string.registration_test_call), -1, null, null,0);
		mBeamContacts.add(bcTest);
		if (contactsCursor.moveToFirst()) {
			while (!contactsCursor.isAfterLast()) {

				int displayNameColumn = contactsCursor
						.getColumnIndex(displayNameKey);
				// Falls back to DISPLAY_NAME when the sort-type column is absent from the cursor.
				if (displayNameColumn < 0) {
					displayNameColumn = contactsCursor
							.getColumnIndexOrThrow(ContactsContract.Contacts.DISPLAY_NAME);
				}
				String displayName = contactsCursor
						.getString(displayNameColumn);
				String lookUpKey = contactsCursor.getString(contactsCursor
						.getColumnIndexOrThrow(ContactsContract.Contacts.LOOKUP_KEY));
				long id = contactsCursor.getLong(contactsCursor
						.getColumnIndexOrThrow(ContactsContract.Contacts._ID));

				int mStatus = 0;
				// The real list wins: an id in both lists gets status 1, an id only in the
				// question list gets 3, and all others get 0.
				if (realList.contains(id))
					mStatus = 1;
				else if (questionList.contains(id))
					mStatus = 3;
				else
					mStatus = 0;
				// A contact with no phone rows gets null here, which BeamContact turns into an
				// empty list.
				List<BeamPhone> listPhones = listContactPhones.get(lookUpKey);

				BeamContact bc = new BeamContact(displayName, id, lookUpKey,
						listPhones, mStatus);
				mBeamContacts.add(bc);
				contactsCursor.moveToNext();
			}
		}
		contactsCursor.close();
		return mBeamContacts;
	}

	@Override
	protected void onReset() {
		super.onReset();
		mContact.getContentResolver().unregisterContentObserver(mObserver);
		if (mBeamContacts != null) {
			mBeamContacts.clear();
		}
	}

	/**
	 * Builds a map from lookup key to that contact's distinct phones in one pass over all phone
	 * rows.
	 */
	public static Map<String, List<BeamPhone>> getPhonesForContact(
			Context context, SupportForContactAPIClass mContact) {
		Cursor cursorPhones = mContact.getAllPhoneNumbersCursor();
		Map<String, List<BeamPhone>> result = new HashMap<String, List<BeamPhone>>();

		if (cursorPhones.moveToFirst()) {

			while (!cursorPhones.isAfterLast()) {

				long phoneId = cursorPhones.getLong(cursorPhones
						.getColumnIndex(Phone._ID));
				String lookUpKey = cursorPhones.getString(cursorPhones
						.getColumnIndex(Phone.LOOKUP_KEY));
				String phone = cursorPhones.getString(cursorPhones
						.getColumnIndex(Phone.NUMBER));
				int type = cursorPhones.getInt(cursorPhones
						.getColumnIndex(Phone.TYPE));

				List<BeamPhone> data;

				if (result.containsKey(lookUpKey)) {
					data = result.get(lookUpKey);
				} else {

					data = new ArrayList<BeamPhone>();
				}
				// A number is skipped when its uniform form equals that of a phone already kept
				// for the same lookup key, so the first spelling seen wins.
				boolean repetitionPhone = false;
				if (data.size() > 0) {
					for (BeamPhone i : data) {
						if (TelephoneNumber.uniform(phone).equals(
								TelephoneNumber.uniform(i.getPhone())))
							repetitionPhone = true;
					}
				}

				if (!repetitionPhone) {
					BeamPhone phoneAndType;
					// Numbers the core recognises get the fixed magic-number label and the flag
					// true; all others get the label for their Phone.TYPE code.
					if (isYouMagicNumber(phone)) {
						String typeStr = context.getResources().getString(
								R.string.info_type_magic_number);
						phoneAndType = new BeamPhone(phoneId, phone, typeStr,
								true);
					} else {
						String typeStr = mContact
								.getPhoneStringTypeFromIdType(type);
						phoneAndType = new BeamPhone(phoneId, phone, typeStr,
								false);
					}
					data.add(phoneAndType);
					// Putting an existing list back changes nothing; the put matters for the first
					// phone of each key.
					result.put(lookUpKey, data);
				}
				cursorPhones.moveToNext();
			}
		}
		cursorPhones.close();
		return result;
	}

	public static boolean isYouMagicNumber(String number) {
		String unum = TelephoneNumber.uniform(number);
		// The leading plus is stripped before the lookup, so a uniform form "+123" is checked as
		// "123".
		if (unum.startsWith("+"))
			unum = unum.substring(1);
		MTTPhoneCore lc = MTTPhoneManager.getLc();
		// Returns false while no core instance is available.
		return lc != null ? lc.isYouMagic(unum) : false;
	}

}
