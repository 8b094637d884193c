package ru.tellevan.android.mttphone.core;

/**
 * One entry of the call history. Natural order is newest first.
 */
public interface MTTPhoneCallLog extends Comparable<MTTPhoneCallLog> {

	/**
	 * How a call ended, as native code reports it through its int code.
	 */
	enum CallStatus {
		/**
		 * The call was connected.
		 */
		Sucess(0),
		/**
		 * An outgoing call that was never answered.
		 */
		Aborted(1),
		/**
		 * An incoming call that was never answered.
		 */
		Missed(2),
		/**
		 * An incoming call that was rejected.
		 */
		Declined(3);

		private final int mValue;

		private CallStatus(int value) {
			mValue = value;
		}

		/**
		 * An unlisted code throws RuntimeException.
		 */
		public static CallStatus fromInt(int value) {
			for (CallStatus status : values()) {
				if (status.mValue == value) {
					return status;
				}
			}
			throw new RuntimeException("CallStatus not found [" + value + "]");
		}

		public int toInt() {
			return mValue;
		}
	}

	CallDirection getDirection();

	MTTPhoneAddress getFrom();

	MTTPhoneAddress getTo();

	CallStatus getStatus();

	/**
	 * @return start of the call in seconds since the epoch.
	 */
	long getStartDate();

	/**
	 * @return digits dialled after the number.
	 */
	String getDtmf();

	/**
	 * @return id, shared with the chat messages' ids.
	 */
	int getId();

	/**
	 * @return duration in milliseconds.
	 */
	int getDuration();
}
