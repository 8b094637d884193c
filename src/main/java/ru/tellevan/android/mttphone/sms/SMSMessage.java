package ru.tellevan.android.mttphone.sms;

import ru.tellevan.android.mttphone.core.MTTPhoneMessage;
import ru.tellevan.android.mttphone.core.MTTPhoneMessageItem;
import ru.tellevan.android.mttphone.core.MTTUri;
import ru.tellevan.android.mttphone.core.MessageStatus;

/**
 * One row of the SMS store: the row _id, the read flag, the direction (type 1, inbox, is
 * incoming), the text, the opponent's number and the date in ms.
 */
public class SMSMessage
{
	private final int id;
	private final boolean isRead;
	private final boolean isIncoming;
	private final String text;
	private final String opponent;
	private final long date;

	public SMSMessage(int id, boolean isRead, boolean isIncoming, String text, String opponent, long date)
	{
		this.id = id;
		this.isRead = isRead;
		this.isIncoming = isIncoming;
		this.text = text;
		this.opponent = opponent;
		this.date = date;
	}

	public int getId()
	{
		return id;
	}

	public boolean isRead()
	{
		return isRead;
	}

	public boolean isIncoming()
	{
		return isIncoming;
	}

	public String getText()
	{
		return text;
	}

	public String getOpponent()
	{
		return opponent;
	}

	public long getDate()
	{
		return date;
	}

	/**
	 * The chat model of this SMS, under a "tel:" URI so that setReaded marks the row read in the
	 * SMS store. An unread incoming SMS is Missed, like an unread chat message; an outgoing one is
	 * Sent.
	 */
	public MTTPhoneMessage getPhoneMessageItem()
	{
		int dir = isIncoming ? MTTPhoneMessage.INCOMING : MTTPhoneMessage.OUTGOING;
		MessageStatus status;
		if (isIncoming)
			status = isRead ? MessageStatus.Readed : MessageStatus.Missed;
		else
			status = MessageStatus.Sent;

		return new MTTPhoneMessageItem(MTTUri.uriFromTelephone(opponent), id, dir, status, date, text);
	}
}
