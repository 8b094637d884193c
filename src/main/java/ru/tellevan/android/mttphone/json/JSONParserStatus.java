package ru.tellevan.android.mttphone.json;

import android.content.Context;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import ru.tellevan.android.mttphone.library.R;

/// класс, инкапсулирующий ошибки парсинга, возникшие во время парсинга результатов одного задания
public class JSONParserStatus {
	/// массив строк, описывающих все поля (кроме поля result), которых не пришло
	private List<String> missingFields = new ArrayList<String>();

	/// булево значение, хранящее значение об отсутствии поля result
	private Boolean missingResultFieldError = false;
	
	/// булево значение, хранящее ошибку, при которой в массиве обнаружилось пустое поле
	private Boolean emptyArrayItemError = false;
	
	/// булево значение, хранящее ошибку, при которой в массиве обнаружилось некорректное поле
	private Boolean incorrectItemValueError = false;
	
	/// булево значение, хранящее ошибку, при которой на месте объекта пришел Null
	private Boolean jsonObjectIsNullError = false;
	
	/// булево значение, хранящее ошибку, при которой в массиве оказалось слишком много элементов
	private Boolean tooManyItemsError = false;
	
	/// время (состояние системного времени), в которое произошли описываемые данным экземпляром классов события
	private long date = 0;
	
	/// конструктор по умолчанию
	public JSONParserStatus() { }
	
	/// конструктор, создающий экземпляр класса по строке с данными для инициализации
	/// @param description параметры ошибки парсинга в строковом представлении составленной в том же порядке, в каком подготавливает их функция getStringRepresentation()
	public JSONParserStatus(String description) {
		String[] args = description.split(",");
		date = Long.parseLong(args[0]);
		Boolean[] errors = getErrors();
		for (int i = 0, len = Math.min(errors.length, args.length - 1); i < len; ++i) {
			errors[i] = Integer.parseInt(args[i + 1]) == 1;
		}
		// getErrors() возвращает копию, поэтому значения переносятся обратно в поля
		missingResultFieldError = errors[0];
		emptyArrayItemError = errors[1];
		incorrectItemValueError = errors[2];
		jsonObjectIsNullError = errors[3];
		tooManyItemsError = errors[4];
		// после флагов идут имена недостающих полей
		for (int i = errors.length + 1; i < args.length; ++i) {
			missingFields.add(args[i]);
		}
	}
	
	/// заносит в список ошибок ошибку о том, что не хватило часть полей (и присваивает состоянию времени текущее)
	public void missingFieldsErrorHappened(List<String> arrayNames) {
		missingFields = arrayNames;
		date = System.currentTimeMillis();
	}
	
	/// заносит в список ошибок ошибку о том, что не хватило поля result (и присваивает состоянию времени текущее)
	public void missingResultFieldErrorHappened() {
		missingResultFieldError = true;
		date = System.currentTimeMillis();
	}
	
	/// заносит в список ошибок ошибку о том, что в массиве нашлось пустое поле (и присваивает состоянию времени текущее)
	public void emptyArrayItemErrorHappened() {
		emptyArrayItemError = true;
		date = System.currentTimeMillis();
	}
	
	/// заносит в список ошибок ошибку о том, что в массиве обнаружилось некорректное поле (и присваивает состоянию времени текущее)
	public void incorrectItemValueErrorHappened() {
		incorrectItemValueError = true;
		date = System.currentTimeMillis();
	}
	
	/// заносит в список ошибок ошибку о том, что при получении общего объекта оказался нулл
	public void jsonObjectIsNullErrorHappened() {
		jsonObjectIsNullError = true;
		date = System.currentTimeMillis();
	}
	
	/// заносит в список ошибок ошибку о том, что в массиве оказалось слишком много элементов
	public void tooManyItemsErrorHappened() {
		tooManyItemsError = true;
		date = System.currentTimeMillis();
	}
	
	/// проверяет, были ли зафиксированы ошибки
	/// @return true, если произошла хотя бы одна ошибка парсинга
	public boolean errorsHappened() {
		return date != 0;
	}
	
	/// возвращает дружественное пользователю строковое представление объекта
	/// @param c контекст, необходимый для получения локализованных строковых ресурсов
	public String getHumanReadableErrorsDescription(Context c) {
		String errors = "";
		if (date != 0) {
			int fields = missingFields.size();
			if (fields > 0) {
				errors += c.getString(R.string.json_missing_fields_error_prefix);
				for (int i = 0; i < fields; ++i) {
					errors += missingFields.get(i) + (i == fields - 1 ? ". " : ", ");
				}
			}
			if (missingResultFieldError) {
				errors += c.getString(R.string.json_missing_result_field_error_prefix) + " ";
			}
			if (emptyArrayItemError) {
				errors += c.getString(R.string.json_empty_array_item_error_prefix) + " ";
			}
			if (incorrectItemValueError) {
				errors += c.getString(R.string.json_incorrect_item_value_error) + " ";
			}
			if (jsonObjectIsNullError) {
				errors += c.getString(R.string.json_object_is_null_error) + " ";
			}
			if (tooManyItemsError) {
				errors += c.getString(R.string.json_too_many_items_error) + " ";
			}
			if (errors.length() > 0) {
				errors += dateFromTime(date);
			}
		}
		return errors;
	}
	
	/// возвращает строковое представление описания ошибки парсинга (для хранения в настроечном файле)
	/// @return строковое представление описания ошибки парсинга
	public String getStringRepresentation() {
		String representation = "";
		representation += date + ",";
		Boolean[] errors = getErrors();
		for (int i = 0, len = errors.length; i < len; ++i) {
			representation += (errors[i] ? "1" : "0") + (i == len - 1 ? "" : ",");
		}
		for (String field : missingFields) {
			representation += "," + field;
		}
		return representation;
	}
	
	/// возвращает флаги всех ошибок
	/// @return массив флагов ошибок
	private Boolean[] getErrors() {
		return new Boolean[] {
				missingResultFieldError,
				emptyArrayItemError,
				incorrectItemValueError,
				jsonObjectIsNullError,
				tooManyItemsError
		};
	}
	
	/// возвращает строковое представление времени в виде часов, минут, дня, месяца и года
	/// @param time время (в миллисекундах)
	/// @return строковое представление времени
	private String dateFromTime(long time) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(time);
		return calendar.get(Calendar.HOUR_OF_DAY)+":"+calendar.get(Calendar.MINUTE)+" "+calendar.get(Calendar.DATE)+"."+(calendar.get(Calendar.MONTH)+1)+"."+calendar.get(Calendar.YEAR);
	}
}
