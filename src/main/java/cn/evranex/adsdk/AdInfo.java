package cn.evranex.adsdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.util.Log;

import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

import cn.evranex.adsdk.gifview.GifImageView;

public class AdInfo {
    private Context context;
    private Drawable drawable;
    private String mediaUrl;
    private String adUrl;
    private String adText;
    private String url;
    private String packageName;
    private boolean gif = false;
    private boolean ready = false;

    // 富媒体相关字段
    private int type ;
    private String description ;
    private String secondUrl;
    private String richType;

    private String adId;
    private String slotId;
    private String width;
    private String height;

    private int refreshInterval = -1;
    
    private boolean video ;

    // labels
    public String labelOne = "\u67b6\u52bf\u63a8\u8350";
    public String labelTwo = "\u6d4b\u8bd5\u72b6\u6001";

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

    private AdInfo(Context context) {
        this.context = context;
    }

    public void setAdText(String _adText) {
        this.adText = _adText;
    }

    public String getDescription() {
        return description;
    }
    
    public String getAdText() {
        if (adText == null)
            return "Ads by adhost";
        return adText;
    }

    public void setMediaUrl(String _url) {
    	/**
    	 * 检验广告图片是否是GIF格式，以及是否是视频
    	 */
    	String tmp = _url.substring(_url.trim().lastIndexOf(".")+1);
    	if(tmp.equalsIgnoreCase("gif")){
    		gif = true;
    	}
    	if(_url.substring(_url.trim().lastIndexOf(".")+1).equalsIgnoreCase("mp4") ||_url.substring(_url.trim().lastIndexOf(".")+1).equalsIgnoreCase("3gp")){
    		setVideo(true);
    	}
        this.mediaUrl = _url;
    }

    // 直接返回Drawable，未处理gif
    public Drawable getDrawable() {
        if (this.drawable != null)
            return this.drawable;
        if (this.mediaUrl != null) {
        	this.drawable = ImageCache.loadDrawable(context, mediaUrl);
        }
        
        if(this.drawable== null)
        	loadDefaultDrawable();
        	
        return this.drawable;
    }

    public Drawable loadDefaultDrawable(){
    	 try{
    		 // 系统默认图标
         	this.drawable = context.getResources().getDrawable(android.R.drawable.sym_def_app_icon);
         }catch(Exception e){
         	Log.e("ADHOST-AD", e.getMessage(), e);
         }
         return this.drawable;
    }
    
    // 创建gif视图
    public GifImageView createGifView(boolean isCleanup) {
        if (mediaUrl != null) {
            GifImageView gifView = new GifImageView(context);
            InputStream is = ImageCache.loadGifStream(context, mediaUrl);
            if(is == null) return null;
            gifView.setGifStream(is);
            return gifView;
        }
        return null;
    }
    
	public Bitmap loadRecommendIcon(float mScale) {
		Bitmap bitmap = null;
		Log.i("ADHOST-AD", "mScale=" + mScale);
		try {
			if (mScale >= 1.5) {
				bitmap = BitmapFactory.decodeStream(AdInfo.class.getResourceAsStream("recommend240.png"));
				Log.i("ADHOST-AD", "getCaseeCommendIcon recommend240.png");
			} else {
				bitmap = BitmapFactory.decodeStream(AdInfo.class.getResourceAsStream("recommend160.png"));
				Log.i("ADHOST-AD", "getCaseeCommendIcon recommend160.png");

			}
		} catch (Exception e) {
			Log.e("ADHOST-AD", e.getMessage(), e);
		}
		return bitmap;
	}

    public void setAdUrl(String adUrl) {
        this.adUrl = adUrl;
    }

    public String getAdUrl() {
        if (adUrl == null)
            return "http://www.adhost.example";
        return adUrl;
    }

    public void setUrl(String _url) {
        this.url = _url;
    }

    public String getUrl() {
        return this.url;
    }

    public static AdInfo parseAd(Context context, String res) {
        if (res != null && !"".equals(res) && res.indexOf("{") != -1) {
            try {
                AdInfo ad = new AdInfo(context);
                JSONObject json = new JSONObject(res);
                String mediaUrl = json.getString("ulogo");
                if (mediaUrl != null && !"".equals(mediaUrl)) {
                    ad.setMediaUrl(mediaUrl);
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

                String height = json.getString("asq");
                if (height != null && !"".equals(height)) {
                    ad.setHeight(height);
                }

                String width = json.getString("ssq");
                if (width != null && !"".equals(width)) {
                    ad.setWidth(width);
                }

                String type = json.optString("type", "0");
                if (type != null && !"".equals(type)) {
                    ad.setType(Integer.parseInt(type));
                }

                String packageName = json.optString("pName");
                if (packageName != null && !"".equals(packageName)) {
                    ad.setPackageName(packageName);
                }

                String secondUrl = json.optString("secondUrl");
                if (secondUrl != null && !"".equals(secondUrl)) {
                    ad.setSecondUrl(secondUrl);
                }

                String richType = json.optString("richtype");
                if (richType != null && !"".equals(richType)) {
                    ad.setRichType(richType);
                }

                /**
                 * 刷新间隔(毫秒)
                 */

                String it = json.optString("it");
                if (it != null && !"".equals(it)) {
                	try {
                        ad.setRefreshInterval(Integer.parseInt(it));
					} catch (NumberFormatException e) {
						Log.e("ADHOST-AD", e.getMessage(), e);
					}
                }
                
                ad.setSlotId(CaseeAdView.getSiteId());

                return ad;
            } catch (JSONException | NumberFormatException e) {
            	Log.e("ADHOST-AD", e.getMessage(), e);
                return null;
            }
        }
        Log.e("ADHOST-AD", "JSON = " + res);
        return null;
    }

    public String getAdId() {
        return adId;
    }

    public void setAdId(String adId) {
        this.adId = adId;
    }

    public String getSlotId() {
        return slotId;
    }
/**
 * slotId默认为CaseeAdView.getSiteId()
 * @param slotId
 */
    public void setSlotId(String slotId) {
        this.slotId = slotId;
    }

    public String getWidth() {
        return width;
    }

    public void setWidth(String width) {
        this.width = width;
    }

    public String getHeight() {
        return height;
    }

    public void setHeight(String height) {
        this.height = height;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getPackageName() {
        return packageName;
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
}
