package ru.tellevan.android.mttphone;

/**
 * Either that can be selected, e.g. a chat row holding a message (A) or a date separator (B).
 * A new item starts unselected.
 */
public class EitherSelectable<A, B> extends Either<A, B> implements Selectable {
	private boolean selected;

	public EitherSelectable(A a, B b) {
		super(a, b);
		this.selected = false;
	}

	@Override
	public void setSelected(boolean isSelected) {
		this.selected = isSelected;
	}

	@Override
	public boolean isSelected() {
		return selected;
	}

	@Override
	public void changeSelection() {
		this.selected = !this.selected;
	}
}
