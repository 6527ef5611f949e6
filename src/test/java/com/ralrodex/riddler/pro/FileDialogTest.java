/*
 * Tests ShowFileDialog's folder browsing, its open and save modes and its locked mode. It is
 * started either from ShowBackupRestore buttons or directly with root and locked extras. rows()
 * reads the BackupEntry names from the list adapter. Outcomes are read from the dialog's result
 * code and its filename extra.
 */
package com.ralrodex.riddler.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class FileDialogTest extends BackupTestBase {

	private static List<String> rows(ShowFileDialog dialog) {
		ListView list = dialog.findViewById(R.id.fileslist);
		List<String> names = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			names.add(((BackupEntry) list.getAdapter().getItem(i)).getName());
		return names;
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void listsFoldersFirstThenTheAskedFilesAndGoesUp() throws Exception {
		choosePassword("secret1", "");
		File root = new File(RiddlerHelper.exportsDir);
		for (String dir : new String[] {"zdir", "adir"})
			new File(root, dir).mkdirs();
		for (String file : new String[] {"b.xml", "a.txt", "C.xml"})
			new File(root, file).createNewFile();
		ShowBackupRestore screen = start(ShowBackupRestore.class);
		click(screen, R.id.importdbxml);
		ShowFileDialog dialog = follow(ShowFileDialog.class);
		// Folders come first and sorted, then only files with the asked extension, sorted without
		// regard to case (b.xml before C.xml). a.txt is left out, and .. leads the list.
		assertEquals(Arrays.asList("..", "adir", "zdir", "b.xml", "C.xml"), rows(dialog));
		assertEquals(root.getPath(), text(dialog, R.id.actdir));

		// Going up shows the parent folder. exportsDir's own folder is named exports, so picking
		// it returns to the start.
		pick(dialog, "..");
		assertEquals(root.getParent(), text(dialog, R.id.actdir));
		pick(dialog, "exports");
		pick(dialog, "C.xml");
		assertEquals("C.xml", text(dialog, R.id.filename));
		click(dialog, R.id.ok);
		// The result code is the request code the import used, 4, and filename holds the absolute
		// path of the picked file.
		assertEquals(4, shadowOf(dialog).getResultCode());
		assertEquals(new File(root, "C.xml").getAbsolutePath(), shadowOf(dialog).getResultIntent().getStringExtra("filename"));
	}

	@Test
	public void saveModeReturnsTheTypedNameInTheOpenFolderWithoutBadCharacters() {
		choosePassword("secret1", "");
		new File(RiddlerHelper.databasesDir, "sub").mkdirs();
		ShowBackupRestore screen = start(ShowBackupRestore.class);
		click(screen, R.id.backupdb);
		ShowFileDialog dialog = follow(ShowFileDialog.class);
		pick(dialog, "sub");
		TextView name = dialog.findViewById(R.id.filename);
		name.setText("");
		// An appended piece containing any bad character is dropped whole: the space, the slash
		// and "a b" add nothing, which leaves my-file_1.dat.
		for (String typed : new String[] {"my", " ", "/", "-file_1", "a b", ".dat"})
			name.append(typed);
		assertEquals("my-file_1.dat", name.getText().toString());
		click(dialog, R.id.ok);
		// Backup uses request code 1, and the path joins databasesDir, the opened sub folder and
		// the typed name.
		assertEquals(1, shadowOf(dialog).getResultCode());
		assertEquals(RiddlerHelper.databasesDir + "/sub/my-file_1.dat", shadowOf(dialog).getResultIntent().getStringExtra("filename"));
	}

	@Test
	public void cancelReturnsAnEmptyNameAndTheBackupStops() {
		choosePassword("secret1", "");
		ShowBackupRestore screen = start(ShowBackupRestore.class);
		click(screen, R.id.backupdb);
		ShowFileDialog dialog = follow(ShowFileDialog.class);
		click(dialog, R.id.cancel);
		// Cancel still sets a result intent, with an empty filename, and the backup screen takes
		// it as a stop: no dialog appears and databasesDir stays empty.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(dialog).getResultCode());
		assertEquals("", shadowOf(dialog).getResultIntent().getStringExtra("filename"));
		answer(screen, dialog);
		assertNull(latestDialog());
		assertEquals(0, new File(RiddlerHelper.databasesDir).list().length);
	}

	@Test
	public void lockedItGoesBackToTheStartButNotAbove() {
		choosePassword("secret1", "");
		File root = new File(RiddlerHelper.exportsDir, "top");
		new File(root, "sub").mkdirs();
		// locked keeps the dialog inside root: root lists no .., and .. inside sub leads back to
		// root.
		Intent intent = new Intent(app, ShowFileDialog.class).putExtra("root", root.getPath()).putExtra("locked", "yes");
		ShowFileDialog dialog = start(ShowFileDialog.class, intent);
		assertEquals(Arrays.asList("sub"), rows(dialog));
		pick(dialog, "sub");
		assertEquals(Arrays.asList(".."), rows(dialog));
		pick(dialog, "..");
		assertEquals(Arrays.asList("sub"), rows(dialog));
	}
}
