/*
 * Checks the encrypted notepad. The @Before step sets a master password, which saveNotes and
 * Crypto.decrypt use as the key, and storedNotes reads the raw stored text. Each test drives
 * ShowNotepad's save, find-next and back buttons against that store. Leaving with unsaved text
 * must raise a confirm dialog: yes saves and no discards, and both answers finish the activity.
 */
package com.ralrodex.riddler.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.database.sqlite.SQLiteDatabase;
import android.widget.EditText;
import android.widget.TextView;

import com.ralrodex.ads.AdManager;

import org.junit.Before;
import org.junit.Test;

public class NotepadTest extends RiddlerTestBase {

	@Before
	public void login() {
		choosePassword("secret1", "hint");
		AdManager.adsDisabled = true;
	}

	private String storedNotes() {
		SQLiteDatabase db = new DatabaseHelper(app).getReadableDatabase();
		String notes = RiddlerDao.loadNotes(db);
		db.close();
		return notes;
	}

	/**
	 * Writes notes as ShowNotepad would, encrypted under the session's password "secret1", so a
	 * test can begin with existing text.
	 */
	private void saveNotes(String text) throws Exception {
		SQLiteDatabase db = new DatabaseHelper(app).getWritableDatabase();
		RiddlerDao.saveNotes(db, Crypto.encrypt("secret1", text));
		db.close();
	}

	private static EditText notes(ShowNotepad notepad) {
		return notepad.findViewById(R.id.notes);
	}

	private static String message(Dialog dialog) {
		return ((TextView) dialog.findViewById(R.id.confirmmessage)).getText().toString();
	}

	@Test
	public void notesAreSavedEncryptedAndShownOnReopening() throws Exception {
		ShowNotepad notepad = start(ShowNotepad.class);
		notes(notepad).setText("bank pin 4711");
		notepad.findViewById(R.id.save).performClick();
		idle();
		assertEquals(app.getString(R.string.datasaved), toastText());
		String stored = storedNotes();
		// The raw stored value must not contain the plain digits, while decrypting it with the
		// master password gives the text back.
		assertFalse(stored.contains("4711"));
		assertEquals("bank pin 4711", Crypto.decrypt("secret1", stored));
		// A second ShowNotepad loads the saved notes and decrypts them into the editor.
		assertEquals("bank pin 4711", notes(start(ShowNotepad.class)).getText().toString());
	}

	@Test
	public void findNextSelectsEachMatchInTurnIgnoringCaseThenStartsOver() throws Exception {
		saveNotes("Mail: foo\nBank: FOO");
		ShowNotepad notepad = start(ShowNotepad.class);
		((EditText) notepad.findViewById(R.id.narrow)).setText("foo");
		// These are the expected selection starts. "Mail: " is 6 characters, so the first foo
		// starts at 6; "foo\nBank: " adds 10, giving 16 for FOO; a third click wraps back to 6.
		// Each selection spans the 3 matched characters.
		for (int at : new int[] {6, 16, 6}) {
			notepad.findViewById(R.id.next).performClick();
			assertEquals(at, notes(notepad).getSelectionStart());
			assertEquals(at + 3, notes(notepad).getSelectionEnd());
		}
	}

	@Test
	public void leavingWithChangesAsksAndYesSavesThem() throws Exception {
		ShowNotepad notepad = start(ShowNotepad.class);
		notes(notepad).setText("new text");
		notepad.findViewById(R.id.backbutton).performClick();
		assertEquals(app.getString(R.string.datachanged), message(latestDialog()));
		// The confirm dialog keeps the activity open until it is answered.
		assertFalse(notepad.isFinishing());
		latestDialog().findViewById(R.id.confirmyes).performClick();
		assertTrue(notepad.isFinishing());
		assertEquals("new text", Crypto.decrypt("secret1", storedNotes()));
	}

	@Test
	public void answeringNoLeavesWithoutSaving() throws Exception {
		saveNotes("old text");
		ShowNotepad notepad = start(ShowNotepad.class);
		notes(notepad).setText("new text");
		notepad.findViewById(R.id.backbutton).performClick();
		latestDialog().findViewById(R.id.confirmno).performClick();
		assertTrue(notepad.isFinishing());
		assertEquals("old text", Crypto.decrypt("secret1", storedNotes()));
	}

	@Test
	public void leavingUnchangedDoesNotAsk() {
		ShowNotepad notepad = start(ShowNotepad.class);
		notepad.findViewById(R.id.backbutton).performClick();
		// No dialog was shown at all, and the activity finished directly.
		assertNull(latestDialog());
		assertTrue(notepad.isFinishing());
	}
}
