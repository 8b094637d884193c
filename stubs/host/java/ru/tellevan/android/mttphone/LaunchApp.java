/*
 * Activities run as Robolectric controllers kept in a stack, each paired with its request code (-1
 * when no result is wanted). Each step idles the main looper for two simulated seconds and creates
 * any started services. It then does at most one thing: pushes an activity of the own package,
 * prints an intent meant for another app without running it, pops a finishing top activity and
 * hands its result to the one below, or makes the next click on the fourth quiet step. The run
 * ends after 40 steps or five quiet steps in a row, so, unlike a device, it stops by itself.
 */
package ru.tellevan.android.mttphone;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import ru.tellevan.android.mttphone.provider.ContactsProvider;

/**
 * The start runner (stand-in for a device's launcher): starts the stand-ins, launches the manifest's launcher
 * activity in Robolectric, follows the activities and services that the app starts (results of
 * startActivityForResult are delivered back), prints each shown screen's view tree and saves a PNG of it under
 * target/screenshots/. Asserts nothing and is not counted as a test (no "Test" in its name); run it with
 * {@code mvn -B test -Dtest=LaunchApp} (another activity: {@code -Dlaunch.activity=full.ClassName}; views to tap
 * on the way: {@code -Dlaunch.clicks=start,...}).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LaunchApp {

	private final List<ActivityController<? extends Activity>> stack = new ArrayList<ActivityController<? extends Activity>>();
	private final List<Integer> requestCodes = new ArrayList<Integer>();
	private int clicked;

	@Test
	public void launch() throws Exception {
		Application context = RuntimeEnvironment.getApplication();
		StandIns.start(context);
		ContactsProvider.addContact(context.getContentResolver(), "Anna Smirnova", new String[] { "+74951234567" }, null);
		ContactsProvider.addContact(context.getContentResolver(), "Boris Petrov", new String[] { "+442071234567" }, null);
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		assertNotNull("no MAIN/LAUNCHER activity in AndroidManifest.xml", launch);
		String name = System.getProperty("launch.activity", launch.getComponent().getClassName());
		launch.setClassName(context, name);
		push(launch, -1);
		int quiet = 0;
		for (int step = 0; step < 40 && quiet < 5; step++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
			startServices(context);
			Activity top = stack.get(stack.size() - 1).get();
			ShadowActivity shadow = shadowOf(top);
			Intent next = shadow.peekNextStartedActivity();
			if (next != null && next.getComponent() != null
					&& next.getComponent().getPackageName().equals(context.getPackageName())) {
				ShadowActivity.IntentForResult forResult = shadow.getNextStartedActivityForResult();
				shadow.getNextStartedActivity();
				push(next, forResult == null ? -1 : forResult.requestCode);
			} else if (next != null) {
				System.out.println("[LaunchApp] intent to another app: " + shadow.getNextStartedActivity());
			} else if (top.isFinishing() && stack.size() > 1) {
				pop();
			} else if (quiet == 4 && click(top)) {
				quiet = 0;
				continue;
			} else {
				quiet++;
				Thread.sleep(500); // the app's own threads (the splash's wait) run in real time
				continue;
			}
			quiet = 0;
		}
		show(stack.get(stack.size() - 1).get());
		StandIns.stop();
	}

	/**
	 * Taps the next of the views named by -Dlaunch.clicks (resource id names, comma-separated; by default the
	 * hello page's "start") when the shown screen has it, as a user would.
	 */
	private boolean click(Activity top) throws Exception {
		String[] names = System.getProperty("launch.clicks", "start").split(",");
		while (clicked < names.length) {
			int id = top.getResources().getIdentifier(names[clicked++].trim(), "id", top.getPackageName());
			View view = id == 0 ? null : top.findViewById(id);
			if (view != null && view.isShown()) {
				System.out.println("[LaunchApp] click " + names[clicked - 1]);
				view.performClick();
				shadowOf(Looper.getMainLooper()).idle();
				show(top);
				return true;
			}
		}
		return false;
	}

	private void push(Intent intent, int requestCode) throws Exception {
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup().visible();
		stack.add(controller);
		requestCodes.add(requestCode);
		shadowOf(Looper.getMainLooper()).idle();
		show(controller.get());
	}

	private void pop() throws Exception {
		ActivityController<? extends Activity> done = stack.remove(stack.size() - 1);
		int requestCode = requestCodes.remove(requestCodes.size() - 1);
		ShadowActivity shadow = shadowOf(done.get());
		done.pause().stop().destroy();
		Activity parent = stack.get(stack.size() - 1).get();
		System.out.println("[LaunchApp] " + done.get().getClass().getSimpleName() + " finished, result " + shadow.getResultCode());
		if (requestCode >= 0)
			shadowOf(parent).receiveResult(new Intent(done.get().getIntent()), shadow.getResultCode(), shadow.getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
		show(parent);
	}

	private static void startServices(Context context) throws Exception {
		Intent intent;
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			if (intent.getComponent() == null)
				continue;
			Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
			System.out.println("[LaunchApp] service " + type.getName());
			Robolectric.buildService(type, intent).create().startCommand(0, 1);
		}
	}

	private void show(Activity activity) throws Exception {
		View root = activity.getWindow().getDecorView();
		System.out.println("[LaunchApp] " + activity.getClass().getName() + " " + root.getWidth() + "x" + root.getHeight());
		print(root, "  ");
		if (root.getWidth() == 0 || root.getHeight() == 0)
			return;
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File dir = new File(System.getProperty("screenshot.dir", "target/screenshots"));
		dir.mkdirs();
		File png = new File(dir, activity.getClass().getSimpleName() + ".png");
		OutputStream out = new FileOutputStream(png);
		try {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} finally {
			out.close();
		}
		System.out.println("[LaunchApp] screenshot " + png.getAbsolutePath());
	}

	private static void print(View v, String indent) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		String id = v.getId() == View.NO_ID ? "" : " id=" + name(v);
		String text = v instanceof android.widget.TextView ? " \"" + ((android.widget.TextView) v).getText() + "\"" : "";
		System.out.println(indent + v.getClass().getSimpleName() + id + text
				+ " [" + v.getLeft() + "," + v.getTop() + " " + v.getWidth() + "x" + v.getHeight() + "]");
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++)
				print(g.getChildAt(i), indent + "  ");
		}
	}

	private static String name(View v) {
		try {
			return v.getResources().getResourceName(v.getId());
		} catch (RuntimeException e) {
			return "0x" + Integer.toHexString(v.getId());
		}
	}
}
