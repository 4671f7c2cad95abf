/*
 * Abstract callbacks for interstitial ad events; the dispatch methods post to a Handler, so
 * receive and failure callbacks run on the handler's thread.
 */
package cn.evranex.adsdk.interstitial;

import android.os.Handler;

import cn.evranex.adsdk.common.ErrorCode;

public abstract class InterstitialAdListener {
	private boolean received;
	/**
	 * A Handler built without a Looper binds to the constructing thread's Looper, so the listener
	 * must be created on a thread that has one.
	 */
	private Handler handler = new Handler();
	
	public void dispatchReceiveAd() {
		handler.post(new Runnable() {
			public void run() {
				// Set before onReceiveAd runs, so the callback already sees isReceived as true.
				setReceived(true);
				onReceiveAd();
			}
		});
	}
	
	public void dispatchFailedToReceiveAd(final ErrorCode errorCode) {
		handler.post(new Runnable() {
			public void run() {
				onFailedToReceiveAd(errorCode);
			}
		});
	}
	
	public abstract void onReceiveAd();
	public abstract void onFailedToReceiveAd(ErrorCode errorCode);
	public abstract void onPresentScreen();
	public abstract void onLeaveApplication();
	public abstract void onDismissScreen();

	public void setReceived(boolean received) {
		this.received = received;
	}

	public boolean isReceived() {
		return received;
	}
}
