package ru.tellevan.android.mttphone.ftp;

import ru.tellevan.android.mttphone.Operation;
import ru.tellevan.android.mttphone.SimpleAsyncTask;
import ru.tellevan.android.mttphone.SimpleAsyncTaskCallback;

public class LogSaverTask extends SimpleAsyncTask<Boolean, LogSaverData> {

	public LogSaverTask(SimpleAsyncTaskCallback<Boolean> callback,
			LogSaverData initialData) {
		super(callback, getOperation(), initialData);
	}

	private static Operation<Boolean, LogSaverData> getOperation() {
		return new Operation<Boolean, LogSaverData>() {

			@Override
			/// сохраняет лог на сервер
			/// @param initialData текст лога и префикс имени файла
			/// @return true, если сохранение прошло успешно
			public Boolean calculate(LogSaverData initialData) {
				return LogSaver.storeLog(initialData.getData(), initialData.getPrefix());
			}
		};
	}

}
