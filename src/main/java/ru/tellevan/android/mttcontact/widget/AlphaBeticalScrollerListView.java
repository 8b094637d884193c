package ru.tellevan.android.mttcontact.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ExpandableListAdapter;

import ru.tellevan.android.mttcontact.util.IndexScrollerNew;

/**
 * Contact list with the alphabet index bar of IndexScrollerNew: the bar shows while the list
 * scrolls, and touching a letter selects the first group of that section and shows the letter
 * big in the middle of the list.
 */
public class AlphaBeticalScrollerListView extends AnimatedExpandableListView {

	private IndexScrollerNew mScroller = null;
	private boolean mIndexing = false;
	private Paint mIndexBarPaint = null;

	public AlphaBeticalScrollerListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Adds the index bar; it takes its sections from the adapter when that is a
	 * SectionLengthIndexerNew.
	 */
	public void setHeaderElement() {
		mScroller = new IndexScrollerNew(getContext(), this);
		if (getWidth() > 0) {
			mScroller.onSizeChanged(getWidth(), getHeight(), 0, 0);
		}
	}

	public void setBigLetterBg(int color) {
		if (mScroller != null) {
			mScroller.setBigLetterBg(color);
		}
	}

	/**
	 * Colour under the index bar while a finger is on it.
	 */
	public void setIndexBarBg(int color) {
		mIndexBarPaint = new Paint();
		mIndexBarPaint.setColor(color);
	}

	@Override
	public void setAdapter(ExpandableListAdapter adapter) {
		super.setAdapter(adapter);
		if (mScroller != null) {
			mScroller.setAdapter(adapter);
			mScroller.onScrollerChange();
		}
	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		if (mScroller != null) {
			if (mIndexing && mIndexBarPaint != null) {
				// The bar's place as IndexScrollerNew.onSizeChanged sets it.
				float density = getResources().getDisplayMetrics().density;
				canvas.drawRect(getWidth() - 70 * density, 4 * density,
						getWidth() - 50 * density, getHeight() - 4 * density, mIndexBarPaint);
			}
			mScroller.draw(canvas);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mScroller != null) {
			boolean wasIndexing = mIndexing;
			mIndexing = mScroller.onTouchEvent(ev);
			if (mIndexing != wasIndexing) {
				invalidate();
			}
			if (mIndexing) {
				return true;
			}
		}
		return super.onTouchEvent(ev);
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if (mScroller != null) {
			mScroller.show();
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (mScroller != null) {
			mScroller.onSizeChanged(w, h, oldw, oldh);
		}
	}
}
