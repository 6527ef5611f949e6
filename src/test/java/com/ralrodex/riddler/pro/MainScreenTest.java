/*
 * Drives the item list screen through Robolectric. startWith3Items stores three encrypted items
 * under a fresh master password, spreads their creation times by category, then starts
 * ShowMainScreen. Each test then reads the adapter's order through listed, or inspects laid-out
 * rows through row. The static helpers entries, pick and answer work on whichever dialog
 * Robolectric saw last, so a menu or confirmation must be open before they are called. pick and
 * answer also drain the main looper, so the screen has reacted before the next assertion.
 */
package com.ralrodex.riddler.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import com.ralrodex.ads.AdManager;

import org.junit.Test;

public class MainScreenTest extends RiddlerTestBase {

	/** The entries of the menu shown last. */
	static List<String> entries() {
		// Reads the labels from the dialog's list adapter rather than from laid-out rows, so the
		// entries are seen even before the list is drawn.
		ListView list = ((AlertDialog) latestDialog()).getListView();
		List<String> r = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			r.add(list.getAdapter().getItem(i).toString());
		}
		return r;
	}

	/**
	 * When the entry is missing, fails with the labels that are there, which tells a changed
	 * string apart from a broken menu; otherwise clicks the entry at its position in the list.
	 */
	static void pick(String entry) {
		int i = entries().indexOf(entry);
		if (i < 0) {
			fail("no menu entry " + entry + " in " + entries());
		}
		shadowOf(((AlertDialog) latestDialog()).getListView()).performItemClick(i);
		idle();
	}

	/**
	 * Clicks a button by id inside the latest dialog, such as R.id.confirmyes or R.id.confirmno.
	 */
	static void answer(int buttonId) {
		latestDialog().findViewById(buttonId).performClick();
		idle();
	}

	private ShowMainScreen main;

	private ShowMainScreen startWith3Items() throws Exception {
		choosePassword("secret1", "hint");
		saveItem("gamma", "carol", "pw3", 2);
		saveItem("alpha", "bob", "pw1", 5);
		saveItem("Beta", "alice", "pw2", 0);
		SQLiteDatabase db = new DatabaseHelper(app).getWritableDatabase();
		// Raises each creation time by 100 per category so the edit-date order is fixed even
		// though the saves happen at almost the same time: alpha (category 5) gets +500, gamma (2)
		// +200 and Beta (0) +0, so the edit-date sort gives alpha,gamma,Beta, newest first.
		db.execSQL("UPDATE items SET created = created + 100 * category");
		db.close();
		return main = start(ShowMainScreen.class);
	}

	/**
	 * Joins the adapter's item names with commas in display order; an empty list gives "".
	 */
	private String listed() {
		StringBuilder r = new StringBuilder();
		for (PasswordItem item : main.itemAdapter.getItems()) {
			r.append(r.length() == 0 ? "" : ",").append(item.getName());
		}
		return r.toString();
	}

	/**
	 * Drains the looper first so the ListView has laid out its children; the index counts visible
	 * rows.
	 */
	private View row(int i) {
		idle();
		return main.itemList.getChildAt(i);
	}

	@Test
	public void listsTheSavedItemsDecryptedWithTheirCategory() throws Exception {
		startWith3Items();
		// The title sort ignores case, so Beta sits between alpha and gamma.
		assertEquals("alpha,Beta,gamma", listed());
		assertEquals("Sort by title", main.sortLabel.getText().toString());
		View row = row(1);
		assertEquals("Beta", ((TextView) row.findViewById(R.id.itemname)).getText().toString());
		// Beta has category 0, and its row shows that category's description.
		assertEquals("Email (@)", ((TextView) row.findViewById(R.id.itemdescription)).getText().toString());
		// The add button stays hidden while the list has entries and appears when a filter or
		// search leaves it empty.
		assertEquals(View.GONE, main.addButton.getVisibility());
	}

	@Test
	public void theCategoryFilterListsOnlyThatCategory() throws Exception {
		startWith3Items();
		// The spinner position is the category plus one, and position 0 shows all: position 3
		// means category 2, so only gamma; position 4 means category 3, which matches nothing.
		main.categorySpinner.setSelection(3);
		idle();
		assertEquals("gamma", listed());
		main.categorySpinner.setSelection(4);
		idle();
		assertEquals("", listed());
		assertEquals(View.VISIBLE, main.addButton.getVisibility());
		main.categorySpinner.setSelection(0);
		idle();
		assertEquals("alpha,Beta,gamma", listed());
	}

	@Test
	public void searchFiltersFromThreeCharactersOnNameOrUserIgnoringCase() throws Exception {
		startWith3Items();
		// Below three characters the search is ignored, so "al" and "AL" list all three even
		// though gamma matches neither. From three characters on it matches the name or the user
		// name in any case, so "ALI" finds Beta through its user alice.
		main.searchBox.setText("al");
		assertEquals("alpha,Beta,gamma", listed());
		main.searchBox.setText("ALI");
		assertEquals("Beta", listed());
		main.searchBox.setText("AL");
		assertEquals("alpha,Beta,gamma", listed());
		main.searchBox.setText("alp");
		assertEquals("alpha", listed());
		main.searchBox.setText("ali");
		assertEquals("Beta", listed());
		main.searchBox.setText("alph");
		assertEquals("alpha", listed());
		main.searchBox.setText("xyz");
		assertEquals("", listed());
		assertEquals(View.VISIBLE, main.addButton.getVisibility());
	}

	@Test
	public void theThreeSorts() throws Exception {
		startWith3Items();
		main.sortButton.performClick();
		pick("Sort by edit date");
		assertEquals("alpha,gamma,Beta", listed());
		assertEquals("Sort by edit date", main.sortLabel.getText().toString());
		main.sortButton.performClick();
		pick("Sort by category");
		// The category order runs upward: Beta (0), gamma (2), alpha (5).
		assertEquals("Beta,gamma,alpha", listed());
		assertEquals("Sort by category", main.sortLabel.getText().toString());
		main.sortButton.performClick();
		pick("Sort by title");
		assertEquals("alpha,Beta,gamma", listed());
	}

	@Test
	public void tapOpensTheItem() throws Exception {
		startWith3Items();
		// Row 2 is gamma in title order; follow then starts the ShowViewItem that the tap asked
		// for.
		main.itemList.performItemClick(row(2), 2, 0);
		ShowViewItem view = follow(ShowViewItem.class);
		assertEquals("gamma", view.nameView.getText().toString());
	}

	@Test
	public void theRowMenuEditsAndViews() throws Exception {
		startWith3Items();
		main.itemList.showContextMenuForChild(row(0));
		pick(main.getString(R.string.labeledit));
		assertEquals("alpha", follow(ShowEditItem.class).nameField.getText().toString());
		main.itemList.showContextMenuForChild(row(1));
		pick(main.getString(R.string.view_item));
		assertEquals("Beta", follow(ShowViewItem.class).nameView.getText().toString());
	}

	@Test
	public void theRowMenuDeletesAfterConfirmation() throws Exception {
		startWith3Items();
		main.itemList.showContextMenuForChild(row(1));
		pick(main.getString(R.string.labeldelete));
		assertEquals("Delete this item?", dialogText());
		// Answering no leaves all three items; the delete is then picked again and confirmed.
		answer(R.id.confirmno);
		assertEquals("alpha,Beta,gamma", listed());
		main.itemList.showContextMenuForChild(row(1));
		pick(main.getString(R.string.labeldelete));
		answer(R.id.confirmyes);
		assertEquals("alpha,gamma", listed());
		assertEquals("Item deleted.", toastText());
		SQLiteDatabase db = new DatabaseHelper(app).getWritableDatabase();
		// Checks the database as well, so the deletion is not only in the adapter.
		assertEquals(2, RiddlerDao.searchItems(db, "", "").size());
		db.close();
	}
}
