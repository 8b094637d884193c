/*
 * Shows and edits the Voice2Email status on the server: an on/off flag, an e-mail address and a
 * delay in seconds. The base network setting fetches a V2MStatus, setDataToView writes it into the
 * toggle, the e-mail field and the seconds input, and getData reads them back into save data.
 * Clicking the toggle or the picture flips the switch and saves at once. The e-mail field saves on
 * editor action and on focus change, and performAction saves when the views differ from the last
 * fetched or sent values.
 */
package ru.tellevan.android.mttphone;

import android.app.Activity;
import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import ru.tellevan.android.mttphone.json.voice2email.V2MStatus;
import ru.tellevan.android.mttphone.json.voice2email.Voice2Email;

public class NDSettingNetworkV2MStatus
		extends NDSettingNetwork<V2MStatus, NDJSONRequestData, NDV2MSaveRequestData>
		implements NDSetting<Boolean>, NDSettingAction {
	
	/**
	 * Floor for the delay that getData sends; smaller or blank input is raised to it.
	 */
	private int MINIMUM_DELAY = 5;
	
	/**
	 * Set by setupViews on each mode change and read by performAction, whose only parameter is a
	 * Context.
	 */
	private ViewGroup root;
	
	public NDSettingNetworkV2MStatus(ViewGroup root, Activity context) {
		super(
			root,
			context,
			new Operation<V2MStatus, NDJSONRequestData>() {
    			@Override
    			public V2MStatus calculate(NDJSONRequestData data) {
    				String username = data.getUsername();
    				String password = data.getPassword();
    				Context context = data.getContext();
    				
    				return Voice2Email.getStatus(username, password, context);
    			}
        	},
        	new Operation<Boolean, NDV2MSaveRequestData>() {
    			@Override
    			public Boolean calculate(NDV2MSaveRequestData data) {
    				
    				// Reports true once setStatus returns, so the base save callback shows no
    				// error toast for this setting.
    				Voice2Email.setStatus(
						data.getUsername(), data.getPassword(), 
						data.getStatus(),
						data.getEmail(), 
						data.getDelay(),
						data.getContext()
					);
    				
    				return true;
    			}
        	},
        	new NDJSONRequestData(
        		AccountData.getCurrentAccountData(context),
        		context
        	)
       	);
		
		((EditText) root.findViewById(R.id.voice2email_email)).setVisibility(View.GONE);
	}
	
	@Override public NDV2MSaveRequestData getData(ViewGroup root) {
		TextView toggle = (TextView) root.findViewById(R.id.voice2email_toggle); 
		EditText email = (EditText) root.findViewById(R.id.voice2email_email);
		
		String delayString = ((EditText) root.findViewById(R.id.seconds_input)).getEditableText().toString();
		// Non-digits are removed before parsing, so "12 s" gives 12 and "-3" gives 3, while blank
		// gives 0; both 3 and 0 are then raised to 5.
		delayString = delayString.replaceAll("[^\\d]", "");
		int delayInt;
		if (delayString.trim().length() == 0) {
			delayInt = 0;
		} else {
			delayInt = Integer.parseInt(delayString);
		}
		if (delayInt < MINIMUM_DELAY) {
			delayInt = MINIMUM_DELAY;
		}
		
		return new NDV2MSaveRequestData(
			AccountData.getCurrentAccountData(getContext()),
			toggle.isSelected(),
			email.getText().toString(),
			delayInt,
			getContext()
		);
	}
	
	private void setVisibleEnabled(View view, boolean visible, boolean enabled) {
		view.setVisibility(visible ? View.VISIBLE : View.GONE);
		view.setEnabled(enabled);
	}
	
	@Override
	public void setDataToView(ViewGroup root, V2MStatus result) {
		// The fields are filled before setOn, so the e-mail and delay already hold the fetched
		// values when they are made visible.
		boolean on = result.isStatus();
		EditText email = (EditText) root.findViewById(R.id.voice2email_email);
		email.setText(result.getEMail());
		EditText delay = (EditText) root.findViewById(R.id.seconds_input);
		delay.setText(Integer.toString(result.getTimeout()));
		
		setOn(root, on);
	}

	@Override
	public void setInterfaceOfflineMode(ViewGroup root) {
		setupViews(root, false, false, true);
	}

	@Override
	public void setInterfaceOnlineMode(ViewGroup root) {
		setupViews(root, true, false, false);
	}

	@Override
	public void setInterfaceRequestMode(ViewGroup root) {
		setupViews(root, false, true, false);
	}
	
	/**
	 * Offline mode disables the controls and clears the e-mail. Request mode swaps the picture for
	 * the progress bar and keeps the controls disabled, and online mode enables them. The e-mail
	 * field stays visible only while the toggle is selected.
	 */
	private void setupViews(
		ViewGroup root, 
		boolean enabled, 
		boolean progressBarVisible, 
		boolean cleanEmail
	) {
		// Установить состояние для всех элементов
		TextView toggle = (TextView) root.findViewById(R.id.voice2email_toggle);
		ImageView toggleSign = (ImageView) root.findViewById(R.id.pic);
		EditText email = (EditText) root.findViewById(R.id.voice2email_email);
		ProgressBar progressBar = (ProgressBar) root.findViewById(R.id.progressBar);
		
		if (cleanEmail) {
			email.setText("");
		}
		
		setVisibleEnabled(toggle, true, enabled);
		setVisibleEnabled(toggleSign, !progressBarVisible, enabled);
		setVisibleEnabled(email, toggle.isSelected(), enabled);
		progressBar.setVisibility(progressBarVisible ? View.VISIBLE : View.GONE);
		
		this.root = root;
	}

	public boolean isOn(ViewGroup root) {
		TextView toggle = (TextView) root.findViewById(R.id.voice2email_toggle);
		return toggle.isSelected();
	}
	
	/**
	 * The toggle's selected state is the switch, and the e-mail field and delay group appear only
	 * while it is on.
	 */
	public void setOn(ViewGroup root, boolean on) {
		TextView toggle = (TextView) root.findViewById(R.id.voice2email_toggle);
		ImageView toggleSign = (ImageView) root.findViewById(R.id.pic);
		EditText email =  (EditText) root.findViewById(R.id.voice2email_email);
		ViewGroup delayGroup = (ViewGroup) root.findViewById(R.id.delay_group);

		toggle.setSelected(on);
		toggleSign.setSelected(on);
		email.setVisibility(on ? View.VISIBLE : View.GONE);
		delayGroup.setVisibility(on ? View.VISIBLE : View.GONE);
	}

	@Override
	public void setupSettingsSavers(ViewGroup root, Activity context) {
		TextView toggle = (TextView) root.findViewById(R.id.voice2email_toggle);
		ImageView toggleSign = (ImageView) root.findViewById(R.id.pic);
		EditText email = (EditText) root.findViewById(R.id.voice2email_email);
		
		// Flips the switch and saves at once, so a click needs no further confirmation.
		View.OnClickListener toggleListener = new View.OnClickListener() {
			public void onClick(View v) {
				ViewGroup root = getRootView();
				setOn(root, !isOn(root));
				saveSetting();
			}
		};
		toggle.setOnClickListener(toggleListener);
		toggleSign.setOnClickListener(toggleListener);
		
		email.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                saveSetting();
                return false;
            }
		});
		
		email.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            // Saves on focus gain and on focus loss alike.
            public void onFocusChange(View v, boolean hasFocus) {
            	saveSetting();
            }
		});
	}

	@Override
	public void performAction(Context context) {
		Either<V2MStatus, NDV2MSaveRequestData> lastData = getLastSynchronizedData();
		NDV2MSaveRequestData currentData = getData(root);

  	  	// Compares status, e-mail and delay with whichever side was recorded last, the fetched
  	  	// V2MStatus or the sent save data, and saves on any difference. Only the current side
  	  	// passes through the delay floor: a fetched timeout of 3 is shown as "3", which getData
  	  	// turns into 5, so that difference triggers a save.
  	  	if (lastData != null) {
  	  		boolean lastStatus;
  	  		if (lastData.isA()) {
  	  			lastStatus = lastData.getA().isStatus();
  	  		} else {
  	  			lastStatus = lastData.getB().getStatus();
  	  		}
  	  		String lastEmail;
  	  		if (lastData.isA()) {
	  			lastEmail = lastData.getA().getEMail();
	  		} else {
	  			lastEmail = lastData.getB().getEmail();
	  		}
  	  		int lastTimeout;
  	  		if (lastData.isA()) {
  	  			lastTimeout = lastData.getA().getTimeout();
  	  		} else {
  	  			lastTimeout = lastData.getB().getDelay();
  	  		}
  	  		
  	  		boolean currentStatus = currentData.getStatus();
  	  		String currentEmail = currentData.getEmail();
  	  		int currentTimeout = currentData.getDelay();
  	  		
  	  		if (lastStatus != currentStatus || !lastEmail.equals(currentEmail) || lastTimeout != currentTimeout) {
  	  			saveSetting();
  	  		}
        }
	}

	@Override
	public View getView() {
		return null;
	}

	/**
	 * NDSetting stubs: this setting keeps no local value and writes nothing to preferences.
	 */
	@Override public Boolean getValue() { return false; }
	@Override public void saveDataToPreferences(Context context) {}
	@Override public void setToDefault() {}
	@Override public void setValue(Boolean value) {}
}
