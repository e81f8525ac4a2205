/*
 * Admob puts a banner ad and an interstitial ad on one activity and acts as the AdListener for
 * both. The constructor adds the banner to the activity's content frame, requests both ads with
 * the same test-device list, and then hides the banner. showBannerAd and hideBannerAd switch its
 * visibility through posted tasks. onPause, onResume and onDestroy pass through to the banner
 * only. showInterstitialAd shows the loaded interstitial and then requests the next one, and the
 * listener callbacks only log.
 */
package org.pridato.ads;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdRequest.Builder;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.common.collect.Lists;

import java.util.List;

import org.pridato.util.Log;

/**
 * One instance listens to both ads, so a callback cannot tell whether the banner or the
 * interstitial raised it.
 */
public class Admob extends AdListener {

    private AdView mAdView;

    private InterstitialAd mInterstitial;

    private final String mBannerAdUnitId;

    private final String mInterstitialUnitId;

    private List<String> mTestDevices;

    public Admob (Activity aActivity, String aBannerAdUnitId, String aInterstitialUnitId,
            List<String> aTestDevices) {
        super();
        mBannerAdUnitId = aBannerAdUnitId;
        mInterstitialUnitId = aInterstitialUnitId;
        // The copied list is read by every ad request, including each interstitial reload that
        // showInterstitialAd starts later.
        mTestDevices = Lists.newArrayList(aTestDevices);

        loadBannerAd(aActivity);
        loadInterstitialAd(aActivity);

        // The banner still loads while hidden, and it stays invisible until showBannerAd is
        // called.
        hideBannerAd();
    }

    private void loadBannerAd(final Activity aActivity) {
        Log.d(this.getClass().getSimpleName(), "loadBannerAd()");
        mAdView = new AdView(aActivity);
        mAdView.setAdUnitId(mBannerAdUnitId);
        mAdView.setAdSize(AdSize.SMART_BANNER);
        // Banner events reach the overridden callbacks below, which only log them.
        mAdView.setAdListener(this);
        // The banner is laid over the activity's content frame at bottom-left. That root has to be
        // a FrameLayout.
        FrameLayout layout = aActivity.findViewById(android.R.id.content);
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.LEFT | Gravity.BOTTOM;
        layout.addView(mAdView, params);
        layout.bringChildToFront(mAdView);

        Builder lBuilder = new AdRequest.Builder();
        // Each listed device ID is marked as a test device, so requests from those devices are
        // served test ads.
        for (String lTestDevice : mTestDevices) {
            lBuilder.addTestDevice(lTestDevice);
        }
        mAdView.loadAd(lBuilder.build());
    }

    private void loadInterstitialAd(final Context aContext) {
        Log.d(this.getClass().getSimpleName(), "loadInterstitialAd()");
        mInterstitial = new InterstitialAd(aContext);
        mInterstitial.setAdUnitId(mInterstitialUnitId);
        mInterstitial.setAdListener(this);

        Builder lBuilder = new AdRequest.Builder();
        for (String lTestDevice : mTestDevices) {
            lBuilder.addTestDevice(lTestDevice);
        }
        mInterstitial.loadAd(lBuilder.build());

    }

    public void hideBannerAd() {
        Log.d(this.getClass().getSimpleName(), "hideBannerAd()");
        // View.post runs the change on the UI thread, so this method can be called from a thread
        // other than the UI thread.
        this.mAdView.post(new Runnable() {

            @Override
            public void run() {
                Admob.this.mAdView.setVisibility(View.INVISIBLE);
            }
        });
    }

    @Override
    public void onAdLoaded() {
        super.onAdLoaded();
        Log.d(this.getClass().getSimpleName(), "onAdLoaded()");
    }

    @Override
    public void onAdFailedToLoad(int errorCode) {
        super.onAdFailedToLoad(errorCode);
        // If the code matches none of the four cases, errorReason stays empty and the log reads
        // "onAdFailedToLoad()".
        String errorReason = "";
        switch (errorCode) {
        case AdRequest.ERROR_CODE_INTERNAL_ERROR:
            errorReason = "Internal error";
            break;
        case AdRequest.ERROR_CODE_INVALID_REQUEST:
            errorReason = "Invalid request";
            break;
        case AdRequest.ERROR_CODE_NETWORK_ERROR:
            errorReason = "Network Error";
            break;
        case AdRequest.ERROR_CODE_NO_FILL:
            errorReason = "No fill";
            break;
        }
        Log.d(this.getClass().getSimpleName(), String.format("onAdFailedToLoad(%s)", errorReason));
    }

    @Override
    public void onAdOpened() {
        super.onAdOpened();
        Log.d(this.getClass().getSimpleName(), "onAdOpened()");
    }

    @Override
    public void onAdClosed() {
        super.onAdClosed();
        Log.d(this.getClass().getSimpleName(), "onAdClosed()");
    }

    @Override
    public void onAdLeftApplication() {
        super.onAdLeftApplication();
        Log.d(this.getClass().getSimpleName(), "onAdLeftApplication()");
    }

    /**
     * Only the banner is destroyed here. The interstitial has no matching call.
     */
    public void onDestroy() {
        Log.d(this.getClass().getSimpleName(), "onDestroy()");
        mAdView.destroy();
    }

    public void onPause() {
        Log.d(this.getClass().getSimpleName(), "onPause()");
        mAdView.pause();
    }

    public void onResume() {
        Log.d(this.getClass().getSimpleName(), "onResume()");
        mAdView.resume();
    }

    public void showBannerAd() {
        Log.d(this.getClass().getSimpleName(), "showBannerAd()");
        this.mAdView.post(new Runnable() {

            @Override
            public void run() {
                Admob.this.mAdView.setVisibility(View.VISIBLE);
            }
        });
    }

    public void showInterstitialAd(final Activity aActivity) {
        Log.d(this.getClass().getSimpleName(), "showInterstitialAd()");

        // The runnable is posted to the activity's content view so that isLoaded, show and the
        // reload run on the UI thread.
        aActivity.findViewById(android.R.id.content).post(new Runnable() {

            @Override
            public void run() {
                // If the ad has not finished loading, nothing is shown, and the call below still
                // replaces mInterstitial with a new InterstitialAd that starts a fresh load.
                if (mInterstitial.isLoaded()) {
                    mInterstitial.show();
                }
                // an interstitial can only be shown once, so request the next one
                loadInterstitialAd(aActivity);
            }
        });

    }
}
