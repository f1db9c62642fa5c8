/* Stand-in for Google Mobile Ads (not served here): only what the app calls. A load delivers an ad at once. */
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    public static void initialize(Context context) {
    }
}
