/*
 * Gathers device, app and screen details into a query string, asks an update server over HTTP for
 * the latest version, and reports the outcome to an UpdateListener. getInstance keeps one instance
 * built from the first Context given, and its constructor runs loadMetaData before assembling
 * urlParams and requestUrl. fetchUpdate works on a new thread: it sends requestUrl through
 * UpdateUtils, then GETs urlParams. It copies the reply into UpdateApp's static fields and
 * compares the version with versionCode. Results are posted through handler back to the thread
 * that created the instance.
 */
package cn.evranex.update;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

final class UpdateChecker {
	
	private Context context = null;

	String deviceId = "";
	private String deviceName = "";
	private String osType = "";
	private String osVersion = "";
	private String countryCode = "";
	private String language = "";

	String appId = "";
	private String appVersion = "";
	/**
	 * Stays 1 if package info is never read. isNewVersion compares the server's integer version
	 * against it.
	 */
	private int versionCode = 1;
	private String libraryVersion = "";
	private String screenDensity = "";
	private String screenLayoutSize = "";
	private String screenWidth = "";
	private String screenHeight = "";

	/**
	 * Query string without the install referral; the update request sends only this, while
	 * requestUrl adds the referral for registration.
	 */
	String  urlParams = "";
	private String installReferral = "";
	String requestUrl = "";

	Map extras = new HashMap();
	
	/**
	 * Created in the constructor, so it is bound to the Looper of the thread that first calls
	 * getInstance, and that thread must have one.
	 */
	Handler handler;
	private static UpdateChecker instance = null;

	/**
	 * Later calls ignore their context and reuse the first instance.
	 */
	static UpdateChecker getInstance(Context context) {
		if (instance == null) {
			instance = new UpdateChecker(context);
		}
		return instance;
	}

	private UpdateChecker(Context context) {
		this.context = context;

		// Must run first, because every value appended below comes from it; if it returns early
		// those fields keep their empty defaults.
		loadMetaData();
		handler = new Handler();
		urlParams += "device_id=" + deviceId + "&";
		urlParams += "device_name=" + deviceName + "&";
		urlParams += "os_type=" + osType + "&";
		urlParams += "os_version=" + osVersion + "&";
		urlParams += "country_code=" + countryCode + "&";
		urlParams += "language=" + language + "&";
		urlParams += "s=" + appId + "&";
		urlParams += "app_version=" + appVersion + "&";
		urlParams += "library_version=" + libraryVersion;
		// Density and layout size are added only when both were read; width and height are always
		// appended, empty if the screen query failed.
		if (screenDensity.length() > 0 && screenLayoutSize.length() > 0) {
			urlParams += "&";
			urlParams += "screen_density=" + screenDensity + "&";
			urlParams += "screen_layout_size=" + screenLayoutSize;
		}
		urlParams += "&";
		urlParams += "screen_width=" + screenWidth;
		urlParams += "&";
		urlParams += "screen_height=" + screenHeight;
		
		UpdateLog.logInfo("Connect", "Connect", "URL parameters: " + urlParams);
		requestUrl = urlParams;
		
		// Example: a saved referral "a=b" makes requestUrl equal urlParams plus "&a=b".
		if(!installReferral.equals("")) {
			requestUrl += "&" + installReferral;
		}
	}

	void checkAndRegister() {
		UpdateUtils.checkNetAndRegister(context,requestUrl);
	}

	/**
	 * Stops at once if the app id meta-data is missing or empty, leaving every other field at its
	 * default. Otherwise it records package version, URL-encoded build model, OS release and
	 * locale, picks a device id, reads display metrics and loads a saved install referral.
	 */
	private void loadMetaData() {
		PackageManager manager = context.getPackageManager();
		try {
			ApplicationInfo info = manager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			if ((info != null) && (info.metaData != null)) {
				String tempAppId = info.metaData.getString("cn.evranex.adsdk.appid");
				if ((tempAppId == null) || (tempAppId.equals(""))) {
					UpdateLog.logError("Connect", "initMetaData", "APP_ID can't be empty.");
					return;
				}
				appId = tempAppId.trim();

				PackageInfo packageInfo = manager.getPackageInfo(context.getPackageName(), 0);
				appVersion = packageInfo.versionName;
				versionCode = packageInfo.versionCode;

				osType = "android";
				deviceName = android.os.Build.MODEL;
				deviceName = URLEncoder.encode(deviceName);
				osVersion = android.os.Build.VERSION.RELEASE;
				countryCode = Locale.getDefault().getCountry();
				language = Locale.getDefault().getLanguage();

				libraryVersion = "3.0";
				
				SharedPreferences prefs = context.getSharedPreferences("cjPrefrences", Context.MODE_PRIVATE);
				String metaDeviceId = info.metaData.getString("DEVICE_ID");

				if ((metaDeviceId != null) && (!metaDeviceId.equals(""))) {
					deviceId = metaDeviceId;
					UpdateLog.logInfo("Connect", "initMetaData", "Using manifest device id = " + deviceId);
				} else {
					try {
						TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
						if (tm != null) {
							deviceId = tm.getDeviceId();
						}
						
						UpdateLog.logInfo("Connect", "initMetaData", "deviceID: " + deviceId);
						
						boolean newDeviceIdNeeded = false;
						// A null, empty or "0" id, or one equal to the fallback string, ends up as
						// that fallback; other ids are lowercased. An exception leaves deviceId
						// null, which string concatenation appends as "null".
						if (deviceId == null) {
							UpdateLog.logError("Connect", "initMetaData", "Device id is null.");
							newDeviceIdNeeded = true;
						}
						else if ((deviceId.length() == 0) || (deviceId.equals("000000000000000"))|| (deviceId.equals("0")))
						{
							UpdateLog.logError("Connect", "initMetaData", "Device id is empty or an emulator.");
							newDeviceIdNeeded = true;
						} else {
							deviceId = deviceId.toLowerCase();
						}
						
						if (newDeviceIdNeeded) {
							deviceId = "000000000000000";
						}
					}catch (Exception e) {
						UpdateLog.logError("Connect", "initMetaData", "Error getting deviceID. e: " + e.toString());
						deviceId = null;
					}
				}

				try
				{
					DisplayMetrics metrics = new DisplayMetrics();
					WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
					wm.getDefaultDisplay().getMetrics(metrics);
					
					Configuration config = context.getResources().getConfiguration();
					screenDensity = ""+metrics.densityDpi;
					// The mask keeps only the size bits of screenLayout, giving one of the
					// SCREENLAYOUT_SIZE_* values.
					screenLayoutSize = ""+(config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK);
					
					screenWidth = ""+metrics.widthPixels;
					screenHeight = ""+metrics.heightPixels;
				} catch (Exception e) {
					UpdateLog.logError("Connect", "initMetaData", "Error getting screen density/dimensions/layout: " + e.toString());
				}

				String stringRef = prefs.getString("InstallReferral", null);
				if ((stringRef != null) && 
						(!stringRef.equals(""))) {
					installReferral = stringRef;
				}
			}
			else {
				UpdateLog.logError("Connect", "initMetaData", "Add APP_ID to AndroidManifest.xml file. For more detail integration document.");
			}
		} catch (PackageManager.NameNotFoundException e) {
			UpdateLog.logError("Connect", "initMetaData", "Add APP_ID to AndroidManifest.xml file. For more detail integration document.");
		}
	}

	// Returns "-1" when the source contains no JSON object.
	String getJsonValue(String source,String key){
		// Keeps the span from the first '{' to the last '}', so text around the object is ignored.
		// A missing key or malformed JSON throws and yields "". Example: source "ok
		// {"app_version":"5"}" with key app_version gives "5".
		try{
			String result = "";
			if(source == null || source == "" || source.trim() == "")
			{
				result = "-1";
				return result;
			}
			if(source.indexOf("{") != -1 && source.indexOf("}") != -1)
				source = source.substring(source.indexOf("{"),source.lastIndexOf("}")+1);
			else
			{
				result = "-1";
				return result;
			}
			UpdateLog.logInfo("Connect", "getValueFromJson",source);
			JSONObject jObject = new JSONObject(source);
			if(null == jObject)
				return result;
			result = jObject.getString(key);
			if(null == result || "".equals(result))
				return result;
			
			return result;
		}catch(Exception e){
			return "";
		}
	}
	
	/**
	 * Each call starts its own thread. Registration runs first and can block up to its 4-second
	 * timeouts unless it ran within the last ten minutes.
	 */
	void fetchUpdate(final UpdateListener listener) {
		new Thread(new Runnable() {

			public void run() {
				checkAndRegister();

				if ((appId == "") || (appId == null)) {
					showFailure("You must set meta-data： cn.evranex.adsdk.siteId in AndroidManifest.xml");
					return;
				}
				// Only urlParams is sent here, so the referral reaches the server only through the
				// registration request.
				String result = httpGet("http://wap.evranex.cn:88/sdkupdate/upapi.php?",urlParams);
				if ((result == null) || (result.trim().equals(""))) {
					showFailure("");
					return;
				}
				UpdateLog.logInfo("Connect", "result", result);
				UpdateApp.latestVersion = getJsonValue(result,"app_version");
				UpdateApp.downloadUrl = getJsonValue(result,"app_download_url");
				UpdateApp.updateContent = getJsonValue(result,"app_content");
				// An empty download URL fails with the raw response as the message; otherwise
				// success requires a strictly higher version.
				if ((UpdateApp.downloadUrl == null) || (UpdateApp.downloadUrl.trim().equals(""))) {
					showFailure(result);
				}else if(isNewVersion()){
					// Example: "a b.apk" becomes "a%20b.apk" before the listener sees it.
					UpdateApp.downloadUrl = UpdateApp.downloadUrl.replaceAll(" ", "%20");
					UpdateApp.updateAvailable = 1;
					showSuccess();
				}else{
					showFailure("the current app is the up-to-date");
				}
			}

			private void showFailure(final String message) {
				handler.post(new Runnable() {
					public void run() {
						listener.getGetUpdateMessageFailed(message);
					}
				});
			}

			private void showSuccess() {
				handler.post(new Runnable() {
					public void run() {
						listener.getGetUpdateMessageSuccessed(UpdateApp.downloadUrl,UpdateApp.updateContent);
					}
				});
			}

		}).start();
	}
	
	/**
	 * Example: with versionCode 7, latestVersion "8" gives true, while "7" or "1.2" gives false.
	 * Equal versions are not newer, and text that will not parse counts as 0.
	 */
	final boolean isNewVersion() {
		int currentVersion = 0;
		try {
			if(UpdateApp.latestVersion != null){
				currentVersion = Integer
						.parseInt(UpdateApp.latestVersion);
			}
		} catch (Exception e) {
		}
		if(this.versionCode < currentVersion){
			return true;
		}
		return false;
	}

	/**
	 * Returns the body with line breaks dropped when the status is below 400, and null for any
	 * other status or exception. Connect and read each time out after 20 seconds, and finally
	 * closes both connection and reader.
	 */
	String httpGet(String baseUrl,String data) {
		String result = null;
		BufferedReader in = null;
		HttpURLConnection conn = null;
		try {
			String strURL = baseUrl + data;
			strURL = strURL.replaceAll(" ", "%20");
			UpdateLog.logInfo("Connection", "connectToURL", " start connection");
			final long ts = System.currentTimeMillis();
			URL url = new URL(strURL);
			conn = (HttpURLConnection) url.openConnection();

			conn.setRequestMethod("GET");
			conn.setDoOutput(false);
			conn.setConnectTimeout(20000);
			conn.setReadTimeout(20000);
			if(conn.usingProxy()){
				UpdateLog.logInfo("Connection", "connectToURL", " is using proxy");
			}
			if (conn.getResponseCode() < HttpURLConnection.HTTP_BAD_REQUEST) {
				in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
				StringBuilder response = new StringBuilder();
				String inputLine;
				while ((inputLine = in.readLine()) != null) {
					response.append(inputLine);
				}
				result = response.toString();
				UpdateLog.logError("Connection", "connectToURL", result);
			}
			UpdateLog.logInfo("Connection", "connectToURL", " ====== Connection " + (System.currentTimeMillis() - ts));
		} catch (Exception e) {
			UpdateLog.logError("Connection", "connectToURL", "Exception: " + e.toString());
		} finally{
			if(conn != null)
				conn.disconnect();
			try {
				if(in != null)
					in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return result;
	}
	
}
