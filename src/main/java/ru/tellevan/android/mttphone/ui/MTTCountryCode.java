/*
 * Loads parallel resource arrays (phone codes, ANSI codes, country names, per-country currency,
 * currency types and their translations), where one index describes one country or currency type.
 * Lookups find a key's index in one array and read another array at that index. getIndexAndResult
 * matches without regard to case, uses the last match and falls back to a default. getAtPosition
 * matches case-sensitively, uses the first match and returns "" when nothing matches. The static
 * getCodeForAnsi maps an ANSI code to "ru" or "en".
 */
package ru.tellevan.android.mttphone.ui;

import android.content.res.Resources;

import ru.tellevan.android.mttphone.R;

public class MTTCountryCode
{
    private String[] countryPhoneCodes;
    private String[] countryAnsis;
    private String[] countryNames;
    private String[] currencies;
    private String[] currencyTypes;
    private String[] currencyTypesTranslations;
    
    /**
     * Codes in this list map to "ru"; any other code, including null, maps to "en".
     */
    private static final String[] RuCodes = { "AZ", "AM", "BY", "KZ", "KG", "MD", "GE", "RU", "TJ", "TM", "UZ", "UA" };
    private static final String RU = "ru";
    private static final String EN = "en";

    public MTTCountryCode(Resources resources)
    {
        this.countryPhoneCodes = resources.getStringArray(R.array.country_codes);
        this.countryAnsis = resources.getStringArray(R.array.country_codes_ansi);
        this.countryNames = resources.getStringArray(R.array.country_codes_countries);
        this.currencies = resources.getStringArray(R.array.country_codes_currencies);
        this.currencyTypes = resources.getStringArray(R.array.currency_types);
        this.currencyTypesTranslations = resources.getStringArray(R.array.currency_types_translations);
    }

    public static String getCodeForAnsi(String ansi)
    {
        boolean ruCode = false;
        for (String code : RuCodes)
        {
            if (code.equals(ansi))
            {
                ruCode = true;
                break;
            }
        }
        // This static overload takes no resources, unlike the two-argument getCodeForAnsi, which
        // reads the phone code array.
        return ruCode ? RU : EN;
    }

    public int getIndexForAnsi(String ansi)
    {
        return getStringIndex(countryAnsis, ansi);
    }
    
    public String getCodeForAnsi(String ansi, String def)
    {
        return getIndexAndResult(countryPhoneCodes, countryAnsis, ansi, def);
    }

    public String getNameForAnsi(String ansi, String for_res)
    {
        return getIndexAndResult(countryNames, countryAnsis, ansi, for_res);
    }
    
    public String getNameForCode(String code, String for_res)
    {
        return getIndexAndResult(countryNames, countryPhoneCodes, code, for_res);
    }
    
    /**
     * For example, if the codes held "1" and "12", the number "1234" would resolve through "12".
     * Equal-length codes keep the first one found, because the comparison is strict.
     */
    public String getCountryNameForCode(final String sourceCode, String for_res)
    {
        // Pick the longest phone code that prefixes the number
        String aCode = "";
        int longestCode = 0;
        
        for(String name : countryPhoneCodes)
        {
            if(name.length() > longestCode && sourceCode.startsWith(name))
            {
                aCode = name;
                longestCode=aCode.length();
            }
        }

        return getIndexAndResult(countryNames, countryPhoneCodes, aCode, for_res);
    }

    public String getANSIForCode(String code)
    {
        return getIndexAndResult(countryAnsis, countryPhoneCodes, code, "");
    }

    public String getCurrencyForAnsi(String ansi)
    {
        // Works in two steps: the country's currency type, then that type's translation. An
        // unknown ANSI code falls back to the first currency type and the first translation.
        String currency = getIndexAndResult(currencies, countryAnsis, ansi, currencyTypes[0]);
        return getIndexAndResult(currencyTypesTranslations, currencyTypes, currency, currencyTypesTranslations[0]);
    }

    public String getCurrencyForCode(String code)
    {
        String currency = getIndexAndResult(currencies, countryPhoneCodes, code, currencyTypes[0]);
        return getIndexAndResult(currencyTypesTranslations, currencyTypes, currency, currencyTypesTranslations[0]);
    }

    public String getCurrencyCodeForCode(String code)
    {
        // Returns the untranslated currency type, or "" when the code is unknown.
        String currency_code = getIndexAndResult(currencies, countryPhoneCodes, code, "");
        return currency_code;
    }

    public String getCurrencyCodeForTranslation(String currency)
    {
        return getAtPosition(currencyTypes, currencyTypesTranslations, currency);
    }

    public String getCurrencyTranslationForCurrencyCode(String currencyCode)
    {
        return getAtPosition(currencyTypesTranslations, currencyTypes, currencyCode);
    }

    public String getCountryCodeForTranslation(String country)
    {
        return getAtPosition(countryAnsis, countryNames, country);
    }

    public String getCodeForName(String name)
    {
        return getAtPosition(countryPhoneCodes, countryNames, name);
    }

    /**
     * Requires values_array to be at least as long as the matched index in keys_array.
     */
    public static String getAtPosition(String[] values_array, String[] keys_array, String key)
    {
        String value = "";
        int len = keys_array.length;
        for (int i = 0; i < len; i++)
        {
            if (keys_array[i].equals(key))
            {
                value = values_array[i];
                break;
            }
        }
        return value;
    }
    
    public String getIndexAndResult(String[] resources, String[] array, String item, String def)
    {
        int index = getStringIndex(array, item);
        String result;
        
        // The bound check returns def when the two arrays differ in length and the match lies past
        // the end of resources.
        if(index != -1 && index < resources.length)
        {
            result = resources[index];
        }
        else
        {
            result = def;
        }
        
        return result;   
    }

    public static int getStringIndex(String[] array, String item)
    {
        int index = -1;
        int len = array.length;
        for (int i = 0; i < len; i++)
        {
            // There is no break, so the last matching entry wins. A null item never matches,
            // because equalsIgnoreCase(null) is false.
            if (array[i].equalsIgnoreCase(item))
            {
                index = i;
            }
        }
        return index;
    }

    public String[] getCurrencyTypesTranslations()
    {
        // Returns the field array itself, so changes made by a caller show up in later lookups on
        // this instance.
        return currencyTypesTranslations;
    }
}
