/*
 * Fetches ad markup over HTTP POST. requestAd first runs pingNetwork, and its static useProxy
 * result decides in openConnection whether the connection goes through an HTTP gateway proxy. It
 * then posts the subclass's getRequestParams plus an auth signature, which md5Sign builds from the
 * device and subscriber ids, and returns the response body. getCookie reads a per-install cookie
 * from a private file, or creates one there, and openConnection sends it on each connection it
 * opens; the static fields are shared by all instances and subclasses.
 */
package cn.evranex.adsdk.common;

import android.content.Context;
import android.util.Log;

import cn.evranex.adsdk.interstitial.CaseeInterstitialAd;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.security.MessageDigest;

public abstract class AdFetcher {
  /**
   * Cached cookie for the process; getCookie fills it on first use.
   */
  private static String cookie = null;
  
  static boolean networkChecked = false;
  /**
   * Set by pingNetwork: true after a failed or non-200 probe, which makes openConnection route
   * through the proxy.
   */
  static boolean useProxy = false;
  /**
   * Time of the last probe in milliseconds; the starting 0 forces the first call to probe.
   */
  static long lastCheckTime = 0L;
  
  public static void pingNetwork(Context context){
    // Probes at most once every two minutes; calls inside that window keep the previous useProxy.
    if(System.currentTimeMillis()-lastCheckTime<2*60*1000){
      return;
    }
    HttpURLConnection huc = null ;
    try {
        URL url = new URL("http://wap.adserver.example/wlogo.gif");
        huc = (HttpURLConnection)url.openConnection() ;
        huc.setRequestMethod("POST") ;
        huc.setDoOutput(true) ;
        huc.setConnectTimeout(1000 * 5) ;
        huc.setReadTimeout(1000 * 5);
        // Reading the response code sends the POST with an empty body; any status other than 200
        // switches to the proxy.
        if(huc==null || huc.getResponseCode() != HttpURLConnection.HTTP_OK){
          useProxy = true;
        } else {
          useProxy = false;
        }
    }
    catch(Exception e)
    {
      useProxy = true;
    } finally {
      if(huc != null)
        huc.disconnect();
      // Set in finally so that a failed probe also starts the two-minute window.
      lastCheckTime = System.currentTimeMillis();
    }
    if(useProxy){
      Log.e("NOVA-AD", "network cmwap");
    } else {
      Log.e("NOVA-AD", "network cmnet or wifi");
    }
  }
  
  /**
   * Returns the whole response body, or null on any failure; openConnection can return null, and
   * the exception that follows lands in the outer catch.
   */
  public String requestAd(Context context) {
    pingNetwork(context);
  	try {
    		StringBuilder url = new StringBuilder();
    		// The m parameter is left empty; s carries the application id from
    		// CaseeInterstitialAd.
    		url.append("http://wap.adserver.example/mo/SiteAd.ad?b=1&m=");
    		url.append("&s=");
    		url.append(CaseeInterstitialAd.getAppId());
    		HttpURLConnection huc = openConnection(context, url.toString());
    		BufferedWriter bw = null;
    		try {
    			OutputStream os = huc.getOutputStream();
    			bw = new BufferedWriter(new OutputStreamWriter(os));
    			// The body must be written and flushed before getInputStream, which completes the
    			// request and reads the reply.
    			bw.write(buildRequestBody(context));
    			bw.flush();
    			BufferedReader br = new BufferedReader(new InputStreamReader(huc
    					.getInputStream()));
    			try {
    				StringBuilder sb = new StringBuilder();
    				String line;
    				// readLine drops line terminators, so a multi-line reply comes back as one
    				// joined line.
    				while ((line = br.readLine()) != null)
    					sb.append(line);
    				return sb.toString();
    			} finally {
    				br.close();
    			}
    		} finally {
    			try {
    				if (bw != null)
    					bw.close();
    			} catch (Exception e) {
    				e.printStackTrace();
    			}
    			if (huc != null) {
    				huc.disconnect();
    			}
    		}
  	} catch (Exception e) {
  		Log.e("NOVA-AD", e.getMessage(), e);
  	}
  	return null;
  }
  
  /**
   * Produces "<params>&auth=<md5>", where the hash covers the device id followed by the subscriber
   * id; a null subscriber id is concatenated as the text "null".
   */
  String buildRequestBody(Context context) {
    StringBuilder sb = new StringBuilder();
    sb.append(getRequestParams(context)).append("&");
    String devId = DeviceInfo.getDeviceId(context);
    String subId = DeviceInfo.getSubscriberId(context);
    sb.append("auth=").append(md5Sign(devId + subId));
    
    return sb.toString();
  }
  
  /**
   * Each subclass supplies this; its result is the body's prefix before "&auth=".
   */
  public abstract String getRequestParams(Context context);

  /**
   * Returns null for a null URL, and a null or partly set-up connection if setup throws, since the
   * exception is only logged. Both branches send the same headers and 20-second timeouts; the
   * proxy branch differs only in its route and an explicit doInput.
   */
  public static HttpURLConnection openConnection(Context context, String urlStr) {
    if (urlStr == null) {
      return null;
    }

    HttpURLConnection huc = null;
    try {
      if (!useProxy) {
        URL url = new URL(urlStr);
        huc = (HttpURLConnection) url.openConnection();
        huc.setRequestMethod("POST");
        huc.setDoOutput(true);
        huc.setRequestProperty("User-Agent", "Android-NOVA-ADSDK");
        huc.setRequestProperty("Cookie",getCookie(context));
        huc.setConnectTimeout(1000 * 20);
        huc.setReadTimeout(1000 * 20);
      } else{
        URL url = new URL(urlStr);
        // only this connection goes through the gateway
        huc = (HttpURLConnection)url.openConnection(new Proxy(Proxy.Type.HTTP,
            new InetSocketAddress(System.getProperty("cn.evranex.gateway", "10.0.0.172"), 80)));
        huc.setRequestMethod("POST");
        huc.setDoOutput(true);
        huc.setDoInput(true);
        huc.setRequestProperty("User-Agent", "Android-NOVA-ADSDK");
        huc.setRequestProperty("Cookie",getCookie(context));      
        huc.setConnectTimeout(1000 * 20);
        huc.setReadTimeout(1000 * 20);
      } 
    }catch (Exception e) {
      Log.e("NOVA-AD", e.getMessage(), e);
    }
    return huc;
  }
  
  /**
   * Appends a fixed key to the source, hashes the bytes in the platform default charset with MD5
   * and returns 32 lowercase hex characters; if MD5 is unavailable, a fixed 32-character string is
   * returned instead.
   */
  static String md5Sign(String source) {
    String result = "";
    String MD5_KEY = "MD5_SALT_PLACEHOLDER";
    try {
      MessageDigest md = MessageDigest.getInstance("MD5");
      StringBuffer buf = new StringBuffer(source);
      buf.append(MD5_KEY);
      source = buf.toString();
      result = toHex(md.digest(source.getBytes()));
    } catch (Exception e) {
      result = "00000000000000000000000000000000";
    }
    return result;
  }

  /**
   * Writes two lowercase hex digits per byte, high nibble first, because the do-while runs exactly
   * twice. E.g. byte 0x3C gives "3c", and -1 gives "ff" because the shifted value is masked to
   * four bits.
   */
  static String toHex(byte[] b) {
    StringBuffer buff = new StringBuffer();
    for (int i = 0; i < b.length; i++) {
      int count = 0;
      int chPart = (b[i] >>> 4) & 0x0F;
      do {
        if (chPart >= 0 && chPart <= 9) {
          buff.append((char) ('0' + chPart));
        } else {
          buff.append((char) ('a' + (chPart - 10)));
        }
        chPart = b[i] & 0x0F;
      } while (count++ < 1);
    }
    return buff.toString();
  }
  
  /**
   * A cached cookie is reused. Otherwise up to 255 chars are read from casee_cookie.txt, and if
   * nothing usable is found a new "caseeuid=<millis>; Path=/" value is made and saved, so it
   * survives restarts.
   */
  public static String getCookie(Context context){
    if(cookie == null || "".equals(cookie)){
      String filename = "casee_cookie.txt";
      
      FileInputStream fins = null ;
      InputStreamReader isr = null;
      char[] cbuff = new char[255];
      try{
        fins = context.openFileInput(filename);
        isr = new InputStreamReader(fins);
        int len = isr.read(cbuff);
        // An empty file makes read return -1, and the exception that follows is caught below,
        // which leads to a fresh cookie.
        cookie = new String(cbuff, 0, len);
      }catch(Exception e){
        // no stored cookie yet; a new one is created below
      }finally{
        try{
          if(fins != null)
            fins.close();
          if(isr != null)
            isr.close(); 
        }catch(IOException ioe){
          ioe.printStackTrace();
        }
      }
      
      FileOutputStream fous = null;
      OutputStreamWriter osw = null;
      try{
        if(cookie == null || "".equals(cookie)){
          cookie = new StringBuilder("caseeuid=").append(System.currentTimeMillis())
             .append("; Path=/").toString(); 
          fous = context.openFileOutput(filename, Context.MODE_PRIVATE);
          osw = new OutputStreamWriter(fous);
          osw.write(cookie) ;
          osw.flush();
        }
      }catch(Exception e){
        e.printStackTrace();
      }finally{
        try{
          if(fous != null)
            fous.close();
          if(osw != null)
            osw.close(); 
        }catch(IOException ioe){
          ioe.printStackTrace();
        }
      }
    }
    
    return cookie;
  }
}
