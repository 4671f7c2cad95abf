package cn.evranex.adsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdDataTest {
  private static final String REQUIRED = "\"ulogo\":\"\",\"adtext1\":\"t\",\"adurl\":\"u\",\"url\":\"c\","
      + "\"adid\":\"1\",\"asq\":\"1\",\"ssq\":\"1\"";

  private static AdData parse(String extra) {
    return AdData.fromJson(RuntimeEnvironment.getApplication(), "{" + REQUIRED + extra + "}");
  }

  @Test
  public void typeAdTypeAndClickTwiceRules() {
    assertEquals(10, parse(",\"type\":\"3\",\"h5url\":\"http://h5.example/\"").getType());
    assertEquals(3, parse(",\"type\":\"3\"").getType());
    assertEquals("pageurl", parse(",\"adType\":\"video\"").getAdType());
    assertEquals("pageurl", parse("").getAdType());
    assertEquals("download", parse(",\"adType\":\"download\"").getAdType());
    assertEquals("1", parse(",\"clickTwice\":\"1\"").getClickTwice());
    assertEquals("0", parse(",\"clickTwice\":\"yes\"").getClickTwice());
  }

  @Test
  public void missingRequiredKeysGiveNoAd() {
    // A missing required key, or empty input, gives null rather than an ad.
    assertNull(AdData.fromJson(RuntimeEnvironment.getApplication(), "{\"adtext1\":\"t\"}"));
    assertNull(AdData.fromJson(RuntimeEnvironment.getApplication(), ""));
  }

  @Test
  public void aNonNumericTypeGivesNoAd() {
    // A type that is not a number rejects the whole ad in both parsers.
    assertNull(parse(",\"type\":\"x\""));
    assertNull(AdInfo.parseAd(RuntimeEnvironment.getApplication(), "{" + REQUIRED + ",\"type\":\"x\"}"));
  }
}
