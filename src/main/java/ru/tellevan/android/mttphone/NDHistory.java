/*
 * Hosts three history tabs (call history, voice2email and records) in the tabs pager and routes
 * the remove commands to whichever tab is current if that tab implements RemoveableElements; for
 * any other tab they do nothing.
 */
package ru.tellevan.android.mttphone;

import android.view.Menu;

import ru.tellevan.android.mttphone.ui.LeafTabFragment;

public class NDHistory extends NDSimpleTabsPagerActivity implements RemoveableElements {


	public final static int CALLS_HISTORY_FRAGMENT_ID = 0;
	public final static int VOICE2EMAIL_FRAGMENT_ID = 1;
	public final static int RECORDS_FRAGMENT_ID = 2;
	
	@Override
	protected int setContentView() {
		return R.layout.activity_leaftabs;
	}
	
	@Override
	protected LeafTabFragment[] setFragments() {
		LeafTabFragment[] fragments = new LeafTabFragment[] {
				new NDHistoryCalls(getString(R.string.history_calls)),
				new NDHistoryVoice2email(getString(R.string.history_voice2email)),
				new NDHistoryRecords(getString(R.string.history_records))
		};
		
		return fragments;
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		
		// Clears the help tag after the base class has built the menu; returning true keeps the
		// menu shown.
		getMenuManager().setHelpTag(null);
		return true;
	}

	@Override
	public void removeSelectedElements() {
		// The current id indexes getFragments() directly, so it must lie within the three-element
		// array.
		int id = getCurrentFragmentId();
		LeafTabFragment[] fragments = getFragments();		
		if (fragments[id] instanceof RemoveableElements) {
			((RemoveableElements) fragments[id]).removeSelectedElements();
		}
	}

	@Override
	public void removeAllElements() {
		int id = getCurrentFragmentId();
		LeafTabFragment[] fragments = getFragments();		
		if (fragments[id] instanceof RemoveableElements) {
			((RemoveableElements) fragments[id]).removeAllElements();
		}
	}

	@Override
	public void initiateRemoveOperation() {
		int id = getCurrentFragmentId();
		LeafTabFragment[] fragments = getFragments();		
		if (fragments[id] instanceof RemoveableElements) {
			((RemoveableElements) fragments[id]).initiateRemoveOperation();
		}
	}
}
