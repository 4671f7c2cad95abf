/*
 * Holds the app id, channel id and testing flag in static fields that every instance shares. Each
 * constructor fills them from the manifest meta-data or from its arguments. `loadAd` fetches an
 * interstitial ad on a background thread and reports the result through the listener. `show` then
 * hands the loaded ad to `InterstitialActivity`. A custom listener must be registered before
 * `loadAd`, because `loadAd` installs an empty listener when none is set, and after that
 * `registInterstitialAdListener` always throws.
 */
package cn.evranex.adsdk.interstitial;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import cn.evranex.adsdk.common.Debug;
import cn.evranex.adsdk.common.ErrorCode;
import cn.evranex.adsdk.common.LocationTracker;

public final class CaseeInterstitialAd {

	/**
	 * －－－－－－－－－－－－－－－－　参数 －－－－－－－－－－－－－－－－
	 */
	private static String appId;
	/**
	 * These are static but written through instance setters, so the last instance constructed
	 * decides what the static getters return for all instances.
	 */
	private static String cid;
	private static boolean testing = false;
	private Activity activity;
	private InterstitialAdListener listener; // 广告监听器
	/**
	 * Written by the loader thread in `loadAd` and read by `show` on the caller's thread; it stays
	 * null until a load returns an ad.
	 */
	private InterstitialAdInfo loadedAd = null; // 已经加载的广告

	/**
	 * －－－－－－－－－－－－－－－－　方法 －－－－－－－－－－－－－－－－
	 */

	public CaseeInterstitialAd(Activity activity) {

		PackageManager packageManager = activity.getPackageManager();
		ApplicationInfo applicationInfo = null;
		try {
			applicationInfo = packageManager.getApplicationInfo(
					activity.getPackageName(), PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// These locals shadow the static fields and reach them only through `init`.
		String appId = null, cid = null;
		if (applicationInfo != null) {
			appId = applicationInfo.metaData
					.getString("cn.evranex.adsdk.appid");
			cid = applicationInfo.metaData
					.getString("cn.evranex.adsdk.cid");
			// A missing, empty or whitespace-only channel falls back to "casee".
			if (cid == null || cid.trim().equals("")) {
				cid = "casee";// 默认渠道
			}
			boolean isTesting = applicationInfo.metaData.getBoolean(
					"cn.evranex.adsdk.istesting", false);
			setTesting(isTesting);
		}
		// This also runs when the package lookup failed, so a missing `applicationInfo` ends in
		// this exception too; an id of 31 or 33 chars is rejected.
		if (appId == null || appId.length() != 32) {
			throw new IllegalArgumentException(
					"Site ID must be a string which contains 32 chars.");
		}
		init(activity, appId, cid);

	}

	public CaseeInterstitialAd(Activity activity, String appId) {
		// Skips the manifest and the 32-char check and uses the fixed channel "casee_cid".
		init(activity, appId, "casee_cid");
	}

	public CaseeInterstitialAd(Activity activity, String appId, String cid) {
		init(activity, appId, cid);
	}

	private void init(Activity activity, String appId, String cid) {
		setActivity(activity);
		setAppId(appId);
		setCid(cid);
		LocationTracker.getInstance(activity);
		Debug.trace();
	}

	public void loadAd() {
		// A no-op listener lets the load thread dispatch without a null check; it also occupies
		// the slot that registration checks.
		if (listener == null) {
			listener = new InterstitialAdListener() {
				@Override
				public void onReceiveAd() {
				}

				@Override
				public void onPresentScreen() {
				}

				@Override
				public void onLeaveApplication() {
				}

				@Override
				public void onFailedToReceiveAd(ErrorCode arg0) {
				}

				@Override
				public void onDismissScreen() {
				}
			};
		}
		
		// The loader runs here, so the dispatch calls below are made from this background thread,
		// not the caller's.
		new Thread() {
			public void run() {
				loadedAd = new InterstitialAdLoader()
						.loadAd(getActivity());
				if(loadedAd == null){
					if (listener != null) {
						listener
								.dispatchFailedToReceiveAd(new ErrorCode("There's no ad in the server side temporarily!"));
					}
				}else{
					listener.dispatchReceiveAd();
				}
			};
		}.start();
	}

	public void registInterstitialAdListener(InterstitialAdListener listener) {
		// Any existing listener, including the placeholder from `loadAd`, makes this throw, so
		// exactly one registration before loading is allowed.
		if (this.listener != null) {
			throw new IllegalArgumentException(
					"casee sdk : you must registInterstitialAdListener before load，or you maybe regist more than one Listener!");
		}
		if (listener == null) {
			throw new IllegalArgumentException(
					"casee sdk : params is null, you must a no null listener!");
		}
		this.listener = listener;
	}

	public void show() {
		// Does nothing if the load has not finished or returned no ad.
		if (activity != null && loadedAd != null) {
			InterstitialActivity.start(activity, loadedAd, listener);
		}
	}

	/**
	 * －－－－－－－－－－－－－－－－　get／set －－－－－－－－－－－－－－－－
	 */
	public void setAppId(String appId) {
		this.appId = appId;
	}

	public static String getAppId() {
		return appId;
	}

	public void setCid(String cid) {
		this.cid = cid;
	}

	public static String getCid() {
		return cid;
	}

	public void setTesting(boolean testing) {
		this.testing = testing;
	}

	public static boolean isTesting() {
		return testing;
	}

	public static String getMode() {
		return testing ? "test" : "";
	}

	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	public Activity getActivity() {
		return activity;
	}

	public boolean isReady() {
		// Readiness comes from the listener's received flag rather than `loadedAd`;
		// `InterstitialActivity` clears that flag when it is created.
		return this.listener != null && this.listener.isReceived();
	}
}
