/*
 * Switches one screen area between three exclusive states (a loading indicator, a text alert and a
 * list) by toggling view visibility. The constructor finds the alert and preloader views inside
 * the given parent, sets the alert text and starts in preloader mode. setMode then decides which
 * view is visible, while showPreloader swaps only the alert and the preloader and leaves the list
 * as it is.
 */
package ru.tellevan.android.mttphone.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import ru.tellevan.android.mttphone.R;

public class PreloaderAndAlert {
	
	public static final int PRELOADER_MODE = 0;
	public static final int ALERT_MODE = 1;
	public static final int NORMAL_MODE = 2;
	
	private TextView alert;
	private ViewGroup preloader;	
	private ListView listView;
	/**
	 * Holds the mode after substitution, so getMode returns NORMAL_MODE rather than PRELOADER_MODE
	 * when slowData is false.
	 */
	private int mode;
	
	/**
	 * Признак медленной загрузки данных; без него режим прелоадера сразу заменяется обычным режимом
	 */
	private final boolean slowData;
	
	

	public PreloaderAndAlert(ViewGroup parent, boolean slowData, String emptyListText,
			ListView listView) {
		
		alert = (TextView)parent.findViewById(R.id.alert);
		preloader = (ViewGroup)parent.findViewById(R.id.preloader);		
		this.listView = listView;
		alert.setText( emptyListText );
		this.slowData = slowData;
		
		setMode( PRELOADER_MODE );
		
	}
	
	public int getMode(){
		return mode;
	}
	
	public void changeAlertText( String alertText ){
		alert.setText( alertText );
	}
	
	public void setMode( int m ) {
		// The constructor's initial setMode(PRELOADER_MODE) therefore shows the list straight away
		// for fast data.
		if (m == PRELOADER_MODE && !slowData){
			m = NORMAL_MODE;
		}
		mode = m;
		// A value other than the three constants is stored in mode but changes no visibility.
		switch (mode) {
		case PRELOADER_MODE:
			alert.setVisibility(View.GONE);
			preloader.setVisibility(View.VISIBLE);
			listView.setVisibility(View.GONE);
			listView.setEnabled(false);
			break;

		case ALERT_MODE:
			alert.setVisibility(View.VISIBLE);
			preloader.setVisibility(View.GONE);
			listView.setVisibility(View.GONE);
			// The list's enabled state is left as it was before.
			break;

		case NORMAL_MODE:
			alert.setVisibility(View.GONE);
			preloader.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
			listView.setEnabled(true);
			break;
		}
	}
	
	public void showPreloader( boolean visible ){
		// The alert is visible exactly when the preloader is hidden.
		alert.setVisibility(!visible ? View.VISIBLE : View.GONE );
		preloader.setVisibility(visible ? View.VISIBLE : View.GONE );
	}

}
