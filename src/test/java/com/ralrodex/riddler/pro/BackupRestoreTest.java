/*
 * Tests the backup screen end to end. It covers backing up to a typed file with an overwrite
 * prompt, and restoring from the login screen and then logging in with the backup's password. It
 * also covers the restore-only mode's visible buttons and back button, a picked file deleted
 * before the restore, and storage that cannot be read. Each flow clicks through ShowFileDialog and
 * hands its result back with BackupTestBase.answer.
 */
package com.ralrodex.riddler.pro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;

public class BackupRestoreTest extends BackupTestBase {

	private void backUpTo(ShowBackupRestore screen, String name) {
		click(screen, R.id.backupdb);
		ShowFileDialog dialog = follow(ShowFileDialog.class);
		String suggested = ((TextView) dialog.findViewById(R.id.filename)).getText().toString();
		// The dialog first suggests a name of the form rps_*.dat, which is then replaced by the
		// typed one.
		assertTrue(suggested, suggested.startsWith("rps_") && suggested.endsWith(".dat"));
		((TextView) dialog.findViewById(R.id.filename)).setText(name);
		click(dialog, R.id.ok);
		answer(screen, dialog);
	}

	@Test
	public void backsUpToTheTypedFileAndAsksBeforeOverwritingIt() throws Exception {
		choosePassword("secret1", "");
		saveItem("Chase", "joe", "pw1", 3);
		ShowBackupRestore screen = start(ShowBackupRestore.class);
		File file = new File(RiddlerHelper.databasesDir, "mine.dat");
		// Typed without an extension, the name is saved as mine.dat, and the file must equal the
		// database byte for byte.
		backUpTo(screen, "mine");
		assertEquals(str(R.string.datasaved), waitForMessage());
		assertArrayEquals(Files.readAllBytes(dbFile().toPath()), Files.readAllBytes(file.toPath()));

		// The file now holds 3 bytes; it must still be 3 bytes long once the prompt appears, and
		// equal the database only after yes.
		Files.write(file.toPath(), "old".getBytes());
		backUpTo(screen, "mine.dat");
		assertEquals(str(R.string.overwriteconfirm), dialogText());
		assertEquals(3, file.length());
		yes();
		assertEquals(str(R.string.datasaved), waitForMessage());
		assertArrayEquals(Files.readAllBytes(dbFile().toPath()), Files.readAllBytes(file.toPath()));
	}

	@Test
	public void restoreFromTheLoginBringsBackTheBackupsDataAndPassword() throws Exception {
		choosePassword("before1", "");
		saveItem("Mail", "ann", "pw2", 0);
		File backup = new File(RiddlerHelper.databasesDir, "old.dat");
		backup.getParentFile().mkdirs();
		// The database under password before1 is copied aside, then replaced by a fresh one under
		// after12.
		Files.copy(dbFile().toPath(), backup.toPath());
		anotherDatabase("after12");

		ShowLoginBox login = start(ShowLoginBox.class);
		click(login, R.id.restorebackup);
		ShowBackupRestore screen = follow(ShowBackupRestore.class);
		// Opened from the login screen, the backup screen shows only the two restore buttons.
		for (int id : new int[] {R.id.backupdb, R.id.backupdbdropbox, R.id.exportdb, R.id.exportdbxml, R.id.importdbxml})
			assertEquals(View.GONE, screen.findViewById(id).getVisibility());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.restoredb).getVisibility());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.restoredbdropbox).getVisibility());

		click(screen, R.id.restoredb);
		ShowFileDialog dialog = follow(ShowFileDialog.class);
		pick(dialog, "old.dat");
		click(dialog, R.id.ok);
		answer(screen, dialog);
		assertEquals(str(R.string.dbrestored), dialogText());
		yes();
		login = follow(ShowLoginBox.class);
		// After the restore only the backup's password works: after12 is refused, and before1
		// opens the main screen, where the backup's item is found.
		logIn(login, "after12");
		assertEquals(str(R.string.invalidpasswordmsg), dialogText());
		logIn(login, "before1");
		assertEquals(ShowMainScreen.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		SQLiteDatabase db = new DatabaseHelper(app).getReadableDatabase();
		ArrayList<PasswordItem> items = RiddlerDao.searchItems(db, "", "");
		db.close();
		assertEquals("ann", items.get(0).getUid());
	}

	@Test
	public void backFromTheRestoreOnlyModeGoesToLogin() {
		// The restore button on the choose-password screen also opens the restore-only mode, and
		// back from there goes to login.
		click(start(ShowChooseMasterPassword.class), R.id.restorebackup);
		ShowBackupRestore screen = follow(ShowBackupRestore.class);
		assertEquals(View.GONE, screen.findViewById(R.id.backupdb).getVisibility());
		click(screen, R.id.backbutton);
		follow(ShowLoginBox.class);
	}

	@Test
	public void aFileGoneBeforeTheRestoreIsNotFoundAndTheDataStays() throws Exception {
		choosePassword("secret1", "");
		File backup = new File(RiddlerHelper.databasesDir, "gone.dat");
		backup.getParentFile().mkdirs();
		Files.write(backup.toPath(), "x".getBytes());
		ShowBackupRestore screen = start(ShowBackupRestore.class);
		click(screen, R.id.restoredb);
		ShowFileDialog dialog = follow(ShowFileDialog.class);
		pick(dialog, "gone.dat");
		// The file is deleted after it is listed and picked but before OK, so the restore finds no
		// file and the old password must still check out.
		backup.delete();
		click(dialog, R.id.ok);
		answer(screen, dialog);
		assertEquals(str(R.string.filenotfound), toastText());
		RiddlerHelper.loadConfig(screen);
		assertTrue(RiddlerHelper.checkPassword(screen, "secret1"));
	}

	@Test
	public void unreadableStorageStopsTheBackupWithAMessage() {
		choosePassword("secret1", "");
		ShowBackupRestore screen = start(ShowBackupRestore.class);
		// External storage is pointed at a folder that was never created, so the backup stops at
		// once with a toast and opens no dialog.
		ShadowEnvironment.setExternalStorageDirectory(new File(app.getCacheDir(), "nocard").toPath());
		click(screen, R.id.backupdb);
		assertEquals(str(R.string.cannotreadsd), toastText());
		assertNull(shadowOf(app).getNextStartedActivity());
	}
}
