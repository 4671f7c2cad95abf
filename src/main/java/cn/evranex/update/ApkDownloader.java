/*
 * Downloads a URL over HTTP into the download folder on external storage while a status-bar
 * notification shows progress, then turns that notification into an install or open action. The
 * constructor posts the notification. downloadFile then reuses the same notification object and id
 * for progress, completion or failure, and cancels it when an exception escapes. Each instance
 * takes a fresh id from a static counter, so downloads running at the same time get separate
 * notifications. After a finished download, the archive's package name is mapped to that
 * notification id in a map shared by all instances.
 */
package cn.evranex.update;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;

import cn.evranex.adsdk.common.CodecUtils;
import cn.evranex.adsdk.common.Debug;
import cn.evranex.adsdk.common.FileOpener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

/**
 * apk download management
 * 
 */
public class ApkDownloader {

    private Context context;
    private NotificationManager notificationManager;
    private Notification notification;
    private String appName;
    private String apkName = "";
    private int notificationId;
    /**
     * Shared by all instances and incremented before use, so the first id handed out is 1.
     */
    private static int nextNotificationId;
    /**
     * Maps package name to notification id, filled by registerPackage; a second download of the
     * same package overwrites the earlier id.
     */
    private static HashMap downloadIds = new HashMap();
    /**
     * Progress is redrawn every 50 reads; with the 4 KB buffer that is at most about 200 KB of
     * data between updates.
     */
    private int progressInterval = 50;

    public ApkDownloader(Context context, String tickerText, String title,
            String appName) {
        // Any exception during setup is swallowed; fields assigned before the failing step keep
        // their values.
        try {
            initNotification(context, tickerText, title, appName);
        } catch (Exception e) {
        }
    }

    // Get android internal resource. Only support int.
    static int getStaticIntField(Context context, String className,
            String fieldName) {
        try {
            java.lang.Class clazz = java.lang.Class.forName(className);
            java.lang.reflect.Field field = clazz.getField(fieldName);
            // For a static field the argument to get is ignored; the value goes through toString
            // and parseInt, and any failure (missing class or field, non-numeric value) yields 0.
            return Integer.parseInt(field.get(field.getName()).toString());
        } catch (Exception e) {
            return 0;
        }
    }

    private void initNotification(Context context, String tickerText,
            String title, String appName) {
        this.context = context;
        this.appName = appName;
        notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        notification = new Notification(
                android.R.drawable.stat_sys_download, // Icon
                tickerText, System.currentTimeMillis()); // Tip and timestamp
        // The cast requires an Activity context; otherwise it throws, and the constructor swallows
        // that. The intent reopens the same activity class, and SINGLE_TOP reuses an instance
        // already on top.
        Intent intent = new Intent((Activity) context, context.getClass());
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
                intent, 0);
        notification.setLatestEventInfo(context, title, appName + "0%",
                pendingIntent);
        nextNotificationId++;
        notificationId = nextNotificationId;
        notificationManager.notify(notificationId, notification);
    }

    /**
     * download file
     */
    public File downloadFile(String url) {
        HttpURLConnection conn = null;
        InputStream inputStream = null;

        FileOutputStream outputStream = null;
        try {
            conn = (HttpURLConnection) (new URL(url)).openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(10000);

            /* trick: disable gzip. */
            conn.setRequestProperty("Accept-Encoding", "identity");
            conn.connect();

            inputStream = conn.getInputStream();
            notificationManager.notify(notificationId, notification);

            byte buffer[] = new byte[4 * 1024];
            int downLoadFileSize = 0;
            int index = 0;
            int downloadSize = 0;
            // HttpURLConnection returns -1 here when the server sends no length; float division
            // below means a zero length does not throw.
            int fileSize = conn.getContentLength();
            // Throwing here lands in the catch block, which cancels the notification and makes the
            // method return null.
            if (getStoragePath() == null) {
                throw new IOException("external storage is not mounted");
            }
            File savePathdir = new File(getStoragePath() + "/download");
            if (!savePathdir.exists()) {
                savePathdir.mkdirs();
            }
            int code = conn.getResponseCode();
            // The name comes from the final URL's path with any query dropped, e.g.
            // "/files/app.apk?v=2" gives "app.apk".
            String realFileName = UpdateUtil.getApkFileName(resolveFileName(url, conn));
            File file = new File(getStoragePath() + "/download", realFileName);
            Debug.logDebug(file.getAbsolutePath());
            // Every code below 400, including redirects, is treated as success and written to the
            // file.
            if (code < HttpURLConnection.HTTP_BAD_REQUEST) {
                outputStream = new FileOutputStream(file);
                int readSize = 0;
                while ((readSize = inputStream.read(buffer)) > 0) {
                    outputStream.write(buffer, 0, readSize);
                    downloadSize += readSize;
                    // 设置update的时间间隔
                    if (index++ % progressInterval == 0) {
                        downLoadFileSize = (int) (downloadSize * 100.0f / fileSize);
                        // The text view id is looked up at runtime in the platform's internal R
                        // class; the lookup yields 0 if it fails.
                        notification.contentView.setTextViewText(
                                getStaticIntField(context, "com.android.internal.R$id",
                                        "text"), appName + "\t"
                                        + downLoadFileSize + "%");
                        notificationManager.notify(notificationId, notification);
                    }
                }
                inputStream.close();
                outputStream.close();
                // Brief pause before the completion notification replaces the last progress one.
                Thread.sleep(200);
                notifyDownloadComplete(notification, file);
                registerPackage(file);
                return file;
            } else {
                inputStream.close();
                // Only the failure text is shown; the method then falls through to return null.
                notification.contentView
                        .setTextViewText(
                                getStaticIntField(context,
                                        "com.android.internal.R$id", "text"),
                                "下载失败。");
                notificationManager.notify(notificationId, notification);
            }

        } catch (Exception e) {
            // Any exception, including missing storage or a read error, removes the notification
            // rather than leaving it frozen.
            cancelNotification();
        } finally {
            // Runs after the successful return as well; closing the already closed streams again
            // is harmless.
            if (conn != null) {
                conn.disconnect();
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    // Uses the file part of the connection's final URL, falling back to the requested url.
    private String resolveFileName(String url, HttpURLConnection conn) {
        // After connect, getURL reflects any redirect followed; getFile returns the path plus
        // query, which getApkFileName then trims.
        URL tempUrl = conn.getURL();
        if (tempUrl == null) {
            Debug.logError("conn.getURL() == null");
            return url;
        }
        return tempUrl.getFile();
    }

    private void registerPackage(File file) {
        // getApkInfo returns an empty map for a file that is not a readable archive, so nothing is
        // registered.
        HashMap info = getApkInfo(context, file.getAbsolutePath());
        String packageName = (String) info.get("packageName");
        if (packageName != null) {
            getDownloadIds().put(packageName, notificationId);
        }
    }

    private void notifyDownloadComplete(Notification notification, File file) {
        String path = file.getAbsolutePath();
        // Three outcomes: a valid APK gets an install action; otherwise FileOpener's intent is
        // used. If it has none and the context is an Activity, tapping returns to that activity.
        boolean bIsApk = CodecUtils.isValidApk(context, path);
        Intent intent = new Intent();
        if (bIsApk) {
            Debug.trace();
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.setAction(Intent.ACTION_VIEW);
            // This MIME type is what the system package installer handles.
            intent.setDataAndType(Uri.fromFile(file),
                    "application/vnd.android.package-archive");
            PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
                    intent, 0);
            notification.setLatestEventInfo(context, "点击安装\t\t"
                    + getApkName(), "下载已完成", contentIntent);
            notification.icon = android.R.drawable.stat_sys_download_done;
            // The caller passes the field itself, so the parameter and this.notification are the
            // same object here.
            notificationManager.notify(notificationId, this.notification);
        } else {
            Debug.trace();
            intent = FileOpener.getOpenIntent(context, file);
            if (intent != null) {
                PendingIntent contentIntent = PendingIntent.getActivity(
                        context, 0, intent, 0);
                notification.setLatestEventInfo(context, "点击打开\t\t"
                        + getApkName(), "下载已完成", contentIntent);
                notification.icon = android.R.drawable.stat_sys_download_done;
                notificationManager.notify(notificationId, this.notification);
            } else if (context instanceof Activity) {
                PendingIntent pendingIntent = PendingIntent.getActivity(
                        context, 0, new Intent(context, context.getClass()), 0);
                notification
                        .setLatestEventInfo(context, file.getAbsolutePath(),
                                "找不到打开文件的软件", pendingIntent);
                notification.icon = android.R.drawable.stat_sys_download_done;
                notificationManager.notify(notificationId, this.notification);

            }
        }
    }

    /**
     * Returns an empty map when the archive cannot be parsed; versionCode is stored as a string so
     * all values are strings.
     */
    static HashMap getApkInfo(Context context, String path) {
        HashMap map = new HashMap();
        PackageInfo info = context.getPackageManager().getPackageArchiveInfo(
                path, PackageManager.GET_ACTIVITIES);
        if (info != null) {
            map.put("packageName", info.applicationInfo.packageName);
            map.put("versionName", info.versionName);
            int versionCode = info.versionCode;
            map.put("versionCode", versionCode + "");
        }
        return map;
    }

    public String getStoragePath() {
        String storageDirectory = null;
        // Returns null unless storage is mounted; downloadFile checks this before building paths.
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            File file = Environment.getExternalStorageDirectory();
            storageDirectory = file.toString();
        }
        return storageDirectory;
    }

    private void cancelNotification() {
        notificationManager.cancel(notificationId);
        // The reference is cleared after cancelling the notification.
        notification = null;
    }

    public void setApkName(String apkName) {
        this.apkName = apkName;
    }

    public String getApkName() {
        return this.apkName;
    }

    /**
     * The lock covers only handing out the map; the shared map itself is returned, not a copy.
     */
    public static synchronized HashMap getDownloadIds() {
        return downloadIds;
    }
}
