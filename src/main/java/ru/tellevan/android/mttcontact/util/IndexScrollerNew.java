/*
 * Draws a fading letter index bar over an expandable list and turns touches on it into group
 * selections. The adapter must implement SectionLengthIndexerNew, which supplies the section
 * titles and the group position for each section. A four-state machine driven by delayed handler
 * messages changes the bar's alpha step by step while the list is redrawn. The owning view has to
 * forward draw, touch and size-change calls, and onSizeChanged must run before draw or touch
 * handling, since it creates the bar rectangle.
 */
package ru.tellevan.android.mttcontact.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import java.util.List;

public class IndexScrollerNew {

	private float mDensity;
	private float mScaledDensity;
	private float mAlphaRate;
	/**
	 * Holds one of the STATE_* values; mAlphaRate goes from 0 to 1 while showing and from 1 to 0
	 * while hiding.
	 */
	private int mState = 0;

	private RectF mIndexbarRect;
	private float mIndexbarWidth;
	private float mIndexbarMargin;
	private float mPreviewPadding;

	private int mListViewWidth;
	private int mListViewHeight;
	/**
	 * Index of the section under the finger, or -1 when no big preview letter should be drawn.
	 */
	private int mCurrentSection = -1;
	private boolean mIsIndexing = false;
	private ExpandableListView mListView = null;
	private SectionLengthIndexerNew mIndexer = null;
	private List<String> mSections = null;
	
	private int bigLetterBg;

	private static final int STATE_HIDDEN = 0;
	private static final int STATE_SHOWING = 1;
	private static final int STATE_SHOWN = 2;
	private static final int STATE_HIDING = 3;

	public IndexScrollerNew(Context context, ExpandableListView lv) {
		mDensity = context.getResources().getDisplayMetrics().density;
		mScaledDensity = context.getResources().getDisplayMetrics().scaledDensity;
		mListView = lv;
		// Adapters that do not implement SectionLengthIndexerNew leave mIndexer and mSections
		// null.
		setAdapter(mListView.getExpandableListAdapter());
		mIndexbarWidth = 20 * mDensity;
		mIndexbarMargin = 4 * mDensity;
		mPreviewPadding = 5 * mDensity;
		
		this.bigLetterBg = Color.BLACK;
	}

	public void draw(Canvas canvas) {
		// Nothing is drawn at all while hidden; otherwise the bar background alpha scales with
		// mAlphaRate up to 64.
		if (mState == STATE_HIDDEN)
			return;

		Paint indexbarPaint = new Paint();
		indexbarPaint.setColor(Color.GRAY);
		indexbarPaint.setAlpha((int) (64 * mAlphaRate));
		indexbarPaint.setAntiAlias(true);
		canvas.drawRoundRect(mIndexbarRect, 0, 0, indexbarPaint);
		if (mSections != null && mSections.size() > 0) {

			// 预览
			if (mCurrentSection >= 0) {
				Paint previewPaint = new Paint();
				previewPaint.setColor(this.bigLetterBg);
				previewPaint.setAntiAlias(true);

				Paint previewTextPaint = new Paint();
				previewTextPaint.setColor(Color.WHITE);
				previewTextPaint.setAntiAlias(true);
				previewTextPaint.setTextSize(50 * mScaledDensity);

				float previewTextWidth = previewTextPaint
						.measureText(mSections.get(mCurrentSection));
				// The preview is a square whose side is the text line height plus padding on both
				// sides, centered in the list view.
				float previewSize = 2 * mPreviewPadding
						+ previewTextPaint.descent()
						- previewTextPaint.ascent();
				RectF previewRect = new RectF(
				 (mListViewWidth - previewSize)/2,
				 (mListViewHeight - previewSize)/2,
				 (mListViewWidth - previewSize)/2 + previewSize,
				 (mListViewHeight - previewSize)/2 + previewSize);
				canvas.drawRoundRect(previewRect, 0, 0, previewPaint);
				canvas.drawText(mSections.get(mCurrentSection), previewRect.left
						+ (previewSize - previewTextWidth) / 2 - 1, previewRect.top
						+ mPreviewPadding - previewTextPaint.ascent() + 1,
						previewTextPaint);
			}

			// 索引
			Paint indexPaint = new Paint();
			indexPaint.setColor(Color.WHITE);
			indexPaint.setAlpha((int) (255 * mAlphaRate));
			indexPaint.setAntiAlias(true);
			indexPaint.setTextSize(12 * mScaledDensity);

			// The usable bar height is split evenly among sections; paddingTop centers each letter
			// vertically in its slot, and paddingLeft centers it horizontally.
			float sectionHeight = (mIndexbarRect.height() - 2 * mIndexbarMargin)
					/ mSections.size();
			float paddingTop = (sectionHeight - (indexPaint.descent() - indexPaint
					.ascent())) / 2;
			for (int i = 0; i < mSections.size(); i++) {
				float paddingLeft = (mIndexbarWidth - indexPaint
						.measureText(mSections.get(i))) / 2;
				canvas.drawText(mSections.get(i), mIndexbarRect.left + paddingLeft,mIndexbarRect.top + mIndexbarMargin + i * sectionHeight + paddingTop - indexPaint.ascent(),indexPaint);
			}
		}
	}

	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// A touch down inside the bar while it is visible pins the bar as shown, which cancels
			// any pending fade.
			if (mState != STATE_HIDDEN && contains(ev.getX(), ev.getY())) {
				setState(STATE_SHOWN);

				mIsIndexing = true;
				mCurrentSection = getSectionByPoint(ev.getY());
				// A position of -1 from the indexer causes a reload of the section titles and ends
				// indexing for this gesture.
				if (mIndexer.getPositionForSection(mCurrentSection) == -1) {
					mSections = mIndexer.getSections();
					mCurrentSection = -1;
					mListView.invalidate();
					mIsIndexing = false;
					return true;
				} else {
					mListView.setSelectedGroup(mIndexer
							.getPositionForSection(mCurrentSection));
				}
				return true;
			}
			break;
		case MotionEvent.ACTION_MOVE:
			// Moves keep being consumed while indexing, even outside the bar, but only moves
			// inside the bar change the selected group.
			if (mIsIndexing) {
				if (contains(ev.getX(), ev.getY())) {
					mCurrentSection = getSectionByPoint(ev.getY());
					if (mIndexer.getPositionForSection(mCurrentSection) == -1) {
						mCurrentSection = -1;
						return true;
					} else {
						mListView.setSelectedGroup(mIndexer
								.getPositionForSection(mCurrentSection));
					}
				}
				return true;
			}
			break;
		case MotionEvent.ACTION_UP:
			if (mIsIndexing) {
				mIsIndexing = false;
				mCurrentSection = -1;
			}
			// Lifting the finger starts the hide, which waits 3000 ms before the fade-out steps
			// begin.
			if (mState == STATE_SHOWN)
				setState(STATE_HIDING);
			break;
		}
		return false;
	}

	public void onSizeChanged(int w, int h, int oldw, int oldh) {
		mListViewWidth = w;
		mListViewHeight = h;
		// The bar sits 70 dp in from the right edge, is 20 dp wide, and is inset by the margin at
		// top and bottom.
		mIndexbarRect = new RectF(w - mDensity*70, mIndexbarMargin,
				 w - mDensity*70 + mIndexbarWidth, h
				- mIndexbarMargin);

		if (mIndexer != null) {
			// After a resize the indexer is told how many letters now fit, and then the titles are
			// read again.
			mIndexer.setMaxRightScrollLength(getMaxSectionsLength());
			setFilterSections();
		}
	}

	/**
	 * A bar that is hiding restarts its delayed hide instead of fading back in.
	 */
	public void show() {
		if (mState == STATE_HIDDEN)
			setState(STATE_SHOWING);
		else if (mState == STATE_HIDING)
			setState(STATE_HIDING);
	}

	public void hide() {
		if (mState == STATE_SHOWN)
			setState(STATE_HIDING);
	}

	public void setAdapter(ExpandableListAdapter expandableListAdapter) {
		if (expandableListAdapter instanceof SectionLengthIndexerNew) {
			mIndexer = (SectionLengthIndexerNew) expandableListAdapter;
			mSections = mIndexer.getSections();
		}
	}

	private void setState(int state) {
		// Values outside 0..3 are ignored.
		if (state < STATE_HIDDEN || state > STATE_HIDING)
			return;

		mState = state;
		switch (mState) {
		case STATE_HIDDEN:
			// 取消队列中还没有执行的渐变消息
			mHandler.removeMessages(0);
			break;
		case STATE_SHOWING:
			// 开始渐显动画
			mAlphaRate = 0;
			fade(0);
			break;
		case STATE_SHOWN:
			mHandler.removeMessages(0);
			break;
		case STATE_HIDING:
			// 开始渐隐动画
			mAlphaRate = 1;
			fade(3000);
			break;
		}
	}

	private boolean contains(float x, float y) {
		// 判断是否在indexbar区域
		return x >= mIndexbarRect.left - mIndexbarMargin
				&& x <= mIndexbarRect.right + mIndexbarMargin
				&& y >= mIndexbarRect.top
				&& y <= mIndexbarRect.top + mIndexbarRect.height();
	}

	/**
	 * Clamps to the first or last section outside the inner area. Example: height 400 and margin 4
	 * leave 392; with 4 sections each slot is 98, so y = top + 4 + 200 gives 200 / 98 = 2.
	 */
	private int getSectionByPoint(float y) {
		if (mSections == null || mSections.size() == 0)
			return 0;
		if (y < mIndexbarRect.top + mIndexbarMargin)
			return 0;
		if (y >= mIndexbarRect.top + mIndexbarRect.height() - mIndexbarMargin)
			return mSections.size() - 1;
		return (int) ((y - mIndexbarRect.top - mIndexbarMargin) / ((mIndexbarRect
				.height() - 2 * mIndexbarMargin) / mSections.size()));
	}

	/**
	 * Each message advances one fade step. Showing closes 20% of the gap to 1 every 10 ms and
	 * becomes shown above 0.9; the next tick in the shown state starts hiding, which loses 20% per
	 * 10 ms tick and becomes hidden below 0.1.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (mState) {
			case STATE_SHOWING:
				mAlphaRate += (1 - mAlphaRate) * 0.2;
				if (mAlphaRate > 0.9) {
					mAlphaRate = 1;
					setState(STATE_SHOWN);
				}
				mListView.invalidate();
				fade(10);
				break;
			case STATE_SHOWN:
				setState(STATE_HIDING);
				break;
			case STATE_HIDING:
				mAlphaRate -= mAlphaRate * 0.2;
				if (mAlphaRate < 0.1) {
					mAlphaRate = 0;
					setState(STATE_HIDDEN);
				}
				mListView.invalidate();
				fade(10);
				break;
			}
		};
	};

	/**
	 * Only one fade message is pending at a time, because scheduling a step cancels the previous
	 * one.
	 */
	private void fade(long delay) {
		mHandler.removeMessages(0);
		mHandler.sendEmptyMessageAtTime(0, SystemClock.uptimeMillis() + delay);
	}

	/**
	 * Returns -1 when no indexer supplied sections.
	 */
	public int getSectionLength() {
		return mSections == null ? -1 : mSections.size();
	}

	/**
	 * Counts how many letters fit in the bar's inner height, with each letter taking 1.15 times
	 * the height of "A" and the result rounded up. Example: 392 px of inner height and a 9 px
	 * glyph give 392 / 10.35 = 37.9, so 38. The result is 0 before onSizeChanged has run.
	 */
	public int getMaxSectionsLength() {
		int len = 0;
		if (mIndexbarRect != null) {
			Paint indexPaint = new Paint();
			indexPaint.setColor(Color.WHITE);
			indexPaint.setAlpha((int) (255 * mAlphaRate));
			indexPaint.setAntiAlias(true);
			indexPaint.setTextSize(12 * mScaledDensity);
			String firstLetter = "A";
			Rect bounds = new Rect();
			indexPaint.getTextBounds(firstLetter, 0, 1, bounds);
			float symbolHeight = (float) (bounds.height() * 1.15);
			float fLen = (mIndexbarRect.height() - 2 * mIndexbarMargin)
					/ symbolHeight;
			len = (int) Math.ceil(fLen);
		}
		return len;
	}

	/**
	 * Needs a non-null indexer, unlike onScrollerChange, which checks for one.
	 */
	public void setFilterSections() {
		mSections = mIndexer.getSections();

	}

	public void onScrollerChange() {
		if (mIndexer != null)
			mIndexer.setMaxRightScrollLength(getMaxSectionsLength());
	}
	
	public void setBigLetterBg(int idColor) {
		this.bigLetterBg = idColor;
	}
}
