package ru.tellevan.android.mttphone.core.safegetter;

import ru.tellevan.android.mttphone.Either;
import ru.tellevan.android.mttphone.event.Event;
import ru.tellevan.android.mttphone.event.EventListener;
import ru.tellevan.android.mttphone.startup.Check;
import ru.tellevan.android.mttphone.startup.CheckThread;

/**
 * Class that provides a safe way to retrieve a rarely present object by initiating it's creation and checking it's
 * existence.
 *
 * After this class is initiated with all the necessary data structures, call .requestObject() to initiate retrieval
 * process.
 *
 * After that you will get an event containing either the desired object or an error.
 */


/*
This class assumes that the object is not volatile and thus caches it.
 */
public class SafeGetter<A, B> {



    /**
     * Every outcome is reported here: the object, or a SafeGetterError.
     */
    private EventListener<Either<A, SafeGetterError>> objectAvailabililtyListener;
    private SafeGetInitiatorRetriever<A, B> initiatorRetriever;

    private CheckThread serviceCheckThread;
    private Check readinnessCheck;
    /**
     * Cached after the first successful retrieval and returned again while the readiness check
     * still passes.
     */
    private A object;
    private B data;
    private int maxRetries;
    private long delay;

    public SafeGetter(B data,
                      EventListener<Either<A, SafeGetterError>> objectAvailabililtyListener,
                      Check readinnessCheck,
                      SafeGetInitiatorRetriever<A, B> initiatorRetriever,
                      int maxRetries,
                      long delay) {
        this.data = data;
        this.objectAvailabililtyListener = objectAvailabililtyListener;
        this.readinnessCheck = readinnessCheck;
        this.initiatorRetriever = initiatorRetriever;
        this.maxRetries = maxRetries;
        this.delay = delay;
    }

    public void requestObject() {
        // The cached object is used only if the check still passes. Otherwise creation starts
        // again, so every call made while the object is not ready starts a new CheckThread.
        if (object == null || !objectIsReady()) {
            loadObject();
        } else {
            // On the cached path the listener is called on the caller's thread, before
            // requestObject returns.
            objectAvailabililtyListener.onEventReceived(new Event<Either<A, SafeGetterError>>(new Either<A,
                    SafeGetterError>(object, null)));
        }
    }

    public boolean objectIsReady() {
        return readinnessCheck.isOk();
    }

    private void loadObject() {
        // Null data makes creation impossible. The listener then gets EMPTY_RETRIEVE_DATA_ERROR at
        // once, and no check thread is started.
        if (data != null) {
            // Creation must start before polling begins, because the check can only pass once
            // creation is under way.
            initiatorRetriever.initiateRetrievingProcess(data);
            // The result arrives later through startUpServiceStartListener, not from this method.
            serviceCheckThread = new CheckThread(readinnessCheck, startUpServiceStartListener, 100,
                    maxRetries, delay);
            serviceCheckThread.start();
        } else {
            SafeGetterError error = new SafeGetterError(SafeGetterError.EMPTY_RETRIEVE_DATA_ERROR);
            objectAvailabililtyListener.onEventReceived(new Event<Either<A,SafeGetterError>>(new Either<A,
                    SafeGetterError>(null, error)));
        }
    }

    private EventListener<Boolean> startUpServiceStartListener = new EventListener<Boolean>() {
        @Override
        public void onEventReceived(Event<Boolean> event) {
            // true means the readiness check passed; false means the retries ran out.
            boolean objectIsReady = event.getData();
            if (objectIsReady) {
                // Stored so that later requestObject calls can take the cached path.
                object = initiatorRetriever.retrieveObject();
                objectAvailabililtyListener.onEventReceived(
                        new Event<Either<A,SafeGetterError>>(new Either<A, SafeGetterError>(object, null)));
            } else {
                // Nothing is cached on failure, so the next requestObject starts creation again.
                SafeGetterError error = new SafeGetterError(SafeGetterError.MAXIMUM_RETRIES_REACHED_ERROR);
                objectAvailabililtyListener.onEventReceived(new Event<Either<A, SafeGetterError>>(new Either<A,
                        SafeGetterError>(null, error)));
            }
        }
    };
}
