/*
 * Checks that data stored in older formats still opens and is moved to format 30 at login.
 * writeFormat27 and the format-28 test write settings, an item, notes and a hint as older code
 * left them. logIn reloads the config from the database and checks the password, and checkRead
 * decrypts everything. readsBackAndMoves reads the data, logs in through ShowLoginBox (which does
 * the move) and reads it again, while the raw storedPwd value before and after shows whether the
 * item was re-encrypted. The last test builds a version-1 database by hand and checks
 * DatabaseHelper's upgrade.
 */
package com.ralrodex.riddler.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.widget.EditText;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;

public class OlderDataTest extends RiddlerTestBase {

	/**
	 * A bare activity that serves only as the context that RiddlerHelper needs.
	 */
	private final Activity act = Robolectric.buildActivity(Activity.class).get();

	private void logIn(String password) throws Exception {
		// Clears the cached config so that loadConfig reads the stored settings, including the
		// format just written or moved.
		RiddlerHelper.config = null;
		RiddlerHelper.loadConfig(act);
		assertTrue(RiddlerHelper.checkPassword(act, password));
	}

	private String storedPwd() {
		SQLiteDatabase db = new DatabaseHelper(app).getReadableDatabase();
		// The raw encrypted password of the first item row, compared before and after a login to
		// see whether it was rewritten.
		String pwd = DatabaseUtils.stringForQuery(db, "select pwd from items", null);
		db.close();
		return pwd;
	}

	private void checkRead(String password, String name, String notes, String hint) throws Exception {
		SQLiteDatabase db = new DatabaseHelper(app).getReadableDatabase();
		PasswordItem item = RiddlerDao.searchItems(db, "", "").get(0);
		// Name, user and password are joined by spaces, and url and notes are appended directly;
		// with both empty, Bank, me and pin1 give "Bank me pin1 " with a trailing space.
		assertEquals(name, item.getName() + " " + item.getUid() + " " + item.getPwd() + " " + item.getUrl() + item.getNotes());
		assertEquals(notes, Crypto.decrypt(password, RiddlerDao.loadNotes(db)));
		db.close();
		// The hint is decrypted with RiddlerHelper.LOG_TAG as the key, not the master password,
		// which is why the login box can show it before any password is typed.
		assertEquals(hint, Crypto.decrypt(RiddlerHelper.LOG_TAG, RiddlerHelper.config.getPwdHint()));
	}

	private ShowLoginBox typeAndOk(String password) {
		ShowLoginBox login = start(ShowLoginBox.class);
		((EditText) login.findViewById(R.id.loginpwd)).setText(password);
		login.findViewById(R.id.loginok).performClick();
		return login;
	}

	/** Reads the data, logs in through the login screen, which moves it to the current format, and reads it again. */
	private void readsBackAndMoves(int format, String password, String name, String notes, String hint) throws Exception {
		// Kept to prove that the move re-encrypts the stored item.
		String old = storedPwd();
		logIn(password);
		assertEquals(format, RiddlerHelper.config.getOsVersion());
		checkRead(password, name, notes, hint);
		typeAndOk(password);
		// A successful login that moves the data opens the main screen.
		assertEquals(ShowMainScreen.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		logIn(password);
		// After the login the stored format is 30 and the item's ciphertext has changed, yet
		// checkRead still gives the same plain text.
		assertEquals(30, RiddlerHelper.config.getOsVersion());
		assertNotEquals(old, storedPwd());
		checkRead(password, name, notes, hint);
	}

	/**
	 * Data of format 27 as a device below Android 7 wrote it (encryptV1, keys from Android's own
	 * SHA1PRNG): password Lynx2016, one item with salt k7q whose name is given.
	 */
	private void writeFormat27(String name) {
		// Sets up a normal password and settings first, then overwrites the format, hint and notes
		// with older stored values.
		choosePassword("Lynx2016", "");
		RiddlerHelper.config.setOsVersion(27);
		RiddlerHelper.config.setPwdHint("A6CD354A32EAC1C9E1858B7ED094762E");
		SQLiteDatabase db = new DatabaseHelper(app).getWritableDatabase();
		RiddlerDao.saveSettings(db, RiddlerHelper.config);
		RiddlerDao.saveNotes(db, "7B04F753C8AFCC4DC4D529D8D667D890C9A4AAB3F25977F2BF488C5D07EB5BA7");
		String empty = "560FE4F6B890E756156ED1C2ED200BE5";
		db.execSQL("insert into items (name, uid, pwd, url, notes, salt, created, category) values (?, ?, ?, ?, ?, 'k7q', 1, 3)",
				new Object[] {name, "72C38676C56DBACDCB516C41E4020415", "77B16507D00BC7FAAE7E43DDD6D8E193", empty, empty});
		db.close();
		// Drops the cached config so the next load reads these rows.
		RiddlerHelper.config = null;
	}

	@Test
	public void dataBelowFormat28FromAnOlderDeviceReadsBackAndMovesToTheCurrentFormat() throws Exception {
		writeFormat27("0B48A5C62E1A0548853BF3BBE6ED4E40");
		// The hint can be shown from the login box before any password is typed.
		start(ShowLoginBox.class).findViewById(R.id.showpwdhint).performClick();
		assertEquals("a wild cat", dialogText());
		readsBackAndMoves(27, "Lynx2016", "Garage anna door#42 ", "Locker code 4711", "a wild cat");
	}

	@Test
	public void aMoveThatFailsSaysSoAndTheLoginStaysOverUnchangedData() throws Exception {
		// The item name differs in its last hex digit from the one that reads back in the test
		// above, and the move at login fails on it.
		writeFormat27("0B48A5C62E1A0548853BF3BBE6ED4E41");
		String old = storedPwd();
		ShowLoginBox login = typeAndOk("Lynx2016");
		// The login reports R.string.dbsevere in a dialog, starts no activity and stays open.
		assertEquals(login.getString(R.string.dbsevere), dialogText());
		assertNull(shadowOf(app).getNextStartedActivity());
		assertFalse(login.isFinishing());
		logIn("Lynx2016");
		// The format and the item's ciphertext are left as they were before the failed move.
		assertEquals(27, RiddlerHelper.config.getOsVersion());
		assertEquals(old, storedPwd());
	}

	@Test
	public void dataOfFormat28ReadsBackAndMovesToTheCurrentFormat() throws Exception {
		choosePassword("secret1", "hint");
		// Writes ciphertext with today's Crypto but marks the settings as format 28, with a hint
		// encrypted under LOG_TAG.
		RiddlerHelper.config.setOsVersion(28);
		RiddlerHelper.config.setPwdHint(Crypto.encrypt(RiddlerHelper.LOG_TAG, "hint"));
		saveItem("Bank", "me", "pin1", 3);
		SQLiteDatabase db = new DatabaseHelper(app).getWritableDatabase();
		RiddlerDao.saveSettings(db, RiddlerHelper.config);
		RiddlerDao.saveNotes(db, Crypto.encrypt("secret1", "my notes"));
		db.close();
		// The stored password has three non-empty parts separated by ']'.
		assertTrue(storedPwd().matches("[^\\]]+\\][^\\]]+\\][^\\]]+"));
		readsBackAndMoves(28, "secret1", "Bank me pin1 ", "my notes", "hint");
	}

	@Test
	public void aVersion1DatabaseUpgrades() throws Exception {
		// Builds a version-1 file by hand at the path DatabaseHelper opens: its settings table has
		// no format or hint columns, and there is no notepad table.
		File file = app.getDatabasePath("theriddler.dat");
		file.getParentFile().mkdirs();
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
		db.execSQL("create table settings (_id integer primary key, pwd TEXT not null default '',salt TEXT not null default '',created INTEGER not null default -1,app_version TEXT not null default '');");
		db.execSQL("create table items (_id integer primary key autoincrement, name TEXT not null default '',uid TEXT not null default '',pwd TEXT not null default '',url TEXT not null default '',notes TEXT not null default '',salt TEXT not null default '',created INTEGER not null default -1,category INTEGER not null default -1);");
		db.execSQL("insert into settings (_id, pwd, salt, created, app_version) values (1, ?, 'abc', 1, '1.0')",
				new Object[] {RiddlerHelper.hashPassword("secret1", "abc")});
		db.execSQL("insert into items (name, salt) values ('0A1B', 'xyz')");
		db.setVersion(1);
		db.close();
		// Opening through logIn runs the upgrade; the missing format reads as -1 and the missing
		// hint as "".
		logIn("secret1");
		assertEquals(-1, RiddlerHelper.config.getOsVersion());
		assertEquals("", RiddlerHelper.config.getPwdHint());
		db = new DatabaseHelper(app).getReadableDatabase();
		// Version 3 adds a notepad table holding one row, and the existing item survives.
		assertEquals(3, db.getVersion());
		assertEquals(1, DatabaseUtils.queryNumEntries(db, "notepad"));
		Cursor items = db.rawQuery("select name from items", null);
		assertTrue(items.moveToFirst());
		assertEquals("0A1B", items.getString(0));
		items.close();
		db.close();
	}
}
