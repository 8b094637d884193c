/*
 * Builds and reads flat records of "key=value;" pairs, which may be prefixed by a header and ':'.
 * The add methods append pairs to a string. Each get method finds the first "key=" and reads up to
 * the next ';'. Booleans are stored as "1" or "0" and ints are parsed from the text.
 */
package ru.tellevan.android.system;

/**
 * Вспомогательный класс для работы со строками, заполняемыми в определенном формате
 */
public class StringConstructor {

    public static final String CLASS_FIELD_ID = "id";
    public static final String CLASS_EQ = "=";
    public static final String CLASS_DELIMETER = ";";
    public static final String HEADER_DELIMETER = ":";


    public static boolean isClassData(String data, String header) {
        boolean res = false;
        // Matches "header:" at the very start; for "cfg:id=1;" and header "cfg" this returns true.
        if (data.startsWith(header + HEADER_DELIMETER))
            res = true;
        return res;
    }

    public static String getStringFromKey(String data, String key) {
        String value = null;

        if (data == null) {
            value = null;
        } else {
            int ind = data.indexOf(key + CLASS_EQ);

            if (ind >= 0) {

                int iend = data.indexOf(CLASS_DELIMETER, ind);

                // A pair with no trailing ';' yields null; "a=1;b=2" read for b gives null.
                if (iend >= 0) {
                    // Skips the key plus one character for '='; "id=42;" gives substring(3, 5) =
                    // "42".
                    value = data.substring(ind + key.length() + 1, iend);
                }
            }
        }
        return value;
    }

    public static int getIntFromKey(String data, String key) {
        int value = 0;
        String tmp = getStringFromKey(data, key);
        // A missing key or null data yields 0; non-numeric text throws NumberFormatException.
        if (tmp != null)
            value = new Integer(tmp);

        return value;
    }

    public static boolean getBooleanFromKey(String data, String key) {
        boolean value = false;
        String tmp = getStringFromKey(data, key);
        // Any nonzero integer reads as true, so "5" gives true and "0" gives false.
        if (tmp != null)
            value = new Integer(tmp) == 0 ? false : true;

        return value;
    }

    public static String addStringKey(String data, String key, String value) {
        // For example, addStringKey("", "id", "7") returns "id=7;".
        return data + key + CLASS_EQ + value + CLASS_DELIMETER;
    }

    public static String addBooleanKey(String data, String key, boolean value) {
        return addStringKey(data, key, value ? "1" : "0");
    }


}
