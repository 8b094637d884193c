/*
 * Starts MTTPhoneService and, on a background thread, waits for it to report ready before handing
 * it three prepared intents that open MTTPhoneActivity. The constructor builds the intents;
 * startServiceAndSetup starts the service and then this thread.
 */
package ru.tellevan.android.mttphone.system;

import android.content.Context;
import android.content.Intent;

import ru.tellevan.android.mttphone.MTTPhoneActivity;
import ru.tellevan.android.mttphone.MTTPhoneService;

public class ServiceStartAndSetupThread extends Thread {

    private Intent statusNotificationIntent;
    private Intent newMessageIntent;
    private Intent incomingCallIntent;

    /**
     * Two intents carry a tab name under the "tab to open key" extra. The incoming-call intent
     * adds FLAG_ACTIVITY_NEW_TASK instead.
     */
    public ServiceStartAndSetupThread(Context context) {
        statusNotificationIntent = new Intent(context, MTTPhoneActivity.class);
        statusNotificationIntent.putExtra("tab to open key", "dialer");

        newMessageIntent = new Intent(context, MTTPhoneActivity.class);
        newMessageIntent.putExtra("tab to open key", "messages");

        incomingCallIntent = new Intent().setClass(context, MTTPhoneActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    public void startServiceAndSetup(Context context) {
        // Start the service first, then wait for it in this thread
        context.startService(new Intent(Intent.ACTION_MAIN).setClass(context, MTTPhoneService.class));
        // A Thread can be started only once, so this method may be called only once per instance.
        this.start();
    }

    public void run() {
        boolean ok = false;
        while (!ok) {
            try {
                // Polls every 200 ms with no time limit. An interrupt is logged and polling goes
                // on, and after the intents are set the thread sleeps once more before it ends.
                if (MTTPhoneService.isReady()) {
                    MTTPhoneService service = MTTPhoneService.instance();
                    service.setIntents(statusNotificationIntent, newMessageIntent, incomingCallIntent);
                    ok = true;
                }
                sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return;

    }
}
