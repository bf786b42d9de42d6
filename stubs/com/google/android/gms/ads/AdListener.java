// Stand-in for Google Mobile Ads (not served): banner events; the stand-in only ever reports failures.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(LoadAdError error) {
    }
}
