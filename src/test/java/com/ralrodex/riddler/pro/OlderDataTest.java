package com.ralrodex.riddler.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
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

	private final Activity act = Robolectric.buildActivity(Activity.class).get();

	private void logIn() throws Exception {
		RiddlerHelper.config = null;
		RiddlerHelper.loadConfig(act);
		assertTrue(RiddlerHelper.checkPassword(act, "secret1"));
	}

	private String storedPwd() {
		SQLiteDatabase db = new DatabaseHelper(app).getReadableDatabase();
		String pwd = DatabaseUtils.stringForQuery(db, "select pwd from items", null);
		db.close();
		return pwd;
	}

	private void checkRead() throws Exception {
		SQLiteDatabase db = new DatabaseHelper(app).getReadableDatabase();
		PasswordItem item = RiddlerDao.searchItems(db, "", "").get(0);
		assertEquals("Bank me pin1", item.getName() + " " + item.getUid() + " " + item.getPwd());
		assertEquals("my notes", Crypto.decrypt("secret1", RiddlerDao.loadNotes(db)));
		db.close();
		assertEquals("hint", Crypto.decrypt(RiddlerHelper.LOG_TAG, RiddlerHelper.config.getPwdHint()));
	}

	/** Writes the data as an app of that data format did, then reads it and logs in, which moves it to the current format. */
	private void readsBackAndMoves(int format, String cipherPattern) throws Exception {
		choosePassword("secret1", "hint");
		RiddlerHelper.config.setOsVersion(format);
		RiddlerHelper.config.setPwdHint(Crypto.encrypt(RiddlerHelper.LOG_TAG, "hint"));
		saveItem("Bank", "me", "pin1", 3);
		SQLiteDatabase db = new DatabaseHelper(app).getWritableDatabase();
		RiddlerDao.saveSettings(db, RiddlerHelper.config);
		RiddlerDao.saveNotes(db, Crypto.encrypt("secret1", "my notes"));
		db.close();
		String old = storedPwd();
		assertTrue(old, old.matches(cipherPattern));
		logIn();
		assertEquals(format, RiddlerHelper.config.getOsVersion());
		checkRead();
		ShowLoginBox login = start(ShowLoginBox.class);
		((EditText) login.findViewById(R.id.loginpwd)).setText("secret1");
		login.findViewById(R.id.loginok).performClick();
		assertEquals(ShowMainScreen.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		logIn();
		assertEquals(30, RiddlerHelper.config.getOsVersion());
		assertNotEquals(old, storedPwd());
		checkRead();
	}

	@Test
	public void dataBelowFormat28ReadsBackAndMovesToTheCurrentFormat() throws Exception {
		readsBackAndMoves(27, "[0-9A-F]+");
	}

	@Test
	public void dataOfFormat28ReadsBackAndMovesToTheCurrentFormat() throws Exception {
		readsBackAndMoves(28, "[^\\]]+\\][^\\]]+\\][^\\]]+");
	}

	@Test
	public void aVersion1DatabaseUpgrades() throws Exception {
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
		logIn();
		assertEquals(-1, RiddlerHelper.config.getOsVersion());
		assertEquals("", RiddlerHelper.config.getPwdHint());
		db = new DatabaseHelper(app).getReadableDatabase();
		assertEquals(3, db.getVersion());
		assertEquals(1, DatabaseUtils.queryNumEntries(db, "notepad"));
		Cursor items = db.rawQuery("select name from items", null);
		assertTrue(items.moveToFirst());
		assertEquals("0A1B", items.getString(0));
		items.close();
		db.close();
	}
}
