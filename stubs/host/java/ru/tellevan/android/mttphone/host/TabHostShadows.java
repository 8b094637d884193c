package ru.tellevan.android.mttphone.host;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.Intent;
import android.view.Window;
import android.widget.TabHost;

import java.util.LinkedHashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stands in for the device's tab host (TabActivity, TabHost and the embedded activities of
 * LocalActivityManager). Robolectric's own shadows keep a TabActivity's tabs in a list of their own,
 * apart from the layout, and start no tab activity; the platform starts embedded activities
 * through ActivityThread.startActivityNow, which Robolectric cannot run. These shadows let the
 * real TabActivity and TabHost work on the layout's views and start each tab's activity with
 * Robolectric's ActivityController, following the group's lifecycle as LocalActivityManager
 * does. Listed in robolectric.properties.
 */
public class TabHostShadows {

	/** The real TabActivity (getTabHost finds the layout's TabHost). */
	@Implements(TabActivity.class)
	public static class ShadowRealTabActivity extends ShadowActivity {
	}

	/** The real ActivityGroup (the current activity comes from the LocalActivityManager). */
	@Implements(ActivityGroup.class)
	public static class ShadowRealActivityGroup extends ShadowActivity {
	}

	/** The real TabHost. */
	@Implements(TabHost.class)
	public static class ShadowRealTabHost extends ShadowViewGroup {
	}

	/** The real TabSpec. */
	@Implements(TabHost.TabSpec.class)
	public static class ShadowRealTabSpec {
	}

	/** Starts, switches, pauses, resumes and destroys the tab activities of one group. */
	@Implements(LocalActivityManager.class)
	public static class ShadowHostLocalActivityManager {
		@RealObject
		private LocalActivityManager real;
		private final Map<String, ActivityController<? extends Activity>> children = new LinkedHashMap<String, ActivityController<? extends Activity>>();
		private String currentId;
		private boolean groupResumed;
		private boolean childPaused;

		@Implementation
		protected Window startActivity(String id, Intent intent) {
			ActivityController<? extends Activity> child = children.get(id);
			if (child != null && !intent.filterEquals(child.getIntent())) {
				destroyActivity(id, true);
				child = null;
			}
			if (!id.equals(currentId)) {
				pauseCurrent();
			}
			if (child == null) {
				Class<? extends Activity> type;
				try {
					type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
				} catch (ClassNotFoundException e) {
					throw new RuntimeException(e);
				}
				child = Robolectric.buildActivity(type, intent);
				Activity parent = ReflectionHelpers.getField(real, "mParent");
				child.create();
				ReflectionHelpers.setField(Activity.class, child.get(), "mParent", parent);
				ReflectionHelpers.setField(Activity.class, child.get(), "mEmbeddedID", id);
				child.start().postCreate(null);
				children.put(id, child);
				childPaused = true;
			}
			currentId = id;
			if (groupResumed && childPaused) {
				child.resume();
				childPaused = false;
			}
			return child.get().getWindow();
		}

		private void pauseCurrent() {
			ActivityController<? extends Activity> current = currentId == null ? null : children.get(currentId);
			if (current != null && !childPaused) {
				current.pause();
			}
			childPaused = true;
		}

		@Implementation
		protected Activity getActivity(String id) {
			ActivityController<? extends Activity> child = children.get(id);
			return child == null ? null : child.get();
		}

		@Implementation
		protected Activity getCurrentActivity() {
			return currentId == null ? null : getActivity(currentId);
		}

		@Implementation
		protected String getCurrentId() {
			return currentId;
		}

		@Implementation
		protected void dispatchResume() {
			groupResumed = true;
			ActivityController<? extends Activity> current = currentId == null ? null : children.get(currentId);
			if (current != null && childPaused) {
				current.resume();
				childPaused = false;
			}
		}

		@Implementation
		protected void dispatchPause(boolean finishing) {
			groupResumed = false;
			pauseCurrent();
		}

		@Implementation
		protected void dispatchStop() {
		}

		@Implementation
		protected void dispatchDestroy(boolean finishing) {
			removeAllActivities();
		}

		@Implementation
		protected Window destroyActivity(String id, boolean finish) {
			ActivityController<? extends Activity> child = children.remove(id);
			if (child == null) {
				return null;
			}
			if (id.equals(currentId)) {
				pauseCurrent();
				currentId = null;
			}
			child.stop().destroy();
			return child.get().getWindow();
		}

		@Implementation
		protected void removeAllActivities() {
			for (String id : new java.util.ArrayList<String>(children.keySet())) {
				destroyActivity(id, true);
			}
		}
	}
}
