package ru.tellevan.android.mttphone;

import android.view.View;

/**
 * This HeaderAdapter interface represents
 * a generic code to set header and footer of item in the list.
 */
public interface HeaderAdapter<A> {
	/**
	* Sets header and footer of the item in the list.
	* @param before simple item in the list before the first argument
	* @param item   simple item in the list on the position of the view
	* @param v      view of the item of the list
	*/
	public void setHeaderOrDivider(A before, A item, View v);
}
