// Stand-in for the Audience Network ad SDK (com.facebook.ads), which is not served here: only the
// members that the app calls, and no ad is ever filled. See README.md, "Stand-ins".
package com.facebook.ads;

import android.content.Context;
import android.widget.RelativeLayout;

// A banner that stays empty, so it takes no room on the screen.
public class AdView extends RelativeLayout implements Ad {
    public AdView(Context context, String placementId, AdSize adSize) {
        super(context);
    }

    public void loadAd() {
    }

    public void destroy() {
    }
}
