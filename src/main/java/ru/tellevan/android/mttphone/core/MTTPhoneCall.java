package ru.tellevan.android.mttphone.core;

/**
 * A call handled by the core. The core holds at most one call at a time.
 */
public interface MTTPhoneCall {

	/**
	 * Call states, as native code reports them through their int codes.
	 */
	enum State {
		IncomingReceived(1),
		OutgoingInit(2),
		OutgoingProgress(3),
		OutgoingRinging(4),
		Connected(6),
		StreamsRunning(7),
		Error(12),
		CallEnd(13);

		private final int mValue;

		private State(int value) {
			mValue = value;
		}

		/**
		 * An unlisted code throws RuntimeException.
		 */
		public static State fromInt(int value) {
			for (State state : values()) {
				if (state.mValue == value) {
					return state;
				}
			}
			throw new RuntimeException("state not found [" + value + "]");
		}
	}

	/**
	 * @return the remote party; its DTMF part holds the digits dialled after ','.
	 */
	MTTPhoneAddress getRemoteAddress();

	CallDirection getDirection();

	/**
	 * @return seconds since the call was connected, 0 before that.
	 */
	int getDuration();

	/**
	 * @return at least two entries: the mime type and the clock rate of the audio stream.
	 */
	String[] getStreamDescription();

	/**
	 * Starts (true) or stops (false) recording the call into the record directory.
	 */
	void setRecordStatus(boolean record);
}
