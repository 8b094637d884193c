package ru.tellevan.android.mttphone.json;

/// класс, инкапсулирующий в себе ошибки, возникшие в результате неуспешного парсинга
public class JSONParserError {
	/// описание типа ошибки (объект с полем result оказался пустым)
	public static final int EMPTY_RESULT_JSONOBJECT = 0;
	
	/// описание типа ошибки (ответ не содержит поле result)
	public static final int MISSING_RESULT_FIELD = 1;
	
	/// описание типа ошибки (ответ содержит null вместо поля result)
	public static final int NULL_RESULT_FIELD = 2;
	
	/// описание типа ошибки (парсеру дали насчитанный в виде JSONObject массив баланса (и сам массив баланса оказался пустым))
	public static final int EMPTY_BALANCE_JSONOBJECT = 3;
	
	/// описание типа ошибки (в содержавшемся в JSONObject массиве баланса не нашли поле balance)
	public static final int MISSING_BALANCE_FIELD = 4;
	
	/// описание типа ошибки (поле balance содержит null)
	public static final int NULL_BALANCE_FIELD = 5;
	
	/// описание типа ошибки (парсеру дали насчитанный в виде JSONObject массив валюты (и сам массив валюты оказался пустым))
	public static final int EMPTY_CURRENCY_JSONOBJECT = 6;
	
	/// описание типа ошибки (в содержавшемся в JSONObject массиве валюты не нашли поле currency)
	public static final int MISSING_CURRENCY_FIELD = 7;
	
	/// описание типа ошибки (поле currency содержит null)
	public static final int NULL_CURRENCY_FIELD = 8;
	
	/// описание типа ошибки (парсеру дали насчитанный в виде JSONObject массив цены (и сам массив цены оказался пустым))
	public static final int EMPTY_PRICE_JSONOBJECT = 9;
	
	/// описание типа ошибки (в содержавшемся в JSONObject массиве цены не нашли поле price)
	public static final int MISSING_PRICE_FIELD = 10;
	
	/// описание типа ошибки (поле price содержит null)
	public static final int NULL_PRICE_FIELD = 11;
	
	/// описание типа ошибки (парсеру дали насчитанный в виде JSONObject массив FollowMe (и сам массив FollowMe оказался пустым))
	public static final int EMPTY_FOLLOWME_JSONARRAY_JSONOBJECT = 12;
	
	/// описание типа ошибки (в содержавшемся в JSONObject массиве FollowMe не нашли поле follow_me)
	public static final int MISSING_FOLLOWME_JSONARRAY_FIELD = 13;
	
	/// описание типа ошибки (поле FollowMe содержит null)
	public static final int NULL_FOLLOWME_JSONARRAY_FIELD = 14;
	
	/// описание типа ошибки (количество FollowMe номеров в массиве FollowMe превышает ожидаемое)
	public static final int TOO_MANY_FOLLOWME_ITEMS = 15;
	
	/// описание типа ошибки (парсеру дали насчитанный в виде JSONObject номер FollowMe (а сам номер FollowMe оказался пустым))
	public static final int EMPTY_FOLLOWME_ID_JSONOBJECT = 16;
	
	/// описание типа ошибки (в содержавшемся в JSONObject массиве FollowMe не нашли поле ID)
	public static final int MISSING_FOLLOWME_ID_FIELD = 17;
	
	/// описание типа ошибки (поле ID FollowMe содержит null)
	public static final int NULL_FOLLOWME_ID_FIELD = 18;
	
	/// описание типа ошибки (парсеру дали насчитанный в виде JSONObject номер FollowMe (и сам массив FollowMe оказался пустым))
	public static final int EMPTY_FOLLOWME_NUMBER_JSONOBJECT = 19;
	
	/// описание типа ошибки (в содержавшемся в JSONObject номере FollowMe не нашли поле number)
	public static final int MISSING_FOLLOWME_NUMBER_FIELD = 20;
	
	/// описание типа ошибки (поле number FollowMe содержит null)
	public static final int NULL_FOLLOWME_NUMBER_FIELD = 21;
	
	/// описание типа ошибки (парсеру дали насчитанный в виде JSONObject таймаут FollowMe (а сам таймаут FollowMe оказался пустым))
	public static final int EMPTY_FOLLOWME_TIMEOUT_JSONOBJECT = 22;
	
	/// описание типа ошибки (в содержавшемся в JSONObject массиве FollowMe не нашли поле timeout)
	public static final int MISSING_FOLLOWME_TIMEOUT_FIELD = 23;
	
	/// описание типа ошибки (поле timeout FollowMe содержит null)
	public static final int NULL_FOLLOWME_TIMEOUT_FIELD = 24;
	
	/// описание типа ошибки (поле ID FollowMe содержит нечисловое значение)
	public static final int NAN_FOLLOWME_ID = 25;
	
	/// описание типа ошибки (поле timeout FollowMe содержит нечисловое значение)
	public static final int NAN_FOLLOWME_TIMEOUT = 25;
	
	/// описание типа ошибки (парсеру дали насчитанный в виде JSONObject массив пулов (и сам массив пулов оказался пустым))
	public static final int EMPTY_POOLS_JSONOBJECT = 26;
	
	/// описание типа ошибки (в содержавшемся в JSONObject массиве пулов не нашли поле pools)
	public static final int MISSING_POOLS_FIELD = 27;
	
	/// описание типа ошибки (поле pools содержит null)
	public static final int NULL_POOLS_FIELD = 28;

	/// описание типа ошибки (количество пулов в массиве пулов превышает ожидаемое)
	public static final int TOO_MANY_POOL_ITEMS = 29;

	/// описание типа ошибки (поле ID (номера пула) содержит нечисловое значение)
	public static final int NAN_POOL_ID = 30;
	
	/// описание типа ошибки (поле START (начальное значение диапазона пула) содержит нечисловое значение)
	public static final int NAN_POOL_START = 31;
	
	/// описание типа ошибки (поле END (конечное значение диапазона пула) содержит нечисловое значение)
	public static final int NAN_POOL_END = 32;
	
	/// описание типа ошибки (начало диапазона номеров в пуле больше чем конец)
	public static final int POOL_START_BIGGER_THAN_END = 33;
	
	/// описание типа ошибки (парсеру дали насчитанный в виде JSONObject ID пула (а само значение оказалось пустым))
	public static final int EMPTY_POOL_ID_JSONOBJECT = 34;
	
	/// описание типа ошибки (в содержавшемся в JSONObject пуле не нашли поле ID)
	public static final int MISSING_POOL_ID_FIELD = 35;
	
	/// описание типа ошибки (поле ID пула содержит null)
	public static final int NULL_POOL_ID_FIELD = 36;
	
	/// описание типа ошибки (парсеру дали насчитанный в виде JSONObject START пула (а само значение оказалось пустым))
	public static final int EMPTY_POOL_START_JSONOBJECT = 37;
	
	/// описание типа ошибки (в содержавшемся в JSONObject пуле не нашли поле START)
	public static final int MISSING_POOL_START_FIELD = 38;
	
	/// описание типа ошибки (поле START пула содержит null)
	public static final int NULL_POOL_START_FIELD = 39;
	
	/// описание типа ошибки (парсеру дали насчитанный в виде JSONObject END пула (а само значение оказалось пустым))
	public static final int EMPTY_POOL_END_JSONOBJECT = 40;
	
	/// описание типа ошибки (в содержавшемся в JSONObject пуле не нашли поле END)
	public static final int MISSING_POOL_END_FIELD = 41;
	
	/// описание типа ошибки (поле END пула содержит null)
	public static final int NULL_POOL_END_FIELD = 42;
	
	/// описание типа ошибки (парсеру дали насчитанный в виде JSONObject регион пула (а само значение оказалось пустым))
	public static final int EMPTY_POOL_REGION_JSONOBJECT = 43;
	
	/// описание типа ошибки (в содержавшемся в JSONObject пуле не нашли поле региона)
	public static final int MISSING_POOL_REGION_FIELD = 44;
	
	/// описание типа ошибки (поле региона пула содержит null)
	public static final int NULL_POOL_REGION_FIELD = 45;
	
	/// описание типа ошибки (парсеру дали насчитанный в виде JSONObject количество ошибок регистрации (а само количество оказалось пустым))
	public static final int EMPTY_REGISTRATION_ERROR_COUNT_JSONOBJECT = 46;
	
	/// описание типа ошибки (в содержавшемся в JSONObject массиве с количеством ошибок регистрации не нашли соответствующего поля)
	public static final int MISSING_REGISTRATION_ERROR_COUNT_FIELD = 47;
	
	/// описание типа ошибки (поле с количеством ошибок регистрации содержит null)
	public static final int NULL_REGISTRATION_ERROR_COUNT_FIELD = 48;
	
	/// описание типа ошибки (парсеру дали насчитанный в виде JSONObject описание ошибки регистрации (а само описание оказалось пустым))
	public static final int EMPTY_REGISTRATION_ERROR_DESCRIPTION_JSONOBJECT = 49;
	
	/// описание типа ошибки (в содержавшемся в JSONObject массиве с описанием ошибки регистрации не нашли соответствующего поля)
	public static final int MISSING_REGISTRATION_ERROR_DESCRIPTION_FIELD = 50;
	
	/// описание типа ошибки (поле с описанием ошибки регистрации содержит null)
	public static final int NULL_REGISTRATION_ERROR_DESCRIPTION_FIELD = 51;
	
	/// описание типа ошибки (парсеру дали насчитанный в виде JSONObject номер телефона регистрации (а само значение оказалось пустым))
	public static final int EMPTY_REGISTRATION_PHONE_NUMBER_JSONOBJECT = 52;
	
	/// описание типа ошибки (в содержавшемся в JSONObject массиве не нашли поле номера телефона регистрации)
	public static final int MISSING_REGISTRATION_PHONE_NUMBER_FIELD = 53;
	
	/// описание типа ошибки (поле с номером телефона регистрации содержит null)
	public static final int NULL_REGISTRATION_PHONE_NUMBER_FIELD = 54;
	
	/// описание типа ошибки (парсеру дали насчитанный в виде JSONObject код подтверждения (а само значение оказалось пустым))
	public static final int EMPTY_CONFIRMATION_CODE_JSONOBJECT = 55;
	
	/// описание типа ошибки (в содержавшемся в JSONObject массиве с кодом подтверждения не нашли соответствующего поля)
	public static final int MISSING_CONFIRMATION_CODE_FIELD = 56;
	
	/// описание типа ошибки (поле с кодом подтверждения содержит null)
	public static final int NULL_CONFIRMATION_CODE_FIELD = 57;
	
	/// описание типа ошибки (парсеру дали насчитанный в виде JSONObject ID голосового сообщения (а само значение оказалось пустым))
	public static final int EMPTY_V2M_MESSAGE_ID_JSONOBJECT = 58;
	
	/// описание типа ошибки (в содержавшемся в JSONObject массиве с ID голосового сообщения не нашли соответствующего поля)
	public static final int MISSING_V2M_MESSAGE_ID_FIELD = 59;
	
	/// описание типа ошибки (поле с ID голосового сообщения содержит null)
	public static final int NULL_V2M_MESSAGE_ID_FIELD = 60;
	
	/// описание типа ошибки (парсеру дали насчитанный в виде JSONObject вызывающий номер (а само значение оказалось пустым))
	public static final int EMPTY_V2M_MESSAGE_CALLER_JSONOBJECT = 61;
	
	/// описание типа ошибки (в содержавшемся в JSONObject массиве с вызывающим номером не нашли соответствующего поля)
	public static final int MISSING_V2M_MESSAGE_CALLER_FIELD = 62;
	
	/// описание типа ошибки (поле с вызывающим номером содержит null)
	public static final int NULL_V2M_MESSAGE_CALLER_FIELD = 63;
	
	/// описание типа ошибки (парсеру дали насчитанную в виде JSONObject дату создания голосового сообщения (а само значение оказалось пустым))
	public static final int EMPTY_V2M_MESSAGE_DATE_JSONOBJECT = 64;
	
	/// описание типа ошибки (в содержавшемся в JSONObject массиве с датой создания голосового сообщения не нашли соответствующего поля)
	public static final int MISSING_V2M_MESSAGE_DATE_FIELD = 65;
	
	/// описание типа ошибки (поле с датой создания голосового сообщения содержит null)
	public static final int NULL_V2M_MESSAGE_DATE_FIELD = 66;
	
	/// описание типа ошибки (дата создания голосового сообщения содержит нечисловое значение)
	public static final int NAN_V2M_MESSAGE_DATE_JSONOBJECT = 68;
	
	/// описание типа ошибки (количество голосовых сообщений в массиве типа JSONArray слишком велико)
	public static final int TOO_MANY_V2M_MESSAGES = 67;
	
	/// описание типа ошибки (парсеру дали насчитанный в виде JSONObject результат удаления голосового сообщения с сервера (а само значение оказалось пустым))
	public static final int EMPTY_V2M_DELETE_RESULT_JSONOBJECT = 69;
	
	/// описание типа ошибки (в содержавшемся в JSONObject массиве с результатом удаления голосового сообщения не нашли соответствующего поля)
	public static final int MISSING_V2M_DELETE_RESULT_FIELD = 70;
	
	/// описание типа ошибки (поле с результатом удаления голосового сообщения содержит null)
	public static final int NULL_V2M_DELETE_RESULT_FIELD = 71;
	
	/// описание типа ошибки (отсутствие соединения при удалении сообщения)
	public static final int NO_CONNECTION_DURING_V2M_DELETE_REQUEST = 72;
	
	/// описание типа ошибки (парсеру дали насчитанный в виде JSONObject хэш пула (а само значение оказалось пустым))
	public static final int EMPTY_POOL_HASH_JSONOBJECT = 73;
	
	/// описание типа ошибки (в содержавшемся в JSONObject пуле отсутствует поле хэша)
	public static final int MISSING_POOL_HASH_FIELD = 74;
	
	/// описание типа ошибки (поле хэша пула содержит null)
	public static final int NULL_POOL_HASH_FIELD = 75;
	
	/// количество типов ошибок
	public static final int TOTAL_ERROR_TYPES = 76;
	
	/// тип ошибки
	private final int type;
	
	/// конструктор, принимающий на вход единственный аргумент: тип JSONParserError, которому нужно установить переданное значение
	public JSONParserError(int error) {
		type = error;
	}
	
	/// возвращает тип ошибки парсинга (одну из констант данного класса)
	/// @return код одной из констант данного класса, представляющий некое условие
	public int getErrorType() {
		return type;
	}
}
