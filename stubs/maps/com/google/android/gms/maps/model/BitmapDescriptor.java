// Plain stand-in for the Google Maps Android API's BitmapDescriptor: a marker's image, which this
// stand-in does not draw.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
	BitmapDescriptor() {
	}
}
