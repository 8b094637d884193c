/*
 * Checks that showing the main screen compares the core's number-pool hash with the server's and
 * downloads the pools only when the two differ. setUp registers the operator account and turns on
 * the static flag that permits the check. tearDown turns the flag off again, because a static
 * field outlives the test.
 */
package ru.tellevan.android.mttphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.tellevan.android.mttphone.server.AppJsonServer;
import ru.tellevan.android.mttphone.server.JsonRpcServer;
import ru.tellevan.android.system.NumberRange;

/** The operator's number pools, checked by their hash when the main screen resumes (where the code enables it). */
@RunWith(RobolectricTestRunner.class)
public class NumberPoolUpdateTest {
	private Application app;
	private JsonRpcServer server;

	@Before
	public void setUp() {
		app = RegisteredApp.start();
		server = AppJsonServer.get();
		NDSettingsNetworkTest.registerOnTheOperator(app);
		LocalConstants.POOLS_UPDATE_REQUEST_ENABLED = true;
	}

	@After
	public void tearDown() {
		LocalConstants.POOLS_UPDATE_REQUEST_ENABLED = false;
		RegisteredApp.stop();
	}

	/**
	 * The method names of all requests the server received, in order, so the sequence can be
	 * compared as one string.
	 */
	private List<String> methods() {
		List<String> result = new ArrayList<String>();
		for (JsonRpcServer.Request r : server.getRequests()) {
			result.add(r.method);
		}
		return result;
	}

	@Test
	public void anotherHashDownloadsThePoolsIntoTheCore() {
		Hashtable<String, NumberRange> older = new Hashtable<String, NumberRange>();
		// An old pool from 79160000000 to 79169999999; its hash differs from the server's.
		older.put("1", new NumberRange("79160000000", "79169999999", "Operator", "1"));
		MTTPhoneManager.getLc().setNumberRange(older);
		assertTrue(MTTContactItem.isYouMagicNumber("79160000005"));
		RegisteredApp.main(MTTPhoneActivity.DIALER_TAB);
		// A differing hash leads to checkForUpdate followed by getNumberPool, and the core then
		// takes the server's hash.
		assertEquals("[checkForUpdate, getNumberPool]", methods().toString());
		assertEquals(server.getPoolHash(), MTTPhoneManager.getLc().getNumberRangeHash());
		// The server's pools replace the old one: a number inside them now matches, and
		// 79160000005 from the old range no longer does.
		assertTrue(MTTContactItem.isYouMagicNumber("74991234567"));
		assertFalse(MTTContactItem.isYouMagicNumber("79160000005"));
		// Right after a check, isTime reports that no further check is due.
		assertFalse(NumberRange.isTime(app));
	}

	@Test
	public void theSameHashOnlyRecordsTheCheckAndADayMustPassBeforeTheNext() {
		RegisteredApp.main(MTTPhoneActivity.DIALER_TAB);
		assertEquals("[checkForUpdate]", methods().toString());
		assertFalse(NumberRange.isTime(app));
		RegisteredApp.main(MTTPhoneActivity.DIALER_TAB);
		// Showing the screen again at once sends nothing, so the count stays at one.
		assertEquals(1, server.getRequests().size());
	}
}
