// Stand-in for Google Play services' SmsRetrieverClient (not served on Maven Central): no Play services host, so starting succeeds and no SMS ever arrives by itself.
package com.google.android.gms.auth.api.phone;

import com.google.android.gms.tasks.Task;

public final class SmsRetrieverClient {
	SmsRetrieverClient() {
	}

	public Task<Void> startSmsRetriever() {
		return new Task<Void>(null);
	}
}
