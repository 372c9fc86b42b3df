/*
 * Turns Google Maps web service replies into platform Address objects, Place objects and per-route
 * distance and duration totals. Each public method builds a GET URL under BASE_URL, formatting
 * coordinates with formatLatLng. getResults fetches that URL, checks both the HTTP status and the
 * reply's JSON "status", and returns the named array, which the caller then walks. getAddresses
 * maps the typed address components onto Address fields, and getLatLng reads each result's
 * geometry location. The only state kept between calls is the lazily created instance.
 */
package com.brivivo.android.easybooking.common;

import android.content.Context;
import android.location.Address;
import android.util.Log;

import com.brivivo.android.easybooking.data.Place;
import com.brivivo.android.easybooking.data.Route;
import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Geocoding, nearby places and directions through Google's web services, for devices without a
 * platform Geocoder and for the route panel. Failures throw; the callers catch them.
 */
public class GoogleMapsHelper {
	private static final String TAG = "GoogleMapsHelper";
	private static final String BASE_URL = "https://maps.googleapis.com/maps/api";

	/**
	 * Created on the first getInstance call and reused after that.
	 */
	private static GoogleMapsHelper _instance = null;

	/**
	 * Get instance
	 * 
	 * @return instance
	 */
	public static GoogleMapsHelper getInstance() {
		if (_instance == null) {
			_instance = new GoogleMapsHelper();
		}
		return _instance;
	}

	/**
	 * Reverse geocoding: the addresses at a point, at most maxResults.
	 */
	public List<Address> getFromLocation(Context context, double latitude, double longitude,
			int maxResults) throws IOException, JSONException {
		// formatLatLng always writes a dot as the decimal separator, whatever the device locale.
		return getAddresses(BASE_URL + "/geocode/json?latlng=" + formatLatLng(latitude, longitude),
				maxResults);
	}

	/**
	 * Forward geocoding: the addresses matching a query, at most maxResults.
	 */
	public List<Address> getFromLocationName(Context context, String locationName, int maxResults)
			throws IOException, JSONException {
		// The query is URL-encoded, so "Main St" is sent as "Main+St".
		return getAddresses(BASE_URL + "/geocode/json?address=" + URLEncoder.encode(locationName, "UTF-8"),
				maxResults);
	}

	/**
	 * Named places within radius metres of a point.
	 */
	public List<Place> searchPlaces(Context context, double latitude, double longitude, double radius)
			throws IOException, JSONException {
		JSONArray results = getResults(BASE_URL + "/place/nearbysearch/json?location="
				+ formatLatLng(latitude, longitude)
				+ "&radius=" + String.format(Locale.US, "%.0f", radius), "results");
		List<Place> places = new ArrayList<Place>();
		for (int i = 0; i < results.length(); i++) {
			JSONObject result = results.getJSONObject(i);
			Place place = new Place();
			// optString gives "" for a missing name or icon. A missing geometry, however, makes
			// getLatLng throw and fails the whole search.
			place.setName(result.optString("name"));
			place.setIcon(result.optString("icon"));
			place.setLocation(getLatLng(result));
			places.add(place);
		}
		return places;
	}

	/**
	 * Driving routes between two points, each with its distance in metres and duration in
	 * seconds summed over its legs.
	 */
	public List<Route> getRoute(double fromLatitude, double fromLongitude, double toLatitude,
			double toLongitude) throws IOException, JSONException {
		JSONArray results = getResults(BASE_URL + "/directions/json?origin="
				+ formatLatLng(fromLatitude, fromLongitude)
				+ "&destination=" + formatLatLng(toLatitude, toLongitude), "routes");
		List<Route> routes = new ArrayList<Route>();
		for (int i = 0; i < results.length(); i++) {
			JSONArray legs = results.getJSONObject(i).getJSONArray("legs");
			// Each route's totals are summed over its legs. Legs of 1200 m/180 s and 800 m/120 s
			// give Route(2000, 300).
			long distance = 0, duration = 0;
			for (int j = 0; j < legs.length(); j++) {
				JSONObject leg = legs.getJSONObject(j);
				distance += leg.getJSONObject("distance").getLong("value");
				duration += leg.getJSONObject("duration").getLong("value");
			}
			routes.add(new Route(distance, duration));
		}
		return routes;
	}

	private List<Address> getAddresses(String url, int maxResults) throws IOException, JSONException {
		JSONArray results = getResults(url, "results");
		List<Address> addresses = new ArrayList<Address>();
		// The loop stops once maxResults addresses are collected; a maxResults of 0 or less
		// returns an empty list.
		for (int i = 0; i < results.length() && addresses.size() < maxResults; i++) {
			JSONObject result = results.getJSONObject(i);
			Address address = new Address(Locale.getDefault());
			address.setAddressLine(0, result.optString("formatted_address"));
			JSONArray components = result.getJSONArray("address_components");
			for (int j = 0; j < components.length(); j++) {
				JSONObject component = components.getJSONObject(j);
				String longName = component.optString("long_name");
				String shortName = component.optString("short_name");
				JSONArray types = component.getJSONArray("types");
				// A component can list several types, and each one that matches sets its field. A
				// later component with the same type overwrites the earlier value.
				for (int k = 0; k < types.length(); k++) {
					switch (types.getString(k)) {
					case "street_number":
						address.setSubThoroughfare(longName);
						break;
					case "route":
						address.setThoroughfare(longName);
						break;
					case "locality":
						address.setLocality(longName);
						break;
					case "sublocality":
						address.setSubLocality(longName);
						break;
					case "administrative_area_level_2":
						address.setSubAdminArea(longName);
						break;
					case "administrative_area_level_1":
						// The admin area and country code use short_name; every other field uses
						// long_name.
						address.setAdminArea(shortName);
						break;
					case "postal_code":
						address.setPostalCode(longName);
						break;
					case "country":
						address.setCountryCode(shortName);
						break;
					}
				}
			}
			LatLng location = getLatLng(result);
			address.setLatitude(location.latitude);
			address.setLongitude(location.longitude);
			addresses.add(address);
		}
		return addresses;
	}

	/**
	 * GETs a web service reply and returns its array named name: empty for ZERO_RESULTS, an
	 * IOException for a failed request or any other status.
	 */
	private JSONArray getResults(String url, String name) throws IOException, JSONException {
		HttpClient client = new DefaultHttpClient();
		HttpResponse response = client.execute(new HttpGet(url));
		StatusLine statusLine = response.getStatusLine();
		if (statusLine.getStatusCode() != HttpStatus.SC_OK) {
			Log.e(TAG, "Server responded with status code: " + statusLine.getStatusCode());
			throw new IOException("Server responded with status code: " + statusLine.getStatusCode());
		}
		JSONObject json = new JSONObject(EntityUtils.toString(response.getEntity(), "UTF-8"));
		String status = json.optString("status");
		// ZERO_RESULTS is not an error. Callers get an empty list instead of an exception.
		if ("ZERO_RESULTS".equals(status)) {
			return new JSONArray();
		}
		if (!"OK".equals(status)) {
			Log.e(TAG, "Request failed with status: " + status);
			throw new IOException("Request failed with status: " + status);
		}
		// Throws JSONException when a reply with status OK lacks the named array.
		return json.getJSONArray(name);
	}

	private LatLng getLatLng(JSONObject result) throws JSONException {
		JSONObject location = result.getJSONObject("geometry").getJSONObject("location");
		return new LatLng(location.getDouble("lat"), location.getDouble("lng"));
	}

	private String formatLatLng(double latitude, double longitude) {
		// Locale.US keeps a dot for decimals, and %f gives six places: 40.7, -74.0 gives
		// "40.700000,-74.000000".
		return String.format(Locale.US, "%f,%f", latitude, longitude);
	}
}
