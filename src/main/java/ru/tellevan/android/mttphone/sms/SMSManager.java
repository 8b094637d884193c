package ru.tellevan.android.mttphone.sms;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

import ru.tellevan.android.mttphone.MTTContact;
import ru.tellevan.android.mttphone.MTTPhoneService;
import ru.tellevan.android.mttphone.NDConversationItem;
import ru.tellevan.android.mttphone.TelephoneNumber;
import ru.tellevan.android.mttphone.chat.Conversation;
import ru.tellevan.android.mttphone.core.MTTPhoneMessage;
import ru.tellevan.android.mttphone.core.MTTPhoneMessageItem;
import ru.tellevan.android.mttphone.core.MTTUri;
import ru.tellevan.android.mttphone.core.MessageStatus;

/**
 * Класс для работы с SMS сообщениями
 */
public class SMSManager extends BroadcastReceiver
{
	/**
	 * Broadcast actions for the sent and delivered reports; the same strings build the intents in
	 * sendSms and the IntentFilters in the constructor, so the two must stay in step.
	 */
	private final static String SMS_SENT = "SMS_SENT";
	private final static String SMS_DELIVERED = "SMS_DELIVERED";
	/**
	 * Extra keys under which sendSms stores the phone and text, read back by dispatchEvent and
	 * storeSms.
	 */
	private final static String PHONE_KEY = "PHONE_KEY";
	private final static String MESSAGE_KEY = "MESSAGE_KEY";
	private final static String SMS_URI = "content://sms/";
	/**
	 * Gives every sendSms call its own PendingIntent request code. PendingIntents that differ only
	 * in extras count as the same, so a distinct code keeps each send's phone and text.
	 */
	private final static AtomicInteger smsRequestCode = new AtomicInteger();
	
	private BroadcastReceiver smsSentReceiver;
	private BroadcastReceiver smsDeliveredReceiver;
	
	private Context context;
	
	/**
	 * Leaves context and both report receivers null; onReceive and the statics still work, but
	 * unregister, storeSms and the instance sendSms need the Context constructor.
	 */
	public SMSManager()
	{
		
	}
	
	public SMSManager(Context context)
	{
		this.context = context;

		smsSentReceiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context arg0, Intent arg1)
			{
				// A result code not listed here produces no event.
				switch (getResultCode())
				{
					case Activity.RESULT_OK:
						dispatchEvent(MessageStatus.Sent, arg1);
						break;
						
					case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
						dispatchEvent(MessageStatus.Unsent, arg1);
						break;
						
					case SmsManager.RESULT_ERROR_NO_SERVICE:
						dispatchEvent(MessageStatus.Unsent, arg1);
						break;
						
					case SmsManager.RESULT_ERROR_NULL_PDU:
						dispatchEvent(MessageStatus.Unsent, arg1);
						break;
						
					case SmsManager.RESULT_ERROR_RADIO_OFF:
						dispatchEvent(MessageStatus.Unsent, arg1);
						break;
				}
			}
		};
		
		// Both registrations stay active until unregister is called on this same instance.
		context.registerReceiver(smsSentReceiver, new IntentFilter(SMS_SENT));
		
		smsDeliveredReceiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context arg0, Intent arg1)
			{
				switch (getResultCode())
				{
					case Activity.RESULT_OK:
						// The text is written to the sent box only after delivery is confirmed,
						// before listeners hear of it; an undelivered message is never stored.
						storeSms(arg1);
						dispatchEvent(MessageStatus.Delivered, arg1);
						break;
		
					case Activity.RESULT_CANCELED:
						dispatchEvent(MessageStatus.Undelivered, arg1);
						break;
				}
			}

		};
		
		context.registerReceiver(smsDeliveredReceiver, new IntentFilter(SMS_DELIVERED));
	}
	
	/**
	 * Отключение обработчиков SMS сообщений
	 */
	public void unregister()
	{
		// Both receivers are unregistered unconditionally, so calling this twice, or on an
		// instance from the no-argument constructor, fails.
		context.unregisterReceiver(smsSentReceiver);
		context.unregisterReceiver(smsDeliveredReceiver);
	}

	/**
	 * The broadcast carries only phone and text, so id is DEFAULT_ID, direction OUTGOING and the time
	 * is when the report arrived.
	 */
	private void dispatchEvent(MessageStatus status, Intent arg1)
	{
		// The extras are the ones sendSms put into the report intents, so phone and text are
		// exactly what was passed to it.
		Bundle extra = arg1.getExtras();
		String phone = extra.getString(PHONE_KEY);
		String text = extra.getString(MESSAGE_KEY);
		
		int id = MTTPhoneMessage.DEFAULT_ID;
		int dir = MTTPhoneMessage.OUTGOING;
		long time = System.currentTimeMillis();

		MTTPhoneMessage message = new MTTPhoneMessageItem(MTTUri.uriFromPhone(phone), id, dir, status, time, text);
		MTTPhoneService.instance().onMTTPhoneMessage(message);
	}
	
	/**
	 * Direction INCOMING marks the message as received, in contrast to OUTGOING for status events.
	 */
	private void dispatchMessageReceivedEvent(String phone, String text)
	{
		int id = MTTPhoneMessage.DEFAULT_ID;
		MessageStatus status = MessageStatus.Received;
		
		int dir = MTTPhoneMessage.INCOMING;
		long time = System.currentTimeMillis();

		MTTPhoneMessage message = new MTTPhoneMessageItem(MTTUri.uriFromPhone(phone), id, dir, status, time, text);
		MTTPhoneService.instance().onMTTPhoneMessage(message);
	}

	private void storeSms(Intent arg1)
	{
		Bundle extra = arg1.getExtras();

		String phone = extra.getString(PHONE_KEY);
		
		// A "tel:" prefix on the phone given to sendSms is stripped so the stored address is the
		// bare number, e.g. "tel:123" becomes "123".
		if(phone.startsWith("tel:"))
			phone = phone.substring(4);
		
		String message = extra.getString(MESSAGE_KEY);
		storeSms(phone, message);
	}

	private void storeSms(String phone, String message)
	{
		ContentValues values = new ContentValues();
		values.put("address", phone);
		values.put("body", message);
		
		context.getContentResolver().insert(Uri.parse(SMS_URI + "sent"), values);
	}

	public void sendSms(String phone, String message)
	{
		sendSms(context, phone, message);
	}
	
	public static void sendSms(Context context, String phone, String message)
	{
		Intent messageSentIntent = new Intent(SMS_SENT);
		messageSentIntent.putExtra(PHONE_KEY, phone);
		messageSentIntent.putExtra(MESSAGE_KEY, message);
		
		Intent messageDeliveredIntent = new Intent(SMS_DELIVERED);
		messageDeliveredIntent.putExtra(PHONE_KEY, phone);
		messageDeliveredIntent.putExtra(MESSAGE_KEY, message);
		
		// Both PendingIntents share one request code; their different actions still keep them
		// apart.
		int requestCode = smsRequestCode.getAndIncrement();
		PendingIntent sentPI = PendingIntent.getBroadcast(context, requestCode, messageSentIntent, PendingIntent.FLAG_ONE_SHOT);
		PendingIntent deliveredPI = PendingIntent.getBroadcast(context, requestCode, messageDeliveredIntent, PendingIntent.FLAG_ONE_SHOT);

		SmsManager sms = SmsManager.getDefault();
		// A null service-centre address makes the platform use its default; the outcome arrives
		// later only through the two broadcasts.
		sms.sendTextMessage(phone, null, message, sentPI, deliveredPI);
	}

	/**
	 * Получение списка разговоров для их отображения в списке разговоров
	 */
	public static List<NDConversationItem> getNDConversationItems(Context context)
	{
		List<SMSMessage> messages = getSMSMessages(context);
		return convertSMSMessagesToNDCoversations(context, messages);
	}
	
	public static List<Conversation> getConversations(Context context)
	{
		List<SMSMessage> messages = getSMSMessages(context);
		return convertSMSMessagesToCoversations(context, messages);
	}
	
	public static List<MTTPhoneMessage> getAllMTTPhoneMessages(String phone, Context context)
	{
		List<MTTPhoneMessage> result = new ArrayList<MTTPhoneMessage>();
		// 1000000 serves as an effective no-limit for howMany, starting at offset 0.
		List<SMSMessage> smss = getSMSMessagesForPhone(context, phone, 1000000, 0);
		for(SMSMessage sms : smss)
			result.add(sms.getPhoneMessageItem());
		return result;
	}
	
	public static List<MTTPhoneMessage> getMTTphoneMessages(Context context, String phone, int howMany, int offset)
	{
		List<MTTPhoneMessage> result = new ArrayList<MTTPhoneMessage>();
		List<SMSMessage> smss = getSMSMessagesForPhone(context, phone, howMany, offset);
		for(SMSMessage sms : smss)
			result.add(sms.getPhoneMessageItem());
		return result;
	}

	/**
	 * Восстановление контекькта диалогов на основе списка SMS сообщений 
	 */
	public static List<NDConversationItem> convertSMSMessagesToNDCoversations(Context context, List<SMSMessage> messages)
	{
		// Contact name and picture are looked up once per distinct number and cached in the maps
		// below.
		MTTContact contact = new MTTContact(context);

		List<NDConversationItem> conversations = new ArrayList<NDConversationItem>();
		Map<String, String> displayNames = new HashMap<String, String>();
		Map<String, Integer> unreadMessages = new HashMap<String, Integer>();
		Map<String, Integer> totalMessages = new HashMap<String, Integer>();
		Map<String, Drawable> userpics = new HashMap<String, Drawable>();
		Map<String, String> lastMessages = new HashMap<String, String>();
		Map<String, Long> lastMessageDates = new HashMap<String, Long>();
		
		for (SMSMessage message : messages)
		{
			String opponent = message.getOpponent();

			if (!displayNames.containsKey(opponent))
			{
				String displayName = contact.getDisplayName(opponent);
				// A number without a contact name is shown as the number itself.
				if (displayName == null)
					displayName = opponent;
				
				displayNames.put(opponent, displayName);
			}
			
			if (!message.isRead())
			{
				if (unreadMessages.containsKey(opponent))
				{
					unreadMessages.put(opponent, unreadMessages.get(opponent) + 1);
				}
				else
				{
					unreadMessages.put(opponent, 1);
				}
			}
			
			if (totalMessages.containsKey(opponent))
			{
				totalMessages.put(opponent, totalMessages.get(opponent) + 1);
			}
			else
			{
				totalMessages.put(opponent, 1);
			}
			
			if (!userpics.containsKey(opponent))
			{
				Bitmap pic = contact.getPicture(opponent);
				// A missing picture is cached as null, and containsKey still prevents a second
				// lookup for that number.
				Drawable userpic = pic == null ? null : new BitmapDrawable(context.getResources(), pic);
				userpics.put(opponent, userpic);
			}
			
			if (lastMessageDates.containsKey(opponent))
			{
				Long lastMessageDate = lastMessageDates.get(opponent);
				// Only a strictly later date replaces the stored one, so on equal dates the
				// message seen first stays the last message.
				if (message.getDate() > lastMessageDate)
				{
					lastMessageDates.put(opponent, message.getDate());
					lastMessages.put(opponent, message.getText());
				}
			}
			else
			{
				lastMessageDates.put(opponent, message.getDate());
				lastMessages.put(opponent, message.getText());
			}
		}
		
		// One item per distinct number; HashMap key order gives the resulting list no defined
		// order.
		Set<String> phones = displayNames.keySet();
		
		for (String phone : phones)
		{
			String displayName = displayNames.get(phone);
			String lastMessage = lastMessages.get(phone);
			Long lastMessageDate = lastMessageDates.get(phone);
			Drawable userpic = userpics.get(phone);
			int currentTotalMessages = totalMessages.get(phone);
			// A number with no unread messages never gets a key, hence the default of 0.
			int unreadCount = unreadMessages.containsKey(phone) ? unreadMessages.get(phone) : 0;
			
			conversations.add(new NDConversationItem(phone, displayName, lastMessage, lastMessageDate, userpic, currentTotalMessages, unreadCount));
		}
		
		return conversations;
	}

	public static List<Conversation> convertSMSMessagesToCoversations(Context context, List<SMSMessage> messages)
	{
		MTTContact contact = new MTTContact(context);
		Map<String, String> displayNames = new HashMap<String, String>();
		Map<String, Conversation> result = new HashMap<String, Conversation>();
		
		for (SMSMessage message : messages)
		{
			String opponent = message.getOpponent();

			// The first message for a number creates its Conversation; later ones are appended in
			// cursor order.
			if (!displayNames.containsKey(opponent))
			{
				String displayName = contact.getDisplayName(opponent);
				if (displayName == null)
					displayName = opponent;
				
				displayNames.put(opponent, displayName);
				
				List<MTTPhoneMessage> conversationItems = new ArrayList<MTTPhoneMessage>();
				conversationItems.add(message.getPhoneMessageItem());
				
				Conversation conversation = new Conversation(MTTUri.uriFromPhone(opponent),
					conversationItems, context, null);
				
				result.put(opponent, conversation);
			}
			else
			{
				String displayName = displayNames.get(opponent);
				if (result.containsKey(opponent))
				{
					Conversation conversation = result.get(opponent);
					conversation.addMessage(message.getPhoneMessageItem());
				}
			}
		}
		
		// The order of conversations follows HashMap values and is unspecified.
		return new ArrayList<Conversation>(result.values());
	}

	/**
	 * Получение списка СМС сообщений для заданного номера
	 */
	public static List<SMSMessage> getSMSMessagesForPhone(Context context, String phone, int howMany, int offset)
	{
		List<SMSMessage> messages = new ArrayList<SMSMessage>();
		int currentOffset = 0;
		int currentCount = 0;
		
		// Both the requested phone and each row address pass through uniform, so differently
		// formatted forms of one number match.
		String phoneUniformed = TelephoneNumber.uniform(phone);
		
		Uri uri = Uri.parse("content://sms");
		// The whole SMS table is queried with no selection or sort order and filtered in Java.
		Cursor c = context.getContentResolver().query(uri, null, null, null, null);
		
		if (c != null)
		{
			if (c.moveToFirst())
			{
				for (int i = 0; i < c.getCount(); i++)
				{
					String protoOpponent = c.getString(c.getColumnIndexOrThrow("address"));
					if (TelephoneNumber.isNumber(protoOpponent))
					{
						// The offset counts only rows for this phone; with offset 5 the first 5
						// rows of this phone are skipped.
						
						if (currentCount >= howMany)
							break;
						
						final String opponent = TelephoneNumber.uniform(protoOpponent);
						// ++currentOffset runs only when the number matches: with howMany 2 and
						// offset 1, match one is skipped, matches two and three are kept, and the
						// loop breaks at the next numeric row.
						if (opponent.equalsIgnoreCase(phoneUniformed) && ++currentOffset > offset)
						{
							currentCount++;
							
							// A read value of 1 means read; type 1 is the inbox, so every other
							// type counts as outgoing.
							boolean isRead = Integer.parseInt(c.getString(c.getColumnIndexOrThrow("read"))) == 1;
							
							boolean isIncoming = Integer.parseInt(c.getString(c.getColumnIndexOrThrow("type"))) == 1;
							
							String text = c.getString(c.getColumnIndexOrThrow("body")).toString();
							
							final long date = Long.parseLong(c.getString(c.getColumnIndexOrThrow("date")).toString());
							
							int id = Integer.parseInt(c.getString(c.getColumnIndexOrThrow("_id")).toString());
							
							messages.add(new SMSMessage(id, isRead, isIncoming, text, opponent, date));
						}
					}
					
					// The cursor advances on every row, skipped ones included, so the loop index
					// and the cursor position stay in step.
					c.moveToNext();
				}
			}

			c.close();
		}
		
		return messages;
	}

	/**
	 * Получить количество непрочитанных SMS сообщений
	 */
	public static int getUnreadSMSMessages(Context context)
	{
		int unread = 0;
		
		// Counts unread rows across every numeric-address row of all numbers by loading the full
		// message list.
		final List<SMSMessage> messages = getSMSMessages(context);
		for (SMSMessage message : messages)
			if (!message.isRead())
				unread++;
		
		return unread;
	}
	
	/**
	 * Получение списка моих СМС сообщений
	 */
	public static List<SMSMessage> getSMSMessages(Context context)
	{
		List<SMSMessage> messages = new ArrayList<SMSMessage>();
				
		Uri uri = Uri.parse("content://sms");
		Cursor c = context.getContentResolver().query(uri, null, null, null, null);
		
		if (c != null)
		{
			if (c.moveToFirst())
			{
				for (int i = 0; i < c.getCount(); i++)
				{
					String opponent = c.getString(c.getColumnIndexOrThrow("address"));
					// Rows without an address, or with a non-numeric one, are left out of the
					// result.
					if (opponent != null && TelephoneNumber.isNumber(opponent))
					{
						opponent = TelephoneNumber.uniform(opponent);
						
						boolean isRead = Integer.parseInt(c.getString(c.getColumnIndexOrThrow("read"))) == 1;
						
						boolean isIncoming = Integer.parseInt(c.getString(c.getColumnIndexOrThrow("type"))) == 1;
						
						String text = c.getString(c.getColumnIndexOrThrow("body")).toString();
						
						final long date = Long.parseLong(c.getString(c.getColumnIndexOrThrow("date")).toString());
												
						int id = Integer.parseInt(c.getString(c.getColumnIndexOrThrow("_id")).toString());
						
						messages.add(new SMSMessage(id, isRead, isIncoming, text, opponent, date));
					}
					
					c.moveToNext();	
				}
			}

			c.close();
		}
		
		return messages;
	}

	/**
	 * Receives incoming SMS messages
	 */
	@Override
	public void onReceive(Context context, Intent intent)
	{
		// Incoming SMS broadcasts carry the raw PDUs under the "pdus" extra.
		final Bundle bundle = intent.getExtras();

		if (bundle != null)
		{
			final Object[] pdus = (Object[]) bundle.get("pdus");

			final SmsMessage[] msgs = new SmsMessage[pdus.length];
			for (int i = 0; i < msgs.length; i++)
			{
				// While MTTPhoneService is not ready, each PDU is ignored and no event is queued
				// for it.
				if(MTTPhoneService.isReady())
				{
					msgs[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
					final String phone = msgs[i].getOriginatingAddress();
	
					if(TelephoneNumber.isNumber(phone))
					{
						String message = msgs[i].getMessageBody().toString();
	
						// Each PDU is dispatched as its own event, so a multi-part SMS reaches
						// listeners as several messages.
						dispatchEventDelayed(phone, message);
					}
				}
			}
		}
	}

	/**
	 * Received events are delivered 500 ms after the broadcast, on this instance's Timer thread
	 * instead of the receiver's thread.
	 */
	private final int SMS_EVENT_DELAY = 500;
	private Timer delayTimer = new Timer();
	
	public void dispatchEventDelayed(final String phone, final String message)
	{
		TimerTask eventDelayed = new TimerTask()
		{
			@Override
			public void run()
			{
				dispatchMessageReceivedEvent(phone, message);
			}
			
		};
		
		delayTimer.schedule(eventDelayed, SMS_EVENT_DELAY);
	}
	
	public static void markSMSRead(Context context, int id) {
	    ContentValues values = new ContentValues();
	    // Only the row whose _id equals id is updated; the id is appended directly into the
	    // selection string.
	    values.put("read", true);
	    context.getContentResolver().update(Uri.parse("content://sms/"), values, "_id=" + id, null);
	}
	
	public static void deleteSMS(Context context, List<Integer> ids) {
	    try {
	        Uri uriSms = Uri.parse("content://sms/");
	        // Scans every SMS row; column 0 of this projection is _id.
	        Cursor c = context.getContentResolver().query(uriSms, new String[] { "_id", "thread_id", "address", "person",
	                "date", "body" }, null, null, null);

	        if (c != null && c.moveToFirst()) {
	            do {
	                int id = c.getInt(0);
	                if(ids.contains(id)) {
	                    // Each match is deleted through its own URI; an exception ends the scan
	                    // silently, and earlier deletions stay in place.
	                    context.getContentResolver().delete(Uri.parse("content://sms/" + id), null, null);
	                }
	            } while (c.moveToNext());
	        }
	    } catch (Exception e) {
	    }
	}
	
	public static void deleteSMSforUris(Context context, List<String> uris) {
	    // Deletion is by thread, so every message in a matched number's conversation goes, not
	    // only rows with that exact address.
	    HashSet<Integer> threadIdsToDelete = getThreadIdsForUris(context, uris);
	    
	    for(int id : threadIdsToDelete)
	        context.getContentResolver().delete(Uri.parse("content://sms/conversations/" + id), null, null);
	}
	
	private static HashSet<Integer> getThreadIdsForUris(Context context, List<String> uris) {
	    Map<String, Integer> threadIds = new HashMap<String, Integer>();
	    
	    try {
	        HashSet<String> phones = new HashSet<String>();
	        for(String uri : uris) {
	            // Each URI is reduced to its login and uniformed; entries that come out empty are
	            // ignored.
	            String current = TelephoneNumber.uniform(MTTContact.getLogin(uri));
	            if(current.length() > 0)
	                phones.add(current);
	        }
	        
	        Uri uriSms = Uri.parse("content://sms/");
	        Cursor c = context.getContentResolver().query(uriSms, new String[] { "_id", "thread_id", "address", "person",
	                "date", "body" }, null, null, null);
	        
	        if (c != null && c.moveToFirst()) {
	            do {
	                // Column 2 is address and column 1 is thread_id in this projection; only the
	                // first thread id seen for each number is kept.
	                String address = TelephoneNumber.uniform(c.getString(2));
	                if(address.length() > 0 && phones.contains(address) && !threadIds.containsKey(address)) {
	                    int threadId = c.getInt(1);
	                    threadIds.put(address, threadId);
	                }
	            } while (c.moveToNext());
	        }
	        
	    } catch (Exception e) {
	    }
	    
	    // After an exception the ids gathered so far are still returned; numbers sharing one
	    // thread collapse to a single id in the set.
	    return new HashSet<Integer>(threadIds.values());
	}
}
