/*
 * A row in a chain of call-forwarding entries, each holding a phone number and a delay in seconds.
 * Rows are linked one way through setNextView. Typing a number in a row shows the next row and
 * this row's remove button, and emptying the number hides them again. Removing a row shifts the
 * values of the rows below it up by one, recursing down the chain. The string form is
 * "phone,delay", and a row with an empty phone gives an empty string.
 */
package ru.tellevan.android.mttphone.ui;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ru.tellevan.android.mttphone.R;
import ru.tellevan.android.mttphone.json.followme.FollowMeItem;

public class NDCallForwardingTimeoutView extends RelativeLayout {

	private final static int PHONE = 0;
	private final static int DELAY = 1;

	private EditText phone, delay;
	private NDCallForwardingTimeoutView next;
	private ImageButton remove;
	/**
	 * Fallback for setData: an empty phone and the default delay. Its length (2) is also the
	 * minimum accepted input length.
	 */
	public static final String defaultData = ",5";
	public static final String DEFAULT_DELAY = "5";

	public NDCallForwardingTimeoutView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.call_forwarding_timeout,
				this);
		phone = (EditText) findViewById(R.id.forwarding_phone);
		delay = (EditText) findViewById(R.id.seconds_input);
		remove = (ImageButton) findViewById(R.id.remove);

		remove.setVisibility(View.GONE);
		delay.setText(DEFAULT_DELAY);

		phone.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// The next row is cleared only when it is being revealed from GONE, so a row shown
				// again starts blank. Hiding it keeps its text.
				boolean nonEmpty = (s.toString().length() > 0);
				if (next != null) {
					if (nonEmpty && next.getVisibility() == View.GONE) {
						next.clear();
					}
					next.setVisible(nonEmpty);
					if (nonEmpty) {
						if (remove.getVisibility() != View.VISIBLE) {
							remove.setVisibility(View.VISIBLE);
						}
					} else {
						if (remove.getVisibility() != View.GONE) {
							remove.setVisibility(View.GONE);
						}
					}
				}
			}
		});

		remove.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				remove();
			}
		});
	}

	/**
	 * If the next row is visible, this row takes its phone and delay and then calls remove on it,
	 * so the values move up. For rows A, B, C with D hidden, removing A gives A=B, B=C, and C's
	 * phone emptied. Otherwise only the phone is cleared, and the watcher then hides the next row
	 * and the remove button.
	 */
	public void remove() {
		if (next != null && next.getVisibility() == View.VISIBLE) {
			String nextPhone = next.getPhone();
			int delay = next.getDelay();
			setPhone(nextPhone);
			setDelay(delay);
			next.remove();
		} else {
			phone.setText("");
		}
	}

	public void clear() {
		phone.setText("");
		delay.setText(DEFAULT_DELAY);
	}

	public void setNextView(NDCallForwardingTimeoutView next) {
		this.next = next;
	}

	/**
	 * Empty text gives 0. Any other text goes to Integer.parseInt as it is.
	 */
	public int getDelay() {
		String delayString = delay.getText().toString();
		return delayString.length() == 0 ? 0 : Integer.parseInt(delayString);
	}

	public void setDelay(int delay) {
		String delayString = Integer.toString(delay);
		this.delay.setText(delayString);
		// Keeps the caret after the new digits.
		this.delay.setSelection(delayString.length());
	}

	public void setPhone(String number) {
		phone.setText(number);
	}

	public String getPhone() {
		return phone.getText().toString();
	}

	/**
	 * Unlike setData(String), this leaves visibility and caret alone. The phone watcher still
	 * fires on setText.
	 */
	public void setData(FollowMeItem data) {
		phone.setText(data.getNumber());
		delay.setText(Integer.toString(data.getTimeout()));
	}

	public void setOnEditorActionListener(TextView.OnEditorActionListener listener) {
		phone.setOnEditorActionListener(listener);
		delay.setOnEditorActionListener(listener);
	}

	@Override
	public void setOnFocusChangeListener(OnFocusChangeListener listener) {
		phone.setOnFocusChangeListener(listener);
		delay.setOnFocusChangeListener(listener);
	}

	private void setVisible(boolean visible) {
		setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	/**
	 * Only null input or input shorter than 2 characters is replaced. For example, null becomes
	 * ",5", which splits into ["", "5"]: an empty phone with delay 5. split keeps the leading
	 * empty piece.
	 */
	public void setData(String data) {
		// validate data and replace it with default if incorrect
		data = data != null
				&& data.length() >= (defaultData.length()) ? data : defaultData;

		String[] dataPieces = data.split(",");

		phone.setText(dataPieces[PHONE]);
		phone.setSelection(phone.getEditableText().length());

		delay.setText(dataPieces[DELAY]);
		delay.setSelection(dataPieces[DELAY].length());

		// Only ever shows the row. An empty phone leaves the current visibility unchanged.
		if (dataPieces[PHONE].length() > 0) {
			setVisible(true);
		}
	}

	public EditText getPhoneEditText() {
		return phone;
	}

	/**
	 * For example, phone "123" with an empty delay gives "123,5". An empty phone gives "" whatever
	 * the delay holds.
	 */
	public String getData() {
		String result = "";
		String phoneStr = phone.getEditableText().toString();
		if (phoneStr.length() > 0) {
			result += phoneStr + ",";
			String delayStr = delay.getEditableText().toString();
			if (delayStr.length() == 0) {
				delayStr = DEFAULT_DELAY;
			}
			result += delayStr;
		}
		return result;
	}
}
