/*
 * Shows a popup menu next to an anchor view and reports which button was tapped, along with an
 * item supplied when the menu is shown. Each constructor inflates a layout and attaches a click
 * handler, keyed by position, to every child of the context_buttons group. It also measures the
 * content height once. show() uses that height to put the popup above the anchor when it fits and
 * below it otherwise, and switches which arrow view is visible. A click passes the button index
 * and the stored item to the optional listener, then dismisses the popup.
 */
package ru.tellevan.android.mttphone;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

public class ContextMenu<A> extends PopupWindow
{
    /**
     * Receives the tapped child's position inside context_buttons and the item from the latest
     * show call, which is null if show was never called.
     */
    public interface OnSelectionMadeListener<A>
    {
        void onSelectionMade(int index, A context);
    }

    /**
     * Pixels that pull the popup toward the anchor: added to the y offset when placed above,
     * subtracted when placed below; 0 leaves the edges flush.
     */
    private int shadowShift = 0;
    /**
     * Content height measured during construction, while the down arrow is gone; show compares it
     * with the anchor's top edge to pick a side.
     */
    private int height;
    private ViewGroup buttons;
    private OnSelectionMadeListener<A> selectionMadeListener;
    private A item;
    private View arrowUp;
    private View arrowDown;

    public ContextMenu(Activity activity, int layoutId)
    {
        super(getLayoutInflater(activity)
            .inflate(layoutId, (ViewGroup)activity.findViewById(R.id.context_menu), true), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        // PopupWindow handles outside touches through its background, so a background is set even
        // though its alpha is only 1 of 255.
        setBackgroundDrawable(new ColorDrawable(Color.argb(1, 10, 100, 200)));
        setTouchable(true);
        setOutsideTouchable(true);
        setAnimationStyle(R.style.AnimationPopup);

        View layout = getContentView();
        buttons = (ViewGroup)layout.findViewById(R.id.context_buttons);
        if (null != buttons)
        {
            int numberOfButtons = buttons.getChildCount();
            if (0 < numberOfButtons)
            {
                for(int i = 0; i < numberOfButtons; ++i)
                {
                    addOnClickListener(buttons.getChildAt(i), i);
                }
            }
        }

        // Both arrow views must exist in the layout, since arrowDown is dereferenced just below
        // and both are used by show.
        arrowUp = layout.findViewById(R.id.arrow_up);
        arrowDown = layout.findViewById(R.id.arrow_down);
        arrowDown.setVisibility(View.GONE);
        
        // Measured only here, so hiding buttons later through setButtonVisible does not change the
        // stored height.
        getContentView().measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        height = getContentView().getMeasuredHeight();
    }

    public ContextMenu(LayoutInflater inflater, ViewGroup container, int layoutId)
    {
        super(inflater.inflate(layoutId, (ViewGroup)container.findViewById(R.id.context_menu), true)
            , ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        // Same setup as the Activity constructor, except that the caller supplies the inflater and
        // lookup container and the background is fully transparent.
        setBackgroundDrawable(new ColorDrawable(Color.argb(0, 0, 0, 0)));
        setTouchable(true);
        setOutsideTouchable(true);
        setAnimationStyle(R.style.AnimationPopup);

        View layout = getContentView();
        buttons = (ViewGroup)layout.findViewById(R.id.context_buttons);
        if (null != buttons)
        {
            int numberOfButtons = buttons.getChildCount();
            if (0 < numberOfButtons)
            {
                for(int i = 0; i < numberOfButtons; ++i)
                {
                    addOnClickListener(buttons.getChildAt(i), i);
                }
            }
        }

        arrowUp = layout.findViewById(R.id.arrow_up);
        arrowDown = layout.findViewById(R.id.arrow_down);
        arrowDown.setVisibility(View.GONE);

        getContentView().measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        height = getContentView().getMeasuredHeight();
    }

    public void setShadowShift(int shift)
    {
        shadowShift = shift;
    }

    private static LayoutInflater getLayoutInflater(Context context)
    {
        return (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    private void addOnClickListener(View view, final int id)
    {
        // The handler reads selectionMadeListener and item when the click happens, so a listener
        // set after construction and the item from the latest show are used.
        view.setOnClickListener(new View.OnClickListener()
        {
            final int localId = id;

            @Override
            public void onClick(View v)
            {
                if (null != selectionMadeListener)
                {
                    selectionMadeListener.onSelectionMade(localId, item);
                }
                // Dismisses even when no listener is set, so a click always closes the menu.
                dismiss();
            }
        });
    }

    public void setOnSelectionMadeListener(OnSelectionMadeListener<A> listener)
    {
        selectionMadeListener = listener;
    }

    @Override
    public void showAsDropDown(View anchor, int xoff, int yoff)
    {
        // Matches the popup's width to the anchor before delegating; this path does not set item
        // or switch the arrows.
        setWidth(anchor.getWidth());
        super.showAsDropDown(anchor, xoff, yoff);
    }

    public void show(View anchor, A item)
    {
        int[] location = new int[2];
        anchor.getLocationOnScreen(location);
        int w = anchor.getMeasuredWidth();
        int h = anchor.getMeasuredHeight();
        // Only the top and bottom of this rectangle are used below.
        Rect r = new Rect(location[0], location[1], location[0] + w, location[1] + h);
        int xoff = 0;
        int yoff = 0;

        setWidth(anchor.getWidth());
        // show above the anchor unless there is not enough room over it
        final boolean onTop = height <= r.top;
        xoff = location[0];
        // Example: with height 300 and shadowShift 10, an anchor spanning 500 to 600 fits above,
        // so yoff = 500 - 300 + 10 = 210. An anchor whose top is 200 does not fit, so yoff = 600 -
        // 10 = 590.
        yoff = onTop ? r.top - height + shadowShift: r.bottom - shadowShift;

        // Above the anchor the down arrow shows, pointing at it; below the anchor the up arrow
        // shows.
        arrowUp.setVisibility(onTop ? View.GONE : View.VISIBLE);
        arrowDown.setVisibility(onTop ? View.VISIBLE : View.GONE);

        showAtLocation(anchor, Gravity.NO_GRAVITY, xoff, yoff);

        // Stored for the click handlers, which read it only when a button is tapped.
        this.item = item;
    }

    /**
     * index is the child position inside context_buttons, the same index reported to the listener;
     * the layout must contain that group.
     */
    public void setButtonVisible(int index, boolean visible)
    {
        buttons.getChildAt(index).setVisibility(visible ? View.VISIBLE : View.GONE);
    }
}
