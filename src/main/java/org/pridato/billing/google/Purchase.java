package org.pridato.billing.google;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase, parsed from the purchase data JSON of the billing service.
 */
public class Purchase {

    /** The product identifier. */
    private final String mSku;

    /** The purchase state: 0 purchased, 1 canceled, 2 refunded. */
    private final int mPurchaseState;

    /** The developer payload sent with the purchase. */
    private final String mDeveloperPayload;

    /** The token that identifies the purchase, used to consume it. */
    private final String mToken;

    /**
     * Constructor.
     * 
     * @param aJson
     *            the purchase data
     * @throws JSONException
     *             if the data is not a purchase
     */
    public Purchase(final String aJson) throws JSONException {
        JSONObject lJson = new JSONObject(aJson);
        this.mSku = lJson.getString("productId");
        this.mPurchaseState = lJson.optInt("purchaseState");
        this.mDeveloperPayload = lJson.optString("developerPayload");
        this.mToken = lJson.optString("purchaseToken");
    }

    public String getSku() {
        return this.mSku;
    }

    public int getPurchaseState() {
        return this.mPurchaseState;
    }

    public String getDeveloperPayload() {
        return this.mDeveloperPayload;
    }

    public String getToken() {
        return this.mToken;
    }
}
