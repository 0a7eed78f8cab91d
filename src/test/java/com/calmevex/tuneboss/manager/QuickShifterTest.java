/*
 * Drives the quick shifter page against a paired unit. Each test opens the page from the menu,
 * waits for the unit's read to fill the labels, taps the page's buttons, and checks the screen,
 * the unit's memory and its flash count. openAndRead is used twice in one test, so the second
 * page's values must come from the unit and not from the earlier page. The firmware test sets
 * info[52] to 62, just under 63, and expects both write buttons to be disabled.
 */
package com.calmevex.tuneboss.manager;

import static com.calmevex.tuneboss.manager.Ui.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** Quick shifter parameters and on/off. */
public class QuickShifterTest extends WithUnit {

	private QuickShifterPage openAndRead(MenuPage menu) {
		QuickShifterPage qs = Ui.open(menu, R.id.ImageButton05, QuickShifterPage.class);
		// The state label stays empty until the read is done, so a non-empty stat4 marks the point
		// where the parameters are also filled in.
		Ui.waitFor("read", () -> !text(qs, R.id.stat4).isEmpty());
		return qs;
	}

	@Test
	public void switchOnAndNewParametersAreReadBack() {
		MenuPage menu = Ui.loginToMenu();
		QuickShifterPage qs = openAndRead(menu);
		assertEquals("40", text(qs, R.id.rp23));
		assertEquals("INACTIVE", text(qs, R.id.stat4));
		int flashes = unit.flashCount();
		// the first tap after the read is a state write, not a parameter write
		qs.findViewById(R.id.Button01).performClick();
		Ui.waitFor("state write", () -> "ShiftBoss State Change Successful".equals(text(qs, R.id.statView)));
		assertEquals("ACTIVE", text(qs, R.id.stat4));
		assertEquals(15, unit.memory[0x0888]);
		assertEquals(40, unit.memory[0x0889]);
		qs.findViewById(R.id.Button07).performClick(); // parameter 1 + 5
		qs.findViewById(R.id.minusBtn).performClick(); // parameter 4 - 1
		qs.findViewById(R.id.updateRpmLimit).performClick();
		Ui.waitFor("parameter write", () -> "ShiftBoss Settings Change Successful".equals(text(qs, R.id.statView)));
		// Two flashes: one for the state write and one for the parameter write, because flashes
		// was sampled before the state tap.
		assertEquals(flashes + 2, unit.flashCount());
		QuickShifterPage again = openAndRead(menu);
		// 45 is the 40 read earlier plus the 5 that Button07 added; opening a new page shows that
		// the value was stored in the unit.
		assertEquals("45", text(again, R.id.rp23));
		assertEquals("50", text(again, R.id.da95));
		assertEquals("19", text(again, R.id.newLimitVal));
		assertEquals("ACTIVE", text(again, R.id.stat4));
		assertEquals(15, unit.memory[0x0888]);
	}

	@Test
	public void firmwareBelow63IsNotSupported() {
		unit.info[52] = 62;
		QuickShifterPage qs = Ui.open(Ui.loginToMenu(), R.id.ImageButton05, QuickShifterPage.class);
		assertEquals("Your current firmware version does not support this feature. Please get your firmware updated", text(qs, R.id.statView));
		assertFalse(qs.findViewById(R.id.updateRpmLimit).isEnabled());
		assertFalse(qs.findViewById(R.id.Button01).isEnabled());
	}

	@Test
	public void writesWaitForTheRead() {
		// The inherited helper gets the menu button, the page class and both write buttons; the
		// page must still show the unit's 40 afterwards.
		QuickShifterPage qs = openBeforeTheRead(R.id.ImageButton05, QuickShifterPage.class, R.id.Button01, R.id.updateRpmLimit);
		assertEquals("40", text(qs, R.id.rp23));
	}
}
