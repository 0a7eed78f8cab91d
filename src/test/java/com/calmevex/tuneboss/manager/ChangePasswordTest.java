/*
 * Drives the change-password page on a logged-in unit inherited from WithUnit, with Ui helpers
 * opening pages and polling for replies that arrive asynchronously. A valid change updates the
 * unit's password, a first-use flag and the stored frontPassword, and it survives a dropped link
 * and a reconnect through the saved unit. A reset option then puts back PASSWORD. Mismatched, too
 * short and too long entries are refused with an error, and the unit keeps its password.
 */
package com.calmevex.tuneboss.manager;

import static com.calmevex.tuneboss.manager.Ui.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Change the unit's password, and reset it to PASSWORD. */
public class ChangePasswordTest extends WithUnit {
	private SharedPreferences prefs;

	@Before
	public void setUp() throws Exception {
		prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/**
	 * Fills both fields and taps the button; the page compares the two entries itself, so passing
	 * different values exercises its mismatch check.
	 */
	private static void type(Activity page, String pwd, String again) {
		((EditText) page.findViewById(R.id.newPwdTb)).setText(pwd);
		((EditText) page.findViewById(R.id.reEnterNewPwdTb)).setText(again);
		page.findViewById(R.id.changePwdBtn).performClick();
	}

	@Test
	public void nextLoginNeedsTheNewPassword() throws Exception {
		ChangePwdPage page = Ui.open(Ui.loginToMenu(), R.id.goToChgPwdBtn2, ChangePwdPage.class);
		// Taken before the change, so the assert below expects exactly one more flash for it.
		int flashes = unit.flashCount();
		type(page, "Tune2024", "Tune2024");
		// The reply arrives asynchronously, so the status text is polled instead of read straight
		// after the click.
		Ui.waitFor("change", () -> "Password Change Successful".equals(text(page, R.id.statView)));
		assertEquals("Tune2024", unit.password);
		assertEquals(1, unit.info[28]); // first-use setting 0: password changed
		assertEquals(1, prefs.getInt("SP_firstUseSetting_0", 0));
		assertEquals(flashes + 1, unit.flashCount());
		assertTrue(page.findViewById(R.id.Button01).isEnabled());
		// the saved unit's stored password is the new one, and the next login takes it
		assertEquals("Tune2024", prefs.getString("frontPassword", ""));
		// Dropping the link forces the full path a user takes: the lost-link dialog, a fresh main
		// page, then a reconnect through the saved unit, which must succeed with the new stored
		// password.
		unit.dropLink();
		Ui.waitForDialog("Bluetooth Connectivity Lost");
		Activity main = Robolectric.buildActivity(BluetoothChat.class).setup().get();
		main.findViewById(R.id.connectFromSaved).performClick();
		Ui.waitFor("menu", () -> shadowOf(main).peekNextStartedActivity() != null);
		MenuPage menu = Robolectric.buildActivity(MenuPage.class, shadowOf(main).getNextStartedActivity()).setup().get();
		ChangePwdPage reset = Ui.open(menu, R.id.goToChgPwdBtn2, ChangePwdPage.class);
		// On this freshly opened page nothing is typed: sel2 is chosen and the change button
		// pressed, and the unit must end with PASSWORD.
		reset.findViewById(R.id.sel2).performClick();
		reset.findViewById(R.id.changePwdBtn).performClick();
		Ui.waitFor("reset", () -> "Password Change Successful".equals(text(reset, R.id.statView)));
		assertEquals("PASSWORD", unit.password);
		assertEquals("PASSWORD", prefs.getString("frontPassword", ""));
	}

	@Test
	public void badNewPasswordsAreRefused() {
		ChangePwdPage page = Ui.open(Ui.loginToMenu(), R.id.goToChgPwdBtn2, ChangePwdPage.class);
		// Each row holds the new password, its re-entry and the message expected after "Error : ";
		// "abc" is 3 characters, one under the minimum of 4, and the 17-letter string is one over
		// the maximum of 16.
		String[][] cases = { { "abcd", "abce", "Please re-enter new password correctly" },
				{ "abc", "abc", "Please enter minimum password size of 4 characters" },
				{ "abcdefghijklmnopq", "abcdefghijklmnopq", "Please enter maximum password size of 16 characters" } };
		for (String[] c : cases) {
			type(page, c[0], c[1]);
			assertEquals("Error : " + c[2], text(page, R.id.statView));
		}
		// Lets 300 ms pass so a request, had one gone out, would have reached the unit before its
		// password is read.
		Ui.settle(300);
		assertEquals("PASSWORD", unit.password);
	}
}
