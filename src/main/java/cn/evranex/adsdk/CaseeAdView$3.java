package cn.evranex.adsdk;

import android.view.View;
import android.view.animation.Animation;

/**
 * Listener that hides and detaches the outgoing banner after its exit animation ends.
 */
class CaseeAdView$3 implements Animation.AnimationListener {
	final CaseeAdView adView;
	private final AdBannerLayout view;

	CaseeAdView$3(CaseeAdView adView, AdBannerLayout view) {
		this.adView = adView;
		this.view = view;
	}

	@Override
	public void onAnimationStart(Animation arg0) {
	}

	@Override
	public void onAnimationEnd(Animation arg0) {
		// Removal is posted through the view's handler so the view is not detached while its
		// animation callback is still running.
		adView.handler.post(new Runnable() {
			@Override
			public void run() {
				view.setVisibility(View.GONE);
				adView.removeView(view);
			}
		});
	}

	@Override
	public void onAnimationRepeat(Animation arg0) {
	}
}
