// Plain stand-in for the Google Maps Android API's GoogleMap: it keeps its markers and camera and
// draws nothing; camera moves take effect at once.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
	public interface OnMapClickListener {
		void onMapClick(LatLng point);
	}

	public interface OnMyLocationButtonClickListener {
		boolean onMyLocationButtonClick();
	}

	private final List<Marker> mMarkers = new ArrayList<Marker>();
	private CameraPosition mCamera = new CameraPosition(new LatLng(0, 0), 2);
	private OnMapClickListener mClickListener;

	public void setOnMapClickListener(OnMapClickListener listener) {
		mClickListener = listener;
	}

	/**
	 * Ignores the listener, so nothing is called back; the real GoogleMap calls it when the
	 * my-location button is tapped.
	 */
	public void setOnMyLocationButtonClickListener(OnMyLocationButtonClickListener listener) {
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(mMarkers, options.getPosition());
		mMarkers.add(marker);
		return marker;
	}

	public void animateCamera(CameraUpdate update) {
		mCamera = update.apply(mCamera);
	}

	public void stopAnimation() {
	}

	public CameraPosition getCameraPosition() {
		return mCamera;
	}

	public float getMaxZoomLevel() {
		return 21f;
	}

	public void clear() {
		mMarkers.clear();
	}

	void click(LatLng point) {
		if (mClickListener != null) {
			mClickListener.onMapClick(point);
		}
	}
}
