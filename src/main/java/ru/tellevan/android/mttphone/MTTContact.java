/*
 * Looks numbers up in the Android contacts PhoneLookup table and returns a contact's row id,
 * display name, lookup key or photo. Instance methods use the stored context, and for an empty
 * number the name and lookup-key methods return the localized anonymous-call text. The photo
 * helpers chain getId, getPhoto and then BitmapDrawable. getLogin separately pulls the user part
 * out of a "scheme:user@host" style string.
 */
package ru.tellevan.android.mttphone;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.PhoneLookup;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.List;

public class MTTContact {
	Hashtable<String, String> phoneNumbers;
	List<String> idList; 
	Hashtable<String, String> nameList;
	private Context mContext;
	String anonymousCall;
	public MTTContact(Context context) {
		mContext=context;
		// Read once at construction, so the anonymous-call placeholder keeps the locale in effect
		// at that time.
		anonymousCall = context.getString(ru.tellevan.android.mttphone.library.R.string.anonymous_call);
	}
	
	public String getId(String phonenumber) {
		return getId(mContext, phonenumber);
	}
	
	/**
	 * Returns null for a null or empty number or a null cursor. When several rows match, each
	 * iteration overwrites res, so the last row's _ID is returned.
	 */
	public static String getId(Context context, String phonenumber) {
		String res = null;
		if ((phonenumber == null) || (phonenumber.equals(""))) {
			return null;
		}
        ContentResolver localContentResolver = context.getContentResolver();
        Cursor contactLookupCursor = localContentResolver.query(Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phonenumber)),
        		new String[]{PhoneLookup.DISPLAY_NAME, PhoneLookup._ID},
        		null, null, null);
        if (contactLookupCursor == null) {
        	return null;
        }
        try {
                while(contactLookupCursor.moveToNext()){
                	res=contactLookupCursor.getString(contactLookupCursor.getColumnIndexOrThrow(PhoneLookup._ID));
                }
      
        } finally {
                contactLookupCursor.close();
        }
		return res;
	}
	
	/**
	 * An empty number yields the anonymous-call text without a query. A number with no match
	 * yields null, and with several matches the last row's name wins.
	 */
	public String getDisplayName(String phonenumber) {
		String res = null;
		if ((phonenumber == null) || (phonenumber.length() == 0)) {
			res = anonymousCall;	
			return res;
		}
        ContentResolver localContentResolver = mContext.getContentResolver();
        Cursor contactLookupCursor = localContentResolver.query(Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phonenumber)),
        		new String[]{PhoneLookup.DISPLAY_NAME, PhoneLookup._ID},
        		null, null, null);
        try {
                while(contactLookupCursor.moveToNext()){
                	res=contactLookupCursor.getString(contactLookupCursor.getColumnIndexOrThrow(PhoneLookup.DISPLAY_NAME));
                }
            } finally {
                contactLookupCursor.close();
            }
		return res;
	}
	
	/**
	 * Static form with the same last-match rule. It runs the query for whatever number it is
	 * given.
	 */
	public static String getDisplayName(String phonenumber, Context context) {
		String res = null;
        ContentResolver localContentResolver = context.getContentResolver();
        Cursor contactLookupCursor = localContentResolver.query(Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phonenumber)),
        		new String[]{PhoneLookup.DISPLAY_NAME, PhoneLookup._ID},
        		null, null, null);
        try {
                while(contactLookupCursor.moveToNext()){
                	res=contactLookupCursor.getString(contactLookupCursor.getColumnIndexOrThrow(PhoneLookup.DISPLAY_NAME));
                }
            } finally {
                contactLookupCursor.close();
            }
		return res;
	}

	public String getLookupKey(String phonenumber) {
		String res = null;
		if ((phonenumber == null) || (phonenumber.length() == 0)) {
			res = anonymousCall;	
			return res;
		}
        ContentResolver localContentResolver = mContext.getContentResolver();
        Cursor contactLookupCursor = localContentResolver.query(Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phonenumber)),
        		new String[]{PhoneLookup.LOOKUP_KEY, PhoneLookup._ID},
        		null, null, null);
        try {
                while(contactLookupCursor.moveToNext()){
                	res=contactLookupCursor.getString(contactLookupCursor.getColumnIndexOrThrow(PhoneLookup.LOOKUP_KEY));
                }
            } finally {
                contactLookupCursor.close();
            }
		return res;
	}
	
	/**
	 * Same as the instance lookup-key method, except the caller supplies the placeholder for an
	 * empty number.
	 */
	public static String getLookupKey(Context context, String phonenumber, String anonymous_call) {
		String res = null;
		if ((phonenumber == null) || (phonenumber.length() == 0)) {
			res = anonymous_call;
			return res;
		}
        ContentResolver localContentResolver = context.getContentResolver();
        Cursor contactLookupCursor = localContentResolver.query(Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phonenumber)),
        		new String[]{PhoneLookup.LOOKUP_KEY, PhoneLookup._ID},
        null, null, null);
        try {
                while(contactLookupCursor.moveToNext()){
                	res=contactLookupCursor.getString(contactLookupCursor.getColumnIndexOrThrow(PhoneLookup.LOOKUP_KEY));
                }
            } finally {
                contactLookupCursor.close();
            }
		return res;
	}
	
	public Bitmap getPicture(String number){
		return getPicture(mContext,number);
	}
	
	/**
	 * Returns null when the contact has no id or no photo, and otherwise wraps the bitmap.
	 */
	public static Drawable getDrawable(String number,Context context){
		Bitmap userpic=getPicture(context,number);
		if (userpic == null) {
			return null;
		} else {
			return new BitmapDrawable(userpic);
		}
	}
	
	public Drawable getDrawable(String number){
		Bitmap userpic=getPicture(number);
		if (userpic == null) {
			return null;
		} else {
			return new BitmapDrawable(userpic);
		}
	}

	public static Bitmap getPicture(Context context, String number){
		Bitmap bm = null;
		String sid=getId(context,number);
		if (sid != null) {
			// The row id is parsed as an int and then widened, so an id beyond the int range
			// throws NumberFormatException. The long is then boxed for getPhoto.
			long lid=(new Integer(sid)).intValue();
			bm=getPhoto(context, lid);
		}
		return bm;
	}

    public static Bitmap getPhoto(Context context, Long contactId) {
        Uri contactPhotoUri = ContentUris.withAppendedId(Contacts.CONTENT_URI, contactId);
        InputStream photoDataStream = null;
        // From API 14 the three-argument overload is used with preferHighres true, so a
        // high-resolution photo is asked for first.
        if (Build.VERSION.SDK_INT>=14) {
        	 photoDataStream = Contacts.openContactPhotoInputStream(context.getContentResolver(),
                     contactPhotoUri,true);
        } else {
        	 photoDataStream = Contacts.openContactPhotoInputStream(context.getContentResolver(),
                     contactPhotoUri);
        }
        // A contact without a photo gives a null stream, and this returns null.
        if (photoDataStream == null) {
    		return null;
    	}
        Bitmap photo;
        try {
        	// decodeStream itself returns null for data it cannot decode. The stream is closed in
        	// every case, and a failure on close is ignored.
        	photo = BitmapFactory.decodeStream(photoDataStream);
        } finally {
        	try {
        		photoDataStream.close();
        	} catch (IOException e) {
        	}
        }
       return photo;
    }
    
    /**
     * "sip:1234@host" gives "1234", and "sip:1234" gives "1234". "1234@host", a colon at index 0,
     * or an '@' before the colon returns the input unchanged. Null gives "".
     */
    public static String getLogin ( String s) {
    	String ret="";
    	if (s==null) {
    		return ret;
    	}
    	int colon = s.indexOf(":");
    	int at = s.indexOf("@");
    	if ((colon>0) && (at<0) ) {
    		ret = s.substring(colon+1);
    	} else {
    		if( (colon>0) && (at>colon) ) {

    			ret = s.substring(colon+1,at);
    		} else {
    			ret = s;
    		}
    	}
		return ret;
    }
}
