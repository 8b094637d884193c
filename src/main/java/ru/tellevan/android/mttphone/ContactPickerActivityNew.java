/*
 * Implements the contact picker on the ContactsContract provider. In the compact layout, onResume
 * launches the system contact picker, and onActivityResult resolves the chosen contact's name and
 * passes it to pickNumber. In the full layout, runQuery feeds the base class's list with visible
 * contacts that have phone numbers, filtered by name. Numbers come from Phone rows, SIP addresses
 * from Im rows whose custom protocol is "sip", and a photo URI is returned only when a photo blob
 * exists. Each result then switches the main tab host to "dialer".
 */
package ru.tellevan.android.mttphone;

import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Data;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class ContactPickerActivityNew extends AbstractContactPickerActivity
{

	/**
	 * Uses the display name of the first Phone row for the contact, or "" when it has none.
	 */
	private String getDisplayName(String contactId)
    {
		String name = "";

		Uri contactUri = Phone.CONTENT_URI;
		Cursor cursor = getContentResolver().query
			(contactUri, null, Phone.CONTACT_ID + " = ?", 
			new String[] { contactId }, null);
		
		if (cursor.moveToFirst())
		{
			name = cursor.getString(cursor.getColumnIndex(Phone.DISPLAY_NAME));
		}
		cursor.close();
		return name;
    }

	/**
	 * Gives one entry per Phone row of the contact, in provider order, and an empty list when
	 * there are none.
	 */
	protected final List<String> getPhoneNumbers(String contactId)
	{
		List<String> numbers = new ArrayList<String>();
		
		Uri contactUri = Phone.CONTENT_URI;
		Cursor cursor = getContentResolver().query
			(contactUri, null, Phone.CONTACT_ID + " = ?",
			new String[] { contactId }, null);

		int phoneIndex = cursor.getColumnIndex (Phone.NUMBER);
		while (cursor.moveToNext ())
		{
			numbers.add(cursor.getString(phoneIndex));
		}

		cursor.close();

		return numbers;
	}
	
	public final Uri getPhotoUri(String contactId)
	{
		// Long.parseLong throws NumberFormatException for an id that is not numeric.
		Uri contactUri = ContentUris.withAppendedId
			(android.provider.ContactsContract.Contacts.CONTENT_URI, Long.parseLong(contactId));
		Uri photoUri = Uri.withAppendedPath(contactUri, 
			android.provider.ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
		if (photoUri != null)
		{
			Cursor cursor = getContentResolver().query(
				photoUri,
				new String[] { android.provider.ContactsContract.CommonDataKinds.Photo.PHOTO },
				null, null, null);
			try
			{
				if (cursor != null)
				{
					while (cursor.moveToNext())
					{
						// Both branches return, so only the first row is checked; an empty cursor
						// ends with null.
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
				if (cursor != null)
				{
					cursor.close();
				}
			}
		}
	
		return null;
	}

	@Override
	protected final List<String> getSipAddresses(String contactId)
	{
		List<String> entries = new ArrayList<String>();
		
		Uri contactUri = Data.CONTENT_URI;
		// lower() makes the protocol match case-insensitive, so "SIP" and "Sip" both match.
		Cursor cursor = getContentResolver().query
			(contactUri, null,
			Data.CONTACT_ID + " =  ? AND " + Data.MIMETYPE + " = ? " +
			" AND lower(" + Im.CUSTOM_PROTOCOL + ") = 'sip'",
			new String[] { contactId, Im.CONTENT_ITEM_TYPE }, null);

		int sipIndex = cursor.getColumnIndex (Im.DATA);
		while (cursor.moveToNext ())
		{
			// For example, a stored value "user@host" becomes "sip:user@host".
			entries.add("sip:" + cursor.getString(sipIndex));
		}

		cursor.close();

		return entries;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == 0)
		{
			if (resultCode == RESULT_OK)
			{
				// The picker's result URI ends in the contact id.
				String contactId = data.getData().getLastPathSegment();
				String displayName = data.getStringExtra(Intent.EXTRA_SHORTCUT_NAME);
				// The name comes from the picker's extra when it is present; otherwise it is
				// looked up by id.
				if (displayName == null)
				{
					displayName = getDisplayName(contactId);
				}
				
				pickNumber(displayName, contactId);
			}
		}

		// Runs for every request and result code, including a cancelled pick.
		MTTPhoneActivity.getInstance().getTabHost().setCurrentTabByTag("dialer");
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		
		// In compact mode, each return to this activity launches the picker again.
		if (compactLayout)
		{
			startActivityForResult(new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI), 0);
		}
	}
    
    
    @Override
    public Cursor runQuery(CharSequence queryText)
    {
        String where = "in_visible_group = '1' and has_phone_number = '1'";
        String[] whereArgs = null;
        if (!TextUtils.isEmpty(queryText))
        {
            String nameCond = " and " + displayNameColumn + " like ?";
            where = "in_visible_group = '1' and has_phone_number = '1'" + nameCond;
            // The pattern uses the search field's text inside % wildcards, so "ann" matches any
            // name containing it.
            whereArgs = new String[] { "%" + listView.getText() + "%" };
        }
        String[] projection = new String[] {
            "_id", 
            displayNameColumn};
        // managedQuery ties the cursor's lifecycle to the activity, and names are sorted with the
        // localized collation.
        return managedQuery(ContactsContract.Contacts.CONTENT_URI, projection, where, whereArgs,
                "display_name COLLATE LOCALIZED ASC");
    }
}
