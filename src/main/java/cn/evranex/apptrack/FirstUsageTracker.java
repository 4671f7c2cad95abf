/*
 * Reports app usage to a tracking server in two pings: an open ping on every run and a first-usage
 * ping repeated until one succeeds, after which an fu flag in the cached pt.log stops it. Both
 * pings carry the aid and cid read from the casee_pt.txt asset. doTrack does the network work on
 * the calling thread, doTrackASync runs it on a new thread, and every outcome reaches the
 * TrackerListener through a Handler bound to the thread that built the tracker.
 */
package cn.evranex.apptrack;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import cn.evranex.adsdk.AdRequest;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * first usage tracker.
 */

public final class FirstUsageTracker {

	Context context;
	NotifyUtil notifier;
	private TrackerListener listener;
	private Handler handler;

	public FirstUsageTracker(Context context) {
		this(context, null);
	}

	/**
	 * A null listener is replaced with a no-op one, so the posted callbacks need no null check.
	 */
	public FirstUsageTracker(Context context, TrackerListener listener) {
		this.context = context;
		notifier = new NotifyUtil(context);
		handler = new Handler();
		if (listener == null) {
			listener = new TrackerListener() {

				@Override
				public void onFirstTrackSuccess() {
				}

				@Override
				public void onFirstTrackFailed() {
				}

				@Override
				public void onOpenTrackSuccess() {
				}

				@Override
				public void onOpenTrackFailed() {
				}
			};
		}
		this.listener = listener;
	}

	/**
	 * Exceptions from doTrack on the worker thread are only logged, and no listener callback is
	 * posted for them.
	 */
	public void doTrackASync() {
		Thread thread = new Thread() {
			public void run() {
				try {
					doTrack();
				} catch (Exception e) {
					Log.e("ACME-TA", e.getMessage(), e);
				}
			}
		};
		thread.start();
	}

	/**
	 * Missing asset properties end the run with onFirstTrackFailed before any request is sent, and
	 * without aid or cid nothing is sent and both pings fail. A missing or unreadable pt.log is
	 * treated as empty.
	 */
	public void doTrack() {
		Properties assetProps = null;
		try {
			assetProps = notifier.loadAssetProperties("casee_pt.txt");
		} catch (Throwable e) {
			Log.e("ACME-TA", e.getMessage());
		}
		if (assetProps == null) {
			handler.post(new Runnable() {

				@Override
				public void run() {
					listener.onFirstTrackFailed();
				}
			});
			return;
		}
		Properties cacheProps = null;
		try {
			cacheProps = notifier.loadProperties("pt.log");
		} catch (Throwable e) {
			Log.e("ACME-TA", e.getMessage(), e);
		}
		if (cacheProps == null) {
			cacheProps = new Properties();
		}

		String url = "http://wap.acme.example/mo/use.jsp";
		Map params = buildTrackParams(assetProps);
		// A null parameter map counts as failure and sends no request.
		boolean useSuc = params != null && notifier.postTrack(url, params);
		if (useSuc) {
			handler.post(new Runnable() {

				@Override
				public void run() {
					listener.onOpenTrackSuccess();
				}
			});
		} else {
			handler.post(new Runnable() {

				@Override
				public void run() {
					listener.onOpenTrackFailed();
				}
			});
		}

		String firstUsage = cacheProps.getProperty("fu");
		// Once fu is 1, only the open ping is sent and neither first-usage callback fires.
		if ("1".equals(firstUsage)) {
			// first task has completed.
			return;
		}

		url = "http://wap.acme.example/mo/fee.jsp";
		params = buildTrackParams(assetProps);
		boolean sendSuc = params != null && notifier.postTrack(url, params);
		if (sendSuc) {
			// The flag is saved only after a successful first-usage ping, and a failed save is
			// just logged, so the next run sends that ping again.
			cacheProps.setProperty("fu", "1");
			try {
				notifier.saveProperties("pt.log", cacheProps);
			} catch (Throwable e) {
				Log.e("ACME-TA", e.getMessage(), e);
			}
		}

		if (sendSuc) {
			handler.post(new Runnable() {

				@Override
				public void run() {
					listener.onFirstTrackSuccess();
				}
			});
		} else {
			handler.post(new Runnable() {

				@Override
				public void run() {
					listener.onFirstTrackFailed();
				}
			});
		}
	}

	/**
	 * Returns null unless aid and cid are both non-blank, and a missing IMEI becomes empty; with
	 * aid 12, cid 7 and no IMEI, key is "12-7-" and the token signs "127" plus the fixed suffix.
	 */
	private Map buildTrackParams(Properties props) {
		String appId = props.getProperty("aid");
		String ch = props.getProperty("cid");
		String imei = AdRequest.getImei(context);
		if (imei == null)
			imei = "";
		if (!isBlank(appId) && !isBlank(ch)) {
			Map params = new HashMap(7);
			params.put("aid", appId);
			params.put("cid", ch);
			params.put("did", imei);
			params.put("key", new StringBuilder(appId).append("-").append(ch)
					.append("-").append(imei).toString());
			params.put("count", "1");
			params.put("token", AdRequest.md5Signature(new StringBuilder(
					appId).append(ch).append(imei).append("TOKEN_SALT_PLACEHOLDER")
					.toString()));
			params.put("time", new SimpleDateFormat("yyyyMMdd")
					.format(new Date()));
			return params;
		}
		return null;
	}

	private boolean isBlank(String src) {
		return (src == null || src.trim().equals(""));
	}

	public static interface TrackerListener {
		void onFirstTrackSuccess();

		void onFirstTrackFailed();

		void onOpenTrackSuccess();

		void onOpenTrackFailed();
	}
}
