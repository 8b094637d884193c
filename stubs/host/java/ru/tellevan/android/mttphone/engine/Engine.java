/*
 * Stands in for the native SIP engine library "mttphone" (loaded by core.MTTPhoneCoreFactory), which can't be had
 * here. Under Robolectric the shadows in this package implement every native method of the core package's JNI
 * classes over this one in-memory engine: registration against a registrar, calls and their states, call logs, the
 * chat history store (records in the format MTTPhoneService parses), friends and presence, payload types and
 * ranks, the account store, number ranges and the log buffer. Events are queued and delivered, as the real engine
 * does, only from inside MTTPhoneCore.iterate() (the manager calls it on the main looper), never inside the call
 * that caused them. The public methods below are the far end's controls and read-backs for runs and tests.
 * The store (accounts, call logs, chat messages, friends) is also kept in the database file the core is given.
 */
package ru.tellevan.android.mttphone.engine;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import ru.tellevan.android.mttphone.core.OnlineStatus;

public final class Engine {

	/* Int codes of the core package's enums, as native code reports them. */
	static final int GLOBAL_ON = 2;
	static final int REG_PROGRESS = 1, REG_OK = 2, REG_CLEARED = 3, REG_FAILED = 4;
	static final int CALL_INCOMING = 1, CALL_OUTGOING_INIT = 2, CALL_OUTGOING_PROGRESS = 3, CALL_OUTGOING_RINGING = 4,
			CALL_CONNECTED = 6, CALL_STREAMS_RUNNING = 7, CALL_ERROR = 12, CALL_END = 13;
	static final int LOG_SUCCESS = 0, LOG_ABORTED = 1, LOG_MISSED = 2, LOG_DECLINED = 3;
	static final int EC_DONE = 1;
	static final int MSG_OUTGOING = 0, MSG_INCOMING = 1, MSG_MISSED = 2, MSG_SENT = 6;
	static final int POLICY_ACCEPT = 2;
	static final int OFFLINE = 0, ONLINE = 1;

	/** Length of the chunks the log is read back in. */
	private static final int BLOG_CHUNK = 48;

	/** The codecs the engine has (mime, clock rate), in their initial order. */
	private static final Object[][] PAYLOADS = { { "iLBC", 8000 }, { "GSM", 8000 }, { "G722", 8000 }, { "PCMU", 8000 },
			{ "PCMA", 8000 }, { "SILK", 24000 }, { "SILK", 16000 }, { "SILK", 12000 }, { "SILK", 8000 }, { "AMR", 8000 },
			{ "speex", 32000 }, { "speex", 16000 }, { "speex", 8000 }, { "OPUS", 24000 }, { "OPUS", 16000 },
			{ "OPUS", 12000 }, { "OPUS", 8000 } };

	/**
	 * The operator's number pools {id, start, end, region}: the ranges the engine knows from its start, and the
	 * pools the operator's server serves.
	 */
	public static final List<String[]> OPERATOR_POOLS = Collections.unmodifiableList(Arrays.asList(
			new String[] { "1", "74990000000", "74999999999", "Moscow" },
			new String[] { "2", "79990000000", "79999999999", "Russia" }));

	private static Engine instance = new Engine();

	public static synchronized Engine get() {
		return instance;
	}

	/**
	 * Forgets everything (accounts, history, messages, friends, ...). Call it before the app creates its core.
	 */
	public static synchronized void reset() {
		instance = new Engine();
	}

	/* ---------------------------------------------------------------------------------------------------- */
	/* Objects of the engine, reached by their handles                                                       */
	/* ---------------------------------------------------------------------------------------------------- */

	private final Map<Long, Object> handles = new HashMap<Long, Object>();
	private long nextHandle = 0x100;

	private long register(Object o) {
		long h = nextHandle++;
		handles.put(h, o);
		return h;
	}

	private <T> T obj(long handle, Class<T> type) {
		Object o = handles.get(handle);
		if (!type.isInstance(o)) {
			throw new IllegalArgumentException("no engine " + type.getSimpleName() + " at handle " + handle);
		}
		return type.cast(o);
	}

	final class Address {
		final long handle = register(this);
		String scheme = "sip";
		String displayName, user, domain, dtmf;
		int port;

		Address copy() {
			Address a = new Address();
			a.scheme = scheme;
			a.displayName = displayName;
			a.user = user;
			a.domain = domain;
			a.dtmf = dtmf;
			a.port = port;
			return a;
		}

		String uriOnly() {
			return scheme + ":" + (user != null ? user + "@" : "") + (domain != null ? domain : "") + (port > 0 ? ":" + port : "");
		}

		String asString() {
			return displayName != null && displayName.length() > 0 ? "\"" + displayName + "\" <" + uriOnly() + ">" : uriOnly();
		}

		/** "user@domain" with the domain in lower case: how stores compare addresses. */
		String key() {
			return (user == null ? "" : user) + "@" + (domain == null ? "" : domain.toLowerCase(Locale.US));
		}
	}

	private final class Core {
		final long handle = register(this);
		final Object javaObject;
		final LinkedList<Object[]> events = new LinkedList<Object[]>();
		final List<ProxyConfig> proxyConfigs = new ArrayList<ProxyConfig>();
		final List<AuthInfo> authInfos = new ArrayList<AuthInfo>();
		ProxyConfig defaultConfig;
		Call currentCall;
		boolean networkReachable = true, micMuted, keepAlive, echoCancellation, echoLimiter;
		String recordDir, stunServer;
		int udpPort = 5060, tcpPort, tlsPort;
		int presence = ONLINE;
		boolean subscriptionsActive;

		Core(Object javaObject) {
			this.javaObject = javaObject;
		}
	}

	private final class AuthInfo {
		final long handle = register(this);
		String username, password, realm;
	}

	private final class ProxyConfig {
		final long handle = register(this);
		Core core;
		Address identity;
		String proxy, route;
		int expires = 3600;
		boolean registerEnabled, registered;
	}

	private final class CallParams {
		final long handle = register(this);
		boolean video;
		int bandwidth;
	}

	private final class Call {
		final long handle = register(this);
		Core core;
		boolean incoming, ended, recording;
		Address remote;
		long startMs, connectedMs, recordStartMs;
		int duration;
		final StringBuilder dtmf = new StringBuilder();
		int logId;
	}

	private final class CallLog {
		final long handle = register(this);
		int id, status, duration;
		boolean incoming;
		Address from, to;
		long start;
		String dtmf;
	}

	private final class ChatRoom {
		final long handle = register(this);
		Address peer;
	}

	private static final class Message {
		int id, dir, status;
		String local, peer;
		long time;
		String text;

		String record() {
			return "MTTPhoneMessage:id=" + id + ";dir=" + dir + ";status=" + status + ";time=" + time + ";message=" + text + ";";
		}
	}

	private final class Friend {
		final long handle = register(this);
		Address address;
		int policy = POLICY_ACCEPT, status = OFFLINE, id;
		boolean subscribesEnabled = true, inList, subscribed;
	}

	private final class Payload {
		final long handle = register(this);
		String mime;
		int rate, rank;
		boolean enabled = true;
	}

	private static final class Account {
		int id;
		String name, param, user, domain, password, displayName;
	}

	/** A message sent by the user, as the far end got it. */
	public static final class SentMessage {
		public final String to, text;

		SentMessage(String to, String text) {
			this.to = to;
			this.text = text;
		}

		public String toString() {
			return to + ": " + text;
		}
	}

	/* Engine-wide state: what the real engine keeps in its database and configuration. */
	private Core core;
	private Call lastCall;
	private final List<CallLog> callLogs = new ArrayList<CallLog>();
	private final List<Message> messages = new ArrayList<Message>();
	private final List<Friend> friends = new ArrayList<Friend>();
	private final List<Payload> payloads = new ArrayList<Payload>();
	private final TreeMap<Integer, Account> accounts = new TreeMap<Integer, Account>();
	private final List<String[]> ranges = new ArrayList<String[]>();
	private final List<String> blog = new ArrayList<String>();
	private LinkedList<String> blogReading;
	private int blogLevel;
	private final Map<String, String> registrarPasswords = new HashMap<String, String>();
	private final Map<String, Integer> farEndPresence = new HashMap<String, Integer>();
	private final List<SentMessage> sentMessages = new ArrayList<SentMessage>();
	private int nextId = 1, nextFriendId = 1, nextAccountId = 1;
	private long clockOffsetMs;

	private Engine() {
		for (int i = 0; i < PAYLOADS.length; i++) {
			Payload p = new Payload();
			p.mime = (String) PAYLOADS[i][0];
			p.rate = (Integer) PAYLOADS[i][1];
			p.rank = mimeIndex(p.mime);
			payloads.add(p);
		}
		ranges.addAll(OPERATOR_POOLS);
	}

	private static int mimeIndex(String mime) {
		int index = 0;
		String last = null;
		for (Object[] p : PAYLOADS) {
			if (last != null && !last.equals(p[0])) {
				index++;
			}
			last = (String) p[0];
			if (last.equals(mime)) {
				return index;
			}
		}
		return -1;
	}

	private long now() {
		return System.currentTimeMillis() + clockOffsetMs;
	}

	/* ---------------------------------------------------------------------------------------------------- */
	/* Far-end controls and read-backs                                                                      */
	/* ---------------------------------------------------------------------------------------------------- */

	/**
	 * Delivers the pending events to the core now, on the caller's thread, as iterate() does.
	 */
	public void pump() {
		Core c;
		synchronized (this) {
			c = core;
		}
		if (c != null) {
			iterate(c.handle);
		}
	}

	public synchronized boolean hasPendingEvents() {
		return core != null && !core.events.isEmpty();
	}

	/** Moves the engine's clock on, e.g. so that a connected call has a duration. */
	public synchronized void elapse(int seconds) {
		clockOffsetMs += seconds * 1000L;
	}

	/**
	 * The registrar accepts only this password for the user ("user" or "user@domain"); without a rule it accepts
	 * any non-empty password.
	 */
	public synchronized void setRegistrarPassword(String user, String password) {
		registrarPasswords.put(norm(user), password);
	}

	/** The network comes or goes, as a connectivity change would tell the engine. */
	public void setNetworkReachable(boolean reachable) {
		Core c;
		synchronized (this) {
			c = core;
		}
		if (c != null) {
			setNetworkReachable(c.handle, reachable);
		}
	}

	/**
	 * A call comes in from this URI ("sip:user@domain", optionally with a display name). While a call is in
	 * progress the engine answers busy: the call is only logged as missed.
	 * @return false when there is no core or the line was busy.
	 */
	public synchronized boolean incomingCall(String fromUri) {
		Address from = parse(fromUri, null);
		if (from == null) {
			throw new IllegalArgumentException("not a SIP address: " + fromUri);
		}
		if (core == null) {
			return false;
		}
		Call call = new Call();
		call.core = core;
		call.incoming = true;
		call.remote = from;
		call.startMs = now();
		call.logId = nextId++;
		if (core.currentCall != null) {
			call.ended = true;
			writeLog(call, LOG_MISSED);
			log(2, "Busy, missed call from " + from.asString());
			return false;
		}
		core.currentCall = call;
		lastCall = call;
		log(1, "Incoming call from " + from.asString());
		queueCallState(call, CALL_INCOMING, "Incoming call");
		return true;
	}

	/** The far end answers the outgoing call. */
	public synchronized boolean remoteAnswer() {
		Call call = core == null ? null : core.currentCall;
		if (call == null || call.incoming || call.connectedMs != 0) {
			return false;
		}
		connect(call);
		return true;
	}

	/** The far end hangs up (or cancels, or declines) the current call. */
	public synchronized boolean remoteHangup() {
		Call call = core == null ? null : core.currentCall;
		if (call == null) {
			return false;
		}
		end(call, false);
		return true;
	}

	/**
	 * A text message comes in from this URI.
	 * @return the id of the stored message.
	 */
	public synchronized int incomingMessage(String fromUri, String text) {
		Address from = parse(fromUri, null);
		if (from == null) {
			throw new IllegalArgumentException("not a SIP address: " + fromUri);
		}
		Message m = new Message();
		m.id = nextId++;
		m.dir = MSG_INCOMING;
		m.status = MSG_MISSED;
		m.local = localUser();
		m.peer = from.key();
		m.time = now() / 1000;
		m.text = text;
		messages.add(m);
		log(1, "Message from " + from.uriOnly());
		save();
		if (core != null) {
			ChatRoom room = new ChatRoom();
			room.peer = from.copy();
			room.peer.displayName = null;
			queue("textReceived", new Class<?>[] { long.class, long.class, String.class }, room.handle, from.handle, m.record());
		}
		return m.id;
	}

	/**
	 * The presence of this URI changes; friends subscribed to it are told.
	 * @return how many friends were told.
	 */
	public synchronized int presenceChange(String uri, OnlineStatus status) {
		String key = norm(uri);
		farEndPresence.put(key, status.getStatus());
		int told = 0;
		for (Friend f : friends) {
			if (f.subscribed && f.address.key().equals(key)) {
				f.status = status.getStatus();
				queuePresence(f);
				told++;
			}
		}
		return told;
	}

	/** The DTMF digits sent during the current or last call. */
	public synchronized String getSentDtmf() {
		return lastCall == null ? "" : lastCall.dtmf.toString();
	}

	public synchronized boolean isMicMuted() {
		return core != null && core.micMuted;
	}

	public synchronized boolean isKeepAliveEnabled() {
		return core != null && core.keepAlive;
	}

	public synchronized int getLogLevel() {
		return blogLevel;
	}

	public synchronized List<SentMessage> getSentMessages() {
		return new ArrayList<SentMessage>(sentMessages);
	}

	/** Mime type to rank, in the engine's current codec order. */
	public synchronized Map<String, Integer> getCodecRanks() {
		Map<String, Integer> ranks = new LinkedHashMap<String, Integer>();
		for (Payload p : payloads) {
			if (!ranks.containsKey(p.mime)) {
				ranks.put(p.mime, p.rank);
			}
		}
		return ranks;
	}

	public synchronized boolean isPayloadEnabled(String mime, int rate) {
		Payload p = payload(mime, rate);
		return p != null && p.enabled;
	}

	/** "sip:user@domain" of the registered default proxy config, or null. */
	public synchronized String getRegisteredIdentity() {
		ProxyConfig cfg = core == null ? null : core.defaultConfig;
		return cfg != null && cfg.registered ? cfg.identity.uriOnly() : null;
	}

	/** The user's own presence as last set. */
	public synchronized OnlineStatus getOwnPresence() {
		return OnlineStatus.fromInt(core == null ? ONLINE : core.presence);
	}

	/* ---------------------------------------------------------------------------------------------------- */
	/* Events                                                                                               */
	/* ---------------------------------------------------------------------------------------------------- */

	private void queue(String method, Class<?>[] types, Object... args) {
		if (core != null) {
			core.events.add(new Object[] { method, types, args });
		}
	}

	private void queueCallState(Call call, int state, String message) {
		if (call.core == core) {
			queue("callStateChanged", new Class<?>[] { long.class, int.class, String.class }, call.handle, state, message);
		}
	}

	private void queueRegistration(ProxyConfig cfg, int state, String message) {
		if (cfg.core == core) {
			queue("registrationStateChanged", new Class<?>[] { long.class, int.class, String.class }, cfg.handle, state, message);
			if (state != REG_PROGRESS) {
				queue("displayStatus", new Class<?>[] { String.class }, message);
			}
		}
	}

	private void queuePresence(Friend f) {
		queue("notifyPresenceReceived", new Class<?>[] { long.class }, f.handle);
	}

	/**
	 * Delivers the events queued before this call, one at a time, outside the engine's lock; events that the
	 * listener causes wait for the next iterate.
	 */
	void iterate(long corePtr) {
		int count;
		synchronized (this) {
			count = obj(corePtr, Core.class).events.size();
		}
		for (int i = 0; i < count; i++) {
			Object target;
			Object[] event;
			synchronized (this) {
				Core c = obj(corePtr, Core.class);
				if (c != core || c.events.isEmpty()) {
					return;
				}
				target = c.javaObject;
				event = c.events.removeFirst();
			}
			try {
				Method m = target.getClass().getDeclaredMethod((String) event[0], (Class<?>[]) event[1]);
				m.setAccessible(true);
				m.invoke(target, (Object[]) event[2]);
			} catch (InvocationTargetException e) {
				Throwable cause = e.getCause();
				if (cause instanceof RuntimeException) {
					throw (RuntimeException) cause;
				}
				if (cause instanceof Error) {
					throw (Error) cause;
				}
				throw new RuntimeException(cause);
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException("core class lacks the event method " + event[0], e);
			}
		}
	}

	/* ---------------------------------------------------------------------------------------------------- */
	/* Core                                                                                                 */
	/* ---------------------------------------------------------------------------------------------------- */

	synchronized long newCore(Object javaObject) {
		core = new Core(javaObject);
		log(1, "Core started");
		queue("globalStateChanged", new Class<?>[] { int.class, String.class }, GLOBAL_ON, "Ready");
		return core.handle;
	}

	synchronized void deleteCore(long corePtr) {
		Core c = obj(corePtr, Core.class);
		if (c.currentCall != null) {
			end(c.currentCall, true);
		}
		c.events.clear();
		if (core == c) {
			core = null;
		}
		log(1, "Core stopped");
	}

	private Core core(long corePtr) {
		return obj(corePtr, Core.class);
	}

	synchronized void setNetworkReachable(long corePtr, boolean reachable) {
		Core c = core(corePtr);
		c.networkReachable = reachable;
		log(1, "Network " + (reachable ? "reachable" : "unreachable"));
		for (ProxyConfig cfg : c.proxyConfigs) {
			if (reachable) {
				registerNow(cfg);
			} else {
				cfg.registered = false;
			}
		}
	}

	synchronized boolean isNetworkReachable(long corePtr) {
		return core(corePtr).networkReachable;
	}

	synchronized void muteMic(long corePtr, boolean muted) {
		core(corePtr).micMuted = muted;
	}

	synchronized void enableKeepAlive(long corePtr, boolean enable) {
		core(corePtr).keepAlive = enable;
	}

	/**
	 * This flag and the echo-limiter flag are only stored, because no audio passes through this
	 * engine; the native engine applies them to the call's sound.
	 */
	synchronized void enableEchoCancellation(long corePtr, boolean enable) {
		core(corePtr).echoCancellation = enable;
	}

	synchronized void enableEchoLimiter(long corePtr, boolean enable) {
		core(corePtr).echoLimiter = enable;
	}

	synchronized int startEchoCalibration(long corePtr) {
		Core c = core(corePtr);
		if (c.currentCall != null) {
			return -1;
		}
		// Calibration always reports done with a fixed delay of 120 on the next iterate, whatever
		// the device. A native calibration measures the echo delay, so its value varies.
		queue("ecCalibrationStatus", new Class<?>[] { int.class, int.class }, EC_DONE, 120);
		return 0;
	}

	synchronized void setRecordDirectory(long corePtr, String path) {
		core(corePtr).recordDir = path;
	}

	/**
	 * The ports are only stored, and nothing listens on them, whereas the native engine binds its
	 * SIP sockets to them.
	 */
	synchronized void setSignalingTransportPorts(long corePtr, int udp, int tcp, int tls) {
		Core c = core(corePtr);
		c.udpPort = udp;
		c.tcpPort = tcp;
		c.tlsPort = tls;
	}

	/**
	 * The server is only stored, and no STUN query is ever made.
	 */
	synchronized void setStunServer(long corePtr, String server) {
		core(corePtr).stunServer = server;
	}

	/* ---------------------------------------------------------------------------------------------------- */
	/* Registration                                                                                         */
	/* ---------------------------------------------------------------------------------------------------- */

	synchronized long newAuthInfo(String username, String password, String realm) {
		AuthInfo a = new AuthInfo();
		a.username = username;
		a.password = password;
		a.realm = realm;
		return a.handle;
	}

	synchronized String getAuthUsername(long ptr) {
		return obj(ptr, AuthInfo.class).username;
	}

	synchronized void setAuthUsername(long ptr, String value) {
		obj(ptr, AuthInfo.class).username = value;
	}

	synchronized String getAuthPassword(long ptr) {
		return obj(ptr, AuthInfo.class).password;
	}

	synchronized void setAuthPassword(long ptr, String value) {
		obj(ptr, AuthInfo.class).password = value;
	}

	synchronized String getAuthRealm(long ptr) {
		return obj(ptr, AuthInfo.class).realm;
	}

	synchronized void setAuthRealm(long ptr, String value) {
		obj(ptr, AuthInfo.class).realm = value;
	}

	synchronized void clearAuthInfos(long corePtr) {
		core(corePtr).authInfos.clear();
	}

	synchronized void addAuthInfo(long corePtr, long authPtr) {
		core(corePtr).authInfos.add(obj(authPtr, AuthInfo.class));
	}

	synchronized long newProxyConfig() {
		return new ProxyConfig().handle;
	}

	synchronized int setIdentity(long cfgPtr, String identity) {
		Address a = parse(identity, null);
		if (a == null) {
			return -1;
		}
		a.displayName = null;
		a.dtmf = null;
		obj(cfgPtr, ProxyConfig.class).identity = a;
		return 0;
	}

	synchronized String getIdentity(long cfgPtr) {
		Address a = obj(cfgPtr, ProxyConfig.class).identity;
		return a == null ? null : a.uriOnly();
	}

	synchronized String getDomain(long cfgPtr) {
		Address a = obj(cfgPtr, ProxyConfig.class).identity;
		return a == null ? null : a.domain;
	}

	/** Accepts "sip:host[:port][;params]". */
	synchronized int setProxy(long cfgPtr, String proxy) {
		if (proxy == null || !proxy.toLowerCase(Locale.US).startsWith("sip:")) {
			return -1;
		}
		String host = proxy.substring(4);
		int semi = host.indexOf(';');
		if (semi >= 0) {
			host = host.substring(0, semi);
		}
		int colon = host.indexOf(':');
		if (colon >= 0) {
			try {
				Integer.parseInt(host.substring(colon + 1));
			} catch (NumberFormatException e) {
				return -1;
			}
			host = host.substring(0, colon);
		}
		if (host.length() == 0 || host.indexOf('@') >= 0 || host.matches(".*\\s.*")) {
			return -1;
		}
		obj(cfgPtr, ProxyConfig.class).proxy = proxy;
		return 0;
	}

	synchronized void setRoute(long cfgPtr, String route) {
		obj(cfgPtr, ProxyConfig.class).route = route;
	}

	synchronized void setExpires(long cfgPtr, int expires) {
		obj(cfgPtr, ProxyConfig.class).expires = expires;
	}

	synchronized void enableRegister(long cfgPtr, boolean enable) {
		obj(cfgPtr, ProxyConfig.class).registerEnabled = enable;
	}

	synchronized boolean isRegistered(long cfgPtr) {
		return obj(cfgPtr, ProxyConfig.class).registered;
	}

	synchronized void editProxyConfig(long cfgPtr) {
		obj(cfgPtr, ProxyConfig.class);
	}

	/** Applies the settings: registers, or unregisters when registration is off or expires is 0. */
	synchronized void doneProxyConfig(long cfgPtr) {
		ProxyConfig cfg = obj(cfgPtr, ProxyConfig.class);
		if (cfg.core != null) {
			registerNow(cfg);
		}
	}

	synchronized int addProxyConfig(long corePtr, long cfgPtr) {
		Core c = core(corePtr);
		ProxyConfig cfg = obj(cfgPtr, ProxyConfig.class);
		if (cfg.identity == null || cfg.proxy == null || cfg.core != null) {
			return -1;
		}
		cfg.core = c;
		c.proxyConfigs.add(cfg);
		registerNow(cfg);
		return 0;
	}

	synchronized void setDefaultProxyConfig(long corePtr, long cfgPtr) {
		core(corePtr).defaultConfig = cfgPtr == 0 ? null : obj(cfgPtr, ProxyConfig.class);
	}

	synchronized long getDefaultProxyConfig(long corePtr) {
		ProxyConfig cfg = core(corePtr).defaultConfig;
		return cfg == null ? 0 : cfg.handle;
	}

	private void registerNow(ProxyConfig cfg) {
		Core c = cfg.core;
		if (!cfg.registerEnabled || cfg.expires <= 0) {
			if (cfg.registered) {
				cfg.registered = false;
				log(1, "Unregistered " + cfg.identity.uriOnly());
				queueRegistration(cfg, REG_CLEARED, "Unregistration done");
			}
			return;
		}
		if (!c.networkReachable) {
			return;
		}
		// Registration is decided here at once from the auth infos and registrarPasswords, with no
		// network traffic, so the progress event and the result event are queued together. Against
		// a real registrar, the result comes only after a round trip.
		queueRegistration(cfg, REG_PROGRESS, "Registration in progress");
		String refusal = registrarRefusal(c, cfg.identity);
		cfg.registered = refusal == null;
		if (refusal == null) {
			log(1, "Registration on " + cfg.identity.uriOnly() + " successful");
			queueRegistration(cfg, REG_OK, "Registration on " + cfg.identity.uriOnly() + " successful");
		} else {
			log(3, "Registration on " + cfg.identity.uriOnly() + " failed: " + refusal);
			queueRegistration(cfg, REG_FAILED, refusal);
		}
	}

	/** @return null when the registrar accepts the credentials, else its reason. */
	private String registrarRefusal(Core c, Address identity) {
		AuthInfo auth = null;
		for (AuthInfo a : c.authInfos) {
			if (identity.user.equals(a.username) && (a.realm == null || a.realm.equalsIgnoreCase(identity.domain))) {
				auth = a;
			}
		}
		if (auth == null || auth.password == null || auth.password.length() == 0) {
			return "Authentication required";
		}
		String required = registrarPasswords.get(identity.key());
		if (required == null) {
			required = registrarPasswords.get(identity.user);
		}
		if (required != null && !required.equals(auth.password)) {
			return "Forbidden: wrong password";
		}
		return null;
	}

	private Address ownAddress() {
		ProxyConfig cfg = core == null ? null : core.defaultConfig;
		if (cfg != null && cfg.identity != null) {
			return cfg.identity.copy();
		}
		Address a = new Address();
		a.user = "anonymous";
		a.domain = "anonymous.invalid";
		return a;
	}

	private String localUser() {
		ProxyConfig cfg = core == null ? null : core.defaultConfig;
		return cfg != null && cfg.identity != null ? cfg.identity.key() : "";
	}

	/* ---------------------------------------------------------------------------------------------------- */
	/* Addresses                                                                                            */
	/* ---------------------------------------------------------------------------------------------------- */

	/**
	 * Parses "[\"Name\"] &lt;sip:user[,dtmf]@domain[:port]&gt;", "sip:user@domain", "user@domain" or, when a default
	 * domain is given, a bare user or number. Parameters after ';' are dropped.
	 * @return null when the text is no such address.
	 */
	Address parse(String text, String defaultDomain) {
		if (text == null) {
			return null;
		}
		String s = text.trim();
		String name = null;
		int lt = s.indexOf('<');
		if (lt >= 0) {
			int gt = s.indexOf('>', lt);
			if (gt < 0) {
				return null;
			}
			name = s.substring(0, lt).trim();
			if (name.length() >= 2 && name.startsWith("\"") && name.endsWith("\"")) {
				name = name.substring(1, name.length() - 1);
			}
			s = s.substring(lt + 1, gt).trim();
		}
		int semi = s.indexOf(';');
		if (semi >= 0) {
			s = s.substring(0, semi);
		}
		if (s.toLowerCase(Locale.US).startsWith("sip:")) {
			s = s.substring(4);
		}
		int at = s.lastIndexOf('@');
		int colon = s.indexOf(':');
		if (colon >= 0 && (at < 0 || colon < at)) {
			return null;
		}
		Address a = new Address();
		a.displayName = name != null && name.length() > 0 ? name : null;
		String host;
		if (at >= 0) {
			a.user = s.substring(0, at);
			host = s.substring(at + 1);
		} else {
			if (defaultDomain == null) {
				return null;
			}
			a.user = s;
			host = defaultDomain;
		}
		colon = host.indexOf(':');
		if (colon >= 0) {
			try {
				a.port = Integer.parseInt(host.substring(colon + 1));
			} catch (NumberFormatException e) {
				return null;
			}
			host = host.substring(0, colon);
		}
		a.domain = host;
		int comma = a.user.indexOf(',');
		if (comma >= 0) {
			String dtmf = a.user.substring(comma + 1);
			a.dtmf = dtmf.length() > 0 ? dtmf : null;
			a.user = a.user.substring(0, comma);
		}
		if (!a.user.matches("[A-Za-z0-9+*#._~!$&'()=-]+") || !a.domain.matches("[A-Za-z0-9._-]+")) {
			return null;
		}
		return a;
	}

	/** "user@domain" (domain in lower case), or just "user", from any of the forms callers pass. */
	static String norm(String uri) {
		if (uri == null) {
			return null;
		}
		String s = uri.trim();
		int lt = s.indexOf('<');
		if (lt >= 0) {
			int gt = s.indexOf('>', lt);
			s = gt > lt ? s.substring(lt + 1, gt) : s.substring(lt + 1);
		}
		s = s.replace("<", "").replace(">", "").trim();
		if (s.toLowerCase(Locale.US).startsWith("sip:")) {
			s = s.substring(4);
		}
		int semi = s.indexOf(';');
		if (semi >= 0) {
			s = s.substring(0, semi);
		}
		int at = s.indexOf('@');
		if (at >= 0) {
			String host = s.substring(at + 1);
			int colon = host.indexOf(':');
			if (colon >= 0) {
				host = host.substring(0, colon);
			}
			s = s.substring(0, at) + "@" + host.toLowerCase(Locale.US);
		}
		return s;
	}

	/** Does the stored address match the query? A null or empty query, or an empty stored value, matches all. */
	private static boolean matches(String query, String stored) {
		String q = norm(query);
		if (q == null || q.length() == 0 || stored.length() == 0) {
			return true;
		}
		if (q.indexOf('@') < 0 || stored.indexOf('@') < 0) {
			return userOf(q).equals(userOf(stored));
		}
		return q.equals(stored);
	}

	private static String userOf(String key) {
		int at = key.indexOf('@');
		return at < 0 ? key : key.substring(0, at);
	}

	synchronized long interpretUrl(long corePtr, String destination) {
		Core c = core(corePtr);
		if (destination == null || destination.trim().length() == 0) {
			return 0;
		}
		String domain = c.defaultConfig == null || c.defaultConfig.identity == null ? null : c.defaultConfig.identity.domain;
		String d = destination.replaceAll("\\s", "");
		if (d.matches("\\+?[0-9().\\-]+")) {
			// a phone number without '@': its digits, and a leading '+'
			d = (d.startsWith("+") ? "+" : "") + d.replaceAll("[^0-9]", "");
		}
		Address a = parse(d, domain);
		return a == null ? 0 : a.handle;
	}

	synchronized String addressUriOnly(long ptr) {
		return obj(ptr, Address.class).uriOnly();
	}

	synchronized String addressToString(long ptr) {
		return obj(ptr, Address.class).asString();
	}

	synchronized String getDisplayName(long ptr) {
		return obj(ptr, Address.class).displayName;
	}

	synchronized String getUserName(long ptr) {
		return obj(ptr, Address.class).user;
	}

	synchronized String getAddressDomain(long ptr) {
		return obj(ptr, Address.class).domain;
	}

	synchronized String getDtmf(long ptr) {
		return obj(ptr, Address.class).dtmf;
	}

	synchronized void setDisplayName(long ptr, String value) {
		obj(ptr, Address.class).displayName = value;
	}

	synchronized void setUserName(long ptr, String value) {
		obj(ptr, Address.class).user = value;
	}

	synchronized void setAddressDomain(long ptr, String value) {
		obj(ptr, Address.class).domain = value;
	}

	synchronized void setDtmf(long ptr, String value) {
		obj(ptr, Address.class).dtmf = value;
	}

	synchronized void setPort(long ptr, int port) {
		obj(ptr, Address.class).port = port;
	}

	/** Drops what is not part of the plain address: port and DTMF. */
	synchronized void clean(long ptr) {
		Address a = obj(ptr, Address.class);
		a.port = 0;
		a.dtmf = null;
	}

	/* ---------------------------------------------------------------------------------------------------- */
	/* Calls                                                                                                */
	/* ---------------------------------------------------------------------------------------------------- */

	synchronized long createDefaultCallParams(long corePtr) {
		core(corePtr);
		return new CallParams().handle;
	}

	synchronized boolean getVideoEnabled(long ptr) {
		return obj(ptr, CallParams.class).video;
	}

	synchronized void setVideoEnabled(long ptr, boolean enable) {
		obj(ptr, CallParams.class).video = enable;
	}

	synchronized void setAudioBandwidth(long ptr, int bandwidth) {
		obj(ptr, CallParams.class).bandwidth = bandwidth;
	}

	synchronized long invite(long corePtr, long addressPtr, long paramsPtr) {
		Core c = core(corePtr);
		// The params are only checked to be a CallParams handle; their video and bandwidth
		// settings have no effect on the call here.
		obj(paramsPtr, CallParams.class);
		if (c.currentCall != null) {
			return 0;
		}
		Call call = new Call();
		call.core = c;
		call.remote = obj(addressPtr, Address.class).copy();
		call.startMs = now();
		call.logId = nextId++;
		c.currentCall = call;
		lastCall = call;
		log(1, "Outgoing call to " + call.remote.asString());
		queueCallState(call, CALL_OUTGOING_INIT, "Starting outgoing call");
		if (!c.networkReachable) {
			queueCallState(call, CALL_ERROR, "Network unreachable");
			end(call, true);
		} else {
			queueCallState(call, CALL_OUTGOING_PROGRESS, "Call in progress");
			// Nothing further happens by itself. The call keeps ringing until remoteAnswer,
			// remoteHangup or a local terminateCall moves it on.
			queueCallState(call, CALL_OUTGOING_RINGING, "Remote ringing");
		}
		return call.handle;
	}

	synchronized int acceptCall(long corePtr, long callPtr) {
		Core c = core(corePtr);
		Call call = obj(callPtr, Call.class);
		if (call != c.currentCall || !call.incoming || call.connectedMs != 0) {
			return -1;
		}
		connect(call);
		return 0;
	}

	private void connect(Call call) {
		call.connectedMs = now();
		log(1, "Call with " + call.remote.asString() + " connected");
		queueCallState(call, CALL_CONNECTED, "Connected");
		queueCallState(call, CALL_STREAMS_RUNNING, "Streams running");
	}

	synchronized void terminateCall(long corePtr, long callPtr) {
		core(corePtr);
		Call call = obj(callPtr, Call.class);
		if (!call.ended) {
			end(call, true);
		}
	}

	/**
	 * Ends the call and writes its log: Sucess when it was connected; otherwise an unanswered outgoing call is
	 * Aborted (hung up here) or Declined (by the far end), an unanswered incoming one Declined (here) or Missed.
	 */
	private void end(Call call, boolean local) {
		int status;
		if (call.connectedMs != 0) {
			status = LOG_SUCCESS;
			call.duration = (int) ((now() - call.connectedMs) / 1000);
		} else if (call.incoming) {
			status = local ? LOG_DECLINED : LOG_MISSED;
		} else {
			status = local ? LOG_ABORTED : LOG_DECLINED;
		}
		if (call.recording) {
			writeRecording(call);
		}
		call.ended = true;
		if (call.core.currentCall == call) {
			call.core.currentCall = null;
		}
		writeLog(call, status);
		log(1, "Call with " + call.remote.asString() + " ended");
		queueCallState(call, CALL_END, "Call terminated");
	}

	private void writeLog(Call call, int status) {
		CallLog l = new CallLog();
		l.id = call.logId;
		l.incoming = call.incoming;
		l.from = call.incoming ? call.remote.copy() : ownAddress();
		l.to = call.incoming ? ownAddress() : call.remote.copy();
		l.from.dtmf = null;
		l.to.dtmf = null;
		l.status = status;
		l.start = call.startMs / 1000;
		l.duration = call.duration;
		l.dtmf = call.dtmf.length() > 0 ? call.dtmf.toString() : null;
		callLogs.add(0, l);
		save();
	}

	synchronized long getCurrentCall(long corePtr) {
		Call call = core(corePtr).currentCall;
		return call == null ? 0 : call.handle;
	}

	synchronized boolean isInCall(long corePtr) {
		return core(corePtr).currentCall != null;
	}

	synchronized boolean isInComingInvitePending(long corePtr) {
		Call call = core(corePtr).currentCall;
		return call != null && call.incoming && call.connectedMs == 0;
	}

	synchronized void sendDtmf(long corePtr, char digit) {
		Call call = core(corePtr).currentCall;
		if (call != null) {
			// Digits are only collected for getSentDtmf and the call log, and no tone is sent;
			// stopDtmf below does nothing beyond checking the core.
			call.dtmf.append(digit);
		}
	}

	synchronized void stopDtmf(long corePtr) {
		core(corePtr);
	}

	synchronized long getRemoteAddress(long callPtr) {
		return obj(callPtr, Call.class).remote.handle;
	}

	synchronized boolean isIncomingCall(long callPtr) {
		return obj(callPtr, Call.class).incoming;
	}

	/** Seconds since the call was connected; 0 before. */
	synchronized int getCallDuration(long callPtr) {
		Call call = obj(callPtr, Call.class);
		if (call.ended || call.connectedMs == 0) {
			return call.duration;
		}
		return (int) ((now() - call.connectedMs) / 1000);
	}

	/** The first enabled codec in the engine's order (as resortAudioCodec last left it): {mime, rate}. */
	synchronized String[] getStreamDescription(long callPtr) {
		obj(callPtr, Call.class);
		// The codec comes from the engine-wide order and is not negotiated with the far end. Every
		// call therefore reports the same codec until the order or the enabled set changes.
		for (Payload p : payloads) {
			if (p.enabled) {
				return new String[] { p.mime, String.valueOf(p.rate) };
			}
		}
		return new String[] { "none", "0" };
	}

	synchronized void setRecordStatus(long callPtr, boolean record) {
		Call call = obj(callPtr, Call.class);
		if (record && !call.recording && !call.ended) {
			call.recording = true;
			call.recordStartMs = now();
		} else if (!record && call.recording) {
			writeRecording(call);
		}
	}

	/** "call.&lt;callLogId&gt;.wav" in the record directory: silent 8 kHz 8-bit mono, as long as the recording. */
	private void writeRecording(Call call) {
		call.recording = false;
		String dir = call.core.recordDir;
		if (dir == null) {
			return;
		}
		// The file holds silence, not the call's sound as a native recording would. Its length is
		// the recorded time clamped to 1..60 s; for example, 90 s gives 60 s and 480000 data
		// bytes.
		int seconds = (int) Math.max(1, Math.min(60, (now() - call.recordStartMs) / 1000));
		int dataSize = 8000 * seconds;
		File file = new File(dir, "call." + call.logId + ".wav");
		try {
			OutputStream out = new FileOutputStream(file);
			try {
				out.write("RIFF".getBytes("US-ASCII"));
				writeLe(out, 36 + dataSize, 4);
				out.write("WAVEfmt ".getBytes("US-ASCII"));
				writeLe(out, 16, 4);
				writeLe(out, 1, 2);
				writeLe(out, 1, 2);
				writeLe(out, 8000, 4);
				writeLe(out, 8000, 4);
				writeLe(out, 1, 2);
				writeLe(out, 8, 2);
				out.write("data".getBytes("US-ASCII"));
				writeLe(out, dataSize, 4);
				byte[] silence = new byte[8000];
				Arrays.fill(silence, (byte) 0x80);
				for (int i = 0; i < seconds; i++) {
					out.write(silence);
				}
			} finally {
				out.close();
			}
			log(1, "Recorded " + file.getName());
		} catch (IOException e) {
			log(3, "Cannot record " + file + ": " + e.getMessage());
		}
	}

	private static void writeLe(OutputStream out, int value, int bytes) throws IOException {
		for (int i = 0; i < bytes; i++) {
			out.write((value >> (8 * i)) & 0xff);
		}
	}

	/* ---------------------------------------------------------------------------------------------------- */
	/* Call logs                                                                                            */
	/* ---------------------------------------------------------------------------------------------------- */

	synchronized long[] getCallLogs(long corePtr) {
		core(corePtr);
		long[] result = new long[callLogs.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = callLogs.get(i).handle;
		}
		return result;
	}

	/** Removes the call log or the chat message with this id (they share one id space). */
	synchronized void deleteCallLog(long corePtr, int id) {
		core(corePtr);
		for (Iterator<CallLog> it = callLogs.iterator(); it.hasNext();) {
			if (it.next().id == id) {
				it.remove();
			}
		}
		for (Iterator<Message> it = messages.iterator(); it.hasNext();) {
			if (it.next().id == id) {
				it.remove();
			}
		}
		save();
	}

	synchronized long getLogFrom(long ptr) {
		return obj(ptr, CallLog.class).from.handle;
	}

	synchronized long getLogTo(long ptr) {
		return obj(ptr, CallLog.class).to.handle;
	}

	synchronized boolean isLogIncoming(long ptr) {
		return obj(ptr, CallLog.class).incoming;
	}

	synchronized int getLogStatus(long ptr) {
		return obj(ptr, CallLog.class).status;
	}

	synchronized long getLogStartDate(long ptr) {
		return obj(ptr, CallLog.class).start;
	}

	synchronized String getLogDtmf(long ptr) {
		return obj(ptr, CallLog.class).dtmf;
	}

	synchronized int getLogId(long ptr) {
		return obj(ptr, CallLog.class).id;
	}

	synchronized int getLogDuration(long ptr) {
		return obj(ptr, CallLog.class).duration;
	}

	/* ---------------------------------------------------------------------------------------------------- */
	/* Chat                                                                                                 */
	/* ---------------------------------------------------------------------------------------------------- */

	/** A bare user or number is on the default proxy's domain. */
	synchronized long createChatRoom(long corePtr, String to) {
		Core c = core(corePtr);
		ChatRoom room = new ChatRoom();
		room.peer = parse(to, c.defaultConfig == null || c.defaultConfig.identity == null ? null : c.defaultConfig.identity.domain);
		if (room.peer == null) {
			throw new IllegalArgumentException("not a SIP address: " + to);
		}
		return room.handle;
	}

	synchronized long getPeerAddress(long roomPtr) {
		return obj(roomPtr, ChatRoom.class).peer.handle;
	}

	/** Stores the outgoing message at once and hands it to the far end. @return the stored record. */
	synchronized String sendMessage(long roomPtr, String text) {
		ChatRoom room = obj(roomPtr, ChatRoom.class);
		Message m = new Message();
		m.id = nextId++;
		m.dir = MSG_OUTGOING;
		m.status = MSG_SENT;
		m.local = localUser();
		m.peer = room.peer.key();
		m.time = now() / 1000;
		m.text = text;
		messages.add(m);
		sentMessages.add(new SentMessage(room.peer.uriOnly(), text));
		save();
		log(1, "Message to " + room.peer.uriOnly());
		return m.record();
	}

	/** Newest first. */
	private List<Message> conversation(String user, String peer) {
		List<Message> result = new ArrayList<Message>();
		for (Message m : messages) {
			if (matches(user, m.local) && matches(peer, m.peer)) {
				result.add(m);
			}
		}
		Collections.sort(result, new Comparator<Message>() {
			public int compare(Message a, Message b) {
				return a.time != b.time ? (a.time < b.time ? 1 : -1) : b.id - a.id;
			}
		});
		return result;
	}

	synchronized String[] getListMessageOffset(long corePtr, String user, String peer, int max, int offset) {
		core(corePtr);
		List<Message> all = conversation(user, peer);
		List<String> result = new ArrayList<String>();
		for (int i = Math.max(0, offset); i < all.size() && result.size() < max; i++) {
			result.add(all.get(i).record());
		}
		return result.toArray(new String[result.size()]);
	}

	/**
	 * Type 1 counts chat messages of kind 0 (outgoing) or 2 (incoming), any other kind both; other types count the
	 * call logs with the peer.
	 */
	synchronized int getHistoryCount(long corePtr, int type, int kind, String user, String peer) {
		core(corePtr);
		int count = 0;
		if (type == 1) {
			for (Message m : conversation(user, peer)) {
				if (kind == 0 ? m.dir == MSG_OUTGOING : kind == 2 ? m.dir == MSG_INCOMING : true) {
					count++;
				}
			}
		} else {
			for (CallLog l : callLogs) {
				if (matches(peer, (l.incoming ? l.from : l.to).key())) {
					count++;
				}
			}
		}
		return count;
	}

	/** The peers with history of this type (1 = chat, else calls), newest first. */
	synchronized String[] getHistoryAddresses(long corePtr, int type) {
		core(corePtr);
		List<String> result = new ArrayList<String>();
		if (type == 1) {
			for (Message m : conversation(null, null)) {
				if (!result.contains("sip:" + m.peer)) {
					result.add("sip:" + m.peer);
				}
			}
		} else {
			for (CallLog l : callLogs) {
				String uri = (l.incoming ? l.from : l.to).uriOnly();
				if (!result.contains(uri)) {
					result.add(uri);
				}
			}
		}
		return result.toArray(new String[result.size()]);
	}

	synchronized int getMessageNotreadedCount(long corePtr, String user, String peer) {
		core(corePtr);
		int count = 0;
		for (Message m : conversation(user, peer)) {
			if (m.dir == MSG_INCOMING && m.status == MSG_MISSED) {
				count++;
			}
		}
		return count;
	}

	synchronized void setMessageStatus(long corePtr, int id, int status) {
		core(corePtr);
		for (Message m : messages) {
			if (m.id == id) {
				m.status = status;
			}
		}
		save();
	}

	synchronized void clearMessages(long corePtr, String username, String domain) {
		core(corePtr);
		for (Iterator<Message> it = messages.iterator(); it.hasNext();) {
			Message m = it.next();
			int at = m.peer.indexOf('@');
			if (userOf(m.peer).equals(username) && (domain == null || m.peer.substring(at + 1).equalsIgnoreCase(domain))) {
				it.remove();
			}
		}
		save();
	}

	synchronized void clearFriendMessages(long corePtr, int friendId) {
		core(corePtr);
		for (Friend f : friends) {
			if (f.id == friendId) {
				String key = f.address.key();
				for (Iterator<Message> it = messages.iterator(); it.hasNext();) {
					if (it.next().peer.equals(key)) {
						it.remove();
					}
				}
			}
		}
		save();
	}

	/* ---------------------------------------------------------------------------------------------------- */
	/* Friends and presence                                                                                 */
	/* ---------------------------------------------------------------------------------------------------- */

	synchronized long newFriend(String uri) {
		Friend f = new Friend();
		f.address = uri == null ? null : parse(uri, null);
		if (f.address == null) {
			f.address = new Address();
		}
		return f.handle;
	}

	synchronized void deleteFriend(long friendPtr) {
		Friend f = obj(friendPtr, Friend.class);
		if (!f.inList) {
			handles.remove(friendPtr);
		}
	}

	synchronized void setFriendAddress(long friendPtr, long addressPtr) {
		obj(friendPtr, Friend.class).address = obj(addressPtr, Address.class).copy();
	}

	synchronized long getFriendAddress(long friendPtr) {
		return obj(friendPtr, Friend.class).address.handle;
	}

	synchronized void setIncSubscribePolicy(long friendPtr, int policy) {
		obj(friendPtr, Friend.class).policy = policy;
	}

	synchronized int getIncSubscribePolicy(long friendPtr) {
		return obj(friendPtr, Friend.class).policy;
	}

	synchronized void enableSubscribes(long friendPtr, boolean enable) {
		obj(friendPtr, Friend.class).subscribesEnabled = enable;
	}

	synchronized boolean isSubscribesEnabled(long friendPtr) {
		return obj(friendPtr, Friend.class).subscribesEnabled;
	}

	synchronized int getFriendStatus(long friendPtr) {
		return obj(friendPtr, Friend.class).status;
	}

	synchronized void editFriend(long friendPtr) {
		obj(friendPtr, Friend.class);
	}

	/** Applies the subscription setting to a friend of the list. */
	synchronized void doneFriend(long friendPtr) {
		Friend f = obj(friendPtr, Friend.class);
		if (f.inList) {
			updateSubscription(f);
		}
		save();
	}

	synchronized int getFriendId(long friendPtr) {
		return obj(friendPtr, Friend.class).id;
	}

	private void updateSubscription(Friend f) {
		boolean subscribe = core != null && core.subscriptionsActive && f.subscribesEnabled && f.inList;
		if (subscribe && !f.subscribed) {
			f.subscribed = true;
			Integer status = farEndPresence.get(f.address.key());
			f.status = status == null ? OFFLINE : status;
			queuePresence(f);
		} else if (!subscribe && f.subscribed) {
			f.subscribed = false;
			f.status = OFFLINE;
		}
	}

	synchronized long[] getFriends(long corePtr) {
		core(corePtr);
		long[] result = new long[friends.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = friends.get(i).handle;
		}
		return result;
	}

	/** -1 when the address is not a SIP address or a friend has it already. */
	synchronized int addFriend(long corePtr, long friendPtr) {
		core(corePtr);
		Friend f = obj(friendPtr, Friend.class);
		if (f.inList || f.address.user == null || f.address.domain == null) {
			return -1;
		}
		for (Friend other : friends) {
			if (other.address.key().equals(f.address.key())) {
				return -1;
			}
		}
		f.id = nextFriendId++;
		f.inList = true;
		friends.add(f);
		updateSubscription(f);
		log(1, "Friend " + f.address.asString() + " added");
		save();
		return 0;
	}

	synchronized int removeFriend(long corePtr, long friendPtr) {
		core(corePtr);
		Friend f = obj(friendPtr, Friend.class);
		if (!friends.remove(f)) {
			return -1;
		}
		f.inList = false;
		updateSubscription(f);
		log(1, "Friend " + f.address.asString() + " removed");
		save();
		return 0;
	}

	synchronized void setDisplaynameFriend(long corePtr, long friendPtr, String name) {
		core(corePtr);
		obj(friendPtr, Friend.class).address.displayName = name;
		save();
	}

	synchronized void sendSubscribes(long corePtr) {
		core(corePtr).subscriptionsActive = true;
		for (Friend f : friends) {
			updateSubscription(f);
		}
	}

	synchronized void sendUnsubscribes(long corePtr) {
		core(corePtr).subscriptionsActive = false;
		for (Friend f : friends) {
			updateSubscription(f);
		}
	}

	synchronized void setPresenceInfo(long corePtr, int minutesAway, String alternativeContact, int status, boolean publish) {
		// Only the status is kept; minutesAway, alternativeContact and publish are ignored, so no
		// presence is ever sent out, even with publish set.
		core(corePtr).presence = status;
	}

	synchronized int getPresenceInfo(long corePtr) {
		return core(corePtr).presence;
	}

	/* ---------------------------------------------------------------------------------------------------- */
	/* Payload types                                                                                        */
	/* ---------------------------------------------------------------------------------------------------- */

	private Payload payload(String mime, int rate) {
		for (Payload p : payloads) {
			if (p.mime.equalsIgnoreCase(mime) && p.rate == rate) {
				return p;
			}
		}
		return null;
	}

	synchronized long[] listAudioPayloadTypes(long corePtr) {
		core(corePtr);
		long[] result = new long[payloads.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = payloads.get(i).handle;
		}
		return result;
	}

	synchronized long findPayloadType(long corePtr, String mime, int rate) {
		core(corePtr);
		Payload p = payload(mime, rate);
		return p == null ? 0 : p.handle;
	}

	synchronized int enablePayloadType(long corePtr, long ptPtr, boolean enable) {
		core(corePtr);
		obj(ptPtr, Payload.class).enabled = enable;
		return 0;
	}

	synchronized void setCodecRank(long corePtr, String mime, int rank) {
		core(corePtr);
		for (Payload p : payloads) {
			if (p.mime.equalsIgnoreCase(mime)) {
				p.rank = rank;
			}
		}
	}

	/** -1 for a mime type the engine lacks. */
	synchronized int getCodecRank(long corePtr, String mime) {
		core(corePtr);
		for (Payload p : payloads) {
			if (p.mime.equalsIgnoreCase(mime)) {
				return p.rank;
			}
		}
		return -1;
	}

	synchronized void resortAudioCodec(long corePtr) {
		core(corePtr);
		Collections.sort(payloads, new Comparator<Payload>() {
			public int compare(Payload a, Payload b) {
				return a.rank - b.rank;
			}
		});
	}

	synchronized String getMime(long ptPtr) {
		return obj(ptPtr, Payload.class).mime;
	}

	synchronized int getRate(long ptPtr) {
		return obj(ptPtr, Payload.class).rate;
	}

	synchronized String payloadToString(long ptPtr) {
		Payload p = obj(ptPtr, Payload.class);
		return p.mime + "/" + p.rate;
	}

	/* ---------------------------------------------------------------------------------------------------- */
	/* Database file                                                                                        */
	/* ---------------------------------------------------------------------------------------------------- */

	/** The core's database file, where the store (accounts, call logs, chat messages, friends) is kept. */
	private File dbFile;

	/**
	 * Keeps the store in this file from now on. A file that exists replaces the store with what it holds (an
	 * unreadable one leaves it empty); the file is written at once and after each change.
	 */
	synchronized void openStore(String path) {
		dbFile = path == null ? null : new File(path);
		if (dbFile != null && dbFile.isFile()) {
			clearStore();
			try {
				DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(dbFile)));
				try {
					readStore(in);
				} finally {
					in.close();
				}
			} catch (IOException e) {
				clearStore();
				log(3, "Cannot read the database " + dbFile + ": " + e.getMessage());
			}
		}
		save();
	}

	private void clearStore() {
		callLogs.clear();
		messages.clear();
		friends.clear();
		accounts.clear();
	}

	private void readStore(DataInputStream in) throws IOException {
		nextId = in.readInt();
		nextFriendId = in.readInt();
		nextAccountId = in.readInt();
		for (int n = in.readInt(); n > 0; n--) {
			CallLog l = new CallLog();
			l.id = in.readInt();
			l.status = in.readInt();
			l.duration = in.readInt();
			l.incoming = in.readBoolean();
			l.from = readAddress(in);
			l.to = readAddress(in);
			l.start = in.readLong();
			l.dtmf = readString(in);
			callLogs.add(l);
		}
		for (int n = in.readInt(); n > 0; n--) {
			Message m = new Message();
			m.id = in.readInt();
			m.dir = in.readInt();
			m.status = in.readInt();
			m.local = readString(in);
			m.peer = readString(in);
			m.time = in.readLong();
			m.text = readString(in);
			messages.add(m);
		}
		for (int n = in.readInt(); n > 0; n--) {
			Friend f = new Friend();
			f.id = in.readInt();
			f.policy = in.readInt();
			f.subscribesEnabled = in.readBoolean();
			f.address = readAddress(in);
			f.inList = true;
			friends.add(f);
		}
		for (int n = in.readInt(); n > 0; n--) {
			Account a = new Account();
			a.id = in.readInt();
			a.name = readString(in);
			a.param = readString(in);
			a.user = readString(in);
			a.domain = readString(in);
			a.password = readString(in);
			a.displayName = readString(in);
			accounts.put(a.id, a);
		}
	}

	/** Writes the whole store to the database file, when the core has one. */
	private void save() {
		if (dbFile == null) {
			return;
		}
		try {
			DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(dbFile)));
			try {
				out.writeInt(nextId);
				out.writeInt(nextFriendId);
				out.writeInt(nextAccountId);
				out.writeInt(callLogs.size());
				for (CallLog l : callLogs) {
					out.writeInt(l.id);
					out.writeInt(l.status);
					out.writeInt(l.duration);
					out.writeBoolean(l.incoming);
					writeAddress(out, l.from);
					writeAddress(out, l.to);
					out.writeLong(l.start);
					writeString(out, l.dtmf);
				}
				out.writeInt(messages.size());
				for (Message m : messages) {
					out.writeInt(m.id);
					out.writeInt(m.dir);
					out.writeInt(m.status);
					writeString(out, m.local);
					writeString(out, m.peer);
					out.writeLong(m.time);
					writeString(out, m.text);
				}
				out.writeInt(friends.size());
				for (Friend f : friends) {
					out.writeInt(f.id);
					out.writeInt(f.policy);
					out.writeBoolean(f.subscribesEnabled);
					writeAddress(out, f.address);
				}
				out.writeInt(accounts.size());
				for (Account a : accounts.values()) {
					out.writeInt(a.id);
					writeString(out, a.name);
					writeString(out, a.param);
					writeString(out, a.user);
					writeString(out, a.domain);
					writeString(out, a.password);
					writeString(out, a.displayName);
				}
			} finally {
				out.close();
			}
		} catch (IOException e) {
			log(3, "Cannot write the database " + dbFile + ": " + e.getMessage());
		}
	}

	private Address readAddress(DataInputStream in) throws IOException {
		Address a = new Address();
		a.scheme = readString(in);
		a.displayName = readString(in);
		a.user = readString(in);
		a.domain = readString(in);
		a.port = in.readInt();
		return a;
	}

	private static void writeAddress(DataOutputStream out, Address a) throws IOException {
		writeString(out, a.scheme);
		writeString(out, a.displayName);
		writeString(out, a.user);
		writeString(out, a.domain);
		out.writeInt(a.port);
	}

	/** Text as its length and UTF-8 bytes; null as length -1. */
	private static String readString(DataInputStream in) throws IOException {
		int length = in.readInt();
		if (length < 0) {
			return null;
		}
		byte[] bytes = new byte[length];
		in.readFully(bytes);
		return new String(bytes, "UTF-8");
	}

	private static void writeString(DataOutputStream out, String s) throws IOException {
		if (s == null) {
			out.writeInt(-1);
			return;
		}
		byte[] bytes = s.getBytes("UTF-8");
		out.writeInt(bytes.length);
		out.write(bytes);
	}

	/* ---------------------------------------------------------------------------------------------------- */
	/* Account store                                                                                        */
	/* ---------------------------------------------------------------------------------------------------- */

	synchronized int newAccount(long corePtr, String name, String param) {
		core(corePtr);
		Account a = new Account();
		a.id = nextAccountId++;
		a.name = name;
		a.param = param;
		accounts.put(a.id, a);
		save();
		return a.id;
	}

	synchronized void updateAccount(long corePtr, int id, String name, String param) {
		core(corePtr);
		Account a = accounts.get(id);
		if (a != null) {
			a.name = name;
			a.param = param;
		}
		save();
	}

	synchronized void addAccountAddress(long corePtr, int id, String user, String domain, String password, String displayName) {
		core(corePtr);
		Account a = accounts.get(id);
		if (a != null) {
			a.user = user;
			a.domain = domain;
			a.password = password;
			a.displayName = displayName;
		}
		save();
	}

	/** "id=&lt;id&gt;;" and the stored params; null for an unknown id. */
	synchronized String getAccountData(long corePtr, int id) {
		core(corePtr);
		Account a = accounts.get(id);
		return a == null ? null : "id=" + id + ";" + (a.param == null ? "" : a.param);
	}

	synchronized String getAccountPassword(long corePtr, int id) {
		core(corePtr);
		Account a = accounts.get(id);
		return a == null ? null : a.password;
	}

	synchronized int[] getListAccount(long corePtr) {
		core(corePtr);
		int[] ids = new int[accounts.size()];
		int i = 0;
		for (Integer id : accounts.keySet()) {
			ids[i++] = id;
		}
		return ids;
	}

	synchronized void deleteAccount(long corePtr, int id) {
		core(corePtr);
		accounts.remove(id);
		save();
	}

	/** 0 when no account has this name. */
	synchronized int searchAccount(long corePtr, String name) {
		core(corePtr);
		for (Account a : accounts.values()) {
			if (a.name != null && a.name.equals(name)) {
				return a.id;
			}
		}
		return 0;
	}

	/* ---------------------------------------------------------------------------------------------------- */
	/* Number ranges                                                                                        */
	/* ---------------------------------------------------------------------------------------------------- */

	synchronized void setNumberRange(long corePtr, String[] ids, String[] starts, String[] ends) {
		core(corePtr);
		ranges.clear();
		for (int i = 0; i < ids.length; i++) {
			ranges.add(new String[] { ids[i], starts[i], ends[i] });
		}
		log(1, ids.length + " number ranges stored");
	}

	synchronized String getNumberRangeHash(long corePtr) {
		core(corePtr);
		return rangeHash(ranges);
	}

	/**
	 * MD5 (hex) of the sorted "id:start-end;" entries of the ranges ({id, start, end, ...} each); the
	 * operator's server hashes its number pools the same way.
	 */
	public static String rangeHash(List<String[]> ranges) {
		List<String> entries = new ArrayList<String>();
		for (String[] r : ranges) {
			entries.add(r[0] + ":" + r[1] + "-" + r[2] + ";");
		}
		Collections.sort(entries);
		StringBuilder all = new StringBuilder();
		for (String e : entries) {
			all.append(e);
		}
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(all.toString().getBytes("UTF-8"));
			return String.format("%032x", new BigInteger(1, digest));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	synchronized boolean isYouMagic(long corePtr, String number) {
		core(corePtr);
		String digits = number == null ? "" : number.replaceAll("[^0-9]", "");
		if (digits.length() == 0) {
			return false;
		}
		BigInteger n = new BigInteger(digits);
		for (String[] r : ranges) {
			try {
				if (n.compareTo(new BigInteger(r[1].trim())) >= 0 && n.compareTo(new BigInteger(r[2].trim())) <= 0) {
					return true;
				}
			} catch (RuntimeException e) {
				// a range that is not numeric holds no number
			}
		}
		return false;
	}

	/* ---------------------------------------------------------------------------------------------------- */
	/* Log buffer                                                                                           */
	/* ---------------------------------------------------------------------------------------------------- */

	/** Keeps the message when logging is on; level 1 info, 2 warning, 3 error. */
	private void log(int level, String text) {
		if (blogLevel > 0) {
			blog.add("$" + level + " " + text);
		}
	}

	synchronized void setBLogLevel(long corePtr, int level) {
		core(corePtr);
		blogLevel = level;
		log(1, "Log level " + level);
	}

	/** Starts reading a snapshot of the log: each message as chunks, the first one starting with '$'. */
	synchronized int initBLogRead(long corePtr) {
		core(corePtr);
		blogReading = new LinkedList<String>();
		for (String message : blog) {
			int start = 0;
			while (start < message.length()) {
				int end = Math.min(message.length(), start + BLOG_CHUNK);
				while (end < message.length() && message.charAt(end) == '$') {
					end++;
				}
				blogReading.add(message.substring(start, end));
				start = end;
			}
		}
		return 0;
	}

	synchronized String getNextBlogMessage(long corePtr) {
		core(corePtr);
		return blogReading == null ? null : blogReading.poll();
	}

	synchronized void termBLogRead(long corePtr) {
		core(corePtr);
		blogReading = null;
	}

	synchronized void clearBLog(long corePtr) {
		core(corePtr);
		blog.clear();
	}
}
