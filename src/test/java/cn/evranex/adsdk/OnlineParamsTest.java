package cn.evranex.adsdk;

import static cn.evranex.TestHost.SITE_ID;
import static cn.evranex.TestHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import cn.evranex.TestHost;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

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
    // A single key is fetched directly, without the local store.
    assertEquals("Hi there", CaseeAdView.getOnlineParams(context, SITE_ID, "welcome"));

    // Stores all fetched parameters in the background, and waitFor lets that finish.
    CaseeAdView.updateLocalParams(context, SITE_ID, "example");
    waitFor(() -> "Hi there".equals(CaseeAdView.getLocalParams(context, "welcome", null)));
    assertEquals("blue", CaseeAdView.getLocalParams(context, "color", null));
  }

  @Test
  public void checksItsArguments() {
    Context context = RuntimeEnvironment.getApplication();
    // A bad site id or a null context throws, while a blank key gives an empty string.
    assertThrows(IllegalArgumentException.class, () -> CaseeAdView.getOnlineParams(context, "short", "k"));
    assertThrows(IllegalArgumentException.class, () -> CaseeAdView.getOnlineParams(null, SITE_ID, "k"));
    assertEquals("", CaseeAdView.getOnlineParams(context, SITE_ID, " "));
  }

  @Test
  public void theWapGatewayIsUsedOnlyWhileOnAWapConnection() throws Exception {
    File data = TestHost.startStandIn();
    TestHost.write(data, "params.properties", "welcome=Hi there\n");
    Context context = RuntimeEnvironment.getApplication();
    ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo wap = network(ConnectivityManager.TYPE_MOBILE);
    // A mobile network whose extra info is cmwap counts as a WAP connection.
    shadowOf(wap).setExtraInfo("cmwap");
    shadowOf(manager).setActiveNetworkInfo(wap);
    String port = System.getProperty("http.proxyPort");
    // Through the gateway nothing answers, so the value is empty and the JVM proxy is unchanged.
    assertEquals("", CaseeAdView.getOnlineParams(context, SITE_ID, "welcome")); // no gateway answers here
    assertEquals(port, System.getProperty("http.proxyPort"));
    shadowOf(manager).setActiveNetworkInfo(network(ConnectivityManager.TYPE_WIFI));
    // On Wi-Fi the request skips the gateway and succeeds.
    assertEquals("Hi there", CaseeAdView.getOnlineParams(context, SITE_ID, "welcome"));
  }

  private static NetworkInfo network(int type) {
    return ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
        NetworkInfo.State.CONNECTED);
  }
}
