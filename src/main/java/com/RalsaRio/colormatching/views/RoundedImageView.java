/*
 * Each draw rebuilds an oval path from the view's current bounds and clips the canvas to it before
 * ImageView paints, so only the oval part of the picture shows.
 */
package com.RalsaRio.colormatching.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that shows its picture clipped to an oval, round in a square view.
 */
public class RoundedImageView extends ImageView {
	/**
	 * Reset and reused on every draw rather than allocated per frame.
	 */
	private final Path clip = new Path();

	public RoundedImageView(Context context) {
		super(context);
	}

	public RoundedImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RoundedImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		clip.reset();
		clip.addOval(new RectF(0, 0, getWidth(), getHeight()), Path.Direction.CW);
		// Clipping must come before super.onDraw; after it, the picture is already drawn.
		canvas.clipPath(clip);
		super.onDraw(canvas);
	}
}
