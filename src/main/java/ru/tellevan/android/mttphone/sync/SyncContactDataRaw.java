/*
 * Wraps one contacts data row (raw id, number, type, MIME type and contact id) with tests that
 * classify the row by MIME type and by number.
 */
package ru.tellevan.android.mttphone.sync;

import android.provider.ContactsContract;

import ru.tellevan.android.mttphone.MTTContactItem;

public class SyncContactDataRaw {
    private final long rawid;
    private final String number;
    private final int type;
    private final String mime;
    private final long contactId;

    public SyncContactDataRaw(long rawid, String number, int type, String mime, long contactId) {
        this.rawid = rawid;
        this.number = number;
        this.type = type;
        this.mime = mime;
        this.contactId = contactId;
    }

    public long getRawid() {
        return rawid;
    }

    public String getNumber() {
        return number;
    }

    public int getType() {
        return type;
    }

    public String getMime() {
        return mime;
    }

    public long getContactId() {
        return contactId;
    }

    /**
     * True only for rows of the app's own profile MIME type. A null mime gives false.
     */
    public boolean isSampleMime() {
        return (mime != null) && mime.equals(SampleSyncAdapterColumns.MIME_PROFILE);
    }

    /**
     * True for phone-number or SIP-address rows. The null check guards both comparisons.
     */
    public boolean isPhoneOrSipMime() {
        return (mime != null) && (mime.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
            || mime.equals(ContactsContract.CommonDataKinds.SipAddress.CONTENT_ITEM_TYPE));
    }

    /**
     * Leaves the whole decision to MTTContactItem.isYouMagicNumber on the stored number.
     */
    public boolean isYouMagic() {
        return MTTContactItem.isYouMagicNumber(number);
    }

}
