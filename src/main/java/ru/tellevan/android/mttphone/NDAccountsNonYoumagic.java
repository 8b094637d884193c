/*
 * Second accounts tab, reusing NDAccountsYoumagic but keeping only accounts whose domain differs
 * from youmagicDomain. It has its own layout, shows nothing when empty and has no registration
 * footer.
 */
package ru.tellevan.android.mttphone;

import android.view.ViewGroup;

public class NDAccountsNonYoumagic extends NDAccountsYoumagic {

	public NDAccountsNonYoumagic(String tabTitle){
		super(tabTitle);
	}

	public Filter<AccountItem> getFilter() {
		return new Filter<AccountItem>() {
			public boolean isOk(AccountItem accountItem) {
				// Because equals is called on youmagicDomain, an item with a null domain is kept.
				return ! (youmagicDomain.equals(accountItem.getDomain()));
			}
		};
	}

	public int getLayout(){
		return R.layout.nd_accounts_non_ym;
	}
	
	public void setupNoAccountsView(ViewGroup scrollView) {
	}
	
	public boolean needRegistrationFooter() {
		return false;
	}
	
	@Override
	public String getCallbackKey() {
		return "wetrr~~~~~~";
	}
}
