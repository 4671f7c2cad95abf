/*
 * Helpers for the update flow: cutting a file name out of a URL, a throttled statistics ping, the
 * external storage path, the network type, and a background download. startDownload derives the
 * file name from the URL, then builds an ApkDownloader on a new thread and runs downloadFile.
 * reportStatistics keeps static state across calls: the time of the last attempt and a failure
 * flag.
 */
package cn.evranex.update;

import android.content.Context;
import android.os.Environment;

import cn.evranex.adsdk.common.Debug;
import cn.evranex.adsdk.common.DeviceInfo;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Update helpers: download file names, statistics report, storage path, network type and the
 * update download.
 * 
 */
public final class UpdateUtil {
    private static int reportAttempts = 0;
    private static long lastReportTime;
    private static boolean reportFailed;

    static void reportStatistics(Context context, String request) {
        // Allows at most one attempt per 600,000 ms (10 minutes); the first call passes because
        // lastReportTime starts at 0.
        if (System.currentTimeMillis() - lastReportTime < 10 * 60 * 1000) {
            return;
        }
        HttpURLConnection conn = null;
        // Only spaces are escaped; the request is appended directly to the base address.
        String req = request.replaceAll(" ", "%20");
        try {
            conn = (HttpURLConnection) (new URL("http://wap.stats.example/wlogo.gif" + req))
                    .openConnection();
            conn.setRequestMethod("GET");
            conn.setDoOutput(false);
            conn.setConnectTimeout(4000);
            conn.setReadTimeout(4000);

            // getResponseCode is what actually sends the request; any code other than 200 counts
            // as failure.
            if (conn == null || conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                reportFailed = true;
            }
        } catch (Exception e) {
            reportFailed = true;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
            // Set even after a failure, so failed attempts are throttled too.
            lastReportTime = System.currentTimeMillis();
        }
    }

    public static String getApkFileName(String url) {
        String realFileName = "";
        try {
            if (url.lastIndexOf("?") == -1) {
                realFileName = url
                        .substring(url.lastIndexOf("/") + 1);
            } else {
                realFileName = url.substring(url.lastIndexOf("/") + 1,
                        url.lastIndexOf("?"));
            }
        } catch (Exception e) {
            Debug.logDebug(e.toString());
            // Reached on a null url, or when a '?' precedes the last '/', which makes the
            // substring bounds invalid; the name becomes the current millisecond time.
            realFileName = System.currentTimeMillis() + "";
        }
        Debug.logError("getApkDownName" + realFileName);
        return realFileName;
    }

    static String getSdcardPath() {
        String sdcardDirectory = null;
        boolean sdcardExist = Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED);
        if (sdcardExist) {
            File sdcardDir = Environment.getExternalStorageDirectory();
            sdcardDirectory = sdcardDir.toString();
        }
        return sdcardDirectory;
    }

    public static String getNetworkType(Context context) {
        return DeviceInfo.getNetworkType(context);
    }

    // downloads the update in the background, as an ad's download does
    public static void startDownload(final Context context, final String url) {
        // Each call starts its own thread, keeping the network work off the caller's thread.
        new Thread(new Runnable() {
            public void run() {
                String name = getApkFileName(url);
                // The context must be an Activity for the notification to be set up; the third
                // argument prefixes the percentage text.
                ApkDownloader downloader = new ApkDownloader(context, name + "\t开始下载",
                        name + "\t正在下载", "已经下载了" + "\t");
                downloader.setApkName(name);
                downloader.downloadFile(url);
            }
        }).start();
    }
}
