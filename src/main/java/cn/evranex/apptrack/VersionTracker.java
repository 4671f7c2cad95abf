/*
 * Holds a context, a NotifyUtil over it and the app's package name, and defines no behavior beyond
 * construction.
 */
package cn.evranex.apptrack;

import android.content.Context;

public final class VersionTracker {

	Context context;
	NotifyUtil notifier;
	String packageName;

	public VersionTracker(Context context) {
		this.context = context;
		notifier = new NotifyUtil(context);
		packageName = context.getPackageName();
	}
}
