package ru.tellevan.android.mttphone.core;

/**
 * Presence status of a friend or of the user. The int codes are the ones native code and
 * ContactFragment use.
 */
public enum OnlineStatus {
	Offline(0),
	Online(1),
	Busy(2),
	BeRightBack(3),
	Away(4),
	OnThePhone(5),
	OutToLunch(6),
	DoNotDisturb(7),
	StatusMoved(8),
	StatusAltService(9),
	Pending(10);

	private final int mValue;

	private OnlineStatus(int value) {
		mValue = value;
	}

	/**
	 * An unlisted code throws RuntimeException.
	 */
	public static OnlineStatus fromInt(int value) {
		for (OnlineStatus status : values()) {
			if (status.mValue == value) {
				return status;
			}
		}
		throw new RuntimeException("OnlineStatus not found [" + value + "]");
	}

	public int getStatus() {
		return mValue;
	}
}
