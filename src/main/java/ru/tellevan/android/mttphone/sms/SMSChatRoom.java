/*
 * Implements the chat-room interface over SMS: outgoing texts are queued and handed to SMSManager
 * no faster than one every 12 seconds, and history is read back from the SMS store. sendMessage
 * only enqueues. A private CyclicTimer owns a bounded queue and a java.util.Timer task that sends
 * one message per tick, stops itself after two empty ticks, and is rescheduled by the next
 * enqueue. Both sides share the queue, the current task and the lastRunCompleted flag, guarded by
 * the CyclicTimer lock.
 */
package ru.tellevan.android.mttphone.sms;

import android.content.Context;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import ru.tellevan.android.mttphone.TelephoneNumber;
import ru.tellevan.android.mttphone.Tuple;
import ru.tellevan.android.mttphone.core.MTTPhoneChatRoom;
import ru.tellevan.android.mttphone.core.MTTPhoneMessage;

public class SMSChatRoom implements MTTPhoneChatRoom
{
	private final Context context;
	private CyclicTimer timer;
	
	public SMSChatRoom(Context context)
	{
		this.context = context;
		timer = new CyclicTimer();
	}
	
	private void sendSms(String phone, String message)
	{
		SMSManager.sendSms(context, phone, message);
	}
	
	@Override
	public void sendMessage(String phone, String message)
	{
		timer.newMessageToSend(phone, message);		
	}

	private class CyclicTimer
	{
		private boolean lastRunCompleted;
	
		private final long sendDelay = 12000; 
		private BlockingQueue<Tuple<String, String>> sendSMSQueue;
		private TimerTask sendTimerTask;
		private Timer sendTaskTimer;
		
		private CyclicTimer()
		{
			sendSMSQueue = new ArrayBlockingQueue<Tuple<String, String>>(20);
			sendTaskTimer = new Timer();
		}
		
		public void newMessageToSend(String phone, String message)
		{
			try
			{
				// put blocks the caller while 20 messages are already waiting; if it is
				// interrupted, the message is dropped and only the stack trace is printed.
				sendSMSQueue.put(new Tuple<String, String>(phone, message));
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
			synchronized (this)
			{
				// A new task starts only when none exists or the current one has already seen an
				// empty tick; otherwise the running task will pick the message up. The task checks
				// the flag under the same lock, so the flag cannot change between this check and
				// the reschedule.
				if (sendTimerTask == null || lastRunCompleted)
				{
					if (sendTimerTask != null)
						sendTimerTask.cancel();
					sendTimerTask = getSendSMSTimerTask();
					lastRunCompleted = false;
					// The first run is immediate, then one every 12 s: three messages queued
					// together go out at 0, 12 and 24 s, the 36 s tick sets lastRunCompleted and
					// the 48 s tick cancels the task.
					sendTaskTimer.schedule(sendTimerTask, 0, sendDelay);
				}
			}
		}
		
		private TimerTask getSendSMSTimerTask()
		{
			return new TimerTask()
			{
				@Override
				public void run()
				{	
					synchronized (CyclicTimer.this)
					{
					if (!sendSMSQueue.isEmpty())
					try
					{
						Tuple<String, String> message = sendSMSQueue.take();
						sendSms(message.getA(), message.getB());
					}
					catch (InterruptedException e)
					{
						e.printStackTrace();
					}
					else if (lastRunCompleted)
					{
						// A second empty tick in a row makes the task stop itself; a later
						// newMessageToSend sees the flag still set and schedules a fresh task.
						this.cancel();
					}
					else
					{
						lastRunCompleted = true;
					}
					}
				}
				
			};
		}
	}

	@Override
	public List<MTTPhoneMessage> getChatMessages(Context context, String uri, int howMany, int offset)
	{
		// The uri is reduced to the uniform phone form that getSMSMessagesForPhone compares row
		// addresses against.
		String phone = TelephoneNumber.uniform(uri);
		return SMSManager.getMTTphoneMessages(context, phone, howMany, offset);
	}
}
