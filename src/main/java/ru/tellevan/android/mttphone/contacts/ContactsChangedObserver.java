package ru.tellevan.android.mttphone.contacts;

import android.database.ContentObserver;

/**
 * Слушает изменения в адресной книге через {@link ContentObserver}
 * 
 */
public class ContactsChangedObserver extends ContentObserver {
	/**
	 * Слушатель изменений, которому передаются уведомления.
	 */
	private ContactsChangedListener listener;

	public ContactsChangedObserver(ContactsChangedListener listener) {
		// A null Handler makes onChange run on the thread that delivers the change, so the
		// listener must not assume the main thread.
		super(null);
		this.listener = listener;
	}

	@Override
	public void onChange(boolean selfChange) {
		super.onChange(selfChange);
		listener.onContactsChanged();
	}

}
