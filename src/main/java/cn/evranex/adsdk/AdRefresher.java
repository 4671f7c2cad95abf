package cn.evranex.adsdk;

import android.content.Context;

import java.util.Timer;
import java.util.TimerTask;

/**
 * The push timer: each minute, while this app holds the session shared by the apps on the device
 * and its refresh time has passed, it refreshes this site's online parameters.
 */
final class AdRefresher {

	/**
	 * Each call starts a new Timer thread. The first check runs one minute after init and then
	 * every minute. The time is recorded before the refresh, so it is recorded even if the refresh
	 * throws.
	 */
	void init(final Context context, final String siteId) {
		new Timer().schedule(new TimerTask() {
			@Override
			public void run() {
				if (ExternalPropsStore.needsUpdate(context) && ExternalPropsStore.isExpired(context)) {
					ExternalPropsStore.recordTime(context);
					CaseeAdView.updateLocalParams(context, siteId, CaseeAdView.getCid());
				}
			}
		}, Durations.minuteMs, Durations.minuteMs);
	}
}
