package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the Mobile Ads SDK's AdListener: the five callbacks, empty, and the answer to a
 * load that AdView and InterstitialAd share.
 */
public class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdOpened() {
    }

    public void onAdClosed() {
    }

    public void onAdLeftApplication() {
    }

    /** Answers a load later on the main thread: loaded, or an invalid request without an ad unit id. */
    static void answerLoad(final String adUnitId, final AdListener listener, final Runnable loaded) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (adUnitId == null || adUnitId.isEmpty()) {
                    if (listener != null) listener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
                    return;
                }
                loaded.run();
                if (listener != null) listener.onAdLoaded();
            }
        });
    }
}
