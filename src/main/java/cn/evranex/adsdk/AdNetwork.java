package cn.evranex.adsdk;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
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
 * 网络工具
 */
public class AdNetwork {

	private static String deviceId;
	private static String subscriberId;
	private static String lineNumber;
	private static String networkOperator;

	private static String cookie;

	static boolean offlineMode = false;

	static boolean useProxy = false;

	/**
	 * 上一次检查网络时间
	 */
	static long lastCheckTime = 0;

	/**
	 * 判断当前网络工作模式
	 */
	public static void checkNetwork(Context context) {
		// 距离上次检查不足2分钟则跳过
		if (System.currentTimeMillis() - lastCheckTime < 1000 * 60 * 2)
			return;
		HttpURLConnection con = null;
		try {
			URL url = new URL("http://wap.adhost.example/wlogo.gif");
			con = (HttpURLConnection) url.openConnection();
			con.setRequestMethod("POST");
			con.setDoOutput(true);
			con.setConnectTimeout(5000);
			con.setReadTimeout(5000);
			if (con == null || con.getResponseCode() != HttpURLConnection.HTTP_OK) {
				useProxy = true;
			} else {
				useProxy = false;
			}
		} catch (Exception e) {
			useProxy = true;
		} finally {
			if (con != null)
				con.disconnect();
			lastCheckTime = System.currentTimeMillis();
		}
		if (useProxy) {
			Log.e("ADHOST-AD", "network cmwap");
		} else {
			Log.e("ADHOST-AD", "network cmnet or wifi");
		}
	}

	/**
	 * 请求广告
	 */
	public static AdInfo requestAd(Context context, CaseeAdView main) {
		if (offlineMode) {
			return AdInfo.parseAd(context, null);
		}
		checkNetwork(context);
		try {
			StringBuilder sb = new StringBuilder();
			sb.append("http://wap.adhost.example/mo/SiteAd.ad").append("?")
			.append("b=1").append("&m=");
			if (CaseeAdView.isTesting()) {
				sb.append("test");
			}
			sb.append("&s=").append(CaseeAdView.getSiteId());
			HttpURLConnection conn = openConnection(context, sb.toString());
			AdInfo ad = null;
			OutputStream os = null;
			Writer writer = null;
			BufferedReader reader = null;
			try {
				os = conn.getOutputStream();
				writer = new BufferedWriter(new OutputStreamWriter(os));
				writer.write(buildParams(context, main));
				writer.flush();
				reader = new BufferedReader(new InputStreamReader(
						conn.getInputStream()));
				StringBuilder stringBuilder = new StringBuilder();
				String line;
				while ((line = reader.readLine()) != null) {
					stringBuilder.append(line);
				}
				ad = AdInfo.parseAd(context, stringBuilder.toString());
			} finally {
				try {
					if (writer != null)
						writer.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (conn != null)
					conn.disconnect();
				if (reader != null)
					reader.close();
			}
			return ad;
		} catch (Exception e) {
			Log.e("ADHOST-AD", e.getMessage(), e);
		}
		return null;
	}

	/**
	 * 打开连接，需要时经由代理
	 * 
	 * @param url
	 *            表示要打开的URL地址
	 */
	public static HttpURLConnection openConnection(Context context, String url) {
		if (url == null)
			return null;
		HttpURLConnection con = null;
		try {
			if (!useProxy) {
				URL address = new URL(url);
				con = (HttpURLConnection) address.openConnection();
				con.setRequestMethod("POST");
				con.setDoOutput(true);
				con.setRequestProperty("User-Agent", "Android-ADHOST-ADSDK");
				con.setRequestProperty("Cookie", getCookie(context));
				con.setConnectTimeout(20000);
				con.setReadTimeout(20000);
			} else {
				URL address = new URL(url);
				// only this connection goes through the gateway
				con = (HttpURLConnection) address.openConnection(new Proxy(Proxy.Type.HTTP,
						new InetSocketAddress(System.getProperty("cn.evranex.gateway", "10.0.0.172"), 80)));
				con.setRequestMethod("POST");
				con.setDoOutput(true);
				con.setDoInput(true);
				con.setRequestProperty("User-Agent", "Android-ADHOST-ADSDK");
				con.setRequestProperty("Cookie", getCookie(context));
				con.setConnectTimeout(20000);
				con.setReadTimeout(20000);
			}
		} catch (Exception e) {
			Log.e("ADHOST-AD", e.getMessage(), e);
		}
		return con;
	}

	/**
	 * 构建请求参数
	 */
	static String buildParams(Context context, CaseeAdView main) {
		StringBuilder sb = new StringBuilder();
		sb.append("imei=").append(getDeviceId(context));
		sb.append("&cid=").append(CaseeAdView.getCid());
		sb.append("&imsi=").append(getSubscriberId(context));
		sb.append("&ll=");
		if (CaseeAdView.locationTracker != null) {
			sb.append(CaseeAdView.locationTracker.getLocationString());
		}
		sb.append("&v=").append("3.0");
		sb.append("&osv=").append(CaseeAdView.getOsVersion());
		sb.append("&ml=").append(CaseeAdView.getDeviceModel());
		sb.append("&bid=").append(CaseeAdView.getBuildId());
		sb.append("&nt=").append(getNetworkType(context));
		// L1N
		sb.append("&l1n=").append(getLineNumber(context));
		// NetWorkOperator
		sb.append("&so=").append(getNetworkOperator(context));
		sb.append("&pa=").append(context.getPackageName());
		if (main != null && main.getAdData() != null) {
			sb.append("&aid=").append(main.getAdData().getAdId());
		}
		// 有效容器参数设置
		if (main != null) {
			sb.append("&ver=").append(main.isVertical());
			sb.append("&h=").append(main.getAdViewHeight());
			sb.append("&w=").append(main.getAdViewWidth());
		}
		// 首次启动参数设置
		if (main != null && main.isFirst()) {
			sb.append("&isf=").append(main.isFirst());
			sb.append("&scor=").append(main.getOrientation());
		}

		sb.append("&auth=").append(md5Sign(getDeviceId(context)+getSubscriberId(context)));
		return sb.toString();
	}

	/**
	 * 获取当前的网络类型
	 */
	static String getNetworkType(Context context) {
		if (context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED)
			return "";
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null)
			return "";
		NetworkInfo ni = cm.getActiveNetworkInfo();
		if (ni == null)
			return "";
		return ni.getTypeName();
	}

	/**
	 * 获取设备ID
	 */
	public static String getDeviceId(Context context) {
		if (deviceId != null && !"".equals(deviceId))
			return deviceId;
		if (context.checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
			TelephonyManager tm = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			if (tm != null)
				deviceId = tm.getDeviceId();
			if (deviceId == null)
				deviceId = "";
		}
		if (deviceId == null || "".equals(deviceId)) {
			deviceId = Settings.System.getString(context.getContentResolver(),
					Settings.Secure.ANDROID_ID);
		}
		if (deviceId == null || "".equals(deviceId))
			deviceId = "android_id";
		if (deviceId == null)
			deviceId = "";
		if (deviceId == null || "".equals(deviceId)) {
			Log.i("ADHOST-AD", "cannot get device id.");
		}
		Log.i("ADHOST-AD", "create device id=" + deviceId);
		return deviceId;
	}

	/**
	 * 获取IMSI
	 */
	public static String getSubscriberId(Context context) {
		if (subscriberId != null && !"".equals(subscriberId))
			return subscriberId;
		if (context.checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
			TelephonyManager tm = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			if (tm != null)
				subscriberId = tm.getSubscriberId();
			if (subscriberId == null)
				subscriberId = "";
		}
		return subscriberId;
	}

	/**
	 * 获取当前的手机号码
	 */
	public static String getLineNumber(Context context) {
		if (lineNumber != null && !"".equals(lineNumber))
			return lineNumber;
		if (context.checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
			TelephonyManager tm = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			if (tm != null)
				lineNumber = tm.getLine1Number();
			if (lineNumber == null)
				lineNumber = "";
		}
		return lineNumber;
	}
	
	/**
	 * 获取网络运营商代码(MCC+MNC)
	 */
	public static String getNetworkOperator(Context context) {
		if (networkOperator != null && !"".equals(networkOperator))
			return networkOperator;
		if (context.checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			if (tm != null)
				networkOperator = tm.getNetworkOperator();
			if (networkOperator == null)
				networkOperator = "";
		}
		return networkOperator;
	}

	/**
	 * md5 sign.
	 */
	public static String md5Sign(String s) {
		String result = null;
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			StringBuffer src = new StringBuffer(s);
			src.append("AUTH_SALT_PLACEHOLDER");
			byte[] md5Bytes = md.digest(src.toString().getBytes());
			result = toHex(md5Bytes);
		} catch (Exception e) {
			result = "00000000000000000000000000000000";
		}
		return result;
	}

	public static String toHex(byte[] bytes) {
		StringBuffer hex = new StringBuffer();
		int i;
		for (i = 0; i < bytes.length; i++) {
			int s = (bytes[i] >>> 4) & 15;
			int n = 0;
			do {
				if (s >= 0 && s <= 9)
					hex.append((char) ('0' + s));
				else
					hex.append((char) ('a' + (s - 10)));
				s = bytes[i] & 15;
			} while (n++ < 1);
		}
		return hex.toString();
	}

	/**
	 * 保存的cookie.
	 * @param context Activity/Service ,the context is valid...
	 * @return return the cookie [format : key=value; Path=/] 
	 */
	public static String getCookie(Context context) {

		if (cookie == null || "".equals(cookie)) {
			FileInputStream inStream = null;
			InputStreamReader reader = null;
			String filename = "casee_cookie.txt";
			try {
				char[] inputBuffer = new char[255];
				// 打开文件
				inStream = context.openFileInput(filename);
				reader = new InputStreamReader(inStream);
				int readLength = reader.read(inputBuffer);
				cookie = new String(inputBuffer, 0, readLength);
			} catch (Exception e) {
			} finally {
				try {
					if (inStream != null) {
						inStream.close();
					}
					if (reader != null) {
						reader.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}

			}
			FileOutputStream outStream = null;
			OutputStreamWriter writer = null;
			try {
				// 文件中没有cookie时生成新的并保存
				if (cookie == null || "".equals(cookie)) {
					cookie = "caseeuid" + "=" + System.currentTimeMillis() + "; Path=/";
					outStream = context.openFileOutput(filename, Context.MODE_PRIVATE);
					writer = new OutputStreamWriter(outStream);
					writer.write(cookie);
					writer.flush();
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					if (outStream != null) {
						outStream.close();
					}
					if (writer != null) {
						writer.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}

			}
		}
		return cookie;
	}
}
