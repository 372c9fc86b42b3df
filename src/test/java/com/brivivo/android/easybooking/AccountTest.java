/*
 * Drives the account screens end to end through JobTestBase against the test server. Each test
 * makes a fresh email with newEmail, often an account with newUser, then types into views, clicks
 * buttons and waits on dialogs or finishing activities. Screens are chained by taking the intent
 * the previous activity started, via started, and launching the next activity with it. Results are
 * checked against server state with post or against the server log. EBController's signed-in state
 * carries between steps within one test until resetApp clears it.
 */
package com.brivivo.android.easybooking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.brivivo.android.easybooking.common.Order;
import com.tallavel.android.easybooking.R;

import java.security.Permission;
import java.util.function.IntFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 7-11 (register, log in, forgot password, log out, exit) and 20 (profile). */
public class AccountTest extends JobTestBase {
	/**
	 * Base URL of the user endpoints that tests call directly to see what the server holds.
	 */
	private static final String API = "https://api.example/user/v1/";

	@Test
	public void registerChecksPhoneThenOpensLoginFilledAndRefusesTakenEmail() throws Exception {
		String email = newEmail();
		// Letters in the phone make the register click fail locally with a field error, leaving
		// the screen open for the retry below.
		RegisterActivity reg = fillRegister(email, "415CALL");
		assertEquals(reg.getString(R.string.error_invalid_phone), ((EditText) reg.findViewById(R.id.phone)).getError().toString());
		type(reg::findViewById, R.id.phone, "4155550100");
		reg.findViewById(R.id.register_button).performClick();
		waitForDialogText(reg.getString(R.string.success_register));
		// After the success dialog is dismissed with the negative button, the next started
		// activity must be LoginActivity, prefilled with the email and password just registered.
		clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(serverLog().contains("registered " + email + " id="));
		LoginActivity login = start(LoginActivity.class, started(reg, LoginActivity.class));
		assertEquals(email, text(login, R.id.email));
		assertEquals("secret1", text(login, R.id.password));

		// A second registration with the same email passes the local checks and is refused by the
		// server.
		fillRegister(email, "4155550100").findViewById(R.id.register_button).performClick();
		waitForDialogText("The email " + email + " is already registered.");
	}

	@Test
	public void loginShowsServerErrorThenOpensMainAndSignsInAgainBySavedCredentials() throws Exception {
		String email = newEmail();
		long id = newUser(email);
		LoginActivity login = openLogin();
		// An address without an at sign is rejected before any request and shown as a field error.
		type(login::findViewById, R.id.email, "no-at-sign");
		login.findViewById(R.id.login_button).performClick();
		assertEquals(login.getString(R.string.error_invalid_email), ((EditText) login.findViewById(R.id.email)).getError().toString());
		type(login::findViewById, R.id.email, email);
		type(login::findViewById, R.id.password, "wrong12");
		login.findViewById(R.id.login_button).performClick();
		waitForDialogText("Wrong email or password.");
		// A login refused by the server leaves the controller signed out.
		assertFalse(EBController.getInstance().isLogin());

		type(login::findViewById, R.id.password, "secret1");
		login.findViewById(R.id.login_button).performClick();
		waitUntil(login::isFinishing);
		started(login, MainActivity.class);
		EBController c = EBController.getInstance();
		assertEquals(email, c.getUsername());
		assertEquals(id, c.getUserID());
		assertEquals("Ann Lee", c.getUserInfo().name);
		assertEquals("4155550100", c.getUserInfo().phone);
		// Signing in also starts message polling; the server log line for this user's list call
		// shows that it ran.
		waitUntil(() -> log().contains("/message/v1/list error=0 " + email));

		// Dropping the controller singleton acts like a fresh app run. With an order pending,
		// LoginActivity signs in without any typing and goes to BookingActivity instead of
		// MainActivity.
		resetApp();
		EBController.getInstance().setOrder(new Order());
		LoginActivity again = start(LoginActivity.class, null);
		waitUntil(again::isFinishing);
		started(again, BookingActivity.class);
		assertEquals(id, EBController.getInstance().getUserID());
	}

	@Test
	public void forgotPasswordSendsTokenAndResetsWithIt() throws Exception {
		String email = newEmail();
		newUser(email);
		ForgotActivity forgot = start(ForgotActivity.class, null);
		type(forgot::findViewById, R.id.email, email);
		forgot.findViewById(R.id.send_button).performClick();
		waitForDialogText(forgot.getString(R.string.please_check_email));
		// The server logs the reset token; the regex takes the first run of non-space characters
		// after the quoted email.
		Matcher m = Pattern.compile("reset token for " + Pattern.quote(email) + ": (\\S+)").matcher(serverLog());
		assertTrue(m.find());

		// A wrong token gets a server error dialog, and the screen stays open for a retry with the
		// real one.
		reset(forgot, "WRONG999", "newpass1");
		waitForDialogText("The reset token is not valid for this email.");
		reset(forgot, m.group(1), "newpass1");
		waitUntil(forgot::isFinishing);
		started(forgot, LoginActivity.class);
		// Error 0 means the server accepts the new password.
		assertEquals(0, post(API + "login", new JSONObject().put("email", email).put("password", "newpass1")).getInt("error"));
	}

	@Test
	public void logoutFromMenuDropsTokenAndOpensLoginWithoutSigningIn() throws Exception {
		String email = newEmail();
		long id = newUser(email);
		signIn(email);
		String token = EBController.getInstance().getToken();
		MainActivity main = start(MainActivity.class, null);
		menu(main, R.id.menu_logout);
		waitUntil(main::isFinishing);
		Intent next = started(main, LoginActivity.class);
		// The old token now gets error 2 from info, so logout revoked it on the server.
		assertEquals(2, post(API + "info", auth(email, id, token)).getInt("error"));
		assertFalse(EBController.getInstance().isLogin());

		LoginActivity login = start(LoginActivity.class, next);
		assertEquals(email, text(login, R.id.email));
		// Opened with the logout intent, LoginActivity shows the email but no progress bar and
		// stays open, so it does not sign in by itself.
		assertEquals(View.GONE, login.findViewById(R.id.progressbar).getVisibility());
		assertFalse(login.isFinishing());
	}

	@Test
	public void exitFromMenuAsksThenLogsOutAndEndsTheApp() throws Exception {
		String email = newEmail();
		long id = newUser(email);
		signIn(email);
		String token = EBController.getInstance().getToken();
		MainActivity main = start(MainActivity.class, null);
		menu(main, R.id.menu_exit);
		// An empty part matches any text, so this waits for any showing dialog and returns its
		// message.
		assertEquals(main.getString(R.string.confirm_exit), waitForDialogText(""));

		// A SecurityManager whose checkExit throws turns System.exit into a SecurityException
		// carrying the status, so the JVM running the tests survives. The two checkPermission
		// overrides allow everything else, including putting the old manager back.
		SecurityManager old = System.getSecurityManager();
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkPermission(Permission perm, Object context) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			clickDialogButton(DialogInterface.BUTTON_POSITIVE);
			// waitUntil idles the main looper, where the exit runs. Its condition never holds, so
			// only the exit's exception ends the wait, and that exception must carry status 0.
			assertEquals("exit 0", assertThrows(SecurityException.class, () -> waitUntil(() -> false)).getMessage());
		} finally {
			// Restored in finally so that later tests get normal exit handling even if an
			// assertion fails.
			System.setSecurityManager(old);
		}
		// Exit also logged out: the old token is refused and the controller is signed out.
		assertEquals(2, post(API + "info", auth(email, id, token)).getInt("error"));
		assertFalse(EBController.getInstance().isLogin());
	}

	@Test
	public void profileShowsUserChangesPasswordAndSavesNamePhoneWithValidBirthday() throws Exception {
		String email = newEmail();
		long id = newUser(email);
		signIn(email);
		UserInfoActivity info = start(UserInfoActivity.class, null);
		assertEquals(email, text(info, R.id.email));
		assertEquals("Ann Lee", text(info, R.id.name));
		assertEquals("4155550100", text(info, R.id.phone));
		// The birthday button shows the account's birthday as yyyy-MM-dd.
		assertEquals("1985-07-01", text(info, R.id.birthday_button));

		info.findViewById(R.id.password_button).performClick();
		waitForDialogText(info.getString(R.string.change_password));
		AlertDialog pw = (AlertDialog) ShadowDialog.getLatestDialog();
		// A wrong current password is refused by the server, and the dialog stays open for the
		// corrected entry.
		type(pw::findViewById, R.id.old_password, "wrong12");
		type(pw::findViewById, R.id.new_password, "secret2");
		type(pw::findViewById, R.id.retype_password, "secret2");
		pw.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitForDialogText("The current password is wrong.");
		type(pw::findViewById, R.id.old_password, "secret1");
		pw.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitForDialogText(info.getString(R.string.change_password_successfully));
		assertFalse(pw.isShowing());
		assertEquals(0, post(API + "login", new JSONObject().put("email", email).put("password", "secret2")).getInt("error"));

		// After none_button, save is refused with a field error on the birthday button and the
		// screen stays open.
		info.findViewById(R.id.none_button).performClick();
		type(info::findViewById, R.id.name, "Ann Smith");
		type(info::findViewById, R.id.phone, "4155550199");
		info.findViewById(R.id.save_button).performClick();
		assertEquals(info.getString(R.string.error_invalid_birthday), ((TextView) info.findViewById(R.id.birthday_button)).getError().toString());
		assertFalse(info.isFinishing());

		info.findViewById(R.id.birthday_button).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months are zero-based: month 1 is February, so the server stores 1990-02-03.
		picker.updateDate(1990, 1, 3);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling lets the date-set callback update the activity before save is clicked.
		shadowOf(Looper.getMainLooper()).idle();
		info.findViewById(R.id.save_button).performClick();
		waitUntil(info::isFinishing);
		JSONObject user = post(API + "info", auth(email, id, EBController.getInstance().getToken())).getJSONObject("user");
		assertEquals("Ann Smith", user.getString("name"));
		assertEquals("4155550199", user.getString("phone"));
		assertEquals("1990-02-03", user.getString("birthday"));
	}

	/**
	 * Opens RegisterActivity, fills every field with fixed values and clicks register once; the
	 * caller then sees either field errors or a request under way.
	 */
	private static RegisterActivity fillRegister(String email, String phone) {
		RegisterActivity reg = start(RegisterActivity.class, null);
		type(reg::findViewById, R.id.name, "Ann Lee");
		type(reg::findViewById, R.id.email, email);
		type(reg::findViewById, R.id.password, "secret1");
		type(reg::findViewById, R.id.retype_password, "secret1");
		type(reg::findViewById, R.id.phone, phone);
		reg.findViewById(R.id.register_button).performClick();
		return reg;
	}

	/** LoginActivity as a user opens it, from the launcher screen's menu. */
	private static LoginActivity openLogin() {
		// Going through the map screen's menu gives LoginActivity the intent that MainActivity
		// builds.
		MainActivity main = start(MainActivity.class, null);
		menu(main, R.id.menu_login);
		return start(LoginActivity.class, started(main, LoginActivity.class));
	}

	private static void signIn(String email) {
		// Waiting until LoginActivity finishes ensures the controller holds the signed-in user
		// before the caller goes on.
		LoginActivity login = signIn(openLogin(), email);
		waitUntil(login::isFinishing);
	}

	private static void reset(ForgotActivity forgot, String token, String password) {
		type(forgot::findViewById, R.id.token, token);
		forgot.findViewById(R.id.send_button).performClick();
		// Sending with a token filled in opens the password dialog; its positive button submits
		// both password fields.
		waitForDialogText(forgot.getString(R.string.title_password));
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		type(dialog::findViewById, R.id.password, password);
		type(dialog::findViewById, R.id.retype_password, password);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	private static void menu(Activity activity, int item) {
		// RoboMenu lets the test build the options menu without an action bar; the item must be
		// visible before it is selected.
		Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		assertTrue(menu.findItem(item).isVisible());
		activity.onOptionsItemSelected(menu.findItem(item));
	}

	private static Intent started(Activity from, Class<?> to) {
		// Takes the next started intent and fails the test if it targets another class.
		Intent next = nextStarted(from);
		assertEquals(to.getName(), next.getComponent().getClassName());
		return next;
	}

	private static JSONObject auth(String email, long id, String token) throws Exception {
		return new JSONObject().put("email", email).put("user_id", id).put("token", token);
	}

	/**
	 * IntFunction lets one helper type into activities and dialogs alike, given findViewById as a
	 * method reference; the view must be an EditText.
	 */
	private static void type(IntFunction<View> root, int id, String text) {
		((EditText) root.apply(id)).setText(text);
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * serverLog throws checked exceptions, which a BooleanSupplier lambda cannot, so they are
	 * rethrown unchecked.
	 */
	private static String log() {
		try {
			return serverLog();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
