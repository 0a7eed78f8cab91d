/*
 * Covers connecting from the main page. The paired unit is picked from the device list, passwords
 * are typed into numbered dialogs, and the unit is stored as the default. The tests also reconnect
 * with a saved address and password, lose the link mid-login, restart the app after four failures,
 * refuse one unit and use the options menu. Each test pairs a fresh unit in setUp and stops it in
 * tearDown. The helpers share the main field: pickFromList sets it, pick hands the device list's
 * result back to it with receiveResult, and typePassword answers the dialog it raises.
 */
package com.calmevex.tuneboss.manager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.EditText;
import android.widget.ListView;

import com.calmevex.tuneboss.host.Host;
import com.calmevex.tuneboss.host.TuneBossUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Connect to a unit picked from the device list and log in, reconnect, and the options menu. */
@RunWith(RobolectricTestRunner.class)
public class ConnectTest {
	private Application app;
	private SharedPreferences prefs;
	private TuneBossUnit unit;
	private BluetoothChat main;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		Host.setUp(app);
		unit = TuneBossUnit.pair();
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
		prefs.edit().putBoolean("activeSkipMainPageGuide", true).putBoolean("activeSkipMenuGuide", true).commit();
	}

	@After
	public void tearDown() throws Exception {
		// @After runs whatever the test's outcome, so the unit is stopped even after a failed
		// assert.
		unit.stop();
	}

	private void pickFromList() {
		// Stored in the main field, which pick and the tests read afterwards.
		main = Robolectric.buildActivity(BluetoothChat.class).setup().get();
		main.findViewById(R.id.connectFromList).performClick();
		pick(shadowOf(main).getNextStartedActivity());
	}

	/** Picks the unit from the device list the page opened. */
	private void pick(Intent request) {
		// Built from the exact request intent the main page sent, so it runs with whatever extras
		// that page chose.
		Activity list = Robolectric.buildActivity(DeviceListActivity.class, request).setup().get();
		ListView devices = (ListView) list.findViewById(R.id.paired_devices);
		// Only row 0 is checked and clicked, so the paired unit must be listed first.
		assertTrue(devices.getAdapter().getItem(0).toString().startsWith(TuneBossUnit.NAME));
		shadowOf(devices).performItemClick(0);
		// The list's result code and intent are handed back by hand to the page that asked for
		// them; after this the main page goes on to the password dialog.
		shadowOf(main).receiveResult(request, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
	}

	private void typePassword(int attempt, String pwd) {
		// The title carries the attempt number, so calls must come in order starting at 1.
		AlertDialog d = Ui.waitForDialog("Password Attempt Number " + attempt);
		((EditText) d.findViewById(R.id.hostname)).setText(pwd);
		Ui.press(d, AlertDialog.BUTTON_POSITIVE);
	}

	@Test
	public void connectFromListLogsInAndStoresDefaultUnit() {
		pickFromList();
		// A wrong first attempt means the next dialog must read attempt 2.
		typePassword(1, "wrong");
		typePassword(2, "PASSWORD");
		AlertDialog store = Ui.waitForDialog("Store TuneBoss Device");
		// The subtitle already reports the connection while the store dialog is still open.
		assertEquals("connected to " + TuneBossUnit.NAME, main.getActionBar().getSubtitle().toString());
		Ui.press(store, AlertDialog.BUTTON_POSITIVE);
		Intent menu = shadowOf(main).getNextStartedActivity();
		assertEquals(MenuPage.class.getName(), menu.getComponent().getClassName());
		assertEquals(TuneBossUnit.ADDRESS, prefs.getString("lastConnectedDevice", ""));
		assertEquals("PASSWORD", prefs.getString("frontPassword", ""));
		// Login leaves values from the unit in preferences; the maker code is checked through
		// lookUpMaker instead of as a raw number.
		assertEquals(70, prefs.getInt("SP_FW_Version", 0));
		assertEquals("Yamaha", ((BtApp) app).lookUpMaker(prefs.getInt("SP_Bike_Manufacturer", 0)));
	}

	@Test
	public void linkLostDuringLoginLetsTheUserConnectAgain() throws Exception {
		pickFromList();
		Ui.waitForDialog("Password Attempt Number 1");
		unit.dropLink();
		// Once the page notices the lost link the list button comes back; the saved button stays
		// off because nothing was stored before the drop.
		Ui.waitFor("buttons", () -> main.findViewById(R.id.connectFromList).isEnabled());
		assertFalse(main.findViewById(R.id.connectFromSaved).isEnabled());
		main.findViewById(R.id.connectFromList).performClick();
		pick(shadowOf(main).getNextStartedActivity());
		typePassword(1, "PASSWORD");
		Ui.waitForDialog("Store TuneBoss Device");
	}

	@Test
	public void fourWrongPasswordsRestartTheApp() {
		pickFromList();
		// One wrong password per numbered dialog, "nope1" to "nope4"; after the fourth the page
		// toasts and restarts itself.
		for (int attempt = 1; attempt <= 4; attempt++)
			typePassword(attempt, "nope" + attempt);
		Ui.waitFor("restart", () -> "Password attempt failed after four tries. App will shut down. Please try again".equals(ShadowToast.getTextOfLatestToast()));
		Intent restart = shadowOf(main).getNextStartedActivity();
		assertEquals(BluetoothChat.class.getName(), restart.getComponent().getClassName());
		assertTrue(restart.getBooleanExtra("EXIT", false));
	}

	@Test
	public void firmwareFrom80IsRefused() {
		// Set before connecting, so the unit already holds 80 when login runs.
		unit.info[52] = 80;
		pickFromList();
		typePassword(1, "PASSWORD");
		// The refusal is told apart from a password dialog because it has no hostname field.
		Ui.waitFor("refusal", () -> Ui.dialog() != null && Ui.dialog().isShowing()
				&& Ui.dialog().findViewById(R.id.hostname) == null);
		Ui.press(Ui.dialog(), AlertDialog.BUTTON_POSITIVE);
		assertTrue(main.findViewById(R.id.connectFromList).isEnabled());
		// No page was started and no address saved, so after a refusal there is nothing to
		// reconnect to.
		assertEquals(null, shadowOf(main).getNextStartedActivity());
		assertEquals("", prefs.getString("lastConnectedDevice", ""));
	}

	@Test
	public void reconnectToSavedUnitWithStoredPassword() {
		// Stores what a successful login leaves behind, so the new page enables connectFromSaved.
		prefs.edit().putString("lastConnectedDevice", TuneBossUnit.ADDRESS).putString("frontPassword", "PASSWORD").commit();
		main = Robolectric.buildActivity(BluetoothChat.class).setup().get();
		assertTrue(main.findViewById(R.id.connectFromSaved).isEnabled());
		main.findViewById(R.id.connectFromSaved).performClick();
		Ui.waitFor("menu", () -> shadowOf(main).peekNextStartedActivity() != null);
		Intent menu = shadowOf(main).getNextStartedActivity();
		assertEquals(MenuPage.class.getName(), menu.getComponent().getClassName());
		// The saved-device path must set both session statics: the flag and the password used.
		assertTrue(BtApp.isSessionOnSavedDevice);
		assertEquals("PASSWORD", BtApp.sessionActivePassword);
	}

	/** The list of a menu the page shows, if any. */
	private static ListView shownList(View v) {
		// Lists that are not shown are skipped, so a hidden list in another window is never
		// returned.
		if (v instanceof ListView && v.isShown())
			return (ListView) v;
		ListView found = null;
		// Depth-first search: the loop stops at the first child subtree that yields a list, and
		// returns null when none does.
		for (int i = 0; found == null && v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			found = shownList(((ViewGroup) v).getChildAt(i));
		return found;
	}

	/** Taps the main page's Options button and picks an item of the menu it shows. */
	private String[] pickOption(int index) {
		main.findViewById(R.id.openMenuBtn).performClick();
		// A one-element array lets the lambda store the list, as captured locals must be
		// effectively final.
		ListView[] shown = new ListView[1];
		Ui.waitFor("options menu", () -> {
			// Every window root is scanned because the menu pops up in its own window, not inside
			// the page; the first list found is kept.
			for (View root : WindowManagerGlobal.getInstance().getWindowViews())
				shown[0] = shown[0] != null ? shown[0] : shownList(root);
			return shown[0] != null;
		});
		String[] titles = new String[shown[0].getCount()];
		for (int i = 0; i < titles.length; i++)
			titles[i] = ((MenuItem) shown[0].getItemAtPosition(i)).getTitle().toString();
		shadowOf(shown[0]).performItemClick(index);
		return titles;
	}

	@Test
	public void optionsMenuConnectsInsecurelyAndMakesDiscoverable() {
		main = Robolectric.buildActivity(BluetoothChat.class).setup().get();
		// Item 2 is "Make discoverable", which asks the system for 300 seconds of discoverability.
		String[] titles = pickOption(2);
		assertArrayEquals(new String[] { "Connect a device - Secure", "Connect a device - Insecure", "Make discoverable" }, titles);
		Intent ask = shadowOf(main).getNextStartedActivity();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, ask.getAction());
		assertEquals(300, ask.getIntExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 0));
		// Item 1, the insecure connect, opens the device list and then the same login as the
		// button.
		pickOption(1);
		pick(shadowOf(main).getNextStartedActivity());
		typePassword(1, "PASSWORD");
		Ui.press(Ui.waitForDialog("Store TuneBoss Device"), AlertDialog.BUTTON_POSITIVE);
		assertEquals(MenuPage.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}
}
