package cn.evranex.adsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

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
public class ImageCacheTest {
  private static final String ICON = "http://wap.adserver.example/files/icon.png";
  private final Context context = RuntimeEnvironment.getApplication();

  @Before
  public void setUp() throws Exception {
    TestHost.startStandIn();
  }

  @After
  public void tearDown() {
    TestHost.stopStandIn();
  }

  @Test
  public void aCachedImageNeedsNoServer() {
    // The first load fetches and caches the image. The second must come from the cache with the
    // server stopped.
    assertNotNull(ImageCache.loadDrawable(context, ICON));
    TestHost.stopStandIn();
    assertNotNull(ImageCache.loadDrawable(context, ICON));
  }

  @Test
  public void theCacheKeepsFortyFilesDroppingTheOldest() throws Exception {
    File dir = context.getCacheDir();
    // Forty older files fill the cache. Their times rise with i, so old0 is the oldest.
    for (int i = 0; i < 40; i++) {
      File file = new File(dir, "old" + i + ".png");
      TestHost.write(dir, file.getName(), "x");
      file.setLastModified(1000000L * (i + 1));
    }
    assertNotNull(ImageCache.loadDrawable(context, ICON));
    // Adding the icon drops one file to stay at 40, and the file dropped is the oldest.
    assertEquals(40, dir.listFiles().length);
    assertFalse(new File(dir, "old0.png").exists());
  }
}
