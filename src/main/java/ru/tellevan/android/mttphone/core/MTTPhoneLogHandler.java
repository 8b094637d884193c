/*
 * Declares numeric priority levels and the one callback that receives a tagged log message, its
 * source file and an optional throwable.
 */
package ru.tellevan.android.mttphone.core;

public interface MTTPhoneLogHandler {
    static int Error = 24;
    static int Fatal = 16;
    static int Warn = 28;
    static int Info = 30;
    static int Debug = 31;
	
	void log(String tag, int prio, String msg, String file, Throwable e);

}
