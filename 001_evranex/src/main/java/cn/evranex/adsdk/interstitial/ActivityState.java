package cn.evranex.adsdk.interstitial;

import android.app.Activity;

import cn.evranex.adsdk.common.ActivityUtils;

/**
 * A snapshot taken at construction of an activity's title, full-screen state and portrait state.
 * It does not update later.
 */
class ActivityState {

	private boolean ready;
	private String name;
	private boolean enabled;

	ActivityState(Activity activity) {
		this.setName(ActivityUtils.getActivityTitle(activity));
		this.setReady(ActivityUtils.isFullScreen(activity));
		this.setEnabled(ActivityUtils.isPortrait(activity));
	}

	public void setReady(boolean ready) {
		this.ready = ready;
	}

	public boolean isReady() {
		return this.ready;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return this.name;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public boolean isEnabled() {
		return this.enabled;
	}

}
