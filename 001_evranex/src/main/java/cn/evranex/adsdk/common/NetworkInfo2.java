package cn.evranex.adsdk.common;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;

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

  public static String getScreenSize(Context context) {
    DisplayMetrics dm = context.getResources().getDisplayMetrics();
    return dm.widthPixels + "x" + dm.heightPixels;
  }

  public static float getScreenDensity(Context context) {
    return context.getResources().getDisplayMetrics().density;
  }
}
