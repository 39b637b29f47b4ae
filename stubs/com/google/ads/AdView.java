/*
 * Stand-in for the old AdMob SDK's banner view, which no registry serves. There is no ad network
 * here: a test request gets a blank banner, a live request fails with a network error. The answer
 * comes to the listener on the main thread.
 */
package com.google.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.widget.RelativeLayout;

public class AdView extends RelativeLayout implements Ad {

    private AdListener adListener;

    /**
     * adSize and adUnitId are ignored here, whereas the SDK uses them to size the banner and to
     * request ads for that unit.
     */
    public AdView(Activity activity, AdSize adSize, String adUnitId) {
        super(activity);
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(final AdRequest adRequest) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (adListener == null) {
                    return;
                }
                if (adRequest.isTesting()) {
                    adListener.onReceiveAd(AdView.this);
                } else {
                    adListener.onFailedToReceiveAd(AdView.this, AdRequest.ErrorCode.NETWORK_ERROR);
                }
            }
        });
    }
}
