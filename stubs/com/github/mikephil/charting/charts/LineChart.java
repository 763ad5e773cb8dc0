/* Stand-in for MPAndroidChart's LineChart (not served): draws the last minute of entries as one line. */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

public class LineChart extends View {
	private static final int ENTRIES = 60;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final ArrayList<Float> entries = new ArrayList<>();

	public LineChart(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(3);
	}

	public void setColor(final int color) {
		paint.setColor(color);
		invalidate();
	}

	/**
	 * MPAndroidChart's LineChart has no addEntry(float); it takes points through LineData sets.
	 * This stub keeps only the newest 60 values itself.
	 */
	public void addEntry(final float value) {
		entries.add(value);
		if (entries.size() > ENTRIES) {
			entries.remove(0);
		}
		invalidate();
	}

	@Override
	protected void onDraw(final Canvas canvas) {
		float max = 1;
		for (final float value: entries) {
			max = Math.max(max, value);
		}
		final Path path = new Path();
		for (int i = 0; i < entries.size(); i++) {
			final float x = getWidth() * i / (float) (ENTRIES - 1);
			final float y = getHeight() * (1 - entries.get(i) / max);
			if (i == 0) {
				path.moveTo(x, y);
			} else {
				path.lineTo(x, y);
			}
		}
		canvas.drawPath(path, paint);
	}
}
