/*
 * Receives the chosen context-menu action id together with the object the menu was opened for.
 */
package ru.tellevan.android.mttphone;

public interface NDContextMenuCallback<A> {
	public void onContextMenuAction(int actionId, A subject);
}
