/*
 * Stand-in for the device's WebView provider where the SDK asks it for the icon database:
 * Robolectric has no provider, so WebIconDatabase.getInstance() gets this empty database, which
 * holds no icons. Registered for every run in src/test/resources/robolectric.properties.
 */
package cn.evranex.stubs;

import android.content.ContentResolver;
import android.webkit.WebIconDatabase;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(WebIconDatabase.class)
public class WebIconDatabaseStandIn {
  private static final WebIconDatabase EMPTY = new WebIconDatabase() {
    public void open(String path) {}
    public void close() {}
    public void removeAllIcons() {}
    public void requestIconForPageUrl(String url, IconListener listener) {}
    public void bulkRequestIconForPageUrl(ContentResolver cr, String where, IconListener listener) {}
    public void retainIconForPageUrl(String url) {}
    public void releaseIconForPageUrl(String url) {}
  };

  @Implementation
  protected static WebIconDatabase getInstance() {
    return EMPTY;
  }
}
