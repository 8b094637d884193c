/*
 * Builds contacts-provider operations for the app's account. These cover a new raw contact with a
 * partner relation row, a profile row and a structured name, keep-together aggregation exceptions
 * between raw contacts, and updates and deletes flagged as sync-adapter calls. Most static helpers
 * return operations for the caller to batch, while newPartnership and aggregation apply theirs at
 * once. An instance instead builds update operations from a reused ContentValues and adds them to
 * its BatchOperation, allowing a yield only on its first one.
 */
package ru.tellevan.android.mttphone.sync;

import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Relation;

import java.util.ArrayList;

public class ContactOperations {
    /**
     * Receives every update operation this instance builds.
     */
    private final BatchOperation mBatchOperation;
    /**
     * Reused by every update method and cleared at the start of each, so values from an earlier
     * call never leak into a later one.
     */
    private final ContentValues mValues;
    /**
     * Holds the builder of the most recently queued update.
     */
    private ContentProviderOperation.Builder mBuilder;
    /**
     * True until the first update is queued; later updates from the same instance do not allow a
     * yield.
     */
    private boolean mYield;

    public static ContactOperations updateExistingContact(Context context,
            long rawContactId, BatchOperation batchOperation) {
        return new ContactOperations(context, rawContactId, batchOperation);
    }

    public ContactOperations(Context context, long rawContactId, BatchOperation batchOperation) {
        this(context, batchOperation);
    }

    public ContactOperations(Context context, BatchOperation batchOperation) {
        mValues = new ContentValues();
        mYield = true;
        mBatchOperation = batchOperation;
    }

	/**
	 * Inserts a raw contact of this account immediately, then applies its three data rows in one
	 * batch and returns the new raw contact id. A batch failure is printed and the id is still
	 * returned. AGGREGATION_MODE 0 is the provider's default mode, so the provider may also join
	 * the new raw contact automatically.
	 */
	public static long newPartnership(Context context, String accountName,
			String dName, String name, int type, String label, long userId) {
        ContentValues values = new ContentValues();
        values.put(ContactsContract.RawContacts.CONTACT_ID, userId);
        values.put(ContactsContract.RawContacts.AGGREGATION_MODE, 0);
        values.put(ContactsContract.RawContacts.ACCOUNT_TYPE, "ru.tellevan.android.mttphone");
        values.put(ContactsContract.RawContacts.ACCOUNT_NAME, accountName);
        Uri resultUri = context.getContentResolver().insert(
                ContactsContract.RawContacts.CONTENT_URI, values);
        // The id taken from the returned Uri is narrowed to int before use.
        int localId = (int) ContentUris.parseId(resultUri);
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
		        .withValue(ContactsContract.Data.RAW_CONTACT_ID, localId)
		        .withValue(ContactsContract.Data.MIMETYPE, 
		                ContactsContract.CommonDataKinds.Relation.CONTENT_ITEM_TYPE)
		                .withValue(ContactsContract.CommonDataKinds.Relation.NAME, name)
		                .withValue(ContactsContract.CommonDataKinds.Relation.TYPE, 
		                        ContactsContract.CommonDataKinds.Relation.TYPE_PARTNER)
		                .withValue(ContactsContract.CommonDataKinds.Relation.LABEL, label)
		                .build());
		// The profile row uses the Relation column names, which are the generic DATA1, DATA2 and
		// DATA3 columns, under a custom mime type. ContactManagerNew reads the name and type back
		// through the phone number and type columns, which map to the same DATA1 and DATA2.
		ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
		        .withValue(ContactsContract.Data.RAW_CONTACT_ID, localId)
		        .withValue(ContactsContract.Data.MIMETYPE, 
		                "vnd.android.cursor.item/vnd.youmagic.profile")
		                .withValue(ContactsContract.CommonDataKinds.Relation.NAME, name)
		                .withValue(ContactsContract.CommonDataKinds.Relation.TYPE, 
		                        type)
		                .withValue(ContactsContract.CommonDataKinds.Relation.LABEL, label)
		                .build());
		ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
		        .withValue(ContactsContract.Data.RAW_CONTACT_ID, localId)
		        .withValue(ContactsContract.Data.MIMETYPE, 
		                ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
		                .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, 
		                        dName)
		                .build());
		try {
			context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
		} catch (RemoteException e) {
			e.printStackTrace();
		} catch (OperationApplicationException e) {
			e.printStackTrace();
		}
		return localId;
	}
	
	/**
	 * Performs only the raw contact insert from newPartnership and returns the Uri whose last
	 * segment is the new id. The data rows are left to getPartnershipOps.
	 */
	public static Uri getResultUri(Context context, long userId, String accountName) {
        ContentValues values = new ContentValues();
        values.put(ContactsContract.RawContacts.CONTACT_ID, userId);
        values.put(ContactsContract.RawContacts.AGGREGATION_MODE, 0);
        values.put(ContactsContract.RawContacts.ACCOUNT_TYPE, "ru.tellevan.android.mttphone");
        values.put(ContactsContract.RawContacts.ACCOUNT_NAME, accountName);
        return context.getContentResolver().insert(
                ContactsContract.RawContacts.CONTENT_URI, values);
	}
	
	/**
	 * Returns the same three inserts as newPartnership without applying them. The relation row
	 * always has the partner type, and type goes only into the profile row.
	 */
	public static ArrayList<ContentProviderOperation> getPartnershipOps(String dName,
			String name, 
			int type, 
			String label, int localId) {
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
		        .withValue(ContactsContract.Data.RAW_CONTACT_ID, localId)
		        .withValue(ContactsContract.Data.MIMETYPE, 
		                ContactsContract.CommonDataKinds.Relation.CONTENT_ITEM_TYPE)
		                .withValue(ContactsContract.CommonDataKinds.Relation.NAME, name)
		                .withValue(ContactsContract.CommonDataKinds.Relation.TYPE, 
		                        ContactsContract.CommonDataKinds.Relation.TYPE_PARTNER)
		                .withValue(ContactsContract.CommonDataKinds.Relation.LABEL, label)
		                .build());
		ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
		        .withValue(ContactsContract.Data.RAW_CONTACT_ID, localId)
		        .withValue(ContactsContract.Data.MIMETYPE, 
		                "vnd.android.cursor.item/vnd.youmagic.profile")
		                .withValue(ContactsContract.CommonDataKinds.Relation.NAME, name)
		                .withValue(ContactsContract.CommonDataKinds.Relation.TYPE, 
		                        type)
		                .withValue(ContactsContract.CommonDataKinds.Relation.LABEL, label)
		                .build());
		ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
		        .withValue(ContactsContract.Data.RAW_CONTACT_ID, localId)
		        .withValue(ContactsContract.Data.MIMETYPE, 
		                ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
		                .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME,
		                        dName)
		                .build());
		return ops;
	}
	
	/**
	 * Queues an update that sets name and label on the row at id, and returns this for chaining.
	 */
	public ContactOperations updatePartnership(String name, String label, Uri id) {
        mValues.clear();
        mValues.put(Relation.NAME, name);
        mValues.put(Relation.LABEL, label);
        addUpdateOp(id);
		return this;
	}
	
	/**
	 * Like updatePartnership, but also sets the type, as the profile row needs.
	 */
	public ContactOperations updateYouMagic(String name, int type, String label, Uri id) {
        mValues.clear();
        mValues.put(Relation.NAME, name);
        mValues.put(Relation.TYPE, type);
        mValues.put(Relation.LABEL, label);
        addUpdateOp(id);
		return this;
	}

	/**
	 * Applies a single keep-together exception between two raw contacts at once and prints any
	 * failure. Aggregation exceptions are written with an update on their table, not an insert.
	 */
	public static void aggregation(long r1, long r2, Context context) {
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		ops.add(ContentProviderOperation.newUpdate(ContactsContract.AggregationExceptions.CONTENT_URI)
		        .withValue(ContactsContract.AggregationExceptions.TYPE,
		        		ContactsContract.AggregationExceptions.TYPE_KEEP_TOGETHER)
		        .withValue(ContactsContract.AggregationExceptions.RAW_CONTACT_ID1,r1)
		        .withValue(ContactsContract.AggregationExceptions.RAW_CONTACT_ID2,r2)
		        .build());
		
		try {
			context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
		} catch (RemoteException e) {
			e.printStackTrace();
		} catch (OperationApplicationException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The batchable form of aggregation. ContactManagerNew adds it twice, with the ids swapped.
	 */
	public static ContentProviderOperation getAggregationOperation(long r1, long r2) {
		return ContentProviderOperation.newUpdate(
				ContactsContract.AggregationExceptions.CONTENT_URI)
        .withValue(ContactsContract.AggregationExceptions.TYPE,
        		ContactsContract.AggregationExceptions.TYPE_KEEP_TOGETHER)
        .withValue(ContactsContract.AggregationExceptions.RAW_CONTACT_ID1,r1)
        .withValue(ContactsContract.AggregationExceptions.RAW_CONTACT_ID2,r2)
        .build();

	}
	
    /**
     * Only the first operation of an instance allows the provider to yield before it.
     */
    private void addUpdateOp(Uri id) {
        mBuilder = newUpdateCpo(id, mYield).withValues(mValues);
        mYield = false;
        mBatchOperation.add(mBuilder.build());
    }
	/**
	 * Standalone form of updatePartnership that never allows a yield and touches no instance
	 * state.
	 */
	public static ContentProviderOperation getUpdatePartnershipOperation(String name,
			String label, Uri uri) {
        ContentValues mValues = new ContentValues();
        mValues.put(Relation.NAME, name);
        mValues.put(Relation.LABEL, label);
		ContentProviderOperation.Builder builder = newUpdateCpo(uri, false).withValues(mValues);
		return builder.build();

	}

	/**
	 * Standalone form of updateYouMagic, likewise built without a yield.
	 */
	public static ContentProviderOperation getUpdateYouMagicOperation(String name, int type,
			String label, Uri uri) {
        ContentValues mValues = new ContentValues();
        mValues.put(Relation.NAME, name);
        mValues.put(Relation.TYPE, type);
        mValues.put(Relation.LABEL, label);
		ContentProviderOperation.Builder builder = newUpdateCpo(uri, false).withValues(mValues);
		return builder.build();

	}
	/**
	 * Every update and delete built here carries the sync-adapter parameter. For a raw contact
	 * delete, this makes the provider remove the row instead of only marking it deleted.
	 */
	public static ContentProviderOperation.Builder newUpdateCpo(Uri uri, boolean yield) {
        return ContentProviderOperation.newUpdate(addCallerIsSyncAdapterParameter(uri))
                .withYieldAllowed(yield);
    }
	
	private static Uri addCallerIsSyncAdapterParameter(Uri uri) {
		final Uri.Builder builder = uri.buildUpon();
		// The parameter name is the value of ContactsContract.CALLER_IS_SYNCADAPTER.
		builder.appendQueryParameter("caller_is_syncadapter", "true");
		return builder.build();
	}
	public static ContentProviderOperation.Builder newDeleteCpo(Uri uri, boolean yield) {
        return ContentProviderOperation.newDelete(addCallerIsSyncAdapterParameter(uri))
                .withYieldAllowed(yield);		
	}
}
