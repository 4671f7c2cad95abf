/*
 * Shows a banner ad inside a RelativeLayout that fetches ad data on a background thread and swaps
 * the old banner for the new one with a randomly chosen animation. Site ID, cid and the testing
 * flag come from constructor arguments or manifest metadata and live in static fields, so every
 * instance shares them. Construction runs setupAds and then init: startShowing is scheduled after
 * 9 s and starts a repeating Timer that calls showAd, while losing focus or detaching cancels that
 * Timer. showAd starts FetchAdThread, which calls AdRequest.requestAd, notifies the listener and
 * posts the banner swap to the Handler, and the swap clears adLoading. Static helpers also fetch
 * key/value "online params" over HTTP, through a carrier WAP proxy when one applies, and cache
 * them in PreferenceStore.
 */
package cn.evranex.adsdk;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

import cn.evranex.adsdk.common.LocationTracker;
import cn.evranex.adsdk.common.PreferenceStore;

public class CaseeAdView extends RelativeLayout {
	/**
	 * Created in setupAds on the constructing thread's looper. FetchAdThread posts banner creation
	 * and the swap through it, so views are never touched from the fetch thread.
	 */
	Handler handler;
	/**
	 * Seeded with the current time. It picks the swap animation family and the row of its matrix.
	 */
	private Random random = new Random(System.currentTimeMillis());
	/**
	 * adWidth and adHeight are set in onMeasure and become the layout size of every new banner.
	 * Both are 0 until the first measure pass.
	 */
	private int adWidth = 0;
	private int adHeight = 0;
	private Context context;
	/**
	 * Static, so each constructor overwrites it for all instances. getSiteId and the AdRefresher
	 * started in setupAds read it.
	 */
	private static String siteId;
	private static String cid;
	private static String DEFAULT_CID = "adspot";
	private Timer timer;
	private AdListener listener;
	private AdBannerLayout contentView;
	/**
	 * Tri-state flag. It is null before any fetch result, true after a success and false after a
	 * failure, and FetchAdThread uses it to choose which listener callback fires.
	 */
	private Boolean hasReceivedAd;
	public float getTextSize() {
		return textSize;
	}

	private static boolean testing;
	private int backgroundColor = 0xFF000000;
	private int textColor = 0xFFFFFFFF;
	private float textSize = 18;
	/**
	 * Milliseconds between timer-driven fetches. FetchAdThread may replace it with a
	 * server-supplied value.
	 */
	private int refreshInterval = 30000; // 30s 30000

	/**
	 * The interval chosen at construction. It is restored when the server sends -1.
	 */
	private int defaultInterval = 30000;
	private boolean vertical;
	AdData adData;
	/**
	 * Set in showAd before the fetch thread starts and cleared on fetch failure or by the swap
	 * path that runs. While it is true, showAd returns at once, so timer ticks during a fetch are
	 * skipped.
	 */
	private boolean adLoading;
	/**
	 * Set by startShowing and onShown and cleared by onUnshown. showAd and swapAd do nothing while
	 * it is false.
	 */
	private boolean shown;
	/**
	 * Read once when the view is created. onMeasure uses it to pick the banner thickness.
	 */
	private float density = getResources().getDisplayMetrics().density;

	/**
	 * Every callback is invoked from FetchAdThread, not the UI thread. The "Refresh" pair fires
	 * only after an earlier success.
	 */
	public interface AdListener {
		public abstract void onReceiveRefreshAd(CaseeAdView adView);

		public abstract void onFailedToReceiveRefreshAd(CaseeAdView adView);

		void onReceiveAd(CaseeAdView adView);

		void onFailedToReceiveAd(CaseeAdView adView);

	}

	public interface DownloadThreadListener {

	}

	/**
	 * Delegates with vertical set to false.
	 */
	public CaseeAdView(Context context, AttributeSet attrs, int defStyle,
			String siteId, boolean testing, int interval, int bgColor,
			int textColor) {
		this(context, attrs, defStyle, siteId, testing, interval, bgColor,
				textColor, false);
	}

	/**
	 * textSize is assigned after the delegated constructor has already run setupAds. onMeasure can
	 * still lower it to 13 for short banners.
	 */
	public CaseeAdView(Context context, AttributeSet attrs, int defStyle,
			String siteId, boolean testing, int interval, int bgColor,
			int textColor, float textSize, boolean vertical) {
		this(context, attrs, defStyle, siteId, testing, interval, bgColor,
				textColor, vertical);
		this.textSize = textSize;
	}

	public CaseeAdView(Context context, String siteId, boolean testing,
			int interval, int bgColor, int textColor, boolean vertical) {
		this(context, null, 0, siteId, testing, interval, bgColor, textColor,
				vertical);
	}

	/**
	 * Constructor for views created in code. It validates its arguments, reads cid from the
	 * manifest, stores the colors and orientation, and then starts the ad cycle.
	 */
	public CaseeAdView(Context context, AttributeSet attrs, int defStyle,
			String siteId, boolean testing, int interval, int bgColor,
			int textColor, boolean vertical) {

		super(context, attrs, defStyle);

		this.context = context;
		// The site ID must be exactly 32 characters. A null or any other length throws before
		// anything is stored.
		if (siteId == null || siteId.length() != 32) {
			throw new IllegalArgumentException(
					"Site ID must be a string which contains 32 chars.");
		}
		CaseeAdView.siteId = siteId;
		CaseeAdView.testing = testing;
		// The accepted range is 10000 to 900000 ms inclusive. When this check throws, the static
		// siteId and testing fields have already been overwritten.
		if (interval < 10 * 1000 || interval > 15 * 60 * 1000) {
			throw new IllegalArgumentException(
					"Fetch interval must be between 15 secs and 15 mins.");
		}

		// get cid.
		PackageManager pm = context.getPackageManager();
		ApplicationInfo ai;
		try {
			ai = pm.getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA);
			// If the manifest has no metadata bundle, cid keeps its previous static value. getCid
			// then returns DEFAULT_CID if cid was never set.
			if (ai != null && ai.metaData != null) {
				String str = ai.metaData.getString("cn.evranex.adsdk.cid");
				if (str != null && !str.trim().equals("")) {
					setCid(str);
				} else {
					setCid(DEFAULT_CID);
				}
			}
		} catch (NameNotFoundException e) {
		}

		this.refreshInterval = interval;
		// Keeping defaultInterval equal to the constructor value lets a server reply of -1 restore
		// it.
		this.defaultInterval = this.refreshInterval;

		this.backgroundColor = bgColor;
		this.textColor = textColor;
		this.vertical = vertical;

		// Runs last so that the interval, colors and orientation are in place before the first
		// fetch.
		setupAds(context);

	}

	public CaseeAdView(Context context) {
		this(context, null, 0);
	}

	public CaseeAdView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * Constructor used when inflating from XML. It reads site ID, cid and testing from manifest
	 * metadata, and interval, colors and orientation from layout attributes. Any exception, such
	 * as missing metadata, a bad site ID or an interval out of range, is logged and the view stays
	 * inert.
	 */
	public CaseeAdView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		try {
			PackageManager pm = context.getPackageManager();
			ApplicationInfo ai = pm.getApplicationInfo(context.getPackageName(),	PackageManager.GET_META_DATA);
			// The attribute namespace is built from the app's own package name, so the custom
			// attributes must be declared under that namespace in the layout.
			String schema = "http://schemas.android.com/apk/res/"+ context.getPackageName();
			//get sdkdata
			if (ai != null) {
				// A null metaData bundle throws NullPointerException here, which the catch below
				// logs.
				CaseeAdView.siteId = ai.metaData.getString("cn.evranex.adsdk.appid");
				String str = ai.metaData.getString("cn.evranex.adsdk.cid");
				if (str != null && !str.trim().equals("")) {
					setCid(str);
				} else {
					setCid(DEFAULT_CID);
				}

				CaseeAdView.testing = ai.metaData.getBoolean("cn.evranex.adsdk.istesting",false);
			}
			// check siteid
			if (siteId == null || siteId.length() != 32) {
				throw new IllegalArgumentException(
						"Site ID must be a string which contains 32 chars.");
			}
			if (attrs != null) {
				// When the attribute is absent, the field default of 30000 is kept. The same 10000
				// to 900000 ms range check then applies.
				this.refreshInterval = attrs.getAttributeIntValue(schema,"refreshInterval", this.refreshInterval);
				if (refreshInterval < 10 * 1000 || refreshInterval > 15 * 60 * 1000) {
					throw new IllegalArgumentException(
							"Fetch interval must be between 15 secs and 15 mins.");
				}
				this.defaultInterval = this.refreshInterval;
				// Read as unsigned so ARGB values with the high alpha bit set, such as 0xFF000000,
				// parse correctly.
				this.textColor = attrs.getAttributeUnsignedIntValue(schema,"textColor", this.textColor);
				this.backgroundColor = attrs.getAttributeUnsignedIntValue(schema,"backgroundColor", this.backgroundColor);
				this.vertical = attrs.getAttributeBooleanValue(schema,"vertical", this.vertical);
						
			}
		} catch (Exception e) {
			Log.e("ADSPOT-AD", e.getMessage(), e);
			// Returning here skips setupAds, so no timers start and no ad is ever fetched.
			return;
		}
		setupAds(context);
	}

	// 初始化
	private boolean showrich;

	/**
	 * Turns showrich on, schedules a one-shot call to startShowing after 9000 ms and calls showAd
	 * right away. That immediate showAd returns early unless shown was already set by onShown or a
	 * focus gain.
	 */
	private void init(Context ct) {
		this.setShowrich(true);
		final Timer startTimer = new Timer();
		startTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				startShowing();
				// Cancelling after the single run lets the Timer's background thread end.
				startTimer.cancel();
			}
		}, 9000);

		showAd();
	}

	public int getAdBackgroundColor() {
		return this.backgroundColor;
	}

	public void setListener(AdListener listener) {
		synchronized (this) {
			this.listener = listener;
		}
	}

	/**
	 * Synchronized with cancelTimer so creating and cancelling the timer cannot interleave. It
	 * returns if showrich is off, marks the view shown and creates the repeating timer only when
	 * none exists, so repeated focus gains do not stack timers. The first tick comes 1000 ms after
	 * the call.
	 */
	private synchronized void startShowing() {
		if(!this.isShowrich()){
			return ;
		}
		// Compares against the sample site ID and only logs a warning. Fetching still goes ahead.
		if (siteId != null
				&& "AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA".equalsIgnoreCase(siteId)) {
			Log.w("ADSPOT-AD",
					"You are using the sample site ID. Before release your application, please use a formal site id which you get from ADSPOT.");
		}
		shown = true;
		Log.i("ADSPOT-AD", "start to show ad: appid - " + CaseeAdView.siteId
				+ "; isTesting - " + testing + "; interval - "
				+ this.refreshInterval);
		// The tracker is static, so it is created and started once per process across all
		// instances.
		if (locationTracker == null) {
			locationTracker = LocationTracker.getInstance(getContext());
			locationTracker.start();
		}
		if (this.refreshInterval > 0 && this.timer == null) {
			this.timer = new Timer();
			// The delay is 1000 ms, after which the timer repeats every refreshInterval. Example:
			// with 30000, fetches run at 1 s, 31 s, 61 s and so on.
			this.timer.schedule(new TimerTask() {
				@Override
				public void run() {
					showAd();
				}
			}, 1000, this.refreshInterval);
		}
	}

	static String getSiteId() {
		return siteId;
	}

	static boolean isTesting() {
		return testing;
	}

	static String getOsVersion() {
		return android.os.Build.VERSION.RELEASE;
	}

	static String getDeviceModel() {
		return android.os.Build.MODEL;
	}

	static String getBuildId() {
		return android.os.Build.ID;
	}

	@Override
	public void setBackgroundColor(int color) {
		// Keeps the field in sync, because setVisibility and swapAd re-apply backgroundColor
		// later.
		backgroundColor = color;
		super.setBackgroundColor(color);
	}

	/**
	 * Set the color of the text of the ad.
	 * 
	 * @param color
	 *            The color of the text.
	 */
	public void setTextColor(int color) {
		textColor = color;
		if (contentView != null) {
			// Only the current banner is recolored here.
			contentView.setTitleColor(color);
		}
	}

	/**
	 * Get the color of the ads text.
	 * 
	 * @return The color of the ads text.
	 */
	public int getTextColor() {
		return textColor;
	}

	/**
	 * Re-enables fetching after onUnshown. It does not start the timer.
	 */
	public void onShown() {
		shown = true;
	}

	public void onUnshown() {
		shown = false;
	}

	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {

		// Gaining focus starts the cycle, which is safe to repeat. Losing focus only stops the
		// timer and leaves shown unchanged.
		if (hasWindowFocus) {
			Log.i("ADSPOT-AD", "Adview got focus, start ...");
			startShowing();
		} else {
			Log.i("ADSPOT-AD", "Adview lost focus, cancel timer.");
			cancelTimer();
		}
	}

	/**
	 * The field is cleared after cancel because a cancelled Timer cannot be rescheduled. The next
	 * startShowing then creates a new one.
	 */
	private synchronized void cancelTimer() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}

	@Override
	public void setVisibility(int visibility) {

		// An unchanged visibility returns early, so re-setting VISIBLE does not trigger extra
		// fetches.
		if (visibility == super.getVisibility()) {
			return;
		}
		// Uses a transparent background while the view is GONE or has no banner yet, so an empty
		// view shows no colored strip.
		if (visibility == View.GONE || this.contentView == null) {
			super.setBackgroundColor(0x00000000);
		} else {
			super.setBackgroundColor(this.backgroundColor);
		}
		if (this.contentView != null) {
			this.contentView.setVisibility(visibility);
		}
		super.setVisibility(visibility);
		// When the view becomes visible before any banner exists, a fetch starts immediately.
		if (visibility == View.VISIBLE && this.contentView == null) {
			showAd();
		}
	}

	@Override
	public void onDetachedFromWindow() {
		// Stops periodic fetching once the view leaves the window.
		cancelTimer();
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		// Thickness depends on density: below 1 gives 24 px, exactly 1 gives 48 px and above 1
		// gives 72 px. A vertical view uses it as the width and keeps the measured height. A
		// horizontal view keeps the measured width and uses it as the height.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int h = 48;
		if (density < 1.0f) {
			h = 24;
		} else if (density == 1.0f) {
			h = 48;
		} else {
			h = 72;
		}
		if (this.vertical) {
			this.adWidth = h;
			this.adHeight = getMeasuredHeight();
		} else {
			this.adWidth = getMeasuredWidth();
			this.adHeight = h;
			// WRAP_CONTENT and MATCH_PARENT are negative, so only an explicit pixel height caps
			// the banner. Example: density 2 gives 72, and a layout height of 40 gives adHeight
			// 40.
			int eh = getLayoutParams().height;
			if (eh > 0) {
				this.adHeight = Math.min(this.adHeight, eh);
			}
			// Heights from 2 to 47 px switch the text to 13. Nothing here raises it back later.
			if (adHeight < 48 && adHeight > 1) {
				this.textSize = 13;
			}
		}

		setMeasuredDimension(this.adWidth, this.adHeight);
	}

	// fetch ad.
	
	/** show ad interface.
	 * 
	 */
	private void showAd() {
		// Checks run in this order: showrich, adLoading, shown, then visibility. Each failed check
		// returns without starting a fetch.
		if(!this.isShowrich()){
			return ;
		}
		if (adLoading)
			return;
		Log.d("ADSPOT-AD", "==================showAd()================");
		if (handler == null)
			handler = new Handler();
		if (!shown) {
			Log.i("ADSPOT-AD", "View is not shown, skip show ad.");
			return;
		}
		if (getVisibility() != View.VISIBLE) {
			Log.i("ADSPOT-AD", "View is invisible, pass show ad.");
			return;
		}
		// Set before the thread starts so that a timer tick arriving during the request is
		// skipped.
		adLoading = true;
		new FetchAdThread().start();
	}

	/**
	 * Runs the ad request off the calling thread, notifies the listener, adjusts the refresh
	 * interval from the server's value and then posts the view swap to the Handler.
	 */
	class FetchAdThread extends Thread {
		public void run() {
			// Overwrites the shared adData that getAdData returns. It is null when the request
			// fails.
			adData = AdRequest.requestAd(getContext(), CaseeAdView.this);

			if (adData == null) {
				adLoading = false;
				if (listener != null) {
					// A failure with no earlier result calls onFailedToReceiveAd, and a failure
					// right after a success calls onFailedToReceiveRefreshAd. Further failures
					// after a failure fire nothing, so a run of failures is reported once.
					if (hasReceivedAd == null) {
						hasReceivedAd = new Boolean(false);
						listener.onFailedToReceiveAd(CaseeAdView.this);
					} else if (hasReceivedAd) {
						hasReceivedAd = new Boolean(false);
						listener.onFailedToReceiveRefreshAd(CaseeAdView.this);
					}
				}
				Log.i("ADSPOT-AD", "cannot fetch ad.");
				return;
			}
			if (listener != null) {
				// Null or false, meaning first ad or recovery after a failure, calls onReceiveAd.
				// True calls onReceiveRefreshAd.
				if (hasReceivedAd == null || !hasReceivedAd) { // 投放广告时接受广告到客户端
					hasReceivedAd = new Boolean(true);
					listener.onReceiveAd(CaseeAdView.this);
				} else {
					if (hasReceivedAd) {
						hasReceivedAd = new Boolean(true);
						listener.onReceiveRefreshAd(CaseeAdView.this);
					}
				}
			}
			Log.i("ADSPOT-AD", "fetch an ad successfully.");
			// A positive and different server interval is adopted and the timer restarted. A value
			// of -1 restores defaultInterval. Zero or an unchanged value leaves the timer alone.
			// Example: a default of 30000 and a server value of 60000 restart the timer at 60000,
			// and a later -1 returns it to 30000.
			if (adData.getRefreshInterval() > 0
					&& refreshInterval != adData.getRefreshInterval()) {
				refreshInterval = adData.getRefreshInterval();
				cancelTimer();
				startShowing();
			} else if (adData.getRefreshInterval() == -1
					&& refreshInterval != defaultInterval) {
				refreshInterval = defaultInterval;
				cancelTimer();
				startShowing();
			}
			// load the image.
			adData.getIcon();
			// update view.
			handler.post(new Runnable() {
				// contentView is switched to the new banner before the swap, so setTextColor and
				// setVisibility already target it while the old one animates out. The new banner
				// starts GONE until the chosen animation reveals it.
				public void run() {
					AdBannerLayout itemView = new AdBannerLayout(getContext(), adData,
							CaseeAdView.this);
					itemView.setVisibility(View.GONE);
					AdBannerLayout oldView = contentView;
					contentView = itemView;
					// Uses the last measured size. Before the first measure pass this is 0 by 0.
					android.widget.RelativeLayout.LayoutParams lp = new android.widget.RelativeLayout.LayoutParams(
							adWidth, adHeight);
					lp.setMargins(0, 0, 0, 0);
					addView(itemView, lp);
					swapAd(oldView, itemView);
				}
			});
		}
	}

	// animations.
	private void swapAd(final AdBannerLayout oldView, final AdBannerLayout newView) {

		if (!shown) {
			Log.i("ADSPOT-AD", "View is not shown, skip swap ad.");
			adLoading = false;
			return;
		}
		if (getVisibility() != View.VISIBLE) {
			Log.i("ADSPOT-AD", "View is invisible, pass swap ad.");
			adLoading = false;
			return;
		}

		super.setBackgroundColor(backgroundColor);
		// k is 0 to 99. Values 0 to 29 (30%) translate, 30 to 49 (20%) rotate, 50 to 80 (31%)
		// scale and 81 to 99 (19%) fade. Without an old banner, the in-only variants run, and
		// translateSwap handles a null old view itself.
		int k = random.nextInt(100);
		if (k < 30) {
			translateSwap(oldView, newView, random.nextInt(translateMatrix.length));
		} else if (k < 50) {
			if (oldView != null)
				rotateSwap(oldView, newView);
			else
				rotateIn(oldView, newView);
		} else if (k <= 80) {
			if (oldView != null)
				scaleSwap(oldView, newView,	random.nextInt(scaleInMatrix.length));
			else
				scaleIn(oldView, newView, random.nextInt(scaleInMatrix.length));
		} else {
			if (oldView != null)
				fadeSwap(oldView, newView);
			else
				fadeIn(oldView, newView);
		}
	}

	/********* FADE IN&OUT ***********/
	private void fadeSwap(final AdBannerLayout oldView, final AdBannerLayout newView) {

		newView.setVisibility(View.GONE);
		Animation animation = new AlphaAnimation(1.0f, 0.0f);
		animation.setDuration(800);
		animation.setFillAfter(true);
		animation.setInterpolator(new AccelerateInterpolator());
		animation.startNow();
		animation.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationEnd(Animation arg0) {
				oldView.setVisibility(View.GONE);
				removeView(oldView);
				newView.setVisibility(View.VISIBLE); 
				Animation animation = new AlphaAnimation(0.0f, 1.0f);
				animation.setDuration(300);
				animation.setFillAfter(true);
				animation.setInterpolator(new AccelerateInterpolator());
				animation.startNow();
				animation.setAnimationListener(new AnimationListener() {
					@Override
					public void onAnimationEnd(Animation a) {
					}

					@Override
					public void onAnimationRepeat(Animation a) {
					}

					@Override
					public void onAnimationStart(Animation a) {
					}
				});
				animation.startNow();
				startAnimation(animation);
				Log.i("ADSPOT-AD", "display the ad successfully.");
				adLoading = false;
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationStart(Animation animation) {
			}
		});
		startAnimation(animation);
	}

	/**
	 * The fade lasts 300 ms when there is no old banner and 600 ms otherwise. adLoading is cleared
	 * as soon as the animation starts.
	 */
	final void fadeIn(final AdBannerLayout oldView, final AdBannerLayout newView) {
		boolean firstLoad = false;
		if (oldView != null) {
			oldView.setVisibility(View.GONE);
			removeView(oldView);
		} else {
			firstLoad = true;
		}
		newView.setVisibility(View.VISIBLE); 
		Animation animation = new AlphaAnimation(0.0f, 1.0f);
		if (firstLoad)
			animation.setDuration(300);
		else
			animation.setDuration(600);
		animation.setFillAfter(true);
		animation.setInterpolator(new AccelerateInterpolator());
		animation.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationEnd(Animation a) {
			}

			@Override
			public void onAnimationRepeat(Animation a) {
			}

			@Override
			public void onAnimationStart(Animation a) {
			}
		});
		animation.startNow();
		startAnimation(animation);
		Log.i("ADSPOT-AD", "display the ad successfully.");
		adLoading = false;
	}

	/***************Translate**************************************/

	private void translateSwap(final AdBannerLayout oldView, final AdBannerLayout newView, final int k) {
		
		if (oldView != null) {
			oldView.setClickable(false);
			Animation animation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, translateMatrix[k][0],
					TranslateAnimation.RELATIVE_TO_SELF, translateMatrix[k][1],
					TranslateAnimation.RELATIVE_TO_SELF, translateMatrix[k][2],
					TranslateAnimation.RELATIVE_TO_SELF, translateMatrix[k][3]);
			animation.setDuration(800);
			animation.setAnimationListener(new AnimationListener() {

				@Override
				public void onAnimationEnd(Animation animation) {
					oldView.setVisibility(View.GONE);
					removeView(oldView);
					
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
					
				}

				@Override
				public void onAnimationStart(Animation animation) {
					
				}});
			
			oldView.startAnimation(animation);
		}
		
		newView.setClickable(false);
		newView.setVisibility(View.VISIBLE);
		Animation animation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, translateMatrix[k][4],
				TranslateAnimation.RELATIVE_TO_SELF, translateMatrix[k][5],
				TranslateAnimation.RELATIVE_TO_SELF, translateMatrix[k][6],
				TranslateAnimation.RELATIVE_TO_SELF, translateMatrix[k][7]);
		animation.setDuration(800);
		newView.startAnimation(animation);
		newView.setClickable(true);
		Log.i("ADSPOT-AD", "display the ad successfully.");
		adLoading = false;
	}

	// {fisrtStartX, firstendX, firstStartY, firstEndY, secondStartX, secondEndX,
	// secondStartY, secondEndY }
	private float[][] translateMatrix = {
			{ 0f, -1f, 0f, 0f, 1f, 0f, 0f, 0f },
			{ 0f, 1f, 0f, 0f, -1f, 0f, 0f, 0f },
			{ 0f, 0f, 0f, 1f, 0f, 0f, -1f, 0f },
			{ 0f, 0f, 0f, -1f, 0f, 0f, 1f, 0f },
	};

	/*********Rotate ****************************/
	private void rotateSwap(final AdBannerLayout oldView, final AdBannerLayout newView) {
		newView.setVisibility(View.GONE);
		Animation animation = new Rotate3dAnimation(0, 90, getWidth() / 2,
				getWidth() / 2);
		animation.setDuration(600);
		animation.setFillAfter(true);
		animation.setInterpolator(new AccelerateInterpolator());
		animation.startNow();
		animation.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationEnd(Animation a) {
				oldView.setVisibility(View.GONE);
				removeView(oldView);
				newView.setVisibility(View.VISIBLE); 
				Animation animation = new Rotate3dAnimation(-90, 0,	getWidth() / 2, getWidth() / 2);
				animation.setDuration(600);
				animation.setFillAfter(true);
				animation.setInterpolator(new AccelerateInterpolator());
				animation.setAnimationListener(new AnimationListener() {
					@Override
					public void onAnimationEnd(Animation a) {
					}

					@Override
					public void onAnimationRepeat(Animation a) {
					}

					@Override
					public void onAnimationStart(Animation a) {
					}
				});
				animation.startNow();
				newView.startAnimation(animation);
				Log.i("ADSPOT-AD", "display the ad successfully.");
				adLoading = false;
			}

			@Override
			public void onAnimationRepeat(Animation a) {
			}

			@Override
			public void onAnimationStart(Animation a) {
			}
		});
		oldView.startAnimation(animation);

	}

	/**
	 * Without an old banner, only the -90 to 0 turn of the new banner plays. adLoading is cleared
	 * immediately.
	 */
	final void rotateIn(final AdBannerLayout oldView, final AdBannerLayout newView) {
		if (oldView != null) {
			oldView.setVisibility(View.GONE);
			removeView(oldView);
		}
		newView.setVisibility(View.VISIBLE); 
		Animation animation = new Rotate3dAnimation(-90, 0,
				getWidth() / 2, getWidth() / 2);
		animation.setDuration(600);
		animation.setFillAfter(true);
		animation.setInterpolator(new AccelerateInterpolator());
		animation.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationEnd(Animation a) {
			}

			@Override
			public void onAnimationRepeat(Animation a) {
			}

			@Override
			public void onAnimationStart(Animation a) {
			}
		});
		animation.startNow();
		newView.startAnimation(animation);
		Log.i("ADSPOT-AD", "display the ad successfully.");
		adLoading = false;
	}

	/*********Scale ****************************/
	private void scaleSwap(final AdBannerLayout oldView, final AdBannerLayout newView, final int k) {
		newView.setVisibility(View.GONE);
		Animation animation = new ScaleAnimation(scaleInMatrix[k][0],
				scaleInMatrix[k][1], scaleInMatrix[k][2], scaleInMatrix[k][3],
				TranslateAnimation.RELATIVE_TO_SELF, scaleInMatrix[k][4],
				TranslateAnimation.RELATIVE_TO_SELF, scaleInMatrix[k][5]);
		animation.setDuration(600);
		animation.setFillAfter(true);
		animation.setInterpolator(new AccelerateInterpolator());
		animation.startNow();
		animation.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationEnd(Animation a) {
				oldView.setVisibility(View.GONE);
				removeView(oldView);
				newView.setVisibility(View.VISIBLE); 
				Animation animation = new ScaleAnimation(scaleOutMatrix[k][0],
						scaleOutMatrix[k][1], scaleOutMatrix[k][2],
						scaleOutMatrix[k][3],
						TranslateAnimation.RELATIVE_TO_SELF,
						scaleOutMatrix[k][4],
						TranslateAnimation.RELATIVE_TO_SELF,
						scaleOutMatrix[k][5]);
				animation.setDuration(600);
				animation.setFillAfter(true);
				animation.setInterpolator(new AccelerateInterpolator());
				animation.setAnimationListener(new AnimationListener() {
					@Override
					public void onAnimationEnd(Animation a) {
					}

					@Override
					public void onAnimationRepeat(Animation a) {
					}

					@Override
					public void onAnimationStart(Animation a) {
					}
				});
				animation.startNow();
				newView.startAnimation(animation);
				Log.i("ADSPOT-AD", "display the ad successfully.");
				adLoading = false;
			}

			@Override
			public void onAnimationRepeat(Animation a) {
			}

			@Override
			public void onAnimationStart(Animation a) {
			}
		});
		oldView.startAnimation(animation);

	}

	/**
	 * k also indexes scaleOutMatrix, so both matrices must keep the same number of rows.
	 */
	final void scaleIn(final AdBannerLayout oldView, final AdBannerLayout newView, final int k) {
		if (oldView != null) {
			oldView.setVisibility(View.GONE);
			removeView(oldView);
		}
		newView.setVisibility(View.VISIBLE); 

		Animation animation = new ScaleAnimation(scaleOutMatrix[k][0],
				scaleOutMatrix[k][1], scaleOutMatrix[k][2], scaleOutMatrix[k][3],
				TranslateAnimation.RELATIVE_TO_SELF, scaleOutMatrix[k][4],
				TranslateAnimation.RELATIVE_TO_SELF, scaleOutMatrix[k][5]);
		animation.setDuration(600);
		animation.setFillAfter(true);
		animation.setInterpolator(new AccelerateInterpolator());
		animation.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationEnd(Animation a) {
			}

			@Override
			public void onAnimationRepeat(Animation a) {
			}

			@Override
			public void onAnimationStart(Animation a) {
			}
		});
		animation.startNow();
		newView.startAnimation(animation);
		Log.i("ADSPOT-AD", "display the ad successfully.");
		adLoading = false;
	}

	// {fromX, toX, fromY, toY, pivotX, pivotY}
	private float[][] scaleInMatrix = { { 1f, 0f, 1f, 0f, 0f, 0f },
			{ 1f, 0f, 1f, 0f, 0f, 1f }, { 1f, 0f, 1f, 0f, 1f, 0f },
			{ 1f, 0f, 1f, 0f, 1f, 1f }, { 1f, 0f, 1f, 0f, 0.5f, 0.5f } };

	private float[][] scaleOutMatrix = { { 0f, 1f, 0f, 1f, 0f, 0f },
			{ 0f, 1f, 0f, 1f, 0f, 1f }, { 0f, 1f, 0f, 1f, 1f, 0f },
			{ 0f, 1f, 0f, 1f, 1f, 1f }, { 0f, 1f, 0f, 1f, 0.5f, 0.5f } };

	public AdData getAdData() {
		return adData;
	}

	/**
	 * mark this view is horizontal or vertical
	 * 
	 * @return
	 */
	public boolean isVertical() {
		return vertical;
	}


	public int getAdViewWidth() {
		return adWidth;
	}

	/**
	 * Any value set here is overwritten on the next onMeasure.
	 */
	public void setAdViewWidth(int adWidth) {
		this.adWidth = adWidth;
	}

	public int getAdViewHeight() {
		return adHeight;
	}

	public void setAdViewHeight(int adHeight) {
		this.adHeight = adHeight;
	}

	/**
	 * These statics are shared by every instance in the process.
	 */
	private static AdRefresher starter;
	static LocationTracker locationTracker;
	private static boolean first = false;
	private static volatile boolean hasRad = false;

	/**
	 * Runs init first. It then starts an AdRefresher at most once per process while testing is
	 * off, guarded by pushTimerStarted.
	 */
	private void setupAds(Context ct) {
		if (handler == null)
			handler = new Handler();
		init(ct);

		
		//start timer
		if (!testing && !isPushTimerStarted()) {
			// The flag is set before the refresher is created, so later instances skip this block.
			setPushTimerStart(true);
			starter = new AdRefresher();
			starter.init(ct, siteId);
		}

	}

	/****************************Util***********************/
	public static int getScreenHeight(Activity ct) {
		DisplayMetrics dm = new DisplayMetrics();
		ct.getWindowManager().getDefaultDisplay().getMetrics(dm);
		return dm.heightPixels;
	}

	public static int getScreenWidth(Activity ct) {
		DisplayMetrics dm = new DisplayMetrics();
		ct.getWindowManager().getDefaultDisplay().getMetrics(dm);
		return dm.widthPixels;
	}

	public void setFirst(boolean isFirst) {
		first = isFirst;
	}

	public boolean isFirst() {
		return first;
	}

	public void setShowrich(boolean showrich) {
		this.showrich = showrich;
	}

	public boolean isShowrich() {
		return showrich;
	}
	
	/**
	 * Returns 1 when the width is less than the height and 2 otherwise, squares included. The
	 * context passed at construction must be an Activity, or the casts throw ClassCastException.
	 */
	public int getOrientation(){
		if(getScreenWidth((Activity) context) < getScreenHeight((Activity) context))
			return 1; 
		else
			return 2;
	}

	public static synchronized void setHasRAD(boolean flag) {
		hasRad = flag;
	}

	/**
	 * get mobile params
	 * 
	 * @param context
	 * @param key
	 * @param siteId
	 * @return
	 */
	public static String getOnlineParams(Context context, String siteId, String key) {
		// Always sends DEFAULT_CID, not the cid currently set.
		return getOnlineParams(context, siteId, key, DEFAULT_CID, null);
	}

	/**
	 * get mobile params online
	 * 
	 * @param context
	 * @param key
	 * @return
	 */
	public static String getOnlineParams(Context context, String siteId, String key, 
			String cid, String mark) {
		// Does blocking network I/O on the calling thread. The request URL carries site ID, cid,
		// SDK version, package name and the app version name and code, plus the key unless mark is
		// "getall". It returns the whole body for "getall", otherwise the body's "app_value"
		// field. It throws IllegalArgumentException for a null context or a bad site ID, and
		// returns "" on a blank key, a non-200 reply or any exception.
		boolean isGetAll = false;
		if (mark != null && mark.equals("getall")) {
			isGetAll = true;
		}

		if (context == null) {
			throw new IllegalArgumentException("context == null");
		}

		if (siteId == null) {
			throw new IllegalArgumentException("set ID == null");
		}

		if (siteId.trim().equals("")) {
			throw new IllegalArgumentException("set ID is empty");
		}
		if (siteId.length() != 32) {
			throw new IllegalArgumentException(
					"the length of set ID must be 32");
		}

		String requestURL = "http://wap.adspot.example:88/sdkupdate/getv.php"+"?sid="+siteId+"&cid="+cid+"&sdkvs=3.0";
		
		String pacname = context.getPackageName();
		requestURL += "&pacname="+pacname;
		
		PackageManager pm = context.getPackageManager();
		try {
			PackageInfo pkgInfo = pm.getPackageInfo(context.getPackageName(), 0);
			// The version name is URL-encoded with the platform default charset. A missing package
			// omits both avn and avc.
			String versionNm = URLEncoder.encode(pkgInfo.versionName);
			int versionCd = pkgInfo.versionCode;
			
			requestURL += "&avn="+versionNm;
			requestURL += "&avc="+versionCd;
		} catch (NameNotFoundException e) {
		}
		


		if (!isGetAll) {
			// The blank-key check runs before any network access.
			if (key == null || key.trim().equals("")) {
				return "";
			}
			requestURL += "&key="+key;
		}

		HttpURLConnection conn = null;
		BufferedReader reader = null;
		String strResult = null;
		
		try {
			conn = openConnection(context,requestURL);
			if (conn != null) {
				reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
				StringBuilder sb = new StringBuilder();
				String str;
				while ((str = reader.readLine()) != null) {
					sb.append(str);
				}
				strResult = sb.toString();
				Log.i("result", "connect");
				if (isGetAll) {
					return strResult;
				}
				// Example: a body of {"app_value":"on"} gives "on", and a missing field gives "".
				return parseJsonField(strResult, "app_value");
			}
		} catch (Exception e) {
		} finally {
			// Disconnects and then closes the reader. Close errors are ignored.
			try {
				if (conn != null) conn.disconnect();
				if (reader != null) reader.close();
			} catch (IOException e) {
			}
		}
		return "";
	}

	/**
	 * get all mobile params and local storage. if failed return an empty string
	 * 
	 * @param context
	 * @param siteId
	 * @return
	 */
	private static String fetchRawParams(Context context, String siteId, String cid) {
		return getOnlineParams(context, siteId, null, cid, "getall");
	}

	/**
	 * update cache params
	 * 
	 * @param context
	 *            the {@link Context}
	 */
	public static void updateLocalParams(final Context context, final String siteId,final String cid) {
		// Fetches every param on a new thread, trims the body to its outermost braces, and stores
		// each app_key and app_value pair from the "list" array in PreferenceStore. Example:
		// {"list":[{"app_key":"a","app_value":"1"}]} stores a=1. Any failure is swallowed and
		// previously cached values stay.
		new Thread(new Runnable() {
					public void run() {
						try {
							
							String jsonStr = fetchRawParams(context, siteId, cid);
							// An empty result means the fetch failed, and a body with no brace
							// holds no JSON object, so both skip parsing.
							if (!jsonStr.equals("")&&jsonStr.indexOf("{") != -1) {
								jsonStr = jsonStr.substring(jsonStr.indexOf("{"),
										jsonStr.lastIndexOf("}") + 1);
								JSONArray list = null;
								JSONObject obj = new JSONObject(jsonStr);
								
								if (!obj.isNull("list")) {
									list = obj.getJSONArray("list");
									for (int i = 0; (list != null)&& (i < list.length()); i++) {
										JSONObject k = list.getJSONObject(i);
										String appkey = k.getString("app_key");
										String value = k.getString("app_value");
										PreferenceStore.getInstance(context).putString(appkey, value);
									}
								} 	
							}
						} catch (Exception e) {
						}
					}
				}).start();
	}

	public static void updateLocalParams(final Context context, final String siteId) {
		updateLocalParams(context, siteId,DEFAULT_CID);
	}

	/**
	 * get cache value from local storage.
	 * 
	 * @param context
	 *            the {@link Context}
	 * @param key
	 *            the key
	 * @param defaultValue
	 *            the default value
	 * @return a value
	 */
	public static String getLocalParams(Context context, String key, String defaultValue) {
		// Returns values cached by updateLocalParams, or defaultValue for a key never fetched.
		return PreferenceStore.getInstance(context).getString(key, defaultValue);
	}

	/**
	 * 解析约定格式der json 
     * 
	 * @param jsonString
	 * @param name
	 * @return
	 */
	private static String parseJsonField(String jsonString, String name) {
		try {
			if (jsonString == null || jsonString == "" || jsonString.trim() == "") {
				return "";
			}
			if (jsonString.indexOf("{") == -1 || jsonString.indexOf("}") == -1) {
				return "";
			}
			// Text around the outermost braces is ignored, so a wrapper such as
			// cb({"app_value":"x"}) still gives "x". A missing field throws inside getString and
			// yields "".
			jsonString = jsonString.substring(jsonString.indexOf("{"),
					jsonString.lastIndexOf("}") + 1);
			JSONObject obj = new JSONObject(jsonString);
			if (obj == null) {
				return "";
			}
			return obj.getString(name);
		} catch (Exception e) {
			return "";
		}
	}

	// the carrier WAP gateway on WAP connections, else null; only the SDK's connection uses it
	private static Proxy applyProxy(Context context) {
		// Returns null when there is no active network, on Wi-Fi or when the network has no extra
		// info. For cmwap, 3gwap and uniwap it returns an HTTP proxy on port 80 whose host comes
		// from the cn.evranex.gateway system property, with a built-in default.
		ConnectivityManager manager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = manager.getActiveNetworkInfo();
		if (networkInfo == null) {
			return null;
		}
		if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
			return null;
		}
		String netType = networkInfo.getExtraInfo();
		Log.i("TAG", "net type:" + netType);
		if (netType == null) {
			return null;
		}
		if (netType.equals("cmwap") || netType.equals("3gwap") || netType.equals("uniwap")) {
			return new Proxy(Proxy.Type.HTTP,
					new InetSocketAddress(System.getProperty("cn.evranex.gateway", "10.0.0.172"), 80));
		}
		return null;
	}
	/**
	 * Returns a connection only when the reply is 200. Any other status or an exception
	 * disconnects and returns null. Connect and read time out after 5000 ms each, and
	 * getResponseCode is what sends the request.
	 */
	private static HttpURLConnection openConnection(Context context,String strUrl) {

		if (strUrl == null) {
			return null;
		}
		HttpURLConnection conn = null;
		try {
			Proxy proxy = applyProxy(context);
			URL url = new URL(strUrl);
			conn = (HttpURLConnection) (proxy == null ? url.openConnection() : url.openConnection(proxy));
			conn.setRequestMethod("GET");
			conn.setDoOutput(false);
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(5000);
			if (conn != null) {
				if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
					return conn;
				}
			}
		} catch (Exception e) {
			Log.i("result", "e--" + e.toString());
		}
		if (conn != null) {
			conn.disconnect();
		}
		return null;
	}

	/**
	 * Rejects a null or blank cid. Because the field is static, the change applies to every
	 * instance.
	 */
	public static void setCid(String cid) {
		if (cid == null || cid.trim().equals("")) {
			throw new IllegalArgumentException("cid must be a string which contains "+" chars.");
		}
		CaseeAdView.cid = cid;
	}
	
	public static String getCid() {
		if(cid == null || cid.trim().equals("")){
			return DEFAULT_CID;
		}else{
			return cid;
		}
	}

	/**
	 * Process-wide guard so that setupAds starts only one AdRefresher.
	 */
	private static volatile boolean pushTimerStarted = false;
	public static synchronized void setPushTimerStart(boolean flag) {
		pushTimerStarted = flag;
	}
	public static synchronized boolean isPushTimerStarted() {
		return pushTimerStarted;
	}
}
