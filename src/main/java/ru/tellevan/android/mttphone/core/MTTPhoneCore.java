package ru.tellevan.android.mttphone.core;

import android.content.Context;

import java.util.Hashtable;
import java.util.List;

import ru.tellevan.android.system.NumberRange;

/**
 * The SIP engine: calls, registration, presence, chat and call history, the account store, codecs,
 * number ranges and the engine log. Events come back through {@link MTTPhoneCoreListener}, only
 * from inside {@link #iterate()}.
 */
public interface MTTPhoneCore {

	/**
	 * State of the engine as a whole.
	 */
	enum GlobalState {
		GlobalOff(0),
		GlobalOn(2);

		private final int mValue;

		private GlobalState(int value) {
			mValue = value;
		}

		/**
		 * An unlisted code throws RuntimeException.
		 */
		public static GlobalState fromInt(int value) {
			for (GlobalState state : values()) {
				if (state.mValue == value) {
					return state;
				}
			}
			throw new RuntimeException("state not found [" + value + "]");
		}

		public int value() {
			return mValue;
		}
	}

	/**
	 * Registration state of a proxy config.
	 */
	enum RegistrationState {
		RegistrationProgress(1),
		RegistrationOk(2),
		RegistrationCleared(3),
		RegistrationFailed(4);

		private final int mValue;

		private RegistrationState(int value) {
			mValue = value;
		}

		/**
		 * An unlisted code throws RuntimeException.
		 */
		public static RegistrationState fromInt(int value) {
			for (RegistrationState state : values()) {
				if (state.mValue == value) {
					return state;
				}
			}
			throw new RuntimeException("state not found [" + value + "]");
		}
	}

	/**
	 * Outcome of an echo canceller calibration.
	 */
	enum EcCalibratorStatus {
		InProgress(0),
		Done(1),
		Failed(2);

		private final int mValue;

		private EcCalibratorStatus(int value) {
			mValue = value;
		}

		/**
		 * An unlisted code throws RuntimeException.
		 */
		public static EcCalibratorStatus fromInt(int value) {
			for (EcCalibratorStatus status : values()) {
				if (status.mValue == value) {
					return status;
				}
			}
			throw new RuntimeException("status not found [" + value + "]");
		}
	}

	/**
	 * Runs the engine's main loop once and delivers the pending events to the listener, on the
	 * caller's thread. Must be called periodically.
	 */
	void iterate();

	/**
	 * Stops the engine; the object must not be used afterwards.
	 */
	void destroy();

	/* Calls and audio */

	/**
	 * Parses a number, "user@domain" or a SIP URI; a bare number gets the default proxy's domain.
	 * The part after ',' becomes the address' DTMF.
	 */
	MTTPhoneAddress interpretUrl(String destination) throws MTTPhoneCoreException;

	/**
	 * @return default parameters for a new call, or null when none can be had.
	 */
	MTTPhoneCallParams createDefaultCallParameters();

	MTTPhoneCall inviteAddressWithParams(MTTPhoneAddress to, MTTPhoneCallParams params) throws MTTPhoneCoreException;

	void acceptCall(MTTPhoneCall call) throws MTTPhoneCoreException;

	void terminateCall(MTTPhoneCall call);

	/**
	 * @return the call in progress, or null.
	 */
	MTTPhoneCall getCurrentCall();

	/**
	 * @return true while a call exists, incoming, outgoing or connected.
	 */
	boolean isIncall();

	/**
	 * @return true while an incoming call waits to be accepted.
	 */
	boolean isInComingInvitePending();

	void muteMic(boolean isMuted);

	void sendDtmf(char number);

	void stopDtmf();

	void setNetworkReachable(boolean isReachable);

	boolean isNetworkReachable();

	void enableKeepAlive(boolean enable);

	void enableEchoCancellation(boolean enable);

	void enableEchoLimiter(boolean enable);

	/**
	 * Result comes back through {@link MTTPhoneCoreListener#ecCalibrationStatus}.
	 */
	void startEchoCalibration() throws MTTPhoneCoreException;

	/**
	 * Directory where recorded calls are written as "&lt;name&gt;.&lt;callLogId&gt;.wav".
	 */
	void setRecordDirectory(String path);

	/* Registration */

	void setSignalingTransportPorts(int udp, int tcp, int tls);

	void setStunServer(String stunServer);

	void clearAuthInfos();

	void addAuthInfo(MTTPhoneAuthInfo info);

	void addProxyConfig(MTTPhoneProxyConfig proxyCfg) throws MTTPhoneCoreException;

	void setDefaultProxyConfig(MTTPhoneProxyConfig proxyCfg);

	/**
	 * @return the default proxy config, or null before one is set.
	 */
	MTTPhoneProxyConfig getDefaultProxyConfig();

	/* Presence */

	List<MTTPhoneFriend> getFriends();

	void addFriend(MTTPhoneFriend lf) throws MTTPhoneCoreException;

	void removeFriend(MTTPhoneFriend lf) throws MTTPhoneCoreException;

	void setDisplaynameFriend(MTTPhoneFriend lf, String displayName);

	void sendSubscribes();

	void sendUnsubscribes();

	/**
	 * Sets and (when publish is true) publishes the user's own presence.
	 */
	void setPresenceInfo(int minutesAway, String alternativeContact, OnlineStatus status, boolean publish);

	OnlineStatus getPresenceInfo();

	/* Chat */

	MTTPhoneChatRoom createChatRoom(String to, Context context);

	/**
	 * @return newest first, at most max messages, skipping the first offset ones.
	 */
	List<MTTPhoneMessage> getListMessageOffset(String user, String peer, int max, int offset);

	/**
	 * @param type 1 for chat messages.
	 */
	int getHistoryCount(int type, int kind, String user, String peer);

	/**
	 * @return the peers that have history of this type, or null.
	 */
	String[] getHistoryAddresses(int type);

	/**
	 * null, null counts over all peers.
	 */
	int getMessageNotreadedCount(String user, String peer);

	void setMessageStatus(int id, MessageStatus status);

	void clearMessages(String username, String domain);

	void clearMessages(int friendId);

	/* Call history */

	/**
	 * @return a new mutable list.
	 */
	List<MTTPhoneCallLog> getCallLogs();

	/**
	 * Deletes the call log or the chat message with this id.
	 */
	void deleteCallLog(int id);

	/* Codecs */

	PayloadType[] getAudioCodecs();

	/**
	 * Mime types compare case-insensitively.
	 * @return null when the engine has no such codec.
	 */
	PayloadType findPayloadType(String mime, int clockRate);

	void enablePayloadType(PayloadType pt, boolean enable) throws MTTPhoneCoreException;

	void setCodecRank(String mime, int rank);

	int getCodecRank(String mime);

	/**
	 * Orders the audio codecs by rank.
	 */
	void resortAudioCodec();

	/* Account store */

	/**
	 * @return the new id, at least 1.
	 */
	int newAccount(String name, String param);

	void updateAccount(int id, String name, String param);

	void addAccountAddress(int id, String user, String domain, String password, String displayName);

	/**
	 * @return "id=&lt;id&gt;;" followed by the stored "key=value;" params.
	 */
	String getAccountData(int id);

	String getAccountPassword(int id);

	int[] getListAccount();

	void deleteAccount(int id);

	/**
	 * @return the id of the account with this name, 0 when there is none.
	 */
	int searchAccount(String name);

	/* Number ranges */

	void setNumberRange(Hashtable<String, NumberRange> ranges);

	/**
	 * @return a digest of the stored ranges, never null.
	 */
	String getNumberRangeHash();

	/**
	 * @return true when the number (digits only) lies in one of the ranges.
	 */
	boolean isYouMagic(String number);

	/* Engine log */

	/**
	 * 1 turns the log on, 0 off.
	 */
	void setBLogLevel(int level);

	/**
	 * @return 0 when reading can start.
	 */
	int initBLogRead();

	/**
	 * @return the next chunk, or null at the end.
	 */
	String getNextBlogMessage();

	void termBLogRead();

	void clearBLog();
}
