package ru.tellevan.android.mttphone;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * List adapter of the ND* screens. It keeps all items (sorted by the comparator, if any) and shows
 * those that pass the current filter; each row is inflated from viewId and filled by the format.
 *
 * @param <A> Type of the list items
 */
public class NDAdvancedAdapter<A> extends BaseAdapter {

	protected Activity context;
	protected int viewId;
	protected AdapterFormat<A> fieldToData;

	private Filter<A> filter;
	private Comparator<A> comparator;
	/**
	 * All items; getList returns it.
	 */
	private List<A> list = new ArrayList<A>();
	/**
	 * The items of list that pass the filter, in the same order; the rows shown.
	 */
	private List<A> shownList = new ArrayList<A>();

	/**
	 * filter and comparator may be null: then every item is shown, in the given order.
	 */
	public NDAdvancedAdapter(Activity context, int viewId, List<A> list,
			AdapterFormat<A> format, Filter<A> filter, Comparator<A> comparator) {
		this.context = context;
		this.viewId = viewId;
		this.fieldToData = format;
		this.filter = filter;
		this.comparator = comparator;
		setList(list);
	}

	@Override
	public int getCount() {
		return shownList.size();
	}

	/**
	 * Returns null for a position outside the shown rows.
	 */
	@Override
	public A getItem(int position) {
		return (position >= 0 && position < shownList.size()) ? shownList.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup viewGroup) {
		if (view == null) {
			LayoutInflater inflater = context.getLayoutInflater();
			view = inflater.inflate(viewId, viewGroup, false);
		}
		fieldToData.setData(getItem(position), view);
		return view;
	}

	public List<A> getList() {
		return list;
	}

	/**
	 * Takes a copy of the items (null gives an empty list), then sorts and filters them.
	 */
	public void setList(List<A> list) {
		this.list = list == null ? new ArrayList<A>() : new ArrayList<A>(list);
		sortAndFilter();
	}

	public void sortAndFilter() {
		if (comparator != null) {
			Collections.sort(list, comparator);
		}
		filter();
	}

	/**
	 * Sets the filter (null shows every item) and applies it.
	 */
	public void filter(Filter<A> filter) {
		this.filter = filter;
		filter();
	}

	/**
	 * Applies the current filter to all items again.
	 */
	public void filter() {
		List<A> shown = new ArrayList<A>();
		for (A item : list) {
			if (filter == null || filter.isOk(item)) {
				shown.add(item);
			}
		}
		shownList = shown;
		notifyDataSetChanged();
	}

	/**
	 * Runs the transformer on every item that passes itemFilter, giving it the list of all items,
	 * from which it may remove the item. Then the current filter is applied again.
	 */
	public void modifyItems(Filter<A> itemFilter, ItemTransformer<A> transformer) {
		for (A item : new ArrayList<A>(list)) {
			if (itemFilter.isOk(item)) {
				transformer.modifyItem(list, item);
			}
		}
		filter();
	}

	/**
	 * Replaces all items with the result of the operation on them.
	 */
	public void modifyList(Operation<List<A>, List<A>> operation) {
		List<A> result = operation.calculate(list);
		list = result == null ? new ArrayList<A>() : result;
		filter();
	}

	public void removeItem(A item) {
		list.remove(item);
		shownList.remove(item);
		notifyDataSetChanged();
	}

	/**
	 * Appends the item at the end, without sorting.
	 */
	public void addNewItem(A item) {
		list.add(item);
		if (filter == null || filter.isOk(item)) {
			shownList.add(item);
		}
		notifyDataSetChanged();
	}

	/**
	 * Appends the items at the end, in their order, without sorting.
	 */
	public void addNewItems(List<A> items) {
		for (A item : items) {
			addNewItem(item);
		}
	}

	public void clear() {
		list.clear();
		shownList.clear();
		notifyDataSetChanged();
	}
}
