/*
 * Each action idles the main looper afterwards, so the work a click posts and the dialogs it opens
 * are in place before the next assertion. app, idle, latestDialog and choosePassword are inherited
 * from RiddlerTestBase.
 */
package com.ralrodex.riddler.pro;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.database.sqlite.SQLiteDatabase;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;


/** Helpers for the backup screen's tests: clicks, its message dialogs and the file dialog it asks for. */
public abstract class BackupTestBase extends RiddlerTestBase {

	protected String str(int id) {
		return app.getString(id);
	}

	protected File dbFile() {
		return app.getDatabasePath("theriddler.dat");
	}

	protected static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		idle();
	}

	protected static void yes() {
		latestDialog().findViewById(R.id.confirmyes).performClick();
		idle();
	}

	/** Lets the screen's background task run until it shows its closing message. */
	protected static String waitForMessage() throws InterruptedException {
		// Polls up to 100 rounds of 50 ms, about 5 seconds, since the work runs on another thread;
		// a dialog counts only if it is showing and has a confirmmessage view.
		for (int wait = 0; wait < 100; wait++) {
			idle();
			Dialog d = latestDialog();
			if (d != null && d.isShowing() && d.findViewById(R.id.confirmmessage) != null)
				return dialogText();
			Thread.sleep(50);
		}
		throw new AssertionError("no message shown");
	}

	/** Taps the file dialog's row of that name. */
	protected static void pick(ShowFileDialog dialog, String name) {
		// Matches rows by BackupEntry name and clicks the first match; a name that is not listed
		// fails the test.
		ListView list = dialog.findViewById(R.id.fileslist);
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (((BackupEntry) list.getAdapter().getItem(i)).getName().equals(name)) {
				list.performItemClick(null, i, 0);
				return;
			}
		throw new AssertionError(name + " not listed");
	}

	/** Hands the file dialog's result back to the screen that asked for it. */
	protected static void answer(Activity screen, ShowFileDialog dialog) {
		assertTrue(dialog.isFinishing());
		// The dialog's own starting intent identifies the request, so the screen receives the
		// result code and intent that the dialog finished with.
		shadowOf(screen).receiveResult(dialog.getIntent(), shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
		idle();
	}

	protected static void logIn(ShowLoginBox login, String password) {
		((TextView) login.findViewById(R.id.loginpwd)).setText(password);
		click(login, R.id.loginok);
	}

	protected void saveNotes(String text) throws Exception {
		SQLiteDatabase db = new DatabaseHelper(app).getWritableDatabase();
		// Notes are encrypted with the password held in RiddlerHelper.config, so a password must
		// have been chosen first.
		RiddlerDao.saveNotes(db, Crypto.encrypt(RiddlerHelper.config.getPassword(), text));
		db.close();
	}

	/** A fresh app state with another master password, as on another device. */
	protected void anotherDatabase(String password) {
		// Clearing config as well makes choosePassword set up the new database from nothing.
		app.deleteDatabase("theriddler.dat");
		RiddlerHelper.config = null;
		choosePassword(password, "");
	}
}
