/*
 * Drives GoogleStore against the PlayStoreBillingService that ExampleGame.installDevice returns,
 * with a catalogue of one product, "gems". Purchases are signed with SignedPurchases' key pair, so
 * they verify against SignedPurchases.PUBLIC_KEY. Listener calls are appended to mEvents as text,
 * so that each test compares the events in order. owned() reads the service's owned products
 * directly, to see whether a purchase was consumed.
 */
package org.pridato.billing.google;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.android.vending.billing.PlayStoreBillingService;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.pridato.example.ExampleGame;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GoogleStoreTest {

    private Activity mActivity;
    private PlayStoreBillingService mBilling;
    private final StringBuilder mEvents = new StringBuilder();

    @Before
    public void setUp() {
        // A catalogue row is product id, title and formatted price.
        mBilling = ExampleGame.installDevice(new String[] { "gems", "Gems", "0,99 €" });
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private GoogleStore openStore() {
        // "gems" goes in the first list and is consumed; "no_ads" goes in the second and has no
        // row in the catalogue.
        GoogleStore lStore = new GoogleStore(mActivity, SignedPurchases.PUBLIC_KEY, Arrays.asList("gems"),
                Arrays.asList("no_ads"));
        lStore.setListener(new GoogleStore.OnPurchaseListener() {

            @Override
            public void onConsumablePurchased(final String aSku) {
                mEvents.append("consumed ").append(aSku).append(';');
            }

            @Override
            public void onInventoryReloaded() {
                mEvents.append("reloaded;");
            }
        });
        ExampleGame.settle();
        return lStore;
    }

    private List<String> owned() {
        // Asks with API version 3, type "inapp" and no continuation token, as IabHelper does.
        return mBilling.getPurchases(3, "", "inapp", null).getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
    }

    @Test
    public void getsReadyWithPricesAndConsumesAnOwnedConsumableOnce() throws Exception {
        SignedPurchases.own(mBilling, "gems", "token-1");
        GoogleStore lStore = openStore();

        assertTrue(lStore.isShopReady());
        assertEquals("0,99 €", lStore.getPrice("gems"));
        // Splitting with limit -1 keeps the trailing empty part, so parts minus one is the number
        // of occurrences: "consumed gems;" once gives 2 parts, so the count is 1.
        assertEquals(1, mEvents.toString().split("consumed gems;", -1).length - 1);
        assertTrue(owned().isEmpty());
        try {
            lStore.getPrice("no_ads");
            fail("a product without details has no price");
        } catch (IllegalArgumentException e) {
            // expected
        }
    }

    @Test
    public void refusesAnOwnedPurchaseWithABadSignature() throws Exception {
        // The payload is the one own() uses, but the signature covers data with "token-2", so
        // verification fails. The store must still open, consume nothing and leave "gems" owned.
        String lData = SignedPurchases.purchase("gems", Integer.toHexString("gems".hashCode()), "token-1");
        mBilling.addPurchase(lData, SignedPurchases.sign(lData.replace("token-1", "token-2")));
        GoogleStore lStore = openStore();

        assertTrue(lStore.isShopReady());
        assertEquals("", mEvents.toString());
        assertEquals(Arrays.asList("gems"), owned());
    }

    @Test
    public void purchaseFlowConsumesOnlyAPurchaseWithTheStoresPayload() throws Exception {
        GoogleStore lStore = openStore();
        mEvents.setLength(0);

        // The forged purchase has a valid signature but a payload the store did not send.
        String lForged = SignedPurchases.purchase("gems", "not-the-payload", "token-1");
        mBilling.addPurchase(lForged, SignedPurchases.sign(lForged));
        assertTrue(lStore.buy(mActivity, "gems", 7));
        ExampleGame.settle();
        assertEquals(7, shadowOf(mActivity).getNextStartedActivityForResult().requestCode);
        // Request code 8 is not the flow's 7, so the result is refused and the flow stays pending.
        assertFalse(lStore.handleActivityResult(8, Activity.RESULT_OK, paid(lForged)));
        assertTrue(lStore.handleActivityResult(7, Activity.RESULT_OK, paid(lForged)));
        ExampleGame.settle();
        assertEquals("", mEvents.toString());
        assertEquals(Arrays.asList("gems"), owned());

        // A purchase with the store's payload is consumed, and the owned list empties.
        lStore.buy(mActivity, "gems", 7);
        ExampleGame.settle();
        String lPaid = SignedPurchases.purchase("gems", Integer.toHexString("gems".hashCode()), "token-1");
        assertTrue(lStore.handleActivityResult(7, Activity.RESULT_OK, paid(lPaid)));
        ExampleGame.settle();
        assertTrue(mEvents.toString().startsWith("consumed gems;"));
        assertTrue(owned().isEmpty());

        lStore.buy(mActivity, "gems", 7);
        // After onDestroy, buy is expected to refuse.
        lStore.onDestroy();
        ExampleGame.settle();
        assertFalse(lStore.buy(mActivity, "gems", 7));
    }

    @Test
    public void aFailedConsumeWaitsForTheNextRefresh() throws Exception {
        // The first three consumes fail with code 2. Opening is expected to make one attempt,
        // report a reload and keep "gems" owned.
        SignedPurchases.FailingConsumes lBilling = new SignedPurchases.FailingConsumes(new String[] { "gems", "Gems", "0,99 €" });
        mBilling = ExampleGame.installDevice(lBilling);
        SignedPurchases.own(mBilling, "gems", "token-1");
        openStore();

        assertEquals(1, lBilling.mConsumes);
        assertEquals("reloaded;", mEvents.toString());
        assertEquals(Arrays.asList("gems"), owned());
    }

    /**
     * These are the extras that IabHelper.handleActivityResult reads: response code 0, the data
     * and its signature.
     */
    private static Intent paid(final String aData) throws Exception {
        return new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", aData)
                .putExtra("INAPP_DATA_SIGNATURE", SignedPurchases.sign(aData));
    }

    @Test
    public void setupWithoutABillingServiceLeavesTheShopClosed() {
        // Makes bindService fail, so setup reports billing unavailable and the shop stays closed.
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.android.vending.billing.InAppBillingService.BIND");
        GoogleStore lStore = openStore();

        assertFalse(lStore.isShopReady());
    }

    @Test
    public void responseTextsNameTheCode() {
        // A code with no known response still gets the text "<code>: Unknown". Code 2 is not the
        // OK code, so its result is a failure.
        assertEquals("1: User pressed back or canceled a dialog", Response.forCode(1).toString());
        assertEquals("-1003: Unknown", Response.forCode(-1003).toString());
        assertTrue(new IabResult(-1003, "Purchase").getMessage().contains("-1003: Unknown"));
        assertTrue(new IabResult(2, "Setup").isFailure());
    }
}
