/*
 * A TextView that shrinks its text size until the text, measured as a single line, fits inside the
 * width minus padding. The size in effect at construction is the upper bound. On every width or
 * text change, a copy of the paint starts at that bound and steps down one pixel until the text
 * fits or the size reaches 1.
 */
package net.obdefen.util.widget;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * 文字列が幅に収まるまで文字サイズを小さくするTextView
 */
public class FontFitTextView extends TextView {

	private float maxTextSize;

	public FontFitTextView(Context context) {
		super(context);
		maxTextSize = getTextSize();
	}

	public FontFitTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		maxTextSize = getTextSize();
	}

	public FontFitTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		maxTextSize = getTextSize();
	}

	private void refitText(String text, int width) {
		if (width <= 0 || maxTextSize <= 0) return;
		int available = width - getPaddingLeft() - getPaddingRight();
		// The copy keeps the trial sizes off the paint the view draws with; only the final size is
		// applied.
		Paint paint = new Paint(getPaint());
		float size = maxTextSize;
		paint.setTextSize(size);
		// 1pxずつ小さくして幅に収まるサイズを探す
		while (size > 1 && paint.measureText(text) > available) {
			size--;
			paint.setTextSize(size);
		}
		setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (w != oldw) refitText(getText().toString(), w);
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
		refitText(text.toString(), getWidth());
	}
}
