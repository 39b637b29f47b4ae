/*
 * Checks how FindingActivity starts and stops as a whole. It covers the landscape window without a
 * title and the order of preview, overlay and banner in its layout. It also checks the two log
 * lines the EasyTracker stub writes for start and stop. The banner tests cover a retry after a
 * failed live load, a test-mode ad reaching the overlay, and hiding. Because the ad stub fails
 * live requests and answers test ones, the banner's path can be followed without a network.
 */
package com.cs.findinganonymous;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.google.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/**
 * The start, analytics and the banner, as FindingActivity joins them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class FindingActivityTest {

	private static ViewGroup layout(FindingActivity activity) {
		return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	@Test
	public void startsLandscapeWithoutTitleWithPreviewOverlayAndBanner() {
		FindingActivity activity = Robolectric.buildActivity(FindingActivity.class).setup().get();

		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
		assertTrue(activity.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
		ViewGroup layout = layout(activity);
		assertTrue(layout.getChildAt(0) instanceof SurfaceView);
		assertTrue(layout.getChildAt(1) instanceof DrawView);
		assertTrue(layout.getChildAt(2) instanceof AdView);
		// The leading slash means the folder lies under external storage, where CameraJobsTest
		// finds the saved photo in DCIM/Finding Anonymous.
		assertEquals("/DCIM/Finding Anonymous", FindingActivity.DEFAULT_IMAGE_FOLDER);
	}

	@Test
	public void analyticsLogsTheStartWithTheTrackingIdAndTheStop() {
		// Log lines from earlier tests in the same run would otherwise be counted.
		ShadowLog.clear();
		ActivityController<FindingActivity> controller = Robolectric.buildActivity(FindingActivity.class).setup();
		// Stopping must reach activityStop, which gives the second line.
		controller.pause().stop();

		// Joining with newlines makes the assert demand exactly these two lines in this order.
		String logged = "";
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("EasyTracker")) {
			logged += item.msg + "\n";
		}
		assertEquals("screen view com.cs.findinganonymous.FindingActivity for UA-00000000-0\n"
				+ "activity stopped com.cs.findinganonymous.FindingActivity\n", logged);
	}

	@Test
	public void failedBannerIsLoadedAgainAbout5sLater() throws Exception {
		FindingActivity activity = Robolectric.buildActivity(FindingActivity.class).setup().get();
		View adView = layout(activity).getChildAt(2);
		// The live load of onCreate has failed; the retry shows the banner again.
		adView.setVisibility(View.GONE);

		// These are real sleeps because the retry is timed by the wall clock. Its result is posted
		// to the main looper, which idle() then runs. GONE at 4 s and VISIBLE by 5.5 s places the
		// retry between the two.
		Thread.sleep(4000);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, adView.getVisibility());
		Thread.sleep(1500);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, adView.getVisibility());
	}

	@Test
	public void testModeBannerReachesDrawViewAndHides() {
		FindingActivity activity = Robolectric.buildActivity(FindingActivity.class).setup().get();
		AdView adView = (AdView) layout(activity).getChildAt(2);
		View drawView = layout(activity).getChildAt(1);

		// Clearing the flag means only invalidations from here on count.
		shadowOf(drawView).clearWasInvalidated();
		AdCatalogUtils.showAds(activity, adView, true);
		// idle() runs the answer AdView posted. A live request fails, and the overlay is not
		// redrawn.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(shadowOf(drawView).wasInvalidated());

		AdCatalogUtils.isTestMode = true;
		AdCatalogUtils.showAds(activity, adView, true);
		shadowOf(Looper.getMainLooper()).idle();
		// A test request succeeds, and the activity's listener redraws the overlay.
		assertTrue(shadowOf(drawView).wasInvalidated());

		// No idle() is needed here: on the main thread runOnUiThread runs the hiding at once.
		AdCatalogUtils.showAds(activity, adView, false);
		assertEquals(View.GONE, adView.getVisibility());
	}
}
