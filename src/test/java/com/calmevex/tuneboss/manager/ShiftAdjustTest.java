/*
 * Exercises the shift light page, which shares the RPM limit page's controls, against a paired
 * unit. Button01 turns the light on or off and updateRpmLimit writes the RPM. The test checks that
 * each kind of write uses its own bytes near 0x08A0 and makes a single flash. Reopening the page
 * from the menu has to show the same values, which proves they were read from the unit. info[52]
 * below 63 disables both buttons, and info[56] caps the RPM as it does on the limit page.
 */
package com.calmevex.tuneboss.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;

import org.junit.Test;

/** The shift light RPM and on/off state, read from the unit, changed, written and flashed. */
public class ShiftAdjustTest extends WithUnit {

	@Test
	public void changesAreWhatThePageReadsBack() {
		ShiftAdjustPage page = Ui.open(Ui.loginToMenu(), R.id.ImageButton03, ShiftAdjustPage.class);
		// 9,000 is the RPM the unit holds by default, shown in hundreds like the limit page.
		Ui.waitForText(page, R.id.currRpmLimitVal, "9,000");
		assertEquals("INACTIVE", Ui.text(page, R.id.stat4));
		// the first tap after opening is an on/off write
		page.findViewById(R.id.Button01).performClick();
		Ui.waitForText(page, R.id.statView, "ShiftLight State Change Successful");
		assertEquals("ACTIVE", Ui.text(page, R.id.stat4));
		assertEquals("Deactivate ShiftLight", Ui.text(page, R.id.Button01));
		assertEquals(0x0E, unit.memory[0x08A3]);
		assertEquals(4, unit.flashCount()); // one flash: the state write was not taken for a value write
		page.findViewById(R.id.plusBtn).performClick();
		page.findViewById(R.id.updateRpmLimit).performClick();
		Ui.waitForText(page, R.id.statView, "ShiftLight Settings Change Successful");
		// One tap up adds 100 to 9,000.
		assertEquals("9,100", Ui.text(page, R.id.currRpmLimitVal));
		// The four bytes from 0x08A0: 91 is the new 9,100 in hundreds, and 14 is the 0x0E written
		// by the earlier state tap, so the RPM write left the state byte unchanged.
		assertEquals("[0, 91, 90, 14]", Arrays.toString(Arrays.copyOfRange(unit.memory, 0x08A0, 0x08A4)));
		// Only one more flash, for the RPM write.
		assertEquals(5, unit.flashCount());
		page = Ui.open(Ui.open(page, R.id.btmenu1, MenuPage.class), R.id.ImageButton03, ShiftAdjustPage.class);
		Ui.waitForText(page, R.id.currRpmLimitVal, "9,100");
		assertEquals("ACTIVE", Ui.text(page, R.id.stat4));
		page.findViewById(R.id.Button01).performClick();
		// No status message is awaited here; the state label reaching INACTIVE shows that the
		// write is done.
		Ui.waitForText(page, R.id.stat4, "INACTIVE");
		assertEquals(0x08, unit.memory[0x08A3]);
	}

	@Test
	public void firmwareBelow63IsNotSupported() {
		unit.info[52] = 62;
		ShiftAdjustPage page = Ui.open(Ui.loginToMenu(), R.id.ImageButton03, ShiftAdjustPage.class);
		assertEquals("Your current firmware version does not support this feature. Please get your firmware updated",
				Ui.text(page, R.id.statView));
		assertFalse(page.findViewById(R.id.updateRpmLimit).isEnabled());
		assertFalse(page.findViewById(R.id.Button01).isEnabled());
	}

	@Test
	public void rpmReadAboveTheMaximumIsBroughtBackToIt() {
		unit.info[56] = 52;
		unit.memory[0x08A1] = 54;
		ShiftAdjustPage page = Ui.open(Ui.loginToMenu(), R.id.ImageButton03, ShiftAdjustPage.class);
		// info[56] of 52 caps the RPM at 5,200, and 54 in memory shows as 5,400. One tap up clamps
		// it to 5,200 instead of adding 100.
		Ui.waitForText(page, R.id.newLimitVal, "5,400");
		page.findViewById(R.id.plusBtn).performClick();
		assertEquals("5,200", Ui.text(page, R.id.newLimitVal));
	}

	@Test
	public void writesWaitForTheRead() {
		// Both write buttons are tapped before the read, and the page must still show the unit's
		// 9,000.
		ShiftAdjustPage page = openBeforeTheRead(R.id.ImageButton03, ShiftAdjustPage.class, R.id.Button01, R.id.updateRpmLimit);
		assertEquals("9,000", Ui.text(page, R.id.currRpmLimitVal));
	}
}
