// Stand-in for Google Play services' Marker (not served on Maven Central): keeps its position; title, snippet and icon are not drawn.
package com.google.android.gms.maps.model;

public final class Marker {
	private final LatLng position;

	public Marker(MarkerOptions options) {
		this.position = options.position;
	}

	public LatLng getPosition() {
		return position;
	}

	public void setTitle(String title) {
	}

	public void setSnippet(String snippet) {
	}

	public void setIcon(BitmapDescriptor icon) {
	}
}
