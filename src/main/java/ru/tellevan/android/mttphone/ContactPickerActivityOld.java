/*
 * Picks a contact phone through the legacy Contacts provider. Each onResume launches the system
 * picker on Contacts.Phones. On success, onActivityResult reads the first row's name, number and
 * person id, and builds that person's photo URI. resolvePhoto keeps the URI only if a photo blob
 * exists, and the result goes to DialerActivity.setContact. Any result for the pick request then
 * switches the main tab host to "dialer".
 */
package ru.tellevan.android.mttphone;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.provider.Contacts;

public class ContactPickerActivityOld extends Activity
{

	static final int REQUEST_PICK_CONTACT = 0;
	static final int REQUEST_PICK_PHONE   = REQUEST_PICK_CONTACT + 1;

	/**
	 * Returns photoUri only when its first row has a non-null blob; no rows or a null cursor give
	 * null.
	 */
	private Uri resolvePhoto(Uri photoUri)
	{
		Cursor cursor = getContentResolver().query(
			photoUri,
			new String[] { Contacts.ContactMethodsColumns.DATA },
			null, null, null);
		try
		{
			if (null != cursor)
			{
				while (cursor.moveToNext())
				{
					// Both branches return, so only the first row is checked.
					if (cursor.getBlob(0) == null)
					{
						return null;
					}
					else
					{
						return photoUri;
					}
				}
			}
		}
		finally
		{
			if (null != cursor)
			{
				cursor.close();
			}
		}

		return null;
	}

	@Override
	protected void onActivityResult(int requestCode,
		int resultCode, Intent data)
	{
		if (requestCode == REQUEST_PICK_CONTACT)
		{
			if (resultCode == RESULT_OK)
			{
				Uri contactData = data.getData();
				Cursor cursor = managedQuery
					(
					contactData,
					new String[] { BaseColumns._ID, Contacts.Phones.PERSON_ID,
						Contacts.People.NAME, Contacts.Phones.NUMBER },
					null, null, null);

				// An empty result leaves the dialer unchanged.
				if (cursor.moveToFirst())
				{
					int name_col = cursor.getColumnIndex
						(Contacts.People.NAME);
					int phone_col = cursor.getColumnIndex
						(Contacts.Phones.NUMBER);
					// PERSON_ID is used below to build the person's photo URI.
					int photo_id_col = cursor.getColumnIndex
						(Contacts.Phones.PERSON_ID);

					String name = cursor.getString(name_col);
					String phone = cursor.getString(phone_col);
					long photo_id = cursor.getLong(photo_id_col);

					DialerActivity dialerActivity =
						DialerActivity.getInstance();

					Uri photoUri = resolvePhoto
						(Uri.withAppendedPath
						(ContentUris.withAppendedId
						(Contacts.People.CONTENT_URI, photo_id),
						Contacts.People.Photos.CONTENT_DIRECTORY));

					dialerActivity.setContact(phone, name, photoUri);
				}
			}

			// This also runs when the pick was cancelled, but only for REQUEST_PICK_CONTACT.
			MTTPhoneActivity.getInstance().getTabHost().setCurrentTabByTag("dialer");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		Intent intent = new Intent(Intent.ACTION_PICK,
			Contacts.Phones.CONTENT_URI);

		// Each resume launches the picker again, including the one that follows a returned result.
		startActivityForResult(intent, REQUEST_PICK_CONTACT);
	}
}
