/*
 * Screen that shows the stored error records as text, one record per line, skipping empty ones.
 */
package ru.tellevan.android.mttphone;

import android.os.Bundle;
import android.widget.TextView;

import ru.tellevan.android.mttphone.json.JSONErrorData;

public class ErrorsDisplayActivity extends MTTThemeActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.errors);
		
		TextView errors = (TextView) findViewById(R.id.errors_text);
		
		errors.setText(getErrorText());
		
	}

	private String getErrorText() {
		JSONErrorData[] errorDatas = 
			PhonePreferenceManager.getErrorDatas(this);
		String result = "";
		
		// Empty records add nothing, so with no non-empty records the view shows empty text.
		for (JSONErrorData x : errorDatas)
			if (!x.isEmpty())
				result += x.getHumanReadable() + "\n";
		
		return result;
	}
}
