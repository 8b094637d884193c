/*
 * Adds removal to a selectable tab: in selection mode the user marks items, then the selected ones
 * are deleted through the subclass and dropped from the adapter list. setMode also clears item
 * selection when an adapter is set. Data reloads on resume and each time the tab becomes visible;
 * subclasses supply loadData, deleteItem and onEmptyList.
 */
package ru.tellevan.android.mttphone;

import java.util.List;

public abstract class NDRemovableTabFragment<A> extends
		NDSelectableTabFragment<A> implements RemoveableElements {
	private NDAdvancedAdapter<A> adapter;

	public NDRemovableTabFragment(String tabName) {
		super(tabName);
	}

	public void setAdapter(NDAdvancedAdapter<A> adapter) {
		this.adapter = adapter;
	}

	public void setDataToAdapter(List<A> list) {
		if (adapter != null) {
			adapter.setList(list);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Switching to normal mode here also clears any selection left over from before the pause.
		setMode(NDSelectableTabFragment.NORMAL_MODE);
		loadData();
	}

	public abstract void loadData();

	@Override
	public void initiateRemoveOperation() {
		setMode(NDSelectableTabFragment.SELECTION_MODE);
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if (isVisibleToUser && adapter != null) {
			loadData();
		}
		// Leaving the tab while selecting drops back to normal mode, which clears the marks.
		if (!isVisibleToUser && isInSelectionMode()) {
			setMode(NORMAL_MODE);
		}
	}

	@Override
	public void removeSelectedElements() {
		if (adapter == null || !isInSelectionMode())
			return;
		adapter.modifyItems(new Filter<A>() {
			@Override
			public boolean isOk(A item) {
				// Items must implement Selectable, or this cast throws.
				return ((Selectable) item).isSelected();
			}
		}, new ItemTransformer<A>() {
			@Override
			public void modifyItem(List<A> list, A a) {
				// The subclass deletes the item first, and only then is it removed from the
				// adapter list.
				deleteItem(a);
				list.remove(a);
			}

		});
		setMode(NORMAL_MODE);
		adapter.notifyDataSetChanged();
		if (adapter.getCount() == 0)
			onEmptyList();

	}

	public abstract void deleteItem(A a);

	public abstract void onEmptyList();

	@Override
	public void removeAllElements() {
		if (adapter == null || !isInSelectionMode())
			return;
		adapter.modifyItems(new Filter<A>() {
			@Override
			public boolean isOk(A item) {
				// Marks every item selected without deleting anything, so a later
				// removeSelectedElements call would delete them all.
				return true;
			}
		}, new ItemTransformer<A>() {
			@Override
			public void modifyItem(List<A> list, A a) {
				((Selectable) a).setSelected(true);
			}
		});

		adapter.notifyDataSetChanged();
	}

	@Override
	void resetAdapterSelectionState() {
		if (adapter != null) {
			adapter.modifyItems(new Filter<A>() {
				@Override
				public boolean isOk(A a) {
					return ((Selectable) a).isSelected();
				}
			}, new ItemTransformer<A>() {
				@Override
				public void modifyItem(List<A> list, A a) {
					((Selectable) a).setSelected(false);
				}
			});
			adapter.notifyDataSetChanged();

		}
	}
}
