/*
 * Checks under Robolectric that Admob puts a banner view over the activity's content, hidden until
 * showBannerAd, and that interstitials are shown and requested again. The checks count exact log
 * messages under the "Admob" tag, read after each ExampleGame.settle() call.
 */
package org.pridato.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdView;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.pridato.example.ExampleGame;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AdmobTest {

    /**
     * Counts only messages equal to the whole text, so "onAdOpened()" never matches a longer line;
     * it gives 0 when the tag has no logs.
     */
    private static int logged(String aMessage) {
        int lCount = 0;
        for (ShadowLog.LogItem lItem : ShadowLog.getLogsForTag("Admob")) {
            if (lItem.msg.equals(aMessage)) {
                lCount++;
            }
        }
        return lCount;
    }

    @Test
    public void bannerShowsOverTheContentAndALoadedInterstitialIsShownThenRequestedAgain() {
        Activity lActivity = Robolectric.buildActivity(Activity.class).setup().get();
        Admob lAdmob = new Admob(lActivity, "banner", "interstitial", Collections.<String>emptyList());
        ExampleGame.settle();

        FrameLayout lContent = lActivity.findViewById(android.R.id.content);
        // The banner is expected to be the last child added to the content frame.
        View lBanner = lContent.getChildAt(lContent.getChildCount() - 1);
        assertTrue(lBanner instanceof AdView);
        assertEquals(View.INVISIBLE, lBanner.getVisibility());
        lAdmob.showBannerAd();
        ExampleGame.settle();
        assertEquals(View.VISIBLE, lBanner.getVisibility());

        lAdmob.showInterstitialAd(lActivity);
        ExampleGame.settle();
        assertEquals(1, logged("onAdOpened()"));
        // Two load logs after one shown interstitial: one load before showing and one after it.
        assertEquals(2, logged("loadInterstitialAd()"));
        lAdmob.showInterstitialAd(lActivity);
        ExampleGame.settle();
        // A second show opening again proves the requested ad was loaded and used.
        assertEquals(2, logged("onAdOpened()"));
    }

    @Test
    public void loadFailuresAreLoggedWithTheirReason() {
        Activity lActivity = Robolectric.buildActivity(Activity.class).setup().get();
        new Admob(lActivity, "", "", Collections.<String>emptyList());
        ExampleGame.settle();

        // Both ids are empty, so two failures are expected, each logged with the reason text.
        assertEquals(2, logged("onAdFailedToLoad(Invalid request)"));
    }
}
