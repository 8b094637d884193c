/*
 * Static helpers that build intents and start the app's screens, share choosers, chat, account
 * editor and codec list from any Context. A second part keeps static maps of known Twitter client
 * activities: detectTwitterClients fills foundTwitterClients, and getTwitterClientComponentName
 * picks one from it, so detection has to run first.
 */
package ru.tellevan.android.mttphone;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import ru.tellevan.android.mttphone.core.MTTPhoneAddressImpl;

public class ActivityManager {
	public static final int INVITE = 0;
	public static final int REQUEST = 1;
	
	public static final String EXTRA_HELP_TAG = "HelpTag";
	
	public static void showAbout(Context context) {
    	ActivityManager.startActivity(context,AboutActivity.class);
    }
	
	public static void sendInvite(int type,Context context) {
		// The current login, prefixed with a plus sign, is put into the invite text.
		String numA= "+"+PhonePreferenceManager.getCurrentLogin(context);         
		
		String title=context.getString(R.string.invite_title);
		String subj =context.getString(R.string.invite_invite_subj);
		String text =String.format(context.getString(R.string.invite_invite_text),numA);
		if (type==REQUEST){
			subj=context.getString(R.string.invite_invite_subj);
			text=String.format(context.getString(R.string.invite_invite_text),numA);
		}
		  Intent sendIntent = new Intent(Intent.ACTION_SEND);
		  sendIntent.putExtra(Intent.EXTRA_SUBJECT, subj);
		  sendIntent.putExtra(Intent.EXTRA_TEXT, text);
		  sendIntent.setType("text/plain");
		  sendIntent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK); 
		  // The chooser shows the resource title and lets the user pick the app that receives the
		  // text.
		  context.startActivity(Intent.createChooser(sendIntent, title));
    }

    public static void openCallInfo(Context context, HistoryItem index)
    {

        context.startActivity(NDCallInfoActivity.getCallInfoIntent(context, index));
    }

    public static void openChat(Context context, String displayName, String namberOrUri) {
        // The number or URI is passed with the default VoIP domain from resources to build the
        // chat URI.
        String uri =  MTTPhoneAddressImpl.getUri(namberOrUri, context.getString(R.string.default_voip_domain));
        context.startActivity(NDChat.chatIntent(context, displayName, uri));
    }

    
    public static void showPreferences(Context context)
    {
        startActivity(context, NDSettings.class);
    }

    public static void showOldPreferences(Context context)
    {        
    	startActivity(context, MTTPhonePreferencesActivity.class);
    }


    public static void showErrorsActivity(Context context)
    {
    	startActivity(context, ErrorsDisplayActivity.class);
    }

    public static void showCodecList(Context context) {
         startActivity(context, CodecListActivity.class);
    }

    /**
     * The Wi-Fi flag picks which codec profile the list screen is opened for.
     */
    public static void showCodecList(Context context, boolean isWifiMode) {
    	
        Intent codecIntent = new Intent(context, CodecListActivity.class);

        Bundle codecBundle = new Bundle();
        // Stores WIFI_MIME for Wi-Fi mode and G_MIME otherwise under MIME_PROFILE_KEY; the codec
        // screen has to read the same key.
        codecBundle.putInt(CodecListActivity.MIME_PROFILE_KEY, isWifiMode ? CodecListActivity.WIFI_MIME : CodecListActivity.G_MIME);
        codecIntent.putExtras(codecBundle);

        context.startActivity(codecIntent);
    }

    /**
     * The tag is passed under EXTRA_HELP_TAG as the only extra of the help intent.
     */
    public static void showHelp(Context context, String helpTag)
    {
    	Bundle extras = new Bundle();
    	
    	extras.putString(EXTRA_HELP_TAG, helpTag);
    	startActivity(context, HelpActivity.class, extras);
    }

	public static void showPayments(Context context) {
        Intent paymentsIntent = new Intent(context, PaymentsActivity.class);
        context.startActivity(paymentsIntent);
	}

    protected static void startActivity(Context context, Class<?> cls)
    {
        Intent intent = new Intent(context, cls);
        context.startActivity(intent);
    }
    
    /**
     * A null id opens the editor with no "id_key" extra; otherwise the id is put under that key.
     */
    protected static void startAccountEditor(Context context, Integer id) {
    	
        Intent intent = new Intent(context, NDAccountEditor.class);
        if (id != null)
        {
        	intent.putExtra("id_key", (Integer) id);
        }
        
        context.startActivity(intent);
    }    

    protected static void startActivity(Context context, Class<?> cls, Bundle extras)
    {
        Intent intent = new Intent(context, cls);
        // replaceExtras swaps every extra of the new intent for the given bundle.
        intent.replaceExtras(extras);
        context.startActivity(intent);
    }
    
    public static void showLogViewer(Context context) {
        Intent intent = new Intent(context, BLogListActivity.class);
        context.startActivity(intent);		
	}

	public static void showRegistrationActivity(Context context) {
        Intent intent = new Intent(context, NDRegistration.class);
        context.startActivity(intent);
	}

	public static void openDialerWithNumber(Context context, String number) 
	{		
		context.startActivity(MTTPhoneActivity.getDialerIntent(context, number));	
	}

	/**
	 * knownTwitterClients maps a client label to its posting activity class, foundTwitterClients
	 * maps installed activity class names to their info, and preferredTwitterClient is the label
	 * tried before the first found.
	 */
	static Map<String, String> knownTwitterClients = null;
	static Map<String, ActivityInfo> foundTwitterClients = null;
	static String preferredTwitterClient = "Twitter";
	
	private static void buildKnownTwitterClientsList()
	{
		knownTwitterClients = new HashMap<String,String>(); 
		knownTwitterClients.put("Twitter", "com.twitter.android.PostActivity");
		knownTwitterClients.put("UberSocial", "com.twidroid.activity.SendTweet");
		knownTwitterClients.put("TweetDeck", "com.tweetdeck.compose.ComposeActivity");
		knownTwitterClients.put("Seesmic", "com.seesmic.ui.Composer");
		knownTwitterClients.put("TweetCaster", "com.handmark.tweetcaster.ShareSelectorActivity");
		knownTwitterClients.put("Plume", "com.levelup.touiteur.appwidgets.TouiteurWidgetNewTweet");
		knownTwitterClients.put("Twicca", "jp.r246.twicca.statuses.Send");
	}

	/**
	 * Detect installed Twitter clients that can accept a text to post
	 * @param context Context that will be used to invoke this task
	 * @return Always returns false
	 */
	public static boolean detectTwitterClients(Context context)
	{
		// Both maps are rebuilt on every call, so earlier results are dropped.
		buildKnownTwitterClientsList();
		foundTwitterClients = new HashMap<String, ActivityInfo>();
		
		Intent sendKind = new Intent(Intent.ACTION_SEND);
		sendKind.setType("text/plain");

		PackageManager manager = context.getPackageManager();
		// Lists every activity that accepts a text/plain send; only those whose class name is a
		// known value are kept.
		List<ResolveInfo> activityList = manager.queryIntentActivities(sendKind, 0 );
		for(int i=0; i < activityList.size(); i++)
		{
			ResolveInfo app = activityList.get(i);
			ActivityInfo activity = app.activityInfo;
			
			if (knownTwitterClients.containsValue(activity.name) == true)
			{
				foundTwitterClients.put(activity.name, activity);
			}
		}

		// The result carries nothing; callers read foundTwitterClients instead.
		return false;
	}

	/**
	 * Returns a component name of the first or requested
	 *  client that may accept post message.
	 * @return Returns component name that may be used to invoke
	 * a client or null if no clients were detected
	 */
	public static ComponentName getTwitterClientComponentName()
	{
		ComponentName result = null;
		// Needs detectTwitterClients to have run first; with no clients found the result is null.
		if (foundTwitterClients.size() > 0)
		{
			ActivityInfo tweetActivity = null;
			//Set the first one as the selected one
			Iterator<Map.Entry<String, ActivityInfo>> it = foundTwitterClients.entrySet().iterator();
			if (it.hasNext()) 
			{
				Map.Entry<String, ActivityInfo> firstElement = it.next();
				tweetActivity = firstElement.getValue();
			}
			
			//If user have some preferences, try to find a client mentioned by user
			if (preferredTwitterClient != null)
			{
				// The preferred label is mapped to its class name; if that class was found, it
				// replaces the first pick.
				String activityName = knownTwitterClients.get(preferredTwitterClient);
				if (foundTwitterClients.containsKey(activityName))
				{
					tweetActivity = foundTwitterClients.get(activityName);
				}
			}
			
			// The package comes from the activity's application info and the class from its name.
			result = new ComponentName(
					tweetActivity.applicationInfo.packageName, 
					tweetActivity.name);
		}
		
		return result;
		
	}
}
