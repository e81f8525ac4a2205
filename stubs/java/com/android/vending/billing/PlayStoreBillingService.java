package com.android.vending.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Play Store's in-app billing service, for running the library off a device. It
 * serves the catalogue of products (SKU, title, price) given by whoever installs it and takes no
 * payment: its purchase screen always comes back canceled by the user. It starts with no purchases;
 * owned ones (data and signature) are added by tests alone, and consuming removes them.
 */
public class PlayStoreBillingService extends IInAppBillingService.Stub {

    private static final int OK = 0;
    private static final int USER_CANCELED = 1;
    private static final int BILLING_UNAVAILABLE = 3;
    private static final int ITEM_UNAVAILABLE = 4;
    private static final int ITEM_NOT_OWNED = 8;

    private final Context context;
    private final Map<String, String[]> catalogue = new LinkedHashMap<String, String[]>();
    private final List<String[]> purchases = new ArrayList<String[]>();

    /** Each product is {SKU, title, price}. */
    public PlayStoreBillingService(Context context, String[]... products) {
        this.context = context;
        for (String[] product : products) {
            catalogue.put(product[0], product);
        }
    }

    /** An owned purchase: its JSON data and the signature of that data. */
    public void addPurchase(String data, String signature) throws JSONException {
        JSONObject json = new JSONObject(data);
        purchases.add(new String[] { json.getString("productId"), json.optString("purchaseToken"), data, signature });
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return apiVersion >= 3 && "inapp".equals(type) ? OK : BILLING_UNAVAILABLE;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
            throws RemoteException {
        ArrayList<String> details = new ArrayList<String>();
        try {
            for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
                String[] product = catalogue.get(sku);
                if (product != null) {
                    details.add(new JSONObject().put("productId", sku).put("type", type)
                            .put("title", product[1]).put("price", product[2]).toString());
                }
            }
        } catch (JSONException e) {
            throw new RemoteException(e.getMessage());
        }
        Bundle answer = answer(OK);
        answer.putStringArrayList("DETAILS_LIST", details);
        return answer;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        if (!catalogue.containsKey(sku)) {
            return answer(ITEM_UNAVAILABLE);
        }
        Intent screen = new Intent(context, PurchaseScreen.class).putExtra("productId", sku);
        Bundle answer = answer(OK);
        answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, screen,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        return answer;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> skus = new ArrayList<String>();
        ArrayList<String> data = new ArrayList<String>();
        ArrayList<String> signatures = new ArrayList<String>();
        for (String[] purchase : purchases) {
            skus.add(purchase[0]);
            data.add(purchase[2]);
            signatures.add(purchase[3]);
        }
        Bundle answer = answer(OK);
        answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return answer;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        for (String[] purchase : purchases) {
            if (purchase[1].equals(purchaseToken)) {
                purchases.remove(purchase);
                return OK;
            }
        }
        return ITEM_NOT_OWNED;
    }

    private static Bundle answer(int responseCode) {
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", responseCode);
        return answer;
    }

    /** The purchase screen: no payment is taken, so it comes back canceled by the user. */
    public static class PurchaseScreen extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setResult(RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", USER_CANCELED));
            finish();
        }
    }
}
