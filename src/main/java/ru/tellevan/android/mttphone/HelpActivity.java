package ru.tellevan.android.mttphone;

import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;

/**
 * Activity that shows the help page of the phone.
 */
public class HelpActivity extends MTTThemeActivity {

	private static final String HELP_DIR = "file:///android_asset/";
	
	
	/**
	 * Called when the activity is first created.
	 *
	 * @param savedInstanceState Bundle: It can be null or the last data
	 * 			which Bundle gave in onSaveInstanceState.
	 *
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		//init MTTThemeActivity
		super.onCreate(savedInstanceState);
		
        // Must come before setContentView, or Android throws an exception.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.help);
		
		NDHeader ndHeader = (NDHeader) findViewById(R.id.help_header);
		
		// Header actions are connected only when the main phone activity exists.
		if (MTTPhoneActivity.isInstanciated()) {
			MTTPhoneActivity phoneActivity = MTTPhoneActivity.instance();
			
			phoneActivity.setContextToController(this);
			ndHeader.setActionTable(phoneActivity.getActionTable());
		}
	
		// The file name comes from a string resource, so each locale can point to its own asset
		// page.
		String lhlp = HELP_DIR + this.getResources().getString(R.string.help_file);
	
		WebView wv = (WebView) findViewById(R.id.help);
	
		wv.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
	
		wv.loadUrl(lhlp);

	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {	
		super.onCreateOptionsMenu(menu);

		// Help and About are hidden because this screen is already the help page.
		getMenuManager().offMenuItem(R.id.menu_help);
		getMenuManager().offMenuItem(R.id.menu_about);
		getMenuManager().setHelpTag(null);
		
    	return true;
    }
    
    
	
	/**
	 * Called when the activity starts interacting with the user.
	 *
	 */
	@Override
	public void onResume() {
		super.onResume();

		// Applied again on every resume, not only at creation.
		ScreenOrientation.setProperScreenOrientation(this);
	}
}
