/*
 * Base activity that opens the preference file named by R.string.prefs_name in onCreate. It keeps
 * the file and one editor in fields for subclasses. It also provides a long reader that migrates
 * values stored as other types, and a recursive view cleanup that drops images and backgrounds.
 */
package net.obdefen.myojiBakumatsu;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * 全画面の基底。設定ファイル(prefs_name)を settings / editor として開く。
 */
public class TemplateActivity extends Activity {

	// 設定
	protected SharedPreferences settings;
	protected SharedPreferences.Editor editor;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Subclasses must call super.onCreate before touching settings or editor, since both are
		// null until here.
		settings = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
		editor = settings.edit();
	}

	/**
	 * long の設定値を読む。古い版で文字列・int として保存された値は long に直して保存し直す。
	 */
	protected long convertSharedPreferences(String key, long defValue) {
		// An absent key returns defValue without the catch. The catch runs only when the stored
		// value has another type.
		try {
			return settings.getLong(key, defValue);
		} catch (ClassCastException e) {
			// The stored value is turned into text and parsed. For example, "1200" or Integer 1200
			// becomes 1200L and is rewritten as a long, so later getLong calls succeed. A
			// non-integer text such as "12.5" throws NumberFormatException.
			long value = Long.parseLong(String.valueOf(settings.getAll().get(key)));
			editor.putLong(key, value);
			editor.commit();
			return value;
		}
	}

	/**
	 * 画像・背景を外してメモリを解放する(子ビューも再帰的に)
	 */
	protected void cleanupView(View view) {
		// A null view, including a missing child, ends that branch of the recursion.
		if (view == null) {
			return;
		}
		if (view instanceof ImageView) {
			((ImageView) view).setImageDrawable(null);
		}
		// The background is cleared on every view, not just images, before the method recurses
		// into children.
		view.setBackgroundDrawable(null);
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				cleanupView(group.getChildAt(i));
			}
		}
	}
}
