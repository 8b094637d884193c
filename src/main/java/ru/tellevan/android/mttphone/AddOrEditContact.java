/*
 * Opens the system contacts app to add or edit a contact for a phone number, started for result
 * with ADD_CONTACT or EDIT_CONTACT. A number with no contact id gets an insert form prefilled with
 * name and number; a known one gets an edit form. Lookups go through MTTContact or through
 * PhoneLookup queries in this class.
 */
package ru.tellevan.android.mttphone;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

public class AddOrEditContact
{
	 /**
	  * Request codes the calling activity receives back in onActivityResult.
	  */
	 public static final int ADD_CONTACT = 100;
	 public static final int EDIT_CONTACT = 101;
	 	
	/**
	 * Takes the id, name and lookup key from the given MTTContact.
	 */
	static public void addOrEditContactByNumber(Activity context, MTTContact mttContact, String phoneNumber){ 
		 String phoneNumberLoc = phoneNumber;
		 String contactID = mttContact.getId(phoneNumberLoc);
	     if(contactID==null){
	    	 String nameOfNumber = mttContact.getDisplayName(phoneNumberLoc);
	    	 addNewContact(context,phoneNumberLoc,nameOfNumber);
	     }
	     else
	       editContact(context,mttContact,phoneNumberLoc);

	 }


	/**
	 * Same flow with static lookups; the lookup key comes from getLookupKey below.
	 */
	static public void addOrEditContactByNumber(Activity context, String phoneNumber){ 
		 String phoneNumberLoc = phoneNumber;
		 String contactID = MTTContact.getId(context, phoneNumberLoc);
	     if(contactID==null){
	    	 String nameOfNumber = getDisplayName(context,phoneNumberLoc);
	    	 addNewContact(context,phoneNumberLoc,nameOfNumber);
	     }
	     else
	       editContact(context,getLookupKey(context,phoneNumberLoc));	    	 
	     

	 }

	/**
	 * Builds a new MTTContact per call; true only when it returns a non-null id.
	 */
	static public boolean contactInList(Context context, String phoneNumber){ 
		 MTTContact mttContact = new MTTContact(context);
		 String phoneNumberLoc = phoneNumber;
		 String contactID = mttContact.getId(phoneNumberLoc);
	     if(contactID==null) return false; else return true;
	 }

	
		public static void addNewContact(Activity context, String phoneNumber, String nameOfNumber)
		  {
		    Intent intent= new Intent(Intent.ACTION_INSERT);
		    // ACTION_INSERT with the contacts content type opens the new-contact editor; NAME and
		    // PHONE prefill it.
		    intent.setType(android.provider.ContactsContract.Contacts.CONTENT_TYPE);
		    intent.putExtra(android.provider.ContactsContract.Intents.Insert.NAME, nameOfNumber);
		    intent.putExtra(android.provider.ContactsContract.Intents.Insert.PHONE, phoneNumber);
		    context.startActivityForResult(intent,ADD_CONTACT);
		  }

		public static void editContact(Activity context, MTTContact mttContact, String phoneNumber){
		    String contactID = mttContact.getLookupKey(phoneNumber);
		    editContact(context, contactID);
		}		
		
		public static void editContact(Activity context, String contactID){
			Intent editIntent = new Intent(Intent.ACTION_EDIT);
			Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, contactID);
			// The lookup key is resolved to the current contact URI; lookupContact returns null
			// when the key no longer matches, leaving the intent without data.
			Uri res = ContactsContract.Contacts.lookupContact(context.getContentResolver(),uri);
			editIntent.setData(res);
			context.startActivityForResult(editIntent,EDIT_CONTACT);
		}
		
		public static void editContact2(Activity context, long contactID){
			Intent editIntent = new Intent(Intent.ACTION_EDIT);
			// Addresses the contact by numeric row id rather than by lookup key.
			Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, String.valueOf(contactID));
			editIntent.setData(uri);
			context.startActivityForResult(editIntent,EDIT_CONTACT);
		}

		public static String getDisplayName(Context cc,String phoneNumber)
		{
			// A null or empty number returns an empty string without querying.
			if(phoneNumber==null || phoneNumber.length()==0 )
				return "";
		  	
			ContentResolver localContentResolver=cc.getContentResolver();
			String DisplayName=null;
		    Cursor contactLookupCursor = localContentResolver.query(Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber)),
		                new String[] { ContactsContract.PhoneLookup.DISPLAY_NAME, ContactsContract.PhoneLookup._ID }, null, null, null);
		    try{
		        // With several matches the last row's name wins; with none the result is null.
		        while(contactLookupCursor.moveToNext()){
		        	DisplayName=contactLookupCursor.getString(contactLookupCursor.getColumnIndexOrThrow(ContactsContract.PhoneLookup.DISPLAY_NAME));
		        }
		    } finally {
		            // Closed in finally, so it is released even if reading a column throws.
		            contactLookupCursor.close();
		    }
			return DisplayName;
		}

		public static String getLookupKey(Context cc, String phoneNumber)
		{
			if(phoneNumber==null || phoneNumber.length()==0 )
				return "";
		  	
			ContentResolver localContentResolver=cc.getContentResolver();
			String LookupKey=null;
		    Cursor contactLookupCursor = localContentResolver.query(Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber)),
		                new String[] { ContactsContract.PhoneLookup.LOOKUP_KEY, ContactsContract.PhoneLookup._ID }, null, null, null);
		    try{
		        while(contactLookupCursor.moveToNext()){
		        	// Like getDisplayName but reads LOOKUP_KEY: last match wins, null when none.
		        	LookupKey=contactLookupCursor.getString(contactLookupCursor.getColumnIndexOrThrow(ContactsContract.PhoneLookup.LOOKUP_KEY));
		        }
		    } finally {
		            contactLookupCursor.close();
		    }
			return LookupKey;
		}
		
}
