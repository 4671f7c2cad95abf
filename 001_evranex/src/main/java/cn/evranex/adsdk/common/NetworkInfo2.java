package cn.evranex.adsdk.common;

import android.app.Activity;
import android.content.Context;

import cn.evranex.adsdk.AdRequest;
import cn.evranex.adsdk.CaseeAdView;

/**
 * Network type and screen metrics sent with an interstitial request.
 */
public final class NetworkInfo2 {

  public static int getScreenWidth(Activity activity) {
    return CaseeAdView.getScreenWidth(activity);
  }

  public static String getNetworkType(Context context) {
    return AdRequest.getNetworkType(context);
  }

  public static float getScreenDensity(Context context) {
    return context.getResources().getDisplayMetrics().density;
  }
}
