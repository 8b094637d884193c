/*
 * Contract for starting an object's creation from input data and then fetching the created object.
 */
package ru.tellevan.android.mttphone.core.safegetter;

public interface SafeGetInitiatorRetriever<A, B> {
    void initiateRetrievingProcess(B data);
    A retrieveObject();
}
