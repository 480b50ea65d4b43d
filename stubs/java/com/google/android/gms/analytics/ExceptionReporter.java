// Stand-in for Google Play services' analytics ExceptionReporter (not served on Maven Central): reports nothing, hands each crash on to the previous handler.
package com.google.android.gms.analytics;

import android.content.Context;

public final class ExceptionReporter implements Thread.UncaughtExceptionHandler {
	private final Thread.UncaughtExceptionHandler previous;

	public ExceptionReporter(Tracker tracker, Thread.UncaughtExceptionHandler previous, Context context) {
		this.previous = previous;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable error) {
		if (previous != null) {
			previous.uncaughtException(thread, error);
		}
	}
}
