/*
 * Stores string preferences in a private SharedPreferences file named after the package. Every
 * value passes through CodecUtils, so only encoded text is on disk, and reads decode it back.
 */
package cn.evranex.adsdk.common;

import android.content.Context;
import android.content.SharedPreferences;

public final class PreferenceStore {
  private SharedPreferences preferences = null;

  private PreferenceStore(Context context) {
    this.context = context;
    preferences = context.getSharedPreferences(context.getPackageName()
        + ".com.casee.sdk", Context.MODE_PRIVATE);
  }

  private Context context = null;

  /**
   * Created once and reused, so the context from the first getInstance call is kept.
   */
  private static PreferenceStore instance = null;

  public static PreferenceStore getInstance(Context context) {
    if (instance == null) {
      instance = new PreferenceStore(context);
    }

    return instance;
  }

  public String getString(String key, String defaultValue) {
    return readValue(key, defaultValue);
  }

  public String putString(String key, String value) {
    return writeValue(key, value);
  }

  /**
   * The default is encoded so that it decodes back to itself when the key is missing; a null
   * default stays null.
   */
  String readValue(String key, String defaultValue) {
    String value = preferences.getString(key, CodecUtils.encode(defaultValue));
    
    Debug.logWarn(key+"^get^"+value);
    return CodecUtils.decode(value);
  }

  String writeValue(String key, String value) {
    Debug.logWarn(key+"^set^"+value);
    // commit writes synchronously before returning; the caller gets the plain value back.
    preferences.edit().putString(key, CodecUtils.encode(value)).commit();
    return value;
  }
}
