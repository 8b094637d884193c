/*
 * Drives the country-flag indicator beside a dialed number. The edit, clear and delete hooks all
 * re-check the current number. Depending on the result, the logo view replaces the flag views, or
 * a flag image is picked by setting the drawable's image level. setupFlagViews must run once the
 * layout is in place; until then the view fields are null, so switching and flag updates do
 * nothing. The flag level is the index of a country code in ansiCodes. previousTelephoneNumber
 * keeps the number from the last update, so the flag is recomputed only when the area code
 * changes.
 */
package ru.tellevan.android.mttphone;

import android.view.View;
import android.widget.ImageView;

/**
 * 
 * This class provides methods necessary to control the flag indication
 * 
 */

public class MTTFlagActivity extends MTTThemeActivity {
	
	/**
	 * These views stay null until setupFlagViews binds them, and every method here that touches
	 * them checks for null first.
	 */
	protected ImageView flag_background;
	protected ImageView flag_list;
	protected View shine;
	protected ImageView youmagicFlag;
	/**
	 * Holds the number as of the last updateCountryCodeAndFlag call; it starts as a default
	 * TelephoneNumber, which is compared against the first typed number.
	 */
	protected TelephoneNumber previousTelephoneNumber = new TelephoneNumber();

	// index in this table is the image level of the flag drawable
	protected static final String[] ansiCodes = {	"--",
														"KZ", 
														"RU", 
														"US", 
														"GR", 
														"NL", 
														"BE", 
														"FR", 
														"ES", 
														"CA",
		
														"GI", 
														"PT", 
														"LU", 
														"IS", 
														"IE", 

														"AL", 
														"MT", 
														"CY", 
														"FI", 
														"BG", 
														"HU", 
														"LT", 
														"LV", 
														"EE",
														"MD",
														"AM",
														"BY",
														"AD",
														"MC",
														"SM",
														"VA",
														"UA",
														"RS",
														"ME",
														"HR",
														"SI",
														"BA",
														"MK",
														"IT",
														"RO",
														"CH",
														"CZ",
														"SK",
														"LI",
														"AT",
														"GB",
														"DK",
														"SE",
														"NO",
														"PL",
														"DE",																			// ends Europe

														"MY",
														"AU",
														"ID",
														"PH",
														"NZ",
														"SG",
														"TH",
														"BN",
														"NR",
														"PG",
														"TO",
														"SB",
														"VU",
														"FJ",
														"PW",
														"WF",
														"CK",
														"NU",
														"WS",
														"KI",
														"NC",
														"TV",
														"PF",
														"TK",
														"FM",
														"MH",																		// ends Oceania

														"JP", 
														"KR", 
														"VN", 
														"KP", 
														"HK", 
														"MO", 
														"KH", 
														"LA", 
														"CN", 
														"BD", 
														"TW",																			// ends eastern asia

														"TR", 
														"IN", 
														"PK", 
														"AF", 
														"LK", 
														"MM", 
														"MV", 
														"LB", 
														"JO", 
														"SY", 
														"IQ", 
														"KW", 
														"SA", 
														"YE", 
														"OM", 
														"PS", 
														"AE", 
														"IL", 
														"BH", 
														"QA", 
														"BT", 
														"MN", 
														"NP",
														"IR",
														"TJ",
														"TM",
														"AZ",
														"GE",
														"KG",
														"UZ",

														"FK",
														"BZ",
														"GT",
														"SV",
														"HN",
														"NI",
														"CR",
														"PA",
														"FR",
														"HT",
														"PE",
														"MX",
														"CU",
														"AR",
														"BR",
														"CL",
														"CO",
														"VE",
														"FR",
														"BO",
														"GY",
														"EC",
														"FR",
														"PY",
														"FR",
														"SR",
														"UY",
														"NL",

														"EG", 
														"MA", 
														"DZ", 
														"IO", 
														"GB", 
														"SC", 
														"MG", 
														"ZA", 
														"SH", 
														"GL"																			// ends rest of world
												
												};
	
	/**
	 * This function binds ImageViews to flag and green bubble
	 * 
	 */
	
	public void setupFlagViews() {
		// findViewById returns null for an id missing from the current layout, which leaves the
		// matching field null and disables switching.
		flag_list = (ImageView)findViewById(R.id.flag_list);
		flag_background = (ImageView)findViewById(R.id.flag_background);
		shine = (View)findViewById(R.id.gloss);
		youmagicFlag = (ImageView)findViewById(R.id.youmagic_logo);
	}
	
	/**
	 * This function toggles the display of green bubble
	 * 
	 */

	protected void switchFromFlagToYouMagicLogo(boolean toYouMagicLogo) {
		// All four views must be bound, otherwise the call leaves the display unchanged.
		if ((flag_list != null) 
				&& (flag_background != null) 
				&& (youmagicFlag != null)
				&& (shine != null)) {
			// The logo and the flag group (background, flag, gloss) are shown exclusively, and
			// GONE also removes the hidden ones from layout.
			youmagicFlag.setVisibility(toYouMagicLogo ? View.VISIBLE : View.GONE);
			flag_background.setVisibility(toYouMagicLogo ? View.GONE : View.VISIBLE);
			flag_list.setVisibility(toYouMagicLogo ? View.GONE : View.VISIBLE);
			shine.setVisibility(toYouMagicLogo ? View.GONE : View.VISIBLE);
		}
	}
	
	/**
	 * This function updates flag picture on edit action
	 * 
	 */
	
	@Override
	protected void onEditAction() {
		// The edit, clear and delete hooks all take the same path, so any change to the number
		// re-evaluates logo and flag.
		updateCountryCodeAndFlag();
	}

	/**
	 * This function updates flag picture on clear action
	 * 
	 */
	
	@Override
	protected void onClearAction() {
		updateCountryCodeAndFlag();
	}

	/**
	 * This function updates flag picture on del action
	 * 
	 */
	
	@Override
	protected void onDelAction() {
		updateCountryCodeAndFlag();
	}
	
	/**
	 * This function updates flag picture
	 * 
	 */
	
	protected void updateCountryCodeAndFlag() {
		
		// For a secret code, detection is skipped and the uniform number is emptied, while the
		// visible logo/flag state is left as it was.
		if (currentTelephoneNumber.isSecretCode() != true) {
			// The uniform form is kept in a base-class field because updateCountryFlag reads it
			// afterwards to find the country code.
			currentNumberUniform = TelephoneNumber.uniform(currentTelephoneNumber.getNumberString());
			// This is false whenever MTTPhoneManager has no core, so the flag path is taken then.
			if(MTTContactItem.isYouMagicNumber(currentNumberUniform)) {
					// Views are toggled only when the logo state changes, not on every keystroke.
					if (currentTelephoneNumberIsYouMagic == false) {
						currentTelephoneNumberIsYouMagic = true;
						switchFromFlagToYouMagicLogo(true);
					}
			}
			else {
					if (currentTelephoneNumberIsYouMagic == true) {
						currentTelephoneNumberIsYouMagic = false;
						switchFromFlagToYouMagicLogo(false);
					}
					// The flag is recomputed only when the area code differs from the previous
					// number; otherwise the current image level stays.
					if ((currentTelephoneNumberIsYouMagic == false) 
							&& (TelephoneNumber.areaCodesAreDifferent(currentTelephoneNumber, previousTelephoneNumber))) {
						updateCountryFlag();
					}
			 }
		} else {
			currentNumberUniform = "";
		}
		// The snapshot is taken after every update, secret codes included, so the next comparison
		// is against this number.
		previousTelephoneNumber = new TelephoneNumber(currentTelephoneNumber);
	}
	
	/**
	 * This function looks for a level corresponding to ANSI code of the current country
	 * 
	 */
	
	protected int levelForANSI(String ansi) {
		
		// Level 0 is the "--" entry, used when no code matches.
		int l = ansiCodes.length, level = 0;
		
		// The first match wins, so a code listed twice maps to its earliest index: "RU" gives
		// level 2, and "FR" gives 7 even though it appears again further down.
		for(int i = 0; i < l; i++) {
			if(ansiCodes[i].equals(ansi)) {
				level = i;
				break;
			}
		}
		
		return level;
	}
	
	/**
	 * This function looks for ANSI code corresponding to current phone code
	 * and sets flag picture level
	 */
	
	protected void updateCountryFlag() {
		if (flag_list != null) {
			// A code not present in ansiCodes falls back to level 0.
			String ansiCode = CountryCode.getCountryCode(currentNumberUniform);
			flag_list.setImageLevel(levelForANSI(ansiCode));
		}
	}
}
