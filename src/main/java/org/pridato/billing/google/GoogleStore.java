package org.pridato.billing.google;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import org.pridato.util.Log;

/**
 * Billing runs asynchronously. Setup leads to an inventory query, which queues unconsumed
 * consumables and consumes them one at a time, then queries again.
 */
public class GoogleStore implements IabHelper.OnIabSetupFinishedListener, IabHelper.OnIabPurchaseFinishedListener,
        IabHelper.OnConsumeFinishedListener, IabHelper.QueryInventoryFinishedListener {

    public interface OnPurchaseListener {

        /**
         * A consumable In-App item has been purchased.
         *
         * @param aSku
         *            the SKU we purchased
         */
        void onConsumablePurchased(String aSku);

        /**
         * Called after every successful inventory query, once the prices have been stored.
         */
        void onInventoryReloaded();
    }

    /** The activity. */
    private Activity mActivity = null;

    /** The Google In-App billing helper. */
    private IabHelper mIabHelper = null;

    /** The listener to our purchases. */
    private OnPurchaseListener mListener = null;

    /** Flag to check the status of the shop. */
    private boolean mShopReady = false;

    /** Map to store the prices of the products. */
    private final Map<String, String> mProductPrices = Maps.newHashMap();

    /** The list of consumables. */
    private List<String> mConsumables = null;

    /** The list of non-consumables. */
    private List<String> mNonconsumables = null;

    /** The pending purchases to consume. */
    private List<Purchase> mPendingPurchases = Lists.newArrayList();

    /**
     * Creates the store and starts the setup of the billing helper.
     * 
     * @param aActivity
     *            the activity
     * @param aLicenseKey
     *            the base64 encoded public key
     * @param aConsumables
     *            the consumables
     * @param aNonconsumables
     *            the non-consumables
     */
    public GoogleStore(final Activity aActivity, final String aLicenseKey,
            final List<String> aConsumables, final List<String> aNonconsumables) {
        this.mActivity = aActivity;
        // Copied so that later changes to the caller's lists do not change which SKUs are managed.
        this.mConsumables = Lists.newArrayList(aConsumables);
        this.mNonconsumables = Lists.newArrayList(aNonconsumables);

        this.mIabHelper = new IabHelper(this.mActivity, aLicenseKey);
        // Setup completes later in onIabSetupFinished. Until then isShopReady returns false and
        // getPrice throws.
        this.mIabHelper.startSetup(this);
    }

    /**
     * Destructor.
     */
    public void onDestroy() {
        Log.v(this, "onDestroy()");
        if (this.mIabHelper != null) {
            this.mIabHelper.dispose();
        }
        // Nulled so that buy and handleActivityResult return false after destruction.
        this.mIabHelper = null;
    }

    /**
     * Converts a SKU into a payload string (of the purchases).
     * 
     * @param aSku
     *            the product identifier
     * @return the product payload
     */
    private String getPayloadFromSku(final String aSku) {
        Log.v(this, "getPayloadFromSku(%s)", aSku);
        // The payload is the SKU's String.hashCode in hex. For example, "a" hashes to 97 and gives
        // "61". Returned purchases are matched against this value.
        return Integer.toHexString(aSku.hashCode());
    }

    /**
     * Gets a the price of a product. By default a nice string representing the price, in
     * currency.
     * 
     * @param aSku
     *            the product identifier
     * @return the price in string format
     */
    public String getPrice(final String aSku) {
        Log.v(this, "getPrice(%s)", aSku);
        // A price exists only after an inventory query returned details for the SKU. Unknown SKUs
        // throw rather than return null.
        if (!this.mProductPrices.containsKey(aSku)) {
            throw new IllegalArgumentException(aSku);
        }
        return this.mProductPrices.get(aSku);
    }

    /**
     * Checks if the shop has been correctly configured. No items can be purchased if this
     * method returns false.
     * 
     * @return true if this object has been properly initialised, false otherwise
     */
    public boolean isShopReady() {
        return this.mShopReady;
    }

    /**
     * Sets a listener for purchase events.
     * 
     * @param aListener
     *            the listener of the events
     */
    public void setListener(final OnPurchaseListener aListener) {
        this.mListener = aListener;
    }

    @Override
    public void onConsumeFinished(final Purchase aPurchase, final IabResult aResult) {
        Log.v(this, "onConsumeFinished(%s, %s)", aPurchase.getSku(), aResult.getMessage());

        if (aResult.isFailure()) {
            Log.d(this, "Error consuming purchase: " + aResult);
            // The chain stops here rather than retry at once; the next refreshPurchases queues the
            // unconsumed purchases again.
            this.mPendingPurchases.clear();
            return;
        }

        // Only a successful consume of a managed consumable notifies the listener and drops the
        // first matching pending entry. One of another SKU leaves the list as it is.
        if (this.mConsumables.contains(aPurchase.getSku())) {

            Log.v(this, "Purchase %s consumed", aPurchase.getSku());

            if (this.mListener != null) {
                Log.d(this, "consumable purchased %s", aPurchase.getSku());
                this.mListener.onConsumablePurchased(aPurchase.getSku());
            }

            for (int i = 0; i < this.mPendingPurchases.size(); i++) {
                Purchase lPendingPurchase = this.mPendingPurchases.get(i);
                if (lPendingPurchase.getSku().contentEquals(aPurchase.getSku())) {
                    this.mPendingPurchases.remove(i);
                    break;
                }
            }
        }

        // Consumes run one at a time. This callback starts the next pending one, and once none
        // remain the inventory is queried again.
        if (!this.mPendingPurchases.isEmpty()) {
            this.mIabHelper.consumeAsync(this.mPendingPurchases.get(0), this);
        } else {
            refreshPurchases();
        }
    }

    @Override
    public void onIabPurchaseFinished(final IabResult aResult, final Purchase aPurchase) {
        Log.d(this, "onIabPurchaseFinished()");

        if (aResult.isFailure()) {
            Log.d(this, "Error purchasing: " + aResult);
        }

        else if (this.mConsumables.contains(aPurchase.getSku())) {

            // A consumable is consumed only when its developer payload matches the one sent by
            // buy. On a mismatch it is logged and left unconsumed.
            if (getPayloadFromSku(aPurchase.getSku()).contentEquals(aPurchase.getDeveloperPayload())) {
                this.mIabHelper.consumeAsync(aPurchase, this);
            } else {
                Log.e(this, "In-App purchase error when receiving purchase");
                Log.e(this, "[%s, %s, %s]", aPurchase.getSku(), aPurchase.getDeveloperPayload(),
                        getPayloadFromSku(aPurchase.getSku()));
            }
        }

    }

    @Override
    public void onIabSetupFinished(final IabResult aResult) {
        Log.v(this, "onIabSetupFinished(%s)", aResult.getMessage());

        if (aResult.isFailure()) {
            Log.d(this, "Problem setting up In-app Billing: " + aResult);
            this.mShopReady = false;
        } else {
            this.mShopReady = true;
            refreshPurchases();
        }
    }

    @Override
    public void onQueryInventoryFinished(final IabResult aResult, final Inventory aInventory) {
        Log.d(this, "onQueryInventoryFinished(%s)", aResult.getMessage());

        if (aResult.isFailure()) {
            Log.d(this, "Problem querying inventory: " + aResult);
        } else {

            // Grab all the prices of the products from the billing
            Log.d(this, "Getting product details " + aInventory.getAllOwnedSkus().size());
            for (String sku : aInventory.getAllProductSkus()) {
                Log.d(this, "Detected product: " + sku);
                if (aInventory.hasDetails(sku)) {
                    SkuDetails details = aInventory.getSkuDetails(sku);
                    Log.d(this, details.getTitle() + ":" + details.getPrice());
                    this.mProductPrices.put(sku, details.getPrice());
                }
            }

            for (Purchase lPurchase : aInventory.getAllPurchases()) {

                // Purchase state 0 is a completed purchase, so owned consumables in that state are
                // queued for consumption.
                if (lPurchase.getPurchaseState() == 0 && this.mConsumables.contains(lPurchase.getSku())) {
                    this.mPendingPurchases.add(lPurchase);
                }

            }
            // Starts the consume chain, which onConsumeFinished continues.
            if (!this.mPendingPurchases.isEmpty()) {
                this.mIabHelper.consumeAsync(this.mPendingPurchases.get(0), this);
            }

            if (this.mListener != null) {
                this.mListener.onInventoryReloaded();
            }

        }
    }

    /**
     * Purchases a product. The purchase flow is launched on the main thread after a short
     * delay.
     * 
     * @param aSku
     *            the product identifier
     * @return true if the purchase was scheduled, false if the store has been destroyed
     */
    public boolean buy(final Activity aActivity, final String aSku, final int aRequestCode) {
        Log.v(this, "buy(%s)", aSku);

        boolean lOk = false;

        if (this.mIabHelper != null) {
            lOk = true;
            // The flow is launched on the main thread 100 ms later. True only means it was
            // scheduled; it does not mean the shop is ready or that the purchase succeeds.
            Handler lPurchaser = new Handler(Looper.getMainLooper());
            lPurchaser.postDelayed(new Runnable() {

                @Override
                public void run() {
                    // Nothing is launched if onDestroy ran during the delay.
                    if (GoogleStore.this.mIabHelper == null) {
                        return;
                    }
                    String lPayload = getPayloadFromSku(aSku);
                    GoogleStore.this.mIabHelper.launchPurchaseFlow(aActivity, aSku, aRequestCode,
                            GoogleStore.this, lPayload);
                    Log.d(this, "Purchasing %s with payload %s", aSku, lPayload);
                }
            }, 100);
        }

        return lOk;
    }

    /**
     * Handles the result activities.
     * 
     * @param aRequestCode
     *            the activity request
     * @param aResultCode
     *            the result code
     * @param aData
     *            the data
     * @return true if the request was processed, false otherwise
     */
    public boolean handleActivityResult(final int aRequestCode, final int aResultCode,
            final Intent aData) {
        Log.v(this, "handleActivityResult()");

        // The activity has to forward its results here, with the request code given to buy, so the
        // helper can finish the flow.
        return (this.mIabHelper != null) ? this.mIabHelper.handleActivityResult(aRequestCode,
                aResultCode, aData) : false;
    }

    /**
     * Refreshes all the purchases and notifies if items have been purchased.
     */
    public void refreshPurchases() {
        Log.v(this, "refreshPurchases()");
        List<String> lManagedProductIds = Lists.newArrayList();
        lManagedProductIds.addAll(this.mConsumables);
        lManagedProductIds.addAll(this.mNonconsumables);
        // Asks for SKU details on both lists so that prices get filled in for every managed
        // product.
        this.mIabHelper.queryInventoryAsync(true, lManagedProductIds, this);
    }
}
