package ru.tellevan.android.mttphone.contacts;

/**
 * Слушает изменения в адресной книге телефона
 * 
 */
public interface ContactsChangedListener {
	/**
	 * Адресная книга изменилась
	 */
	public void onContactsChanged();
}
