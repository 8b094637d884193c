package ru.tellevan.android.mttphone.system;

import android.app.KeyguardManager;
import android.content.Context;
import android.os.PowerManager;
import android.util.Log;

public class WakeLockManager {

    private final int PROXIMITY_WAKE_LOCK = 32;
    private final int WAKEUP_WAKELOCK_TIME = 3000;

    private PowerManager.WakeLock proximityWakeLock;

    private PowerManager.WakeLock incallWakeLock;

    private PowerManager.WakeLock wakeUpWakeLock;

    private KeyguardManager.KeyguardLock keyguardLock;

    public WakeLockManager(Context context) {
        // "power" and "keyguard" are the values of Context.POWER_SERVICE and
        // Context.KEYGUARD_SERVICE.
        final PowerManager mgr = (PowerManager) context.getSystemService("power");
        //WakeLock (used to turn the screen off)
        proximityWakeLock = mgr.newWakeLock(PROXIMITY_WAKE_LOCK, "YouMagic");

        // Create Wake Lock that only applies to call
        incallWakeLock = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "incall");

        // Create Wake Lock used to "wake up" the screen
        wakeUpWakeLock = mgr.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP
                | PowerManager.ON_AFTER_RELEASE
                | PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "incoming_call");

        KeyguardManager km = (KeyguardManager) context.getSystemService("keyguard");
        keyguardLock = km.newKeyguardLock("keyguard");
    }

    public void onCallStart(boolean incomming) {
        //Create wake lock to make sure device never goes to sleep
        if (incomming) {
            //Acquire lock to force the screen to wake up
            wakeUpWakeLock.acquire(WAKEUP_WAKELOCK_TIME);
        }
        // Wake locks are reference-counted by default. The isHeld checks keep one acquire per
        // release, so a second acquire can't leave the lock held after onCallEnd.
        if (!incallWakeLock.isHeld()) {
            incallWakeLock.acquire();
        }
        keyguardLock.disableKeyguard();
    }

    public void onCallEnd() {
        if (incallWakeLock.isHeld()) {
            incallWakeLock.release();
        }
        // Re-enables the keyguard and lights the screen for 3000 ms, after which the timed lock
        // releases itself. The proximity lock is dropped so the screen isn't left off.
        keyguardLock.reenableKeyguard();
        //Turn on the screen when the call ends
        wakeUpWakeLock.acquire(WAKEUP_WAKELOCK_TIME);
        if (proximityWakeLock.isHeld()) {
            proximityWakeLock.release();
        }
    }

    /**
     * true holds the proximity lock. false drops it and lights the screen for 3000 ms.
     */
    public void setScreenVisibility(boolean dimed) {
        if (dimed) {
            Log.d("hide", "Screen hiden ");

            if (!proximityWakeLock.isHeld()) {
                proximityWakeLock.acquire();
            }
        } else {
            Log.d("hide", "Screen visible ");
            if (proximityWakeLock.isHeld()) {
                proximityWakeLock.release();
            }
            wakeUpWakeLock.acquire(WAKEUP_WAKELOCK_TIME);
        }
    }

    public boolean isDimmed() {
        return (proximityWakeLock != null) && proximityWakeLock.isHeld();
    }
}
