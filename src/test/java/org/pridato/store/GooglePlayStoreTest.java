/*
 * Tests GooglePlayStore's static calls against the local PlayStoreBillingService: prices, a
 * purchase the screen cancels, a consume that fails, and restoring owned products. Purchases owned
 * beforehand are added with SignedPurchases.own before the activity starts. The engine's callbacks
 * are read from EngineOutput's captured lines.
 */
package org.pridato.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.android.vending.billing.PlayStoreBillingService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.pridato.billing.google.SignedPurchases;
import org.pridato.example.ExampleActivity;
import org.pridato.example.ExampleGame;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class GooglePlayStoreTest {

	@Rule
	public final ExampleGame.EngineOutput mEngine = new ExampleGame.EngineOutput();

	@Test
	public void loadsPricesAndBuysNothingWhenUnpaid() {
		ExampleGame.installDevice(new String[] { "gems", "Gems", "0,99 €" });
		ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class).setup();
		ExampleActivity activity = controller.get();
		ExampleGame.settle();
		// Drops what the activity's setup printed, so the contains checks see only what follows.
		mEngine.mLines.reset();

		GooglePlayStore.LoadConsumable("gems");
		GooglePlayStore.LoadNonConsumable("no_ads");
		GooglePlayStore.Refresh();
		ExampleGame.settle();
		assertEquals("0,99 €", GooglePlayStore.GetPrice("gems"));
		// no_ads is not in this catalogue, so getSkuDetails leaves it out and it gets no price.
		assertNull(GooglePlayStore.GetPrice("no_ads"));
		assertTrue(mEngine.mLines.toString().contains("engine: onProductsLoaded(false)"));

		GooglePlayStore.Buy("gems");
		ExampleGame.settle();
		ExampleGame.answerPurchaseScreen(activity);
		// The purchase screen always answers canceled, so no onPurchased may reach the engine.
		assertFalse(mEngine.mLines.toString().contains("onPurchased"));

		// This Buy's work is still queued when the activity is destroyed; settle then runs it,
		// which must not throw.
		GooglePlayStore.Buy("gems");
		controller.destroy();
		ExampleGame.settle();
	}

	@Test
	public void aFailedConsumeIsReportedOnceAndNotRetried() throws Exception {
		SignedPurchases.FailingConsumes billing = new SignedPurchases.FailingConsumes(new String[] { "gems", "Gems", "0,99 €" });
		ExampleGame.installDevice(billing);
		SignedPurchases.own(billing, "gems", "token-gems");
		ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
		new GooglePlayStore(activity, SignedPurchases.PUBLIC_KEY);
		ExampleGame.settle();
		GooglePlayStore.LoadConsumable("gems");

		GooglePlayStore.Restore();
		ExampleGame.settle();
		// The consume is tried once, and Restore does not try it again.
		assertEquals(1, billing.mConsumes);
		// split with limit -1 keeps empty ends, so the number of pieces is the number of matches
		// plus one: 2 means exactly one onPurchased(gems).
		assertEquals(2, mEngine.mLines.toString().split("engine: onPurchased\\(gems\\)", -1).length);
	}

	@Test
	public void restoreConsumesOwnedConsumablesAndReportsEachOwnedProduct() throws Exception {
		PlayStoreBillingService billing = ExampleGame.installDevice(new String[] { "gems", "Gems", "0,99 €" },
				new String[] { "no_ads", "No ads", "2,99 €" });
		SignedPurchases.own(billing, "gems", "token-gems");
		SignedPurchases.own(billing, "no_ads", "token-no-ads");
		ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
		new GooglePlayStore(activity, SignedPurchases.PUBLIC_KEY);
		ExampleGame.settle();
		GooglePlayStore.LoadConsumable("gems");
		GooglePlayStore.LoadNonConsumable("no_ads");
		mEngine.mLines.reset();

		GooglePlayStore.Restore();
		ExampleGame.settle();
		String engine = mEngine.mLines.toString();
		assertTrue(engine.contains("engine: onPurchased(gems)"));
		assertTrue(engine.contains("engine: onPurchased(no_ads)"));
		// Consuming gems removed it from the billing service's list, so only no_ads is still
		// owned.
		assertEquals("[no_ads]", billing.getPurchases(3, "", "inapp", null).getStringArrayList("INAPP_PURCHASE_ITEM_LIST").toString());
	}
}
