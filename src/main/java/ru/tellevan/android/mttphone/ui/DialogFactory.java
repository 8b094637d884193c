/*
 * Builds, but does not show, a two-button dialog from a layout and view ids held in
 * DialogParameters. It fills in the title, text and button labels. Each button dismisses the
 * dialog and then calls the matching DialogClickListener method.
 */
package ru.tellevan.android.mttphone.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

public class DialogFactory {

    public static Dialog getTwoButtonDialog(DialogParameters parameters, Context context, final DialogClickListener listener) {
        final Dialog dialog = new Dialog(context);

        // Drops the window title, so the title view inside the layout is the only one shown.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(parameters.getLayout());
        // Clears the decor view's background so only the layout's own background shows.
        dialog.getWindow().getDecorView().setBackgroundDrawable(null);
        ((TextView) dialog.findViewById(parameters.getTextId())).setText(parameters.getText());
        ((TextView) dialog.findViewById(parameters.getTitleId())).setText(parameters.getTitle());


        // Both ids must name Buttons in the layout; a missing id gives null, and the setText calls
        // below then throw.
        Button buttonOk = (Button) dialog.findViewById(parameters.getLeftButtonId());
        Button buttonCancel = (Button) dialog.findViewById(parameters.getRightButtonId());
        buttonOk.setText(parameters.getLeftButton());
        buttonCancel.setText(parameters.getRightButton());
        buttonOk.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Dismissal happens before the callback, so the listener may open another dialog
                // without this one still on screen.
                dialog.dismiss();
                listener.leftButtonClicked();
            }
        });
        buttonCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
                listener.rightButtonClicked();
            }
        });

        return dialog;
    }

}
