package cn.evranex.update;

import static cn.evranex.TestHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import cn.evranex.TestHost;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UpdateAppTest {
  private final Context context = RuntimeEnvironment.getApplication();
  private File data;
  private String result;

  @Before
  public void setUp() throws Exception {
    // Each test writes its answers, such as update.json, into this data directory.
    data = TestHost.startStandIn();
  }

  @After
  public void tearDown() {
    // The only-WIFI flag is static, so it is reset here or it would carry over into later tests.
    UpdateApp.setUpdateOnlyWifi(false);
    TestHost.stopStandIn();
  }

  /**
   * Clear the result and wait, because the answer comes through one of the two callbacks later.
   */
  private String check() throws Exception {
    result = null;
    UpdateApp.getUpdateMessage(context, new UpdateListener() {
      public void getGetUpdateMessageSuccessed(String downloadUrl, String updateContent) {
        result = "update " + downloadUrl + " " + updateContent;
      }
      public void getGetUpdateMessageFailed(String message) {
        result = "failed " + message;
      }
    });
    waitFor(() -> result != null);
    return result;
  }

  @Test
  public void reportsANewerVersion() throws Exception {
    TestHost.write(data, "update.json", "{\"app_version\":\"2\",\"app_download_url\":\"http://x.example/a b.apk\","
        + "\"app_content\":\"New\"}");
    // The space in the download URL comes back encoded as %20.
    assertEquals("update http://x.example/a%20b.apk New", check());
  }

  @Test
  public void theSameVersionIsNoUpdate() throws Exception {
    TestHost.write(data, "update.json", "{\"app_version\":\"1\",\"app_download_url\":\"http://x.example/a.apk\","
        + "\"app_content\":\"Old\"}");
    // An app_version equal to the app's own version is reported through the failure callback, not
    // as an update.
    assertEquals("failed the current app is the up-to-date", check());
  }

  @Test
  public void onlyOnWifiFailsOnAMobileNetwork() throws Exception {
    UpdateApp.setUpdateOnlyWifi(true);
    // The test's network is not WIFI, so with the flag set the check fails before any update is
    // offered.
    assertEquals("failed net is not WIFI", check());
  }

  @Test
  public void aMissingAppIdIsReportedAsAFailure() throws Exception {
    // Removing the appid meta-data must end in the failure callback, not an exception.
    shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
        .applicationInfo.metaData.remove("cn.evranex.adsdk.appid");
    assertTrue(check().startsWith("failed You must set meta-data"));
  }
}
