/*
 * Holds one interstitial ad parsed from a server reply; InterstitialAdLoader fills it through the
 * setters, and only the H5 address, the display time and the ready flag can be read back.
 */
package cn.evranex.adsdk.interstitial;

final class InterstitialAdInfo {
	private String adUrl;
	private String url;
	private String adId;
	private String adSeqQuery;
	private String secondSeqQuery;
	private String aid;
	private int type;
	private String packageName;
	private String secondUrl;
	private String adName;
	private String h5Url;
	private int adTime;
	private String adType;
	
	private boolean ready;
	public final int STATE_IDLE = 0;
	public final int STATE_LOADED = 1;
	
	public void setType(int type) {
		this.type = type;
	}
	
	public void setAdUrl(String url) {
		this.adUrl = url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setAdId(String adId) {
		this.adId = adId;
	}

	public void setAid(String aid) {
		this.aid = aid;
	}

	public void setSecondSeqQuery(String secondSeqQuery) {
		this.secondSeqQuery = secondSeqQuery;
	}

	public void setAdSeqQuery(String adSeqQuery) {
		this.adSeqQuery = adSeqQuery;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public void setSecondUrl(String secondUrl) {
		this.secondUrl = secondUrl;
	}
	
	public void setAdName(String adName) {
		this.adName = adName;
	}

	public void setH5Url(String h5Url) {
		this.h5Url = h5Url;
	}

	public String getH5Url() {
		return this.h5Url;
	}
	
	/**
	 * The value is in seconds; getAdTimeMillis converts it.
	 */
	public void setAdTime(int secends) {
		this.adTime = secends;
	}
	
	// Display time is at least 5 seconds.
	public long getAdTimeMillis(){
		// The clamp writes back into adTime, so a stored 3 becomes 5 and this returns 5000, while
		// a stored 8 returns 8000.
		if(adTime < 5)
			adTime = 5;
		
		// Multiplying by 1000L keeps the product in long arithmetic.
		return adTime*1000L;
	}

	public void setAdType(String adType){
		this.adType = adType;
	}
	
	/**
	 * Nothing sets ready, so this returns false.
	 */
	public boolean isReady() {
		return this.ready;
	}
}
