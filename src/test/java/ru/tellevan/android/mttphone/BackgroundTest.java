/*
 * Drives the app's background paths under Robolectric. Each test sends a broadcast such as boot,
 * locale change or connectivity change to the application, or runs the sync adapter directly, then
 * lets RegisteredApp run the looper. Results are read back from the shadow's queues of started and
 * stopped services, from the notification manager's shadow, and from RawContacts and Data rows of
 * the app's account type. Tests that call startRegisteredApp set a flag so that tearDown stops
 * RegisteredApp. The boot test and the reminder test do not call it.
 */
package ru.tellevan.android.mttphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SyncResult;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowContentResolver;

import ru.tellevan.android.mttcontact.activities.LeafContactActivity;
import ru.tellevan.android.mttphone.core.OnlineStatus;
import ru.tellevan.android.mttphone.engine.Engine;
import ru.tellevan.android.mttphone.provider.ContactsProvider;
import ru.tellevan.android.mttphone.sync.SyncAdapter;
import ru.tellevan.android.mttphone.sync.SyncService;

/** What runs in the background: boot start, locale change, network changes, the contacts sync, the reminder. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {
	/**
	 * Account type of the app's own account, used both to find that account through AccountManager
	 * and to filter the RawContacts rows the sync adapter writes.
	 */
	private static final String ACCOUNT_TYPE = "ru.tellevan.android.mttphone";

	/**
	 * The Robolectric application shared by the whole test; its shadow queues started and stopped
	 * service intents in order.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Set only by startRegisteredApp, so tearDown calls RegisteredApp.stop only in tests that
	 * started it.
	 */
	private boolean registeredApp;

	@After
	public void tearDown() {
		if (registeredApp) {
			RegisteredApp.stop();
		}
	}

	/**
	 * The flag is set before start is called, so tearDown still calls stop if start throws
	 * partway.
	 */
	private Application startRegisteredApp() {
		registeredApp = true;
		return RegisteredApp.start();
	}

	/**
	 * Each call pops one intent off the shadow's started-service queue. It returns null once the
	 * queue is empty, otherwise the class name of the intent's explicit component.
	 */
	private static String nextStartedService(Context app) {
		Intent intent = shadowOf((Application) app).getNextStartedService();
		return intent == null ? null : intent.getComponent().getClassName();
	}

	/**
	 * With the default preferences, boot starts MTTPhoneServiceStarter. The first check consumed
	 * that start, so the second assertNull means nothing new started once autostart is false.
	 */
	@Test
	public void bootStartsThePhoneServiceOnlyWithAutostartOn() {
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		RegisteredApp.idle();
		assertEquals(MTTPhoneServiceStarter.class.getName(), nextStartedService(app));

		// commit() writes synchronously, so the next boot broadcast already sees autostart off.
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putBoolean(app.getString(R.string.pref_autostart_key), false).commit();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		RegisteredApp.idle();
		assertNull(nextStartedService(app));
	}

	@Test
	public void theStarterStartsTheServiceAndStopsItselfOnceItIsReady() throws Exception {
		startRegisteredApp();
		// Creating the starter must start MTTPhoneService. The await then polls until some service
		// has been stopped, which is the starter stopping itself.
		ServiceController<MTTPhoneServiceStarter> starter = Robolectric.buildService(MTTPhoneServiceStarter.class).create();
		assertEquals(MTTPhoneService.class.getName(), nextStartedService(app));
		RegisteredApp.await(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(app).getNextStoppedService() != null;
			}
		});
		// the ready service got the notification intents: its status notification is up
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification id 1 is the service's status notification; the other tests read its text
		// from the same id.
		assertNotNull(shadowOf(nm).getNotification(1));
		// Destroys the starter explicitly, since the Robolectric controller is not torn down by
		// RegisteredApp.stop.
		starter.destroy();
	}

	@Test
	public void aLocaleChangeRestartsARunningService() {
		startRegisteredApp();
		app.sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
		RegisteredApp.idle();
		// The stop and the start are read from separate shadow queues, so this checks that the
		// service was both stopped and started again. It does not check which came first.
		assertEquals(MTTPhoneService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertEquals(MTTPhoneService.class.getName(), nextStartedService(app));
	}

	@Test
	public void losingAndRegainingTheNetworkReachesTheCoreAndTheStatusNotification() throws Exception {
		startRegisteredApp();
		// The phone is registered on the operator first, so the offline text that follows replaces
		// a registered status.
		NDSettingsNetworkTest.registerOnTheOperator(app);
		final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		StandIns.setNetwork(app, 0, null, false);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		RegisteredApp.await(new Callable<Boolean>() {
			public Boolean call() {
				return !MTTPhoneManager.getLc().isNetworkReachable();
			}
		});
		// The await has already returned, so this line and the notification check run against the
		// settled state. "android.text" is the Notification.EXTRA_TEXT key.
		assertFalse(MTTPhoneManager.getLc().isNetworkReachable());
		assertEquals(app.getString(R.string.notification_offline),
				shadowOf(nm).getNotification(1).extras.getCharSequence("android.text").toString());

		// back within a second of the loss: rechecked a second later against the device's connection
		StandIns.setNetwork(app, ConnectivityManager.TYPE_WIFI, "WIFI", true);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// Polls until the core reports the network reachable again, which covers the delayed
		// recheck described above.
		RegisteredApp.await(new Callable<Boolean>() {
			public Boolean call() {
				return MTTPhoneManager.getLc().isNetworkReachable();
			}
		});
		assertTrue(MTTPhoneManager.getLc().isNetworkReachable());
	}

	@Test
	public void theServiceAsksForASyncAndTheAdapterAddsTheOperatorContact() throws Exception {
		startRegisteredApp();
		Account account = AccountManager.get(app).getAccountsByType(ACCOUNT_TYPE)[0];
		// Starting the registered app must have created the account with automatic contact sync on
		// and at least one sync request already queued.
		assertTrue(ContentResolver.getSyncAutomatically(account, ContactsContract.AUTHORITY));
		assertTrue(ShadowContentResolver.getStatus(account, ContactsContract.AUTHORITY).syncRequests > 0);

		ContactsProvider.addContact(app.getContentResolver(), "Anna", new String[] { "+7 999 000-00-05" }, null);
		ContactsProvider.addContact(app.getContentResolver(), "Boris", new String[] { "+7 495 123-45-67" }, null);
		Robolectric.buildService(SyncService.class).create();
		// The adapter runs synchronously on the test thread with a null provider client and a
		// fresh SyncResult.
		new SyncAdapter(app, true).onPerformSync(account, new Bundle(), ContactsContract.AUTHORITY, null, new SyncResult());

		Cursor raw = app.getContentResolver().query(RawContacts.CONTENT_URI, new String[] { RawContacts._ID },
				RawContacts.ACCOUNT_TYPE + "=?", new String[] { ACCOUNT_TYPE }, null);
		// Of the two contacts added, exactly one raw contact exists under the app's account.
		assertEquals(1, raw.getCount());
		raw.moveToFirst();
		long rawId = raw.getLong(0);
		raw.close();
		Cursor data = app.getContentResolver().query(Data.CONTENT_URI, new String[] { Data.MIMETYPE, Data.DATA1 },
				Data.RAW_CONTACT_ID + "=?", new String[] { String.valueOf(rawId) }, Data.MIMETYPE);
		StringBuilder rows = new StringBuilder();
		while (data.moveToNext()) {
			rows.append(data.getString(0)).append('=').append(data.getString(1)).append(';');
		}
		data.close();
		assertTrue(rows.toString(), rows.toString().contains("vnd.android.cursor.item/name=Anna;"));
		assertTrue(rows.toString(), rows.toString().contains("vnd.android.cursor.item/vnd.youmagic.profile="
				+ app.getString(R.string.youmagic_name) + ";"));
		// After onPerformSync returns, the sync status flag reads false.
		assertFalse(ru.tellevan.android.mttphone.sync.YouMagicAccount.isSyncStatus());
	}

	@Test
	public void aContactWhoseOperatorNumberIsGoneLosesTheAppsRawContact() throws Exception {
		startRegisteredApp();
		Account account = AccountManager.get(app).getAccountsByType(ACCOUNT_TYPE)[0];
		ContactsProvider.addContact(app.getContentResolver(), "Boris", new String[] { "+7 499 123-45-67" }, null);
		// The first sync runs while Boris still has the 499 number.
		new SyncAdapter(app, true).onPerformSync(account, new Bundle(), ContactsContract.AUTHORITY, null, new SyncResult());
		ContentValues number = new ContentValues();
		number.put(Phone.NUMBER, "+7 916 123-45-67");
		// Rewrites the phone number in the Data table by matching the old number text; the second
		// sync then sees only the 916 number.
		app.getContentResolver().update(Data.CONTENT_URI, number, Phone.NUMBER + "=?", new String[] { "+7 499 123-45-67" });
		new SyncAdapter(app, true).onPerformSync(account, new Bundle(), ContactsContract.AUTHORITY, null, new SyncResult());

		Cursor raw = app.getContentResolver().query(RawContacts.CONTENT_URI, new String[] { RawContacts._ID },
				RawContacts.ACCOUNT_TYPE + "=?", new String[] { ACCOUNT_TYPE }, null);
		// After the second sync no raw contact of the app's account type remains.
		assertEquals(0, raw.getCount());
		raw.close();
	}

	@Test
	public void aSyncedOperatorContactShowsItsPresence() throws Exception {
		// Registration uses the application that startRegisteredApp returns.
		NDSettingsNetworkTest.registerOnTheOperator(startRegisteredApp());
		Account account = AccountManager.get(app).getAccountsByType(ACCOUNT_TYPE)[0];
		ContactsProvider.addContact(app.getContentResolver(), "Anna", new String[] { "+79990000005" }, null);
		new SyncAdapter(app, true).onPerformSync(account, new Bundle(), ContactsContract.AUTHORITY, null, new SyncResult());
		RegisteredApp.main(MTTPhoneActivity.CONTACTS_TAB);
		// The presence is keyed by the SIP URI built from the contact's number in digits only.
		Engine.get().presenceChange("sip:79990000005@voip.example", OnlineStatus.Online);
		RegisteredApp.idle();
		ViewGroup list = (ViewGroup) LeafContactActivity.getInstance().findViewById(R.id.listview);
		// Anna is expected at child index 1 of the contacts list, not 0.
		View anna = list.getChildAt(1);
		assertEquals("Anna", RegisteredApp.text(anna, R.id.contactEntryText));
		// An Online presence sets the status image's drawable to level 2.
		assertEquals(2, ((ImageView) anna.findViewById(R.id.contactStatusImage)).getDrawable().getLevel());
	}

	@Test
	public void theReminderRunsFromTheFirstStartUntilTheFirstLogin() throws Exception {
		// This test builds MTTPhoneService itself instead of using RegisteredApp, so the finally
		// block must destroy it and stop StandIns even when an assertion fails.
		StandIns.start(app);
		ServiceController<MTTPhoneService> service = Robolectric.buildService(MTTPhoneService.class).create();
		try {
			MTTPhoneActivity main = Robolectric.buildActivity(MTTPhoneActivity.class, new Intent(Intent.ACTION_MAIN))
					.setup().get();
			// A main activity started without a login asks for NDLogin through
			// startActivityForResult; that intent is kept so the result can be delivered against
			// it later.
			Intent login = shadowOf((Activity) main).getNextStartedActivityForResult().intent;
			assertEquals(NDLogin.class.getName(), login.getComponent().getClassName());
			Intent reminder = null;
			// Drains the whole started-service queue. If NotificationService was started more than
			// once, the last of its intents is kept.
			for (Intent i; (i = shadowOf(app).getNextStartedService()) != null;) {
				if (i.getComponent().getClassName().equals(NotificationService.class.getName())) {
					reminder = i;
				}
			}
			assertNotNull(reminder);
			Robolectric.buildService(NotificationService.class, reminder).create();
			// The reminder notification uses id 221, separate from the status notification's id 1.
			RegisteredApp.await(new Callable<Boolean>() {
				public Boolean call() {
					NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
					return shadowOf(nm).getNotification(221) != null;
				}
			});
			NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
			assertEquals(app.getString(R.string.notification_text),
					shadowOf(nm).getNotification(221).extras.getCharSequence("android.text").toString());

			// Delivering RESULT_OK for the login must stop the reminder.
			shadowOf((Activity) main).receiveResult(login, Activity.RESULT_OK, null);
			Intent stopped = null;
			// Drains the stopped-service queue; only the last stopped service is checked, and it
			// must be NotificationService.
			for (Intent i; (i = shadowOf(app).getNextStoppedService()) != null;) {
				stopped = i;
			}
			assertEquals(NotificationService.class.getName(), stopped.getComponent().getClassName());
		} finally {
			service.destroy();
			StandIns.stop();
		}
	}
}
