/*
 * Keeps app-wide auto-backup settings as one cached object, stored with Java serialization in a
 * private app file. load reads the file once and caches the result. Later calls return the cached
 * object whatever context is passed, so changes made through the setters are shared and reach disk
 * only when save is called. A missing or unreadable file yields a fresh object with default
 * values.
 */
package com.ralrodex.riddler.pro;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class Preferences implements  Serializable {

	/**
	 * Cached singleton; stays null until the first load call, and save does nothing while it is
	 * null.
	 */
	private static Preferences instance = null;
	private boolean autoBackupEnabled = true;
	private int autoBackupSlots = 10;
	private int autoBackupWaitHours = 12; 
	/**
	 * Singleton instance to access preferences
	 */
	public static Preferences load(Context ctx){
		
		if(instance==null){	
			File file = ctx.getApplicationContext().getFileStreamPath("preferences.dat");
            // A missing file returns defaults without creating the file; it is written only by a
            // later save.
            if (!file.exists()){
                RiddlerHelper.logMessage("============PREFERENCE FILE DOES NOT EXISTS ");
                instance = new Preferences();
                return instance;
            }

            ObjectInputStream in = null;
            FileInputStream fis = null;
            try{
				fis = ctx.getApplicationContext().openFileInput("preferences.dat");
				in = new ObjectInputStream ( fis );
				instance = (Preferences) in.readObject();	
				
			}catch (Exception e){
				e.printStackTrace();
				// Any read or cast failure, such as a corrupt file, falls back to defaults instead
				// of propagating.
				instance = new Preferences();
			}finally{
				try{
				// Closing fis also closes in. fis is still null if opening failed, and that
				// exception is ignored here.
				fis.close();
				}catch (Exception e){
					
				}
			}
		}
		return instance;
	}
	/**
	 * Saves the singleton instance to file
	 */
	public static void save(Context ctx){
		
		RiddlerHelper.logMessage("============WRITING PREFERENCES ");
		if (instance==null){
			RiddlerHelper.logMessage("============PREFERENCES IS NULL "+instance);
			return;
		}
		ObjectOutputStream out = null;
		try{
			RiddlerHelper.logMessage("============PREFERENCES NOT NULL ");
			 // MODE_PRIVATE overwrites any existing file, so each save replaces the whole stored
			 // object.
			 out =
				       new ObjectOutputStream(
				                               ctx.getApplicationContext().openFileOutput("preferences.dat",Context.MODE_PRIVATE)
				 
				);
			out.writeObject(instance);
			
		}catch (Exception e){
			RiddlerHelper.logMessage("============ERROR WHILE WRITING PREFERENCES ");
			e.printStackTrace();
		}finally{
			try{
				// out is still null if opening failed; the resulting exception is swallowed like
				// any close error.
				out.close();
				}catch (Exception e){
					
				}
			
		}
		
		
	}
    public int getAutoBackupWaitHours() {
        return autoBackupWaitHours;
    }
    public void setAutoBackupWaitHours(int autoBackupWaitHours) {
        this.autoBackupWaitHours = autoBackupWaitHours;
    }
    public void setAutoBackupEnabled(boolean autoBackupEnabled) {
		this.autoBackupEnabled = autoBackupEnabled;
	}
	public void setAutoBackupSlots(int autoBackupSlots) {
		this.autoBackupSlots = autoBackupSlots;
	}
	public boolean isAutoBackupEnabled() {
		return autoBackupEnabled;
	}
	public int getAutoBackupSlots() {
		return autoBackupSlots;
	}
	
	
	@Override
	public String toString() {
		return "Preferences{" +
				"autoBackupEnabled=" + autoBackupEnabled +
				", autoBackupSlots=" + autoBackupSlots +
				", autoBackupWaitHours=" + autoBackupWaitHours +
				'}';
	}
}
