package cn.evranex.adsdk;

import android.view.View;
import android.view.animation.Animation;

/**
 * Listener that swaps out the old banner after the first half of a flip, then starts the reveal.
 */
class CaseeAdView$4 implements Animation.AnimationListener {
	private final AdBannerLayout view2;
	private final AdBannerLayout view1;
	final CaseeAdView adView;

	CaseeAdView$4(CaseeAdView adView, AdBannerLayout view1,
			AdBannerLayout view2) {
		this.adView = adView;
		this.view1 = view1;
		this.view2 = view2;
	}

	@Override
	public void onAnimationStart(Animation arg0) {
	}

	@Override
	public void onAnimationEnd(Animation arg0) {
		// Posting keeps the child removal and the next animation out of the ending animation's own
		// callback.
		adView.post(new Runnable() {

			@Override
			public void run() {
				// The first banner may be null when nothing was shown before; the reveal still
				// runs with it.
				if (view1 != null) {
					view1.setVisibility(View.GONE);
					adView.removeView(view1);
				}
				// view1 is already detached here, so rotateIn's own removal changes nothing; it
				// still shows view2 and clears adLoading.
				adView.rotateIn(view1, view2);
			}
		});
	}

	@Override
	public void onAnimationRepeat(Animation arg0) {
	}
}
