package com.calmevex.tuneboss.manager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Unlock the bike from the menu. */
public class UnlockTest extends WithUnit {

	@Test
	public void unlockShowsSuccessOnTheMenu() {
		ActivityController<MenuPage> menuPage = Ui.loginToMenuController();
		MenuPage menu = menuPage.get();
		menu.findViewById(R.id.goToUnlockPageBtn).performClick();
		// the menu is paused and stopped while the unlock page is in front, and back in front when it finishes
		menuPage.pause().stop();
		ActivityController<UnlockPage> unlock = Robolectric.buildActivity(UnlockPage.class, shadowOf(menu).getNextStartedActivity()).setup();
		unlock.get().findViewById(R.id.sendUnlockBtn).performClick();
		// The unlock page is paused and the reply is given time to arrive; then the menu comes
		// back before the unlock page is stopped and destroyed.
		unlock.pause();
		Ui.settle(400);
		menuPage.restart().start().resume();
		unlock.stop().destroy();
		Ui.waitFor("unlock reply", () -> "Bike Unlock Successful".equals(ShadowToast.getTextOfLatestToast()));
		// After the reply, the requester page is back to the default.
		assertEquals(BtApp.DEFAULT, BtApp.currentRequesterPage);
	}
}
