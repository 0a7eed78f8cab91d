package com.calmevex.tuneboss.manager;

import com.calmevex.tuneboss.host.Host;
import com.calmevex.tuneboss.host.TuneBossUnit;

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
}
