package ru.tellevan.android.mttphone.startup;

import ru.tellevan.android.mttphone.event.Event;
import ru.tellevan.android.mttphone.event.EventListener;

/*
 * Thread that checks for state using user-provided routine
 */
public class CheckThread extends Thread {
	/**
	 * object for check
	 */
	private Check check;
	/**
	 * listener for informing
	 */
	private EventListener<Boolean> listener;
	/**
	 * subsequent check delay
	 */
	private int checkDelay;
	/**
	 * maximum retries for check
	 */
	private int maxRetries;
	/**
	 * initial delay
	 */
	private long delay;
	/**
	 * checks counter
	 */
	private int retries;

	/**
	 * Creates a checking thread
	 * 
	 * @param check routine for check
	 * @param listener object for informing when check finished
	 * @param checkDelay delay in checks
	 * @param maxRetries maximum retries count
	 * @param delay initial delay
	 */
	public CheckThread(Check check, EventListener<Boolean> listener,
			int checkDelay, int maxRetries, long delay) {
		this.check = check;
		this.listener = listener;
		this.checkDelay = checkDelay;
		this.maxRetries = maxRetries;
		this.delay = delay;
		retries = 0;
	}

	/**
	 * Tries to check for success of a operation by using user-provided routine
	 */
	@Override
	public void run() {
		try {
			if (!check.isOk()) {
				sleep(delay);
				// Each failed check costs one checkDelay sleep and one retry. The loop stops on
				// success or when retries reaches maxRetries.
				while (!check.isOk() && retries < maxRetries) {
					sleep(checkDelay);
					retries++;
				}
			}
			// Success is judged by the counter, not by a final check, so reaching maxRetries
			// reports false.
			if (retries < maxRetries)
				listener.onEventReceived(new Event<Boolean>(true));
			else
				listener.onEventReceived(new Event<Boolean>(false));
		} catch (InterruptedException e) {
		}
	}
}
