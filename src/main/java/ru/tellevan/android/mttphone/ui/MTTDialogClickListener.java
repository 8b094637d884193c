/*
 * Receives MTTDialog button ids, or CANCEL, as Integer events.
 */
package ru.tellevan.android.mttphone.ui;

import ru.tellevan.android.mttphone.event.EventListener;

public interface MTTDialogClickListener extends EventListener<Integer>
{

}
