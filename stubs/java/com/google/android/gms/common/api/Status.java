// Stand-in for Google Play services' Status (not served on Maven Central): a status code that can ride in an Intent extra.
package com.google.android.gms.common.api;

import java.io.Serializable;

/**
 * Serializable here, unlike the real Status, which is Parcelable.
 */
public final class Status implements Serializable {
	private final int statusCode;

	public Status(int statusCode) {
		this.statusCode = statusCode;
	}

	public int getStatusCode() {
		return statusCode;
	}
}
