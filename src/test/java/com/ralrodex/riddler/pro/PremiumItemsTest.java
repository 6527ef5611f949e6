/*
 * Checks the in-app purchase screen and how purchases reach AdManager. ShowPremiumItems lists
 * RiddlerHelper.premiumSkus, or only the SKU given in the single_sku extra, and each row shows
 * either a buy button or a bought mark. The list helper forces the rows to be built so they can be
 * inspected. A successful purchase of remove_banners, or one already recorded through
 * BillingHelper, makes AdManager.isSameDevice true, and it stays true when adsDisabled is set back
 * to false.
 */
package com.ralrodex.riddler.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ralrodex.ads.AdManager;
import com.ralrodex.ads.AdsTest;
import com.ralrodex.billing.BillingHelper;
import com.ralrodex.billing.BillingResult;
import com.ralrodex.billing.Purchase;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

public class PremiumItemsTest extends RiddlerTestBase {

	@Before
	public void ads() throws Exception {
		// Resets AdManager's state through AdsTest before each test.
		AdsTest.resetAds(Robolectric.buildActivity(Activity.class).get());
	}

	private static ListView list(ShowPremiumItems items) {
		ListView list = (ListView) items.findViewById(R.id.premiumitemslist);
		// Builds the list's child views so that getChildAt returns rows.
		shadowOf(list).populateItems();
		return list;
	}

	private static void assertRow(ListView list, int row, String sku, boolean bought) {
		View v = list.getChildAt(row);
		assertEquals(sku, ((TextView) v.findViewById(R.id.premiumitemname)).getText().toString());
		// Buy and bought are never shown together: a bought SKU hides its buy button.
		assertEquals(bought ? View.GONE : View.VISIBLE, v.findViewById(R.id.premiumitembuy).getVisibility());
		assertEquals(bought ? View.VISIBLE : View.GONE, v.findViewById(R.id.premiumitembought).getVisibility());
	}

	@Test
	public void listsTheSkusToBuyAndAPurchaseAttemptLeavesThemUnbought() {
		ShowPremiumItems items = start(ShowPremiumItems.class);
		ListView list = list(items);
		assertEquals(RiddlerHelper.premiumSkus.length, list.getAdapter().getCount());
		assertRow(list, 0, RiddlerHelper.premiumSkus[0], false);
		assertEquals(View.GONE, items.findViewById(R.id.loadingwheel).getVisibility());
		// A buy click here completes no purchase, so the row stays unbought and isSameDevice stays
		// false.
		list.getChildAt(0).findViewById(R.id.premiumitembuy).performClick();
		assertRow(list(items), 0, RiddlerHelper.premiumSkus[0], false);
		assertFalse(AdManager.isSameDevice());
	}

	@Test
	public void aRecordedPurchaseShowsAsBoughtAndTurnsAdsOffFromThenOn() {
		// The purchase is recorded before the main screen starts, which must pick it up.
		BillingHelper.recordPurchase("remove_banners");
		choosePassword("secret1", "hint");
		ShowMainScreen main = start(ShowMainScreen.class);
		assertTrue(AdManager.isSameDevice());
		// With the banner purchase, the main screen hides its upgrade button.
		assertEquals(View.GONE, main.findViewById(R.id.upgradeButton).getVisibility());
		// Clearing the flag again does not undo the effect; the recorded purchase still counts.
		AdManager.adsDisabled = false;
		assertTrue(AdManager.isSameDevice());
		assertRow(list(start(ShowPremiumItems.class)), 0, "remove_banners", true);
	}

	@Test
	public void aSingleSkuExtraListsThatSkuAlone() {
		Intent intent = new Intent(app, ShowPremiumItems.class).putExtra("single_sku", "gold_theme");
		ListView list = list(start(ShowPremiumItems.class, intent));
		assertEquals(1, list.getAdapter().getCount());
		assertRow(list, 0, "gold_theme", false);
	}

	@Test
	public void onlyASuccessfulPurchaseOfRemoveBannersTurnsAdsOff() throws Exception {
		ShowPremiumItems items = start(ShowPremiumItems.class);
		// A successful purchase of another SKU, and a failed result with code 6 and no purchase,
		// both leave isSameDevice false.
		items.onPurchaseFinished(new BillingResult(0, "ok"), new Purchase("inapp", "{\"productId\":\"gold_theme\"}"));
		items.onPurchaseFinished(new BillingResult(6, "error"), null);
		assertFalse(AdManager.isSameDevice());
		items.onPurchaseFinished(new BillingResult(0, "ok"), new Purchase("inapp", "{\"productId\":\"remove_banners\"}"));
		assertTrue(AdManager.isSameDevice());
		AdManager.adsDisabled = false;
		assertTrue(AdManager.isSameDevice());
	}
}
