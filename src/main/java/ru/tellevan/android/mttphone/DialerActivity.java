package ru.tellevan.android.mttphone;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import ru.tellevan.android.mttphone.core.MTTPhoneAddress;
import ru.tellevan.android.mttphone.core.MTTPhoneCall;
import ru.tellevan.android.mttphone.core.MTTPhoneChatRoom;
import ru.tellevan.android.mttphone.core.MTTPhoneCore;
import ru.tellevan.android.mttphone.core.MTTPhoneFriend;
import ru.tellevan.android.mttphone.service.AudioState;
import ru.tellevan.android.mttphone.service.CallbackManager;
import ru.tellevan.android.mttphone.service.IServiceCallback;
import ru.tellevan.android.mttphone.ui.ActionTable;
import ru.tellevan.android.mttphone.ui.Numpad;
import ru.tellevan.android.mttphone.ui.PictureButton;

/**
 * The dialer tab: the address field with the country flag, the numpad and the call buttons. The
 * buttons run the actions of the phone controller, which acts on this screen while it is in
 * front. Each outgoing call opens the in-call screen.
 */
public class DialerActivity extends MTTFlagActivity implements NDContactNumberDispenser,
		NDAddressChangedListener, IServiceCallback {

	private static final String CALLBACK_KEY = "DialerActivity";

	private static DialerActivity instance;

	/**
	 * Returns null while the dialer tab has not been created.
	 */
	public static DialerActivity instance() {
		return instance;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		setContentView(MTTThemeResourceManager.getCurrentDialerLayout(this));
		setupFlagViews();

		mAddress = MTTPhoneController.getAddressView(this);
		mAddress.setOnAddressChangedListener(this);

		MTTPhoneController controller = MTTPhoneActivity.getController();
		ActionTable actionTable = (controller == null) ? null : controller.getActionTable();
		((Numpad) findViewById(R.id.numpad)).setActionTable(actionTable);
		((PictureButton) findViewById(R.id.Erase)).setActionTable(actionTable);
		((PictureButton) findViewById(R.id.Call)).setActionTable(actionTable);
		((PictureButton) findViewById(R.id.AddContact)).setActionTable(actionTable);
		((PictureButton) findViewById(R.id.SendMessage)).setActionTable(actionTable);

		// Registered for the dialer's whole life, so a call placed while another tab is shown
		// also opens the in-call screen.
		CallbackManager.registerCallback(CALLBACK_KEY, this);

		// The tab's intent carries the data of the intent that launched the application.
		if (getIntent().getData() != null) {
			newOutgoingCall(getIntent());
		}
	}

	@Override
	protected void onDestroy() {
		if (instance == this) {
			instance = null;
			CallbackManager.unregisterCallback(CALLBACK_KEY);
		}
		super.onDestroy();
	}

	/**
	 * Puts a number, with the contact's name and picture if known, into the address field.
	 */
	public void setContactAddress(String address, String displayedName, Uri pictureUri) {
		mAddress.setContactAddress(address, displayedName);
		mAddress.setPictureUri(pictureUri);
		mAddress.setSelection(mAddress.length());
	}

	/**
	 * Calls the number of a call intent (tel: URI) through the controller's call action.
	 */
	public void newOutgoingCall(Intent intent) {
		String number = TelephoneNumber.newUniformFromUri(intent.getData());
		if (number.length() > 0) {
			setContactAddress(number, null, null);
			MTTPhoneController controller = MTTPhoneActivity.getController();
			if (controller != null) {
				controller.setActivity(this);
				controller.exec(getString(R.string.MTTCALL), "");
			}
		}
	}

	@Override
	public String getContactNumber() {
		return TelephoneNumber.uniform(mAddress.getText().toString());
	}

	/**
	 * Typing on the soft keyboard changes the field without the numpad actions, so the number
	 * history and the flag follow the field itself.
	 */
	@Override
	public void onAddressChanged(String number) {
		updateTelephoneNumberHistory(number);
		updateCountryCodeAndFlag();
	}

	@Override
	public void onWrongDestinationAddress() {
		super.onWrongDestinationAddress();
	}

	/**
	 * An outgoing call opens the in-call screen; the text after a comma of the number is the DTMF
	 * sent once the call is connected.
	 */
	@Override
	public void onCallStateChanged(MTTPhoneCall call, MTTPhoneCall.State state, String message) {
		if (state == MTTPhoneCall.State.OutgoingInit && call != null && MTTPhoneActivity.isInstanciated()) {
			MTTPhoneAddress remote = call.getRemoteAddress();
			String dtmf = remote.getDTMF();
			String address = remote.getUserName() + ((dtmf != null && dtmf.length() > 0) ? "," + dtmf : "");
			MTTPhoneActivity.instance().startIncallActivity(MTTPhoneManager.getInstance().extractADisplayName(),
					mAddress.getPictureUri(), address, false);
		}
	}

	@Override
	public void changeRegistrationState(boolean isReg) {
		//no action
	}

	@Override
	public void onConnectionTypeReceived(int type) {
		//no action
	}

	@Override
	public void onGlobalStateChanged(MTTPhoneCore.GlobalState state) {
		//no action
	}

	@Override
	public void onRegistrationStateChanged(MTTPhoneCore.RegistrationState state, String message) {
		//no action
	}

	@Override
	public void onDisplayStatus(String message) {
		//no action
	}

	@Override
	public void onTextReceived(MTTPhoneCore lc, MTTPhoneChatRoom cr, MTTPhoneAddress from, String message) {
		//no action
	}

	@Override
	public void onCannotGetCallParameters() {
		//no action
	}

	@Override
	public void onAlreadyInCall() {
		//no action
	}

	@Override
	public void onAudioStateChanged(AudioState state) {
		//no action
	}

	@Override
	public void notifyPresenceReceived(MTTPhoneCore lc, MTTPhoneFriend lf) {
		//no action
	}
}
