package cn.evranex.adsdk;

import android.view.animation.Animation;

class CaseeAdView$2 implements Animation.AnimationListener {
	final CaseeAdView outer;
	private final AdBannerLayout item;
	private final AdBannerLayout next;
	CaseeAdView$2(CaseeAdView widget, AdBannerLayout item, AdBannerLayout next) {
		this.outer = widget;
		this.item = item;
		this.next = next;
	}

	public void onAnimationStart(Animation animation) {
	}

	public void onAnimationEnd(Animation animation) {
		outer.post(new Runnable() {

			@Override
			public void run() {
				// The outgoing banner is neither hidden nor removed here, unlike the rotate and
				// scale listeners.
				outer.fadeIn(item, next);
			}
		});
	}

	public void onAnimationRepeat(Animation animation) {
	}
}
