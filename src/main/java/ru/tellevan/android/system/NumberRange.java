/*
 * Holds one phone number range as four strings (start, end, region, id), plus static helpers that
 * gate a once-a-day task by a timestamp in the default shared preferences. updateTime writes the
 * current time under the pref_update_time_key string, and isTime reads it back and compares it
 * with now. The interval restarts only when updateTime is called.
 */
package ru.tellevan.android.system;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Calendar;

import ru.tellevan.android.mttphone.library.R;

/**
 * Класс для отработки диапазона телефонных номеров
 */
public class NumberRange {

    private String mStart, mEnd, mRegion, mId;

    /**
     * 3600 * 1000 * 24 = 86,400,000 ms, one day; the int product fits below 2^31 before widening
     * to long.
     */
    private static final long TIME_INTERVAL = 3600 * 1000 * 24;


    public NumberRange(String start, String end, String name, String id) {
        super();
        setStart(start);
        setEnd(end);
        // The constructor's name argument is stored as the region.
        setRegion(name);
        setId(id);
    }

    public String getStart() {
        return mStart;
    }

    public void setStart(String mStart) {
        this.mStart = mStart;
    }

    public String getEnd() {
        return mEnd;
    }

    public void setEnd(String mEnd) {
        this.mEnd = mEnd;
    }

    public String getRegion() {
        return mRegion;
    }

    public void setRegion(String mName) {
        this.mRegion = mName;
    }

    /**
     * @return Значение ID диапазона
     */

    public String getId() {
        return mId;
    }

    /**
     * Установка ID для диапазона
     */
    public void setId(String mId) {
        this.mId = mId;
    }

    /**
     * Метод анализа разницы во времение от последнего запуска
     */
    public static boolean isTime(Context context) {
        // With no stored stamp the default 0 is used, so any current time past one day after the
        // epoch returns true on the first check.
        boolean res = false;

        // получаем текущее время
        long tNow = Calendar.getInstance().getTimeInMillis();

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        // определяем время последнего запуска
        long tLst = preferences.getLong(context.getString(R.string.pref_update_time_key), 0);

        // срабатываем по истечении заданного интервала
        if (tNow > (tLst + TIME_INTERVAL))
            res = true;

        // The comparison is strict: a stamp of 1,000,000 gives false at 87,400,000 ms and true
        // from 87,400,001 ms.
        return res;
    }

    public static void updateTime(Context context) {

        // получаем текущее время
        long tNow = Calendar.getInstance().getTimeInMillis();

        // сохраняем время последнего запуска
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putLong(context.getString(R.string.pref_update_time_key), tNow);
        // commit writes synchronously before returning, so a later isTime sees the new stamp.
        editor.commit();
    }


    /**
     * Fields that were never set print as "null".
     */
    public String getReadable() {
        return "number range id:" + mId + " start:" + mStart + " end:" + mEnd + " region:" + mRegion;
    }


}
