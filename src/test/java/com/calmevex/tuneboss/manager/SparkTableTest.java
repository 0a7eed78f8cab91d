/*
 * Reads the spark table from the unit, edits cells and writes it back. Two menu buttons,
 * goToAboutBtn2 and goToTuneBtn2, both open the same page. The test writes through one button and
 * reads back through the other, so both paths have to reach the unit. Each cell is one signed
 * value starting at 0x066C, and edits are clamped to the range -5 to +5.
 */
package com.calmevex.tuneboss.manager;

import static com.calmevex.tuneboss.manager.Ui.text;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Spark table read, cell edit and write, from both menu buttons. */
public class SparkTableTest extends WithUnit {

	private SparkTablePage openAndRead(MenuPage menu, int button) {
		SparkTablePage page = Ui.open(menu, button, SparkTablePage.class);
		// The write button depends on this read, so every test waits for "Read Success" first.
		Ui.waitFor("read", () -> "Read Success".equals(text(page, R.id.statView1)));
		return page;
	}

	private static void press(SparkTablePage page, int id, int times) {
		for (int i = 0; i < times; i++)
			page.findViewById(id).performClick();
	}

	@Test
	public void editedCellsAreWrittenAndReadBack() {
		MenuPage menu = Ui.loginToMenu();
		SparkTablePage page = openAndRead(menu, R.id.goToAboutBtn2);
		assertEquals("1000\n2000", text(page, R.id.rpm1));
		assertEquals("6000\n7000", text(page, R.id.rpm6));
		assertEquals("+1", text(page, R.id.data5));
		assertEquals("-1", text(page, R.id.data17a));
		// cells stop at +5 and -5
		page.findViewById(R.id.data1).performClick();
		// data1 is selected and button4 raises it. Six taps go past the cap, and digLabel1 shows
		// the selected cell stopping at +5.
		press(page, R.id.button4, 6);
		assertEquals("+5", text(page, R.id.digLabel1));
		page.findViewById(R.id.data17a).performClick();
		// data17a starts at -1, so five taps down would give -6, but the cell stops at -5.
		press(page, R.id.updateRpmLimit, 5);
		assertEquals("-5", text(page, R.id.data17a));
		int flashes = unit.flashCount();
		page.findViewById(R.id.writeBtn).performClick();
		Ui.waitFor("write", () -> "Write Success".equals(text(page, R.id.statView1)));
		// The offsets match the page layout: data1 is at 0, data5 at 4 (still the +1 that was
		// read), and data17a at 16.
		assertEquals(5, unit.memory[0x066C]);
		assertEquals(1, unit.memory[0x066C + 4]);
		assertEquals(-5, unit.memory[0x066C + 16]);
		// The whole table is written with one flash.
		assertEquals(flashes + 1, unit.flashCount());
		SparkTablePage again = openAndRead(menu, R.id.goToTuneBtn2);
		assertEquals("+5", text(again, R.id.data1));
		assertEquals("-5", text(again, R.id.data17a));
	}

	@Test
	public void writeWaitsForTheTableRead() {
		// The write button is tapped before the table read, and the page must still show the
		// unit's +1 in data5.
		SparkTablePage page = openBeforeTheRead(R.id.goToAboutBtn2, SparkTablePage.class, R.id.writeBtn);
		assertEquals("+1", text(page, R.id.data5));
	}
}
