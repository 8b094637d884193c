package ru.tellevan.android.mttphone.messages;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import ru.tellevan.android.mttphone.MTTContact;
import ru.tellevan.android.mttphone.MTTPhoneManager;
import ru.tellevan.android.mttphone.Tuple;
import ru.tellevan.android.mttphone.core.MTTPhoneCore;
import ru.tellevan.android.mttphone.core.MTTUri;
import ru.tellevan.android.mttphone.library.R;
import ru.tellevan.android.mttphone.sms.SMSManager;

/**
 * Предоставляет методы для работы с массивом сообщений
 */
public class MessageManager {

	/**
	 * Получить общее число непрочитанных сообщений и sms
	 * @return количество непрочтенных сообщений
	 */
	public static int getUnreadMessagesCount(Context ctx) {
		// Unread messages from the core are counted only when it exists. Unread SMS are always
		// counted.
		int unread = 0;
		MTTPhoneCore core = MTTPhoneManager.getLc();
		if (core != null) {
			unread += core.getMessageNotreadedCount(null, null);
		}
		unread += SMSManager.getUnreadSMSMessages(ctx);
		return unread;
	}
	
	/**
	 * Удаляет все сообщения для набора uri
	 * @param context - контекст приложения
	 * @param uris - лист с очищаемыми uri
	 */
	public static void removeMessages(Context context, List<String> uris) {
		
		// Uris that are neither SIP nor telephone are dropped here, and their messages are left
		// untouched.
		Tuple<List<String>, List<String>> separatedUris = separateUris(uris);
		List<String> sipUris = separatedUris.getA();
		List<String> telephoneUris = separatedUris.getB();
		
		if (sipUris.size() > 0) {
			MTTPhoneCore core = MTTPhoneManager.getLc();
			// Every SIP uri is cleared under the default VoIP domain from resources.
			String domain = context.getString(R.string.default_voip_domain);
			for (String uri: sipUris) {
				String username = MTTContact.getLogin(uri);
				core.clearMessages(username, domain);
			}
		}
		
		if(telephoneUris.size() > 0) {
			SMSManager.deleteSMSforUris(context, telephoneUris);
		}
	}
	
	/**
	 * The ids must belong to the store that matches the uri type: call log entries for SIP, SMS
	 * for telephone. Any other uri does nothing.
	 */
	public static void removeMessages(Context context, String uri, List<Integer> ids) {
		
		if (MTTUri.uriIsSip(uri)) {
			MTTPhoneCore lc = MTTPhoneManager.getLc();
			for(Integer id: ids) {
				lc.deleteCallLog(id);
			}
		} else if (MTTUri.uriIsTelephone(uri)){
			SMSManager.deleteSMS(context, ids);
		}
	}
	
	/**
	 * A holds SIP uris and B holds telephone uris. A uri that passes both tests goes to SIP only,
	 * because that test is checked first.
	 */
	private static Tuple<List<String>, List<String>> separateUris(List<String> uris) {
		List<String> sip = new ArrayList<String>();
		List<String> tel = new ArrayList<String>();
		for(String uri: uris) {
			if(MTTUri.uriIsSip(uri)) {
				sip.add(uri);
			} else if(MTTUri.uriIsTelephone(uri)) {
				tel.add(uri);
			}
		}
		return new Tuple<List<String>, List<String>>(sip, tel);
	}
}
