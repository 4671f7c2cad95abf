/*
 * Keeps a small properties file in the Android folder of external storage that records which
 * package last took a session and when, plus a separate timestamp. needsUpdate and saveIfDue
 * refresh that record through saveSession, while recordTime and isExpired write and test the other
 * timestamp. Every update loads the whole file, changes some keys and rewrites it, so keys set by
 * other callers survive. The class lock serializes this only within one process.
 */
package cn.evranex.adsdk;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Properties;

final class ExternalPropsStore {
	/**
	 * Shared by the whole process and starts at 0, so the first saveIfDue call always saves.
	 */
	private static long lastSaveTime = 0;

	static synchronized void saveProperties(Properties props, String name) {
		String sdPath = getStoragePath();
		// This changes the caller's object, so the stamp also stays in memory after saving.
		props.put("save_time_", new Date(System.currentTimeMillis()) + "");

		FileOutputStream out = null;
		try {
			File storageDir = new File(sdPath + "/Android");
			if (!storageDir.exists()) {
				storageDir.mkdirs();
			}
			File file = new File(sdPath + "/Android", name);
			out = new FileOutputStream(file);

			// Overwrites the whole file, and any failure is silently dropped.
			props.save(out, null);
		} catch (Exception e) {

		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
				}
			}
		}
	}

	static String getStoragePath() {
		String sdcardPath = null;
		/* 得到sd卡的状态 */
		String sdStatus = Environment.getExternalStorageState();
		/* 判断sd卡是否存在 */
		if (sdStatus.equals(Environment.MEDIA_MOUNTED)) {
			/* 得到sd卡的路径 */
			sdcardPath = Environment.getExternalStorageDirectory().toString();
			return sdcardPath;
		}

		return null;
	}

	static synchronized String getStringOrDefault(Properties props, String key, String defaultString) {
		try {
			String value = props.getProperty(key);
			// An empty value counts as missing, the same as an absent key.
			if (value == null || value.isEmpty()) {
				return defaultString;
			}
			return value;
		} catch (Exception e) {
			return defaultString;
		}
	}

	static synchronized Properties loadProperties(String name) {
		Properties props = new Properties();
		String sdPath = getStoragePath();
		FileInputStream in = null;
		try {
			File storageDir = new File(sdPath + "/Android");
			if (!storageDir.exists()) {
				storageDir.mkdirs();
			}
			File file = new File(sdPath + "/Android", name);
			in = new FileInputStream(file);
			props.load(in);
		} catch (Exception e) {
			// A missing or unreadable file yields an empty set, so callers fall back to their
			// defaults.
			return new Properties();
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}

		return props;
	}

	static synchronized boolean needsUpdate(Context context) {
		Properties props = loadProperties("goleesac.dll");
		// A missing key defaults to "1", which is 1 ms after the epoch, so the elapsed time is
		// huge and passes any threshold.
		String timeValue = getStringOrDefault(props, "LSerMT", "1");
		long lastServiceTime = parseTime(timeValue);
		String packageName = context.getPackageName();
		// With no stored package the default is this app's own name, so a fresh file counts as the
		// same package.
		boolean samePackage = packageName.equals(getStringOrDefault(props, "LReqP", packageName));

		// The package that last recorded a session may renew at once, while another package must
		// wait until that session is older than the break.
		if (samePackage) {
			// 如果包名一样则保存时间
			saveSession(context);
			return true;
		}
		long duration = System.currentTimeMillis() - lastServiceTime;
		// Fast mode shortens the wait to 10 seconds.
		long durationBreak = Durations.fastMode ? 10000 : Durations.twoHourMs;
		if (duration > durationBreak) {
			saveSession(context);
			return true;
		}
		return false;
	}

	static synchronized boolean isExpired(Context context) {
		Properties props = loadProperties("goleesac.dll");
		String timeValue = getStringOrDefault(props, Durations.timeKey, "1");
		long savedSystemTime = parseTime(timeValue);
		String packageName = context.getPackageName();
		// A session held by another package is never reported as expired.
		boolean otherPackage = !packageName.equals(getStringOrDefault(props, "LReqP", packageName));
		if (otherPackage) {
			return false;
		}
		// For example, in fast mode a time saved 12000 ms ago gives 12000 > 10000, so this returns
		// true.
		long duration = System.currentTimeMillis() - savedSystemTime;
		long durationBreak = Durations.hourMs;
		if (Durations.fastMode) {
			durationBreak = 10000;
		}
		if (duration > durationBreak) {
			return true;
		}
		return false;
	}

	static synchronized void recordTime(Context context) {
		Properties props = loadProperties("goleesac.dll");
		long startTime = System.currentTimeMillis();
		props.put(Durations.timeKey, startTime + "");
		saveProperties(props, "goleesac.dll");
	}

	static synchronized void saveSession(Context context) {
		Properties props = loadProperties("goleesac.dll");
		long time = System.currentTimeMillis();
		String packageName = context.getPackageName();
		props.put("LSerMT", time + "");
		props.put("LReqP", packageName);

		saveProperties(props, "goleesac.dll");
	}

	static synchronized long parseTime(String packageTimeString) {
		long packageTimeLong;
		try {
			packageTimeLong = Long.parseLong(packageTimeString);
		} catch (Exception e) {
			// Non-numeric text such as "abc" becomes 0.
			packageTimeLong = 0;
		}
		return packageTimeLong;
	}

	static synchronized void saveIfDue(Context context) {
		long now = System.currentTimeMillis();
		// Saves at most once per Durations.minuteMs in each process.
		if (now - lastSaveTime > Durations.minuteMs) {
			saveSession(context);
			// Reads the clock again, so the interval counts from after the write.
			lastSaveTime = System.currentTimeMillis();
		}
	}
}
