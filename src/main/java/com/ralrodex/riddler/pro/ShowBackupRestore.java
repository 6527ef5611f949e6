/*
 * Drives a screen that backs up, restores, exports and imports the app's data, either through
 * local files picked in ShowFileDialog or through the root folder of a linked Dropbox account.
 * Each button passes an action code to checkStoragePermission, which runs the action at once or
 * first asks for storage permission and runs it from onRequestPermissionsResult. Local actions
 * open the file dialog with a request code, and onActivityResult turns the chosen path into one of
 * the AsyncTasks. All tasks share the single progressDialog through showProgress and
 * dismissProgress. A successful restore ends in returnToLogin, and displayMode 1 hides the backup,
 * export and import controls, leaving the restore ones.
 */
package com.ralrodex.riddler.pro;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dropbox.core.DbxException;
import com.dropbox.core.android.Auth;
import com.dropbox.core.android.AuthActivity;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.GetMetadataErrorException;
import com.dropbox.core.v2.files.WriteMode;
import com.google.analytics.tracking.android.EasyTracker;
import com.ralrodex.ads.AdActivityBase;
import com.ralrodex.ads.AdManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;

public class ShowBackupRestore extends AdActivityBase  {
	/**
	 * Read from the "optionsToDisplay" extra in onCreate: 0 shows every control and makes onStart
	 * call ensureLogin, 1 leaves only the restore controls and makes Back go to the login screen.
	 */
	public int displayMode = 0;
	TextView backButton = null;
	TextView proButton = null;
	TextView exportDbButton, exportXmlButton, importXmlButton;
	TextView restoreDbButton = null, backupDbButton, restoreDropboxButton, backupDropboxButton, dropboxLabel;
	Button connectButton;
	/**
	 * Only one spinner exists at a time; every task opens it in onPreExecute and closes it in its
	 * post-execute handler.
	 */
	StyledProgressDialog progressDialog = null;
	
	/**
	 * Can be called when no dialog is open: the exception from dismissing a null or detached
	 * dialog is caught, and the field is cleared either way so the next showProgress starts fresh.
	 */
	private void dismissProgress()
	{
		try {
			progressDialog.dismiss();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		progressDialog = null;		
	}
	/**
	 * Writes the helper's export to the chosen file off the UI thread, then reports success or
	 * failure in a dialog. Any exception is kept in error instead of thrown, so onPostExecute
	 * always runs and picks the message.
	 */
	private class BackupDbTask extends AsyncTask<String, Void, String> {
		private Exception error = null;
		File file;
		public BackupDbTask(File fl)
		{
			this.file = fl;
		}
		/**
		 * The returned string is always empty; the outcome travels only through the error field.
		 */
		protected String backupDbInBackground(String... strings) {
			try {
				RiddlerHelper.exportDatabase(ShowBackupRestore.this,file);
			} catch (Exception ex) {
				ex.printStackTrace();
				error = ex;
			}
			return "";
		}
		/**
		 * Runs on the UI thread after doInBackground, so the error set on the worker thread is
		 * visible here; the spinner is closed before the message dialog opens.
		 */
		protected void onBackupDbFinished(String result) {
			dismissProgress();
			if (this.error == null)
				RiddlerHelper.showMessageDialog(ShowBackupRestore.this,ShowBackupRestore.this.getString(R.string.datasaved));
			else
				RiddlerHelper.showMessageDialog(ShowBackupRestore.this,ShowBackupRestore.this.getString(R.string.errorwriting));			
		}
		@Override
		protected void onPreExecute() {
			showProgress();
		}
		@Override
		protected String doInBackground(String... strings) {
			return backupDbInBackground(strings);
		}
		@Override
		protected void onProgressUpdate(Void... values) {
			onProgressIgnored(values);
		}
		@Override
		protected void onPostExecute(String result) {
			onBackupDbFinished(result);
		}	
		protected void onProgressIgnored(Void... values) {
		}
	}
	/**
	 * Same shape as BackupDbTask, but hands the file to the helper's CSV export; a picked name
	 * gets the text extension in onActivityResult.
	 */
	private class ExportDbTask extends AsyncTask<String, Void, String> {
		private Exception error = null;
		File file;
		public ExportDbTask(File fl)
		{
			this.file = fl;
		}
		protected String exportDbInBackground(String... strings) {
			try {
				RiddlerHelper.exportCsv(ShowBackupRestore.this,file);
			} catch (Exception ex) {
				ex.printStackTrace();
				error = ex;
			}
			return "";
		}
		protected void onExportDbFinished(String result) {
			dismissProgress();
			if (this.error == null)
				RiddlerHelper.showMessageDialog(ShowBackupRestore.this,ShowBackupRestore.this.getString(R.string.datasaved));
			else
				RiddlerHelper.showMessageDialog(ShowBackupRestore.this,ShowBackupRestore.this.getString(R.string.errorwriting));			
		}
		@Override
		protected void onPreExecute() {
			showProgress();
		}
		@Override
		protected String doInBackground(String... strings) {
			return exportDbInBackground(strings);
		}
		@Override
		protected void onProgressUpdate(Void... values) {
			onProgressIgnored(values);
		}
		@Override
		protected void onPostExecute(String result) {
			onExportDbFinished(result);
		}	
		protected void onProgressIgnored(Void... values) {
		}
	}
	/**
	 * Same shape as BackupDbTask, but hands the file to the helper's XML export.
	 */
	private class ExportXmlTask extends AsyncTask<String, Void, String> {
		private Exception error = null;
		File file;
		public ExportXmlTask(File fl)
		{
			this.file = fl;
		}
		protected String exportXmlInBackground(String... strings) {
			try {
				RiddlerHelper.exportXml(ShowBackupRestore.this,file);
			} catch (Exception ex) {
				ex.printStackTrace();
				error = ex;
			}
			return "";
		}
		protected void onExportXmlFinished(String result) {
			dismissProgress();
			if (this.error == null)
				RiddlerHelper.showMessageDialog(ShowBackupRestore.this,ShowBackupRestore.this.getString(R.string.datasaved));
			else
				RiddlerHelper.showMessageDialog(ShowBackupRestore.this,ShowBackupRestore.this.getString(R.string.errorwriting));			
		}
		@Override
		protected void onPreExecute() {
			showProgress();
		}
		@Override
		protected String doInBackground(String... strings) {
			return exportXmlInBackground(strings);
		}
		@Override
		protected void onProgressUpdate(Void... values) {
			onProgressIgnored(values);
		}
		@Override
		protected void onPostExecute(String result) {
			onExportXmlFinished(result);
		}	
		protected void onProgressIgnored(Void... values) {
		}
	}
	/**
	 * Same shape as the export tasks but reads the file through the helper's XML import; on
	 * success it shows the same saved message the exports use.
	 */
	private class ImportXmlTask extends AsyncTask<String, Void, String> {
		private Exception error = null;
		File file;
		public ImportXmlTask(File fl)
		{
			this.file = fl;
		}
		protected String importXmlInBackground(String... strings) {
			try {
				RiddlerHelper.importXml(ShowBackupRestore.this,file);
			} catch (Exception ex) {
				ex.printStackTrace();
				error = ex;
			}
			return "";
		}
		protected void onImportFinished(String result) {
			dismissProgress();
			if (this.error == null)
				RiddlerHelper.showMessageDialog(ShowBackupRestore.this,ShowBackupRestore.this.getString(R.string.datasaved));
			else
				RiddlerHelper.showMessageDialog(ShowBackupRestore.this,ShowBackupRestore.this.getString(R.string.errorwriting));			
		}
		@Override
		protected void onPreExecute() {
			showProgress();
		}
		@Override
		protected String doInBackground(String... strings) {
			return importXmlInBackground(strings);
		}
		@Override
		protected void onProgressUpdate(Void... values) {
			onProgressIgnored(values);
		}
		@Override
		protected void onPostExecute(String result) {
			onImportFinished(result);
		}	
		protected void onProgressIgnored(Void... values) {
		}
	}
	/**
	 * Closes a dialog still left open before making a new one, so a second task started early does
	 * not orphan the first spinner. It cannot be cancelled or closed by touching outside, so it
	 * stays up until a task's post-execute handler dismisses it.
	 */
	private void showProgress() {
    	if (progressDialog != null)
    		dismissProgress();
    	progressDialog = new StyledProgressDialog(this);
    	progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    	progressDialog.setCancelable(false);
    	progressDialog.setCanceledOnTouchOutside(false);
    	progressDialog.show();
	}
	/**
	 * Fills the ad base class with banner and interstitial unit ids, fallback URLs and the banner
	 * container from resources, then starts loading both ad kinds.
	 */
	public void loadAds() {
        setAdmobBannerIds(getResources().getStringArray(R.array.admob_banners));
        setAdmobInterstitialIds(getResources().getStringArray(R.array.admob_interstitials));
        setInterstitialUrl(getResources().getString(R.string.ralrodex_interstitial));
        setHouseBannerUrl(getResources().getString(R.string.ralrodex_banner));
        setBannerContainerId(R.id.adContainer1);
        loadBannerAds();
		loadInterstitialAds();
	}
	/**
	 * The interstitial is shown only when force is true and the user is neither premium nor on the
	 * device AdManager flags; the activity finishes in every case.
	 */
	public void finishAfterAd(boolean force) {
		if (force && !RiddlerHelper.isPremium((Context) this) && !AdManager.isSameDevice())
			showInterstitial();
		finish();
	}
	@Override
	public boolean isOnline() {
		ConnectivityManager cm;
		NetworkInfo activeNetwork;
		boolean isConnected = false;
		cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		activeNetwork = cm.getActiveNetworkInfo();
		if (activeNetwork != null && activeNetwork.isConnectedOrConnecting())
			isConnected = true;
		return isConnected;
	 }
	/**
	 * The rate dialog appears only when online, not yet rated and the hit counter is a multiple of
	 * the interval. With interval 5, counter 10 shows the dialog and counter 7 goes straight to
	 * finishAfterAd(true). The dialog path passes false, so it never also shows an interstitial.
	 */
	public void maybeShowInterstitial() {
		// Show the interstitial only on every n-th visit
		if (isOnline() && !RiddlerHelper.stats.isRated()
				&& RiddlerHelper.stats.getHitCounter() % RiddlerHelper.stats.getInterval() == 0)
		{
			Runnable actionRunnable = new Runnable() {
				@Override
		   		public void run() {
					finishAfterAd(false);
				}
			};
			RateDialog d = new RateDialog(this,actionRunnable);
			d.show();
		}
		else
			finishAfterAd(true);
	}
	@Override
	public void onInterstitialFinished() {
	}
    /**
     * The action code doubles as the permission request code, which lets
     * onRequestPermissionsResult run the same action after the user grants access. A result other
     * than 0, PERMISSION_GRANTED, means the permission is missing.
     */
    public void checkStoragePermission(int actionCode) {
    	if (ContextCompat.checkSelfPermission(this,"android.permission.WRITE_EXTERNAL_STORAGE") != 0)
    		ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE" }, actionCode);
    	else
    		runPermittedAction(actionCode);
    }
    /**
     * Codes 0 and 1 pick a local backup file to save or load, 3 to 5 are the text export, XML
     * export and XML import, and 6 and 7 are the Dropbox upload and download. No button sends 2,
     * and any unlisted code does nothing.
     */
    private void runPermittedAction(int actionCode) {
    	switch(actionCode) {
    	case 0:
    		startBackupDbSave();
    		break;
    	case 1:
    		startRestoreDbPick();
    		break;
    	case 3:
    		confirmExportDb();
    		break;
    	case 4:
    		confirmExportXml();
    		break;
    	case 5:
    		startImportXml();
    		break;
    	case 6:
    		confirmUploadBackup();
    		break;
    	case 7:
    		confirmDownloadRestore();
    		break;
    	default:
    		break;
    	}
    }
	/**
	 * When the permission is denied or the request is interrupted with an empty result, nothing
	 * runs and nothing is shown.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
	        String[] permissions, int[] grantResults) {        
		if (grantResults.length > 0
		  && grantResults[0] == PackageManager.PERMISSION_GRANTED) 
	        runPermittedAction(requestCode);
	}

	/**
	 * Used after a restore and by Back in displayMode 1. In mode 0 the existing main screen
	 * instance is finished first, and any failure there is ignored. CLEAR_TOP makes the login
	 * activity come up with the activities above it removed.
	 */
	public void returnToLogin() {
		if (displayMode == 0 && ShowMainScreen.instance != null)
		{
			try {
				ShowMainScreen.instance.finish();
			} catch (Exception ex) {
			}
		}
		startActivity(new Intent(this,ShowLoginBox.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
		finish();
	}
	/**
	 * Asks for confirmation first; only the confirm action goes on to open the save dialog through
	 * startExportXml.
	 */
	public void confirmExportXml() {
		Runnable actionRunnable;
		actionRunnable = new Runnable() {
			@Override
			public void run() {
				startExportXml();
			}
		};	
		RiddlerHelper.showConfirmDialog(this,getString(R.string.confirmexportxml),actionRunnable,null,true);
	}
	/**
	 * Same confirmation step as confirmExportXml, leading to the text export through
	 * startExportDb.
	 */
	public void confirmExportDb() {
		Runnable actionRunnable;
		actionRunnable = new Runnable() {
			@Override
			public void run() {
				startExportDb();
			}
		};	
		RiddlerHelper.showConfirmDialog(this,getString(R.string.confirmexport),actionRunnable,null,true);
	}
	/**
	 * Stops with a toast if external storage cannot be read, creates the backups folder so the
	 * dialog has a root, then opens ShowFileDialog in mode 0 filtered to the backup extension.
	 * Request code 0 is answered by the first branch of onActivityResult.
	 */
	public void startRestoreDbPick() {
    	if (!Environment.getExternalStorageDirectory().canRead()) {
    		RiddlerHelper.showToast(this, getResources().getString(R.string.cannotreadsd),Toast.LENGTH_SHORT);
    		return;
    	}		
		(new File(RiddlerHelper.databasesDir)).mkdirs();
    	Intent intent = new Intent(this,ShowFileDialog.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    	intent.putExtra("type", 0);
    	intent.putExtra("mode", 0);
    	intent.putExtra("file_icon", R.drawable.gearicon);
    	intent.putExtra("requestcode", 0);
    	intent.putExtra("extensions", RiddlerHelper.DAT_EXTENSION);
	    intent.putExtra("title", getResources().getString(R.string.choosebackupload));
    	intent.putExtra("root",RiddlerHelper.databasesDir);
    	startActivityForResult(intent,0);
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 0) {
			String filePath = data.getStringExtra("filename");
			if (filePath.equals(""))
				return;
			final File file2 = new File(filePath);
			// Must exist and not be a directory
			if (!file2.exists() || file2.isDirectory())
			{
				RiddlerHelper.showToast(this,getResources().getString(R.string.filenotfound), Toast.LENGTH_SHORT);
				return;				
			}
			// The import runs on the UI thread with no spinner. On success the confirm dialog
			// leads to returnToLogin, and any exception shows the write error instead.
			try {
				RiddlerHelper.importDatabase(this, file2);
				Runnable actionRunnable;
				actionRunnable = new Runnable() {
					@Override
					public void run() {
						returnToLogin();
					}
				};	
				RiddlerHelper.showConfirmDialog(this,getString(R.string.dbrestored),actionRunnable,null,false);
			} catch (Exception ex) {
				RiddlerHelper.showMessageDialog(this, getString(R.string.errorwriting));	
			}
		}
		else if (requestCode == 1) {
			String filePath = data.getStringExtra("filename");
			if (filePath.equals(""))
				return;
			// Append the extension if missing
			if (!filePath.toLowerCase().endsWith(RiddlerHelper.DAT_EXTENSION))
				filePath += RiddlerHelper.DAT_EXTENSION;
			final File file2 = new File(filePath);
			// A new file is written at once, while an existing one first needs confirmation; both
			// paths start a fresh task, because an AsyncTask instance can execute only once.
			if (!file2.exists())
				(new ShowBackupRestore.BackupDbTask(file2)).execute("");
			else
			{
				Runnable actionRunnable;
				actionRunnable = new Runnable() {
					@Override
					public void run() {
						(new ShowBackupRestore.BackupDbTask(file2)).execute("");
					}
				};		
				RiddlerHelper.showConfirmDialog(this,getString(R.string.overwriteconfirm),actionRunnable,null,true);
			}
		}
		else if (requestCode == 2) {
			String filePath = data.getStringExtra("filename");
			if (filePath.equals(""))
				return;
			// Append the extension if missing
			if (!filePath.toLowerCase().endsWith(RiddlerHelper.TXT_EXTENSION))
				filePath += RiddlerHelper.TXT_EXTENSION;
			final File file2 = new File(filePath);
			// Same overwrite rule as the backup branch, using the text export task and the text
			// extension.
			if (!file2.exists())
				(new ShowBackupRestore.ExportDbTask(file2)).execute("");
			else
			{
				Runnable actionRunnable;
				actionRunnable = new Runnable() {
					@Override
					public void run() {
						(new ShowBackupRestore.ExportDbTask(file2)).execute("");
					}
				};		
				RiddlerHelper.showConfirmDialog(this,getString(R.string.overwriteconfirm),actionRunnable,null,true);
			}
		}
		else if (requestCode == 3) {
			String filePath = data.getStringExtra("filename");
			if (filePath.equals(""))
				return;
			// Append the extension if missing
			if (!filePath.toLowerCase().endsWith(RiddlerHelper.XML_EXTENSION))
				filePath += RiddlerHelper.XML_EXTENSION;
			final File file2 = new File(filePath);
			// Same overwrite rule as the backup branch, using the XML export task and the XML
			// extension.
			if (!file2.exists())
				(new ShowBackupRestore.ExportXmlTask(file2)).execute("");
			else
			{
				Runnable actionRunnable;
				actionRunnable = new Runnable() {
					@Override
					public void run() {
						(new ShowBackupRestore.ExportXmlTask(file2)).execute("");
					}
				};		
				RiddlerHelper.showConfirmDialog(this,getString(R.string.overwriteconfirm),actionRunnable,null,true);
			}
		}
		else if (requestCode == 4) {
			String filePath = data.getStringExtra("filename");
			if (filePath.equals(""))
				return;
			final File file2 = new File(filePath);
			// Must exist and not be a directory
			if (!file2.exists() || file2.isDirectory())
			{
				RiddlerHelper.showToast(this,getResources().getString(R.string.filenotfound), Toast.LENGTH_SHORT);
				return;				
			}
			(new ShowBackupRestore.ImportXmlTask(file2)).execute("");
		}
	}
	/**
	 * Mode 1 with a suggested name of "rps_", the helper's timestamp and the backup extension is
	 * used on every save path here. The result comes back to onActivityResult under request code
	 * 1.
	 */
	public void startBackupDbSave() {
    	if (!Environment.getExternalStorageDirectory().canRead()) {
    		RiddlerHelper.showToast(this, getResources().getString(R.string.cannotreadsd),Toast.LENGTH_SHORT);
    		return;
    	}		
		(new File(RiddlerHelper.databasesDir)).mkdirs();
    	Intent intent = new Intent(this,ShowFileDialog.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    	intent.putExtra("type", 0);
    	intent.putExtra("filename", "rps_" + RiddlerHelper.timestamp() + RiddlerHelper.DAT_EXTENSION);
    	intent.putExtra("mode", 1);
    	intent.putExtra("file_icon", R.drawable.gearicon);
    	intent.putExtra("requestcode", 1);
    	intent.putExtra("extensions", RiddlerHelper.DAT_EXTENSION);
	    intent.putExtra("title", getResources().getString(R.string.choosebackupsave));
    	intent.putExtra("root", RiddlerHelper.databasesDir);
    	startActivityForResult(intent,1);
    }
	/**
	 * Like startBackupDbSave but rooted in the exports folder with the text extension and request
	 * code 2; no file icon extra is passed.
	 */
	public void startExportDb() {
    	if (!Environment.getExternalStorageDirectory().canRead()) {
    		RiddlerHelper.showToast(this, getResources().getString(R.string.cannotreadsd),Toast.LENGTH_SHORT);
    		return;
    	}		
		(new File(RiddlerHelper.exportsDir)).mkdirs();
    	Intent intent = new Intent(this,ShowFileDialog.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    	intent.putExtra("type", 0);
    	intent.putExtra("filename", "rps_" + RiddlerHelper.timestamp() + RiddlerHelper.TXT_EXTENSION);
    	intent.putExtra("mode", 1);
    	intent.putExtra("requestcode", 2);
    	intent.putExtra("extensions", RiddlerHelper.TXT_EXTENSION);
	    intent.putExtra("title", getResources().getString(R.string.chooseexport));
    	intent.putExtra("root", RiddlerHelper.exportsDir);
    	startActivityForResult(intent,2);
	}
	/**
	 * Like startExportDb but with the XML extension and request code 3.
	 */
	public void startExportXml() {
    	if (!Environment.getExternalStorageDirectory().canRead()) {
    		RiddlerHelper.showToast(this, getResources().getString(R.string.cannotreadsd),Toast.LENGTH_SHORT);
    		return;
    	}		
		(new File(RiddlerHelper.exportsDir)).mkdirs();
    	Intent intent = new Intent(this,ShowFileDialog.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    	intent.putExtra("type", 0);
    	intent.putExtra("filename", "rps_" + RiddlerHelper.timestamp() + RiddlerHelper.XML_EXTENSION);
    	intent.putExtra("mode", 1);
    	intent.putExtra("requestcode", 3);
    	intent.putExtra("extensions", RiddlerHelper.XML_EXTENSION);
	    intent.putExtra("title", getResources().getString(R.string.chooseexport));
    	intent.putExtra("root", RiddlerHelper.exportsDir);
    	startActivityForResult(intent,3);
	}
	/**
	 * Opens the dialog in mode 0 without a suggested name, the same way the restore picker does,
	 * rooted in the exports folder; request code 4 sends the choice to ImportXmlTask.
	 */
	public void startImportXml() {
    	if (!Environment.getExternalStorageDirectory().canRead()) {
    		RiddlerHelper.showToast(this, getResources().getString(R.string.cannotreadsd),Toast.LENGTH_SHORT);
    		return;
    	}		
		(new File(RiddlerHelper.exportsDir)).mkdirs();
    	Intent intent = new Intent(this,ShowFileDialog.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    	intent.putExtra("type", 0);
    	intent.putExtra("mode", 0);
    	intent.putExtra("requestcode", 4);
    	intent.putExtra("extensions", RiddlerHelper.XML_EXTENSION);
	    intent.putExtra("title", getResources().getString(R.string.chooseimport));
    	intent.putExtra("root", RiddlerHelper.exportsDir);
    	startActivityForResult(intent,4);
	}
	/**
	 * The upload writes a fresh export to the fixed local file name in the backups folder and
	 * sends it under the same name to the Dropbox root, so each backup replaces the previous one
	 * there.
	 */
	public void confirmUploadBackup() {
		Runnable actionRunnable = new Runnable() {
			@Override
			public void run() {
				new DropboxUploadTask(new File(new File(RiddlerHelper.databasesDir),RiddlerHelper.DB_FILE_NAME)).execute("");
			}
		};
		RiddlerHelper.showConfirmDialog(this,getString(R.string.confirmdroppboxbackup),actionRunnable,null,true);
    }
	/**
	 * The download writes the Dropbox copy over that same fixed local file before importing it.
	 */
	public void confirmDownloadRestore() {
		Runnable actionRunnable = new Runnable() {
			@Override
			public void run() {
				new DropboxDownloadTask(new File(new File(RiddlerHelper.databasesDir),RiddlerHelper.DB_FILE_NAME)).execute("");
			}
		};
		RiddlerHelper.showConfirmDialog(this,getString(R.string.confirmdroppboxrestore),actionRunnable,null,true);
    }

	/**
	 * Fetches the backup from the Dropbox root, imports it and removes the local copy. The result
	 * string carries the outcome: "OK" on success, a user message when Dropbox has no such file,
	 * and an empty string when an exception was stored.
	 */
	private class DropboxDownloadTask extends AsyncTask<String, Void, String> {
		private File file;
		private DbxClientV2 client;
		private Exception error;
		
		DropboxDownloadTask(File file) {
			this.file = file;
		}
		@Override
		protected void onPreExecute() {
			showProgress();
		}

		@Override
		protected String doInBackground(String... params) {
			String result = "";
			try {
				// Creating the client is part of the try, so a missing or empty token ends up in
				// error rather than crashing the worker thread.
				client = DropboxClientFactory.createClient(getDropboxToken());
				String s = "/" + file.getName();
				RiddlerHelper.logMessage("===============================" + s);
				// The existence check uses the name as is, while the download below requests the
				// lowercased name.
				if (dropboxFileExists(client,s))
				{
					// try-with-resources closes the stream before importDatabase reads the file,
					// so the import sees the complete download.
					try (OutputStream outputStream = new FileOutputStream(file)) {
						client.files().download("/" + file.getName().toLowerCase()).download(outputStream);
					}
					RiddlerHelper.importDatabase(ShowBackupRestore.this,file);
					file.delete();
					result = "OK";
				}
				else
					result = getString(R.string.nobackupondropbox);
			} catch (Exception ex) {
				ex.printStackTrace();
				error = ex;
			}
			return result;
		}	

		/**
		 * An exception takes precedence; otherwise "OK" leads to returnToLogin and any other text,
		 * such as the no-backup message, is shown unchanged.
		 */
		protected void onDownloadFinished(String result) {
			super.onPostExecute(result);
			dismissProgress();
			if (this.error != null)
				RiddlerHelper.showMessageDialog(ShowBackupRestore.this,ShowBackupRestore.this.getString(R.string.errorwriting));
			else if (result.equals("OK"))
			{
				Runnable actionRunnable;
				actionRunnable = new Runnable() {
					@Override
					public void run() {
						returnToLogin();
					}
				};	
				RiddlerHelper.showConfirmDialog(ShowBackupRestore.this,getString(R.string.dbrestored),actionRunnable,null,false);
			}
			else
				RiddlerHelper.showMessageDialog(ShowBackupRestore.this,result);				
		}
		@Override
		protected void onPostExecute(String result) {
			onDownloadFinished(result);
		}
	}
	/**
	 * Exports the data to the local file, uploads it to the Dropbox root, then deletes the local
	 * copy. Returns null because only the error field decides the message.
	 */
	private class DropboxUploadTask extends AsyncTask<String, Void, String> {
		private File file;
		private DbxClientV2 client;
		private Exception error = null;

		DropboxUploadTask(File file) {
			this.file = file;
		}
		@Override
		protected void onPreExecute() {
			showProgress();
		}

		@Override
		protected String doInBackground(String... params) {
			try {
				RiddlerHelper.exportDatabase(ShowBackupRestore.this,file);
				client = DropboxClientFactory.createClient(getDropboxToken());
				try (FileInputStream inputStream = new FileInputStream(file)) {
					// OVERWRITE replaces an existing file of the same name instead of failing or
					// creating a renamed copy.
					client.files().uploadBuilder("/" + file.getName())
			           .withMode(WriteMode.OVERWRITE)
			           .uploadAndFinish(inputStream);
				}
				file.delete();
			} catch (Exception ex) {
				ex.printStackTrace();
				error = ex;
			}
			return null;
		}	
		/**
		 * The local file is deleted here too, because an exception between export and upload skips
		 * the delete in doInBackground; deletion failures are ignored.
		 */
		protected void onUploadFinished(String result) {
			super.onPostExecute(result);
			try {
				if (file.exists())
					file.delete();
			} catch (Exception ex) {
			}
			dismissProgress();
			if (this.error != null)
				RiddlerHelper.showMessageDialog(ShowBackupRestore.this,ShowBackupRestore.this.getString(R.string.errorwriting));			
			else
				RiddlerHelper.showMessageDialog(ShowBackupRestore.this,ShowBackupRestore.this.getString(R.string.datasaved));			
		}
		@Override
		protected void onPostExecute(String result) {
			onUploadFinished(result);
		}
	}
    /**
     * A path-not-found metadata error means false, and any other metadata error is rethrown.
     * Network and other DbxException failures propagate to the caller's catch.
     */
    public boolean dropboxFileExists(DbxClientV2 client,String path) throws DbxException {
	    try {
	        client.files().getMetadata(path);
	        return true;
	    } catch (GetMetadataErrorException ex)
	    {
	    	if (ex.errorValue.isPath() && ex.errorValue.getPathValue().isNotFound())
	    		return false;
	    	else
	    		throw ex;
	    }
	}
	/**
	 * Auth.getOAuth2Token reads the result left by the Dropbox auth activity, so a non-null token
	 * counts as linked. An exception shows a toast and reports not linked.
	 */
	public boolean isDropboxLinked()
	{
     	boolean result = false;
     	try {
     		String token = Auth.getOAuth2Token();
     		if (token != null)
     			result = true;
     	} catch (Exception ex) {
    	 	RiddlerHelper.showToast(this, this.getString(R.string.errorreading), Toast.LENGTH_LONG);
     	}
     	return result;
	}
	/**
	 * Returns null when not linked and an empty string if reading the token throws; callers find
	 * out only when the client is created or used.
	 */
	public String getDropboxToken()
	{
     	String result = "";
     	try {
     		result = Auth.getOAuth2Token();
     	} catch (Exception ex) {
    	 	RiddlerHelper.showToast(this, this.getString(R.string.errorreading), Toast.LENGTH_LONG);
     	}
     	return result;
	}
	/**
	 * The pending flag is set before the Dropbox auth activity opens and cleared again in onStart
	 * when this screen returns; onResume then refreshes the connect button.
	 */
	public void startDropboxLogin()
	{
     	RiddlerHelper.startupPending = true;
     	try {
     		Auth.startOAuth2Authentication(getApplicationContext(),getString(R.string.APP_KEY));
     	} catch (Exception ex) {
    	 	RiddlerHelper.showToast(this, this.getString(R.string.errorreading), Toast.LENGTH_LONG);
     	}
	}
	/**
	 * Clearing the stored auth result makes later Auth.getOAuth2Token calls return null, so
	 * isDropboxLinked reports false and the connect button can show the disconnected state.
	 */
	public void clearAuthResult()
	{
     	AuthActivity.result = null;
	}
	@Override
	public void onBackPressed() {
		// Mode 1 goes straight to the login screen; mode 0 may show the rate dialog or an
		// interstitial before finishing.
		if (displayMode == 1)
			returnToLogin();
		else
			maybeShowInterstitial();
	}
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Any value other than 1 behaves as the full mode for visibility, but only 0 triggers
		// ensureLogin and the main screen finish.
		displayMode = getIntent().getIntExtra("optionsToDisplay", 0);
		setContentView(R.layout.showbackuprestore);
		Typeface face = RiddlerHelper.loadTypeface((Context) this,"fonts/cd.ttf");
	    loadAds();
		TextView tv = (TextView) this.findViewById(R.id.tv1);
		tv.setTypeface(face);
		tv = (TextView) this.findViewById(R.id.tv3);
		if (displayMode == 1)
			tv.setVisibility(View.GONE);
		else
			tv.setTypeface(face);

		dropboxLabel = (TextView) this.findViewById(R.id.dropboxlabel);
		dropboxLabel.setTypeface(face);
		
		backupDbButton = (TextView) this.findViewById(R.id.backupdb);
		if (displayMode == 1)
			backupDbButton.setVisibility(View.GONE);
		else
		{
			backupDbButton.setTypeface(face);
			backupDbButton.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
			backupDbButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					checkStoragePermission(0);
				}
			});
		}
		restoreDbButton = (TextView) this.findViewById(R.id.restoredb);
		restoreDbButton.setTypeface(face);
		restoreDbButton.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
		restoreDbButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				checkStoragePermission(1);
			}
		});
		
		connectButton = (Button) this.findViewById(R.id.connectdisconnect);
    	connectButton.setTypeface(face);
    	connectButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
    			// The button toggles: unlinked starts the Dropbox login, linked clears the auth
    			// result and switches the icon and label to the disconnected state right away.
    			if (!isDropboxLinked())
    				startDropboxLogin();
    			else
				{
    				clearAuthResult();
					connectButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.disconnected, 0, 0, 0);
					connectButton.setText(getString(R.string.connect));
				}
			}
		});    	
		backupDropboxButton = (TextView) this.findViewById(R.id.backupdbdropbox);
		if (displayMode == 1)
			backupDropboxButton.setVisibility(View.GONE);
		else
		{
	    	backupDropboxButton.setTypeface(face);
	    	backupDropboxButton.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
	    	backupDropboxButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					// Both Dropbox actions require a link first, and only then go through the
					// storage permission check with codes 6 and 7.
					if (!isDropboxLinked())
		    	 		RiddlerHelper.showToast(ShowBackupRestore.this,getString(R.string.connectfirst),Toast.LENGTH_LONG);
					else
						checkStoragePermission(6);
				}
			});
		}
		restoreDropboxButton = (TextView) this.findViewById(R.id.restoredbdropbox);
    	restoreDropboxButton.setTypeface(face);
    	restoreDropboxButton.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
    	restoreDropboxButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				if (!isDropboxLinked())
	    	 		RiddlerHelper.showToast(ShowBackupRestore.this,getString(R.string.connectfirst),Toast.LENGTH_LONG);
				else
					checkStoragePermission(7);
			}
		});    	
		// frame3 is hidden as a whole in mode 1 in addition to the individual export and import
		// buttons.
		if (displayMode == 1)
			((LinearLayout)this.findViewById(R.id.frame3)).setVisibility(View.GONE);
		exportDbButton = (TextView) this.findViewById(R.id.exportdb);
		if (displayMode == 1)
			exportDbButton.setVisibility(View.GONE);
		else
		{
	    	exportDbButton.setTypeface(face);
	    	exportDbButton.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
	    	exportDbButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					checkStoragePermission(3);
				}
			});
		}
		exportXmlButton= (TextView) this.findViewById(R.id.exportdbxml);
		if (displayMode == 1)
			exportXmlButton.setVisibility(View.GONE);
		else
		{
			exportXmlButton.setTypeface(face);
			exportXmlButton.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
			exportXmlButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					checkStoragePermission(4);
				}
			});
		}
		importXmlButton= (TextView) this.findViewById(R.id.importdbxml);
		if (displayMode == 1)
			importXmlButton.setVisibility(View.GONE);
		else
		{
			importXmlButton.setTypeface(face);
			importXmlButton.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
			importXmlButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					checkStoragePermission(5);
				}
			});
		}
		backButton = (TextView) this.findViewById(R.id.backbutton);
		backButton.setTypeface(face);
		backButton.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				// Routes through onBackPressed so the on-screen back link follows the same mode
				// rules as the hardware key.
				ShowBackupRestore.this.onBackPressed();
			}
		});
		proButton = (TextView) this.findViewById(R.id.pro);
		proButton.setTypeface(face);
		proButton.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}
	@Override
	public void onResume()
	{
		super.onResume();
		// Runs on every resume, including the return from Dropbox login, so the connect button
		// always matches the current link state.
		if (isDropboxLinked())
		{
			connectButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.connected, 0, 0, 0);
			connectButton.setText(getString(R.string.disconnect));
		}
		else
		{
			connectButton.setText(getString(R.string.connect));
			connectButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.disconnected, 0, 0, 0);
		}
		// A new click listener is set on each resume; premium users and the device AdManager flags
		// never see the pro link.
		if (AdManager.isSameDevice() || RiddlerHelper.isPremium((Context) this))
			proButton.setVisibility(View.GONE);
		else
			proButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					RiddlerHelper.openPremiumItems((Context) ShowBackupRestore.this);
				}
			});
	}
	@Override
	public void onStart() {
		super.onStart();
		// activityStart here pairs with activityStop in onStop for the analytics session.
		EasyTracker.getInstance(this).activityStart(this);
		if (displayMode == 0)
	    	RiddlerHelper.ensureLogin(this);
		// Cleared on every start, which includes coming back from the Dropbox login that set it.
		RiddlerHelper.startupPending = false;

	}
	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}
}
