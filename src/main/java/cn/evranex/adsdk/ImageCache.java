package cn.evranex.adsdk;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * File cache of downloaded ad images in the app cache directory, keyed by the URL's last path
 * segment and capped at MAX_COUNTS files.
 */
public class ImageCache {
	private static final int MAX_COUNTS = 40;

	/** Orders cached files from oldest to newest. */
	public static class FileAgeComparator implements Comparator {

		@Override
		public int compare(Object o1, Object o2) {
			if (o1 == null && o2 == null)
				return 0;
			File f1 = (File) o1;
			File f2 = (File) o2;
			// The sign of the difference is mapped to -1, 0 or 1 rather than cast to int, which
			// could overflow for large gaps.
			long diff = f1.lastModified() - f2.lastModified();
			return diff < 0 ? -1 : (diff > 0 ? 1 : 0);
		}

	}

	/**
	 * Returns the cached drawable when it decodes, otherwise downloads, caches and decodes the
	 * image. Returns null on an empty URL or any failure.
	 */
	public static Drawable loadDrawable(Context context, String iconUrl) {
		if (iconUrl == null || "".equals(iconUrl)) {
			return null;
		}

		File cacheDir = context.getCacheDir();
		File[] files = cacheDir.listFiles();
		// This can be null for a URL ending in "/", and then no cached file matches.
		String fileName = fileNameFromUrl(iconUrl);
		for (int i = 0; files != null && i < files.length; i++) {
			File file = files[i];
			// Names are matched case-insensitively, so URLs differing only in case of the file
			// name share one cache entry.
			if (file.getName().equalsIgnoreCase(fileName)) {
				FileInputStream cacheStream = null;
				try {
					Log.i("IMAGECACHE", "read img from cache");
					cacheStream = new FileInputStream(file);
					Drawable drawable = Drawable.createFromStream(cacheStream,
							null);
					// An undecodable cached file falls through to a fresh download.
					if (drawable != null) {
						return drawable;
					}
				} catch (FileNotFoundException ex) {
					ex.printStackTrace();
				} finally {
					if (cacheStream != null) {
						try {
							cacheStream.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
		InputStream imgIs = null;
		try {
			URL newurl = new URL(iconUrl);
			URLConnection conn = newurl.openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			conn.setUseCaches(true);
			conn.connect();
			imgIs = conn.getInputStream();
			try {
				// Trimming happens before saving, keeping the cache at MAX_COUNTS files after the
				// new one is added.
				if (files != null && files.length >= MAX_COUNTS) {
					trimCache(files);
				}
				if (imgIs != null) {
					// The image is decoded from the saved file. A failed save deletes the file, so
					// opening it lands in the FileNotFoundException branch.
					saveStream(imgIs, cacheDir.getPath() + "/" + fileName);
					File file = new File(cacheDir.getPath() + "/" + fileName);
					FileInputStream fileStream = new FileInputStream(file);
					Drawable d = Drawable.createFromStream(fileStream, null);
					fileStream.close();
					return d;
				}
				return null;
			} catch (FileNotFoundException ex) {
				Log.i("IMAGECACHE",
						"the logo was not upload so lost the file name");
				ex.printStackTrace();
			} finally {
				if (imgIs != null) {
					imgIs.close();
				}
			}

		} catch (Exception ex) {
			Log.e("IMAGECACHE", ex.getMessage(), ex);
		}
		return null;
	}

	/**
	 * On a cache hit the caller receives an open file stream and must close it.
	 */
	public static InputStream loadGifStream(Context context, String iconUrl) {
		if (iconUrl == null || "".equals(iconUrl)) {
			return null;
		}
		File cacheDir = context.getCacheDir();
		File[] files = cacheDir.listFiles();
		String fileName = fileNameFromUrl(iconUrl);
		for (int i = 0; files != null && i < files.length; i++) {
			File file = files[i];
			if (file.getName().equalsIgnoreCase(fileName)) {
				InputStream cacheStream = null;
				try {
					Log.i("IMAGECACHE", "read gif " + fileName + " from cache");
					cacheStream = new FileInputStream(file);
					return cacheStream;
				} catch (IOException ex) {
					Log.e("IMAGECACHE", ex.getMessage(), ex);
				}
			}
		}
		InputStream imgIs = null;
		try {
			URLConnection conn = new URL(iconUrl).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			conn.setUseCaches(true);
			conn.connect();
			imgIs = conn.getInputStream();
			if (files != null && files.length >= MAX_COUNTS) {
				trimCache(files);
			}
			if (imgIs != null) {
				Log.i("IMAGECACHE", "read gif from server");
				String cachePath = cacheDir.getPath() + "/" + fileName;
				saveStream(imgIs, cachePath);
				imgIs.close();
				// saving consumed the network stream, so hand out the cached copy
				return new FileInputStream(cachePath);
			} else {
				return null;
			}
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		return null;
	}

	/**
	 * Example: "img/a.gif" gives "a.gif", and "a.gif?v=2" stays whole. A trailing "/" gives null.
	 */
	public static String fileNameFromUrl(String url) {
		if (url == null || "".equals(url))
			return null;
		String urlName = null;
		try {
			urlName = url.substring(url.lastIndexOf("/") + 1);
		} catch (Exception e) {
			return null;
		}
		return "".equals(urlName) ? null : urlName;
	}

	/**
	 * Copies in 1 KB chunks and deletes the target on any read or write error. The caller closes
	 * inputStream.
	 */
	private static void saveStream(InputStream inputStream, String desName) {
		FileOutputStream fos = null;
		try {
			int bytesRead = 0;
			byte[] buffer = new byte[1024];
			fos = new FileOutputStream(new File(desName));
			while ((bytesRead = inputStream.read(buffer)) != -1) {
				fos.write(buffer, 0, bytesRead);
			}
			fos.flush();
		} catch (Exception e) {
			// drop a partially written file
			new File(desName).delete();
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Deletes the oldest files by modification time. It expects files.length to be at least
	 * MAX_COUNTS.
	 */
	public static void trimCache(File[] files) {
		List<File> fileList = new ArrayList<File>();
		for (File f : files)
			fileList.add(f);
		Collections.sort(fileList, new FileAgeComparator());
		// delete the oldest files so one slot is free
		int del = files.length - MAX_COUNTS + 1;

		for (int j = 0; j < del; j++) {
			File f = fileList.get(j);
			f.delete();
		}
	}
}
