/*
 * Startup splash screen. A background thread waits until MTTPhoneService reports ready and at
 * least _splashTime has passed. It then either finishes with RESULT_OK or, on first launch, shows
 * a flipper of intro pages. Buttons on those pages either advance the flipper with a push-left
 * animation or finish with the same result code.
 */
package ru.tellevan.android.mttphone;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextView;

import ru.tellevan.android.mttphone.ui.MTTViewFlipper;

public class SplashActivity extends MTTActivity {

	/**
	 * This static field hides Activity.RESULT_OK, so the caller receives 214 instead of the
	 * platform value.
	 */
	public static int RESULT_OK = 214;
	
	protected int _splashTime = 2000; // time to display the splash screen in ms
	
	private MTTViewFlipper flipper;
	
	private Context mContext;
	private Animation pushLeftInAnimation;
	private Animation pushLeftOutAnimation;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash2);
		
		ScreenOrientation.setProperScreenOrientation(this);
		
		mContext = this;
		
		pushLeftInAnimation = AnimationUtils.loadAnimation(this, R.anim.push_left_in);
		pushLeftOutAnimation = AnimationUtils.loadAnimation(this, R.anim.push_left_out);
		
		TextView versionText = (TextView)findViewById(R.id.version);
		
		try {
			// The version name comes from the package info; if the lookup fails, the label keeps
			// its layout text.
			versionText.setText(String.format(getString(R.string.splash_version), getPackageManager().getPackageInfo(getPackageName(), 0).versionName));
		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
		}

		// thread for displaying the SplashScreen
		Thread splashTread = new Thread() {
			@Override
			public void run() {
				try {
					int waited = 0;
					// The loop continues while either condition holds, so the splash lasts at
					// least 2000 ms and longer if the service is not ready. A service ready at 500
					// ms still waits until 2000 ms; one ready at 3100 ms ends the wait at about
					// 3100 ms.
					while ((!MTTPhoneService.isReady()) || (waited < _splashTime)) {
						sleep(100);
						waited += 100;
					}
				} catch (InterruptedException e) {
					// do nothing
				} finally {
					
					// Because this is in finally, even an interrupted wait leads to the intro
					// pages or to finishing.
					if(PhonePreferenceManager.isFirstLaunch(mContext)) {
						showAndSetupHelloPage();
					} else {
						setResult(RESULT_OK);
						SplashActivity.this.finish();
					}
					
				}
			}
		};
		
		splashTread.start();
	}
	
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		super.onCreateOptionsMenu(menu);

		getMenuManager().removeAllMenuItems();
		
		return true;
	}
	
	private void showAndSetupHelloPage() {
		// Called from the splash thread, so view changes are posted to the UI thread.
		runOnUiThread(new Runnable() {
			
			public void run() {
				
				flipper = (MTTViewFlipper) findViewById(R.id.hello_page_flipper);
				
				flipper.setVisibility(View.VISIBLE);
				
				int childCount = flipper.getChildCount();
				
				View.OnClickListener moreListener = new View.OnClickListener() {

					public void onClick(View v) {
						showNextScreen();
					}
					
				};
				
				View.OnClickListener startListener = new View.OnClickListener() {

					public void onClick(View v) {
						setResult(RESULT_OK);
						
						SplashActivity.this.finish();
					}
					
				};
				
				for (int i = 0; i < childCount; i++) {
					Button moreButton = (Button)flipper.getChildAt(i).findViewById(R.id.more);
					Button startButton = (Button)flipper.getChildAt(i).findViewById(R.id.start);
					
					// The more button is optional on a page, but every page must have a start
					// button or the next line throws NullPointerException.
					if(moreButton != null) {
						moreButton.setOnClickListener(moreListener);
					}
					
					startButton.setOnClickListener(startListener);
				}
			}
		});
	}
	
	private void showNextScreen() {
		if(flipper != null) {
			flipper.setInAnimation(pushLeftInAnimation);
	        flipper.setOutAnimation(pushLeftOutAnimation);
	        
	        flipper.showNext();
		}
	}
}
