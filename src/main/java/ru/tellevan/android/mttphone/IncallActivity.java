/*
 * Runs the in-call screen for a phone call held by the MTTPhone core. onCreate builds the views
 * and buttons and registers with CallbackManager. It then uses the launching intent and the shared
 * static state to choose between an incoming-call prompt and an active-call view. While the call
 * is in normal operation, a TimerTask runs once a second on a background thread: it reads the
 * current call from MTTPhoneManager.getLc(), posts codec and duration text to the UI thread,
 * queues the DTMF digits once and applies a pending record request. The static state, guarded by
 * lockState, moves back to OFFLINE only when a finishing instance is destroyed.
 */
package ru.tellevan.android.mttphone;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

import ru.tellevan.android.mttcontact.activities.LeafContactActivity;
import ru.tellevan.android.mttphone.core.CallDirection;
import ru.tellevan.android.mttphone.core.MTTPhoneAddress;
import ru.tellevan.android.mttphone.core.MTTPhoneCall;
import ru.tellevan.android.mttphone.core.MTTPhoneChatRoom;
import ru.tellevan.android.mttphone.core.MTTPhoneCore;
import ru.tellevan.android.mttphone.core.MTTPhoneCoreException;
import ru.tellevan.android.mttphone.core.MTTPhoneFriend;
import ru.tellevan.android.mttphone.service.AudioState;
import ru.tellevan.android.mttphone.service.CallbackManager;
import ru.tellevan.android.mttphone.service.IServiceCallback;
import ru.tellevan.android.mttphone.system.WakeLockManager;
import ru.tellevan.android.mttphone.ui.Numpad;
import ru.tellevan.android.mttphone.ui.PictureButton;
import ru.tellevan.android.mttphone.ui.Userpic;

/**
 * Handles clicks for the numpad, mute and speaker buttons, receives service callbacks and listens
 * to the proximity sensor; onCallStateChanged is the callback that drives the activity's lifetime.
 */
public class IncallActivity extends Activity implements OnClickListener, IServiceCallback, 
                                                        SensorEventListener{
	
	/**
	 * Key used to register this activity in CallbackManager in onCreate and to unregister it in
	 * onDestroy.
	 */
	private static final String 	CALLBACK_KEY = "IncallActivity";
	
	
	
	/**
	 * Values of the static state field; other classes read them through getState.
	 */
	static final int OFFLINE_STATE 				= 0;
	static final int INCOMING_CALL_STATE 		= 1;
	static final int NORMAL_OPERATION_STATE 	= 2;

	 /**
	  * Arguments to setupNeedForDTMF; only INCOMING_CALL_DIRECTION changes needDTMF.
	  */
	 static final int OUTGOING_CALL_DIRECTION 	= 0;
	 static final int INCOMING_CALL_DIRECTION 	= 1;
	

	public static final String 	PICTURE_URI_KEY 					= "picture_uri_key";
	public static final String 	CONTACT_KEY 						= "contact_key";
	/**
	 * Its value is read in assignGlobalInterfaceElements, where the text after the first comma
	 * becomes the DTMF address.
	 */
	public static final String 	CONTACT_NUMBER_KEY 					= "contact_number_key";
	/**
	 * Read by isStartedbyIncomingCall; when true, and no call is already in normal operation, the
	 * incoming-call prompt is shown.
	 */
	public static final String  STARTED_BY_INCOMING_CALL_KEY 		= "started by incoming call";
	
	/**
	 * Milliseconds to wait before the first DTMF digit is sent, and the pause after each digit.
	 */
	private static final long 	WAIT_TIME 	= 3000; 
	private static final long 	WAIT_DELTA 	= 200; 
	/**
	 * Intent extra read only for outgoing calls; when extras exist but lack this key, it counts as
	 * true.
	 */
	public static final String NEED_DTMF 	= "started_with_dtmf";
	/**
	 * Static, so it outlives a recreation of the activity; writes and getState reads hold
	 * lockState.
	 */
	private static int 			state 		= OFFLINE_STATE;
	private static Object 		lockState 	= new Object();

	private TextView 			elapsedTime;
	private TextView 			encoderName;
	private View 				mMainFrame;
	private View 				numpadAndDTMFText;
	private PictureButton 		muteMicButton;
	private PictureButton 		speakerButton;
	private PictureButton 		hangButton;
	
	private Numpad 				numpad;
	private ImageButton 		numpadShow;
	/**
	 * Each instance has its own Timer, whose thread runs the cyclic task, so view updates from
	 * that task are posted through handler.
	 */
	private Timer 				timer 			= new Timer();
	private TimerTask 			incallCyclicTask;
	/**
	 * Created while the activity is constructed on the main thread, so posted runnables run on the
	 * UI thread.
	 */
	private Handler 			handler			= new Handler();
	private TextView 			mDTMFAddress;
	private PictureButton 		saveRecordButton;
	/**
	 * Becomes true only through the record button or a restore; setupSaveRecordButton resets it to
	 * false.
	 */
	private Boolean 			recording 		= false;
	/**
	 * Boxed and unboxed in the cyclic task and the record click, so setupSaveRecordButton must
	 * assign it before either can run.
	 */
	private Boolean 			callStarted;
	private WakeLockManager 	wakeLock;
	/**
	 * Whether the remote address's DTMF digits should be sent once the call is running; it is kept
	 * across configuration changes by onRetainNonConfigurationInstance.
	 */
	private boolean 			needDTMF 		= false;
	private Handler 			mHandler 		= new Handler();
	private SensorManager 		mSensorManager;
    private Sensor 				mProximity;
    /**
     * Static voice-call volume shared by all instances; -1 means it has not yet been read from
     * AudioManager, and each volume key press moves it by one.
     */
    static int soundLevel = -1;
    AudioManager mgr   = null  ;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The wake-lock manager starts out in the same state it is put in when a call ends.
		wakeLock = new WakeLockManager(getBaseContext());
		wakeLock.onCallEnd();
		// Window features must be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setTheme(MTTTabThemeActivity.getCurrentTheme(this));
		
		setContentView(R.layout.incall_view_light);
		
		
		// From here until onDestroy, call-state callbacks can reach this activity.
		CallbackManager.registerCallback(CALLBACK_KEY, this);
		// Must run before the next lines, because they use speakerButton and saveRecordButton,
		// which this call assigns.
		assignGlobalInterfaceElements();
        
		// Audio starts on the receiver, and the speaker icon level then mirrors
		// MTTPhoneManager.isSpeakerOn() (1 = on, 0 = off).
		MTTPhoneManager.getInstance().routeAudioToReceiver();
		speakerButton.getDrawable().setLevel(MTTPhoneManager.isSpeakerOn() ? 1 : 0);
		// Also resets recording and callStarted to false, which the cyclic task needs before its
		// first tick.
		setupFramedButtons();	
		
		
        
		// These flags let the call screen show over the lock screen and dismiss a non-secure
		// keyguard.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);	
		mMainFrame 		= (View) findViewById(R.id.incallView);
        mSensorManager = (SensorManager)getSystemService(SENSOR_SERVICE);
        mProximity = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);       
		// For example, after an answered call, a rotation recreates the activity with the same
		// intent; state is already NORMAL_OPERATION, so the normal call view is built instead of
		// the prompt.
		if (isStartedbyIncomingCall()
				&& (state != NORMAL_OPERATION_STATE)) {
			
			synchronized (lockState) {
				state = INCOMING_CALL_STATE;
			}
			incomingCallSetupRoutine();
		} else {
			synchronized (lockState) {
				state = NORMAL_OPERATION_STATE;
			}
			
			callSetupRoutine();
		}
		// Runs after the setup routines, so a value retained across a configuration change
		// overrides whatever they chose for needDTMF; on a fresh launch this is null.
		Object o = getLastNonConfigurationInstance();
		if (o != null) {
			needDTMF = (Boolean)o;
		}
		mgr=(AudioManager)getSystemService(AUDIO_SERVICE);
		// Only the first instance reads the current stream volume; later instances reapply the
		// remembered static value.
		if(soundLevel ==-1)
			soundLevel  = mgr.getStreamVolume(AudioManager.STREAM_VOICE_CALL) ;
        mgr.setStreamVolume(AudioManager.STREAM_VOICE_CALL,	soundLevel, 		AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
	}
	
	@Override
	public Object onRetainNonConfigurationInstance() {
		// Handed back to the next instance through getLastNonConfigurationInstance in onCreate.
		return needDTMF;
	}

	/**
	 * False when there are no extras or the key is missing; true only when the key is present and
	 * set to true.
	 */
	private Boolean isStartedbyIncomingCall() {
		Bundle extras 		= getIntent().getExtras();
		Boolean startedByIncomingCall = 
			(extras != null)
			&&	extras.getBoolean(STARTED_BY_INCOMING_CALL_KEY, false);
		
		return startedByIncomingCall;
	}
	
	
	public static int getState() {
		// Locking makes a value written under lockState on one thread visible to callers on
		// another.
		synchronized(lockState){
			return state;
		}
	}
	
	/**
	 * Fills in the caller's details if the core has a current call, shows the accept frame and
	 * clears needDTMF; the cyclic task is not started until acceptCall.
	 */
	private void incomingCallSetupRoutine() {
		Intent intent 		= getIntent();
		// A Java assert is checked only when assertions are enabled for the process.
		assert intent.getExtras()!=null: intent;
		MTTPhoneCore lc = MTTPhoneManager.getLc();
		MTTPhoneCall call = lc.getCurrentCall();
		if(call!=null){
			MTTPhoneAddress sipAddr = call.getRemoteAddress();
			setNamePhoneIconAndFlagForNumber(sipAddr.getUserName());
		}
		setInterfaceElementsVisibilityForCurrentState();
		setupNeedForDTMF(INCOMING_CALL_DIRECTION);
	}	
	
	
	/**
	 * An exception from accepting is only printed; the state still becomes NORMAL_OPERATION, and
	 * callSetupRoutine then finishes the activity if no call remains.
	 */
	private void acceptCall(){
		try {
			MTTPhoneManager.getInstance().acceptCallIfIncomingPending();
		} catch (MTTPhoneCoreException e) {
			e.printStackTrace();
		}
		synchronized (lockState) {
			state = NORMAL_OPERATION_STATE;
		}
		callSetupRoutine();
		setupAndRunIncallCyclicTask();
	}

	private boolean isCodecVisible() {
		// Preference defaults to false; it is also read each second from the timer thread.
		boolean result = PhonePreferenceManager.getBoolean(R.string.pref_displaycodec_key, false, this);
		return result;
	}
	
	/**
	 * INCOMING shows the accept frame and "incoming call"; NORMAL hides the frame, shows the codec
	 * line per preference and shows "calling" until the cyclic task writes a duration; OFFLINE
	 * changes nothing.
	 */
	private void setInterfaceElementsVisibilityForCurrentState() {
		switch (state) {
		case INCOMING_CALL_STATE:
			findViewById(R.id.encoderName).setVisibility(View.GONE);
			findViewById(R.id.acceptCall).setVisibility(View.VISIBLE);
			TextView tv = (TextView) findViewById(R.id.incallElapsedTime);
			tv.setText(R.string.incoming_call);
			break;
		case NORMAL_OPERATION_STATE:
			findViewById(R.id.encoderName).setVisibility(isCodecVisible()?View.VISIBLE:View.GONE);
			findViewById(R.id.acceptCall).setVisibility(View.GONE);
			TextView textView = (TextView) findViewById(R.id.incallElapsedTime);
			textView.setText(R.string.calling);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Finishes the activity when the core has no live call; otherwise it sets needDTMF from the
	 * call direction, fills in the caller's details and, for outgoing calls, lets the NEED_DTMF
	 * extra decide.
	 */
	private void callSetupRoutine() {
		
		setInterfaceElementsVisibilityForCurrentState();
		
		if (callIsStillValid()) {
			MTTPhoneCore lc = MTTPhoneManager.getLc();
			if(lc != null){
				MTTPhoneCall call = lc.getCurrentCall();
				if(call!=null){
					setupNeedForDTMF(call.getDirection() == CallDirection.Incoming 
										? INCOMING_CALL_DIRECTION
										: OUTGOING_CALL_DIRECTION);
					MTTPhoneAddress sipAddr = call.getRemoteAddress();
					setNamePhoneIconAndFlagForNumber(sipAddr.getUserName());			
			
					Bundle extras = getIntent().getExtras();
					// When extras exist, NEED_DTMF (default true when absent) decides the value
					// for outgoing calls; incoming calls keep the value set by the direction check.
					if (extras != null && call.getDirection() != CallDirection.Incoming) {
						needDTMF = extras.getBoolean(NEED_DTMF, true);
					}
				}
			}
		} else {
			finish();
		}
	}

	/**
	 * A null number gives the "unknown" name with the number hidden. An empty number also hides
	 * the number field, but the name lookup still runs and falls back to "unknown". The userpic
	 * always gets a non-null string.
	 */
	private void setNamePhoneIconAndFlagForNumber(String number) {
		TextView contactName = (TextView) findViewById(R.id.incallContactName);
		TextView contactNumber = (TextView) findViewById(R.id.incallContactNumber);
		String testNumber = getString(R.string.test_number);

		String cleanedNumber = (number==null)?"":number;

		setupUserpicSurface(cleanedNumber);

		if (number != null) {
			if (number.equals("")) {
				contactNumber.setVisibility(View.GONE);
			} else {
				contactNumber.setVisibility(View.VISIBLE);
			}
			contactNumber.setText(getTextToDisplayInNumberField(number));
			contactName.setText(getDisplayName(this, number, getString(R.string.unknown)));

		} else {
			contactName.setText(getString(R.string.unknown));
			contactNumber.setVisibility(View.GONE);
		}
	}

	/**
	 * The configured test number shows the registration-test text; any other number shows the
	 * contact's display name, or the number itself when no usable name is found.
	 */
	private String getTextToDisplayInNumberField(String number) {
		String testNumber = getString(R.string.test_number);
		String textToDisplayInNumberField = new String();
		
		if (testNumber.equals(number)) {
			textToDisplayInNumberField = getString(R.string.registration_test_call);
		} else {
			String displayName = getDisplayName(number);

			textToDisplayInNumberField = (displayName==null)?number:displayName;
		}

		return textToDisplayInNumberField;
	}

	private String getDisplayName(String number) {
		String displayName = null;
		MTTContact mttContact = new MTTContact(this);
		
		displayName = mttContact.getDisplayName(number);
		
		// Blank or whitespace-only names become null, so the caller falls back to the raw number.
		if (displayName == null || displayName.trim().length() == 0) {
			displayName = null;
		}
		
		return displayName;
	}
	
	private void setupUserpicSurface(String number) {
		
		Userpic userpic = (Userpic) findViewById(R.id.userpic);
		
		Display display = getWindowManager().getDefaultDisplay();
		// The userpic is sized from the full display size.
		Point destSize = getDisplaySize(display);
		
		userpic.setUserpic(number, R.drawable.unknown_big, 0, 0, destSize);
	}
		
	/**
	 * getSize exists from API 13 (HONEYCOMB_MR2); older devices use getWidth and getHeight. The
	 * lint warning is suppressed because getSize is reached only on API 13 and later.
	 */
	@SuppressLint("NewApi")
	private static Point getDisplaySize(Display display) {
		Point size = new Point();
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			display.getSize(size);
		} else {
			size.x = display.getWidth();
			size.y = display.getHeight();
		}
		return size;
	}
	
	private void setupFramedButtons() {
		
		setupContactsButton();
		setupSaveRecordButton();
		setupAcceptCallButton();
		
		// With the video preference at its default of false, setupAddVideoButton is called.
		boolean driodXVideoCallEnabled = PreferenceManager.getDefaultSharedPreferences(this).getBoolean(getString(R.string.pref_video_enable_key), false);
		if(!driodXVideoCallEnabled) {
			setupAddVideoButton();
		}
	}
	
	private void assignGlobalInterfaceElements() {
		mDTMFAddress 		= (TextView) findViewById(R.id.SipUri);
		Bundle extras = getIntent().getExtras();
		
		if (extras != null) {
			if(mDTMFAddress != null) {
				String address = extras.getString(CONTACT_NUMBER_KEY);
				if(address != null && address.length() > 0) {
					// For example, "5551234,12#" shows "12#"; an address without a comma leaves
					// the field unchanged.
					int ind = address.indexOf(",");
					if(ind >= 0) {
						mDTMFAddress.setText(address.substring(ind+1));
					}
				}
			}
		}
		
		MTTPhoneController controller = MTTPhoneActivity.getController();
		numpad 			= (Numpad) findViewById(R.id.incallDialer);
		// When no controller exists, the numpad and hang button get a null action table.
		numpad.setActionTable((controller == null)?null : controller.getActionTable());
			
		numpadAndDTMFText  	= (View) findViewById(R.id.numpadAndDTMFText);
		numpadShow 			= (PictureButton) findViewById(R.id.numpad);
		numpadShow.setOnClickListener(this);
		hangButton 			= (PictureButton) findViewById(R.id.incallHang);
		hangButton.setActionTable((controller == null)? null : controller.getActionTable());
		hangButton.setExternalClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				finish();
			}
		});

		// Returns false, so the long click is not reported as consumed.
		hangButton.setExternalLongClickListener(new View.OnLongClickListener() {			
			public boolean onLongClick(View v) {
				finish();
				return false;
			}
		});
		speakerButton 		= (PictureButton) findViewById(R.id.speaker);
		muteMicButton 		= (PictureButton) findViewById(R.id.mute);
		saveRecordButton 	= (PictureButton) findViewById(R.id.record);
		elapsedTime 		= (TextView) findViewById(R.id.incallElapsedTime);
		encoderName			= (TextView) findViewById(R.id.encoderName);
		// Shows the "no info" text until the cyclic task gets a stream description.
		encoderName.setText(getCodecText(getString(R.string.encoder_no_info)));
		
		muteMicButton.setOnClickListener(this);
		speakerButton.setOnClickListener(this);
	}
	
	private void setupAcceptCallButton() {
		
		View acceptCallButtonsFrame = (View) findViewById(R.id.acceptCall);
		acceptCallButtonsFrame.setOnClickListener( new OnClickListener() {
			
			public void onClick(View v) {
				acceptCall();
			}
		});
	}
	
	private void setupAddVideoButton() {
	}
	
	private void setupContactsButton() {
		
		ImageButton contactsButton = (ImageButton) findViewById(R.id.showContacts);
		contactsButton.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				showContacts();
			}
		});
	}
	
	/**
	 * Unlike the one-argument overload, a blank name found for the number is returned as is; only
	 * a null number or a null lookup result gives defaultName.
	 */
	private static String getDisplayName(Context context, String number, String defaultName) {
		String displayName = null;
		if(number != null) {
			MTTContact mttContact = new MTTContact(context);		
			displayName	= mttContact.getDisplayName(number);
		}
		return displayName != null ? displayName : defaultName;
	}
	
	/**
	 * Outgoing calls keep the current value so the NEED_DTMF extra can decide it later.
	 */
	private void setupNeedForDTMF(int direction) {
		if (direction == INCOMING_CALL_DIRECTION) {
			needDTMF = false;
		}
	}

	/**
	 * The call can become invalid when, for example, the call was terminated by the other subscriber 
	 *
	 */
	private Boolean callIsStillValid() {
		// A call counts as valid only when the core reports it is in a call and has a current call
		// object.
		Boolean isValid = true;
		
		if (!MTTPhoneManager.getLc().isIncall()) {
			isValid = false;
		} else {
			MTTPhoneCall lc = MTTPhoneManager.getLc().getCurrentCall();
			if (lc == null) {
				isValid = false;
			}
		}
		
		return isValid;
	}
	
	private void showContacts() { 
		
        // Started with startActivity rather than for a result, so the picked contact is not
        // returned here.
        Intent selectFromContactListIntent  = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI)
			.setClass(this, LeafContactActivity.class);
        
    	startActivity(selectFromContactListIntent );		
	}
	
	private String getCodecText(String codecName) {
		String prefix = getString(R.string.encoder_pref);
		// For example, a prefix of "Codec:" and the name "X" give "Codec: X".
		String result = prefix + " " + codecName;
		
		return result;
	}


	/**
	 * Each button's drawable level holds its toggle state: level 1 means the numpad is shown, the
	 * mic is muted or the speaker is on; a click flips the level and applies the change.
	 */
	public void onClick(View v) {
		
		if (v == numpadShow) {
			// Showing the numpad hides the userpic, and hiding it shows the userpic again.
			boolean show = (numpadShow.getDrawable().getLevel() != 1);
			numpadShow.getDrawable().setLevel(show ? 1 : 0);
			numpadAndDTMFText.setVisibility(show ? View.VISIBLE : View.GONE);
			
			View userPicSurface = findViewById(R.id.userpic);
			userPicSurface.setVisibility(show ? View.GONE : View.VISIBLE);
		}

		if (v == muteMicButton) {
			boolean mute = (muteMicButton.getDrawable().getLevel() == 0);
			MTTPhoneManager.getLc().muteMic(mute);
			muteMicButton.getDrawable().setLevel(mute ? 1 : 0);
		}
		
		if (v == speakerButton) {
			boolean routToSpeaker = speakerButton.getDrawable().getLevel() == 0;
			if(routToSpeaker) {
				MTTPhoneManager.getInstance().routeAudioToSpeaker();
				speakerButton.getDrawable().setLevel(1);
			} else {
				MTTPhoneManager.getInstance().routeAudioToReceiver();
				speakerButton.getDrawable().setLevel(0);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// Orientation and the sensor are set on every resume; the cyclic task starts only in
		// normal operation, so the incoming prompt keeps its text.
		ScreenOrientation.setProperScreenOrientation(this);

		startProxymitySensor();
		if (getState() == NORMAL_OPERATION_STATE) {
			setupAndRunIncallCyclicTask();
		}

		// Gives the controller this activity as its context while the main activity exists.
		if (MTTPhoneActivity.isInstanciated()) {
			MTTPhoneActivity activity = MTTPhoneActivity.instance();
			activity.setContextToController(this);
		}
		// Volume keys now adjust the voice-call stream.
		setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
	}

	private void setupAndRunIncallCyclicTask() {
		incallCyclicTask = getIncallCyclicTask();
		// First run is immediate, then every 1000 ms; onPause cancels it, and the next resume
		// schedules a new task on the same Timer.
		timer.scheduleAtFixedRate(incallCyclicTask, 0, 1000);
	}
	
	private TimerTask getIncallCyclicTask() {
		TimerTask incallCyclicTask = new  TimerTask() {
			
			public void run() {
				// Ticks do nothing while the core reports no call.
				if (MTTPhoneManager.getLc().isIncall()) {
					
					if(isCodecVisible()) {
						MTTPhoneCall call = MTTPhoneManager.getLc().getCurrentCall();
						if (call != null) {
							String[] desc = call.getStreamDescription();
							if (desc.length >= 2) {
								// For example, a description {"A", "B"} makes the codec line read
								// the prefix followed by "A B".
								final String cName = desc[0] + " " + desc[1];
								handler.post(new  Runnable() {
									public void run() {
										encoderName.setText(getCodecText(cName));
									}
								});
							}
						}
					} 

					MTTPhoneCall currentCall = MTTPhoneManager.getLc().getCurrentCall();
					if (currentCall == null) {
						return;
					}
					final int duration = currentCall.getDuration();

					// No text is shown for a duration of zero; otherwise the raw value is
					// displayed, so 65 shows as "65".
					if (duration != 0) {			
						handler.post(new  Runnable() {

							public void run() {
								elapsedTime.setText(String.valueOf(duration));

							}
						});

						// The call's digits, read now, are sent after WAIT_TIME, each followed by WAIT_DELTA, and
						// sending stops if the call ends. For example, 4 digits take 3000 + 4 *
						// 200 = 3800 ms.
						if (needDTMF) {
							// The digits are read on the timer thread, and the sending thread
							// checks isIncall before each one.
							MTTPhoneAddress cr = currentCall.getRemoteAddress();
							final String dtmf	= cr.getDTMF();
							new Thread( new Runnable() {
								public void run() {
									try {									
										Thread.sleep(WAIT_TIME);
										if (dtmf != null) {
											for (int i = 0; i < dtmf.length() && MTTPhoneManager.getLc().isIncall(); i++) {
												
												MTTPhoneManager.getLc().sendDtmf(dtmf.charAt(i));
												Thread.sleep(WAIT_DELTA);
											}
										}
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
								}
							}).start();
						}	
						// This is cleared right after the send is started, so the digits are queued
						// at most once for each value of needDTMF.
						needDTMF = false;
						
						
						// On the first tick with a nonzero duration, a record request made before
						// the call began is passed to the call; afterwards record clicks go
						// straight to the call.
						if (!callStarted) {
						    
						    if (recording) {
						    	MTTPhoneCore lc = MTTPhoneManager.getLc();
						    	if (lc != null) {
						    		MTTPhoneCall call = lc.getCurrentCall();
						    		if (call != null) {
						    			call.setRecordStatus(recording);
						    		}
								}
							}
						 
						    callStarted = true;
						}
					}
				}
			}
		};
		return incallCyclicTask;
	}
		
	private void setRecordButtonEnabled(boolean enabled) {
		// Level 0 is the idle icon and level 2 the disabled one; the click handler uses level 1
		// while recording.
		saveRecordButton.getDrawable().setLevel((enabled)? 0 : 2);
		saveRecordButton.setEnabled(enabled);
	}
	
	protected void setupSaveRecordButton() {
		
		Runnable setupSaveRecordButtonRunnable = new Runnable() {
			
			public void run() {
				
				findViewById(R.id.record).setVisibility(View.VISIBLE);
				setRecordButtonEnabled(true);
			}
		};
		
	    // When called from onCreate, this is already the UI thread, so runOnUiThread runs the
	    // runnable at once.
	    runOnUiThread(setupSaveRecordButtonRunnable);
	    
	    saveRecordButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				// A click only turns recording on; before the call has started, the request waits
				// for the cyclic task to apply it.
				if (!recording) {
					recording 	= !recording;
					saveRecordButton.getDrawable().setLevel(recording ? 1 : 0);
					if (callStarted) {
						MTTPhoneCore lc = MTTPhoneManager.getLc();
						if (lc != null) {
				    		MTTPhoneCall call = lc.getCurrentCall();
				    		if (call != null) {
				    			call.setRecordStatus(recording);
				    		}
						}
					}
				}
			}
		});
		
		recording 		= false;
		callStarted 	= false;	
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stops the ticks while the screen is paused; the proximity listener stays registered
		// until onDestroy.
		cancelCyclicTask();
	}

	private void cancelCyclicTask() {
		if (incallCyclicTask != null) {
			incallCyclicTask.cancel();
			incallCyclicTask = null;
		}
	}

	@Override
	protected void onDestroy() {
		stopProxymitySensor();
		getIntent().putExtra("extra_call_from_reciever", false);
		CallbackManager.unregisterCallback(CALLBACK_KEY);
		mDTMFAddress = null;
		// A configuration-change destroy is not finishing, so the state is kept and the next
		// onCreate skips the incoming prompt.
		if (isFinishing()) {
			synchronized (lockState) {
				state = OFFLINE_STATE;
			}
		}
		super.onDestroy();
	}

	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled;
		// Back sends the user to the home screen instead of closing the call screen.
		if(event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			Intent i = new Intent()
			.setAction(Intent.ACTION_MAIN)
			.addCategory(Intent.CATEGORY_HOME);
			startActivity(i);
			handled = true;
		} else {
			// Any key other than Back reapplies soundLevel to the voice-call stream, and the
			// volume keys change it by one first; the event then goes on to super.onKeyDown.
			if(keyCode == KeyEvent.KEYCODE_VOLUME_UP)
			{
				soundLevel++;
			}
			else if(keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
			{
				soundLevel--;
			}
			mgr.setStreamVolume(AudioManager.STREAM_VOICE_CALL,	soundLevel, 		AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
			handled = super.onKeyDown(keyCode, event);
		}
		
		return handled;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		
		// Toggle states are read from the drawable levels, which onRestoreInstanceState turns back
		// into core settings.
		outState.putBoolean("microphone muted", muteMicButton.getDrawable().getLevel() == 1);
		outState.putBoolean("speaker is on", speakerButton.getDrawable().getLevel() == 1);
		outState.putBoolean("recording", recording);
		outState.putBoolean("save record button is visible", findViewById(R.id.record).getVisibility() == View.VISIBLE);
		
		super.onSaveInstanceState(outState);
	}
	
	/**
	 * Keeps the mute icon and the core's microphone state in step.
	 */
	private void setMute(boolean isMuteOn) {
		muteMicButton.getDrawable().setLevel(isMuteOn ? 1 : 0);
		MTTPhoneManager.getLc().muteMic(isMuteOn);
	}
	
	/**
	 * Keeps the speaker icon and the audio route in step.
	 */
	private void setSpeakerOn(boolean isSpeakerOn) {
		speakerButton.getDrawable().setLevel(isSpeakerOn ? 1 : 0);
		if(isSpeakerOn) {
			MTTPhoneManager.getInstance().routeAudioToSpeaker();
		} else {
			MTTPhoneManager.getInstance().routeAudioToReceiver();
		}
	}
	
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		
		// Mute and speaker are applied to the core again, not only to the icons.
		setMute(savedInstanceState.getBoolean("microphone muted", false));
		
		setSpeakerOn(savedInstanceState.getBoolean("speaker is on", false));
		
		recording 	= savedInstanceState.getBoolean("recording");
		
		boolean buttonVisible = savedInstanceState.getBoolean("save record button is visible");
		// The enabled state comes from the saved visibility; the next line then replaces the icon
		// level with the recording state.
		setRecordButtonEnabled(buttonVisible);
		saveRecordButton.getDrawable().setLevel(recording ? 1 : 0);
		
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	protected void startProxymitySensor() {
        // Registered on each resume and removed only in onDestroy.
        mSensorManager.registerListener(this, mProximity, SensorManager.SENSOR_DELAY_NORMAL);
    }

    protected void stopProxymitySensor() {
        mSensorManager.unregisterListener(this);
    }
    
    public void notifyPresenceReceived(MTTPhoneCore lc, MTTPhoneFriend lf) 
    {
    	
	}

	/**
	 * Only true is forwarded to the wake-lock manager; false is only logged.
	 */
	void hideScreen(boolean b )
	{
		Log.d("hide", "Screen hiden :" + b);
		if(b)
			wakeLock.setScreenVisibility(b);
	}
    public void onSensorChanged(SensorEvent event) {
        float distance = event.values[0];
        // The reading is rounded, so 0.4 hides the screen, while 0.5 rounds to 1 and does not.
        boolean hide_screen = (Math.round(distance) == 0) ? true : false;
        hideScreen(hide_screen);
    }
    
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
    
	/**
	 * IncomingReceived matches both of the first two checks, so onCallStart(true) and then
	 * onCallStart(false) run. StreamsRunning and OutgoingInit call only onCallStart(false).
	 * CallEnd or Error release the wake lock and close the screen.
	 */
	public void onCallStateChanged(MTTPhoneCall lCall, MTTPhoneCall.State new_state, String message)
	{
        if(new_state == MTTPhoneCall.State.IncomingReceived) wakeLock.onCallStart(true);
        if(new_state == MTTPhoneCall.State.StreamsRunning || new_state == MTTPhoneCall.State.OutgoingInit 
        									 || new_state == MTTPhoneCall.State.IncomingReceived) 
        									 	wakeLock.onCallStart(false);
        if(new_state == MTTPhoneCall.State.CallEnd || new_state == MTTPhoneCall.State.Error) { wakeLock.onCallEnd(); finish();}
	}

	public void changeRegistrationState(boolean regStatus) {
		
	}
	
	public void onConnectionTypeReceived(int type) {
		
	}
	
	public void onGlobalStateChanged(MTTPhoneCore.GlobalState gstate)
	{
		
	}

	public void onRegistrationStateChanged(MTTPhoneCore.RegistrationState cstate, String message)
	{
		
	}
	
	public void onDisplayStatus(String message)
	{
		
	}

	public void onTextReceived(MTTPhoneCore lc, MTTPhoneChatRoom cr, MTTPhoneAddress from, String message)
	{
		
	}
	
	public void onWrongDestinationAddress() {
		
	}

	public void onCannotGetCallParameters() {
		
	}

	public void onAlreadyInCall() {
		
	}
	
	public void onAudioStateChanged(final AudioState state) {
		mHandler.post(new Runnable() {
			public void run() {
				switch (state) {
					default:
						break;
				}
			}
		});
	}
}
