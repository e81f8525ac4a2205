package org.pridato.billing.google;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

/**
 * The owned purchases and the product details read by an inventory query.
 */
public class Inventory {

    /** The details by product identifier. */
    private final Map<String, SkuDetails> mSkuDetails = Maps.newLinkedHashMap();

    /** The owned purchases by product identifier. */
    private final Map<String, Purchase> mPurchases = Maps.newLinkedHashMap();

    /**
     * @return the identifiers of the owned products
     */
    public List<String> getAllOwnedSkus() {
        return Lists.newArrayList(this.mPurchases.keySet());
    }

    /**
     * @return the identifiers of every product known: those with details, then the owned ones
     */
    public List<String> getAllProductSkus() {
        List<String> lSkus = Lists.newArrayList(this.mSkuDetails.keySet());
        for (String lSku : this.mPurchases.keySet()) {
            if (!lSkus.contains(lSku)) {
                lSkus.add(lSku);
            }
        }
        return lSkus;
    }

    public boolean hasDetails(final String aSku) {
        return this.mSkuDetails.containsKey(aSku);
    }

    public SkuDetails getSkuDetails(final String aSku) {
        return this.mSkuDetails.get(aSku);
    }

    public List<Purchase> getAllPurchases() {
        return Lists.newArrayList(this.mPurchases.values());
    }

    void addSkuDetails(final SkuDetails aDetails) {
        this.mSkuDetails.put(aDetails.getSku(), aDetails);
    }

    void addPurchase(final Purchase aPurchase) {
        this.mPurchases.put(aPurchase.getSku(), aPurchase);
    }
}
