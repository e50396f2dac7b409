package common.utils;

public class Utils {

	/**
	 * Makes a text safe inside a single-quoted SQL literal: each ' is doubled, null gives "".
	 */
	public static String pasteStr(String str) {
		// For example, O'ld becomes O''ld.
		return str == null ? "" : str.replace("'", "''");
	}

	/**
	 * Gives "" for null, else the text unchanged.
	 */
	public static String nullToSpace(String str) {
		return str == null ? "" : str;
	}
}
