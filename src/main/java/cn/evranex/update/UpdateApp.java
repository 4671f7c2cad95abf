/*
 * Public entry point for update checks. getUpdateMessage can require Wi-Fi, then hands the
 * listener to the shared UpdateChecker, which fills the static fields below from a server reply on
 * a background thread. oneKeyUpdate and executeUpdate download from the stored downloadUrl, so
 * executeUpdate has a URL only after a successful check has set it.
 */
package cn.evranex.update;

import android.content.Context;

public final class UpdateApp {
	/**
	 * Set to 1 by UpdateChecker once a newer version is found; nothing here resets it to 0.
	 */
	static int updateAvailable = 0;
	static String latestVersion;
	static String downloadUrl;
	static String updateContent;
	private static boolean updateOnlyWifi = false;

	private UpdateApp() {}

	/**
	 * 获取更新通知.
	 * 
	 * @param context
	 * @param listener
	 *            回调函数<br/>
	 */
	public static void getUpdateMessage(Context context,UpdateListener listener) {
		if (listener == null) {
			return;
		}
		try {
			if (isUpdateOnlyWifi()) {
				String net = UpdateUtil.getNetworkType(context);
				// Any network type string other than WIFI, compared ignoring case, reports failure
				// instead of fetching.
				if (net.equalsIgnoreCase("WIFI")) {
					UpdateChecker.getInstance(context).fetchUpdate(listener);
				} else {
					listener.getGetUpdateMessageFailed("net is not WIFI");
				}
			} else {
				UpdateChecker.getInstance(context).fetchUpdate(listener);
			}
		} catch (Exception e) {
			listener.getGetUpdateMessageFailed(e.toString());
		}
	}
	
	/**
	 * 检查更新，有更新则直接下载.
	 * 
	 * @param context
	 */
	public static void oneKeyUpdate(final Context context){
		getUpdateMessage(context, new UpdateListener(){
			@Override
			public void getGetUpdateMessageSuccessed(String downloadUrl,String updateContent) {
				// Reads the static field rather than the callback parameter; the checker sets that
				// field before it posts success.
				UpdateUtil.startDownload(context,UpdateApp.downloadUrl);
			}
			@Override
			public void getGetUpdateMessageFailed(String message) {
				
			}
		});
	}
	
	/**
	 * 下载更新.
	 * 
	 * @param context
	 */
	public static void executeUpdate(final Context context){
		UpdateUtil.startDownload(context,UpdateApp.downloadUrl);
	}

	/**
	 * 设置是否只允许wifi更新.
	 * 
	 * @param onlyWifi
	 */
	public static void setUpdateOnlyWifi(boolean onlyWifi) {
		updateOnlyWifi = onlyWifi;
	}
	
	private static boolean isUpdateOnlyWifi() {
		return updateOnlyWifi;
	}
}
