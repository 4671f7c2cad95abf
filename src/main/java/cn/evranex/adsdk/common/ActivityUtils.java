/*
 * Reads orientation, window flags and layout from an Activity. getActivityTitle returns the
 * activity title only when the content view starts below the visible frame's top, and it treats
 * that gap as a title bar.
 */
package cn.evranex.adsdk.common;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.view.Window;
import android.view.WindowManager;

public class ActivityUtils {

	/**
	 * Only an explicit landscape orientation gives false; portrait, square or undefined
	 * orientations all count as portrait.
	 */
	public static boolean isPortrait(Activity activity) {
		Configuration cfg = activity.getResources().getConfiguration();
		if (cfg != null) {
			if (cfg.orientation == Configuration.ORIENTATION_LANDSCAPE)
				return false;
		}
		return true;
	}

	public static boolean isFullScreen(Activity activity) {
		int flag = activity.getWindow().getAttributes().flags;
		if ((flag & WindowManager.LayoutParams.FLAG_FULLSCREEN) == WindowManager.LayoutParams.FLAG_FULLSCREEN) {
			return true;
		}

		return false;
	}

	public static String getActivityTitle(Activity activity) {

		Rect rect = new Rect();

		// 获取window容器的顶边缘-即为顶端状态栏的高度
		activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);

		int statusHeight = rect.top;

		// 获取应用程序首个视图组件
		int contentViewTop = activity.getWindow().findViewById(Window.ID_ANDROID_CONTENT).getTop();

		// 应用程序title高度 = ContentView顶边 - 状态栏高度

		int titleBarHeight = contentViewTop - statusHeight;

		// Before layout the content view's top is still 0, so this also gives null; e.g. a frame
		// top of 38 and a content top of 88 leave 50, and the title is returned.
		if (titleBarHeight <= 0) {
			return null;
		}

		String retValue = null;

		if (activity.getTitle() != null) {
			retValue = activity.getTitle().toString();
		}

		return retValue;

	}

}
