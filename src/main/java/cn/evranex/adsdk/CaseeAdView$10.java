/*
 * Hides and removes a banner from the outer ad view once its exit animation ends; no next banner
 * is shown.
 */
package cn.evranex.adsdk;

import android.view.View;
import android.view.animation.Animation;

class CaseeAdView$10 implements Animation.AnimationListener {
	final CaseeAdView outer;
	private final AdBannerLayout item;
	CaseeAdView$10(CaseeAdView widget, AdBannerLayout item) {
		this.outer = widget;
		this.item = item;
	}

	public void onAnimationStart(Animation animation) {
	}

	public void onAnimationEnd(Animation animation) {
		// Posting defers the removal until after this animation callback has returned.
		outer.handler.post(new Runnable() {

			@Override
			public void run() {
				// A null banner is skipped.
				if (item != null) {
					item.setVisibility(View.GONE);
					outer.removeView(item);
				}
			}
		});
	}

	public void onAnimationRepeat(Animation animation) {
	}
}
