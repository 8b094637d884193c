/*
 * Android service that keeps a static reference to itself while alive, starts MTTPhoneManager and
 * contact sync when created, and receives the core's callbacks for global, registration, call,
 * text and presence events. Most callbacks are forwarded to CallbackManager as well as to the
 * service's own listener lists. Global and registration changes drive an ongoing status
 * notification. The icon level and text of that notification are kept in lastState and
 * lastStateMessageId, so setIntents can show them again once the starter supplies intents. A
 * successful registration on the default VoIP domain starts a periodic presence publish and may
 * refresh subscriptions on a single worker thread.
 */
package ru.tellevan.android.mttphone;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.concurrent.Executor;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import ru.tellevan.android.mttphone.core.ChatEvent;
import ru.tellevan.android.mttphone.core.ChatEventDispatcher;
import ru.tellevan.android.mttphone.core.ChatEventListener;
import ru.tellevan.android.mttphone.core.CodecsProfile;
import ru.tellevan.android.mttphone.core.Hacks;
import ru.tellevan.android.mttphone.core.MTTPhoneAddress;
import ru.tellevan.android.mttphone.core.MTTPhoneCall;
import ru.tellevan.android.mttphone.core.MTTPhoneChatRoom;
import ru.tellevan.android.mttphone.core.MTTPhoneCore;
import ru.tellevan.android.mttphone.core.MTTPhoneFriend;
import ru.tellevan.android.mttphone.core.MTTPhoneMessage;
import ru.tellevan.android.mttphone.core.MTTPhoneMessageDispatcher;
import ru.tellevan.android.mttphone.core.MTTPhoneMessageItem;
import ru.tellevan.android.mttphone.core.MTTPhoneMessageListener;
import ru.tellevan.android.mttphone.core.RegistrationStateEvent;
import ru.tellevan.android.mttphone.core.RegistrationStateListener;
import ru.tellevan.android.mttphone.event.Event;
import ru.tellevan.android.mttphone.event.EventListener;
import ru.tellevan.android.mttphone.library.R;
import ru.tellevan.android.mttphone.network.NetworkManager;
import ru.tellevan.android.mttphone.service.AudioState;
import ru.tellevan.android.mttphone.service.CallbackManager;
import ru.tellevan.android.mttphone.service.RegistrationListener;
import ru.tellevan.android.mttphone.sms.SMSManager;
import ru.tellevan.android.mttphone.sync.ContactsObserver;
import ru.tellevan.android.mttphone.sync.YouMagicAccount;
import ru.tellevan.android.system.Log;

/**
 * Central service of the application
 *
 * Instantiates {@link MTTPhoneManager} and proxies some of its callbacks
 */
public final class MTTPhoneService extends Service implements MTTPhoneManager.MTTPhoneServiceListener, MTTPhoneMessageDispatcher, MTTPhoneMessageListener, ChatEventDispatcher {

	/**
	 * Only one listener is kept; it is told only about RegistrationOk and RegistrationFailed,
	 * posted through mHandler.
	 */
	private RegistrationStateListener registrationStateListener;
	/**
	 * Built with no Looper argument, so it posts to the thread that constructs the service, which
	 * for a Service is the main thread.
	 */
	private Handler mHandler = new Handler();
	/**
	 * Set at the start of onCreate and cleared in onDestroy; isReady and instance() read only this
	 * field.
	 */
	private static MTTPhoneService instance;

	/**
	 * Static so the static contact-listener methods below can reach it; while it is null those
	 * methods do nothing and isContactsChangeListener returns false.
	 */
	private static ContactsObserver mContactsObserver = null;

	public static boolean isReady()
	{
		return instance != null;
	}

	/**
	 * Throws instead of returning null, so callers are expected to check isReady first, as
	 * MTTPhoneServiceStarter does.
	 */
	public static MTTPhoneService instance()
	{
		if(isReady()) return instance;
		throw new RuntimeException("MTTPhoneService not instantiated yet");
	}

	/**
	 * Vectors give synchronized add and remove; iteration in the dispatch loops is not itself
	 * locked.
	 */
	private Vector<MTTPhoneMessageListener> listeners = new Vector<MTTPhoneMessageListener>();
	private Vector<ChatEventListener> chatListeners = new Vector<ChatEventListener>();
	private List<RegistrationListener> registrationListeners = new ArrayList<RegistrationListener>();
	private EventListener<MTTPhoneCall.State> callStateListener;
	/**
	 * Icon levels passed with R.drawable.status_level; only IC_LEVEL_GREEN makes
	 * getRegistrationState report true.
	 */
	private static final int IC_LEVEL_ORANGE = 0;
	private static final int IC_LEVEL_GREEN = 1;
	private static final int IC_LEVEL_RED = 2;
	private static final int IC_LEVEL_OFFLINE = 3;
	/**
	 * DEFAULT_STATE (-1) means no status has been recorded yet, so setIntents has nothing to show
	 * again.
	 */
	private int lastState = DEFAULT_STATE;
	private static final int DEFAULT_STATE = -1;
	private int lastStateMessageId;
	private ConnectionDispatcher connectionDispatcher = new ConnectionDispatcher();
	private static final int STATUS_NOTIFICATION_ID = 1;
	private NotificationManager mNotificationManager;
	private NotificationCompat.Builder mNotif;
	private Intent incomingCallIntent;
	private Intent newMessageIntent;
	private Intent statusNotificationIntent;
	private String notificationTitle;
	private static final int NEW_CHAT_MESSAGE_NOTIFICATION_ID = 2;
	private boolean wifiConnection = true;
	private Executor threadExecutor;
	/**
	 * At most one publish task is live, because startPublishTask cancels the previous one before
	 * scheduling a new one.
	 */
	private TimerTask mPublishTask = null;
	/**
	 * A single timer thread runs every publish task, one after another.
	 */
	private Timer mTimer = new Timer("MTTPhone publish scheduler");
	private TimerTask shutdownTimerTask;
	private Timer shutdownTimer;
	private String newUserName;

	@Override
	public void onCreate()
	{
		super.onCreate();
		instance = this;
		// SMSManager is created only when RECEIVE_SMS is granted; onDestroy relies on manager
		// staying null otherwise.
		if (hasSMSReceivePermission(this)) {
			manager = new SMSManager(this);
		}

		// One worker thread, so unsubscribe/subscribe batches run off the callback thread and
		// never overlap each other.
		threadExecutor = new ScheduledThreadPoolExecutor(1);
		PhonePreferenceManager.getInstance(this);
		// The third argument true makes default values be applied again on every creation;
		// existing values are not overwritten.
		PreferenceManager.setDefaultValues(this, R.xml.preferences, true);

		notificationTitle = getString(R.string.app_name);

		Hacks.dumpDeviceInformation();
		dumpInstalledLinphoneInformation();
		// The service passes itself as the MTTPhoneServiceListener that receives every core
		// callback handled below.
		MTTPhoneManager.createAndStart(this, this);
		YouMagicAccount.createIfNotExists(getApplicationContext());
		mContactsObserver = ContactsObserver.register(this);
		YouMagicAccount.sync(getApplicationContext());
	}
	
	/**
	 * Called by MTTPhoneServiceStarter after isReady turns true. If registration already succeeded
	 * before this call (lastState = IC_LEVEL_GREEN), the new notification at once shows the green
	 * icon and the registered text.
	 */
	public void setIntents(Intent networkStateIntent, Intent newMessageIntent, Intent incomingCallIntent) {
		this.statusNotificationIntent = networkStateIntent;
		this.newMessageIntent = newMessageIntent;
		this.incomingCallIntent = incomingCallIntent;
		
		setupStatusNotification(statusNotificationIntent);
		if (lastState != DEFAULT_STATE) {
			sendStatusNotification(lastState, lastStateMessageId);
		}
	}
	
	public void setRegistrationStateListener(RegistrationStateListener registrationStateListener) {
		this.registrationStateListener = registrationStateListener;
	}
	
	public Context getActualContext() {
		return this;
	}

	private void setupStatusNotification(Intent networkStateIntent)
	{
		// With a null intent, mNotif stays null, and sendStatusNotification then only records the
		// state without notifying anyone.
		if (networkStateIntent != null) {
			int icon = R.drawable.status_level;
			CharSequence text = "";
			// The notification id is reused as the request code, so this PendingIntent stays apart
			// from the one for chat messages.
			PendingIntent contentIntent = PendingIntent.getActivity(this, STATUS_NOTIFICATION_ID, networkStateIntent, 0);

			mNotif = new NotificationCompat.Builder(this)
			.setSmallIcon(icon)
			.setContentTitle(notificationTitle)
			.setContentIntent(contentIntent)
			.setWhen(System.currentTimeMillis())
			.setOngoing(true)
			.setContentText(text);
			mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			mNotificationManager.notify(STATUS_NOTIFICATION_ID, mNotif.build());
		}
	}
	
	/**
	 * Listeners are keyed by string; a key added before the observer exists is dropped, not
	 * queued.
	 */
	public static void addContactsChangeListener(String key, ContactsObserver.ContactsChangeListener l) {
		if (mContactsObserver != null) {
			mContactsObserver.addContactsChangeListener(key, l);
		}
	}

	public static void removeContactsChangeListener(String key) {
		if (mContactsObserver != null) {
			mContactsObserver.removeContactsChangeListener(key);
		}
	}

	public static boolean isContactsChangeListener(String key) {
		return mContactsObserver != null ? mContactsObserver.isContactsChangeListener(key) : false;
	}

	private void dumpInstalledLinphoneInformation() {
		PackageInfo info = null;

		// A missing package leaves info null and only changes the log line.
		try {
			info = getPackageManager().getPackageInfo(getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException nnfe) {}

		if (info != null) {
			Log.i("MTTPhone version is ", info.versionCode);
		} else {
			Log.i("MTTPhone version is unknown");
		}
	}

	/**
	 * Static so getRegistrationState works without an instance; it reflects the last level sent,
	 * not the core directly.
	 */
	private static boolean isOn = false;
	
	/**
	 * which is an IC_LEVEL_* icon level and resId a string resource. If the string contains %s, it
	 * is filled with the identity of the default proxy config; without a core or a proxy config
	 * the placeholder is left as is.
	 */
	private void sendStatusNotification(int which, int resId) {
		if (mNotif != null) {
			String message = getString(resId);
			if(message.contains("%s"))
			{
				if(MTTPhoneManager.getLc() != null) {
					if(MTTPhoneManager.getLc().getDefaultProxyConfig() != null) {
						final String id = MTTPhoneManager.getLc().getDefaultProxyConfig().getIdentity();
						message = String.format(message,id);
					}
				}
			}
			// The second argument selects the level inside the status_level level-list drawable,
			// so one icon resource covers all four states.
			mNotif.setSmallIcon(R.drawable.status_level,which)
				.setContentTitle(notificationTitle)
				.setWhen(System.currentTimeMillis())
				.setContentText(message);
			mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			mNotificationManager.notify(STATUS_NOTIFICATION_ID, mNotif.build());
			// Registration on/off is derived purely from the icon level, so CallbackManager and
			// every RegistrationListener see true only for green.
			if(IC_LEVEL_GREEN == which)
				isOn = true;
			else
				isOn = false;
			getCallbackManager().changeRegistrationState(isOn);
			for (RegistrationListener listener : registrationListeners)
			{
				if(listener != null)
					listener.onRegistration(isOn);
			}
		}
		// Stored even when mNotif is null, so a later setIntents can show it.
		lastState = which;
		lastStateMessageId = resId;
	}
	
	public static boolean getRegistrationState() { return isOn; }

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// The manager is torn down before the notification is removed and before instance is
		// cleared, so isReady stays true until that point.
		MTTPhoneManager.destroy(this);
		if (mNotificationManager != null) {
			mNotificationManager.cancel(STATUS_NOTIFICATION_ID);
		}
		if (mContactsObserver != null) {
			mContactsObserver.unregister();
		}
		instance = null;
		// manager exists only if the permission check in onCreate passed.
		if (manager != null) {
			manager.unregister();
		}
	}

	/**
	 * Sets the ShuttingDownService flag at once and, after 5000 ms, clears it and stops the
	 * service. A fresh Timer is created on each call because a cancelled Timer cannot be reused.
	 */
	public void shutDown() {
		shutdownTimer = new Timer();
		shutdownTimerTask = new TimerTask() {
			@Override
			public void run() {
				PhonePreferenceManager.putBoolean("ShuttingDownService", false, getApplicationContext());
				stopSelf();
			}};
		PhonePreferenceManager.putBoolean("ShuttingDownService", true, getApplicationContext());
		shutdownTimer.schedule(shutdownTimerTask, 5000);
	}

	public void cancelShutDown() {
		// Cancelling the timer drops the pending stop; the flag is cleared here because the task
		// that would clear it will not run.
		if(shutdownTimer != null) {
			shutdownTimer.cancel();
			PhonePreferenceManager.putBoolean("ShuttingDownService", false, getApplicationContext());
		}
	}

	private CallbackManager getCallbackManager() {
		return CallbackManager.getInstance();
	}
	
	@Override
	public void onAudioStateChanged(AudioState state) {
		getCallbackManager().onAudioStateChanged(state);
	}

	@Override
	public void onDisplayStatus(String message) {
		saveAsLastStatusMessage(message);
		getCallbackManager().onDisplayStatus(message);
	}
	
	/**
	 * Besides forwarding, this picks the codecs profile and remembers the link type, which
	 * onGlobalStateChanged uses to choose between the wifi and mobile events. Any type other than
	 * 2G, 3G or 4G, including unknown values, counts as wifi.
	 */
	public void onConnectionTypeReceived(int iE) {
		Log.d("CRI", "service received connection:" + iE);
		getCallbackManager().onConnectionTypeReceived(iE);
		// connection types TYPE_2G, TYPE_3G and TYPE_4G use the mobile codecs profile
		if ((iE == NetworkManager.TYPE_2G)
				|| (iE == NetworkManager.TYPE_3G)
				|| (iE == NetworkManager.TYPE_4G)) {
			wifiConnection = false;
			CodecsProfile.activateMimesProfile(this, CodecsProfile.MIMES_TYPE_3G2G_PROFILE_INDEX);
		} else {
			wifiConnection = true;
			CodecsProfile.activateMimesProfile(this, CodecsProfile.MIMES_TYPE_WIFI_PROFILE_INDEX);
		}
	}
	
	/**
	 * GlobalOn sends the wifi or mobile connection event, an orange started notification and the
	 * connected status text. Only GlobalOn is forwarded to CallbackManager. GlobalOff sends
	 * offline with the offline icon. Every other state is ignored.
	 */
	@Override
	public void onGlobalStateChanged(MTTPhoneCore.GlobalState state) {
		Log.d("CRI", "global state:" + state.value());
		if (state == MTTPhoneCore.GlobalState.GlobalOn) {
			Event<ConnectionData> event = (wifiConnection) ?
					new Event<ConnectionData>(ConnectionData.wifi) :
					new Event<ConnectionData>(ConnectionData.mobile);
			connectionDispatcher.dispatchEvent(event);
			sendStatusNotification(IC_LEVEL_ORANGE, R.string.notification_started);
			onDisplayStatus(getString(R.string.connected_status));
			getCallbackManager().onGlobalStateChanged(state);
		} else if (state == MTTPhoneCore.GlobalState.GlobalOff) {
			connectionDispatcher.dispatchEvent(new Event<ConnectionData>(ConnectionData.offline));
			sendStatusNotification(IC_LEVEL_OFFLINE, R.string.notification_offline);
			onDisplayStatus(getString(R.string.disconnected_status));
		}
	}
	
	public void setConnectionListener(ConnectionListener connectionListener) {
		connectionDispatcher.addEventListener(connectionListener);
	}

	private void saveAsLastStatusMessage(String message) {
		/* store the last status message */
		MTTPhoneManager m = MTTPhoneManager.getInstance();
		if (m != null) {
			String prev_status = m.getLastLcStatusMessage();
			if (prev_status == null || !prev_status.equals(message))
				m.setLastLcStatusMessage(message);
		}
	}

	/**
	 * interval is in milliseconds and the first run is immediate (delay 0). Each run republishes
	 * the core's current presence info; when the core is gone the task cancels itself, but
	 * mPublishTask still refers to it until the next cancelPublishTask.
	 */
	public void startPublishTask(int interval) {
		cancelPublishTask();
		mPublishTask = new TimerTask() {
			@Override
			public void run() {
				MTTPhoneCore mLc = MTTPhoneManager.getLc();
				if (mLc != null) {
					mLc.setPresenceInfo(0, null, mLc.getPresenceInfo(), true);
				} else {
					// the core is gone, stop publishing
					cancel();
				}
			}
		};
		mTimer.scheduleAtFixedRate(mPublishTask, 0, interval);
	}

	public void cancelPublishTask() {
		if (mPublishTask != null) {
			mPublishTask.cancel();
			mPublishTask = null;
		}
	}

	/**
	 * Remembers who was last subscribed and whether the last registration callback was
	 * RegistrationOk, to decide when subscriptions must be refreshed.
	 */
	private String currentUserName = "";
	private boolean mRegistrationState = false;

	@Override
	public void onRegistrationStateChanged(final MTTPhoneCore.RegistrationState state, String message) {
		// Always true, so every check that includes it depends on state alone.
		boolean isDefaultVoipProxy=true;
		// Any state stops publishing; only RegistrationOk on the default domain starts it again
		// below.
		cancelPublishTask();
		if (state == MTTPhoneCore.RegistrationState.RegistrationOk && isDefaultVoipProxy) {
			sendStatusNotification(IC_LEVEL_GREEN, R.string.notification_registered);
			// The green notification is sent before the domain check, so registration on any
			// domain shows as registered.
			newUserName = PreferenceManager.getDefaultSharedPreferences(this).getString(getString(R.string.pref_username_key), "");
			// Assumes a live core with a default proxy config whenever RegistrationOk arrives.
			String domain = MTTPhoneManager.getLc().getDefaultProxyConfig().getDomain();
			if (domain.equalsIgnoreCase(getString(R.string.default_voip_domain))) {
				startPublishTask(30000);
				// Subscriptions are refreshed on a new user name or when the previous callback was
				// not Ok. Example: Ok, Ok for the same user refreshes once; Ok, Progress, Ok
				// refreshes twice, because Progress reset mRegistrationState.
				if (currentUserName == null || !currentUserName.equalsIgnoreCase(newUserName) || !mRegistrationState) {
					threadExecutor.execute(new Runnable() {
						@Override
						public void run() {

							MTTPhoneManager.getLc().sendUnsubscribes();
							MTTPhoneManager.getLc().sendSubscribes();
						}
					});
					currentUserName = newUserName;
				}
			}
			mRegistrationState = true;
		} else {
			mRegistrationState = false;
		}
		if(state == MTTPhoneCore.RegistrationState.RegistrationProgress && isDefaultVoipProxy) {
			// While registration is in progress, the start's text is shown with the orange icon.
			sendStatusNotification(IC_LEVEL_ORANGE, R.string.notification_started);
		}
		// Cleared is shown with the same red failure icon as Failed.
		if (state == MTTPhoneCore.RegistrationState.RegistrationFailed || state == MTTPhoneCore.RegistrationState.RegistrationCleared) {
			sendStatusNotification(IC_LEVEL_RED, R.string.notification_register_failure);
		}
		
		if (state == MTTPhoneCore.RegistrationState.RegistrationOk || state == MTTPhoneCore.RegistrationState.RegistrationFailed) {
			// Posted so registrationStateListener always runs on the main thread, whatever thread
			// the core calls back on.
			mHandler.post(new Runnable() {
				
				@Override
				public void run() {
					if (registrationStateListener != null) {
						registrationStateListener.onRegistrationStateEvent(new RegistrationStateEvent(state));
					}
				}
			});
		}
		getCallbackManager().onRegistrationStateChanged(state, message);
	}

	@Override
	public void onCallStateChanged(MTTPhoneCall call, MTTPhoneCall.State state, String message) {
		// The optional call-state listener is notified before CallbackManager, with the state
		// wrapped in an Event.
		if (callStateListener != null) {
			callStateListener.onEventReceived(new Event<MTTPhoneCall.State>(state));
		}
		if (state==MTTPhoneCall.State.IncomingReceived) {
			// Started from a service context, so the starter adds FLAG_ACTIVITY_NEW_TASK to this
			// intent; no activity is opened before setIntents.
			if (incomingCallIntent != null) {
				startActivity(incomingCallIntent);
			}
		} else if (state==MTTPhoneCall.State.StreamsRunning) {
		}
		getCallbackManager().onCallStateChanged(call, state, message);
	}

	@Override
	public void onRingerPlayerCreated(MediaPlayer mRingerPlayer) {
		Uri ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
		// On IOException the error is only logged and the player is left without a data source.
		try {
            mRingerPlayer.setDataSource(getApplicationContext(), ringtoneUri);
        } catch (IOException e) {
        	Log.e(e, "cannot set ringtone");
        }
	}

	@Override
	public void tryingNewOutgoingCallButAlreadyInCall() {
		CallbackManager.getInstance().onAlreadyInCall();
	}

	@Override
	public void tryingNewOutgoingCallButCannotGetCallParameters() {
		CallbackManager.getInstance().onCannotGetCallParameters();
	}

	@Override
	public void tryingNewOutgoingCallButWrongDestinationAddress() {
		CallbackManager.getInstance().onWrongDestinationAddress();
	}
	
	/**
	 * Order: CallbackManager, then message listeners, then chat listeners, then the optional
	 * notification. The notification needs every message listener to agree and setIntents to have
	 * supplied a message intent.
	 */
	@Override
	public void onTextReceived(MTTPhoneCore lc, MTTPhoneChatRoom cr, MTTPhoneAddress from, String message) {
		getCallbackManager().onTextReceived(lc, cr, from, message);
		onMTTPhoneMessage(getIncomingChatMessage(from.asStringUriOnly(), message), this);
		Message messageDate = new Message(message);
		ChatEvent chatEvent = new ChatEvent(ChatEvent.CHAT_MESSAGE_RECEIVED, from.asStringUriOnly(), true, messageDate.getText());
		onChatEvent(chatEvent);
		if (notificationNeeded() && newMessageIntent != null) {
			mNotificationManager.notify(NEW_CHAT_MESSAGE_NOTIFICATION_ID, newChatMessageNotification(this));
			playNotificationSound();
		}
	}

	/**
	 * Any single listener returning false suppresses the notification; with no listeners
	 * registered the result is true.
	 */
	private boolean notificationNeeded() {
		boolean result = true;
		for (MTTPhoneMessageListener l : listeners) {
				if(!l.isNotificationNeeded()) {
				result = false;
				break;
			}
		}
		return result;
	}
	
	private void onChatEvent(ChatEvent chatEvent) {
		for (ChatEventListener chatListener : chatListeners) {
			chatListener.onChatEvent(chatEvent);
		}
	}
	
	private MTTPhoneMessage getIncomingChatMessage(String sourceAddress, String message) {
		return MTTPhoneMessageItem.newMTTPhoneMessageFromString(sourceAddress, message);
	}
		
	@Override
	public void notifyPresenceReceived(MTTPhoneCore lc, MTTPhoneFriend lf) {
		getCallbackManager().notifyPresenceReceived(lc, lf);
	}

	public void playNotificationSound() {
        Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // A device without a default notification sound gets no sound, and no error is raised.
        if (notification != null) {
            Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification);
            r.play();
        }
	}
	public void removeNewMessageNotification() {
		if (mNotificationManager != null) {
			mNotificationManager.cancel(NEW_CHAT_MESSAGE_NOTIFICATION_ID);
		}
	}

	/**
	 * FLAG_AUTO_CANCEL removes the notification when tapped and FLAG_INSISTENT repeats its sound
	 * until it is acknowledged. The fixed id means a newer message replaces the older
	 * notification.
	 */
	private Notification newChatMessageNotification(Context context) {
		int icon = R.drawable.icon_new_message;
		CharSequence tickerText = context.getString(R.string.new_message_notification_ticker_text);
		long when = System.currentTimeMillis();
		CharSequence contentTitle = context.getString(R.string.new_message_notification_content_title);
		CharSequence contentText = context.getString(R.string.new_message_notification_content_text);
		PendingIntent contentIntent = PendingIntent.getActivity(context, NEW_CHAT_MESSAGE_NOTIFICATION_ID, newMessageIntent, Intent.FLAG_ACTIVITY_NEW_TASK );
		Notification notification = new Notification(icon, tickerText, when);
		notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
		notification.flags = Notification.FLAG_AUTO_CANCEL | Notification.FLAG_INSISTENT;
		return notification;
	}

	@Override
	public void addMTTPhoneMessageListener(MTTPhoneMessageListener l) {
		// Duplicates are ignored, so each listener is called at most once per message.
		if (!listeners.contains(l)) {
			listeners.add(l);
		}
	}
	
	@Override
	public void onMTTPhoneMessage(MTTPhoneMessage message, Context context) {
		for (MTTPhoneMessageListener l : listeners) {
			if (l != null) 
				l.onMTTPhoneMessage(message, context);
		}
	}
	
	/**
	 * Same dispatch as above with the service itself as the context; null entries are skipped in
	 * both.
	 */
	public void onMTTPhoneMessage(MTTPhoneMessage message) {
		for (MTTPhoneMessageListener l : listeners) {
			if (l != null) 
				l.onMTTPhoneMessage(message, this);
		}
	}
	
	@Override
	public void removeMTTPhoneMessageListener(MTTPhoneMessageListener l) {
		if (listeners.contains(l)) {
			listeners.remove(l);
		}
	}

	private SMSManager manager;

	private boolean hasSMSReceivePermission(Context context) {
		String permission = Manifest.permission.RECEIVE_SMS;
		// checkCallingOrSelfPermission, so onCreate sees the service's own grant.
		int res = context.checkCallingOrSelfPermission(permission);
		return (res == PackageManager.PERMISSION_GRANTED);
	}

	@Override
	public void addChatEventListener(ChatEventListener chatEventListener) {
		// No duplicate check here: a listener added twice receives each chat event twice, and one
		// removeChatEventListener call takes out only one copy.
		chatListeners.add(chatEventListener);
	}
	
	@Override
	public void removeChatEventListener(ChatEventListener chatEventListener) {
		if(chatListeners.contains(chatEventListener)){
			chatListeners.remove(chatEventListener);
		}
	}
	
	@Override
	public boolean isNotificationNeeded() {
		return true;
	}
	
	public void addRegistrationListener(RegistrationListener registrationListener) {
		if(!registrationListeners.contains(registrationListener)){
			registrationListeners.add(registrationListener);
		}
	}
	
	public void removeRegistrationListener(RegistrationListener registrationListener) {
		if(registrationListeners.contains(registrationListener)){
			registrationListeners.remove(registrationListener);
		}
	}
	
	/**
	 * Replaces any earlier listener; null turns the forwarding off.
	 */
	public void setCallStateListener(EventListener<MTTPhoneCall.State> callStateListener) {
		this.callStateListener = callStateListener;
	}
}
