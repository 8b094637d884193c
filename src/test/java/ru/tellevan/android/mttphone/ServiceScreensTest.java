/*
 * Opens the errors list and the additional service screen on a running phone and checks what they
 * show and what they do. A RunningPhone is started before each test and stopped after it. Each
 * test builds its screen directly, then reads the engine's codec ranks or the next started
 * activity.
 */
package ru.tellevan.android.mttphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import ru.tellevan.android.mttphone.engine.Engine;
import ru.tellevan.android.mttphone.json.JSONErrorData;

/** The hidden service screens the dialer's secret codes open. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ServiceScreensTest {
	/**
	 * JUnit creates a new instance for each test, so every test gets its own phone.
	 */
	private final RunningPhone phone = new RunningPhone();

	@Before
	public void setUp() {
		phone.start();
	}

	@After
	public void tearDown() {
		phone.stop();
	}

	@Test
	public void errorsScreenListsTheStoredParserErrors() {
		// Two errors with the same first value 5 and counts 2 and 1 are expected to appear as a
		// single line counting 3.
		PhonePreferenceManager.storeErrorData(phone.app, new JSONErrorData(5, 2, 0));
		PhonePreferenceManager.storeErrorData(phone.app, new JSONErrorData(5, 1, 0));
		ErrorsDisplayActivity errors = Robolectric.buildActivity(ErrorsDisplayActivity.class).setup().get();
		String text = ((TextView) errors.findViewById(R.id.errors_text)).getText().toString();
		assertTrue(text, text.startsWith("JSON Error #5 * 3 @ "));
		assertEquals(1, text.split("\n").length);
	}

	@Test
	public void codecButtonSwapsILBCAndGSM() {
		// A snapshot taken before the screen opens, so the click's effect can be compared against
		// it.
		Map<String, Integer> before = Engine.get().getCodecRanks();
		AdditionalActivity additional = Robolectric.buildActivity(AdditionalActivity.class,
				new Intent(Intent.ACTION_MAIN)).setup().get();
		additional.findViewById(R.id.spec_resort).performClick();
		Map<String, Integer> after = Engine.get().getCodecRanks();
		// After one click, each of the two codecs holds the other's former rank.
		assertEquals(before.get("iLBC"), after.get("GSM"));
		assertEquals(before.get("GSM"), after.get("iLBC"));
	}

	@Test
	public void specialPreferencesOpenFromTheServiceScreen() {
		AdditionalActivity additional = Robolectric.buildActivity(AdditionalActivity.class,
				new Intent(Intent.ACTION_MAIN)).setup().get();
		additional.findViewById(R.id.specPref).performClick();
		assertEquals(SpecialPreferences.class.getName(), phone.nextStarted().getComponent().getClassName());
	}
}
