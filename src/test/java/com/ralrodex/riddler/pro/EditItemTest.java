/*
 * Tests the item editor ShowEditItem: creating, validating, saving and reopening items, URL prefix
 * handling, password masking, and the prompt shown when leaving with unsaved changes. Items are
 * opened with an itemid extra, -1 for a new one. They are checked afterwards by reading the items
 * table directly or through RiddlerDao.searchItems. Each test first chooses a master password,
 * because item fields are encrypted with it plus a per-row salt.
 */
package com.ralrodex.riddler.pro;

import static com.ralrodex.riddler.pro.MainScreenTest.answer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.InputType;

import org.junit.Test;

public class EditItemTest extends RiddlerTestBase {

	private ShowEditItem edit(int itemId) {
		// itemid -1 opens an empty editor for a new item, the same extra the main menu's Add item
		// entry sends.
		return start(ShowEditItem.class, new Intent(app, ShowEditItem.class).putExtra("itemid", itemId));
	}

	private PasswordItem stored() throws Exception {
		SQLiteDatabase db = new DatabaseHelper(app).getWritableDatabase();
		try {
			// Empty search terms return every item. Tests here keep at most one item, so the first
			// is the one under test, and null means nothing was saved.
			java.util.List<PasswordItem> items = RiddlerDao.searchItems(db, "", "");
			return items.isEmpty() ? null : items.get(0);
		} finally {
			db.close();
		}
	}

	/**
	 * Creates one item named Mail with category 1 and returns its row id for reopening.
	 */
	private int storedItem() throws Exception {
		choosePassword("secret1", "hint");
		saveItem("Mail", "bob", "pw1", 1);
		return stored().getId();
	}

	/**
	 * A wrong key may throw or give other text; returning null on failure lets assertNotEquals
	 * treat both as a refusal.
	 */
	private static String decrypt(String key, String text) {
		try {
			return Crypto.decrypt(key, text);
		} catch (Exception e) {
			return null;
		}
	}

	@Test
	public void theNameIsRequired() throws Exception {
		choosePassword("secret1", "hint");
		// Only the username is filled, so saving must be refused for the empty name and leave the
		// table empty.
		ShowEditItem edit = edit(-1);
		edit.usernameField.setText("bob");
		edit.saveButton.performClick();
		assertEquals("A name is required.", dialogText());
		assertFalse(edit.isFinishing());
		assertNull(stored());
	}

	@Test
	public void everyFieldIsSavedEncryptedUnderItsOwnSaltAndReadBack() throws Exception {
		choosePassword("secret1", "hint");
		ShowMainScreen main = start(ShowMainScreen.class);
		// Position 3 chosen on the main screen must arrive preselected in the editor opened by
		// addButton; idle runs pending work before the click.
		main.categorySpinner.setSelection(3);
		idle();
		main.addButton.performClick();
		ShowEditItem edit = follow(ShowEditItem.class);
		assertEquals(3, edit.categorySpinner.getSelectedItemPosition());
		edit.nameField.setText("Mail");
		edit.usernameField.setText("bob");
		edit.passwordField.setText("s3cret");
		edit.urlField.setText("mail.example");
		edit.notesField.setText("pin 1234");
		edit.saveButton.performClick();
		assertTrue(edit.isFinishing());

		SQLiteDatabase db = new DatabaseHelper(app).getWritableDatabase();
		Cursor row = db.query("items", null, null, null, null, null, null);
		assertEquals(1, row.getCount());
		row.moveToFirst();
		String salt = row.getString(row.getColumnIndex("salt"));
		String name = row.getString(row.getColumnIndex("name"));
		assertFalse(salt.isEmpty());
		assertNotEquals("Mail", name);
		// Each field is encrypted with the master password followed by the row's own salt, so the
		// plain master password alone must not read it back.
		assertEquals("Mail", decrypt("secret1" + salt, name));
		assertNotEquals("Mail", decrypt("secret1", name));
		assertEquals("s3cret", decrypt("secret1" + salt, row.getString(row.getColumnIndex("pwd"))));
		// Spinner position 3 is stored as category 2 and shown again as position 3, so the spinner
		// sits one place above the stored value.
		assertEquals(2, row.getInt(row.getColumnIndex("category")));
		int id = row.getInt(row.getColumnIndex("_id"));
		row.close();
		db.close();

		edit = edit(id);
		assertEquals(3, edit.categorySpinner.getSelectedItemPosition());
		assertEquals("Mail", edit.nameField.getText().toString());
		assertEquals("bob", edit.usernameField.getText().toString());
		assertEquals("s3cret", edit.passwordField.getText().toString());
		assertEquals("http://", edit.urlPrefixSpinner.getSelectedItem().toString());
		assertEquals("mail.example", edit.urlField.getText().toString());
		assertEquals("pin 1234", edit.notesField.getText().toString());
		edit.notesField.setText("pin 5678");
		edit.saveButton.performClick();
		PasswordItem item = stored();
		assertEquals(id, item.getId());
		// Saving an existing item updates the same row id instead of adding a new row.
		assertEquals("pin 5678", item.getNotes());
		assertEquals("http://mail.example", item.getUrl());
	}

	@Test
	public void theUrlTakesTheChosenPrefixUnlessItIsEmpty() throws Exception {
		int id = storedItem();
		ShowEditItem edit = edit(id);
		edit.urlPrefixSpinner.setSelection(2);
		edit.urlField.setText("files.example");
		edit.saveButton.performClick();
		assertEquals("ftp://files.example", stored().getUrl());
		edit = edit(id);
		assertEquals("ftp://", edit.urlPrefixSpinner.getSelectedItem().toString());
		assertEquals("files.example", edit.urlField.getText().toString());
		edit.urlField.setText("");
		edit.saveButton.performClick();
		assertEquals("", stored().getUrl());
	}

	@Test
	public void showAndHideThePassword() throws Exception {
		choosePassword("secret1", "hint");
		ShowEditItem edit = edit(-1);
		int variation = InputType.TYPE_TEXT_VARIATION_PASSWORD;
		// Masking with TYPE_TEXT_VARIATION_PASSWORD isolates the password bit: set means masked, 0
		// means shown, and each toggle flips it.
		assertEquals(variation, edit.passwordField.getInputType() & variation);
		edit.toggleButton.performClick();
		assertEquals(0, edit.passwordField.getInputType() & variation);
		edit.toggleButton.performClick();
		assertEquals(variation, edit.passwordField.getInputType() & variation);
	}

	@Test
	public void leavingUnchangedDoesNotAsk() throws Exception {
		ShowEditItem edit = edit(storedItem());
		edit.onBackPressed();
		assertTrue(edit.isFinishing());
		assertNull(latestDialog());
	}

	@Test
	public void leavingWithChangesAsksToStayOrDiscard() throws Exception {
		ShowEditItem edit = edit(storedItem());
		// Only the category changes, which is enough to count as unsaved data.
		edit.categorySpinner.setSelection(5);
		edit.onBackPressed();
		assertEquals("Data has changed. Save it?", dialogText());
		// Cancel keeps the editor open. The back button then raises the same prompt, and no leaves
		// without saving, so the category stays 1.
		answer(R.id.confirmcancel);
		assertFalse(edit.isFinishing());
		edit.backButton.performClick();
		answer(R.id.confirmno);
		assertTrue(edit.isFinishing());
		assertEquals(1, stored().getCategory());
	}

	@Test
	public void leavingWithChangesSavesWhenAsked() throws Exception {
		ShowEditItem edit = edit(storedItem());
		edit.usernameField.setText("carol");
		edit.onBackPressed();
		answer(R.id.confirmyes);
		assertTrue(edit.isFinishing());
		assertEquals("carol", stored().getUid());
	}

	@Test
	public void savingFromThePromptStillNeedsAName() throws Exception {
		choosePassword("secret1", "hint");
		ShowEditItem edit = edit(-1);
		edit.usernameField.setText("bob");
		edit.onBackPressed();
		// Yes on the prompt runs the same validation as the save button, so a nameless item is
		// still refused and the editor stays open.
		answer(R.id.confirmyes);
		assertEquals("A name is required.", dialogText());
		assertFalse(edit.isFinishing());
		assertNull(stored());
	}
}
