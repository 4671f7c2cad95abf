package cn.evranex.apptrack;

public class AppInfo {

	public int appCode;
	public String appName;

	public AppInfo(int appCode, String appName) {
		this.appCode = appCode;
		this.appName = appName;
	}
}
