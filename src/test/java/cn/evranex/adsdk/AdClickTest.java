package cn.evranex.adsdk;

import static cn.evranex.TestHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import cn.evranex.TestHost;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AdClickTest {
  private static final String SERVER = "http://wap.adserver.example";
  private Activity activity;
  private CaseeAdView adView;

  @Before
  public void setUp() throws Exception {
    TestHost.startStandIn();
    activity = Robolectric.buildActivity(Activity.class).setup().get();
    // Site id, then a 30000 ms interval inside the allowed 10000 to 900000 ms range.
    adView = new CaseeAdView(activity, TestHost.SITE_ID, true, 30000, 0, 0, false);
  }

  @After
  public void tearDown() {
    // Clears showrich, which the click-twice test leaves true, before the next test.
    adView.setShowrich(false);
    TestHost.stopStandIn();
  }

  /**
   * Builds an ad with every required key. adType picks page or download handling, and clickTwice
   * "1" asks for a second tap.
   */
  private AdData ad(String adType, String adUrl, String clickTwice) {
    return AdData.fromJson(activity, "{\"ulogo\":\"\",\"adtext1\":\"Ad\",\"adurl\":\"" + adUrl
        + "\",\"url\":\"" + SERVER + "/mo/click.jsp?adid=77\",\"adid\":\"77\",\"asq\":\"1\",\"ssq\":\"1\","
        + "\"adType\":\"" + adType + "\",\"clickTwice\":\"" + clickTwice + "\",\"adname\":\"example\"}");
  }

  private WebView openBrowser() throws Exception {
    // A pageurl ad opens a browser dialog, and the WebView is found by walking the dialog's views.
    new AdPopupController(activity, ad("pageurl", SERVER + "/files/landing.html", "0"), adView).onClick(null);
    waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
    return findWebView(ShadowDialog.getLatestDialog().getWindow().getDecorView());
  }

  @Test
  public void pageAdOpensTheBrowserAndReportsTheClick() throws Exception {
    final WebView web = openBrowser();
    waitFor(() -> (SERVER + "/files/landing.html").equals(shadowOf(web).getLastLoadedUrl()));
    // The click goes to the ad's url with the device id appended, and the server records it as a
    // request.
    waitFor(() -> TestHost.reports().toString().contains("/mo/click.jsp?adid=77&imei="));
  }

  @Test
  public void downloadAdSavesTheFile() throws Exception {
    // The download is saved under external storage, so storage must read as mounted.
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    new AdPopupController(activity, ad("download", SERVER + "/files/example.apk", "0"), adView).onClick(null);
    assertDownloaded();
  }

  @Test
  public void aDownloadLinkAsTheBrowsersFirstPageIsSaved() throws Exception {
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    // Hands a download link to the WebView's listener instead of loading it as a page.
    shadowOf(openBrowser()).getDownloadListener().onDownloadStart(SERVER + "/files/example.apk", "", "", "", 0);
    assertDownloaded();
  }

  private static void assertDownloaded() throws Exception {
    final File saved = new File(Environment.getExternalStorageDirectory(), "download/example.apk");
    // Waits for a non-empty file, then compares its whole content with the served stub.
    waitFor(() -> saved.length() > 0);
    assertEquals(new String(Files.readAllBytes(new File("stubs/data/files/example.apk").toPath())),
        new String(Files.readAllBytes(saved.toPath())));
    // no installed app opens the saved file, which the controller says once the download is done
    waitFor(() -> (saved.getAbsolutePath() + "找不到打开文件的软件。").equals(ShadowToast.getTextOfLatestToast()));
  }

  @Test
  public void clickTwiceAdHoldsTheRefreshUntilTheButtonsHide() throws Exception {
    AdBannerLayout banner = new AdBannerLayout(activity, ad("pageurl", SERVER + "/files/landing.html", "1"), adView);
    // With clickTwice "1", the first click only shows the buttons (id 6) and holds the refresh.
    // Clicking id 5 hides them and releases it.
    banner.performClick();
    View button = banner.findViewById(6);
    assertEquals(View.VISIBLE, button.getVisibility());
    assertFalse(adView.isShowrich());
    banner.findViewById(5).performClick();
    assertEquals(View.INVISIBLE, button.getVisibility());
    assertTrue(adView.isShowrich());
  }

  /**
   * Depth-first search that returns null when the tree holds no WebView.
   */
  private static WebView findWebView(View view) {
    if (view instanceof WebView) {
      return (WebView) view;
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        WebView found = findWebView(((ViewGroup) view).getChildAt(i));
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }
}
