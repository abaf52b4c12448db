/*
 * A FrameLayout that lets the user drag its first child in both directions. Children are measured
 * at their natural size, and scrollTo clamps every offset so the view never shows space past the
 * child's edges. The two touch methods share lastX and lastY: the intercept path takes the gesture
 * from the child once it moves past the touch slop, and onTouchEvent then scrolls by each move's
 * delta.
 */
package net.obdefen.util.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * 縦横両方向にスクロールできるレイアウト(子は1つ)
 */
public class BothScrollView extends FrameLayout {

	private float lastX;
	private float lastY;
	private boolean dragging;
	private int touchSlop;

	public BothScrollView(Context context) {
		super(context);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public BothScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public BothScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// 自分は与えられた大きさ、子は縦横とも制限なしで測る
		setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));
		int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).measure(unspecified, unspecified);
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// Re-applies the clamp after a size change, since the old offset could now reach past a
		// smaller child or a larger view.
		scrollTo(getScrollX(), getScrollY());
	}

	/**
	 * 子の大きさの範囲内でスクロールする
	 */
	@Override
	public void scrollTo(int x, int y) {
		if (getChildCount() > 0) {
			View child = getChildAt(0);
			// Example: with a child 1000 wide and a view 400 wide, x stays within 0..600. A child
			// narrower than the view gives a negative upper bound, and max turns that into 0.
			x = Math.max(0, Math.min(x, child.getWidth() - getWidth()));
			y = Math.max(0, Math.min(y, child.getHeight() - getHeight()));
		}
		super.scrollTo(x, y);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			lastX = ev.getX();
			lastY = ev.getY();
			dragging = false;
			break;
		case MotionEvent.ACTION_MOVE:
			// 一定以上動いたらドラッグとして子から取り上げる
			if (Math.abs(ev.getX() - lastX) > touchSlop || Math.abs(ev.getY() - lastY) > touchSlop) {
				dragging = true;
			}
			break;
		}
		// Returning true sends the child a cancel and routes the rest of the gesture to
		// onTouchEvent.
		return dragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			lastX = ev.getX();
			lastY = ev.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			int dx = (int) (lastX - ev.getX());
			int dy = (int) (lastY - ev.getY());
			scrollBy(dx, dy);
			// The reference point moves only by the whole pixels requested, so the fraction lost
			// to the int cast carries into the next move.
			lastX -= dx;
			lastY -= dy;
			break;
		}
		return true;
	}
}
