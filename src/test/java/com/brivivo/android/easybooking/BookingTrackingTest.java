/*
 * Covers booking and ride tracking using RideTestBase helpers such as signInToBooking, book, ride,
 * pickup and pollUntil. A test books a ride, follows the started intent to TrackingActivity,
 * OrdersActivity or MainActivity, and compares what the screens show with the server's record from
 * ride and with lines in the server log. Tests cancel the rides they made, through cancelride or
 * the cancel button. Notifications are read through Robolectric's NotificationManager shadow.
 */
package com.brivivo.android.easybooking;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.*;

import com.brivivo.android.easybooking.common.*;
import com.google.android.gms.maps.model.*;
import com.tallavel.android.easybooking.R;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.*;
import java.util.regex.*;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 12 (book a ride), 14 (track it), 15 (cancel it from tracking) and 18 (current rides). */
public class BookingTrackingTest extends RideTestBase {
	@Test
	public void bookingSendsEveryValueAndOpensTracking() throws Exception {
		BookingActivity booking = signInToBooking();
		// The pickup prepared during sign-in shows as one address line.
		assertEquals("1100 Mission Street, San Francisco, CA, 94103", text(booking.getWindow().getDecorView(), R.id.pickup_address));
		((EditText) booking.findViewById(R.id.passenger_name)).setText("Bo Chan");
		((EditText) booking.findViewById(R.id.passenger_phone)).setText("4155550123");
		((Spinner) booking.findViewById(R.id.passenger_count)).setSelection(2);
		((EditText) booking.findViewById(R.id.note)).setText("Two bags");
		// Driver attributes load behind a progress dialog, so this waits until that dialog has
		// been replaced by the choice dialog.
		booking.findViewById(R.id.driver_button).performClick();
		waitUntil(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
		ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		// Checking items 0 and 2 sends attribute ids 1 and 3 in driver_attributes.
		for (int i : new int[] { 0, 2 }) {
			choices.performItemClick(choices.getAdapter().getView(i, null, choices), i, i);
		}
		clickDialogButton(AlertDialog.BUTTON_POSITIVE);
		book(booking, TrackingActivity.class);

		long id = EBController.getInstance().getOrder().getOrderID();
		JSONObject held = ride("rideinfo", id, 0).getJSONObject("order");
		// Values are joined with a bar in this order for one comparison. passenger_count 3 comes
		// from spinner position 2, and pickup_time is empty for an immediate ride.
		String[] fields = { "passenger_name", "passenger_phone", "passenger_count", "note", "pickup_address1", "pickup_zipcode",
				"pickup_location", "dropoff_address1", "dropoff_location", "pickup_time", "driver_attributes" };
		StringBuilder values = new StringBuilder();
		for (String f : fields) {
			values.append(held.get(f)).append('|');
		}
		assertEquals("Bo Chan|4155550123|3|Two bags|1100 Mission Street|94103|{\"latitude\":37.78,\"longitude\":-122.41}|101 Market Street|"
				+ "{\"latitude\":37.793,\"longitude\":-122.396}||[{\"id\":1,\"name\":\"English speaking\"},{\"id\":3,\"name\":\"Non-smoker\"}]|",
				values.toString());
		// Cancelling keeps the ride out of later tests' current rides.
		assertEquals(0, ride("cancelride", id, 0).getInt("error"));
	}

	@Test
	public void bookingNeedsAPhoneAndALaterPickupIsAReservation() throws Exception {
		BookingActivity booking = signInToBooking();
		EditText phone = booking.findViewById(R.id.passenger_phone);
		phone.setText("");
		// With the phone emptied, OK is refused locally with a required-field error.
		booking.findViewById(R.id.ok_button).performClick();
		assertEquals(booking.getString(R.string.error_field_required), phone.getError().toString());
		assertFalse(booking.isFinishing());

		phone.setText("4155550123");
		booking.findViewById(R.id.time_button).performClick();
		Calendar later = Calendar.getInstance();
		// A pickup two hours ahead makes the booking a reservation; the reopened picker is checked
		// on hour and minute only.
		later.add(Calendar.HOUR_OF_DAY, 2);
		((TimePickerDialog) ShadowDialog.getLatestDialog()).updateTime(later.get(Calendar.HOUR_OF_DAY), later.get(Calendar.MINUTE));
		clickDialogButton(AlertDialog.BUTTON_POSITIVE);
		// the picker reopens at the time chosen
		booking.findViewById(R.id.time_button).performClick();
		TimePickerDialog reopened = (TimePickerDialog) ShadowDialog.getLatestDialog();
		assertEquals(later.get(Calendar.HOUR_OF_DAY) + ":" + later.get(Calendar.MINUTE),
				shadowOf(reopened).getHourOfDay() + ":" + shadowOf(reopened).getMinute());
		clickDialogButton(AlertDialog.BUTTON_POSITIVE);
		// A reservation returns to MainActivity and keeps order id 0; the booking is found by its
		// reservation id instead.
		book(booking, MainActivity.class);
		Order order = EBController.getInstance().getOrder();
		assertEquals(0, order.getOrderID());
		// Seconds are fixed at 00 because the picker sets only hour and minute.
		assertEquals(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:00").format(later.getTime()),
				ride("rideinfo", 0, order.getReservationID()).getJSONObject("order").getString("pickup_time"));
		assertEquals(0, ride("cancelride", 0, order.getReservationID()).getInt("error"));

		// With a fresh pickup order, cancel_button returns to the map, and the controller drops
		// the order.
		EBController.getInstance().setOrder(pickup());
		BookingActivity again = start(BookingActivity.class, null);
		again.findViewById(R.id.cancel_button).performClick();
		next(again, MainActivity.class);
		assertNull(EBController.getInstance().getOrder());
	}

	@Test
	public void trackingShowsTheOrderThenDriverVehicleAndRoute() throws Exception {
		// Built through a controller so the activity can be taken through pause, stop and destroy
		// later.
		ActivityController<TrackingActivity> screen = Robolectric.buildActivity(TrackingActivity.class,
				book(signInToBooking(), TrackingActivity.class)).setup();
		TrackingActivity tracking = screen.get();
		long id = EBController.getInstance().getOrder().getOrderID();
		// message polling stopped as exit stops it: its notification has the assigned one's id 0
		java.lang.reflect.Field polling = EBController.class.getDeclaredField("mHandler");
		// Reflection writes null into the private field, so the name must match EBController's.
		polling.setAccessible(true);
		polling.set(EBController.getInstance(), null);
		pollUntil(() -> info(tracking).contains("Status: UNASSIGNED"));
		assertEquals("Order #: " + id + "\nName: Ann Lee\nPhone: 4155550100\nPickup Address: 1100 Mission Street, San Francisco, CA, 94103"
				+ "\nDropoff Address: 101 Market Street\nPickup Time: NOW\n# of Passengers: 1\nStatus: UNASSIGNED", info(tracking));

		pollUntil(() -> info(tracking).contains("Status: ASSIGNED"));
		waitUntil(() -> tracking.findViewById(R.id.tracking_view).getVisibility() == View.VISIBLE);
		// The server log gives the driver, vehicle and cab position from the order's ASSIGNED
		// line, and metres and seconds from the later directions line; the character class that
		// matches anything lets the pattern cross line breaks.
		Matcher cab = Pattern.compile("order_id=" + id + " .*Driver (.+) \\(vehicle (\\S+)\\).* status=ASSIGNED .* at (\\S+),(\\S+)"
				+ "[\\s\\S]*directions.* -> (\\d+) m, (\\d+) s").matcher(newLog());
		assertTrue(cab.find());
		assertTrue(info(tracking).endsWith("\nDriver: " + cab.group(1) + "\nVehicle: " + cab.group(2) + "\nStatus: ASSIGNED"));
		java.lang.reflect.Field field = TrackingActivity.class.getDeclaredField("mVehicleMarker");
		field.setAccessible(true);
		// mVehicleMarker is read by reflection; its position must match the logged coordinates as
		// strings.
		LatLng vehicle = ((Marker) field.get(tracking)).getPosition();
		assertEquals(cab.group(3) + "," + cab.group(4), vehicle.latitude + "," + vehicle.longitude);
		Helper h = Helper.getInstance();
		// Metres become miles before formatDistance, and seconds become minutes before
		// formatNumber, as the screen is expected to do.
		assertEquals(h.formatDistance(h.toMiles(Long.parseLong(cab.group(5)))) + " " + h.formatNumber(h.toMinutes(Long.parseLong(cab.group(6)))),
				text(tracking.getWindow().getDecorView(), R.id.distance) + " " + text(tracking.getWindow().getDecorView(), R.id.duration));
		// Both notifications, in the order they were posted.
		assertEquals(List.of(tracking.getString(R.string.driver_assigned), tracking.getString(R.string.driver_near_you)), titles(tracking));

		// a poll that ends after the screen is gone starts no other
		String track = "/reservation/v1/track error=0 order_id=" + id + " ";
		// Baseline count of this order's track calls in the log so far.
		int polls = count(newLog(), track);
		// 15 s of looper time lets the next poll start, so it is still running when the screen is
		// destroyed.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
		screen.pause().stop().destroy();
		// Real sleeps give the server time to reply, and 30 s of looper time gives a new poll the
		// chance to be scheduled; exactly one more track call must appear.
		for (int wait = 0; wait < 2; wait++) {
			Thread.sleep(1000);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		}
		assertEquals(polls + 1, count(newLog(), track));
		assertEquals(0, ride("cancelride", id, 0).getInt("error"));
	}

	@Test
	public void cancelWhileAssignedShowsCancelledOnTheNextPoll() throws Exception {
		// With notify_assign off in settings, assignment posts no driver_assigned notification.
		SettingService.getInstance(org.robolectric.RuntimeEnvironment.getApplication()).putBoolean("notify_assign", false);
		TrackingActivity tracking = start(TrackingActivity.class, book(signInToBooking(), TrackingActivity.class));
		pollUntil(() -> info(tracking).contains("Status: ASSIGNED"));
		assertFalse(titles(tracking).contains(tracking.getString(R.string.driver_assigned)));

		tracking.findViewById(R.id.cancel_button).performClick();
		// Confirming sends the cancel and shows request_sent; the status turns CANCELLED only once
		// the next poll reads it.
		clickDialogButton(AlertDialog.BUTTON_POSITIVE);
		waitForDialogText(tracking.getString(R.string.request_sent));
		pollUntil(() -> info(tracking).endsWith("Status: CANCELLED"));
		// A cancelled ride hides the cancel button.
		assertEquals(View.GONE, tracking.findViewById(R.id.cancel_button).getVisibility());
	}

	@Test
	public void currentRidesAreListedAndTrackOpensTheChosenOne() throws Exception {
		book(signInToBooking(), TrackingActivity.class);
		long first = EBController.getInstance().getOrder().getOrderID();
		// A new pickup order lets a second booking start from BookingActivity directly.
		EBController.getInstance().setOrder(pickup());
		book(start(BookingActivity.class, null), TrackingActivity.class);
		long second = EBController.getInstance().getOrder().getOrderID();

		OrdersActivity orders = start(OrdersActivity.class, null);
		ListView list = orders.findViewById(R.id.list);
		waitUntil(() -> list.getAdapter() != null);
		// Both rides are listed, and index 1 holds the first one booked.
		assertEquals(2, list.getAdapter().getCount());
		// getView builds the row outside any layout pass, so its texts and the track button's
		// listener can be used directly.
		View row = list.getAdapter().getView(1, null, list);
		assertEquals("ORDER #" + first + " - NOW|1100 Mission Street, San Francisco, CA, 94103|STATUS: UNASSIGNED",
				text(row, R.id.order_info) + "|" + text(row, R.id.pickup_address) + "|" + text(row, R.id.status));
		row.findViewById(R.id.track_button).performClick();
		TrackingActivity tracking = start(TrackingActivity.class, next(orders, TrackingActivity.class));
		waitUntil(() -> info(tracking).startsWith("Order #: " + first + "\nName: Ann Lee\n"));
		// Cancels both rides; the sum is 0 when each cancel returns 0.
		assertEquals(0, ride("cancelride", first, 0).getInt("error") + ride("cancelride", second, 0).getInt("error"));

		// cancelled rides are gone when Current rides is opened again
		OrdersActivity again = start(OrdersActivity.class, null);
		ListView none = again.findViewById(R.id.list);
		waitUntil(() -> none.getAdapter() != null);
		assertEquals(0, none.getAdapter().getCount());
	}

	/**
	 * Collects the EXTRA_TITLE of each notification the app has posted, in the shadow's order.
	 */
	private static List<String> titles(Context context) {
		List<String> titles = new ArrayList<>();
		for (Notification n : shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
			titles.add(n.extras.getString(Notification.EXTRA_TITLE));
		}
		return titles;
	}
}
