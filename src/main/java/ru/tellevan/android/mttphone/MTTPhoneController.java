/*
 * Routes named UI actions to behavior on whichever Activity is in front. The constructor builds
 * one handler object per action, stores them in an ActionTable and hands that table to the header;
 * exec forwards a name plus a value or touch event to the table. Every handler reads the shared
 * context and header fields when it runs, so setActivity and setHeader must track the screen
 * currently shown, and most handlers branch on the context's runtime type. The actions that dial,
 * redial or hang up go through MTTPhoneManager's core object and check that it exists first.
 */
package ru.tellevan.android.mttphone;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.TextView;
import android.widget.Toast;

import ru.tellevan.android.mttcontact.activities.ContactInfoActivity;
import ru.tellevan.android.mttphone.core.MTTPhoneAddress;
import ru.tellevan.android.mttphone.core.MTTPhoneCall;
import ru.tellevan.android.mttphone.core.MTTPhoneCore;
import ru.tellevan.android.mttphone.core.MTTPhoneCoreException;
import ru.tellevan.android.mttphone.ui.AbstractAction;
import ru.tellevan.android.mttphone.ui.ActionTable;
import ru.tellevan.android.mttphone.ui.AddressText;

public class MTTPhoneController {
	/**
	 * Replaced by setActivity; handlers read it when they execute, not when they are built, so
	 * they always act on the latest screen.
	 */
	private Activity context;
	private NDHeader header;
	private ActionTable mActionTable;
	
	public MTTPhoneController(MTTPhoneActivity phoneActivity, NDHeader header) {
		context = phoneActivity;
		this.header = header;
		
		// Built after context is assigned because each action's constructor resolves its name
		// through getString, which reads context.
		mActionTable = new ActionTable();
		mActionTable.addAction(new EditAddAction());
		mActionTable.addAction(new EditDelAction());
		mActionTable.addAction(new EditClearAction());
		mActionTable.addAction(new SendMessageAction());
		mActionTable.addAction(new AddOrEditContactAction());
		mActionTable.addAction(new ShowMenuAction());
		mActionTable.addAction(new CallAction());
		mActionTable.addAction(new RecallAction());
		mActionTable.addAction(new HangAction());
		mActionTable.addAction(new VoiceMailAction());
		mActionTable.addAction(new CallByGSMAction());
		
		mActionTable.addAction(new ContextMenuDoneAction());
		mActionTable.addAction(new ContextMenuRemoveAction());
		mActionTable.addAction(new ContextMenuNewMessageAction());
		mActionTable.addAction(new ContextMenuBackAction());
		mActionTable.addAction(new ContextMenuNewAccountAction());
		mActionTable.addAction(new ContextMenuChangeAccountAction());
		mActionTable.addAction(new ContextMenuRemoveAllAction());
		
		mActionTable.addAction(new OpenDialerWithNumberAction());
		
		// Gives the header the table so its buttons can trigger actions by name.
		header.setActionTable(mActionTable);
	}
	
	/**
	 * Only swaps the reference the handlers use; the action table is attached to a header in the
	 * constructor alone.
	 */
	public void setHeader(NDHeader header) {
		this.header = header;
	}

	public String getString(int string) {
		return context.getResources().getString(string);
	}
	
	public ActionTable getActionTable() {
		return mActionTable;
	}
	
	public void setActivity(Activity activity) {
		context = activity;
	}
	
	
	public void exec(String actionName, String string) {
		mActionTable.exec(actionName, string);
	}
	
	public void exec(String actionName, MotionEvent motionEvent) {
		mActionTable.exec(actionName, motionEvent);
	}
	
	/**
	 * findViewById returns null when the current layout lacks this view, and the cast keeps that
	 * null, so callers test for it.
	 */
	public static AddressText getAddressView(Activity activity) {
		return (AddressText) activity.findViewById(R.id.SipUriAdress);
	}
	
	public static TextView getDTMFAddress(Activity activity) {
		return (TextView) activity.findViewById(R.id.SipUri);
	}
	
	protected class OpenDialerWithNumberAction extends AbstractAction {
		public OpenDialerWithNumberAction() {
			super(getString(R.string.MTTOPEN_DIALER_WITH_NUMBER));
		}

		@Override
		public void exec(String value) {
			// Only screens implementing NDContactNumberDispenser can supply a number; on any other
			// screen the action does nothing.
			if (context instanceof NDContactNumberDispenser) {
				ActivityManager.openDialerWithNumber(
						context, 
						((NDContactNumberDispenser) context).getContactNumber());
			}
		}
	}
	
	protected class ContextMenuRemoveAllAction extends AbstractAction {
		public ContextMenuRemoveAllAction() {
			super(getString(R.string.MTTCONTEXT_REMOVE_ALL));
		}

		@Override
		public void exec(String value) {
			if (context instanceof RemoveableElements) {
				((RemoveableElements)context).removeAllElements();
			}
		}
	}
	
	protected class ContextMenuChangeAccountAction extends AbstractAction {
		public ContextMenuChangeAccountAction() {
			super(getString(R.string.MTTCONTEXT_CHANGE_ACCOUNT));
		}

		@Override
		public void exec(String value) {
			if (MTTPhoneActivity.isInstanciated()) {
				MTTPhoneActivity phoneActivity = MTTPhoneActivity.instance();
				phoneActivity.showAccountSelector();
			}
		}
	}
	
	protected class ContextMenuNewAccountAction extends AbstractAction {
		public ContextMenuNewAccountAction() {
			super(getString(R.string.MTTCONTEXT_NEW_ACCOUNT));
		}

		@Override
		public void exec(String value) {
			ActivityManager.startAccountEditor(context, null);
		}
	}
	
	protected class ContextMenuBackAction extends AbstractAction {
		public ContextMenuBackAction() {
			super(getString(R.string.MTTCONTEXT_BACK));
		}

		@Override
		public void exec(String value) {
			// The BACK code is passed as the keyCode argument; the KeyEvent itself is a down event
			// with an unknown key.
			context.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(0, 0));
		}
	}
	
	protected class ContextMenuNewMessageAction extends AbstractAction {
		public ContextMenuNewMessageAction() {
			super(getString(R.string.MTTCONTEXT_NEW_MESSAGE));
		}

		@Override
		public void exec(String value) {
			// The same header button means "new message" on the messages screen and "edit" on the
			// contact screen.
			if (context instanceof NDMessagesActivity) {
				((NDMessagesActivity)context).onContextMenuButtonPressed(NDHeader.NEW_MESSAGE_BUTTON);	
			}
			else if (context instanceof ContactInfoActivity) {
				((ContactInfoActivity)context).onHeaderMenuButtonPressed(NDHeader.EDIT_BUTTON);
			}
		}
	}
	
	protected class ContextMenuRemoveAction extends AbstractAction {

		public ContextMenuRemoveAction() {
			super(getString(R.string.MTTCONTEXT_REMOVE));
		}

		@Override
		public void exec(String value) {
			// Branch order matters: a screen that is both ContactInfoActivity or NDAccountEditor
			// and RemoveableElements takes the earlier branch and never starts a removal.
			if (context instanceof ContactInfoActivity) {
				((ContactInfoActivity)context).onHeaderMenuButtonPressed(NDHeader.FAVORITE_BUTTON);
			}
			else if (context instanceof NDAccountEditor) {
				((NDAccountEditor)context).onDeleteButtonClicked();
			}
			else if (context instanceof RemoveableElements) {
				((RemoveableElements)context).initiateRemoveOperation();
				// Puts the header into selection mode with only Done and Remove all;
				// ContextMenuDoneAction restores the default buttons.
				header.setContextMenuButtonsVisible(new Integer[] {
						NDHeader.DONE_BUTTON,
						NDHeader.REMOVE_ALL_BUTTON
				});
			}
		}
	}

	protected class ContextMenuDoneAction extends AbstractAction {

		public ContextMenuDoneAction() {
			super(getString(R.string.MTTCONTEXT_DONE));
		}

		@Override
		public void exec(String value) {
			// Default buttons come back first, whatever the screen type, and only then is the save
			// or removal run.
			header.showDefaultButtons();
			if (context instanceof NDAccountEditor) {
				((NDAccountEditor) context).onSaveButtonClicked();
			} else if (context instanceof RemoveableElements) {
				((RemoveableElements) context).removeSelectedElements();
			}
		}
	}

	protected class CallByGSMAction extends AbstractAction {
		public CallByGSMAction() {
			super(getString(R.string.MTTCALLBYGSM));
		}

		@Override
		public void exec(String value) {
			
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
			
			// Dialing through the system telephony only happens when the "call_by_gsm" preference
			// is true; it defaults to false, and an empty field does nothing either way.
			boolean flag = pref.getBoolean("call_by_gsm", false);
		
			AddressText mAddress = getAddressView(context);
			String numb = mAddress.getText().toString();
			if (numb.length() > 0) {
				if (flag) {
					Intent i = new Intent();
					i.setAction(Intent.ACTION_CALL);
					// The raw field text is appended to the scheme, e.g. "12345" gives tel:12345,
					// and ACTION_CALL starts the call without a confirmation screen.
					Uri uri = Uri.parse("tel:"+numb);
					i.setData(uri);
					context.startActivity(i);
				}
				
			}
		}
	}
	
	protected class VoiceMailAction extends AbstractAction {
		public VoiceMailAction() {
			super(getString(R.string.MTTVOICE_EMAIL));
		}

		@Override
		public void exec(String value) {
			
		}
	}
	
	
	
	/**
	 * Holds the redial target independently of any view; a single string backs both getTo and
	 * getText.
	 */
	private class WorkAddress implements MTTPhoneManager.AddressType{

		private String addr = "";
		private String dname= "";
		@Override
		public void setTo(String to) {
			addr = to;
		}

		@Override
		public void setText(CharSequence to) {
			addr = (String)to;
		}
		
		public String getTo() {
			return addr;
		}

		public CharSequence getText() {
			return addr;
		}

		@Override
		public void setDisplayedName(String name) {
			dname = name;
		}
		
		@Override
		public String getDisplayedName() {
			return dname;
		}

	
	}
	

	protected class RecallAction extends AbstractAction{
		/**
		 * Milliseconds the background thread sleeps after the hang-up before dialing again.
		 */
		private final static long WAIT_TIME = 1000;
		public RecallAction() {
			super(getString(R.string.MTTRECALL));
		}

		/**
		 * Written on every exec and read later by the background thread, so a second exec before
		 * the sleep ends replaces the address that thread dials.
		 */
		WorkAddress address;
		Activity activity;

		@Override
		public void exec(String value) {
			MTTPhoneCore lc = MTTPhoneManager.getLc();
			if(lc!=null){
				MTTPhoneCall call = lc.getCurrentCall();
				address = new WorkAddress();
				activity = context;
				// With no current call the address stays empty, and the thread later skips dialing
				// because getTo has length 0.
				if (call != null){
				MTTPhoneAddress addr = call.getRemoteAddress();
				address.setTo(addr.getUserName());
				lc.terminateCall(call);
				}
				Boolean flag = (lc !=null) && (lc.isNetworkReachable()); 
				if (flag){
				// Runs off the UI thread so the sleep doesn't block it; the wrong-address callback
				// is posted back to the activity's UI thread.
				Thread  processor = new Thread(
						new Runnable(){
							@Override
							public void run() {
								try {
									Thread.sleep (WAIT_TIME);
									if (address!=null && address.getTo().length() > 0) {
										try {
											// A pending incoming call is answered instead of
											// placing the redial.
											if (!MTTPhoneManager.getInstance().acceptCallIfIncomingPending()) {
												MTTPhoneManager.getInstance().newOutgoingCall(address);
											}
										} catch (MTTPhoneCoreException e) {
											MTTPhoneManager.getInstance().terminateCall();
											if (activity instanceof DialerActivity) {
												activity.runOnUiThread(new Runnable() {
													@Override
													public void run() {
														((DialerActivity)activity).onWrongDestinationAddress();
													}
												});
											}
										}
									}
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}  

						}
				);

				processor.start();
				}else{
					// Reached only when the network is unreachable; nothing is hung up twice
					// because the termination above already ran.
					MTTDialog.showSimpleAlertDialog(context, context.getString(R.string.alert_dialog_network_unreachable), context.getString(R.string.alert_dialog_network_unreachable_button_text));
				}
			}
		}
	}
	
	protected class HangAction extends AbstractAction {

		public HangAction() {
			super(getString(R.string.MTTHANG));
		}

		@Override
		public void exec(String value) {
			MTTPhoneCore lc = MTTPhoneManager.getLc();
			// No core object means there is no call to end.
			if (lc == null) {
				return;
			}
			MTTPhoneCall call = lc.getCurrentCall();
			if (call != null) {
				lc.terminateCall(call);
			}
		}
	}
	

	protected class CallAction extends AbstractAction {
		public CallAction() {
			super(getString(R.string.MTTCALL));
		}

		@Override
		public void exec(String value) {
			MTTPhoneCore lc = MTTPhoneManager.getLc();
			
			// False both when the core is missing and when the network is unreachable; either way
			// the alert below is shown.
			Boolean flag = (lc !=null) && (lc.isNetworkReachable());
		    
			if (flag){
				AddressText mAddress = getAddressView(context);

				if (mAddress != null) {
					try {
						// acceptCallIfIncomingPending is evaluated first, so a pending incoming
						// call is answered even when the field is empty; an outgoing call needs
						// non-empty text.
						if (!MTTPhoneManager.getInstance().acceptCallIfIncomingPending() && mAddress.getText().length() > 0) {
							
							// Records "direct_call" under the dialog_shown preference key before
							// dialing.
							PhonePreferenceManager.putString(R.string.dialog_shown, "direct_call", context);
							
							PhonePreferenceManager.getString(R.string.dialog_shown, "", context);

							
							MTTPhoneManager.getInstance().newOutgoingCall(mAddress);
						}
					} catch (MTTPhoneCoreException e) {
						// On a core failure any call is torn down and a dialer screen is told the
						// destination was rejected.
						MTTPhoneManager.getInstance().terminateCall();
						if (context instanceof DialerActivity) {
							((DialerActivity)context).onWrongDestinationAddress();
						}
					}
				}
			}else {
				MTTDialog.showSimpleAlertDialog(context, context.getString(R.string.alert_dialog_network_unreachable), context.getString(R.string.alert_dialog_network_unreachable_button_text));
			}
		}
	}
	
	

	protected class AddOrEditContactAction extends AbstractAction {
		public AddOrEditContactAction() {
			super(getString(R.string.MTTADD_OR_EDIT_CONTACT));
		}

		@Override
		public void exec(String value) {
			// A screen that can supply a number opens add-or-edit for that number; any other
			// screen opens a blank new contact.
			if (context instanceof NDContactNumberDispenser) {
				MTTContact contact = new MTTContact(context);
				String contactNumber = ((NDContactNumberDispenser)context).getContactNumber();
				AddOrEditContact.addOrEditContactByNumber(context, contact, contactNumber);
				
			}
			else {
				AddOrEditContact.addNewContact(context, "", "");
			}
		}
	}
	
	protected class ShowMenuAction extends AbstractAction {
		public ShowMenuAction() {
			super(getString(R.string.MTTOPEN_MENU));
		}

		@Override
		public void exec(String value) {
			context.openOptionsMenu();
		}
	}
	
	protected class SendMessageAction extends AbstractAction {
		public SendMessageAction() {
			super(getString(R.string.MTTSEND_MESSAGE));
		}

		@Override
		public void exec(String value) {
			if (context instanceof NDContactNumberDispenser) {
				String phone = ((NDContactNumberDispenser)context).getContactNumber();
				
				// Chat opens only for numbers longer than 10 characters that pass
				// isYouMagicNumber; a 10-character number always gets the toast.
				if ((phone.length() > 10) && MTTContactItem.isYouMagicNumber(phone)) {
					context.startActivity(NDChat.chatIntent(context, phone));
				}
				else
				{
					Toast.makeText(context, context.getString(R.string.message_button_toast),
							Toast.LENGTH_LONG).show();
				}				
			}
		}
	}
	
	protected class EditClearAction extends AbstractAction {
		private AdditionalAction additionalAction = new AdditionalAction();

		public EditClearAction() {
			super(getString(R.string.MTTEDIT_CLEAR));
		}

		@Override
		public void exec(String value) {
			
			AddressText mAddress = getAddressView(context);
			if (mAddress != null) {
				// The text is read before clearing so the codes below can be checked against it.
				String str = mAddress.getText().toString();
				procAdditionSequence(str, context);
				
				// Exactly five asterisks open the errors screen; the field is still cleared
				// afterwards.
				if(str.equals("*****")) {
					ActivityManager.showErrorsActivity(context);
				}
				mAddress.requestFocus();
				// After clearing, the dialer's number history is reset with an empty string.
				mAddress.setText("");
				if (context instanceof DialerActivity) {
					((DialerActivity) context).onEditAction();
					((DialerActivity) context)
							.updateTelephoneNumberHistory("");
				}
			}
			// Runs even when the address view is missing.
			if (context instanceof DialerActivity) {
				((DialerActivity) context).onClearAction();
			}
		}

		// Opens AdditionalActivity when the text is four alternating runs of '*' and '#'
		// with Fibonacci lengths (1, 1, 2, 3) followed by a single trailing '+'.
		private void procAdditionSequence(String str, Activity context) {

			// When additionalAction handles the text, the sequence check is skipped.
			if (additionalAction.exec(str, context))
				return;
			
			boolean flag = true;
			int[] keys = { '*', '#' };
			int num_key = 0;
			// Run counter starting at 1: odd values expect '*', even values '#', and reaching 5
			// means four runs matched.
			int isfirst = 1;
			int lastfib = 1;
			int lastfib2 = 0;

			do {

				// Running out of text before all runs and the '+' are matched ends the check
				// silently, e.g. "*#**" opens nothing.
				if (num_key >= str.length()) {
					break;
				}

				// Traced: run 1 is one '*', run 2 one '#', run 3 two '*', run 4 three '#', so
				// "*#**###+" launches the activity.
				int key = keys[(isfirst + 1) % 2];
				int fib = lastfib + lastfib2;

				if (isfirst < 5) {

					for (int i = 0; i < lastfib; i++) {

						// A wrong character or text ending mid-run clears flag, which ends the
						// loop.
						if (num_key >= str.length() || str.charAt(num_key++) != key) {
							flag = false;
							break;
						}
					}
					if (flag) {
						lastfib2 = lastfib;
						lastfib = fib;
						isfirst += 1;
					}
				} else {
					// The '+' must be the last character; "*#**###+1" launches nothing.
					if (str.charAt(num_key) == '+'
							&& num_key == str.length() - 1) {
						context.startActivity(new Intent(Intent.ACTION_MAIN).setClass(context, AdditionalActivity.class));
					}
					return;
				}

			} while (flag);

		}
	}
	
	protected class EditDelAction extends AbstractAction {
		public EditDelAction() {
			super(getString(R.string.MTTEDIT_DEL));
		}

		@Override
		public void exec(String value) {
			AddressText mAddress = getAddressView(context);
			if (mAddress != null) {
				mAddress.requestFocus();
				int lBegin = mAddress.getSelectionStart();
				int lEnd = mAddress.getSelectionEnd();
				// A bare caret deletes the character before it, e.g. "123" with the caret at 2
				// becomes "13"; a caret at 0 deletes nothing; a selection deletes the selected
				// range.
				if (lBegin > 0 && lBegin == lEnd) {
					mAddress.getEditableText().delete(lBegin - 1, lBegin);
				} else if (lBegin != lEnd) {
					mAddress.getEditableText().delete(lBegin, lEnd);
				}
				if (context instanceof DialerActivity) {
					((DialerActivity) context).onEditAction();
					((DialerActivity) context).updateTelephoneNumberHistory(mAddress.getEditableText().toString());
				}
			}
			if (context instanceof DialerActivity) {
				((DialerActivity) context).onDelAction();
			}
		}
	}
	protected class EditAddAction extends AbstractAction {
		protected EditAddAction() {
			super(getString(R.string.MTTEDIT_ADD));
		}

		@Override
		public void exec(String value) {
			MTTPhoneCore lc = MTTPhoneManager.getLc();
			// In the normal in-call state the keys become DTMF tones and are appended to the DTMF
			// display; in any other state they go into the dialer's address field.
			if (IncallActivity.getState() == IncallActivity.NORMAL_OPERATION_STATE) {
				
				if (lc.isIncall()) {
					lc.stopDtmf();
					// Any running tone is stopped first, then each character is sent as its own
					// tone.
					for (int cnt = 0; cnt < value.length(); ++cnt) {
						lc.sendDtmf(value.charAt(cnt));
					}
					TextView mDTMFAddress = getDTMFAddress(context);
					if (mDTMFAddress != null) {
						mDTMFAddress.setText(mDTMFAddress.getText() + value);
					}
					
				}
			}
			else {
				AddressText mAddress = getAddressView(context);
				if (mAddress != null && context instanceof DialerActivity) {
					((DialerActivity)context).addSymbols(mAddress, value);
					((DialerActivity)context).updateTelephoneNumberHistory(mAddress.getEditableText().toString());
				}
			}
			// Called in both states, whether the keys went to the call or the field.
			if (context instanceof DialerActivity) {
				((DialerActivity)context).onEditAction();
			}
		}
	}
	
}
