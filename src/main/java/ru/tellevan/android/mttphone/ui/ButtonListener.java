/*
 * Connects a button to its ButtonProperties. A click or long press runs the configured action
 * through the ActionTable and then calls any external listener.
 */
package ru.tellevan.android.mttphone.ui;

import android.view.MotionEvent;
import android.view.View;

public class ButtonListener implements View.OnClickListener, View.OnTouchListener, View.OnLongClickListener {

    private ButtonProperties mButtonProperties;
    private View.OnClickListener externalClickListener = null;
    private View.OnLongClickListener externalLongClickListener = null;

    public ButtonListener(ButtonProperties bp) {
        mButtonProperties = bp;
    }

    @Override
    public void onClick(View v) {
        // Runs nothing when the action name is empty or no table has been assigned; the external
        // listener still runs in either case.
        if (mButtonProperties.mShortKeyAction.length() > 0 && mButtonProperties.getmActionTable() != null) {
            mButtonProperties.getmActionTable().exec(mButtonProperties.mShortKeyAction, mButtonProperties.mShortValue);
        }

        if (externalClickListener != null) {
            externalClickListener.onClick(v);
        }

    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returns false so touches go on to the normal click and long-click handling.
        return false;
    }

    @Override
    public boolean onLongClick(View v) {
        if (mButtonProperties.mLongKeyAction.length() > 0 && mButtonProperties.getmActionTable() != null) {
            mButtonProperties.getmActionTable().exec(mButtonProperties.mLongKeyAction, mButtonProperties.mLongValue);
        }

        // Defaults to true, which consumes the long press so no click follows. When an external
        // listener is set, its return value decides instead.
        boolean res = true;
        if (externalLongClickListener != null) {
            res = externalLongClickListener.onLongClick(v);
        }

        return res;
    }

    public void setExternalClickListener(View.OnClickListener e) {
        externalClickListener = e;
    }

    public void setExternalLongClickListener(View.OnLongClickListener e) {
        externalLongClickListener = e;
    }

}
