/*
 * Starts the app under Robolectric and checks four things: the launcher entry and the main page's
 * title and buttons, that each menu button starts its own page, and that picking Thai in the
 * settings changes both the stored language and the default locale. setUp runs before every test.
 * It prepares Host for the application and marks the main and menu guides as skipped, so each page
 * is built as on a later visit.
 */
package com.calmevex.tuneboss.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.view.View;

import com.calmevex.tuneboss.host.Host;

import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The menu opens each page, the settings and language, and the start from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
	private Application app;
	private SharedPreferences prefs;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		Host.setUp(app);
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
		// guides skipped, as after a first visit
		prefs.edit().putBoolean("activeSkipMainPageGuide", true).putBoolean("activeSkipMenuGuide", true).commit();
	}

	@Test
	public void launcherStartsMainPageWithVersionTitle() throws Exception {
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(BluetoothChat.class.getName(), launch.getComponent().getClassName());
		// setup() takes the activity through create, start and resume, so the title and button
		// states checked are those after the first resume.
		Activity main = Robolectric.buildActivity(BluetoothChat.class, launch).setup().get();
		String versionName = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
		// The expected title joins the fixed prefix with the package's versionName, so it follows
		// whatever version the build declares.
		assertEquals("TUNEBOSS MANAGER v" + versionName, main.getTitle().toString());
		assertTrue(main.findViewById(R.id.connectFromList).isEnabled());
		// no unit saved yet
		assertTrue(!main.findViewById(R.id.connectFromSaved).isEnabled());
	}

	@Test
	public void eachMenuButtonOpensItsPage() {
		// These three stored ints are set to 1 before the menu is built; the loop then expects
		// every button enabled.
		prefs.edit().putInt("SP_firstUseSetting_0", 1).putInt("SP_firstUseSetting_1", 1).putInt("SP_Upgrade_Shift_Auto", 1).commit();
		Intent in = new Intent(app, MenuPage.class).putExtra("actionBarStatus", "Not Connected");
		MenuPage menu = Robolectric.buildActivity(MenuPage.class, in).setup().get();
		int[] buttons = { R.id.goToLoadBtn2, R.id.goToBackupRestore2, R.id.goToDiagBtn2, R.id.goToAboutBtn2,
				R.id.goToTuneBtn2, R.id.goToChgPwdBtn2, R.id.goToMenuPopUpBtn2, R.id.goToPatchUpdatePage,
				R.id.ImageButton03, R.id.ImageButton02, R.id.ImageButton01, R.id.ImageButton05,
				R.id.goToRpmAdjustBtn2, R.id.goToDownloadMapsBtn2, R.id.goToUnlockPageBtn, R.id.goToAppSettingsBtn };
		// pages runs parallel to buttons: entry i is the activity button i must start, e.g.
		// goToAboutBtn2 and goToTuneBtn2 both lead to SparkTablePage, so both arrays must keep the
		// same length and order.
		Class<?>[] pages = { TpsCalPage.class, InstallPatchPage.class, DiagnosticsPage.class, SparkTablePage.class,
				SparkTablePage.class, ChangePwdPage.class, Preferences.class, PatchUpdatePage.class,
				ShiftAdjustPage.class, StayTunedPage.class, RegisterPage.class, QuickShifterPage.class,
				RpmAdjustPage.class, AllProductsActivity.class, UnlockPage.class, UserInfoPage.class };
		for (int i = 0; i < buttons.length; i++) {
			View b = menu.findViewById(buttons[i]);
			assertTrue(b.isEnabled());
			b.performClick();
			// getNextStartedActivity removes the intent it returns, so each click is checked only
			// against its own start.
			Intent next = shadowOf(menu).getNextStartedActivity();
			assertEquals(pages[i].getName(), next.getComponent().getClassName());
			// Each page is built from the exact intent the menu sent, so extras such as
			// actionBarStatus reach it; asSubclass is needed because pages is typed Class<?>.
			Activity page = Robolectric.buildActivity(pages[i].asSubclass(Activity.class), next).setup().get();
			// Only checks that the page built and has a content root, not what it shows.
			assertNotNull(page.getWindow().getDecorView().findViewById(android.R.id.content));
		}
	}

	@Test
	public void settingsLanguageThaiSetsLocale() {
		Activity main = Robolectric.buildActivity(BluetoothChat.class).setup().get();
		main.findViewById(R.id.goToSettingsMain2).performClick();
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(Preferences.class.getName(), next.getComponent().getClassName());
		Preferences settings = Robolectric.buildActivity(Preferences.class, next).setup().get();
		// setValue persists the choice to the default shared preferences; the two asserts then
		// expect "Language" to hold "th" and Locale.getDefault to report th, both as side effects
		// of that one call.
		ListPreference language = (ListPreference) settings.findPreference("languageSel");
		language.setValue("Thai");
		assertEquals("th", prefs.getString("Language", ""));
		assertEquals("th", Locale.getDefault().getLanguage());
	}
}
