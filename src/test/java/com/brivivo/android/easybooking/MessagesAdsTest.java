/*
 * Tests the app's driver messages and its rotating ads against the test server. signIn creates a
 * new account, signs it in through LoginActivity and keeps that user's email, id and token in
 * auth. call and serverMessages send auth with each server request. poll moves the main looper
 * clock so that the app's timed message loads run. The first test books and tracks rides to
 * produce messages, then checks the notification, reading, deleting, a message to the driver and
 * the empty list a new user sees after logout. The second test checks the ad image, its rotation,
 * its link and that the ad calls use no plain POST.
 */
package com.brivivo.android.easybooking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.brivivo.android.easybooking.common.Order;
import com.tallavel.android.easybooking.R;

import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

/** Job 19 (messages) and job 22 (ads). */
public class MessagesAdsTest extends JobTestBase {
	/**
	 * Set by signIn and replaced by each later signIn, so call and serverMessages always act for
	 * the user signed in last; calling either before signIn fails on the null object.
	 */
	private JSONObject auth;

	/**
	 * The intent is passed to LoginActivity as given: null for a plain start, or the logout intent
	 * with auto_login. Waiting until login finishes ensures the user id and token read from
	 * EBController belong to this sign-in.
	 */
	private void signIn(Intent intent) throws Exception {
		String email = newEmail();
		newUser(email);
		LoginActivity login = signIn(start(LoginActivity.class, intent), email);
		waitUntil(() -> login.isFinishing());
		EBController app = EBController.getInstance();
		auth = new JSONObject().put("email", email).put("user_id", app.getUserID()).put("token", app.getToken());
	}

	private JSONObject call(String path, JSONObject extra) throws Exception {
		// Copies auth through its string form so the extra keys never land in the shared auth
		// object; a key present in both takes the value from extra.
		JSONObject body = new JSONObject(auth.toString());
		for (java.util.Iterator<String> keys = extra.keys(); keys.hasNext();) {
			String key = keys.next();
			body.put(key, extra.get(key));
		}
		return post("https://api.example/" + path, body);
	}

	/**
	 * The server's own copy of the user's messages, so read and delete are checked where they were
	 * stored and not only in the list.
	 */
	private JSONArray serverMessages() throws Exception {
		return post("https://ebooking.example/message/v1/list", auth).getJSONArray("messages");
	}

	private void poll() {
		// Runs every main-looper task due in the next 20 seconds at once, which is how the app's
		// timed message loads are made to fire without real waiting.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
	}

	@Test
	public void driverMessagesArePolledReadDeletedAndAnswered() throws Exception {
		signIn(null);
		// a ride that the server's driver takes: the assignment and the arrival each send a message
		JSONObject booking = new JSONObject().put("passenger_name", "Mia")
				.put("passenger_phone", "4155550100").put("passenger_count", "1").put("pickup_address1", "1100 Mission St")
				.put("pickup_latitude", "37.779").put("pickup_longitude", "-122.409");
		// bookride returns the order_id that the track calls and later the tracking screen refer
		// to; reservation_id is sent as 0.
		JSONObject booked = call("reservation/v1/bookride", booking);
		JSONObject ride = new JSONObject().put("order_id", booked.getLong("order_id")).put("reservation_id", 0);
		call("reservation/v1/track", ride);
		call("reservation/v1/track", ride);
		poll();
		waitUntil(() -> EBController.getInstance().getMessages() != null);
		NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(1, shadowOf(notifications).getAllNotifications().size());

		MessagesActivity messages = start(MessagesActivity.class, null);
		ListView list = messages.findViewById(R.id.list);
		assertEquals(1, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		TextView content = row.findViewById(R.id.content);
		// An unread message is drawn in bold. Its read button opens a dialog with the same text
		// and marks the message read, which the wait below confirms through the server.
		assertEquals(Typeface.BOLD, content.getTypeface().getStyle());
		String text = content.getText().toString();
		row.findViewById(R.id.read_button).performClick();
		assertEquals(text, dialogText());
		waitUntil(() -> {
			try {
				return serverMessages().getJSONObject(0).getBoolean("is_read");
			} catch (Exception e) {
				// Wrapped because waitUntil takes a lambda that cannot throw a checked exception.
				throw new RuntimeException(e);
			}
		});

		// two Refresh taps load once now; polling goes on as one loop, so the next message is listed once
		String loads = auth.getString("email") + " last_time=";
		int loaded = count(log(), loads);
		messages.findViewById(R.id.refresh_button).performClick();
		messages.findViewById(R.id.refresh_button).performClick();
		waitUntil(() -> count(log(), loads) > loaded);
		call("reservation/v1/track", ride);
		call("reservation/v1/track", ride);
		poll();
		waitUntil(() -> list.getAdapter().getCount() >= 2);
		// The sleep and idle give any extra load time to reach the log. Only two more loads may
		// follow: one for the two Refresh taps and one from the poll, so loaded + 2.
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(loaded + 2, count(log(), loads));
		assertEquals(2, list.getAdapter().getCount());
		// Deleting one row asks for confirmation; after Yes, the list and the server each drop to
		// one message.
		list.getAdapter().getView(0, null, list).findViewById(R.id.delete_button).performClick();
		clickDialogButton(AlertDialog.BUTTON_POSITIVE);
		waitUntil(() -> list.getAdapter().getCount() == 1);
		assertEquals(1, serverMessages().length());
		// The screen's own delete button clears what is left and hides itself once the list is
		// empty, with zero messages left on the server.
		messages.findViewById(R.id.delete_button).performClick();
		clickDialogButton(AlertDialog.BUTTON_POSITIVE);
		waitUntil(() -> messages.findViewById(R.id.delete_button).getVisibility() == View.GONE);
		assertEquals(0, serverMessages().length());
		// A short idle lets the ListView lay out the empty adapter before its child count is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals(0, list.getChildCount());

		// opened from tracking: a message to the ride's driver
		Order order = new Order();
		order.setOrderID(ride.getLong("order_id"));
		// TrackingActivity fills the driver id into this same Order object, which the wait below
		// polls.
		EBController.getInstance().setOrder(order);
		TrackingActivity tracking = start(TrackingActivity.class, null);
		waitUntil(() -> order.getDriverID() > 0);
		tracking.findViewById(R.id.message_button).performClick();
		// The intent the tracking screen started is used to build the MessagesActivity addressed
		// to that driver.
		MessagesActivity toDriver = start(MessagesActivity.class, nextStarted(tracking));
		toDriver.findViewById(R.id.message_button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog send = (AlertDialog) ShadowDialog.getLatestDialog();
		send.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// An empty message is refused with invalid_message. The send dialog stays in use, so the
		// text is entered in its input for the second try.
		assertEquals(toDriver.getString(R.string.invalid_message), dialogText());
		ShadowDialog.getLatestDialog().dismiss();
		// The send dialog's custom view is the EditText itself.
		EditText input = (EditText) shadowOf(send).getView();
		input.setText("I am at the door");
		send.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitForDialogText(toDriver.getString(R.string.message_sent));
		// The server log must show both the driver id from the Order and the message text.
		assertTrue(serverLog().contains("message to driver " + order.getDriverID() + " ") && serverLog().contains("I am at the door"));
		call("reservation/v1/track", ride);
		call("reservation/v1/track", ride);

		// a new ride's message is listed; after log out the next user sees none of it
		JSONObject next = new JSONObject().put("order_id", call("reservation/v1/bookride", booking).getLong("order_id"))
				.put("reservation_id", 0);
		call("reservation/v1/track", next);
		call("reservation/v1/track", next);
		poll();
		waitUntil(() -> EBController.getInstance().getMessages().size() > 0);
		// Logging out from the menu starts LoginActivity with auto_login. Signing in with that
		// intent gives a second user, whose first load (last_time=-) finds 0 messages, so the list
		// starts empty.
		Menu menu = new RoboMenu(toDriver);
		toDriver.onCreateOptionsMenu(menu);
		toDriver.onOptionsItemSelected(menu.findItem(R.id.menu_logout));
		// A one-element array lets the lambda keep the intent it found.
		Intent[] login = { null };
		waitUntil(() -> (login[0] = nextStarted(toDriver)) != null && login[0].hasExtra("auto_login"));
		signIn(login[0]);
		String email = auth.getString("email");
		waitUntil(() -> log().contains(email + " last_time=- -> 0 messages"));
		assertEquals(0, start(MessagesActivity.class, null).<ListView>findViewById(R.id.list).getAdapter().getCount());
	}

	@Test
	public void launcherShowsAnAdThatRotatesAndOpensItsLink() throws Exception {
		// Only log text written after this point is checked for plain POSTs.
		int logStart = serverLog().length();
		MainActivity main = start(MainActivity.class, null);
		AdsView ads = main.findViewById(R.id.ads);
		ImageView image = (ImageView) ads.getChildAt(0);
		// Picasso batches its results on its own thread for 200 ms of the clock
		waitUntil(() -> {
			// Each check moves the system clock 100 ms, so two checks pass Picasso's 200 ms batch.
			ShadowSystemClock.advanceBy(Duration.ofMillis(100));
			return image.getDrawable() != null;
		});
		assertTrue(serverLog().contains("image for ads_id=1"));
		// the next ad after the first one's 30 seconds
		int rotations = count(serverLog(), "ads get after=1 -> ads_id=2");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		waitUntil(() -> count(log(), "ads get after=1 -> ads_id=2") > rotations);

		int clicksBefore = count(serverLog(), "ads click ads_id=");
		image.performClick();
		// Clicking the image starts an ACTION_VIEW intent for the ad's offers link, and the server
		// counts the click.
		Intent browser = nextStarted(main);
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertTrue(browser.getDataString().startsWith("http://api.example/offers/"));
		waitUntil(() -> count(log(), "ads click ads_id=") > clicksBefore);
		// the ad calls carry the user's token, so they go over TLS; only the image comes plain
		assertEquals(0, count(serverLog().substring(logStart), "plain POST"));
	}

	/**
	 * Wraps serverLog so it can be called inside waitUntil lambdas, which cannot throw checked
	 * exceptions.
	 */
	private static String log() {
		try {
			return serverLog();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
