package com.calmevex.tuneboss.manager;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.calmevex.tuneboss.host.Host;
import com.calmevex.tuneboss.host.TuneBossUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Job 14: unlock the bike from the menu. */
@RunWith(RobolectricTestRunner.class)
public class UnlockTest {
	private TuneBossUnit unit;

	@Before
	public void setUp() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Host.setUp(app);
		unit = TuneBossUnit.pair();
		unit.info[29] = 1; // past the first TPS calibration, so the menu's options are open
	}

	@After
	public void tearDown() throws Exception {
		unit.stop();
	}

	@Test
	public void unlockShowsSuccessOnTheMenu() {
		MenuPage menu = Ui.loginToMenu();
		UnlockPage unlock = Ui.open(menu, R.id.goToUnlockPageBtn, UnlockPage.class);
		unlock.findViewById(R.id.sendUnlockBtn).performClick();
		Ui.waitFor("unlock reply", () -> "Bike Unlock Successful".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(BtApp.DEFAULT, BtApp.currentRequesterPage);
	}
}
