package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Stand-in for the Mobile Ads SDK's banner view: a view group that shows a plain grey "Ad" strip
 * once loaded. It fetches nothing.
 */
public class AdView extends FrameLayout {

    private String adUnitId;
    private AdListener adListener;

    public AdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdSize(AdSize adSize) {
        setMinimumHeight((int) (adSize.heightDp * getResources().getDisplayMetrics().density));
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest request) {
        AdListener.answerLoad(adUnitId, adListener, new Runnable() {
            @Override
            public void run() {
                TextView label = new TextView(getContext());
                label.setText("Ad");
                label.setTextColor(Color.BLACK);
                label.setBackgroundColor(Color.LTGRAY);
                label.setGravity(Gravity.CENTER);
                removeAllViews();
                addView(label, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            }
        });
    }

    /**
     * Empty here, unlike the Mobile Ads SDK's AdView, which pauses and resumes the ad's refresh
     * and other work.
     */
    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
        removeAllViews();
        adListener = null;
    }
}
