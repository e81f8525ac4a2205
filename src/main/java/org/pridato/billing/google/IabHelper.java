package org.pridato.billing.google;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;
import com.google.common.collect.Lists;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.pridato.util.Log;

/**
 * Talks to Google Play's in-app billing service (API version 3, products of type "inapp"). Every
 * listener is called later on the main thread, never inside the call, so that calls can be chained
 * from inside callbacks. A purchase counts only when its signature verifies against the public key.
 */
public class IabHelper {

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult aResult);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult aResult, Purchase aPurchase);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase aPurchase, IabResult aResult);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult aResult, Inventory aInventory);
    }

    /** The billing API version. */
    private static final int API_VERSION = 3;

    /** The type of the products. */
    private static final String ITEM_TYPE = "inapp";

    /** The key of the response code in the service's bundles and intents. */
    private static final String RESPONSE_CODE = "RESPONSE_CODE";

    private static final int OK = Response.BILLING_RESPONSE_RESULT_OK.getValue();

    /** The context that binds to the service. */
    private final Context mContext;

    /** The base64 encoded public key that signs the purchases. */
    private final String mPublicKey;

    /** Posts the work and the listeners to the main thread. */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    /** The billing service, once setup has succeeded. */
    private IInAppBillingService mService = null;

    /** The connection to the billing service. */
    private ServiceConnection mConnection = null;

    /** The request code of the purchase flow in progress. */
    private int mRequestCode = 0;

    /** The listener of the purchase flow in progress. */
    private OnIabPurchaseFinishedListener mPurchaseListener = null;

    /**
     * Constructor.
     * 
     * @param aContext
     *            the context
     * @param aBase64PublicKey
     *            the application's public key, base64 encoded
     */
    public IabHelper(final Context aContext, final String aBase64PublicKey) {
        this.mContext = aContext;
        this.mPublicKey = aBase64PublicKey;
    }

    /**
     * Binds to the billing service and asks whether billing is supported.
     * 
     * @param aListener
     *            told of the result
     */
    public void startSetup(final OnIabSetupFinishedListener aListener) {
        this.mConnection = new ServiceConnection() {

            @Override
            public void onServiceConnected(final ComponentName aName, final IBinder aBinder) {
                IInAppBillingService lService = IInAppBillingService.Stub.asInterface(aBinder);
                int lCode;
                try {
                    lCode = lService.isBillingSupported(API_VERSION, IabHelper.this.mContext.getPackageName(), ITEM_TYPE);
                } catch (RemoteException e) {
                    lCode = Response.ERROR_REMOTE_EXCEPTION.getValue();
                }
                if (lCode == OK) {
                    IabHelper.this.mService = lService;
                }
                aListener.onIabSetupFinished(new IabResult(lCode, "Setup"));
            }

            @Override
            public void onServiceDisconnected(final ComponentName aName) {
                IabHelper.this.mService = null;
            }
        };

        Intent lIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        lIntent.setPackage("com.android.vending");
        if (!this.mContext.bindService(lIntent, this.mConnection, Context.BIND_AUTO_CREATE)) {
            this.mHandler.post(new Runnable() {

                @Override
                public void run() {
                    aListener.onIabSetupFinished(new IabResult(
                            Response.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE.getValue(), "Setup: no billing service"));
                }
            });
        }
    }

    /**
     * Unbinds from the service. Listeners not yet called are dropped.
     */
    public void dispose() {
        this.mHandler.removeCallbacksAndMessages(null);
        if (this.mConnection != null) {
            this.mContext.unbindService(this.mConnection);
        }
        this.mConnection = null;
        this.mService = null;
        this.mPurchaseListener = null;
    }

    /**
     * Reads the owned purchases and, when asked, the details of the owned and the listed products.
     * 
     * @param aQuerySkuDetails
     *            whether to read the details
     * @param aMoreSkus
     *            the products whose details are read besides the owned ones
     * @param aListener
     *            told of the result and the inventory
     */
    public void queryInventoryAsync(final boolean aQuerySkuDetails, final List<String> aMoreSkus,
            final QueryInventoryFinishedListener aListener) {
        this.mHandler.post(new Runnable() {

            @Override
            public void run() {
                Inventory lInventory = new Inventory();
                IabResult lResult = queryInventory(lInventory, aQuerySkuDetails, aMoreSkus);
                aListener.onQueryInventoryFinished(lResult, lInventory);
            }
        });
    }

    private IabResult queryInventory(final Inventory aInventory, final boolean aQuerySkuDetails,
            final List<String> aMoreSkus) {
        if (this.mService == null) {
            return new IabResult(Response.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE.getValue(), "Inventory");
        }
        String lPackage = this.mContext.getPackageName();
        try {
            String lContinuation = null;
            do {
                Bundle lOwned = this.mService.getPurchases(API_VERSION, lPackage, ITEM_TYPE, lContinuation);
                int lCode = getResponseCode(lOwned);
                List<String> lData = lOwned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                List<String> lSignatures = lOwned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                if (lCode != OK || lData == null || lSignatures == null) {
                    return new IabResult((lCode != OK) ? lCode : Response.ERROR_BAD_RESPONSE.getValue(), "Purchases");
                }
                for (int i = 0; i < lData.size(); i++) {
                    if (!verify(lData.get(i), lSignatures.get(i))) {
                        return new IabResult(Response.ERROR_VERIFICATION_FAILED.getValue(), "Purchases");
                    }
                    aInventory.addPurchase(new Purchase(lData.get(i)));
                }
                lContinuation = lOwned.getString("INAPP_CONTINUATION_TOKEN");
            } while (!TextUtils.isEmpty(lContinuation));

            // The service is asked for no details when there is no product to ask about.
            ArrayList<String> lSkus = Lists.newArrayList(aInventory.getAllOwnedSkus());
            for (String lSku : aMoreSkus) {
                if (!lSkus.contains(lSku)) {
                    lSkus.add(lSku);
                }
            }
            if (aQuerySkuDetails && !lSkus.isEmpty()) {
                Bundle lQuery = new Bundle();
                lQuery.putStringArrayList("ITEM_ID_LIST", lSkus);
                Bundle lDetails = this.mService.getSkuDetails(API_VERSION, lPackage, ITEM_TYPE, lQuery);
                int lCode = getResponseCode(lDetails);
                List<String> lList = lDetails.getStringArrayList("DETAILS_LIST");
                if (lCode != OK || lList == null) {
                    return new IabResult((lCode != OK) ? lCode : Response.ERROR_BAD_RESPONSE.getValue(), "Product details");
                }
                for (String lJson : lList) {
                    aInventory.addSkuDetails(new SkuDetails(lJson));
                }
            }
            return new IabResult(OK, "Inventory");
        } catch (RemoteException e) {
            return new IabResult(Response.ERROR_REMOTE_EXCEPTION.getValue(), "Inventory");
        } catch (JSONException e) {
            return new IabResult(Response.ERROR_BAD_RESPONSE.getValue(), "Inventory");
        }
    }

    /**
     * Gets the buy intent of a product and starts it. The activity forwards its result to
     * handleActivityResult.
     * 
     * @param aActivity
     *            the activity that starts the purchase screen
     * @param aSku
     *            the product identifier
     * @param aRequestCode
     *            the request code of the purchase screen
     * @param aListener
     *            told of the result and the purchase
     * @param aPayload
     *            the developer payload, given back in the purchase
     */
    public void launchPurchaseFlow(final Activity aActivity, final String aSku, final int aRequestCode,
            final OnIabPurchaseFinishedListener aListener, final String aPayload) {
        int lCode = Response.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE.getValue();
        try {
            if (this.mService != null) {
                Bundle lBuy = this.mService.getBuyIntent(API_VERSION, this.mContext.getPackageName(), aSku,
                        ITEM_TYPE, aPayload);
                lCode = getResponseCode(lBuy);
                if (lCode == OK) {
                    PendingIntent lIntent = lBuy.getParcelable("BUY_INTENT");
                    this.mRequestCode = aRequestCode;
                    this.mPurchaseListener = aListener;
                    aActivity.startIntentSenderForResult(lIntent.getIntentSender(), aRequestCode, new Intent(), 0, 0, 0);
                    return;
                }
            }
        } catch (RemoteException e) {
            lCode = Response.ERROR_REMOTE_EXCEPTION.getValue();
        } catch (IntentSender.SendIntentException e) {
            this.mPurchaseListener = null;
            lCode = Response.ERROR_SEND_INTENT_FAILED.getValue();
        }
        finishPurchase(aListener, new IabResult(lCode, "Purchase of " + aSku), null);
    }

    /**
     * Takes back the result of the purchase screen.
     * 
     * @param aRequestCode
     *            the request code
     * @param aResultCode
     *            the result code
     * @param aData
     *            the data: the response code, the purchase data and its signature
     * @return true if the result was the purchase flow's, false otherwise
     */
    public boolean handleActivityResult(final int aRequestCode, final int aResultCode, final Intent aData) {
        if (aRequestCode != this.mRequestCode || this.mPurchaseListener == null) {
            return false;
        }
        OnIabPurchaseFinishedListener lListener = this.mPurchaseListener;
        this.mPurchaseListener = null;

        int lCode = (aData != null) ? getResponseCode(aData.getExtras()) : Response.ERROR_BAD_RESPONSE.getValue();
        Purchase lPurchase = null;
        if (aResultCode == Activity.RESULT_OK && lCode == OK) {
            String lData = aData.getStringExtra("INAPP_PURCHASE_DATA");
            try {
                if (lData == null) {
                    lCode = Response.ERROR_UNKNOWN.getValue();
                } else if (!verify(lData, aData.getStringExtra("INAPP_DATA_SIGNATURE"))) {
                    lCode = Response.ERROR_VERIFICATION_FAILED.getValue();
                } else {
                    lPurchase = new Purchase(lData);
                }
            } catch (JSONException e) {
                lCode = Response.ERROR_BAD_RESPONSE.getValue();
            }
        } else if (lCode == OK) {
            lCode = (aResultCode == Activity.RESULT_CANCELED) ? Response.ERROR_USER_CANCELLED.getValue()
                    : Response.ERROR_UNKNOWN_PURCHASE_RESPONSE.getValue();
        }
        finishPurchase(lListener, new IabResult(lCode, "Purchase"), lPurchase);
        return true;
    }

    private void finishPurchase(final OnIabPurchaseFinishedListener aListener, final IabResult aResult,
            final Purchase aPurchase) {
        this.mHandler.post(new Runnable() {

            @Override
            public void run() {
                aListener.onIabPurchaseFinished(aResult, aPurchase);
            }
        });
    }

    /**
     * Consumes a purchase by its token, so that it can be bought again.
     * 
     * @param aPurchase
     *            the purchase
     * @param aListener
     *            told of the purchase and the result
     */
    public void consumeAsync(final Purchase aPurchase, final OnConsumeFinishedListener aListener) {
        this.mHandler.post(new Runnable() {

            @Override
            public void run() {
                int lCode = Response.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE.getValue();
                if (TextUtils.isEmpty(aPurchase.getToken())) {
                    lCode = Response.ERROR_MISSING_TOKEN.getValue();
                } else if (IabHelper.this.mService != null) {
                    try {
                        lCode = IabHelper.this.mService.consumePurchase(API_VERSION,
                                IabHelper.this.mContext.getPackageName(), aPurchase.getToken());
                    } catch (RemoteException e) {
                        lCode = Response.ERROR_REMOTE_EXCEPTION.getValue();
                    }
                }
                aListener.onConsumeFinished(aPurchase, new IabResult(lCode, "Consuming " + aPurchase.getSku()));
            }
        });
    }

    /**
     * The response code of a bundle from the service; none stands for success.
     */
    private static int getResponseCode(final Bundle aBundle) {
        Object lCode = (aBundle != null) ? aBundle.get(RESPONSE_CODE) : null;
        return (lCode instanceof Number) ? ((Number) lCode).intValue() : OK;
    }

    /**
     * Checks the purchase data's signature (SHA1withRSA) against the public key.
     */
    private boolean verify(final String aData, final String aSignature) {
        try {
            PublicKey lKey = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(this.mPublicKey, Base64.DEFAULT)));
            Signature lSignature = Signature.getInstance("SHA1withRSA");
            lSignature.initVerify(lKey);
            lSignature.update(aData.getBytes("UTF-8"));
            if (lSignature.verify(Base64.decode(aSignature, Base64.DEFAULT))) {
                return true;
            }
        } catch (Exception e) {
            Log.e(this, "Signature check failed: %s", e);
        }
        Log.e(this, "Purchase not verified: %s", aData);
        return false;
    }
}
