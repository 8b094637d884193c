/*
 * Holds a contacts data row's Uri, id and mime type, and turns the row into the matching update.
 * getOperation sets name and label for a relation row, and name, type and label for a profile row.
 * Any other mime type throws the shared ContactException.NO_NEED_TO_CHANGE instead of returning an
 * operation.
 */
package ru.tellevan.android.mttphone.sync;

import android.content.ContentProviderOperation;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Relation;
import android.util.Log;

public class ContactUriIdMimeType {
	private final Uri uri;
	private final long id;
	private final String mimeType;
	
	public ContactUriIdMimeType(Uri uri, long id, String mimeType) {
		this.uri = uri;
		this.id = id;
		this.mimeType = mimeType;
	}
	
	public Uri getUri() {
		return uri;
	}
	
	public long getId() {
		return id;
	}
	
	public String getMimeType() {
		return mimeType;
	}

	public ContentProviderOperation getOperation(String name, String label, int type, String destructiveTag)
			throws ContactException {
		// mimeType must not be null, since equals is called on it.
		if (mimeType.equals(Relation.CONTENT_ITEM_TYPE)) {
			ContentProviderOperation operation = ContactOperations.getUpdatePartnershipOperation(name, label, uri);
			Log.d(destructiveTag, "partnership updated:" + name);
			return operation;
		} else if (mimeType.equals("vnd.android.cursor.item/vnd.youmagic.profile")) {
			ContentProviderOperation operation = ContactOperations.getUpdateYouMagicOperation(name, type, label, uri);
			Log.d(destructiveTag, "partnership updated for umagic:" + name);
			return operation;
		} else {
			throw ContactException.NO_NEED_TO_CHANGE;
		}
	}

}
