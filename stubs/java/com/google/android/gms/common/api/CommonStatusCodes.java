// Stand-in for Google Play services' CommonStatusCodes (not served on Maven Central): the status codes the app switches on.
package com.google.android.gms.common.api;

public class CommonStatusCodes {
	public static final int SUCCESS = 0;
	public static final int TIMEOUT = 15;

	protected CommonStatusCodes() {
	}
}
