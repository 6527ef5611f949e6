/*
 * Drives the first-run master password screen through Robolectric. open() starts a fresh
 * ShowChooseMasterPassword for each test. The tests type into the password, confirm and hint
 * fields, then check the dialog text, the fields left behind, the activity started next and what
 * reached the database. A successful save is checked by reading Settings back through
 * DatabaseHelper and RiddlerDao, not from the cached config.
 */
package com.ralrodex.riddler.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;

public class ChooseMasterPasswordTest extends RiddlerTestBase {
	private ShowChooseMasterPassword screen;

	@Before
	public void open() {
		screen = start(ShowChooseMasterPassword.class);
	}

	private EditText field(int id) {
		return (EditText) screen.findViewById(id);
	}

	/** Types the three fields, presses OK and returns the message shown. */
	private String ok(String pwd, String confirm, String hint) {
		field(R.id.pwd).setText(pwd);
		field(R.id.pwdconfirm).setText(confirm);
		field(R.id.pwdhint).setText(hint);
		screen.findViewById(R.id.ok).performClick();
		// The dialog's message view is captured before confirmyes is pressed, and its text is read
		// and returned only afterwards.
		TextView mex = latestDialog().findViewById(R.id.confirmmessage);
		latestDialog().findViewById(R.id.confirmyes).performClick();
		return mex.getText().toString();
	}

	private void assertFields(String pwd, String confirm, String hint) {
		assertEquals(pwd, field(R.id.pwd).getText().toString());
		assertEquals(confirm, field(R.id.pwdconfirm).getText().toString());
		assertEquals(hint, field(R.id.pwdhint).getText().toString());
	}

	@Test
	public void refusesEachBadPasswordWithItsMessage() {
		// An empty password is refused first and leaves all three fields as typed, even though the
		// confirm field holds a different value.
		assertEquals(screen.getString(R.string.passwordrequired), ok("", "abcde", "h"));
		assertFields("", "abcde", "h");
		// Four characters is too short while five ("abcde") passes the length check further down;
		// length or character errors clear all three fields.
		assertEquals(screen.getString(R.string.passwordtooshort), ok("abcd", "abcd", "h"));
		assertFields("", "", "");
		// Tab and newline both count as invalid characters, even when the confirm field matches
		// exactly.
		assertEquals(screen.getString(R.string.invalidcharsmsg), ok("abc\tde", "abc\tde", "h"));
		assertFields("", "", "");
		assertEquals(screen.getString(R.string.invalidcharsmsg), ok("abc\nde", "abc\nde", "h"));
		assertFields("", "", "");
		// Once the password itself is acceptable, a missing or mismatched confirmation clears only
		// the confirm field and moves focus there, keeping password and hint.
		assertEquals(screen.getString(R.string.passwordconfirmrequired), ok("abcde", "", "h"));
		assertFields("abcde", "", "h");
		assertTrue(field(R.id.pwdconfirm).hasFocus());
		assertEquals(screen.getString(R.string.passworddoesntmatch), ok("abcde", "abcdf", "h"));
		assertFields("abcde", "", "h");
		assertTrue(field(R.id.pwdconfirm).hasFocus());
		// None of the refusals may leave the screen or write settings: no activity was started,
		// and loading the config from the database still yields null.
		assertNull(shadowOf(app).getNextStartedActivity());
		assertFalse(screen.isFinishing());
		RiddlerHelper.loadConfig(screen);
		assertNull(RiddlerHelper.config);
	}

	@Test
	public void aGoodPasswordStoresASaltedHashAndTheEncryptedHintThenOpensTheMainScreen() throws Exception {
		// The hint panel starts hidden (see theHintPanelOpensAndCloses), so it is opened before
		// the hint is typed.
		screen.findViewById(R.id.showpwdhint).performClick();
		field(R.id.pwd).setText("secret1");
		field(R.id.pwdconfirm).setText("secret1");
		field(R.id.pwdhint).setText("my hint");
		screen.findViewById(R.id.ok).performClick();
		Intent next = shadowOf(app).getNextStartedActivity();
		assertEquals(ShowMainScreen.class.getName(), next.getComponent().getClassName());
		assertTrue(screen.isFinishing());

		SQLiteDatabase db = new DatabaseHelper(app).getReadableDatabase();
		Settings stored = RiddlerDao.loadSettings(db);
		db.close();
		// The stored password equals hashPassword of the plain password with the stored
		// 64-character salt and differs from a bare sha256Hex, so the salt takes part in the hash.
		assertEquals(RiddlerHelper.hashPassword("secret1", stored.getSalt()), stored.getPwd());
		assertEquals(64, stored.getSalt().length());
		assertNotEquals(RiddlerHelper.sha256Hex("secret1"), stored.getPwd());
		// The hint is stored encrypted under RiddlerHelper.LOG_TAG rather than the master
		// password. Config is set to the stored settings before decrypting, the same state Crypto
		// runs under in CryptoTest.
		assertNotEquals("my hint", stored.getPwdHint());
		RiddlerHelper.config = stored;
		assertEquals("my hint", Crypto.decrypt(RiddlerHelper.LOG_TAG, stored.getPwdHint()));
	}

	@Test
	public void theHintPanelOpensAndCloses() {
		View panel = screen.findViewById(R.id.pwdhintpanel);
		assertEquals(View.GONE, panel.getVisibility());
		screen.findViewById(R.id.showpwdhint).performClick();
		assertEquals(View.VISIBLE, panel.getVisibility());
		screen.findViewById(R.id.showpwdhint).performClick();
		assertEquals(View.GONE, panel.getVisibility());
	}

	@Test
	public void restoreBackupOpensTheBackupScreenInRestoreOnlyMode() {
		screen.findViewById(R.id.restorebackup).performClick();
		Intent next = shadowOf(app).getNextStartedActivity();
		assertEquals(ShowBackupRestore.class.getName(), next.getComponent().getClassName());
		// getIntExtra defaults to 0 here, so the assertion fails if optionsToDisplay is absent; 1
		// is the restore-only mode the backup screen is asked for.
		assertEquals(1, next.getIntExtra("optionsToDisplay", 0));
		assertTrue(screen.isFinishing());
	}
}
