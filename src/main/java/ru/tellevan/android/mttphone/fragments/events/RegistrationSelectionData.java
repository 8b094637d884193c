package ru.tellevan.android.mttphone.fragments.events;

/// данные, передаваемые слушателю события выбора страны или валюты на странице регистрации
public class RegistrationSelectionData {
	// тип данных: значение строки выбора - страна
	public static final int COUNTRY_SELECTION = 97200;
	
	// тип данных: значение строки выбора - валюта
	public static final int CURRENCY_SELECTION = 97201;
	
	/// тип данных (страна или валюта)
	private final int type;
	
	/// собственно значение из строки 
	private final String value;
	
	/// конструктор, инициализирующий все поля объекта
	/// @param type тип данных (страна или валюта)
	/// @param value собственно значение поля строки 
	public RegistrationSelectionData(int type, String value) {
		this.type = type;
		this.value = value;
	}
	
	/// возвращает данные о выборе страны
	/// @param countryId код страны
	/// @return объект с данными о выборе страны
	public static RegistrationSelectionData getCountrySelectionData(String countryId) {
		return new RegistrationSelectionData(COUNTRY_SELECTION, countryId);
	}
	
	/// возвращает данные о выборе валюты
	/// @param currencyId код валюты
	/// @return объект с данными о выборе валюты
	public static RegistrationSelectionData getCurrencySelectionData(String currencyId) {
		return new RegistrationSelectionData(CURRENCY_SELECTION, currencyId);
	}
	
	// возвращает тип данных (страна или валюта)
	/// @return тип данных (страна или валюта)
	public int getType() {
		return type;
	}
	
	/// возвращает значение поля строки 
	/// @return значение поля строки 
	public String getValue() {
		return value;
	}
	
	/// проверяет, относится ли событие к выбору страны
	/// @return true, если страна
	public boolean isCountrySelection() {
		return getType() == COUNTRY_SELECTION;
	}
	
	/// проверяет, относится ли событие к выбору валюты
	/// @return true, если валюта
	public boolean isCurrencySelection() {
		return getType() == CURRENCY_SELECTION;
	}
}
