/*
 * TextView that always reports itself focused, so a marquee setting keeps scrolling even when
 * another view has focus.
 */
package net.obdefen.myojiBakumatsu;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * フォーカスがなくても流れる(マーキー)TextView
 */
public class TextViewMarquee extends TextView {

	public TextViewMarquee(Context context) {
		super(context);
	}

	public TextViewMarquee(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TextViewMarquee(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public boolean isFocused() {
		// Returning true makes the marquee run without real focus.
		return true;
	}
}
