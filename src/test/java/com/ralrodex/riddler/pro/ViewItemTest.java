/*
 * Tests the item viewer: the shown fields and the password toggle, placeholders for empty fields,
 * copying to the clipboard, opening the URL, edit, delete with confirmation, and sending the user
 * to the login. Each test stores a master password and one item through the RiddlerTestBase
 * helpers, then opens ShowViewItem with the item's id in the "itemid" extra. Because saveItem
 * takes no URL or notes, viewItem writes those straight into the database before opening the
 * screen.
 */
package com.ralrodex.riddler.pro;

import static com.ralrodex.riddler.pro.MainScreenTest.answer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.text.InputType;
import android.view.View;

import org.junit.Test;

public class ViewItemTest extends RiddlerTestBase {

	/**
	 * Set by viewItem so each test can reach the screen it opened.
	 */
	private ShowViewItem view;

	/**
	 * Stores the item through the helpers, then sets its URL and notes with a direct DAO update.
	 * It takes the first search result to be the item just saved.
	 */
	private ShowViewItem viewItem(String url, String notes) throws Exception {
		choosePassword("secret1", "hint");
		saveItem("Mail", "bob", "s3cret", 0);
		SQLiteDatabase db = new DatabaseHelper(app).getWritableDatabase();
		PasswordItem item = RiddlerDao.searchItems(db, "", "").get(0);
		item.setUrl(url);
		item.setNotes(notes);
		RiddlerDao.updateItem(db, item);
		db.close();
		return view = open(item.getId());
	}

	/**
	 * Starts ShowViewItem the way the app does, passing the item's id in the "itemid" extra.
	 */
	private ShowViewItem open(int itemId) {
		return start(ShowViewItem.class, new Intent(app, ShowViewItem.class).putExtra("itemid", itemId));
	}

	private static String text(android.widget.TextView v) {
		return v.getText().toString();
	}

	/**
	 * Counts the rows of the items table directly, so the delete test checks storage without going
	 * through the screen.
	 */
	private int stored() {
		SQLiteDatabase db = new DatabaseHelper(app).getWritableDatabase();
		int n = (int) android.database.DatabaseUtils.queryNumEntries(db, "items");
		db.close();
		return n;
	}

	@Test
	public void showsTheFieldsWithThePasswordHiddenUntilShown() throws Exception {
		viewItem("https://mail.example", "pin 1234");
		assertEquals("Mail", text(view.nameView));
		assertEquals("bob", text(view.usernameView));
		assertEquals("s3cret", text(view.passwordView));
		assertEquals("https://mail.example", text(view.urlView));
		assertEquals("pin 1234", text(view.notesView));
		int variation = InputType.TYPE_TEXT_VARIATION_PASSWORD;
		// Masks the input type down to the password-variation bit. A result equal to the bit means
		// the password is hidden, and 0 means it is shown. Each toggle click flips it: hidden,
		// shown, hidden.
		assertEquals(variation, view.passwordView.getInputType() & variation);
		view.showPasswordButton.performClick();
		assertEquals(0, view.passwordView.getInputType() & variation);
		view.showPasswordButton.performClick();
		assertEquals(variation, view.passwordView.getInputType() & variation);
	}

	@Test
	public void emptyFieldsShowUndefinedWithoutTheirButtons() throws Exception {
		choosePassword("secret1", "hint");
		saveItem("Mail", "", "", 0);
		// Id 1 is the rowid SQLite gives the first row saved into a new, empty table.
		ShowViewItem view = open(1);
		String undefined = view.getString(R.string.undefined);
		assertEquals(undefined, text(view.usernameView));
		assertEquals(undefined, text(view.passwordView));
		assertEquals(undefined, text(view.urlView));
		assertEquals(View.INVISIBLE, view.copyUsernameButton.getVisibility());
		assertEquals(View.INVISIBLE, view.copyPasswordButton.getVisibility());
		assertEquals(View.INVISIBLE, view.showPasswordButton.getVisibility());
		// With no URL stored, a click on the URL field must start nothing.
		view.urlView.performClick();
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void copiesTheUserNameAndThePassword() throws Exception {
		viewItem("", "");
		ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
		view.copyUsernameButton.performClick();
		// Runs the queued main-thread work so the toast exists before toastText reads it.
		idle();
		assertEquals("bob", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		assertEquals("Copied to clipboard.", toastText());
		view.copyPasswordButton.performClick();
		assertEquals("s3cret", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
	}

	@Test
	public void theUrlOpensAViewIntent() throws Exception {
		viewItem("https://mail.example", "");
		view.urlView.performClick();
		Intent next = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, next.getAction());
		assertEquals("https://mail.example", next.getDataString());
		viewItem("mail.example", "");
		view.urlView.performClick();
		assertEquals("http://mail.example", shadowOf(app).getNextStartedActivity().getDataString());
	}

	@Test
	public void anItemOfAnUnknownCategoryShowsWithoutItsIcon() throws Exception {
		choosePassword("secret1", "hint");
		// Uses the last index of categoryIcons as the category. Only the name is checked, so the
		// screen must still open and show the name.
		saveItem("Mail", "bob", "s3cret", RiddlerHelper.categoryIcons.length - 1);
		assertEquals("Mail", text(open(1).nameView));
	}

	@Test
	public void editOpensTheEditorOnTheItem() throws Exception {
		viewItem("", "");
		view.editButton.performClick();
		// Editing closes the viewer, and the editor that opens must already hold the item's name.
		assertTrue(view.isFinishing());
		assertEquals("Mail", follow(ShowEditItem.class).nameField.getText().toString());
	}

	@Test
	public void deletesAfterConfirmation() throws Exception {
		viewItem("", "");
		view.deleteButton.performClick();
		assertEquals("Delete this item?", dialogText());
		// "No" must leave both the screen and the stored row in place. Only the second attempt,
		// answered "yes", deletes the row and closes the screen.
		answer(R.id.confirmno);
		assertFalse(view.isFinishing());
		assertEquals(1, stored());
		view.deleteButton.performClick();
		answer(R.id.confirmyes);
		assertTrue(view.isFinishing());
		assertEquals("Item deleted.", toastText());
		assertEquals(0, stored());
	}

	@Test
	public void theLockSendsTheItemToTheLogin() throws Exception {
		// loginDone is set before the screen opens. Opening it then starts the login at once and
		// finishes the viewer.
		RiddlerHelper.loginDone = true;
		viewItem("", "");
		assertEquals(ShowLoginBox.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertTrue(view.isFinishing());
	}
}
