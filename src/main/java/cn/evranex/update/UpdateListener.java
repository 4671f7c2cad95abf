package cn.evranex.update;

/**
 * Implementers must handle both outcomes: success gives URL and content, failure a message.
 */
public interface UpdateListener {
	/**
	 * 获取更新通过信息回调接口.
	 * 
	 * @param downloadUrl
	 * @param updateContent
	 */
	void getGetUpdateMessageSuccessed(String downloadUrl,String updateContent);
	
	/**
	 * 获取更新失败回调接口.
	 * 
	 * @param message
	 */
	void getGetUpdateMessageFailed(String message);
}
