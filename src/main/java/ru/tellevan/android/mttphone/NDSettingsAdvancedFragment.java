/*
 * Advanced settings tab that inflates its layout under a light theme. It creates proxy, STUN,
 * logging, transport, port, echo, volume, voice-to-email and codec-display settings and adds them
 * to the shared list that the base fragment saves on pause. Buttons open codec lists and start
 * echo calibration. While resumed, the tab is registered as a service callback under a fixed key,
 * and only changeRegistrationState does anything, passing the state to the voice-to-email status
 * setting.
 */
package ru.tellevan.android.mttphone;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import ru.tellevan.android.mttphone.core.MTTPhoneAddress;
import ru.tellevan.android.mttphone.core.MTTPhoneCall;
import ru.tellevan.android.mttphone.core.MTTPhoneChatRoom;
import ru.tellevan.android.mttphone.core.MTTPhoneCore;
import ru.tellevan.android.mttphone.core.MTTPhoneCoreException;
import ru.tellevan.android.mttphone.core.MTTPhoneFriend;
import ru.tellevan.android.mttphone.service.AudioState;
import ru.tellevan.android.mttphone.service.CallbackManager;
import ru.tellevan.android.mttphone.service.IServiceCallback;
import ru.tellevan.android.mttphone.ui.LeafTabFragment;
import ru.tellevan.android.system.Log;

public class NDSettingsAdvancedFragment extends NDSettingsFragment implements MTTPhoneManager.EcCalibrationListener, IServiceCallback {

	/**
	 * Created in setupSettings, so it exists only once the view has been built;
	 * changeRegistrationState depends on that.
	 */
	private NDSettingNetworkV2MStatus v2m;
	/**
	 * Key under which this fragment is registered with CallbackManager; unregistering uses the
	 * same key.
	 */
	private static final String CALLBACK_KEY = "DSNCE";

	public NDSettingsAdvancedFragment(String title) {
		super(title);
	}

	public static LeafTabFragment newInstance(String title) {
		LeafTabFragment f = new NDSettingsAdvancedFragment(title);
		initArgs(title, f);
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Context context = new ContextThemeWrapper(getActivity(), R.style.MTTTheme_Light);
		// The layout's root must be a ScrollView, since it is cast to one.
		View settings_view = inflater.cloneInContext(context).inflate(R.layout.settings_advanced, container, false);
		ScrollView root = (ScrollView) settings_view;
		setupSettings(root);
		setupDefaultButton((Button) root.findViewById(R.id.reset_default_settings));
		// The Wi-Fi codec button opens the codec list with true, the other codec button with
		// false.
		root.findViewById(R.id.codecs_wifi).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ActivityManager.showCodecList(getActivity(), true);

			}
		});
		root.findViewById(R.id.codecs_g).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ActivityManager.showCodecList(getActivity(), false);
			}
		});
		return root;
	}

	private void setupSettings(ViewGroup root) {
		final Activity activity = getActivity();
		// The proxy flag, proxy address and STUN server are initiable, so changing any of them
		// makes the base fragment re-init the core from config on pause. The address is added as a
		// dependant of the flag.
		NDSettingBoolean proxySetting = new NDSettingBooleanInitiable(R.string.pref_enable_outbound_proxy_key, false, root.findViewById(R.id.proxy), activity);
		NDSettingString proxyValue = new NDSettingStringInitiable(R.string.pref_proxy_key, "", (EditText) root.findViewById(R.id.proxy_value), activity);
		proxySetting.addDependant(proxyValue);
		NDSettingString stunValue = new NDSettingStringInitiable(R.string.pref_stun_server_key, "", (EditText) root.findViewById(R.id.stun_value), activity);
		settings.add(proxySetting);
		settings.add(proxyValue);
		settings.add(stunValue);
		settings.add(new NDSettingBooleanAction(R.string.pref_logging_switch_key, false, root.findViewById(R.id.logging), activity,
				new NDAction<Context>() {

					@Override
					public void performAction(Context context) {
						Context mContext = activity;
						Boolean logging = PhonePreferenceManager.getBoolean(R.string.pref_logging_switch_key, false, mContext);
						MTTPhoneManager.getLc().setBLogLevel(logging ? 1 : 0);
						PhonePreferenceManager.putBoolean(R.string.pref_debug_key, logging, mContext);
					}
				}));
		// The first transport in the resource array is the default one.
		String[] values = activity.getResources().getStringArray(R.array.transports);
		NDSettingSelectorTransports transports = new NDSettingSelectorTransports((LinearLayout) root.findViewById(R.id.transports_selector),
				values, values[0], activity);
		settings.add(transports);
		settings.add(new NDSettingBoolean(R.string.pref_transport_use_standard_ports_key, false, root.findViewById(R.id.standart_ports),
				activity));
		settings.add(new NDSettingBoolean(R.string.pref_echo_cancellation_key, true, root.findViewById(R.id.echo_limiter_speex), activity));
		settings.add(new NDSettingBoolean(R.string.pref_echo_limiter_key, false, root.findViewById(R.id.echo_limiter_silk), activity));
		settings.add(new NDSettingBoolean(R.string.pref_audio_soft_volume_key, false, root.findViewById(R.id.volume_control), activity));
		((TextView)root.findViewById(R.id.calibration)).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startEcCalibration();
			}
		});
		v2m = new NDSettingNetworkV2MStatus((ViewGroup) root.findViewById(R.id.voice2email), activity);
		settings.add(v2m);
		settings.add(new NDSettingBoolean(R.string.pref_displaycodec_key, true, root.findViewById(R.id.show_codec_info), activity));
	}

	@Override
	public void onResume() {
		super.onResume();
		// Registered only between onResume and onPause, so registration changes are not received
		// while the tab is paused.
		CallbackManager.registerCallback(CALLBACK_KEY, this);
	}

	@Override
	public void onPause() {
		super.onPause();
		CallbackManager.unregisterCallback(CALLBACK_KEY);
	}

	/**
	 * This fragment is passed as the calibration listener; a failure to start is logged as a
	 * warning and otherwise ignored.
	 */
	private synchronized void startEcCalibration() {
		try {
			MTTPhoneManager.getInstance().startEcCalibration(this);
		} catch (MTTPhoneCoreException e) {
			Log.w(e,"Cannot calibrate EC");
		}
	}

	@Override
	public void onEcCalibrationStatus(MTTPhoneCore.EcCalibratorStatus status, int delayMs) {
	}

	@Override
	public void onAudioStateChanged(AudioState state) {
	}

	@Override
	public void onGlobalStateChanged(MTTPhoneCore.GlobalState state) {
	}

	@Override
	public void onRegistrationStateChanged(MTTPhoneCore.RegistrationState state, String message) {
	}

	@Override
	public void onCallStateChanged(MTTPhoneCall call, MTTPhoneCall.State state, String message) {
	}

	@Override
	public void changeRegistrationState(boolean isReg) {
		// Forwards the new registration state to the voice-to-email status setting.
		v2m.onRegistrationStateChanged(isReg);
	}

	@Override
	public void notifyPresenceReceived(MTTPhoneCore lc, MTTPhoneFriend lf) {
	}

	@Override
	public void onTextReceived(MTTPhoneCore lc, MTTPhoneChatRoom cr, MTTPhoneAddress from, String message) {
	}

	@Override
	public void onDisplayStatus(String message) {
	}

	@Override
	public void onConnectionTypeReceived(int type) {

	}

	@Override
	public void onWrongDestinationAddress() {
	}

	@Override
	public void onCannotGetCallParameters() {
	}

	@Override
	public void onAlreadyInCall() {
	}

}
