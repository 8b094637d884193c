/*
 * Base for a named action; the name is fixed at construction and both exec overloads do nothing
 * unless a subclass overrides them.
 */
package ru.tellevan.android.mttphone.ui;

import android.view.MotionEvent;

public class AbstractAction  {
    private final String mName;

    protected AbstractAction(String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }

    public void exec(String value) {

    }

    public void exec(MotionEvent motionEvent) {

    }

}
