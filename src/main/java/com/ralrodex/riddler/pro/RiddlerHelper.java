/*
 * Static helper shared by the app's activities. It keeps process-wide state, such as the loaded
 * Settings in config, the GameSettings in stats, the login flags and cached typefaces. It also
 * offers password hashing, styled dialogs and toasts, and import and export of the vault. A
 * password is stored as sha256Hex(sha256Hex(password) + salt) with a random salt, and
 * checkPassword or setupPassword must run before Crypto and RiddlerDao calls that read
 * config.getPassword(), because that is where the plain password is held for the session.
 * loadConfig fills config from the database, while changePassword and reencryptDatabase rewrite
 * settings and items inside one transaction. Backups and exports go under the RiddlerPS folders on
 * external storage that ensureDirectories creates.
 */
package com.ralrodex.riddler.pro;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.os.Environment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralrodex.ads.AdManager;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Random;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Main helper class for the app
 */
public class RiddlerHelper {

	/**
	 * Consumed by ensureLogin: while true, the next ensureLogin call clears it and may open the
	 * login screen.
	 */
	static boolean				loginDone		= true;
	/**
	 * Filled lazily by showToast on its first call and reused by every later toast.
	 */
	static Typeface				toastFont		= null;

	/**
	 * Current Country Code
	 */
	static String				countryCode		= Locale.getDefault().getCountry();

	/**
	 * Directory where backup files are stored
	 */
	static String databasesDir = Environment.getExternalStorageDirectory() + "/RiddlerPS/databases";

	/**
	 * Temporary directory for the app
	 */
	static String tempDir = Environment.getExternalStorageDirectory() + "/RiddlerPS/temp";
	/**
	 * Third folder created by ensureDirectories, next to databasesDir and tempDir.
	 */
	static String exportsDir = Environment.getExternalStorageDirectory() + "/RiddlerPS/exports";

	/**
	 * App SKUs
	 */
	public static final String[] premiumSkus = {"remove_banners"};

	/**
	 * Database file extension
	 */
	static String DAT_EXTENSION =	".dat";

	/**
	 * Auto backup filename prefix
	 */
	static String AUTO_BACKUP_PREFIX	= "rpsaut";

	/**
	 * Database filename
	 */
	static String DB_FILE_NAME = "riddlerps" + DAT_EXTENSION;

	/**
	 * Other external files extensions
	 */
	static String TXT_EXTENSION = ".txt";
	static String XML_EXTENSION = ".xml";

    /**
     * Special code for no category
     */
    static int noCategory = -1;

    /**
	 * Debug TAG
	 */
	static String LOG_TAG = "RIDDLERPS";

	/**
	 * Global settings to be used during the execution of the application
	 */
	static Settings	config = null;

	/**
	 * Log flag
	 */
	static boolean loggingEnabled = true;

	/**
	 * Temporary minitem used in item list
	 */
	static PasswordItem		currentItem  = null;

	/**
	 * Category icons load
	 */
	public static int[]		categoryIcons			= 	{
		/* -1 */ R.drawable.allcati,// 0 (ALL)
		/*  0 */ R.drawable.ati,    // 1 (AT)
		/*  1 */ R.drawable.webi,   // 2 (WEB)
		/*  2 */ R.drawable.phonei, // 3 (PHONE)
		/*  3 */ R.drawable.banki,  // 4 (BANK)
		/*  4 */ R.drawable.hearti, // 5 (FAVORITES)
		/*  5 */ R.drawable.servicei,// 6 (SERVICES)
		/*  6 */ R.drawable.otheri	// 7 (OTHER)
	};

    /**
     * Starts as a fresh GameSettings so readers never see null before loadStats replaces it from
     * stats.dat; saveStats writes it back.
     */
    static GameSettings stats = new GameSettings();

	static int tick = 0;

	/**
	 * Indexed like categoryIcons, by category + 1, so the -1 slot sits at index 0; every entry
	 * uses the same drawable.
	 */
	static int[]		buttonBackgrounds			= 	{
		/* -1 */ R.drawable.circledbuttonfullblue,
		/*  0 */ R.drawable.circledbuttonfullblue,
		/*  1 */ R.drawable.circledbuttonfullblue,
		/*  2 */ R.drawable.circledbuttonfullblue,
		/*  3 */ R.drawable.circledbuttonfullblue,
		/*  4 */ R.drawable.circledbuttonfullblue,
		/*  5 */ R.drawable.circledbuttonfullblue,
		/*  6 */ R.drawable.circledbuttonfullblue
	};


	/**
	 * Twelve gradients, so randomInt(cardGradients.length) yields a valid index from 0 to 11.
	 */
	static int[] cardGradients = {
		R.drawable.backgroundgradientblue,
		R.drawable.backgroundgradientemerald,
		R.drawable.backgroundgradientgold,
		R.drawable.backgroundgradientgray,
		R.drawable.backgroundgradientgreen,
		R.drawable.backgroundgradientmagenta,
		R.drawable.backgroundgradientorange,
		R.drawable.backgroundgradientpink,
		R.drawable.backgroundgradientpurple,
		R.drawable.backgroundgradientred,
		R.drawable.backgroundgradientturquoise,
		R.drawable.backgroundgradientyellow
	};

	/**
	 * While true, ensureLogin still clears loginDone but does not launch the login screen.
	 */
	static boolean startupPending = false;


	/**
	 * Returns 0 to maximum - 1 from a new Random each call; maximum must be positive or nextInt
	 * throws IllegalArgumentException.
	 */
	public static int randomInt(int maximum) {
		Random rnd = new Random();
		return rnd.nextInt(maximum);
	}

	/**
	 * Keyed by asset path and guarded by its own lock in loadTypeface, so a font that loads
	 * successfully is read from assets only once per process.
	 */
	private static final Hashtable<String, Typeface> typefaceCache = new Hashtable<String, Typeface>();

	public static Typeface loadTypeface(Context context, String name)  {
		synchronized (typefaceCache) {
			// On failure nothing is cached and null is returned, so a later call with the same
			// name tries the asset again.
			if (!typefaceCache.containsKey(name)) {
				Typeface t;
				try {
					t = Typeface.createFromAsset(context.getAssets(), name);
					typefaceCache.put(name, t);
				} catch (Exception e) {
					RiddlerHelper.logMessage("Could not get typeface '" + name
							+ "' because " + e.getMessage());
					return null;
				}
			}
			return typefaceCache.get(name);
		}
	}


	/**
	 * Returns a random string including min and max value
	 * @param min
	 * @param max
	 * @return
	 */
	public static String randomInRange(int min, int max) {
		// Both bounds are inclusive: for min 3 and max 5, Math.random() * 3 lies in [0, 3), the
		// cast gives 0, 1 or 2, and adding 3 gives "3" to "5".
		return "" + ((int)(Math.random() * ((max-min) + 1)) + min);
	}

	public static String formatDate(long timestamp) {
		// Day without padding, abbreviated month name and four-digit year in the default locale; a
		// new formatter per call because SimpleDateFormat is not thread-safe.
		SimpleDateFormat formatter = new SimpleDateFormat("d MMM yyyy");
		return formatter.format(new Date(timestamp));
	}

	/**
	 * Returns the url needed to call the market app from inside the app
	 * @return
	 */
	public static String getMarketUrl(Context context) {
		// Built from the running package name, so each package opens its own store listing.
		return "market://details?id=" + context.getPackageName();

	}

	/**
	 * Converts a byte array into a String representing a hex number: {0x12,0x46} will be translated in {"1246"}.
	 * @param bytes
	 * @return
	 */
	public static String toHex(byte[] bytes) {
	    StringBuffer sb = new StringBuffer();
	    for (int i = 0; i < bytes.length; i++) {
	        // OR-ing with 0x100 forces a three-digit hex string, so substring(1,3) keeps a leading
	        // zero: byte 0x0A gives "10a" then "0a", and byte -1 masks to 255, gives "1ff" then
	        // "ff". The output has two characters per input byte.
	        sb.append(Integer.toHexString((bytes[i] & 0xFF) | 0x100).substring(1,3));
	    }
	    return sb.toString();
	}

	/**
	 * Creates the app directories on external storage if missing
	 */
	public static void ensureDirectories() {
		// mkdirs also creates the RiddlerPS parent; its result is not checked, so a failure only
		// shows up later when files are written there.
		File fd = new File(databasesDir);
		if (!fd.exists()) {
			fd.mkdirs();
		}
		File ft = new File(tempDir);
		if (!ft.exists()) {
			ft.mkdirs();
		}
		File fe = new File(exportsDir);
		if (!fe.exists()) {
			fe.mkdirs();
		}
	}

	/**
	 * Method to save all the local stats of the user
	 * to the filesystem
	 */
	public static void saveStats(Activity act) {
		ObjectOutputStream output = null;
		try {
			// Written to the app's private files area, replacing stats.dat each time; GameSettings
			// must be Serializable for writeObject to succeed.
			final FileOutputStream fos = act.getApplicationContext().openFileOutput("stats.dat", Context.MODE_PRIVATE);
			output = new ObjectOutputStream(fos);
			output.writeObject(stats);
		}
		catch(final Exception e){
			e.printStackTrace();
		} finally {
			try {
				output.close();
			} catch(final Exception e2) {
			}
		}
	}

	/**
	 * Exports the database
	 * @param file
	 * @throws Exception
	 */
    public static void exportDatabase(Activity act, File file) throws Exception {
        // Only the storage root's writability is checked, not that of the target file's folder.
        if (!Environment.getExternalStorageDirectory().canWrite()) {
            throw new Exception(
                    act.getResources().getString(R.string.cannotwritesd));
        }

        try {
				ensureDirectories();
				// Byte copy of the app's database file; try-with-resources closes both channels
				// even when the transfer throws.
				File backupDb = act.getDatabasePath("theriddler.dat");
				try (FileChannel in = new FileInputStream(backupDb).getChannel();
						FileChannel out = new FileOutputStream(file).getChannel()) {
					out.transferFrom(in, 0, in.size());
				}
		} catch (Exception e) {
			e.printStackTrace();
			throw new Exception(act.getResources().getString(
					R.string.errorwriting));
		}
	}

	public static void showMessageDialog(final Activity act, String message) {
		final Typeface tf = RiddlerHelper.loadTypeface(act, "fonts/cd.ttf");
		// Reuses the confirm layout as a one-button notice: the no image and cancel button are
		// hidden, and the yes image only dismisses.
		final Dialog dialog = new Dialog(act, android.R.style.Theme_Translucent_NoTitleBar);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialogconfirm);
		TextView mex = dialog.findViewById(R.id.confirmmessage);
		TextView title = dialog.findViewById(R.id.title);
		title.setTypeface(tf);
		mex.setTypeface(tf);
		mex.setText(message);
		ImageView yes = dialog.findViewById(R.id.confirmyes);
		ImageView no = dialog.findViewById(R.id.confirmno);
		no.setVisibility(View.GONE);
		Button cancelButton = dialog.findViewById(R.id.confirmcancel);
		cancelButton.setVisibility(View.GONE);
		cancelButton.setTypeface(tf);
		yes.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
		// Not cancelable, so Back and taps outside are ignored and the yes image is the only way
		// to close it.
		dialog.setCancelable(false);
		dialog.show();
	}

    public static void showToast(final Activity act, final String mex, final int duration) {
        // The font is loaded on the caller's thread, while the toast view is built and shown on
        // the UI thread, so this method can be called from background threads.
        if (toastFont == null) toastFont = loadTypeface(act, "fonts/cd.ttf");
		act.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				LayoutInflater inflater = act.getLayoutInflater();
				// findViewById returns null when the current layout has no toast_layout_root, and
				// inflate then returns the toast layout's own root.
				View layout = inflater.inflate(R.layout.toast, (ViewGroup) act
						.findViewById(R.id.toast_layout_root));
				ImageView tIcon = layout.findViewById(R.id.toasticon);
				tIcon.setImageResource(R.drawable.gearicon);
				TextView tMex = layout.findViewById(R.id.toastmex);
				tMex.setText(mex);
				tMex.setTypeface(toastFont);
				Toast toast = new Toast(act.getApplicationContext());
				// Centered vertically with no offset; duration is passed straight from the caller,
				// normally Toast.LENGTH_SHORT or LENGTH_LONG.
				toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
				toast.setDuration(duration);
				toast.setView(layout);
				toast.show();
			}
		});
	}

	/**
	 * Shows a general-purpose confirmation dialog and gets the action selected by the user
	 * @param act activity
	 * @param message message to be shown
	 * @param onYes
	 * @param onNo
	 * @param showAbort
	 */
	public static void showConfirmDialog(final Activity act,
			final String message, final Runnable onYes, final Runnable onNo,
			boolean showAbort) {
		// Same layout as showMessageDialog, but the yes and no images carry callbacks; the cancel
		// button is hidden even though a dismiss listener is attached below.
		final Typeface tf = RiddlerHelper.loadTypeface(act, "fonts/cd.ttf");
		final Dialog dialog = new Dialog(act, android.R.style.Theme_Translucent_NoTitleBar);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialogconfirm);
		TextView mex = dialog.findViewById(R.id.confirmmessage);
		TextView title = dialog.findViewById(R.id.title);
        title.setTypeface(tf);
		mex.setText(message);
		ImageView yes = dialog.findViewById(R.id.confirmyes);
		ImageView no = dialog.findViewById(R.id.confirmno);
		Button cancelButton = dialog.findViewById(R.id.confirmcancel);
		cancelButton.setTypeface(tf);
		mex.setTypeface(tf);
		cancelButton.setVisibility(View.GONE);
		yes.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Dismisses first, then runs onYes; a null callback makes yes a plain close.
					dialog.dismiss();
					if (onYes != null) {
						onYes.run();
					}
				}
			});
		// With showAbort false the no image is hidden, so yes is the only exit and onNo is never
		// run.
		if (showAbort) {
			no.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
						if (onNo != null) {
							onNo.run();
						}
					}
				});
		} else {
			no.setVisibility(View.GONE);
		}
		cancelButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
		dialog.setCancelable(false);
		dialog.show();
	}

	public static void setupPassword(Activity act, String password, String hint) {
		SQLiteDatabase db = null;
		try {
			// Builds a fresh Settings as the single row with id 1: pwd holds the salted double
			// hash, and setPassword keeps the plain password on config for later Crypto calls.
			DatabaseHelper helper = new DatabaseHelper(act);
			db = helper.getWritableDatabase();
			config = new Settings();
			config.setId(1);
			config.setOsVersion(30);
			config.setSalt(randomSalt());
			config.setPwd(hashPassword(password, config.getSalt()));
			logMessage("------------PASSWORD HINT set");
			// The hint is encrypted with LOG_TAG as the key rather than the user's password, so it
			// can be decrypted before login.
			config.setPwdHint(Crypto.encrypt(LOG_TAG, hint));
			logMessage("------------ENC PASSWORD HINT stored");
			config.setCreated(currentUnixTime());
			config.setAppVersion("2.0.0");
			config.setPassword(password);
			RiddlerDao.saveSettings(db, config);
		} catch (Exception e) {
			e.printStackTrace();
			RiddlerHelper.showToast(act,
				act.getResources().getString(R.string.dbsevere),
				Toast.LENGTH_LONG);
		} finally {
			db.close();
		}
	}

	/**
	 * We need to apply a specified font recursively through all the views
	 * @param view
	 */
	public static void applyTypeface(Context context, View view, Typeface f) {
		try {
			// Walks ViewGroups depth-first; Button and EditText both extend TextView, so they take
			// the TextView branch. Each call catches its own exceptions, so one failing child does
			// not stop its siblings.
			if (view instanceof ViewGroup) {
				ViewGroup vg = (ViewGroup)view;
				for (int i=0; i<vg.getChildCount(); i++) {
					View child = vg.getChildAt(i);
					applyTypeface(context, child, f);
				}
			} else if (view instanceof TextView) {
				((TextView)view).setTypeface(f);
			} else if (view instanceof Button) {
				((Button)view).setTypeface(f);
			} else if (view instanceof EditText) {
				((EditText)view).setTypeface(f);
			}
		} catch (Exception e) {}
	}

    public static void logMessage(String message) {
        // Both methods check loggingEnabled, so turning it off silences all Log.d output sent
        // through here.
        if (loggingEnabled) { logWithTag(LOG_TAG, message); }
    }

    public static void logWithTag(String tag, String message) {
        if (loggingEnabled) { Log.d(tag, message); }
    }

    public static String timestamp() {
        // Year, abbreviated month name in the default locale and day, then the time with dots
        // instead of colons so the result can be part of a backup file name.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMMdd-HH.mm.ss");
        return sdf.format(new Date());
    }

    public static String hashPassword(String pwd, String salt) throws NoSuchAlgorithmException {
 		// The inner hash turns the password into 64 hex characters, the salt is appended and the
 		// whole is hashed again; the 64-character result is what checkPassword compares with
 		// config.getPwd().
 		return RiddlerHelper.sha256Hex(RiddlerHelper.sha256Hex(pwd) + salt);
 	}

	public static void loadStats(Activity act) {
		ObjectInputStream input = null;
		try {
			// A missing file is first written by saveStats from the current stats, so the first
			// run reads back the default GameSettings.
			boolean exist = act.getApplicationContext().getFileStreamPath(
					"stats.dat").exists();
			if (!exist) {
				saveStats(act);
			}
			final FileInputStream fis = act.getApplicationContext()
					.openFileInput("stats.dat");
			input = new ObjectInputStream(fis);
			stats = (GameSettings) input.readObject();
		} catch (final Exception e) {
			stats = new GameSettings();
		} finally {
			try {
				input.close();
			} catch (final Exception e2) {}
		}
	}

	/**
	 * Imports the database.
	 * @param act
	 * @param importedFile
	 * @throws Exception
	 */
    public static void importDatabase(Activity act, File importedFile) throws Exception {
    	if (!Environment.getExternalStorageDirectory().canWrite()) {
    	    throw new Exception(
    	            act.getResources().getString(R.string.cannotwritesd));
    	}

    	try {
			// Overwrites the app's theriddler.dat with the chosen file's bytes; config keeps the
			// previous settings until loadConfig runs again.
			File destFile = act.getDatabasePath("theriddler.dat");
			try (FileChannel in = new FileInputStream(importedFile).getChannel();
					FileChannel out = new FileOutputStream(destFile).getChannel()) {
				out.transferFrom(in, 0, in.size());
			}
    	} catch (Exception e) {
    		// Shows the dbsevere dialog and also rethrows the original exception, so the caller
    		// gets both.
    		RiddlerHelper.showMessageDialog(act, act.getString(R.string.dbsevere));
    		e.printStackTrace();
    		throw e;
    	}
    }

    public static void changePassword(Activity act, String newPassword, String newHint) throws Exception {
		SQLiteDatabase db = null;
		try {
			DatabaseHelper helper = new DatabaseHelper(act);
			db = helper.getWritableDatabase();
			// Items and the notepad are read while config still holds the old password; a failed
			// notepad decryption leaves notepadRaw empty, and the notes are then saved as an
			// encrypted empty string.
			ArrayList<PasswordItem> items = RiddlerDao.searchItems(db, "", "");
			String notepadRaw = "";
			try {
				notepadRaw = Crypto.decrypt(RiddlerHelper.config.getPassword(),
					RiddlerDao.loadNotes(db));
			} catch (Exception e) {}
			// Deleting and saving settings and updating items share one transaction, so if any of
			// them throws, endTransaction in finally rolls them all back.
			db.beginTransaction();
			RiddlerDao.deleteSettings(db);
			config.setSalt(randomSalt());
			config.setPwdHint(Crypto.encrypt(RiddlerHelper.LOG_TAG, newHint));
			config.setPwd(RiddlerHelper.hashPassword(newPassword,
					config.getSalt()));
			config.setPassword(newPassword);
			RiddlerDao.saveSettings(db, config);
			// Re-save all items with a new salt
			for (PasswordItem pi : items) {
				// Each item gets a fresh salt and is rewritten after config already holds the new
				// password and salt.
				pi.setSalt(RiddlerHelper.randomSalt());
				RiddlerDao.updateItem(db, pi);
			}
			db.setTransactionSuccessful();
			// Save again the notes with the new password
			RiddlerDao.saveNotes(db, Crypto.encrypt(config.getPassword(), notepadRaw));
		} catch (Exception e) {
			e.printStackTrace();
			// Rethrown unchanged after printing, so the caller decides what to show.
			throw e;
		} finally {
			try {
				// If the failure came before beginTransaction, endTransaction throws and is
				// ignored, and the database is still closed.
				db.endTransaction();
			} catch (Exception e) {}
			db.close();
		}
	}

    /**
     * This method saves the new password hint at runtime and updates configuration reference
     * @param act
     * @param pwd
     * @throws Exception
     */
	public static void updatePasswordHint(Activity act, String pwd) throws Exception {
		SQLiteDatabase db = null;
		try {
			DatabaseHelper helper = new DatabaseHelper(act);
			db = helper.getWritableDatabase();
			// config is updated before the database, so it already holds the new encrypted hint
			// even if updatePwdHint then fails.
			RiddlerHelper.config.setPwdHint(Crypto.encrypt(LOG_TAG, pwd));
			RiddlerDao.updatePwdHint(db, config.getPwdHint());
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			db.close();
		}
	}

    public static boolean checkPassword(Activity act, String password) throws NoSuchAlgorithmException {
 		// Needs config loaded; the candidate is hashed with the stored salt and compared as hex.
 		// Only on a match is the plain password kept on config, where later Crypto calls take it
 		// as the key.
 		String hashPwd = hashPassword(password, RiddlerHelper.config.getSalt());
 		if (!(hashPwd.equals(RiddlerHelper.config.getPwd()))) {
 			return false;
 		}
 		config.setPassword(password);
 		return true;
 	}

	/**
	 * Determines if the app is in premium mode
	 * @return true when premium
	 */
	public static boolean isPremium(Context context) {
		// The pro package is always premium; any other package defers to AdManager.isSameDevice.
		if (context.getPackageName().equals("com.ralrodex.riddler.pro")) {
			return true;
		} else {
			return AdManager.isSameDevice();
		}
	}

    /**
	 * Method to detect control characters in strings
	 * @param str
	 * @return
	 */
    public static boolean containsControlChars(String str) {
		// Only tab and newline count; a carriage return or any other control character passes.
		String[] chars = { "\t", "\n" };
		for (int i = 0; i < chars.length; i++) {
			if (str.indexOf(chars[i]) != -1) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Method to show all the premium features
	 * @param context
	 */
	public static void openPremiumItems(Context context) {
		Intent intent = new Intent(context, ShowPremiumItems.class);
		// CLEAR_TOP finishes any activities above an existing ShowPremiumItems instead of stacking
		// another copy on top of them.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		context.startActivity(intent);
	}

	public static int currentUnixTime() {
		// Milliseconds are divided down to whole seconds and then narrowed to int.
		return (int)(System.currentTimeMillis() / 1000L);
	}

	public static String randomSalt() throws NoSuchAlgorithmException {
		// 16 random bytes become 32 hex characters, and SHA-256 of those gives a 64-character hex
		// salt.
		byte[] seed = new byte[16];
		new SecureRandom().nextBytes(seed);
		return sha256Hex(toHex(seed));
	}

	public static void autoBackup(Activity act) throws Exception {
        if (!Environment.getExternalStorageDirectory().canWrite()) {
            throw new Exception(
                    act.getResources().getString(R.string.cannotwritesd));
        }

        try {
            File dbFolder = new File(databasesDir);

            // List the auto backup files in the database directory
           File[] files = dbFolder.listFiles(new FileFilter() {
                // Only regular files named with the rpsaut prefix and the .dat extension are
                // counted, so manual exports with other names are never deleted here.
                public boolean accept(File file) {
                    return (!file.isDirectory()) &&
                    (file.getName().endsWith(DAT_EXTENSION) && file.getName().startsWith(AUTO_BACKUP_PREFIX));
	                }
	            });

	            File latestFile = null;
	            File oldestFile = null;
	            // An empty folder, or one listFiles cannot read (null), gets a first backup at
	            // once, without the wait check.
	            if ((files == null) || (files.length == 0)) {
	            	String fileName = AUTO_BACKUP_PREFIX + "_" + RiddlerHelper.timestamp()	+ DAT_EXTENSION;
	                File destFile = new File(dbFolder, fileName);
	                RiddlerHelper.exportDatabase(act, destFile);
	            } else {
	            	// Sorted ascending by modification time, so index 0 is the oldest backup and
	            	// the last index the newest.
	            	Arrays.sort(files, new Comparator<File>() {
	                    @Override
	                    public int compare(File o1, File o2) {
	                        return Long.valueOf(o1.lastModified()).compareTo(o2.lastModified());
	                    }
	                });

	            	oldestFile = files[0];
	                latestFile = files[files.length-1];

	                long now = System.currentTimeMillis();

	            	// Skips when the newest backup is still within the wait: with 24 wait hours
	            	// the limit is 24 × 3,600,000 = 86,400,000 ms.
	            	if ((now - latestFile.lastModified()) <= (Preferences.load(act).getAutoBackupWaitHours() * 3600000L)) {
	            		return;
	            	}

	            	// At most one file is deleted per run: with 3 slots and 5 existing backups,
	            	// one is removed and one added, leaving 5.
	            	if (files.length >= Preferences.load(act).getAutoBackupSlots()) {
	            		oldestFile.delete();
	            	}

            		String fileName = AUTO_BACKUP_PREFIX + "_" + RiddlerHelper.timestamp()	+ DAT_EXTENSION;
            		File destFile = new File(dbFolder, fileName);
            		RiddlerHelper.exportDatabase(act, destFile);
	            }
		} catch (Exception e) {
			// The storage check above throws its own localized message; any failure inside reaches
			// the caller as this generic message.
			e.printStackTrace();
			throw new Exception("Exception while doing autobackup");
		}
	}

    /**
	 * Exports all content as plain (unencrypted) xml
	 * @param act
	 * @param file
	 * @throws Exception
	 */
    public static void exportXml(Activity act, File file) throws Exception {
    	if (!Environment.getExternalStorageDirectory().canWrite()) {
    		throw new Exception(
    			act.getResources().getString(R.string.cannotwritesd));
    	}
    	String[] cats = act.getResources().getStringArray(R.array.categories);
    	SQLiteDatabase db = null;
    	try {
			ensureDirectories();
			DatabaseHelper helper = new DatabaseHelper(act);
			db = helper.getWritableDatabase();
			ArrayList<PasswordItem> items = RiddlerDao.searchItems(db, "", "");
			// An empty database shows the dbisempty toast and returns without creating the file.
			if (items.size() == 0) {
				RiddlerHelper.showToast(act, act.getResources().getString(R.string.dbisempty), Toast.LENGTH_SHORT);
				return;
			}
			DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder docBuilder = docFactory.newDocumentBuilder();

			// root elements
			Document doc = docBuilder.newDocument();
			// Output shape: an rps root holding an items element with one item per entry, followed
			// by a notepad element.
			Element rootElement = doc.createElementNS("", "rps");
			doc.appendChild(rootElement);
			Element items_element = doc.createElement("items");

			for (PasswordItem i : items) {
				try {
					String name = i.getName();
					String uid = i.getUid();
					String pwd = i.getPwd();
					String url = i.getUrl();
					// Newlines in notes become spaces; if building one item throws, it is printed
					// and left out, so the export can be partial.
					String notes = i.getNotes().replace('\n', ' ');
					int category = i.getCategory();
					int created = i.getCreated();

					Element item_element = doc.createElement("item");
						// The category is written as the stored number, with -1 for none, rather
						// than the localized name, which is the form importXml reads back.
						item_element.setAttribute("id", ""+i.getId());
							Element name_tag = doc.createElement("name");
							name_tag.appendChild(doc.createTextNode(name));
							item_element.appendChild(name_tag);
							Element uid_tag = doc.createElement("username");
							uid_tag.appendChild(doc.createTextNode(uid));
							item_element.appendChild(uid_tag);
							Element pwd_tag = doc.createElement("password");
							pwd_tag.appendChild(doc.createTextNode(pwd));
							item_element.appendChild(pwd_tag);
							Element url_tag = doc.createElement("url");
							url_tag.appendChild(doc.createTextNode(url));
							item_element.appendChild(url_tag);
							Element notes_tag = doc.createElement("notes");
							notes_tag.appendChild(doc.createTextNode(notes));
							item_element.appendChild(notes_tag);
							Element category_tag = doc.createElement("category");
							category_tag.appendChild(doc.createTextNode(String.valueOf(category)));
							item_element.appendChild(category_tag);
							Element created_tag = doc.createElement("created");
							created_tag.appendChild(doc.createTextNode(String.valueOf(created)));
							item_element.appendChild(created_tag);
					items_element.appendChild(item_element);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			rootElement.appendChild(items_element);

			try {
				Element notepad = doc.createElement("notepad");
					Element text = doc.createElement("text");
					// The notepad is decrypted with the session password and written as plain
					// text; if decryption fails the notepad element is left out and the export
					// still completes.
					String unenc = Crypto.decrypt(config.getPassword(), RiddlerDao.loadNotes(db));
					text.appendChild(doc.createTextNode(unenc));
					notepad.appendChild(text);
				rootElement.appendChild(notepad);
			} catch (Exception e) {
				e.printStackTrace();
			}

			TransformerFactory transformerFactory = TransformerFactory.newInstance();
			Transformer transformer = transformerFactory.newTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			transformer.setOutputProperty(OutputKeys.METHOD, "xml");
			transformer.setOutputProperty("encoding", "UTF-8");
			// Apache-specific output property that sets the indentation to four spaces.
			transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");
			DOMSource source = new DOMSource(doc);
			// An existing file at this path is overwritten.
			try (FileOutputStream out = new FileOutputStream(file)) {
				transformer.transform(source, new StreamResult(out));
			}
		} catch (Exception e)   {
			e.printStackTrace();
			throw e;
		} finally {
			db.close();
		}
    }

	public static void deleteDatabaseFile(Activity act) {
	    // The result of delete is ignored, so a missing or locked file passes silently.
	    File backupDb = act.getDatabasePath("theriddler.dat");
	    backupDb.delete();
	}

    public static void importXml(Activity act, File file) throws Exception {
      	final String cats[] = act.getResources().getStringArray(R.array.categories);
      	if (!Environment.getExternalStorageDirectory().canWrite()) {
       	    throw new Exception(
	            act.getResources().getString(R.string.cannotwritesd));
    	}
      	SQLiteDatabase db = null;
      	try {
          	DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
          	// Entity references are not expanded while parsing.
          	dbFactory.setExpandEntityReferences(false);
          	DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
          	Document doc = dBuilder.parse(file);
          	doc.getDocumentElement().normalize();
          	// Items are matched by tag name anywhere in the document, not only under an items
          	// element.
          	NodeList nList = doc.getElementsByTagName("item");
          	DatabaseHelper helper = new DatabaseHelper(act);
          	db = helper.getWritableDatabase();
	        for (int itemIdx = 0; itemIdx < nList.getLength(); itemIdx++) {
	        	String name = "";
	        	String username = "";
	        	String password = "";
	        	String url = "";
	        	String notes = "";
	        	int category = noCategory;
	        	int created = RiddlerHelper.currentUnixTime();
	        	Node nNode = nList.item(itemIdx);
	        	if (nNode.getNodeType() == Node.ELEMENT_NODE) {
	        		Element eElement = (Element)nNode;
	        		// Each of name, username, password, url and notes must exist in the item:
	        		// item(0) returns null for a missing one, and the exception ends the whole
	        		// import with earlier items already inserted. An empty name skips the item.
	        		name = eElement.getElementsByTagName("name").item(0).getTextContent();
	        		if (name.length() == 0) {
	        			continue;
	        		}
	        		username = eElement.getElementsByTagName("username").item(0).getTextContent();
	        		password = eElement.getElementsByTagName("password").item(0).getTextContent();
	        		url = eElement.getElementsByTagName("url").item(0).getTextContent();
	        		notes = eElement.getElementsByTagName("notes").item(0).getTextContent();
	        		try {
	        			// A category outside -1 to cats.length - 2 becomes 0, and missing or
	        			// non-numeric text becomes noCategory: with 8 category names, 6 is kept
	        			// and 7 becomes 0.
	        			category = Integer.valueOf(eElement.getElementsByTagName("category").item(0).getTextContent());
	        			if (category < -1 || category >= cats.length - 1) {
	        				category = 0;
	        			}
	        		} catch (Exception e) {
	        			category = noCategory;
	        		}
	        		try {
	        			// A missing or non-numeric created value falls back to the current time in
	        			// seconds.
	        			created = Integer.valueOf(eElement.getElementsByTagName("created").item(0).getTextContent());
	                } catch (Exception e) {
	                	created = RiddlerHelper.currentUnixTime();
	                }
	        		PasswordItem it = new PasswordItem();
	        		it.setCreated(created);
	        		try {
	        			// A salt failure skips the item, and insert failures are swallowed, so
	        			// rejected rows disappear silently.
	        			it.setSalt(RiddlerHelper.randomSalt());
	        		} catch (Exception e) {
	        			continue;
	        		}
	        		it.setName(name);
	        		it.setUid(username);
	        		it.setPwd(password);
	        		it.setUrl(url);
	        		it.setNotes(notes);
	        		it.setCategory(category);
	        		try {
	        			RiddlerDao.insertItem(db, it);
	        		} catch (Exception e) {}
	        	}
	        }
	        // Here we import the notepad...
	        try {
	        	// The notepad text is encrypted with the session password held in config; a
	        	// missing notepad element is printed and ignored.
	        	Element ne = (Element)doc.getElementsByTagName("notepad").item(0);
	            String notepadRaw = ne.getElementsByTagName("text").item(0).getTextContent();
	            RiddlerDao.saveNotes(db, Crypto.encrypt(config.getPassword(), notepadRaw));
	        } catch (Exception e) {
	        	e.printStackTrace();
	        }
	        db.close();
	    } catch (Exception e) {
	    	e.printStackTrace();
	    	throw e;
	    } finally {
	    	if (db != null) db.close();
	    }
    }

    public static void loadConfig(Activity act) {
    	DatabaseHelper dbh = new DatabaseHelper(act);
    	// Opens, reads and closes its own connection; the returned settings replace config for
    	// every caller.
    	SQLiteDatabase sq = dbh.getWritableDatabase();
    	RiddlerHelper.config = RiddlerDao.loadSettings(sq);
    	sq.close();
    }

    /**
     * Function to run a new encryption on all database items.
     * @param act
     * @throws Exception
     */
    public static void reencryptDatabase(Activity act) throws Exception {
    	SQLiteDatabase db = null;
		try {
			DatabaseHelper helper = new DatabaseHelper(act);
			db = helper.getWritableDatabase();
			// The notes and hint are decrypted before the transaction; a failure leaves them
			// empty, and they are then re-encrypted as empty strings.
			ArrayList<PasswordItem> items = RiddlerDao.searchItems(db, "", "");
			String notepadRaw = "";
			try {
				notepadRaw = Crypto.decrypt(RiddlerHelper.config.getPassword(),
					RiddlerDao.loadNotes(db));
			} catch (Exception e) {}
			String hint = "";
			try {
				hint = Crypto.decrypt(LOG_TAG, config.getPwdHint());
			} catch (Exception e) {}
			db.beginTransaction();
			RiddlerDao.deleteSettings(db);
			// Change the pwd hash but not the pwd value
			config.setPwd(RiddlerHelper.hashPassword(config.getPassword(), config.getSalt()));
			config.setOsVersion(30);
			config.setPwdHint(Crypto.encrypt(LOG_TAG, hint));
			// Re-save all items with a new salt
			for (PasswordItem pi : items) {
				// New salt per item; these updates, saveNotes and saveSettings share one
				// transaction that commits only if setTransactionSuccessful is reached.
				pi.setSalt(RiddlerHelper.randomSalt());
				RiddlerDao.updateItem(db, pi);
			}
			RiddlerDao.saveNotes(db, Crypto.encrypt(config.getPassword(), notepadRaw));
			RiddlerDao.saveSettings(db, config);
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
			// Every failure is reported as the localized dbsevere message, and the transaction
			// rolls back in finally.
			throw new Exception(act.getResources().getString(R.string.dbsevere));
		} finally {
			try {
				db.endTransaction();
			} catch (Exception e) {}
			db.close();
		}
    }

	/**
	 * Writes all passwords from database to a file in CSV format
	 * @param file
	 * @throws Exception
	 */
    public static void exportCsv(Activity act, File file) throws Exception {
	    	if (!Environment.getExternalStorageDirectory().canWrite()) {
	    		throw new Exception(
	    			act.getResources().getString(R.string.cannotwritesd));
	    	}
	    	SQLiteDatabase db = null;
	    	FileWriter writer = null;
	    	try {
				ensureDirectories();
				DatabaseHelper helper = new DatabaseHelper(act);
				db = helper.getWritableDatabase();
				ArrayList<PasswordItem> items = RiddlerDao.searchItems(db, "", "");
				// An empty database shows the dbisempty toast and returns without creating the
				// file.
				if (items.size() == 0) {
					RiddlerHelper.showToast(act, act.getResources().getString(R.string.dbisempty), Toast.LENGTH_SHORT);
					return;
				}
				writer = new FileWriter(file);
				String[] cats = act.getResources().getStringArray(R.array.categories);
				writer.write(act.getResources().getString(R.string.exportheader) + "\n");
				// Empty fields are replaced by the localized undefined text, so each row has six
				// columns: name, username, password, url, category, notes.
				for (PasswordItem i : items) {
					String name = i.getName();
					if (name.equals("")) {
						name = act.getResources().getString(R.string.undefined);
					}
					String uid = i.getUid();
					if (uid.equals("")) {
						uid = act.getResources().getString(R.string.undefined);
					}
					String pwd = i.getPwd();
					if (pwd.equals("")) {
						pwd = act.getResources().getString(R.string.undefined);
					}
					String url = i.getUrl();
					if (url.equals("")) {
						url = act.getResources().getString(R.string.undefined);
					}
					String notes = i.getNotes();
					if (notes.equals("")) {
						notes = act.getResources().getString(R.string.undefined);
					}
					notes = notes.replace('\n', ' ');
					String category = act.getResources().getString(R.string.undefined);
					// -1 maps to cats[0] and category n maps to cats[n+1]: with 8 names, 6 gives
					// cats[7], while 7 or more, or below -1, stays undefined.
					if ((i.getCategory() >= noCategory) && (i.getCategory() < cats.length - 1)) {
						category = cats[i.getCategory()+1];
					}
					String compact =
						name	   + "," +
						uid		   + "," +
						pwd		   + "," +
						url		   + "," +
						category   + "," +
						notes + "\n";
					writer.write(compact);
				}
				// The last line holds the decrypted notepad after "Notepad: "; if decryption fails
				// the line is left out and the export still completes.
				try {
					writer.write("Notepad: " + Crypto.decrypt(config.getPassword(),
							RiddlerDao.loadNotes(db)) + "\n");
				} catch (Exception e) {
					e.printStackTrace();
				}
				writer.close();
			} catch (Exception e)   {
				throw e;
			} finally {
				if (writer != null) writer.close();
				db.close();
			}
    }

    /**
     * Gets a hex-encoded SHA-256 digest of a string
     * @param str
     * @return
     * @throws NoSuchAlgorithmException
     */
    public static String sha256Hex(String str) throws NoSuchAlgorithmException {
    	MessageDigest digest = MessageDigest
    			.getInstance("SHA-256");
    	// The string's UTF-8 bytes are hashed into 32 bytes, which toHex turns into 64 lowercase
    	// hex characters.
    	byte[] hash = digest.digest(str
    			.getBytes(StandardCharsets.UTF_8));
    	return toHex(hash);
    }

    /**
     * This method checks if the login is needed.
     * @param act
     */
    public static void ensureLogin(Activity act) {
    	// Acts once per time loginDone is set: the first call clears the flag, and later calls do
    	// nothing until it is true again. With startupPending true, the flag is still cleared but
    	// no login screen opens.
    	if (loginDone) {
    		loginDone = false;
    		if (!startupPending) {
				Intent intent = new Intent(act, ShowLoginBox.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				act.startActivity(intent);
				// Finishing the caller removes it from the back stack, so Back from the login
				// screen does not return to it.
				act.finish();
    		}
    	}
    }
}
