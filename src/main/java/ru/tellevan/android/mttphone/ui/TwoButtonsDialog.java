package ru.tellevan.android.mttphone.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

public class TwoButtonsDialog extends DialogFragment {

	private Context context;
	private DialogClickListener listener;
	private DialogParameters parameters;
	
	/**
	 * Only for the system, which re-creates a shown dialog fragment through this constructor.
	 * Parameters, context and listener are not carried over, so such a copy closes at once.
	 */
	public TwoButtonsDialog() {
		super();
	}

	public TwoButtonsDialog( DialogParameters parameters, Context context, DialogClickListener listener){
		super();
		this.parameters = parameters;
		this.context = context;
		this.listener = listener;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (parameters == null) {
			setShowsDialog(false);
			dismiss();
		}
	}

	/**
	 * The dialog is rebuilt from the constructor's parameters, context and listener.
	 * savedInstanceState is not read.
	 */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return DialogFactory.getTwoButtonDialog( parameters, context, listener);
	}
}
