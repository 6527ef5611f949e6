/*
 * Lists the notepad table columns used as the projection by RiddlerDao.loadNotes.
 */
package com.ralrodex.riddler.pro;

import android.provider.BaseColumns;

public interface NotepadColumns extends BaseColumns
{
	String[] notepadColumns = {_ID, "notes"};
}
