/*
 * Normalises and inspects telephone number strings. An instance holds one string, cleaned by
 * cleanUp, and its instance methods mostly delegate to static ones that work on plain strings.
 * uniform reduces a number to digits and rewrites a national or international start to a leading
 * '+'. newUniform first decodes percent codes, leaves strings starting with '*', '#' or ',' as
 * they are, and rewrites beginnings through BEGINNING_REPLACE. Comparisons find the first country
 * digit with getPrefixShift, then read a zone digit and an area, or a four-character code part,
 * from that offset.
 */
package ru.tellevan.android.mttphone;

import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

public class TelephoneNumber {

	public static final String MTT_FREE_PREFIX = "+88314";
	public static final String MTT_FREE_PREFIX_NO_PLUS = MTT_FREE_PREFIX.replaceFirst("\\+", "");
	public static final String MTT_FREE_PREFIX_NO_PLUS_WITH_ZERO = "883140";
	private static final int MINIMUM_PHONE_LENGTH = 2;
	static final String UNKNOWN_COUNTRY = "--";
	
	public static final String PLUS_CODE_LC = "%2b";
	public static final String PLUS_CODE = "%2B";
	public static final String COMMA_CODE_LC = "%2c";
	public static final String COMMA_CODE = "%2C";
	public static final String HATCH_CODE = "%23";
	
	/**
	 * Maps percent codes to the characters they encode; both letter cases are listed because
	 * String.replace is case-sensitive.
	 */
	private static final Map<String, String> CODE_REPLACE;
	static {
		CODE_REPLACE = new HashMap<String, String>();
		CODE_REPLACE.put(PLUS_CODE, "+");
		CODE_REPLACE.put(PLUS_CODE_LC, "+");
		CODE_REPLACE.put(COMMA_CODE, ",");
		CODE_REPLACE.put(COMMA_CODE_LC, ",");
		CODE_REPLACE.put(HATCH_CODE, "#");
	}
	
	/**
	 * Beginnings rewritten by correctBeginning, e.g. "84951234567" becomes "+74951234567" and
	 * "0044..." becomes "+44...".
	 */
	private static final Map<String, String> BEGINNING_REPLACE;
	static {
		BEGINNING_REPLACE = new HashMap<String, String>();
		BEGINNING_REPLACE.put("8", "+7");
		BEGINNING_REPLACE.put("00", "+");
		BEGINNING_REPLACE.put("810", "+");
		BEGINNING_REPLACE.put(TelephoneNumber.MTT_FREE_PREFIX_NO_PLUS_WITH_ZERO, "+" + TelephoneNumber.MTT_FREE_PREFIX_NO_PLUS_WITH_ZERO);
	}
	
	/**
	 * A phone string starting with any of these is treated by isSimplePhone as a service code
	 * rather than a number.
	 */
	static final char[] PHONE_CODE_SYMBOLS = {
		'*',
		'#',
		','
	};
	
	/**
	 * Set only by the constructors and addSymbols, always to a cleaned string or another
	 * instance's string; null input yields "".
	 */
	String number = "";

	TelephoneNumber() {
		super(); // нужен, чтобы сделать невозможным прямое создание объекта
					// без задания номера телефона
	}

	public TelephoneNumber(String tnumber) {
		this.number = cleanUp(tnumber);
	}

	TelephoneNumber(TelephoneNumber n) {
		this.number = n != null ? n.getNumberString() : "";
	}

	/**
	 * Appends, then cleans the whole string again, so a '+' survives only at the very start: "7"
	 * plus "+1" becomes "71".
	 */
	public void addSymbols(String n) {
		this.number = cleanUp(this.number + n);
	}

	/**
	 * проверить, что коды зоны двух номеров различны
	 */
	public static boolean areaCodesAreDifferent(TelephoneNumber n1, 
			TelephoneNumber n2) {
		return ! getAreaCode(n1).equals(getAreaCode(n2));
	}

	/**
	 * получить код зоны номера
	 * @param n объект ... получения кода зоны
	 * @return строку с кодом зоны, если код найден или пустую строку, 
	 * если код зоны не удалось определить
	 */
	public static String getAreaCode(TelephoneNumber n) {
		// One extra character is skipped when the string is empty or starts with a non-digit such
		// as '+'. Up to four characters are then taken after the first digit. Example:
		// "+74951234567" gives shift 1, range 2 to 6, result "4951"; "74951234567" gives shift 0,
		// range 1 to 5, also "4951".
		String s = n.getNumberString();
		int shift = 0;
		if(s.length()>0) {
			if(! Character.isDigit(s.charAt(0))) {
				shift = 1;
			}
		} else {
			shift = 1;
		}
		int from = shift+1;
		int to = shift+5;
		
		int l = s.length();
		
		String s1;
		if(l > from) {
			if(l > to) {
				s1 = s.substring(from, to);
			} else {
				s1 = s.substring(from, l);
			}
		} else {
			s1 = "";
		}
		return s1;
	}

	/**
	 * исключает из неформатированного номера все символы, кроме ведущего '+',
	 * '^', ',', '#' и цифр; секретный код (начинается с '*') не меняется
	 * 
	 * @param tnumber
	 *            исходный неформатированный номер
	 * @return очищенный номер
	 */
	public static String cleanUp(String tnumber) {
		String snumb;
		if (tnumber == null || tnumber.length() == 0)
			return "";
		if (tnumber.charAt(0) != '*') // для секретного кода не проверяем
										// наличие "+"
		{
			// A '+' is kept only if it is the first character after trimming; then everything
			// except digits, '^', ',' and '#' is dropped. Example: " +7 (495) 12-34" becomes
			// "+74951234".
			snumb = tnumber.trim();
			Boolean plusAtTheStart;
			plusAtTheStart = snumb.length() > 0 && snumb.charAt(0) == '+';
			snumb = (plusAtTheStart ? "+" : "")
					+ snumb.replaceAll("[^0-9^,#]", "");
		} else {
			snumb = tnumber;
		}

		return snumb;
	}
	
	public static String rejectPlus(String unumber) {
		return unumber.startsWith("+")? unumber.substring(1) : unumber;
	}
	
	/**
	 * "приводит" номер к виду +xxxxxxxxxx: 8xxxxxxxxxx заменяется на
	 * +7xxxxxxxxxx, 810 заменяется на +, к 88314xxxxx добавляется +;
	 * секретный код (начинается с '*') возвращается как есть
	 * 
	 * @param tnumber
	 *            исходный номер
	 * @return результат в стандартном формате
	 */
	public static String uniform(String tnumber) {
		String snumb;
		if (tnumber == null || tnumber.length() == 0)
			return "";
		if (tnumber.charAt(0) != '*') // если это секретный код, возвращаем его
												// как есть
		{
			snumb = tnumber.trim();
			Boolean plusAtTheStart;
			plusAtTheStart = snumb.length() > 0 && snumb.charAt(0) == '+';
			
			snumb = (plusAtTheStart ? "+" : "")
					+ snumb.replaceAll("[^0-9]", "");

			// Only digits and an optional leading '+' remain here. Example traces: "8 (495)
			// 123-45-67" becomes "+74951234567", "810441234" becomes "+441234", "883141234"
			// becomes "+883141234", "441234" becomes "+441234". A number that already starts with
			// '+' is left unchanged.
			if (snumb.length() > 0 && !snumb.startsWith(MTT_FREE_PREFIX)) // для "безплатных" номеров +88314xxxxx не проверяем
											// первых симовлов
			{
				if (snumb.startsWith("8")) {
					if(snumb.startsWith("88314")) {
						snumb = "+" + snumb; // это безплатный номер,
										// 88314 присоединяем +
					} else if(snumb.startsWith("810")) {
						snumb = "+" + snumb.substring(3);
						
					} else{
						snumb = "+7" + snumb.substring(1); // для
															// 8xxxxxxxxxx
															// заменяем
															// 8 на +7
					}
				} else if (!snumb.startsWith("+")) // если первый символ не
															// "+" или "8"
				{
					snumb = "+" + snumb; // а такие номера приводим к
																// виду
																// +xxxxxxxxxx
				}
			}
		} else {
			snumb = tnumber;
		}

		return snumb;
	}
	
	public static String uniformNoPlus(String phone) {
		String uniform = uniform(phone);
		if (uniform.startsWith("+")) {
			uniform = uniform.substring(1);
		}
		return uniform;
	}

	public boolean zeroLength() {
		return this.number.length() == 0;
	}

	public boolean startsWith(String s) {
		return this.number.startsWith(s);
	}

	public int length() {
		return this.number.length();
	}

	public String getNumberString() {
		return this.number;
	}

	public static String getNumberString(TelephoneNumber n) {
		return n.getNumberString();
	}

	public String getWithBracesFormatted() {
		return getWithBracesFormatted(this);
	}

	public static String getWithBracesFormatted(TelephoneNumber n) {
		String number = n.getNumberString();
		String formatted = "";

		int l = number.length();
		if (l < 5 || number.charAt(0) == '*') { // секретный код или номер
												// короче 5 символов
												// возвращаем как есть
			formatted = number;
		} else {
			// Example: "+74951234567" becomes "+7(495)1234567"; exactly five characters such as
			// "+7495" give "+7(495)".
			formatted = formatted
					+ number.substring(0, 2)
					+ "("
					+ number.substring(2, 5)
					+ ")"
					+ (l > 5 ? number.substring(5, l) : "");
		}

		return formatted;
	}

	public static String removeBraces(String s) {
		return s.replaceAll("[()]", "");
	}

	public int getZone(int prefixShift) {
		return getZone(this.number, prefixShift);
	}

	/**
	 * Parses the single character at prefixShift as the zone digit and returns -1 when the number
	 * is too short; that character must be a digit or parseInt throws.
	 */
	public static int getZone(String number, int prefixShift) {
		int l = number.length();
		return l > prefixShift ? Integer.parseInt(number.substring(prefixShift,
				prefixShift + 1)) : -1;
	}
	
	public String getCountryCode() {
		return CountryCode.getCountryCode(TelephoneNumber.uniform(this.number));
	}
	
	public String getArea(int prefixShift) {
		return getArea(this.number, prefixShift);
	}

	/**
	 * Returns up to three characters after the zone digit, or null when nothing follows it.
	 * Example: "+74951234567" with shift 1 gives "495".
	 */
	public static String getArea(String number, int prefixShift) {
		int l = number.length();
		return l > prefixShift + 1 ? (l >= prefixShift + 4 ? number.substring(
				prefixShift + 1, prefixShift + 4)
				: number.substring(prefixShift + 1, l)) : null;
	}

	/**
	 * False if either number is empty or a secret code. Otherwise the zone digit and the
	 * three-character area are compared.
	 */
	public static Boolean sameCountryCodes(TelephoneNumber a, TelephoneNumber b) {
		Boolean result = true;
		if (a.getNumberString().length() == 0
				|| b.getNumberString().length() == 0
				|| a.isSecretCode() || b.isSecretCode()) {
			 result = false;
		}else{
			int prefixShiftA = getPrefixShift(a);
			int prefixShiftB = getPrefixShift(b);
			String areaA = a.getArea(prefixShiftA);
			String areaB = b.getArea(prefixShiftB);
			// Two null areas count as equal. Example: "+74951234567" (shift 1) and "0074950000"
			// (shift 2) both give zone 7 and area "495", so the result is true.
			result = a.getZone(prefixShiftA) == b.getZone(prefixShiftB)
					&& (areaA == null ? areaB == null : areaA.equals(areaB));
		}
		return result;
	}
	
	public static int getPrefixShift(TelephoneNumber n) {
		return getPrefixShift(n.getNumberString());
	}
	
	public Boolean isSecretCode() {
		return number.length() != 0 && number.charAt(0) == '*';
	}
	
	
	/**
	 * Returns the index of the first country digit after a dialling prefix: 1 after '+', 2 after
	 * "00", 3 after "810". For "+88314" and "88314" it points at the prefix's last digit (5 and
	 * 4), so that '4' becomes the zone digit.
	 */
	public static int getPrefixShift(String number)
	{
		int prefixShift = 0;
		if (number.startsWith("+")) {
			if (number.startsWith(MTT_FREE_PREFIX)) {
				prefixShift = MTT_FREE_PREFIX.length() - 1;
			} else {
				prefixShift = 1;
			}
		} else if (number.startsWith("00")) {
			prefixShift = 2;
		} else if (number.startsWith("810")) {
			prefixShift = 3;
		} else if (number.startsWith("88314")) {
			prefixShift = "88314".length() - 1;
		}
		return prefixShift;
	}

	public static Boolean countryCodesAreTheSame(TelephoneNumber a, TelephoneNumber b) {
		// Example: "+74951234567" and "0074950000" both give the code part "7495".
		String codeA = getCountryCodePart(a.getNumberString(), getPrefixShift(a));
		String codeB = getCountryCodePart(b.getNumberString(), getPrefixShift(b));
		return codeA.equals(codeB);
	}

	/**
	 * Takes four characters starting at prefixShift, or fewer when the string ends sooner;
	 * prefixShift must not exceed the length.
	 */
	public static String getCountryCodePart(String s, int prefixShift) {
		int l = s.length();
		String codePart = s.substring(prefixShift, prefixShift + 4 < l?  prefixShift + 4 : l);
		return codePart;		
	}
	
	public static Boolean countryCodeIsNumber(String s, int prefixShift) {
		// The result is true when the part contains only digits, e.g. "7495"; an empty part also
		// passes.
		String codePart = getCountryCodePart(s, prefixShift);
		String codePartFiltered = new String(codePart).replaceAll("[^0-9]", "");
		return codePart.length() == codePartFiltered.length();
	}
	
	public static Boolean substringContainsString(String s, String symbol, int start, int end) {
		return s.substring(start, end).contains(symbol);
	}
	
	public static String getCountryCode(String s) {
		return CountryCode.getCountryCode(uniform(s));
	}
	
	public static Boolean spanHasNoValues(Map<Integer, String> codes, int span, int spanOrder )
	{
		Boolean result = true; 
		for(int i=0; i<spanOrder; i++) {
			if(codes.containsKey(span*spanOrder+i)) {
				result = false;
				break;
			}
		}
		return result;
	}
	
	public static boolean isNumber(String tested)
	{
		boolean result = true;
		if(tested != null) {
			int l = tested.length();
			if(l > 0) {
				String filtered = tested.replaceAll("[^0-9\\-+() ]", "");
				if(filtered.length() == l) {
					String cipher = filtered.replaceAll("[^0-9]", "");
					if(cipher.length()<2) {
						result = false;
					}
				} else {
					result = false;
				}
			} else {
				result = false;
			}
		} else {
			result = false;
		}
		return result;
	}
	
	public static Tuple<String, String>getCountryCodeAndNumber(String number)
	{
		String countryCode = null;
		String restNumber = null;
		String ownNumber = TelephoneNumber.uniform(number); 
		// The rest is cut after the length of "+" plus the code, which assumes uniform returns a
		// '+'-prefixed string that starts with that code. Both parts stay null for empty input.
		if(ownNumber != null && ownNumber.trim().length()>0) {
			countryCode = "+" + CountryCode.getCountryNumberCode(ownNumber);
			restNumber = ownNumber.substring(countryCode.length());
		}
		return new Tuple<String, String>(countryCode, restNumber);
	}
	
	public static String newUniformFromUri(Uri uri)
	{
		// For a tel: URI this is the part after the scheme, still percent-encoded; newUniform
		// decodes it through replaceCodes.
		String schemePart = uri == null? "" : uri.getEncodedSchemeSpecificPart();
		return schemePart.length() == 0? "" : TelephoneNumber.newUniform(schemePart); 
	}
	
	public static String newUniform(String number) {
		return newUniform(number, true);
	}
	
	public static String newUniform(String number, boolean needPlus) {
		String result;
		if(number == null) {
			result = "";
		} else{
			// Decoding comes first so that an encoded '+' or '#' is seen by isSimplePhone and
			// correctBeginning. Example: "8 495 123" becomes "+7 495 123" and then "+7495123".
			// Strings starting with '*', '#' or ',' come back decoded but otherwise unchanged.
			number = replaceCodes(number.trim());
			if(isSimplePhone(number)) {
				number = correctBeginning(number);
				number = number.replaceAll("[^0-9+,]", "");
				result = needPlus? ensurePlus(number) : ensureNoPlus(number);
			} else {
				result = number;
			}
		}
		
		return result;
	}
	
	private static String replaceCodes(String number)
	{
		String result = new String(number);
		// Each code is checked against the input but replaced in the accumulated result; no code's
		// replacement can form another code.
		for(String code : CODE_REPLACE.keySet()) {
			if(number.contains(code)) {
				result = result.replace(code, CODE_REPLACE.get(code));
			} 
		}
		
		return result;
	}
	
	public static boolean isSimplePhone(String phone) {
		boolean result = true;
		if(phone != null && phone.length() > 0) {
			int l = PHONE_CODE_SYMBOLS.length;
			char firstChar = phone.charAt(0);
			for(int i = 0; i < l; i++) {
				if(firstChar == PHONE_CODE_SYMBOLS[i]) {
					result = false;
					break;
				}
			}
		}
		return result;
	}
	
	private static String correctBeginning(String number)
	{
		String result = number;
		// At most one beginning is replaced: the loop stops at the first key, in map iteration
		// order, that matches.
		for(String beginning : BEGINNING_REPLACE.keySet()) {
			if(number.startsWith(beginning)) {
				result = BEGINNING_REPLACE.get(beginning) + number.substring(beginning.length());
				break;
			}
		}
		return result;
	}
	
	
	private static String ensurePlus(String number) {
		
		// An empty string stays empty rather than becoming a lone '+'.
		if(number.length() == 0) {
			number = "";
		} else if(number.charAt(0) != '+') {
			number = "+" + number;
		}
		return number;
	}
	
	public static String ensureNoPlus(String number) {
		// Null maps to "", and only one leading '+' is removed.
		if(number != null) {
			if(number.length() == 0) {
				number = "";
			} else if(number.charAt(0) == '+') {
				number = number.substring(1);
			}
		} else {
			number = "";
		}
		return number;
	}
}
