/*
 * Base class for all the app's Robolectric tests: freshApp resets shared static state before each
 * test, and the helpers set up data the way the app's screens would, then read back what the app
 * showed. A typical test calls choosePassword and saveItem, then start or follow to run an
 * activity, idle to let posted work finish, and latestDialog, dialogText or toastText to check the
 * result.
 */
package com.ralrodex.riddler.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import com.dropbox.core.android.AuthActivity;
import com.ralrodex.ads.AdManager;
import com.ralrodex.billing.BillingHelper;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Test helper: Robolectric keeps the app's static fields from one test to the next, so each test
 * starts from a fresh app state here, as a new process would: no config, logged in through the
 * splash, default preferences and stats, nothing bought, Dropbox not linked and empty.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class RiddlerTestBase {
	/**
	 * A new empty folder for each test, handed to the Dropbox stub through a system property.
	 */
	@Rule
	public TemporaryFolder dropboxFolder = new TemporaryFolder();

	protected Application app;

	@Before
	public void freshApp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// Granted so the app can write under external storage, where the directories below are
		// placed.
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		System.setProperty("dropbox.stub.dir", dropboxFolder.getRoot().getPath());
		// Databases, temp files and exports all go under one RiddlerPS folder on external storage.
		String root = Environment.getExternalStorageDirectory() + "/RiddlerPS";
		RiddlerHelper.databasesDir = root + "/databases";
		RiddlerHelper.tempDir = root + "/temp";
		RiddlerHelper.exportsDir = root + "/exports";
		RiddlerHelper.config = null;
		RiddlerHelper.loginDone = false;
		RiddlerHelper.startupPending = false;
		RiddlerHelper.currentItem = null;
		RiddlerHelper.stats = new GameSettings();
		// The singleton is cleared by reflection so that the next Preferences.load reads from the
		// file.
		setStatic(Preferences.class, "instance", null);
		ShowMainScreen.instance = null;
		AdManager.adsDisabled = false;
		setStatic(AdManager.class, "appContext", app);
		// Passing null clears any purchase recorded by an earlier test.
		BillingHelper.recordPurchase(null);
		// No Dropbox sign-in result is left over from an earlier test.
		AuthActivity.result = null;
	}

	/**
	 * Sets a static field by name, whether private or not; an unknown name throws
	 * NoSuchFieldException.
	 */
	static void setStatic(Class<?> cls, String name, Object value) throws Exception {
		Field f = cls.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

	/** Stores a master password as ShowChooseMasterPassword does, and keeps it as the session's. */
	protected void choosePassword(String password, String hint) {
		// Uses a bare activity as the context; setupPassword leaves RiddlerHelper.config set,
		// which tests clear when they need the settings read again.
		RiddlerHelper.setupPassword(Robolectric.buildActivity(Activity.class).get(), password, hint);
	}

	/** Saves an item as ShowEditItem does, encrypted under the session's password. */
	protected PasswordItem saveItem(String name, String uid, String pwd, int category) throws Exception {
		PasswordItem item = new PasswordItem();
		item.setName(name);
		item.setUid(uid);
		item.setPwd(pwd);
		item.setCategory(category);
		// Each item gets its own random salt and the current time as its creation time.
		item.setCreated(RiddlerHelper.currentUnixTime());
		item.setSalt(RiddlerHelper.randomSalt());
		SQLiteDatabase db = new DatabaseHelper(app).getWritableDatabase();
		RiddlerDao.insertItem(db, item);
		db.close();
		return item;
	}

	protected <T extends Activity> T start(Class<T> cls) {
		return start(cls, new Intent(app, cls));
	}

	protected <T extends Activity> T start(Class<T> cls, Intent intent) {
		// setup runs the activity through create, start and resume, so its views exist when it is
		// returned.
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** The activity that the app asked for last, checked to be of the given class, started. */
	protected <T extends Activity> T follow(Class<T> cls) {
		// Takes the intent off the application's queue, so each started activity can be followed
		// only once.
		Intent next = shadowOf(app).getNextStartedActivity();
		assertNotNull("no activity was started", next);
		assertEquals(cls.getName(), next.getComponent().getClassName());
		return start(cls, next);
	}

	protected static void idle() {
		// Runs all tasks queued on the main looper; clicks whose effects are posted need this
		// before any assertion.
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static Dialog latestDialog() {
		return ShadowDialog.getLatestDialog();
	}

	/** The message of the app's latest message or confirm dialog. */
	protected static String dialogText() {
		return ((TextView) latestDialog().findViewById(R.id.confirmmessage)).getText().toString();
	}

	/** The text of the app's latest toast. */
	protected static String toastText() {
		// The app's toasts use a custom view whose text sits in R.id.toastmex.
		return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toastmex)).getText().toString();
	}
}
