// Plain stand-in for the Google Maps Android API's MarkerOptions.
package com.google.android.gms.maps.model;

public final class MarkerOptions {
	private LatLng mPosition;

	public MarkerOptions position(LatLng position) {
		mPosition = position;
		return this;
	}

	public MarkerOptions icon(BitmapDescriptor icon) {
		return this;
	}

	public LatLng getPosition() {
		return mPosition;
	}
}
