/*
 * Holds one message in memory and can rebuild it from a record that starts with MTTPhoneMessage:
 * and holds id=, dir=, status=, time= and message= fields separated by ";". Parsing pulls each
 * numeric field through getFieldContent, turns the time from seconds into milliseconds and maps
 * the status code through MessageStatus.fromInt. The message type is derived from the URI scheme.
 * Marking a message read changes the local status and then stores it through the SIP core or
 * SMSManager, depending on that type.
 */
package ru.tellevan.android.mttphone.core;

import android.content.Context;

import ru.tellevan.android.mttphone.MTTPhoneManager;
import ru.tellevan.android.mttphone.sms.SMSManager;

public class MTTPhoneMessageItem implements MTTPhoneMessage {
    private static final String CLASS_HEADER = "MTTPhoneMessage:";
    private static final String CLASS_DELIMETER = ";";

    private static final String CLASS_FIELD_ID         = "id=";
    private static final String CLASS_FIELD_DIR        = "dir=";
    private static final String CLASS_FIELD_STATUS     = "status=";
    private static final String CLASS_FIELD_TIME       = "time=";
    private static final String CLASS_FIELD_MESSAGE    = "message=";

    private String uri;

    private int id;
    private int dir;
    private MessageStatus status;
    private long time;
    private String message;

    /**
     * Returns null when the header is missing. A missing or non-numeric id, dir, status or time
     * field makes parseInt throw NumberFormatException, and an unknown status code makes fromInt
     * throw RuntimeException.
     */
    public static MTTPhoneMessage newMTTPhoneMessageFromString(String uri, String str) {
        MTTPhoneMessageItem mi = null;

        if (str.startsWith(CLASS_HEADER)) {
            int id =         Integer.parseInt(getFieldContent(str, CLASS_FIELD_ID, CLASS_DELIMETER));
            int dir =        Integer.parseInt(getFieldContent(str, CLASS_FIELD_DIR, CLASS_DELIMETER));
            int status =     Integer.parseInt(getFieldContent(str, CLASS_FIELD_STATUS, CLASS_DELIMETER));
            // Stored seconds become milliseconds: time=12 yields 12000.
            long time =      Long   .parseLong(getFieldContent(str, CLASS_FIELD_TIME, CLASS_DELIMETER)) * 1000; // to millisec
            // The message text is the last field and runs to the record's closing ";", so a ";"
            // inside the text stays.
            int messageIndex = str.indexOf(CLASS_FIELD_MESSAGE);
            String message = messageIndex == -1 ? null : str.substring(messageIndex + CLASS_FIELD_MESSAGE.length());
            if (message != null && message.endsWith(CLASS_DELIMETER)) {
                message = message.substring(0, message.length() - CLASS_DELIMETER.length());
            }

            mi = new MTTPhoneMessageItem(uri, id, dir, status, time, message);
        }

        return mi;
    }

    /**
     * Takes a raw status code and resolves it through MessageStatus.fromInt, which throws for any
     * code it does not know.
     */
    public MTTPhoneMessageItem(String uri, int id, int dir, int status, long time, String message) {
        this.uri = uri;
        this.id = id;
        this.dir = dir;
        this.status = MessageStatus.fromInt(status);
        this.time = time;
        this.message = message;
    }

    public MTTPhoneMessageItem(String uri, int id, int dir, MessageStatus status, long time, String message) {
        this.uri = uri;
        this.id = id;
        this.dir = dir;
        this.status = status;
        this.time = time;
        this.message = message;
    }

    /**
     * Finds the first occurrence of the field name and returns the text up to the next delimiter,
     * or to the end of the string if no delimiter follows. For "id=5;dir=1" and "dir=" it returns
     * "1". Returns null when the field is absent.
     */
    static private String getFieldContent(String str, String fieldDelimeter, String classDelimeter) {
        int start_index = str.indexOf(fieldDelimeter);
        if (start_index == -1) {
            return null;
        }
        start_index += fieldDelimeter.length();

        int end_index = str.indexOf(classDelimeter, start_index);
        if (end_index == -1) {
            return str.substring(start_index);
        }

        return str.substring(start_index, end_index);
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public void setId(int messageId) {
        id = messageId;
    }

    @Override
    public MessageStatus getStatus() {
        return status;
    }

    @Override
    public long getTime() {
        return time;
    }

    @Override
    public void setTime(long time) {
        this.time = time;
    }

    @Override
    public String getMessage() {
        return message;
    }

    @Override
    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public int getDir() {
        return dir;
    }

    @Override
    public void setDir(int dir) {
        this.dir = dir;
    }

    @Override
    public int getType() {
        // Worked out from the URI scheme on every call; any other scheme gives -1, and a null uri
        // makes startsWith throw.
        if (MTTUri.uriIsSip(uri)) {
            return MTTPhoneMessage.SIP_TYPE;
        }
        if (MTTUri.uriIsTelephone(uri)) {
            return MTTPhoneMessage.SMS_TYPE;
        }
        return -1;
    }

    @Override
    public void update(MTTPhoneMessage message) {
        uri = message.getUri();
        id = message.getId();
        dir = message.getDir();
        status = message.getStatus();
        time = message.getTime();
        this.message = message.getMessage();
    }

    /**
     * Newest first, the same order as lastOnBottom, so natural ordering and that comparator sort
     * by time the same way.
     */
    public int compareTo(MTTPhoneMessage item) {
        if (time < item.getTime()) {
            return 1;
        }
        else if (time > item.getTime()) {
            return -1;
        }

        return 0;
    }

    @Override
    public String getUri() {
        return uri;
    }

    @Override
    public void setReaded(Context context) {
        status = MessageStatus.Readed;
        int type = getType();
        if (type == MTTPhoneMessage.SIP_TYPE) {
            MTTPhoneCore core = MTTPhoneManager.getLc();
            if (core!= null) {
                core.setMessageStatus(id, status);
            }
        }
        if (type == MTTPhoneMessage.SMS_TYPE) {
            SMSManager.markSMSRead(context, id);
        }
    }

    @Override
    public boolean isReaded() {
        // An outgoing message counts as read whatever its status.
        return status == MessageStatus.Readed || dir == OUTGOING;
    }

    @Override
    public boolean hasId() {
        return id != DEFAULT_ID;
    }

    @Override
    public boolean isIncoming() {
        return dir == INCOMING;
    }
}
