/*
 * Base activity for the dialer-style screens. It holds the address field, the DTMF echo view and
 * the balance and tariff views, and inner AbstractAction subclasses that call, redial, hang up,
 * dial by GSM and edit the address. Subclasses assign the views and override the empty hooks
 * onEditAction, onClearAction and onDelAction, which the edit actions call after each change. Each
 * edit also rebuilds currentTelephoneNumber from the field's text. Volume keys drive software
 * volume, and other keys are passed to MTTPhoneActivity while its window has focus.
 */
package ru.tellevan.android.mttphone;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import ru.tellevan.android.mttphone.core.MTTPhoneAddress;
import ru.tellevan.android.mttphone.core.MTTPhoneCall;
import ru.tellevan.android.mttphone.core.MTTPhoneCore;
import ru.tellevan.android.mttphone.core.MTTPhoneCoreException;
import ru.tellevan.android.mttphone.ui.AbstractAction;
import ru.tellevan.android.mttphone.ui.AddressText;

public class MTTActivity extends FragmentActivity {
	/**
	 * Step count passed both to getStreamDeltaVolume and to adjustSoftwareVolume on each volume
	 * key press.
	 */
	private static final int VOLUME_D = 5;
	/**
	 * Not assigned in this class, so the actions test it for null before they touch it.
	 */
	protected AddressText 		mAddress;
    Context mContext;
    private MenuManager mMenuManager;
    protected TextView mDTMFAddress = null;
    protected TelephoneNumber currentTelephoneNumber = new TelephoneNumber();
	private AdditionalAction additionalAction= new AdditionalAction();
	protected TypedArray flags;
	protected String[] flagCodes;
    protected boolean 		currentTelephoneNumberIsYouMagic;
    protected final static String currentNumberIsYouMagicKey = "current_number_is_youmagic";
    protected TextView countryCode;
    protected TextView balanceText;
    protected TextView tariffText;
	String currentNumberUniform;


    @Override
	protected void onCreate(Bundle savedInstanceState) {
		    
        super.onCreate(savedInstanceState);
        // Android requires requestWindowFeature before any content is set, and subclasses set
        // their layout only after this super call.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        flagCodes = getResources().getStringArray(R.array.countryCodes);
        flags = getResources().obtainTypedArray(R.array.flags);
        mContext = this;
        currentTelephoneNumberIsYouMagic = false;
    }
    
	/**
	 * Minimal AddressType that holds plain strings, so RecallAction can dial a number that is not
	 * typed into any view. setText casts its argument, so it expects a String.
	 */
	private class WorkAddress implements MTTPhoneManager.AddressType {
		private String addr="";
		private String dname="";
		public void setTo(String to){
			addr=to;
		}
		public void setText(CharSequence to){
			addr=(String)to;
		}
		
		public String getTo(){
			return addr;
		}
		public CharSequence getText(){
			return addr;
		}

		@Override
		public void setDisplayedName(String name) {
			dname=name;
		}

		@Override
		public String getDisplayedName() {
			return dname;
		}
}
	
	@Override
	public void setContentView(int layoutResID) {
	    //apply current theme 
		int theme = MTTTabThemeActivity.getCurrentTheme(this);
		// The theme has to be applied before the layout is inflated, or the views would not pick
		// up its attributes.
		setTheme(theme);
	    super.setContentView(layoutResID);
	}


    protected void onResume() {
        super.onResume();
        
        ScreenOrientation.setProperScreenOrientation(this);
		// Each resumed screen becomes the context of MTTPhoneActivity's controller, so its
		// controller always refers to the screen the user is looking at.
		if(MTTPhoneActivity.isInstanciated())
        {
			MTTPhoneActivity phoneActivity =  MTTPhoneActivity.instance();
			phoneActivity.setContextToController(this); 
        }
    }
    
    protected void onPause() {
        super.onPause();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // A new MenuManager is built each time the menu is created, and onOptionsItemSelected
        // hands every item to it.
        setMenuManager(new MenuManager(this, menu));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        getMenuManager().execMenuItem(item);
        // Returning false lets Android's usual menu handling go on after the manager has run the
        // item.
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume keys are consumed here only when useSoftvolume() is false. Up adds
        // getStreamDeltaVolume(5) and down adds its negative.
        if ((keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
                && !PhonePreferenceManager.getInstance().useSoftvolume()) {
            if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                MTTPhoneManager.getInstance().adjustSoftwareVolume(MTTPhoneManager.getStreamDeltaVolume(VOLUME_D), VOLUME_D);
            } else {
                MTTPhoneManager.getInstance().adjustSoftwareVolume(-MTTPhoneManager.getStreamDeltaVolume(VOLUME_D), VOLUME_D);
            }
            return true;
        }
        // Other keys go to MTTPhoneActivity while it has window focus, and its answer is returned.
        // Back finishes this activity only when the key was not passed on.
        if (MTTPhoneActivity.isInstanciated() && MTTPhoneActivity.instance().hasWindowFocus()) {
            return MTTPhoneActivity.instance().onKeyDown(keyCode, event);
        }
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        }
        return false;
    }

    protected MenuManager getMenuManager() {
        return mMenuManager;
    }

    protected void setMenuManager(MenuManager mMenuManager) {
        this.mMenuManager = mMenuManager;
    }
	
	/**
	 * The edit actions call this after each change to the address. onClearAction and onDelAction
	 * run even when mAddress is null.
	 */
	protected void onEditAction()
    
    {
    	//Do nothing here. Overried in subclasess if needed.
    }
    
    protected void onClearAction()
    
    {
     	//Do nothing here. Overried in subclasess if needed.
    }
  
    protected void onDelAction()
    
    {
     	//Do nothing here. Overried in subclasess if needed.
    }
    
    protected void onWrongDestinationAddress()
    
    {
    	// The warning text is filled with the current address text. CallAction calls this only
    	// after checking that mAddress is not null.
    	Toast toast = Toast.makeText(MTTActivity.this,
                String.format(
                		MTTActivity.this.
                		getResources().
                		getString( R.string.warning_wrong_destination_address),
                		mAddress.getText().toString()),Toast.LENGTH_LONG);
    	toast.show();
    }

    protected class RecallAction extends AbstractAction
    {
		
		/**
		 * Milliseconds to wait after ending the current call before the same number is dialled
		 * again.
		 */
		private static final long WAIT_TIME = 1000;
		WorkAddress address;

		public RecallAction()
		{
            super(getResources().getString(R.string.MTTRECALL));
        }
		
		@Override
		public void exec(String target) {
			MTTPhoneCore lc = MTTPhoneManager.getLc();
			if (lc!=null){
				MTTPhoneCall call=lc.getCurrentCall();
				address = new WorkAddress();
				// The remote user name is captured before the call is ended. With no current call,
				// the address stays empty and the worker thread dials nothing.
				if (call!=null){
					MTTPhoneAddress addr=call.getRemoteAddress();
					address.setTo(addr.getUserName());
					lc.terminateCall(call);
				}
				Boolean isNetworkReachable = lc == null ? false : lc.isNetworkReachable();
				if (isNetworkReachable){
					// The pause and the redial run on a worker thread so the UI thread never
					// sleeps. The failure toast is posted back with runOnUiThread.
					Thread t = new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								Thread.sleep(WAIT_TIME);
							
								if ((address != null) && (address.getTo().length() > 0)) {
									try {
										// A pending incoming call is accepted instead of the
										// redial.
										if (!MTTPhoneManager.getInstance().acceptCallIfIncomingPending()) {
											//only if we does no establish incoming call
											MTTPhoneManager.getInstance().newOutgoingCall(address);
										}
									} catch (MTTPhoneCoreException e) {
										// The target is copied into a final local so the UI
										// runnable can format the warning after the call is torn
										// down.
										MTTPhoneManager.getInstance().terminateCall();
										final String to = address.getTo();
										MTTActivity.this.runOnUiThread(new Runnable() {
											@Override
											public void run() {
												Toast.makeText(MTTActivity.this,
														String.format(MTTActivity.this.getResources().getString(R.string.warning_wrong_destination_address), to),
														Toast.LENGTH_LONG).show();
											}
										});
									}
								}
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					});
					t.start();
				
				} else {
					MTTDialog.showSimpleAlertDialog(mContext, 
					getString(R.string.alert_dialog_network_unreachable),
					getString(R.string.alert_dialog_network_unreachable_button_text));
				}
			}
		}
    }
    
	protected class CallAction extends AbstractAction
	{
		public CallAction()
		{
			super(getResources().getString(R.string.MTTCALL));
		}

		public void exec(String target) {
			MTTPhoneCore lc = MTTPhoneManager.getLc();
			// A missing phone core counts as unreachable, which shows the network dialog.
			Boolean isNetworkReachable = lc == null ? false : lc.isNetworkReachable();
			if(isNetworkReachable)
			{
				if(mAddress != null)
		        {		           
		            try {
						// A pending incoming call is answered first. An outgoing call starts only
						// when nothing was pending and the address has text. If the core rejects
						// the address, the call is ended and the user is warned.
						if (!MTTPhoneManager.getInstance().acceptCallIfIncomingPending()
								&& (mAddress.getText().length() > 0)){
							MTTPhoneManager.getInstance().newOutgoingCall(mAddress);
						}
					} catch (MTTPhoneCoreException e) {
						MTTPhoneManager.getInstance().terminateCall();						
						MTTActivity.this.onWrongDestinationAddress();
					}
		        }
		    }
		    else
		    {				
				MTTDialog.showSimpleAlertDialog(mContext, 
						getString(R.string.alert_dialog_network_unreachable),
						getString(R.string.alert_dialog_network_unreachable_button_text));
		    }
		}
	}

    protected class CallByGSMAction extends AbstractAction
    {
    	public CallByGSMAction()
	    {
	    	super(getResources().getString(R.string.MTTCALLBYGSM));
	    }

		public void exec(String target) {
			SharedPreferences prefs =    PreferenceManager.getDefaultSharedPreferences(MTTActivity.this);
			// A GSM call is placed only when the "call_by_gsm" preference is on and the field
			// holds a number. ACTION_CALL dials directly through the system dialer.
			boolean useGSM=prefs.getBoolean("call_by_gsm", false);
		    String numb=mAddress.getText().toString();
			if( numb.length()>0 && useGSM ){
				Intent i = new Intent();
				i.setAction(Intent.ACTION_CALL);
				Uri uri=Uri.parse("tel:"+numb);
				i.setData(uri);
				startActivity(i);
			}
		}
	}
    protected class VoiceMailAction extends AbstractAction
    {
    	public VoiceMailAction()
	    {
	    	super(getResources().getString(R.string.MTTVOICE_EMAIL));
	    }

		public void exec(String target) {
		}
	}

    protected class HangAction extends AbstractAction {
        public HangAction() {
            super(getResources().getString(R.string.MTTHANG));         
        }
        public void exec(String target) {
        	MTTPhoneCore lc = MTTPhoneManager.getLc();
        	 // Does nothing when there is no core or no current call.
        	 if (lc == null) {
        		 return;
        	 }
        	 MTTPhoneCall call = lc.getCurrentCall();
        	 if (call != null) {        		 
        		 lc.terminateCall(call);
        	 }
        }      
    }
    
    protected class EditClearAction extends AbstractAction {
        
        
        public EditClearAction() {
            super(getResources().getString(R.string.MTTEDIT_CLEAR));

			
        }
		
		// Checks for a hidden sequence of '*' and '#' groups (1, 1, 2, 3 symbols) ending with '+'
		private void procAdditionSequence(String target)
		{
			// additionalAction gets the text first, and if it reports that it handled it, the
			// sequence check is skipped.
			if (additionalAction.exec(target,MTTActivity.this))
					return;
        	// Symbols alternate by stage i: '*' at odd i, '#' at even i. The run length b follows
        	// 1, 1, 2, 3. For example, "*#**###+" passes stages 1 to 4 with pos reaching 7, then
        	// stage 5 finds '+' as the last character and opens AdditionalActivity.
        	int[] fibo=new int[] {'*','#'};
        	int a, b, c;
        	int pos=0;
        	int i=1;
        	a=0;
        	b=1;
        	boolean over=false;
        	// When the text ends before stage 5, pos reaches the length and the loop exits without
        	// any action.
        	while((pos<target.length())&&(!over)) {
        		int symb=fibo[(i+1)%2];
        		c=a+b;
				if (i<5) {
					boolean ok=true;
					for (int t=0;t<b;t++) {
						if (pos>=target.length() || target.charAt(pos++)!=symb) {
							ok=false;
							break;
						}
					}
					if (ok) {
						a=b;
						b=c;
						i++;
					} else {
						over=true;
					}
				} else { //i==5
					// The '+' must also be the final character, so "*#**###+1" opens nothing.
					if (target.charAt(pos)=='+') {
						if (pos==target.length()-1)
						{		
							startActivity(new Intent(Intent.ACTION_MAIN).setClass(MTTActivity.this, AdditionalActivity.class));
						}
					}
					over=true;
				}
        	}
		}



		public void exec(String target) {
        	if( mAddress != null )
    		{
				// The sequence is read before the next lines wipe the field.
				procAdditionSequence(mAddress.getText().toString());
        		
    			mAddress.requestFocus();
    			mAddress.setText("");
    			
    			onEditAction();
    			// Clearing resets the tracked number to an empty one.
    			updateTelephoneNumberHistory("");
    		}
        	
        	onClearAction();
        }
    }    

    protected void setBalanceText(String balance){
    	balanceText.setText(balance);	
    }
    
    protected void setTarifText(String tarif){
    	tariffText.setText(tarif);	
    }
    
    protected void updateTelephoneNumberHistory(String telephoneNumberString){
    	currentTelephoneNumber = new TelephoneNumber(telephoneNumberString);
    }

    protected class EditDelAction extends AbstractAction  {

        public EditDelAction()   {

            super(getResources().getString(R.string.MTTEDIT_DEL));
        }
		
		

		public void exec(String target)
        {
        	if( mAddress != null )
    		{
    			mAddress.requestFocus();
    			
    			int lBegin = mAddress.getSelectionStart();
				int lEnd = mAddress.getSelectionEnd();
				
				
				// With a plain caret after position 0, one character before it is removed: a caret
				// at 3 in "12345" gives "1245". A selection is removed whole. A caret at 0, or no
				// caret (-1), removes nothing.
				if( lBegin > 0 && lBegin == lEnd )
				{
					mAddress.getEditableText().delete(lBegin-1,lBegin);
				}
				else
				{
					if( lBegin != lEnd )
					{
						mAddress.getEditableText().delete(lBegin, lEnd);
					}
				}
    			
    			onEditAction();
    			// The tracked number is rebuilt from the text that remains after the deletion.
    			updateTelephoneNumberHistory(mAddress.getEditableText().toString());
    		}
        	
        	onDelAction();        	        	
        }
    }

	protected void addSymbols(EditText et, String content )
    {
       et.requestFocus();
                
       int lBegin = et.getSelectionStart();
       
       int length = et.length();

       // With no caret the content is appended at the end. A selection is replaced: "123" with
       // 1..2 selected and "9" added gives "193".
       if( lBegin == -1 )
       {
           lBegin = length;
       }
              
       if( lBegin >= 0 )
       {
           int lEnd = et.getSelectionEnd();
           Editable text = et.getEditableText();
           
           if( lBegin == lEnd || lEnd == -1 )
           {
               text.insert(lBegin,content);
           }
           else
           { 
               text.replace(lBegin, lEnd, content);
           }
       }
   }
  
    protected class EditAddAction extends AbstractAction   {
        public EditAddAction()  {
            super(getResources().getString(R.string.MTTEDIT_ADD));
        }  
      
       public void exec(String target) {
           MTTPhoneCore lc = MTTPhoneManager.getLc();
            
           // When IncallActivity reports NORMAL_OPERATION_STATE and a call is active, typed symbols
           // are sent as DTMF tones and echoed to mDTMFAddress instead of the address field.
           if (IncallActivity.getState() == IncallActivity.NORMAL_OPERATION_STATE) {
               if (lc.isIncall()) {
                   // Any running tone is stopped, then each typed character is sent as its own
                   // DTMF digit. In this state, with no call, the typed symbols are dropped.
                   lc.stopDtmf();
                   for (int i=0;i<target.length();i++) {
                       lc.sendDtmf(target.charAt(i));
                   }
                   if( mDTMFAddress != null )
                   {
                       mDTMFAddress.setText(
                               mDTMFAddress.getText()+target);
                   }
               }
           } else if( mAddress != null ) {
               addSymbols(mAddress,target);
               updateTelephoneNumberHistory(mAddress.getEditableText().toString());
           }
           // The hook runs whichever branch was taken, even when nothing changed.
           onEditAction();
         }
    }
}
