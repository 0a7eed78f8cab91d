/*
 * Exercises the RPM limit page from the menu against a paired unit. The page shows memory[0x0840]
 * times 100 as the current limit, and info[56] sets the maximum the same way. Plus and minus
 * change the limit in steps of 100 and keep it between 5,000 and that maximum. An update writes
 * the limit and flashes it, and the page then reads it back from the unit when it is reopened.
 */
package com.calmevex.tuneboss.manager;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The RPM limit is read from the unit, changed on the page, written and flashed. */
public class RpmAdjustTest extends WithUnit {

	private static void tap(RpmAdjustPage page, int id, int times) {
		for (int i = 0; i < times; i++)
			page.findViewById(id).performClick();
	}

	@Test
	public void changedLimitIsWhatThePageReadsBack() {
		MenuPage menu = Ui.loginToMenu();
		RpmAdjustPage page = Ui.open(menu, R.id.goToRpmAdjustBtn2, RpmAdjustPage.class);
		// The read has to arrive before any tap, because the taps step from the value that was
		// read.
		Ui.waitForText(page, R.id.currRpmLimitVal, "10,000");
		assertEquals("13,000", Ui.text(page, R.id.maxLimit));
		tap(page, R.id.plusBtn, 2);
		// Two taps of 100 each: 10,000 becomes 10,200.
		assertEquals("10,200", Ui.text(page, R.id.newLimitVal));
		page.findViewById(R.id.updateRpmLimit).performClick();
		Ui.waitForText(page, R.id.statView, "RPM Limit Change Successful");
		assertEquals("10,200", Ui.text(page, R.id.currRpmLimitVal));
		assertEquals(102, unit.memory[0x0840]);
		assertEquals(101, unit.memory[0x0841]);
		// The unit starts at a flash count of 3, as the info page shows before any write, so 4
		// means the update made exactly one flash.
		assertEquals(4, unit.flashCount());
		page = Ui.open(Ui.open(page, R.id.btmenu1, MenuPage.class), R.id.goToRpmAdjustBtn2, RpmAdjustPage.class);
		Ui.waitForText(page, R.id.currRpmLimitVal, "10,200");
	}

	@Test
	public void limitStaysBetween5000AndTheUnitsMaximum() {
		// info[56] of 52 sets a 5,200 maximum, and 51 reads as 5,100. Two taps up would give 5,300
		// but stop at 5,200. Three taps down would give 4,900 but stop at 5,000.
		unit.info[56] = 52;
		unit.memory[0x0840] = 51;
		RpmAdjustPage page = Ui.open(Ui.loginToMenu(), R.id.goToRpmAdjustBtn2, RpmAdjustPage.class);
		Ui.waitForText(page, R.id.newLimitVal, "5,100");
		tap(page, R.id.plusBtn, 2);
		assertEquals("5,200", Ui.text(page, R.id.newLimitVal));
		tap(page, R.id.minusBtn, 3);
		assertEquals("5,000", Ui.text(page, R.id.newLimitVal));
	}

	@Test
	public void limitReadOutsideTheRangeIsBroughtBackIntoIt() {
		unit.info[56] = 52;
		unit.memory[0x0840] = 54;
		RpmAdjustPage page = Ui.open(Ui.loginToMenu(), R.id.goToRpmAdjustBtn2, RpmAdjustPage.class);
		Ui.waitForText(page, R.id.newLimitVal, "5,400");
		// 5,400 is already above the 5,200 maximum, so one tap up brings it down to the maximum
		// instead of raising it to 5,500.
		tap(page, R.id.plusBtn, 1);
		assertEquals("5,200", Ui.text(page, R.id.newLimitVal));
		unit.memory[0x0840] = 48;
		page = Ui.open(Ui.open(page, R.id.btmenu1, MenuPage.class), R.id.goToRpmAdjustBtn2, RpmAdjustPage.class);
		Ui.waitForText(page, R.id.newLimitVal, "4,800");
		// 4,800 is below the floor, so one tap down gives 5,000 and not 4,700.
		tap(page, R.id.minusBtn, 1);
		assertEquals("5,000", Ui.text(page, R.id.newLimitVal));
	}

	@Test
	public void updateWaitsForTheLimitRead() {
		// The update button is tapped before the read arrives, and the page must still show the
		// unit's 10,000.
		RpmAdjustPage page = openBeforeTheRead(R.id.goToRpmAdjustBtn2, RpmAdjustPage.class, R.id.updateRpmLimit);
		assertEquals("10,000", Ui.text(page, R.id.currRpmLimitVal));
	}
}
