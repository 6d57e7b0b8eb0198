/*
 * Draws a row of page dots. The view measures itself from the dot count and spacing, and draws
 * that row centred. The setters change the count, the spacing or the active index. Count and
 * spacing changes also request a new layout, because they change the width.
 */
package app.android.telemedi.co.telemedico.activity.fragment.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Row of page dots, centred in the view; the active page's dot is filled, the others are grey.
 */
public class PageIndicator extends View {

    /**
     * Radius in dp, so each dot is 8 dp across.
     */
    private static final int DOT_RADIUS_DP = 4;

    private int totalNoOfDots = 0;
    private int activeDot = 0;
    /**
     * Held in pixels, already scaled by density.
     */
    private float dotSpacing;
    private final float density;
    private final Paint activePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint inactivePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public PageIndicator(Context context) {
        this(context, null);
    }

    public PageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
        dotSpacing = 10 * density;
        activePaint.setColor(Color.rgb(0, 121, 107));
        inactivePaint.setColor(Color.rgb(189, 189, 189));
    }

    public void setTotalNoOfDots(int totalNoOfDots) {
        this.totalNoOfDots = totalNoOfDots;
        requestLayout();
        invalidate();
    }

    /**
     * Space between two dots, in dp.
     */
    public void setDotSpacing(int dotSpacing) {
        this.dotSpacing = dotSpacing * density;
        requestLayout();
        invalidate();
    }

    public void setActiveDot(int activeDot) {
        // Only a redraw is needed, because the size does not change. An index outside 0..count-1
        // leaves every dot grey.
        this.activeDot = activeDot;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float diameter = 2 * DOT_RADIUS_DP * density;
        // At density 2, with 3 dots and the default 10 dp spacing, the row is 3*16 + 2*20 = 88 px,
        // plus padding. With no dots only the padding remains.
        int width = (int) (totalNoOfDots * diameter + Math.max(0, totalNoOfDots - 1) * dotSpacing) + getPaddingLeft() + getPaddingRight();
        int height = (int) diameter + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float radius = DOT_RADIUS_DP * density;
        float rowWidth = totalNoOfDots * 2 * radius + Math.max(0, totalNoOfDots - 1) * dotSpacing;
        // The row is centred on the whole view width, and padding only adds to the measured size.
        // With a width of 88 px and a row of 88 px, the first centre is at x = 8.
        float x = (getWidth() - rowWidth) / 2 + radius;
        float y = getHeight() / 2f;
        for (int i = 0; i < totalNoOfDots; i++) {
            canvas.drawCircle(x, y, radius, i == activeDot ? activePaint : inactivePaint);
            x += 2 * radius + dotSpacing;
        }
    }
}
