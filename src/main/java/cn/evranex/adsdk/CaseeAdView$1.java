package cn.evranex.adsdk;

import android.view.animation.Animation;

/**
 * Animation listener that, once the first animation ends, starts the alpha reveal of the two
 * banners on the view's UI queue.
 */
class CaseeAdView$1 implements Animation.AnimationListener {
	private final AdBannerLayout view2;
	private final AdBannerLayout view1;
	final CaseeAdView adView;

	CaseeAdView$1(CaseeAdView adView, AdBannerLayout view1,
			AdBannerLayout view2) {
		this.adView = adView;
		this.view1 = view1;
		this.view2 = view2;
	}

	/**
	 * Only the end callback does any work; the start and repeat callbacks are no-ops.
	 */
	@Override
	public void onAnimationStart(Animation arg0) {
	}

	@Override
	public void onAnimationEnd(Animation arg0) {
		// Posting defers the follow-up until the current animation callback has returned, rather
		// than starting it from inside it.
		adView.post(new Runnable() {
			@Override
			public void run() {
				// fadeIn removes view1 only when it is non-null, shows view2 and clears adLoading,
				// so this step finishes the swap.
				adView.fadeIn(view1, view2);
			}
		});
	}

	@Override
	public void onAnimationRepeat(Animation arg0) {
	}
}
