/*
 * Tests that opening the main screen makes an automatic backup named rpsaut_*.dat beside the
 * database. It checks that backups wait the chosen hours between them, that the oldest is dropped
 * when the slots are full, and that none is made when backups are turned off.
 */
package com.ralrodex.riddler.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

public class AutoBackupTest extends RiddlerTestBase {

	private static final long HOUR = 3600000L;
	private File dir;

	@Before
	public void login() {
		choosePassword("secret1", "hint");
		dir = new File(RiddlerHelper.databasesDir);
	}

	private List<String> backups() {
		String[] names = dir.list((d, name) -> name.startsWith("rpsaut_") && name.endsWith(".dat"));
		// dir.list gives null when the directory does not exist, which is read as no backups.
		return names == null ? Arrays.asList() : Arrays.asList(names);
	}

	@Test
	public void openingTheMainScreenBacksUpThenWaitsTheChosenHours() throws Exception {
		Preferences.load(app).setAutoBackupWaitHours(24);
		start(ShowMainScreen.class);
		assertEquals(1, backups().size());
		File older = new File(dir, "rpsaut_older.dat");
		// The backup is renamed to a known name, then opened read-only to check that it is a
		// database with a settings row.
		assertTrue(new File(dir, backups().get(0)).renameTo(older));
		SQLiteDatabase copy = SQLiteDatabase.openDatabase(older.getPath(), null, SQLiteDatabase.OPEN_READONLY);
		assertNotNull(RiddlerDao.loadSettings(copy));
		copy.close();
		// Aged 23 hours against a 24-hour wait, the file triggers no new backup; aged 25 hours,
		// one more is made, so the wait is measured from the file's modification time.
		older.setLastModified(System.currentTimeMillis() - 23 * HOUR);
		start(ShowMainScreen.class);
		assertEquals(1, backups().size());
		older.setLastModified(System.currentTimeMillis() - 25 * HOUR);
		start(ShowMainScreen.class);
		assertEquals(2, backups().size());
	}

	@Test
	public void theOldestGoesWhenTheSlotsAreFull() throws Exception {
		Preferences.load(app).setAutoBackupSlots(5);
		dir.mkdirs();
		for (int day = 1; day <= 5; day++) {
			File old = new File(dir, "rpsaut_" + day + ".dat");
			assertTrue(old.createNewFile());
			// Five empty files aged 1 to 5 days fill the five slots; after the new backup, days
			// 1..4 remain, so the 5-day-old file was removed.
			old.setLastModified(System.currentTimeMillis() - day * 24 * HOUR);
		}
		start(ShowMainScreen.class);
		List<String> names = backups();
		assertEquals(5, names.size());
		assertTrue(names.containsAll(Arrays.asList("rpsaut_1.dat", "rpsaut_2.dat", "rpsaut_3.dat", "rpsaut_4.dat")));
	}

	@Test
	public void noBackupWhenTurnedOff() {
		Preferences.load(app).setAutoBackupEnabled(false);
		start(ShowMainScreen.class);
		assertEquals(0, backups().size());
	}
}
