package cn.evranex.apptrack;

import android.content.Context;
import android.util.Log;

import cn.evranex.adsdk.AdNetwork;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class FirstUsageTracker {
	
	Context context;
	NotifyUtil notifyUtil;
	private TrackerListener listener;
	
	public FirstUsageTracker(Context context) {
		this.context = context;
		this.listener = null;
		this.notifyUtil = new NotifyUtil(context);
	}
	
	public FirstUsageTracker(Context context, TrackerListener listener) {
		this.context = context;
		this.listener = listener;
		this.notifyUtil = new NotifyUtil(context);
	}
	
	public void doTrackASync() {
		new Thread() {
			@Override
			public void run() {
				doTrack(listener);
			}
		}.start();
	}
	
	public void doTrack(TrackerListener listener) {
		Properties props = null;
		try {
			props = notifyUtil.loadAssetProperties("casee_pt.txt");
		} catch (Throwable e) {
			Log.e("ADSDK-TA", "casee_pt.txt not found");
		}
		if (props == null) {
			if (listener != null) listener.onFailed();
			return;
		}

		Properties logs = null;
		try {
			logs = notifyUtil.loadProperties("pt.log");
		} catch (Throwable e) {
			Log.e("ADSDK-TA", e.getMessage(), e);
		}
		
		if (logs == null) {
			logs = new Properties();
		}
		if ("1".equals(logs.getProperty("fu"))) return;
		
		String url = "http://wap.adsdk.example/mo/fee.jsp";
		Map paramsMap = buildTrackingParams(props);
		boolean success = paramsMap != null && notifyUtil.postTrackData(url, paramsMap);
		
		if (success) {
			logs.setProperty("fu", "1");
			try {
				notifyUtil.saveProperties("pt.log", logs);
			} catch (Throwable e) {
				Log.e("ADSDK-TA", e.getMessage(), e);
			}
			if (listener != null) listener.onSuccess();
		} else {
			if (listener != null) listener.onFailed();
		}
	}
	
	private Map buildTrackingParams(Properties props) {
		String aid = props.getProperty("aid");
		String cid = props.getProperty("cid");
		String did = AdNetwork.getDeviceId(context);
		
		if (isBlank(aid) || isBlank(cid) || isBlank(did)) {
			return null;
		}
		
		Map params = new HashMap(3);
		params.put("aid", aid);
		params.put("cid", cid);
		params.put("did", did);
		params.put("key", new StringBuilder(aid).append("-").append(cid).append("-").append(did).toString());
		params.put("time", new SimpleDateFormat("yyyyMMdd").format(new Date()));
		return params;
	}
	
	private boolean isBlank(String s) {
		return s == null || s.trim().equals("");
	}
	
	public static interface TrackerListener {

		public void onSuccess(); 
		
		public void onFailed();
		
	}
}
