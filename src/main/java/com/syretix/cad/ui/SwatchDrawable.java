/*
 * Draws a square split along the diagonal from top-right to bottom-left. The second colour fills
 * the whole bounds first, then the first colour is painted over the upper-left triangle. setAlpha
 * scales each colour's own alpha.
 */
package com.syretix.cad.ui;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * A colour swatch split along its diagonal: the first colour above it, the second below.
 */
public class SwatchDrawable extends Drawable
{
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final int first;
	private final int second;
	private int alpha = 255;

	public SwatchDrawable(int first, int second)
	{
		this.first = first;
		this.second = second;
	}

	@Override
	public void draw(Canvas canvas)
	{
		Rect b = getBounds();
		Path upper = new Path();
		upper.moveTo(b.left, b.top);
		upper.lineTo(b.right, b.top);
		upper.lineTo(b.left, b.bottom);
		upper.close();

		setColor(second);
		canvas.drawRect(b, paint);
		setColor(first);
		canvas.drawPath(upper, paint);
	}

	private void setColor(int color)
	{
		paint.setColor(color);
		// paint.setColor has just reset the alpha from the colour. For example, an opaque colour
		// with alpha 128 gives 255*128/255 = 128.
		paint.setAlpha(paint.getAlpha() * alpha / 255);
	}

	@Override
	public void setAlpha(int alpha)
	{
		this.alpha = alpha;
		invalidateSelf();
	}

	@Override
	public void setColorFilter(ColorFilter filter)
	{
		paint.setColorFilter(filter);
		invalidateSelf();
	}

	@Override
	public int getOpacity()
	{
		return PixelFormat.TRANSLUCENT;
	}
}
