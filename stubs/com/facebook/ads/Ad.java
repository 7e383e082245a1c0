// Stand-in for the Audience Network ad SDK (com.facebook.ads), which is not served here: only the
// members that the app calls, and no ad is ever filled. See README.md, "Stand-ins".
package com.facebook.ads;

public interface Ad {
}
