package ru.tellevan.android.mttphone.chat;

import android.content.Context;

/**
 * Input of a conversations load: the context and the current user's URI.
 */
public class ConversationsRequestData {
	private final Context context;
	private final String uri;

	public ConversationsRequestData(Context context, String uri) {
		this.context = context;
		this.uri = uri;
	}

	public Context getContext() {
		return context;
	}

	public String getUri() {
		return uri;
	}
}
