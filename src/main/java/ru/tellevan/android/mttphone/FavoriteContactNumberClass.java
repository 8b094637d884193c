/*
 * Keeps a numbered list of favourite phone ids in one SharedPreferences file. Slots run from 1 to
 * the stored count; slot n holds a phone id under FavoritePhoneId plus n and a contact lookup key
 * under FavoriteContactId plus n. Adding appends after the last slot, removing shifts later slots
 * down by one, and clearing only resets the count, so keys past the count can remain. A separate
 * boolean flag records whether favourites changed. Each write uses commit, which saves
 * synchronously.
 */
package ru.tellevan.android.mttphone;

import android.content.Context;
import android.content.SharedPreferences;

public class FavoriteContactNumberClass {
	
	private static final String PREFS_NAME = "FavoritePrefsFile"; 
	private static final String PREFS_FAV_COUNT = "FavoriteCount";
	private static final String PREFS_FAV_PHONE_ID = "FavoritePhoneId";
	private static final String PREFS_FAV_LOOKUP_KEY_ID = "FavoriteContactId";
	/**
	 * Written and read only through favoritesChanged and isFavoritesChanged; it reads as false
	 * until first written.
	 */
	private static final String PREFS_FAV_CHANGED = "FavoriteChanged2";
	
	public static void favoritesChanged(Context context, boolean trueOrFalse){
		
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
		
		SharedPreferences.Editor editor = settings.edit();
		
		editor.putBoolean(PREFS_FAV_CHANGED, trueOrFalse);
		
	    // Commit the edits!
	    editor.commit();
	}
	
	public static boolean isFavoritesChanged(Context context)
	{
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
		boolean flag = settings.getBoolean(PREFS_FAV_CHANGED, false);
		return flag;
	}
	

	/**
	 * Writes slot count+1 and the new count in one commit. An id already in the list is stored
	 * again in a new slot; isNumberNotFavorite can test for that first.
	 */
	public static void addNumber(Context context, long phoneId){
		
		String strPhoneId, strContactId;
		int count;
		SupportForContactAPIClass mContact = new SupportForContactAPIClass(context);		
	    		
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
	    count = settings.getInt(PREFS_FAV_COUNT, 0);
	    
	    count++;
	    
	    strPhoneId = PREFS_FAV_PHONE_ID + String.valueOf(count);
	    strContactId = PREFS_FAV_LOOKUP_KEY_ID + String.valueOf(count);
	    
	    SharedPreferences.Editor editor = settings.edit();
	    
	    editor.putLong(strPhoneId, phoneId);
	    editor.putString(strContactId, mContact.getLookUpKeyIdFromPhoneId(phoneId));
        editor.putInt(PREFS_FAV_COUNT, count);

	    // Commit the edits!
	    editor.commit();
	}
	
	/**
	 * Scans slots 1 to count and answers false on the first matching id; with count 0 it answers
	 * true at once.
	 */
	public static boolean isNumberNotFavorite(Context context, long phoneId)
	{
		String getPhoneId;
		int count;
		long PhoneIdI;
		
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);		    
	    count = settings.getInt(PREFS_FAV_COUNT, 0);
	    
	    if(count > 0)
	    {
	    	for(int i =0; i < count; i++)
	    	{
	    		getPhoneId = PREFS_FAV_PHONE_ID + String.valueOf(i+1);
	    		PhoneIdI = settings.getLong(getPhoneId, -1);
	    		
	    		if(phoneId == PhoneIdI)
	    		{
	    			return false;
	    		}
	    	}
	    }
	    
	    return true;
	}
	
	/**
	 * id is a 1-based slot number; a slot never written gives -1.
	 */
	public static long getPhoneId(Context context, int id)
	{
		String getPhoneId;
		
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);		    
	    getPhoneId = PREFS_FAV_PHONE_ID + String.valueOf(id);
	    return settings.getLong(getPhoneId, -1);
	}
	
	/**
	 * Uses the same slot numbering as getPhoneId; a slot never written gives null.
	 */
	public static String getLookUpKeyId(Context context, int id)
	{
		String getLookUpKeyId;
		
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);	
		getLookUpKeyId = PREFS_FAV_LOOKUP_KEY_ID + String.valueOf(id);
		return settings.getString(getLookUpKeyId, null);
	}
	
	public static int getCount(Context context){
		
		String getCount;
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
		getCount = PREFS_FAV_COUNT;
        return settings.getInt(getCount, 0);
	}
	
	/**
	 * Removes slot id by copying each later slot one place down, then lowers the count. With count
	 * 3 and id 2, slot 2 takes slot 3's values and the count becomes 2, while slot 3's keys stay
	 * in the file. Reads come from the saved values, not the pending edits.
	 */
	public static void removeNumber(Context context, int id)
	{
		String newPhoneIdKey, oldPhoneIdKey, newLookUpKeyIdKey, oldLookUpKeyIdKey;
		long oldValueId;
		String oldValueContactId; 
		int count;
		
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
	    
	    SharedPreferences.Editor editor = settings.edit();
	    
	    count = settings.getInt(PREFS_FAV_COUNT, 0);
	    
	    // When id equals the count the loop does not run and only the count drops; a larger id
	    // does the same.
	    for(int i =id; i < count; i++){
	    	
	    	newPhoneIdKey = PREFS_FAV_PHONE_ID + String.valueOf(i);
	    	oldPhoneIdKey = PREFS_FAV_PHONE_ID + String.valueOf(i+1);
	    	oldValueId = settings.getLong(oldPhoneIdKey, -1);
	    	editor.putLong(newPhoneIdKey, oldValueId);
	    	
	    	newLookUpKeyIdKey = PREFS_FAV_LOOKUP_KEY_ID + String.valueOf(i);
	    	oldLookUpKeyIdKey = PREFS_FAV_LOOKUP_KEY_ID + String.valueOf(i+1);
	    	oldValueContactId = settings.getString(oldLookUpKeyIdKey, null);
	    	editor.putString(newLookUpKeyIdKey, oldValueContactId);
	    }
	    
        count--;
        
        editor.putInt(PREFS_FAV_COUNT, count);
        
	    // Commit the edits!
	    editor.commit();
	}
	
	/**
	 * Returns the 1-based slot of the first match, or -1 when the id is not in slots 1 to count.
	 */
	public static int getOrderIdFromPhoneId(Context context, long phoneId){
		
		int count = 0;
		String strNewPhoneId;
		long newPhoneId;
		
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
		count = settings.getInt(PREFS_FAV_COUNT, 0);
		
		for(int i = 1; i <= count; i++){
			
			strNewPhoneId = PREFS_FAV_PHONE_ID + String.valueOf(i);
			
			newPhoneId = settings.getLong(strNewPhoneId, -1);
			
			if(newPhoneId == phoneId){
				return i;
			}
			
		}
		return -1;
	}
	
	/**
	 * Old slot keys stay in place; the next addNumber starts again at slot 1 and overwrites them.
	 */
	public static void removeAllNumbers(Context context)
	 {
	   
	  SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
	    
	  SharedPreferences.Editor editor = settings.edit();
	    
	  int count = 0;
	     
	  editor.putInt(PREFS_FAV_COUNT, count);
	        
	  // Commit the edits!
	  editor.commit();
	 }
}
