/*
 * A DialogFragment that shows a title, text and one to three buttons taken from a DialogData, and
 * reports the button pressed, or a cancel, to an MTTDialogClickListener as an Event<Integer>. The
 * layout id travels in the fragment arguments; onCreateView inflates it into dialog, and setup
 * fills that view, so setup needs onCreateView to have run first. Data given before the view
 * exists is stored and applied in onResume. A shown flag makes repeated show calls do nothing; it
 * is cleared on cancel and on any button click.
 */
package ru.tellevan.android.mttphone.ui;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.text.Spannable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import ru.tellevan.android.mttphone.R;
import ru.tellevan.android.mttphone.event.Event;

/**
 * Specific Dialog implementation. This is the resuable dialog that can hold
 * any kind of information. To show a new dialog, just use setNewData. The same
 * instance can be used to show multiple dialogs.
 */
public class MTTDialog extends DialogFragment
{    
    protected View dialog;
    /**
     * Set by show and cleared by onCancel and by the button listeners.
     */
    private boolean shown = false;
    private DialogData dialogData;
    private MTTDialogClickListener clickListener;
    
    public static final int LEFT_BUTTON_ID = 0;
    public static final int RIGHT_BUTTON_ID = 1;
    public static final int CENTER_BUTTON_ID = 2;
    /**
     * Sent to the listener when the dialog is cancelled rather than closed by a button.
     */
    public static final int CANCEL = -1;

    /**
     * Stays -1 until a constructor or the arguments set it.
     */
    private int dialogLayoutId = -1;
    private static final String LAYOUT_ID_ARGUMENT = "dialogLayoutId";

    public MTTDialog()
    {
        super();
        // No arguments are set here, so onCreateView keeps this default layout.
        dialogLayoutId = R.layout.dialog;
    }
    
    public MTTDialog(int dialogLayoutId)
    {
        super();
        this.dialogLayoutId = dialogLayoutId;
        // Kept in the arguments, which the system hands back when it re-creates the fragment
        // through the no-argument constructor.
        Bundle arguments = new Bundle();
        arguments.putInt(LAYOUT_ID_ARGUMENT, dialogLayoutId);
        setArguments(arguments);
    }
    
    @Override
    public void onResume()
    {
        super.onResume();
        // Reapplied on every resume, so views that were inflated again show the stored data.
        if(dialogData != null)
        {
            setup(dialogData);
        }
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // On re-creation the no-argument constructor picks the default layout, and the saved
        // arguments then restore the custom one.
        if (getArguments() != null)
        {
            dialogLayoutId = getArguments().getInt(LAYOUT_ID_ARGUMENT);
        }
        dialog = (View) inflater.inflate(dialogLayoutId, null);

        // The feature is requested here because the DialogFragment adds the content to the window
        // only after onCreateView returns.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        
        return dialog;
    }
    
    @Override
    public void show(FragmentManager fm, String tag)
    {
        // While shown is true, further calls do nothing, so the same fragment is not added twice.
        if(!shown)
        {
            super.show(fm, tag);
            shown = true;
        }
    }
    
    public boolean isShown()
    {
        return shown;
    }
    
    @Override
    public void onCancel(DialogInterface dialog)
    {
        super.onCancel(dialog);
        // The listener from the last setup call receives CANCEL; before any setup there is none to
        // notify.
        shown = false;
        if( clickListener != null )
            clickListener.onEventReceived(new Event<Integer>(CANCEL));
    }
    
    public void setData(DialogData data)
    {
        this.dialogData = data;
    }
    
    /**
     * Applies the data at once only while shown and its view exists; otherwise it is stored for
     * the next onResume.
     */
    public void setNewData(DialogData data)
    {
        this.dialogData = data;
        // isShown is true as soon as show is called, even before onCreateView, hence the null
        // check on the view.
        if(isShown() && dialog != null)
        {
            setup(data);
        }
    }
    
    /**
     * It is your responsibility to call this on the UI thread
     * @param data
     */
    public void setup(DialogData data)
    {
        setup(data.getTitle(), data.getText(), data.getButtons(), data.getListener());
    }
    
    /**
     * It is your responsibility to call this on the UI thread
     * @param title
     * @param text
     * @param buttons
     * @param clickListener
     */
    public void setup(String title, Spannable text, String[] buttons, MTTDialogClickListener clickListener)
    {        
        // Reads the inflated view, so this throws if called before onCreateView.
        TextView titleText = (TextView)dialog.findViewById(R.id.dialog_title);
        TextView dialogText = (TextView)dialog.findViewById(R.id.dialog_text);

        titleText.setText(title);
        dialogText.setText(text);
        
        LinearLayout threeButtons = (LinearLayout)dialog.findViewById(R.id.three_buttons);
        LinearLayout twoButtons = (LinearLayout)dialog.findViewById(R.id.two_buttons);
        Button singleButton = (Button)dialog.findViewById(R.id.single_button);
        
        // One entry uses the single button and two use the left and right pair. Any other count
        // takes the three-button branch, which reads buttons[0] to buttons[2], so it needs at
        // least three entries and ignores extras.
        int buttonCount = buttons.length;
        if (buttonCount == 1)
        {
            singleButton.setVisibility(View.VISIBLE);
            twoButtons.setVisibility(View.GONE);
            threeButtons.setVisibility(View.GONE);            
            
            // A lone button reports LEFT_BUTTON_ID.
            singleButton.setOnClickListener(integerEventListener(clickListener, LEFT_BUTTON_ID));
            singleButton.setText(buttons[0]);
        }
        else if (buttonCount == 2)
        {
            singleButton.setVisibility(View.GONE);
            twoButtons.setVisibility(View.VISIBLE);
            threeButtons.setVisibility(View.GONE);
            
            // The two-button row has its own button ids, separate from the three-button row's.
            Button rightButton = (Button)dialog.findViewById(R.id.button_right);
            Button leftButton = (Button)dialog.findViewById(R.id.button_left);
           
            leftButton.setOnClickListener(integerEventListener(clickListener, LEFT_BUTTON_ID));
            leftButton.setText(buttons[0]);
            rightButton.setOnClickListener(integerEventListener(clickListener, RIGHT_BUTTON_ID));
            rightButton.setText(buttons[1]);
        }
        else
        {
            singleButton.setVisibility(View.GONE);
            twoButtons.setVisibility(View.GONE);
            threeButtons.setVisibility(View.VISIBLE);
            
            Button leftButton = (Button)dialog.findViewById(R.id.button_left2);
            Button rightButton = (Button)dialog.findViewById(R.id.button_right2);
            Button centerButton = (Button)dialog.findViewById(R.id.button_center);
            
            leftButton.setOnClickListener(integerEventListener(clickListener, LEFT_BUTTON_ID));
            leftButton.setText(buttons[0]);
            // Array order is left, center, right, while the reported ids are 0, 2 and 1.
            centerButton.setOnClickListener(integerEventListener(clickListener, CENTER_BUTTON_ID));
            centerButton.setText(buttons[1]);
            rightButton.setOnClickListener(integerEventListener(clickListener, RIGHT_BUTTON_ID));
            rightButton.setText(buttons[2]);
        }
        
        // Stored so onCancel can notify the same listener the buttons use.
        this.clickListener = clickListener;
    }
    
    private View.OnClickListener integerEventListener(final MTTDialogClickListener listener, final int i)
    {
        return new View.OnClickListener()
        {
            @Override
            public void onClick(View arg0)
            {
                // Cleared before the listener runs; dismiss follows the listener.
                shown = false;
                if( listener != null )
                    listener.onEventReceived(new Event<Integer>(i));
                MTTDialog.this.dismiss();
            }
        };
    }
}
