// Stand-in for support-v4's ContextCompat: 19.1.0's members plus checkSelfPermission and getDrawable (newer than
// 19.1.0; Glide 4.8.0 calls them when it starts a request). Comes before support-v4 on the classpath.
package android.support.v4.content;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Process;

import java.io.File;

public class ContextCompat {

	public static boolean startActivities(Context context, Intent[] intents) {
		return startActivities(context, intents, null);
	}

	public static boolean startActivities(Context context, Intent[] intents, Bundle options) {
		context.startActivities(intents, options);
		return true;
	}

	public static File[] getObbDirs(Context context) {
		return context.getObbDirs();
	}

	public static File[] getExternalFilesDirs(Context context, String type) {
		return context.getExternalFilesDirs(type);
	}

	public static File[] getExternalCacheDirs(Context context) {
		return context.getExternalCacheDirs();
	}

	public static int checkSelfPermission(Context context, String permission) {
		return context.checkPermission(permission, Process.myPid(), Process.myUid());
	}

	public static Drawable getDrawable(Context context, int id) {
		return context.getDrawable(id);
	}
}
