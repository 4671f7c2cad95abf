package cn.evranex.adsdk;

import static cn.evranex.TestHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.evranex.TestHost;
import cn.evranex.adsdk.common.LocationTracker;
import cn.evranex.adsdk.gifview.GifImageView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BannerTest {
  private File data;
  private Activity activity;
  private CaseeAdView adView;
  /**
   * Listener callbacks in call order, so a test can assert exactly which ones fired.
   */
  private final List<String> calls = new ArrayList<String>();

  @Before
  public void setUp() throws Exception {
    data = TestHost.startStandIn();
    activity = Robolectric.buildActivity(Activity.class).setup().get();
  }

  @After
  public void tearDown() {
    if (adView != null) {
      adView.setShowrich(false);
    }
    TestHost.stopStandIn();
  }

  // serves one ad, then shows a banner
  private void showBanner(String logo, String text, String type) throws Exception {
    // ads.txt is served as the ad response, and logo names a file in the server's data folder.
    TestHost.write(data, "ads.txt", "{\"ulogo\":\"http://wap.adserver.example/files/" + logo + "\","
        + "\"adtext1\":\"" + text + "\",\"adurl\":\"http://a.example/\",\"url\":\"http://wap.adserver.example/mo/c\","
        + "\"adid\":\"7\",\"asq\":\"1\",\"ssq\":\"1\",\"type\":\"" + type + "\"}");
    showBanner();
    // The banner becomes a child of the ad view once the ad has arrived.
    waitFor(() -> adView.getChildCount() > 0);
  }

  private void showBanner() {
    adView = new CaseeAdView(activity);
    adView.setListener(new CaseeAdView.AdListener() {
      public void onReceiveAd(CaseeAdView v) { calls.add("onReceiveAd"); }
      public void onFailedToReceiveAd(CaseeAdView v) { calls.add("onFailedToReceiveAd"); }
      public void onReceiveRefreshAd(CaseeAdView v) { calls.add("onReceiveRefreshAd"); }
      public void onFailedToReceiveRefreshAd(CaseeAdView v) { calls.add("onFailedToReceiveRefreshAd"); }
    });
    activity.setContentView(adView);
    // Gives the view window focus, as a shown activity would have.
    adView.onWindowFocusChanged(true);
  }

  @Test
  public void showsTheServersAd() throws Exception {
    showBanner("icon.png", "Banner text", "0");
    AdBannerLayout banner = (AdBannerLayout) adView.getChildAt(0);
    assertEquals("Banner text", ((TextView) banner.findViewById(2)).getText().toString());
    assertEquals("[onReceiveAd]", calls.toString());
  }

  @Test
  public void noAdFromTheServerIsAFailure() throws Exception {
    // An empty ads.txt means no ad, which is reported through onFailedToReceiveAd alone.
    TestHost.write(data, "ads.txt", "");
    showBanner();
    waitFor(() -> !calls.isEmpty());
    assertEquals("[onFailedToReceiveAd]", calls.toString());
  }

  @Test
  public void gifBannerShowsTheFramesInTurn() throws Exception {
    showBanner("banner.gif", "Gif", "1");
    // Type "1" makes a GIF banner, and view id 1 holds its image.
    final GifImageView gif = (GifImageView) adView.getChildAt(0).findViewById(1);
    waitFor(() -> gif.getDrawable() != null);
    final int first = color(gif);
    waitFor(() -> {
      // Advances the clock 200 ms per check until the first pixel changes, which shows the frames
      // alternating.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
      return color(gif) != first;
    });
    // The first frame must draw something, so a change away from transparent cannot pass by
    // accident.
    assertNotEquals(Color.TRANSPARENT, first);
    gif.stop();
    int stopped = color(gif);
    // After stop, another second of loop time must leave the frame unchanged.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    assertEquals(stopped, color(gif));
  }

  private static int color(GifImageView view) {
    return ((BitmapDrawable) view.getDrawable()).getBitmap().getPixel(0, 0);
  }

  @Test
  public void checksSiteIdAndInterval() {
    // The site id must be well formed, and the interval must lie within 10000 to 900000 ms.
    Class<IllegalArgumentException> bad = IllegalArgumentException.class;
    assertThrows(bad, () -> new CaseeAdView(activity, "short", true, 30000, 0, 0, false));
    assertThrows(bad, () -> new CaseeAdView(activity, TestHost.SITE_ID, true, 9999, 0, 0, false));
    assertThrows(bad, () -> new CaseeAdView(activity, TestHost.SITE_ID, true, 15 * 60 * 1000 + 1, 0, 0, false));
    adView = new CaseeAdView(activity, TestHost.SITE_ID, true, 10000, 0, 0, false);
    assertEquals(TestHost.SITE_ID, CaseeAdView.getSiteId());
  }

  @Test
  public void anExplicitSiteIdNeedsNoManifestMetaData() {
    // Without manifest meta-data, the id given to the constructor must still be used.
    shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
        .applicationInfo.metaData = null;
    adView = new CaseeAdView(activity, TestHost.SITE_ID, true, 30000, 0, 0, false);
    assertEquals(TestHost.SITE_ID, CaseeAdView.getSiteId());
  }

  @Test
  public void aFailedProbeSendsOnlyTheSdksRequestsThroughTheGatewayUntilAProbeGetsThrough() {
    String port = System.getProperty("http.proxyPort");
    // Nothing listens on port 1, so both probes fail and turn the SDK's gateway use on.
    System.setProperty("http.proxyPort", "1"); // no network for the probes
    AdRequest.probeServer(activity);
    AdNetwork.checkNetwork(activity);
    System.setProperty("http.proxyPort", port);
    // Within the probe interval, requests go to the gateway, and the JVM proxy setting is left
    // untouched.
    assertNull(AdRequest.requestAd(activity, null)); // no gateway answers here
    assertNull(AdNetwork.requestAd(activity, null));
    assertEquals(port, System.getProperty("http.proxyPort"));
    // The next requests probe again, reach the server this time and get an ad.
    AdRequest.lastCheckTime = 0; // two minutes on
    AdNetwork.lastCheckTime = 0;
    assertNotNull(AdRequest.requestAd(activity, null));
    assertNotNull(AdNetwork.requestAd(activity, null));
  }

  @Test
  public void theLocationIsFollowedByOneListener() throws Exception {
    // Coarse location lets the tracker register. The second getInstance after the reset must not
    // add another GPS listener.
    shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
    LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
    LocationTracker.getInstance(activity);
    TestHost.setStatic("cn.evranex.adsdk.common.LocationTracker", "lastUpdateTime", 0L); // ten minutes on
    LocationTracker.getInstance(activity);
    assertEquals(1, shadowOf(manager).getLocationRequests(LocationManager.GPS_PROVIDER).size());
  }

  private AdData textAd() {
    return AdData.fromJson(activity, "{\"ulogo\":\"\",\"adtext1\":\"Ad\",\"adurl\":\"u\","
        + "\"url\":\"c\",\"adid\":\"7\",\"asq\":\"1\",\"ssq\":\"1\"}");
  }

  // turns the main loop through a minute of scrolling, past its third trip, timing each second
  private void assertScrollsWithoutHoldingTheLoop(View banner) {
    activity.setContentView(banner, new ViewGroup.LayoutParams(72, 100));
    long longest = 0;
    for (int i = 0; i < 60; i++) {
      long start = System.nanoTime();
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
      longest = Math.max(longest, System.nanoTime() - start);
    }
    // Each idled second must take under 1.5 s of real time. A longer one means scrolling work
    // blocked the loop.
    assertTrue("the main loop was held " + longest / 1000000 + " ms", longest < 1500000000L);
  }

  @Test
  public void verticalTextScrollsWithoutHoldingTheMainLoop() {
    adView = new CaseeAdView(activity, TestHost.SITE_ID, true, 30000, 0, 0, true);
    assertScrollsWithoutHoldingTheLoop(new AdBannerLayout(activity, textAd(), adView));
  }

  @Test
  public void secondBannerViewScrollsWithoutHoldingTheMainLoop() {
    adView = new CaseeAdView(activity, TestHost.SITE_ID, true, 30000, 0, 0, true);
    assertScrollsWithoutHoldingTheLoop(new AdItemView(activity, textAd(), adView));
  }
}
