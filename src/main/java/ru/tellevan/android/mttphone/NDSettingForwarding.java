/*
 * Shows and edits a follow-me call forwarding plan for the current account. The base network
 * setting fetches the plan on a background task, and setDataToView fills three chained forwarding
 * rows from it; edits are turned back into a plan and saved through saveSetting. The plan is
 * shifted on the way in and on the way out: entry 0 carries the account's username, and each row's
 * delay travels with the entry that holds the phone before it. The title and picture act as one
 * on/off switch, and its selected state decides whether getDataFromViews sends the rows or an
 * empty plan. Saves are triggered by row focus changes, editor actions and performAction.
 */
package ru.tellevan.android.mttphone;

import android.app.Activity;
import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ru.tellevan.android.mttphone.json.JSONErrorData;
import ru.tellevan.android.mttphone.json.JSONParserError;
import ru.tellevan.android.mttphone.json.followme.FollowMe;
import ru.tellevan.android.mttphone.json.followme.FollowMeItem;
import ru.tellevan.android.mttphone.json.followme.JSONFollowMeItem;
import ru.tellevan.android.mttphone.ui.NDCallForwardingTimeoutView;

public class NDSettingForwarding
        extends NDSettingNetwork<List<FollowMeItem>, NDJSONRequestData, NDFollowMeSaveData>
        implements NDSetting<Boolean>, NDSettingAction {
	
	/**
	 * Delay preset on the first row when forwarding is switched on, and the timeout put on the
	 * last outgoing entry, which has no row delay of its own.
	 */
	private static final int PRIMARY_DELAY = 5;
	/**
	 * DELAY_MIN and DELAY_MAX bound each row delay in processOutgoingItems, which writes any
	 * clamped value back to the row.
	 */
	private static final int DELAY_MAX = 90;
	private static final int DELAY_MIN = 1;
	
	/**
	 * Kept for performAction, whose only parameter is a Context; the base class holds its own
	 * private copy.
	 */
	private ViewGroup root;
	
	public NDSettingForwarding(ViewGroup root, Activity context) {
		super(
			root,
			context,
			new Operation<List<FollowMeItem>, NDJSONRequestData>() {
    			@Override
    			public List<FollowMeItem> calculate(NDJSONRequestData data) {
    				// Runs on the background task, and each parsed entry becomes a FollowMeItem in
    				// server order.
    				List<FollowMeItem> result = new ArrayList<FollowMeItem>();
    				List<Either<JSONFollowMeItem, List<JSONParserError>>> response = 
    					FollowMe.getFollowMePlan(
    						data.getUsername(), 
    						data.getPassword(),
    						data.getContext()
    					);
    				
    				int l = response.size();
    				for (int i = 0; i < l; ++i) {
    					if (response.get(i).isA()) {
    						result.add(new FollowMeItem(response.get(i).getA()));
    					} else {
    						// At the first entry that failed to parse, errors from every failed
    						// entry in the whole response are stored and the list is emptied, so a
    						// partly bad plan is shown as off rather than half filled.
    						List<JSONParserError> errors = new ArrayList<JSONParserError>();
    						for (Either<JSONFollowMeItem, List<JSONParserError>> value : response) {
    							if (value.isB()) {
    								errors.addAll(value.getB());
    							}
    						}
    						JSONErrorData.storeErrorData(errors, context);
    						result.clear();
    						break;
    					}
    				}
    				
    				return result;
    			}
        	},
        	new Operation<Boolean, NDFollowMeSaveData>() {
        		@Override
        		public Boolean calculate(NDFollowMeSaveData data) {
        			// The Boolean result reaches the base save callback, which shows an error
        			// toast when it is false.
        			return FollowMe.setFollowMePlan(
        				data.getUsername(), 
        				data.getPassword(),
        				data.getFollowMeItems(),
        				data.getContext()
        			);
        		}
        	},
        	new NDJSONRequestData(
        		AccountData.getCurrentAccountData(context),
        		context
        	)
       	);
		
		this.root = root;
		
		View.OnClickListener clickListener = new View.OnClickListener() {
			public void onClick(View v) {
				// The title's selected state is the switch state, so each click flips it.
				boolean on = root.findViewById(R.id.call_forwarding_title).isSelected();
				turnOn(root, !on);
			}
		};
		
		root.findViewById(R.id.call_forwarding_title).setOnClickListener(clickListener);
		root.findViewById(R.id.pic).setOnClickListener(clickListener);
		
		// Links the rows in layout order, forwarding1 to forwarding2 to forwarding3.
		NDCallForwardingTimeoutView[] forwardings = getCallForwardingViews(root);
		forwardings[0].setNextView(forwardings[1]);
		forwardings[1].setNextView(forwardings[2]);
	}

	/**
	 * Switching on shows the phones block and the first row preset to PRIMARY_DELAY, leaving the
	 * other rows' visibility as it was. Switching off clears every row, so switching back on
	 * starts from cleared rows.
	 */
	private void turnOn(ViewGroup root, boolean on) {
		setTitleAndPictureOn(root, on);
		root.findViewById(R.id.call_forwarding_phones).setVisibility(on ? View.VISIBLE : View.GONE);
		
		if (on) {
			NDCallForwardingTimeoutView firstForwarding = 
				(NDCallForwardingTimeoutView) root.findViewById(R.id.forwarding1);
			firstForwarding.setVisibility(View.VISIBLE);
			firstForwarding.setDelay(PRIMARY_DELAY);
		} else {
			// Чистим все
			NDCallForwardingTimeoutView[] forwardingViews = getCallForwardingViews(root);
			for (NDCallForwardingTimeoutView i : forwardingViews) {
				i.clear();
			}
		}
	}
	
	private void setTitleAndPictureOn(ViewGroup root, boolean on) {
		root.findViewById(R.id.call_forwarding_title).setSelected(on);
		root.findViewById(R.id.pic).setSelected(on);
	}
	
	/**
	 * Looks the rows up afresh on each call; this order is the order in which delays and phones
	 * are placed in the plan.
	 */
	private NDCallForwardingTimeoutView[] getCallForwardingViews(ViewGroup root) {
		return new NDCallForwardingTimeoutView[] {
			(NDCallForwardingTimeoutView) root.findViewById(R.id.forwarding1),
			(NDCallForwardingTimeoutView) root.findViewById(R.id.forwarding2),
			(NDCallForwardingTimeoutView) root.findViewById(R.id.forwarding3)
		};
	}

	@Override
	public void setupSettingsSavers(ViewGroup root, Activity context) {
		NDCallForwardingTimeoutView[] forwardingViews = getCallForwardingViews(root);
	
		View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
	        // Saves on focus gain and on focus loss alike, since hasFocus is not checked.
	        public void onFocusChange(View v, boolean hasFocus) {
	        	saveSetting();
	        }
	    };
	
	    TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
	        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
	        	saveSetting();
	            // Returning false leaves the action unconsumed, so the editor's default handling
	            // still runs.
	            return false;
	        }
	    };
	    
	    for (NDCallForwardingTimeoutView i : forwardingViews) {
			i.setOnFocusChangeListener(focusListener);
			i.setOnEditorActionListener(editorActionListener);
		}
	}
	
	/**
	 * Drops entry 0 and pairs each later entry's order and number with the timeout of the entry
	 * before it, which undoes processOutgoingItems. Example: [(0,own,20),(1,A,30),(2,B,5)] gives
	 * [(1,A,20),(2,B,30)], so row 1 shows A with 20 and row 2 shows B with 30. A list with zero or
	 * one entry gives an empty result.
	 */
	private List<FollowMeItem> processIncomingItems(List<FollowMeItem> items) {
		List<FollowMeItem> result = new ArrayList<FollowMeItem>();
		
		int l = items.size();
		for (int i = 1; i < l; ++i) {
			FollowMeItem item = items.get(i); 
			result.add(new FollowMeItem(item.getOrder(), item.getNumber(), items.get(i-1).getTimeout()));
		}
		
		return result;
	}
	
	/**
	 * Builds entries 0..n: entry 0 holds username, entry i+1 holds row i's phone as normalized by
	 * TelephoneNumber.uniform, row i's delay goes on entry i, and the last entry gets
	 * PRIMARY_DELAY. Example with rows (A,20),(B,30),(blank,7): timeouts are [20,30,7,5] and the
	 * entries are (0,own,20),(1,A,30),(2,B,7), while entry 3 is dropped as blank. A blank phone
	 * keeps its index as order, so orders can have gaps.
	 */
	private List<FollowMeItem> processOutgoingItems(String username, NDCallForwardingTimeoutView[] views) {
		List<FollowMeItem> result = new ArrayList<FollowMeItem>();
		
		int l = views.length;
		int timeOuts[] = new int[l+1];
		
		timeOuts[l] = PRIMARY_DELAY;
		
		for (int i = 0; i < l; ++i) {
			int delay = views[i].getDelay();
			// Out-of-range delays are clamped and written back to the row, so 120 becomes 90 and 0
			// becomes 1.
			if (delay > DELAY_MAX) {
				delay = DELAY_MAX;
				views[i].setDelay(delay);
			} else if (delay < DELAY_MIN) {
				delay = DELAY_MIN;
				views[i].setDelay(delay);
			}
			timeOuts[i] = delay;
		}

		String[] phones = new String[l+1];
		phones[0] = username;
		for (int i = 0; i < l; ++i) {
			phones[i+1] = TelephoneNumber.uniform(views[i].getPhone());
		}
		
		for (int i = 0; i < l+1; ++i) {
			if (phones[i].trim().length() > 0) {
				result.add(new FollowMeItem(i, phones[i], timeOuts[i]));
			}
		}
		
		return result;
	}

	@Override
	public void setDataToView(ViewGroup root, List<FollowMeItem> result) {
		// More than one entry means there is at least one forwarding entry after entry 0, and that
		// is what counts as on.
		boolean on = result.size() > 1;
		turnOn(root, on);
		
		List<FollowMeItem> resultProcessed = processIncomingItems(result);
		NDCallForwardingTimeoutView[] forwardingViews = getCallForwardingViews(root);
		
		int size = forwardingViews.length;
		int l = resultProcessed.size();
		
		// Rows with data are shown and filled, the first unused row stays visible as an empty slot
		// while on, and the remaining rows are hidden. Example: 3 entries give 2 processed items,
		// so rows at index 0 and 1 are filled and the row at index 2, where i == l, is shown
		// empty.
		for (int i = 0; i < size; ++i) {
			if (i < l) {
				forwardingViews[i].setVisibility(View.VISIBLE);
				forwardingViews[i].setData(resultProcessed.get(i));
			} else if (i == l) {
				forwardingViews[i].setVisibility(on ? View.VISIBLE : View.GONE);
			} else {
				forwardingViews[i].setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Request mode shows the progress bar in place of the picture. Request and offline modes hide
	 * the phones and disable the switch, so it cannot be flipped before a plan is known.
	 */
	private void setupInterface(ViewGroup root, boolean showPhones, boolean showProgressBar,
			boolean unknownState) {
		root.findViewById(R.id.call_forwarding_phones).setVisibility(showPhones ? View.VISIBLE : View.GONE);
		root.findViewById(R.id.progressBar).setVisibility(showProgressBar ? View.VISIBLE : View.GONE);
		root.findViewById(R.id.pic).setVisibility(!showProgressBar ? View.VISIBLE : View.GONE);
		root.findViewById(R.id.pic).setEnabled(!unknownState);
		root.findViewById(R.id.call_forwarding_title).setEnabled(!unknownState); 
	}
	
	@Override
	public void setInterfaceRequestMode(ViewGroup root) {
		setupInterface(root, false, true, true);
	}

	@Override
	public void setInterfaceOfflineMode(ViewGroup root) {
		setupInterface(root, false, false, true);
	}

	@Override
	public void setInterfaceOnlineMode(ViewGroup root) {
		setupInterface(root, true, false, false);
	}

	@Override
	public NDFollowMeSaveData getData(ViewGroup root) {
		AccountData current = AccountData.getCurrentAccountData(getContext());
		return new NDFollowMeSaveData(
			current, 
			getDataFromViews(root), 
			getContext()
		);
	}
	
	/**
	 * When off, this returns an empty plan. When on, it sends the rows through
	 * processOutgoingItems, which may rewrite clamped delays in the rows.
	 */
	private List<FollowMeItem> getDataFromViews(ViewGroup root) {
		AccountData current = AccountData.getCurrentAccountData(getContext());
		
		List<FollowMeItem> list;
		
		if (root.findViewById(R.id.call_forwarding_title).isSelected()) {
			list =	processOutgoingItems(
				current.getUsername(getContext()),
				getCallForwardingViews(root)
			);
		} else {
			list = new ArrayList<FollowMeItem>();
		}
		
		return list;
	}

	/**
	 * Saves only once a fetch result or a save has been recorded, and only when the views differ
	 * from that record, so nothing is sent before the first fetch returns.
	 */
	@Override
	public void performAction(Context context) {
		Either<List<FollowMeItem>, NDFollowMeSaveData> lastData = getLastSynchronizedData();
		
		if (lastData != null) {
			boolean dataChanged = dataIsChanged(root, lastData);
			
			if (dataChanged) {
				saveSetting();
			}
		}
	}

	/**
	 * Differing sizes or an empty current list count as changed; otherwise entries from index 1 on
	 * are compared with equalsItem, and index 0 is not compared. A fetched record holds the raw
	 * server list, and a saved record holds processOutgoingItems output, so both have the same
	 * shape as the current list.
	 */
	private boolean dataIsChanged(ViewGroup root,
			Either<List<FollowMeItem>, NDFollowMeSaveData> lastData) {
		boolean changed = false;
		
		List<FollowMeItem> current = getDataFromViews(root);
		List<FollowMeItem> saved;
		
		if (lastData.isA()) {
			saved = lastData.getA(); 
		} else {
			saved = lastData.getB().getFollowMeItems(); 
		}
		
		int cl = current.size();
		int sl = saved.size(); 
		
		if (cl != sl || cl <= 0) {
			return true;
		}
		
		for (int i = 1; i < cl; ++i) {
			if (!current.get(i).equalsItem(saved.get(i))) {
				return true;
			}
		}
		
		return changed;
	}
	
	@Override
	public View getView() {
		return null;
	}
	
	/**
	 * NDSetting stubs: this setting keeps no local value and writes nothing to preferences.
	 */
	@Override public void saveDataToPreferences(Context context) {
		
	}

	@Override public void setToDefault() {
		
	}

	@Override public void setValue(Boolean value) {
		
	}

	@Override public Boolean getValue() {
		return false;
	}
}
