package cn.evranex.adsdk.gifview;

/**
 * Callback for GIF decoding progress; implementers must handle both success and failure outcomes.
 */
public interface GifAction {

	/**
	 * 
	 * @param result  true：GIF解码成功；false：GIF解码失败 
	 * @param frameIndex  已解码的帧数，全部解码结束时为-1
	 */
	void onParseComplete(boolean result, int frameIndex);
}
