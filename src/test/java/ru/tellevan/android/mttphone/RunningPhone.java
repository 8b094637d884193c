package ru.tellevan.android.mttphone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import ru.tellevan.android.mttphone.service.CallbackManager;

/**
 * The app as a user finds it after the first start: the stand-ins running, a registered operator
 * account, the phone service up and the main screen on its default (dialer) tab.
 */
public class RunningPhone {
	static final String LOGIN = "74951110000";

	public final Application app = RuntimeEnvironment.getApplication();
	ServiceController<MTTPhoneService> service;
	public ActivityController<MTTPhoneActivity> main;
	private final List<ActivityController<? extends Activity>> launched = new ArrayList<ActivityController<? extends Activity>>();

	public RunningPhone start() {
		StandIns.start(app);
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString(app.getString(R.string.pref_username_key), LOGIN)
				.putString(app.getString(R.string.pref_passwd_key), "secret")
				.putString(app.getString(R.string.pref_domain_key), app.getString(R.string.default_voip_domain))
				.putString(app.getString(R.string.pref_phone_no_plus), LOGIN)
				.commit();
		PhonePreferenceManager.firstLaunchCompleted(app);
		service = Robolectric.buildService(MTTPhoneService.class).create();
		idle();
		main = Robolectric.buildActivity(MTTPhoneActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
		idle();
		while (nextStarted() != null) {
			// the start's own intents are not what the tests look at
		}
		return this;
	}

	public void stop() {
		for (ActivityController<? extends Activity> controller : launched) {
			controller.get().finish();
			controller.pause().stop().destroy();
		}
		main.get().finish();
		main.pause().stop().destroy();
		service.destroy();
		ReflectionHelpers.setStaticField(IncallActivity.class, "state", 0);
		((Hashtable<?, ?>) ReflectionHelpers.getStaticField(CallbackManager.class, "mCallback")).clear();
		StandIns.stop();
	}

	/** Runs the main looper for the given real and looper time, so timers and the core's loop both move on. */
	public static void idle(long millis) {
		long end = System.currentTimeMillis() + millis;
		do {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		} while (System.currentTimeMillis() < end);
	}

	public static void idle() {
		idle(300);
	}

	public Intent nextStarted() {
		return shadowOf(app).getNextStartedActivity();
	}

	DialerActivity dialer() {
		return DialerActivity.instance();
	}

	/** Presses numpad keys: a digit, '*' or '#' with a click, '+' with a long press on 0. */
	static void type(ViewGroup numpad, String keys) {
		String layout = "123456789*0#";
		for (char c : keys.toCharArray()) {
			int i = layout.indexOf(c == '+' ? '0' : c);
			View key = ((ViewGroup) numpad.getChildAt(i / 3)).getChildAt(i % 3);
			if (c == '+') {
				key.performLongClick();
			} else {
				key.performClick();
			}
		}
	}

	void dial(String keys) {
		type((ViewGroup) dialer().findViewById(R.id.numpad), keys);
	}

	/** Starts the activity of an intent the app started, as the system would. */
	public <T extends Activity> ActivityController<T> launch(Class<T> type, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
		launched.add(controller);
		idle();
		return controller;
	}

	/** Hands an intent to the running main screen (singleTask): paused, told, resumed. */
	public void deliver(Intent intent) {
		main.pause();
		main.newIntent(intent);
		main.resume();
		idle();
	}
}
