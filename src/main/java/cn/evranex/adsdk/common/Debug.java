/*
 * Logging and tracing hooks whose bodies are all empty, so every call to them, including those
 * from CodecUtils and PreferenceStore, does nothing.
 */
package cn.evranex.adsdk.common;

public final class Debug {
	private static long startTime = System.currentTimeMillis();

	public static void trace() {
	}

	public static void logInfo(String message) {
	}

	public static void logWarn(String message) {
	}

	public static void logError(String message) {
	}
	public static void logDebug(String message) {
	}

}
