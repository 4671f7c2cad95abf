/*
 * Captures an activity's title, full-screen flag and orientation once, through ActivityUtils; the
 * setters let a caller overwrite each value later.
 */
package cn.evranex.adsdk.interstitial;

import android.app.Activity;

import cn.evranex.adsdk.common.ActivityUtils;

class ActivityState {

	private boolean fullScreen;
	private String title;
	private boolean portrait;

	/**
	 * The activity is read only here, so later changes to it show up only if new values are set.
	 */
	ActivityState(Activity activity) {
		this.setTitle(ActivityUtils.getActivityTitle(activity));
		this.setFullScreen(ActivityUtils.isFullScreen(activity));
		this.setPortrait(ActivityUtils.isPortrait(activity));
	}

	public void setFullScreen(boolean fullScreen) {
		this.fullScreen = fullScreen;
	}

	public boolean isFullScreen() {
		return this.fullScreen;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getTitle() {
		return this.title;
	}

	public void setPortrait(boolean portrait) {
		this.portrait = portrait;
	}

	public boolean isPortrait() {
		return this.portrait;
	}

}
