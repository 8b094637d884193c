/*
 * Builds a placeholder phone number from the country value given at construction. A value starting
 * with "+" is a dialling code: its characters after the sign are right-padded with zeros, so "+7"
 * gives 7000000000 and "+44" gives 4400000000. A two-letter value is looked up in a table that is
 * filled on every call to getDummyPhone. Any other value yields null.
 */
package ru.tellevan.android.mttphone;

import java.util.HashMap;

public class CountryFakePhone {
	
	/**
	 * Set once in the constructor and never changed, so every call to getDummyPhone takes the same
	 * branch.
	 */
	private String code;
	/**
	 * Created and filled again on each two-letter lookup; the "+" branch does not use it.
	 */
	private HashMap<String, String> countryCodes;
	/**
	 * Only the two branches assign this, so for an input that fits neither form it stays null.
	 */
	private String fakeNumb;
	/**
	 * Holds the characters of a "+" code while they are padded.
	 */
	private String temp_code;
	
		
	/**
	 * Nothing is checked here; a null country_code fails later with a NullPointerException when
	 * getDummyPhone calls startsWith.
	 */
	public CountryFakePhone(String country_code) {
		code = country_code;
	}
	
	/**
	 * Returns the padded dialling code, the table value for a two-letter code, or null when the
	 * key is absent or the input has neither form.
	 */
	public String getDummyPhone() {

		if(code.startsWith("+")) {
			// Drops the sign without checking that the rest is digits, so "+7a" becomes
			// 7a00000000.
			temp_code = code.substring(1);
			// The added zeros bring codes of one to four characters to ten: "+1204" has four
			// characters, gets six zeros and gives 1204000000.
			switch(temp_code.length()) {
				case 1:
					temp_code += "000000000";
					break;
				case 2:
					temp_code += "00000000";
					break;
				case 3:
					temp_code += "0000000";
					break;
				case 4:
					temp_code += "000000";
					break;
				// Five or more characters are returned as they stand, with no padding or
				// truncation, so "+12345" gives 12345.
				default:
					break;
			}
			fakeNumb = temp_code;
		} else if(code.length() == 2) {
			// The map is created and filled on each call, so repeated calls pay the full cost
			// again.
			countryCodes = new HashMap<String,String>();
			
		// Keys are case-sensitive, so "ru" matches nothing. For a repeated key only the last put
		// counts: GB gives 4400000000, FR gives 3300000000 and NL gives 3100000000.
		countryCodes.put("CA" ,"1204000000");
		// The table values are ten digits long, the same length the "+" branch pads one- to
		// four-character codes to.
		countryCodes.put("US" ,"1000000000");
		countryCodes.put("EG" ,"2000000000");
		countryCodes.put("ZA" ,"2700000000");
		countryCodes.put("MA" ,"2120000000");
		countryCodes.put("DZ" ,"2130000000");
		countryCodes.put("IO" ,"2460000000");
		// The later GB entry replaces this one; without it GB would give 2470000000.
		countryCodes.put("GB" ,"2470000000");
		countryCodes.put("SC" ,"2480000000");
		countryCodes.put("MG" ,"2610000000");
		countryCodes.put("SH" ,"2900000000");
		countryCodes.put("GL" ,"2990000000");
		countryCodes.put("GR" ,"3000000000");
		countryCodes.put("NL" ,"3100000000");
		countryCodes.put("BE" ,"3200000000");
		countryCodes.put("FR" ,"3300000000");
		countryCodes.put("ES" ,"3400000000");
		countryCodes.put("HU" ,"3600000000");
		countryCodes.put("IT" ,"3900000000");
		countryCodes.put("GI" ,"3500000000");
		countryCodes.put("PT" ,"3510000000");
		countryCodes.put("LU" ,"3520000000");
		countryCodes.put("IE" ,"3530000000");
		countryCodes.put("IS" ,"3540000000");
		countryCodes.put("AL" ,"3550000000");
		countryCodes.put("MT" ,"3560000000");
		countryCodes.put("CY" ,"3570000000");
		countryCodes.put("FI" ,"3580000000");
		countryCodes.put("BG" ,"3590000000");
		countryCodes.put("LT" ,"3700000000");
		countryCodes.put("LV" ,"3710000000");
		countryCodes.put("EE" ,"3720000000");
		countryCodes.put("MD" ,"3730000000");
		countryCodes.put("AM" ,"3740000000");
		countryCodes.put("BY" ,"3750000000");
		countryCodes.put("AD" ,"3760000000");
		countryCodes.put("MC" ,"3770000000");
		countryCodes.put("SM" ,"3780000000");
		countryCodes.put("VA" ,"3790000000");
		countryCodes.put("UA" ,"3800000000");
		countryCodes.put("RS" ,"3810000000");
		countryCodes.put("ME" ,"3820000000");
		countryCodes.put("HR" ,"3850000000");
		countryCodes.put("SI" ,"3860000000");
		countryCodes.put("BA" ,"3870000000");
		countryCodes.put("MK" ,"3890000000");
		countryCodes.put("RO" ,"4000000000");
		countryCodes.put("CH" ,"4100000000");
		countryCodes.put("CZ" ,"4200000000");
		countryCodes.put("SK" ,"4210000000");
		countryCodes.put("LI" ,"4230000000");
		countryCodes.put("AT" ,"4300000000");
		countryCodes.put("GB" ,"4400000000");
		countryCodes.put("DK" ,"4500000000");
		countryCodes.put("SE" ,"4600000000");
		countryCodes.put("NO" ,"4700000000");
		countryCodes.put("PL" ,"4800000000");
		countryCodes.put("DE" ,"4900000000");
		countryCodes.put("FK" ,"5000000000");
		countryCodes.put("BZ" ,"5010000000");
		countryCodes.put("GT" ,"5020000000");
		countryCodes.put("SV" ,"5030000000");
		countryCodes.put("HN" ,"5040000000");
		countryCodes.put("NI" ,"5050000000");
		countryCodes.put("CR" ,"5060000000");
		countryCodes.put("PA" ,"5070000000");
		countryCodes.put("FR" ,"5080000000");
		countryCodes.put("HT" ,"5090000000");
		countryCodes.put("PE" ,"5100000000");
		countryCodes.put("MX" ,"5200000000");
		countryCodes.put("CU" ,"5300000000");
		countryCodes.put("AR" ,"5400000000");
		countryCodes.put("BR" ,"5500000000");
		countryCodes.put("CL" ,"5600000000");
		countryCodes.put("CO" ,"5700000000");
		countryCodes.put("VE" ,"5800000000");
		countryCodes.put("FR" ,"5900000000");
		countryCodes.put("BO" ,"5910000000");
		countryCodes.put("GY" ,"5920000000");
		countryCodes.put("EC" ,"5930000000");
		countryCodes.put("FR" ,"5940000000");
		countryCodes.put("PY" ,"5950000000");
		countryCodes.put("FR" ,"5960000000");
		countryCodes.put("SR" ,"5970000000");
		countryCodes.put("UY" ,"5980000000");
		countryCodes.put("NL" ,"5990000000");
		countryCodes.put("MY" ,"6000000000");
		countryCodes.put("AU" ,"6100000000");
		countryCodes.put("ID" ,"6200000000");
		countryCodes.put("PH" ,"6300000000");
		countryCodes.put("NZ" ,"6400000000");
		countryCodes.put("SG" ,"6500000000");
		countryCodes.put("TH" ,"6600000000");
		countryCodes.put("BN" ,"6730000000");
		countryCodes.put("NR" ,"6740000000");
		countryCodes.put("PG" ,"6750000000");
		countryCodes.put("TO" ,"6760000000");
		countryCodes.put("SB" ,"6770000000");
		countryCodes.put("VU" ,"6780000000");
		countryCodes.put("FJ" ,"6790000000");
		countryCodes.put("PW" ,"6800000000");
		countryCodes.put("WF" ,"6810000000");
		countryCodes.put("CK" ,"6820000000");
		countryCodes.put("NU" ,"6830000000");
		countryCodes.put("WS" ,"6850000000");
		countryCodes.put("KI" ,"6860000000");
		countryCodes.put("NC" ,"6870000000");
		countryCodes.put("TV" ,"6880000000");
		countryCodes.put("PF" ,"6890000000");
		countryCodes.put("TK" ,"6900000000");
		countryCodes.put("FM" ,"6910000000");
		countryCodes.put("MH" ,"6920000000");
		countryCodes.put("KZ" ,"7600000000");
		countryCodes.put("RU" ,"8000000000");
		countryCodes.put("JP" ,"8100000000");
		countryCodes.put("KR" ,"8200000000");
		countryCodes.put("VN" ,"8400000000");
		countryCodes.put("KP" ,"8500000000");
		countryCodes.put("HK" ,"8520000000");
		countryCodes.put("MO" ,"8530000000");
		countryCodes.put("KH" ,"8550000000");
		countryCodes.put("LA" ,"8560000000");
		countryCodes.put("CN" ,"8600000000");
		countryCodes.put("BD" ,"8800000000");
		countryCodes.put("TW" ,"8860000000");
		countryCodes.put("TR" ,"9000000000");
		countryCodes.put("IN" ,"9100000000");
		countryCodes.put("PK" ,"9200000000");
		countryCodes.put("AF" ,"9300000000");
		countryCodes.put("LK" ,"9400000000");
		countryCodes.put("MM" ,"9500000000");
		countryCodes.put("MV" ,"9600000000");
		countryCodes.put("LB" ,"9610000000");
		countryCodes.put("JO" ,"9620000000");
		countryCodes.put("SY" ,"9630000000");
		countryCodes.put("IQ" ,"9640000000");
		countryCodes.put("KW" ,"9650000000");
		countryCodes.put("SA" ,"9660000000");
		countryCodes.put("YE" ,"9670000000");
		countryCodes.put("OM" ,"9680000000");
		countryCodes.put("PS" ,"9700000000");
		countryCodes.put("AE" ,"9710000000");
		countryCodes.put("IL" ,"9720000000");
		countryCodes.put("BH" ,"9730000000");
		countryCodes.put("QA" ,"9740000000");
		countryCodes.put("BT" ,"9750000000");
		countryCodes.put("MN" ,"9760000000");
		countryCodes.put("NP" ,"9770000000");
		countryCodes.put("IR" ,"9800000000");
		countryCodes.put("TJ" ,"9920000000");
		countryCodes.put("TM" ,"9930000000");
		countryCodes.put("AZ" ,"9940000000");
		countryCodes.put("GE" ,"9950000000");
		countryCodes.put("KG" ,"9960000000");
		countryCodes.put("UZ" ,"9980000000");
		// Without these two puts FR would end at 5960000000 and NL at 5990000000, the last earlier
		// entries for those keys.
		countryCodes.put("FR" ,"3300000000");
		countryCodes.put("NL" ,"3100000000");
		
		// HashMap.get returns null for an absent key, and that null becomes the method's result.
		fakeNumb = countryCodes.get(code);
			
		}
		return fakeNumb;		
	}	
	

}
