package cn.evranex.adsdk.interstitial;

import static cn.evranex.TestHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;

import cn.evranex.TestHost;
import cn.evranex.adsdk.common.AdFetcher;
import cn.evranex.adsdk.common.ErrorCode;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InterstitialTest {
  private final List<String> calls = new ArrayList<String>();

  @After
  public void tearDown() {
    TestHost.stopStandIn();
  }

  @Test
  public void loadsShowsAndKeepsTheBackKeyForTheAdsTime() throws Exception {
    TestHost.startStandIn();
    Activity host = Robolectric.buildActivity(Activity.class).setup().get();
    CaseeInterstitialAd ad = new CaseeInterstitialAd(host);
    ad.registInterstitialAdListener(new InterstitialAdListener() {
      public void onReceiveAd() { calls.add("onReceiveAd"); }
      public void onFailedToReceiveAd(ErrorCode error) { calls.add("onFailedToReceiveAd"); }
      public void onPresentScreen() { calls.add("onPresentScreen"); }
      public void onLeaveApplication() {}
      public void onDismissScreen() {}
    });
    ad.loadAd();
    // loadAd answers later, so wait for either listener call before checking the cid.
    waitFor(() -> !calls.isEmpty());
    assertEquals("example", CaseeInterstitialAd.getCid());
    ad.show();
    Intent started = shadowOf(host).getNextStartedActivity();
    assertEquals(InterstitialActivity.class.getName(), started.getComponent().getClassName());

    InterstitialActivity page = Robolectric.buildActivity(InterstitialActivity.class, started).setup().get();
    // Let 200 ms of main-looper time pass so the page has run its posted work, including
    // onPresentScreen.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    assertEquals("[onReceiveAd, onPresentScreen]", calls.toString());
    // The WebView is the first child of the first child of the content view, so a change to the
    // page layout breaks this lookup.
    WebView web = (WebView) ((ViewGroup) ((ViewGroup) page.findViewById(android.R.id.content))
        .getChildAt(0)).getChildAt(0);
    assertEquals("http://wap.adserver.example/files/interstitial.html", shadowOf(web).getLastLoadedUrl());

    // A back press inside the ad's time is swallowed. Moving startTime 6000 ms earlier puts the
    // next press past it, so that press finishes the page.
    pressBack(page);
    assertFalse(page.isFinishing());
    page.startTime -= 6000;
    pressBack(page);
    assertTrue(page.isFinishing());
  }

  /**
   * Send both down and up, as a real key press does.
   */
  private static void pressBack(Activity activity) {
    activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
  }

  @Test
  public void parsesTheAdAndKeepsItFiveSecondsAtLeast() {
    String ad = "{\"adurl\":\"u\",\"url\":\"c\",\"adid\":\"1\",\"asq\":\"1\",\"ssq\":\"1\",";
    // Without ad_type "interstitial" the answer is no interstitial ad, and parsing gives null, as
    // it does for text that is not JSON.
    assertNull(InterstitialAdLoader.parseAdInfo(null, ad + "\"ad_time\":\"8\"}"));
    assertNull(InterstitialAdLoader.parseAdInfo(null, "no ad"));
    assertEquals(8000, InterstitialAdLoader.parseAdInfo(null, ad + "\"ad_type\":\"interstitial\",\"ad_time\":\"8\"}")
        .getAdTimeMillis());
    // ad_time is in seconds and becomes milliseconds. Below 5, or not a number, it becomes 5000,
    // so "8" gives 8000 and "2" or "x" give 5000.
    assertEquals(5000, InterstitialAdLoader.parseAdInfo(null, ad + "\"ad_type\":\"interstitial\",\"ad_time\":\"2\"}")
        .getAdTimeMillis());
    assertEquals(5000, InterstitialAdLoader.parseAdInfo(null, ad + "\"ad_type\":\"interstitial\",\"ad_time\":\"x\"}")
        .getAdTimeMillis());
  }

  @Test
  public void theRequestCarriesTheScreensHeightAndWidth() {
    Context context = RuntimeEnvironment.getApplication();
    DisplayMetrics metrics = context.getResources().getDisplayMetrics();
    String body = new InterstitialAdLoader().getRequestParams(context);
    assertTrue(body, body.contains("&h=" + metrics.heightPixels + "&w=" + metrics.widthPixels + "&"));
  }

  @Test
  public void aFailedProbeSendsOnlyTheAdRequestThroughTheGatewayUntilAProbeGetsThrough() throws Exception {
    TestHost.startStandIn();
    Context context = RuntimeEnvironment.getApplication();
    String port = System.getProperty("http.proxyPort");
    // Port 1 makes the probe fail. The port is restored before loadAd, so only the probe saw the
    // bad value.
    System.setProperty("http.proxyPort", "1"); // no network for the probe
    AdFetcher.pingNetwork(context);
    System.setProperty("http.proxyPort", port);
    assertNull(new InterstitialAdLoader().loadAd(context)); // no gateway answers here
    // loadAd must leave http.proxyPort as it found it.
    assertEquals(port, System.getProperty("http.proxyPort"));
    TestHost.setStatic("cn.evranex.adsdk.common.AdFetcher", "lastCheckTime", 0L); // two minutes on
    // With lastCheckTime cleared, this loadAd probes again, reaches the local server and gets an
    // ad.
    assertNotNull(new InterstitialAdLoader().loadAd(context));
  }
}
