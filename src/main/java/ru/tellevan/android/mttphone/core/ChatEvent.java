package ru.tellevan.android.mttphone.core;

/**
 * Событие чата: отправка или прием сообщения, а также состояние смс
 * 
 */
public class ChatEvent {
	/**
	 * событие посылки сообщения
	 */
	public static final int CHAT_MESSAGE_SENT = 90;

	private final int type;

	/**
	 * событие приема сообщения
	 */
	public static final int CHAT_MESSAGE_RECEIVED = 91;

	/**
	 * успех доставки смс
	 */
	public final static int SMS_DELIVERY_SUCCESS = 92;

	/**
	 * ошибка при доставке смс
	 */
	public final static int SMS_DELIVERY_FAILURE = 93;

	/**
	 * успех отравки смс
	 */
	public final static int SMS_SEND_SUCCESS = 94;

	/**
	 * ошибка при отправке смс
	 */
	public final static int SMS_SEND_FAILURE = 95;

	public final static int SMS_RECEIVED = 96;

	/**
	 * направление. входящее
	 */
	public static final boolean INCOMING = true;

	/**
	 * направление. исходящее
	 */
	public static final boolean OUTGOING = false;

	/**
	 * направление события
	 */
	private final boolean direction;

	/**
	 * opponent
	 */
	private final String opponentUri;

	private final String message;

	/**
	 * direction is INCOMING (true) or OUTGOING (false). type is one of the constants 90 to 96.
	 */
	public ChatEvent(int type, String opponentUri, boolean direction,
			String message) {
		this.type = type;
		this.opponentUri = opponentUri;
		this.direction = direction;
		this.message = message;
	}

	public int getType() {
		return type;
	}

	public String getOpponentUri() {
		return opponentUri;
	}

	public boolean isDirection() {
		return direction;
	}

	public String getMessage() {
		return message;
	}

	/**
	 * A received chat message and a received SMS count alike.
	 */
	public boolean isNewMessageReceived() {
		return type == CHAT_MESSAGE_RECEIVED || type == SMS_RECEIVED;
	}

	/**
	 * Создать из себя объект с типом {@link MTTPhoneMessage} для
	 * визуального представления в чате
	 * */
	public MTTPhoneMessage getMTTPhoneMessage() {
		// Incoming maps to MTTPhoneMessage.INCOMING and outgoing to OUTGOING. The timestamp is
		// taken when this is called, not when the event occurred.
		return new MTTPhoneMessageItem(opponentUri, MTTPhoneMessage.DEFAULT_ID,
				direction ? MTTPhoneMessage.INCOMING : MTTPhoneMessage.OUTGOING, MessageStatus.MISSED,
				System.currentTimeMillis(), message);
	}

	@Override
	public String toString() {
		return "chat event" + " type:" + type + " opponent:" + opponentUri
				+ " direction:" + direction + " message:" + message;
	}

}
