/*
 * Shows an about screen with the app version and, when the main phone screen exists, shares its
 * action table with the header. A click opens a mail chooser; the menu hides help and about; each
 * resume reapplies orientation.
 */
package ru.tellevan.android.mttphone;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

public class AboutActivity extends MTTThemeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
       
            // requestWindowFeature must come before setContentView, or Android throws.
            requestWindowFeature(Window.FEATURE_NO_TITLE);            

            setContentView(R.layout.about2);
            
            TextView version = (TextView)findViewById(R.id.version);
            try {
            	// The own package's versionName fills the format string; if the lookup fails, the
            	// text stays as the layout set it.
            	version.setText(String.format(getString(R.string.splash_version), getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName));
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}

			NDHeader ndHeader = (NDHeader) findViewById(R.id.header);
			// Only when the main activity exists is its controller pointed here and its table
			// given to the header.
			if (MTTPhoneActivity.isInstanciated())
			{
				MTTPhoneActivity phoneActivity = MTTPhoneActivity.instance();
				phoneActivity.setContextToController(this);
				ndHeader.setActionTable(phoneActivity.getActionTable());
			}
    }

	
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		
		// Help and about are switched off and the help tag cleared while this screen is shown.
		getMenuManager().offMenuItem(R.id.menu_help);
		getMenuManager().offMenuItem(R.id.menu_about);
		getMenuManager().setHelpTag(null);

		return true;	
	}

	@Override
	public void onResume() 
	{
		super.onResume();
		
		ScreenOrientation.setProperScreenOrientation(this);
	}
	
	
    public void onClick(View v)
    {
            // The send intent carries a fixed recipient and subject, and the user picks the app
            // through a chooser.
            final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
            emailIntent.setType("plain/text");
            emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { "feedback@mail.example" });
            emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "YouMagic");
            startActivity(Intent.createChooser(emailIntent, "YouMagic"));
            
    }
}
