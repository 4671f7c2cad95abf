package cn.evranex.apptrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import cn.evranex.TestHost;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FirstUsageTrackerTest {
  private final Context context = RuntimeEnvironment.getApplication();
  private final List<String> calls = new ArrayList<String>();
  private final FirstUsageTracker tracker = new FirstUsageTracker(context, new FirstUsageTracker.TrackerListener() {
    public void onFirstTrackSuccess() { calls.add("first"); }
    public void onFirstTrackFailed() { calls.add("first failed"); }
    public void onOpenTrackSuccess() { calls.add("open"); }
    public void onOpenTrackFailed() { calls.add("open failed"); }
  });

  @After
  public void tearDown() {
    TestHost.stopStandIn();
  }

  /**
   * Idling the main looper runs the listener callbacks posted there before the calls are read.
   */
  private String track() {
    calls.clear();
    tracker.doTrack();
    shadowOf(Looper.getMainLooper()).idle();
    return calls.toString();
  }

  @Test
  public void sendsTheOpenPingEachRunAndTheFirstUsePingOnce() throws Exception {
    TestHost.startStandIn();
    // The open ping reports before the first-use ping. Afterwards "fu" is "1" in pt.log, which
    // stops the first-use ping on later runs.
    assertEquals("[open, first]", track());
    assertEquals("1", new NotifyUtil(context).loadProperties("pt.log").getProperty("fu"));
    assertEquals("[open]", track());
    // Both runs together put three requests on the reporting paths.
    assertEquals(3, TestHost.reports().size());
    assertTrue(TestHost.reports().get(1).startsWith("POST /mo/fee.jsp?cs="));
    assertTrue(TestHost.reports().get(2).contains("aid=" + TestHost.SITE_ID));
  }

  @Test
  public void aFailedFirstUsePingIsSentAgainNextRun() throws Exception {
    TestHost.startStandIn();
    // With no server both pings fail and "fu" is not written, so the next run sends the first-use
    // ping again.
    TestHost.stopStandIn();
    assertEquals("[open failed, first failed]", track());
    TestHost.startStandIn();
    assertEquals("[open, first]", track());
  }
}
