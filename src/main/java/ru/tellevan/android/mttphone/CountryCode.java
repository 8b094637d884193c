/*
 * Maps a phone number to a two-letter country code, or to its numeric dialing prefix. It does this
 * by reducing the number's leading digits to a six-digit integer and looking that value up in a
 * fixed table of CountryCodePool spans. There are two reductions: getCountryCode(String) drops the
 * first character and pads or truncates the rest, while getCountryNumberCode first passes the
 * number through TelephoneNumber.uniformNoPlus and pads by a power of ten. Both lookups scan the
 * table from the start and stop at the first span that contains the value, so table order decides
 * overlapping cases. Values below 100000 are never looked up.
 */
package ru.tellevan.android.mttphone;

public class CountryCode
{
    /**
     * Returned by getCountryCode for values below 100000 or values no span covers;
     * getCountryNumberCode returns null in those cases instead.
     */
    public static final String UNKNOWN_COUNTRY = "--";

    /**
     * Each span is a half-open range [floor, ceil) of six-digit values, where a prefix is
     * right-padded with zeros: +1 204 covers 120400 to 120499 and +49 covers 490000 to 499999.
     * Lookup takes the first hit, so a narrow span must come before any wider span containing it.
     * The Canadian hundred-blocks precede the US span 100000 to 199999, so 120412 yields CA, and
     * KZ 760000 to 779999 precedes RU 700000 to 799999. Letter codes may repeat across entries, as
     * FR, GB and NL do.
     */
    private static final CountryCodePool[] countryCodes = new CountryCodePool[]
    {
        //Канада
        new CountryCodePool("CA", CountryCodePool.HUNDRED, 120400)
        ,new CountryCodePool("CA", CountryCodePool.HUNDRED, 122600)
        ,new CountryCodePool("CA", CountryCodePool.HUNDRED, 123600)
        ,new CountryCodePool("CA", 124900, 125100)
        ,new CountryCodePool("CA", CountryCodePool.HUNDRED, 128900)
        ,new CountryCodePool("CA", CountryCodePool.HUNDRED, 130600)
        ,new CountryCodePool("CA", CountryCodePool.HUNDRED, 134300)
        ,new CountryCodePool("CA", CountryCodePool.HUNDRED, 136500)
        ,new CountryCodePool("CA", CountryCodePool.HUNDRED, 140300)
        ,new CountryCodePool("CA", CountryCodePool.HUNDRED, 141800)
        ,new CountryCodePool("CA", CountryCodePool.HUNDRED, 143100)
        ,new CountryCodePool("CA", CountryCodePool.HUNDRED, 145000)
        ,new CountryCodePool("CA", CountryCodePool.HUNDRED, 150600)
        ,new CountryCodePool("CA", CountryCodePool.HUNDRED, 151900)
        ,new CountryCodePool("CA", CountryCodePool.HUNDRED, 157900)
        ,new CountryCodePool("CA", CountryCodePool.HUNDRED, 158100)
        ,new CountryCodePool("CA", CountryCodePool.HUNDRED, 158700)
        ,new CountryCodePool("CA", CountryCodePool.HUNDRED, 160400)
        ,new CountryCodePool("CA", CountryCodePool.HUNDRED, 161300)
        ,new CountryCodePool("CA", CountryCodePool.HUNDRED, 163900)
        ,new CountryCodePool("CA", CountryCodePool.HUNDRED, 170500)
        ,new CountryCodePool("CA", CountryCodePool.HUNDRED, 170900)
        ,new CountryCodePool("CA", CountryCodePool.HUNDRED, 177800)
        ,new CountryCodePool("CA", CountryCodePool.HUNDRED, 178000)
        ,new CountryCodePool("CA", CountryCodePool.HUNDRED, 180700)
        ,new CountryCodePool("CA", CountryCodePool.HUNDRED, 181900)
        ,new CountryCodePool("CA", CountryCodePool.HUNDRED, 186700)
        ,new CountryCodePool("CA", CountryCodePool.HUNDRED, 187300)
        ,new CountryCodePool("CA", CountryCodePool.HUNDRED, 190200)
        ,new CountryCodePool("CA", CountryCodePool.HUNDRED, 190500)

        //+1
        ,new CountryCodePool("US", 100000, 200000)
        //+2
        ,new CountryCodePool("EG", CountryCodePool.TEN_THOUSANDS, 200000)
        ,new CountryCodePool("ZA", CountryCodePool.TEN_THOUSANDS, 270000)
        ,new CountryCodePool("MA", CountryCodePool.THOUSAND, 212000)
        ,new CountryCodePool("DZ", CountryCodePool.THOUSAND, 213000)
        ,new CountryCodePool("IO", CountryCodePool.THOUSAND, 246000)
        ,new CountryCodePool("GB", CountryCodePool.THOUSAND, 247000)
        ,new CountryCodePool("SC", CountryCodePool.THOUSAND, 248000)
        ,new CountryCodePool("MG", CountryCodePool.THOUSAND, 261000)
        ,new CountryCodePool("SH", CountryCodePool.THOUSAND, 290000)
        ,new CountryCodePool("GL", CountryCodePool.THOUSAND, 299000)
        ,new CountryCodePool("GR", CountryCodePool.TEN_THOUSANDS, 300000)
        ,new CountryCodePool("NL", CountryCodePool.TEN_THOUSANDS, 310000)
        ,new CountryCodePool("BE", CountryCodePool.TEN_THOUSANDS, 320000)
        ,new CountryCodePool("FR", CountryCodePool.TEN_THOUSANDS, 330000)
        ,new CountryCodePool("ES", CountryCodePool.TEN_THOUSANDS, 340000)
        ,new CountryCodePool("HU", CountryCodePool.TEN_THOUSANDS, 360000)
        ,new CountryCodePool("IT", CountryCodePool.TEN_THOUSANDS, 390000)
        ,new CountryCodePool("GI", CountryCodePool.THOUSAND, 350000)
        ,new CountryCodePool("PT", CountryCodePool.THOUSAND, 351000)
        ,new CountryCodePool("LU", CountryCodePool.THOUSAND, 352000)
        ,new CountryCodePool("IE", CountryCodePool.THOUSAND, 353000)
        ,new CountryCodePool("IS", CountryCodePool.THOUSAND, 354000)
        ,new CountryCodePool("AL", CountryCodePool.THOUSAND, 355000)
        ,new CountryCodePool("MT", CountryCodePool.THOUSAND, 356000)
        ,new CountryCodePool("CY", CountryCodePool.THOUSAND, 357000)
        ,new CountryCodePool("FI", CountryCodePool.THOUSAND, 358000)
        ,new CountryCodePool("BG", CountryCodePool.THOUSAND, 359000)
        ,new CountryCodePool("LT", CountryCodePool.THOUSAND, 370000)
        ,new CountryCodePool("LV", CountryCodePool.THOUSAND, 371000)
        ,new CountryCodePool("EE", CountryCodePool.THOUSAND, 372000)
        ,new CountryCodePool("MD", CountryCodePool.THOUSAND, 373000)
        ,new CountryCodePool("AM", CountryCodePool.THOUSAND, 374000)
        ,new CountryCodePool("BY", CountryCodePool.THOUSAND, 375000)
        ,new CountryCodePool("AD", CountryCodePool.THOUSAND, 376000)
        ,new CountryCodePool("MC", CountryCodePool.THOUSAND, 377000)
        ,new CountryCodePool("SM", CountryCodePool.THOUSAND, 378000)
        ,new CountryCodePool("VA", CountryCodePool.THOUSAND, 379000)
        ,new CountryCodePool("UA", CountryCodePool.THOUSAND, 380000)
        ,new CountryCodePool("RS", CountryCodePool.THOUSAND, 381000)
        ,new CountryCodePool("ME", CountryCodePool.THOUSAND, 382000)
        ,new CountryCodePool("HR", CountryCodePool.THOUSAND, 385000)
        ,new CountryCodePool("SI", CountryCodePool.THOUSAND, 386000)
        ,new CountryCodePool("BA", CountryCodePool.THOUSAND, 387000)
        ,new CountryCodePool("MK", CountryCodePool.THOUSAND, 389000)
        ,new CountryCodePool("RO", CountryCodePool.TEN_THOUSANDS, 400000)
        ,new CountryCodePool("CH", CountryCodePool.TEN_THOUSANDS, 410000)
        ,new CountryCodePool("CZ", CountryCodePool.THOUSAND, 420000)
        ,new CountryCodePool("SK", CountryCodePool.THOUSAND, 421000)
        ,new CountryCodePool("LI", CountryCodePool.THOUSAND, 423000)
        ,new CountryCodePool("AT", CountryCodePool.TEN_THOUSANDS, 430000)
        ,new CountryCodePool("GB", CountryCodePool.TEN_THOUSANDS, 440000)
        ,new CountryCodePool("DK", CountryCodePool.TEN_THOUSANDS, 450000)
        ,new CountryCodePool("SE", CountryCodePool.TEN_THOUSANDS, 460000)
        ,new CountryCodePool("NO", CountryCodePool.TEN_THOUSANDS, 470000)
        ,new CountryCodePool("PL", CountryCodePool.TEN_THOUSANDS, 480000)
        ,new CountryCodePool("DE", CountryCodePool.TEN_THOUSANDS, 490000)
        ,new CountryCodePool("FK", CountryCodePool.THOUSAND, 500000)
        ,new CountryCodePool("BZ", CountryCodePool.THOUSAND, 501000)
        ,new CountryCodePool("GT", CountryCodePool.THOUSAND, 502000)
        ,new CountryCodePool("SV", CountryCodePool.THOUSAND, 503000)
        ,new CountryCodePool("HN", CountryCodePool.THOUSAND, 504000)
        ,new CountryCodePool("NI", CountryCodePool.THOUSAND, 505000)
        ,new CountryCodePool("CR", CountryCodePool.THOUSAND, 506000)
        ,new CountryCodePool("PA", CountryCodePool.THOUSAND, 507000)
        ,new CountryCodePool("FR", CountryCodePool.THOUSAND, 508000)
        ,new CountryCodePool("HT", CountryCodePool.THOUSAND, 509000)
        ,new CountryCodePool("PE", CountryCodePool.TEN_THOUSANDS, 510000)
        ,new CountryCodePool("MX", CountryCodePool.TEN_THOUSANDS, 520000)
        ,new CountryCodePool("CU", CountryCodePool.TEN_THOUSANDS, 530000)
        ,new CountryCodePool("AR", CountryCodePool.TEN_THOUSANDS, 540000)
        ,new CountryCodePool("BR", CountryCodePool.TEN_THOUSANDS, 550000)
        ,new CountryCodePool("CL", CountryCodePool.TEN_THOUSANDS, 560000)
        ,new CountryCodePool("CO", CountryCodePool.TEN_THOUSANDS, 570000)
        ,new CountryCodePool("VE", CountryCodePool.TEN_THOUSANDS, 580000)
        ,new CountryCodePool("FR", CountryCodePool.THOUSAND, 590000)
        ,new CountryCodePool("BO", CountryCodePool.THOUSAND, 591000)
        ,new CountryCodePool("GY", CountryCodePool.THOUSAND, 592000)
        ,new CountryCodePool("EC", CountryCodePool.THOUSAND, 593000)
        ,new CountryCodePool("FR", CountryCodePool.THOUSAND, 594000)
        ,new CountryCodePool("PY", CountryCodePool.THOUSAND, 595000)
        ,new CountryCodePool("FR", CountryCodePool.THOUSAND, 596000)
        ,new CountryCodePool("SR", CountryCodePool.THOUSAND, 597000)
        ,new CountryCodePool("UY", CountryCodePool.THOUSAND, 598000)
        ,new CountryCodePool("NL", CountryCodePool.THOUSAND, 599000)
        ,new CountryCodePool("MY", CountryCodePool.TEN_THOUSANDS, 600000)
        ,new CountryCodePool("AU", CountryCodePool.TEN_THOUSANDS, 610000)
        ,new CountryCodePool("ID", CountryCodePool.TEN_THOUSANDS, 620000)
        ,new CountryCodePool("PH", CountryCodePool.TEN_THOUSANDS, 630000)
        ,new CountryCodePool("NZ", CountryCodePool.TEN_THOUSANDS, 640000)
        ,new CountryCodePool("SG", CountryCodePool.TEN_THOUSANDS, 650000)
        ,new CountryCodePool("TH", CountryCodePool.TEN_THOUSANDS, 660000)
        ,new CountryCodePool("BN", CountryCodePool.THOUSAND, 673000)
        ,new CountryCodePool("NR", CountryCodePool.THOUSAND, 674000)
        ,new CountryCodePool("PG", CountryCodePool.THOUSAND, 675000)
        ,new CountryCodePool("TO", CountryCodePool.THOUSAND, 676000)
        ,new CountryCodePool("SB", CountryCodePool.THOUSAND, 677000)
        ,new CountryCodePool("VU", CountryCodePool.THOUSAND, 678000)
        ,new CountryCodePool("FJ", CountryCodePool.THOUSAND, 679000)
        ,new CountryCodePool("PW", CountryCodePool.THOUSAND, 680000)
        ,new CountryCodePool("WF", CountryCodePool.THOUSAND, 681000)
        ,new CountryCodePool("CK", CountryCodePool.THOUSAND, 682000)
        ,new CountryCodePool("NU", CountryCodePool.THOUSAND, 683000)
        ,new CountryCodePool("WS", CountryCodePool.THOUSAND, 685000)
        ,new CountryCodePool("KI", CountryCodePool.THOUSAND, 686000)
        ,new CountryCodePool("NC", CountryCodePool.THOUSAND, 687000)
        ,new CountryCodePool("TV", CountryCodePool.THOUSAND, 688000)
        ,new CountryCodePool("PF", CountryCodePool.THOUSAND, 689000)
        ,new CountryCodePool("TK", CountryCodePool.THOUSAND, 690000)
        ,new CountryCodePool("FM", CountryCodePool.THOUSAND, 691000)
        ,new CountryCodePool("MH", CountryCodePool.THOUSAND, 692000)

        ,new CountryCodePool("KZ", 760000, 780000)
        ,new CountryCodePool("RU", 700000, 800000)
        //+8
        ,new CountryCodePool("JP", CountryCodePool.TEN_THOUSANDS, 810000)
        ,new CountryCodePool("KR", CountryCodePool.TEN_THOUSANDS, 820000)
        ,new CountryCodePool("VN", CountryCodePool.TEN_THOUSANDS, 840000)
        ,new CountryCodePool("KP", CountryCodePool.THOUSAND, 850000)
        ,new CountryCodePool("HK", CountryCodePool.THOUSAND, 852000)
        ,new CountryCodePool("MO", CountryCodePool.THOUSAND, 853000)
        ,new CountryCodePool("KH", CountryCodePool.THOUSAND, 855000)
        ,new CountryCodePool("LA", CountryCodePool.THOUSAND, 856000)
        ,new CountryCodePool("CN", CountryCodePool.TEN_THOUSANDS, 860000)
        ,new CountryCodePool("BD", CountryCodePool.THOUSAND, 880000)
        ,new CountryCodePool("TW", CountryCodePool.THOUSAND, 886000)

        //+9
        ,new CountryCodePool("TR", CountryCodePool.TEN_THOUSANDS, 900000)
        ,new CountryCodePool("IN", CountryCodePool.TEN_THOUSANDS, 910000)
        ,new CountryCodePool("PK", CountryCodePool.TEN_THOUSANDS, 920000)
        ,new CountryCodePool("AF", CountryCodePool.TEN_THOUSANDS, 930000)
        ,new CountryCodePool("LK", CountryCodePool.TEN_THOUSANDS, 940000)
        ,new CountryCodePool("MM", CountryCodePool.TEN_THOUSANDS, 950000)
        ,new CountryCodePool("MV", CountryCodePool.THOUSAND, 960000)
        ,new CountryCodePool("LB", CountryCodePool.THOUSAND, 961000)
        ,new CountryCodePool("JO", CountryCodePool.THOUSAND, 962000)
        ,new CountryCodePool("SY", CountryCodePool.THOUSAND, 963000)
        ,new CountryCodePool("IQ", CountryCodePool.THOUSAND, 964000)
        ,new CountryCodePool("KW", CountryCodePool.THOUSAND, 965000)
        ,new CountryCodePool("SA", CountryCodePool.THOUSAND, 966000)
        ,new CountryCodePool("YE", CountryCodePool.THOUSAND, 967000)
        ,new CountryCodePool("OM", CountryCodePool.THOUSAND, 968000)
        ,new CountryCodePool("PS", CountryCodePool.THOUSAND, 970000)
        ,new CountryCodePool("AE", CountryCodePool.THOUSAND, 971000)
        ,new CountryCodePool("IL", CountryCodePool.THOUSAND, 972000)
        ,new CountryCodePool("BH", CountryCodePool.THOUSAND, 973000)
        ,new CountryCodePool("QA", CountryCodePool.THOUSAND, 974000)
        ,new CountryCodePool("BT", CountryCodePool.THOUSAND, 975000)
        ,new CountryCodePool("MN", CountryCodePool.THOUSAND, 976000)
        ,new CountryCodePool("NP", CountryCodePool.THOUSAND, 977000)
        ,new CountryCodePool("IR", CountryCodePool.TEN_THOUSANDS, 980000)
        ,new CountryCodePool("TJ", CountryCodePool.THOUSAND, 992000)
        ,new CountryCodePool("TM", CountryCodePool.THOUSAND, 993000)
        ,new CountryCodePool("AZ", CountryCodePool.THOUSAND, 994000)
        ,new CountryCodePool("GE", CountryCodePool.THOUSAND, 995000)
        ,new CountryCodePool("KG", CountryCodePool.THOUSAND, 996000)
        ,new CountryCodePool("UZ", CountryCodePool.THOUSAND, 998000)
    };

    /**
     * Example: "+380441234567" loses its first character and keeps "380441". No earlier span
     * contains 380441, so the UA span 380000 to 380999 matches and the result is "UA".
     */
    public static String getCountryCode(String phone)
    {
        return getCountryCode(numberToSixDigits(phone));
    }

    /**
     * Returns 0 for input of three characters or fewer, which the int lookup turns into
     * UNKNOWN_COUNTRY. A null phone fails at length(), and a non-digit after the first character
     * makes Integer.parseInt throw NumberFormatException.
     */
    private static int numberToSixDigits(String phone)
    {
        int result = 0;
        int length = phone.length();
        String cifra;

        if(length > 3)
        {
            // The first character is dropped without checking what it is.
            cifra = phone.substring(1);		//отбрасываем знак +
            length = length - 1;
        }
        else
        {
            return result;
        }

        // length now counts only the remaining digits and is at least 3. Shorter prefixes are
        // scaled up to six digits: "+7912" leaves "7912", which times 100 gives 791200. That value
        // lies outside KZ 760000 to 779999, so RU matches.
        switch(length)
        {
            case 3:
                result = Integer.parseInt(cifra) * 1000;
                break;
            case 4:
                result = Integer.parseInt(cifra) * 100;
                break;
            case 5:
                result = Integer.parseInt(cifra) * 10;
                break;
            case 6:
                result = Integer.parseInt(cifra);
                break;
            // Parsing only six digits also keeps long numbers within int range.
            default:
                // номер >= 7, остальные цифры дополнительной цифрой
                // не цепляем (возможно там попадётся другой код)
                result = Integer.parseInt(cifra.substring(0, 6));
                break;
        }

        return result;
    }

    /**
     * Takes a value already in six-digit form. Returns UNKNOWN_COUNTRY for anything below 100000,
     * including the 0 that short input produces, and for values no span contains, such as 999000,
     * which sits just past UZ's exclusive ceiling.
     */
    public static String getCountryCode(int sixDigits)
    {
        String country = UNKNOWN_COUNTRY;

        if (sixDigits >= 100000)
        {
            for (int msae = 0, c = countryCodes.length
                ; msae < c
                ; ++msae)
            {
                if (countryCodes[msae].withinSpan(sixDigits))
                {
                    country = countryCodes[msae].getANSI();
                    break;
                }
            }
        }

        return country;
    }

    /**
     * Finds the same span getCountryCode would and returns its dialing-prefix digits, or null when
     * nothing matches. A value of 120412 hits the CA block 120400 to 120499 and gives "1204",
     * while 150000 misses every Canadian block, falls through to the US span and gives "1".
     */
    public static String getCountryNumberCode(String phone)
    {
        String code = null;
        int sixDigits = getSixDigits(phone);

        if (sixDigits >= 100000)
        {
            for (int msae = 0, c = countryCodes.length
                ; msae < c
                ; ++msae)
            {
                if (countryCodes[msae].withinSpan(sixDigits))
                {
                    // The prefix comes from the span's own floor and width, not from the input
                    // digits, so every number inside one span gives the same string.
                    code = countryCodes[msae].getCountryCode();
                    break;
                }
            }
        }

        return code;
    }

    /**
     * Unlike numberToSixDigits, this keeps every character uniformNoPlus returns and accepts any
     * length from one upward. A null or empty result gives 0, which the caller treats as no match.
     */
    private static int getSixDigits(String phone)
    {
        String phoneCifer = TelephoneNumber.uniformNoPlus(phone);
        int six;
        if (phoneCifer != null && phoneCifer.length() != 0)
        {
            // Longer results are cut to their first six digits, which also keeps parseInt within
            // int range.
            if (phoneCifer.length() > 6)
            {
                six = Integer.parseInt(phoneCifer.substring(0, 6));
            }
            else
            {
                // Pads shorter results on the right: "7912" gives power 2, 7912 times 100.0 is
                // 791200.0, and floor returns 791200. A six-character result gets power 0 and
                // stays as it is. parseInt throws NumberFormatException if the string holds
                // anything other than digits.
                int power = 6 - phoneCifer.length();
                six = (int)Math.floor(Integer.parseInt(phoneCifer) * Math.pow(10.0, power));
            }
        }
        else
        {
            six = 0;
        }
        return six;
    }
}
