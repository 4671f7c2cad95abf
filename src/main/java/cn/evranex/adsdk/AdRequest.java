/*
 * Sends ad requests to the ad server over HTTP POST and turns the reply into AdData. requestAd
 * first calls probeServer, which sets the shared useProxy flag. openConnection reads that flag to
 * choose a direct or gateway-proxied connection, and adds a Cookie header from getCookie.
 * buildRequestBody builds a form-style body from device identifiers, network data, location and
 * view state, signed with md5Signature over the IMEI and IMSI. Identifiers and the cookie are
 * cached in static fields once a non-empty value is found, so later calls skip the system lookups.
 */
package cn.evranex.adsdk;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import cn.evranex.adsdk.common.Debug;
import cn.evranex.adsdk.common.LocationTracker;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.security.MessageDigest;

/**
 * 处理与服务器的通信，获取广告数据。
 * 
 */
public class AdRequest {

  // 初始化后既保持不变的属性
  private static String imei;
  /**
   * Like imsi, this stays empty until READ_PHONE_STATE is granted, and an empty value makes the
   * next call look it up again.
   */
  private static String networkOperator;
  private static String imsi;
  private static String cookie;
  //是否禁用广告
  static boolean disabled = false;

  /**
   * Set by probeServer and read by openConnection; true routes each request through the HTTP
   * gateway proxy.
   */
  static boolean useProxy = false;
  /**
   * Time of the last probe in milliseconds; zero means no probe has run yet, so the first call
   * always probes.
   */
  static long lastCheckTime = 0l;

  //probe server; switches to the proxy when it cannot be reached directly
  public static void probeServer(Context context) {
    // Limits probing to once per 120 seconds; inside that window the previous useProxy decision is
    // reused.
    if (System.currentTimeMillis() - lastCheckTime < 120 * 1000) {
      return;
    }
    HttpURLConnection urlCon = null;
    try {
      URL url = new URL("http://wap.adserver.example/wlogo.gif");
      urlCon = (HttpURLConnection) url.openConnection();
      urlCon.setRequestMethod("POST");
      urlCon.setDoOutput(true);
      urlCon.setConnectTimeout(5000);
      urlCon.setReadTimeout(5000);

      // Any status other than 200, including a redirect, counts as unreachable and switches to the
      // proxy.
      if (urlCon == null || urlCon.getResponseCode() != HttpURLConnection.HTTP_OK) {
        useProxy = true;
      } else {
        useProxy = false;
      }
    } catch (Exception e) {
      // Timeouts (5 seconds for connect and read) and any other failure also select the proxy.
      useProxy = true;
    } finally {
      if (urlCon != null) {
        urlCon.disconnect();
      }
      // Set in finally so that a failed probe also starts the 120-second window.
      lastCheckTime = System.currentTimeMillis();
    }
  }

  /**
   * Attempts to retrieve an ad from the AD server. Returns the AdData object
   * that will allow the CaseeAdView to display the ad.
   * 
   */
  public static AdData requestAd(Context context, CaseeAdView adView) {
    // When disabled, no network call is made and AdData is built from a null JSON string.
    if (disabled) {
      return AdData.fromJson(context, null);
    }
    probeServer(context);
    try {
      // 获取url
      StringBuilder builder = new StringBuilder();
      builder.append("http://wap.adserver.example/mo/SiteAd.ad?b=1&m=");
      // In test mode the query carries m=test; otherwise m is sent empty, as in "b=1&m=&s="
      // followed by the site id.
      if (CaseeAdView.isTesting()) {
        builder.append("test");
      }
      builder.append("&s=");
      builder.append(CaseeAdView.getSiteId());
   
      // If openConnection returns null, getOutputStream below throws and the outer catch returns
      // null.
      HttpURLConnection urlCon = AdRequest.openConnection(context, builder.toString());
      Writer osw = null;
      try {
        // 第二步:向url发出请求(向服务器发送数据)
        OutputStream os = urlCon.getOutputStream();
         osw = new BufferedWriter(new OutputStreamWriter(os));
        String body = buildRequestBody(context,adView);
        osw.write(body);
        // The body must be flushed before getInputStream, which completes the request and reads
        // the reply.
        osw.flush();
        // 第三步:取得返回报文信息
        InputStream in = urlCon.getInputStream();
        // 组合返回报文
        // 第四步:解析返回报文
        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
        try {
          StringBuilder responseStrBuilder = new StringBuilder();

          String inputStr;
          // readLine drops line breaks, so a reply spread over several lines is joined into one
          // string before parsing.
          while ((inputStr = reader.readLine()) != null)
            responseStrBuilder.append(inputStr);

          return AdData.fromJson(context, responseStrBuilder.toString());
        } finally {
          reader.close();
        }
      } finally {
        // The writer is closed in its own try so that a failure on close does not skip disconnect.
        try {
          if (osw != null) {
            osw.close();
          }
        } catch (Exception e) {
          e.printStackTrace();
        }
        if (urlCon != null) {
          urlCon.disconnect();
        }
      }
    } catch (Exception e) {
      // Any failure while connecting, sending, reading or parsing returns null, unlike the
      // disabled case, which still returns an AdData.
      return null;
    }
  }
  
  /**
   * Returns a POST connection with 20-second timeouts, a fixed User-Agent and the stored cookie,
   * or null when spec is null or the URL cannot be built.
   */
  public static HttpURLConnection openConnection(Context context,String spec){
	  if(spec == null){
		  return null;
	  }
	  HttpURLConnection con = null;
	  try{
		  if(!useProxy){
			  URL url = new URL(spec);
			  con = (HttpURLConnection) url.openConnection();
			  con.setRequestMethod("POST");
			  con.setDoOutput(true);
			  con.setRequestProperty("User-Agent", "Android-ADNET-ADSDK");
              con.setRequestProperty("Cookie", getCookie(context));
			  con.setConnectTimeout(20000);
			  con.setReadTimeout(20000);
		  }else{
			  URL url = new URL(spec);
	      	// Create the HttpURLConnection; only this connection goes through the gateway
	      	con = (HttpURLConnection) url.openConnection(new Proxy(Proxy.Type.HTTP,
	      			new InetSocketAddress(System.getProperty("cn.evranex.gateway", "10.0.0.172"), 80))); 
			  con.setRequestMethod("POST");
			  con.setDoOutput(true);
			  con.setDoInput(true); 
			  con.setRequestProperty("User-Agent", "Android-ADNET-ADSDK");
              con.setRequestProperty("Cookie", getCookie(context));
			  con.setConnectTimeout(20000);
			  con.setReadTimeout(20000);
		  }
	  }catch (Exception e) {
	  }
	  return con;
  }

  /**
   * Creates the POST body to send to the server.
   * 
   */
  static String buildRequestBody(Context context, CaseeAdView adView) {
    // Values are appended as they are, with no URL encoding.
    StringBuilder sb = new StringBuilder();
    sb.append("imei=");
    sb.append(getImei(context));
    sb.append("&cid=");
    sb.append(CaseeAdView.getCid());
    sb.append("&imsi=");
    sb.append(getImsi(context));
    sb.append("&ll=");
    String location = LocationTracker.getInstance(context).getLocationString();
    // ll and loct are sent only when LocationTracker has a location string.
    if(location != null){
    	sb.append(location);
    	sb.append("&loct=");
    	sb.append(LocationTracker.getInstance(context).getLocationAge());
    }
    // Logs only the part built so far, that is the identifiers and the location.
    Debug.logDebug(sb.toString());
    sb.append("&v=");sb.append("3.6");
    sb.append("&osv=");sb.append(CaseeAdView.getOsVersion());
    sb.append("&ml=");sb.append(CaseeAdView.getDeviceModel());
    sb.append("&bid=");sb.append(CaseeAdView.getBuildId());
    sb.append("&nt=");sb.append(getNetworkType(context));
    sb.append("&so=");sb.append(getNetworkOperator(context));
    sb.append("&pa=");sb.append(context.getPackageName());
    //附上当前广告的id
    if(adView != null && adView.getAdData() != null){
    	sb.append("&aid=");sb.append(adView.getAdData().getAdId());
    }
    if(adView != null)
    {
        sb.append("&ver=").append(adView.isVertical());
            
        sb.append("&h=").append(adView.getAdViewHeight());
            
        sb.append("&w=").append(adView.getAdViewWidth());
    }
    // isf is appended only when isFirst is true, so it is always sent as true, together with the
    // view's orientation in scor.
    if((adView != null) && (adView.isFirst()))
    {
        sb.append("&isf=").append(adView.isFirst());
        sb.append("&scor=").append(adView.getOrientation());
    }


    // auth is the lowercase hex MD5 of IMEI followed by IMSI and a fixed suffix, which gives 32
    // characters.
    sb.append("&auth=");sb.append(AdRequest.md5Signature(getImei(context)+getImsi(context)));
    return sb.toString();
  }
  
  public static String getNetworkType(Context context){
	  // Without ACCESS_NETWORK_STATE, or when there is no active network, nt is sent empty;
	  // otherwise it is the type name from NetworkInfo.
	  if(context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_NETWORK_STATE) !=  PackageManager.PERMISSION_GRANTED){
		  return "";
	  }
	  ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
      if (connectivity == null) {
          return "";
      }
      NetworkInfo networkInfo = connectivity.getActiveNetworkInfo();
      if (networkInfo == null) {
          return "";
      }
      return networkInfo.getTypeName();
  }
  
  /**
   * 获取设备imei
   */
  public static String getImei(Context context){
	  // Tries the telephony device id first, which needs READ_PHONE_STATE, and then the ANDROID_ID
	  // setting; the value is cached once it is non-empty.
	  if (imei == null || "".equals(imei)){
		  if(context.checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED){
			  TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		      if(telephonyManager != null){
		    	  imei = telephonyManager.getDeviceId();
		      }
		      if(imei == null){
		    	  imei = "";
		      }
		  }
		  if(imei == null || "".equals(imei)){
			  imei = android.provider.Settings.System.getString(context.getContentResolver(), android.provider.Settings.System.ANDROID_ID);
		  }
		  if(imei == null || "".equals(imei)){
			  imei = Settings.Secure.ANDROID_ID;
		  }
		  if(imei == null){
			  imei = "";
		  }
	  }
	  return imei;
  }
  
  /**
   * 获取SIM卡的IMSI值
   */
  public static String getImsi(Context context){
	  // Unlike getImei, there is no fallback: without the permission or a subscriber id, an empty
	  // string is returned and the lookup runs again on the next call.
	  if(imsi == null || "".equals(imsi)){
		  if(context.checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED){
			  TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		      if(telephonyManager != null){
		    	  imsi = telephonyManager.getSubscriberId();
		      }
		      if(imsi == null){
		    	  imsi = "";
		      }
		  }
	  }
	  return imsi;
  }
  
  public static String getNetworkOperator(Context context){
	  if(networkOperator == null || "".equals(networkOperator)){
		  if(context.checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED){
			  TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		      if(telephonyManager != null){
		    	  networkOperator = telephonyManager.getNetworkOperator();
		      }
		      if(networkOperator == null){
		    	  networkOperator = "";
		      }
		  }
	  }
	  return networkOperator;
  }

  public static String md5Signature(String signature){
	  // This value is returned unchanged if MD5 is not available or hashing fails.
	  String result = "00000000000000000000000000000000";
	  try{
		  MessageDigest md = MessageDigest.getInstance("MD5");
	      StringBuffer sb = new StringBuffer(signature);
	      sb.append("SALT_PLACEHOLDER");
	      signature = sb.toString();
	      // getBytes uses the platform default charset, so non-ASCII input is hashed in that
	      // encoding.
	      result = toHex(md.digest(signature.getBytes()));
	  }catch(Exception e){}
	  
	  return result;
  }

  
  /**
   * Writes each byte as two lowercase hex digits, high nibble first, so the output is twice as
   * long as the input.
   */
  public static String toHex(byte[] data) { 
	  StringBuffer sb = new StringBuffer();
	  int i, j, k;
	  for (i = 0; i < data.length; i++) 
	   {
	   // The mask keeps only bits 4 to 7 of the sign-extended byte; for example, byte -1 (0xFF)
	   // gives j=15, which is written as 'f'.
	   j = ((data[i] >>> 4) & 15);
	   k = 0; 
	   // Runs exactly twice: the pass with k=0 writes the high nibble, j then becomes the low
	   // nibble, and the pass with k=1 writes it.
	   do {
	       if (0 <= j && j <= 9)
	           sb.append((char)('0' + j)); 
	       else
	           sb.append((char)('a' + (j - 10) )); 
	       j = (data[i] & 15);
	   } while(k++ < 1);
	   } 
	  return sb.toString(); 
	  }

  /**
   * 从文件中获取cookie值，没有则创建并保存
   */
  public static String getCookie(Context context){
	  // The cookie is kept in app-private storage, so the same id survives restarts.
	  String name = "casee_cookie.txt";
	  if(cookie == null || "".equals(cookie)){
		  FileInputStream in = null;
		  InputStreamReader reader = null;
		  try{
	    	  in = context.openFileInput(name);
	    	  reader = new InputStreamReader(in);
	    	  char[] c = new char[255];
	    	  // Reads at most 255 characters in one call; an empty file makes read return -1, so
	    	  // the String constructor throws, the error is swallowed, and cookie stays unset.
	    	  int len = reader.read(c);
	    	  cookie = new String(c,0,len);
	      }catch(Exception e){
	      }finally{
	    	  try {
	    		  if(in != null){in.close();}
	    		  if(reader != null){reader.close();}
			  } catch (IOException e) {e.printStackTrace();}
	      }
	      FileOutputStream out = null;
	      OutputStreamWriter writer = null;
	      try{
	    	  if(cookie == null || "".equals(cookie)){
	    		  // A new cookie looks like "caseeuid=12345; Path=/" when the clock reads 12345
	    		  // ms, and it is written to the file for later runs.
	    		  cookie = "caseeuid=" + System.currentTimeMillis() + "; Path=/";
		    	  out = context.openFileOutput(name, Context.MODE_PRIVATE);
		    	  writer = new OutputStreamWriter(out);
		    	  writer.write(cookie);writer.flush();
	    	  }
	      }catch(Exception e){
	    	  e.printStackTrace();
	      }finally{
	    	  try {
	    		  // The stream is closed before the writer; the writer was already flushed after
	    		  // the write.
	    		  if(out != null){out.close();}
	    		  if(writer != null){writer.close();}
			  } catch (IOException e) {e.printStackTrace();}
	      }
	  }
	  return cookie;
  }
}
