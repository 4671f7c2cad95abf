package cn.evranex;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import cn.evranex.stubs.AdNetworkStandIn;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Test host: starts the ad network's stand-in on a free port with its own copy of stubs/data,
 * points the JVM's proxy and the WAP gateway setting at 127.0.0.1, and resets the SDK's static
 * state so that no test depends on another.
 */
public final class TestHost {
  public static final String SITE_ID = "ex4mple0site0id000000000000000a1";
  private static HttpServer server;

  /** Starts a fresh stand-in and returns its data folder, which a test may change. */
  public static File startStandIn() throws Exception {
    // Stops any server a previous test left running before a new one binds.
    stopStandIn();
    // Each start gets its own copy, so one test's edits to the data never reach the next.
    File data = Files.createTempDirectory(new File("target").toPath(), "standin").toFile();
    copy(new File("stubs/data"), data);
    // Port 0 lets the system pick a free port, and the proxy port below reads back the one chosen.
    server = AdNetworkStandIn.start(0, data);
    // Plain HTTP from the SDK goes through this proxy, so the example hosts are answered locally.
    System.setProperty("http.proxyHost", "127.0.0.1");
    System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    // The WAP gateway points at loopback as well. Tests that force the gateway expect nothing to
    // answer there.
    System.setProperty("cn.evranex.gateway", "127.0.0.1");
    AdNetworkStandIn.reports.clear();
    // Clears probe times, proxy flags and singletons, so each test starts as if the SDK were
    // freshly loaded.
    resetSdk();
    return data;
  }

  public static void stopStandIn() {
    if (server != null) {
      server.stop(0);
      server = null;
    }
  }

  public static void write(File dir, String name, String text) throws Exception {
    Files.write(new File(dir, name).toPath(), text.getBytes("UTF-8"));
  }

  public static List<String> reports() {
    return AdNetworkStandIn.reports;
  }

  /** Turns the main loop until the condition holds; fails after ten seconds. */
  public static void waitFor(Callable<Boolean> condition) throws Exception {
    long end = System.currentTimeMillis() + 10000;
    while (!condition.call()) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("timed out");
      }
      // Runs posted main-thread work, which the paused looper runs only when idled. The sleep
      // gives background threads time.
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(20);
    }
  }

  private static void resetSdk() throws Exception {
    setStatic("cn.evranex.adsdk.AdRequest", "useProxy", false);
    setStatic("cn.evranex.adsdk.AdRequest", "lastCheckTime", 0L);
    setStatic("cn.evranex.adsdk.AdNetwork", "useProxy", false);
    setStatic("cn.evranex.adsdk.AdNetwork", "lastCheckTime", 0L);
    setStatic("cn.evranex.adsdk.common.AdFetcher", "useProxy", false);
    setStatic("cn.evranex.adsdk.common.AdFetcher", "lastCheckTime", 0L);
    setStatic("cn.evranex.adsdk.common.PreferenceStore", "instance", null);
    setStatic("cn.evranex.adsdk.common.LocationTracker", "instance", null);
    setStatic("cn.evranex.adsdk.common.LocationTracker", "lastUpdateTime", 0L);
    setStatic("cn.evranex.adsdk.CaseeAdView", "locationTracker", null);
    setStatic("cn.evranex.adsdk.AdBannerLayout", "popupOpening", false);
    setStatic("cn.evranex.update.UpdateChecker", "instance", null);
    ((List<?>) getStatic("cn.evranex.adsdk.AdPopupController", "downloadedUrls")).clear();
  }

  /**
   * Writes a private static through reflection. This works only for fields that are not final.
   */
  public static void setStatic(String className, String name, Object value) throws Exception {
    Field field = Class.forName(className).getDeclaredField(name);
    field.setAccessible(true);
    field.set(null, value);
  }

  private static Object getStatic(String className, String name) throws Exception {
    Field field = Class.forName(className).getDeclaredField(name);
    field.setAccessible(true);
    return field.get(null);
  }

  private static void copy(File from, File to) throws Exception {
    // from must be an existing directory, since listFiles gives null otherwise.
    for (File file : from.listFiles()) {
      File target = new File(to, file.getName());
      if (file.isDirectory()) {
        target.mkdirs();
        copy(file, target);
      } else {
        Files.copy(file.toPath(), target.toPath());
      }
    }
  }
}
