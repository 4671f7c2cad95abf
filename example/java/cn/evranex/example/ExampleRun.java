package cn.evranex.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import cn.evranex.adsdk.interstitial.InterstitialActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs the example app under Robolectric, against the ad network's stand-in, and prints what the
 * SDK did. Robolectric stands in for the device: this runner turns its main loop and shows what
 * the app's screen holds. Command: see README.md.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

	@Test
	public void run() throws Exception {
		ExampleActivity app = Robolectric.buildActivity(ExampleActivity.class).setup().get();
		Intent shown = null;
		boolean bannerShown = false;
		// Polls for up to 30 seconds. It stops early once both the interstitial intent and the
		// banner's content have appeared.
		for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end
				&& (shown == null || !bannerShown);) {
			// idle runs the queued main-looper tasks, and the sleep gives background threads time
			// to post more.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(100);
			if (shown == null) {
				// getNextStartedActivity consumes the intent, so it is read only until one is
				// found.
				shown = shadowOf(app).getNextStartedActivity();
			}
			if (!bannerShown && app.banner.getChildCount() > 0) {
				bannerShown = true;
				// View id 2 is the title in horizontal mode. A scroller, or no such view at all,
				// is reported as an image.
				View title = app.banner.findViewById(2);
				ExampleActivity.log("banner shows " + (title instanceof TextView
						? "\"" + ((TextView) title).getText() + "\""
						: "the image of ad " + app.banner.getAdData().getAdId()));
			}
		}
		if (shown != null) {
			InterstitialActivity page = Robolectric.buildActivity(InterstitialActivity.class, shown)
					.setup().get();
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
			ViewGroup content = (ViewGroup) page.findViewById(android.R.id.content);
			// This assumes the interstitial's first content child holds the WebView as its own
			// first child.
			WebView web = (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
			ExampleActivity.log("interstitial shows " + shadowOf(web).getLastLoadedUrl());
		}
		// Lets late callbacks post and run before the test ends.
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
	}
}
