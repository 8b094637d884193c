/*
 * Runs the app's startup setup in a fixed order. First the accounts system and payloads are set up
 * once, and a preference flag records that. Next a default account is created, but only after that
 * flag is set. Last, codecs are matched to the current connection, and this step runs on every
 * call.
 */
package ru.tellevan.android.mttphone;

import android.content.Context;
import android.util.Log;

import ru.tellevan.android.mttphone.core.CodecsProfile;

public class Initialization {
	public static void initialization (Context context){
		Log.d("CRI", "initializing payloads");
		initializePayloadsAndAccountSystem(context);
		Log.d("CRI", "payloads initialized");
		
		// If the manager instance was null, the success flag is still false here, so account
		// creation waits for a later call.
		if( PhonePreferenceManager.isPayloadsAndAccountSystemInitializationSucceded(context) ){
			Log.d("CRI", "initializing accounts");
			createAccountWithDefaultLoginAndEmptyPassword(context);
			Log.d("CRI", "accounts initialized");
		}
		
		CodecsProfile.setCorrectCodecsForCurrentConnection(context);
	}
	
	
	private static void createAccountWithDefaultLoginAndEmptyPassword(Context context){
		// The preference flag means the default login and empty password are written at most once.
		// The flag is set only after the account update returns.
		if ( !PhonePreferenceManager.isDefaultAccountCreated(context) ){
			String defaultLogin = "883140*********";
			
			PhonePreferenceManager.setCurrentUsername(context, defaultLogin);
			PhonePreferenceManager.setCurrentPassword(context, "");
			
			AccountData.updateCurrentAccountWithNewLoginPasswordAndDomain
				(
						context, 
						context.getString(ru.tellevan.android.mttphone.library.R.string.default_account_name),
						defaultLogin,
						"",
						context.getString(ru.tellevan.android.mttphone.library.R.string.default_voip_domain)
				);
			
			PhonePreferenceManager.defaultAccountIsCreated(context);
		}		
	}
	
	public static void initializePayloadsAndAccountSystem(Context context)
	{
		if(!PhonePreferenceManager.isPayloadsAndAccountSystemInitializationSucceded(context))
		{
			AccountData.initializeAccountsSystem(context);

			// With no manager instance the success flag stays unset, so the whole step, including
			// the accounts system setup, runs again on the next call.
			if(MTTPhoneManager.getInstance() != null)
			{
				MTTPhoneManager.getInstance().initializePayloads();
				PhonePreferenceManager.setPayloadsAndAccountSystemInitializationSucceded(context, true);
			}
		}			
	}
}
