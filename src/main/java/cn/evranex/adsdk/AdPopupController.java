/*
 * Handles a click on an ad banner by the ad's type: it can open the phone, SMS, mail or map intent
 * named by the URL, start an APK download, hand the URL to a search or browser app, or show a
 * full-screen dialog with an embedded WebView and a six-slot bottom bar. A click goes through
 * openAdUrl, sometimes through a confirm overlay first, then through dispatchAdAction, and a
 * handled action starts a PostRequestThread that reports the click. After the first page of the
 * dialog loads, a worker thread fetches five more ads, which become a swipeable strip of five
 * pages over the page. Worker threads reach the UI through the handler's messages, and the static
 * AdBannerLayout flags popupOpening and popupShown block re-entry and discard late list results.
 * The constructor must run initLayoutMetrics before any touch, since touches are matched against
 * the HitArea rectangles it computes.
 */
package cn.evranex.adsdk;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.webkit.DownloadListener;
import android.webkit.WebIconDatabase;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import cn.evranex.adsdk.common.CodecUtils;
import cn.evranex.adsdk.common.Debug;
import cn.evranex.adsdk.common.FileOpener;
import cn.evranex.update.ApkDownloader;
import cn.evranex.update.UpdateUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements View.OnClickListener so the object can be set directly as a banner's click listener.
 * Nearly all state is per instance; only downloadedUrls is shared across instances.
 */
class AdPopupController implements View.OnClickListener {
  private Context context;
  private CaseeAdView adView;
  /**
   * SharedPreferences file whose only key here is lastcleartime, read and written by
   * clearCacheIfStale.
   */
  private final String PREFS_NAME = "AdClickListenerShaPreF";
  private SharedPreferences prefs;
  /**
   * Message codes handled by the handler; worker threads and delayed actions send them to run work
   * on the handler's thread.
   */
  private final int MSG_DISMISS_DIALOG = 1;
  private final int MSG_SHOW_LIST = 2;
  private final int MSG_TOAST= 3;
  private final int MSG_UNREGISTER_RECEIVER= 4;
  private final int MSG_HIDE_BUTTONS=5;
  /**
   * Milliseconds between tapping the close area and the dismiss message; the slide-out animation
   * it follows lasts 500 ms.
   */
  private int dismissDelay= 700;
  private WebView webView= null;
  private RelativeLayout rootLayout= null;
  private ImageView loadingIcon,backButton, forwardButton, refreshButton, openWebButton,
      exitButton, introLogo, bottomBarBackground;
  private RelativeLayout prevArrow, nextArrow, handHint;
  private HitArea backArea, forwardArea, reloadArea, searchArea,closeArea,listButtonArea;
  private HitArea listArea,listDismissArea;
  /**
   * Base size unit of 30 dp in pixels. The bottom bar is dpUnit*6/4 tall, so at density 1.5 dpUnit
   * is 45 and the bar is 67 pixels.
   */
  private int dpUnit;
  /**
   * True until the first page of a new popup finishes loading. onPageFinished then starts the ad
   * list load, and the download listener uses the flag to tell the ad's own URL from a link
   * followed inside the page.
   */
  private boolean firstLoad= true;
  private AdData adData;
  private WebDialog popupDialog;
  /**
   * URL the popup is on. The search area hands it to an outside app, and onPageStarted skips .apk
   * links when updating it.
   */
  private String currentUrl;
  /**
   * Raw list of HashMaps, one per extra ad, with keys such as title, size, author, fee_type,
   * content, url and bitmap. loadAdList sets it only when exactly five items arrive, one per strip
   * page.
   */
  private ArrayList adList;
  /**
   * Static and synchronized because download threads remove entries while the UI thread adds them.
   * It stops the same URL from being downloaded twice in one process.
   */
  private static List downloadedUrls= Collections.synchronizedList(new ArrayList());
  private RelativeLayout adListLayout;
  /**
   * Download button of page 0, which showAdList bounces as a hint.
   */
  private ImageButton firstDownloadButton;
  /**
   * True while slideOutWebView runs, so the back key doesn't start a second close.
   */
  private boolean animatingClose= false;
  /**
   * wtai links of the mc; form carry a phone number after the prefix and are turned into tel:
   * intents.
   */
  private final String WTAI_PREFIX = "wtai://wp/";
  private final String WTAI_MC_PREFIX = "wtai://wp/mc;";
  /**
   * Set by registerInstallReceiver after an install prompt and unregistered by
   * MSG_UNREGISTER_RECEIVER ten minutes later.
   */
  protected PackageInstallReceiver packageReceiver= null;
  private boolean receiverRegistered= false;
  /**
   * Overlays supplied through the setters at the end of the class and used only by the two-step
   * click in showActionButtons.
   */
  private RelativeLayout dismissLayout,actionLayout;

  /**
   * The context must be an Activity, because the metric code and the dialog cast it.
   */
  AdPopupController(Context context, AdData adData, CaseeAdView view) {
    this.context = context;
    this.adData = adData;
    adView=view;
    initLayoutMetrics(context, view);
  
  }

  /**
   * Splits the bottom strip into six slots, each scrWid/6 wide and dpUnit*6/4 tall, ordered left
   * to right: list, back, forward, reload, search, close. On a 480x800 screen at density 1.5,
   * dpUnit is 45, slots are 80 wide, their top is 800-67=733, and closeArea spans x 400 to 480.
   * The areas are computed once here and are not recomputed afterwards.
   */
  private void initLayoutMetrics(Context context, CaseeAdView view) {
    dpUnit = (int) (30 * view.getResources().getDisplayMetrics().density);
    int scrHt = getScreenHeight((Activity) context);
    int scrWid = getScreenWidth((Activity) context);

    listButtonArea = new HitArea(0, scrHt - dpUnit * 6 / 4, scrWid / 6,
        dpUnit * 6 / 4);
    backArea = new HitArea(scrWid / 6, scrHt - dpUnit * 6 / 4, scrWid / 6,
        dpUnit * 6 / 4);
    forwardArea = new HitArea(scrWid * 2 / 6, scrHt - dpUnit * 6 / 4,
        scrWid / 6, dpUnit * 6 / 4);
    reloadArea = new HitArea(scrWid * 3 / 6, scrHt - dpUnit * 6 / 4,
        scrWid / 6, dpUnit * 6 / 4);
    searchArea = new HitArea(scrWid * 4 / 6, scrHt - dpUnit * 6 / 4,
        scrWid / 6, dpUnit * 6 / 4);
    closeArea = new HitArea(scrWid * 5 / 6, scrHt - dpUnit * 6 / 4, scrWid
        / 6, dpUnit * 6 / 4);
    // The top of the visible display frame is the status bar height; the list areas are shifted by
    // it.
    Rect outRect  = new Rect();
    ((Activity)context).getWindow().getDecorView().getWindowVisibleDisplayFrame(outRect);
    int statusBarHeight=outRect.top;
  
    // listArea is the band the ad strip covers, dpUnit*4.8 tall. listDismissArea is the part of
    // the screen above the strip, where a tap hides the visible list.
    listArea = new HitArea(0,scrHt-dpUnit*625/100-statusBarHeight,scrWid,dpUnit*480/100);
    listDismissArea = new HitArea(0,statusBarHeight,scrWid,scrHt-dpUnit*625/100);
  
  }

  /**
   * The banner's click callback simply runs the ad's click flow.
   */
  public void onClick(View v) {
      handleClick();
  }

  void handleClick() {
      openAdUrl(adData.getAdUrl());
}

/**
 * When click_twice is "1", the first click only shows the confirm overlay. Otherwise the action
 * runs at once, and the click is reported only if dispatchAdAction reports it handled.
 * getClickTwice must not return null, since equals is called on it.
 */
void openAdUrl(String url) {
  String clickTwice= adData.getClickTwice();
  if (clickTwice.equals("1")) {
      showActionButtons(url);
  }
  else{
    if( dispatchAdAction(url)) {
      new PostRequestThread(adData).start();
    }
  }
}

  /**
   * 对特定的url做处理.
   * @param url
   * @return 是否对该url做了处理
   */
  private boolean handleSpecialUrl(String url) {
    // Any exception, including startActivity finding no activity for the intent, returns false, so
    // no click is reported.
    try {
      if (url == null || "".equals(url)) {
        return false;
      }
      Intent intent = null;
      // Schemes are matched by prefix in the order tel, smsto, mailto, geo; every other URL goes
      // to the embedded browser.
      if(url.startsWith("tel")){
        final Uri uri = Uri.parse(url);
        // Places the call directly only when the host app holds CALL_PHONE; otherwise the dialer
        // opens with the number filled in for the user to confirm.
        int permitCall = context.getPackageManager().checkPermission("android.permission.CALL_PHONE", context.getPackageName());
        if(permitCall == PackageManager.PERMISSION_GRANTED) {
          intent = new Intent(Intent.ACTION_CALL,uri);
        } else {
          intent = new Intent(Intent.ACTION_DIAL,uri);
        }       
      } else if(url.startsWith("smsto")) {
        final Uri uri = Uri.parse(url);
        intent = new Intent(Intent.ACTION_SENDTO,uri);
        // The message text comes from the ad's pending field.
        intent.putExtra("sms_body", adData.getPending());
      } else if(url.startsWith("mailto")) {
        final Uri uri = Uri.parse(url);
        intent = new Intent(Intent.ACTION_SENDTO,uri);
      } else if(url.startsWith("geo")) {
        final Uri uri = Uri.parse(url);
        intent = new Intent(Intent.ACTION_VIEW,uri);
      } else {
        // isPackageInstalled treats an empty package name as installed, so secondUrl replaces the
        // URL only when a named package is missing.
        if (!this.isPackageInstalled(context, adData.getPName())) {
          // 应用没有安装, 改用secondUrl
          url = adData.getSecondUrl();
        }
        // Fills in the four placeholders with ad and source identifiers. A null getter value makes
        // replace throw, and the catch then returns false.
        if(url != null && !"".equals(url)){
          url = url.replace("$(ssq)", adData.getSsq()).replace("$(sid)", adData.getSourceId()).replace("$(asq)", adData.getAsq()).replace("$(aid)", adData.getAdId());
        }
        // 若是已经弹出了webView，则不处理
        if(AdBannerLayout.popupOpening) {
          return false;
        }else{
          AdBannerLayout.popupOpening = true;
          Timer timer = new Timer();
          timer.schedule(new TimerTask() {
            @Override
            public void run() {
              AdBannerLayout.popupOpening = false;
            }
          }, 3000);
        }
        // A non-null layout means a popup or a wtai call was started. On null, intent is still
        // null here, so the method returns false below.
        final RelativeLayout v = showAdWebView(context, url);
        if (v != null) {        
          return true;
        }              
      }
      if(intent == null) {
        return false;
      }
      // NEW_TASK allows the start from a context that isn't an Activity.
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      context.startActivity(intent);
    } catch (Exception e) {
      return false;
    }  
    return true;
  }
  

  /**
   * Scans all installed applications for an exact package name match. Null or empty names count as
   * installed, so the caller keeps its primary URL.
   */
  private boolean isPackageInstalled(Context context, String packageName) {
    if(packageName == null || "".equals(packageName) ) return true;
    final PackageManager packageManager = context.getPackageManager();// 获取packagemanager
    final List<ApplicationInfo> apps = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);// 获取所有已安装程序的信息
    for (int i = 0; i < apps.size(); i++) {
        ApplicationInfo info = apps.get(i);
        if(info != null && info.packageName.equals(packageName)) {
          return true;
        }
    }
    return false;
  }

  /**
   * 弹出内嵌浏览器.
   * @param context
   * @return 弹出窗体的内嵌浏览图
   */
  RelativeLayout showAdWebView(Context context, String url) {
    // Returns the dialog's root layout on success, a throwaway RelativeLayout for a wtai call
    // link, or null when the URL is blank, a permission is missing, the dialog has no window, or
    // anything throws.
    try {     
      if (url == null || url.trim().equals("")) { return null; }
      final int networkStatePermission  = this.context.getPackageManager().checkPermission("android.permission.ACCESS_NETWORK_STATE",
          this.context.getPackageName());
      final int storagePermission = this.context.getPackageManager().checkPermission("android.permission.WRITE_EXTERNAL_STORAGE",
          this.context.getPackageName());  
      // Both the network-state and external-storage permissions must be granted; without either
      // the user gets a toast and no popup opens.
      if (networkStatePermission != PackageManager.PERMISSION_GRANTED || storagePermission != PackageManager.PERMISSION_GRANTED) {
        showToast("casee sdk 提醒您：请您查看最新的文档添加完整的权限!");
        return null;
      }
      currentUrl= url;
           
      if( (this.adData.getAdType().equals("tel") || url.startsWith(this.WTAI_PREFIX) ) && url.startsWith(this.WTAI_MC_PREFIX) ) {
        String phoneNumber = url.substring(this.WTAI_MC_PREFIX.length());
        String action = "tel:"+phoneNumber;
        Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(action));
        this.context.startActivity(intent);
        this.handler.sendEmptyMessageDelayed(this.MSG_DISMISS_DIALOG, 0);
        return new RelativeLayout(context);
      }
     
      // 如果弹窗已出现,则先消除
      if (popupDialog != null) {
        popupDialog.dismiss();
        if (popupDialog != null) {
          popupDialog.cancel();
        }
        popupDialog = null;
      }
      // 创建弹窗实例
      popupDialog = new WebDialog(context);
      popupDialog.setOwnerActivity((Activity) context);
      final Activity activity = (Activity) context;
      rootLayout = new RelativeLayout(activity);
      rootLayout.setVisibility(RelativeLayout.VISIBLE);
      popupDialog.addContentView(rootLayout, new LayoutParams(LayoutParams.FILL_PARENT,  LayoutParams.FILL_PARENT));     
      initWebView(context);     
      bottomBarBackground = new ImageView(activity);
      // The bar background is read as a classpath resource next to AdBannerLayout rather than from
      // Android resources.
      InputStream in = AdBannerLayout.class.getResourceAsStream("webview_background.png");
      Bitmap bm= BitmapFactory.decodeStream(in);
      bottomBarBackground.setBackgroundDrawable(new BitmapDrawable(bm));     
      Rect outRect  = new Rect();
      activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(outRect);
      int statusBarHeight=outRect.top;
      // WebView height is the screen height plus the status bar minus the bottom bar. With an
      // 800-pixel screen, no status bar and dpUnit 45, that is 800+0-67=733 pixels.
      RelativeLayout.LayoutParams webviewP = new RelativeLayout.LayoutParams( LayoutParams.FILL_PARENT,
              getScreenHeight(activity)+statusBarHeight - dpUnit * 6 / 4);
      webviewP.setMargins(0, 0, 0,0);
      rootLayout.addView(webView, webviewP);
      initControls(activity);   
      // show runs only when the dialog has a window; otherwise the state is reset as on close and
      // null is returned.
      if(popupDialog.getWindow() != null) {
        popupDialog.show();  
      } else {
        if (popupDialog != null) {
          popupDialog.dismiss();
          if (popupDialog != null) {
            popupDialog.cancel();
          }
          popupDialog = null;
        }
        adListLayout= null;
        AdBannerLayout.popupShown = false;
        return null;
      }
      // slideInWebView resets adList and the flags for the new popup; firstLoad is set again here.
      slideInWebView(activity);
      firstLoad= true;    
      // The load is posted, so it starts after the current UI work, once the dialog is showing.
      handler.post(new Runnable() {
      public void run() {
          webView.loadUrl(url);
      }
    });     
    } catch (Exception e) {
      return null;
    }
    return rootLayout;
  }

  /**
   * Two-step click: hides the banner's rich content and shows a confirm layout and a dismiss
   * layout. The ad action runs only when the confirm layout is tapped, and MSG_HIDE_BUTTONS hides
   * both after 10 seconds. Both layouts must be set through the setters before this runs.
   */
  void showActionButtons(final String url) {
      adView.setShowrich(false);
      getDismissLayout().setVisibility(View.VISIBLE);
      getActionLayout().setVisibility(View.VISIBLE);
      getActionLayout().setOnClickListener(new View.OnClickListener() {
          public void onClick(View v) {
              hideActionButtons();
              if(dispatchAdAction(url)){
                new PostRequestThread(adData).start();
              }
          }
      });
      getDismissLayout().setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
              hideActionButtons();
            }
          });
      handler.sendEmptyMessageDelayed(MSG_HIDE_BUTTONS, 10000);
  }

  /**
   * pageurl, tel and market all go to handleSpecialUrl, which chooses the behaviour from the URL
   * itself. download starts an APK fetch and always counts as handled, and brs goes to
   * openSearchUrl. Unknown types return false, so no click is reported. Adding "" turns a null ad
   * name into the text "null", which downloadApk clears.
   */
  private boolean dispatchAdAction(String url) {
      if( adData.getAdType().equals("pageurl")){    
          return handleSpecialUrl(url);
      }
      else if( adData.getAdType().equals("tel")){    
          return  handleSpecialUrl(url);
      }
      else if( adData.getAdType().equals("market")){    
          return handleSpecialUrl(url);
      }
      else if( adData.getAdType().equals("download")){    
          downloadApk(url,adData.getAdName()+"");
          return  true;
      }
      else if( adData.getAdType().equals("brs")){    
          return openSearchUrl(url);
      }
      return false;
  }

  /**
   * Reverses showActionButtons and gives the banner back its rich content.
   */
  private void hideActionButtons() {
      getDismissLayout().setVisibility(View.INVISIBLE);
      getActionLayout().setVisibility(View.INVISIBLE);
      adView.setShowrich(true);
  }

  /**
   * 使用调用者传入的URI创建search意图,来打开内建或第三方浏览器
   * 
   * @param url
   *            需要打开的包含http头的URL字符串,如:"http://www.baidu.com"
   */
  private boolean openSearchUrl(String url) {
    // Tries ACTION_SEARCH with the URL also given as the query, then ACTION_VIEW. It returns false
    // only when neither finds an activity.
    Debug.trace();
    try {
      Intent intent = new Intent(Intent.ACTION_SEARCH, Uri.parse(url));
      intent.putExtra(SearchManager.QUERY, url);
      context.startActivity(intent);
    } catch (ActivityNotFoundException e) {
      try {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        context.startActivity(intent);
      } catch (ActivityNotFoundException e1) {
        return false;
      }
    }
    return true;
  }

  /**
   * Builds a new WebView for each popup and attaches its client and download listener. These
   * callbacks share firstLoad, currentUrl and the loading icon with the rest of the class.
   */
  private void initWebView(Context context) {
    webView = new WebView(context);
    // 清理WebCache
    clearCacheIfStale();
    WebView.enablePlatformNotifications();
    WebSettings settings = webView.getSettings();
    settings.setJavaScriptEnabled(true);
    settings.setBuiltInZoomControls(true);
    settings.setAllowFileAccess(true);
    webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
    webView.setWebViewClient(new WebViewClient() {
      // wtai call links become tel intents and close the popup. Any other scheme not starting with
      // http goes to openSearchUrl so the system resolves it. http and https links keep loading in
      // this WebView.
      public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Debug.logDebug(url);
        if( url.startsWith(AdPopupController.this.WTAI_PREFIX) && url.startsWith(AdPopupController.this.WTAI_MC_PREFIX) ) {
          String phoneNumber = url.substring(AdPopupController.this.WTAI_MC_PREFIX.length());
          String action = "tel:"+phoneNumber;
          Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(action));
          AdPopupController.this.context.startActivity(intent);
          handler.sendEmptyMessageDelayed(MSG_DISMISS_DIALOG, 0);
          return true;
        }
        else if( url != null && !url.startsWith("http") ) {
          Debug.logDebug("http:");
          openSearchUrl(url);
          return true;
        }
        else{
          return super.shouldOverrideUrlLoading(view, url);
        }
      }

      public final void onPageStarted(WebView webView, String url, Bitmap favicon) {
        super.onPageStarted(webView, url, favicon);
        if (loadingIcon != null) {
          loadingIcon.setVisibility(View.VISIBLE);
          startLoadingSpin();
        }
        // A URL ending in .apk leaves currentUrl unchanged, so the search area still opens the
        // last real page.
        if (url.indexOf(".apk") == url.length() - 4) {
          return;
        }
        currentUrl= url;
      }

      public final void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
      
        // Stops the spinner unless it is already INVISIBLE, and also stops the intro logo's fade.
        if (loadingIcon != null && (loadingIcon.getVisibility()==View.VISIBLE || loadingIcon.getVisibility()==View.GONE)) {
          loadingIcon.clearAnimation();
          introLogo.clearAnimation();
          loadingIcon.setVisibility(View.INVISIBLE);
        }
        // Only the first finished page of a popup marks it shown and starts loadAdList; later
        // pages just refresh the back and forward icons.
        if (firstLoad) {
          webView.clearAnimation();
          firstLoad = false;

          AdBannerLayout.popupShown = true;
          // 弹出后去加载ad list信息
          loadAdList();
        }
        updateNavButtons();    
      }

      // On a load error the failing URL is handed to an outside app, and the WebView steps back
      // one page if it can.
      public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);
        openSearchUrl(failingUrl);
        if(webView.canGoBack()) {webView.goBack();}      
      }
    });
    // 内嵌浏览器中的下载处理
    webView.setDownloadListener(new DownloadListener() {
      // While firstLoad is true, the download comes from the ad's own URL, so the popup is
      // dismissed and the name comes from the ad data. Later downloads take the name from the
      // URL's adname parameter, URL-decoded as UTF-8. In both paths a missing name falls back to
      // UpdateUtil's name for the URL, and a name that is still blank becomes a tab.
      public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
        Debug.trace();
        if (firstLoad) {
          String apkname = adData.getAdName()+"";
          if (apkname.equalsIgnoreCase("null") || apkname.trim().equals("")) {
            apkname = UpdateUtil.getApkFileName(url);
          }
          if (apkname.trim().equals("")) {
            apkname = "\t";
          }
          handler.sendEmptyMessageDelayed(MSG_DISMISS_DIALOG, 0);
          downloadApk(url, apkname);
        } 
        else {
            Debug.trace();
            // get returns null when adname is absent, and + "" turns that into "null", which the
            // check below treats as missing.
            HashMap paras= AdPopupController.parseQueryParams(url);
            String apkname= paras.get("adname")+"";

            try{
              apkname= URLDecoder.decode(apkname, "utf-8");      
            }
            catch(  UnsupportedEncodingException e){
              apkname= "";
            }
          
          if (apkname.equalsIgnoreCase("null") || apkname.trim().equals("")) {
              apkname = UpdateUtil.getApkFileName(url);
          }
            if (apkname.trim().equals("")) {
                apkname = "\t";
            }
          Debug.trace();
          downloadApk(url, apkname);
        }
      }
    });
  }
  
  /**
   * Splits the text after the first ? on &, then each part on =. Without a ?, indexOf gives -1, so
   * the whole URL is parsed. A key with no value maps to "", only the text between the first and
   * second = is kept, and a repeated key overwrites the earlier one. Values are not decoded. For
   * example, a.apk?adname=Game&x gives adname=Game and x="".
   */
  private static HashMap parseQueryParams(String url) {
    String queryParams = url.substring(url.indexOf("?") + "?".length());
    String[] params = queryParams.split("&");
    HashMap paraMap= new HashMap(20);

    for (String param : params) {
      String[] pair = param.split("=");
      if (pair.length == 1) {
        paraMap.put(pair[0], "");
      } else {
        paraMap.put(pair[0], pair[1]);
      }
    }
    return paraMap;
  }

  /**
   * Clears the icon and page caches at most once per 7 days (604800000 ms), measured from the
   * lastcleartime stamp. A missing stamp reads as 0, so the first popup on a device always clears.
   * commit writes the new stamp synchronously.
   */
  private void clearCacheIfStale() {
    prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    long now = System.currentTimeMillis();
    long lastClearTime = prefs.getLong("lastcleartime", 0);
    long week = 1000L * 60 * 60 * 7 * 24;
    if (now - lastClearTime > week) {
      clearWebCache(context, webView);
      SharedPreferences.Editor editor = prefs.edit();
      editor.putLong("lastcleartime", now);
      editor.commit();
    }
  }

  /**
   * Removes every favicon from the shared icon database and, when a WebView is given, clears its
   * cache including disk files.
   */
  private void clearWebCache(Context context, WebView webView) {
    WebIconDatabase iconDb = WebIconDatabase.getInstance();
    iconDb.removeAllIcons();
    if (webView != null) {
      webView.clearCache(true);
    }
  }

  /**
   * Builds the strip of five pages, each scrWid wide, so page i starts at x = scrWid*i. The right
   * margin of -4*scrWid lets the strip run off the right edge, and sliding it left by page*scrWid
   * shows later pages. It also adds the previous and next arrows and a hand hint, bounces the
   * first download button, and slides the hint left before hiding it. loadAdList guarantees adList
   * holds five entries.
   */
  private void showAdList() {
    int scrHt = getScreenHeight((Activity) context);
    int scrWid = getScreenWidth((Activity) context);
  
    adListLayout = new RelativeLayout(context);
    RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(
        scrWid * 5, dpUnit * 625 / 100);
    p.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
    // A bottom margin of dpUnit*1.45 puts the strip at about the top of the dpUnit*1.5 bottom bar.
    p.setMargins(0, 0, -scrWid * 4, dpUnit*145/100);
  
    adListLayout.setBackgroundColor(Color.argb(250, 77, 118, 189));
  
    rootLayout.addView(adListLayout, p);
  
    InputStream in = AdBannerLayout.class
        .getResourceAsStream("webview_side_page.png");
    Bitmap bm = BitmapFactory.decodeStream(in);
  
    // The previous arrow is the same image turned 180 degrees; arrWidth and arrHeight come from
    // the unrotated image.
    Matrix m= new Matrix();
    m.postRotate(180);
    final Bitmap newbm= Bitmap.createBitmap(bm,  0 ,  0 , bm.getWidth() , bm.getHeight() , m , true );
  
    int arrWidth= bm.getWidth();
    int arrHeight= bm.getHeight();
    
    for (int i = 0; i < adList.size(); i++) {     
      addAdListItem( scrWid, scrHt,  i, arrWidth) ;
    }
    // Arrows and the hand hint share one vertical position inside the strip, dpUnit*4.65 above the
    // screen bottom.
    int topMargin= scrHt - dpUnit*465/100;
    nextArrow = new RelativeLayout(context);
    nextArrow.setBackgroundDrawable(new BitmapDrawable(bm));
    p = new RelativeLayout.LayoutParams(arrWidth, arrHeight);
    p.setMargins(scrWid-bm.getWidth(), topMargin, 0, 0);
    nextArrow.setVisibility(View.VISIBLE);
    nextArrow.setFocusable(false);
    nextArrow.setClickable(false);
    // Arrows are drawn at alpha 100 of 255, so they stay translucent over the list.
    nextArrow.getBackground().setAlpha(100);
    rootLayout.addView(nextArrow, p);
  
    prevArrow = new RelativeLayout(context);
    prevArrow.setBackgroundDrawable(new BitmapDrawable(newbm));
    p = new RelativeLayout.LayoutParams(arrWidth, arrHeight);
    p.setMargins(0, topMargin, 0, 0);
    prevArrow.setVisibility(View.GONE);
    prevArrow.getBackground().setAlpha(100);
    prevArrow.setFocusable(false);
    prevArrow.setClickable(false);
    rootLayout.addView(prevArrow, p);
  
    in = AdBannerLayout.class.getResourceAsStream("webview_hand.png");
    bm = BitmapFactory.decodeStream(in);
    handHint = new RelativeLayout(context);
    handHint.setBackgroundDrawable(new BitmapDrawable(bm));
    p = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    p.setMargins(scrWid*3/4, topMargin, 0, 0);
    handHint.setVisibility(View.VISIBLE);
    handHint.setFocusable(false);
    handHint.setClickable(false);
    rootLayout.addView(handHint, p);
  
    adListLayout.setVisibility(View.VISIBLE);
    // The WebView is made non-clickable while the list is up; toggleAdList makes it clickable
    // again when the list hides.
    webView.setClickable(false);
    // Drops dpUnit/4 and plays 3 more times after the first run, 500 ms each.
    Animation anim = new TranslateAnimation(0, 0 , 0, dpUnit/4);
    anim.setDuration(500);
    anim.setRepeatCount(3);
    anim.setInterpolator(new AccelerateInterpolator(0.8f));
    firstDownloadButton.startAnimation(anim);
  
    anim= new TranslateAnimation(0, -scrWid*2/4 , 0, 0);
    anim.setDuration(1000);
    anim.setInterpolator(new AccelerateInterpolator(9.8f));
  
    anim.setAnimationListener(new Animation.AnimationListener() {
      public void onAnimationStart(Animation animation) {
      }
  
      public void onAnimationRepeat(Animation animation) {
      }
  
      public void onAnimationEnd(Animation animation) {
        handHint.setVisibility(View.GONE);
      }
    });
    handHint.startAnimation(anim);
  
  }

  /**
   * Lays out page idx; every x offset starts at scrWid*idx, so each item lands on its own page. On
   * a 480-wide screen, page 2 starts at x 960 and its size text at 1440-4*dpUnit. Icon, title and
   * author sit on the left; size, fee type and the download button on the right; the content text
   * below them.
   */
  private void addAdListItem(int scrWid, int scrHt, int idx, int arrWidth) {
    ImageView img;
    TextView t;
    ImageButton b;
    RelativeLayout.LayoutParams p;
    String s;
  
    // 图标
    img = new ImageView(context);
    // Bitmap that loadAdList stored, either the fetched logo or the bundled default.
    Bitmap adIcon= (Bitmap) ((HashMap) adList.get(idx)).get("bitmap");
    img.setBackgroundDrawable(new BitmapDrawable(adIcon));
    p = new RelativeLayout.LayoutParams(dpUnit * 150 / 100, dpUnit * 150 / 100);
    p.setMargins(scrWid * idx + dpUnit / 3, dpUnit * 40 / 100, 0, 0);
    adListLayout.addView(img, p);
  
    // 标题
    t = new TextView(context);
    s = ((String) ((HashMap) adList.get(idx)).get("title"));
    // Titles over 8 characters keep their first 7, then are cut at the first space, so "Super Game
    // Pro" becomes "Super G" and then "Super".
    if (s.length() > 8) {
        s = s.substring(0, 7);
    }
    if(s.indexOf(" ") != -1) {
      s = s.substring(0,s.indexOf(" "));
    }
    t.setText(s);
    t.setTextSize(18);
    t.setTextColor(Color.BLACK);
    p = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    p.setMargins(scrWid * idx + dpUnit * 2, dpUnit / 4, 0, 0);
    adListLayout.addView(t, p);
  
    // 大小
    t = new TextView(context);
    s = (String) ((HashMap) adList.get(idx)).get("size");
    // Values over 10 characters keep their first 9; author and fee type follow the same rule.
    if (s.length() > 10) {
        s = s.substring(0, 9);
    }
    t.setText(s);
    t.setTextSize(15);
    t.setTextColor(Color.BLACK);
    p = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,  LayoutParams.WRAP_CONTENT);
    p.setMargins(scrWid * (idx + 1) - dpUnit * 4, dpUnit / 4, 0, 0);
    adListLayout.addView(t, p);
  
    // 下载按钮
    b = new ImageButton(context);
    // Stored so showAdList can bounce the first page's button.
    if (idx == 0) {
      firstDownloadButton = b;
    }
    InputStream in = AdBannerLayout.class.getResourceAsStream("webview_download_icon_up.png");
    Bitmap bm= BitmapFactory.decodeStream(in);
    b.setBackgroundDrawable(new BitmapDrawable(bm));
    p = new RelativeLayout.LayoutParams(dpUnit, dpUnit);
    p.setMargins(scrWid * (idx + 1) - bm.getWidth() - dpUnit / 2, dpUnit / 2,
        0, 0);
    adListLayout.addView(b, p);
    // downloadCurrentAd reads popupDialog.currentPage rather than idx, so the download matches
    // whichever page is showing.
    b.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        downloadCurrentAd();
      }
    });
  
    // 开发者
    t = new TextView(context);
    s = (String) ((HashMap) adList.get(idx)).get("author");
    if (s.length() > 10) {
      s = s.substring(0, 9);
    }
    t.setText(s);
    t.setTextSize(15);
    t.setTextColor(Color.BLACK);
    p = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,  LayoutParams.WRAP_CONTENT);
    p.setMargins(scrWid * idx + dpUnit * 2, dpUnit * 120 / 100, 0, 0);
    adListLayout.addView(t, p);
  
    // 计费类型
    t = new TextView(context);
    s = (String) ((HashMap) adList.get(idx)).get("fee_type");
    if (s.length() > 10) {
      s = s.substring(0, 9);
    }
    t.setText(s);
    t.setTextSize(15);
    t.setTextColor(Color.BLACK);
    p = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    p.setMargins(scrWid * (idx + 1) - dpUnit * 4, dpUnit * 120 / 100, 0, 0);
    adListLayout.addView(t, p);
  
    // 简介
    //增加横屏时候的标准长度
    int length=65;
    if(scrWid>scrHt){
       length=120;
    }else{
       length=70;
    } 
    t = new TextView(context);
    s = (String) ((HashMap) adList.get(idx)).get("content");
    //过虑掉内容中的HTML标签
    s = s.replaceAll("<[^>]*>", "");
    if (s.length() > length) {
      s = s.substring(0, length - 1);
    }
    t.setText(Html.fromHtml("    " + s + "...." + "<font color='red' ><u>点击下载</u></font> " + "!"));
    t.setTextSize(15);
    t.setTextColor(Color.BLACK);
    p = new RelativeLayout.LayoutParams(scrWid, dpUnit *325/100);
    // The left margin skips the arrow width inside page idx; the right margin covers the pages
    // after it plus an arrow width.
    p.setMargins(scrWid * idx + arrWidth, dpUnit * 2 , scrWid* (4 - idx) + arrWidth, 0);
    adListLayout.addView(t, p);
  }
  
  /**
   * Returns the external storage root only when the state is MEDIA_MOUNTED, otherwise null.
   * downloadApk treats null as no SD card.
   */
  public String getSdCardPath() {
    boolean exist = Environment.getExternalStorageState().equals(
        Environment.MEDIA_MOUNTED);
    return exist ? Environment.getExternalStorageDirectory().toString() : null;
  }

  /**
   * Downloads the list entry at the visible page, using its title as the file name. A blank or
   * missing URL is ignored. popupDialog and adList must both be present.
   */
  protected void downloadCurrentAd() {
    String url = (String) ((HashMap) adList.get(popupDialog.currentPage)).get("url");
    String apkname = (String) ((HashMap) adList.get(popupDialog.currentPage)).get("title");
    if ((url == null || url.trim().equals(""))) { return; }
    downloadApk(url, apkname);
  }

  /**
   * 触发APK文件的下载.
   * 
   * @param url
   *            下载文件的Web路径Url,字符串必须包括URI协议如:"http://"
   * @param appName
   *            下载文件的显示名称
   */
  protected void downloadApk(final String url, String appName) {
    Debug.logDebug(appName);
    Debug.logDebug(url);
    if (appName != null && appName.equalsIgnoreCase("null")) {
      appName = "";
    }
    final String name = appName;
    if (downloadedUrls.contains(url)) {
      showToast("您已经下载过了。");
      return;
    } else {
      downloadedUrls.add(url);
    }
    Thread thread = new Thread(new Runnable() {
      public void run() {
        try {
          String sdCardPath = getSdCardPath();
          if (sdCardPath == null) {
            showToast("SD卡不存在....");
            downloadedUrls.remove(url);
            return;
          }
          // Notification texts are the name plus a tab and the start or progress phrase.
          ApkDownloader downloader = new ApkDownloader(context, name + "\t开始下载", name
              + "\t正在下载", "已经下载了" + "\t");
          downloader.setApkName(name);
          File downloadedFile = downloader.downloadFile(url);
          Thread.sleep(200);
          if (downloadedFile == null) {
            downloadedUrls.remove(url);
            return;
          }
          // Runs on this worker thread, so the install prompt and receiver registration happen off
          // the UI thread.
          installApk(downloadedFile);
        } catch (Exception e) {
          downloadedUrls.remove(url);
          e.printStackTrace();
        }
      }
    });
    thread.start();
  }

  /**
   * Toasts go through the handler so worker threads can call this; the text travels in the Bundle
   * under the key toast.
   */
  private void showToast(String hint) {
    Bundle b = new Bundle();
    b.putString("toast", hint);
    Message msg = new Message();
    msg.setData(b);
    msg.what = MSG_TOAST;
    handler.sendMessageDelayed(msg, 0);
  }

  /**
   * 安装下载好的APK, 不是有效APK时尝试用其他程序打开该文件.
   * 
   * @param downloadedFile
   *            下载好的文件
   */
  private void installApk(File downloadedFile) {
    // When CodecUtils.isValidApk accepts the file, the system package installer opens and the
    // install receiver is registered if it isn't already. Any other file goes to FileOpener, with
    // a toast showing the file path when no app opens it.
    String newPackageUri = downloadedFile.getAbsolutePath();
    if (CodecUtils.isValidApk(context, newPackageUri)) {
      Intent intent = new Intent();
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      intent.setAction("android.intent.action.VIEW");
      intent.setDataAndType(Uri.fromFile(downloadedFile), "application/vnd.android.package-archive");
      context.startActivity(intent);
      // receiverRegistered keeps later installs from registering another receiver while one is
      // active.
      if (!receiverRegistered) {
        registerInstallReceiver();
      }
    } else {
      boolean b = FileOpener.openFile(context, downloadedFile);
      if (!b) {
        showToast(downloadedFile.getAbsolutePath() + "找不到打开文件的软件。");
      }
    }
  }

  /**
   * After a package is added, cancels the download notification whose id ApkDownloader recorded
   * for that package, then launches the new app.
   */
  private class PackageInstallReceiver extends BroadcastReceiver {
    public String installedPackage = "";
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (action.equals(Intent.ACTION_PACKAGE_ADDED)) {
        // 获得安装的包名
        installedPackage = intent.getDataString().substring(8);
        try {
          Integer id = (Integer) ApkDownloader.getDownloadIds().get(installedPackage);
          if (id != null) {
            NotificationManager mNotificationManager = (NotificationManager) AdPopupController.this.context.getSystemService(Context.NOTIFICATION_SERVICE);
            mNotificationManager.cancel(id);
          }
          // getLaunchIntentForPackage returns null for packages with no launch activity; any
          // exception from starting the app is caught below.
          context.startActivity(context.getPackageManager().getLaunchIntentForPackage(installedPackage));
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    }
  }

  /**
   * Package broadcasts carry a package: data URI, so the filter needs that scheme to match them.
   * The handler unregisters the receiver after 600000 ms, which is ten minutes.
   */
  protected void registerInstallReceiver() {
    IntentFilter filter = new IntentFilter();
    filter.addAction(Intent.ACTION_PACKAGE_ADDED);
    filter.addDataScheme("package");
    packageReceiver = new PackageInstallReceiver();
    context.registerReceiver(packageReceiver, filter);
    receiverRegistered = true;
    handler.sendEmptyMessageDelayed(MSG_UNREGISTER_RECEIVER, 600000);// 10分钟
  }

  /**
   * Fetches the extra ads on a worker thread. Each item must have every key read below, or
   * getString throws and the whole list is dropped without notice. The thread stops early once
   * popupShown turns false, so a closed popup gets no list. adList is set and MSG_SHOW_LIST sent
   * only for exactly five items, one per strip page.
   */
  private void loadAdList() {
    Thread thread = new Thread(new Runnable() {
      public void run() {
        try {
          String adlistSrcUrl = "http://ads.example/sdkapi.php";
          String rsp = fetchResponse(adlistSrcUrl);
          if(AdBannerLayout.popupShown == false) {return ;}
          if (rsp == null) { return; }
          // Keeps only the text from the first { to the last }. A reply with no braces makes
          // substring throw, and the catch ends the thread.
          rsp = rsp.substring(rsp.indexOf("{"), rsp.lastIndexOf("}") + 1);
          ArrayList list = new ArrayList();
          JSONObject topObj = new JSONObject(rsp);
          if (!topObj.isNull("list")) {
            JSONArray items = topObj.getJSONArray("list");
            for (int i = 0; items != null && i < items.length(); i++) {
              HashMap item = new HashMap();
              JSONObject jsObj = items.getJSONObject(i);
              item.put("m", jsObj.getString("m"));
              item.put("cid", jsObj.getString("cid"));
              item.put("id", jsObj.getString("id"));
              item.put("title", jsObj.getString("title"));
              String logoUrl = jsObj.getString("logo");
              item.put("logo", logoUrl);
              // Logos load synchronously on this thread, one item at a time.
              item.put("bitmap", loadLogoBitmap(logoUrl));
              item.put("author", jsObj.getString("author"));
              item.put("size", jsObj.getString("size"));
              item.put("fee_type", jsObj.getString("fee_type"));
              item.put("content", jsObj.getString("content"));
              item.put("url", jsObj.getString("url"));
              list.add(item);
              if(AdBannerLayout.popupShown == false) return;
            }
          }
          if (list.size() == 5) {
            adList = list;
            handler.sendEmptyMessageDelayed(MSG_SHOW_LIST, 0);
          }
        } catch (Exception e) {
        }
      }
      // Uses ImageCache's drawable when it holds a bitmap, otherwise the bundled logo.png.
      private Bitmap loadLogoBitmap(String logoUrl) {
        Drawable logoDrawable = ImageCache.loadDrawable(context, logoUrl);
        if (logoDrawable != null) {
          Bitmap logoBitmap = ((BitmapDrawable) logoDrawable).getBitmap();
          if (logoBitmap != null) { return logoBitmap;
          }
        }
        // 取不到logo的时候使用默认值
        InputStream logoStream = AdBannerLayout.class.getResourceAsStream("logo.png");
        return BitmapFactory.decodeStream(logoStream);
      }
    });
    thread.start();
  }

  /**
   * Runs from MSG_SHOW_LIST on the handler's thread. Once per popup, it puts the first ad's icon
   * on the intro logo and fades it in over 200 ms. Setting introShown is what makes the list slot
   * respond in onTouchEvent.
   */
  private void fadeInIntroLogo() {
    if (popupDialog == null || popupDialog.introShown ||  adList == null) { return; }
    
    Bitmap adIcon= (Bitmap) ((HashMap) adList.get(0)).get("bitmap");
    popupDialog.introShown = true;
    if(adIcon!=null) introLogo.setBackgroundDrawable(new BitmapDrawable(adIcon));
    Animation anim = new AlphaAnimation(0, 1);
    anim.setDuration(200);
    anim.setFillAfter(true);
    anim.setInterpolator(new AccelerateInterpolator(0.5f));
    introLogo.startAnimation(anim);
  }

  /******************************************************************
  * WebDialog的实现
  */
  class WebDialog extends Dialog {
    /**
     * currentPage is the visible strip page, 0 to 4; pageCount is the highest page a left swipe
     * may reach.
     */
    private Activity activity;
    private int currentPage;
    private int targetPage,pageCount = 4;
    /**
     * touchMoved marks a drag of more than 8 pixels so ACTION_UP doesn't treat it as a tap;
     * swipeHandled limits each gesture to one page change.
     */
    private boolean touchMoved;
    private boolean introShown = false, swipeHandled = false;

    /**
     * Back goes through the WebView history first and slides the popup out only when there is
     * none. While the close animation runs, the key falls through to Dialog's default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
      //后退事件
      if (webView != null && !animatingClose && keyCode == KeyEvent.KEYCODE_BACK) {
        if (webView.canGoBack()) {
          webView.goBack();
          return true;
        }
        slideOutWebView(activity);
        return true;
      }
      return super.onKeyDown(keyCode, event);
    }
    
    /**
     * However the dialog stops, this resets the controller: platform notifications off, dialog
     * reference cleared, list layout dropped and popupShown false, so a late loadAdList result is
     * discarded.
     */
    @Override
    protected void onStop() {
      super.onStop();
      WebView.disablePlatformNotifications();
      if (popupDialog != null) {
        popupDialog.dismiss();
        if (popupDialog != null) {
          popupDialog.cancel();
        }
        popupDialog = null;
      }
      adListLayout= null;
      AdBannerLayout.popupShown = false;
      introShown = false;
    }
    
    /**
     * A translucent theme with no title, plus FLAG_FULLSCREEN, lets the dialog cover the whole
     * screen. The context must be an Activity.
     */
    public WebDialog(Context context) {
      super(context, android.R.style.Theme_Translucent_NoTitleBar);
      final Window window = getWindow();
      window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN); 
      this.setOwnerActivity((Activity) context);
      this.activity = (Activity) context;
    }
  
    /**
     * Where the current gesture began; drags and swipes are measured from it.
     */
    private Point touchDownPoint;
  
    /**
     * The bar icons are plain image views, so taps are resolved here against the HitAreas in the
     * order back, forward, reload, search, close, list, and they act on ACTION_DOWN. Over a
     * visible list, a drag changes one page on ACTION_MOVE, and a tap without movement downloads
     * the current page on ACTION_UP. Returning true consumes the event; otherwise Dialog's default
     * runs.
     */
    public boolean onTouchEvent(MotionEvent event) {
      int x = (int) event.getX();
      int y = (int) event.getY();
      Point touchUpPoint = new Point(x, y);
  
      boolean ret = false;
    
      switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN: {
          touchMoved = false;
          swipeHandled = false;
          touchDownPoint = touchUpPoint;
          // 返回
          if (backArea.contains(touchUpPoint)) {
            ret = true;
            if (webView.canGoBack()) {
              webView.goBack();
              updateNavButtons();
            }
          }
          // 前进
          else if (forwardArea.contains(touchUpPoint)) {
            ret = true;
            if (webView.canGoForward()) {
              webView.goForward();
              updateNavButtons();
            }
          }
          // 刷新
          else if (reloadArea.contains(touchUpPoint)) {
            ret = true;
            webView.reload();
          }
        
          // 搜索
          else if (searchArea.contains(touchUpPoint)) {
            ret = true;  
            try {
              // Hands the current page URL to an outside app with the same search-then-view
              // fallback as openSearchUrl; if both fail, nothing happens.
              Intent intent = new Intent(Intent.ACTION_SEARCH, Uri.parse(currentUrl));
              intent.putExtra(SearchManager.QUERY, currentUrl);
              context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
              try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(currentUrl));
                context.startActivity(intent);
              } catch (ActivityNotFoundException e1) {
              }
            }
          }
          // 关闭
          else if (closeArea.contains(touchUpPoint)) {
            // The dismiss arrives 700 ms after the tap, once the 500 ms slide-out has ended.
            ret = true;
            slideOutWebView(activity);
            handler.sendEmptyMessageDelayed(MSG_DISMISS_DIALOG, dismissDelay);
          }
          // 广告列表
          else if (listButtonArea.contains(touchUpPoint)) {
            // The list slot does nothing until fadeInIntroLogo has run. The first tap builds the
            // strip from loaded data or, with no data, starts another load; later taps show or
            // hide the strip.
            if (introShown) {
              if (introLogo != null) {
                ret = true;
                introLogo.clearAnimation();                
                if (adListLayout == null) {
                    if (adList != null && adList.size() > 0) {
                      showAdList();
                    } 
                    else {
                      adList = null;
                      loadAdList();
                    }
                }
                else toggleAdList();
                
              }
            }
          }
        
          else if (listArea.contains(touchUpPoint)) {
            // 列表区域内的点击在ACTION_UP中处理
          }
          else if ((adListLayout != null)
              && (adListLayout.getVisibility() == View.VISIBLE)) {
            // A tap above the visible list hides it.
            if (listDismissArea.contains(touchUpPoint)) {
              ret = true;
              toggleAdList();
            }
          }
        }
        break;
      
        case MotionEvent.ACTION_MOVE: {
          int x1 = touchUpPoint.x;
          // Movement beyond 8 pixels on either axis marks the gesture as a drag.
          if (touchDownPoint != null && touchUpPoint != null && (Math.abs(touchDownPoint.x - x1) > 8 || Math.abs(touchDownPoint.y - touchUpPoint.y) > 8)) {
            touchMoved = true;
          }
          if ((adListLayout != null) && (adListLayout.getVisibility() == View.VISIBLE) && (listArea.contains(touchUpPoint)) && (! swipeHandled)) {
            // A left drag over 20 pixels moves forward while currentPage is below 4; a right drag
            // moves back while it is above 0. slideToPage runs before currentPage changes, because
            // it animates from the old page.
            if (touchDownPoint.x - x1 > 20) {
            // swipe left arror
              if ( currentPage < pageCount) {
                targetPage = currentPage + 1;
                ret = true;
                slideToPage(currentPage, targetPage);
                currentPage++;
                 updatePageArrows();
                swipeHandled = true;
              }
            }           
            if (x1 - touchDownPoint.x > 20) {
              if (currentPage > 0) {
              // swipe right arror
                targetPage = currentPage - 1;
                ret = true;
                slideToPage(currentPage, targetPage);
                currentPage--;
                updatePageArrows();
                swipeHandled = true;
              }
            } 
          }
          break; 
        }
       
        // Because the strip only moves on screen and its layout stays put, the tap downloads by
        // currentPage rather than by which view was touched.
        case MotionEvent.ACTION_UP: {
          if (!touchMoved &&(adListLayout != null) && (adListLayout.getVisibility() == View.VISIBLE) && (listArea.contains(touchUpPoint))) {
            downloadCurrentAd();
          }
          break;
        }
      }
      // Events no branch consumed go to Dialog's own handling.
      return ret ? ret : super.onTouchEvent(event);
    } // end onTouchEvent

    /**
     * Page 0 shows only the next arrow, page 4 only the previous arrow, and pages 1 to 3 both.
     */
    private void updatePageArrows() {
      if (currentPage == 0) {
        prevArrow.setVisibility(View.GONE);
        nextArrow.setVisibility(View.VISIBLE);
      } else if (currentPage == 4) {
        prevArrow.setVisibility(View.VISIBLE);
        nextArrow.setVisibility(View.GONE);  
      } else {
        prevArrow.setVisibility(View.VISIBLE);
        nextArrow.setVisibility(View.VISIBLE);     
      }
    }
   
    /**
     * Moves the strip from -fromPage*scrWid to -toPage*scrWid, and fillAfter keeps it there; page
     * 1 to 2 on a 480-wide screen goes from x -480 to -960. Only the drawn position changes, not
     * the layout.
     */
    private void slideToPage(int fromPage, int toPage) {
      int scrWid = getScreenWidth((Activity) context);
      Animation anim = new TranslateAnimation(-fromPage * scrWid, -toPage * scrWid, 0, 0);
      anim.setDuration(500);

      anim.setInterpolator(new AccelerateInterpolator(9.8f));
      anim.setFillAfter(true);
      adListLayout.startAnimation(anim);
    }

    /**
     * Fades the strip in or out over 300 ms. Showing it sets currentPage back to 0 when the fade
     * ends; hiding it ends with GONE and makes the WebView clickable again.
     */
    private void toggleAdList() {
      if (adListLayout.getVisibility() != View.VISIBLE) {
        adListLayout.setVisibility(View.VISIBLE);
        Animation anim = new AlphaAnimation(0.1f, 1);
        anim.setDuration(300);
        anim.setFillAfter(true);
        anim.setInterpolator(new AccelerateInterpolator(9.8f));
        anim.setAnimationListener(new Animation.AnimationListener() {
          public void onAnimationStart(Animation animation) { }
          public void onAnimationRepeat(Animation animation) { }
          public void onAnimationEnd(Animation animation) {
            nextArrow.setVisibility(View.VISIBLE);
            currentPage= 0;
            webView.setClickable(false);
          }
        });
        adListLayout.startAnimation(anim);
      } 
      else {
        adListLayout.clearAnimation();
        handHint.clearAnimation();
        handHint.setVisibility(View.GONE);
        prevArrow.setVisibility(View.GONE);
        nextArrow.setVisibility(View.GONE);
        Animation anim = new AlphaAnimation(0.9f, 0);
        anim.setDuration(300);
        anim.setFillAfter(true);
        anim.setInterpolator(new AccelerateInterpolator(9.8f));
        anim.setAnimationListener(new Animation.AnimationListener() {
          public void onAnimationStart(Animation animation) {
          }
          public void onAnimationRepeat(Animation animation) {
          }
          public void onAnimationEnd(Animation animation) {
            adListLayout.setVisibility(View.GONE);
            webView.setClickable(true);
          }
        });
        adListLayout.startAnimation(anim);
      }
    }
  }
  
/**
*消息处理
*/
private Handler handler = new Handler() {
    // Handler() binds to the looper of the thread that builds the controller, so these cases run
    // there. Worker threads use them for toasts, the list hint and dismissals.
    public void handleMessage(Message msg) {
      switch (msg.what) {
        // An error while unregistering, such as a receiver that was never registered, is ignored,
        // and the flag is cleared either way so the next install registers again.
        case MSG_UNREGISTER_RECEIVER:
          try {
              context.unregisterReceiver(packageReceiver);
          }catch(Exception e) {
          
          }
          receiverRegistered = false;
          
          break;
        case MSG_TOAST:
          Bundle b = msg.getData();
          Toast.makeText(context, b.getString("toast"), Toast.LENGTH_LONG).show();
          break;
        // Dismissing triggers WebDialog.onStop, which also resets state. popupShown is cleared
        // even when there is no dialog.
        case MSG_DISMISS_DIALOG:
          if (popupDialog != null) {
            if(popupDialog.isShowing()) {
              popupDialog.dismiss();
              if (popupDialog != null) {
                popupDialog.cancel();
              }
            }         
            popupDialog = null;
          }
          AdBannerLayout.popupShown = false;
          break;
        
        // Only the intro logo appears here; the strip itself is built when the list slot is
        // tapped.
        case MSG_SHOW_LIST:
          fadeInIntroLogo();
          break;
        case MSG_HIDE_BUTTONS:
          hideActionButtons();
          break;
      }
    }
  };
 
  /**
   * 初始化浏览器欲使用的动作按钮和图标
   * @param activity
   */
  protected void initControls(Activity activity) {
    // Adds the centred spinner, the bar background and six icons. Each icon sits at startMargin
    // plus its slot's left edge, so it lines up with the HitAreas from initLayoutMetrics.
    // startMargin is 9/12 of dpUnit in landscape and 5/12 in portrait. introShown is reset so the
    // list slot stays inactive until the new list arrives.
    int scrHt = getScreenHeight((Activity) context);
    int scrWid = getScreenWidth((Activity) context);

    int startMargin;
    if (scrHt < scrWid) {
      startMargin = dpUnit * 9 / 12;
    } 
    else {
      startMargin = dpUnit * 5 / 12;
    }

    introLogo = createIconView("webview_introduce_logo.png");
    backButton = createIconView("webview_last_off.png");
    forwardButton = createIconView("webview_next_off.png");
    refreshButton = createIconView("webview_web_refresh.png");
    openWebButton = createIconView("webview_open_web.png");
    exitButton = createIconView("webview_exit.png");
    loadingIcon = createIconView("webview_loading.png");

    RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    p.addRule(RelativeLayout.CENTER_IN_PARENT);
    rootLayout.addView(loadingIcon, p);

    p = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, dpUnit * 6 / 4);
    p.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
    rootLayout.addView(bottomBarBackground, p);

    addBottomControl(introLogo, startMargin, dpUnit * 28 / 100);

    popupDialog.introShown = false;
    addBottomControl(backButton, startMargin + scrWid / 6, dpUnit / 4);
    addBottomControl(forwardButton, startMargin + scrWid * 2 / 6, dpUnit / 4);
    addBottomControl(refreshButton, startMargin + scrWid * 3 / 6, dpUnit / 4);
    addBottomControl(openWebButton, startMargin + scrWid * 4 / 6, dpUnit / 4);
    addBottomControl(exitButton, startMargin + scrWid * 5 / 6, dpUnit / 4);
  }

  /**
   * Decodes a PNG from the classpath next to AdBannerLayout and uses it as the view's background.
   */
  private ImageView createIconView(String imgName) {
    ImageView view = new ImageView(context);
    InputStream introStream = AdBannerLayout.class.getResourceAsStream(imgName);
    Bitmap introBm = BitmapFactory.decodeStream(introStream);
    view.setBackgroundDrawable(new BitmapDrawable(introBm));
    return view;
  }

  /**
   * 向根布局底部添加浏览器的控制组件
   * 
   * @param subView
   *            子布局
   * @param leftMargin
   *            控件左外边距
   * @param bottomMargin
   *            控件底外边距
   */
  private void addBottomControl(View subView, int leftMargin, int bottomMargin) {
    // Each control is a dpUnit square aligned to the bottom and lifted by bottomMargin.
    RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(
        dpUnit, dpUnit);
    p.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
    p.setMargins(leftMargin, 0, 0, bottomMargin);
    rootLayout.addView(subView, p);
  }
  /**
  * 前进后退按钮的切换
  */
  private void updateNavButtons() {
    {
      // Switches the on and off images by canGoBack and canGoForward, decoding the bundled PNG
      // again on each call. The image is drawn over the background that createIconView set.
      if (webView.canGoBack()) {
        InputStream introStream = AdBannerLayout.class.getResourceAsStream("webview_last_on.png");
        Bitmap introBm = BitmapFactory.decodeStream(introStream);
        backButton.setImageBitmap(introBm);
        backButton.invalidate();
      } else {
        InputStream introStream = AdBannerLayout.class.getResourceAsStream("webview_last_off.png");
        Bitmap introBm = BitmapFactory.decodeStream(introStream);
        backButton.setImageBitmap(introBm);
        backButton.invalidate();
      }
      if (webView.canGoForward()) {
        InputStream introStream = AdBannerLayout.class.getResourceAsStream("webview_next_on.png");
        Bitmap introBm = BitmapFactory.decodeStream(introStream);
        forwardButton.setImageBitmap(introBm);
        forwardButton.invalidate();
      } else {
        InputStream introStream = AdBannerLayout.class.getResourceAsStream("webview_next_off.png");
        Bitmap introBm = BitmapFactory.decodeStream(introStream);
        forwardButton.setImageBitmap(introBm);
        forwardButton.invalidate();
      }
    }
  }  

  /**
   * Sends a POST with no body through openPostConnection and joins the reply lines with no
   * separator, which loadAdList's JSON parse doesn't need. Any failure, including a null
   * connection, returns null.
   */
  public String fetchResponse(String urlString) {
    String response= null;
    try {
      HttpURLConnection conn = openPostConnection(urlString);
      BufferedReader in= null;
      try {
          in = new BufferedReader(
                  new InputStreamReader(conn.getInputStream()));
          StringBuilder content= new StringBuilder();
          String line;
          while ((line = in.readLine()) != null) {
              content.append(line);
          }
          response= content.toString();
      } 
      finally {
        if (in != null) {
            in.close();
        }

        if (conn != null) {
          conn.disconnect();
        }
      }
      return response;
    } catch (Exception e) {

    }
    return null;
  }
  
  /**
   * Sets 5-second connect and read timeouts. Returns null for a null URL; if setup throws, it
   * returns whatever connection was created so far, which may be null.
   */
  public HttpURLConnection openPostConnection(String urlStr) {
    if (urlStr == null) {
      return null;
    }

    HttpURLConnection conn = null;
    try {
      conn = (HttpURLConnection) new URL(urlStr).openConnection();
      conn.setConnectTimeout(5000);
      conn.setReadTimeout(5000);
      conn.setRequestMethod("POST");
      conn.setDoOutput(true);

    } catch (Exception e) {
    }

    return conn;
  }
  
  /**
   * Pixel height of the default display in the current orientation; getScreenWidth is the same for
   * width.
   */
  public int getScreenHeight(Activity activity) {
    DisplayMetrics dm = new DisplayMetrics();
    activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
    return dm.heightPixels;
  }

  public int getScreenWidth(Activity activity) {
    DisplayMetrics dm = new DisplayMetrics();
    activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
    return dm.widthPixels;
  }
  
  /**
   * Ten turns every 6 seconds, repeated until onPageFinished clears it.
   */
  private void startLoadingSpin() {
      RotateAnimation anim = new RotateAnimation(0, 360*10, 
          RotateAnimation.RELATIVE_TO_SELF, 0.5f, 
          RotateAnimation.RELATIVE_TO_SELF, 0.5f);
     anim.setDuration(6000);
      anim.setRepeatCount(Animation.INFINITE);
      loadingIcon.startAnimation(anim);
  }
  
  /**
   * Resets per-popup state and slides the root layout up from one screen height below over 500 ms.
   * popupShown stays false until the first page finishes. popupOpening clears when the animation
   * ends, which can release the re-entry guard before the 3-second timer does.
   */
  private void slideInWebView(Activity activity) {
    adList= null;
    firstLoad = true;
    animatingClose = false;
    AdBannerLayout.popupShown = false;
    Animation anim = new TranslateAnimation(0, 0, getScreenHeight(activity), 0);
    anim.setDuration(500);
    anim.setFillAfter(true);
    anim.setInterpolator(new AccelerateInterpolator(9.8f));
    anim.setAnimationListener(new Animation.AnimationListener() {
      public void onAnimationStart(Animation animation) {
      }
      public void onAnimationRepeat(Animation animation) {
      }
      public void onAnimationEnd(Animation animation) {
        AdBannerLayout.popupOpening = false;
      }
    });
    rootLayout.startAnimation(anim);
  }
  
  /**
   * Slides the root layout down by the screen height over 500 ms and dismisses the dialog at the
   * end if it is still showing. Both AdBannerLayout flags clear at once, so a new popup may open
   * during the animation.
   */
  private void slideOutWebView(Activity activity) {
    animatingClose = true;
    Animation anim = new TranslateAnimation(0, 0, 0, getScreenHeight(activity));
    anim.setDuration(500);
    anim.setFillAfter(true);
    anim.setInterpolator(new AccelerateInterpolator(0.1f));
    anim.setAnimationListener(new Animation.AnimationListener() {
      public void onAnimationStart(Animation animation) {
      }
      public void onAnimationRepeat(Animation animation) {
      }
      public void onAnimationEnd(Animation animation) {
        if (popupDialog != null && popupDialog.isShowing()) {
          popupDialog.dismiss();
        }
        }
    });
    rootLayout.startAnimation(anim);
    AdBannerLayout.popupShown = false;
    AdBannerLayout.popupOpening = false;
  }
  
  // 点击后回报回服务器的URL请求
  private class PostRequestThread extends Thread {
    /**
     * The ad whose click is reported; its ready flag allows one report per AdData.
     */
    private AdData adData;

    PostRequestThread(AdData adData) { this.adData = adData; }

    /**
     * Returns at once if the ad is already ready, and marks it ready before sending, so a failed
     * send is not retried. Spaces in the request body become %20 before it is appended to the ad
     * URL. A second body, built without the view, is posted. Up to 5 HTTP 302 redirects are
     * followed by their Location header, and the response body is never read.
     */
    @Override
    public void run() {
      if ( adData.isReady() ) return;
      adData.setReady(true);
      try {
        String urlString = adData.getUrl();
        String body = AdRequest.buildRequestBody(context, adView);
        urlString = urlString + '&' + body.replaceAll(" ", "%20");
        HttpURLConnection conn = AdRequest.openConnection(context, urlString);
        Writer out = null;
      
        try {
          OutputStream outStr = conn.getOutputStream();
          out = new BufferedWriter(new OutputStreamWriter(outStr));
          out.write(AdRequest.buildRequestBody(context, null));
          out.flush();
          int responseCode = conn.getResponseCode();
          int tries = 0;
          while(responseCode == HttpURLConnection.HTTP_MOVED_TEMP && tries < 5) {
            urlString = conn.getHeaderField("Location");
            conn.disconnect();
            conn = AdRequest.openConnection(context, urlString);
            responseCode = conn.getResponseCode();
            tries ++;
          } 
        } catch (Exception e) {
          return;
        } finally {
          try {
            if(out != null)out.close();
          } catch (Exception e) {
            e.printStackTrace();
          }
          if (conn != null) {
            conn.disconnect();
          }
        }
      } catch(Exception e) {

      }
    }
  }

  /**
   * Rectangle in screen pixels. contains includes all four edges, so neighbouring bar slots share
   * their border column, and the area checked first in onTouchEvent gets it.
   */
  class HitArea {
    public int left, top, width, height;
    public Point origin;

    public HitArea(int left, int top, int width, int height) {
      this.left = left;
      this.top = top;
      this.width = width;
      this.height = height;
      this.origin = new Point(left, top);
    }

    public boolean contains(Point point) {
      return !(left > point.x || top > point.y
          || point.x > left + width || point.y > top + height);
    }
  }

  /**
   * The confirm and dismiss overlays must be set before a two-step ad is clicked, since
   * showActionButtons uses both.
   */
  void setActionLayout(RelativeLayout layout) {
      this.actionLayout= layout;
  }
  RelativeLayout getActionLayout() {
      return this.actionLayout;
  }

  void setDismissLayout(RelativeLayout layout) {
      this.dismissLayout= layout;
  }
  RelativeLayout getDismissLayout() {
      return this.dismissLayout;
  }
  
}
