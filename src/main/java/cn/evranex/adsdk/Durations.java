package cn.evranex.adsdk;

/**
 * Time spans of the shared session rules in ExternalPropsStore, and the key of the refresh time.
 */
final class Durations {
	/**
	 * When true, the session checks use a 10 s break instead.
	 */
	static boolean fastMode = false;
	static final long minuteMs = 60 * 1000L;
	static final long hourMs = 60 * minuteMs;
	static final long twoHourMs = 2 * hourMs;
	static final String timeKey = "LUpdT";
}
