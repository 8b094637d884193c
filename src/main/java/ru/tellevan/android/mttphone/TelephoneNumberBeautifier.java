/*
 * Formats phone numbers typed into an EditText by inserting separators between the digits, and
 * keeps the caret next to the same digits after the text is rewritten. The entry points check the
 * text and pick a format table by prefix. They then clean up and reformat the number through
 * beautify, and getNewSelection places the caret by counting the digits that followed the old
 * selection. The instance keeps oldNumber, a snapshot of the text and selection from before the
 * edit. updateSelection keeps that snapshot's selection current, and each formatting pass replaces
 * the snapshot with the new field state.
 */
package ru.tellevan.android.mttphone;

import android.widget.EditText;

public class TelephoneNumberBeautifier {
    /**
     * An entry applies when the digit count l satisfies min < l <= max, and the first match wins.
     * Indexes are positions in the string as it grows, so each one counts the symbols inserted
     * before it. For example, 79161234567 (11 digits) becomes 7 (9161234567, then 7 (916) 1234567,
     * then 7 (916) 123-4567, then 7 (916) 123-45-67. Numbers with more than 13 digits stay as
     * typed.
     */
    static public final TelephoneNumberFormat[] textFormats = { new TelephoneNumberFormat(  0, 3,  new int[]{},                                    new String[]{} ),
            new TelephoneNumberFormat(  3, 4,  new int[]{2},                                 new String[]{"-"} ),
            new TelephoneNumberFormat(  4, 5,  new int[]{3},                                 new String[]{"-"} ),
            new TelephoneNumberFormat(  5, 6,  new int[]{2,5},                               new String[]{"-","-"} ),
            new TelephoneNumberFormat(  6, 11, new int[]{1,6,11,14},                         new String[]{" (",") ","-","-"} ),
            new TelephoneNumberFormat( 11, 12, new int[]{3,7,12,15},                         new String[]{" (",") ","-","-"} ),
            new TelephoneNumberFormat( 12, 13, new int[]{2,6,11},                            new String[]{" "," "," "} ),
            new TelephoneNumberFormat( 13,1000,new int[]{},                                  new String[]{} ) };

    /**
     * Up to 4 digits get a space after the first one (7916 becomes 7 916). From 5 to 11 digits the
     * bracketed layout is used, and longer numbers are left unchanged.
     */
    static public final TelephoneNumberFormat[] basicPhoneFormats = { new TelephoneNumberFormat(  0, 4,  new int[]{1},                   new String[]{" "} ),
            new TelephoneNumberFormat(  4,11,  new int[]{1,6,11,14},                new String[]{" (",") ","-","-"} ),
            new TelephoneNumberFormat( 11, 1000,new int[]{},                            new String[]{} ) };

    /**
     * Holds the same entries as basicPhoneFormats and is chosen for text starting with 88314 or
     * +88314.
     */
    static public final TelephoneNumberFormat[] mttFreePhoneFormats = { new TelephoneNumberFormat(  0, 4,  new int[]{1},                   new String[]{" "} ),
            new TelephoneNumberFormat(  4,11,  new int[]{1,6,11,14},                new String[]{" (",") ","-","-"} ),
            new TelephoneNumberFormat( 11, 1000,new int[]{},                            new String[]{} ) };

    protected String currentDisplayNumber = "";
    protected String previousDisplayNumber = "";
    /**
     * Holds the text and selection from before the current edit. getNewSelection counts this
     * snapshot's digits after the selection to place the caret in the reformatted text.
     */
    StringWithSelection oldNumber = new StringWithSelection( "", 0, 0 );

    /**
     * Keeps the snapshot's selection in step with the field, so the next formatting pass measures
     * from where the caret was.
     */
    public void updateSelection( int start, int end ) {
        if ( oldNumber != null ) {
            oldNumber.setSelectionStart( start );
            oldNumber.setSelectionEnd( end );
        }
    }


    public void beautiyAndUpdateSelection( EditText et ) {
        // Text of one character, or text starting with '*', is left as typed.
        if ( needToBeBeautified( et ) ) {
            String editTextString = et.getText().toString();
            if (editTextString.startsWith("+88314") || editTextString.startsWith("88314")) {
            	 beautiyAndUpdateSelectionWithFormats( et, mttFreePhoneFormats );
            }
            else {
            	 beautiyAndUpdateSelectionWithFormats( et, textFormats );
            }
        }
    }

    public void beautiyAndUpdateSelectionWithBasicFormat( EditText et ) {
        beautiyAndUpdateSelectionWithFormats( et, basicPhoneFormats );
    }

    public void beautiyAndUpdateSelectionWithFormats( EditText et, TelephoneNumberFormat[] formats ) {
        // After the field is rewritten, the snapshot is retaken from it, so the next edit is
        // compared with the formatted text.
        if ( oldNumber != null ) {
            beautiyAndUpdateSelection( et, oldNumber, formats );
            oldNumber = new StringWithSelection( et );
        } else {
            // Without a snapshot the field itself is not changed. Only a formatted copy of its
            // text, with the current selection, is stored.
            String formattedOld = beautify( et.getEditableText().toString(), formats );
            oldNumber  = new StringWithSelection( formattedOld, et.getSelectionStart(), et.getSelectionEnd() );
        }
    }

    public static void beautiyAndUpdateSelection( EditText et, StringWithSelection oldNumber, TelephoneNumberFormat[] formats ) {
        beautifyAndUpdateSelectionWithFormats( et, oldNumber, formats );
    }

    /*
     * et - редактируемое поле, oldNumber - "старый текст" в поле
     */
    public static void beautifyAndUpdateSelectionWithFormats( EditText et, StringWithSelection oldNumber, TelephoneNumberFormat[] formats ) {
        String unformatedNumber = et.getText().toString();

        String cleanedUpNumber = TelephoneNumber.cleanUp( unformatedNumber );

        String formattedNumber = beautify(cleanedUpNumber, formats);

        //номера, начинающиеся с 883140, показываются с плюсом
        if ( cleanedUpNumber.startsWith( "883140" ) ) {
            formattedNumber = "+" + formattedNumber;
        }

        // Only changed text is written back, so a number already in its final form leaves both
        // text and caret alone.
        if ( !unformatedNumber.equals( formattedNumber ) ) {
            int[] selection;

            // A one-character result puts the caret after that character without any digit
            // counting.
            if ( formattedNumber.length() == 1 ) {
                selection = new int[]{ 1, 1 };
            } else {
                selection = getNewSelection( unformatedNumber, formattedNumber, oldNumber );
            }
            // The selection is applied after setText because it indexes into the new text.
            et.setText( formattedNumber );
            et.setSelection( selection[0], selection[1] );
        }
    }
    /*
     * newNumber - текст после нажатия на клавишу,
     * oldNumber - текст до нажатия на клавишу
     */
    public static int[] getNewSelection( String unformatedNumber, String newNumber, StringWithSelection oldNumber ) {

        commonTelephonePartBeforeSelectionStartLength( oldNumber, newNumber );
        // Counts the characters at the end of the new text that hold as many digits as followed
        // the old selection, and the caret goes just before them. Example: with three digits after
        // the caret and new text 7 (916) 123-45-67 (17 characters), the count is 4 (5-67), so the
        // caret lands at 13, just before the 5.
        int commonPartAfterSelectionLength = commonTelephonePartAfterSelectionEndLength( oldNumber, newNumber );
        int selectionEnd = newNumber.length() - commonPartAfterSelectionLength;

        // Formatting produced exactly the old text, for example when a deleted separator was put
        // back. If the raw text is no longer than the result, the caret steps one left of the old
        // end, but not below 0. Otherwise it stays at the old end.
        if ( newNumber.equals( oldNumber.getString() ) ) {

            int relativeSelectionEnd = oldNumber.getSelectionEnd();
            if ( unformatedNumber.length() <= newNumber.length() ) {
                if ( relativeSelectionEnd > 0 ) {
                    selectionEnd = relativeSelectionEnd - 1;
                } else {
                    selectionEnd = 0;
                }
            } else {
                selectionEnd = relativeSelectionEnd;
            }
        } else if ( numbersLengthDifference( oldNumber.getString(), newNumber ) == 1 && oldNumber.endEqualsStart() ) {
        }
        // The returned selection is always collapsed to a single caret position.
        int selectionStart = selectionEnd;
        return new int[]{ selectionStart, selectionEnd };
    }

    /*
     * Определяет возможность обработки номера
     */
    static public Boolean needToBeBeautified( EditText editText ) {
        return editText.length() > 1 && editText.getText().charAt( 0 ) != '*';
    }


    /*
     * Форматирование строки
     */
    public static String beautify( String s, TelephoneNumberFormat[] formats ) {
        int l = s.length();

        // The prefix found by getPrefixShift is kept verbatim, and only the rest is formatted.
        // When the text is no longer than the prefix, the rest is empty.
        int shift = TelephoneNumber.getPrefixShift( s );
        String prefix = s.substring( 0, shift );

        String withoutPrefix = (l > shift)? s.substring( shift ) : new String();

        return prefix + beautifyWithoutPrefix( withoutPrefix, formats );
    }


    /*
     * Форматирование строки без приставки
     */
    public static String beautifyWithoutPrefix( String number, TelephoneNumberFormat[] formats ) {
        String beautifiedNumber = new String();
        // Null or empty input, or a length that matches no format (more than 1000 for the tables
        // here), gives an empty string rather than the input.
        if ( number != null && number.length() > 0 ) {
            int l = number.length();
            for ( TelephoneNumberFormat i : formats ) {
                if ( ( i.min < l ) && ( l <= i.max ) ) {
                    beautifiedNumber = formatWithoutShift( number, i );
                    break;
                }
            }
        }
        return beautifiedNumber;
    }

    /*
     * Форматирование строки с учётом приставки и без
     */
    public static String beautify2( String s, TelephoneNumberFormat[] formats ) {
        String r = new String();
        if ( s != null && s.length() > 0 ) {

            // A leading '+' is not counted toward the length, and format shifts every index by one
            // so the '+' stays in front. For example, +79161234567 is matched as 11 digits and
            // becomes +7 (916) 123-45-67.
            int shift = ( s.charAt( 0 ) == '+' )? 1 : 0;

            int l = s.length();
            for ( TelephoneNumberFormat i : formats ) {
                if ( ( i.min < l - shift ) && ( l - shift <= i.max ) ) {
                    r = format( s, i, shift );
                    break;
                }
            }
        }
        return r;
    }


    /*
     * Форматирование строки
     */
    public static String format( String s, TelephoneNumberFormat f, int shift ) {

        String r = new String(s);
        int[] indexes = f.indexes;
        String[] symbols = f.symbols;
        int il = indexes.length;

        {
            int i = 0;
            // Insertion stops at the first index not strictly inside the current text, so a
            // partial number gets only the separators that come before its digits. For example,
            // 7916 under the bracketed layout becomes 7 (916 with no closing bracket.
            while ( ( i < il ) && ( indexes[i] + shift < r.length() ) ) {
                r = r.substring( 0, indexes[i] + shift ) + symbols[i] + r.substring( indexes[i] + shift );
                i++;
            }
        }

        return r;
    }


    /*
     * Форматирование строки
     */
    public static String formatWithoutShift( String s, TelephoneNumberFormat f ) {

        String r = new String(s);
        int[] indexes = f.indexes;
        String[] symbols = f.symbols;
        int il = indexes.length;

        int i = 0;
        // Works the same way as format but with no offset, so each index already accounts for the
        // symbols inserted before it.
        while ( ( i < il ) && ( indexes[i] < r.length() ) ) {
            r = r.substring(0, indexes[i] ) + symbols[i] + r.substring( indexes[i] );
            i++;
        }

        return r;
    }


    /**
     * Moves the current number into previous before storing the new one, so these fields hold the
     * last two values passed in.
     */
    public void updateDisplayNumberHistory( String mAddress ) {
        previousDisplayNumber = currentDisplayNumber;
        currentDisplayNumber = mAddress;
    }


    /*
     * возвращает модуль разницы количества цифр в двух строках
     * строки могут быть текстовыми, цифры из строк выбираются автоматически
     */
    private static int numbersLengthDifference( String d1, String d2 ) {
        // Non-digits are stripped before counting, so formatted and raw text are compared by their
        // digits only, and the result is never negative.
        int l1 = d1.replaceAll("[^0-9]", "").length();
        int l2 = d2.replaceAll("[^0-9]", "").length();
        return ( l1 > l2 )? ( l1 - l2 ) : ( l2 - l1 );
    }

    /*
     * длина начала строки d2, содержащего столько цифр, сколько в d1 до начала выделения
     */
    public static int commonTelephonePartBeforeSelectionStartLength( StringWithSelection d1, String d2 ) {
        // Walks from the start until the needed digits are used up, and returns how many
        // characters that took, separators included. With 2 digits before the old selection and
        // text 7 (916, it stops after the 9 and returns 4. If the text has fewer digits than
        // needed, the full length is returned.
        int toCheck = d1.howManyNumbersBeforeSelectionStart();
        int l = d2.length();
        int r = 0;
        for ( int i = 0; i < l && toCheck > 0; i++ ) {
            char c = d2.charAt( i );
            if ( Character.isDigit( c ) ) {
                toCheck--;
            }
            r++;
        }
        return r;
    }


    /*
     * длина конца строки d2, содержащего столько цифр, сколько в d1 после конца выделения
     */
    public static int commonTelephonePartAfterSelectionEndLength( StringWithSelection d1, String d2 ) {
        int toCheck = d1.howManyNumbersAfterSelectionEnd();
        int l = d2.length();
        int r = 0;
        int j = l - 1;
        // Does the same walk backward from the end. Here i only bounds the count, while j moves
        // from right to left.
        for ( int i = 0; i < l && toCheck > 0; i++ ) {
            if ( Character.isDigit( d2.charAt( j ) ) ) {
                toCheck--;
            }
            r++;
            j--;
        }
        return r;
    }


    /**
     * Returns the characters that commonTelephonePartBeforeSelectionStartLength counts, not just
     * their number.
     */
    public static String commonTelephonePartBeforeSelectionStart( StringWithSelection d1, String d2 ) {
        int toCheck = d1.howManyNumbersBeforeSelectionStart();
        int l = d2.length();
        String r = "";
        for ( int i = 0; i < l && toCheck > 0; i++ ) {
            char c = d2.charAt( i );
            if (  Character.isDigit( c ) ) {
                toCheck--;
            }
            r += c;
        }
        return r;
    }


    /**
     * Characters are collected from the end, so the result is reversed to restore their original
     * order.
     */
    public static String commonTelephonePartAfterSelectionEnd( StringWithSelection d1, String d2 ) {
        int toCheck = d1.howManyNumbersAfterSelectionEnd();
        int l = d2.length();
        String r = "";
        int j = l - 1;
        for ( int i = 0; i < l && toCheck > 0; i++ ) {
            char c = d2.charAt( j );
            if ( Character.isDigit( d2.charAt( j ) ) ) {
                toCheck--;
            }
            r += c;
            j--;
        }
        return reverseString( r );
    }


    public static String reverseString( String s ) {
        String r = "";
        int l = s.length();
        for ( int i = 0; i < l; i = i + 1 ) {
            r += s.charAt( l - 1 - i );
        }
        return r;
    }
}
