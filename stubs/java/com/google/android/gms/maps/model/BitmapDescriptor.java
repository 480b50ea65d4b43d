// Stand-in for Google Play services' BitmapDescriptor (not served on Maven Central): nothing is drawn, so it holds nothing.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
	BitmapDescriptor() {
	}
}
