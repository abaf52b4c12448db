/*
 * Keeps the 稲 point count in the app's shared preferences, XORed with a fixed mask and written as
 * a base-36 string. Reads undo both steps, and the harvest methods read and write the same stored
 * value.
 */
package net.obdefen.util.string;

import android.content.Context;
import android.content.SharedPreferences;

import net.obdefen.myojiBakumatsu.R;

/**
 * 稲ポイントの読み書き。
 * 値は prefs_name の "inePointsCrypt" に、マスクとXORした36進数の文字列で保存する。
 */
public class IneCrypt {

	private static final String KEY = "inePointsCrypt";
	private static final int MASK = 0x5A3C96E1;

	private static SharedPreferences getPrefs(Context context) {
		return context.getSharedPreferences(context.getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
	}

	/**
	 * 稲ポイントを取得する(未保存・読めない値は0)
	 */
	public static int getInePoints(Context context) {
		String value = getPrefs(context).getString(KEY, null);
		if (value == null) return 0;
		try {
			// XOR is its own inverse, so this returns the int setInePoints wrote, negatives
			// included, because toString writes a leading minus that parseInt accepts.
			return Integer.parseInt(value, 36) ^ MASK;
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * 稲ポイントを保存する
	 */
	public static void setInePoints(Context context, int points) {
		// commit() finishes the disk write before it returns.
		getPrefs(context).edit().putString(KEY, Integer.toString(points ^ MASK, 36)).commit();
	}

	/**
	 * 収穫画面用(同じ稲ポイント)
	 */
	public static int getInePointsHarvest(Context context) {
		return getInePoints(context);
	}

	public static void setInePointsHarvest(Context context, int points) {
		setInePoints(context, points);
	}
}
