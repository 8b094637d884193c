/*
 * Accounts screen built on the activity_leaftabs layout with two tabs: YouMagic accounts first,
 * then all other accounts, each titled from string resources.
 */
package ru.tellevan.android.mttphone;

import android.view.Menu;

import ru.tellevan.android.mttphone.ui.LeafTabFragment;

public class NDAccounts extends NDSimpleTabsPagerActivity {

	protected int setContentView() {
		return R.layout.activity_leaftabs;
	}

	@Override
	protected LeafTabFragment[] setFragments() {
		LeafTabFragment[] fragments = new LeafTabFragment[2];
		fragments[0] = new NDAccountsYoumagic(getString(R.string.youmagic_accounts));
		fragments[1] = new NDAccountsNonYoumagic(getString(R.string.non_youmagic_accounts));
		return fragments;
	}
	public boolean onCreateOptionsMenu(Menu menu){
		super.onCreateOptionsMenu(menu);
		// Clears the help tag after the superclass builds the menu; the menu is always shown.
		getMenuManager().setHelpTag(null);
		return true;
	}
}
