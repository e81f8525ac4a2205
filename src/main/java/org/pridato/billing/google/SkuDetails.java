package org.pridato.billing.google;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The details of a product, parsed from the product JSON of the billing service.
 */
public class SkuDetails {

    /** The product identifier. */
    private final String mSku;

    /** The title. */
    private final String mTitle;

    /** The price, formatted with its currency. */
    private final String mPrice;

    /**
     * Constructor.
     * 
     * @param aJson
     *            the product details
     * @throws JSONException
     *             if the details are not a product
     */
    public SkuDetails(final String aJson) throws JSONException {
        JSONObject lJson = new JSONObject(aJson);
        this.mSku = lJson.getString("productId");
        this.mTitle = lJson.optString("title");
        this.mPrice = lJson.optString("price");
    }

    public String getSku() {
        return this.mSku;
    }

    public String getTitle() {
        return this.mTitle;
    }

    public String getPrice() {
        return this.mPrice;
    }
}
