/*
 * Callback for a delivered message, plus a flag telling whether a notification is needed.
 */
package ru.tellevan.android.mttphone.core;

import android.content.Context;

public interface MTTPhoneMessageListener {
    boolean isNotificationNeeded();

    void onMTTPhoneMessage(MTTPhoneMessage message, Context context);
}
