/*
 * Checks the main screen's menus: each menu entry starts its screen, and Remove ads and Upgrade
 * lead to the premium items unless ads are off. startMain sets up a password and one item. It then
 * clears any intents the main screen started itself, so menuEntry sees only the intent its own
 * pick caused.
 */
package com.ralrodex.riddler.pro;

import static com.ralrodex.riddler.pro.MainScreenTest.entries;
import static com.ralrodex.riddler.pro.MainScreenTest.pick;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.ralrodex.ads.AdManager;

import org.junit.Test;

public class MainMenuTest extends RiddlerTestBase {

	private ShowMainScreen main;

	/**
	 * Opens the menu, picks the entry by its visible text and asserts the class of the next
	 * started activity.
	 */
	private Intent menuEntry(String entry, Class<? extends Activity> screen) {
		main.menuButton.performClick();
		pick(entry);
		Intent next = shadowOf(app).getNextStartedActivity();
		assertEquals(screen.getName(), next.getComponent().getClassName());
		return next;
	}

	private void startMain() throws Exception {
		choosePassword("secret1", "hint");
		saveItem("Mail", "bob", "pw", 0);
		main = start(ShowMainScreen.class);
		shadowOf(app).clearNextStartedActivities();
	}

	@Test
	public void eachEntryOpensItsScreen() throws Exception {
		startMain();
		assertEquals(-1, menuEntry("Add item", ShowEditItem.class).getIntExtra("itemid", 0));
		// The backup screen is opened without extras, unlike the restore-only start from the login
		// and password screens.
		assertNull(menuEntry("Backup and restore", ShowBackupRestore.class).getExtras());
		menuEntry("Notepad", ShowNotepad.class);
		menuEntry("Preferences", ShowPreferences.class);
		menuEntry("Change master password", ShowChangeMasterPassword.class);
		menuEntry("About", ShowAboutBox.class);
	}

	@Test
	public void removeAdsAndUpgradeOpenThePremiumItems() throws Exception {
		startMain();
		assertEquals(View.VISIBLE, main.upgradeButton.getVisibility());
		main.upgradeButton.performClick();
		follow(ShowPremiumItems.class);
		main.sortButton.performClick();
		// Remove ads sits in the sort button's menu, not in the main menu.
		pick(main.getString(R.string.labelremoveads));
		follow(ShowPremiumItems.class);
	}

	@Test
	public void removeAdsAndUpgradeAreGoneForAUserFreeOfAds() throws Exception {
		// With ads disabled, both ways to the premium items disappear while the sort entries stay.
		AdManager.adsDisabled = true;
		startMain();
		assertEquals(View.GONE, main.upgradeButton.getVisibility());
		main.sortButton.performClick();
		assertFalse(entries().contains(main.getString(R.string.labelremoveads)));
		assertTrue(entries().contains("Sort by category"));
	}
}
