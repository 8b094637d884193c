/*
 * Maps action names to AbstractAction instances. addAction keys each action by its own name, so an
 * action with a repeated name replaces the earlier one. Each exec looks an action up by key and
 * runs it.
 */
package ru.tellevan.android.mttphone.ui;

import android.view.MotionEvent;

import java.util.Hashtable;

public class ActionTable extends  Hashtable<String, AbstractAction> {
    private static final long serialVersionUID = 3176065657676929264L;

    public void exec(String key, String txtValue) {
        // get returns null for an unknown key, so the exec call then throws NullPointerException.
        AbstractAction act = get(key);
        act.exec(txtValue);
    }

    public void exec(String key, MotionEvent e) {
        AbstractAction act = get(key);
        act.exec(e);
    }

    public void addAction(AbstractAction act) {
        put(act.getName(), act);
    }
}
