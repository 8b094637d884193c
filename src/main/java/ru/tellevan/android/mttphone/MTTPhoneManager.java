package ru.tellevan.android.mttphone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import ru.tellevan.android.mttphone.core.CodecsProfile;
import ru.tellevan.android.mttphone.core.MTTCodec;
import ru.tellevan.android.mttphone.core.MTTPhoneAddress;
import ru.tellevan.android.mttphone.core.MTTPhoneCall;
import ru.tellevan.android.mttphone.core.MTTPhoneCallParams;
import ru.tellevan.android.mttphone.core.MTTPhoneChatRoom;
import ru.tellevan.android.mttphone.core.MTTPhoneCore;
import ru.tellevan.android.mttphone.core.MTTPhoneCoreException;
import ru.tellevan.android.mttphone.core.MTTPhoneCoreFactory;
import ru.tellevan.android.mttphone.core.MTTPhoneCoreListener;
import ru.tellevan.android.mttphone.core.MTTPhoneFriend;
import ru.tellevan.android.mttphone.core.MTTPhoneProxyConfig;
import ru.tellevan.android.mttphone.core.PayloadType;
import ru.tellevan.android.mttphone.network.NetworkManager;
import ru.tellevan.android.mttphone.service.AudioState;
import ru.tellevan.android.system.Log;

/**
 * Owns the SIP core: creates it for the service, configures it from the preferences, drives its
 * main loop and passes its events on to the {@link MTTPhoneServiceListener}.
 */
public final class MTTPhoneManager implements MTTPhoneCoreListener {

	/**
	 * A view or holder of the number to call and of the name shown for it.
	 */
	public interface AddressType {
		void setText(CharSequence s);
		CharSequence getText();
		void setTo(String to);
		String getTo();
		void setDisplayedName(String s);
		String getDisplayedName();
	}

	/**
	 * Events of the core, as the service receives them.
	 */
	public interface MTTPhoneServiceListener {
		void onGlobalStateChanged(MTTPhoneCore.GlobalState state);
		void onRegistrationStateChanged(MTTPhoneCore.RegistrationState state, String message);
		void onCallStateChanged(MTTPhoneCall call, MTTPhoneCall.State state, String message);
		void onTextReceived(MTTPhoneCore lc, MTTPhoneChatRoom cr, MTTPhoneAddress from, String message);
		void notifyPresenceReceived(MTTPhoneCore lc, MTTPhoneFriend lf);
		void onDisplayStatus(String message);
		void onAudioStateChanged(AudioState state);
		/**
		 * The listener sets the data source; the manager then prepares and plays it.
		 */
		void onRingerPlayerCreated(MediaPlayer mRingerPlayer);
		void tryingNewOutgoingCallButAlreadyInCall();
		void tryingNewOutgoingCallButCannotGetCallParameters();
		void tryingNewOutgoingCallButWrongDestinationAddress();
	}

	public interface EcCalibrationListener {
		void onEcCalibrationStatus(MTTPhoneCore.EcCalibratorStatus status, int delayMs);
	}

	/**
	 * Interval of the core's main loop, in milliseconds.
	 */
	private static final int ITERATE_INTERVAL = 20;
	private static final String MAIN_DIR = "MTTPhone";
	private static final String RECORD_DIR = "records";

	private static MTTPhoneManager instance;

	private final Context mServiceContext;
	private final MTTPhoneServiceListener serviceListener;
	private final AudioManager mAudioManager;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final BroadcastReceiver mKeepAliveReceiver = new KeepAliveReceiver();
	private MTTPhoneCore mLc;
	private MediaPlayer mRingerPlayer;
	private EcCalibrationListener ecCalibrationListener;
	private String lastLcStatusMessage;

	private final Runnable mIterateTask = new Runnable() {
		@Override
		public void run() {
			if (mLc != null) {
				mLc.iterate();
				mHandler.postDelayed(this, ITERATE_INTERVAL);
			}
		}
	};

	private MTTPhoneManager(Context c, MTTPhoneServiceListener listener) {
		mServiceContext = c;
		serviceListener = listener;
		mAudioManager = (AudioManager) c.getSystemService(Context.AUDIO_SERVICE);
	}

	/**
	 * Creates the core, registers with the stored account and starts the main loop. Only the
	 * service calls this, once.
	 */
	public static synchronized void createAndStart(Context c, MTTPhoneServiceListener listener) {
		if (instance != null) {
			throw new RuntimeException("MTTPhoneManager is already initialized");
		}
		instance = new MTTPhoneManager(c, listener);
		instance.startLibMTTPhone(c);
	}

	private void startLibMTTPhone(Context c) {
		try {
			copyIfNotExist(c, R.raw.mttphonerc, c.getFilesDir().getAbsolutePath() + "/.mttphonerc");
		} catch (IOException e) {
			Log.e(e, "Cannot copy the core configuration");
		}
		mLc = MTTPhoneCoreFactory.createMTTPhoneCore(this, c);
		try {
			mLc.setRecordDirectory(getRecordDirName());
		} catch (IOException e) {
			Log.w(e, "No directory for call records");
		}
		CodecsProfile.load(c);
		try {
			initFromConf(c);
		} catch (MTTPhoneConfigException e) {
			Log.w("No valid settings found: ", e.getMessage());
		} catch (MTTPhoneException e) {
			Log.e(e, "Cannot configure the core");
		}
		mHandler.post(mIterateTask);

		// Screen on/off broadcasts only reach receivers registered at run time.
		IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		c.registerReceiver(mKeepAliveReceiver, filter);

		// The connectivity broadcast may never come, so the current state is pushed once.
		NetworkManager.resetNetworkReachable(c);
	}

	private static void copyIfNotExist(Context c, int ressourceId, String target) throws IOException {
		File file = new File(target);
		if (!file.exists()) {
			InputStream in = c.getResources().openRawResource(ressourceId);
			FileOutputStream out = new FileOutputStream(file);
			try {
				byte[] buff = new byte[4096];
				int readByte;
				while ((readByte = in.read(buff)) != -1) {
					out.write(buff, 0, readByte);
				}
			} finally {
				out.close();
				in.close();
			}
		}
	}

	/**
	 * Stops the core and forgets it; getInstance() and getLc() return null afterwards.
	 */
	public static synchronized void destroy(Context c) {
		if (instance == null) {
			return;
		}
		instance.mHandler.removeCallbacks(instance.mIterateTask);
		try {
			c.unregisterReceiver(instance.mKeepAliveReceiver);
		} catch (IllegalArgumentException e) {
			Log.w(e, "Keep alive receiver was not registered");
		}
		instance.stopRinging();
		MTTPhoneCore lc = instance.mLc;
		instance.mLc = null;
		lc.destroy();
		instance = null;
	}

	public static MTTPhoneManager getInstance() {
		return instance;
	}

	public static MTTPhoneCore getLc() {
		MTTPhoneManager m = instance;
		return m == null ? null : m.mLc;
	}

	/**
	 * Applies the account, transport, STUN and echo settings of the default preferences to the
	 * core and (re)registers. The default proxy config is updated in place once it exists. After the
	 * first launch, an empty login or password has the main screen, if there is one, check for it
	 * when it resumes.
	 */
	public void initFromConf(Context context) throws MTTPhoneException {
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
		String username = p.getString(context.getString(R.string.pref_username_key), "");
		String password = p.getString(context.getString(R.string.pref_passwd_key), "");
		String domain = p.getString(context.getString(R.string.pref_domain_key), "");
		// On the first launch the login screen fills them in before the main screen shows again.
		if ((username.length() == 0 || password.length() == 0) && !PhonePreferenceManager.isFirstLaunch(context)
				&& MTTPhoneActivity.isInstanciated()) {
			MTTPhoneActivity.instance().requestEmptyLoginOrPasswordCheck();
		}
		if (username.length() == 0 || domain.length() == 0) {
			throw new MTTPhoneConfigException("No username or domain");
		}
		String identity = "sip:" + username + "@" + domain;

		// The proxy setting is used only when the outbound proxy is enabled.
		String proxy = p.getString(context.getString(R.string.pref_proxy_key), "");
		if (!p.getBoolean(context.getString(R.string.pref_enable_outbound_proxy_key), false) || proxy.length() == 0) {
			proxy = domain;
		}
		if (!proxy.startsWith("sip:")) {
			proxy = "sip:" + proxy;
		}

		boolean standardPorts = p.getBoolean(context.getString(R.string.pref_transport_use_standard_ports_key), false);
		boolean udp = p.getBoolean(context.getString(R.string.pref_transport_udp_key), true);
		boolean tcp = p.getBoolean(context.getString(R.string.pref_transport_tcp_key), false);
		boolean tls = p.getBoolean(context.getString(R.string.pref_transport_tls_key), false);
		mLc.setSignalingTransportPorts(udp ? port(standardPorts, 5060) : 0,
				tcp ? port(standardPorts, 5060) : 0,
				tls ? port(standardPorts, 5061) : 0);
		if (!udp && (tcp || tls)) {
			proxy = proxy + ";transport=" + (tcp ? "tcp" : "tls");
		}

		mLc.setStunServer(p.getString(context.getString(R.string.pref_stun_server_key), ""));
		mLc.enableEchoCancellation(p.getBoolean(context.getString(R.string.pref_echo_cancellation_key), false));
		mLc.enableEchoLimiter(p.getBoolean(context.getString(R.string.pref_echo_limiter_key), false));

		mLc.clearAuthInfos();
		mLc.addAuthInfo(MTTPhoneCoreFactory.createAuthInfo(username, password, null));

		try {
			MTTPhoneProxyConfig cfg = mLc.getDefaultProxyConfig();
			if (cfg == null) {
				cfg = MTTPhoneCoreFactory.createProxyConfig(identity, proxy, null, false);
				mLc.addProxyConfig(cfg);
				mLc.setDefaultProxyConfig(cfg);
			}
			cfg.edit();
			cfg.setIdentity(identity);
			cfg.setProxy(proxy);
			cfg.setExpires(PhonePreferenceManager.getProxyExpireTime(context));
			cfg.enableRegister(true);
			cfg.done();
		} catch (MTTPhoneCoreException e) {
			throw new MTTPhoneConfigException("Wrong settings: " + identity + " via " + proxy, e);
		}
	}

	/**
	 * A standard port, or a random one above 1024 so that several clients behind one NAT differ.
	 */
	private static int port(boolean standard, int standardPort) {
		return standard ? standardPort : 1024 + (int) (Math.random() * (65535 - 1024));
	}

	/**
	 * Enables each audio codec of the core as its preference says.
	 */
	public void initCodecFromConfig() throws MTTPhoneException {
		try {
			for (PayloadType pt : mLc.getAudioCodecs()) {
				mLc.enablePayloadType(pt, PhonePreferenceManager.isCodecEnabled(mServiceContext, pt.getMime()));
			}
		} catch (MTTPhoneCoreException e) {
			throw new MTTPhoneException("Cannot enable codecs", e);
		}
	}

	/**
	 * First run: ranks the codecs in their default order and enables them from the preferences.
	 */
	public void initializePayloads() {
		MTTCodec[] codecs = { MTTCodec.ILBC_CODEC, MTTCodec.GSM_CODEC, MTTCodec.G722_CODEC,
				MTTCodec.PCMU_CODEC, MTTCodec.PCMA_CODEC, MTTCodec.SILK_CODEC, MTTCodec.AMR_CODEC,
				MTTCodec.SPEEX_CODEC, MTTCodec.OPUS_CODEC };
		for (MTTCodec codec : codecs) {
			mLc.setCodecRank(codec.getMimetype(), codec.getOrder());
		}
		mLc.resortAudioCodec();
		try {
			initCodecFromConfig();
		} catch (MTTPhoneException e) {
			Log.e(e, "Cannot initialize payloads");
		}
	}

	/**
	 * Calls address.getTo(). Problems that are not errors of the core are reported to the
	 * service listener.
	 */
	public void newOutgoingCall(AddressType address) throws MTTPhoneCoreException {
		newOutgoingCall(address.getTo(), address.getDisplayedName());
	}

	private void newOutgoingCall(String to, String displayName) throws MTTPhoneCoreException {
		if (mLc.isIncall()) {
			serviceListener.tryingNewOutgoingCallButAlreadyInCall();
			return;
		}
		MTTPhoneAddress lAddress;
		try {
			lAddress = mLc.interpretUrl(to);
		} catch (MTTPhoneCoreException e) {
			serviceListener.tryingNewOutgoingCallButWrongDestinationAddress();
			return;
		}
		if (displayName != null && displayName.length() > 0) {
			lAddress.setDisplayName(displayName);
		}
		MTTPhoneCallParams params = mLc.createDefaultCallParameters();
		if (params == null) {
			serviceListener.tryingNewOutgoingCallButCannotGetCallParameters();
			return;
		}
		mLc.inviteAddressWithParams(lAddress, params);
	}

	/**
	 * Calls the registration test number.
	 */
	public void newTestCall(Context context) {
		try {
			newOutgoingCall(context.getString(R.string.test_number), null);
		} catch (MTTPhoneCoreException e) {
			Log.e(e, "Cannot place the test call");
			terminateCall();
		}
	}

	/**
	 * @return true when an incoming call was waiting and is now accepted.
	 */
	public boolean acceptCallIfIncomingPending() throws MTTPhoneCoreException {
		if (mLc.isInComingInvitePending()) {
			mLc.acceptCall(mLc.getCurrentCall());
			return true;
		}
		return false;
	}

	public void terminateCall() {
		MTTPhoneCall call = mLc.getCurrentCall();
		if (call != null) {
			mLc.terminateCall(call);
		}
	}

	/**
	 * @return the display name of the current call's remote party, or its user name.
	 */
	public String extractADisplayName() {
		MTTPhoneCall call = mLc.getCurrentCall();
		if (call == null) {
			return "";
		}
		MTTPhoneAddress remote = call.getRemoteAddress();
		String name = remote.getDisplayName();
		return (name != null && name.length() > 0) ? name : remote.getUserName();
	}

	public void routeAudioToSpeaker() {
		routeAudio(true);
	}

	public void routeAudioToReceiver() {
		routeAudio(false);
	}

	private void routeAudio(boolean speaker) {
		PhonePreferenceManager prefs = PhonePreferenceManager.getInstance();
		int mode = prefs.useSpecificAudioModeHack();
		if (mode != 0) {
			mAudioManager.setMode(mode);
		} else if (prefs.useGalaxySHack()) {
			mAudioManager.setMode(speaker ? AudioManager.MODE_NORMAL : AudioManager.MODE_IN_CALL);
		}
		mAudioManager.setSpeakerphoneOn(speaker);
		serviceListener.onAudioStateChanged(speaker ? AudioState.SPEAKER : AudioState.EARPIECE);
	}

	public static boolean isSpeakerOn() {
		MTTPhoneManager m = instance;
		return m != null && m.mAudioManager.isSpeakerphoneOn();
	}

	/**
	 * Moves the in-call volume by delta volume units, within 0..max.
	 */
	public void adjustSoftwareVolume(int delta, int steps) {
		int volume = mAudioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL) + delta;
		volume = Math.max(0, Math.min(volume, getStreamMaxVolume()));
		mAudioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, volume, 0);
	}

	public static int getStreamMaxVolume() {
		MTTPhoneManager m = instance;
		return m == null ? 0 : m.mAudioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
	}

	/**
	 * @return the volume change of one of steps equal parts of the range.
	 */
	public static int getStreamDeltaVolume(int steps) {
		return getStreamMaxVolume() / steps;
	}

	/**
	 * @return the in-call volume as a part of its maximum, 0..1.
	 */
	public static double getNormalizeVolume() {
		MTTPhoneManager m = instance;
		int max = getStreamMaxVolume();
		return max == 0 ? 0 : (double) m.mAudioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL) / max;
	}

	public static void setNormalizeVolume(double volume) {
		MTTPhoneManager m = instance;
		if (m != null) {
			int level = (int) Math.round(volume * getStreamMaxVolume());
			m.mAudioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, level, 0);
		}
	}

	public void startEcCalibration(EcCalibrationListener l) throws MTTPhoneCoreException {
		ecCalibrationListener = l;
		mLc.startEchoCalibration();
	}

	/**
	 * @return the application's directory on the external storage, created when missing.
	 */
	public static String getMainDirName() throws IOException {
		return makeDir(new File(Environment.getExternalStorageDirectory(), MAIN_DIR));
	}

	/**
	 * @return the directory of the call records, created when missing.
	 */
	public static String getRecordDirName() throws IOException {
		return makeDir(new File(getMainDirName(), RECORD_DIR));
	}

	private static String makeDir(File dir) throws IOException {
		if (!dir.isDirectory() && !dir.mkdirs()) {
			throw new IOException("Cannot create " + dir);
		}
		return dir.getAbsolutePath();
	}

	public String getLastLcStatusMessage() {
		return lastLcStatusMessage;
	}

	public void setLastLcStatusMessage(String message) {
		lastLcStatusMessage = message;
	}

	private void startRinging() {
		stopRinging();
		mRingerPlayer = new MediaPlayer();
		mRingerPlayer.setAudioStreamType(AudioManager.STREAM_RING);
		try {
			serviceListener.onRingerPlayerCreated(mRingerPlayer);
			mRingerPlayer.prepare();
			mRingerPlayer.setLooping(true);
			mRingerPlayer.start();
		} catch (Exception e) {
			Log.e(e, "Cannot play the ring tone");
		}
	}

	private void stopRinging() {
		if (mRingerPlayer != null) {
			mRingerPlayer.release();
			mRingerPlayer = null;
		}
	}

	/* Events of the core, delivered on the main thread by iterate() */

	@Override
	public void globalState(MTTPhoneCore lc, MTTPhoneCore.GlobalState state, String message) {
		serviceListener.onGlobalStateChanged(state);
	}

	@Override
	public void registrationState(MTTPhoneCore lc, MTTPhoneProxyConfig cfg, MTTPhoneCore.RegistrationState state, String message) {
		serviceListener.onRegistrationStateChanged(state, message);
	}

	@Override
	public void callState(MTTPhoneCore lc, MTTPhoneCall call, MTTPhoneCall.State state, String message) {
		if (state == MTTPhoneCall.State.IncomingReceived) {
			startRinging();
		} else {
			stopRinging();
		}
		serviceListener.onCallStateChanged(call, state, message);
	}

	@Override
	public void textReceived(MTTPhoneCore lc, MTTPhoneChatRoom cr, MTTPhoneAddress from, String message) {
		serviceListener.onTextReceived(lc, cr, from, message);
	}

	@Override
	public void notifyPresenceReceived(MTTPhoneCore lc, MTTPhoneFriend lf) {
		serviceListener.notifyPresenceReceived(lc, lf);
	}

	@Override
	public void displayStatus(MTTPhoneCore lc, String message) {
		serviceListener.onDisplayStatus(message);
	}

	@Override
	public void ecCalibrationStatus(MTTPhoneCore lc, MTTPhoneCore.EcCalibratorStatus status, int delayMs) {
		if (ecCalibrationListener != null) {
			ecCalibrationListener.onEcCalibrationStatus(status, delayMs);
		}
	}
}
