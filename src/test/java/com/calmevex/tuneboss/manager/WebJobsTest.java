/*
 * Exercises the pages that talk to a local WebServer: map and patch download, registration and the
 * e-mail password backup. setUp starts the server and saves what a login would leave in
 * preferences, so that the download pages and directly started pages work without a unit. The
 * tests that need the unit pair one and stop it in finally. Downloads are checked by reading the
 * saved files from external storage. The server's lists of registrations and password backups show
 * what was sent. Stopping the server partway through a test checks that a failed request saves or
 * marks nothing.
 */
package com.calmevex.tuneboss.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.calmevex.tuneboss.host.Host;
import com.calmevex.tuneboss.host.TuneBossUnit;
import com.calmevex.tuneboss.host.WebServer;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Download a map, download a patch, register, and the e-mail password backup. */
@RunWith(RobolectricTestRunner.class)
public class WebJobsTest {
	/**
	 * Shared by the preference edits in setUp and the checks on first-use flags.
	 */
	private Application app;
	private SharedPreferences prefs;
	/**
	 * Started before each test and stopped after it; the failure tests stop it early.
	 */
	private WebServer web;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		Host.setUp(app);
		web = new WebServer();
		web.start();
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
		// as saved by the login to the stand-in unit (make 1, model 4, firmware 70); guides skipped
		prefs.edit().putBoolean("activeSkipRegisterGuide", true).putBoolean("activeSkipChangePwdGuide", true)
				.putString("SP_uniqueId", "0a1b2c3d-4e5f6071-8293a4b5-c6d7e8f9").putString("SP_firstFlashDate", "2024/3/15")
				.putInt("SP_Bike_Manufacturer", 1).putInt("SP_Bike_Model", 4).putInt("SP_FW_Version", 70).commit();
	}

	@After
	public void tearDown() {
		web.stop();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	// taps row `position` of the page's list and returns the tag dialog it opens
	private static AlertDialog tapRow(ListView list, int position) {
		// getView builds a row that is not attached to the list, and performItemClick runs the
		// list's item listener just as a tap on that row would.
		View row = list.getAdapter().getView(position, null, list);
		list.performItemClick(row, position, list.getAdapter().getItemId(position));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static String read(String path) throws Exception {
		// Reads a saved download as UTF-8 text from the path under external storage where the
		// pages write it.
		return new String(Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), path).toPath()), "UTF-8");
	}

	private Intent connected(Class<?> page) {
		// For tests that start a page directly instead of going through the menu; the page gets
		// its status text from this extra.
		return new Intent(app, page).putExtra("actionBarStatus", "connected to TB1234");
	}

	@Test
	public void downloadMapSavesServerDataAsTbu() throws Exception {
		AllProductsActivity page = Robolectric.buildActivity(AllProductsActivity.class).setup().get();
		// The page loads its make list from the server when it starts, so the test waits for the
		// progress dialog to close first.
		Ui.waitWhileBusy();
		Spinner make = (Spinner) page.findViewById(R.id.spinner1);
		Spinner model = (Spinner) page.findViewById(R.id.spinner2);
		assertEquals(2, make.getCount());
		assertEquals("Yamaha", make.getSelectedItem());
		// Model row 1 is chosen, and the looper then runs so the spinner's selection listener
		// fires before the maps are requested.
		model.setSelection(1);
		idle();
		assertEquals("YZF R15 2008-2013", model.getSelectedItem());

		page.findViewById(R.id.getMapBtn).performClick();
		Ui.waitWhileBusy();
		ListView list = page.getListView();
		// The server lists two maps for this make and model.
		assertEquals(2, list.getAdapter().getCount());

		AlertDialog tag = tapRow(list, 1);
		assertEquals("Yamaha", text(tag.getWindow().getDecorView(), R.id.tv10a));
		assertEquals("YZF R15 2008-2013", text(tag.getWindow().getDecorView(), R.id.tv11a));
		assertEquals("Stage 1", text(tag.getWindow().getDecorView(), R.id.tv2a));
		tag.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Ui.waitWhileBusy();
		// The file holds the server's data as text; its name joins the map's tags with triple
		// underscores and ends in .tbu.
		assertEquals("W 10 0 40__100 107 114 121 128 135 142 149 156 163 170 177 184 191 198 205",
				read("TuneBossData/Tables/R15_Stage1_pid2___1___4___Stock___Stage 1___Open___Pod___Ported___Stock___Stock___Stock___Stage 1.tbu"));
		assertTrue(text(page.getWindow().getDecorView(), R.id.digLabel1).startsWith("Map successfully saved in phone"));
	}

	@Test
	public void makeWithNoMapsListsNone() {
		AllProductsActivity page = Robolectric.buildActivity(AllProductsActivity.class).setup().get();
		Ui.waitWhileBusy();
		Spinner make = (Spinner) page.findViewById(R.id.spinner1);
		// The second make has a single model, which is picked automatically, and no maps.
		make.setSelection(1);
		idle();
		assertEquals("Honda", make.getSelectedItem());
		assertEquals("CBR150R 2011-2016", ((Spinner) page.findViewById(R.id.spinner2)).getSelectedItem());
		page.findViewById(R.id.getMapBtn).performClick();
		Ui.waitWhileBusy();
		// An empty reply from the server gives an empty list and no error.
		assertEquals(0, page.getListView().getAdapter().getCount());
	}

	@Test
	public void downloadPatchSavesServerDataAsTbq() throws Exception {
		GetPatchPage page = Robolectric.buildActivity(GetPatchPage.class).setup().get();
		Ui.waitWhileBusy();
		Spinner model = (Spinner) page.findViewById(R.id.spinner2a);
		assertEquals("Yamaha", ((Spinner) page.findViewById(R.id.spinner1a)).getSelectedItem());
		model.setSelection(1);
		idle();
		page.findViewById(R.id.getPatchBtn).performClick();
		Ui.waitWhileBusy();
		ListView list = page.getListView();
		assertEquals(2, list.getAdapter().getCount());
		// The row shows the patch's firmware range.
		assertEquals("Between 6.0 and 8.0", text(list.getAdapter().getView(0, null, list), R.id.nameFirmwarep));

		AlertDialog tag = tapRow(list, 0);
		assertEquals("YZF R15 2008-2013", text(tag.getWindow().getDecorView(), R.id.tv11a));
		assertEquals("1_60_80_1_1000_9999", text(tag.getWindow().getDecorView(), R.id.tv1a));
		tag.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Ui.waitWhileBusy();
		// Patches are saved the same way as maps, but under Patches with the .tbq extension.
		assertEquals("W 10 0 40__12 34 56 78 90 112 134 156 178 200 222 244 10 20 30 40",
				read("TuneBossData/Patches/R15_Idle_pid1___1___4___1_60_80_1_1000_9999___Idle smoothing.tbq"));

		// then installed into the unit
		TuneBossUnit unit = TuneBossUnit.pair();
		// Marking the unit as calibrated opens the menu button that leads to the install page.
		unit.info[29] = 1;
		try {
			InstallPatchPage install = Ui.open(Ui.loginToMenu(), R.id.goToBackupRestore2, InstallPatchPage.class);
			InstallPatchTest.pick(install, R.id.getPatchAndUpload);
			Ui.waitForText(install, R.id.statViewA, "Install new TuneBoss Patch complete");
			// The patch has sixteen values, so its first value, 12, goes to 0x4000 and its last,
			// 40, to 0x400F.
			assertEquals(12, unit.memory[0x4000]);
			assertEquals(40, unit.memory[0x400F]);
		} finally {
			// Stopped in finally so that a failed check does not leave the unit paired for the
			// next test.
			unit.stop();
		}
	}

	@Test
	public void patchSaveWithServerGoneSavesNothing() {
		GetPatchPage page = Robolectric.buildActivity(GetPatchPage.class).setup().get();
		Ui.waitWhileBusy();
		((Spinner) page.findViewById(R.id.spinner2a)).setSelection(1);
		idle();
		page.findViewById(R.id.getPatchBtn).performClick();
		Ui.waitWhileBusy();
		AlertDialog tag = tapRow(page.getListView(), 0);
		// The server stops after the list has loaded but before the save request is sent.
		web.stop();
		tag.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Ui.waitWhileBusy();
		// No file appears in Patches, so a failed download leaves nothing behind.
		assertEquals(0, new File(Environment.getExternalStorageDirectory(), "TuneBossData/Patches").list().length);
	}

	@Test
	public void registerStoresUserThenMarksUnitRegistered() throws Exception {
		// The SIM country code is sent as tbextra1.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("my");
		TuneBossUnit unit = TuneBossUnit.pair();
		unit.info[29] = 1; // past the first TPS calibration, so the menu's options are open
		try {
			RegisterPage page = Ui.open(Ui.loginToMenu(), R.id.ImageButton01, RegisterPage.class);
			((EditText) page.findViewById(R.id.newPwdTb)).setText("Rider One");
			((EditText) page.findViewById(R.id.reEnterNewPwdTb)).setText("rider@example.com");
			page.findViewById(R.id.changePwdBtn).performClick();
			Ui.waitWhileBusy();
			// After the server accepts the user, the page writes to the unit and reports success
			// only once the unit acknowledges the flash.
			Ui.waitFor("the unit marked registered", () -> "TuneBoss Registration Successful".equals(text(page.getWindow().getDecorView(), R.id.statView)));

			// Exactly one registration was sent; its fields come from the unit's info and the
			// saved make and model.
			assertEquals(1, web.registrations().size());
			Map<String, String> user = web.registrations().get(0);
			assertEquals("Rider One", user.get("username"));
			assertEquals("rider@example.com", user.get("phonenum"));
			assertEquals("1a2b3c4d-5e6f7081-92a3b4c5-d6e7f809", user.get("tbid"));
			assertEquals("TB1234", user.get("tbserialnum").trim());
			assertEquals("1", user.get("tbmake"));
			assertEquals("4", user.get("tbmodel"));
			assertEquals("13/5/25", user.get("tbfirstuse"));
			assertEquals("my", user.get("tbextra1"));
			// info[30] is the unit's registered flag, and the flash count rises from 3 to 4 for
			// it.
			assertEquals(1, unit.info[30]);
			assertEquals(4, unit.flashCount());
			// The registered flag is also saved in preferences, and the already-registered test
			// depends on it.
			assertEquals(1, prefs.getInt("SP_firstUseSetting_2", 0));
		} finally {
			unit.stop();
		}
	}

	@Test
	public void registerWithServerGoneLeavesUnitUnregistered() throws Exception {
		TuneBossUnit unit = TuneBossUnit.pair();
		unit.info[29] = 1;
		try {
			RegisterPage page = Ui.open(Ui.loginToMenu(), R.id.ImageButton01, RegisterPage.class);
			// The page is already open, so only the registration request fails.
			web.stop();
			((EditText) page.findViewById(R.id.newPwdTb)).setText("Rider One");
			((EditText) page.findViewById(R.id.reEnterNewPwdTb)).setText("rider@example.com");
			page.findViewById(R.id.changePwdBtn).performClick();
			Ui.waitWhileBusy();
			Ui.waitForText(page, R.id.statView, "TuneBoss Registration Unsuccessful");
			assertTrue(page.findViewById(R.id.changePwdBtn).isEnabled());
			// Without the server's acceptance, neither the unit nor the preference is marked.
			assertEquals(0, unit.info[30]);
			assertEquals(0, prefs.getInt("SP_firstUseSetting_2", 0));
		} finally {
			unit.stop();
		}
	}

	@Test
	public void registerShortNameRefused() {
		// Started directly, with no unit involved: these checks happen before any request.
		RegisterPage page = Robolectric.buildActivity(RegisterPage.class, connected(RegisterPage.class)).setup().get();
		((EditText) page.findViewById(R.id.newPwdTb)).setText("Bob");
		((EditText) page.findViewById(R.id.reEnterNewPwdTb)).setText("rider@example.com");
		page.findViewById(R.id.changePwdBtn).performClick();
		idle();
		// "Bob" has three characters, one fewer than the minimum of four.
		assertEquals("Error : Please enter minimum user name size of 4 characters", text(page.getWindow().getDecorView(), R.id.statView));
		assertTrue(page.findViewById(R.id.changePwdBtn).isEnabled());
		assertTrue(web.registrations().isEmpty());
	}

	@Test
	public void registerAgainSaysAlreadyRegistered() {
		RegisterPage page = Robolectric.buildActivity(RegisterPage.class, connected(RegisterPage.class)).setup().get();
		// the unit has been marked registered (as the page does after the unit's flash ack)
		prefs.edit().putInt("SP_firstUseSetting_2", 1).commit();
		((EditText) page.findViewById(R.id.newPwdTb)).setText("Rider One");
		((EditText) page.findViewById(R.id.reEnterNewPwdTb)).setText("rider@example.com");
		page.findViewById(R.id.changePwdBtn).performClick();
		idle();
		assertEquals("TuneBoss device is already registered", text(page.getWindow().getDecorView(), R.id.statView));
		assertTrue(web.registrations().isEmpty());

		// A page built after the flag is set disables the button from the start.
		RegisterPage again = Robolectric.buildActivity(RegisterPage.class, connected(RegisterPage.class)).setup().get();
		assertFalse(again.findViewById(R.id.changePwdBtn).isEnabled());
		assertEquals("TuneBoss device is already registered", text(again.getWindow().getDecorView(), R.id.statView));
	}

	@Test
	public void passwordBackupStoredOnServer() {
		// First-use step 0 must already be recorded for the backup to run.
		prefs.edit().putInt("SP_firstUseSetting_0", 1).commit();
		// The backup sends the session's password, not anything typed on the page.
		BtApp.sessionActivePassword = "RIDER123";
		ChangePwdPage page = Robolectric.buildActivity(ChangePwdPage.class, connected(ChangePwdPage.class)).setup().get();
		((EditText) page.findViewById(R.id.rv12)).setText("rider@example.com");
		page.findViewById(R.id.Button01).performClick();
		// The first tap only opens a dialog that asks for the e-mail again; the request goes out
		// after its positive button is pressed.
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) confirm.findViewById(R.id.hostname)).setText("rider@example.com");
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Ui.waitWhileBusy();

		assertEquals("TuneBoss Password Backup Successful", text(page.getWindow().getDecorView(), R.id.statView));
		assertEquals(1, web.passwordBackups().size());
		Map<String, String> backup = web.passwordBackups().get(0);
		assertEquals("TB1234", backup.get("serialnum").trim());
		assertEquals("rider@example.com", backup.get("email"));
		assertEquals("RIDER123", backup.get("pwd"));
	}

	@Test
	public void passwordBackupBadEmailRefused() {
		prefs.edit().putInt("SP_firstUseSetting_0", 1).commit();
		ChangePwdPage page = Robolectric.buildActivity(ChangePwdPage.class, connected(ChangePwdPage.class)).setup().get();
		((EditText) page.findViewById(R.id.rv12)).setText("rider.example.com");
		page.findViewById(R.id.Button01).performClick();
		idle();
		assertEquals("Please ensure valid email format", text(page.getWindow().getDecorView(), R.id.statView));
		// No confirm dialog was ever shown.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(page.findViewById(R.id.Button01).isEnabled());
		assertTrue(web.passwordBackups().isEmpty());
	}
}
