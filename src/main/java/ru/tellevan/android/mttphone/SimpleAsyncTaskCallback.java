/*
 * Receives a SimpleAsyncTask result on the main thread after the task finishes.
 */
package ru.tellevan.android.mttphone;

public interface SimpleAsyncTaskCallback<A> {
	void onTaskResult(final A result);
}
