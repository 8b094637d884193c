package ru.tellevan.android.mttphone.contacts;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.support.v4.content.AsyncTaskLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.tellevan.android.mttphone.PhonePreferenceManager;

/**
 * Загрузчик контактов в адресную книжку
 * */
public class ContactsLoader extends AsyncTaskLoader<List<ContactPhone>> {

	private class MyContentObserver extends ContentObserver {

		public MyContentObserver() {
			super(null);
		}

		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			// Triggers a reload if the loader is started; otherwise it marks the content as
			// changed.
			onContentChanged();
		}
	}

	private ContentResolver resolver;

	private List<ContactPhone> contactPhones;

	private MyContentObserver observer;

	private boolean firstNameFirst;

	public ContactsLoader(Context context) {
		super(context);
		resolver = context.getContentResolver();
		observer = new MyContentObserver();
		// Registered once here and removed only in onReset. Changes under descendant URIs also
		// notify.
		resolver.registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, observer);
		// Read once, so a changed preference takes effect only in a new loader.
		firstNameFirst = PhonePreferenceManager.firstNameFirst(context);
	}

	@Override
	protected void onStartLoading() {

		// Redelivers the cached list, and queries again when there is none or the contacts
		// changed while the loader was stopped.
		if (contactPhones != null) {
			deliverResult(contactPhones);
		}
		if (takeContentChanged() || contactPhones == null) {
			forceLoad();
		}
	}

	@Override
	public List<ContactPhone> loadInBackground() {

		// A list of its own: the cached one is kept by deliverResult, on the main thread.
		List<ContactPhone> contactPhones = new ArrayList<ContactPhone>();

		String nameKey;

		if (firstNameFirst) {
			nameKey = ContactsContract.Data.DISPLAY_NAME;
		} else {
			nameKey = ContactsContract.Data.DISPLAY_NAME_ALTERNATIVE;
		}

		// No projection, selection or sort order: all phone rows are read, then sorted below.
		Cursor phones = resolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, null, null,
				null);
		while (phones.moveToNext()) {
			String name = phones.getString(phones.getColumnIndex(nameKey));
			String phoneNumber = phones.getString(phones
					.getColumnIndex(ContactsContract.Data.DATA1));

			contactPhones.add(new ContactPhone(name, phoneNumber));
		}
		phones.close();

		// Every name must be non-null here, or the comparator fails.
		Collections.sort(contactPhones, ContactPhone.BY_NAME_COMPARATOR);

		return contactPhones;
	}

	@Override
	public void deliverResult(List<ContactPhone> data) {
		// A load that ends after a reset does not bring the cache back.
		if (!isReset()) {
			contactPhones = data;
		}
		super.deliverResult(data);
	}

	@Override
	protected void onReset() {
		super.onReset();
		onStopLoading();
		if (contactPhones != null) {
			contactPhones = null;
		}
		resolver.unregisterContentObserver(observer);
	}

}
