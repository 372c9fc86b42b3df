// Plain stand-in for the Google Maps Android API's SupportMapFragment (the real one draws through
// the Google Play services app, which no machine here has). Its view stands for the map: a click on
// it is a tap on the map at the camera target.
package com.google.android.gms.maps;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment {
	private final GoogleMap mMap = new GoogleMap();

	public GoogleMap getMap() {
		return mMap;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = new View(getActivity());
		view.setBackgroundColor(Color.rgb(200, 230, 200));
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mMap.click(mMap.getCameraPosition().target);
			}
		});
		return view;
	}
}
