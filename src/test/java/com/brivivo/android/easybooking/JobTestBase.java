package com.brivivo.android.easybooking;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.tallavel.android.easybooking.R;

import java.io.InputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowGeocoder;

/** Runs the app in Robolectric against the server stand-in that Maven starts (stubs/server). */
@RunWith(RobolectricTestRunner.class)
public abstract class JobTestBase {
	@BeforeClass
	public static void waitForServer() throws Exception {
		long end = System.currentTimeMillis() + 120000;
		while (true) {
			try (Socket socket = new Socket("127.0.0.1", 443)) {
				return;
			} catch (Exception e) {
				if (System.currentTimeMillis() > end) {
					throw e;
				}
				Thread.sleep(250);
			}
		}
	}

	@Before
	public void resetApp() throws Exception {
		// one app run a test: EBController keeps the signed-in user in a static field
		java.lang.reflect.Field instance = EBController.class.getDeclaredField("_instance");
		instance.setAccessible(true);
		instance.set(null, null);
		ShadowGeocoder.setIsPresent(false);
	}

	/** Idles the main looper until the condition holds, for at most 20 s. */
	protected static void waitUntil(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(30);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		fail("timed out waiting");
	}

	protected static <T extends Activity> T start(Class<T> cls, Intent intent) {
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	protected static Intent nextStarted(Activity activity) {
		return shadowOf(activity).getNextStartedActivity();
	}

	/** Text of the message of the newest dialog, once its text holds the expected part. */
	protected static String waitForDialogText(String part) {
		waitUntil(() -> dialogText().contains(part));
		return dialogText();
	}

	protected static String dialogText() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog == null || !dialog.isShowing()) {
			return "";
		}
		TextView message = dialog.findViewById(android.R.id.message);
		return message == null || message.getText() == null ? "" : message.getText().toString();
	}

	protected static void clickDialogButton(int which) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static String newEmail() {
		return "u" + UUID.randomUUID().toString().substring(0, 8) + "@mail.example";
	}

	/** An account made on the server, with the password secret1; its user id. */
	protected static long newUser(String email) throws Exception {
		return post("https://api.example/user/v1/register", new JSONObject().put("email", email).put("password", "secret1")
				.put("name", "Ann Lee").put("gender", "F").put("birthday", "1985-07-01").put("phone", "4155550100")).getLong("id");
	}

	/** Types the account's email and the password secret1 into LoginActivity and signs in. */
	protected static LoginActivity signIn(LoginActivity login, String email) {
		((EditText) login.findViewById(R.id.email)).setText(email);
		((EditText) login.findViewById(R.id.password)).setText("secret1");
		login.findViewById(R.id.login_button).performClick();
		return login;
	}

	/** A call to the server stand-in, as a test's own look at what the server holds. */
	protected static JSONObject post(String url, JSONObject body) throws Exception {
		HttpPost post = new HttpPost(url);
		post.setHeader("Content-Type", "application/json");
		post.setEntity(new StringEntity(body.toString(), "UTF-8"));
		InputStream in = new DefaultHttpClient().execute(post).getEntity().getContent();
		return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
	}

	protected static int count(String text, String part) {
		return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
	}

	/** The server stand-in's log (its standard output). */
	protected static String serverLog() throws Exception {
		return new String(Files.readAllBytes(Paths.get(System.getProperty("stub.log"))), StandardCharsets.UTF_8);
	}
}
