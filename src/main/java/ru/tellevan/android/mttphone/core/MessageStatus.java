/*
 * A fixed set of message statuses, each pairing an integer code with a display name. Every
 * instance adds itself to a shared list as it is built. fromInt searches that list to turn a
 * stored code back into the shared instance, so statuses can be compared with ==.
 */
package ru.tellevan.android.mttphone.core;

import java.util.Vector;

public class MessageStatus {
    public static final int READED = 0;
    public static final int MISSED = 2;
    public static final int QUEUED = 4;
    public static final int SENT = 6;
    public static final int UNSENT = 8;
    public static final int DELIVERED = 10;
    public static final int UNDELIVERED = 12;
    public static final int RECEIVED = 14;

    /**
     * Must stay above the constants: static fields initialize in textual order, so a constant
     * declared before this list would call addElement on null.
     */
    private static Vector<MessageStatus> values = new Vector<MessageStatus>();

    public static final MessageStatus Readed = new MessageStatus(READED, "Readed");
    public static final MessageStatus Missed = new MessageStatus(MISSED, "Missed");
    public static final MessageStatus Queued = new MessageStatus(QUEUED, "Queued");
    public static final MessageStatus Sent = new MessageStatus(SENT, "Sent");
    public static final MessageStatus Unsent = new MessageStatus(UNSENT, "Unsent");
    public static final MessageStatus Delivered = new MessageStatus(DELIVERED, "Delivered");
    public static final MessageStatus Undelivered = new MessageStatus(UNDELIVERED, "Undelivered");
    public static final MessageStatus Received = new MessageStatus(RECEIVED, "Received");

    private final int mValue;
    private final String mStringValue;

    private MessageStatus(int value, String stringValue) {
        mValue = value;
        values.addElement(this);
        mStringValue = stringValue;
    }

    /**
     * Linear search over the eight registered instances; a code with no instance, such as 1,
     * throws RuntimeException instead of returning null.
     */
    public static MessageStatus fromInt(int value) {
        for (int i = 0; i < values.size(); i++) {
            MessageStatus state = values.elementAt(i);
            if (state.mValue == value) {
                return state;
            }
        }
        throw new RuntimeException("MessageStatus not found [" + value + "]");
    }

    public String toString() {
        return mStringValue;
    }

    public int toInt() {
        return mValue;
    }
}
