/*
 * Shows a map on which the user picks a pickup point, sees its street address and starts a cab
 * booking. The pickup point is the single marker mMarker. It is placed by the first location fix,
 * a map tap, a place chosen from a nearby-places list or a typed address. Most of these moves
 * reverse-geocode the point in FindAddressTask and store the result in mAddress. requestTaxi reads
 * mMarker and mAddress to fill an Order for EBController, then opens the booking or login screen.
 * Network and geocoding work runs in AsyncTasks whose onPostExecute updates the map, the address
 * label and these shared fields.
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
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.tallavel.android.easybooking.R;
import com.brivivo.android.easybooking.common.GoogleMapsHelper;
import com.brivivo.android.easybooking.common.Helper;
import com.brivivo.android.easybooking.common.Order;
import com.brivivo.android.easybooking.data.CabsNearByResponse;
import com.brivivo.android.easybooking.data.EBCab;
import com.brivivo.android.easybooking.data.Place;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

/**
 * Implements LocationListener itself, so the updates registered in onCreate arrive in
 * onLocationChanged; the three provider callbacks are left empty.
 */
public class MainActivity extends FragmentActivity 
	implements LocationListener 
{
	private static final String TAG="MainActivity";
	
	private GoogleMap mGoogleMap;
	private LocationManager	mLocationManager;
	/**
	 * Latest fix from the location provider; it stays null until the first onLocationChanged, and
	 * until then the current-location button does nothing.
	 */
	private Location mLocation = null;
	/**
	 * The one pickup marker, created lazily by moveToLocation or FindCoordinateTask and only moved
	 * afterwards; null means no pickup point has been chosen yet.
	 */
	private Marker mMarker = null;
	/**
	 * Taxi markers from the last cabs-nearby search; findCabsNearMe removes and clears them before
	 * each new search, so markers never pile up.
	 */
	private ArrayList<Marker> mCabsMarkers = null;
	/**
	 * Address last resolved for the pickup point, or null while its reverse lookup runs or when
	 * the last one failed; requestTaxi copies its parts into the Order.
	 */
	private Address	mAddress = null;
	private TextView mPickupAddress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be requested before setContentView; it enables the title-bar spinner that
        // FindAddressTask toggles.
        requestWindowFeature( Window.FEATURE_INDETERMINATE_PROGRESS );
        setContentView(R.layout.main);
        
        mPickupAddress = (TextView) findViewById(R.id.address);
        mPickupAddress.setText(R.string.finding_address);
    	
		// Every later marker and camera call goes through this map, taken from the fragment
		// declared in the main layout.
		mGoogleMap = ((SupportMapFragment) getSupportFragmentManager().
				findFragmentById(R.id.mapView)).getMap();
		
		// Returning false keeps the map's default handling of the my-location button instead of
		// consuming the click.
		mGoogleMap.setOnMyLocationButtonClickListener(new GoogleMap.OnMyLocationButtonClickListener() {
			@Override
			public boolean onMyLocationButtonClick() 
			{
				return false;
			}
		});
		
		// A tap moves the pickup marker to the tapped point without moving the camera, then starts
		// an address lookup for it.
		mGoogleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
			@Override
			public void onMapClick(LatLng point) 
			{
				moveToLocation(point, false);
			}
		});
		
		ImageButton btnLocation = (ImageButton) findViewById(R.id.current_location_button);
		btnLocation.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) 
			{
				// Ignored until a location fix has arrived.
				if(mLocation != null) 
				{
					moveToLocation(new LatLng(mLocation.getLatitude(), mLocation.getLongitude()), true);
				}
			}
		});
		
		Button btnRequest = (Button) findViewById(R.id.request_button);
		btnRequest.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) 
			{
				requestTaxi();
			}
		});
		
		Button btnCabs = (Button) findViewById(R.id.cabs_button);
		btnCabs.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) 
			{
				findCabsNearMe();
			}
		});
    	
		Button btnPlaces = (Button) findViewById(R.id.places_button);
		btnPlaces.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) 
			{
				findPlacesNearMe();
			}
		});
		
    	Button editButton = (Button) findViewById(R.id.edit_button);
    	editButton.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) 
			{
				editAddress();
			}
		});
		
		// Asks for fine accuracy at medium power from the best enabled provider; a minimum time
		// and distance of 0 deliver every update the provider emits to onLocationChanged.
		mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		Criteria criteria = new Criteria();
		criteria.setPowerRequirement(Criteria.POWER_MEDIUM);
		criteria.setAccuracy(Criteria.ACCURACY_FINE);
		
		String provider = mLocationManager.getBestProvider(criteria, true);
		if(provider != null)
			mLocationManager.requestLocationUpdates(
				provider,
    	        0,
    	        0,
    	        this);
		
		// The prompt shows unless both GPS and network are on, so one disabled provider is enough;
		// OK opens the system location settings, and touching outside does not close the dialog.
		if(!(mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))) 
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
			builder.setTitle(R.string.no_location_services);
			builder.setMessage(R.string.prompt_location_services);
				
			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int which) 
				{
				    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
					startActivity(intent);
				}
			});
			
			AlertDialog alert = builder.create();
			alert.setCanceledOnTouchOutside(false);
			alert.show();
		}
    }
    
	@Override
	protected void onDestroy()
	{
		mLocationManager.removeUpdates(this);
		super.onDestroy();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		// The menu is built by EBController; only the new-order entry is hidden on this screen.
		boolean result = EBController.getInstance().showMenu(this, menu);
		
		MenuItem item = menu.findItem(R.id.menu_new_order);
		item.setVisible(false);
		
		return result;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		// Every menu action is handled by EBController.
		return EBController.getInstance().clickMenu(this, item);
	}
	
	/**
	 * The back press is swallowed, so this screen cannot be left with the back button.
	 */
	@Override
	public void onBackPressed()
	{
	    return;
	}
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event)  {
        boolean result = false;
        switch (keyCode)
        {
            // Back is consumed and routed to onBackPressed, which does nothing; every other key
            // gets the default handling.
            case KeyEvent.KEYCODE_BACK:
                onBackPressed();
                result = true;
                break;
            
            default:
                result = super.onKeyDown(keyCode, event);
        }
        return result;
    }
	
	/**
	 * Places or moves the single pickup marker, animates the camera only when move is true, and
	 * always starts a new address lookup. The zoom is the map's maximum minus 5: for a maximum of
	 * 21 the camera goes to 16.
	 */
	private void moveToLocation(LatLng latLng, boolean move)
	{
		if( mMarker==null ) 
		{
			mMarker = mGoogleMap.addMarker( new MarkerOptions().
					position(latLng).	
					icon(BitmapDescriptorFactory.fromResource(R.drawable.user)) );
		}
		else 
		{
			mMarker.setPosition(latLng);
		}
		
		if( move ) 
		{
			CameraUpdate c = CameraUpdateFactory.newLatLngZoom(latLng, mGoogleMap.getMaxZoomLevel() - 5);
			mGoogleMap.animateCamera(c);
		}
		
		findCurrentAddress();
	}
	
	/**
	 * Each call starts its own task, so when lookups overlap, whichever finishes last sets
	 * mAddress and the label.
	 */
	private void findCurrentAddress()
	{
		if(mMarker != null) 
		{
			// The address of the previous point no longer fits the marker until this lookup ends.
			mAddress = null;
			FindAddressTask task = new FindAddressTask( getApplicationContext() );
			task.execute( mMarker.getPosition() );
		}
	}

	private void requestTaxi()
	{
		// Without a pickup marker no order is made; with one, the Order always gets the marker
		// position, and address fields are set only when mAddress is known.
		if(mMarker==null) 
		{
			Helper.getInstance().showMessage(MainActivity.this, R.string.invalid_pickup_address);
		}
		else 
		{
			Order order = new Order();
			order.setPickupLocation(mMarker.getPosition());
			if(mAddress != null) 
			{
				// House number and street are joined with one space only when both exist: 12 and
				// Main St give "12 Main St", while a street alone gives just "Main St".
				String pickupAddress = "";
				if(mAddress.getSubThoroughfare() != null)
					pickupAddress += mAddress.getSubThoroughfare();
				if(mAddress.getThoroughfare() != null) 
				{
					if(pickupAddress.length() > 0)
						pickupAddress += " ";
					pickupAddress += mAddress.getThoroughfare();
				}
				order.setPickupAddress(pickupAddress);
				
				// City falls back from locality to sub-locality to sub-admin area; if all three
				// are empty, the Order's city is not set at all.
				if( !TextUtils.isEmpty(mAddress.getLocality()) ) {
					order.setPickupCity( mAddress.getLocality() );
				}
				else if( !TextUtils.isEmpty(mAddress.getSubLocality()) ) {
					order.setPickupCity( mAddress.getSubLocality() );
				}
				else if( !TextUtils.isEmpty(mAddress.getSubAdminArea()) ) {
					order.setPickupCity( mAddress.getSubAdminArea() );
				}
				order.setPickupState(mAddress.getAdminArea());
				order.setPickupZipcode(mAddress.getPostalCode());
				order.setPickupCountry(mAddress.getCountryCode());
			}
			
			// The order goes to EBController first; logged-in users then go to booking and others
			// to login, and this activity is finished before the next one starts.
			EBController.getInstance().setOrder(order);
			if(EBController.getInstance().isLogin()) 
			{
				Intent intent = new Intent(MainActivity.this, BookingActivity.class);
				finishFromChild(MainActivity.this);
				startActivity(intent);
			}
			else 
			{
				Intent intent = new Intent(MainActivity.this, LoginActivity.class);
				finishFromChild(MainActivity.this);
				startActivity(intent);
			}
		}
	}
	
	private void findCabsNearMe() 
	{
		// Old taxi markers are removed from the map before the new search, so only the latest
		// results are shown.
		if(mCabsMarkers != null && mCabsMarkers.size() > 0) 
		{
			for( Marker marker : mCabsMarkers ) 
			{
				marker.remove();
			}
			
			mCabsMarkers.clear();
		}
		
		LatLng location;
		// Searches around the pickup marker, or around the camera centre when no marker has been
		// placed yet.
		if( mMarker!=null ) 
		{
			location = mMarker.getPosition();
		}
		else 
		{
			location = mGoogleMap.getCameraPosition().target;
		}
		CabsNearMeTask task = new CabsNearMeTask(location);
		task.execute( (Void[])null );
	}
	
	private void findPlacesNearMe() 
	{
		LatLng location;
		if( mMarker!=null ) 
		{
			location = mMarker.getPosition();
		}
		else 
		{
			location = mGoogleMap.getCameraPosition().target;
		}
		// Same centre choice as findCabsNearMe, with a radius of 200.0 passed to searchPlaces;
		// choosing a result later moves the marker there.
		PlacesNearMeTask task = new PlacesNearMeTask(location, 200.0);
		task.execute( (Void[])null );
	}
	
    /**
     * Reverse-geocodes one LatLng into an Address on a background thread, then shows it in
     * mPickupAddress and stores it in mAddress.
     */
    private class FindAddressTask extends AsyncTask<LatLng, Void, Address>
    {
    	/**
    	 * Context for the platform Geocoder; findCurrentAddress passes the application context.
    	 */
    	private Context mContext;
    	
    	public FindAddressTask(Context context) 
    	{
    		mContext = context;
    	}
    	
    	@Override
    	protected void onPreExecute() 
    	{
			super.onPreExecute();
			
			// Resets the label and starts the title-bar spinner requested in onCreate.
			mPickupAddress.setText(R.string.finding_address);
			setProgressBarIndeterminateVisibility( true );
    	}
    	
    	@Override
    	protected Address doInBackground(LatLng... params)
    	{
    		// Only the first parameter is used; findCurrentAddress always passes exactly one
    		// position.
    		LatLng location = params[0];
    		List<Address> addresses;
    		try 
    		{
	    		// The platform Geocoder is tried first when the device has one, and
	    		// GoogleMapsHelper otherwise; only one result is asked for.
	    		if( Geocoder.isPresent() ) 
	    		{
		    		Geocoder coder = new Geocoder(mContext, Locale.getDefault());
		        	addresses = coder.getFromLocation(location.latitude, location.longitude, 1);
	    		}
	    		else 
	    		{
	    			addresses = GoogleMapsHelper.getInstance().getFromLocation(MainActivity.this, location.latitude, location.longitude, 1);
	    		}
        	}
    		catch( Exception ex ) 
    		{
    			ex.printStackTrace();
    			
    			// Without a Geocoder the failure came from GoogleMapsHelper, so nothing is left to
    			// try. Otherwise the Geocoder failed, and GoogleMapsHelper gets one retry; a
    			// second failure also yields null.
    			if( !Geocoder.isPresent() ) 
    			{
    				return null;
    			}
    			
    			try 
    			{
    				addresses = GoogleMapsHelper.getInstance().getFromLocation(MainActivity.this, location.latitude, location.longitude, 1);
    			}
    			catch( Exception exx ) 
    			{
    				exx.printStackTrace();
    				return null;
    			}
    		}
    		
        	// A null or empty result list yields null, which onPostExecute shows as no address.
        	if(addresses != null && addresses.size() > 0) 
        	{
        		return addresses.get(0);
        	}
        	else 
        	{
        		return null;
        	}
    	}

    	@Override
    	protected void onPostExecute(final Address result) 
    	{
    		super.onPostExecute(result);
    		
    		setProgressBarIndeterminateVisibility( false );
    		
    		runOnUiThread(new Runnable() {
    			
    			@Override
    			public void run() 
    			{
    				// mAddress is replaced even with null, so a failed lookup also clears the
    				// address that requestTaxi would use.
    				mAddress = result;
    				if(mAddress == null)
    				{
    					mPickupAddress.setText(R.string.no_address);
    				}
    				else 
    				{
    					// Builds one display line from street, city, state, postal code and
    					// country code, with the same city fallback order as requestTaxi; missing
    					// parts stay empty strings.
    					String address = "", line2 = "", city = "", state = "", zipcode = "", country = "";
    					address = Helper.getInstance().concatenateStrings(mAddress.getSubThoroughfare(), mAddress.getThoroughfare());
    					if( !TextUtils.isEmpty(mAddress.getLocality()) ) {
    						city = mAddress.getLocality();
    					}
    					else if( !TextUtils.isEmpty(mAddress.getSubLocality()) ) {
    						city = mAddress.getSubLocality();
    					}
    					else if( !TextUtils.isEmpty(mAddress.getSubAdminArea()) ) {
    						city = mAddress.getSubAdminArea();
    					}
    					if( !TextUtils.isEmpty(mAddress.getAdminArea()) ) {
    						state = mAddress.getAdminArea();
    					}
    					if( !TextUtils.isEmpty(mAddress.getPostalCode()) ) 
    						zipcode = mAddress.getPostalCode();
    					if( !TextUtils.isEmpty(mAddress.getCountryCode()) ) 
    						country = mAddress.getCountryCode();
    					
    					line2 = Helper.getInstance().concatenateStrings(address, city, state, zipcode, country);
    					// If every part is empty, the raw coordinates are shown instead, so the
    					// label never stays blank after a successful lookup.
    					if(line2.length() > 0) 
    					{
    						mPickupAddress.setText( line2 );
    					}
    					else
    					{
    						mPickupAddress.setText(String.format("Lat=%f, Lng=%f", result.getLatitude(), result.getLongitude()));
    					}
    				}
    			}
    		});
    	}
    }
    
    @Override
	public void onLocationChanged(Location location) 
	{
    	// Only the first fix places the marker and moves the camera. Later fixes just refresh
    	// mLocation for the current-location button, so they never overwrite a pickup point the
    	// user has chosen.
    	if( mMarker == null ) 
    	{
        	moveToLocation( new LatLng(location.getLatitude(), location.getLongitude()), true );
    	}
    	
		mLocation = location;
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}
	
	/**
	 * Posts the token, user id, email and a position as JSON to the cabs-nearby endpoint, then
	 * draws a taxi marker for each cab returned. The result is 0 on success, the server's own
	 * error code when it reports one, and -1 for a non-200 status, a parse failure or a network
	 * failure. mErrorMessage holds the text shown for any non-zero result.
	 */
	public class CabsNearMeTask extends AsyncTask<Void, Void, Integer> 
	{
		private final static String TAG="CabsNearMeTask";
	
		/**
		 * Coordinates are copied in the constructor, so moving the marker during the request does
		 * not change the searched position.
		 */
		private double mLatitude, mLongitude;
		private CabsNearByResponse mResponse; 
		private ProgressDialog mWaitingDialog;
		private String mErrorMessage="";
		
		CabsNearMeTask(LatLng location) 
		{
			this.mLatitude = location.latitude;
			this.mLongitude = location.longitude;
		}
		
		@Override
		protected void onPreExecute() 
		{
			super.onPreExecute();
			
			// Neither back nor touching outside closes this progress dialog, so it stays up until
			// onPostExecute dismisses it.
			mWaitingDialog = new ProgressDialog(MainActivity.this);
			mWaitingDialog.setMessage(getResources().getString(R.string.loading));
			mWaitingDialog.setCancelable(false);
	        mWaitingDialog.setCanceledOnTouchOutside(false);
			mWaitingDialog.show();
		}
		
		@Override
		protected Integer doInBackground(Void... params) 
		{
			try 
			{
				JSONObject jsonObj = new JSONObject();
				
				jsonObj.put("token", EBController.getInstance().getToken());
				jsonObj.put("user_id", EBController.getInstance().getUserID());
				jsonObj.put("email", EBController.getInstance().getUsername());
				jsonObj.put("latitude", mLatitude);
				jsonObj.put("longitude", mLongitude);
				
				// The body is sent as UTF-8 JSON with a matching Content-Type header.
				StringEntity entityRequest = new StringEntity(jsonObj.toString(), "UTF-8");
				
				HttpClient httpclient = new DefaultHttpClient();
				HttpPost httppost = new HttpPost("https://api.example/reservation/v1/cabsnearby");
				httppost.setHeader("Content-Type", "application/json");
				httppost.setEntity(entityRequest);
	
				HttpResponse response = httpclient.execute(httppost);
	
				StatusLine statusLine = response.getStatusLine();
				// Only status 200 is parsed; any other status logs the code and keeps its reason
				// phrase as the error message.
				if (statusLine.getStatusCode() == HttpStatus.SC_OK) 
				{
					HttpEntity entity = response.getEntity();
					InputStream content = entity.getContent();
	
					try 
					{
						Reader reader = new InputStreamReader(content);
						
						GsonBuilder gsonBuilder = new GsonBuilder();
						Gson gson = gsonBuilder.create();
						// Gson reads the stream straight into CabsNearByResponse. An error field
						// of 0 means success; any other value is returned as the task result,
						// along with the server's message.
						mResponse = gson.fromJson(reader, CabsNearByResponse.class);
							
						if( mResponse.error==0 ) 
						{
							return 0;
						}
						else 
						{
							mErrorMessage=mResponse.message;
							return mResponse.error;
						}
					} 
					catch (Exception ex) 
					{
						Log.e(TAG, "Failed to parse JSON due to: " + ex);
						mErrorMessage=ex.getLocalizedMessage();
					}
					finally
					{
						content.close();
					}
				} 
				else 
				{
					Log.e(TAG, "Server responded with status code: " + statusLine.getStatusCode());
					mErrorMessage=statusLine.getReasonPhrase();
				}
			}
			catch (Exception ex) 
			{
				Log.e(TAG, "Failed to send HTTP POST request due to: " + ex);
				// Any failure while building or sending the request shows the generic
				// connect-failed string rather than the exception text.
				mErrorMessage=getResources().getString(R.string.connect_failed);
			}
			
			return -1;
		}
		
		@Override
		protected void onPostExecute(final Integer result) 
		{
			super.onPostExecute(result);
			
			mWaitingDialog.dismiss();
			
			runOnUiThread( new Runnable() {
				@Override
				public void run() 
				{
					// A success with a missing or empty cab list shows a no-cabs dialog instead of
					// markers. mCabsMarkers is created on first use and kept, so the next search
					// can remove these markers.
					if( result==0 ) 
					{
						if( mResponse.cabs!=null && mResponse.cabs.size()>0 ) 
						{
							if( mCabsMarkers==null ) {
								mCabsMarkers = new ArrayList<Marker>();
							}
							
							for( EBCab cab : mResponse.cabs ) 
							{
								mCabsMarkers.add( mGoogleMap.addMarker( new MarkerOptions()
								.position(new LatLng(cab.latitude, cab.longitude))
								.icon(BitmapDescriptorFactory.fromResource(R.drawable.taxi))) );
							}
						}
						else 
						{
							AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
							builder.setMessage(R.string.no_cabs);
							builder.setCancelable(false);
								
							builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() 
							{
								public void onClick(DialogInterface dialog, int which) {
								}
							});
								
							AlertDialog alert = builder.create();
							alert.show();
						}
					}
					else {
						// Every non-zero result, whether from the server or local, shows
						// mErrorMessage.
						Helper.getInstance().showMessage(MainActivity.this, mErrorMessage);
					}
				}
			} );
		}
	}
	
	/**
	 * Fetches named places around a point through GoogleMapsHelper and lets the user pick one from
	 * a single-choice dialog that moves the pickup marker.
	 */
	public class PlacesNearMeTask extends AsyncTask<Void, Void, Integer> 
	{
		private static final String TAG="PlacesNearMeTask";
		
		private double mLatitude, mLongitude, mRadius;
		private List<Place> mPlaces=null;
		private ProgressDialog mWaitingDialog;
		
		PlacesNearMeTask(LatLng location, double radius) 
		{
			mLatitude = location.latitude;
			mLongitude = location.longitude;
			mRadius = radius;
		}
		
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			
			mWaitingDialog = new ProgressDialog(MainActivity.this);
			mWaitingDialog.setMessage(getResources().getString(R.string.searching));
			mWaitingDialog.setCancelable(false);
	        mWaitingDialog.setCanceledOnTouchOutside(false);
			mWaitingDialog.show();
		}

		@Override
		protected Integer doInBackground(Void... params) 
		{
			try 
			{
				// A failure leaves mPlaces null, which onPostExecute treats like an empty result;
				// the Integer result is always null and is never read.
				mPlaces = GoogleMapsHelper.getInstance().searchPlaces(MainActivity.this, mLatitude, mLongitude, mRadius);
			}
			catch( Exception ex ) 
			{
				ex.printStackTrace();
				mPlaces=null;
			}
			return null;
		}

		@Override
		protected void onPostExecute(final Integer result) 
		{
			super.onPostExecute(result);
			
			mWaitingDialog.dismiss();
			
			runOnUiThread( new Runnable() {
				@Override
				public void run() 
				{
					if( mPlaces!=null && mPlaces.size()>0 ) 
					{
						List<String> items = new ArrayList<String>();
						for( Place place : mPlaces ) 
						{
							items.add( place.getName() );
						}
						
						AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(MainActivity.this);
						dialogBuilder.setTitle(R.string.places);
						// The first place is preselected, and with no item listener a tap only
						// changes the checked row until OK is pressed.
						dialogBuilder.setSingleChoiceItems(items.toArray( new String[items.size()] ), 0, null);
						
						dialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() 
						{
							public void onClick(DialogInterface dialog, int whichButton) 
							{
								dialog.dismiss();
								
								// The checked row index maps straight onto mPlaces because items
								// was built in the same order; -1 means nothing is checked, and
								// the marker stays put.
								int selectedPlace = ((AlertDialog) dialog).getListView().getCheckedItemPosition();
								if( selectedPlace>=0 ) 
								{
									moveToLocation(mPlaces.get(selectedPlace).getLocation(), true);
								}
							}
		                });
						
						dialogBuilder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() 
						{
							public void onClick(DialogInterface dialog, int which) {
							}
						});
						
						AlertDialog dialog = dialogBuilder.create();
						dialog.show();
					}
					else 
					{
						// Reached both when no places were found and when the search failed.
						AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
						builder.setMessage(R.string.places_not_found);
						builder.setCancelable(false);
						
						builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() 
						{
							public void onClick(DialogInterface dialog, int which) {
							}
						});
							
						AlertDialog alert = builder.create();
						alert.show();
					}
				}
			} );
		}
	}
	
	/**
	 * Lets the user type a street, city, state and postal code, then forward-geocodes them to move
	 * the pickup marker and set the address.
	 */
	private void editAddress()
	{
		final View addressView = LayoutInflater.from(this).inflate(R.layout.address, null);
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);

		dialogBuilder.setMessage(R.string.edit_address);
		dialogBuilder.setView(addressView);

		dialogBuilder.setCancelable(false);
		
		final EditText streetField = (EditText)addressView.findViewById(R.id.street);
		final EditText cityField = (EditText)addressView.findViewById(R.id.city);
		final EditText stateField = (EditText)addressView.findViewById(R.id.state);
		final EditText zipcodeField = (EditText)addressView.findViewById(R.id.zipcode);
		
		// A null listener here only creates the OK button; its real handler is attached in onShow
		// below.
		dialogBuilder.setPositiveButton(android.R.string.ok, null);
		dialogBuilder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.cancel();
			}
		});
		
		final AlertDialog dialog = dialogBuilder.create();
		// the OK button is wired here so the dialog stays open on invalid input
		dialog.setOnShowListener( new DialogInterface.OnShowListener() 
		{

			@Override
			public void onShow(DialogInterface dialogInterface)
			{
				Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
				if( button != null ) 
				{
					button.setOnClickListener( new View.OnClickListener() 
					{
						@Override
						public void onClick(View v) 
						{
							// The fields are joined only to check that something was typed; an
							// empty result shows an error and leaves the dialog open.
							String query = Helper.getInstance().concatenateStrings(streetField.getText().toString(),
									cityField.getText().toString(),
									stateField.getText().toString(),
									zipcodeField.getText().toString());
							
							if( TextUtils.isEmpty(query) ) {
								Helper.getInstance().showMessage(MainActivity.this, R.string.invalid_address);
							}
							else 
							{
								dialog.dismiss();
								
								// The raw field texts, not the joined query, go to the task, which
								// keeps them to overwrite the geocoded address text later.
								FindCoordinateTask task = new FindCoordinateTask(MainActivity.this, 
										streetField.getText().toString(), 
										cityField.getText().toString(), 
										stateField.getText().toString(), 
										zipcodeField.getText().toString());
								task.execute( (Void[])null );
							}
						}
					} );
				}
			}
		} );
		
		dialog.show();
	}
	
    /**
     * Forward-geocodes typed address fields into an Address with the same
     * Geocoder-then-GoogleMapsHelper fallback as FindAddressTask, then moves the pickup marker and
     * camera to it.
     */
    private class FindCoordinateTask extends AsyncTask<Void, Void, Address>
    {
    	private Context mContext;
    	private String mStreet, mCity, mState, mZipcode;
    	private ProgressDialog mWaitingDialog;
    	
    	public FindCoordinateTask(Context context, String street, String city, String state, String zipcode) 
    	{
    		mContext = context;
    		mStreet = street;
    		mCity = city;
    		mState = state;
    		mZipcode = zipcode;
    	}
    	
    	@Override
    	protected void onPreExecute() 
    	{
			super.onPreExecute();
			
			mPickupAddress.setText(R.string.finding_address);
	        
	        mWaitingDialog = new ProgressDialog(MainActivity.this);
			mWaitingDialog.setMessage(getResources().getString(R.string.searching));
			mWaitingDialog.setCancelable(false);
	        mWaitingDialog.setCanceledOnTouchOutside(false);
			mWaitingDialog.show();
    	}
    	
    	@Override
    	protected Address doInBackground(Void... params)
    	{
    		Address firstResult = null;
    		List<Address> addresses;
    		
    		// The four fields are joined into a single query, and only the first match is asked
    		// for.
    		String query = Helper.getInstance().concatenateStrings(mStreet, mCity, mState, mZipcode);
    		try 
    		{
	    		if( Geocoder.isPresent() ) 
	    		{
		    		Geocoder coder = new Geocoder(mContext, Locale.getDefault());
		        	addresses = coder.getFromLocationName(query, 1);
	    		}
	    		else 
	    		{
	    			addresses = GoogleMapsHelper.getInstance().getFromLocationName(MainActivity.this, query, 1);
	    		}
        	}
    		catch( Exception ex ) 
    		{
    			ex.printStackTrace();
    			
    			// Same rule as FindAddressTask: without a Geocoder the helper has already failed;
    			// otherwise the helper gets one retry after the Geocoder's failure.
    			if( !Geocoder.isPresent() ) 
    			{
    				return null;
    			}
    			
    			try 
    			{
    				addresses = GoogleMapsHelper.getInstance().getFromLocationName(MainActivity.this, query, 1);
    			}
    			catch( Exception exx ) 
    			{
    				exx.printStackTrace();
    				return null;
    			}
    		}
    		
        	if(addresses != null && addresses.size() > 0) 
        	{
        		firstResult = addresses.get(0);
        	}
        	
        	return firstResult;
    	}

    	@Override
    	protected void onPostExecute(final Address result) 
    	{
    		super.onPostExecute(result);
    		
    		mWaitingDialog.dismiss();
    		
    		runOnUiThread(new Runnable() 
    		{
    			@Override
    			public void run() 
    			{
    				// On failure mAddress keeps its previous value, and only the label changes.
    				if(result == null)
    				{
    					mPickupAddress.setText(R.string.no_address);
    				}
    				else 
    				{
    					// The geocoded Address keeps its coordinates and country code, but its
    					// text fields are replaced by what the user typed, so requestTaxi sends
    					// the user's wording. Sub-thoroughfare, sub-locality and sub-admin area
    					// are blanked, so an empty typed city leaves the Order's city unset
    					// instead of falling back.
    					mAddress = result;
    					
    					// modify address
    					mAddress.setSubThoroughfare("");
    					mAddress.setThoroughfare(mStreet);
    					mAddress.setLocality(mCity);
    					mAddress.setSubLocality("");
    					mAddress.setSubAdminArea("");
    					mAddress.setAdminArea(mState);
    					mAddress.setPostalCode(mZipcode);
    					
    					mPickupAddress.setText( Helper.getInstance().concatenateStrings(mStreet, mCity, mState, mZipcode) );
    					
    					LatLng location = new LatLng(mAddress.getLatitude(), mAddress.getLongitude());
    					
    					// Unlike moveToLocation, this path starts no reverse lookup, which would
    					// replace the typed address in mAddress and in the label.
    					if( mMarker==null ) 
    					{
    						mMarker = mGoogleMap.addMarker( new MarkerOptions().
    								position(location).	
    								icon(BitmapDescriptorFactory.fromResource(R.drawable.user)) );
    					}
    					else 
    					{
    						mMarker.setPosition(location);
    					}
    		
    					// Same zoom as moveToLocation, the map's maximum minus 5.
    					CameraUpdate c = CameraUpdateFactory.newLatLngZoom(location, mGoogleMap.getMaxZoomLevel() - 5);
    					mGoogleMap.animateCamera(c);
    				}
    			}
    		});
    	}
    }
}
