// Stand-in for Firebase JobDispatcher's GooglePlayDriver (not served on Maven Central): only carries the context jobs run on.
package com.firebase.jobdispatcher;

import android.content.Context;

public final class GooglePlayDriver {
	final Context context;

	public GooglePlayDriver(Context context) {
		this.context = context;
	}
}
