/*
 * Bundles an account's username and password, read from AccountData with the given context when
 * the object is built, together with the follow-me items and that context. Later changes to the
 * account are not reflected, and the list reference is stored exactly as it was passed in.
 */
package ru.tellevan.android.mttphone;

import android.content.Context;

import java.util.List;

import ru.tellevan.android.mttphone.json.followme.FollowMeItem;

public class NDFollowMeSaveData {
	
	private String username;
	private String password;
	private List<FollowMeItem> items;
	private Context context;

	NDFollowMeSaveData(AccountData accountData, List<FollowMeItem> items, Context context) {
		super();
		this.username = accountData.getUsername(context);
		this.password = accountData.getPassword(context);
		this.items = items;
		this.context = context;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}

	public List<FollowMeItem> getFollowMeItems() {
		return items;
	}
	
	public Context getContext() {
		return context;
	}
}
