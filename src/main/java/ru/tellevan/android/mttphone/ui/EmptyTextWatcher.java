/*
 * BooleanTextWatcher whose filter passes only non-null text that is not all whitespace, so it
 * signals true on real content and false when emptied.
 */
package ru.tellevan.android.mttphone.ui;

import ru.tellevan.android.mttphone.Filter;

public class EmptyTextWatcher extends BooleanTextWatcher 
{

    public EmptyTextWatcher() 
    {
        super(getEmptyStringFilter());        
    }
    
    private static Filter<String> getEmptyStringFilter()
    {
        return new Filter<String>() {

            @Override
            public boolean isOk(String item) {
                return item != null && item.trim().length() != 0;
            }
        };
    }

}
