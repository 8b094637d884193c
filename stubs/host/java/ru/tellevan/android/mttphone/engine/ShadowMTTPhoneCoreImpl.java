/*
 * Stands in for the native methods of core.MTTPhoneCoreImpl (the native SIP engine itself), over Engine: one
 * in-memory engine; the events it queues reach the core's Java event methods from inside iterate().
 */
package ru.tellevan.android.mttphone.engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(className = "ru.tellevan.android.mttphone.core.MTTPhoneCoreImpl", isInAndroidSdk = false)
public class ShadowMTTPhoneCoreImpl {

	@RealObject
	private Object core;

	/**
	 * The engine keeps the Java core, as native code keeps a global reference, to call its event methods, and
	 * its store in the database file.
	 */
	@Implementation
	protected long newMTTPhoneCore(String userConfig, String dbFile) {
		Engine.get().openStore(dbFile);
		return Engine.get().newCore(core);
	}

	@Implementation
	protected void iterate(long ptr) {
		Engine.get().iterate(ptr);
	}

	@Implementation
	protected void delete(long ptr) {
		Engine.get().deleteCore(ptr);
	}

	@Implementation
	protected long interpretUrl(long ptr, String destination) {
		return Engine.get().interpretUrl(ptr, destination);
	}

	@Implementation
	protected long createDefaultCallParams(long ptr) {
		return Engine.get().createDefaultCallParams(ptr);
	}

	@Implementation
	protected long inviteAddressWithParams(long ptr, long addressPtr, long paramsPtr) {
		return Engine.get().invite(ptr, addressPtr, paramsPtr);
	}

	@Implementation
	protected int acceptCall(long ptr, long callPtr) {
		return Engine.get().acceptCall(ptr, callPtr);
	}

	@Implementation
	protected void terminateCall(long ptr, long callPtr) {
		Engine.get().terminateCall(ptr, callPtr);
	}

	@Implementation
	protected long getCurrentCall(long ptr) {
		return Engine.get().getCurrentCall(ptr);
	}

	@Implementation
	protected boolean isInCall(long ptr) {
		return Engine.get().isInCall(ptr);
	}

	@Implementation
	protected boolean isInComingInvitePending(long ptr) {
		return Engine.get().isInComingInvitePending(ptr);
	}

	@Implementation
	protected void muteMic(long ptr, boolean isMuted) {
		Engine.get().muteMic(ptr, isMuted);
	}

	@Implementation
	protected void sendDtmf(long ptr, char number) {
		Engine.get().sendDtmf(ptr, number);
	}

	@Implementation
	protected void stopDtmf(long ptr) {
		Engine.get().stopDtmf(ptr);
	}

	@Implementation
	protected void setNetworkReachable(long ptr, boolean isReachable) {
		Engine.get().setNetworkReachable(ptr, isReachable);
	}

	@Implementation
	protected boolean isNetworkReachable(long ptr) {
		return Engine.get().isNetworkReachable(ptr);
	}

	@Implementation
	protected void enableKeepAlive(long ptr, boolean enable) {
		Engine.get().enableKeepAlive(ptr, enable);
	}

	@Implementation
	protected void enableEchoCancellation(long ptr, boolean enable) {
		Engine.get().enableEchoCancellation(ptr, enable);
	}

	@Implementation
	protected void enableEchoLimiter(long ptr, boolean enable) {
		Engine.get().enableEchoLimiter(ptr, enable);
	}

	@Implementation
	protected int startEchoCalibration(long ptr) {
		return Engine.get().startEchoCalibration(ptr);
	}

	@Implementation
	protected void setRecordDirectory(long ptr, String path) {
		Engine.get().setRecordDirectory(ptr, path);
	}

	@Implementation
	protected void setSignalingTransportPorts(long ptr, int udp, int tcp, int tls) {
		Engine.get().setSignalingTransportPorts(ptr, udp, tcp, tls);
	}

	@Implementation
	protected void setStunServer(long ptr, String stunServer) {
		Engine.get().setStunServer(ptr, stunServer);
	}

	@Implementation
	protected void clearAuthInfos(long ptr) {
		Engine.get().clearAuthInfos(ptr);
	}

	@Implementation
	protected void addAuthInfo(long ptr, long authInfoPtr) {
		Engine.get().addAuthInfo(ptr, authInfoPtr);
	}

	@Implementation
	protected int addProxyConfig(long ptr, long proxyCfgPtr) {
		return Engine.get().addProxyConfig(ptr, proxyCfgPtr);
	}

	@Implementation
	protected void setDefaultProxyConfig(long ptr, long proxyCfgPtr) {
		Engine.get().setDefaultProxyConfig(ptr, proxyCfgPtr);
	}

	@Implementation
	protected long getDefaultProxyConfig(long ptr) {
		return Engine.get().getDefaultProxyConfig(ptr);
	}

	@Implementation
	protected long[] getFriends(long ptr) {
		return Engine.get().getFriends(ptr);
	}

	@Implementation
	protected int addFriend(long ptr, long friendPtr) {
		return Engine.get().addFriend(ptr, friendPtr);
	}

	@Implementation
	protected int removeFriend(long ptr, long friendPtr) {
		return Engine.get().removeFriend(ptr, friendPtr);
	}

	@Implementation
	protected void setDisplaynameFriend(long ptr, long friendPtr, String displayName) {
		Engine.get().setDisplaynameFriend(ptr, friendPtr, displayName);
	}

	@Implementation
	protected void sendSubscribes(long ptr) {
		Engine.get().sendSubscribes(ptr);
	}

	@Implementation
	protected void sendUnsubscribes(long ptr) {
		Engine.get().sendUnsubscribes(ptr);
	}

	@Implementation
	protected void setPresenceInfo(long ptr, int minutesAway, String alternativeContact, int status, boolean publish) {
		Engine.get().setPresenceInfo(ptr, minutesAway, alternativeContact, status, publish);
	}

	@Implementation
	protected int getPresenceInfo(long ptr) {
		return Engine.get().getPresenceInfo(ptr);
	}

	@Implementation
	protected long createChatRoom(long ptr, String to) {
		return Engine.get().createChatRoom(ptr, to);
	}

	@Implementation
	protected String[] getListMessageOffset(long ptr, String user, String peer, int max, int offset) {
		return Engine.get().getListMessageOffset(ptr, user, peer, max, offset);
	}

	@Implementation
	protected int getHistoryCount(long ptr, int type, int kind, String user, String peer) {
		return Engine.get().getHistoryCount(ptr, type, kind, user, peer);
	}

	@Implementation
	protected String[] getHistoryAddresses(long ptr, int type) {
		return Engine.get().getHistoryAddresses(ptr, type);
	}

	@Implementation
	protected int getMessageNotreadedCount(long ptr, String user, String peer) {
		return Engine.get().getMessageNotreadedCount(ptr, user, peer);
	}

	@Implementation
	protected void setMessageStatus(long ptr, int id, int status) {
		Engine.get().setMessageStatus(ptr, id, status);
	}

	@Implementation
	protected void clearMessages(long ptr, String username, String domain) {
		Engine.get().clearMessages(ptr, username, domain);
	}

	@Implementation
	protected void clearFriendMessages(long ptr, int friendId) {
		Engine.get().clearFriendMessages(ptr, friendId);
	}

	@Implementation
	protected long[] getCallLogs(long ptr) {
		return Engine.get().getCallLogs(ptr);
	}

	@Implementation
	protected void deleteCallLog(long ptr, int id) {
		Engine.get().deleteCallLog(ptr, id);
	}

	@Implementation
	protected long[] listAudioPayloadTypes(long ptr) {
		return Engine.get().listAudioPayloadTypes(ptr);
	}

	@Implementation
	protected long findPayloadType(long ptr, String mime, int clockRate) {
		return Engine.get().findPayloadType(ptr, mime, clockRate);
	}

	@Implementation
	protected int enablePayloadType(long ptr, long payloadTypePtr, boolean enable) {
		return Engine.get().enablePayloadType(ptr, payloadTypePtr, enable);
	}

	@Implementation
	protected void setCodecRank(long ptr, String mime, int rank) {
		Engine.get().setCodecRank(ptr, mime, rank);
	}

	@Implementation
	protected int getCodecRank(long ptr, String mime) {
		return Engine.get().getCodecRank(ptr, mime);
	}

	@Implementation
	protected void resortAudioCodec(long ptr) {
		Engine.get().resortAudioCodec(ptr);
	}

	@Implementation
	protected int newAccount(long ptr, String name, String param) {
		return Engine.get().newAccount(ptr, name, param);
	}

	@Implementation
	protected void updateAccount(long ptr, int id, String name, String param) {
		Engine.get().updateAccount(ptr, id, name, param);
	}

	@Implementation
	protected void addAccountAddress(long ptr, int id, String user, String domain, String password, String displayName) {
		Engine.get().addAccountAddress(ptr, id, user, domain, password, displayName);
	}

	@Implementation
	protected String getAccountData(long ptr, int id) {
		return Engine.get().getAccountData(ptr, id);
	}

	@Implementation
	protected String getAccountPassword(long ptr, int id) {
		return Engine.get().getAccountPassword(ptr, id);
	}

	@Implementation
	protected int[] getListAccount(long ptr) {
		return Engine.get().getListAccount(ptr);
	}

	@Implementation
	protected void deleteAccount(long ptr, int id) {
		Engine.get().deleteAccount(ptr, id);
	}

	@Implementation
	protected int searchAccount(long ptr, String name) {
		return Engine.get().searchAccount(ptr, name);
	}

	@Implementation
	protected void setNumberRange(long ptr, String[] ids, String[] starts, String[] ends) {
		Engine.get().setNumberRange(ptr, ids, starts, ends);
	}

	@Implementation
	protected String getNumberRangeHash(long ptr) {
		return Engine.get().getNumberRangeHash(ptr);
	}

	@Implementation
	protected boolean isYouMagic(long ptr, String number) {
		return Engine.get().isYouMagic(ptr, number);
	}

	@Implementation
	protected void setBLogLevel(long ptr, int level) {
		Engine.get().setBLogLevel(ptr, level);
	}

	@Implementation
	protected int initBLogRead(long ptr) {
		return Engine.get().initBLogRead(ptr);
	}

	@Implementation
	protected String getNextBlogMessage(long ptr) {
		return Engine.get().getNextBlogMessage(ptr);
	}

	@Implementation
	protected void termBLogRead(long ptr) {
		Engine.get().termBLogRead(ptr);
	}

	@Implementation
	protected void clearBLog(long ptr) {
		Engine.get().clearBLog(ptr);
	}
}
