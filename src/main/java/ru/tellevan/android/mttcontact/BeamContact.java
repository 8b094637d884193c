/*
 * Holds one contact for the list: display name, contact id, lookup key, its phones and a numeric
 * status, and gives the upper-cased first letter of the name as the alphabetical header. A static
 * helper loads the system contact photo into an ImageView and falls back to a drawable resource
 * when no photo decodes or the id is negative.
 */
package ru.tellevan.android.mttcontact;

import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import ru.tellevan.android.mttcontact.util.BeamPhone;
import ru.tellevan.android.mttcontact.util.HeaderElementString;

public class BeamContact implements HeaderElementString {

	private final String mDisplayName;
	private final long mId;
	private Boolean isYouMagic = false;
	private List<BeamPhone> listPhones;
	/**
	 * 0 means plain; the loader sets 1 and 3 for the two id lists it checks, and any nonzero value
	 * makes isYouMagic return true.
	 */
	private int mStatus = 0;
	private final String mLookUpKey;

	public BeamContact(String displayname, long id, String lookupkey,
			List<BeamPhone> listPhone, int mStatus) {
		super();
		this.mDisplayName = displayname;
		this.mId = id;
		this.mLookUpKey = lookupkey;
		// A null list becomes an empty one, so a contact without phone rows still reports zero
		// phones.
		if (listPhone != null)
			this.listPhones = listPhone;
		else
			this.listPhones = new ArrayList<BeamPhone>();
		this.mStatus = mStatus;
	}

	public String getDisplayName() {
		return mDisplayName;
	}

	public long getId() {
		return mId;
	}

	public String getLookUpKey() {
		return mLookUpKey;
	}

	public boolean isYouMagic() {
		if (mStatus == 0)
			isYouMagic = false;
		else
			isYouMagic = true;
		return isYouMagic;
	}

	public List<BeamPhone> getPhones() {
		return listPhones;
	}

	public int getStatus() {
		return mStatus;
	}

	/**
	 * After this call getPhones returns null until updatePhones supplies a list.
	 */
	public void clearPhones() {
		this.listPhones = null;
	}

	public void updatePhones(List<BeamPhone> listPhones) {
		this.listPhones = listPhones;
	}

	@Override
	public String getHeaderString() {
		// Needs a non-empty display name, since charAt(0) throws on an empty string; a name
		// starting with "a" gives the header "A".
		return String.valueOf(getDisplayName().charAt(0)).toUpperCase();
	}

	public static void setAvatar(Context context, ImageView imageContact,
			long mContactId, int resDrawPlaceHolder) {
		InputStream photoDataStream = null;
		Bitmap photo = null;
		// An id of -1 or below, such as the loader's test-call entry, skips the provider and shows
		// only the placeholder.
		if (mContactId > -1) {
			Uri contactPhotoUri = ContentUris.withAppendedId(
					ContactsContract.Contacts.CONTENT_URI, mContactId);
			// API 14 and later use the overload that asks for the high-resolution photo.
			if (Build.VERSION.SDK_INT >= 14) {
				photoDataStream = ContactsContract.Contacts
						.openContactPhotoInputStream(
								context.getContentResolver(), contactPhotoUri,
								true);
			} else {
				photoDataStream = ContactsContract.Contacts
						.openContactPhotoInputStream(
								context.getContentResolver(), contactPhotoUri);
			}
			photo = BitmapFactory.decodeStream(photoDataStream);
			// CENTER_CROP is set only for a real photo; the placeholder keeps the view's existing
			// scale type.
			if (photo != null)
				imageContact.setScaleType(ImageView.ScaleType.CENTER_CROP);
			else
				photo = BitmapFactory.decodeResource(context.getResources(),
						resDrawPlaceHolder);
			imageContact.setImageBitmap(photo);
			if (photoDataStream != null) {
				try {
					photoDataStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		} else
			imageContact.setImageBitmap(BitmapFactory.decodeResource(context
					.getResources(), resDrawPlaceHolder));
	}
}
