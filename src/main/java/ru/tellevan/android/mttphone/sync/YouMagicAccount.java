/*
 * Creates the app's sync account and merges sync requests for it. Two flags, shared under lockA,
 * record whether a sync is running and whether another was asked for meanwhile. sync either posts
 * a request at once or only sets the pending flag. When SyncAdapter clears the running flag
 * through setSyncStatus, the pending request is posted then.
 */
package ru.tellevan.android.mttphone.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Bundle;

public class YouMagicAccount {
    public static int YOUMAGIC_NONE = 0;
    public static int YOUMAGIC_QUESTION = 1;
    public static int YOUMAGIC_REAL = 2;

    /**
     * Guards sSyncStatus and sSyncNeened. Each accessor locks only around its own read or write.
     */
    private static Object lockA = new Object();

    // statics
    private static boolean sSyncStatus = false;
    private static boolean sSyncNeened = false;

    public static void createIfNotExists(Context context) {

        final AccountManager mAccountManager = AccountManager.get(context);
        Account [] list = mAccountManager.getAccountsByType("ru.tellevan.android.mttphone");
        // An account is added only when none of this type exists, so repeated calls leave a single
        // account. That account is then set to sync the contacts authority automatically.
        if (list.length == 0) {
            // if no youmagic account - create
            Account account = new Account("YouMagic", "ru.tellevan.android.mttphone");
            mAccountManager.addAccountExplicitly(account, "YouMagic", null);

            // start synchronization phonebook with youmagic account
            ContentResolver.setSyncAutomatically(account, "com.android.contacts", true);
        }
    }

    /**
     * While a sync runs, the request is only remembered, so several calls during one sync produce
     * a single follow-up sync.
     */
    public static void sync(Context context) {
        if (isSyncStatus()) {
            setSyncNeened(true);
        } else {
            setSyncNeened(false);
            syncPost(context);
        }
    }

    private static void syncPost(Context context) {
        final AccountManager mAccountManager = AccountManager.get(context);
        Account [] list = mAccountManager.getAccountsByType("ru.tellevan.android.mttphone");
        Bundle extras = new Bundle();
        // The expedited and manual flags ask the framework to run the sync now. The request goes
        // to every account of this type; with none, nothing is requested.
        extras.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
        extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        for(int i = 0 ; i < list.length ; i++) {
            ContentResolver.requestSync(list[i], "com.android.contacts", extras);
        }

    }

    public static boolean isSyncStatus() {
        synchronized (lockA) {
            return sSyncStatus;
        }
    }

    public static void setSyncStatus(boolean sSyncStatus, Context context) {

        synchronized (lockA) {
            YouMagicAccount.sSyncStatus = sSyncStatus;
        }
        // Only the change to not running posts the pending sync, and the flag is cleared before
        // posting.
        if (isSyncNeened() && !sSyncStatus) {
            setSyncNeened(false);
            syncPost(context);
        }
    }

    public static boolean isSyncNeened() {
        synchronized (lockA) {
            return sSyncNeened;
        }
    }

    public static void setSyncNeened(boolean sSyncNeened) {
        synchronized (lockA) {
            YouMagicAccount.sSyncNeened = sSyncNeened;
        }
    }
}
