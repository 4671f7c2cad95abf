package cn.evranex.adsdk;

import android.view.View;
import android.view.animation.Animation;

/**
 * Listener for the scale transition; the extra int is passed through unchanged to the reveal step.
 */
class CaseeAdView$6 implements Animation.AnimationListener {
	/**
	 * Row index into scaleOutMatrix, picked in swapAd; it must be 0 to 4, or scaleIn throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private final int value;
	private final AdBannerLayout view2;
	private final AdBannerLayout view1;
	final CaseeAdView adView;

	CaseeAdView$6(CaseeAdView adView, AdBannerLayout view1,
			AdBannerLayout view2, int value) {
		this.adView = adView;
		this.view1 = view1;
		this.view2 = view2;
		this.value = value;
	}

	@Override
	public void onAnimationStart(Animation arg0) {
	}

	@Override
	public void onAnimationEnd(Animation arg0) {
		adView.post(new Runnable() {
			@Override
			public void run() {
				// Null first banner skips removal only, so the scale reveal still runs for a first
				// display.
				if (view1 != null) {
					view1.setVisibility(View.GONE);
					adView.removeView(view1);
				}
				// scaleIn repeats the null-guarded removal, so here it only starts the grow
				// animation on view2 and clears adLoading.
				adView.scaleIn(view1, view2, value);
			}
		});
	}

	@Override
	public void onAnimationRepeat(Animation arg0) {
	}
}
