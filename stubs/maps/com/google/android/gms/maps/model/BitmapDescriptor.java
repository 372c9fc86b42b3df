// Plain stand-in for the Google Maps Android API's BitmapDescriptor: the image resource of a marker.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
	final int mResourceId;

	BitmapDescriptor(int resourceId) {
		mResourceId = resourceId;
	}
}
