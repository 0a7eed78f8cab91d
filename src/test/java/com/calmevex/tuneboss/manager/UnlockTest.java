package com.calmevex.tuneboss.manager;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Job 14: unlock the bike from the menu. */
public class UnlockTest extends WithUnit {

	@Test
	public void unlockShowsSuccessOnTheMenu() {
		MenuPage menu = Ui.loginToMenu();
		UnlockPage unlock = Ui.open(menu, R.id.goToUnlockPageBtn, UnlockPage.class);
		unlock.findViewById(R.id.sendUnlockBtn).performClick();
		Ui.waitFor("unlock reply", () -> "Bike Unlock Successful".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(BtApp.DEFAULT, BtApp.currentRequesterPage);
	}
}
