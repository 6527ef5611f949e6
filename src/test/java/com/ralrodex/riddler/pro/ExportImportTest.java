/*
 * Covers export to CSV and XML, XML import into a fresh database, and the storage permission
 * request, all driven through ShowBackupRestore and ShowFileDialog. exportTo and importFrom copy a
 * user's taps: press the action, confirm when asked, then name or pick a file in the dialog. They
 * then hand the dialog's result back to the backup screen with answer. Results are checked from
 * the files in exportsDir and from items reloaded with RiddlerDao.
 */
package com.ralrodex.riddler.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

public class ExportImportTest extends BackupTestBase {

	/**
	 * Export asks for confirmation before the file dialog opens, while import goes straight to the
	 * dialog.
	 */
	private void exportTo(ShowBackupRestore screen, int button, String name) {
		click(screen, button);
		yes();
		ShowFileDialog dialog = follow(ShowFileDialog.class);
		((TextView) dialog.findViewById(R.id.filename)).setText(name);
		click(dialog, R.id.ok);
		// answer delivers the dialog's result to the backup screen in place of the activity-result
		// callback.
		answer(screen, dialog);
	}

	private void importFrom(ShowBackupRestore screen, String name) {
		click(screen, R.id.importdbxml);
		ShowFileDialog dialog = follow(ShowFileDialog.class);
		pick(dialog, name);
		click(dialog, R.id.ok);
		answer(screen, dialog);
	}

	private ArrayList<PasswordItem> items() throws Exception {
		SQLiteDatabase db = new DatabaseHelper(app).getReadableDatabase();
		ArrayList<PasswordItem> items = RiddlerDao.searchItems(db, "", "");
		db.close();
		return items;
	}

	@Test
	public void exportsTheItemsAsPlainCsv() throws Exception {
		choosePassword("csvpass", "");
		saveItem("Chase", "joe", "pw1", 3);
		ShowBackupRestore screen = start(ShowBackupRestore.class);
		exportTo(screen, R.id.exportdb, "items");
		assertEquals(str(R.string.datasaved), waitForMessage());
		// The typed name gets .txt appended; the first line is the export header and each item
		// follows on its own line.
		List<String> lines = Files.readAllLines(new File(RiddlerHelper.exportsDir, "items.txt").toPath());
		assertEquals(str(R.string.exportheader), lines.get(0));
		// Fields are written as plain text, empty ones as (none), and category 3 as its label
		// Bank.
		assertEquals("Chase,joe,pw1,(none),Bank,(none)", lines.get(1));
	}

	@Test
	public void importsAnXmlExportWithItsNotepadIntoAnotherDatabase() throws Exception {
		choosePassword("xmlpass1", "");
		saveItem("Chase", "joe", "pw1", 3);
		saveNotes("my notes");
		exportTo(start(ShowBackupRestore.class), R.id.exportdbxml, "all");
		assertEquals(str(R.string.datasaved), waitForMessage());
		String xml = new String(Files.readAllBytes(new File(RiddlerHelper.exportsDir, "all.xml").toPath()));
		// The XML carries the item password unencrypted and includes the notepad text; the whole
		// file serves as the failure message.
		assertTrue(xml, xml.contains("<password>pw1</password>") && xml.contains("my notes"));

		// The import goes into a database with a different password, so the data must be
		// re-encrypted on the way in. The notepad then decrypts with newpass1 alone.
		anotherDatabase("newpass1");
		importFrom(start(ShowBackupRestore.class), "all.xml");
		assertEquals(str(R.string.datasaved), waitForMessage());
		PasswordItem item = items().get(0);
		assertEquals("Chase joe pw1 3", item.getName() + " " + item.getUid() + " " + item.getPwd() + " " + item.getCategory());
		SQLiteDatabase db = new DatabaseHelper(app).getReadableDatabase();
		assertEquals("my notes", Crypto.decrypt("newpass1", RiddlerDao.loadNotes(db)));
		db.close();
	}

	@Test
	public void exportOfAnEmptyDatabaseSaysSoAndWritesNoFile() throws Exception {
		choosePassword("csvpass", "");
		exportTo(start(ShowBackupRestore.class), R.id.exportdb, "none");
		// waitForMessage lets the export finish; an empty database is reported through a toast and
		// no file is written.
		waitForMessage();
		assertEquals(str(R.string.dbisempty), toastText());
		assertFalse(new File(RiddlerHelper.exportsDir, "none.txt").exists());
	}

	@Test
	public void importSkipsNamelessItemsAndKeepsDatesWhereCategoryIsMissing() throws Exception {
		choosePassword("xmlpass1", "");
		File file = new File(app.getCacheDir(), "in.xml");
		// The first item has an empty name and must be skipped. The second has no category element
		// but does carry a created value.
		Files.write(file.toPath(), ("<rps><items>"
				+ "<item><name></name><username>u</username><password>p</password><url/><notes/></item>"
				+ "<item><name>Old</name><username>u</username><password>p</password><url>w</url><notes>n</notes>"
				+ "<created>1000000000</created></item></items></rps>").getBytes());
		// importXml is called directly with the file, skipping the file dialog.
		RiddlerHelper.importXml(start(ShowBackupRestore.class), file);
		ArrayList<PasswordItem> items = items();
		assertEquals(1, items.size());
		assertEquals("Old", items.get(0).getName());
		// A missing category is stored as -1, and the given created value is kept as is.
		assertEquals(-1, items.get(0).getCategory());
		assertEquals(1000000000, items.get(0).getCreated());
	}

	@Test
	public void storagePermissionIsAskedFirstAndItsGrantGoesOnWithTheImport() {
		// With the permission denied, the import asks for it first instead of opening the file
		// dialog.
		shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		choosePassword("xmlpass1", "");
		ShowBackupRestore screen = start(ShowBackupRestore.class);
		click(screen, R.id.importdbxml);
		assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(app).getNextStartedActivity().getAction());
		PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
		// Granting through onRequestPermissionsResult resumes the same import: the file dialog
		// opens with request code 4 and the XML extension filter.
		screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
		Intent next = follow(ShowFileDialog.class).getIntent();
		assertEquals(4, next.getIntExtra("requestcode", -1));
		assertEquals(RiddlerHelper.XML_EXTENSION, next.getStringExtra("extensions"));
	}
}
