/*
 * A row for schedule-based forwarding: a phone number, a day-of-week range and an hour range.
 * setData parses "phone,dayFrom,dayTo,hourFrom,hourTo", where days are indices into the
 * R.array.days names. getData rebuilds that string by looking the shown day names back up. The day
 * and hour setters call each other so that the from-day is never after the to-day and the
 * from-hour stays before the to-hour.
 */
package ru.tellevan.android.mttphone.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ru.tellevan.android.mttphone.R;

public class NDCallForwardingView extends RelativeLayout {

	private final static int PHONE = 0;
	private final static int DAY_FROM = 1;
	private final static int DAY_TO = 2;
	private final static int TIME_FROM = 3;
	private final static int TIME_TO = 4;

	private EditText phone;
	private TextView dayFrom, dayTo, hourFrom, hourTo;

	/**
	 * Empty phone, days 0 to 4, hours 9 to 18. Its 9-character length is the minimum accepted by
	 * setData.
	 */
	public static final String defaultData = ",0,4,9,18";

	/**
	 * The order of this resource array defines the day indices stored in the data string.
	 */
	private String[] daysOfTheWeek;

	public NDCallForwardingView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.call_forwarding, this);
		phone = (EditText) findViewById(R.id.forwarding_phone);
		dayFrom = (TextView) findViewById(R.id.from_day);
		dayTo = (TextView) findViewById(R.id.to_day);
		hourFrom = (TextView) findViewById(R.id.from_time);
		hourTo = (TextView) findViewById(R.id.to_time);
		daysOfTheWeek = context.getResources().getStringArray(R.array.days);
	}

	private void setVisible(boolean visible) {
		setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	public void setData(String data) {
		// validate data and replace it with default if incorrect
		data = data != null
				&& data.length() >= (defaultData.length()) ? data : defaultData;

		// Input of 9 or more characters is used as it is. For example, "555,0,4,9,18" splits into
		// five pieces.
		String[] dataPieces = data.split(",");

		phone.setText(dataPieces[PHONE]);
		phone.setSelection(phone.getEditableText().length());

		int dayFrom = Integer.parseInt(dataPieces[DAY_FROM]);
		int dayTo = Integer.parseInt(dataPieces[DAY_TO]);

		int hourFrom = Integer.parseInt(dataPieces[TIME_FROM]);
		int hourTo = Integer.parseInt(dataPieces[TIME_TO]);

		// These ints mirror the shown values so the setters below can compare against the current
		// range.
		dayFromInt = dayFrom;
		dayToInt = dayTo;
		hourFromInt = hourFrom;
		hourToInt = hourTo;

		this.dayFrom.setText(daysOfTheWeek[dayFrom]);
		this.dayTo.setText(daysOfTheWeek[dayTo]);

		// Hours are shown as the raw piece text, while the int mirrors hold the parsed value.
		this.hourFrom.setText(dataPieces[TIME_FROM]);
		this.hourTo.setText(dataPieces[TIME_TO]);

		if (dataPieces[PHONE].length() > 0) {
			setVisible(true);
		}
	}

	public EditText getPhoneEditText() {
		return phone;
	}

	public String getData() {
		String result = "";
		String phoneStr = phone.getEditableText().toString();
		if (phoneStr.length() > 0) {
			result += phoneStr + ",";
			// The shown day name is converted back to its index in daysOfTheWeek.
			result += getDayIndex((String) dayFrom.getText(), daysOfTheWeek)
					+ ",";
			result += getDayIndex((String) dayTo.getText(), daysOfTheWeek)
					+ ",";
			result += hourFrom.getText() + ",";
			result += hourTo.getText();
		}
		return result;
	}

	/**
	 * Linear search by exact string match. Returns -1 when no name matches.
	 */
	private int getDayIndex(String day, String[] daysOfWeek) {
		int result = -1;
		int N = daysOfWeek.length;
		for (int i = 0; i < N; ++i) {
			if (day.equals(daysOfWeek[i])) {
				result = i;
				break;
			}
		}
		return result;
	}

	/**
	 * These all start at 0 until setData or a setter assigns them.
	 */
	private int dayFromInt, dayToInt;
	private int hourFromInt, hourToInt;

	/**
	 * If the new from-day is after the to-day, the to-day is raised to match. For example, from 5
	 * with to 3 makes both 5. setToDay then finds to >= from and does not call back.
	 */
	public void setFromDay(int item) {
		dayFromInt = item;
		if (dayFromInt > dayToInt) {
			setToDay(dayFromInt);
		}
		dayFrom.setText(daysOfTheWeek[dayFromInt]);
	}

	public void setToDay(int item) {
		dayToInt = item;
		if (dayToInt < dayFromInt) {
			setFromDay(dayToInt);
		}
		dayTo.setText(daysOfTheWeek[dayToInt]);
	}

	/**
	 * When from >= to, the to-hour is pushed to from+1. For example, from 23 with to 10 clamps
	 * from to 22 and sets to to 23, and 22 < 23 stops the recursion.
	 */
	public void setFromHour(int item) {
		hourFromInt = item;
		if (hourFromInt >= hourToInt) {
			if (hourFromInt < 23) {
				setToHour(hourFromInt + 1);
			} else {
				hourFromInt = 22;
				setToHour(23);
			}
		}
		hourFrom.setText(Integer.toString(hourFromInt));
	}

	/**
	 * When to <= from, the from-hour is pulled to to-1. For to 0 with from 5: setFromHour(0) sees
	 * 0 >= 0 and calls setToHour(1), then this call also sets hourToInt to 1, giving from 0 and to
	 * 1.
	 */
	public void setToHour(int item) {
		hourToInt = item;
		if (hourFromInt >= hourToInt) {
			if (hourToInt > 0) {
				setFromHour(hourToInt - 1);
			} else {
				setFromHour(0);
				hourToInt = 1;
			}
		}
		hourTo.setText(Integer.toString(hourToInt));
	}
}
