package com.calmevex.tuneboss.manager;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

/** The unit info page shows the unit's info block; a flash write raises the count. */
public class UserInfoTest extends WithUnit {

	@Test
	public void showsTheUnitsInfoAndTheFlashCountRises() {
		MenuPage menu = Ui.loginToMenu();
		UserInfoPage info = Ui.open(menu, R.id.goToAppSettingsBtn, UserInfoPage.class);
		// tv6 shows the flash count, which starts at 3 on the paired unit.
		Ui.waitForText(info, R.id.tv6, "3");
		String[] shown = new String[15];
		int[] ids = { R.id.tv1a, R.id.tv2a, R.id.tv3, R.id.tv4, R.id.tv5, R.id.tv6, R.id.tv7, R.id.tv8, R.id.tv9,
				R.id.tv10, R.id.tv11, R.id.tv12, R.id.tv13, R.id.tv14, R.id.tv15 };
		for (int i = 0; i < ids.length; i++)
			shown[i] = Ui.text(info, ids[i]).trim();
		assertEquals("[RIDER, 1a2b3c4d-5e6f7081-92a3b4c5-d6e7f809, 12/5/25, 0/1/0, 13/5/25, 3, 7, 7.0, 0.2, "
				+ "Yamaha, YZF R15 2008-2013, 13,000, 0, ENABLED, 0]", Arrays.toString(shown));

		// a change on the RPM limit page ends in a flash write
		RpmAdjustPage rpm = Ui.open(Ui.open(info, R.id.btmenu1, MenuPage.class), R.id.goToRpmAdjustBtn2, RpmAdjustPage.class);
		Ui.waitForText(rpm, R.id.currRpmLimitVal, "10,000");
		// Writing the unchanged limit still flashes.
		rpm.findViewById(R.id.updateRpmLimit).performClick();
		Ui.waitForText(rpm, R.id.statView, "RPM Limit Change Successful");
		info = Ui.open(Ui.open(rpm, R.id.btmenu1, MenuPage.class), R.id.goToAppSettingsBtn, UserInfoPage.class);
		// One flash more than before.
		Ui.waitForText(info, R.id.tv6, "4");
	}
}
