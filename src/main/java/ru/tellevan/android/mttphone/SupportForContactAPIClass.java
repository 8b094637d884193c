/*
 * Wraps Android contacts-provider queries for the dialer: contact lists, phone numbers, e-mails,
 * photos, lookup keys and the Data rows that mark YouMagic contacts. Queries run on the resolver
 * taken from the Context, either directly or through CursorLoader. List queries sort by the
 * display-name column chosen in the constructor or later through setTypeSorting. Methods that
 * return a Cursor leave closing it to the caller, while the others read the rows they need
 * themselves. Favorites arrive as phone ids stored by FavoriteContactNumberClass and become
 * phone-row queries; static helpers round photos, test numbers against the MTTPhoneCore and color
 * filter matches in text.
 */
package ru.tellevan.android.mttphone;

import android.annotation.SuppressLint;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Build;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.support.v4.content.CursorLoader;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import ru.tellevan.android.mttphone.core.MTTPhoneCore;
import ru.tellevan.android.mttphone.library.R;
import ru.tellevan.android.mttphone.sync.YouMagicAccount;

/**
 * Holds a Context, its ContentResolver and the chosen sort columns; no query results are cached,
 * so each call reads the provider's current data.
 */
public class SupportForContactAPIClass {
    
    private ContentResolver mResolver;
    private Context mCont;    
    /**
     * Sort column for queries on Contacts rows; the constructor always overwrites this initial
     * value.
     */
    private String mTypeSortingContact = ContactsContract.Contacts.DISPLAY_NAME;
    /**
     * Sort column for queries on phone data rows, used by the favorite-number queries and their
     * loader.
     */
    private String mTypeSortingPhone = ContactsContract.Data.DISPLAY_NAME;
    /**
     * Labels indexed by phone type code, loaded once in the constructor and read by
     * getPhoneStringTypeFromIdType.
     */
    private String[] mPhoneTypesArray;
    
    /**
     * Constants callers can pass to setTypeSorting: the Stand pair sorts by the primary display
     * name, the Alter pair by the alternative one.
     */
    public static final String StandSortingContact = ContactsContract.Contacts.DISPLAY_NAME;
    public static final String AlterSortingContact = ContactsContract.Contacts.DISPLAY_NAME_ALTERNATIVE;
    public static final String StandSortingPhone = ContactsContract.Data.DISPLAY_NAME;
    public static final String AlterSortingPhone = ContactsContract.Data.DISPLAY_NAME_ALTERNATIVE;
	
	public SupportForContactAPIClass(Context context)
	{
		mCont = context;
		mResolver = context.getContentResolver();
		// On Honeycomb and later the firstNameFirst preference decides: true keeps the standard
		// columns, false switches both sort columns to the alternative name. Older releases always
		// get the standard columns.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            mTypeSortingContact = (PhonePreferenceManager.firstNameFirst(mCont)) ?
                            SupportForContactAPIClass.StandSortingContact : SupportForContactAPIClass.AlterSortingContact;
            mTypeSortingPhone = (PhonePreferenceManager.firstNameFirst(mCont)) ?
                                SupportForContactAPIClass.StandSortingPhone : SupportForContactAPIClass.AlterSortingPhone;
        }
		else
		{
			mTypeSortingContact = StandSortingContact;
			mTypeSortingPhone = StandSortingPhone;
		}
		// Read once here so getPhoneStringTypeFromIdType can index it without a resource lookup on
		// every call.
		mPhoneTypesArray = context.getResources().getStringArray(R.array.mobile_type_array);
	}
	
	/**
	 * Puts one column name into both sort fields. It affects only queries built afterwards, so
	 * cursors and loaders created earlier keep their old order.
	 */
	public void setTypeSorting(String sorting)
	{
		mTypeSortingContact = sorting;
		mTypeSortingPhone = sorting;
	}
	
	public String getTypeSortingContact()
	{
		return mTypeSortingContact;
	}

    public String getTypeSortingPhone()
    {
        return mTypeSortingPhone;
    }


    public ContentResolver getContentResolver()
	{
		return mResolver;
	}
	
    /**
     * Returns one row per contact that has at least one phone number, with id, lookup key and both
     * name forms. Rows are sorted by mTypeSortingContact with the provider's locale-aware
     * collation, and the caller must close the cursor.
     */
    public Cursor getAllContacts()
    {
        Uri uri = ContactsContract.Contacts.CONTENT_URI;
        String[] projection = {Contacts._ID, Contacts.LOOKUP_KEY, 
                ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.DISPLAY_NAME_ALTERNATIVE};
        
        String selection = "has_phone_number = '1'";
        String[] selectionArgs = null;
                
        // With the standard column the order clause reads display_name COLLATE LOCALIZED ASC.
        String sortOrder = mTypeSortingContact+" COLLATE LOCALIZED ASC";
        	        
        return mResolver.query(uri, projection, selection, selectionArgs, sortOrder);
    }
    
    /**
     * Scans every phone row in the provider and collects the contact id of each number that
     * isYouMagicNumber accepts. A contact with two such numbers appears twice, and the list
     * follows the provider's row order.
     */
    public List<Long> getBeamValueForContactList()
    {
    	Uri uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
        String[] projection = {Phone._ID, Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.CONTACT_ID};
        
        String selection = null;
        String[] selectionArgs = null;
                
        String sortOrder = null;
    	
        List<Long> list = new ArrayList<Long>();
        Cursor cursContact = mResolver.query(uri, projection, selection, selectionArgs, sortOrder);
        int NumberIndex = 0;
        int IdContactIndex = 0;
        if (cursContact.moveToFirst()) 
        {
            while (cursContact.isAfterLast() == false) 
            {
            	NumberIndex = cursContact.getColumnIndex(Phone.NUMBER);
            	String phoneNumber = cursContact.getString(NumberIndex);
            	
            	IdContactIndex = cursContact.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID);
            	long contactId = cursContact.getLong(IdContactIndex);
            	
            	// Each check goes to the core through isYouMagicNumber, so when no core is
            	// available the list comes back empty.
            	if (isYouMagicNumber(phoneNumber)) {
                    list.add(contactId);
            	}
            	cursContact.moveToNext();
            }
        }
        cursContact.close();
        return list;
    }

    /**
     * Decodes the contact's photo from the provider. When the contact has no photo the stream is
     * null and decoding yields null, so the bundled default picture is decoded instead.
     */
    public Bitmap getBitmapFromContactId(long id)
    {
    	Bitmap photo = null;
    	Uri contentUri = ContentUris.withAppendedId(
                Contacts.CONTENT_URI,
                id);
    	
    	InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(
        		mResolver, contentUri);
		photo = BitmapFactory.decodeStream(input);
		if (photo == null)
			photo = BitmapFactory.decodeResource(mCont.getResources(),
					R.drawable.nd_userlist_default_picture); 

        // The stream is closed only after decoding; a failure to close is printed and the decoded
        // bitmap is still returned.
        if( input != null )
			try {
				input.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		return photo;
	}
    
    /**
     * Works like getBitmapFromContactId but addresses the contact by lookup key.
     */
    public Bitmap getBitmapFromLookUpKey(String lookupKey)
    {
    	Bitmap photo = null;
    	// A null or empty key skips the provider and returns the default picture directly.
    	if( lookupKey != null )
    	{
    		if( !lookupKey.equals("") )
    		{
    	        Uri lookupUri = Uri.withAppendedPath(Contacts.CONTENT_LOOKUP_URI, lookupKey);
    	       
    	        InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(
    	        		mResolver, lookupUri);
    	        photo = BitmapFactory.decodeStream(input);
    	        if(photo == null)
    	        	photo=((BitmapFactory.decodeResource(mCont.getResources(),R.drawable.nd_userlist_default_picture)));
    	        if( input != null )
					try {
						input.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
    		}
    		else
                photo = BitmapFactory.decodeResource(mCont.getResources(),
                        R.drawable.nd_userlist_default_picture); 
    	}else
            photo = BitmapFactory.decodeResource(mCont.getResources(),
                    R.drawable.nd_userlist_default_picture); 
    	return photo;
    }
    
    /**
     * Builds a CursorLoader for the same query as getAllContacts, so the rows load off the calling
     * thread and the loader framework manages the cursor.
     */
    public CursorLoader getAllContactsLoader()
    {
        Uri uri = ContactsContract.Contacts.CONTENT_URI;
        String[] projection = {Contacts._ID, Contacts.LOOKUP_KEY, 
                ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.DISPLAY_NAME_ALTERNATIVE};
        
        String selection = "has_phone_number = '1'";
        String[] selectionArgs = null;
        
        String sortOrder = mTypeSortingContact+" COLLATE LOCALIZED ASC";
                
        CursorLoader cl = new CursorLoader(mCont, uri, projection, selection, selectionArgs, sortOrder);
        return cl;
    }
    
    /**
     * Lists the ACCOUNT_TYPE of each raw contact joined into the given contact, one entry per raw
     * contact. Duplicates appear when two raw contacts share an account type, and an unknown id
     * gives an empty list.
     */
    public List<String> getListAccountTypesForContact(long id)
    {
        Uri uri = ContactsContract.RawContacts.CONTENT_URI;
        String[] projection = {ContactsContract.RawContacts._ID, ContactsContract.RawContacts.CONTACT_ID, 
                ContactsContract.RawContacts.ACCOUNT_TYPE};
        
        // The id is concatenated into the selection; being a long it can only contribute digits
        // and a sign.
        String selection = ContactsContract.RawContacts.CONTACT_ID+" = "+String.valueOf(id);
        String[] selectionArgs = null;
                
        String sortOrder = null;
        
        Cursor cursAccountTypes = mResolver.query(uri, projection, selection, selectionArgs, sortOrder);
        List<String> listAccountTypes = new ArrayList<String>();
        if(cursAccountTypes.moveToFirst())
            while(!cursAccountTypes.isAfterLast()) 
            {            
            	int contactNumberColumnIndex = cursAccountTypes.getColumnIndex(ContactsContract.RawContacts.ACCOUNT_TYPE);
                listAccountTypes.add(cursAccountTypes.getString(contactNumberColumnIndex));    
                cursAccountTypes.moveToNext();
            }  
        cursAccountTypes.close();
        return listAccountTypes;
    }

    /**
     * Checks whether the contact belongs to at least one editable account type
     * (Google, PCSC or SIM).
     */
    public boolean isContactEdit(long contactId)
    {
    	List<String> list = new ArrayList<String>();
    	list = getListAccountTypesForContact(contactId);
    	boolean isEdit = false;
    	String type = null;
    	String subType = null;
    	String strGoogle = mCont.getResources().getString(R.string.account_type_google);
    	String strPcsc = mCont.getResources().getString(R.string.account_type_pcsc);
    	String strSim = mCont.getResources().getString(R.string.account_type_sim);
    	
    	// getListAccountTypesForContact always returns a list, so this branch is always taken.
    	if( list != null ) {
	    	isEdit = false;
	    	// Stops at the first editable type; an empty list leaves isEdit false.
	    	for( Iterator<String> iter= list.iterator(); iter.hasNext();)
	    	{
	    		type = iter.next();
	    		// A Google account type must match the resource string exactly.
	    		if( type.equals(strGoogle) ) {
	    			isEdit = true;
	    			break;
	    		}
	    		// Other types are compared by the part after the last dot, so a type a.b.c is
	    		// compared as c. With no dot, lastIndexOf gives -1 and the whole string is
	    		// compared.
	    		int index = type.lastIndexOf(".");
	    		subType = type.substring(index+1, type.length());
	    		if( subType.equals(strPcsc) ) {
	    			isEdit = true;
	    			break;
	    		}
	    		else if( subType.equals(strSim) ) {
	    			isEdit = true;
	    			break;
	    		}
	    	}
    	}
    	return isEdit;
    }
    
    /**
     * Returns phone rows with id, number and type. isPhoneId true matches one phone row by its
     * data _ID, false matches every phone of the contact with that CONTACT_ID. The id is bound as
     * a selection argument, and the caller closes the cursor.
     */
    public Cursor getContactPhoneNumbersAndTypes(long id, boolean isPhoneId)
    {
        String[] projection = {Phone._ID, Phone.NUMBER, Phone.TYPE};
        String cont = String.valueOf(id);
        String[] selectionArgs = {cont};
        String selection;
        if( isPhoneId )//use _id
        	selection = Data._ID + "=?";
        else//use contact_id
          selection = Phone.CONTACT_ID + "=?";
        
        String sortOrder = null;
        
        Cursor cursContact = mResolver.query(Phone.CONTENT_URI, projection, selection, selectionArgs, sortOrder);
    	return cursContact;
    }
    
    /**
     * Returns every e-mail row of the contact with address and type; the caller closes the cursor.
     */
    public Cursor getContactMailsAndTypes(long contactId)
    {
        Uri uri = Email.CONTENT_URI;
        String[] projection = {Email._ID, Email.ADDRESS, Email.TYPE, ContactsContract.RawContacts.CONTACT_ID};
        
        String selection = ContactsContract.RawContacts.CONTACT_ID+" = "+contactId;
        String[] selectionArgs = null;
                
        String sortOrder = null;
        return mResolver.query(uri, projection, selection, selectionArgs, sortOrder);
    }
    
    /**
     * Finds contacts with a phone number whose sort-column name contains srchName anywhere. The
     * pattern is bound as an argument, SQLite LIKE ignores case for ASCII letters, and a percent
     * or underscore in srchName acts as a wildcard. The null projection returns all contact
     * columns.
     */
    public Cursor getFilteredContacts(String srchName)
    {
    	String sel = Contacts.HAS_PHONE_NUMBER+" = 1 AND "+mTypeSortingContact+" like ?";
    	String[] selArgs = {"%"+srchName+"%"};
    	// Sorting by UPPER of the name gives a case-insensitive order instead of the COLLATE
    	// LOCALIZED order used elsewhere.
    	String order = "UPPER("+mTypeSortingContact+") ASC";
    	Cursor phone = mResolver.query(
    			ContactsContract.Contacts.CONTENT_URI, 
    			null, sel, 
    			selArgs, order);
    	return phone;
    }
    
    /**
     * Same query as getAllContacts, limited to starred contacts and without the lookup key column.
     */
    public Cursor getAllFavoriteContacts()
    {
        Uri uri = ContactsContract.Contacts.CONTENT_URI;
        String[] projection = {Contacts._ID, 
                ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.DISPLAY_NAME_ALTERNATIVE};
        
        String selection = "has_phone_number = '1' AND starred <>0";
        String[] selectionArgs = null;
                
        String sortOrder = mTypeSortingContact+" COLLATE LOCALIZED ASC";
                
        return mResolver.query(uri, projection, selection, selectionArgs, sortOrder);
    }
    
    /**
     * Returns the lookup key of the contact with that _id, or null when no contact matches.
     */
    public String getLookUpKeyFromId(long id)
    {
        Uri uri = ContactsContract.Contacts.CONTENT_URI;
        String[] projection = {Contacts._ID, Contacts.LOOKUP_KEY};
        String selection = Contacts._ID+" = "+id;
        String[] selectionArgs = null;
                
        String sortOrder = null;
        
        Cursor cursLookUpKey = mResolver.query(uri, projection, selection, selectionArgs, sortOrder);
        String LookUpKey = null;
        if (cursLookUpKey.moveToFirst()) 
        {
            int contactNumberColumnIndex = cursLookUpKey.getColumnIndex(Contacts.LOOKUP_KEY);
            LookUpKey = cursLookUpKey.getString(contactNumberColumnIndex);            
        }
        cursLookUpKey.close();
        return LookUpKey;
    }
    
    /**
     * Returns every phone row with number, type and lookup key in provider order; the caller
     * closes it.
     */
    public Cursor getAllPhoneNumbersCursor()
    {
        Uri uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
        String[] projection = {ContactsContract.CommonDataKinds.Phone._ID, ContactsContract.CommonDataKinds.Phone.NUMBER,
                ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY};
        
        String selection = null;
        String[] selectionArgs = null;
                
        String sortOrder = null;
        
        Cursor cursPhoneNumber = mResolver.query(uri, projection, selection, selectionArgs, sortOrder);
        return cursPhoneNumber;
    }
    
    /**
     * Collects every non-null phone number in the provider in row order; getPhoneIdFromNumber
     * scans this list for its fallback match.
     */
    public List<String> getAllPhoneNumbers()
    {
        Uri uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
        String[] projection = {ContactsContract.CommonDataKinds.Phone._ID, ContactsContract.CommonDataKinds.Phone.NUMBER};
        
        String selection = null;
        String[] selectionArgs = null;
                
        String sortOrder = null;
        
        Cursor cursPhoneNumber = mResolver.query(uri, projection, selection, selectionArgs, sortOrder);
        List<String> listPhoneNumbers = new ArrayList<String>();
        String phoneNumber;
        if (cursPhoneNumber.moveToFirst()) {
        	while (cursPhoneNumber.isAfterLast() == false) 
        	{            
        		int contactNumberColumnIndex = cursPhoneNumber.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
	            phoneNumber = cursPhoneNumber.getString(contactNumberColumnIndex);
	            if( phoneNumber != null )
	                listPhoneNumbers.add(phoneNumber);            
	            cursPhoneNumber.moveToNext();
        	}               
        }
        cursPhoneNumber.close();
        return listPhoneNumbers;
    }
    
	/**
	 * Takes a contact's lookup key and a number in the form TelephoneNumber.uniformNoPlus
	 * produces, and returns that contact's stored number in its stored formatting. When nothing
	 * matches, the input number comes back unchanged.
	 */
	public String getRealPhoneNumberFromBeamPhone(String LookUpKey, String phoneNumber) 
	{
        Uri uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
        String[] projection = {ContactsContract.CommonDataKinds.Phone._ID, 
        		ContactsContract.CommonDataKinds.Phone.NUMBER, 
        		ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY};
        
        // LIKE without wildcards compares the whole key, so only phone rows of that contact are
        // read.
        String selection = ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY+" like ?";
        String[] selectionArgs = {String.valueOf(LookUpKey)};
                
        String sortOrder = null;
        
        Cursor cursPhoneNumber = mResolver.query(uri, projection, selection, selectionArgs, sortOrder);
        List<String> listPhoneNumbers = new ArrayList<String>();
        String phone = null;
        String phoneNumber2;
        if (cursPhoneNumber.moveToFirst()) {
        	while (cursPhoneNumber.isAfterLast() == false) 
        	{            
        		int contactNumberColumnIndex = cursPhoneNumber.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
	            phoneNumber2 = cursPhoneNumber.getString(contactNumberColumnIndex);
	            if( phoneNumber2 != null )
	                listPhoneNumbers.add(phoneNumber2);            
	            cursPhoneNumber.moveToNext();
        	}               
        }
        // There is no break, so when several stored numbers normalize to the same value, the last
        // one in cursor order is returned.
        for(int i=0; i<listPhoneNumbers.size(); i++) {
        	if( TelephoneNumber.uniformNoPlus(listPhoneNumbers.get(i)).equals(phoneNumber) ) {
        		phone = listPhoneNumbers.get(i);
        	}
        }
        cursPhoneNumber.close();
        // Falling back to the input means the result is null only when phoneNumber itself is null.
        if( phone == null )
        	phone = phoneNumber;
		return phone;
	}

	public Cursor getAllMails()
    {
        Uri uri = ContactsContract.CommonDataKinds.Email.CONTENT_URI;
        String[] projection = {ContactsContract.CommonDataKinds.Email._ID, 
                ContactsContract.CommonDataKinds.Email.DATA, 
                ContactsContract.CommonDataKinds.Email.TYPE, ContactsContract.CommonDataKinds.Email.LOOKUP_KEY};
        
        String selection = null;
        String[] selectionArgs = null;
                
        String sortOrder = null;
        
        Cursor cursPhoneNumber = mResolver.query(uri, projection, selection, selectionArgs, sortOrder);
        return cursPhoneNumber;
    }
    
    /**
     * Returns the number of the phone row with that _ID, or null when the row no longer exists;
     * resetFavoriteContactsInSP uses the null to detect a deleted favorite.
     */
    public String getNumberFromPhoneId(long id)
    {
        Uri uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
        String[] projection = {ContactsContract.CommonDataKinds.Phone._ID, ContactsContract.CommonDataKinds.Phone.NUMBER};
        
        String selection = ContactsContract.CommonDataKinds.Phone._ID+" = "+id;
        String[] selectionArgs = null;
                
        String sortOrder = null;
        
        Cursor cursPhoneNumber = mResolver.query(uri, projection, selection, selectionArgs, sortOrder);
        String phoneNumber = null;
        if (cursPhoneNumber.moveToFirst()) 
        {
            int contactNumberColumnIndex = cursPhoneNumber.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
            phoneNumber = cursPhoneNumber.getString(contactNumberColumnIndex);
        }
        cursPhoneNumber.close();
        return phoneNumber;
    }
    
	/**
	 * Find Display name by phone number
	 * @param phoneNumber
	 * @return
	 */
    public String getDisplayNameFromPhoneNumber(String phoneNumber)
    {
        Uri uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
        String[] projection = {ContactsContract.CommonDataKinds.Phone._ID, ContactsContract.CommonDataKinds.Phone.NUMBER,
        		ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME};
        
        // LIKE with no wildcard needs the number exactly as stored, apart from ASCII case. A
        // number stored with other spacing or formatting is not found and the method returns null;
        // otherwise the first matching row's name is returned.
        String selection = ContactsContract.CommonDataKinds.Phone.NUMBER+" like ?";
        String[] selectionArgs = {String.valueOf(phoneNumber)};
                
        String sortOrder = null;
        
        Cursor cursPhoneNumber = mResolver.query(uri, projection, selection, selectionArgs, sortOrder);
        // phNumber holds the display name read below, not a number.
        String phNumber = null;
        if (cursPhoneNumber.moveToFirst()) 
        {
            int contactNumberColumnIndex = cursPhoneNumber.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
            phNumber = cursPhoneNumber.getString(contactNumberColumnIndex);
        }
        cursPhoneNumber.close();
        return phNumber;
    }
    
    /**
     * Returns the display name from the first phone row of the contact with that lookup key, so a
     * contact without phone rows gives null.
     */
    public String getDisplayNameFromLookUpKey(String lookUpKey)
    {
        Uri uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
        String[] projection = {ContactsContract.CommonDataKinds.Phone._ID, ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY,
        		ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME};
        
        String selection = ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY+" like ?";
        String[] selectionArgs = {String.valueOf(lookUpKey)};
                
        String sortOrder = null;
        
        Cursor cursPhoneNumber = mResolver.query(uri, projection, selection, selectionArgs, sortOrder);
        String phNumber = null;
        if (cursPhoneNumber.moveToFirst()) 
        {
            int contactNumberColumnIndex = cursPhoneNumber.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
            phNumber = cursPhoneNumber.getString(contactNumberColumnIndex);
        }
        cursPhoneNumber.close();
        return phNumber;
    }
    
    /**
     * Finds a phone row _ID in two steps. First it looks for an exact match on the stored NUMBER.
     * If nothing matches, the first stored number whose TelephoneNumber.uniform form equals
     * phoneNumber is queried again exactly. Returns -1 when both steps fail.
     */
    public long getPhoneIdFromNumber(String phoneNumber)
    {
        Uri uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
        String[] projection = {ContactsContract.CommonDataKinds.Phone._ID, ContactsContract.CommonDataKinds.Phone.NUMBER};
        
        String selection = ContactsContract.CommonDataKinds.Phone.NUMBER+" like ?";
        String[] selectionArgs = {String.valueOf(phoneNumber)};
                
        String sortOrder = null;
        
        Cursor cursPhoneNumber = mResolver.query(uri, projection, selection, selectionArgs, sortOrder);
        long id = -1;
        if (cursPhoneNumber.moveToFirst()) 
        {
            int contactNumberColumnIndex = cursPhoneNumber.getColumnIndex(ContactsContract.CommonDataKinds.Phone._ID);
            id = cursPhoneNumber.getLong(contactNumberColumnIndex);
        }
        cursPhoneNumber.close();
        //phoneNumber not found in contact list, try to find it using number format
        if( id == -1 ) {
            // The fallback reads every phone number in the provider, so its cost grows with the
            // whole address book.
            String newNumber = null;
            List<String> list = getAllPhoneNumbers();
            for(int i=0; i<list.size(); i++) {
                String num = list.get(i);
                String uniformPN = TelephoneNumber.uniform(num);
                // phoneNumber is compared as given, so the fallback only matches when the caller
                // already passes it in uniform form.
                if( uniformPN.equals(phoneNumber) ) {
                    newNumber = num;
                    break;
                }
            }
            if( newNumber != null ) {
                selection = ContactsContract.CommonDataKinds.Phone.NUMBER+" like ?";
                selectionArgs = new String[] {newNumber};
                cursPhoneNumber = mResolver.query(uri, projection, selection, selectionArgs, sortOrder);
                if (cursPhoneNumber.moveToFirst()) 
                {
                    int contactNumberColumnIndex = cursPhoneNumber.getColumnIndex(ContactsContract.CommonDataKinds.Phone._ID);
                    id = cursPhoneNumber.getLong(contactNumberColumnIndex);
                }
                cursPhoneNumber.close();
            }
        }
        return id;
    }
    
    /**
     * Returns the lookup key of the first phone row whose stored number equals phoneNumber under
     * LIKE, or null.
     */
    public String getContactLookUpKeyFromPhoneNumber(String phoneNumber)
    {
        Uri uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
        String[] projection = {ContactsContract.CommonDataKinds.Phone._ID, ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY,
        		ContactsContract.CommonDataKinds.Phone.NUMBER};
        
        String selection = ContactsContract.CommonDataKinds.Phone.NUMBER+" like ?";
        String[] selectionArgs = {String.valueOf(phoneNumber)};
                
        String sortOrder = null;
        
        Cursor cursPhoneNumber = mResolver.query(uri, projection, selection, selectionArgs, sortOrder);
        String lookUp = null;
        if (cursPhoneNumber.moveToFirst()) 
        {
            int contactNumberColumnIndex = cursPhoneNumber.getColumnIndex(ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY);
            lookUp = cursPhoneNumber.getString(contactNumberColumnIndex);
        }
        cursPhoneNumber.close();
        return lookUp;
    }
    
    /**
     * Maps a phone row _ID to its contact's lookup key, or null when the row is gone.
     */
    public String getLookUpKeyIdFromPhoneId(long id)
    {
        Uri uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
        String[] projection = {ContactsContract.CommonDataKinds.Phone._ID, 
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID, ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY};
        
        String selection = ContactsContract.CommonDataKinds.Phone._ID +" = "+id;
        String[] selectionArgs = null;
                
        String sortOrder = null;
        
        Cursor cursPhoneNumber = mResolver.query(uri, projection, selection, selectionArgs, sortOrder);
        String LookUpKey = null;
        if (cursPhoneNumber.moveToFirst()) 
        {
            int contactContactIdColumnIndex = cursPhoneNumber.getColumnIndex(ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY);
            LookUpKey = cursPhoneNumber.getString(contactContactIdColumnIndex);
        }
        cursPhoneNumber.close();
        return LookUpKey;
    }
    
    /**
     * Resolves a lookup key to a single phone row. It returns 0 when the contact has no phone
     * rows, -1 when it has more than one, and otherwise that row's _ID. Callers treat only
     * positive results as usable.
     */
    public long getUniquePhoneIdFromLookUpKeyId(String id)
    {
        Uri uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
        String[] projection = {ContactsContract.CommonDataKinds.Phone._ID, 
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID, ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY};
        
        String selection = ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY +" like ?";
        String[] selectionArgs = {String.valueOf(id)};
                
        String sortOrder = null;
        
        Cursor cursPhoneNumber = mResolver.query(uri, projection, selection, selectionArgs, sortOrder);
        long phoneId = 0;
        if (cursPhoneNumber.getCount() > 1)
            phoneId = -1;
        else
        {
            if (cursPhoneNumber.moveToFirst()) 
            {
                int contactPhoneIdColumnIndex = cursPhoneNumber.getColumnIndex(ContactsContract.CommonDataKinds.Phone._ID);
                phoneId = cursPhoneNumber.getLong(contactPhoneIdColumnIndex);
            }
            cursPhoneNumber.close();
        }
        return phoneId;
    }
    
    /**
     * Returns the address of the e-mail row with that _ID, or null.
     */
    public String getMailFromMailId(long id)
    {
        Uri uri = Email.CONTENT_URI;
        String[] projection = {Email._ID, Email.ADDRESS};
        
        String selection = Email._ID+" = "+id;
        String[] selectionArgs = null;
                
        String sortOrder = null;
        
        Cursor cursMail = mResolver.query(uri, projection, selection, selectionArgs, sortOrder);
        String Mail = null;
        if (cursMail.moveToFirst()) 
        {
            int contactNumberColumnIndex = cursMail.getColumnIndex(Email.ADDRESS);
            Mail = cursMail.getString(contactNumberColumnIndex);
        }
        cursMail.close();
        return Mail;
    }
    
    /**
     * Resolves a lookup key through the lookup URI, which the provider can match even after the
     * contact's _ID changes. The cursor holds only _ID, and the caller closes it.
     */
    public Cursor getContactFromLookUpKey(String LookUpKey)
    {
        Uri uri = Uri.withAppendedPath(Contacts.CONTENT_LOOKUP_URI, LookUpKey);
        String[] projection = {Contacts._ID};
        
        String selection = null;
        String[] selectionArgs = null;
                
        String sortOrder = null;
        
        Cursor cursContact = mResolver.query(uri, projection, selection, selectionArgs, sortOrder);
        return cursContact;
    }
    
    /**
     * Returns the DISPLAY_NAME of the contact with that _id regardless of the chosen sort column;
     * null when no contact matches.
     */
    public String getContactNameFromId(long id)
    {
        Uri uri = Contacts.CONTENT_URI;
        String[] projection = {Contacts._ID, Contacts.DISPLAY_NAME};
        
        String selection = Contacts._ID+" = "+id;
        String[] selectionArgs = null;
                
        String sortOrder = null;
        
        Cursor cursContact = mResolver.query(uri, projection, selection, selectionArgs, sortOrder);
        String value = null;
        if (cursContact.moveToFirst()) 
        {
            int NameIndex = cursContact.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
            value = cursContact.getString(NameIndex);
        }
        cursContact.close();
        
        return value;
    }
    
    /**
     * Returns the phone rows whose _ID appears in listPhoneId, sorted by mTypeSortingPhone. The
     * ids are written into the selection as an OR chain of LIKE terms rather than bound as
     * arguments.
     */
    public Cursor getFavoriteContactNumber(List<Long> listPhoneId)
    {
        Uri uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
        String[] projection = {ContactsContract.Data._ID, 
                ContactsContract.Data.CONTACT_ID, ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY,
                ContactsContract.Data.DISPLAY_NAME, 
                ContactsContract.CommonDataKinds.Phone.NUMBER, 
                ContactsContract.CommonDataKinds.Phone.TYPE};
        
        String selection = "";
        // An empty list still gets one fixed condition, so the selection string is never empty.
        if(listPhoneId.size() == 0)
            selection += Data._ID+" like '-10'";
        else
        {
            for(int i = 0; i<listPhoneId.size(); i++)
            {
                selection+= Data._ID+" like '"+
                        String.valueOf(listPhoneId.get(i))+"' OR ";
            }
            // Cutting the last three characters removes the trailing OR and leaves a space: for
            // ids 5 and 7 the selection becomes _id like '5' OR _id like '7' followed by a space.
            if(selection.length()>0)
                selection = selection.substring(0, selection.length()-3);
        }
        String[] selectionArgs = null;                
        String sortOrder = mTypeSortingPhone+" COLLATE LOCALIZED ASC";
        
        Cursor cursContact = mResolver.query(uri, projection, selection, selectionArgs, sortOrder);
        
        return cursContact;
    }
    
    /**
     * Single-id form of getFavoriteContactNumber with the same projection and order.
     */
    public Cursor getOneFavoriteContactNumber(Long phoneId)
    {
        Uri uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
        String[] projection = {ContactsContract.Data._ID, 
                ContactsContract.Data.CONTACT_ID, ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY,
                ContactsContract.Data.DISPLAY_NAME, 
                ContactsContract.CommonDataKinds.Phone.NUMBER, 
                ContactsContract.CommonDataKinds.Phone.TYPE};
        
        String selection = "" ;
        selection += Data._ID+" like '"+ String.valueOf(phoneId)+"'";
            
        String[] selectionArgs = null;                
        String sortOrder = mTypeSortingPhone+" COLLATE LOCALIZED ASC";
        
        Cursor cursContact = mResolver.query(uri, projection, selection, selectionArgs, sortOrder);
        
        return cursContact;
    }
    
    /**
     * Adds a phone number to the contact by inserting a Data row attached to one of its raw
     * contacts. The raw contact comes from the first Data row the query returns, so when there are
     * several raw contacts the choice follows provider order.
     */
    public void addPhoneNumberToContact(long contactId, String number, int numberType)
    {
        Uri uri = ContactsContract.Data.CONTENT_URI;
        String[] projection = {ContactsContract.Data._ID, Data.RAW_CONTACT_ID, ContactsContract.Data.CONTACT_ID};
        
        String selection = ContactsContract.Data.CONTACT_ID+" = "+contactId;
        String[] selectionArgs = null;
                
        String sortOrder = null;
        
        Cursor cursContact = mResolver.query(uri, projection, selection, selectionArgs, sortOrder);
        // The contact must have at least one Data row; otherwise moveToFirst fails and reading the
        // cursor throws.
        cursContact.moveToFirst();
        
        int NameIndex = cursContact.getColumnIndex(Data.RAW_CONTACT_ID);
        long rawId = cursContact.getLong(NameIndex);
        
        // Creates a new array of CPO objects
         ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();        
        
         // Setting MIMETYPE to the phone item type makes the provider treat the row as a phone
         // number with the given NUMBER and TYPE.
         ops.add(ContentProviderOperation.newInsert(
                 ContactsContract.Data.CONTENT_URI )
                     .withValue(Phone.RAW_CONTACT_ID, rawId)                     
                     .withValue(Data.MIMETYPE,Phone.CONTENT_ITEM_TYPE)
                     .withValue(Phone.NUMBER, number)                              
                     .withValue(Phone.TYPE, numberType)
                     .build());
         // Batch failures are only printed, so the caller gets no signal that the number was not
         // added.
         try {
             getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
         }
         catch (RemoteException e) {
             e.printStackTrace();
         } catch (OperationApplicationException e) {
             e.printStackTrace();
         }
    }
    
    /**
     * Loader form of getFavoriteContactNumber; its projection has the alternative name in place of
     * the TYPE column.
     */
    public CursorLoader getFavoriteContactNumberLoader(List<Long> listPhoneId)
    {
        Uri uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
        String[] projection = {ContactsContract.Data._ID, 
                ContactsContract.Data.CONTACT_ID, ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY,
                ContactsContract.Data.DISPLAY_NAME, ContactsContract.Data.DISPLAY_NAME_ALTERNATIVE, 
                ContactsContract.CommonDataKinds.Phone.NUMBER};
        
        String selection = "";
        if(listPhoneId.size() == 0)
            selection+= Data._ID+" like '-10'";
        else
        {
            for(int i = 0; i<listPhoneId.size(); i++)
            {
                selection += Data._ID+" like '"+
                            String.valueOf(listPhoneId.get(i))+"' OR ";
            }
            if(selection.length()>0)
                selection = selection.substring(0, selection.length()-3);
        }
        
        String[] selectionArgs = null;              
        String sortOrder = mTypeSortingPhone+" COLLATE LOCALIZED ASC";
        
        CursorLoader cl = new CursorLoader(mCont, uri, projection, selection, selectionArgs, sortOrder);
        return cl;
    }
    
    /**
     * Returns Data rows whose MIMETYPE contains the YouMagic profile type, with CONTACT_ID, DATA1,
     * DATA2 and MIMETYPE in that order. getYouMagicContactsQuestion reads the columns by these
     * positions.
     */
    public Cursor getYouMagicContactsCursor()
    {
        Uri uri = ContactsContract.Data.CONTENT_URI;
        String[] projection = {Data.CONTACT_ID,
                Data.DATA1,
                Data.DATA2,
                Data.MIMETYPE};
        
        String selection = Data.MIMETYPE + " like '%vnd.android.cursor.item/vnd.youmagic.profile%'";
        String[] selectionArgs = null;
        String sortOrder = null;
        
        Cursor cursContact = mResolver.query(uri, projection, selection, selectionArgs, sortOrder);
        return cursContact;
    }
    
    /**
     * Loader form of getYouMagicContactsCursor with the same projection and selection.
     */
    @SuppressLint("NewApi")
    public CursorLoader getYouMagicContactsCursorLoader()
    {
        Uri uri = ContactsContract.Data.CONTENT_URI;
        String[] projection = {Data.CONTACT_ID,
                Data.DATA1,
                Data.DATA2,
                Data.MIMETYPE};
        
        String selection = Data.MIMETYPE + " like '%vnd.android.cursor.item/vnd.youmagic.profile%'";
        String[] selectionArgs = null;
        String sortOrder = null;
        
        CursorLoader cl = new CursorLoader(mCont, uri, projection, selection, selectionArgs, sortOrder);
        return cl;
    }
    
    /**
     * Returns a cursor over the YouMagic profile rows of real YouMagic contacts
     * @return
     */
    private Cursor getYouMagicContactsOnlyCursor()
    {
        Uri uri = ContactsContract.Data.CONTENT_URI;
        String[] projection = {Data.CONTACT_ID,
                Data.DATA1,
                Data.DATA2,
                Data.MIMETYPE};
        
        // Adds the condition that data2 equals YouMagicAccount.YOUMAGIC_REAL; the column order
        // matches getYouMagicContactsCursor.
        String selection = Data.MIMETYPE + " like '%vnd.android.cursor.item/vnd.youmagic.profile%' AND data2 = "+YouMagicAccount.YOUMAGIC_REAL;
        String[] selectionArgs = null;
        String sortOrder = null;
        
        Cursor cursContact = mResolver.query(uri, projection, selection, selectionArgs, sortOrder);
        return cursContact;
    }
    
    /**
     * Returns contacts that have a phone number and a profile row from
     * getYouMagicContactsOnlyCursor, sorted like getAllContacts. It first collects contact ids
     * from the profile rows and then queries Contacts for those ids.
     */
    public Cursor getAllYouMagicContacts()
    {
        Uri uri = ContactsContract.Contacts.CONTENT_URI;
        String[] projection = {Contacts._ID, Contacts.LOOKUP_KEY, 
                ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.DISPLAY_NAME_ALTERNATIVE};
        
        Cursor magicCursor = getYouMagicContactsOnlyCursor();
        List<Integer> idContactList = new ArrayList<Integer>();
        idContactList.clear();
        int rawId = 0;
        if (magicCursor.moveToFirst()) 
        {
            while (magicCursor.isAfterLast() == false) 
            {            
                // Column 0 is Data.CONTACT_ID in the profile projection, so rawId holds a contact
                // id.
                rawId = magicCursor.getInt(0);
                idContactList.add(rawId); //add only id of contact which has youmagic profile
                magicCursor.moveToNext();
            }            
        }
        magicCursor.close();
        
        String selection = "has_phone_number = '1' AND (";
        // With no profile rows the whole selection is replaced, which drops the has_phone_number
        // condition and the opening parenthesis that would otherwise stay unclosed.
        if(idContactList.size() > 0)
        {
            for(int i=0; i<idContactList.size(); i++)
                selection+=Contacts._ID+" like '"+String.valueOf(idContactList.get(i))+"' OR ";
            // For ids 3 and 9 the trimmed text plus the closing parenthesis gives has_phone_number
            // = '1' AND (_id like '3' OR _id like '9' ).
            selection = selection.substring(0, selection.length()-3);
            selection+=")";
        }
        else
            selection = Contacts._ID+" like '-1'";
            
        String[] selectionArgs = null;
                
        String sortOrder = mTypeSortingContact+" COLLATE LOCALIZED ASC";
                
        return mResolver.query(uri, projection, selection, selectionArgs, sortOrder);
    }
    
    /**
     * Collects the _id column of getAllYouMagicContacts in its sort order; Data._ID and
     * Contacts._ID name the same _id column.
     */
    public List<Long> getAllYouMagicIdOfContacts() {
    	List<Long> list = new ArrayList<Long>();
    	Cursor cursor = getAllYouMagicContacts();
    	if(cursor.moveToFirst()) {
    		while(cursor.isAfterLast() == false) {
    			long id = cursor.getLong(cursor.getColumnIndex(ContactsContract.Data._ID));
    			list.add(id);
    			cursor.moveToNext();
    		}
    	}
    	cursor.close();
    	return list;
    }
    
    /**
     * Loader form of getAllYouMagicContacts.
     */
    public CursorLoader getAllYouMagicContactsLoader()
    {
        Uri uri = ContactsContract.Contacts.CONTENT_URI;
        String[] projection = {Contacts._ID, Contacts.LOOKUP_KEY, 
                ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.DISPLAY_NAME_ALTERNATIVE};
        
        // The profile rows are still read synchronously here, on the calling thread; only the
        // Contacts query is left to the loader.
        Cursor magicCursor = getYouMagicContactsOnlyCursor();
        List<Integer> idContactList = new ArrayList<Integer>();
        idContactList.clear();
        int rawId = 0;
        if (magicCursor.moveToFirst()) 
        {
            while (magicCursor.isAfterLast() == false) 
            {            
                rawId = magicCursor.getInt(0);
                idContactList.add(rawId); //add only id of contact which has youmagic profile
                magicCursor.moveToNext();
            }            
        }
        
        magicCursor.close();
        String selection = "has_phone_number = '1' AND (";
        if(idContactList.size() > 0)
        {
            for(int i=0; i<idContactList.size(); i++)
                selection+=Contacts._ID+" like '"+String.valueOf(idContactList.get(i))+"' OR ";
            selection = selection.substring(0, selection.length()-3);
            selection+=")";
        }
        else
            selection = Contacts._ID+" like '-1'";
            
        String[] selectionArgs = null;
                
        String sortOrder = mTypeSortingContact+" COLLATE LOCALIZED ASC";
                
        CursorLoader cl = new CursorLoader(mCont, uri, projection, selection, selectionArgs, sortOrder);
        return cl;
    }
    
	/**
	 * Returns contact ids from getYouMagicContactsOnlyCursor whose MIMETYPE equals the profile
	 * type exactly and whose DATA2 reads as the string 2. A contact with several such rows is
	 * added once per row.
	 */
	public List<Long> getYouMagicContactsReal() {
		Cursor cursContact = getYouMagicContactsOnlyCursor();
    	int indexContactId = 0;
    	// Positions follow the projection: 0 is CONTACT_ID, 2 is DATA2 and 3 is MIMETYPE.
    	int indexType = 2;
    	int indexMime = 3;
    	long rawId = 0;
    	List<Long> idContactList = new ArrayList<Long>();
        idContactList.clear();
            
        if (cursContact.moveToFirst()) 
        {
            while (cursContact.isAfterLast() == false) 
            {            
            	rawId = cursContact.getLong(indexContactId);
            	// The exact equals is stricter than the query's LIKE, which also accepts MIMETYPE
            	// values that merely contain the profile type.
            	if( (cursContact.getString(indexMime)).equals("vnd.android.cursor.item/vnd.youmagic.profile") &&
            		(cursContact.getString(indexType)).equals("2") ) {
           			idContactList.add(rawId);
            	}
            	cursContact.moveToNext();            	
            }
        }
        cursContact.close();
		return idContactList;
	}

	/**
	 * Returns contact ids of profile rows whose DATA2 reads 1; ids repeat when a contact has
	 * several such rows.
	 */
	public List<Long> getYouMagicContactsQuestion() {
		Cursor cursContact = getYouMagicContactsCursor();
    	int indexContactId = 0;
    	int indexType = 2;
    	int indexMime = 3;
    	long rawId = 0;
    	List<Long> idContactList = new ArrayList<Long>();
        idContactList.clear();
            
        if (cursContact.moveToFirst()) 
        {
            while (cursContact.isAfterLast() == false) 
            {            
            	rawId = cursContact.getLong(indexContactId);
            	// Like getYouMagicContactsReal, but here DATA2 must read as "1". The rows come
            	// from all profile rows returned by getYouMagicContactsCursor.
            	if( (cursContact.getString(indexMime)).equals("vnd.android.cursor.item/vnd.youmagic.profile") &&
               		(cursContact.getString(indexType)).equals("1") ) {
           			idContactList.add(rawId);
            	}
            	cursContact.moveToNext();            	
            }
        }
        cursContact.close();
		return idContactList;
	}

    /**
     * Repairs the stored favorites. For each position from 1 to the stored count, a phone id that
     * no longer resolves to a number is replaced with the contact's single phone row, found
     * through the stored lookup key. The entry is removed when that contact has no phone rows or
     * more than one.
     */
    public void resetFavoriteContactsInSP()
    {
        // getCount is read again on each pass, so removals inside the loop change the bound while
        // positions keep advancing.
        for(int i=0; i<FavoriteContactNumberClass.getCount(mCont); i++)
        {
            long PhoneId = FavoriteContactNumberClass.getPhoneId(mCont, i+1);
            String number = getNumberFromPhoneId(PhoneId);
            if(number==null)
            {
                String lookUpKeyId = FavoriteContactNumberClass.getLookUpKeyId(mCont, i+1);
                long newPhoneId = getUniquePhoneIdFromLookUpKeyId(lookUpKeyId);
                // Only a positive id means exactly one phone row was found; both 0 and -1 lead to
                // removal.
                if(newPhoneId > 0)
                {
                    // The old entry is removed by the order id FavoriteContactNumberClass maps
                    // from the phone id, then the new id is added.
                    FavoriteContactNumberClass.removeNumber(mCont, 
                            FavoriteContactNumberClass.getOrderIdFromPhoneId(mCont, PhoneId));
                    FavoriteContactNumberClass.addNumber(mCont, newPhoneId);
                }
                else
                    FavoriteContactNumberClass.removeNumber(mCont, 
                            FavoriteContactNumberClass.getOrderIdFromPhoneId(mCont, PhoneId));
            }
        }
    }
    
    /**
     * Reads the stored phone ids in position order 1 to count; the list holds phone ids.
     */
    private List<Long> getSPListForFavoriteContacts()
    {
        List<Long> lookUpKeyList = new ArrayList<Long>();
        for(int i=0; i<FavoriteContactNumberClass.getCount(mCont); i++)
        {
            long PhoneId = FavoriteContactNumberClass.getPhoneId(mCont, i+1);
            lookUpKeyList.add(PhoneId);
        }
        return lookUpKeyList;
    }
    
    /**
     * Current favorite phone rows, built from the stored ids; the caller closes the cursor.
     */
    public Cursor getFavoriteContactsFromSP()
    {
        Cursor mCursor = getFavoriteContactNumber(getSPListForFavoriteContacts());
        return mCursor;
    }

    /**
     * Loader form of getFavoriteContactsFromSP.
     */
    public CursorLoader getFavoriteContactsFromSPLoader()
    {
        CursorLoader cl = getFavoriteContactNumberLoader(getSPListForFavoriteContacts());
        return cl;
    }
    
    /**
     * Returns lookup keys of Data rows whose NUMBER column contains inputNumber. It returns null
     * when inputNumber, after removing one leading plus, is not a decimal long. For example, +123
     * passes the test and is then searched as %+123% with the plus kept.
     */
    public List<String> getContactLookUpKeyFromNumber(String inputNumber) {
		String number = null;
		try {
			if (inputNumber.startsWith("+"))
				number = inputNumber.substring(1);
			else
				number = inputNumber;

			// Long.valueOf also rejects an empty string, a lone plus and values beyond the long
			// range, and each of these returns null. A null input throws NullPointerException,
			// which this catch does not handle.
			Long.valueOf(number).longValue(); // test if number
		} catch (NumberFormatException e) {
			return null;
		}

		List<String> listId = new ArrayList<String>();
		// A fresh resolver from mCont is used here instead of mResolver; both come from the same
		// Context.
		ContentResolver contentResolver = mCont.getContentResolver();
		Uri uri = ContactsContract.Data.CONTENT_URI;
		String[] projection = new String[] { ContactsContract.Data._ID,
				ContactsContract.Data.DISPLAY_NAME,
				ContactsContract.Data.LOOKUP_KEY };
		// sqlEscapeString wraps the pattern in quotes and doubles any quote inside it. The query
		// has no MIMETYPE condition, so any Data row whose data1 column contains the text is
		// returned.
		String selection = ContactsContract.CommonDataKinds.Phone.NUMBER
				+ " like "
				+ DatabaseUtils.sqlEscapeString("%" + inputNumber + "%");

		String[] selectionArgs = null;
		Cursor cursor = contentResolver.query(uri, projection, selection,
				selectionArgs, null);

		// Each matching row adds its lookup key, so one contact can appear several times.
		if (cursor.moveToFirst()) {
			while (!cursor.isAfterLast()) {
				String lookUpKey = cursor.getString(cursor
						.getColumnIndexOrThrow(ContactsContract.Data.LOOKUP_KEY));
				listId.add(lookUpKey);
				cursor.moveToNext();
			}
		}
		cursor.close();
		return listId;
	}
    
	/**
	 * Uses the PhoneLookup filter URI, which matches the number the way the provider's caller-id
	 * lookup does rather than as plain text. Returns the first match's contact _ID or -1.
	 */
	public long getContactIdFromPhoneNumber(String number) {
		Uri uri = Uri.withAppendedPath(
				ContactsContract.PhoneLookup.CONTENT_FILTER_URI, number);
		String[] projection = new String[] { ContactsContract.PhoneLookup._ID };
		String selection = null;
		String[] selectionArgs = null;
		String sortOrder = null;
		Cursor cur = mResolver.query(uri, projection, selection, selectionArgs,
				sortOrder);
		long id = -1;
		if (cur.moveToFirst())
			id = cur.getLong(cur
					.getColumnIndexOrThrow(ContactsContract.PhoneLookup._ID));
		cur.close();
		return id;
	}

	/**
	 * Looks up the first contact phone matching number through PhoneLookup and returns the label
	 * for its TYPE from mobile_type_array. When nothing matches, it returns the label at index
	 * Phone.TYPE_MOBILE.
	 */
	public String getTypeFromPhoneNumber(String number) {
		// This local array hides the field of the same name and is reloaded from resources on each
		// call.
		String[] mPhoneTypesArray = mCont.getResources().getStringArray(
				R.array.mobile_type_array);
		Uri uri = Uri.withAppendedPath(
				ContactsContract.PhoneLookup.CONTENT_FILTER_URI, number);
		String[] projection = new String[] { ContactsContract.PhoneLookup._ID,
				ContactsContract.PhoneLookup.TYPE };
		String selection = null;
		String[] selectionArgs = null;
		String sortOrder = null;
		Cursor cur = mResolver.query(uri, projection, selection, selectionArgs,
				sortOrder);
		int id = -1;
		if (cur.moveToFirst())
			id = cur.getInt(cur
					.getColumnIndexOrThrow(ContactsContract.PhoneLookup.TYPE));
		cur.close();
		// The type code is used directly as an array index, so the array needs an entry at every
		// code the lookup can return.
		return ((id == -1) ? mPhoneTypesArray[Phone.TYPE_MOBILE]
				: mPhoneTypesArray[id]);
	}

    
    /**
     * Indexes mail_type_array directly; an id outside the array throws, unlike
     * getPhoneStringTypeFromIdType.
     */
    public String getMailStringTypeFromIdType(int id)
    {
        String[] mPhoneTypesArray = mCont.getResources().getStringArray(R.array.mail_type_array);
        return mPhoneTypesArray[id];
    }

	/**
	 * Out-of-range ids, negatives included, give an empty string instead of throwing.
	 */
	public String getPhoneStringTypeFromIdType(int id) {
		return (((id >= 0) && (id < mPhoneTypesArray.length)) ? mPhoneTypesArray[id] : "");
	}

	/**
	 * Deletes the contact addressed by lookup key and returns the number of rows the provider
	 * reports as deleted.
	 */
	public int deleteContact(String lookUpKey) {
		Uri uri = Uri.withAppendedPath(
				ContactsContract.Contacts.CONTENT_LOOKUP_URI, lookUpKey);
		return mResolver.delete(uri, null, null);
	}
    
	/**
	 * Create rounded bitmap
	 * 
	 * @param bitmap
	 * @param roundPx
	 * @return
	 */
	public static Bitmap createRoundedBitmap(Bitmap bitmap, int roundPx) {

		// A null input gives null, and no new bitmap is created.
		if (bitmap == null)
			return null;

		int targetWidth = bitmap.getWidth();
		int targetHeight = bitmap.getHeight();

		final Rect rect = new Rect(0, 0, targetWidth, targetHeight);

		// ARGB_8888 keeps an alpha channel, which the transparent corners need.
		Bitmap targetBitmap = Bitmap.createBitmap(targetWidth, targetHeight,
				Bitmap.Config.ARGB_8888);

		Canvas canvas = new Canvas(targetBitmap);

		// Clearing to fully transparent keeps everything outside the rounded rectangle
		// transparent.
		canvas.drawARGB(0, 0, 0, 0);
		final Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(0xFFFFFFFF);
		canvas.drawRoundRect(new RectF(rect), roundPx, roundPx, paint);
		// SRC_IN keeps the source only where the destination already has alpha. The photo is
		// therefore drawn just inside the opaque white rounded rectangle, with roundPx as both
		// corner radii, and its pixels replace the white.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		// Source and destination rects are the same full size, so the photo is copied without
		// scaling.
		canvas.drawBitmap(bitmap, rect, rect, paint);
		return targetBitmap;
	}

	/**
	 * Normalizes the number with TelephoneNumber.uniform, drops one leading plus and asks the
	 * running core whether it is a YouMagic number. When MTTPhoneManager.getLc returns no core,
	 * the answer is false.
	 */
	public static boolean isYouMagicNumber(String phone) {
		String unum = TelephoneNumber.uniform(phone);
		if (unum.startsWith("+")) {
			unum = unum.substring(1);
		}
		MTTPhoneCore lc = MTTPhoneManager.getLc();
		if (lc != null) {
			return lc.isYouMagic(unum);
		}
		return false;
	}	
	
	/**
	 * Returns a copy of inputText with every case-insensitive occurrence of filtText colored by a
	 * ForegroundColorSpan of the given color. A null or empty filter returns the uncolored copy.
	 */
	public static Spannable changeBackgroungFiltText(CharSequence inputText, String filtText, int color){
		String inputStr = inputText.toString();
		String inputLowerCaseStr = inputStr.toLowerCase();
		String filtLowerCaseStr;
		Spannable str = new SpannableStringBuilder(inputStr);
		
		if( (filtText == null) ||
			(filtText.length() == 0) ) {
			return str;
		}
		
		filtLowerCaseStr = filtText.toLowerCase();
		int indexStart = 0;
		int indexCur;
		int start;
		int end;
		int flag;
		
		// The search restarts one character after each match, so overlapping hits each get a span:
		// filter aa in aaa colors 0 to 2 and 1 to 3.
		while( (indexCur=inputLowerCaseStr.indexOf(filtLowerCaseStr, indexStart)) != -1 ) {
			start = indexCur;
			end = indexCur+filtText.length();
			// EXCLUSIVE_EXCLUSIVE leaves text inserted at either edge of a span uncolored.
			flag = Spannable.SPAN_EXCLUSIVE_EXCLUSIVE;
			str.setSpan(new ForegroundColorSpan(color), start, end, flag);
			indexStart = indexCur+1;
		}
		return str;	
	}
}
