/*
 * Pairs a numeric app id with a name in public mutable fields.
 */
package cn.evranex.apptrack;

public final class AppInfo {
	public int appId;
	public String appName;

	public AppInfo(int aid, String name) {
		this.appId = aid;
		this.appName = name;
	}
}
