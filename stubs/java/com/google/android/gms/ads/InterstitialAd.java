// Stand-in for Google Play Services' InterstitialAd: never loaded, shows nothing. Not the real library.
package com.google.android.gms.ads;

import android.content.Context;

public final class InterstitialAd {

    public InterstitialAd(Context context) {
    }

    // Nothing is ever loaded on this host.
    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }
}
