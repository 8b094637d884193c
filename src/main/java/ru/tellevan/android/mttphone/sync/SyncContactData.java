/*
 * Holds one contact as gathered for sync: its ids, display name, a type value and a list of phone
 * strings. toString lists the phones one per line for logging.
 */
package ru.tellevan.android.mttphone.sync;

import java.util.ArrayList;

public class SyncContactData {
    private final long id;
    private final String displayName;
    private final int rawCYMType;
    private final long rawCYMId;
    private final long rawId;
    /**
     * The list passed to the constructor is kept as given, so addYmPhone also changes the caller's
     * list. It must be non-null before addYmPhone or toString is called; only hasYmPhones
     * tolerates null.
     */
    private ArrayList<String> ymPhones;

    public SyncContactData(long id, String displayName, int rawCYMType, long rawCYMId, long rawId, ArrayList<String> ymPhones) {
        this.id = id;
        this.displayName = displayName;
        this.rawCYMType = rawCYMType;
        this.rawCYMId = rawCYMId;
        this.rawId = rawId;
        this.ymPhones = ymPhones;
    }

    public long getId() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public int getCType() {
        return rawCYMType;
    }

     /**
      * Returns rawCYMId, which is separate from the rawId that getRawId returns.
      */
     public long getRawContactId() {
        return rawCYMId;
    }

    public long getRawId() {
        return rawId;
    }

    public ArrayList<String> getYmPhones() {
        return ymPhones;
    }

    public void addYmPhone(String ymPhone) {
        ymPhones.add(ymPhone);
    }

    public boolean hasYmPhones() {
        return (ymPhones != null) && (ymPhones.size() > 0);
    }

    public String toString() {
        return "id:" + id + " name:" + displayName + " type:" + rawCYMType + " rawId:" + rawId + " phones:" + phonesString(ymPhones);
    }

    /**
     * Puts a newline before every phone, so ["a","b"] gives "\na\nb" and an empty list gives "".
     */
    public String phonesString(ArrayList<String> phones) {
        StringBuilder builder = new StringBuilder();
        for(String phone : phones) {
            builder.append("\n" + phone);
        }
        return builder.toString();
    }
}
