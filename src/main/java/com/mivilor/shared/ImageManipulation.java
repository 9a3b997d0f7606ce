/*
 * Draws a transition between two bitmaps when the alpha mask is on, and otherwise draws as a plain
 * ImageView. On the first masked draw it copies the foreground, centred, into an off-screen
 * bitmap. Each later onDraw paints the centred background, erases a shape from that copy whose
 * size grows with animValue, draws the copy on top and increments animValue, so more of the
 * background shows on every frame. The style constant picks the shape. Setting a new background
 * drops the copy, and the next draw rebuilds it from the current foreground.
 */
package com.mivilor.shared;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.obsaria.client.R;

/**
 * Custom Imageview for facetones animation. Handles a number of animations
 */
public class ImageManipulation extends ImageView {
	public static final int CIRCLE_STYLE = 0;
	public static final int CLOCK_STYLE = 1;
	public static final int CURTAIN_STYLE = 2;
	public static final int SHUTTER_STYLE = 3;

	// transparency
	boolean useAlphaMask = false;
	Bitmap backgroundImage;
	Bitmap foregroundImage;
	/**
	 * Frame counter that sizes the erased shape; volatile makes a write from any thread visible to
	 * the drawing thread.
	 */
	volatile int animValue = 0;
	// animation style
	int changeStyle;

	Paint paint = new Paint();
	// rendering on this bitmap
	Bitmap mutable = null;

	/**
	 * Canvas over the cached copy; erasures through it add up across frames, because the copy is
	 * not redrawn until it is rebuilt.
	 */
	Canvas alphaCanvas;

	public ImageManipulation(Context c) {
		super(c);
	}

	public ImageManipulation(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDraw(Canvas onDrawCanvas) {

		// A recycled bitmap cannot be drawn, so both images fall back to the same placeholder
		// picture.
		if ((foregroundImage != null && foregroundImage.isRecycled())
				|| (backgroundImage != null && backgroundImage.isRecycled())) {
			BitmapDrawable drw = (BitmapDrawable) getResources().getDrawable(
					com.obsaria.client.R.drawable.picture_unknown_large);
			backgroundImage = drw.getBitmap();
			foregroundImage = drw.getBitmap();
		}

		if (useAlphaMask == true) {
			// transparency
			int centerX;
			int centerY;
			// initialize new canvas and bitmap the first time
			if (mutable == null) {

				paint.setFilterBitmap(false);
				mutable = Bitmap.createBitmap(this.getWidth(),
						this.getHeight(), Bitmap.Config.ARGB_8888);
				alphaCanvas = new Canvas(mutable);

				// avoid null pointer exceptions
				if (alphaCanvas == null || foregroundImage == null) {
					animValue = Integer.MAX_VALUE;
					return;
				}

				// Centring offset: with a 480-wide view and a 600-wide bitmap it is -60, so the
				// bitmap is cropped equally on both sides.
				centerX = (this.getWidth() - foregroundImage.getWidth()) / 2;
				centerY = (this.getHeight() - foregroundImage.getHeight()) / 2;
				alphaCanvas.drawBitmap(foregroundImage, centerX, centerY, paint);

			}

			// avoid null pointer exceptions
			if (backgroundImage == null) {
				animValue = Integer.MAX_VALUE;
				return;
			}

			centerX = (this.getWidth() - backgroundImage.getWidth()) / 2;
			centerY = (this.getHeight() - backgroundImage.getHeight()) / 2;
			onDrawCanvas.drawBitmap(backgroundImage, centerX, centerY, paint);
			// DST_OUT clears the copy wherever the black shape lands and leaves those pixels
			// transparent, which lets the background drawn just before show through.
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
			paint.setColor(Color.BLACK);
			// perform transparency
			if (changeStyle == CIRCLE_STYLE) {
				// The radius grows in steps of max(width, height)/50, using integer division; a
				// 480x800 view gives 16 pixels per frame, so frame 10 has radius 160.
				alphaCanvas.drawCircle(this.getWidth() / 2,
						this.getHeight() / 2, animValue
								* (Math.max(this.getWidth(), this.getHeight()) / 50),
						paint);
			} else if (changeStyle == CLOCK_STYLE) {
				// The wedge sweeps 28 degrees per frame clockwise from the three o'clock position,
				// inside a square of half-side max(width, height)/2 around the centre; at frame 13
				// the sweep of 364 passes a full turn.
				int max = Math.max(this.getWidth(), this.getHeight()) / 2;
				RectF rect = new RectF(this.getWidth() / 2 - max,
						this.getHeight() / 2 - max, this.getWidth() / 2 + max,
						this.getHeight() / 2 + max);
				alphaCanvas.drawArc(rect, 0, animValue * 28, true, paint);
			} else if (changeStyle == CURTAIN_STYLE) {
				// The band's width is animValue/20 of the view width: with width 480, frame 5
				// gives 120 and spans x 180 to 300, and frame 20 covers the whole width.
				int widthOfCurtain = animValue * this.getWidth() / 20;
				alphaCanvas.drawRect((this.getWidth() - widthOfCurtain) / 2, 0,
						(this.getWidth() + widthOfCurtain) / 2, this.getHeight(), paint);
			} else if (changeStyle == SHUTTER_STYLE) {
				// Same as the curtain but horizontal: frame 10 of an 800-high view clears rows 200
				// to 600.
				int heightOfCurtain = animValue * this.getHeight() / 20;
				alphaCanvas.drawRect(0, (this.getHeight() - heightOfCurtain) / 2,
						this.getWidth(), (this.getHeight() + heightOfCurtain) / 2, paint);
			}

			// The mode must be cleared before the copy is drawn, or drawing it would erase the
			// background already on the screen canvas.
			paint.setXfermode(null);
			onDrawCanvas.drawBitmap(mutable, 0, 0, paint);
			// Only the next onDraw advances the shape, so the animation speed follows how often
			// the view is redrawn.
			animValue++;
		} else {
			super.onDraw(onDrawCanvas);
		}
	}

	public void setBackgroundImage(Bitmap backgroundImage) {

		if (backgroundImage != null) {
			this.backgroundImage = backgroundImage;
		}
		// Runs even for a null argument, which keeps the old background but still forces the copy
		// to be rebuilt at the current view size.
		mutable = null;
	}

	/**
	 * Only stored here; a copy that is already built keeps showing the old foreground until
	 * setBackgroundImage drops it.
	 */
	public void setForegroundImage(Bitmap foregroundImage) {

		if (foregroundImage != null) {
			this.foregroundImage = foregroundImage;
		}
	}

	public void setUseAlphaMask(boolean useAlphaMask) {
		this.useAlphaMask = useAlphaMask;
	}

	public void setAnimValue(int animValue) {
		this.animValue = animValue;
	}

	public int getAnimValue() {
		return animValue;
	}

	public int getChangeStyle() {
		return changeStyle;
	}

	public void setChangeStyle(int changeStyle) {
		this.changeStyle = changeStyle;
	}
}
