/*
 * Watches the contacts table and, on each change, starts a sync and then notifies listeners.
 * Construction through register immediately registers for Contacts.CONTENT_URI without
 * descendants, and unregister removes that registration. onChange calls YouMagicAccount.sync with
 * the application context before calling every listener, each keyed by a string.
 */
package ru.tellevan.android.mttphone.sync;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;
import android.provider.ContactsContract;

import java.util.Hashtable;

public class ContactsObserver extends ContentObserver {
	
	private Context mContext;
	private Hashtable<String, ContactsChangeListener> listeners = new Hashtable<String, ContactsChangeListener>();

	private ContactsObserver(Context ctx) {
		// new Handler() binds to the constructing thread's Looper, so register must run on a
		// thread that has one, and onChange is delivered on that thread.
		super(new Handler());
		mContext = ctx;
		mContext.getContentResolver().
		registerContentObserver(ContactsContract.Contacts.CONTENT_URI, false, this);
	}
    @Override
    public void onChange(boolean selfChange) {
    	YouMagicAccount.sync(mContext.getApplicationContext());
    	for(String key: listeners.keySet()) {
    		ContactsChangeListener l = listeners.get(key);
    		l.onContactsChange();
    	}
    }
    @Override
    public boolean deliverSelfNotifications() {
        return false;
    }
    
    public static ContactsObserver register(Context ctx) {
    	return new ContactsObserver(ctx);
    }
    
    public void unregister() {
    	mContext.getContentResolver().unregisterContentObserver(this);
    }
    
    /**
     * A listener added under an existing key replaces the earlier one.
     */
    public void addContactsChangeListener(String key, ContactsChangeListener l) {
    	listeners.put(key, l);
    }
    
    public void removeContactsChangeListener(String key) {
    	listeners.remove(key);
    }
    
    public boolean isContactsChangeListener(String key) {
    	return listeners.containsKey(key);
    }
    
    public interface ContactsChangeListener {
    	public void onContactsChange();
    }
}
