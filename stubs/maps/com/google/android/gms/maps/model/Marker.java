// Plain stand-in for the Google Maps Android API's Marker: a position on the map that keeps it.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
	private final List<Marker> mMap;
	private LatLng mPosition;

	public Marker(List<Marker> map, LatLng position) {
		mMap = map;
		mPosition = position;
	}

	public LatLng getPosition() {
		return mPosition;
	}

	public void setPosition(LatLng position) {
		mPosition = position;
	}

	public void remove() {
		mMap.remove(this);
	}
}
