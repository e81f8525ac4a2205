/*
 * Bridges Google Play in-app billing, through IabHelper, to native code that is reached via the
 * two native methods. The constructor stores the instance in a static field and starts helper
 * setup. The static upper-case methods are the entry points for native code, and they all route
 * through that instance, so one must exist before they are called. A successful setup triggers an
 * inventory query over the SKUs registered so far; the query callback records prices, reports
 * owned non-consumables, consumes owned consumables and then signals that products are loaded.
 * Purchases go from buy to onIabPurchaseFinished, which checks a payload derived from the SKU
 * before reporting.
 */
package org.pridato.store;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import org.pridato.billing.google.IabHelper;
import org.pridato.billing.google.IabResult;
import org.pridato.billing.google.Inventory;
import org.pridato.billing.google.Purchase;
import org.pridato.billing.google.SkuDetails;
import org.pridato.util.Log;

public class GooglePlayStore implements IabHelper.OnIabSetupFinishedListener, IabHelper.OnIabPurchaseFinishedListener, IabHelper.OnConsumeFinishedListener, IabHelper.QueryInventoryFinishedListener {

	//////////////////////////////////////////////////////////////////////////////////////////////////
	//
	// SINGLETON
	//
	//////////////////////////////////////////////////////////////////////////////////////////////////

	private static GooglePlayStore sInstance = null;
	/**
	 * Returns the most recently constructed instance. It is null until a constructor has run, so
	 * the static entry points throw a NullPointerException if called before then.
	 */
	private static GooglePlayStore GetInstance()
	{
		return sInstance;
	}

	//////////////////////////////////////////////////////////////////////////////////////////////////
	//
	// MEMBERS
	//
	//////////////////////////////////////////////////////////////////////////////////////////////////

	private Activity		       mActivity        = null;
	/**
	 * Consumable SKUs registered through load; their purchases are consumed after being reported.
	 */
	private List<String>		 mConsumables     = Lists.newArrayList();
	/**
	 * Non-consumable SKUs; owned purchases of these are reported on every successful inventory
	 * query and are never consumed.
	 */
	private List<String>		 mNonconsumables  = Lists.newArrayList();
	private IabHelper              mIabHelper       = null;
	/**
	 * Owned consumable purchases waiting to be consumed. onQueryInventoryFinished fills the list
	 * and onConsumeFinished trims it.
	 */
	private List<Purchase>		 mPendingPurchases    = Lists.newArrayList();
	/**
	 * Price strings from successful inventory queries, keyed by SKU and read by getPrice.
	 */
	private final Map<String,String>	mProductPrices    = Maps.newHashMap();
	private String			       mStoreKey        = null;
	/**
	 * Set while setup, a purchase flow or an inventory query is outstanding. refresh and restore
	 * skip their query while it is true.
	 */
	private boolean				       mBusy			= false;

	//////////////////////////////////////////////////////////////////////////////////////////////////
	//
	// JNI
	//
	//////////////////////////////////////////////////////////////////////////////////////////////////
	private native void onProductsLoaded(boolean failed);
	/**
	 * Receives the SKU of each purchase that passed the payload check or that an inventory query
	 * found owned, so the same SKU can be reported more than once.
	 */
	private native void onPurchased(String id);

	//////////////////////////////////////////////////////////////////////////////////////////////////
	//
	// CONSTRUCTOR
	//
	//////////////////////////////////////////////////////////////////////////////////////////////////

	public GooglePlayStore(Activity activity, String key) {
		// Each construction replaces the instance that the static calls reach.
		sInstance = this;
		mActivity = activity;
		mStoreKey = key;
		
		// The helper object
		mBusy = true;
		// mBusy was set just before this, so refresh or restore calls made during setup are
		// dropped until onIabSetupFinished clears the flag.
		mIabHelper = new IabHelper(mActivity, mStoreKey);
		
		// Start
		mIabHelper.startSetup(this);
	}

	/**
	 * Once the helper is nulled, buy, refreshPurchases and handleActivityResult do nothing, and a
	 * purchase launch that is already posted returns without starting.
	 */
	public void onDestroy()
	{
		if (mIabHelper != null)
		{
			mIabHelper.dispose();
			mIabHelper = null;
		}
	}
	
	/**
	 * The developer payload sent with a purchase and checked when its result arrives: the hex form
	 * of the SKU's String.hashCode. For example, "a".hashCode() is 97, which gives "61".
	 */
	private String getPayloadFromSku ( String sku ) 
	{ 
		return Integer.toHexString(sku.hashCode()); 
	}
	
	//////////////////////////////////////////////////////////////////////////////////////////////////
	//
	// Configuration
	//
	//////////////////////////////////////////////////////////////////////////////////////////////////

	public void load(String sku, boolean is_consumable)
	{
		// Add to consumables or non-consumables
		if (is_consumable)
			mConsumables.add(sku);
		else
			mNonconsumables.add(sku);
	}
	
	/**
	 * Returns true as soon as the launch is scheduled, not when the purchase completes; the
	 * outcome arrives later in onIabPurchaseFinished.
	 */
	public boolean buy(String sku)
	{
		boolean ret = false;
		if (mIabHelper != null)
		{
			// Math.random is below 1, so the code falls in 0 to Integer.MAX_VALUE - 1. The helper
			// later matches this request code when handleActivityResult forwards the result.
			final int requestCode = (int)(Integer.MAX_VALUE * Math.random());
			// Launch purchase flow
			mBusy = true;

			// The launch is posted to the main looper with a 100 ms delay, so it runs on the main
			// thread whichever thread called buy.
			Handler handler = new Handler(Looper.getMainLooper());
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					// Nothing is launched if onDestroy ran during the delay
					if (mIabHelper == null)
						return;
					String payload = getPayloadFromSku(sku);
					mIabHelper.launchPurchaseFlow(mActivity, sku, requestCode, GooglePlayStore.this, payload);

				}
			}, 100);
			ret = true;
		}
		
		return ret;
	}
	
	/**
	 * Null for any SKU that has not had product details in a successful query.
	 */
	public String getPrice(String sku)
	{
		String ret = null;
		if (mProductPrices.containsKey(sku))
			ret = mProductPrices.get(sku);
		
		return ret;
	}
	
	/**
	 * Forwards activity results to the billing helper
	 */
	public boolean handleActivityResult (int requestCode, int resultCode, Intent data)
	{
		boolean ret = false;
		// True only when the helper handled the result; always false once the helper is disposed.
		if (mIabHelper != null)
			ret = mIabHelper.handleActivityResult(requestCode, resultCode, data);

		return ret;
	}
	
	public void refreshPurchases()
	{
		// Sync
		if (mIabHelper != null)
		{
			// The query list holds consumables first, then non-consumables. The result arrives in
			// onQueryInventoryFinished, which clears mBusy.
			mBusy = true;
			List<String> skus = Lists.newArrayList();
			skus.addAll(mConsumables);
			skus.addAll(mNonconsumables);
			mIabHelper.queryInventoryAsync(true,skus,this);
		}
	}

	/**
	 * A call made while mBusy is set is dropped, not queued.
	 */
	public void refresh()
	{
		// Verbose logging
		Log.d(getClass().getSimpleName(), "refresh()");
		
		// Refresh purchases
		if (mBusy == false)
			refreshPurchases();
	}

	/**
	 * Same behavior as refresh: one query, and only when nothing is in flight.
	 */
	public void restore()
	{
		// Verbose logging
		Log.d(getClass().getSimpleName(), "restore()");
		
		// Refresh purchases
		if (mBusy == false)
			refreshPurchases();
	}

	//////////////////////////////////////////////////////////////////////////////////////////////////
	//
	// JNI Calls
	//
	//////////////////////////////////////////////////////////////////////////////////////////////////

	public static void Buy(String sku) { Log.d(GooglePlayStore.class.getSimpleName(), "Buy()"); GetInstance().buy(sku); }
	/**
	 * Like Buy above, each static entry point logs and forwards to the current instance.
	 */
	public static String GetPrice(String sku) { Log.d(GooglePlayStore.class.getSimpleName(), "GetPrice()"); return GetInstance().getPrice(sku); }
	public static void LoadConsumable(String sku) { Log.d(GooglePlayStore.class.getSimpleName(), "LoadConsumable()"); GetInstance().load(sku,true); }
	public static void LoadNonConsumable(String sku) { Log.d(GooglePlayStore.class.getSimpleName(), "LoadNonConsumable()"); GetInstance().load(sku,false); }
	public static void Refresh() { Log.d(GooglePlayStore.class.getSimpleName(), "Refresh()"); GetInstance().refresh(); }
	public static void Restore() { Log.d(GooglePlayStore.class.getSimpleName(), "Restore()"); GetInstance().restore(); }

	//////////////////////////////////////////////////////////////////////////////////////////////////
	//
	// Result Handling
	//
	//////////////////////////////////////////////////////////////////////////////////////////////////

	// Callback for when a purchase is finished
	@Override
	public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
		// mBusy is cleared on failure as well as success, so later refreshes are allowed either
		// way.
		Log.d(this, "onIabPurchaseFinished()");
		mBusy = false;

		if (result.isFailure())
			Log.d(this, "Error purchasing: " + result);
		else
        {
			// Process consumables
            if ( mConsumables.contains(purchase.getSku()) )
            {
                // The purchase is accepted only when its returned payload equals the one buy
                // derived from the SKU. On a mismatch it is logged and neither consumed nor
                // reported.
                String devPayloadFromSku = getPayloadFromSku(purchase.getSku());
                String devPayloadFromPurchase = purchase.getDeveloperPayload();
                if (devPayloadFromSku.contentEquals(devPayloadFromPurchase))
                {
                    // Consumption is only started here. onPurchased runs immediately afterwards,
                    // without waiting for onConsumeFinished.
                    mIabHelper.consumeAsync(purchase, this);
					// We propagate the buy
					onPurchased(purchase.getSku());
                }
                else
                {
                    // No intente hacer esto
                    Log.e(this, "In-App purchase error when receiving purchase");
                    Log.e(this, "[%s, %s, %s]", purchase.getSku(), purchase.getDeveloperPayload(), getPayloadFromSku(purchase.getSku()));
                }
            }

			// Procese nonconsumables
            if (mNonconsumables.contains(purchase.getSku()) )
            {
                // Same payload check as for consumables, but the purchase is reported and kept
                // rather than consumed. A SKU registered in both lists passes through both
                // branches.
                String devPayloadFromSku = getPayloadFromSku(purchase.getSku());
                String devPayloadFromPurchase = purchase.getDeveloperPayload();
                if (devPayloadFromSku.contentEquals(devPayloadFromPurchase))
                {
					// We propagate the buy
					onPurchased(purchase.getSku());
                }
                else
                {
                    // No intente hacer esto
                    Log.e(this, "In-App purchase error when receiving purchase");
                    Log.e(this, "[%s, %s, %s]", purchase.getSku(), purchase.getDeveloperPayload(), getPayloadFromSku(purchase.getSku()));
                }
            }
		}
	}

	@Override
	public void onConsumeFinished(Purchase purchase, IabResult result) {
		Log.v(this, "onConsumeFinished(%s, %s)", purchase.getSku(), result.getMessage());

		if (result.isFailure())
			Log.d(this, "Error consuming purchase: " + result);

		// On success, the first pending entry with the same SKU is removed. Then the next pending
		// purchase is consumed; if none remain after a success and nothing is busy, the inventory
		// is queried again.
		if (result.isSuccess())
		{
			if (mConsumables.contains(purchase.getSku()))
			{
				Log.v(this, "Purchase %s consumed", purchase.getSku());
				for (int i=0; i<mPendingPurchases.size(); i++)
				{
					Purchase p = mPendingPurchases.get(i);
					if ( p.getSku().contentEquals(purchase.getSku()))
					{
						mPendingPurchases.remove(i);
						break;
					}
				}
			}
		}

		// Consume all pending purchases
		if (!mPendingPurchases.isEmpty())
			mIabHelper.consumeAsync(mPendingPurchases.get(0), this);
		// Otherwise, after a successful consume, refresh the purchases
		else if (mBusy == false && result.isSuccess())
			refreshPurchases();
	}

	@Override
	public void onIabSetupFinished(IabResult result) {
		Log.v(this, "onIabSetupFinished(%s)", result.getMessage());

		// mBusy is cleared before it is tested, so the test passes whenever it is reached and
		// every successful setup leads to an inventory query.
		mBusy = false;

		if (result.isFailure())
		{
			// Oh noes, there was a problem.
			Log.d(this, "Problem setting up In-app Billing: " + result);
		}
		else if (mBusy == false)
			refreshPurchases();
	}

	@Override
	public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
		Log.d(this, "onQueryInventoryFinished(%s)", result.getMessage());

		mBusy = false;

		if (result.isFailure())
		{
			Log.d(this, "Problem querying inventory: " + result);
			// Native code is told that loading failed; stored prices and pending purchases are
			// left unchanged.
			onProductsLoaded(true);
		}
		else
		{
			Log.d(this, "Getting product details " + inventory.getAllOwnedSkus().size());
			for (String productId : inventory.getAllProductSkus())
			{
				Log.d(this, "Detected product: " + productId);
				if (inventory.hasDetails(productId))
				{
					// Only SKUs that have details get a price entry, and prices stored earlier for
					// other SKUs remain.
					SkuDetails details = inventory.getSkuDetails(productId);
					Log.d(this, details.getTitle() + ":" + details.getPrice());

					// Añadir el precio
					mProductPrices.put(productId, details.getPrice());
				}
			}

			// ------------------------------------------------------------------------------------------------
			//
            // Recorrer todas las compras
			//
            // ------------------------------------------------------------------------------------------------
			for ( Purchase p : inventory.getAllPurchases() )
			{
				// Only purchases with state 0 and a registered SKU are acted on; purchases of
				// unregistered SKUs are ignored.
				if (p.getPurchaseState() == 0 && mConsumables.contains(p.getSku()))
				{
					// Añadir la compra
					mPendingPurchases.add(p);
				}
				else if (p.getPurchaseState() == 0 && mNonconsumables.contains(p.getSku()))
				{
					// Procesar la compra
					onPurchased(p.getSku());
				}
			}

			// Consumir todas las compras
			while (!mPendingPurchases.isEmpty())
			{
				// Each pending purchase is reported and removed right after its consumption
				// starts, so the list is empty when this loop ends.
				mIabHelper.consumeAsync(mPendingPurchases.get(0),this);
				onPurchased(mPendingPurchases.get(0).getSku());
				mPendingPurchases.remove(0);
			}

            // Sent after prices are stored and purchases reported, so native code has both by the
            // time it learns that loading succeeded.
            onProductsLoaded(false);

		}
	}
}
