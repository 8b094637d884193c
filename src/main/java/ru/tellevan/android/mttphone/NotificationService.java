/*
 * Service that posts the same reminder notification on a weekly timer for as long as it runs.
 * onCreate starts a Timer whose task loads the title and text strings and calls showNotification.
 * onDestroy cancels both the task and the timer thread. Tapping the notification opens
 * MTTPhoneActivity and removes the notification.
 */
package ru.tellevan.android.mttphone;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.util.Timer;
import java.util.TimerTask;

public class NotificationService extends Service {

	private final int ID = 221;
	private NotificationManager mNotificationManager;
	private PendingIntent mNotifContentIntent;
	private NotificationCompat.Builder mNotif;

	// notification time interval
	private long WEEK = 7*24*60*60*1000;
	
	private Timer notificationTimer;
	private TimerTask notificationTask;

	@Override
	public IBinder onBind(Intent intent) {
		// No binding is offered, so the service runs only when started.
		return null;
	}

	@Override
	public void onCreate() {
		mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		// init notification timer
		notificationTimer = new Timer();
		// The task runs on the Timer's own thread. It is scheduled with delay 0, so one
		// notification appears as soon as the service is created and then once per WEEK at a fixed
		// rate (7*24*60*60*1000 = 604800000 ms).
		notificationTask = new TimerTask() {
			@Override
			public void run() {
				showNotification(getNotificationString(R.string.notification_title), getNotificationString(R.string.notification_text));
			}
		};

		// display every week
		notificationTimer.scheduleAtFixedRate(
				notificationTask, 0, WEEK);
	}

	private String getNotificationString(final int id) {
		return getString(id);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		notificationTask.cancel();
		notificationTimer.cancel();
	}

	private void showNotification(final String title, final String message) {
				
		final Intent notifIntent = new Intent(this, MTTPhoneActivity.class);
		final NotificationCompat.Builder mBuilder = 
		new NotificationCompat.Builder(this)
		.setSmallIcon(R.drawable.status_ad)
		.setAutoCancel(true)
		.setWhen(System.currentTimeMillis())
		.setContentIntent(PendingIntent.getActivity(this, ID, notifIntent, 0))
                .setContentTitle(title)
                .setContentText(message);

		mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Reusing ID replaces any earlier notification instead of adding another one each week.
		mNotificationManager.notify(ID, mBuilder.build());
	}
}
