package cn.evranex.adsdk;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Properties;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/** The shared session rules that the push timer (AdRefresher) follows. */
@RunWith(RobolectricTestRunner.class)
public class ExternalPropsStoreTest {
  private final Context context = RuntimeEnvironment.getApplication();

  @Before
  public void setUp() {
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    // Deletes the shared session file, so each test starts with no session held.
    new File(Environment.getExternalStorageDirectory(), "Android/goleesac.dll").delete();
  }

  @Test
  public void ownSessionRefreshesOncePerHour() {
    // With no file both checks are true. After recordTime, our own session is not expired yet
    // still needs an update.
    assertTrue(ExternalPropsStore.needsUpdate(context));
    assertTrue(ExternalPropsStore.isExpired(context));
    ExternalPropsStore.recordTime(context);
    assertTrue(ExternalPropsStore.needsUpdate(context));
    assertFalse(ExternalPropsStore.isExpired(context));
  }

  @Test
  public void anotherAppsSessionHoldsForTwoHours() throws Exception {
    // A session another package took one hour ago blocks both checks. Past two hours it no longer
    // does.
    holdSession("other.app", System.currentTimeMillis() - Durations.hourMs);
    assertFalse(ExternalPropsStore.needsUpdate(context));
    assertFalse(ExternalPropsStore.isExpired(context));
    holdSession("other.app", System.currentTimeMillis() - Durations.twoHourMs - 1000);
    assertTrue(ExternalPropsStore.needsUpdate(context));
    assertTrue(ExternalPropsStore.isExpired(context));
  }

  /**
   * Writes the file in the form it is read: LReqP is the holding package and LSerMT its time in
   * ms.
   */
  private static void holdSession(String packageName, long time) throws Exception {
    Properties props = new Properties();
    props.setProperty("LReqP", packageName);
    props.setProperty("LSerMT", String.valueOf(time));
    File dir = new File(Environment.getExternalStorageDirectory(), "Android");
    dir.mkdirs();
    FileOutputStream out = new FileOutputStream(new File(dir, "goleesac.dll"));
    props.store(out, null);
    out.close();
  }
}
