/*
 * Tests ShowLoginBox: password checks, the stored hint, the restore shortcut, the quit
 * confirmation and the redirect when no master password exists. login() creates the password and
 * then clears RiddlerHelper.config. That makes the login screen load its settings from the
 * database, as on a cold start.
 */
package com.ralrodex.riddler.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;

public class LoginTest extends RiddlerTestBase {

	private ShowLoginBox login(String password, String hint) {
		choosePassword(password, hint);
		RiddlerHelper.config = null;
		return start(ShowLoginBox.class);
	}

	/**
	 * The field must be emptied after every attempt; the dialog text is returned for comparison.
	 */
	private static String typeAndOk(ShowLoginBox screen, String password) {
		EditText field = screen.findViewById(R.id.loginpwd);
		field.setText(password);
		screen.findViewById(R.id.loginok).performClick();
		assertEquals("", field.getText().toString());
		return dialogText();
	}

	@Test
	public void refusesAnEmptyOrWrongPasswordAndOpensTheMainScreenWithTheRightOne() {
		ShowLoginBox screen = login("secret1", "my hint");
		assertEquals(screen.getString(R.string.passwordrequired), typeAndOk(screen, ""));
		// Neither an empty nor a wrong password starts anything or closes the screen.
		assertEquals(screen.getString(R.string.invalidpasswordmsg), typeAndOk(screen, "secret2"));
		assertNull(shadowOf(app).getNextStartedActivity());
		assertFalse(screen.isFinishing());

		((EditText) screen.findViewById(R.id.loginpwd)).setText("secret1");
		screen.findViewById(R.id.loginok).performClick();
		Intent next = shadowOf(app).getNextStartedActivity();
		assertEquals(ShowMainScreen.class.getName(), next.getComponent().getClassName());
		assertTrue(screen.isFinishing());
		// A correct login leaves the typed password in RiddlerHelper.config.
		assertEquals("secret1", RiddlerHelper.config.getPassword());
	}

	@Test
	public void showPasswordHintShowsTheStoredHint() {
		ShowLoginBox screen = login("secret1", "my hint");
		screen.findViewById(R.id.showpwdhint).performClick();
		assertEquals("my hint", dialogText());
	}

	@Test
	public void anEmptyHintShowsDashes() {
		ShowLoginBox screen = login("secret1", "");
		screen.findViewById(R.id.showpwdhint).performClick();
		// With an empty hint, three dashes are shown rather than an empty dialog.
		assertEquals("---", dialogText());
	}

	@Test
	public void restoreBackupOpensTheBackupScreenInRestoreOnlyMode() {
		ShowLoginBox screen = login("secret1", "h");
		screen.findViewById(R.id.restorebackup).performClick();
		Intent next = shadowOf(app).getNextStartedActivity();
		assertEquals(ShowBackupRestore.class.getName(), next.getComponent().getClassName());
		// Same restore-only mode as on the choose-password screen: optionsToDisplay is 1 and the
		// login closes.
		assertEquals(1, next.getIntExtra("optionsToDisplay", 0));
		assertTrue(screen.isFinishing());
	}

	@Test
	public void backAsksBeforeQuitting() {
		RiddlerHelper.stats.setHitCounter(1);
		ShowLoginBox screen = login("secret1", "h");
		screen.onBackPressed();
		Dialog ask = latestDialog();
		assertEquals(screen.getString(R.string.quitappconfirm), dialogText());
		// No closes the prompt and keeps the screen open. The on-screen back button raises the
		// same prompt, and yes finishes the screen.
		ask.findViewById(R.id.confirmno).performClick();
		assertFalse(ask.isShowing());
		assertFalse(screen.isFinishing());
		screen.findViewById(R.id.backbutton).performClick();
		latestDialog().findViewById(R.id.confirmyes).performClick();
		assertTrue(screen.isFinishing());
	}

	@Test
	public void withNoStoredPasswordItOpensTheMasterPasswordScreen() {
		// Without choosePassword there is no stored password, so the screen hands over to
		// ShowChooseMasterPassword and finishes.
		ShowLoginBox screen = start(ShowLoginBox.class);
		Intent next = shadowOf(app).getNextStartedActivity();
		assertEquals(ShowChooseMasterPassword.class.getName(), next.getComponent().getClassName());
		assertTrue(screen.isFinishing());
	}
}
