/*
 * Tests whether a string is one or more ASCII digits; empty fails.
 */
package net.obdefen.util.string;

public class StringUtil {

	/**
	 * 半角数字だけの文字列か判定する(符号・小数点・空白は不可)
	 */
	public static boolean isNumber(String str) {
		return str.matches("[0-9]+");
	}
}
