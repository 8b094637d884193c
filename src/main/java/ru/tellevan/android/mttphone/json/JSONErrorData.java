package ru.tellevan.android.mttphone.json;

import android.content.Context;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.tellevan.android.mttphone.Either;
import ru.tellevan.android.mttphone.PhonePreferenceManager;

/// класс, инкапсулирующий данные о произошедших ошибках парсинга JSON
public class JSONErrorData {
	/// константа, описывающая префикс к ключу поля настроечного файла для хранения строкового представления JSONErrorData
	public static final String ERROR_DATA_PREFIX = "json_error_data#";
	
	/// тип ошибки (код)
	private final int type;
	
	/// количество возникновения ошибок данного типа
	private final long count;
	
	/// время (в миллисекундах) последнего возникновения ошибки данного типа
	private final long date;
	
	/// конструктор, инициализирующий все поля
	/// @param type тип ошибки (код)
	/// @param count количество возникновения ошибок данного типа
	/// @param date время (в миллисекундах) последнего возникновения ошибки данного типа
	public JSONErrorData(int type, long count, long date) {
		this.type = type;
		this.count = count;
		this.date = date;
	}
	
	/// конструктор, инициализирующий поля данными, хранимыми в объекте JSONParserError
	/// @param error объект JSONParserError, данные которого следует преобразовать к JSONErrorData
	public JSONErrorData(JSONParserError error) {
		type = error.getErrorType();
		count = 1;
		date = System.currentTimeMillis();
	}
	
	/// проверяет, пустой ли объект 
	/// @return true, если пустой
	public boolean isEmpty() {
		return type == -1 || count == -1 || date == -1;
	}
	
	/// возвращает тип ошибки
	/// @return тип ошибки
	public int getType() {
		return type;
	}
	
	/// возвращает новый объект с количеством возникновения данной ошибки, увеличенным на единицу
	public JSONErrorData increaseCount() {
		return new JSONErrorData(type, count+1, date);
	}
	
	/// возвращает новый объект со старым типом ошибки, количеством наступления = к старому плюс в аргументе, и новым временим последнего наступления
	/// @param another объект с которым следует сложить 
	/// @return результат сложения двух объектов
	public JSONErrorData increaseCountBy(JSONErrorData another) {
		return new JSONErrorData(type, count+another.count, another.date);
	}
	
	/// возвращает строковое представление объекта
	/// @return строковое представление объекта
	@Override
	public String toString() {
		return "JSON Error Data {type:"+type+",count:"+count+",date:"+date+"}"; 
	}
	
	/// возвращает дружественное пользователю строковое представление объекта
	/// @return дружественное пользователю строковое представление объекта
	public String getHumanReadable() {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(date);
		String dateString = calendar.get(Calendar.HOUR_OF_DAY)+":"+calendar.get(Calendar.MINUTE)+" "+calendar.get(Calendar.DATE)+"."+(calendar.get(Calendar.MONTH)+1)+"."+calendar.get(Calendar.YEAR);
		return "JSON Error #"+type+" * "+count+" @ "+dateString;
	}
	
	/// инициализирует объект на основании данных из строкового представления
	/// @param input строковое представление объекта
	/// @return инициализированный объект
	public static JSONErrorData valueOf(String input) {
		String[] items = input.replaceAll("[^0-9\\,]", "").split(",");
		JSONErrorData result;
		if (items.length < 3
			|| items[0].length() == 0 
			|| items[1].length() == 0
			|| items[2].length() == 0) {
			result = new JSONErrorData(-1, -1, -1);
		} else {
			result = new JSONErrorData(Integer.parseInt(items[0]), 
					Long.parseLong(items[1]), 
					Long.parseLong(items[2]));
		}
		return result;
	}
	
	/// сохраняет данные объекта в настроечный файл
	/// @param c контекст, необходимый для обращения к настроечному файлу
	public void store(Context c) {
		PhonePreferenceManager.putString(ERROR_DATA_PREFIX + Integer.toString(type), toString(), c);
	}
	
	/// возвращает массив объектов типа JSONErrorData, созданный на основании массива объектов типа JSONParserError
	/// @param errors массив, в котором содержатся созданные при неудачном парсинге объекты JSONParserError
	/// @return массив объектов типа JSONErrorData
	public static JSONErrorData[] getErrorDatas(List<JSONParserError> errors) {
		List<JSONErrorData> array = new ArrayList<JSONErrorData>();
		Map<Integer, Long> typeHits = new HashMap<Integer, Long>();
		for (JSONParserError error : errors) {
			Integer type = error.getErrorType();
			Long total;
			if (typeHits.containsKey(type)) {
				total = typeHits.get(type);
				total++;
			} else {
				total = (long) 1;
			}
			typeHits.put(type, total);
		}
		Set<Integer> datasKeySet = typeHits.keySet();
		Integer[] keys = new Integer[datasKeySet.size()];
		datasKeySet.toArray(keys);
		long date = System.currentTimeMillis();
		for (Integer type : keys) {
			array.add(new JSONErrorData(type, typeHits.get(type), date));
		}
		JSONErrorData[] retval = new JSONErrorData[array.size()];
		array.toArray(retval);
		return retval;
	}
	
	/// сохраняет данные об ошибках
	/// @param errors объект типа Either, сохраняющий данные о возникших ошибках
	/// @param c контекст, необходимый для обращения к настроечному файлу
	public static void storeErrorData(Either<?, List<JSONParserError>> errors, Context c) {
		List<JSONParserError> errorsList = new ArrayList<JSONParserError>();
		if (errors.isB()) {
			errorsList.addAll(errors.getB());
		}
		JSONErrorData[] errorDatas = JSONErrorData.getErrorDatas(errorsList);
		PhonePreferenceManager.storeErrorDatas(errorDatas, c);
	}
	
	/// сохраняет данные об ошибках
	/// @param errors массив, сохраняющий данные о возникших ошибках
	/// @param c контекст, необходимый для обращения к настроечному файлу
	public static void storeErrorData(List<JSONParserError> errors, Context c) {
		JSONErrorData[] errorDatas = JSONErrorData.getErrorDatas(errors);
		PhonePreferenceManager.storeErrorDatas(errorDatas, c);
	}
	
	/// возвращает ключ настроечного файла, связанный с данной ошибкой (тип хранится в составе ключа!)
	/// @return ключ настроечного файла, связанный с данной ошибкой
	public String getPreferencesKey() {
		return JSONErrorData.getPreferencesKey(type);
	}
	
	/// возвращает ключ настроечного файла, связанный с данным типом ошибки (тип хранится в составе ключа!)
	/// @param type ошибка, ключ к которой следует найти
	/// @return ключ настроечного файла, связанный с данной ошибкой
	public static String getPreferencesKey(int type) {
		return ERROR_DATA_PREFIX + Integer.toString(type);
	}
}
