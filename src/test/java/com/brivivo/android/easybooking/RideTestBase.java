package com.brivivo.android.easybooking;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.*;

import com.brivivo.android.easybooking.common.Order;
import com.google.android.gms.maps.model.LatLng;
import com.tallavel.android.easybooking.R;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;

/** Signing in, booking and polling a ride as the app joins its screens (jobs 12-18). */
public abstract class RideTestBase extends JobTestBase {
	private int mLogStart;

	@Before
	public void markLog() throws Exception {
		mLogStart = serverLog().length();
	}

	/** What the server logged during this test (the log is appended across runs). */
	protected String newLog() throws Exception {
		return serverLog().substring(mLogStart);
	}

	/** A new account signs in through LoginActivity with a pickup waiting, as after Request on MainActivity. */
	protected static BookingActivity signInToBooking() throws Exception {
		String email = newEmail();
		newUser(email);
		EBController.getInstance().setOrder(pickup());
		LoginActivity login = signIn(start(LoginActivity.class, null), email);
		return start(BookingActivity.class, next(login, BookingActivity.class));
	}

	/** The Order requestTaxi makes for a fix at the centre, with a drop-off as LocationActivity stores it. */
	protected static Order pickup() {
		Order order = new Order();
		order.setPickupLocation(new LatLng(37.78, -122.41));
		order.setPickupAddress("1100 Mission Street");
		order.setPickupCity("San Francisco");
		order.setPickupState("CA");
		order.setPickupZipcode("94103");
		order.setDropoffLocation(new LatLng(37.793, -122.396));
		order.setDropoffAddress("101 Market Street");
		return order;
	}

	protected static Intent book(BookingActivity booking, Class<? extends Activity> expected) {
		booking.findViewById(R.id.ok_button).performClick();
		return next(booking, expected);
	}

	protected static Intent next(Activity from, Class<? extends Activity> expected) {
		waitUntil(from::isFinishing);
		Intent intent = nextStarted(from);
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		return intent;
	}

	protected static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	protected static String info(Activity tracking) {
		return text(tracking.getWindow().getDecorView(), R.id.order_info);
	}

	/** Advances the main looper clock a second at a time (tracking polls every 15 s) until the condition holds. */
	protected static void pollUntil(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 1000; i++) {
			if (i % 5 == 0) {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			}
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			Thread.sleep(15);
		}
		fail("timed out polling");
	}

	/** The test's own call about a ride (rideinfo, cancelride) in the signed-in user's session. */
	protected static JSONObject ride(String call, long orderId, long reservationId) throws Exception {
		EBController c = EBController.getInstance();
		return post("https://api.example/reservation/v1/" + call, new JSONObject().put("token", c.getToken())
				.put("user_id", c.getUserID()).put("email", c.getUsername()).put("order_id", orderId)
				.put("reservation_id", reservationId));
	}
}
