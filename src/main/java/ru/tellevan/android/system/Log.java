package ru.tellevan.android.system;

/**
 * Класс для вывода отладочных сообщений.
 * <p>По умолчанию выводятся
 * сообщения с уровнем {@link android.util.Log#INFO INFO} и выше.</p>
 * <p>Для изменения уровня необходимо в каждый процесс системы, для котрого
 * необходимо это сделать, запустить
 * <p>
 * <code>adb shell setprop log.tag.MTTPhone VERBOSE</code>
 * </p>
 * </p>
 * См. также {@link android.util.Log}
 * @see android.util.Log
 */

public final class Log {

    /**
     * Every method here uses this one tag, so a single setprop changes the level for all of them.
     */
    public static final String TAG = "MTTPhone";

    /**
     * Запись информационного сообщения.
     */
    public static void i(Object... objects) {
        // The message string is built only after the level check, so disabled levels pay no
        // concatenation cost.
        if (android.util.Log.isLoggable(TAG, android.util.Log.INFO)) {
            android.util.Log.i(TAG, toString(objects));
        }
    }

    /**
     * Запись информационного сообщения.
     */
    public static void i(Throwable t, Object... objects) {
        if (android.util.Log.isLoggable(TAG, android.util.Log.INFO)) {
            android.util.Log.i(TAG, toString(objects), t);
        }
    }

    /**
     * Запись отладочного сообщения.
     */
    public static void d(Object... objects) {
        if (android.util.Log.isLoggable(TAG, android.util.Log.DEBUG)) {
            android.util.Log.d(TAG, toString(objects));
        }
    }

    /**
     * Запись отладочного сообщения.
     */
    public static void d(Throwable t, Object... objects) {
        if (android.util.Log.isLoggable(TAG, android.util.Log.DEBUG)) {
            android.util.Log.d(TAG, toString(objects), t);
        }
    }

    /**
     * Запись предупредительного сообщения.
     */
    public static void w(Object... objects) {
        if (android.util.Log.isLoggable(TAG, android.util.Log.WARN)) {
            android.util.Log.w(TAG, toString(objects));
        }
    }

    /**
     * Запись предупредительного сообщения.
     */
    public static void w(Throwable t, Object... objects) {
        if (android.util.Log.isLoggable(TAG, android.util.Log.WARN)) {
            android.util.Log.w(TAG, toString(objects), t);
        }
    }

    /**
     * Запись сообщения об ошибке.
     */
    public static void e(Object... objects) {
        if (android.util.Log.isLoggable(TAG, android.util.Log.ERROR)) {
            android.util.Log.e(TAG, toString(objects));
        }
    }

    /**
     * Запись сообщения об ошибке.
     */
    public static void e(Throwable t, Object... objects) {
        if (android.util.Log.isLoggable(TAG, android.util.Log.ERROR)) {
            android.util.Log.e(TAG, toString(objects), t);
        }
    }

    /**
     * Запись сообщения об ошибке.
     * <p>После вывода сообщения выбрасывается исключение {@link RuntimeException}</p>
     */
    public static void f(Object... objects) {
        // f throws only when ERROR is loggable. If the tag's level is set above ERROR, f logs
        // nothing and returns normally.
        if (android.util.Log.isLoggable(TAG, android.util.Log.ERROR)) {
            android.util.Log.e(TAG, toString(objects));
            throw new RuntimeException("Fatal error : " + toString(objects));
        }
    }

    /**
     * Запись сообщения об ошибке.
     * <p>После вывода сообщения выбрасывается исключение {@link RuntimeException}</p>
     */
    public static void f(Throwable t, Object... objects) {
        if (android.util.Log.isLoggable(TAG, android.util.Log.ERROR)) {
            android.util.Log.e(TAG, toString(objects), t);
            // The original throwable is kept as the cause of the new exception.
            throw new RuntimeException("Fatal error : " + toString(objects), t);
        }
    }

    /**
     * Parts are joined with no separator, and null elements appear as "null": ("id=", 5, null)
     * gives "id=5null".
     */
    private static String toString(Object... objects) {
        StringBuilder sb = new StringBuilder();
        for (Object o : objects) sb.append(o);
        return sb.toString();
    }


}
