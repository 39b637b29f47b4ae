/*
 * Drives FindingActivity's camera work under Robolectric. Each test builds the activity and finds
 * the preview surface and the DrawView overlay in its layout. Most then send the surface callbacks
 * that open the camera. After that they render the overlay into bitmaps and tap it. Pixels, camera
 * parameters, the saved file and the started intents show the result. Static photo fields outlive
 * one activity, so they are cleared before every test. Because the overlay drops quick repeat
 * touches, a second tap waits in tapLater.
 */
package com.cs.findinganonymous;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.Camera.Face;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;

/**
 * The camera jobs, run from FindingActivity as Android starts it. Robolectric's camera is the
 * device: the test hands it what a device would (JPEG bytes, faces, a max zoom). In landscape the
 * overlay is 470x320, so its buttons are 40 px squares: plus at the top right, camera at the middle
 * right, minus at the bottom right, share at the top left, and the thumbnail 120 px at the bottom
 * left.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraJobsTest {

	/**
	 * This is the mask colour painted over each face. The drawn view is compared with it exactly,
	 * but the saved JPEG only through near, because compression shifts colours.
	 */
	private static final int YELLOW = 0xFFFFD600;

	private FindingActivity activity;
	private SurfaceHolder holder;
	private DrawView drawView;
	/**
	 * This is set only by openPreview, so it stays null in tests that never open the preview.
	 */
	private Camera camera;

	@Before
	public void start() {
		// The last photo is kept in static fields, shared by every test.
		ReflectionHelpers.setStaticField(FindingActivity.class, "filePhoto", null);
		// They are cleared before buildActivity so that nothing the activity does during setup
		// sees a photo from an earlier test.
		ReflectionHelpers.setStaticField(DrawView.class, "bmp", null);
		ReflectionHelpers.setStaticField(DrawView.class, "simbolPhoto", null);
		activity = Robolectric.buildActivity(FindingActivity.class).setup().get();
		// Child 0 of the layout is the preview SurfaceView and child 1 is the overlay, the same
		// order FindingActivityTest asserts.
		ViewGroup layout = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		holder = ((SurfaceView) layout.getChildAt(0)).getHolder();
		drawView = (DrawView) layout.getChildAt(1);
	}

	/** The system creates and sizes the preview's surface. */
	private ShadowCamera openPreview() {
		// The calls follow the order Android uses: created first, then changed with the 470x320
		// landscape size that the picture size is matched against.
		activity.surfaceCreated(holder);
		activity.surfaceChanged(holder, PixelFormat.RGBA_8888, 470, 320);
		// The camera is read from the activity's private field so tests can check its parameters
		// and its shadow.
		camera = ReflectionHelpers.getField(activity, "camera");
		return shadowOf(camera);
	}

	/**
	 * This also runs DrawView's drawing. Tests draw once before their first tap, so the buttons
	 * have been laid out before touches arrive.
	 */
	private Bitmap draw() {
		Bitmap bitmap = Bitmap.createBitmap(drawView.getWidth(), drawView.getHeight(), Bitmap.Config.ARGB_8888);
		drawView.draw(new Canvas(bitmap));
		return bitmap;
	}

	/**
	 * Only an ACTION_DOWN is sent and no up follows, so the overlay must act on the down alone,
	 * which the zoom test relies on.
	 */
	private void tap(float x, float y) {
		long now = SystemClock.uptimeMillis();
		drawView.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
	}

	/** DrawView drops a touch within 600 ms of the last one by the wall clock. */
	private void tapLater(float x, float y) throws InterruptedException {
		// This is a real sleep because the filter reads the wall clock, which Robolectric's clock
		// does not move; 650 leaves 50 ms over the window.
		Thread.sleep(650);
		tap(x, y);
	}

	/**
	 * Only rect is set, in camera coordinates from -1000 to 1000.
	 */
	private static Face face(int left, int top, int right, int bottom) {
		Face face = new Face();
		face.rect = new Rect(left, top, right, bottom);
		return face;
	}

	private static boolean near(int color, int expected) {
		// Each channel must be within 39 of the expected value and alpha is ignored, so 0xFFFFD600
		// decoded as (250, 210, 10) still matches.
		return Math.abs(Color.red(color) - Color.red(expected)) < 40
				&& Math.abs(Color.green(color) - Color.green(expected)) < 40
				&& Math.abs(Color.blue(color) - Color.blue(expected)) < 40;
	}

	/**
	 * At 640x480 this is wider than the view, so the saved photo's 470 px width shows the shot was
	 * scaled to the view.
	 */
	private static byte[] jpeg(int color) {
		Bitmap photo = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
		photo.eraseColor(color);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
		return out.toByteArray();
	}

	@Test
	public void previewOpensPicksSizeStartsFaceDetectionAndStops() {
		ShadowCamera shadowCamera = openPreview();

		assertSame(holder, shadowCamera.getPreviewDisplay());
		assertEquals(320, camera.getParameters().getPictureSize().width);
		assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());
		assertTrue(shadowCamera.isPreviewing());
		// This reads the android Camera's private face-detection flag by reflection.
		assertTrue((Boolean) ReflectionHelpers.getField(camera, "mFaceDetectionRunning"));

		// Back only has to stop the preview; release is checked after surfaceDestroyed, so these
		// asserts keep this order.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(shadowCamera.isPreviewing());
		activity.surfaceDestroyed(holder);
		assertTrue(shadowCamera.isReleased());
	}

	@Test
	public void getBestSizeTakesTheClosestWidthThenALargerSizeThatFits() {
		// Traced for a 470x320 surface. Case 1: the width gaps are 150, 170 and 330, so 320x240 is
		// closest and fits. Case 2: 480 misses 470 by 10 against 400's 70, so 480x360 wins even
		// though it is too wide. Case 3: 470x100 is exact, but 400x300 also fits and has the
		// larger area, 120000 against 47000.
		String[][] cases = {
				// sizes offered, size picked for a 470x320 surface
				{"320x240,640x480,800x600", "320x240"},
				// the closest width wins even when it does not fit, unless a fitting one is larger
				{"480x360,400x300", "480x360"},
				{"470x100,400x300", "400x300"},
		};
		ShadowCamera shadowCamera = openPreview();
		for (String[] c : cases) {
			// This rewrites the sizes the camera offers, then resends surfaceChanged so the
			// activity picks again on the same camera.
			camera.getParameters().set("picture-size-values", c[0]);
			activity.surfaceChanged(holder, PixelFormat.RGBA_8888, 470, 320);
			Camera.Size size = camera.getParameters().getPictureSize();
			assertEquals(c[1], size.width + "x" + size.height);
		}
		// Picking a new size leaves the preview running.
		assertTrue(shadowCamera.isPreviewing());
	}

	@Test
	public void eachFaceIsCoveredByAMask() {
		// No preview is opened: the faces go straight to onFaceDetection with a null camera.
		activity.onFaceDetection(new Face[] {face(-600, -400, -200, 0), face(100, -400, 500, 0)}, null);
		Bitmap overlay = draw();

		// Camera coordinates -1000..1000 map onto the 470x320 view.
		assertEquals(YELLOW, overlay.getPixel(141, 128));
		assertEquals(YELLOW, overlay.getPixel(305, 128));
		assertFalse(overlay.getPixel(223, 128) == YELLOW);
	}

	@Test
	public void zoomButtonsStepBy5WithinTheCameraRange() throws Exception {
		openPreview();
		// The zoom is read back from this one Parameters object, so the test relies on the
		// activity changing the same object the camera hands out.
		Camera.Parameters parameters = camera.getParameters();
		parameters.set("zoom-supported", "true");
		// These keys turn zoom on with a maximum of 12, so two steps of 5 from 0 would pass it.
		parameters.set("max-zoom", "12");
		draw();

		tap(450, 20);
		assertEquals(5, parameters.getZoom());
		tap(450, 300);
		assertEquals("a tap within 600 ms is dropped", 5, parameters.getZoom());
		tapLater(450, 300);
		assertEquals(0, parameters.getZoom());

		// Clamped at 0 and at the max zoom.
		assertFalse(activity.zoomOut());
		assertEquals(0, parameters.getZoom());
		parameters.setZoom(10);
		// 10 + 5 gives 15, which is above 12, so zoomIn clamps to 12 instead of refusing. Only the
		// next call, made at 12, returns false.
		activity.zoomIn();
		assertEquals(12, parameters.getZoom());
		assertFalse(activity.zoomIn());
		assertEquals(12, parameters.getZoom());
	}

	@Test
	public void photoIsSavedWithTheOverlayAndShownUntilTheCameraButtonAgain() throws Exception {
		ShadowCamera shadowCamera = openPreview();
		activity.onFaceDetection(new Face[] {face(-600, -400, -200, 0)}, null);
		draw();

		// Robolectric's camera hands the JPEG callback no bytes, so this shot fails to save: the
		// preview and the buttons hidden for it come back.
		tap(450, 160);
		assertNull(ReflectionHelpers.getStaticField(FindingActivity.class, "filePhoto"));
		assertTrue(shadowCamera.isPreviewing());
		Bitmap buttons = draw();
		// (445, 5) lies inside the plus button, so this pixel shows the buttons are drawn again.
		assertEquals(0xFF1B5E20, buttons.getPixel(445, 5));
		assertFalse(buttons.getPixel(450, 160) == 0);

		// A device hands it the photo.
		final Camera.PictureCallback save = activity.jpegCallback;
		// The activity's own callback is wrapped to receive a red JPEG. This works only because
		// the activity reads the public field when the shot is taken.
		activity.jpegCallback = (data, c) -> save.onPictureTaken(jpeg(Color.RED), c);
		// tapLater is needed because the failed shot's tap came less than 600 ms earlier.
		tapLater(450, 160);

		File saved = ReflectionHelpers.getStaticField(FindingActivity.class, "filePhoto");
		assertEquals(new File(Environment.getExternalStorageDirectory(), "DCIM/Finding Anonymous"),
				saved.getParentFile());
		assertTrue(saved.getName().matches("\\d{8}_\\d{6}\\.jpg"));
		Bitmap photo = BitmapFactory.decodeFile(saved.getPath());
		// The width is 470, the view's width, not the JPEG's 640.
		assertEquals(470, photo.getWidth());
		// (300, 250) is clear of the mask and of every button, so it shows the shot itself.
		assertTrue(near(photo.getPixel(300, 250), Color.RED));
		// The buttons were hidden for the shot; the mask was not.
		assertTrue(near(photo.getPixel(450, 20), Color.RED));
		assertTrue(near(photo.getPixel(450, 160), Color.RED));
		// The mask at the first face's centre was drawn over the shot.
		assertTrue(near(photo.getPixel(141, 128), YELLOW));
		// After saving, the preview stays stopped while the photo is shown.
		assertFalse(shadowCamera.isPreviewing());
		Bitmap shown = draw();
		// (60, 290) lies inside the 120 px thumbnail at the bottom left.
		assertTrue(near(shown.getPixel(60, 290), Color.RED));
		// While the photo is shown the plus button is not drawn at all.
		assertEquals(0, shown.getPixel(450, 20));

		// The camera button still answers and brings back both the preview and the buttons.
		tapLater(450, 160);
		assertTrue(shadowCamera.isPreviewing());
		assertEquals(0xFF1B5E20, draw().getPixel(445, 5));
	}

	@Test
	public void thumbnailOpensTheSavedPhotoInTheGallery() throws Exception {
		ShadowActivity shadowActivity = shadowOf(activity);
		openPreview();
		draw();
		// No photo exists yet, so the thumbnail starts nothing.
		tap(60, 260);
		assertNull(shadowActivity.getNextStartedActivity());

		// The callback is called directly, as after a shot, with no tap on the camera button.
		activity.jpegCallback.onPictureTaken(jpeg(Color.BLUE), camera);
		draw();
		// The first tap on the thumbnail was less than 600 ms before.
		tapLater(60, 260);

		File photo = ReflectionHelpers.getStaticField(FindingActivity.class, "filePhoto");
		// Saving broadcasts a media scan for the new file; it is the first broadcast this activity
		// sent.
		Intent scan = shadowOf(activity.getApplication()).getBroadcastIntents().get(0);
		assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
		assertEquals(Uri.fromFile(photo), scan.getData());
		ShadowActivity.IntentForResult gallery = shadowActivity.getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_VIEW, gallery.intent.getAction());
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, gallery.intent.getData());
		assertEquals(1234, gallery.requestCode);
	}

	@Test
	public void shareButtonOffersTheStoreLink() {
		// No preview is needed: the share button works on the drawn overlay alone.
		draw();
		tap(20, 20);

		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		assertEquals("Finding Anonymous", send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Finding Anonymous https://play.google.com/store/apps/details?id=com.cs.findinganonymous",
				send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void combineImagesPutsSecondRightOfFirstInTheirTwoWidths() {
		// Both bitmaps are 50 high, so only the widths and the join are tested.
		Bitmap narrow = Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888);
		narrow.eraseColor(Color.RED);
		Bitmap wide = Bitmap.createBitmap(200, 50, Bitmap.Config.ARGB_8888);
		wide.eraseColor(Color.BLUE);

		Bitmap combined = activity.combineImages(narrow, wide);
		// The widths add, 100 + 200 = 300. The first bitmap covers x from 0 to its width minus 1,
		// and the second starts at that width.
		assertEquals(300, combined.getWidth());
		assertEquals(Color.RED, combined.getPixel(99, 25));
		assertEquals(Color.BLUE, combined.getPixel(100, 25));
		assertEquals(Color.BLUE, combined.getPixel(299, 25));

		// Swapped, the join moves to 200, the first bitmap's width.
		combined = activity.combineImages(wide, narrow);
		assertEquals(300, combined.getWidth());
		assertEquals(Color.BLUE, combined.getPixel(199, 25));
		assertEquals(Color.RED, combined.getPixel(200, 25));
	}
}
