/*
 * Gathers device identifiers and display and network details, caching the three telephony values
 * in static fields for the process. getDeviceId falls back from the telephony id to ANDROID_ID and
 * then to a literal. The subscriber id and operator need READ_PHONE_STATE and have no fallback.
 * Screen width and network type are delegated to CaseeAdView and AdRequest.
 */
package cn.evranex.adsdk.common;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import cn.evranex.adsdk.AdRequest;
import cn.evranex.adsdk.CaseeAdView;

public class DeviceInfo {
  private static String deviceId = null, subscriberId = null;
  private static String networkOperator = null;
  

  /**
   * A non-empty cached value is returned at once. Otherwise the telephony id is tried when
   * READ_PHONE_STATE is granted, then Settings.System.ANDROID_ID, then the literal "android_id",
   * so the result is never null or empty.
   */
  public static String getDeviceId(Context context) {
    if(deviceId != null && !"".equals(deviceId)){
      return deviceId;
    }
    if(context.checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED){
      TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
      if(tm != null) {
      	deviceId = tm.getDeviceId();
      }
      if(deviceId == null)  deviceId = "";
    }
    
    if (deviceId == null || "".equals(deviceId))
      deviceId = Settings.System.getString(context.getContentResolver(),
          Settings.System.ANDROID_ID);
    if (deviceId == null || "".equals(deviceId))
      deviceId = "android_id";
    if (deviceId == null)
      deviceId = "";
    
    if(deviceId == null || "".equals(deviceId)) {
      Log.i("NOVA-AD", "cannot get device id.");
    }
    
    Log.i("NOVA-AD", "create device id="+deviceId);
    return deviceId;
  }

  /**
   * Without READ_PHONE_STATE this returns whatever is cached, which is null until a value has been
   * read. An empty result is not treated as cached, so each call queries TelephonyManager again.
   */
  public static String getSubscriberId(Context context) {
    if(subscriberId != null && !"".equals(subscriberId)){
      return subscriberId;
    }
    if(context.checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED){
      TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
      if(tm != null) {
        subscriberId = tm.getSubscriberId();
      }
      if(subscriberId == null)  subscriberId = "";
    }
    return subscriberId;
  }

  /**
   * Follows the same caching rules as getSubscriberId; the result is what TelephonyManager
   * reports, or empty when it reports null.
   */
  public static String getNetworkOperator(Context context) {
    if (networkOperator != null && !"".equals(networkOperator)) {
      return networkOperator;
    }
    if (context.checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
      TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
      if (tm != null) {
        networkOperator = tm.getNetworkOperator();
      }
      if (networkOperator == null) {
        networkOperator = "";
      }
    }
    return networkOperator;
  }

  public static String getOsVersion() {
    return Build.VERSION.RELEASE;
  }

  public static String getDeviceModel() {
    return Build.MODEL;
  }
  
  public static String getBuildId() {
    return Build.ID;
  }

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
