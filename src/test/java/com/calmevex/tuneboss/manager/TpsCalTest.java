/*
 * Runs TPS calibration on a unit whose password has been changed but which is not yet calibrated.
 * setUp opens the page and waits for the unit's expected range, 30 to 210. sweep starts the stream
 * and feeds throttle values through unit.tps. Finish checks the lowest and highest values seen: a
 * minimum under 30 is refused, and anything else is written, flashed and marks first use in
 * info[29]. Cancel stops the stream without writing, and bypass goes to the menu without
 * contacting the unit.
 */
package com.calmevex.tuneboss.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import com.calmevex.tuneboss.host.Host;
import com.calmevex.tuneboss.host.TuneBossUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** TPS calibration from the unit's stream; finish writes it, cancel and bypass don't. */
@RunWith(RobolectricTestRunner.class)
public class TpsCalTest {
	/**
	 * Fresh for each test; tearDown stops it so no stream runs into the next test.
	 */
	private TuneBossUnit unit;
	private TpsCalPage page;

	@Before
	public void setUp() throws Exception {
		Host.setUp(RuntimeEnvironment.getApplication());
		unit = TuneBossUnit.pair();
		unit.info[28] = 1; // password changed, so the calibration opens; not calibrated yet
		page = Ui.open(Ui.loginToMenu(), R.id.goToLoadBtn2, TpsCalPage.class);
		// 30 is the floor that the rejected sweep falls below.
		Ui.waitForText(page, R.id.absTpsMax, "210");
		assertEquals("30", Ui.text(page, R.id.absTpsMin));
	}

	@After
	public void tearDown() throws Exception {
		unit.stop();
	}

	/** Starts the calibration and moves the throttle through the given raw values. */
	private void sweep(int... raw) {
		// Set before the start tap so the first value streamed is raw[0] and not a value left over
		// from earlier.
		unit.tps = raw[0];
		page.findViewById(R.id.btn_start).performClick();
		for (int v : raw) {
			unit.tps = v;
			// Each value must appear on screen before the next one replaces it; otherwise the page
			// might never see it and it would not count toward the minimum or maximum.
			Ui.waitForText(page, R.id.currTpsVal, String.valueOf(v));
		}
		assertTrue(unit.isStreaming());
	}

	@Test
	public void finishWritesCalibrationFirstUseAndFlash() {
		// The page keeps the extremes, whatever their order: from 60, 180, 35 and 90, the minimum
		// is 35 and the maximum is 180.
		sweep(60, 180, 35, 90);
		assertEquals("35", Ui.text(page, R.id.currTpsMin));
		assertEquals("180", Ui.text(page, R.id.currTpsMax));
		page.findViewById(R.id.btn_stop).performClick();
		assertEquals("Calibration Successful", Ui.text(page, R.id.stat5));
		Ui.waitForText(page, R.id.statView, "TPS Calibration Successful");
		assertFalse(unit.isStreaming());
		assertEquals(35, unit.memory[0x070E]);
		// Masked with 0xFF so that 180, which is above 127, compares as an unsigned byte.
		assertEquals(180, unit.memory[0x070F] & 0xFF);
		assertEquals(1, unit.info[29]); // first use: calibrated
		// 3 before any write, plus one flash for the calibration.
		assertEquals(4, unit.flashCount());
		assertTrue(Ui.open(page, R.id.btmenu1, MenuPage.class).findViewById(R.id.goToRpmAdjustBtn2).isEnabled());
	}

	@Test
	public void throttleBelowTheUnitsMinimumIsNotWritten() {
		// 20 is below the unit's minimum of 30, so stop refuses the write.
		sweep(20, 150);
		page.findViewById(R.id.btn_stop).performClick();
		assertEquals("The min TPS Raw Value is smaller than minimum expected value of 30", Ui.text(page, R.id.stat5));
		// Gives any write time to arrive before checking that none did.
		Ui.settle(800);
		// 0x070E still holds its value from before the sweep, and the flash count is still the
		// starting 3.
		assertEquals(0x28, unit.memory[0x070E]);
		assertEquals(3, unit.flashCount());
		assertTrue(page.findViewById(R.id.btn_start).isEnabled());
	}

	@Test
	public void cancelStopsTheStreamAndWritesNothing() {
		sweep(50, 150);
		page.findViewById(R.id.btn_cancel).performClick();
		assertEquals("TPS Calibration is Cancelled", Ui.text(page, R.id.stat2));
		// Cancelling stops the stream some time after the tap, so the test waits for it instead of
		// checking at once.
		Ui.waitFor("stream stop", () -> !unit.isStreaming());
		assertEquals(0x28, unit.memory[0x070E]);
		assertTrue(page.findViewById(R.id.btn_start).isEnabled());
	}

	@Test
	public void bypassOpensTheMenuWithoutTheUnit() {
		MenuPage menu = Ui.open(page, R.id.sendUnlockBtn, MenuPage.class);
		assertTrue(menu.findViewById(R.id.goToRpmAdjustBtn2).isEnabled());
		// Bypass records first-use step 1 only in preferences; info[29] on the unit stays at 0.
		assertEquals(1, PreferenceManager.getDefaultSharedPreferences(menu).getInt("SP_firstUseSetting_1", 0));
		Ui.settle(300);
		assertEquals(0, unit.info[29]); // nothing sent
	}
}
