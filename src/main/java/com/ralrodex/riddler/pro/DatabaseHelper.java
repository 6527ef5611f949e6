/*
 * Creates and migrates the SQLite file that holds the settings, items and notepad tables. A fresh
 * install gets the current schema directly in onCreate. An existing file goes through onUpgrade,
 * which applies each numbered step in turn from the old version up to the new one.
 */
package com.ralrodex.riddler.pro;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {

	public DatabaseHelper(Context context){

		// Version 3 is the schema that onCreate builds; raising it requires a matching new case in
		// onUpgrade.
		super(context, "theriddler.dat", null, 3);
	}

	@Override
	public void onCreate(SQLiteDatabase db) 
	{		
		// Each statement sits in its own try, so one failure does not stop the other tables from
		// being created.
		try
		{
			db.execSQL("create table settings (_id integer primary key, pwd TEXT not null default '',pwd_hint TEXT not null default '',salt TEXT not null default '',created INTEGER not null default -1,app_version TEXT not null default '',os_version INTEGER not null default -1);");
		} 
		catch(Exception ex)
		{
			ex.printStackTrace();
		}

		try
		{
			db.execSQL("create table items (_id integer primary key autoincrement, name TEXT not null default '',uid TEXT not null default '',pwd TEXT not null default '',url TEXT not null default '',notes TEXT not null default '',salt TEXT not null default '',created INTEGER not null default -1,category INTEGER not null default -1);");
		} 
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		
		try
		{
			db.execSQL("create table notepad (_id integer primary key, notes TEXT not null default '');");
		} 
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
	{		
		final int UPGRADE_START = oldVersion + 1;
		
		// Steps run in order: going from version 1 to 3 runs case 2 then case 3, and going from 2
		// runs only case 3. A failing statement is logged and the next one still runs.
		for(int i = UPGRADE_START; i <= newVersion; i++)
		{
			switch(i)
			{			
				case 2:
					// Upgrade to v2
					try
					{
						String ALTER_SETTINGS_OS_VERSION = "ALTER TABLE settings ADD os_version integer not null default -1";
						db.execSQL(ALTER_SETTINGS_OS_VERSION);
					} 
					catch(Exception ex)
					{
						ex.printStackTrace();
					}
					
					try
					{
						db.execSQL("create table notepad (_id integer primary key, notes TEXT not null default '');");
						// Seeds the notepad. On an empty table the insert gets _id 1, which is the
						// row that loadNotes and updateNotes look for.
						RiddlerDao.saveNotes(db, "");		
					} 
					catch(Exception ex)
					{
						ex.printStackTrace();
					}
					
					break;
					
				case 3:					
					try
					{
						String ALTER_SETTINGS_PWD_HINT = "ALTER TABLE settings ADD pwd_hint text not null default ''";
						db.execSQL(ALTER_SETTINGS_PWD_HINT);
					} 
					catch(Exception ex)
					{
						ex.printStackTrace();
					}									
					
					break;
			}
		}
	}

}
