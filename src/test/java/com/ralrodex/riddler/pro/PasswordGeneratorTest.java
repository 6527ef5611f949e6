/*
 * Opens the password generator from an item editor whose password field already holds "old". The
 * tests check that the chosen character kinds and length shape the generated password, and that
 * only OK with a non-empty result replaces the editor's password.
 */
package com.ralrodex.riddler.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;

public class PasswordGeneratorTest extends RiddlerTestBase {

	private ShowEditItem edit;

	/**
	 * Starts ShowEditItem with itemid -1, puts "old" in its password field and opens the generator
	 * through its button; the latest dialog is that generator.
	 */
	private PasswordGeneratorDialog openGenerator() {
		choosePassword("secret1", "hint");
		edit = start(ShowEditItem.class, new Intent(app, ShowEditItem.class).putExtra("itemid", -1));
		edit.passwordField.setText("old");
		edit.generatorButton.performClick();
		return (PasswordGeneratorDialog) latestDialog();
	}

	@Test
	public void theChosenKindsAndLengthGiveSuchAPasswordThatOkPutsInTheEditor() {
		PasswordGeneratorDialog generator = openGenerator();
		generator.lowerCheckBox.setChecked(false);
		generator.upperCheckBox.setChecked(false);
		generator.symbolsCheckBox.setChecked(true);
		// Position 4 of the length spinner gives 12 characters; the default gives 8, as
		// cancelKeepsTheEditorsPassword shows.
		generator.lengthSpinner.setSelection(4);
		generator.refreshButton.performClick();
		String password = generator.passwordField.getText().toString();
		// With lower and upper case off and digits left checked, only digits and the listed
		// symbols may appear.
		assertTrue(password, password.matches("[0-9!@#$%^&*()\\-_+=:{}\\[\\];.,<>?]{12}"));
		generator.okButton.performClick();
		assertFalse(generator.isShowing());
		assertEquals(password, edit.passwordField.getText().toString());
	}

	@Test
	public void noKindGivesNoPasswordAndKeepsTheEditors() {
		PasswordGeneratorDialog generator = openGenerator();
		generator.lowerCheckBox.setChecked(false);
		generator.upperCheckBox.setChecked(false);
		generator.digitsCheckBox.setChecked(false);
		generator.refreshButton.performClick();
		// With no kind checked the password stays empty, and OK then leaves the editor's "old" in
		// place.
		assertEquals("", generator.passwordField.getText().toString());
		generator.okButton.performClick();
		assertEquals("old", edit.passwordField.getText().toString());
	}

	@Test
	public void cancelKeepsTheEditorsPassword() {
		PasswordGeneratorDialog generator = openGenerator();
		generator.refreshButton.performClick();
		assertEquals(8, generator.passwordField.getText().length());
		generator.cancelButton.performClick();
		assertFalse(generator.isShowing());
		assertEquals("old", edit.passwordField.getText().toString());
	}
}
