/*
 * List adapter that binds each row with the inherited format and then hands the row's item and the
 * item above it to a HeaderAdapter, which decides whether that row shows a header or a divider. It
 * reuses the parent's context, viewId and fieldToData.
 */
package ru.tellevan.android.mttphone;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.Comparator;
import java.util.List;

public class NDAdvancedHeaderAdapter<A> extends NDAdvancedAdapter<A> {

	protected HeaderAdapter<A> headerAdapter;

	public NDAdvancedHeaderAdapter(Activity context, int viewId,
			List<A> list, AdapterFormat<A> format, Filter<A> filter,
			Comparator<A> comparator, HeaderAdapter<A> header) {
		super(context, viewId, list, format, filter, comparator);

		headerAdapter = header;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View view, ViewGroup viewGroup) {
		if (view == null) {
			LayoutInflater inflater = context.getLayoutInflater();
			view = inflater.inflate(viewId, viewGroup, false);
		}

		// Stays null for the first row, so the header adapter sees no predecessor there.
		A prevData = null;

		A data = getItem(position);

		if (position > 0) {
			prevData = getItem(position - 1);
		}

		fieldToData.setData(data, view);

		headerAdapter.setHeaderOrDivider(data, prevData, view);

		return view;
	}

}
