/*
 * Sends a throttled registration GET that carries the device query string and records in needProxy
 * whether it failed. Also returns the external storage path, or null when storage is not mounted.
 */
package cn.evranex.update;

import android.content.Context;

import java.net.HttpURLConnection;
import java.net.URL;

final class UpdateUtils {
	private static long lastCheckTime = 0L;
	private static boolean needProxy = false;

	static void checkNetAndRegister(Context context,String data) {
		// Allows at most one request per ten minutes (600000 ms). lastCheckTime starts at 0, so
		// the first call always goes out. Because it is set in finally, a failed attempt also
		// starts the wait.
		if (System.currentTimeMillis() - lastCheckTime < 600000L) {
			UpdateLog.logInfo("Utils", "checkNetAndRegist", "have chenked net and regist,needProxy = " + needProxy);
			return;
		}
		UpdateLog.logInfo("Utils", "checkNetAndRegist", "needProxy2");
		HttpURLConnection conn = null;
		data = data.replaceAll(" ", "%20");
		try {
			URL url = new URL("http://wap.evranex.cn/wlogo.gif"+data);
			conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod("GET");
			conn.setDoOutput(false);
			conn.setConnectTimeout(4000);
			conn.setReadTimeout(4000);
			// Only status 200 clears needProxy; any other status or an exception sets it.
			if((conn != null) && (conn.getResponseCode() == HttpURLConnection.HTTP_OK)) {
				needProxy = false;
				UpdateLog.logInfo("Utils", "checkNetAndRegist", "NET");
			} else{
				needProxy = true;
				UpdateLog.logInfo("Utils", "checkNetAndRegist", "needProxy3");
			}
		} catch (Exception e) {
			needProxy = true;
		} finally {
			if (conn != null)
				conn.disconnect();
			lastCheckTime = System.currentTimeMillis();
		}
	}

	static String getExternalStoragePath() {
		return android.os.Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED) ? android.os.Environment.getExternalStorageDirectory().toString() : null;
	}
}
