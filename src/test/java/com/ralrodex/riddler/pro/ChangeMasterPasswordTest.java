/*
 * Tests ShowChangeMasterPassword. Every refused input shows its message and clears some fields
 * while the old password still logs in. A confirmed change re-encrypts items and notes under the
 * new password, which alone logs in afterwards. logsIn drops RiddlerHelper.config and reloads it,
 * so each check reads what is stored in the database.
 */
package com.ralrodex.riddler.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

public class ChangeMasterPasswordTest extends RiddlerTestBase {

	private ShowChangeMasterPassword screen;

	@Before
	public void login() {
		choosePassword("secret1", "hint");
	}

	private static String message() {
		TextView view = latestDialog().findViewById(R.id.confirmmessage);
		// Returns an empty string when the latest dialog has no confirmmessage view.
		return view == null ? "" : view.getText().toString();
	}

	private EditText field(int id) {
		return screen.findViewById(id);
	}

	private void type(String password, String confirmation, String hint) {
		field(R.id.pwd).setText(password);
		field(R.id.pwdconfirm).setText(confirmation);
		field(R.id.pwdhint).setText(hint);
		screen.findViewById(R.id.ok).performClick();
	}

	private static boolean logsIn(String password) throws Exception {
		Activity act = Robolectric.buildActivity(Activity.class).get();
		RiddlerHelper.config = null;
		RiddlerHelper.loadConfig(act);
		return RiddlerHelper.checkPassword(act, password);
	}

	@Test
	public void eachRefusalShowsItsMessageAndClearsItsFields() throws Exception {
		screen = start(ShowChangeMasterPassword.class);
		// Each row holds the password, the confirmation and the expected message, then the
		// password, confirmation and hint left after the dialog closes. An empty password leaves
		// all three fields as typed. Four characters, a tab or a newline clear all three. A
		// missing or wrong confirmation clears only the confirmation.
		Object[][] cases = {
				{"", "x", R.string.passwordrequired, "", "x", "h"},
				{"abcd", "abcd", R.string.passwordtooshort, "", "", ""},
				{"abc\tdef", "abc\tdef", R.string.invalidcharsmsg, "", "", ""},
				{"abc\ndef", "abc\ndef", R.string.invalidcharsmsg, "", "", ""},
				{"secret2", "", R.string.passwordconfirmrequired, "secret2", "", "h"},
				{"secret2", "secret3", R.string.passworddoesntmatch, "secret2", "", "h"}};
		for (Object[] c : cases) {
			type((String) c[0], (String) c[1], "h");
			assertEquals(app.getString((Integer) c[2]), message());
			latestDialog().findViewById(R.id.confirmyes).performClick();
			assertEquals(c[3], field(R.id.pwd).getText().toString());
			assertEquals(c[4], field(R.id.pwdconfirm).getText().toString());
			assertEquals(c[5], field(R.id.pwdhint).getText().toString());
		}
		assertTrue(logsIn("secret1"));
	}

	@Test
	public void afterConfirmingItemsAndNotepadReadUnderTheNewPasswordWhichAloneLogsIn() throws Exception {
		saveItem("Bank", "me", "pin1", 3);
		saveItem("Mail", "me2", "pin2", 1);
		SQLiteDatabase db = new DatabaseHelper(app).getWritableDatabase();
		// The notes are encrypted with the old password directly, so they must be re-encrypted to
		// read under the new one.
		RiddlerDao.saveNotes(db, Crypto.encrypt("secret1", "my notes"));
		db.close();
		screen = start(ShowChangeMasterPassword.class);
		type("newpass9", "newpass9", "new hint");
		assertEquals(app.getString(R.string.confirmpwdchange), message());
		latestDialog().findViewById(R.id.confirmyes).performClick();
		// The change runs in the background, so this polls up to 300 rounds of 100 ms, about 30
		// seconds, for the datasaved message.
		for (int wait = 0; wait < 300 && !message().equals(app.getString(R.string.datasaved)); wait++) {
			Thread.sleep(100);
			idle();
		}
		assertEquals(app.getString(R.string.datasaved), message());
		assertFalse(logsIn("secret1"));
		assertTrue(logsIn("newpass9"));
		db = new DatabaseHelper(app).getReadableDatabase();
		ArrayList<PasswordItem> items = RiddlerDao.searchItems(db, "", "");
		assertEquals("Bank me pin1", items.get(0).getName() + " " + items.get(0).getUid() + " " + items.get(0).getPwd());
		assertEquals("Mail me2 pin2", items.get(1).getName() + " " + items.get(1).getUid() + " " + items.get(1).getPwd());
		assertEquals("my notes", Crypto.decrypt("newpass9", RiddlerDao.loadNotes(db)));
		db.close();
		// The hint is stored encrypted with RiddlerHelper.LOG_TAG as key, not with the master
		// password.
		assertEquals("new hint", Crypto.decrypt(RiddlerHelper.LOG_TAG, RiddlerHelper.config.getPwdHint()));
	}
}
