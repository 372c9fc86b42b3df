/*
 * Lets the user choose a point on a map with one marker and turns it into address fields on the
 * shared order held by EBController. The marker is placed from the order's stored drop-off
 * location, the first location fix, a map tap, a picked nearby place or a typed address that is
 * geocoded. Most marker moves go through moveToLocation, which starts a background reverse-geocode
 * that fills mAddress and the address label. The OK button copies the marker position and mAddress
 * into the order and closes the screen. The three tasks do lookups off the UI thread and share the
 * marker, mAddress and the label with the activity.
 */
package com.brivivo.android.easybooking;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.tallavel.android.easybooking.R;
import com.brivivo.android.easybooking.common.GoogleMapsHelper;
import com.brivivo.android.easybooking.common.Helper;
import com.brivivo.android.easybooking.common.Order;
import com.brivivo.android.easybooking.data.Place;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The activity is its own LocationListener: it registers itself in onCreate and unregisters in
 * onDestroy.
 */
public class LocationActivity extends FragmentActivity implements LocationListener {

	private static final String TAG = "LocationActivity";
	
	/**
	 * Latest fix from onLocationChanged; null until the first fix, so the current-location button
	 * does nothing before then.
	 */
	private Location mLocation = null;
	private GoogleMap mGoogleMap;
	private LocationManager mLocationManager;
	private TextView mTitleLabel;
	private TextView mAddressLabel;
	/**
	 * The single map marker, created on the first move and repositioned afterwards; null means no
	 * point has been chosen yet, and every lookup and save reads its position.
	 */
	private Marker mMarker = null;
	/**
	 * Address for the marker's point, set by either lookup task; cleared when a reverse lookup
	 * starts, so saveAddress writes address fields only once a lookup has finished with a result.
	 */
	private Address mAddress = null;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Has to come before setContentView; it enables the title-bar spinner that FindAddressTask
		// turns on and off.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		
		setContentView(R.layout.location);
		
		mTitleLabel = (TextView) findViewById(R.id.title);
		mAddressLabel = (TextView) findViewById(R.id.address);
		mAddressLabel.setText(R.string.finding_address);
		
		mGoogleMap = ((SupportMapFragment) getSupportFragmentManager()
				.findFragmentById(R.id.mapView)).getMap();
		mGoogleMap
				.setOnMyLocationButtonClickListener(new GoogleMap.OnMyLocationButtonClickListener() {
					@Override
					public boolean onMyLocationButtonClick() {
						// Returning false keeps the map's default behaviour of moving the camera
						// to the device location.
						return false;
					}
				});
		mGoogleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
			@Override
			public void onMapClick(LatLng point) {
				// A tap moves the marker without changing the zoom, then reverse-geocodes the new
				// point.
				moveToLocation(point, false);
			}
		});

		ImageButton currentLocationButton = (ImageButton) findViewById(R.id.current_location_button);
		currentLocationButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Move to current location if available
				if (mLocation != null) {
					moveToLocation(new LatLng(mLocation.getLatitude(), mLocation
							.getLongitude()), true);
				}
			}
		});
		
		// Set the Edit button click listener
		Button editButton = (Button) findViewById(R.id.edit_button);
		editButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				editAddress();
			}
		});
		
		// Set the Places button click listener
		Button placesButton = (Button) findViewById(R.id.places_button);
		placesButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				findPlacesNearMe();
			}
		});
		
		Button okButton = (Button) findViewById(R.id.ok_button);
		okButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				saveAddress();
			}
		});
		
		// Set the cancel button click listener
		Button cancelButton = (Button) findViewById(R.id.cancel_button);
		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		mLocationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
		
		Criteria criteria = new Criteria();
		criteria.setPowerRequirement(Criteria.POWER_MEDIUM);
		criteria.setAccuracy(Criteria.ACCURACY_FINE);
		
		// With enabledOnly set to true this yields null when no matching provider is enabled; then
		// no updates are requested and mLocation stays null.
		String provider = mLocationManager.getBestProvider(criteria, true);
		if (provider != null) {
			// Zero time and distance deliver every update, but only the first one moves the
			// marker, because onLocationChanged checks whether a marker already exists.
			mLocationManager.requestLocationUpdates(provider, 0, 0, this);
		}
		
		// The prompt appears when either GPS or network is off, not only when both are; its only
		// button opens the system location settings.
		if (!mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || 
			!mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.no_location_services);
			builder.setMessage(R.string.prompt_location_services);
			builder.setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
							startActivity(intent);
						}
					});

			AlertDialog alertDialog = builder.create();
			alertDialog.setCanceledOnTouchOutside(false);
			alertDialog.show();
		}
		
		// Prefills the label from the stored order; a stored location also places the marker, so
		// later fixes no longer move it, and its reverse lookup replaces this label text.
		Order order = EBController.getInstance().getOrder();
		if (order != null) {
			mAddressLabel.setText(Helper.getInstance().concatenateStrings(order.getDropoffAddress(), 
					order.getDropoffCity(), order.getDropoffState(), order.getDropoffZipcode()));
			
			
			if (order.getDropoffLocation() != null) {
				moveToLocation(order.getDropoffLocation(), true);
			}
		}
		
	}

	@Override
	protected void onDestroy() {
		// Stops the updates requested in onCreate so the listener is not called after the activity
		// is gone.
		mLocationManager.removeUpdates(this);
		super.onDestroy();
	}

	/**
	 * Back does nothing, so the screen closes only through the OK or Cancel buttons.
	 */
	@Override
	public void onBackPressed() { }

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Consumes the back key so it reaches the empty handler above instead of the default one.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			onBackPressed();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Creates the marker on first use and moves it afterwards; with focus the camera zooms to five
	 * levels below the map's maximum, for example 16 when the maximum is 21, and a reverse lookup
	 * always follows.
	 */
	private void moveToLocation(LatLng latlng, boolean focus) {
		if (mMarker == null) {
			mMarker = mGoogleMap.addMarker(new MarkerOptions().position(latlng)
					.icon(BitmapDescriptorFactory
							.fromResource(R.drawable.user)));
		} else {
			mMarker.setPosition(latlng);
		}

		if (focus) {
			CameraUpdate cameraUpdate = CameraUpdateFactory
					.newLatLngZoom(latlng,
							mGoogleMap.getMaxZoomLevel() - 5);
			
			mGoogleMap.animateCamera(cameraUpdate);
		}

		findCurrentAddress();
	}

	private void findCurrentAddress() {
		// Nothing to look up before a marker exists.
		if (mMarker != null) {
			// The address of the previous point no longer fits the marker until this lookup ends.
			mAddress = null;
			FindAddressTask task = new FindAddressTask(getApplicationContext());
			task.execute(mMarker.getPosition());
		}
	}

	/**
	 * Centres the search on the marker, or on the camera target when no point has been chosen, and
	 * passes 200 as the radius to the places helper.
	 */
	private void findPlacesNearMe() {
		LatLng centerPoint = null;
		
		if (mMarker != null) {
			centerPoint = mMarker.getPosition();
		} else {
			centerPoint = mGoogleMap.getCameraPosition().target;
		}
		
		PlacesNearMeTask task = new PlacesNearMeTask(centerPoint, 200);
		task.execute();
	}
	
	/**
	 * Shows a form for street, city, state and zip and geocodes what the user types.
	 */
	private void editAddress() {
		LayoutInflater inflater = LayoutInflater.from(this);
		final View addressView = inflater.inflate(
				R.layout.address, null);

		AlertDialog.Builder addressDialogBuilder = new AlertDialog.Builder(this);
		addressDialogBuilder.setMessage(R.string.edit_address);
		addressDialogBuilder.setView(addressView);
		addressDialogBuilder.setCancelable(false);

		final EditText streetField = (EditText) addressView
				.findViewById(R.id.street);
		final EditText cityField = (EditText) addressView
				.findViewById(R.id.city);
		final EditText stateField = (EditText) addressView
				.findViewById(R.id.state);
		final EditText zipcodeField = (EditText) addressView
				.findViewById(R.id.zipcode);

		// The listener is attached in onShow instead, because a listener given to the builder
		// would close the dialog on every click, including clicks with empty input.
		addressDialogBuilder.setPositiveButton(android.R.string.ok, null);
		addressDialogBuilder.setNegativeButton(android.R.string.cancel,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						dialogInterface.cancel();
					}
				});

		final AlertDialog dialog = addressDialogBuilder.create();
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {

			@Override
			public void onShow(DialogInterface dialogInterface) {
				Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
				if (button != null) {
					button.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							String address = Helper.getInstance().concatenateStrings(
									streetField.getText().toString(),
									cityField.getText().toString(),
									stateField.getText().toString(),
									zipcodeField.getText().toString());

							// When the joined text is empty the dialog stays open and a message is
							// shown.
							if (TextUtils.isEmpty(address)) {
								Helper.getInstance().showMessage(LocationActivity.this,
										R.string.invalid_address);
							} else {
								dialog.dismiss();

								// The four field values are passed separately so the task can
								// later write them over the geocoded address parts.
								FindCoordinateTask task = new FindCoordinateTask(
										LocationActivity.this,
										streetField.getText().toString(),
										cityField.getText().toString(),
										stateField.getText().toString(),
										zipcodeField.getText().toString());

								task.execute();
							}
						}
					});
				}
			}
		});

		dialog.show();
	}
	
	/**
	 * Writes the marker position and the looked-up address into the order, then always finishes,
	 * even without an order.
	 */
	private void saveAddress() {
		Order order = EBController.getInstance().getOrder();
		if (order != null) {
			if (mMarker != null) {
				order.setDropoffLocation(mMarker.getPosition());
			}
			
			if (mAddress != null) {
				// Street is the house number and street name joined by one space, for example "12"
				// and "Main St" give "12 Main St"; a missing number gives just "Main St".
				String street = "";
				if (mAddress.getSubThoroughfare() != null) {
					street = street + mAddress.getSubThoroughfare();
				}
				
				if (mAddress.getThoroughfare() != null) {
					if (street.length() > 0) {
						street += " ";
					}
					
					street = street + mAddress.getThoroughfare();
				}
				
				order.setDropoffAddress(street);
				
				// City falls back from locality to sublocality to sub-admin area; if all are empty
				// the order keeps its previous city.
				if (TextUtils.isEmpty(mAddress.getLocality()) == false) {
					order.setDropoffCity(mAddress.getLocality());
				} else if (TextUtils.isEmpty(mAddress.getSubLocality()) == false) {
					order.setDropoffCity(mAddress.getSubLocality());
				} else if (TextUtils.isEmpty(mAddress.getSubAdminArea()) == false) {
					order.setDropoffCity(mAddress.getSubAdminArea());
				}
				
				// State, zip and country are overwritten even when the address holds null for
				// them.
				order.setDropoffState(mAddress.getAdminArea());
				order.setDropoffZipcode(mAddress.getPostalCode());
				order.setDropoffCountry(mAddress.getCountryCode());
			}

			// Stores the same order object back on the controller.
			EBController.getInstance().setOrder(order);
		}
		
		finish();
	}

	@Override
	public void onLocationChanged(Location location) {
		// Only the first fix places the marker, so a point the user has picked is not moved by
		// later fixes; every fix still updates mLocation.
		if (mMarker == null) {
			moveToLocation(new LatLng(location.getLatitude(), location.getLongitude()), true);
		}
		
		mLocation = location;
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		
		
	}

	@Override
	public void onProviderEnabled(String provider) {
		
		
	}

	@Override
	public void onProviderDisabled(String provider) {
		
		
	}
	
	/**
	 * Reverse-geocodes one coordinate into an address and shows it in the label.
	 */
	private class FindAddressTask extends AsyncTask<LatLng, Void, Address> {

		private Context mContext;
		
		public FindAddressTask(Context context) {
			mContext = context;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// The label and the title-bar spinner show a lookup is running until onPostExecute.
			mAddressLabel.setText(R.string.finding_address);
			setProgressBarIndeterminateVisibility(true);
		}

		@Override
		protected void onPostExecute(final Address result) {
			super.onPostExecute(result);

			setProgressBarIndeterminateVisibility(false);
			
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					// A null result is stored too, so the OK button then saves only the position.
					mAddress = result;
					
					if (result == null) {
						mAddressLabel.setText(R.string.no_address);
					} else {
						String street = "";
						String city = "";
						String state = "";
						String zipcode = "";
						String country = "";
						
						// City uses the same locality, sublocality, sub-admin fallback as
						// saveAddress; state, zip and country stay empty strings when missing.
						street = Helper.getInstance().concatenateStrings(
								mAddress.getSubThoroughfare(), mAddress.getThoroughfare());
						
						if (TextUtils.isEmpty(mAddress.getLocality()) == false) {
							city = mAddress.getLocality();
						} else if (TextUtils.isEmpty(mAddress.getSubLocality()) == false) {
							city = mAddress.getSubLocality();
						} else if (TextUtils.isEmpty(mAddress.getSubAdminArea()) == false) {
							city = mAddress.getSubAdminArea();
						} 

						if (TextUtils.isEmpty(mAddress.getAdminArea()) == false) {
							state = mAddress.getAdminArea();
						} 

						if (TextUtils.isEmpty(mAddress.getPostalCode()) == false) {
							zipcode = mAddress.getPostalCode();
						}
						
						if (TextUtils.isEmpty(mAddress.getCountryCode()) == false) {
							country = mAddress.getCountryCode();
						}
						
						street = Helper.getInstance().concatenateStrings(street, city, state, zipcode, country);
									
						// With no usable address text the label shows the coordinates with six
						// decimals, for example "Lat=40.712800, Lng=-74.006000".
						if (street.length() > 0) {
							mAddressLabel.setText(street);
						} else {
							mAddressLabel.setText(String.format("Lat=%f, Lng=%f", 
									result.getLatitude(), result.getLongitude()));
						}
					}
					
				}
			});
			
		}

		@Override
		protected Address doInBackground(LatLng... params) {
			Address address = null;

			LatLng latlng = params[0];

			List<Address> addresses = null;
			try {
				// The platform geocoder is used when present, otherwise the GoogleMapsHelper
				// lookup; either asks for at most one result.
				if (Geocoder.isPresent()) {
					Geocoder geocoder = new Geocoder(mContext, Locale.getDefault());
					addresses = geocoder.getFromLocation(latlng.latitude,
							latlng.longitude, 1);
				} else {
					addresses = GoogleMapsHelper.getInstance().getFromLocation(LocationActivity.this,
							latlng.latitude, latlng.longitude, 1);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				
				// If the platform geocoder threw, the helper is tried once more; if the helper was
				// the one that failed, the task gives up with null.
				if (Geocoder.isPresent() == false) {
					return null;
				} else {
					try {
						addresses = GoogleMapsHelper.getInstance().getFromLocation(
								LocationActivity.this, latlng.latitude,
								latlng.longitude, 1);
					} catch (Exception exx) {
						exx.printStackTrace();
						return null;
					}
				}
			}
			
			// An empty or null result list yields a null address.
			if (addresses != null && addresses.size() > 0) {
				address = addresses.get(0);
			}
			return address;
		}
		
	}
	
	/**
	 * Forward-geocodes typed address text, moves the marker there and keeps the typed parts as the
	 * address.
	 */
	private class FindCoordinateTask extends AsyncTask<Void, Void, Address> {

		private String mStreet;
		private String mCity;
		private String mState;
		private String mZipcode;
		private Context mContext;
		/**
		 * Modal dialog shown in onPreExecute and dismissed in onPostExecute; it cannot be
		 * cancelled, so the user waits for the lookup.
		 */
		private ProgressDialog mWaitingDialog;

		public FindCoordinateTask(Context context, String street, String city,
				String state, String zipcode) {
			mContext = context;
			mStreet = street;
			mCity = city;
			mState = state;
			mZipcode = zipcode;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			mAddressLabel.setText(R.string.finding_address);
			mWaitingDialog = new ProgressDialog(LocationActivity.this);
			mWaitingDialog.setMessage(getResources().getString(
					R.string.searching));
			mWaitingDialog.setCancelable(false);
			mWaitingDialog.setCanceledOnTouchOutside(false);
			mWaitingDialog.show();
		}

		@Override
		protected Address doInBackground(Void... params) {
			Address address = null;
			List<Address> addresses = null;
			
			// The four parts are joined into one query string for the geocoder.
			String addressPart = Helper.getInstance().concatenateStrings(mStreet, 
					mCity, mState, mZipcode);
			
			try {
				if (Geocoder.isPresent()) {
					Geocoder geocoder = new Geocoder(mContext, Locale.getDefault());
					addresses = geocoder.getFromLocationName(addressPart, 1);
				} else {
					addresses = GoogleMapsHelper.getInstance().getFromLocationName(LocationActivity.this,
							addressPart, 1);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				
				if (Geocoder.isPresent() == false) {
					return null;
				} else {
					try {
						addresses = GoogleMapsHelper.getInstance().getFromLocationName(LocationActivity.this,
								addressPart, 1);
					} catch (Exception exx) {
						exx.printStackTrace();
						return null;
					}
				}
			}
			
			if (addresses != null && addresses.size() > 0) {
				address = addresses.get(0);
			}
			return address;
		}

		@Override
		protected void onPostExecute(final Address result) {
			super.onPostExecute(result);

			mWaitingDialog.dismiss();
			
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					// On failure the marker and the previous mAddress stay as they were; only the
					// label changes.
					if (result == null) {
						mAddressLabel.setText(R.string.no_address);
					} else {
						mAddress = result;
						
						// Replace the geocoded address parts with the values the user entered
						mAddress.setSubThoroughfare("");
						mAddress.setThoroughfare(mStreet);
						mAddress.setLocality(mCity);
						// Blanking sublocality and sub-admin area makes saveAddress take the typed
						// city; if the typed city is empty, all three are empty and the order's
						// city is left unchanged.
						mAddress.setSubLocality("");
						mAddress.setSubAdminArea("");
						mAddress.setAdminArea(mState);
						mAddress.setPostalCode(mZipcode);
						
						mAddressLabel.setText(Helper.getInstance().concatenateStrings(mStreet, 
								mCity, mState, mZipcode));
						
						// The marker is placed here directly instead of through moveToLocation, so
						// no reverse lookup runs that would replace the typed address parts.
						final LatLng latlng = new LatLng(mAddress.getLatitude(), mAddress.getLongitude());
						if (mMarker == null) {
							mMarker = mGoogleMap.addMarker(new MarkerOptions().position(latlng)
									.icon(BitmapDescriptorFactory
											.fromResource(R.drawable.user)));
						} else {
							mMarker.setPosition(latlng);
						}

						// Uses the same zoom as moveToLocation, five levels below the maximum.
						CameraUpdate cameraUpdate = CameraUpdateFactory
								.newLatLngZoom(latlng,
										mGoogleMap.getMaxZoomLevel() - 5);
						
						mGoogleMap.animateCamera(cameraUpdate);
					}
				}
			});
		}

	}
	
	/**
	 * Searches places around a point and lets the user move the marker to one of them.
	 */
	public class PlacesNearMeTask extends AsyncTask<Void, Void, Integer> {

		private final static String TAG = "PlacesNearMeTask";

		private double mLatitude;
		private double mLongitude;
		private double mRadius;
		private ProgressDialog mWaitingDialog;
		/**
		 * Filled in doInBackground and read on the UI thread in onPostExecute; null means the
		 * search failed.
		 */
		private List<Place> mPlaces = null;

		PlacesNearMeTask(LatLng location, double radius) {
			mLatitude = location.latitude;
			mLongitude = location.longitude;
			mRadius = radius;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			mWaitingDialog = new ProgressDialog(LocationActivity.this);
			mWaitingDialog.setMessage(getResources().getString(
					R.string.searching));
			mWaitingDialog.setCancelable(false);
			mWaitingDialog.setCanceledOnTouchOutside(false);
			mWaitingDialog.show();
		}

		@Override
		protected Integer doInBackground(Void... params) {
			try {
				mPlaces = GoogleMapsHelper.getInstance().searchPlaces(LocationActivity.this,
						mLatitude, mLongitude, mRadius);
			} catch (Exception ex) {
				ex.printStackTrace();
				mPlaces = null;
			}
			
			// The return value is not used; the outcome is passed through mPlaces instead.
			return null;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);

			mWaitingDialog.dismiss();
			
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if (mPlaces != null && mPlaces.size() > 0) {
						List<String> items = new ArrayList<String>();
						for (Place place : mPlaces) {
							items.add(place.getName());
						}
						
						AlertDialog.Builder dialog = new AlertDialog.Builder(LocationActivity.this);
						
						dialog.setTitle(R.string.places);
						// The first place is preselected and the item listener is null, so a tap
						// only marks a choice until OK is pressed.
						dialog.setSingleChoiceItems(items.toArray(new String[items.size()]), 0, null);
						dialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								ListView listView = ((AlertDialog)dialog).getListView();
								// The checked row index matches the mPlaces index because the
								// names were added in list order; a negative position means
								// nothing is checked.
								int position = listView.getCheckedItemPosition();
								if (position >= 0) {
									moveToLocation(mPlaces.get(position).getLocation(), true);
								}
							}
						});
						
						dialog.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								
							}
						});
						
						AlertDialog alertDialog = dialog.create();
						alertDialog.show();
					}
					else {
						// An empty result and a failed search show the same message.
						AlertDialog.Builder dialog = new AlertDialog.Builder(LocationActivity.this);
						dialog.setMessage(R.string.places_not_found);
						dialog.setCancelable(false);
						dialog.setPositiveButton(android.R.string.ok,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialogInterface, int i) {
										
									}
								});
						AlertDialog alertDialog = dialog.create();
						alertDialog.show();
					}
				}
			});
		}
	}
}
