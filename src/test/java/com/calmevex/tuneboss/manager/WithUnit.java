package com.calmevex.tuneboss.manager;

import static org.junit.Assert.assertFalse;

import android.app.Activity;

import com.calmevex.tuneboss.host.Host;
import com.calmevex.tuneboss.host.TuneBossUnit;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A phone with the unit stand-in paired; the unit is past its first TPS calibration, so the menu's options are open. */
@RunWith(RobolectricTestRunner.class)
public abstract class WithUnit {
	protected TuneBossUnit unit;

	@Before
	public void pairUnit() throws Exception {
		Host.setUp(RuntimeEnvironment.getApplication());
		unit = TuneBossUnit.pair();
		unit.info[29] = 1;
	}

	@After
	public void stopUnit() throws Exception {
		unit.stop();
	}

	/**
	 * Opens a page from the menu while the unit holds its answers, checks that the page's write
	 * buttons are off until then, and returns the page once the first read has turned them on.
	 */
	protected <T extends Activity> T openBeforeTheRead(int button, Class<T> page, int... writes) {
		MenuPage menu = Ui.loginToMenu();
		T opened;
		synchronized (unit) { // the unit answers once the buttons are checked
			opened = Ui.open(menu, button, page);
			for (int id : writes)
				assertFalse(opened.findViewById(id).isEnabled());
		}
		Ui.waitFor("the read", () -> Arrays.stream(writes).allMatch(id -> opened.findViewById(id).isEnabled()));
		return opened;
	}
}
