package com.calmevex.tuneboss.manager;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Looper;

import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowDialog;

/** Waits for the pages' background work (AsyncTask on a real thread, then the main looper). */
public class TestUtil {

	/** Idles the main looper until done holds; fails after 20 s. */
	public static void waitUntil(String what, BooleanSupplier done) {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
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

	/** Waits until the latest ProgressDialog (each page shows one while it talks to a server) is gone. */
	public static void waitWhileBusy() {
		waitUntil("the progress dialog to close", new BooleanSupplier() {
			@Override
			public boolean getAsBoolean() {
				Dialog d = ShadowDialog.getLatestDialog();
				return !(d instanceof ProgressDialog && d.isShowing());
			}
		});
	}
}
