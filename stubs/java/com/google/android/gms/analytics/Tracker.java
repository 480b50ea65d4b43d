// Stand-in for Google Play services' analytics Tracker (not served on Maven Central): accepts every call, sends nothing.
package com.google.android.gms.analytics;

import java.util.Map;

public final class Tracker {
	Tracker() {
	}

	public void enableExceptionReporting(boolean enable) {
	}

	public void setScreenName(String screenName) {
	}

	public void send(Map<String, String> hit) {
	}
}
