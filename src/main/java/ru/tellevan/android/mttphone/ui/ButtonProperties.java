/*
 * Holds the action names and values for a button's short and long press, read from four layout
 * attributes.
 */
package ru.tellevan.android.mttphone.ui;

import android.content.Context;
import android.util.AttributeSet;

import ru.tellevan.android.mttphone.system.Tools;

public class ButtonProperties {

    protected final String mShortValue;
    protected final String mShortKeyAction;
    protected final String mLongValue;
    protected final String mLongKeyAction;
    /**
     * Stays null until setmActionTable is called, and ButtonListener runs no action while it is
     * null.
     */
    private ActionTable mActionTable = null;

    public ButtonProperties(Context context, AttributeSet attrs) {
        mShortValue = Tools.getStringAttributeValue(context, attrs, "short_value", true);
        mShortKeyAction = Tools.getStringAttributeValue(context, attrs, "short_act", true);
        mLongValue = Tools.getStringAttributeValue(context, attrs, "long_value", true);
        mLongKeyAction = Tools.getStringAttributeValue(context, attrs, "long_act", true);
    }

    protected ActionTable getmActionTable() {
        return mActionTable;
    }

    protected void setmActionTable(ActionTable mActionTable) {
        this.mActionTable = mActionTable;
    }
}
