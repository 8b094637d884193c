/*
 * Builds the conversation list off the main thread by merging the core's friends with the
 * addresses found in message history, then passes the list to the callback. mixArrays removes
 * history addresses that belong to friends and makes an address-only item for each address left.
 * It then makes a friend item for each friend and collects all items in a HashMap, so the returned
 * order is not sorted. History items are keyed by full address and friend items by user name. When
 * the core is unavailable, the callback receives an empty list.
 */
package ru.tellevan.android.mttphone.chat;

import android.content.Context;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.tellevan.android.mttphone.MTTPhoneManager;
import ru.tellevan.android.mttphone.core.MTTPhoneCore;
import ru.tellevan.android.mttphone.core.MTTPhoneFriend;
import ru.tellevan.android.system.Log;

public class NDLoadConversationsTask extends AsyncTask<Void, Void, List<NDConversationItem>> {

    private final Context context;
    private final String userUri;
    private NDConversationsASyncCallback ndMessages;

    public NDLoadConversationsTask(NDConversationsASyncCallback ndmessages, Context context, String userUri) {
		this.ndMessages = ndmessages;
        this.context = context;
        this.userUri = userUri;
	}
	@Override
	protected List<NDConversationItem> doInBackground(Void... params) {
		MTTPhoneCore mLc = MTTPhoneManager.getLc();
		if(mLc == null) return new ArrayList<NDConversationItem>();
		return mixArrays(mLc.getFriends(), mLc.getHistoryAddresses(1),
                context, userUri);
	}
	
	/**
	 * Метод микширования массивов из них получаем один массив Список хранится в ArrayList типа NDConversationItem
	 * */
	protected static List<NDConversationItem> mixArrays(List<MTTPhoneFriend> friends, String[] historyAddresses,
                                                        Context context, String userUri) {
		 Map<String,NDConversationItem> result = new HashMap<String,NDConversationItem>();
		 List<String> frienda = getAddresses(friends);
		 // A null array becomes an empty list; the copy into an ArrayList is needed because the
		 // fixed-size list from Arrays.asList throws on removeAll.
		 ArrayList<String> history = historyAddresses == null ? new ArrayList<String>() : new ArrayList<String>(Arrays.asList(historyAddresses));
		 // Friend addresses are removed so that each friend gets its row from the friend object
		 // instead of a second address-only row.
		 history.removeAll(frienda);
		 int l1 = friends.size();
		 int l2 = history.size();
		 //это история в которой есть только сообщения
		 for(int i = 0; i < l2; i++) {
			 String justin = history.get(i);
			 if(result.containsKey(justin)) {
				 Log.e("Duplicate history item: " + justin);
			 }
			 // A duplicate is only logged; put replaces the earlier item.
			 result.put(justin, new NDConversationItem(justin, userUri));
		 }

		 //далее, есть список друзей у каждого есть свой последний месседж
		 for(int i = 0; i < l1; i++) {
			 String adduri = friends.get(i).getAddress().getUserName();
			 if(result.containsKey(adduri)) {
				 Log.e("Duplicate friend: " + adduri);
			 }
			 // Friends are added after history, so a friend item replaces any history item stored
			 // under the same key.
			 result.put(adduri, new NDConversationItem(friends.get(i), context, userUri));
		 }
		 // The order follows the HashMap and is unspecified; callers sort if needed, for example
		 // with lastOnTop.
		 return new ArrayList<NDConversationItem>(result.values());
	 }

	private static List<String> getAddresses(List<MTTPhoneFriend> friends) {
		List<String> r = new ArrayList<String>();
		int l = friends.size();
		for(int i=0; i < l; i++) {
			// The URI-only string form is used because removeAll matches it against the history
			// strings with equals.
			String addr = friends.get(i).getAddress().asStringUriOnly();
			r.add(addr);
		}
		return r;
	}
	@Override
	protected void onPostExecute(List<NDConversationItem> result) {
		super.onPostExecute(result);
		// Without a callback the loaded list is dropped.
		if (ndMessages != null) {
			ndMessages.onFriendsLoaded(result);
		} 
	}

}
