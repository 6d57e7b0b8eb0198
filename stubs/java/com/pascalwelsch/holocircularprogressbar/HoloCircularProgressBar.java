// Stand-in for the HoloCircularProgressBar view library (not served by any registry): a ring
// showing progress from 0 to 1 as an arc over a background circle, with a marker line. progress
// is an animatable float property (getProgress/setProgress).
package com.pascalwelsch.holocircularprogressbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws a ring inside the padding: a background circle, an arc clockwise from twelve o'clock
 * covering progress of a full turn, and a thin radial marker line at markerProgress; both setters
 * clamp to 0..1 and redraw, and the stroke is always a twelfth of the ring's size.
 */
public class HoloCircularProgressBar extends View {
    private final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF ring = new RectF();
    private float progress;
    private float markerProgress;

    public HoloCircularProgressBar(Context context) {
        this(context, null);
    }

    /**
     * Here attrs goes only to View, so no ring attributes are read from XML, unlike the library,
     * which takes colours, stroke width and progress from them.
     */
    public HoloCircularProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        backgroundPaint.setStyle(Paint.Style.STROKE);
        backgroundPaint.setColor(Color.LTGRAY);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setColor(Color.BLUE);
        markerPaint.setStyle(Paint.Style.STROKE);
        markerPaint.setColor(Color.BLUE);
    }

    public float getProgress() {
        return progress;
    }

    public void setProgress(float progress) {
        this.progress = Math.max(0f, Math.min(1f, progress));
        invalidate();
    }

    public void setMarkerProgress(float markerProgress) {
        this.markerProgress = Math.max(0f, Math.min(1f, markerProgress));
        invalidate();
    }

    public void setProgressColor(int color) {
        progressPaint.setColor(color);
        markerPaint.setColor(color);
        invalidate();
    }

    public void setProgressBackgroundColor(int color) {
        backgroundPaint.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom());
        if (size <= 0) {
            return;
        }
        float stroke = size / 12f;
        float radius = (size - stroke) / 2f;
        float cx = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        backgroundPaint.setStrokeWidth(stroke);
        progressPaint.setStrokeWidth(stroke);
        markerPaint.setStrokeWidth(stroke / 4f);
        ring.set(cx - radius, cy - radius, cx + radius, cy + radius);

        canvas.drawCircle(cx, cy, radius, backgroundPaint);
        canvas.drawArc(ring, -90f, 360f * progress, false, progressPaint);

        // marker: a short radial line across the ring
        double angle = Math.toRadians(360f * markerProgress - 90f);
        float cos = (float) Math.cos(angle);
        float sin = (float) Math.sin(angle);
        float inner = radius - stroke;
        float outer = radius + stroke / 2f;
        canvas.drawLine(cx + inner * cos, cy + inner * sin, cx + outer * cos, cy + outer * sin, markerPaint);
    }
}
