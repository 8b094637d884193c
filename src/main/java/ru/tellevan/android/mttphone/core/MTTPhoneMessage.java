/*
 * Defines a SIP or SMS message: its peer URI, direction, status, id, text and timestamp, plus
 * read-state handling and in-place update from another message. Type codes separate SIP from SMS
 * messages. The two shared comparators order messages by time in opposite directions for sorting
 * lists.
 */
package ru.tellevan.android.mttphone.core;

import android.content.Context;

import java.util.Comparator;

public interface MTTPhoneMessage extends Comparable<MTTPhoneMessage> {
    public static final int OUTGOING = 0;
    public static final int INCOMING = 1;
	
	/**
	 * Origin address if this message is an incoming one.<br/>
	 * Destination address if this message is an outgoing one.
	 *
	 * @return URI string
	 */
    public abstract String getUri();

    public static final int SIP_TYPE = 15;
    public static final int SMS_TYPE = 16;
    public abstract int getType();

	/**
	 * Message status
	 *
	 * @return Instance of MessageStatus
	 */
    public abstract MessageStatus getStatus();

    /**
     * Marks a message that has no id yet; implementations report hasId() as false while the id
     * equals this value.
     */
    public static final int DEFAULT_ID = -1;
    public abstract int getId();

    public abstract boolean hasId();

    public abstract void setId(int messageId);

    public abstract void setDir(int dir);

    public abstract int getDir();

    public abstract boolean isIncoming();

    public abstract void setMessage(String message);

    public abstract String getMessage();

	/**
	 * Get time at which the message was received or sent
	 */
    public abstract long getTime();

    public abstract void setTime(long time);

    /**
     * Sorts newest first: a message at time 2000 compares as -1 against one at 1000, so it comes
     * before it. Branching instead of subtracting keeps a large long difference from overflowing
     * the int result.
     */
    public static Comparator<MTTPhoneMessage> lastOnBottom = new Comparator<MTTPhoneMessage>() {
        public int compare(MTTPhoneMessage object1, MTTPhoneMessage object2) {
            int result = 0;
            long val1 = object1.getTime();
            long val2 = object2.getTime();
            if (val1 > val2) {
                result = -1;
            } else if (val1 < val2) {
                result = 1;
            }
            return result;
        }
    };

    /**
     * Reverse of lastOnBottom, oldest first: time 1000 comes before time 2000, and equal times
     * compare as 0.
     */
    public static Comparator<MTTPhoneMessage> lastOnTop = new Comparator<MTTPhoneMessage>() {
        public int compare(MTTPhoneMessage object1, MTTPhoneMessage object2) {
            int result = 0;
            long val1 = object1.getTime();
            long val2 = object2.getTime();
            if (val1 > val2) {
                result = 1;
            } else if (val1 < val2) {
                result = -1;
            }
            return result;
        }
    };


    public boolean isReaded();
    public void setReaded(Context context);

    public void update(MTTPhoneMessage message);
}
