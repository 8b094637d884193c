/*
 * Error value carrying an integer type, one of three constants naming empty input, exhausted
 * retries or a vanished object.
 */
package ru.tellevan.android.mttphone.core.safegetter;

public class SafeGetterError {
    public static final int EMPTY_RETRIEVE_DATA_ERROR = 9;
    public static final int MAXIMUM_RETRIES_REACHED_ERROR = 10;
    public static final int OBJECT_DISAPPEARED_ERROR = 11;


    /**
     * Set once in the constructor; not checked against the constants, so any int is accepted.
     */
    private final int type;

    public SafeGetterError(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
