/*
 * Base list screen that gives each list activity the shared theme, options menu and key routing.
 * The theme is applied inside setContentView, which subclasses call after this onCreate has
 * requested the no-title window. On resume, if the main phone activity exists, any pending theme
 * change is applied to it, orientation is reset, and this screen becomes the controller's context.
 * Key presses go to the main activity while it has window focus; otherwise Back closes this
 * screen.
 */
package ru.tellevan.android.mttphone;

import android.app.ListActivity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.widget.TextView;

public class MTTListActivity extends ListActivity {
	
	 TextView alertView;
	 String alertMessage;
	 private MenuManager mMenuManager;

     @Override
     public void onCreate(Bundle savedInstanceState) {
         super.onCreate(savedInstanceState);
         requestWindowFeature(Window.FEATURE_NO_TITLE);
     }	
     
     public void setContentView(int layoutResID){
    	 // The theme is set before the layout is inflated so that the new views pick it up.
    	 setTheme(MTTTabThemeActivity.getCurrentTheme(this));
    	 super.setContentView(layoutResID);
     }

 	  @Override
	   public boolean onCreateOptionsMenu(Menu menu) {
		setMenuManager(new MenuManager(this, menu));
		return true;
	}	
     
		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			getMenuManager().execMenuItem(item);
			// Returning false lets normal menu processing continue after the item has run.
			return false;
		} 		

		protected MenuManager getMenuManager() {
			return mMenuManager;
		}

		protected void setMenuManager(MenuManager mMenuManager) {
			this.mMenuManager = mMenuManager;
		}		
	
     @Override
     protected void onResume() {
             super.onResume();
             
 			// apply a pending theme change without restarting the activity
 			if (MTTPhoneActivity.isInstanciated()) {
 				int currentTheme=PhonePreferenceManager.getCurrentTheme(this);
 				int nextTheme=PhonePreferenceManager.getNextTheme(this);
 				if (currentTheme!=nextTheme)
 					MTTThemeActivity.changeTheme(MTTPhoneActivity.instance(), nextTheme);

 				// orientation management
 				ScreenOrientation.setProperScreenOrientation(this);
 				// set the new context on the controller
 				MTTPhoneActivity phoneActivity=MTTPhoneActivity.instance();
 				phoneActivity.setContextToController(this);
 			}
     }
 	
     @Override
     protected void onPause() {
             super.onPause();
     }  
     
 	@Override
 	public boolean onKeyDown(int keyCode, KeyEvent event) {
 		Boolean result;
 		
 		if (MTTPhoneActivity.isInstanciated()&&MTTPhoneActivity.instance().hasWindowFocus()) {
 			result=MTTPhoneActivity.instance().onKeyDown(keyCode, event);
 		}
 		else {
 	 	   if (keyCode==KeyEvent.KEYCODE_BACK)
 	 		  finish();

 	 	   // The key is reported as not consumed, even after finish has been called.
 	 	   result=false;
 	 	}
 		
 		return result;
 	}    

 
}
