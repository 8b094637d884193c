/*
 * Screen listing payment options for topping up the account. Each option view opens an external
 * payment page through gotoPayment, with the link taken from a constant or a string resource. One
 * link has the user's number appended, normalized by TelephoneNumber.uniform and cut to its last
 * ten characters. The menu built by MTTActivity is trimmed of its help and about entries.
 */
package ru.tellevan.android.mttphone;

import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

public class PaymentsActivity extends MTTActivity {
	private static final String PAYMENT_YOUMAGIC_URL = "http://www.youmagic.com/ru/home/30";
	private static final String PAYMENT_W1_URL = "http://oplata.w1.ru/p/mtt/?phone=";
	private static final String PAYMENT_YANDEX_URL = "http://money.yandex.ru/shop.xml?scid=1799&from=isrch";
	private static final String PAYMENT_WEBMONEY_URL = "https://telepay.wmtransfer.com/paymentForm.aspx?c=560";
	private static final String PAYMENT_QIWI_URL = "https://w.qiwi.ru/features.action";
	private static final String PAYMENT_MASTERCARD_URL = "https://secure.payonlinesystem.com/ru/payment/mtt/m/mobile/";
	private static final String PAYMENT_VISA_URL = "https://secure.payonlinesystem.com/ru/payment/mtt/m/mobile/";

	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.payments);
		
		final ImageButton backButton = (ImageButton)findViewById(R.id.payments_back_button);
		backButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		final TextView payment_youmagic = (TextView) findViewById(R.id.payment_youmagic);
		// The label is stored as HTML in resources, so Html.fromHtml renders it instead of showing
		// raw markup.
		payment_youmagic.setText(Html.fromHtml(getText(R.string.payment_youmagic).toString()));
		payment_youmagic.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				final Resources resources = getResources();
				// The link is read from string resources at click time.
				gotoPayment(resources.getString(R.string.PAYMENT_YOUMAGIC_URL));
			}
		});

		// Computed once when the screen is created, so a later account change is not picked up
		// until the activity is recreated. An 11-character normalized number gives len 1 and keeps
		// its last ten characters. A number of ten or fewer characters gives len <= 0 and is used
		// whole.
		final String rest10;
		{
			final String userName = PhonePreferenceManager.getCurrentUsername(this);
			final String number11 = TelephoneNumber.uniform(userName);
			final int len = number11.length()-10;
			rest10 = (len>0) ? number11.substring(len) : number11;
		}

		final ImageView payment_w1 = (ImageView) findViewById(R.id.payment_w1);
		payment_w1.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
 
				// Only this option carries the number, appended to its base link as the query
				// value.
				gotoPayment(PAYMENT_W1_URL + rest10);
			}
		});
		final ImageView payment_yandex = (ImageView) findViewById(R.id.payment_yandex);
		payment_yandex.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				
				gotoPayment(PAYMENT_YANDEX_URL);
			}
		});
		final ImageView payment_webmoney = (ImageView) findViewById(R.id.payment_webmoney);
		payment_webmoney.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				
				gotoPayment(PAYMENT_WEBMONEY_URL);
			}
		});
		final ImageView payment_qiwi = (ImageView) findViewById(R.id.payment_qiwi);
		payment_qiwi.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				
				gotoPayment(PAYMENT_QIWI_URL);
			}
		});


		final ImageView payment_mastercard = (ImageView) findViewById(R.id.payment_mastercard);
		payment_mastercard.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				final Resources resources = getResources();
				gotoPayment(resources.getString(R.string.PAYMENT_MASTERCARD_URL));
			}
		});
		
		final ImageView payment_visa = (ImageView) findViewById(R.id.payment_visa);
		payment_visa.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
			
				final Resources resources = getResources();
				gotoPayment(resources.getString(R.string.PAYMENT_VISA_URL));
			}
		});

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		// These calls change the MenuManager created by super.onCreateOptionsMenu, so the super
		// call must run first.
		getMenuManager().offMenuItem(R.id.menu_help);
		getMenuManager().offMenuItem(R.id.menu_about);
		getMenuManager().setHelpTag(null);

		return true;
	}

	private void gotoPayment(final String url) {
		// ACTION_VIEW with a web URI lets the system choose a browser. startActivity throws
		// ActivityNotFoundException if no app can handle the intent.
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse(url));
		startActivity(i);
	}
}
