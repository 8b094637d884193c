/*
 * Ties a ContextMenu to a ListView. A long click on a row looks up that row's object in the
 * adapter by position and shows the menu at the row's view. The action id of the chosen menu entry
 * is then passed, together with that same object, to the callback.
 */
package ru.tellevan.android.mttphone;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

public class NDContextMenu<A> extends ContextMenu<A> {

	public NDContextMenu(LayoutInflater inflater, ViewGroup container, int layoutResource, ListView onwerListView, final NDAdvancedAdapter<A> adapter, final NDContextMenuCallback<A> callback) {
		super(inflater, container, layoutResource);
		onwerListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				A selected = adapter.getItem(position);
				show(view, selected);
				// Returning true consumes the long click, so the item click does not follow it.
				return true;
			}
		});
		setOnSelectionMadeListener(new ContextMenu.OnSelectionMadeListener<A>() {
			public void onSelectionMade(int actionId, A subject) {
				callback.onContextMenuAction(actionId, subject);
			}
		});
	}

}
