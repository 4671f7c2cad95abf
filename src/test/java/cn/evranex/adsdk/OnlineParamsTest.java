package cn.evranex.adsdk;

import static cn.evranex.TestHost.SITE_ID;
import static cn.evranex.TestHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.Context;

import cn.evranex.TestHost;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OnlineParamsTest {

  @After
  public void tearDown() {
    TestHost.stopStandIn();
  }

  @Test
  public void readsOneParameterAndStoresThemAll() throws Exception {
    File data = TestHost.startStandIn();
    TestHost.write(data, "params.properties", "welcome=Hi there\ncolor=blue\n");
    final Context context = RuntimeEnvironment.getApplication();
    assertEquals("Hi there", CaseeAdView.getOnlineParams(context, SITE_ID, "welcome"));

    CaseeAdView.updateLocalParams(context, SITE_ID, "example");
    waitFor(() -> "Hi there".equals(CaseeAdView.getLocalParams(context, "welcome", null)));
    assertEquals("blue", CaseeAdView.getLocalParams(context, "color", null));
  }

  @Test
  public void checksItsArguments() {
    Context context = RuntimeEnvironment.getApplication();
    assertThrows(IllegalArgumentException.class, () -> CaseeAdView.getOnlineParams(context, "short", "k"));
    assertThrows(IllegalArgumentException.class, () -> CaseeAdView.getOnlineParams(null, SITE_ID, "k"));
    assertEquals("", CaseeAdView.getOnlineParams(context, SITE_ID, " "));
  }
}
