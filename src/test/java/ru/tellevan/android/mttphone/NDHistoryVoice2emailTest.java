/*
 * Robolectric tests of the voice2email page of NDHistory. setUp starts the registered app, adds a
 * user with two voice messages to the JSON server, one day apart, and launches the history screen.
 * openList switches the view pager to the voice2email page, which makes the fragment load the list
 * from the server. The tests then check the order of the list, the request parameters, playback of
 * a downloaded mp3, and deleting through the context menu, including a delete the server refuses.
 */
package ru.tellevan.android.mttphone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.ListView;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import ru.tellevan.android.mttphone.server.AppJsonServer;
import ru.tellevan.android.mttphone.server.JsonRpcServer;

/** Voice2email in the history tab: the operator's list, listening to a message, deleting. */
@RunWith(RobolectricTestRunner.class)
public class NDHistoryVoice2emailTest {
	private Application app;
	private JsonRpcServer server;
	private NDHistory history;

	@Before
	public void setUp() {
		app = RegisteredApp.start();
		server = AppJsonServer.get();
		server.addUser(RegisteredApp.ME, "secret", "me@mail.example");
		server.addVoiceMessage(RegisteredApp.ME, "74951234567", 1700000000L);
		// The second message is 86400 s newer, so it is listed first.
		server.addVoiceMessage(RegisteredApp.ME, "74957654321", 1700086400L);
		history = RegisteredApp.launch(NDHistory.class, new Intent(app, NDHistory.class));
	}

	@After
	public void tearDown() {
		RegisteredApp.stop();
	}

	/** Shows the voice2email page, which loads the list. */
	private ListView openList() {
		((ViewPager) history.findViewById(R.id.leaf_viewpager)).setCurrentItem(NDHistory.VOICE2EMAIL_FRAGMENT_ID);
		RegisteredApp.idle();
		// The fragment's view exists only after the page has been shown and the looper has idled.
		return (ListView) history.getFragments()[NDHistory.VOICE2EMAIL_FRAGMENT_ID].getView().findViewById(R.id.listview);
	}

	private Voice2EmailItem item(ListView list, int i) {
		return (Voice2EmailItem) list.getAdapter().getItem(i);
	}

	@Test
	public void listsTheMessagesNewestFirst() {
		ListView list = openList();
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("m2", item(list, 0).getId());
		assertEquals("m1", item(list, 1).getId());
		assertEquals(1, server.getRequests("getVMMesageList").size());
		// The list request carries the user's login and password, in that order. The cast makes
		// Arrays.asList build a List of Object.
		assertEquals(Arrays.asList((Object) RegisteredApp.ME, "secret"), server.getRequests("getVMMesageList").get(0).params);
	}

	@Test
	public void tappingAMessageDownloadsItsMp3AndOpensItInAPlayer() throws Exception {
		ListView list = openList();
		// Row 1 is the older message, the first one added to the server, so its mp3 is compared
		// with voicemail entry 0.
		list.performItemClick(RegisteredApp.row(list, 1), 1, 1);
		RegisteredApp.idle();
		Intent play = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, play.getAction());
		assertEquals("audio/mpeg3", play.getType());
		// The player intent points at a local file, so the downloaded bytes are read back from its
		// path.
		byte[] file = Files.readAllBytes(new File(play.getData().getPath()).toPath());
		assertArrayEquals(server.getUser(RegisteredApp.ME).voicemail.get(0).mp3, file);
	}

	@Test
	public void removingAMessageFromTheContextMenuDeletesItOnTheServerAndReloads() {
		ListView list = openList();
		list.getOnItemLongClickListener().onItemLongClick(list, RegisteredApp.row(list, 0), 0, 0);
		// The context menu is a private field of the fragment and is read by reflection. Its first
		// button deletes the message.
		ContextMenu<?> menu = ReflectionHelpers.getField(history.getFragments()[NDHistory.VOICE2EMAIL_FRAGMENT_ID],
				"contextMenu");
		((ViewGroup) menu.getContentView().findViewById(R.id.context_buttons)).getChildAt(0).performClick();
		RegisteredApp.idle();
		assertEquals(1, server.getUser(RegisteredApp.ME).voicemail.size());
		assertEquals("m1", server.getUser(RegisteredApp.ME).voicemail.get(0).id);
		assertEquals(1, list.getAdapter().getCount());
		// A successful delete also reloads the list, so the list request has now been made twice.
		assertEquals(2, server.getRequests("getVMMesageList").size());
	}

	@Test
	public void aFailedDeleteIsStoredAsAnErrorAndTheListIsReloaded() {
		ListView list = openList();
		// Only the next deleteVMMessage call gets status 500.
		server.replyOnce("deleteVMMessage", 500, "");
		list.getOnItemLongClickListener().onItemLongClick(list, RegisteredApp.row(list, 0), 0, 0);
		ContextMenu<?> menu = ReflectionHelpers.getField(history.getFragments()[NDHistory.VOICE2EMAIL_FRAGMENT_ID],
				"contextMenu");
		((ViewGroup) menu.getContentView().findViewById(R.id.context_buttons)).getChildAt(0).performClick();
		RegisteredApp.idle();
		assertEquals(2, list.getAdapter().getCount());
		// The failure is kept in the default preferences under this key, and both messages stay in
		// the list after the reload.
		assertTrue(PhonePreferenceManager.defaultPreferences(app).contains("json_error_data#69"));
	}
}
