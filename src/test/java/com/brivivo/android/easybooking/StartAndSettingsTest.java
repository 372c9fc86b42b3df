/*
 * Tests the launcher entry and the settings screen. The first test resolves the package's launch
 * intent and builds MainActivity with it. It checks the map fragment, the address placeholder, the
 * four buttons and the menu shown when no one is signed in. The second test saves a changed notify
 * flag and distance, reopens the screen to see them kept, then enters a non-number. It expects a
 * refusal dialog, and 2.5 is still stored.
 */
package com.brivivo.android.easybooking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.Menu;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.tallavel.android.easybooking.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;

/** Job 1 (the launcher screen) and job 21 (settings). */
public class StartAndSettingsTest extends JobTestBase {
	@Test
	public void launcherOpensMainWithSignedOutMenu() throws Exception {
		// Starting from the manifest's launch intent tests the launcher entry itself, not only the
		// class.
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
		MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();

		assertNotNull(main.getSupportFragmentManager().findFragmentById(R.id.mapView));
		assertEquals(main.getString(R.string.finding_address), ((TextView) main.findViewById(R.id.address)).getText().toString());
		for (int id : new int[] { R.id.request_button, R.id.cabs_button, R.id.places_button, R.id.edit_button }) {
			// isShown requires the button and every ancestor to be visible.
			assertTrue(((Button) main.findViewById(id)).isShown());
		}
		// RoboMenu lets onCreateOptionsMenu fill a menu with no action bar. Signed out, the create
		// and log in items show; log out and messages stay hidden.
		Menu menu = new RoboMenu(main);
		main.onCreateOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.menu_create).isVisible());
		assertTrue(menu.findItem(R.id.menu_login).isVisible());
		assertFalse(menu.findItem(R.id.menu_logout).isVisible());
		assertFalse(menu.findItem(R.id.menu_messages).isVisible());
	}

	@Test
	public void settingsAreSavedAndABadDistanceIsRefused() {
		SettingsActivity settings = start(SettingsActivity.class, null);
		CheckBox assign = settings.findViewById(R.id.notify_assign);
		EditText distance = settings.findViewById(R.id.notify_distance);
		// Defaults on first open: notify on assignment, distance 1.0.
		assertTrue(assign.isChecked());
		assertEquals("1.0", distance.getText().toString());

		assign.setChecked(false);
		distance.setText("2.5");
		settings.findViewById(R.id.save_button).performClick();
		// A valid save finishes the screen at once.
		assertTrue(settings.isFinishing());

		settings = start(SettingsActivity.class, null);
		assertFalse(((CheckBox) settings.findViewById(R.id.notify_assign)).isChecked());
		distance = settings.findViewById(R.id.notify_distance);
		assertEquals("2.5", distance.getText().toString());

		distance.setText("abc");
		settings.findViewById(R.id.save_button).performClick();
		assertEquals(settings.getString(R.string.invalid_distance), waitForDialogText(""));
		// The bad text keeps the screen open, and the stored float stays 2.5.
		assertFalse(settings.isFinishing());
		assertEquals("2.5", String.valueOf(com.brivivo.android.easybooking.common.SettingService
				.getInstance(settings).getFloat("notify_distance", 1.0f)));
	}
}
