/*
 * A landscape, full-screen camera screen that stacks a preview SurfaceView, the DrawView overlay
 * and a banner ad in a FrameLayout. Surface callbacks open the camera, pick a picture size, and
 * start the preview plus face detection, whose results are passed to the overlay. The overlay
 * calls back through IFind to zoom, take a picture, restart the preview or open the gallery. A
 * JPEG from takePicture is scaled to the display and passed through ImageUtils' read and put pixel
 * steps. It is then overlaid with a snapshot of the layout, saved under DCIM, and shown in the
 * overlay while the preview is stopped.
 */
package com.cs.findinganonymous;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.Camera.Face;
import android.hardware.Camera.FaceDetectionListener;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.PictureCallback;
import android.hardware.Camera.ShutterCallback;
import android.hardware.Camera.Size;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.cs.findinganonymous.util.IFind;
import com.cs.findinganonymous.util.ImageUtils;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.google.analytics.tracking.android.EasyTracker;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The Finding class receives and draw two layers (preview and drawing zone) over
 * a surfaceView
 */
public class FindingActivity extends Activity implements
		SurfaceHolder.Callback, IFind, FaceDetectionListener {
	/**
	 * Set in onCreate to DCIM plus the app name, and save appends it to the external storage root.
	 */
	public static String DEFAULT_IMAGE_FOLDER = null;
	private SurfaceHolder mHolder;
	private Camera camera;
	private SurfaceView surfaceView = null;
	private DrawView dv;
	/**
	 * The last saved file, which onTouchPhoto scans before opening the gallery.
	 */
	private static File filePhoto = null;
	private FrameLayout alParent;
	/**
	 * Tracks whether face detection is running, so onface can toggle it.
	 */
	private boolean facedection = false;
	private final int ZOOM_INTERVAL = 5;
	/**
	 * Only caches the level, because zoomIn and zoomOut re-read it from the camera before changing
	 * it.
	 */
	private int zoom = 0;

	private AdView adView;

	/**** listeners of camera ***/
	ShutterCallback shutterCallback = new ShutterCallback() {
		@Override
		public void onShutter() {
		}
	};

	PictureCallback rawCallback = new PictureCallback() {
		@Override
		public void onPictureTaken(byte[] data, Camera camera) {
		}
	};

	/**
	 * Only the JPEG callback does any work, and its data is the input to save.
	 */
	PictureCallback jpegCallback = new PictureCallback() {
		@Override
		public void onPictureTaken(byte[] data, Camera camera) {
			save(data);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DEFAULT_IMAGE_FOLDER = File.separator + Environment.DIRECTORY_DCIM
				+ File.separator + getString(R.string.app_name);

		//Boolean that allows test mode in Adcatalogutils
		AdCatalogUtils.isTestMode = false;
		
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		surfaceView = new SurfaceView(this);
		mHolder = surfaceView.getHolder();
		mHolder.addCallback(this);
		mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

		alParent = new FrameLayout(this);
		
		alParent.setLayoutParams(new LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));

		alParent.addView(surfaceView);

		// Create an ad.
		
		String MY_AD_UNIT_ID = getString(R.string.MY_AD_UNIT_ID);
		adView = new AdView(this, AdSize.SMART_BANNER, MY_AD_UNIT_ID);
		adView.setGravity(Gravity.BOTTOM);
		
		RelativeLayout.LayoutParams lay = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lay.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		
		// showAds runs before the DrawView exists, and DrawView then sets itself as the ad
		// listener.
		AdCatalogUtils.showAds(FindingActivity.this, adView, true);
		
		dv = new DrawView(this, this, adView);
		alParent.addView(dv);
		// The order of addView sets the z-order: preview at the bottom, overlay above it, and the
		// ad on top.
		alParent.addView(adView, lay);
		setContentView(this.alParent);

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (dv != null) {

		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			// Stops the preview on a back press that is not a key repeat, then lets the default
			// handling run.
			camera.stopPreview();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (dv != null) {
			dv.invalidate();
		}
	}

	/**
	 * 
	 * @param data
	 */
	public void saveImage(byte[] data) {
		final byte[] fdata = data;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				save(fdata);
			}
		});
	}

	/**
	 * 
	 * @param first
	 * @param second
	 * @return image
	 */
	public Bitmap combineImages(Bitmap first, Bitmap second) {
		// Places the two bitmaps side by side: the width is their sum and the height comes from
		// the wider one. For example, 400x300 and 200x500 give 600x300.
		int width = 0;
		int height = 0;
		if (first.getWidth() > second.getWidth()) {
			width = first.getWidth() + second.getWidth();
			height = first.getHeight();
		} else {
			width = first.getWidth() + second.getWidth();
			height = second.getHeight();
		}
		Bitmap combined = Bitmap.createBitmap(width, height,
				Bitmap.Config.ARGB_8888);
		Canvas comboImage = new Canvas(combined);
		comboImage.drawBitmap(first, 0f, 0f, null);
		comboImage.drawBitmap(second, first.getWidth(), 0f, null);
		return combined;
	}
	
	private void save(byte[] data){
		try{
			
			View view = alParent;
			// Snapshots the layout's drawing cache. DrawView hid the buttons before calling
			// takephoto, so they are absent from this image.
			view.setDrawingCacheEnabled(true);
			view.buildDrawingCache();
	    Bitmap bmpBotones = view.getDrawingCache();
	    
	    Rect frame = new Rect();
			view.getWindowVisibleDisplayFrame(frame);
			// The visible frame's top is treated as the status bar height and cropped off the
			// snapshot. With top 0 on a 1280x720 display, the crop keeps the whole 1280x720.
			int statusBarHeight = frame.top;
			
			int width = getWindowManager().getDefaultDisplay().getWidth();
			int height = getWindowManager().getDefaultDisplay().getHeight();
			bmpBotones = Bitmap.createBitmap(bmpBotones, 0, statusBarHeight, width, height - statusBarHeight);
			
			view.destroyDrawingCache();
			
			
	    String filename = ImageUtils.buildFileName();
				File storagePath = new File(
						Environment.getExternalStorageDirectory()
								+ DEFAULT_IMAGE_FOLDER);

				storagePath.mkdirs();
			Bitmap bmpOriginal = BitmapFactory.decodeByteArray(data, 0, data.length);
			// Scaling to the display size makes the photo line up pixel for pixel with the
			// snapshot when overlaid, and the false filter flag selects nearest-neighbour
			// sampling.
			Bitmap bmpEncoded = Bitmap.createScaledBitmap(bmpOriginal, width, height, false);
			String file1Path = storagePath + File.separator + filename;
			
			
//			/////encode bmpEncoded/////////////
			byte[] pixelsData = ImageUtils.readPixels(bmpEncoded);
			ImageUtils.putPixels(bmpEncoded,pixelsData);
			
//			////overLayer///////////////
			Bitmap bmpMerged = overlayImages(bmpEncoded, bmpBotones);
			
//			////save the result/////////
			filePhoto = ImageUtils.saveBitmap(bmpMerged, file1Path);
			
//			////////show the result////////////
			camera.stopPreview();
			dv.setBmp(bmpMerged);
			dv.enableCamera(true);
			dv.invalidate();
			// Face detection is running at this point, so onface stops it, waits a second, and
			// starts it again.
			onface();
		}catch(Exception ex){
			// On any failure, the buttons hidden for the shot come back and the preview resumes
			// instead of showing a result.
			dv.enableButtons(true);
			dv.invalidate();
			camera.startPreview();
		}	
	}

	/**
	 * 
	 * @param bmp
	 * @param bmp2
	 * @return image
	 */
	private Bitmap overlayImages(Bitmap bmp, Bitmap bmp2) {
		// The result takes the size and config of the first bitmap, and the second is drawn at the
		// origin over it, clipped to that size.
		Bitmap bmOverlay = Bitmap.createBitmap(bmp.getWidth(),bmp.getHeight(), bmp.getConfig());
		Canvas canvas = new Canvas(bmOverlay);
		canvas.drawBitmap(bmp, new Matrix(), null);
		canvas.drawBitmap(bmp2, new Matrix(), null);
		return bmOverlay;
	}

	/**
	 * Any size whose width is closer to the target than all before it becomes the result. Sizes
	 * fitting within both width and height also replace it when their area is larger, so later
	 * entries can overwrite earlier picks. For a 1280x720 target with 1600x1200 then 1280x720, the
	 * first scores 320 and the second scores 0, so the second wins. An empty list gives null.
	 */
	private Size getBestSize(ArrayList<Size> sizelist, int width, int height) {
		Size result = null;
		int betterScore = 10000;
		for (Size size : sizelist) {
			int score = Math.abs(size.width - width);
			if (betterScore > score) {
				betterScore = score;
				result = size;
			}
			if ((size.width > width) || (size.height > height)) {
				continue;
			}
			if (result == null) {
				result = size;
			} else {
				int resultArea = result.width * result.height;
				int newArea = size.width * size.height;
				if (newArea > resultArea) {
					result = size;
				}
			}
		}

		return (result);
	}

	/**
	 * SurfaceHolder.Callback
	 */

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		if (camera != null) {

			try {

				Parameters parameters = camera.getParameters();
				ArrayList<Size> lSize = (ArrayList<Size>) parameters
						.getSupportedPictureSizes();

				Size optimalSize = getBestSize(lSize, surfaceView.getWidth(),
						surfaceView.getHeight());
				// A null optimalSize throws here, and the catch skips the parameter update while
				// finally still starts the preview.
				parameters.setPictureSize(optimalSize.width, optimalSize.height);
				parameters.setFlashMode(Parameters.FLASH_MODE_OFF);
				// "orientation" is set as a raw string key and value, not through a typed setter.
				parameters.set("orientation", "portrait");

				camera.setParameters(parameters);
			} catch (Exception ex) {

			} finally {
				// The preview and face detection start whether or not the parameters were applied.
				// If that fails, the preview is restarted once without face detection.
				try {
					camera.startPreview();
					onface();
				} catch (Exception e) {
					camera.stopPreview();
					camera.startPreview();
				}
			}
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		try {
			// Camera.open() with no argument opens the first back-facing camera, and any failure
			// finishes the activity.
			camera = Camera.open();
			camera.setPreviewDisplay(mHolder);
		} catch (Exception ex) {
			finish();
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Stops the preview and releases the camera so it is free once the surface is gone.
		if (camera != null) {
			camera.stopPreview();
			camera.release();
		}
	}

	/**
	 * GoogleAnalytics hits
	 */
	@Override
	public void onStart() {
		super.onStart();
		EasyTracker.getInstance().activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this); 
	}

	/**
	 * IFind
	 */

	@Override
	public void takephoto() {
		if (camera != null) {
			// The camera calls the shutter, raw and JPEG callbacks in that order, and only the
			// JPEG one does any work.
			camera.takePicture(shutterCallback, rawCallback, jpegCallback);
		}
	}

	@Override
	public void restartView() {
		if (camera != null) {
			camera.startPreview(); 
		}
	}

	@Override
	public void onTouchPhoto(Bitmap bmp) {
		// Broadcasts a media scan for the saved file so it can show up in the media store, then
		// opens the image gallery.
		if (filePhoto != null) {

			Intent mediaScanIntent = new Intent(
					Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);

			Uri contentUri = Uri.fromFile(filePhoto);
			mediaScanIntent.setData(contentUri);
			sendBroadcast(mediaScanIntent);

			Intent viewIntent = new Intent(Intent.ACTION_VIEW,
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			startActivityForResult(viewIntent, 1234);
		}
	}

	@Override
	public boolean zoomIn() {
		boolean ret = false;

		if (camera != null) {
			Camera.Parameters parameters = camera.getParameters();
			int maxZoom = parameters.getMaxZoom();

			zoom = parameters.getZoom();
			// Steps up by 5 while at least 5 below the maximum, otherwise clamps to the maximum
			// and returns false. With a maximum of 30, zoom 20 becomes 25 and returns true, while
			// 27 becomes 30 and returns false.
			if (zoom < (maxZoom - ZOOM_INTERVAL)) {
				zoom += ZOOM_INTERVAL;
				ret = true;
			} else {
				zoom = maxZoom;
			}

			parameters.setZoom(zoom);
			camera.setParameters(parameters);
		}

		return ret;
	}

	@Override
	public boolean zoomOut() {
		boolean ret = false;

		if (camera != null) {
			Camera.Parameters parameters = camera.getParameters();
			zoom = parameters.getZoom();

			// Steps down by 5 while zoom is at least 5, otherwise clamps to 0 and returns false.
			// For example, 3 becomes 0 and returns false.
			if (zoom >= ZOOM_INTERVAL) {
				zoom -= ZOOM_INTERVAL;
				ret = true;
			} else {
				zoom = 0;
			}

			parameters.setZoom(zoom);
			camera.setParameters(parameters);
		}

		return ret;

	}

	@Override
	public void onFaceDetection(Face[] faces, Camera camera) {
		if (dv != null) {
			// Arrays.asList wraps the array without copying it, and DrawView keeps this list until
			// the next detection.
			dv.setFaces(Arrays.asList(faces));
		}
	}

	/**
	 * Toggles face detection. When it is off, this registers the listener and starts detection.
	 * When it is on, this stops detection, sleeps one second on the calling thread, and calls
	 * itself, which now sees the flag off and starts it again, so a call while running acts as a
	 * restart.
	 */
	public void onface() {
		if (camera != null) {
			if (!facedection) {
				camera.setFaceDetectionListener(this);
				camera.startFaceDetection();
				facedection = true;
			} else {
				camera.stopFaceDetection();
				facedection = false;
				try {
					Thread.sleep(1000);
					onface();

				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
