/*
 * Formats the throwable's stack trace as text and sends it, with version and device details,
 * through RequestManager. It then passes the exception to the handler that was the default when
 * this object was constructed. The object should therefore be created before it is installed as
 * the default handler, so that the previous handler is the one chained to.
 */
package com.melrevik.dontalk2;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.melrevik.network.RequestManager;

import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.message.BasicNameValuePair;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

public class CustomExceptionHandler implements Thread.UncaughtExceptionHandler {
	private Context activity;
	private Thread.UncaughtExceptionHandler defaultUEH;
	
	private String localPath = LOCALPATH;
	private String url = SENDERRORURL;
	private String appName = APP_NAME;
	public final static String LOCALPATH = "LOCALPATH";
	public final static String SENDERRORURL = "URL";
	public final static String APP_NAME = "APP_NAME";
	public final static String ERROREEQUESR = "ERROREEQUESR";
	public final static String VERSION = "VERSION";


	public CustomExceptionHandler(Context activity) {
		this.activity = activity;
		// Remembers the earlier default so uncaughtException can chain to it.
		defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
	}

	@Override
	public void uncaughtException(Thread t, Throwable e) {
		// printStackTrace into a StringWriter yields the full trace, including causes, as one
		// string.
		final StringWriter stringWriter = new StringWriter();
		final PrintWriter printWriter = new PrintWriter(stringWriter);
		e.printStackTrace(printWriter);
		String errorReport = stringWriter.toString();
		printWriter.close();

		if (url != null) {
			sendToServer(activity, errorReport);
		}

		// Delegating afterwards keeps whatever handling the previous default handler performed.
		defaultUEH.uncaughtException(t, e);
	}

	/**
	 * The version name falls back to "1" when the package lookup fails. deviceInfo is model, SDK
	 * and release joined by commas.
	 */
	public static void sendToServer(Context context, String errorContent) {
		String versionName = "1";
		try {
			PackageInfo pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			versionName = pinfo.versionName;

		} catch (PackageManager.NameNotFoundException e) {
		}
		
		List<NameValuePair> records = new ArrayList<NameValuePair>();
		records.add(new BasicNameValuePair("versionCode", versionName));
		records.add(new BasicNameValuePair("stacktrace", errorContent));
		String deviceInfo = android.os.Build.MODEL + "," + android.os.Build.VERSION.SDK + "," + android.os.Build.VERSION.RELEASE;
		records.add(new BasicNameValuePair("deviceInfo", deviceInfo));
		
		// The records are sent as the list's text form, for example [versionCode=2.0,
		// stacktrace=..., deviceInfo=model,19,4.4].
		RequestManager.inst().reqErrorReport(context, records.toString(), false);
	}
}
