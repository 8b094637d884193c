package ru.tellevan.android.mttphone.sync;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.OperationApplicationException;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.util.Log;

import java.util.ArrayList;

/**
 * Collects contacts provider operations and applies them as one batch.
 */
public class BatchOperation {
	private static final String TAG = "BatchOperation";

	private final ContentResolver mResolver;
	private final ArrayList<ContentProviderOperation> mOperations;

	public BatchOperation(Context context, ContentResolver resolver) {
		mResolver = resolver;
		mOperations = new ArrayList<ContentProviderOperation>();
	}

	public void add(ContentProviderOperation cpo) {
		mOperations.add(cpo);
	}

	/**
	 * Applies the collected operations; a failed batch is logged. The list is emptied either way.
	 */
	public void execute() {
		if (mOperations.size() == 0) {
			return;
		}
		try {
			mResolver.applyBatch(ContactsContract.AUTHORITY, mOperations);
		} catch (OperationApplicationException e) {
			Log.e(TAG, "storing contact data failed", e);
		} catch (RemoteException e) {
			Log.e(TAG, "storing contact data failed", e);
		}
		mOperations.clear();
	}
}
