package ru.tellevan.android.mttphone.core;

/**
 * Events of the engine. They are delivered from inside {@link MTTPhoneCore#iterate()}.
 */
public interface MTTPhoneCoreListener {

	void globalState(MTTPhoneCore lc, MTTPhoneCore.GlobalState state, String message);

	void registrationState(MTTPhoneCore lc, MTTPhoneProxyConfig cfg, MTTPhoneCore.RegistrationState state, String message);

	void callState(MTTPhoneCore lc, MTTPhoneCall call, MTTPhoneCall.State state, String message);

	/**
	 * @param message the stored record, "MTTPhoneMessage:id=..;dir=1;status=..;time=..;message=..;"
	 */
	void textReceived(MTTPhoneCore lc, MTTPhoneChatRoom cr, MTTPhoneAddress from, String message);

	void notifyPresenceReceived(MTTPhoneCore lc, MTTPhoneFriend lf);

	void displayStatus(MTTPhoneCore lc, String message);

	void ecCalibrationStatus(MTTPhoneCore lc, MTTPhoneCore.EcCalibratorStatus status, int delayMs);
}
