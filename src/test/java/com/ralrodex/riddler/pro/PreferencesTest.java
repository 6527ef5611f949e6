/*
 * Exercises ShowPreferences after a master password with the hint "old hint" is set. It covers the
 * data info fields, the auto-backup controls that Preferences stores in a file, the hint dialog
 * whose result the login box reads back, and the delete-all flow that ends at
 * ShowChooseMasterPassword. Tests that reload stored state first clear the cached Preferences
 * instance or RiddlerHelper.config; otherwise the cached copies would be read instead of what was
 * stored.
 */
package com.ralrodex.riddler.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.database.sqlite.SQLiteDatabase;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;

public class PreferencesTest extends RiddlerTestBase {

	@Before
	public void login() {
		choosePassword("secret1", "old hint");
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static String message(Dialog dialog) {
		return ((TextView) dialog.findViewById(R.id.confirmmessage)).getText().toString();
	}

	@Test
	public void showsTheDataVersionCreatorAndDate() {
		ShowPreferences prefs = start(ShowPreferences.class);
		// The version 30 and the creator come from the settings that choosePassword stored, and
		// the creation date is today in the form d MMM yyyy.
		assertEquals("30", text(prefs, R.id.dbversion));
		assertEquals("Riddler 2.0.0", text(prefs, R.id.dbcreatedby));
		assertEquals(new SimpleDateFormat("d MMM yyyy").format(new Date()), text(prefs, R.id.dbcreatedon));
	}

	@Test
	public void autoBackupSettingsAreSavedAndShownOnReopening() throws Exception {
		ShowPreferences prefs = start(ShowPreferences.class);
		CheckBox enabled = prefs.findViewById(R.id.autobackups);
		Spinner slots = prefs.findViewById(R.id.autobackupslots);
		Spinner wait = prefs.findViewById(R.id.autobackupwait);
		// The defaults are backups on, 10 slots and the first wait entry.
		assertTrue(enabled.isChecked());
		assertEquals("10", slots.getSelectedItem());
		assertEquals(0, wait.getSelectedItemPosition());
		enabled.performClick();
		// Slot position 2 is stored as 15 and wait position 3 as 48 hours, as the reload below
		// shows.
		slots.setSelection(2);
		wait.setSelection(3);
		idle();
		// Clears the cached singleton so that load reads the file written after the controls
		// changed.
		setStatic(Preferences.class, "instance", null);
		Preferences saved = Preferences.load(app);
		assertFalse(saved.isAutoBackupEnabled());
		assertEquals(15, saved.getAutoBackupSlots());
		assertEquals(48, saved.getAutoBackupWaitHours());
		prefs = start(ShowPreferences.class);
		assertFalse(((CheckBox) prefs.findViewById(R.id.autobackups)).isChecked());
		assertEquals("15", ((Spinner) prefs.findViewById(R.id.autobackupslots)).getSelectedItem());
		assertEquals(3, ((Spinner) prefs.findViewById(R.id.autobackupwait)).getSelectedItemPosition());
	}

	@Test
	public void anUnreadablePreferencesFileGivesTheDefaults() throws Exception {
		// Overwrites the preferences file with text that is not stored preferences. load must then
		// give the defaults: backups on, 10 slots and a 12-hour wait, which is the wait spinner's
		// first entry.
		try (FileOutputStream out = app.openFileOutput("preferences.dat", 0)) {
			out.write("garbage".getBytes());
		}
		Preferences prefs = Preferences.load(app);
		assertTrue(prefs.isAutoBackupEnabled());
		assertEquals(10, prefs.getAutoBackupSlots());
		assertEquals(12, prefs.getAutoBackupWaitHours());
	}

	@Test
	public void theHintChangedThroughItsDialogIsWhatLoginShows() {
		ShowPreferences prefs = start(ShowPreferences.class);
		prefs.findViewById(R.id.changepasswordhint).performClick();
		Dialog dialog = latestDialog();
		EditText hint = dialog.findViewById(R.id.pwdhint);
		// The dialog opens showing the current hint.
		assertEquals("old hint", hint.getText().toString());
		hint.setText("my cat's name");
		dialog.findViewById(R.id.ok).performClick();
		// Drops the cached config so the login box loads the hint that the dialog stored.
		RiddlerHelper.config = null;
		ShowLoginBox login = start(ShowLoginBox.class);
		login.findViewById(R.id.showpwdhint).performClick();
		assertEquals("my cat's name", message(latestDialog()));
	}

	@Test
	public void deleteAllDataAfterItsConfirmationEmptiesTheDataAndAsksForANewPassword() throws Exception {
		saveItem("Bank", "me", "pin1", 3);
		ShowPreferences prefs = start(ShowPreferences.class);
		prefs.findViewById(R.id.deletedata).performClick();
		// Two dialogs follow: first the confirmation, then the notice that the data is gone; the
		// second yes starts the choice of a new master password.
		assertEquals(app.getString(R.string.confirmdeletedb), message(latestDialog()));
		latestDialog().findViewById(R.id.confirmyes).performClick();
		assertEquals(app.getString(R.string.dbdeleted), message(latestDialog()));
		latestDialog().findViewById(R.id.confirmyes).performClick();
		follow(ShowChooseMasterPassword.class);
		SQLiteDatabase db = new DatabaseHelper(app).getReadableDatabase();
		// No settings row and no items remain.
		assertNull(RiddlerDao.loadSettings(db));
		assertEquals(0, RiddlerDao.searchItems(db, "", "").size());
		db.close();
	}

	@Test
	public void answeringNoToDeleteKeepsTheData() throws Exception {
		saveItem("Bank", "me", "pin1", 3);
		ShowPreferences prefs = start(ShowPreferences.class);
		prefs.findViewById(R.id.deletedata).performClick();
		latestDialog().findViewById(R.id.confirmno).performClick();
		// No screen is started, and the item is still readable.
		assertNull(shadowOf(app).getNextStartedActivity());
		SQLiteDatabase db = new DatabaseHelper(app).getReadableDatabase();
		assertEquals("pin1", RiddlerDao.searchItems(db, "", "").get(0).getPwd());
		db.close();
	}
}
