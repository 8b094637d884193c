package ru.tellevan.android.mttcontact.widget;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import java.util.ArrayList;
import java.util.List;

/**
 * ExpandableListView whose groups open and close with their child rows fading in and out. The
 * animation needs an adapter extending AnimatedExpandableListAdapter; with any other adapter the
 * groups open and close at once.
 */
public class AnimatedExpandableListView extends ExpandableListView {

	private static final int ANIMATION_DURATION = 300;

	public AnimatedExpandableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Expands the group; the child rows laid out within the animation time fade in.
	 */
	public boolean expandGroupWithAnimation(int groupPos) {
		ExpandableListAdapter adapter = getExpandableListAdapter();
		if (adapter instanceof AnimatedExpandableListAdapter) {
			((AnimatedExpandableListAdapter) adapter).startExpandAnimation(groupPos);
		}
		return expandGroup(groupPos);
	}

	/**
	 * Fades out the group's child rows on screen and collapses the group when they are gone. With
	 * no child row on screen the group collapses at once. Returns whether the group was expanded.
	 */
	public boolean collapseGroupWithAnimation(final int groupPos) {
		final List<View> rows = new ArrayList<View>();
		int first = getFirstVisiblePosition();
		for (int i = 0; i < getChildCount(); i++) {
			long packed = getExpandableListPosition(first + i);
			if (getPackedPositionType(packed) == PACKED_POSITION_TYPE_CHILD
					&& getPackedPositionGroup(packed) == groupPos) {
				rows.add(getChildAt(i));
			}
		}
		if (rows.isEmpty() || !(getExpandableListAdapter() instanceof AnimatedExpandableListAdapter)) {
			return collapseGroup(groupPos);
		}
		boolean expanded = isGroupExpanded(groupPos);
		for (int i = 0; i < rows.size(); i++) {
			rows.get(i).animate().alpha(0).setDuration(ANIMATION_DURATION);
		}
		// The rows are recycled after the collapse, so they get their alpha back.
		rows.get(rows.size() - 1).animate().withEndAction(new Runnable() {
			@Override
			public void run() {
				for (View row : rows) {
					row.setAlpha(1);
				}
				collapseGroup(groupPos);
			}
		});
		return expanded;
	}

	/**
	 * Adapter for AnimatedExpandableListView: subclasses give the child rows through
	 * getRealChildView and getRealChildrenCount.
	 */
	public static abstract class AnimatedExpandableListAdapter extends BaseExpandableListAdapter {

		private int animatedGroup = -1;
		private long animationStart;

		private void startExpandAnimation(int groupPosition) {
			animatedGroup = groupPosition;
			animationStart = SystemClock.uptimeMillis();
		}

		public abstract View getRealChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent);

		public abstract int getRealChildrenCount(int groupPosition);

		@Override
		public final View getChildView(int groupPosition, int childPosition, boolean isLastChild,
				View convertView, ViewGroup parent) {
			View view = getRealChildView(groupPosition, childPosition, isLastChild, convertView,
					parent);
			if (groupPosition == animatedGroup
					&& SystemClock.uptimeMillis() - animationStart < ANIMATION_DURATION) {
				view.setAlpha(0);
				view.animate().alpha(1).setDuration(ANIMATION_DURATION);
			}
			return view;
		}

		@Override
		public final int getChildrenCount(int groupPosition) {
			return getRealChildrenCount(groupPosition);
		}
	}
}
