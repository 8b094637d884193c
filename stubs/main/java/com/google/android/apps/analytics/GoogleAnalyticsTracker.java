package com.google.android.apps.analytics;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;

/**
 * Stand-in for the analytics service's tracker (the old v1 SDK, which no registry serves). It keeps
 * the session and the tracked events in memory and sends nothing anywhere.
 */
public class GoogleAnalyticsTracker {
	private static GoogleAnalyticsTracker instance;

	private String account;
	private boolean anonymizeIp;
	private final List<String> events = new ArrayList<String>();
	private int dispatched;

	public static synchronized GoogleAnalyticsTracker getInstance() {
		if (instance == null)
			instance = new GoogleAnalyticsTracker();
		return instance;
	}

	public void startNewSession(String accountId, Context context) {
		account = accountId;
	}

	public void setAnonymizeIp(boolean anonymize) {
		anonymizeIp = anonymize;
	}

	public void trackEvent(String category, String action, String label, int value) {
		if (account != null)
			events.add(category + "/" + action + "/" + label + "/" + value);
	}

	/** Nothing is sent: the events queued so far count as dispatched. */
	public boolean dispatch() {
		dispatched = events.size();
		return account != null;
	}

	public void stopSession() {
		account = null;
	}
}
