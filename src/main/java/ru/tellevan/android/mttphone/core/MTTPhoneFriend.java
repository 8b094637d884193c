package ru.tellevan.android.mttphone.core;

/**
 * A buddy of the presence list.
 */
public interface MTTPhoneFriend {

	/**
	 * What to do with a presence subscription that this friend sends.
	 */
	enum SubscribePolicy {
		SPWait(0),
		SPDeny(1),
		SPAccept(2);

		protected final int mValue;

		private SubscribePolicy(int value) {
			mValue = value;
		}

		/**
		 * An unlisted code throws RuntimeException.
		 */
		public static SubscribePolicy fromInt(int value) {
			for (SubscribePolicy policy : values()) {
				if (policy.mValue == value) {
					return policy;
				}
			}
			throw new RuntimeException("Policy not found [" + value + "]");
		}
	}

	void setAddress(MTTPhoneAddress anAddress);

	MTTPhoneAddress getAddress();

	void setIncSubscribePolicy(SubscribePolicy policy);

	SubscribePolicy getIncSubscribePolicy();

	void enableSubscribes(boolean enable);

	boolean isSubscribesEnabled();

	OnlineStatus getStatus();

	/**
	 * Changes made between edit() and done() are applied at done().
	 */
	void edit();

	void done();

	int getId();

	MTTPhoneMessage getLastChatMessage(String userUri);

	void renameFriend(String newDisplayName);

	int getUnreadMessages(String userUri);
}
