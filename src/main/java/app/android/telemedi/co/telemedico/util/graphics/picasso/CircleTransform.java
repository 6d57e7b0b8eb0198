/*
 * Picasso transformation that crops an image to a circle whose diameter is the shorter side, with
 * an optional colored border. The key includes color and width, so differently styled results are
 * cached separately.
 */
package app.android.telemedi.co.telemedico.util.graphics.picasso;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;

import com.squareup.picasso.Transformation;

public class CircleTransform implements Transformation {

    private Integer color = null;
    private Float width = null;

    private float margin = 0f;

    public CircleTransform(){};
    public CircleTransform(Integer color, Float width) {
        this();
        this.color = color ;
        this.width = width ;
    }

    @Override
    public Bitmap transform(Bitmap source) {
        // A 200x100 source gives a 100x100 output; the CLAMP shader draws the source from its
        // top-left corner, so the extra width is cut off.
        int size = Math.min(source.getWidth(), source.getHeight());

        Bitmap finalBitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(finalBitmap);

        Paint paint = new Paint();
        BitmapShader shader = new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        paint.setShader(shader);
        paint.setAntiAlias(true);

        float r = size / 2f;
        canvas.drawCircle(r, r, r, paint);

        // The border is drawn only when both color and width are set; for size 100 it is centered
        // at 50,50 with radius 48, since margin is 0.
        if( this.color != null && this.width != null){
            Paint borderPaint = new Paint();
            borderPaint.setStyle(Paint.Style.STROKE);
            borderPaint.setAntiAlias(true);
            borderPaint.setColor(this.color);
            borderPaint.setStrokeWidth(this.width.floatValue());

            canvas.drawCircle(((size-margin) / 2), ((size-margin)/ 2), r-2, borderPaint);
        }


        // Picasso requires a transformation that returns a new bitmap to recycle the input.
        source.recycle();

        return finalBitmap;
    }

    @Override
    public String key() { return "Picasso_Circle_Transformation" + color + width; }
}
