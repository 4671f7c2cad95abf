package cn.evranex.adsdk;

import android.view.View;
import android.view.animation.Animation;

class CaseeAdView$9 implements Animation.AnimationListener {
	final CaseeAdView outer;
	private final AdBannerLayout item;
	private final AdBannerLayout next;
	/**
	 * This is kept from construction and passed to scaleIn unchanged.
	 */
	private final int value;
	CaseeAdView$9(CaseeAdView widget, AdBannerLayout item, AdBannerLayout next, int value) {
		outer = widget;
		this.item = item;
		this.next = next;
		this.value = value;
	}

	public void onAnimationStart(Animation animation) {
	}

	public void onAnimationEnd(Animation animation) {
		outer.post(new Runnable() {

			@Override
			public void run() {
				if (item != null) {
					item.setVisibility(View.GONE);
					outer.removeView(item);
				}
				outer.scaleIn(item, next, value);
			}
		});
	}

	public void onAnimationRepeat(Animation animation) {
	}
}
