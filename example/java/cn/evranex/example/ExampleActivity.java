package cn.evranex.example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.LinearLayout;

import cn.evranex.adsdk.CaseeAdView;
import cn.evranex.adsdk.common.ErrorCode;
import cn.evranex.adsdk.interstitial.CaseeInterstitialAd;
import cn.evranex.adsdk.interstitial.InterstitialAdListener;
import cn.evranex.apptrack.FirstUsageTracker;
import cn.evranex.update.UpdateApp;
import cn.evranex.update.UpdateListener;

/**
 * The example host app: a banner, and a few calls each for an interstitial, the update check,
 * first-use tracking and an online parameter. Its settings are in example/AndroidManifest.xml.
 */
public class ExampleActivity extends Activity {
	static final String SITE_ID = "ex4mple0site0id000000000000000a1";
	/**
	 * ExampleRun reads this field directly to see what the banner shows, so it has to stay a
	 * field.
	 */
	CaseeAdView banner;
	CaseeInterstitialAd interstitial;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout layout = new LinearLayout(this);
		banner = new CaseeAdView(this);
		banner.setListener(new CaseeAdView.AdListener() {
			public void onReceiveAd(CaseeAdView adView) { log("banner: onReceiveAd"); }
			public void onFailedToReceiveAd(CaseeAdView adView) { log("banner: onFailedToReceiveAd"); }
			public void onReceiveRefreshAd(CaseeAdView adView) { log("banner: onReceiveRefreshAd"); }
			public void onFailedToReceiveRefreshAd(CaseeAdView adView) { log("banner: onFailedToReceiveRefreshAd"); }
		});
		layout.addView(banner, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		setContentView(layout);

		interstitial = new CaseeInterstitialAd(this);
		interstitial.registInterstitialAdListener(new InterstitialAdListener() {
			// show is called only from here, so the interstitial appears only after loadAd has
			// delivered an ad.
			public void onReceiveAd() { log("interstitial: onReceiveAd"); interstitial.show(); }
			public void onFailedToReceiveAd(ErrorCode error) { log("interstitial: onFailedToReceiveAd " + error); }
			public void onPresentScreen() { log("interstitial: onPresentScreen"); }
			public void onLeaveApplication() { log("interstitial: onLeaveApplication"); }
			public void onDismissScreen() { log("interstitial: onDismissScreen"); }
		});
		interstitial.loadAd();

		UpdateApp.getUpdateMessage(this, new UpdateListener() {
			public void getGetUpdateMessageSuccessed(String downloadUrl, String updateContent) {
				log("update found: " + downloadUrl + " (" + updateContent + ")");
			}
			public void getGetUpdateMessageFailed(String message) { log("no update: " + message); }
		});

		// The tracker instance is not kept; only its callbacks report the outcome.
		new FirstUsageTracker(this, new FirstUsageTracker.TrackerListener() {
			public void onOpenTrackSuccess() { log("tracking: onOpenTrackSuccess"); }
			public void onOpenTrackFailed() { log("tracking: onOpenTrackFailed"); }
			public void onFirstTrackSuccess() { log("tracking: onFirstTrackSuccess"); }
			public void onFirstTrackFailed() { log("tracking: onFirstTrackFailed"); }
		}).doTrackASync();

		// getOnlineParams runs on its own thread so onCreate does not wait for it. Its log line
		// may come before or after any of the callbacks.
		new Thread() {
			public void run() {
				log("online parameter welcome = "
						+ CaseeAdView.getOnlineParams(ExampleActivity.this, SITE_ID, "welcome"));
			}
		}.start();
	}

	/**
	 * All output goes to standard output with an "example: " prefix, which is what ExampleRun
	 * prints when it runs this app.
	 */
	static void log(String line) {
		System.out.println("example: " + line);
	}
}
