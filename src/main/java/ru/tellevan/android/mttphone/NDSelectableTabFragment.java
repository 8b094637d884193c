package ru.tellevan.android.mttphone;

import android.view.View;

import ru.tellevan.android.mttphone.ui.LeafTabFragment;

/**
 * The mode is 0 until setMode is called, and the format draws nothing in that state.
 */
public abstract class NDSelectableTabFragment<A> extends LeafTabFragment {
	public static final int NORMAL_MODE = 1;
	public static final int SELECTION_MODE = 2;
	private int mode;

	public NDSelectableTabFragment(String tabName) {
		super(tabName);
	}

	public boolean isInSelectionMode() {
		return mode == SELECTION_MODE;
	}

	public boolean isInNormalMode() {
		return mode == NORMAL_MODE;
	}

	/**
	 * Every mode change, including entering SELECTION_MODE, clears selections through
	 * resetAdapterSelectionState.
	 */
	public void setMode(int mode) {
		this.mode = mode;
		resetAdapterSelectionState();
	}

	private final AdapterFormat<A> adapterFormat = new AdapterFormat<A>() {
		@Override
		public void setData(A data, View view) {
			switch (mode) {
			case NDSelectableTabFragment.NORMAL_MODE:
				setDataNormalMode(data, view);
				break;
			case NDSelectableTabFragment.SELECTION_MODE:
				setDataSelectionMode(data, view);
				break;
			default:
				break;
			}
		}
	};

	public AdapterFormat<A> getAdapterFormat() {
		return adapterFormat;
	}

	/**
	 * Must be implemented. This method sets elements in adapter data for normal
	 * mode
	 */
	abstract void setDataNormalMode(A data, View view);

	/**
	 * Must be implemented. This method sets elements in adapter data for
	 * selection mode
	 */
	abstract void setDataSelectionMode(A data, View view);

	/**
	 * Must be implemented. This method resets selection state of items in adapter
	 * (unselect selected elements)
	 */
	abstract void resetAdapterSelectionState();
	
	public int getMode() {
		return mode;
	}

	@Override
	public boolean onBackPressed() {
		switch (mode) {
		case NORMAL_MODE:
			return false;
		// Back leaves selection mode and is consumed; in normal mode it passes on.
		case SELECTION_MODE:
			setMode(NDSelectableTabFragment.NORMAL_MODE);
			return true;
		}
		return false;
	}
}
