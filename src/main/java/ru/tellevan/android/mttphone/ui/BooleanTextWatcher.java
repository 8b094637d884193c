/*
 * Turns text edits into a yes/no event stream. After each change the filter judges the whole text,
 * and an event carrying the verdict is dispatched only when the verdict differs from the last one
 * sent.
 */
package ru.tellevan.android.mttphone.ui;

import android.text.Editable;
import android.text.TextWatcher;

import ru.tellevan.android.mttphone.Filter;
import ru.tellevan.android.mttphone.event.Event;
import ru.tellevan.android.mttphone.event.SimpleEventDispatcher;

public class BooleanTextWatcher extends SimpleEventDispatcher<Boolean> implements TextWatcher
{
    private Filter<String> filter;
    private Boolean currentState;

    public BooleanTextWatcher(Filter<String> filter)
    {
        this.filter = filter;
    }

    @Override
    public void afterTextChanged(Editable arg0) 
    {
        final boolean newState = filter.isOk(arg0.toString());
        // currentState is null until the first edit, so the first change always dispatches,
        // whichever way the filter decides.
        if (currentState == null || currentState.booleanValue() != newState)
        {
            dispatchEvent(new Event<Boolean>(newState));
            currentState = newState;
        }
    }

    @Override
    public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
            int arg3) {
        
    }

    @Override
    public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
        
    }
}
