/*
 * Shows the banner and asks it for an ad, or hides it, always on the activity's UI thread. The
 * request is a test request whenever the shared isTestMode flag is true.
 */
package com.cs.findinganonymous;

import android.app.Activity;
import android.view.View;

import com.google.ads.AdRequest;
import com.google.ads.AdView;

/**
 * Shows or hides the banner. In test mode the banner asks for test ads.
 */
public class AdCatalogUtils {

	/**
	 * This is read when the Runnable runs, not when showAds is called, so a change made before the
	 * UI thread gets to it still counts.
	 */
	public static boolean isTestMode = false;

	/**
	 * Callers may be on any thread (DrawView retries from a Timer), so the work runs on the
	 * activity's UI thread.
	 */
	public static void showAds(Activity activity, final AdView adView, final boolean show) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (show) {
					AdRequest adRequest = new AdRequest();
					adRequest.setTesting(isTestMode);
					adView.setVisibility(View.VISIBLE);
					adView.loadAd(adRequest);
				} else {
					adView.setVisibility(View.GONE);
				}
			}
		});
	}
}
