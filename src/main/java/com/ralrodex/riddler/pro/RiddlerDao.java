/*
 * Reads and writes the settings, items and notepad tables on a SQLiteDatabase supplied by the
 * caller. Settings and notes each live in a single row with _id 1. saveSettings and saveNotes
 * first try to update that row and insert only when nothing was updated. Items are keyed by their
 * own _id and mapped to and from PasswordItem objects.
 */
package com.ralrodex.riddler.pro;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

public class RiddlerDao
{
	public static Settings loadSettings(SQLiteDatabase db)
	{
		Settings r = new Settings();
		
		Cursor cursor = null;
		
		try
		{
			// A query error or a missing row 1 returns null rather than throwing, so callers must
			// check for null.
			cursor = db.query(true, "settings", SettingsColumns.settingsColumns,  "_id=1", null, null, null, null, null);
			
			if(cursor.moveToFirst())
			{
				r.loadFromCursor(cursor);
			}
			else
			{
				r = null;
			}
		}
		catch(Exception e)
		{
			r = null;
		}
		finally 
		{
			if(cursor != null)
				cursor.close();
		}
		
		return r;
	}

	/**
	 * Both arguments must be non-null, since equals is called on them, and an empty string means
	 * no filter. When nothing matches, the result is an empty list, never null.
	 */
	public static ArrayList<PasswordItem> searchItems(SQLiteDatabase db, String search, String category) throws Exception {
		ArrayList<PasswordItem> r = null;

		// Without a category, this condition matches every row whose category is -1 or higher; -1
		// is the column default.
		String whereStmt = "category >= -1";
		String[] whereArgs = null;

		if(!category.equals(""))
			whereStmt = "category=" + category;

		if(!search.equals(""))
		{
			// The search text is bound as arguments so it is never parsed as SQL
			String pattern = "%" + search + "%";
			// One copy goes to each placeholder: "bank" becomes "%bank%" and matches names, notes
			// or user ids that contain it.
			whereArgs = new String[] {pattern, pattern, pattern};

			whereStmt = whereStmt + " AND ( ";
			whereStmt = whereStmt + " (name like ?) ";
			whereStmt = whereStmt + " OR (notes like ?) ";
			whereStmt = whereStmt + " OR (uid like ?) ";
			whereStmt = whereStmt + " ) ";
		}

		Cursor cursor = null;
		r = new ArrayList<PasswordItem>();

		cursor = db.query(true, "items", ItemColumns.itemColumns,  whereStmt, whereArgs, null, null, null, null);

		if(cursor != null)
		{
			while(cursor.moveToNext())
			{
				PasswordItem item = new PasswordItem();
				item.loadFromCursor(cursor);
				r.add(item);
			}

			cursor.close();
		}

		return r;
	}

	public static PasswordItem loadItem(SQLiteDatabase db, int id) throws Exception
	{
		PasswordItem r = new PasswordItem();				
		// The query runs outside the try, so a query failure propagates with no cursor to close. A
		// missing row returns null.
		Cursor cursor = db.query(true, "items", ItemColumns.itemColumns,  "_id=" + id, null, null, null, null, null);
		
		try
		{
			if(cursor.moveToFirst())
			{
				r.loadFromCursor(cursor);
			}
			else
			{
				r = null;
			}
		}
		finally
		{
			cursor.close();
		}

		return r;
	}
	
	public static boolean updatePwdHint(SQLiteDatabase db, String pwdHint)
	{
		ContentValues values = new ContentValues();
		
		values.put("pwd_hint", pwdHint);
		
		// Only row 1 is updated, so false means the settings row does not exist yet.
		int numRowsUpdated = db.update("settings", values, "_id=1",	null);
		
		return numRowsUpdated > 0;
	}
	
	
	public static void insertSettings(SQLiteDatabase db, Settings settings)
	{
		db.insert("settings", null, settings.toContentValues());
	} 
	
	public static void insertItem(SQLiteDatabase db, PasswordItem item) throws Exception
	{
		db.insert("items", null, item.toContentValues());
	}

	
	public static void insertNotes(SQLiteDatabase db, String notes)
	{
		ContentValues values = new ContentValues();	
		values.put("notes", notes);	
		db.insert("notepad", null, values);
	}
	
	public static boolean deleteItem(SQLiteDatabase db, int id)
	{		
		// False means no item had that id.
		int numRowsUpdated = db.delete("items", "_id=" + id,	null);
		
		return numRowsUpdated > 0;
	}

	public static boolean deleteSettings(SQLiteDatabase db)
	{
		int numRowsUpdated = db.delete("settings", "_id= 1",	null);
		
		return numRowsUpdated > 0;
	}
	
	public static boolean updateSettings(SQLiteDatabase db, Settings r)
	{		
		int numRowsUpdated = db.update("settings", r.toContentValues(), "_id=1",	null);
		
		return numRowsUpdated > 0;
	}
	
	public static boolean updateItem(SQLiteDatabase db, PasswordItem r) throws Exception
	{		
		int numRowsUpdated = db.update("items", r.toContentValues(), "_id=" + r.getId(),	null);
		
		return numRowsUpdated > 0;
	}
	
	public static boolean updateNotes(SQLiteDatabase db, String notes)
	{
		ContentValues values = new ContentValues();	
		values.put("notes", notes);	
		int numRowsUpdated = db.update("notepad", values, "_id=1",	null);
		
		return numRowsUpdated > 0;
	}
	
	public static String loadNotes(SQLiteDatabase db)
	{
		String notes = "";
		
		Cursor cursor = null;
		
		try
		{
			cursor = db.query(true, "notepad", NotepadColumns.notepadColumns,  "_id=1", null, null, null, null, null);
			
			if(cursor.moveToFirst())
			{
				notes = 			cursor.getString(cursor.getColumnIndex("notes"));
			}
		} 
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			if(cursor != null)
				cursor.close();
		}
		
		// A NULL column value or a failed query both end up as "".
		if(notes == null)
			notes = "";
		
		return notes;
	}
	
	public static void saveNotes(SQLiteDatabase db, String notes)
	{
		// On the first save into an empty table the update finds nothing and an insert follows.
		// Because notepad's _id is an integer primary key, that inserted row gets _id 1, which
		// later updates and loadNotes target.
		boolean success = updateNotes(db, notes); 
		
		if(!success)
			insertNotes(db, notes);
	}
	
	public static void saveSettings(SQLiteDatabase db, Settings r)
	{
		// Works the same way as saveNotes. On an empty table, a row inserted without an explicit
		// _id gets 1.
		boolean success = updateSettings(db, r);
		
		if(!success)
			insertSettings(db, r);
	}

	
}
