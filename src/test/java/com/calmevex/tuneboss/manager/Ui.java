package com.calmevex.tuneboss.manager;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.calmevex.tuneboss.host.TuneBossUnit;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Waits for what the unit or the servers answer, running the main looper meanwhile. */
class Ui {

	/**
	 * Runs the main looper, checks done, and sleeps 10 ms between tries so the link threads can
	 * answer; fails after 10 seconds.
	 */
	static void waitFor(String what, BooleanSupplier done) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			// The check comes before the timeout test, so a condition met at the deadline still
			// passes.
			if (done.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				fail("timed out waiting for " + what);
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Waits until the latest ProgressDialog (a page shows one while it talks to a server) is gone. */
	static void waitWhileBusy() {
		// Passes at once if no progress dialog has been shown yet.
		waitFor("the progress dialog to close", () -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog
				&& ShadowDialog.getLatestDialog().isShowing()));
	}

	/** Lets the link settle: runs the looper for a while. */
	static void settle(long ms) {
		// Unlike waitFor, this always runs for the full time; it gives something that should not
		// happen a chance to happen.
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * Logs in to the unit as a returning user does (the saved unit and its password, guides
	 * skipped) and opens the menu; returns the menu page.
	 */
	static MenuPage loginToMenu() {
		return loginToMenuController().get();
	}

	/** As loginToMenu, giving the menu's controller, to move the menu through its lifecycle. */
	static ActivityController<MenuPage> loginToMenuController() {
		// The saved unit and password let connectFromSaved log in without asking; the guide flags
		// keep dialogs off the main page and the menu.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("activeSkipMainPageGuide", true).putBoolean("activeSkipMenuGuide", true)
				.putString("lastConnectedDevice", TuneBossUnit.ADDRESS).putString("frontPassword", "PASSWORD").commit();
		ActivityController<BluetoothChat> start = Robolectric.buildActivity(BluetoothChat.class).setup();
		Activity main = start.get();
		main.findViewById(R.id.connectFromSaved).performClick();
		// peek leaves the intent queued, so getNextStartedActivity below can still take it.
		waitFor("menu", () -> shadowOf(main).peekNextStartedActivity() != null);
		// The login page leaves the front, as it would when the menu starts.
		start.pause().stop();
		return Robolectric.buildActivity(MenuPage.class, shadowOf(main).getNextStartedActivity()).setup();
	}

	/** Taps a button of the page and starts the page it opens. */
	static <T extends Activity> T open(Activity from, int button, Class<T> page) {
		// A disabled button would ignore the click, so this fails with a clear message first.
		if (!from.findViewById(button).isEnabled())
			fail("button is disabled");
		from.findViewById(button).performClick();
		// Takes the intent off the queue, so a later open sees only what the next tap starts; this
		// is null if the tap started nothing.
		Intent next = shadowOf(from).getNextStartedActivity();
		if (!page.getName().equals(next.getComponent().getClassName()))
			fail("opened " + next.getComponent().getClassName());
		return Robolectric.buildActivity(page, next).setup().get();
	}

	static AlertDialog dialog() {
		// The latest alert dialog, even if it is closed; null before any has been shown.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Presses a dialog's button, as a finger would, and lets its click run. */
	static void press(AlertDialog d, int which) {
		d.getButton(which).performClick();
		// Runs the work the click posted before returning.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The text a view of the page shows. */
	static String text(Activity page, int id) {
		return ((TextView) page.findViewById(id)).getText().toString();
	}

	static void waitForText(Activity page, int id, String text) {
		waitFor("'" + text + "'", () -> text.equals(text(page, id)));
	}

	static AlertDialog waitForDialog(final String title) {
		waitFor("dialog " + title, () -> dialog() != null && dialog().isShowing() && title(dialog()).contains(title));
		return dialog();
	}

	/** The title a dialog shows: its custom title view's text, or its own title. */
	static String title(AlertDialog d) {
		View custom = shadowOf(d).getCustomTitleView();
		// String.valueOf turns a missing title into "null" rather than throwing.
		return String.valueOf(custom instanceof TextView ? ((TextView) custom).getText() : shadowOf(d).getTitle());
	}
}
