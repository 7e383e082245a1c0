// Stand-in for the Audience Network ad SDK (com.facebook.ads), which is not served here: only the
// members that the app calls, and no ad is ever filled. See README.md, "Stand-ins".
package com.facebook.ads;

import android.content.Context;

public class InterstitialAd implements Ad {
    public InterstitialAd(Context context, String placementId) {
    }

    public void setAdListener(AbstractAdListener listener) {
    }

    // No network here: the ad is never filled, so the listener is never told it loaded.
    public void loadAd() {
    }

    // Nothing is loaded, so nothing shows.
    public boolean show() {
        return false;
    }
}
