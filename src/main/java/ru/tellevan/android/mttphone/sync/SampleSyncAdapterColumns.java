package ru.tellevan.android.mttphone.sync;

import android.provider.ContactsContract;

/**
 * Mimetype and data-column aliases for this app's profile rows in the contacts Data table.
 */
public interface SampleSyncAdapterColumns {
	/**
	 * The MIME-type of the item represented by this row.
	 */
	public static final String MIME_PROFILE = "vnd.android.cursor.item/vnd.youmagic.profile";

	/**
	 * Column in data table that contains details of this item.
	 */
	public static final String DATA_NAME = ContactsContract.Data.DATA1;
	public static final String DATA_TYPE = ContactsContract.Data.DATA2;
	public static final String DATA_LABEL = ContactsContract.Data.DATA3;

}
