/*
 * Starts MTTPhoneService, then on a background thread waits until the service's static instance
 * exists, hands it three intents that open MTTPhoneActivity, and stops itself.
 */
package ru.tellevan.android.mttphone;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class MTTPhoneServiceStarter extends Service
{
	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		startService(new Intent("android.intent.action.MAIN")
				.setClass(this, MTTPhoneService.class));
		// Polls every 100 ms with no upper bound. On interrupt the run returns, but the finally
		// block still runs, so setupService is called if the service became ready and the starter
		// always stops.
		Thread timeoutWaiter = new Thread()
		{
			@Override
			public void run()
			{
				try
				{
					while(!MTTPhoneService.isReady())
					{
						sleep(100);
					}
				}
				catch(InterruptedException ie)
				{
					return;
				}
				finally
				{
					if(MTTPhoneService.isReady()) 
						setupService();
						
					stopThis();
				}
			}
		};
		timeoutWaiter.start();
	}

	private void setupService()
	{
		MTTPhoneService mttService = MTTPhoneService.instance();
		Intent networkStateIntent = new Intent(this, MTTPhoneActivity.class);
		// The extra value selects the tab that MTTPhoneActivity opens: dialer from the status
		// notification, messages from a chat notification.
		networkStateIntent.putExtra("tab to open key", "dialer");
		Intent newMessageIntent = new Intent(this, MTTPhoneActivity.class);
		newMessageIntent.putExtra("tab to open key", "messages");
		// NEW_TASK is needed because MTTPhoneService starts this intent from a service context.
		Intent incomingCallIntent = new Intent().setClass(this, MTTPhoneActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mttService.setIntents(networkStateIntent, newMessageIntent, incomingCallIntent);
	}
	
	private void stopThis()
	{
		stopService(new Intent("android.intent.action.MAIN")
				.setClass(this, MTTPhoneServiceStarter.class));
		
	}
}
