/*
 * A transparent overlay view that sits above the camera preview. It scales detected face
 * rectangles from camera coordinates into view pixels and paints a mask bitmap on each one, and it
 * draws the zoom, camera, share and captured-photo buttons. Touches are tested against the
 * rectangles each button stored at its last draw and passed on to the IFind listener, which drives
 * the camera. The button bitmaps, the face mask list, the captured bitmap and the ad view are
 * static, so they are decoded once and shared by every instance. Ad load events trigger a repaint,
 * so button positions offset by the ad's height follow the banner.
 */
package com.cs.findinganonymous;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.hardware.Camera.Face;
import android.view.MotionEvent;
import android.view.SurfaceView;

import com.cs.findinganonymous.util.IFind;
import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdView;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class DrawView extends SurfaceView implements AdListener {

	/**
	 * Holds a single mask bitmap, since the constructor loop adds one, and onDraw draws element 0
	 * for every face.
	 */
	private static List<Simbol> listFaces = null;
	private static Simbol simbolPlus = null;
	private static Simbol simbolMinus = null;
	private static Simbol simbolCamera = null;
	private static Simbol simbolShare = null;
	private static Simbol simbolPhoto = null;
	/**
	 * Captured result. While it is non-null, the camera button returns to the preview instead of
	 * taking a picture.
	 */
	private static Bitmap bmp = null;
	private static AdView ad = null;
	private Thread t;
	private boolean correr;
	List<Face> faces = new ArrayList<Face>();
	private Paint textPaint = new Paint();
	/**
	 * Time of the last accepted touch, used to drop touches that arrive within 600 ms of it.
	 */
	private long lastClick = 0;
	Rect rect = new Rect();

	private Activity instance = null;
	private Activity activity;

	/**
	 * context must be an Activity, because it is cast both for starting the share chooser and for
	 * retrying ads.
	 */
	public DrawView(Context context, IFind listener, AdView adView) {
		super(context);
		parent = listener;

		activity = (Activity) context;

		instance = (Activity) context;
		ad = adView;
		this.textPaint.setARGB(255, 200, 0, 0);
		this.textPaint.setTextSize(60.0f);
		// A SurfaceView skips onDraw by default, and this lets invalidate() repaint the overlay.
		this.setWillNotDraw(false);

		// Static symbols are created only while null, so later instances reuse the bitmaps decoded
		// by the first one.
		if (simbolPlus == null) {
			simbolPlus = createSimbols(R.drawable.plus);
		}
		if (simbolMinus == null) {
			simbolMinus = createSimbols(R.drawable.minus);
		}
		if (simbolCamera == null) {
			simbolCamera = createSimbols(R.drawable.camera);
		}
		if (simbolShare == null) {
			simbolShare = createSimbols(R.drawable.share);
		}

		if (listFaces == null) {
			listFaces = new ArrayList<Simbol>();
			for (int i = 0; i < 1; i++) {
				listFaces.add(createSimbols(R.drawable.face_fake));
			}
		}
		// Registering here lets onReceiveAd repaint once the banner has a height.
		ad.setAdListener(this);
	}

	@SuppressLint("NewApi")
	@Override
	protected void onDraw(Canvas canvas) {
		if (canvas != null) {

			super.onDraw(canvas);

			// lado is the shorter side of the view, and button sizes are fractions of it so they
			// scale with the screen. For example, 1280x720 gives lado 720 and largoLetra 45, so
			// each button is a 90-pixel square.
			int lado = 0;

			if (getWidth() < getHeight()) {
				lado = getWidth();
			} else {
				lado = getHeight();
			}

			int mediolado = lado / 2;
			int centrox = getWidth() / 2;
			int centroy = getHeight() / 2;
			int x0 = centrox - mediolado;
			int x1 = centrox + mediolado;
			int y0 = centroy - mediolado;
			int y1 = centroy + mediolado;

			Rect rectBack = new Rect();

			int offsetX = (canvas.getWidth() - canvas.getHeight() / 2);

			rectBack.set(x0, y0, x1, y1);

			// paint

			Paint paintNumber = new Paint();
			int sizeNumber = lado / 7;
			paintNumber.setTextSize(sizeNumber);
			// ///Faces detected///////

			for (Face face : faces) {

				// This maps a face rect to view pixels: -1000 goes to 0 and 1000 goes to the full
				// size. A left of 0 on a 1280-wide view gives (0+1000)*1280/2000 = 640.
				// Multiplying before dividing keeps integer precision.
				// Camera face coordinates range from -1000 to 1000
				int _left = (face.rect.left + 1000) * getWidth() / 2000;
				int _top = (face.rect.top + 1000) * getHeight() / 2000;
				int _right = (face.rect.right + 1000) * getWidth() / 2000;
				int _bottom = (face.rect.bottom + 1000) * getHeight() / 2000;

				rect.set(_left, _top, _right, _bottom);
				listFaces.get(0).onDraw(canvas, rect);
			}

			// //////////////////////////////////////////
			Paint paint = new Paint();
			paint.setTextSize(lado / 11);
			paint.setColor(Color.WHITE);

			Rect rect = new Rect();

			int despx = lado / 16;
			int despy = lado / 15;
			int largoLetra = lado / 16;

			int textStart = (int) (lado / 2 - paint.measureText("   "));

			if (this.getWidth() > this.getHeight()) {
				textStart -= despx * 3;
			}

			Rect rCamera = new Rect();
			rCamera.set(this.getWidth() - largoLetra * 2,
					centroy - largoLetra, this.getWidth(),
					centroy + largoLetra);
			// The camera button sits on the right edge, centred vertically.
			simbolCamera.onDraw(canvas, rCamera);

			int spacey = canvas.getHeight() / 56;
			//
			int lineaY2 = sizeNumber + despy;
			int lineaY1 = despy + spacey + ad.getHeight();
			int lineaY3 = lineaY2 + ad.getHeight();

			//
			rect.set(this.getWidth() - largoLetra * 2, 0 + ad.getHeight(),
					this.getWidth(), ad.getHeight() + largoLetra * 2);
			simbolPlus.onDraw(canvas, rect);

			Rect rMinus = new Rect();
			rMinus.set(this.getWidth() - largoLetra * 2, this.getHeight()
					- largoLetra * 2, this.getWidth(), this.getHeight());
			simbolMinus.onDraw(canvas, rMinus);

			Rect rShare = new Rect();
			rShare.set(0, 0 + ad.getHeight(), largoLetra * 2,
					ad.getHeight() + largoLetra * 2);
			simbolShare.onDraw(canvas, rShare);

			// The thumbnail is a square six letter-widths wide at the bottom left, and simbolPhoto
			// is set together with bmp in setBmp.
			if (bmp != null) {
				Rect rPhoto = new Rect();
				rPhoto.set(0, this.getHeight() - largoLetra * 6, largoLetra * 6,
						this.getHeight());
				simbolPhoto.onDraw(canvas, rPhoto);
			}
		}
	}

	/**
	 * 
	 * @param bmp
	 */

	public void setBmp(Bitmap bmp) {
		// This writes the static field, so getBmp sees the value from any instance.
		this.bmp = bmp;
		if (bmp != null) {
			simbolPhoto = new Simbol(bmp);
		}
	}

	public static Bitmap getBmp() {
		return bmp;
	}

	/**
	 * 
	 * @param resId
	 * @return
	 */
	private Simbol createSimbols(int resId) {
		Bitmap bmp = BitmapFactory.decodeResource(getResources(), resId);
		return new Simbol(bmp);
	}

	/**
	 * Setters
	 * 
	 * @param flash
	 */
	public void enableCamera(boolean flash) {
		if (simbolCamera != null) {
			simbolCamera.setVisible(flash);
		}
	}

	/**
	 * Shows or hides the zoom, share and camera buttons together.
	 */
	public void enableButtons(boolean visible) {
		enableCamera(visible);
		simbolPlus.setVisible(visible);
		simbolMinus.setVisible(visible);
		simbolShare.setVisible(visible);
	}

	private IFind parent = null;

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Touches within 600 ms of the last accepted one are ignored, which also drops the
		// follow-up events of the same tap.
		if ((System.currentTimeMillis() - this.lastClick) > 600) {
			this.lastClick = System.currentTimeMillis();
			float x = event.getX();
			float y = event.getY();

			synchronized (getHolder()) {

				// Each symbol is tested on its own, so a point inside several rectangles triggers
				// each of them. The rectangles come from the last onDraw.
				if (simbolPlus.isCollition(x, y)) {
					if (parent != null) {
						parent.zoomIn();
					}
				}

				if (simbolMinus.isCollition(x, y)) {
					if (parent != null) {
						parent.zoomOut();
					}
				}

				// Without a photo, all buttons are hidden and the view repainted before a picture
				// is requested, so the layout snapshot taken in save lacks them. With a photo, it
				// clears the photo, restores three buttons and restarts the preview; the camera
				// button was already re-shown by save.
				if (simbolCamera.isCollition(x, y)) {
					if (bmp == null) {
						simbolMinus.setVisible(false);
						simbolPlus.setVisible(false);
						simbolShare.setVisible(false);
						simbolCamera.setVisible(false);
						invalidate();
						parent.takephoto();
					} else {
						bmp = null;
						simbolPlus.setVisible(true);
						simbolShare.setVisible(true);
						simbolMinus.setVisible(true);
						invalidate();
						parent.restartView();
					}
				}

				if (simbolPhoto != null && simbolPhoto.isCollition(x, y)) {
					parent.onTouchPhoto(simbolPhoto.getBmp());
				}

				// Builds a plain-text send intent holding the app name and store link, and offers
				// it through a chooser.
				if (simbolShare.isCollition(x, y)) {
					Intent sharingIntent = new Intent(
							android.content.Intent.ACTION_SEND);
					sharingIntent.setType("text/plain");
					String txtGoogle = "https://play.google.com/store/apps/details?id=com.cs.findinganonymous";
					String shareBody = activity.getString(R.string.app_name)
							+ " " + txtGoogle;

					sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
							activity.getString(R.string.app_name));
					sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT,
							shareBody);
					activity.startActivity(Intent.createChooser(sharingIntent,
							"Share via"));

				}
			}
		}
		// Returning true consumes every event, including the ignored ones.
		return true;

	}

	@Override
	public void onReceiveAd(Ad arg0) {
		invalidate();
	}

	@Override
	public void onFailedToReceiveAd(Ad arg0, AdRequest.ErrorCode arg1) {
		// A failed ad load retries showAds after 5 seconds on a Timer thread.
		Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				AdCatalogUtils.showAds(instance, ad,true);
			}
		}, 5000);
	}

	@Override
	public void onPresentScreen(Ad arg0) {
	}

	@Override
	public void onDismissScreen(Ad arg0) {
	}

	@Override
	public void onLeaveApplication(Ad arg0) {
	}

	/**
	 * The list replaces the current faces, so an empty detection clears the masks on the next
	 * draw.
	 */
	public void setFaces(List<Face> list) {
		faces = list;
		invalidate();
	}
}
