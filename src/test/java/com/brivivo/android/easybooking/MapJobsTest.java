/*
 * Exercises the map screens, MainActivity and LocationActivity. It feeds location fixes through
 * the LocationManager shadow, moves and clicks the map camera, and types into the address dialog.
 * It then checks the address label, marker positions read by reflection, and the order kept by
 * EBController. Most tests start from mainAt, which waits until the fix at 37.78,-122.41 is
 * labelled with the Mission Street address. Sign-in paths register a fresh account and follow the
 * started intents to BookingActivity.
 */
package com.brivivo.android.easybooking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.brivivo.android.easybooking.common.Order;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.tallavel.android.easybooking.R;

import java.lang.reflect.Field;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;

/** Jobs 2-6 on the map screen (pickup point, typed address, places, cabs, request) and 13 (drop-off). */
public class MapJobsTest extends JobTestBase {
	/**
	 * Label expected for the point 37.78,-122.41, used by mainAt and the request test.
	 */
	private static final String MISSION = "1100, Mission Street, San Francisco, CA, 94103, US";

	@Test
	public void fixTapAndCurrentLocationPlaceThePickup() throws Exception {
		MainActivity main = mainAt(37.78, -122.41);
		// The first fix puts the pickup marker at the fix itself.
		assertAt(marker(main), 37.78, -122.41);
		tap(main, 37.7816, -122.4110);
		// Tapping moves the marker to the camera target and relabels it from reverse geocoding.
		waitUntil(() -> label(main).equals("1028, Market Street, San Francisco, CA, 94102, US"));
		assertAt(marker(main), 37.7816, -122.4110);
		// a later fix leaves the chosen point alone; the current-location button goes to it
		fix(main, 37.7816, -122.4180);
		// Idling makes sure the new fix has been handled before the marker is checked.
		shadowOf(main.getMainLooper()).idle();
		assertAt(marker(main), 37.7816, -122.4110);
		main.findViewById(R.id.current_location_button).performClick();
		waitUntil(() -> label(main).startsWith("455, Golden Gate Avenue"));
		assertAt(marker(main), 37.7816, -122.4180);
		// A point with no known address shows no_address.
		tap(main, 37.70, -122.41);
		waitUntil(() -> label(main).equals(main.getString(R.string.no_address)));
	}

	@Test
	public void typedAddressMovesThePickupAndEmptyFieldsAreRefused() throws Exception {
		MainActivity main = mainAt(37.78, -122.41);
		// With both fields empty, the address is refused with invalid_address while the edit
		// dialog stays open.
		AlertDialog edit = editAddress(main, "", "");
		assertEquals(main.getString(R.string.invalid_address), waitForDialogText(""));
		assertTrue(edit.isShowing());
		((EditText) edit.findViewById(R.id.street)).setText("1028 Market");
		((EditText) edit.findViewById(R.id.city)).setText("San Francisco");
		edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The label shows the typed street and city joined by a comma, while the marker goes to
		// the geocoded point.
		waitUntil(() -> label(main).equals("1028 Market, San Francisco"));
		assertFalse(edit.isShowing());
		assertAt(marker(main), 37.7816, -122.4110);
		// the typed wording, not the geocoded one, goes into the order
		main.findViewById(R.id.request_button).performClick();
		Order order = EBController.getInstance().getOrder();
		assertEquals("1028 Market", order.getPickupAddress());
		assertEquals("San Francisco", order.getPickupCity());
		assertAt(order.getPickupLocation(), 37.7816, -122.4110);
	}

	@Test
	public void placesNearThePickupMoveItAndNoneFarAway() throws Exception {
		MainActivity main = start(MainActivity.class, null);
		// Starts without mainAt because this fix is elsewhere, near Howard Street.
		fix(main, 37.7850, -122.4020);
		waitUntil(() -> label(main).startsWith("750, Howard Street"));
		main.findViewById(R.id.places_button).performClick();
		waitUntil(() -> ShadowDialog.getLatestDialog().isShowing()
				&& ((AlertDialog) ShadowDialog.getLatestDialog()).getListView() != null);
		ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		// Three places for this pickup, in the order the list shows them.
		assertEquals(3, list.getAdapter().getCount());
		assertEquals("Yerba Buena Gardens", list.getAdapter().getItem(0));
		assertEquals("San Francisco Museum of Modern Art", list.getAdapter().getItem(1));
		assertEquals("Moscone Center", list.getAdapter().getItem(2));
		// Picking item 2 and confirming moves the pickup to that place's point.
		list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2);
		clickDialogButton(AlertDialog.BUTTON_POSITIVE);
		waitUntil(() -> label(main).startsWith("747, Howard Street"));
		assertAt(marker(main), 37.7841, -122.4010);
		// Far from any place, a places_not_found message appears instead of a list, and
		// waitForDialogText matches on the word places.
		tap(main, 37.70, -122.41);
		main.findViewById(R.id.places_button).performClick();
		assertEquals(main.getString(R.string.places_not_found), waitForDialogText("places"));
	}

	@Test
	public void cabsNearThePickupAreDrawnAndNoneFarAway() throws Exception {
		MainActivity main = mainAt(37.78, -122.41);
		// The expected cabs are fetched straight from the server for the same point, in the order
		// the markers are compared.
		JSONArray cabs = post("https://api.example/reservation/v1/cabsnearby",
				new JSONObject().put("latitude", 37.78).put("longitude", -122.41)).getJSONArray("cabs");
		assertTrue(cabs.length() > 0);
		for (int round = 0; round < 2; round++) { // a second search replaces the markers
			main.findViewById(R.id.cabs_button).performClick();
			// Waits for the search's progress dialog to close.
			waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
			List<Marker> markers = cabMarkers(main);
			assertEquals(cabs.length(), markers.size());
			for (int i = 0; i < cabs.length(); i++) {
				assertAt(markers.get(i).getPosition(), cabs.getJSONObject(i).getDouble("latitude"),
						cabs.getJSONObject(i).getDouble("longitude"));
			}
		}
		// At a point far away, the search gives the no_cabs message and the earlier markers are
		// removed.
		tap(main, 40.7, -74.0);
		main.findViewById(R.id.cabs_button).performClick();
		assertEquals(main.getString(R.string.no_cabs), waitForDialogText("cabs"));
		assertTrue(cabMarkers(main).isEmpty());
	}

	@Test
	public void requestNeedsAPickupThenSignInThenBooking() throws Exception {
		MainActivity main = start(MainActivity.class, null);
		// With no fix there is no pickup, so Request shows invalid_pickup_address and starts
		// nothing.
		main.findViewById(R.id.request_button).performClick();
		assertEquals(main.getString(R.string.invalid_pickup_address), waitForDialogText(""));
		assertNull(nextStarted(main));
		fix(main, 37.78, -122.41);
		waitUntil(() -> label(main).equals(MISSION));
		// a tap just before Request: the new point goes without the street of the one before
		tap(main, 37.7816, -122.4110);
		main.findViewById(R.id.request_button).performClick();
		// The order takes the marker's point at the moment of the click.
		assertAt(EBController.getInstance().getOrder().getPickupLocation(), 37.7816, -122.4110);
		assertEquals("", EBController.getInstance().getOrder().getPickupAddress());
		// When not signed in, Request starts LoginActivity, and signing in there leads on to
		// BookingActivity.
		Intent login = nextStarted(main);
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		assertEquals(BookingActivity.class.getName(), signIn(login).getComponent().getClassName());

		// Once signed in, Request from a fresh map screen goes straight to BookingActivity, which
		// shows the pickup as one line without the country.
		BookingActivity booking = start(BookingActivity.class, request(mainAt(37.78, -122.41)));
		assertEquals("1100 Mission Street, San Francisco, CA, 94103",
				((TextView) booking.findViewById(R.id.pickup_address)).getText().toString());
	}

	@Test
	public void dropoffTypedOnTheLocationScreenGoesIntoTheOrderAndClearEmptiesIt() throws Exception {
		MainActivity main = start(MainActivity.class, null);
		Menu menu = new RoboMenu(main);
		main.onCreateOptionsMenu(menu);
		main.onOptionsItemSelected(menu.findItem(R.id.menu_login));
		// Signing in from the menu returns to MainActivity, unlike the Request path.
		assertEquals(MainActivity.class.getName(), signIn(nextStarted(main)).getComponent().getClassName());
		// The controller is kept so the booking screen can be paused while LocationActivity is
		// open and resumed afterwards to reread the order.
		ActivityController<BookingActivity> controller = Robolectric
				.buildActivity(BookingActivity.class, request(mainAt(37.78, -122.41))).setup();
		BookingActivity booking = controller.get();
		TextView dropoff = booking.findViewById(R.id.dropoff_address);
		booking.findViewById(R.id.dropoff_button).performClick();
		Intent intent = nextStarted(booking);
		controller.pause();
		LocationActivity location = start(LocationActivity.class, intent);
		editAddress(location, "101 Market", "San Francisco");
		waitUntil(() -> label(location).equals("101 Market, San Francisco"));
		// OK stores the drop-off in the controller's order and finishes; BookingActivity shows it
		// on resume.
		location.findViewById(R.id.ok_button).performClick();
		assertTrue(location.isFinishing());
		controller.resume();
		assertEquals("101 Market, San Francisco", dropoff.getText().toString());
		Order order = EBController.getInstance().getOrder();
		assertAt(order.getDropoffLocation(), 37.7930, -122.3960);
		// The country comes from geocoding, although the typed text had none.
		assertEquals("US", order.getDropoffCountry());

		// Clear empties the label and every drop-off field of the order.
		booking.findViewById(R.id.clear_button).performClick();
		assertEquals("", dropoff.getText().toString());
		assertNull(order.getDropoffLocation());
		assertEquals("", order.getDropoffAddress() + order.getDropoffCity() + order.getDropoffZipcode());
	}

	@Test
	public void locationScreensStopUpdatesWhenGoneAndOpenWithEveryProviderOff() throws Exception {
		List<Class<? extends Activity>> screens = List.of(MainActivity.class, LocationActivity.class, TrackingActivity.class);
		for (Class<? extends Activity> cls : screens) {
			// Each screen registers one location listener when set up and removes it by the time
			// it is destroyed.
			ActivityController<? extends Activity> screen = Robolectric.buildActivity(cls).setup();
			ShadowLocationManager locations = shadowOf((LocationManager) screen.get().getSystemService(Context.LOCATION_SERVICE));
			assertEquals(1, locations.getLocationUpdateListeners().size());
			screen.pause().stop().destroy();
			assertEquals(0, locations.getLocationUpdateListeners().size());
		}
		Context app = RuntimeEnvironment.getApplication();
		LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// With every provider disabled, each screen shows one more prompt_location_services dialog
		// when started.
		for (String provider : manager.getAllProviders()) {
			shadowOf(manager).setProviderEnabled(provider, false);
		}
		for (Class<? extends Activity> cls : screens) {
			int prompts = prompts(app);
			start(cls, null);
			assertEquals(prompts + 1, prompts(app));
		}
	}

	/**
	 * Counts every dialog shown so far whose message is the location prompt; callers compare
	 * totals before and after a start.
	 */
	private static int prompts(Context app) {
		int prompts = 0;
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			TextView message = dialog.findViewById(android.R.id.message);
			if (message != null && message.getText().toString().equals(app.getString(R.string.prompt_location_services))) {
				prompts++;
			}
		}
		return prompts;
	}

	/**
	 * Starts the map screen, sends the fix and waits for the Mission Street label, so callers must
	 * pass a point that geocodes to it.
	 */
	private static MainActivity mainAt(double lat, double lng) {
		MainActivity main = start(MainActivity.class, null);
		fix(main, lat, lng);
		waitUntil(() -> label(main).equals(MISSION));
		return main;
	}

	/** Clicks Request on a signed-in map screen: the booking screen's intent. */
	private static Intent request(MainActivity main) {
		main.findViewById(R.id.request_button).performClick();
		Intent intent = nextStarted(main);
		assertEquals(BookingActivity.class.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/** Registers a new account and signs in on LoginActivity; the intent of the screen that follows. */
	private static Intent signIn(Intent intent) throws Exception {
		// Overloads the base signIn; peekNextStartedActivity waits without consuming the intent,
		// which nextStarted then takes.
		String email = newEmail();
		newUser(email);
		LoginActivity login = signIn(start(LoginActivity.class, intent), email);
		waitUntil(() -> shadowOf(login).peekNextStartedActivity() != null);
		return nextStarted(login);
	}

	private static void fix(Activity activity, double lat, double lng) {
		// The fix is stamped with the current time, and simulateLocation delivers it to the
		// activity's registered listeners.
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lng);
		fix.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
	}

	/** The user pans the map to a point and taps there (the Maps stand-in taps at the camera target). */
	private static void tap(FragmentActivity activity, double lat, double lng) {
		SupportMapFragment map = (SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.mapView);
		map.getMap().animateCamera(CameraUpdateFactory.newLatLng(new LatLng(lat, lng)));
		map.getView().performClick();
	}

	private static AlertDialog editAddress(Activity activity, String street, String city) {
		activity.findViewById(R.id.edit_button).performClick();
		shadowOf(activity.getMainLooper()).idle(); // the dialog's show listener wires its OK button
		AlertDialog edit = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) edit.findViewById(R.id.street)).setText(street);
		((EditText) edit.findViewById(R.id.city)).setText(city);
		// Returns the dialog so callers can check whether it stayed open.
		edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		return edit;
	}

	private static String label(Activity activity) {
		return ((TextView) activity.findViewById(R.id.address)).getText().toString();
	}

	/**
	 * Reads a private field by name from the object's own class only, not its superclasses.
	 */
	private static Object field(Object object, String name) throws Exception {
		Field field = object.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(object);
	}

	private static LatLng marker(Activity activity) throws Exception {
		return ((Marker) field(activity, "mMarker")).getPosition();
	}

	@SuppressWarnings("unchecked")
	private static List<Marker> cabMarkers(MainActivity main) throws Exception {
		return (List<Marker>) field(main, "mCabsMarkers");
	}

	private static void assertAt(LatLng at, double lat, double lng) {
		// A tolerance of 1e-6 degrees absorbs double rounding of the coordinates.
		assertEquals(lat, at.latitude, 1e-6);
		assertEquals(lng, at.longitude, 1e-6);
	}
}
