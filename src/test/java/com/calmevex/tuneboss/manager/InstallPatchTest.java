/*
 * Writes patch files into the external Patches folder and drives the install page. A fitting patch
 * is written into the unit's memory. Patches for another make, model, firmware range or serial
 * range are refused, each with its reason, and a file can be deleted. Backup saves 1280 bytes of
 * the unit's map as text in the Tables folder. pick is the shared step: it taps a button, picks
 * the only file and confirms.
 */
package com.calmevex.tuneboss.manager;

import static com.calmevex.tuneboss.manager.Ui.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.widget.EditText;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Install a patch file into the unit, its refusals, delete a patch file; back up the unit's map. */
public class InstallPatchTest extends WithUnit {
	// 130 bytes at 0x4000 (two packets), then two at 0x0840
	private static final String DATA;
	static {
		// Records are separated by "__": "W 82 00 40" writes 0x82 = 130 values at 0x4000, and "W 2
		// 40 08" writes 110 and 109 at 0x0840, so the address bytes are read low byte first.
		StringBuilder b = new StringBuilder("W 82 00 40__");
		for (int i = 0; i < 130; i++)
			b.append(i).append(i < 129 ? " " : "");
		DATA = b.append("__W 2 40 08__110 109").toString();
	}
	private File patches = new File(Environment.getExternalStorageDirectory(), "TuneBossData/Patches");

	/** A patch file named as the page reads it: pid, make, model, condition, misc. */
	private File patch(String make, String model, String condition) throws Exception {
		patches.mkdirs();
		// Fields are split at "___"; a condition of 1_60_79_1_1000_1999 fits the test unit, whose
		// serial 1234 lies in 1000 to 1999.
		File f = new File(patches, "Patch_pid7___" + make + "___" + model + "___" + condition + "___test.tbq");
		FileOutputStream out = new FileOutputStream(f);
		out.write(DATA.getBytes("UTF-8"));
		out.close();
		return f;
	}

	/** Taps a button of the page, picks the only file listed and confirms. */
	static void pick(InstallPatchPage page, int button) {
		page.findViewById(button).performClick();
		// Clicks row 0 of the chooser, so the folder should hold exactly one patch.
		ListView files = (ListView) Ui.waitForDialog("Select a Patch file").findViewById(R.id.listView1);
		shadowOf(files).performItemClick(0);
		Ui.press(Ui.waitForDialog("TuneBoss Patch"), AlertDialog.BUTTON_POSITIVE);
	}

	@Test
	public void patchLandsInTheUnit() throws Exception {
		patch("1", "4", "1_60_79_1_1000_1999");
		PatchUpdatePage patchPage = Ui.open(Ui.loginToMenu(), R.id.goToPatchUpdatePage, PatchUpdatePage.class);
		InstallPatchPage page = Ui.open(patchPage, R.id.goToInstallPatch, InstallPatchPage.class);
		// Holding the unit's monitor keeps it from answering, so the disabled button can be seen
		// mid-install.
		synchronized (unit) { // the unit answers once the check is done
			pick(page, R.id.getPatchAndUpload);
			assertFalse(page.findViewById(R.id.getPatchAndUpload).isEnabled());
		}
		Ui.waitFor("install", () -> "Install new TuneBoss Patch complete".equals(text(page, R.id.statViewA)));
		assertTrue(page.findViewById(R.id.getPatchAndUpload).isEnabled());
		// All 130 bytes, across both packets, must land at consecutive addresses.
		for (int i = 0; i < 130; i++)
			assertEquals((byte) i, unit.memory[0x4000 + i]);
		assertEquals(110, unit.memory[0x0840]);
		assertEquals(109, unit.memory[0x0841]);
	}

	@Test
	public void unfitPatchesAreRefusedAndDeleted() throws Exception {
		InstallPatchPage page = Ui.open(Ui.loginToMenu(), R.id.goToBackupRestore2, InstallPatchPage.class);
		// Each case makes one check fail; the regex keeps the field named in the message, e.g.
		// "The Serial Number (1234)for your ..." gives "Serial Number (1234)".
		String[][] cases = { { "2", "4", "0_0_0_0_0_0", "bike manufacturer" }, { "1", "2", "0_0_0_0_0_0", "bike model" },
				{ "1", "1", "1_71_79_0_0_0", "firmware version" }, { "1", "4", "1_60_79_1_1_1000", "Serial Number (1234)" } };
		for (String[] c : cases) {
			File f = patch(c[0], c[1], c[2]);
			pick(page, R.id.getPatchAndUpload);
			assertEquals(c[3], text(page, R.id.statViewA).replaceAll("^The (.*?) ?for your TuneBoss.*", "$1"));
			// Deleted so the next pick again finds only one file.
			f.delete();
		}
		// a subtitle without a serial gives serial 0, not the last one read
		File f = patch("1", "4", "1_60_79_1_1000_1999");
		Intent noSerial = new Intent(RuntimeEnvironment.getApplication(), InstallPatchPage.class).putExtra("actionBarStatus", "not connected");
		InstallPatchPage other = Robolectric.buildActivity(InstallPatchPage.class, noSerial).setup().get();
		pick(other, R.id.getPatchAndUpload);
		assertEquals("The Serial Number (0)for your TuneBoss unit is not compatible with this file", text(other, R.id.statViewA));
		// 0x0840 still holds 0x64, not the patch's 110, so the refused patch wrote nothing.
		assertEquals(0x64, unit.memory[0x0840]);
		pick(page, R.id.deletePatch);
		assertEquals("File successfully deleted", text(page, R.id.statViewA));
		assertFalse(f.exists());
		// a folder that can't be listed has no patches
		patches.delete();
		page.findViewById(R.id.getPatchAndUpload).performClick();
		assertEquals("No Patch files found", text(page, R.id.statViewA));
	}

	@Test
	public void backupSavesTheUnitsMapInTables() throws Exception {
		StringBuilder want = new StringBuilder();
		// Byte i is i * 7 mod 256, e.g. i = 7 gives 49; each byte is written as decimal plus a
		// space, and "__" follows the bytes at indices 7, 31, 223 and the others listed, so i = 7
		// gives "49 __".
		for (int i = 0; i < 1280; i++) {
			unit.memory[0x4000 + i] = (byte) (i * 7);
			want.append(i * 7 & 0xFF).append(' ').append(",7,31,223,247,255,279,471,495,".contains("," + i + ",") ? "__" : "");
		}
		InstallPatchPage page = Ui.open(Ui.loginToMenu(), R.id.goToBackupRestore2, InstallPatchPage.class);
		page.findViewById(R.id.backupCurrTableBtn).performClick();
		AlertDialog tag = Ui.waitForDialog("Add Misc Info to Back Up Map file");
		((EditText) tag.findViewById(R.id.edt128)).setText("stock");
		Ui.press(tag, AlertDialog.BUTTON_POSITIVE);
		assertEquals("Current Map was successfully saved in local drive", text(page, R.id.statViewA));
		File[] saved = new File(Environment.getExternalStorageDirectory(), "TuneBossData/Tables").listFiles();
		assertEquals(1, saved.length);
		// The name carries make 1, model 4, four numbers and an hour-minute time, then the misc
		// text typed in the dialog.
		assertTrue(saved[0].getName(), saved[0].getName().matches("Map_Backup___1___4___\\d+_\\d+_\\d+_\\d+h\\d+m, stock\\.tbu"));
		assertEquals(want.toString(), new String(Files.readAllBytes(saved[0].toPath()), "UTF-8"));
	}
}
