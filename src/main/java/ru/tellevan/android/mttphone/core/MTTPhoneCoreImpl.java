/*
 * Binds the engine interface to native code: the constructor creates the native engine and keeps
 * its handle, and each public method forwards to a private native method that takes that handle
 * first. Results come back either as handles, which are wrapped in a new Java object on every
 * call, or as int codes, where non-zero turns into MTTPhoneCoreException. Objects go the other way
 * by casting the interface to its Impl class and reading nativePtr, so an object made outside this
 * package fails with ClassCastException. The private event methods at the end pass native
 * callbacks on to the listener, with int codes mapped to enums.
 */
package ru.tellevan.android.mttphone.core;

import android.content.Context;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

import ru.tellevan.android.system.NumberRange;

/**
 * The native SIP engine. Native code keeps a reference to this object and, from inside
 * iterate(), calls the private event methods at the end of this class, which pass the events on
 * to the listener.
 */
class MTTPhoneCoreImpl implements MTTPhoneCore {

	/**
	 * Handle of the native engine, passed first to every other native call in this class; it is
	 * final and is not cleared by destroy.
	 */
	protected final long nativePtr;
	/**
	 * Fixed at construction; each event method at the end of the class forwards to it.
	 */
	private final MTTPhoneCoreListener mListener;

	/**
	 * userConfig and dbFile are the absolute paths that MTTPhoneCoreFactory builds under the app's
	 * files directory; the native engine is created at once.
	 */
	protected MTTPhoneCoreImpl(MTTPhoneCoreListener listener, String userConfig, String dbFile) {
		mListener = listener;
		nativePtr = newMTTPhoneCore(userConfig, dbFile);
	}

	private native long newMTTPhoneCore(String userConfig, String dbFile);

	/**
	 * The event methods below run nested inside this native call, on the same thread, so a
	 * listener that calls back into the core does so while iterate is still on the stack.
	 */
	public void iterate() {
		iterate(nativePtr);
	}
	private native void iterate(long ptr);

	/**
	 * nativePtr keeps its old value afterwards, so the rule that the object is not used after
	 * destroy is the only guard against passing a freed handle.
	 */
	public void destroy() {
		delete(nativePtr);
	}
	private native void delete(long ptr);

	/* Calls and audio */

	public MTTPhoneAddress interpretUrl(String destination) throws MTTPhoneCoreException {
		long ptr = interpretUrl(nativePtr, destination);
		// A 0 handle means native code could not parse the destination; unlike the lookups that
		// return null, this becomes an exception that names the input.
		if (ptr == 0) {
			throw new MTTPhoneCoreException("Cannot interpret [" + destination + "]");
		}
		return new MTTPhoneAddressImpl(ptr);
	}
	private native long interpretUrl(long ptr, String destination);

	public MTTPhoneCallParams createDefaultCallParameters() {
		long ptr = createDefaultCallParams(nativePtr);
		// A 0 handle gives null, so check the result before passing it to inviteAddressWithParams,
		// which reads its nativePtr and throws NullPointerException on null.
		return ptr == 0 ? null : new MTTPhoneCallParamsImpl(ptr);
	}
	private native long createDefaultCallParams(long ptr);

	public MTTPhoneCall inviteAddressWithParams(MTTPhoneAddress to, MTTPhoneCallParams params) throws MTTPhoneCoreException {
		// Both arguments must come from this package: the casts throw ClassCastException for other
		// implementations, and a null argument fails when its nativePtr is read.
		long ptr = inviteAddressWithParams(nativePtr, ((MTTPhoneAddressImpl) to).nativePtr, ((MTTPhoneCallParamsImpl) params).nativePtr);
		// A 0 handle means no call was created; the message shows the full address text from
		// asString.
		if (ptr == 0) {
			throw new MTTPhoneCoreException("Unable to invite address " + to.asString());
		}
		return new MTTPhoneCallImpl(ptr);
	}
	private native long inviteAddressWithParams(long ptr, long addressPtr, long paramsPtr);

	public void acceptCall(MTTPhoneCall call) throws MTTPhoneCoreException {
		// Native code returns 0 on success; any other code becomes an exception, and its value is
		// not kept.
		if (acceptCall(nativePtr, ((MTTPhoneCallImpl) call).nativePtr) != 0) {
			throw new MTTPhoneCoreException("Cannot accept call");
		}
	}
	private native int acceptCall(long ptr, long callPtr);

	public void terminateCall(MTTPhoneCall call) {
		// A null call does nothing, so hanging up when getCurrentCall gave null needs no extra
		// check.
		if (call != null) {
			terminateCall(nativePtr, ((MTTPhoneCallImpl) call).nativePtr);
		}
	}
	private native void terminateCall(long ptr, long callPtr);

	public MTTPhoneCall getCurrentCall() {
		// Each call wraps the handle in a new MTTPhoneCallImpl, which does not override equals, so
		// two results for the same native call are neither == nor equal.
		long ptr = getCurrentCall(nativePtr);
		return ptr == 0 ? null : new MTTPhoneCallImpl(ptr);
	}
	private native long getCurrentCall(long ptr);

	public boolean isIncall() {
		return isInCall(nativePtr);
	}
	private native boolean isInCall(long ptr);

	public boolean isInComingInvitePending() {
		return isInComingInvitePending(nativePtr);
	}
	private native boolean isInComingInvitePending(long ptr);

	public void muteMic(boolean isMuted) {
		muteMic(nativePtr, isMuted);
	}
	private native void muteMic(long ptr, boolean isMuted);

	public void sendDtmf(char number) {
		sendDtmf(nativePtr, number);
	}
	private native void sendDtmf(long ptr, char number);

	public void stopDtmf() {
		stopDtmf(nativePtr);
	}
	private native void stopDtmf(long ptr);

	public void setNetworkReachable(boolean isReachable) {
		setNetworkReachable(nativePtr, isReachable);
	}
	private native void setNetworkReachable(long ptr, boolean isReachable);

	public boolean isNetworkReachable() {
		return isNetworkReachable(nativePtr);
	}
	private native boolean isNetworkReachable(long ptr);

	public void enableKeepAlive(boolean enable) {
		enableKeepAlive(nativePtr, enable);
	}
	private native void enableKeepAlive(long ptr, boolean enable);

	public void enableEchoCancellation(boolean enable) {
		enableEchoCancellation(nativePtr, enable);
	}
	private native void enableEchoCancellation(long ptr, boolean enable);

	public void enableEchoLimiter(boolean enable) {
		enableEchoLimiter(nativePtr, enable);
	}
	private native void enableEchoLimiter(long ptr, boolean enable);

	public void startEchoCalibration() throws MTTPhoneCoreException {
		// Non-zero means a calibration cannot start now, e.g. during a call.
		if (startEchoCalibration(nativePtr) != 0) {
			throw new MTTPhoneCoreException("Cannot start echo calibration");
		}
	}
	private native int startEchoCalibration(long ptr);

	public void setRecordDirectory(String path) {
		setRecordDirectory(nativePtr, path);
	}
	private native void setRecordDirectory(long ptr, String path);

	/* Registration */

	public void setSignalingTransportPorts(int udp, int tcp, int tls) {
		setSignalingTransportPorts(nativePtr, udp, tcp, tls);
	}
	private native void setSignalingTransportPorts(long ptr, int udp, int tcp, int tls);

	public void setStunServer(String stunServer) {
		setStunServer(nativePtr, stunServer);
	}
	private native void setStunServer(long ptr, String stunServer);

	public void clearAuthInfos() {
		clearAuthInfos(nativePtr);
	}
	private native void clearAuthInfos(long ptr);

	public void addAuthInfo(MTTPhoneAuthInfo info) {
		// The cast needs an object from MTTPhoneCoreFactory.createAuthInfo; only its handle
		// crosses to native code.
		addAuthInfo(nativePtr, ((MTTPhoneAuthInfoImpl) info).nativePtr);
	}
	private native void addAuthInfo(long ptr, long authInfoPtr);

	public void addProxyConfig(MTTPhoneProxyConfig proxyCfg) throws MTTPhoneCoreException {
		// Non-zero means native code rejected the config; the exception does not carry the code.
		if (addProxyConfig(nativePtr, ((MTTPhoneProxyConfigImpl) proxyCfg).nativePtr) != 0) {
			throw new MTTPhoneCoreException("bad proxy config");
		}
	}
	private native int addProxyConfig(long ptr, long proxyCfgPtr);

	public void setDefaultProxyConfig(MTTPhoneProxyConfig proxyCfg) {
		// A null config is sent as handle 0 instead of failing on the cast.
		setDefaultProxyConfig(nativePtr, proxyCfg == null ? 0 : ((MTTPhoneProxyConfigImpl) proxyCfg).nativePtr);
	}
	private native void setDefaultProxyConfig(long ptr, long proxyCfgPtr);

	public MTTPhoneProxyConfig getDefaultProxyConfig() {
		long ptr = getDefaultProxyConfig(nativePtr);
		return ptr == 0 ? null : new MTTPhoneProxyConfigImpl(ptr);
	}
	private native long getDefaultProxyConfig(long ptr);

	/* Presence */

	public List<MTTPhoneFriend> getFriends() {
		// The array is not checked for null, so native code must return an empty array when there
		// are no friends; the list is sized to match and gets one new wrapper per handle.
		long[] ptrs = getFriends(nativePtr);
		List<MTTPhoneFriend> friends = new ArrayList<MTTPhoneFriend>(ptrs.length);
		for (long ptr : ptrs) {
			friends.add(new MTTPhoneFriendImpl(ptr));
		}
		return friends;
	}
	private native long[] getFriends(long ptr);

	public void addFriend(MTTPhoneFriend lf) throws MTTPhoneCoreException {
		// Non-zero means a friend with this address exists already, or the address is not valid.
		if (addFriend(nativePtr, ((MTTPhoneFriendImpl) lf).nativePtr) != 0) {
			throw new MTTPhoneCoreException("Cannot add friend");
		}
	}
	private native int addFriend(long ptr, long friendPtr);

	public void removeFriend(MTTPhoneFriend lf) throws MTTPhoneCoreException {
		if (removeFriend(nativePtr, ((MTTPhoneFriendImpl) lf).nativePtr) != 0) {
			throw new MTTPhoneCoreException("Cannot remove friend");
		}
	}
	private native int removeFriend(long ptr, long friendPtr);

	public void setDisplaynameFriend(MTTPhoneFriend lf, String displayName) {
		setDisplaynameFriend(nativePtr, ((MTTPhoneFriendImpl) lf).nativePtr, displayName);
	}
	private native void setDisplaynameFriend(long ptr, long friendPtr, String displayName);

	public void sendSubscribes() {
		sendSubscribes(nativePtr);
	}
	private native void sendSubscribes(long ptr);

	public void sendUnsubscribes() {
		sendUnsubscribes(nativePtr);
	}
	private native void sendUnsubscribes(long ptr);

	public void setPresenceInfo(int minutesAway, String alternativeContact, OnlineStatus status, boolean publish) {
		// The enum is sent as its int code; a null status throws NullPointerException before
		// native code is reached.
		setPresenceInfo(nativePtr, minutesAway, alternativeContact, status.getStatus(), publish);
	}
	private native void setPresenceInfo(long ptr, int minutesAway, String alternativeContact, int status, boolean publish);

	public OnlineStatus getPresenceInfo() {
		return OnlineStatus.fromInt(getPresenceInfo(nativePtr));
	}
	private native int getPresenceInfo(long ptr);

	/* Chat */

	public MTTPhoneChatRoom createChatRoom(String to, Context context) {
		// The context goes to the room wrapper here, while rooms built in textReceived get none.
		return new MTTPhoneChatRoomImpl(createChatRoom(nativePtr, to), context);
	}
	private native long createChatRoom(long ptr, String to);

	/**
	 * Native code gives the stored records ("MTTPhoneMessage:id=..;dir=..;..."); each becomes a
	 * message of the peer, whose angle brackets are dropped.
	 */
	public List<MTTPhoneMessage> getListMessageOffset(String user, String peer, int max, int offset) {
		// peer must not be null, because replace would throw after the native query has already
		// run.
		String[] records = getListMessageOffset(nativePtr, user, peer, max, offset);
		// Every '<' and '>' is removed, not only an outer pair: "<sip:a@b>" becomes "sip:a@b".
		String uri = peer.replace("<", "").replace(">", "");
		List<MTTPhoneMessage> messages = new ArrayList<MTTPhoneMessage>(records.length);
		for (String record : records) {
			MTTPhoneMessage message = MTTPhoneMessageItem.newMTTPhoneMessageFromString(uri, record);
			// A record the parser returns as null is skipped, so the list can be shorter than both
			// max and the number of records.
			if (message != null) {
				messages.add(message);
			}
		}
		return messages;
	}
	private native String[] getListMessageOffset(long ptr, String user, String peer, int max, int offset);

	public int getHistoryCount(int type, int kind, String user, String peer) {
		return getHistoryCount(nativePtr, type, kind, user, peer);
	}
	private native int getHistoryCount(long ptr, int type, int kind, String user, String peer);

	public String[] getHistoryAddresses(int type) {
		return getHistoryAddresses(nativePtr, type);
	}
	private native String[] getHistoryAddresses(long ptr, int type);

	public int getMessageNotreadedCount(String user, String peer) {
		return getMessageNotreadedCount(nativePtr, user, peer);
	}
	private native int getMessageNotreadedCount(long ptr, String user, String peer);

	public void setMessageStatus(int id, MessageStatus status) {
		// The enum is sent as its toInt code; a null status throws before the native call.
		setMessageStatus(nativePtr, id, status.toInt());
	}
	private native void setMessageStatus(long ptr, int id, int status);

	public void clearMessages(String username, String domain) {
		clearMessages(nativePtr, username, domain);
	}
	private native void clearMessages(long ptr, String username, String domain);

	/**
	 * Shares its name with the user and domain overload but calls a different native method, keyed
	 * by the friend's id.
	 */
	public void clearMessages(int friendId) {
		clearFriendMessages(nativePtr, friendId);
	}
	private native void clearFriendMessages(long ptr, int friendId);

	/* Call history */

	public List<MTTPhoneCallLog> getCallLogs() {
		// A fresh ArrayList of new wrappers, one per native handle, is built on each call, which
		// is why the interface can promise a new mutable list.
		long[] ptrs = getCallLogs(nativePtr);
		List<MTTPhoneCallLog> logs = new ArrayList<MTTPhoneCallLog>(ptrs.length);
		for (long ptr : ptrs) {
			logs.add(new MTTPhoneCallLogImpl(ptr));
		}
		return logs;
	}
	private native long[] getCallLogs(long ptr);

	public void deleteCallLog(int id) {
		deleteCallLog(nativePtr, id);
	}
	private native void deleteCallLog(long ptr, int id);

	/* Codecs */

	public PayloadType[] getAudioCodecs() {
		// The array keeps the order in which native code lists the codecs, one new wrapper per
		// handle.
		long[] ptrs = listAudioPayloadTypes(nativePtr);
		PayloadType[] codecs = new PayloadType[ptrs.length];
		for (int i = 0; i < ptrs.length; i++) {
			codecs[i] = new PayloadTypeImpl(ptrs[i]);
		}
		return codecs;
	}
	private native long[] listAudioPayloadTypes(long ptr);

	public PayloadType findPayloadType(String mime, int clockRate) {
		long ptr = findPayloadType(nativePtr, mime, clockRate);
		// A 0 handle means no match, and it gives null rather than an exception.
		return ptr == 0 ? null : new PayloadTypeImpl(ptr);
	}
	private native long findPayloadType(long ptr, String mime, int clockRate);

	public void enablePayloadType(PayloadType pt, boolean enable) throws MTTPhoneCoreException {
		// pt must be a PayloadTypeImpl; its toString goes into the message.
		if (enablePayloadType(nativePtr, ((PayloadTypeImpl) pt).nativePtr, enable) != 0) {
			throw new MTTPhoneCoreException("cannot enable payload type [" + pt + "]");
		}
	}
	private native int enablePayloadType(long ptr, long payloadTypePtr, boolean enable);

	public void setCodecRank(String mime, int rank) {
		setCodecRank(nativePtr, mime, rank);
	}
	private native void setCodecRank(long ptr, String mime, int rank);

	public int getCodecRank(String mime) {
		return getCodecRank(nativePtr, mime);
	}
	private native int getCodecRank(long ptr, String mime);

	public void resortAudioCodec() {
		resortAudioCodec(nativePtr);
	}
	private native void resortAudioCodec(long ptr);

	/* Account store */

	public int newAccount(String name, String param) {
		return newAccount(nativePtr, name, param);
	}
	private native int newAccount(long ptr, String name, String param);

	public void updateAccount(int id, String name, String param) {
		updateAccount(nativePtr, id, name, param);
	}
	private native void updateAccount(long ptr, int id, String name, String param);

	public void addAccountAddress(int id, String user, String domain, String password, String displayName) {
		addAccountAddress(nativePtr, id, user, domain, password, displayName);
	}
	private native void addAccountAddress(long ptr, int id, String user, String domain, String password, String displayName);

	public String getAccountData(int id) {
		return getAccountData(nativePtr, id);
	}
	private native String getAccountData(long ptr, int id);

	public String getAccountPassword(int id) {
		return getAccountPassword(nativePtr, id);
	}
	private native String getAccountPassword(long ptr, int id);

	public int[] getListAccount() {
		return getListAccount(nativePtr);
	}
	private native int[] getListAccount(long ptr);

	public void deleteAccount(int id) {
		deleteAccount(nativePtr, id);
	}
	private native void deleteAccount(long ptr, int id);

	public int searchAccount(String name) {
		return searchAccount(nativePtr, name);
	}
	private native int searchAccount(long ptr, String name);

	/* Number ranges */

	public void setNumberRange(Hashtable<String, NumberRange> ranges) {
		// Three parallel arrays carry the ranges, so index i of ids, starts and ends always
		// describes one range; the table's keys are not sent, only each range's own id.
		String[] ids = new String[ranges.size()];
		String[] starts = new String[ids.length];
		String[] ends = new String[ids.length];
		// i advances in the loop header after each element, so with two ranges slots 0 and 1 are
		// filled and i ends at 2, matching ranges.size().
		int i = 0;
		// The order is whatever the Hashtable's enumeration yields, which Hashtable does not
		// define.
		for (Enumeration<NumberRange> e = ranges.elements(); e.hasMoreElements(); i++) {
			NumberRange range = e.nextElement();
			ids[i] = range.getId();
			starts[i] = range.getStart();
			ends[i] = range.getEnd();
		}
		setNumberRange(nativePtr, ids, starts, ends);
	}
	private native void setNumberRange(long ptr, String[] ids, String[] starts, String[] ends);

	public String getNumberRangeHash() {
		return getNumberRangeHash(nativePtr);
	}
	private native String getNumberRangeHash(long ptr);

	public boolean isYouMagic(String number) {
		return isYouMagic(nativePtr, number);
	}
	private native boolean isYouMagic(long ptr, String number);

	/* Engine log */

	public void setBLogLevel(int level) {
		setBLogLevel(nativePtr, level);
	}
	private native void setBLogLevel(long ptr, int level);

	/**
	 * Reading goes in order: this must return 0, then getNextBlogMessage is called until it gives
	 * null, then termBLogRead ends the read.
	 */
	public int initBLogRead() {
		return initBLogRead(nativePtr);
	}
	private native int initBLogRead(long ptr);

	public String getNextBlogMessage() {
		return getNextBlogMessage(nativePtr);
	}
	private native String getNextBlogMessage(long ptr);

	public void termBLogRead() {
		termBLogRead(nativePtr);
	}
	private native void termBLogRead(long ptr);

	public void clearBLog() {
		clearBLog(nativePtr);
	}
	private native void clearBLog(long ptr);

	/* Events, called by native code from inside iterate() */

	private void globalStateChanged(int state, String message) {
		// Native code calls this and the other event methods by name, since no Java code here
		// calls them; an unknown code makes fromInt throw RuntimeException before the listener
		// runs.
		mListener.globalState(this, GlobalState.fromInt(state), message);
	}

	private void registrationStateChanged(long proxyCfgPtr, int state, String message) {
		// The proxy config is a new wrapper over the native handle, so it is not the same Java
		// object that was passed to addProxyConfig.
		mListener.registrationState(this, new MTTPhoneProxyConfigImpl(proxyCfgPtr), RegistrationState.fromInt(state), message);
	}

	private void callStateChanged(long callPtr, int state, String message) {
		// The call is a new wrapper too, so == against a call kept from an earlier event or from
		// getCurrentCall is false even for the same native call.
		mListener.callState(this, new MTTPhoneCallImpl(callPtr), MTTPhoneCall.State.fromInt(state), message);
	}

	private void textReceived(long chatRoomPtr, long fromPtr, String message) {
		// The room is built without a context, unlike createChatRoom, and the sender is wrapped as
		// a new address.
		mListener.textReceived(this, new MTTPhoneChatRoomImpl(chatRoomPtr), new MTTPhoneAddressImpl(fromPtr), message);
	}

	private void notifyPresenceReceived(long friendPtr) {
		mListener.notifyPresenceReceived(this, new MTTPhoneFriendImpl(friendPtr));
	}

	private void displayStatus(String message) {
		mListener.displayStatus(this, message);
	}

	private void ecCalibrationStatus(int status, int delayMs) {
		// The status code is mapped first and throws if unknown; delayMs is passed on as native
		// code gives it.
		mListener.ecCalibrationStatus(this, EcCalibratorStatus.fromInt(status), delayMs);
	}
}
