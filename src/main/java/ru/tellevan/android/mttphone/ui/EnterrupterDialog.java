/*
 * Builds the dialog shown when an outgoing call is intercepted and routes the user's choice. setup
 * reads the stored outgoing number, shows it with the country name found from its code, and then
 * schedules a tariff lookup on a Timer one second later. The timer task starts one of two request
 * tasks, chosen by whether the current username passes MTTContactItem.isYouMagicNumber. The result
 * callback moves to the UI thread and appends the price and currency to the message text. Every
 * button first dismisses the dialog, then starts the dialer or Beam call intent and updates
 * preferences. The constructor casts its Context to Activity, so it must be given an Activity.
 */
package ru.tellevan.android.mttphone.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.Spannable;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import ru.tellevan.android.mttphone.Either;
import ru.tellevan.android.mttphone.MTTContactItem;
import ru.tellevan.android.mttphone.PhonePreferenceManager;
import ru.tellevan.android.mttphone.R;
import ru.tellevan.android.mttphone.SimpleAsyncTaskCallback;
import ru.tellevan.android.mttphone.TelephoneNumber;
import ru.tellevan.android.mttphone.call.receiver.CallInterrupterManager;
import ru.tellevan.android.mttphone.json.JSONParserError;
import ru.tellevan.android.mttphone.json.JSONTariffResponse;
import ru.tellevan.android.mttphone.json.tariff.OtherTariffRequestData;
import ru.tellevan.android.mttphone.json.tariff.OtherTariffRequestTask;
import ru.tellevan.android.mttphone.json.tariff.TariffRequestData;
import ru.tellevan.android.mttphone.json.tariff.TariffRequestTask;

/**
 * Specific Dialog implementation for call interrupter. Same as MTTDialog but 
 * with extra field and custom styling.
 */
public class EnterrupterDialog extends Dialog implements android.view.View.OnClickListener
{
    public static final int LEFT_BUTTON_ID = 0;
    public static final int RIGHT_BUTTON_ID = 1;
    public static final int CENTER_BUTTON_ID = 2;
    
    /**
     * Numbers shorter than this many characters get no tariff request. With 11, an 11-character
     * number is looked up and a 10-character one is not.
     */
    private final int inputMinimumLengthForTariffRequest = 11;
    private String tarifPrefix;
    /**
     * setup replaces this with the stored currencies before scheduling, and the timer task passes
     * it to whichever request data it builds.
     */
    private Map<String, String> currencies = new HashMap<String, String>();
    
    private Activity activity;
    
    /**
     * Base text of the dialog; setTariff appends the price and currency to it rather than
     * replacing it.
     */
    String message;
    String country;
    String part2;
    String part1;
    
    TextView dialogText;
    private String prefNumber;
    private ForegroundColorSpan greenColorSpan;
    private String tariffValue;
    /**
     * One Timer serves the dialog for its whole life. The task field keeps the pending task so a
     * new schedule can cancel it first.
     */
    private Timer tarifRequestTimer;
    private TimerTask tarifRequestTimerTask;
    /**
     * Receives both tariff results; the answer may arrive off the UI thread, so it posts to the
     * activity.
     */
    private SimpleAsyncTaskCallback<Either<JSONTariffResponse, List<JSONParserError>>> tariffResponseCallback;
    private SimpleAsyncTaskCallback<Either<JSONTariffResponse, List<JSONParserError>>> otherTariffResponseCallback;
    
    public EnterrupterDialog(Context context)
    {
        super(context);
        // Throws ClassCastException if the context is not an Activity. The activity is needed for
        // strings, preferences, runOnUiThread and starting intents.
        activity = (Activity)context;
        
        // The prefix depends on the account type and is handed to setTariff by the result
        // callback.
        tarifPrefix = (currentAccountIsYouMagic()) ? activity.getString(R.string.tariff_prefix) : activity.getString(R.string.if_ifs_and_ans_were_pots_and_pans);
                
        setup(context);
    }

    private void setup(Context context)
    {
        FrameLayout dialogView = (FrameLayout) getLayoutInflater().inflate(R.layout.dialog, null);
                
        // This stored number drives the displayed text, the tariff request and every intent
        // started in onClick.
        prefNumber = PhonePreferenceManager.getOutgoingCallNumber(activity);
                
        TextView titleText = (TextView) dialogView.findViewById(R.id.dialog_title);
        dialogText = (TextView) dialogView.findViewById(R.id.dialog_text);
        String part1 = activity.getString(R.string.dialog_interception_standard_call_text_1);
        String part2 = activity.getString(R.string.dialog_interception_standard_call_text_2);

        MTTCountryCode CountryCode = new MTTCountryCode(activity.getResources());
        // The number is split into a pair, and the first part of that pair is used as the code for
        // the country lookup.
        final String code = TelephoneNumber.getCountryCodeAndNumber(prefNumber).getA();
        // Picks the country whose phone code is the longest prefix of that code, with "" as the
        // fallback name.
        country = CountryCode.getCountryNameForCode(code, "");

        titleText.setText(R.string.dialog_interception_standard_call_title);
        // Order is part1, part2, number, blank line, country, then a trailing newline, so a later
        // appended price starts on its own line.
        message = new StringBuffer().append(part1).append("\n").append(part2).append("\n").append(prefNumber).append("\n\n").append(country).append("\n").toString();
                
        dialogText.setText(message);

        LinearLayout threeButtons = (LinearLayout) dialogView.findViewById(R.id.three_buttons);
        LinearLayout twoButtons = (LinearLayout) dialogView.findViewById(R.id.two_buttons);
        final Button singleButton = (Button) dialogView.findViewById(R.id.single_button);
        // Only the three-button row is shown; its buttons are wired to this dialog's onClick.
        singleButton.setVisibility(View.GONE);
        twoButtons.setVisibility(View.GONE);
        threeButtons.setVisibility(View.VISIBLE);

        final Button leftButton = (Button) dialogView.findViewById(R.id.button_left2);
        final Button rightButton = (Button) dialogView.findViewById(R.id.button_right2);
        final Button centerButton = (Button) dialogView.findViewById(R.id.button_center);
        leftButton.setOnClickListener(this);
        leftButton.setText(R.string.dialog_interception_standard_call_button_cancel);
        centerButton.setOnClickListener(this);
        centerButton.setText(R.string.dialog_interception_standard_call_button_never);
        rightButton.setOnClickListener(this);
        rightButton.setText(R.string.dialog_interception_standard_call_button_call);

        // The window feature has to be requested before setContentView adds content, or Android
        // rejects it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A transparent window background leaves only the inflated layout's own drawing visible.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setContentView(dialogView);
        
        // Used by setTariffValue to colour the text green when the tariff is "0".
        greenColorSpan = new ForegroundColorSpan(activity.getResources().getColor(R.color.green));
        
        // Timer tasks run on the Timer's own thread, which is why results are posted back with
        // runOnUiThread.
        tarifRequestTimer = new Timer();
        
        tariffResponseCallback = 
                new SimpleAsyncTaskCallback<Either<JSONTariffResponse, List<JSONParserError>>>()
                {
                    @Override
                    public void onTaskResult(final Either<JSONTariffResponse, List<JSONParserError>> result)
                    {
                        // Views may only be changed on the UI thread, so setTariff is posted
                        // there.
                        activity.runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                EnterrupterDialog.this.setTariff(result, tarifPrefix);
                            }
                        });
                    }
                };
        // Both tariff requests answer in the same form, so one callback shows either.
        otherTariffResponseCallback = tariffResponseCallback;
        // Loaded before the task is scheduled, so the request built one second later sees these
        // values.
        currencies = PhonePreferenceManager.getCurrencies(activity);
        
        // The username decides which request type the timer task starts.
        setupAndRunTarifRequestTimerTask(prefNumber, PhonePreferenceManager.getCurrentUsername(activity), 1000L);
    }
    
    @Override
    public void onClick(View v)
    {
        // Dismissing first closes the dialog for every button, including an unknown id.
        dismiss();
        switch (v.getId())
        {
            case R.id.button_left2:
                // Hands the call to the dialer with the stored number, then finishes the hosting
                // activity.
                activity.startActivity(CallInterrupterManager.getIntentActionCallToDialer(activity, prefNumber));
                activity.finish();
                // Finish the dialog.
                dismiss();
    
                break;
            case R.id.button_center:
    
                // Turns the interrupter off in settings, so later outgoing calls are not
                // intercepted.
                PhonePreferenceManager.setOutgoingCallInterrupterAllowFromSettings(activity.getApplicationContext(),false);
                activity.startActivity(CallInterrupterManager.getIntentActionCallToDialer(activity, prefNumber));
                // Hide the dialog
                PhonePreferenceManager.setOutgoingCallDialog(activity.getApplicationContext(), false);
                // Stores "-1" in place of the number after the dialog flag is turned off.
                PhonePreferenceManager.setOutgoingCallNumber(activity.getApplicationContext(), "-1");
                activity.finish();
                // Finish the dialog.
                dismiss();
    
                break;
            case R.id.button_right2:
                
                // Records that the dialog led to a call start before the Beam intent is launched.
                PhonePreferenceManager.putString(R.string.dialog_shown, "Dialog_intent_start_call", activity);
                
                // On first launch no Beam intent is started, so the dialog only closes.
                if (!PhonePreferenceManager.isFirstLaunch(getContext())){
                    activity.startActivity(CallInterrupterManager.getIntentActionCallToBeam(activity, prefNumber));
                }
                // Finish the dialog.
                dismiss();
    
                break;

            default:
                break;
        }
    }
    
    protected void setupAndRunTarifRequestTimerTask(String inputNumber, String name, Long delay)
    {
        // Short input cancels nothing that is already scheduled; it only clears a tariff that was
        // shown.
        if( inputNumber.length() >= inputMinimumLengthForTariffRequest )
        {
            // Cancelling the pending task means only the latest number is requested when calls
            // come in quick succession.
            if( tarifRequestTimerTask != null )
                tarifRequestTimerTask.cancel();
            // A fresh task is built every time, because Timer.schedule throws
            // IllegalStateException for a task that was already scheduled.
            tarifRequestTimerTask = tarifRequestTimerTask(inputNumber, name);
            tarifRequestTimer.schedule(tarifRequestTimerTask, delay);
        }
        else
        {
            // Clears only when a tariff is currently set, which avoids a needless UI post.
            if( tariffValue != null )
                setTariffValue(null, null);
        }
    }
    
    private TimerTask tarifRequestTimerTask(final String inputNumber, final String name)
    {
        TimerTask timerTask = new TimerTask()
        {
            @Override
            public void run()
            {
                // A null username takes the other tariff request path.
                if( name != null && MTTContactItem.isYouMagicNumber(name) )
                {
                    // The number is passed through TelephoneNumber.uniform before it is sent with
                    // the username and currencies.
                    TariffRequestData data = new TariffRequestData(name, TelephoneNumber.uniform(inputNumber), activity, currencies);
                    new TariffRequestTask(tariffResponseCallback, data).execute();
                }
                else
                {
                    OtherTariffRequestData data = new OtherTariffRequestData(TelephoneNumber.uniform(inputNumber), activity, currencies);
                    new OtherTariffRequestTask(otherTariffResponseCallback, data).execute();
                }
            }
        };
        return timerTask;
    }
    
    private void setTariff(Either<JSONTariffResponse, List<JSONParserError>> response, String readyToUseString)
    {
        // Only a successful response changes the text. An error list leaves the message as it was.
        if (response.isA())
        {
            // The price and currency are appended with no separator, after the message's trailing
            // newline.
            dialogText.setText(message + response.getA().getPrice() + response.getA().getCurrency());
        }
    }
    
    private void setTariffValue(final String basis, final String tarifValue)
    {
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // The field is written on the UI thread, so setupAndRunTarifRequestTimerTask reads
                // the value that is shown.
                tariffValue  = tarifValue;
                if( tarifValue != null )
                {
                    // Replaces the whole text with basis, a space and the value.
                    String sourceString = basis + " " + tarifValue;
                    dialogText.setText(sourceString);
                    
                    Spannable str = (Spannable)dialogText.getText();
                    int i = sourceString.length();
                    
                    // This is a string comparison, so "0" turns the whole text green but "0.0"
                    // removes the span.
                    if (tarifValue.equals("0")) 
                    {
                        str.setSpan(greenColorSpan, 0, i, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    else
                    {
                        str.removeSpan(greenColorSpan);    
                    }
                }
                else
                {
                    // A null value empties the text view instead of restoring the message.
                    dialogText.setText("");
                }
            }
        });
    }
    
    private Boolean currentAccountIsYouMagic()
    {
        return MTTContactItem.isYouMagicNumber(PhonePreferenceManager.getCurrentUsername(activity));
    }
   
}
