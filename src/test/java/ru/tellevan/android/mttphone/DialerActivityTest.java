/*
 * Tests the dialer tab through a RunningPhone that setUp starts and tearDown stops. Digits are
 * typed with phone.dial and buttons are clicked on phone.dialer() views. Outcomes are read from
 * the core's current call and call logs, the latest toast or alert dialog, and phone.nextStarted.
 * The secret-code tests type a code and then long-click Erase, and expect the code's screen or
 * action only after that clear. The class runs in Robolectric's native graphics mode.
 */
package ru.tellevan.android.mttphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FilenameFilter;
import java.util.zip.ZipFile;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import ru.tellevan.android.mttphone.core.MTTPhoneChatRoom;
import ru.tellevan.android.mttphone.engine.Engine;

/** The dialer tab and the secret codes typed in it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DialerActivityTest {
	/**
	 * A new RunningPhone per test, since JUnit 4 creates a new test instance for each test.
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

	private TextView address() {
		return (TextView) phone.dialer().findViewById(R.id.SipUriAdress);
	}

	private void clear() {
		// A long click on Erase empties the field. idle then runs what the click posted, including
		// any secret-code action.
		phone.dialer().findViewById(R.id.Erase).performLongClick();
		RunningPhone.idle();
	}

	@Test
	public void deleteRemovesTheLastSymbolAndClearEmptiesTheField() {
		phone.dial("123");
		phone.dialer().findViewById(R.id.Erase).performClick();
		assertEquals("12", address().getText().toString());
		// Erase's short click removes one symbol; the long click removes everything.
		clear();
		assertEquals("", address().getText().toString());
	}

	@Test
	public void flagFollowsTheCountryOfTheNumber() {
		ImageView flag = (ImageView) phone.dialer().findViewById(R.id.flag_list);
		phone.dial("+4420");
		assertEquals(45, flag.getDrawable().getLevel()); // "GB" in MTTFlagActivity.ansiCodes
		// Clearing between the two numbers keeps "+7495" from being appended to "+4420".
		clear();
		phone.dial("+7495");
		assertEquals(2, flag.getDrawable().getLevel()); // "RU"
	}

	@Test
	public void malformedAddressGivesTheWarning() {
		// ",5" has nothing before the comma, so no call is placed and the toast quotes the address
		// as given.
		phone.dialer().setContactAddress(",5", null, null);
		phone.dialer().findViewById(R.id.Call).performClick();
		RunningPhone.idle();
		assertNull(MTTPhoneManager.getLc().getCurrentCall());
		assertEquals(phone.app.getString(R.string.warning_wrong_destination_address, ",5"),
				ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void unreachableNetworkShowsTheAlert() {
		Engine.get().setNetworkReachable(false);
		phone.dial("84951234567");
		phone.dialer().findViewById(R.id.Call).performClick();
		// The alert is read without idling, so it is shown synchronously on the click, and no call
		// is started.
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(alert);
		assertEquals(phone.app.getString(R.string.alert_dialog_network_unreachable),
				shadowOf(alert).getMessage().toString());
		assertNull(MTTPhoneManager.getLc().getCurrentCall());
	}

	@Test
	public void callIntentFromAnotherAppIsDialled() {
		phone.deliver(new Intent(Intent.ACTION_CALL, Uri.parse("tel:+74951234567")));
		assertNotNull(MTTPhoneManager.getLc().getCurrentCall());
		// The call is placed straight from the tel: URI. The field's formatting characters are
		// stripped before its digits are compared.
		assertEquals("74951234567", address().getText().toString().replaceAll("[^0-9]", ""));
	}

	@Test
	public void messageButtonOpensAChatOnlyForOperatorNumbers() {
		phone.dial("84951234567");
		phone.dialer().findViewById(R.id.SendMessage).performClick();
		// The 8495 number only shows the toast and starts no activity; the 8499 number opens
		// NDChat.
		assertEquals(phone.app.getString(R.string.message_button_toast), ShadowToast.getTextOfLatestToast());
		assertNull(phone.nextStarted());
		clear();
		phone.dial("84991110002");
		phone.dialer().findViewById(R.id.SendMessage).performClick();
		assertEquals(NDChat.class.getName(), phone.nextStarted().getComponent().getClassName());
	}

	@Test
	public void aTypedNumberReachesTheEngineAndTheCallLogAsDigits() {
		phone.dial("84991234567");
		// The field shows the number formatted, while the SIP URI and the call log carry digits
		// only at the default domain.
		assertEquals("8 (499) 123-45-67", address().getText().toString());
		phone.dialer().findViewById(R.id.Call).performClick();
		RunningPhone.idle();
		assertEquals("sip:84991234567@" + phone.app.getString(R.string.default_voip_domain),
				MTTPhoneManager.getLc().getCurrentCall().getRemoteAddress().asStringUriOnly());
		Engine.get().remoteHangup();
		RunningPhone.idle();
		assertEquals("84991234567", MTTPhoneManager.getLc().getCallLogs().get(0).getTo().getUserName());
	}

	@Test
	public void secretCodeOpensTheServiceScreen() {
		phone.dial("*#**###+");
		clear();
		assertEquals(AdditionalActivity.class.getName(), phone.nextStarted().getComponent().getClassName());
	}

	@Test
	public void secretCodeMustEndWithThePlus() {
		// A trailing digit after the "+" and a shortened code both start nothing.
		phone.dial("*#**###+1");
		clear();
		phone.dial("*#*##");
		clear();
		assertNull(phone.nextStarted());
	}

	@Test
	public void fiveStarsOpenTheStoredErrors() {
		phone.dial("*****");
		clear();
		assertEquals(ErrorsDisplayActivity.class.getName(), phone.nextStarted().getComponent().getClassName());
	}

	private static void missedCall() {
		// An incoming call hung up by the remote side before answering leaves one call log entry
		// per call.
		Engine.get().incomingCall("sip:79990000002@voip.example");
		RunningPhone.idle();
		Engine.get().remoteHangup();
		RunningPhone.idle();
	}

	@Test
	public void backupCodeStoresTheDataAndRestoreCodeBringsItBack() throws Exception {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(phone.app);
		String autostart = phone.app.getString(R.string.pref_autostart_key);
		prefs.edit().putBoolean(autostart, true).commit();
		missedCall();
		missedCall();
		MTTPhoneChatRoom room = MTTPhoneManager.getLc().createChatRoom("sip:79990000002@voip.example", phone.app);
		room.sendMessage("sip:79990000002@voip.example", "One");
		room.sendMessage("sip:79990000002@voip.example", "Two");
		// The backup code writes exactly one zip into the main directory, with three entries.
		phone.dial("*##*01*");
		clear();
		File[] archives = new File(MTTPhoneManager.getMainDirName()).listFiles(new FilenameFilter() {
			public boolean accept(File dir, String name) {
				return name.endsWith(".zip");
			}
		});
		assertEquals(1, archives.length);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Store data to: "));
		ZipFile zip = new ZipFile(archives[0]);
		assertEquals(3, zip.size());
		zip.close();

		// A third missed call and autostart turned off change the state after the backup, so the
		// restore must bring both back.
		missedCall();
		prefs.edit().putBoolean(autostart, false).commit();
		phone.dial("*##*02*");
		clear();
		AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(archives[0].getName(), shadowOf(chooser).getItems()[0].toString());
		// The restore code lists the archive first in a chooser. Picking it toasts its name,
		// finishes the main activity and starts MTTPhoneService.
		shadowOf(chooser).clickOnItem(0);
		assertEquals("Restore data from: " + archives[0].getName(), ShadowToast.getTextOfLatestToast());
		assertTrue(phone.main.get().isFinishing());
		assertEquals(MTTPhoneService.class.getName(), shadowOf(phone.app).getNextStartedService().getComponent().getClassName());
		// The system stops and starts the service as the app asked.
		phone.service.destroy();
		phone.service = Robolectric.buildService(MTTPhoneService.class).create();
		RunningPhone.idle();
		// After the service is rebuilt, the two logs, the two messages and autostart on match the
		// backup, not the later changes.
		assertEquals(2, MTTPhoneManager.getLc().getCallLogs().size());
		assertEquals(2, MTTPhoneManager.getLc().getListMessageOffset("", "", 10, 0).size());
		assertTrue(PreferenceManager.getDefaultSharedPreferences(phone.app).getBoolean(autostart, false));
	}
}
