/*
 * Turns call-log entries into pairs of display strings, a localized start date and a duration.
 * getCallInfosFromCallLogs reads the month names, weekday names and the min/sec labels once and
 * passes them to each item's constructor. The constructor formats both strings at once and keeps
 * only the strings.
 */
package ru.tellevan.android.mttphone;

import android.content.Context;
import android.util.FloatMath;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import ru.tellevan.android.mttphone.core.MTTPhoneCallLog;

public class NDCallInfoItem {
	final String date;
	final String duration;

	public NDCallInfoItem(MTTPhoneCallLog log, String[] days, String[] months, String min, String sec) {
		// The log's start date is in seconds and is scaled to milliseconds for Calendar.
		date = getDateLocalized(log.getStartDate() * 1000L, days, months);
		duration = durationToLocalizedString(log.getDuration(), min, sec);
	}
	
	public String getDate() {
		return date;
	}

	public String getDuration() {
		return duration;
	}
	
	public static String getDateLocalized(Long date, String[] days, String[] months) {
		Calendar calendar = Calendar.getInstance();

		calendar.setTimeInMillis(date);
		
		int minutes = calendar.get(Calendar.MINUTE);
		int hours = calendar.get(Calendar.HOUR_OF_DAY);
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		int week_day = calendar.get(Calendar.DAY_OF_WEEK);
		
		// Calendar numbers days SUNDAY=1 to SATURDAY=7, and this remaps them to Monday=0 through
		// Sunday=6 to index days; Wednesday (4) becomes 2.
		if (week_day == Calendar.SUNDAY) week_day = 6;
		else week_day = week_day - 2;
		
		int month = calendar.get(Calendar.MONTH);
		int year = calendar.get(Calendar.YEAR);
		
		// The month from Calendar is 0-based and indexes months directly; 9:05 on Wednesday the
		// 14th gives "09:05, " + days[2] + ", 14, " + month name + ", " + year.
		return addZeroes(hours, 2) + ":" + addZeroes(minutes, 2) + ", " + days[week_day] + ", " + day + ", " + months[month] + ", " + year;
	}
	
	/**
	 * Left-pads with zeroes up to length: (5, 2) gives "05", while (123, 2) stays "123".
	 */
	public static String addZeroes(int time, int length) {
		String result = "";
		String timeString= Integer.toString(time);
		int zeroesLength = length - timeString.length(); 
		if (zeroesLength > 0)
			for (int i = 0; i < zeroesLength; i++)
				result += "0";
		result += timeString;
		return result;
	}
	
	public static String durationToLocalizedString(int duration, String min, String sec){
		// The duration is taken as milliseconds; 125400 gives 125 s, which is 2 min and 5 s, so
		// the text is "2 min 5 sec"; 120000 gives just "2 min", and anything under 1000 gives "".
		int timeSecs = (int) FloatMath.floor(duration/1000.0F);
		int length_in_mins = (int) FloatMath.floor(timeSecs / 60);
        int length_in_secs = timeSecs - length_in_mins*60;
        String result = "";
        if (length_in_mins > 0) result = result + length_in_mins + " " + min;
        if (length_in_secs > 0) result = result + ((length_in_mins > 0) ? " " : "") + length_in_secs + " " + sec;
        return result;
	}
	
	public static List<NDCallInfoItem> getCallInfosFromCallLogs(List<MTTPhoneCallLog> logs, Context context) {
		List<NDCallInfoItem> result = new ArrayList<NDCallInfoItem>();

		String[] months = context.getResources().getStringArray(R.array.months);
		String[] days = context.getResources().getStringArray(R.array.days_full);
		String min = context.getString(R.string.min_);
		String sec = context.getString(R.string.sec_);
		
		int l = logs.size();
		for (int i = 0; i < l; i++){
			result.add(new NDCallInfoItem(logs.get(i), days, months, min, sec));
		}
		
		return result;
	}
	
}
