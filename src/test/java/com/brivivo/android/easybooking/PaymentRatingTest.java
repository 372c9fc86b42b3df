/*
 * Tests the end of a ride: rating it and paying its fare. Each test signs in a new account through
 * signInToBooking, books a ride and opens TrackingActivity. pollUntil then steps the clock until
 * the ride is dropped off. The rating test checks the exact rate call in the server log and that
 * MainActivity opens with no current order. The payment test reads the fare from the server log
 * and pays by card. It then checks that the card is saved, that a second payment is refused and
 * that UserInfoActivity can clear the card.
 */
package com.brivivo.android.easybooking;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.*;

import com.brivivo.android.easybooking.common.SettingService;
import com.tallavel.android.easybooking.R;

import java.util.regex.*;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 16 (rate a finished ride), 17 (pay the fare) and 20's card step (clear the saved card). */
public class PaymentRatingTest extends RideTestBase {
	@Test
	public void aFinishedRideIsRatedAndMainOpens() throws Exception {
		// book taps OK and requires the next screen to be TrackingActivity; the current Order then
		// holds the new order id.
		TrackingActivity tracking = start(TrackingActivity.class, book(signInToBooking(), TrackingActivity.class));
		long id = EBController.getInstance().getOrder().getOrderID();
		pollUntil(() -> dialogText().equals(tracking.getString(R.string.prompt_rate)));
		assertTrue(info(tracking).contains("Status: DROPPED OFF"));
		clickDialogButton(AlertDialog.BUTTON_POSITIVE);
		// The rating dialog's views are reached through the latest dialog's window, since it opens
		// after the prompt is accepted.
		View rate = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		((RatingBar) rate.findViewById(R.id.rating)).setRating(3);
		((EditText) rate.findViewById(R.id.comment)).setText("Nice driver");
		clickDialogButton(AlertDialog.BUTTON_POSITIVE);
		next(tracking, MainActivity.class);
		assertNull(EBController.getInstance().getOrder());
		// newLog holds only this test's part of the server log, so the line must come from this
		// order.
		assertTrue(newLog().contains("POST /reservation/v1/rate error=0 order_id=" + id + " reservation_id=0 rating=3 comment=\"Nice driver\""));
	}

	@Test
	public void theFareIsPaidByCardOnceAndTheCardIsKeptUntilCleared() throws Exception {
		TrackingActivity tracking = start(TrackingActivity.class, book(signInToBooking(), TrackingActivity.class));
		long id = EBController.getInstance().getOrder().getOrderID();
		pollUntil(() -> tracking.findViewById(R.id.pay_button).getVisibility() == View.VISIBLE);
		// Takes the fare from the server's drop-off line, e.g. status=DROPPED OFF:abc:12.50:0.00
		// gives 12.50, so the test holds whatever fare the server chose.
		Matcher fare = Pattern.compile("order_id=" + id + " .*status=DROPPED OFF:\\w+:([\\d.]+):0.00").matcher(newLog());
		assertTrue(fare.find());
		assertTrue(info(tracking).endsWith("\nStatus: DROPPED OFF\nFARE: $" + fare.group(1)));
		tracking.findViewById(R.id.pay_button).performClick();
		Intent pay = next(tracking, PaymentActivity.class);
		// FARE and TIP are joined into one string so that both are checked in one assertion.
		assertEquals(fare.group(1) + " 0.0", pay.getDoubleExtra("FARE", -1) + " " + pay.getDoubleExtra("TIP", -1));

		PaymentActivity payment = start(PaymentActivity.class, pay);
		Spinner account = payment.findViewById(R.id.account);
		// The account spinner is filled later, so the test waits for its adapter before selecting
		// from it.
		waitUntil(() -> account.getAdapter() != null);
		assertEquals("Fare: $" + fare.group(1), text(payment.getWindow().getDecorView(), R.id.fare));
		EditText card = payment.findViewById(R.id.card_number);
		payment.findViewById(R.id.pay_button).performClick();
		assertEquals(payment.getString(R.string.error_field_required), card.getError().toString());
		card.setText("4111111111111111");
		((EditText) payment.findViewById(R.id.card_expiration)).setText("12/30");
		// Position 1 of the account list appears as account_id=2 in the server log.
		account.setSelection(1);
		payment.findViewById(R.id.pay_button).performClick();
		String approved = waitForDialogText("Approval");
		// The card shows in the log only as its last four digits. The approval code captured here
		// must be the one in the app's approval dialog.
		Matcher code = Pattern.compile("order_id=" + id + " amount=\\S+ tip=\\S+ account_id=2 card=\\*+1111 payment_id=\\d+ approval_code=(\\S+)").matcher(newLog());
		assertTrue(code.find());
		assertEquals(payment.getString(R.string.payment_approved, code.group(1)), approved);
		SettingService settings = SettingService.getInstance(payment);
		assertEquals("4111111111111111 12/30", settings.getString("card_number", "") + " " + settings.getString("card_expiration", ""));
		clickDialogButton(AlertDialog.BUTTON_POSITIVE);
		TrackingActivity back = start(TrackingActivity.class, next(payment, TrackingActivity.class));
		waitForDialogText(back.getString(R.string.prompt_rate));

		// Reusing the payment intent shows the saved card prefilled; paying again gives the
		// already-paid message for this ride.
		PaymentActivity again = start(PaymentActivity.class, pay);
		assertEquals("4111111111111111", ((EditText) again.findViewById(R.id.card_number)).getText().toString());
		waitUntil(() -> ((Spinner) again.findViewById(R.id.account)).getAdapter() != null);
		again.findViewById(R.id.pay_button).performClick();
		waitForDialogText("Ride #" + id + " has already been paid.");

		UserInfoActivity user = start(UserInfoActivity.class, null);
		View clear = user.findViewById(R.id.clear_button);
		// The clear button is visible because a card was saved by the payment above.
		assertEquals(View.VISIBLE, clear.getVisibility());
		clear.performClick();
		assertEquals(user.getString(R.string.prompt_clear_credit_card), dialogText());
		clickDialogButton(AlertDialog.BUTTON_POSITIVE);
		assertEquals("", settings.getString("card_number", "") + settings.getString("card_expiration", ""));
	}
}
