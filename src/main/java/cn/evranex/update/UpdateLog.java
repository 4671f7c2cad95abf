/*
 * Writes tagged Android log lines only while enabled is true. formatMessage prefixes the function
 * name, optionally with elapsed milliseconds since the previous and the first message, and pads it
 * to a fixed column.
 */
package cn.evranex.update;

import android.util.Log;

final class UpdateLog {
	private static boolean enabled = false;
	private static boolean showTiming = false;

	private static String padding = "                      \t\t\t\t   ";
	private static long startTime = System.currentTimeMillis();
	private static long lastTime = System.currentTimeMillis();

	private static String formatMessage(String funcName, String message) {
		String result = funcName + "()";
		try {
			if (showTiming) {
				result = result + "_" + (System.currentTimeMillis() - lastTime) + "_" + (System.currentTimeMillis() - startTime);
			}
			// Pads the prefix out to the padding length minus one. A prefix longer than that makes
			// substring throw, and the catch joins the two parts with dashes instead.
			result = result + padding.substring(result.length(), padding.length() - 1) + message;
		} catch (Exception e) {
			result = result + "--------" + message;
		}

		lastTime = System.currentTimeMillis();
		return result;
	}

	public static void logInfo(String className, String functionName, String message) {
		if (enabled)
			Log.i(className + ".class", formatMessage(functionName, message));
	}

	public static void logError(String className, String functionName, String message) {
		if (enabled)
			Log.e(className + ".class", formatMessage(functionName, message));
	}
}
