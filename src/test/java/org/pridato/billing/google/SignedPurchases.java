package org.pridato.billing.google;

import android.util.Base64;

import com.android.vending.billing.PlayStoreBillingService;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

/**
 * Tests only: a key pair of the tests' own, and purchases signed with it, so that the billing
 * stand-in can own paid purchases that verify.
 */
public final class SignedPurchases {

    private static final KeyPair KEYS = generate();

    /** The public key, base64 encoded, as a game hands it to the store. */
    public static final String PUBLIC_KEY = Base64.encodeToString(KEYS.getPublic().getEncoded(), Base64.NO_WRAP);

    private static KeyPair generate() {
        try {
            KeyPairGenerator lGenerator = KeyPairGenerator.getInstance("RSA");
            lGenerator.initialize(1024);
            return lGenerator.generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The purchase data of a completed purchase. */
    public static String purchase(final String aSku, final String aPayload, final String aToken) throws Exception {
        return new JSONObject().put("productId", aSku).put("purchaseState", 0).put("developerPayload", aPayload)
                .put("purchaseToken", aToken).toString();
    }

    /** The signature of the data, with the tests' private key. */
    public static String sign(final String aData) throws Exception {
        Signature lSignature = Signature.getInstance("SHA1withRSA");
        lSignature.initSign(KEYS.getPrivate());
        lSignature.update(aData.getBytes("UTF-8"));
        return Base64.encodeToString(lSignature.sign(), Base64.NO_WRAP);
    }

    /** A billing stand-in whose first three consumes fail as with no network; it counts every consume. */
    public static class FailingConsumes extends PlayStoreBillingService {
        public int mConsumes = 0;

        public FailingConsumes(final String[]... aCatalogue) {
            super(RuntimeEnvironment.getApplication(), aCatalogue);
        }

        @Override
        public int consumePurchase(final int aApiVersion, final String aPackageName, final String aToken) {
            // 2: service unavailable, the network connection is down
            return (++mConsumes < 4) ? 2 : super.consumePurchase(aApiVersion, aPackageName, aToken);
        }
    }

    /** Makes the stand-in own a signed, completed purchase whose payload is the one the stores send. */
    public static void own(final PlayStoreBillingService aBilling, final String aSku, final String aToken) throws Exception {
        String lData = purchase(aSku, Integer.toHexString(aSku.hashCode()), aToken);
        aBilling.addPurchase(lData, sign(lData));
    }
}
