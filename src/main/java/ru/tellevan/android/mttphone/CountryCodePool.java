/*
 * Holds one half-open range [floor, ceil) of six-digit number prefixes with its letter code, given
 * either as explicit bounds or as a floor plus a width of 100, 1000 or 10000.
 */
package ru.tellevan.android.mttphone;

public class CountryCodePool
{
    public static final byte HUNDRED = 0;
    public static final byte THOUSAND = 1;
    public static final byte TEN_THOUSANDS = 2;

    private int floor;
    private int ceil;
    private String ansi;

    /**
     * An int second argument selects this constructor, and a byte constant selects the span one.
     */
    CountryCodePool(String ansi, Integer floor, Integer ceil)
    {
        this.ansi = ansi;
        this.floor = floor;
        this.ceil = ceil;
    }

    /**
     * An unknown spanType leaves floor and ceil at 0, so withinSpan never matches.
     */
    CountryCodePool(String ansi, byte spanType, Integer floor)
    {
        switch (spanType)
        {
            case HUNDRED:
                this.floor = floor;
                ceil = floor + 100;
                break;
            case THOUSAND:
                this.floor = floor;
                ceil = floor + 1000;
                break;
            case TEN_THOUSANDS:
                this.floor = floor;
                ceil = floor + 10000;
                break;
        }
        this.ansi = ansi;
    }

    public boolean withinSpan(int number)
    {
        return (number >= floor && number < ceil);
    }

    public String getANSI()
    {
        return ansi;
    }

    /**
     * Keeps 7 minus the width's digit count: width 100 keeps four digits (120400 gives "1204"),
     * 10000 keeps two (490000 gives "49") and 100000 keeps one (giving "1").
     */
    public String getCountryCode()
    {
        int span = ceil - floor;
        int spanLength = Integer.toString(span).length();
        int prefixLength = 7 - spanLength;
        return Integer.toString(floor).substring(0, prefixLength);
    }
}
