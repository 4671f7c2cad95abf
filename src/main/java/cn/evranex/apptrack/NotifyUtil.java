/*
 * Provides file and network helpers for the trackers: Properties files cached in the app-private
 * casee directory, Properties read from assets, and a form POST. postTrack encodes the map,
 * appends its Adler32 checksum as the cs query value, and sends the body with five-second connect
 * and read timeouts.
 */
package cn.evranex.apptrack;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.zip.Adler32;
import java.util.zip.CheckedInputStream;

/**
 *  通知工具类。
 */
public final class NotifyUtil {

  Context context;
  AssetManager assets;

  public NotifyUtil(Context context) {
    this.context = context;
    assets = context.getAssets();
  }

  /**
   * getDir creates the private casee directory when it is absent, so callers only meet missing
   * files, never a missing directory.
   */
  private File getCacheFile(String name) {
    File dir = context.getDir("casee", Context.MODE_PRIVATE);
    return new File(dir, name);
  }


  /**
   * An absent file yields an empty Properties, while a read error still propagates; the lock is
   * this instance, so separate NotifyUtil objects are not serialized against each other.
   */
  public synchronized Properties loadProperties(String name) throws IOException {
    Properties props = new Properties();
    File cacheFile = getCacheFile(name);

    if (!cacheFile.exists()) {
      return props;
    }
    FileInputStream fis = new FileInputStream(cacheFile);
    try {
      props.load(fis);
    } finally {
      fis.close();
    }
    return props;
  }

  public synchronized void saveProperties(String name, Properties data)
      throws IOException {
    File cacheFile = getCacheFile(name);
    // Opening the stream truncates any existing file, so the saved data replaces the old contents.
    FileOutputStream outStream = new FileOutputStream(cacheFile);
    try {
      data.save(outStream, null);
    } finally {
      outStream.close();
    }
  }

  public Properties loadAssetProperties(String name) throws IOException {
    InputStream is = context.getAssets().open(name);
    Properties props = new Properties();
    try {
      props.load(is);
    } finally {
      is.close();
    }
    return props;
  }


  public boolean postTrack(String targetUrl, Map params) {
    String param = encodeParams(params);
    long cs = checksum(param);
    targetUrl = new StringBuilder(targetUrl).append("?cs=").append(cs)
        .toString();
    boolean flag = true;
    HttpURLConnection connection = null;
    try {
      connection = openPostConnection(targetUrl, param);
      // Reading the response code makes the request complete; any HTTP status, even an error code,
      // counts as success, and only a thrown exception makes this return false.
      connection.getResponseCode();
    } catch (Throwable t) {
      flag = false;
      Log.e("ACME-TA", t.getMessage(), t);
    } finally {
      try {
        if (connection != null)
          connection.disconnect();
      } catch (Throwable t1) {
      }
    }

    return flag;
  }

  private HttpURLConnection openPostConnection(String targetUrl, String data)
      throws IOException {
    URL url = new URL(targetUrl);
    HttpURLConnection connection = (HttpURLConnection) url.openConnection();

    connection.setRequestProperty("User-Agent", "Android-ACME-PTSDK");
    connection.setConnectTimeout(5000);
    connection.setReadTimeout(5000);
    connection.setRequestMethod("POST");


    connection.setDoOutput(true);
    OutputStream outputStream = connection.getOutputStream();
    // Closing the writer flushes and closes the connection's output stream before the response
    // code is read.
    Writer writer = new BufferedWriter(new OutputStreamWriter(outputStream));
    try {
      writer.write(data);
    } finally {
      writer.close();
    }

    return connection;
  }

  /**
   * Skips entries with null values and joins the rest with & in the map's iteration order,
   * URL-encoding values but not keys; {aid=12, cid=7} can give "aid=12&cid=7".
   */
  private String encodeParams(Map params) {
    if (params == null)
      return "";
    Iterator it = params.keySet().iterator();
    StringBuffer sb = new StringBuffer();
    for (boolean start = true; it.hasNext();) {
      String key = (String) it.next();
      String val = (String) params.get(key);
      if (val == null)
        continue;
      val = URLEncoder.encode(val);
      if (start) {
        start = false;
      } else
        sb.append("&");
      sb.append(key);
      sb.append("=");
      sb.append(val);
    }
    return sb.toString();
  }

  private long checksum(String src) {
    long cs = 0;
    try {
      byte[] buffer = src.getBytes("utf-8");
      ByteArrayInputStream bais = new ByteArrayInputStream(buffer);
      CheckedInputStream cis = new CheckedInputStream(bais, new Adler32());
      byte[] buf = new byte[128];
      // Each read feeds the Adler32 through CheckedInputStream, and the value taken before read
      // returns -1 covers every byte; for an empty string the loop never runs and cs stays 0.
      while (cis.read(buf) >= 0) {
        cs = cis.getChecksum().getValue();
      }
    } catch (Exception e) {
      cs = 0;
      Log.e("ACME-TA", e.getMessage());
    }
    return cs;
  }
}
