/*
 * Base tab fragment for simple screens: a subclass supplies the layout id and fills in the
 * inflated root in setupLayout, while onCreateView inflates through an MTTTheme_Light-wrapped
 * inflater so the layout is styled with that theme.
 */
package ru.tellevan.android.mttphone;

import android.content.Context;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ru.tellevan.android.mttphone.ui.LeafTabFragment;

public abstract class NDBasicTabFragment extends LeafTabFragment {

	public NDBasicTabFragment(String title) {
		super(title);
	}

	protected abstract int getLayoutId();

	protected abstract void setupLayout(ViewGroup root);

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		Context context = new ContextThemeWrapper(getActivity(),
				R.style.MTTTheme_Light);

		// Clone the inflater using the ContextThemeWrapper
		LayoutInflater localInflater = inflater.cloneInContext(context);

		ViewGroup root = (ViewGroup) localInflater.inflate(getLayoutId(),
				container, false);

		// Runs before the view is returned, on a root that is not yet attached to the container.
		setupLayout(root);

		return root;
	}

}
