/*
 * Specialises the generic safe getter for the phone service, with the Context as input data. The
 * service is started through an intent, readiness is polled through the service's static isReady
 * flag, and the instance is then read from its static accessor.
 */
package ru.tellevan.android.mttphone.core.safegetter;

import android.content.Context;
import android.content.Intent;

import ru.tellevan.android.mttphone.Either;
import ru.tellevan.android.mttphone.MTTPhoneService;
import ru.tellevan.android.mttphone.event.EventListener;
import ru.tellevan.android.mttphone.startup.Check;

public class ServiceSafeGetter extends SafeGetter<MTTPhoneService, Context> {


    public ServiceSafeGetter(Context context,
                             EventListener<Either<MTTPhoneService, SafeGetterError>> objectAvailabililtyListener
            , long delay) {
        // The fixed 10000 fills the maxRetries slot of the parent constructor, while only the
        // delay between checks comes from the caller.
        super(context, objectAvailabililtyListener, getReadinnessCheck(), getInitiatorRetriever(),
                10000, delay);
    }

    private static Check getReadinnessCheck() {
        return new Check() {
            @Override
            public boolean isOk() {
                // Readiness depends only on the service's static state, not on the Context passed
                // in.
                return MTTPhoneService.isReady();
            }
        };
    }

    private static SafeGetInitiatorRetriever<MTTPhoneService, Context> getInitiatorRetriever() {
        return new SafeGetInitiatorRetriever<MTTPhoneService, Context>() {
            @Override
            public MTTPhoneService retrieveObject() {
                return MTTPhoneService.instance();
            }

            @Override
            public void initiateRetrievingProcess(Context context) {
                // The intent names the service class explicitly, so only that service is started,
                // whatever the ACTION_MAIN action.
                context.startService(new Intent(Intent.ACTION_MAIN)
                        .setClass(context, MTTPhoneService.class));
            }
        };
    }
}
