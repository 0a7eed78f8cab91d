/*
 * Switches the StayTuned feature on and off through its page. The page refuses the model the unit
 * reports by default, so the tests that write set info[55] to 2 first. A write changes bytes
 * 0x0854 and 0x0855 and makes one flash. Reopening the page must show the new state and a button
 * label that matches it.
 */
package com.calmevex.tuneboss.manager;

import static com.calmevex.tuneboss.manager.Ui.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** StayTuned on/off. */
public class StayTunedTest extends WithUnit {

	private StayTunedPage openAndRead(MenuPage menu) {
		StayTunedPage page = Ui.open(menu, R.id.ImageButton02, StayTunedPage.class);
		// Both "ACTIVE" and "INACTIVE" end in ACTIVE, so this waits for either state to appear and
		// does not care which one.
		Ui.waitFor("read", () -> text(page, R.id.stat3).endsWith("ACTIVE"));
		return page;
	}

	@Test
	public void switchOnIsReadBack() {
		unit.info[55] = 2; // a model StayTuned supports
		MenuPage menu = Ui.loginToMenu();
		StayTunedPage page = openAndRead(menu);
		assertEquals("INACTIVE", text(page, R.id.stat3));
		// Sampled after the read, so the check below counts only the switch-on write.
		int flashes = unit.flashCount();
		page.findViewById(R.id.updateRpmLimit).performClick();
		Ui.waitFor("write", () -> "StayTuned Settings Change Successful".equals(text(page, R.id.statView)));
		assertEquals("ACTIVE", text(page, R.id.stat3));
		assertEquals(0x31, unit.memory[0x0855]);
		assertEquals(0x50, unit.memory[0x0854]);
		assertEquals(flashes + 1, unit.flashCount());
		StayTunedPage again = openAndRead(menu);
		assertEquals("ACTIVE", text(again, R.id.stat3));
		assertEquals("Deactivate StayTuned", text(again, R.id.updateRpmLimit));
		// The same button switches the feature off once it is active, and its label says so.
		again.findViewById(R.id.updateRpmLimit).performClick();
		Ui.waitFor("off", () -> "INACTIVE".equals(text(again, R.id.stat3)));
		assertEquals(0, unit.memory[0x0855]);
	}

	@Test
	public void r15IsNotSupported() {
		// info[55] is left at the unit's default model, so the page disables the switch without
		// trying to read it.
		StayTunedPage page = Ui.open(Ui.loginToMenu(), R.id.ImageButton02, StayTunedPage.class);
		assertEquals("This feature is not supported for your bike model (Yamaha YZF R15 2008-2013)", text(page, R.id.statView));
		assertFalse(page.findViewById(R.id.updateRpmLimit).isEnabled());
	}

	@Test
	public void switchWaitsForTheRead() {
		unit.info[55] = 2;
		// The switch is tapped before the read, and the page must still show the unit's INACTIVE.
		StayTunedPage page = openBeforeTheRead(R.id.ImageButton02, StayTunedPage.class, R.id.updateRpmLimit);
		assertEquals("INACTIVE", text(page, R.id.stat3));
	}
}
