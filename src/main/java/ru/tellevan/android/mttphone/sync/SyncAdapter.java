/*
 * Runs a contacts sync pass for one account. It marks a sync as running in YouMagicAccount,
 * obtains an auth token through the AccountManager and, if MTTPhoneManager has a phone core, has
 * ContactManagerNew update the contacts. Each failure is logged and ends the pass. The running
 * flag is cleared in the finally block on every path, which lets YouMagicAccount post any sync
 * that was requested while this one ran.
 */
package ru.tellevan.android.mttphone.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;
import android.util.Log;

import java.io.IOException;

import org.apache.http.ParseException;

import ru.tellevan.android.mttphone.MTTPhoneManager;
import ru.tellevan.android.mttphone.core.MTTPhoneCore;


/**
 * SyncAdapter implementation for synchronizing youmagic with phonebook contacts.
 */
public class SyncAdapter extends AbstractThreadedSyncAdapter {
    private static final String TAG = "SyncAdapter";


    private final AccountManager mAccountManager;
    private final Context mContext;

    public SyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
        mContext = context;
        mAccountManager = AccountManager.get(context);
    }

    /**
     * AbstractThreadedSyncAdapter calls this on its own background thread, so the blocking token
     * request below does not tie up the UI thread.
     */
    @Override
    public void onPerformSync(Account account, Bundle extras, String authority,
                              ContentProviderClient provider, SyncResult syncResult) {

        YouMagicAccount.setSyncStatus(true, mContext.getApplicationContext());
        try {
            // The returned token is not kept. The call matters for its exceptions, which end the
            // pass before any contact is touched.
            mAccountManager.blockingGetAuthToken(account, "ru.tellevan.android.mttphone", true);
            MTTPhoneCore mLc = MTTPhoneManager.getLc();

	    // Contacts are updated only while the phone core exists; otherwise the pass simply
	    // finishes.
	    if (mLc != null) {
                ContactManagerNew.updateContacts(account, mContext);
            }
        } catch (final AuthenticatorException e) {
            syncResult.stats.numParseExceptions++;
            Log.e(TAG, "AuthenticatorException", e);
            // Returning from a catch still runs the finally block, so the status is reset here
            // too. A cancelled request is only logged and adds to no stats counter.
            return;
        }catch (final OperationCanceledException e) {
            Log.e(TAG, "OperationCanceledExcetpion", e);
            return;
        } catch (final IOException e) {
            Log.e(TAG, "IOException", e);
            syncResult.stats.numIoExceptions++;
            return;
        }catch (final ParseException e) {
            syncResult.stats.numParseExceptions++;
            Log.e(TAG, "ParseException", e);
            return;
        }finally {
            YouMagicAccount.setSyncStatus(false, mContext);
        }

    }
}
