package ru.tellevan.android.mttphone.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import ru.tellevan.android.mttphone.R;

/**
 * Row of tab titles over a ViewPager. A bar of bottomBarHeight runs along the bottom, and an
 * indicator of tabIndicatorHeight under the current tab follows the pager as it scrolls. The tab
 * views come from a LeafTabsAdapter; the strip gets the pager's page changes as its listener.
 */
public class LeafTabs extends LinearLayout implements ViewPager.OnPageChangeListener {

	private final Paint paint = new Paint();
	private int bottomBarHeight;
	private int tabIndicatorHeight;

	private int currentPosition = 0;
	private float currentOffset = 0f;

	public LeafTabs(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		setWillNotDraw(false);

		final float density = context.getResources().getDisplayMetrics().density;
		// styleable indexes: 0 - bottom bar color, 1 - bottom bar height, 2 - indicator height
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.LeafTabs);
		paint.setColor(a.getColor(R.styleable.LeafTabs_bottomBarColor, 0xff808080));
		bottomBarHeight = a.getDimensionPixelSize(R.styleable.LeafTabs_bottomBarHeight, (int) (2 * density));
		tabIndicatorHeight = a.getDimensionPixelSize(R.styleable.LeafTabs_tabIndicatorHeight, (int) (4 * density));
		a.recycle();
	}

	/**
	 * Replaces the tabs with one view per adapter position, each taking an equal share of the
	 * width; the first tab is selected.
	 */
	public void setAdapter(LeafTabsAdapter adapter) {
		removeAllViews();
		int count = adapter.getCount();
		for (int i = 0; i < count; i++) {
			View tab = adapter.getTab(i, this);
			addView(tab, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
		}
		onPageSelected(0);
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		currentPosition = position;
		currentOffset = positionOffset;
		invalidate();
	}

	@Override
	public void onPageSelected(int position) {
		int count = getChildCount();
		for (int i = 0; i < count; i++) {
			getChildAt(i).setSelected(i == position);
		}
		currentPosition = position;
		currentOffset = 0f;
		invalidate();
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		final int height = getHeight();
		canvas.drawRect(0, height - bottomBarHeight, getWidth(), height, paint);

		View tab = getChildAt(currentPosition);
		if (tab == null) {
			return;
		}
		float left = tab.getLeft();
		float right = tab.getRight();
		// While the pager scrolls, the indicator slides towards the next tab.
		View next = getChildAt(currentPosition + 1);
		if (next != null && currentOffset > 0f) {
			left += (next.getLeft() - left) * currentOffset;
			right += (next.getRight() - right) * currentOffset;
		}
		canvas.drawRect(left, height - tabIndicatorHeight, right, height, paint);
	}
}
