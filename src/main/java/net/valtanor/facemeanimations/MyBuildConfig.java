package net.valtanor.facemeanimations;

import android.content.pm.ApplicationInfo;

public class MyBuildConfig {
	/**
	 * Whether the app was built debuggable.
	 */
	public static boolean isDebugBuild() {
		return (MApplication.getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
	}
}
