/*
 * Fetches an interstitial ad through AdFetcher and turns the JSON reply into an
 * InterstitialAdInfo. getRequestParams supplies the query that the base class sends, and loadAd
 * chains requestAd with parseAdInfo, mapping any failure to null.
 */
package cn.evranex.adsdk.interstitial;

import android.content.Context;
import android.util.Log;

import cn.evranex.adsdk.common.AdFetcher;
import cn.evranex.adsdk.common.Debug;
import cn.evranex.adsdk.common.DeviceInfo;
import cn.evranex.adsdk.common.LocationTracker;

import org.json.JSONException;
import org.json.JSONObject;

final class InterstitialAdLoader extends AdFetcher {

	/**
	 * Any exception from the request or the parse, including a NumberFormatException from a
	 * non-numeric type field, is logged and becomes null.
	 */
	public InterstitialAdInfo loadAd(Context context) {
		try {
			String result = requestAd(context);
			return parseAdInfo(context, result);
		} catch (Exception e) {
			Log.e("ACME-AD", e.getMessage(), e);
			return null;
		}
	}

	public static InterstitialAdInfo parseAdInfo(Context context, String result) {
		// Null, empty, or text with no opening brace returns null without building a JSONObject.
		if (result == null || "".equals(result) || result.indexOf("{") == -1) {
			return null;
		}
		try {
			InterstitialAdInfo info = new InterstitialAdInfo();
			JSONObject obj = new JSONObject(result);
			// getString throws JSONException for an absent key, so a reply missing adurl, url,
			// adid, asq, ssq or ad_type makes the whole parse return null.
			String adurl = obj.getString("adurl");
			if (adurl != null && !"".equals(adurl)) {
				info.setAdUrl(adurl);
			}
			
			String url = obj.getString("url");
			if (url != null && !"".equals(url)) {
				info.setUrl(url);
			}
			
			String adId = obj.getString("adid");
			if (adId != null && !"".equals(adId)){
				info.setAdId(adId);
			}
			
			
			String adSeqQuery = obj.getString("asq");
			if (adSeqQuery != null && !"".equals(adSeqQuery)){
				info.setAdSeqQuery(adSeqQuery);
			}
			
			String secondSeqQuery = obj.getString("ssq");
			if(secondSeqQuery != null && !"".equals(secondSeqQuery)){
				info.setSecondSeqQuery(secondSeqQuery);
			}
			
			// optString returns an empty string for an absent key, so the fields read with it are
			// optional and stay unset.
			String type = obj.optString("type");
			if (type != null && !"".equals(type)){
				// This parseInt has no local try, so a value such as "abc" escapes as
				// NumberFormatException instead of being caught below.
				info.setType(Integer.parseInt(type));
			}
			
			String pName = obj.optString("pName");
			if (pName != null && !"".equals(pName)){
				info.setPackageName(pName);
			}

			String secondUrl = obj.optString("secondUrl");
			if(secondUrl != null && !"".equals(secondUrl)){
				info.setSecondUrl(secondUrl);
			}
			
			String adName = obj.optString("adname");
			if( adName!= null &&  !"".equals(adName)){
				info.setAdName(adName);
			}
			
			String h5Url = obj.optString("h5url");
			if( h5Url!= null &&  !"".equals(h5Url)){
				info.setH5Url(h5Url);
			}
			
			String adTime = obj.optString("ad_time");
			if(adTime != null && !"".equals(adTime)){
				try{
					// A non-numeric ad_time falls back to 5 seconds; an absent one leaves adTime
					// at 0, which getAdTimeMillis raises to 5 seconds anyway.
					info.setAdTime(Integer.parseInt(adTime));
				}catch(Exception e){
					info.setAdTime(5);
				}
			}
			
			String adType = obj.getString("ad_type");
			if (adType != null && !"".equals(adType))
				if(adType.equalsIgnoreCase("interstitial"))
					info.setAdType(adType);

			// The app id comes from CaseeInterstitialAd, not from the reply.
			info.setAid(CaseeInterstitialAd.getAppId());
			return info;
		} catch (JSONException e) {

		}
		return null;
	}

	@Override
	public String getRequestParams(Context context) {
		StringBuilder params = new StringBuilder();
		params.append("imei=");
		params.append(DeviceInfo.getDeviceId(context));
		params.append("&cid=");
		params.append(CaseeInterstitialAd.getCid());
		params.append("&imsi=");
		params.append(DeviceInfo.getSubscriberId(context));
		params.append("&ll=");
		String location = LocationTracker.getInstance(context)
				.getLocationString();
		// The ll key is always written, but its value and the loct age follow only when a location
		// is known, giving "ll=&v=..." when none is.
		if (location != null) {
			params.append(location);
			params.append("&loct=");
			params.append(LocationTracker.getInstance(context)
					.getLocationAge());
		}
		// Logs only the part built so far, before the version and screen fields.
		Debug.logDebug(params.toString());
		params.append("&v=");
		params.append("3.6");
		params.append("&osv=");
		params.append(DeviceInfo.getOsVersion());
		params.append("&ml=");
		params.append(DeviceInfo.getDeviceModel());
		params.append("&bid=");
		params.append(DeviceInfo.getBuildId());
		params.append("&nt=");
		params.append(DeviceInfo.getNetworkType(context));
		params.append("&so=");
		params.append(DeviceInfo.getNetworkOperator(context));
		params.append("&pa=");
		params.append(context.getPackageName());
		params.append("&aid=");
		params.append(CaseeInterstitialAd.getAppId());

		params.append("&h=").append(context.getResources().getDisplayMetrics().heightPixels);
		params.append("&w=").append(context.getResources().getDisplayMetrics().widthPixels);
		params.append("&ds=").append(DeviceInfo.getScreenDensity(context));
		params.append("&ad_type=").append("interstitial");
		params.append("&m=").append(CaseeInterstitialAd.getMode());
		return params.toString();
	}
}
