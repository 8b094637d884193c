package ru.tellevan.android.mttphone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProviderOperation;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.Callable;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;
import ru.tellevan.android.mttphone.service.CallbackManager;

/**
 * The app as a registered user finds it: stand-ins up, operator account 79990000001@voip.example logged in
 * (first launch done), the phone service running and registered, 7999xxxxxxx among the operator's numbers (as the
 * engine stand-in knows them from its start).
 * AsyncTasks run at once; their results arrive on the next {@link #idle()}.
 */
final class RegisteredApp {
	static final String ME = "79990000001";
	static final String PEER = "79990000002";
	static final String PEER_URI = "sip:" + PEER + "@voip.example";

	private static ServiceController<MTTPhoneService> service;
	static ActivityController<MTTPhoneActivity> mainScreen;

	static Application start() {
		Application app = RuntimeEnvironment.getApplication();
		StandIns.start(app);
		ShadowPausedAsyncTask.overrideExecutor(new java.util.concurrent.Executor() {
			public void execute(Runnable r) {
				r.run();
			}
		});
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString(app.getString(R.string.pref_username_key), ME)
				.putString(app.getString(R.string.pref_passwd_key), "secret")
				.putString(app.getString(R.string.pref_domain_key), "voip.example")
				.putBoolean(app.getString(R.string.pref_first_launch), false).commit();
		service = Robolectric.buildService(MTTPhoneService.class).create();
		idle();
		return app;
	}

	/** Stops the service (and with it the core) and forgets the main screen, so the next test starts afresh. */
	static void stop() {
		service.destroy();
		ReflectionHelpers.setStaticField(MTTPhoneActivity.class, "instance", null);
		// Screens left open here must not receive the next test's service callbacks.
		((java.util.Map<?, ?>) ReflectionHelpers.getStaticField(CallbackManager.class, "mCallback")).clear();
		StandIns.stop();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	/** Waits (up to 30 s) for work of the app's own timer threads, e.g. the SMS queue. */
	static void await(Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 300 && !done.call(); i++) {
			Thread.sleep(100);
			idle();
		}
	}

	/** The main screen, launched as the launcher does, showing the tab with this tag. */
	static MTTPhoneActivity main(String tab) {
		mainScreen = Robolectric.buildActivity(MTTPhoneActivity.class, new Intent(Intent.ACTION_MAIN)).setup().visible();
		MTTPhoneActivity main = mainScreen.get();
		main.getTabHost().setCurrentTabByTag(tab);
		idle();
		return main;
	}

	static <T extends Activity> T launch(Class<T> type, Intent intent) {
		T activity = Robolectric.buildActivity(type, intent).setup().visible().get();
		idle();
		return activity;
	}

	/** A contact in the device's address book with one mobile number. */
	static void addContact(String name, String number) throws Exception {
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI).withValue(RawContacts.ACCOUNT_NAME, null)
				.build());
		ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI).withValueBackReference(Data.RAW_CONTACT_ID, 0)
				.withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE).withValue(StructuredName.DISPLAY_NAME, name)
				.build());
		ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI).withValueBackReference(Data.RAW_CONTACT_ID, 0)
				.withValue(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE).withValue(Phone.NUMBER, number)
				.withValue(Phone.TYPE, Phone.TYPE_MOBILE).build());
		RuntimeEnvironment.getApplication().getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
	}

	/** Clicks the context menu's button at this index (the menu a long press opened on the activity). */
	static void chooseInMenu(Object activity, int index) {
		ContextMenu<?> menu = ReflectionHelpers.getField(activity, "contextMenu");
		((ViewGroup) menu.getContentView().findViewById(R.id.context_buttons)).getChildAt(index).performClick();
		idle();
	}

	/** Row i of the list as its adapter binds it. */
	static View row(ListView list, int i) {
		return list.getAdapter().getView(i, null, list);
	}

	static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}
}
