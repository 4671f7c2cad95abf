package cn.evranex.adsdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.util.Log;

import cn.evranex.adsdk.common.Debug;
import cn.evranex.adsdk.gifview.GifImageView;

import java.io.InputStream;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * represent ad meta data
 */
public class AdData {
	public String labelOne = "飞鱼推荐";
	public String labelTwo = "测试状态";
	private String logoUrl;
	private Drawable icon;
	private String adText;
	private String adUrl;
	private String url;
	private Context context;

	private String adId;
	private String sourceId;
	private String ssq;
	private String asq;
	private String pName;
	private String secondUrl;
	private boolean gif = false;
	/**
	 * Stays -1 when the response has no usable "it" value.
	 */
	private int refreshInterval = -1;
	private boolean video;
	private String richType;
	private String adName;
	private String h5Url;
	private int type;
	private String pending;
	private AtomicBoolean ready = new AtomicBoolean();
	private String adType;
	private String clickTwice;

	public int getRefreshInterval() {
		return refreshInterval;
	}

	public void setRefreshInterval(int refreshInterval) {
		this.refreshInterval = refreshInterval;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	/**
	 * Private, so instances come only from fromJson.
	 */
	private AdData(Context context) {
		this.context = context;
	}

	public void setAdText(String adText) {
		this.adText = adText;
	}

	public String getPending() {
		return pending;
	}

	public String getAdText() {
		// A missing ad text falls back to a fixed string rather than returning null.
		return adText == null ? "Ads by feiyu" : adText;
	}

	/**
	 * The gif and video flags are only ever set here and never cleared. A null logoUrl throws;
	 * fromJson only passes non-empty values.
	 */
	public void setLogoUrl(String logoUrl) {
		// The extension is whatever follows the last dot, compared case-insensitively; for "a.GIF"
		// that is "GIF", so gif is set.
		if (logoUrl.substring(logoUrl.trim().lastIndexOf(".") + 1).equalsIgnoreCase("gif"))
			gif = true;
		// A logo ending in mp4 or 3gp marks the ad as video instead of an image.
		if (logoUrl.substring(logoUrl.trim().lastIndexOf(".") + 1).equalsIgnoreCase("mp4") || logoUrl.substring(logoUrl.trim().lastIndexOf(".") + 1).equalsIgnoreCase("3gp")) {
			setVideo(true);
		}
		this.logoUrl = logoUrl;
	}

	/**
	 * Loads lazily and caches the result; a failed download falls back to the platform default
	 * icon, so repeated calls do not refetch.
	 */
	public Drawable getIcon() {
		if (icon != null)
			return icon;
		if (logoUrl != null) {
			Debug.logDebug("iconUrl:" + logoUrl);
			icon = ImageCache.loadDrawable(context, logoUrl);
		}
		// If the default icon also fails to load, icon stays null and the next call tries the
		// download again.
		if (icon == null) {
			// loadDefaultIcon stores into icon itself, so its return value is not needed here.
			loadDefaultIcon();
		}
		return icon;
	}

	/**
	 * On success this replaces the cached icon, even one already downloaded.
	 */
	public Drawable loadDefaultIcon() {
		try {
			icon = context.getResources().getDrawable(android.R.drawable.sym_def_app_icon);
		} catch (Exception e) {
			Log.e("FEIYU-AD", e.getMessage(), e);
		}
		return icon;
	}

	/**
	 * The threadSafe flag is not used; returns null when there is no logo or the stream cannot be
	 * fetched.
	 */
	public GifImageView loadGifView(boolean threadSafe) {
		if (logoUrl != null) {
			// The view is created before the stream is checked, and it is dropped when the stream
			// is null.
			GifImageView gifView = new GifImageView(context);
			InputStream stream = ImageCache.loadGifStream(context, logoUrl);
			if (stream == null)
				return null;
			gifView.setGifStream(stream);
			return gifView;
		} else {
			return null;
		}
	}

	/**
	 * Densities of 1.5 and above get the larger bundled image; any decode failure yields null.
	 */
	public Bitmap loadDefaultBitmap(float density) {
		Bitmap bitmap = null;
		try {
			// For example, density 2.0 loads recommend240.png and density 1.0 loads
			// recommend160.png.
			if (density >= 1.5f) {
				bitmap = BitmapFactory.decodeStream(AdData.class
						.getResourceAsStream("recommend240.png"));
			} else {
				bitmap = BitmapFactory.decodeStream(AdData.class
						.getResourceAsStream("recommend160.png"));
			}
		} catch (Exception e) {
		}
		return bitmap;
	}

	public void setAdUrl(String adUrl) {
		this.adUrl = adUrl;
	}

	public String getAdUrl() {
		// A missing ad URL falls back to a fixed default address.
		return this.adUrl == null ? "http://www.feiyu.example" : adUrl;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getUrl() {
		return this.url;
	}

	/**
	 * Returns null for null, empty or brace-free input, for any JSON error and for a non-numeric
	 * type.
	 */
	public static AdData fromJson(Context context, String adv) {
		if (adv == null || "".equals(adv) || adv.indexOf("{") == -1) {
			return null;
		}
		try {
			// The whole raw response is logged.
			Debug.logInfo("getAd" + adv);
			AdData ad = new AdData(context);
			JSONObject json = new JSONObject(adv);

			// getString throws on a missing key, so ulogo, adtext1, adurl, url, adid, asq and ssq
			// are required; the later optString fields may be absent.
			String logoUrl = json.getString("ulogo");
			if (logoUrl != null && !"".equals(logoUrl)) {
				ad.setLogoUrl(logoUrl);
			}
			String adText = json.getString("adtext1");
			if (adText != null && !"".equals(adText)) {
				ad.setAdText(adText);
			}
			String adUrl = json.getString("adurl");
			if (adUrl != null && !"".equals(adUrl)) {
				ad.setAdUrl(adUrl);
			}
			String url = json.getString("url");
			if (url != null && !"".equals(url)) {
				ad.setUrl(url);
			}
			String adId = json.getString("adid");
			if (adId != null && !"".equals(adId)) {
				ad.setAdId(adId);
			}
			String asq = json.getString("asq");
			if (asq != null && !"".equals(asq)) {
				ad.setAsq(asq);
			}
			String ssq = json.getString("ssq");
			if (ssq != null && !"".equals(ssq)) {
				ad.setSsq(ssq);
			}
			// A non-numeric type throws NumberFormatException, which gives no ad, as a JSON error does.
			String type = json.optString("type", "0");
			if (type != null && !"".equals(type)) {
				ad.setType(Integer.parseInt(type));
			}
			String pName = json.optString("pName");
			if (pName != null && !"".equals(pName)) {
				ad.setPName(pName);
			}
			String secondUrl = json.optString("secondUrl");
			if (secondUrl != null && !"".equals(secondUrl)) {
				ad.setSecondUrl(secondUrl);
			}
			String richtype = json.optString("richtype");
			if (richtype != null && !"".equals(richtype)) {
				ad.setRichType(richtype);
			}
			String adname = json.optString("adname");
			if (adname != null && !"".equals(adname)) {
				ad.setAdName(adname);
			}
			String refreshInterval = json.optString("it");
			if (refreshInterval != null && !"".equals(refreshInterval)) {
				try {
					// Unlike type, a bad refresh interval is logged and left at -1.
					ad.setRefreshInterval(Integer.parseInt(refreshInterval));
				} catch (NumberFormatException e) {
					Log.e("FEIYU-AD", e.getMessage(), e);
				}
			}
			// The source id is whatever site id is current at parse time, not a value from the
			// JSON.
			ad.setSourceId(CaseeAdView.getSiteId());
			String h5url = json.optString("h5url");
			if (h5url != null && !"".equals(h5url)) {
				ad.setH5Url(h5url);
				// An h5url forces type 10, overriding any parsed type, so it must stay after the
				// type parsing.
				ad.setType(10);
			}
			
			String clickTwice = json.optString("clickTwice");
	        // Only the exact string "1" enables click-twice; anything else, including absence,
	        // stores "0".
	        if (clickTwice != null && !"".equals(clickTwice) && clickTwice.equals("1")) {
	        	ad.setClickTwice("1");
	        }else{
	        	ad.setClickTwice("0");
	        }
	        
	        String aType = json.optString("adType");
	        if (aType != null && !"".equals(aType)) {
	        	// Unknown or missing ad types collapse to "pageurl", so getAdType is never null
	        	// after parsing.
	        	if(aType.equals("pageurl")){
	        		ad.setAdType("pageurl");
		        }else if(aType.equals("tel")){
		        	ad.setAdType("tel");
		        }else if(aType.equals("market")){
		        	ad.setAdType("market");
		        }else if(aType.equals("download")){
		        	ad.setAdType("download");
		        }else if(aType.equals("brs")){
		        	Debug.trace();
		        	ad.setAdType("brs");
		        }else{
		        	ad.setAdType("pageurl");
		        }
	        }else{
	        	ad.setAdType("pageurl");
	        }
			
			return ad;
		} catch (JSONException | NumberFormatException e) {
			Log.e("FEIYU-AD", e.getMessage(), e);
		}

		return null;
	}

	public String getAdId() {
		return adId;
	}

	public void setAdId(String adId) {
		this.adId = adId;
	}

	public String getSourceId() {
		return sourceId;
	}

	public void setSourceId(String sourceId) {
		this.sourceId = sourceId;
	}

	public String getSsq() {
		return ssq;
	}

	public void setSsq(String ssq) {
		this.ssq = ssq;
	}

	public String getAsq() {
		return asq;
	}

	public void setAsq(String asq) {
		this.asq = asq;
	}

	public void setPName(String pName) {
		this.pName = pName;

	}

	public String getPName() {
		return pName;
	}

	public void setSecondUrl(String secondUrl) {
		this.secondUrl = secondUrl;

	}

	public String getSecondUrl() {
		return secondUrl;
	}

	public boolean isGif() {
		return gif;
	}

	public void setVideo(boolean video) {
		this.video = video;
	}

	public void setRichType(String richType) {
		this.richType = richType;
	}

	public void setAdName(String adName) {
		this.adName = adName;
	}

	public String getAdName() {
		return adName;
	}

	public void setH5Url(String h5Url) {
		this.h5Url = h5Url;
	}

	public String getH5Url() {
		return h5Url;
	}

	public synchronized void setReady(boolean ready) {
		this.ready.set(ready);
	}

	public synchronized boolean isReady() {
		return ready.get();
	}

	public void setAdType(String adType) {
		this.adType = adType;
	}

	public String getAdType() {
		return adType;
	}

	public void setClickTwice(String clickTwice) {
		this.clickTwice = clickTwice;
	}

	public String getClickTwice() {
		return clickTwice;
	}
	
}
