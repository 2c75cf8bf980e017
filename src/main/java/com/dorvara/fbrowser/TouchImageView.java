/*
 * Draws its picture through a single Matrix. onSizeChanged resets it to fit and centre, and touch
 * events then scale and translate it in place. scale is the zoom relative to that fit, which lets
 * pinches be clamped between 1 and maxZoom. lastX, lastY and lastSpacing carry the previous finger
 * position and finger distance from one event to the next.
 */
package com.dorvara.fbrowser;

import android.content.Context;
import android.graphics.Matrix;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * An ImageView that shows the whole picture fitted and centred, zooms from there with two fingers,
 * up to the max zoom, and pans with one.
 */
public class TouchImageView extends ImageView {

	Matrix matrix = new Matrix();
	/**
	 * The default of 1 allows no zoom beyond the fit until setMaxZoom is called.
	 */
	float maxZoom = 1;
	float scale = 1;
	float lastX, lastY, lastSpacing;

	public TouchImageView(Context context) {
		super(context);
		// The MATRIX scale type makes the view draw with the image matrix instead of its own
		// scaling.
		setScaleType(ScaleType.MATRIX);
		setImageMatrix(matrix);
	}

	public void setMaxZoom(float zoom) {
		maxZoom = zoom;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Zoom 1 is the whole picture, fitted into the view and centred.
		if (getDrawable() == null || w == 0 || h == 0)
			return;
		float width = getDrawable().getIntrinsicWidth(), height = getDrawable().getIntrinsicHeight();
		// The smaller ratio keeps the whole picture inside the view. A 400 by 200 picture in a 200
		// by 200 view gives min(0.5, 1) = 0.5, so it is drawn 200 by 100 and shifted down by 50.
		float fit = Math.min(w / width, h / height);
		matrix.setScale(fit, fit);
		matrix.postTranslate((w - width * fit) / 2, (h - height * fit) / 2);
		scale = 1;
		setImageMatrix(matrix);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			lastX = event.getX();
			lastY = event.getY();
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			lastSpacing = spacing(event);
			break;
		case MotionEvent.ACTION_POINTER_UP:
			// The finger left on the screen pans from where it is now.
			int index = event.getActionIndex() == 0 ? 1 : 0;
			lastX = event.getX(index);
			lastY = event.getY(index);
			break;
		case MotionEvent.ACTION_MOVE:
			if (event.getPointerCount() > 1) {
				float spacing = spacing(event);
				// A zero distance from the second finger's down event skips the step, so the code
				// never divides by zero.
				if (lastSpacing > 0) {
					// The factor is clamped so that scale stays within 1 to maxZoom. At scale 2
					// with maxZoom 3, fingers going from 100 to 200 apart ask for 2 but get 3/2 =
					// 1.5.
					float factor = Math.max(1 / scale, Math.min(spacing / lastSpacing, maxZoom / scale));
					scale *= factor;
					// Scaling about the midpoint of the two fingers keeps that point still on
					// screen.
					matrix.postScale(factor, factor, (event.getX(0) + event.getX(1)) / 2, (event.getY(0) + event.getY(1)) / 2);
				}
				lastSpacing = spacing;
			} else {
				// One finger pans by how far it moved since the last event, with no bounds, so the
				// picture can be dragged off screen.
				matrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
				lastX = event.getX();
				lastY = event.getY();
			}
			setImageMatrix(matrix);
			break;
		}
		return true;
	}

	private float spacing(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}
}
