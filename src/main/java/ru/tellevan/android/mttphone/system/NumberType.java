/*
 * Maps the number type strings "DEF" and "SIP" to shared instances, with UNKNOWN for anything
 * else, and maps back to strings through the integer id each instance holds.
 */
package ru.tellevan.android.mttphone.system;

/**
 * Перечисление типов номера с методом converter.
 */
public class NumberType {
    private static final int UNKNOWN_ID = -1;
    private static final int DEF_ID = 0;
    private static final int SIP_ID = 1;

    private static final String DEF_TYPE = "DEF";
    private static final String SIP_TYPE = "SIP";

    private final int typeId;
    public static final NumberType DEF = new NumberType(DEF_ID);
    public static final NumberType SIP = new NumberType(SIP_ID);
    public static final NumberType UNKNOWN = new NumberType(UNKNOWN_ID);

    /**
     * The constructor is private, so DEF, SIP and UNKNOWN are the only instances and can be
     * compared with ==.
     */
    private NumberType(int typeId) {
        this.typeId = typeId;
    }

    /**
     * Matching is exact and case-sensitive: "SIP" gives SIP, while "sip" gives UNKNOWN. The
     * argument must not be null.
     */
    public static NumberType getNumberType(String string) {
        final NumberType result;
        if (string.equals(DEF_TYPE)) {
            result = DEF;
        } else if (string.equals(SIP_TYPE)) {
            result = SIP;
        } else {
            result = UNKNOWN;
        }
        return result;
    }

    public int getTypeId() {
        return typeId;
    }

    public String getTypeString() {
        final String result;
        switch (typeId) {
            case DEF_ID:
                result = DEF_TYPE;
                break;
            case SIP_ID:
                result = SIP_TYPE;
                break;
            // UNKNOWN, with id -1, maps to "", and getNumberType("") gives UNKNOWN again.
            default:
                result = "";
        }
        return result;
    }
}
