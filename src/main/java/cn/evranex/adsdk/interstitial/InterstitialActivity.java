/*
 * Shows a loaded HTML5 interstitial ad in a `WebView` inside a `RelativeLayout`. The layout also
 * holds a hidden close image at the top right and, in testing mode, a label button. `start` stores
 * the ad, the listener and the caller's window state in static fields that `onCreate` reads, so
 * `start` is the only entry point. The ad URL loads after 100 ms, and the close image appears once
 * the ad's time has passed. The back key is swallowed until the same time has passed since the URL
 * load. Stopping the activity reports a dismissal and finishes it, so the ad cannot be resumed.
 */
package cn.evranex.adsdk.interstitial;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.DownloadListener;
import android.webkit.WebIconDatabase;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import cn.evranex.adsdk.common.DeviceInfo;
import cn.evranex.update.ApkDownloader;

public final class InterstitialActivity extends Activity {

	private RelativeLayout rootLayout;
	protected long startTime;// 开始加载页面的时间
	private ImageView closeButton;
	/**
	 * Tap area in screen-width coordinates: the close bitmap plus 20 px of padding at the top
	 * right, checked from the WebView's touch listener.
	 */
	private RectF closeRect;// 关闭按钮
	private Button testButton;// 测试模式标示
	private Context context;
	private Activity hostActivity;
	private WebView webView;
	/**
	 * These static fields carry data from `start` to `onCreate`; a later `start` overwrites them
	 * for any instance still open.
	 */
	private static InterstitialAdInfo adData;
	private static InterstitialAdListener adListener;
	private static ActivityState windowConfig;
	public static void start(Activity activity,InterstitialAdInfo adData,InterstitialAdListener adListener) {
		windowConfig = new ActivityState(activity);
		Intent intent = new Intent(activity, InterstitialActivity.class);
		activity.startActivity(intent);
		// Set after `startActivity`, which only queues the launch; when `start` is called on the
		// main thread, `onCreate` runs in a later message and sees these values.
		InterstitialActivity.adData = adData;
		InterstitialActivity.adListener = adListener;
	}
	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		// Clears the received flag so `CaseeInterstitialAd.isReady` turns false once the ad is
		// shown, and a new load is needed.
		adListener.setReceived(false);

		if (windowConfig.isPortrait()) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		if (windowConfig.isFullScreen()) {
			getWindow().setFlags(
					WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		String title = windowConfig.getTitle();
		// `requestWindowFeature` must run before `setContentView`, which happens in `setupWebView`
		// below, so this block has to stay first.
		if (title == null || "".equals(title)) {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		} else {
			setTitle(title);
		}

		hostActivity = this;
		context = hostActivity.getApplicationContext();
		setupWebView();
		addCloseButton();
		adListener.onPresentScreen();

		Handler handler = new Handler();
		// `startTime` stays 0 until this runs, so in the first 100 ms the elapsed time looks huge
		// and the back-key guards do not block.
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {

				try {
					webView.loadUrl(adData
							.getH5Url());
				} catch (Exception e) {
					finish();
				}
				startTime = System.currentTimeMillis();

			}
		}, 100);

		// For example, an ad time of 5000 ms shows the close image 5 s after `onCreate`, while the
		// back guard counts from the URL load about 100 ms later.
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				closeButton.setVisibility(View.VISIBLE);
			}
		}, adData.getAdTimeMillis());

		if (CaseeInterstitialAd.isTesting()) {
			addTestButton();
		}
	}

	private void addCloseButton() {
		closeButton = new ImageView(hostActivity);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		Bitmap bitmap = BitmapFactory
				.decodeStream(InterstitialActivity.class
						.getResourceAsStream("close_interstitial.png"));
		closeButton.setImageBitmap(bitmap);
		lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		closeButton.setVisibility(View.GONE);
		rootLayout.addView(closeButton, lp);

		int w = DeviceInfo.getScreenWidth(hostActivity);

		// For example, a screen width of 720 and a 40x40 bitmap give a rect from (660,0) to
		// (720,60).
		closeRect = new RectF(w - (bitmap.getWidth() + 20), 0, w,
				bitmap.getHeight() + 20);
	}

	private void addTestButton() {
		testButton = new Button(hostActivity);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
		testButton.setText("测试模式");
		rootLayout.addView(testButton, lp);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	static void clearWebCache(WebView webView) {
		WebIconDatabase.getInstance().removeAllIcons();
		if (webView != null) {
			webView.clearCache(true);
		}

	}

	final RelativeLayout setupWebView() {
		rootLayout = new RelativeLayout(hostActivity);
		webView = new WebView(hostActivity);
		WebSettings webViewSettings = webView.getSettings();
		webViewSettings.setJavaScriptEnabled(true);
		webViewSettings.setBuiltInZoomControls(false);
		webViewSettings.setUseWideViewPort(false);
		webView.setBackgroundColor(0x333333);
		clearWebCache(webView);
		webView.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Back first walks the WebView history; with no history it is swallowed until the
				// ad time has elapsed since the URL load. Returning false passes the key on to
				// `onKeyDown`.
				if (event.getAction() == KeyEvent.ACTION_DOWN
						&& keyCode == KeyEvent.KEYCODE_BACK) {
					if (webView.canGoBack()) {
						webView.goBack();
						return true;
					} else if (System.currentTimeMillis() - startTime < adData
							.getAdTimeMillis()) {
						return true;
					}

				}
				return false;
			}

		});

		webView.setWebViewClient(new WebViewClient() {

			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Links with this prefix become a dial intent for the number that follows the
				// prefix.
				String prefix = "wtai://wp/mc;";
				if (url.startsWith(prefix)) {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri
							.parse("tel:" + url.substring(prefix.length())));
					startActivity(intent);
					return true;
				}
				// Other links load in the same WebView, and the root turns white once the user
				// navigates from the ad page.
				view.loadUrl(url);

				rootLayout.setBackgroundColor(Color.WHITE);

				return true;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
			}

			@Override
			public void onReceivedError(WebView arg0, int errorCode,
					String arg2, String arg3) {
			}
		});

		webView.setDownloadListener(new DownloadListener() {
			public void onDownloadStart(String url, String userAgent,
					String contentDisposition, String mimetype,
					long contentLength) {
				try {
					// Errors from name extraction or starting the download are swallowed.
					downloadFile(url, getFileName(url));
				} catch (Exception e) {

				}
			}
		});

		ViewGroup.LayoutParams webViewLayoutParams = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT);
		rootLayout.addView(webView, webViewLayoutParams);

		ViewGroup.LayoutParams contentViewLayoutParams = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		setContentView(rootLayout, contentViewLayoutParams);

		// Returns true only for a tap released inside `closeRect` while the close image is
		// visible; every other touch still reaches the WebView.
		webView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int x = (int) event.getX();
				int y = (int) event.getY();
				switch (event.getAction()) {
				case MotionEvent.ACTION_UP:
					if (closeRect.contains(x, y)
							&& closeButton.getVisibility() == View.VISIBLE) {
						finish();
						return true;
					}
					break;
				default:
					break;
				}
				return false;
			}
		});

		return rootLayout;
	}

	public String getStorageDir() {
		String dir = null;
		// Returns null unless external storage is mounted.
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state))
			dir = Environment.getExternalStorageDirectory().toString();
		return dir;
	}

	/**
	 * 在后台线程中下载文件
	 */
	protected void downloadFile(final String url, final String fileName) {
		if (url == null || url.trim().equals(""))
			return;
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					// Without mounted external storage, the download is skipped silently.
					if (getStorageDir() == null)
						return;

					ApkDownloader downloader = new ApkDownloader(context,
							fileName + "\t开始下载", fileName + "\t正在下载", "已经下载了\t");
					downloader.setApkName(fileName);
					downloader.downloadFile(url);
					Thread.sleep(200);
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		}).start();
	}

	private String getFileName(String url) {
		String name = url;
		try {
			if (url.indexOf("?") != -1)
				name = url.substring(url.lastIndexOf("/") + 1,
						url.lastIndexOf("?"));
			else
				name = url.substring(url.lastIndexOf("/") + 1);
		} catch (Exception e) {
		}
		return name;
	}

	@Override
	protected void onStart() {
		super.onStart();
		WebView.enablePlatformNotifications();
	}

	@Override
	protected void onStop() {
		super.onStop();
		WebView.disablePlatformNotifications();

		// Leaving the screen in any way counts as a dismissal: the listener is told, the close
		// image is swapped, and the activity finishes.
		adListener.onDismissScreen();
		Bitmap bitmap = BitmapFactory
				.decodeStream(InterstitialActivity.class
						.getResourceAsStream("bg_translucent.png"));
		closeButton.setImageBitmap(bitmap);
		this.finish();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The WebView is detached from the layout before it is destroyed.
		rootLayout.removeView(webView);
		webView.destroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			long time = System.currentTimeMillis();
			// Activity-level copy of the WebView's back guard, covering back presses the WebView
			// listener did not consume.
			if (time - startTime < adData.getAdTimeMillis()) {
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

}
