// Plain stand-in for the Google Maps Android API's CameraUpdate: a target and, when given, a zoom.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {
	private final LatLng mTarget;
	private final Float mZoom;

	CameraUpdate(LatLng target, Float zoom) {
		mTarget = target;
		mZoom = zoom;
	}

	CameraPosition apply(CameraPosition from) {
		return new CameraPosition(mTarget, mZoom != null ? mZoom : from.zoom);
	}
}
