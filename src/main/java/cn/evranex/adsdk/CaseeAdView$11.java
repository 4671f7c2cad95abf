package cn.evranex.adsdk;

import android.view.View;
import android.view.animation.Animation;

class CaseeAdView$11 implements Animation.AnimationListener {
	final CaseeAdView outer;
	private final AdBannerLayout item;
	private final AdBannerLayout next;
	CaseeAdView$11(CaseeAdView widget, AdBannerLayout item, AdBannerLayout next) {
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
				if (item != null) {
					item.setVisibility(View.GONE);
					outer.removeView(item);
				}
				// This runs even when item is null, so the next banner still rotates in.
				outer.rotateIn(item, next);
			}
		});
	}

	public void onAnimationRepeat(Animation animation) {
	}
}
