/*
 * Stretches a chosen ImageView while the user drags down at the top of the scroll view, then
 * animates it back. overScrollBy records the image's resting height when the first pull starts and
 * grows its layout height. On lift or cancel, onTouchEvent animates from the current height back
 * to that resting height. setResizableImage clears the recorded height so that a new image is
 * measured again.
 */
package ru.tellevan.android.mttphone.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;

/**
 * ScrollView with a picture on top that grows while the view is pulled down past its top, up to
 * twice its height, and shrinks back when the finger is lifted.
 */
public class ImageResizableScrollView extends ScrollView {

	private ImageView mImage;
	private int mImageHeight = -1;

	public ImageResizableScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setResizableImage(ImageView image) {
		mImage = image;
		mImageHeight = -1;
	}

	@Override
	protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY,
			int scrollRangeX, int scrollRangeY, int maxOverScrollX, int maxOverScrollY,
			boolean isTouchEvent) {
		if (mImage != null && isTouchEvent && deltaY < 0 && scrollY == 0) {
			if (mImageHeight < 0) {
				mImageHeight = mImage.getHeight();
			}
			// deltaY is negative while pulling down, so half its size is added on each move. For
			// example, height 300 with deltaY -40 gives 320, and the height is capped at 600,
			// twice the resting 300.
			int height = Math.min(mImage.getHeight() - deltaY / 2, mImageHeight * 2);
			setImageHeight(height);
		}
		return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY,
				maxOverScrollX, maxOverScrollY, isTouchEvent);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		int action = ev.getAction();
		if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
				&& mImage != null && mImageHeight >= 0 && mImage.getHeight() > mImageHeight) {
			ValueAnimator back = ValueAnimator.ofInt(mImage.getHeight(), mImageHeight);
			back.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					setImageHeight((Integer) animation.getAnimatedValue());
				}
			});
			back.setDuration(200);
			back.start();
		}
		return super.onTouchEvent(ev);
	}

	private void setImageHeight(int height) {
		ViewGroup.LayoutParams params = mImage.getLayoutParams();
		params.height = height;
		mImage.setLayoutParams(params);
	}
}
