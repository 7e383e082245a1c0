/*
 * Builds Audience Network ads for an activity. The two interstitial methods differ only in
 * placement, and each ad shows itself once it loads. showBanner adds a bottom banner and tags it,
 * so that destroyBanner can find it later through the window's view tree without keeping a
 * reference. Calling destroyBanner before any banner exists does nothing.
 */
package com.selvanex.bodyweightdiary;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.facebook.ads.AbstractAdListener;
import com.facebook.ads.Ad;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.facebook.ads.InterstitialAd;

/**
 * Audience Network ads of the activity: an interstitial at the start and on leaving, and a banner
 * at the bottom of the screen.
 */
public class Ads {
    private static final String INTERSTITIAL_PLACEMENT = "bodyweightdiary_interstitial";
    private static final String RETURN_PLACEMENT = "bodyweightdiary_return";
    private static final String BANNER_PLACEMENT = "bodyweightdiary_banner";
    private static final String BANNER_TAG = "banner";

    public static void showInterstitial(Activity activity) {
        loadAndShow(new InterstitialAd(activity, INTERSTITIAL_PLACEMENT));
    }

    public static void showReturnInterstitial(Activity activity) {
        loadAndShow(new InterstitialAd(activity, RETURN_PLACEMENT));
    }

    // The interstitial shows once the network fills it.
    private static void loadAndShow(final InterstitialAd interstitial) {
        // The listener is set before loadAd so that the loaded callback reaches show(). Only
        // onAdLoaded is overridden, so a failed load shows nothing.
        interstitial.setAdListener(new AbstractAdListener() {
            @Override
            public void onAdLoaded(Ad ad) {
                interstitial.show();
            }
        });
        interstitial.loadAd();
    }

    public static void showBanner(Activity activity) {
        AdView banner = new AdView(activity, BANNER_PLACEMENT, AdSize.BANNER_HEIGHT_50);
        // This tag is the only link between this method and destroyBanner.
        banner.setTag(BANNER_TAG);
        // The FrameLayout parameters span the full width and use Gravity.BOTTOM, which pins the
        // banner to the bottom edge over the existing content.
        activity.addContentView(banner, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM));
        banner.loadAd();
    }

    public static void destroyBanner(Activity activity) {
        // The whole decor view is searched. If the banner was added more than once, this finds
        // only one of them.
        View banner = activity.getWindow().getDecorView().findViewWithTag(BANNER_TAG);
        // The banner is null when showBanner never ran for this activity.
        if (banner != null)
            ((AdView) banner).destroy();
    }
}
