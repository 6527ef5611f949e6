/*
 * Exercises Dropbox backup and restore from ShowBackupRestore, with BackupTestBase's dropboxFolder
 * standing as the remote store. Each test first chooses a master password, then connected() walks
 * the auth flow so the screen is linked. Backups, restores and the not-connected refusals are
 * checked through dialogs, toasts and files on disk.
 */
package com.ralrodex.riddler.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import com.dropbox.core.android.AuthActivity;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class DropboxTest extends BackupTestBase {

	private ShowBackupRestore connected() {
		// setup() brings the screen to resumed. After AuthActivity is followed, the pause and
		// resume cycle lets the screen pick up the finished authorisation, which the label
		// switching to disconnect confirms.
		ActivityController<ShowBackupRestore> screen = Robolectric.buildActivity(ShowBackupRestore.class).setup();
		click(screen.get(), R.id.connectdisconnect);
		follow(AuthActivity.class);
		screen.pause().resume();
		assertEquals(str(R.string.disconnect), button(screen.get()));
		return screen.get();
	}

	private static String button(ShowBackupRestore screen) {
		return ((TextView) screen.findViewById(R.id.connectdisconnect)).getText().toString();
	}

	@Test
	public void connectsBacksUpAndRestoresBackToLogin() throws Exception {
		choosePassword("drop123", "");
		saveItem("Cloud", "bob", "pw3", 1);
		ShowBackupRestore screen = connected();
		click(screen, R.id.backupdbdropbox);
		yes();
		// The backup file lands in the Dropbox folder, and no copy is left beside the live
		// database in databasesDir.
		assertEquals(str(R.string.datasaved), waitForMessage());
		assertTrue(new File(dropboxFolder.getRoot(), RiddlerHelper.DB_FILE_NAME).isFile());
		assertFalse(new File(RiddlerHelper.databasesDir, RiddlerHelper.DB_FILE_NAME).exists());

		// The local data is replaced by a database with another password, so a successful login
		// with drop123 afterwards proves the restore brought back the backed-up database.
		anotherDatabase("other12");
		click(screen, R.id.restoredbdropbox);
		yes();
		assertEquals(str(R.string.dbrestored), waitForMessage());
		yes();
		logIn(follow(ShowLoginBox.class), "drop123");
		assertEquals(ShowMainScreen.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void disconnectedItAsksToConnectFirst() {
		choosePassword("drop123", "");
		ShowBackupRestore screen = connected();
		// Tapping the same button again disconnects. After that, both Dropbox actions only toast
		// connectfirst and open no dialog.
		click(screen, R.id.connectdisconnect);
		assertEquals(str(R.string.connect), button(screen));
		click(screen, R.id.backupdbdropbox);
		assertEquals(str(R.string.connectfirst), toastText());
		click(screen, R.id.restoredbdropbox);
		assertEquals(str(R.string.connectfirst), toastText());
		assertNull(latestDialog());
	}

	@Test
	public void restoreWithNoBackupSaysSoAndKeepsTheData() throws Exception {
		choosePassword("drop123", "");
		ShowBackupRestore screen = connected();
		click(screen, R.id.restoredbdropbox);
		yes();
		assertEquals(str(R.string.nobackupondropbox), waitForMessage());
		// Config is reloaded from the database so that checkPassword tests what is stored, not
		// what was cached.
		RiddlerHelper.loadConfig(screen);
		assertTrue(RiddlerHelper.checkPassword(screen, "drop123"));
	}
}
