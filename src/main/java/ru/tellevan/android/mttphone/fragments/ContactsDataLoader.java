/*
 * Static helpers that read contact data through the Android contacts provider and the telephony
 * service. A phone number is resolved with a PhoneLookup filter query to a display name or a
 * contact id. getPicture chains getId and getPhoto to load the contact's photo bitmap, and
 * getUserpic and getUserpicMasked wrap that bitmap in a Drawable, the latter clipping it to a mask
 * resource. No state is kept between calls, and each method closes the cursor or stream it opens.
 */
package ru.tellevan.android.mttphone.fragments;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.PhoneLookup;
import android.telephony.TelephonyManager;

import java.io.IOException;
import java.io.InputStream;

public class ContactsDataLoader {
	
	/**
	 * Returns null when no contact matches the number; the finally block closes the cursor on both
	 * return and exception.
	 */
	public static String getDisplayName(String phoneNumber, Context context) {
		String name = null;

		ContentResolver localContentResolver = context.getContentResolver();
		Cursor contactLookupCursor = localContentResolver.query(
				Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI,
						Uri.encode(phoneNumber)), 
						new String[] { PhoneLookup.DISPLAY_NAME, PhoneLookup._ID }, null, null, null);
		try {
			// When several contacts match, each row overwrites the name, so the last row wins.
			while (contactLookupCursor.moveToNext()) {
				name = contactLookupCursor.getString(contactLookupCursor.getColumnIndexOrThrow(PhoneLookup.DISPLAY_NAME));
			}
			return name;
		} finally {
			contactLookupCursor.close();
		}
	}

	/**
	 * The output always takes the mask's size. For example, with a 96x96 mask and a 200x150 photo,
	 * the photo is stretched into 96x96 and then drawn with the mask in DST_IN mode. That keeps
	 * the photo's pixels only where the mask is opaque, scaled by the mask's alpha.
	 */
	public static Drawable getUserpicMasked(Context context, String number, int maskId) {
		Bitmap mask = BitmapFactory.decodeResource(context.getResources(), maskId);
		int w = mask.getWidth();
		int h = mask.getHeight();
		Bitmap pic = getPicture(context, number);
		Bitmap result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(result);
		if(pic != null) {
			Rect src = new Rect(0, 0, pic.getWidth(), pic.getHeight());
			Rect dst = new Rect(0, 0, w, h);
			
			canvas.drawBitmap(pic, src, dst, null);
			Paint porterDuffPaint = new Paint();
			
			porterDuffPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
		    
			// DST_IN multiplies the photo already on the canvas by the mask's alpha, leaving the
			// mask's colour out of the result.
			canvas.drawBitmap(mask, 0, 0, porterDuffPaint);
		} else {
			// With no photo, the unmodified mask bitmap is returned in place of the blank canvas.
			result = mask;
		}
		Drawable drawableResult = new BitmapDrawable(context.getResources(), result);
		return drawableResult;
	}

	public static Drawable getUserpic(Context context, String number) {
		// No null check, so a contact without a photo yields a BitmapDrawable wrapping a null
		// bitmap.
		Bitmap pic = getPicture(context, number);
		
		return new BitmapDrawable(context.getResources(), pic);
	}
	
	public static Bitmap getPicture(Context context, String number) {
		Bitmap bm = null;
		// A null id, from an empty number or no match, leaves the result null without touching the
		// photo store.
		String sid = getId(context, number); 
		if(sid != null) {
			// The id text is parsed as an Integer, so any id outside the int range throws
			// NumberFormatException. It is then widened to long and boxed to Long for getPhoto.
			long lid = new Integer(sid).intValue();
			bm = getPhoto(context, lid);
		}
		return bm;
	}
	
	public static String getId(Context context, String phoneNumber) {
		String id = null;
		// A null or empty number returns null at once, without querying the provider.
		if(phoneNumber != null && !phoneNumber.equals("")) { 
			ContentResolver localContentResolver = context.getContentResolver();
			Cursor contactLookupCursor = localContentResolver.query(
					Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI,
							Uri.encode(phoneNumber)), 
							new String[] { PhoneLookup.DISPLAY_NAME, PhoneLookup._ID }, null, null, null);
			try {
				// As in getDisplayName, the last matching row's id is the one returned.
				while (contactLookupCursor.moveToNext()) {
					id = contactLookupCursor.getString(contactLookupCursor.getColumnIndexOrThrow(PhoneLookup._ID));
				}
				return id;
			} finally {
				contactLookupCursor.close();
			}
		}
		return id;
	}
    
    public static Bitmap getPhoto(Context context, Long contactId) {
        Uri contactPhotoUri = ContentUris.withAppendedId(Contacts.CONTENT_URI, contactId);
        // A null stream means the contact has no photo, which is passed on as a null bitmap.
        InputStream photoDataStream = Contacts.openContactPhotoInputStream(context.getContentResolver(),
            contactPhotoUri);
        Bitmap photo;
        if(photoDataStream == null) {
        	photo = null;
        } else {
            // If decodeStream cannot decode the data, it returns null.
            photo = BitmapFactory.decodeStream(photoDataStream);
            try {
            	// A failure to close the stream is ignored, so the decoded bitmap is still
            	// returned.
            	photoDataStream.close();
            } catch (IOException e) {
            }
        }
        return photo;
    }
    
    public static String getOwnNumber(Context context) {
    	TelephonyManager telephonyManager = 
    		(TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE); 
    	
    	// The platform's line-1 number is returned as is, with no check or formatting.
    	String phoneNo = telephonyManager.getLine1Number();
    	
    	return phoneNo;
    }

}
