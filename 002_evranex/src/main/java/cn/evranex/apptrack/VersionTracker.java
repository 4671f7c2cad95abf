package cn.evranex.apptrack;

import android.content.Context;

public class VersionTracker {
	
	Context context;
	NotifyUtil notifyUtil;
	String packageName;
	
	public VersionTracker(Context context) {
		this.context = context;
		this.notifyUtil = new NotifyUtil(context);
		this.packageName = context.getPackageName();
	}
}
