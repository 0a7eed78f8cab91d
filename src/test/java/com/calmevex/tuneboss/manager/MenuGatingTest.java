package com.calmevex.tuneboss.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.preference.PreferenceManager;

import com.calmevex.tuneboss.host.Host;
import com.calmevex.tuneboss.host.TuneBossUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The menu opens its options as the unit's first-use settings and Shift_Auto allow. */
@RunWith(RobolectricTestRunner.class)
public class MenuGatingTest {
	/**
	 * Buttons that stay enabled whatever the unit's first-use settings and Shift_Auto say.
	 */
	private static final int[] ALWAYS = { R.id.goToChgPwdBtn2, R.id.goToAppSettingsBtn, R.id.openMenuGuideBtn };
	/**
	 * Buttons that open only once the TPS calibration is recorded on the unit.
	 */
	private static final int[] OTHERS = { R.id.goToBackupRestore2, R.id.goToDiagBtn2, R.id.goToAboutBtn2,
			R.id.goToTuneBtn2, R.id.goToMenuPopUpBtn2, R.id.goToPatchUpdatePage, R.id.ImageButton03, R.id.ImageButton02,
			R.id.ImageButton01, R.id.ImageButton04, R.id.ImageButton06, R.id.goToUnlockPageBtn,
			R.id.goToRpmAdjustBtn2, R.id.goToDownloadMapsBtn2 };
	private TuneBossUnit unit;

	@Before
	public void setUp() throws Exception {
		// Each test starts from a fresh host and a newly paired unit, and tearDown stops the unit
		// so the next pairing starts clean.
		Host.setUp(RuntimeEnvironment.getApplication());
		unit = TuneBossUnit.pair();
	}

	@After
	public void tearDown() throws Exception {
		unit.stop();
	}

	/**
	 * tps is the TPS calibration button, others is the OTHERS set, quickShifter is the quick
	 * shifter button; every ALWAYS button must be enabled in every state.
	 */
	private static void assertOpen(MenuPage menu, boolean tps, boolean others, boolean quickShifter) {
		for (int id : ALWAYS)
			assertTrue(menu.findViewById(id).isEnabled());
		for (int id : OTHERS)
			assertEquals(others, menu.findViewById(id).isEnabled());
		assertEquals(tps, menu.findViewById(R.id.goToLoadBtn2).isEnabled());
		assertEquals(quickShifter, menu.findViewById(R.id.ImageButton05).isEnabled());
	}

	/** Shows the unit info (which reads the unit's info block again) and goes back to the menu. */
	private static MenuPage throughUnitInfo(MenuPage menu) {
		UserInfoPage info = Ui.open(menu, R.id.goToAppSettingsBtn, UserInfoPage.class);
		// tv8 stays empty until the info block has arrived, so the menu is reopened only after the
		// read.
		Ui.waitFor("unit info", () -> !Ui.text(info, R.id.tv8).isEmpty());
		return Ui.open(info, R.id.btmenu1, MenuPage.class);
	}

	@Test
	public void optionsOpenAsTheUnitRecordsFirstUse() {
		MenuPage menu = Ui.loginToMenu();
		assertOpen(menu, false, false, false);
		unit.info[28] = 1; // password changed: TPS calibration opens
		// loginToMenu skips the menu guide; clearing the flag here lets the reopened menu show it.
		PreferenceManager.getDefaultSharedPreferences(menu).edit().putBoolean("activeSkipMenuGuide", false).commit();
		menu = throughUnitInfo(menu);
		assertOpen(menu, true, false, false);
		// the guide shows until the user ticks "do not show again"
		AlertDialog guide = Ui.dialog();
		assertTrue(guide.isShowing());
		guide.findViewById(R.id.cbSkipMenuPageGuide).performClick();
		Ui.press(guide, AlertDialog.BUTTON_POSITIVE);
		assertTrue(PreferenceManager.getDefaultSharedPreferences(menu).getBoolean("activeSkipMenuGuide", false));
		unit.info[29] = 1; // TPS calibrated: all options open
		menu = throughUnitInfo(menu);
		// The latest dialog is still the old one, so the reopened menu showed no new guide.
		assertSame(guide, Ui.dialog()); // no guide this time
		assertOpen(menu, true, true, true);
		unit.info[57] = 0; // no Shift_Auto upgrade: no quick shifter
		assertOpen(throughUnitInfo(menu), true, true, false);
	}
}
