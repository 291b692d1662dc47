// Stand-in for jetradarmobile snowfall: SnowfallView, flakes (or a drawable, e.g. hearts) falling while the view is shown
package com.jetradarmobile.snowfall;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import java.util.Random;

public class SnowfallView extends View {
    private final Random random = new Random();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;
    private int flakeCount = 200;
    private Drawable flakeImage;
    // x, y, size, fall speed per frame, alpha: one array each
    private float[] x, y, size, speed;
    private int[] alpha;

    public SnowfallView(Context context) {
        this(context, null);
    }

    /** Reads snowflakesNum and snowflakeImage from the layout when it sets them. */
    public SnowfallView(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
        paint.setColor(Color.WHITE);
        // This stub reads only these two attributes and ignores the library's alpha, size, speed
        // and angle ranges and its fading and already-falling options.
        if (attrs != null) {
            for (int i = 0; i < attrs.getAttributeCount(); i++) {
                String name = attrs.getAttributeName(i);
                if ("snowflakesNum".equals(name)) flakeCount = attrs.getAttributeIntValue(i, flakeCount);
                if ("snowflakeImage".equals(name)) {
                    int image = attrs.getAttributeResourceValue(i, 0);
                    if (image != 0) flakeImage = context.getDrawable(image);
                }
            }
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        x = new float[flakeCount];
        y = new float[flakeCount];
        size = new float[flakeCount];
        speed = new float[flakeCount];
        alpha = new int[flakeCount];
        for (int i = 0; i < flakeCount; i++) reset(i, w, random.nextFloat() * h);
    }

    private void reset(int i, int width, float top) {
        size[i] = (2 + random.nextFloat() * 6) * density;
        x[i] = random.nextFloat() * width;
        y[i] = top;
        speed[i] = (1 + random.nextFloat() * 3) * density;
        alpha[i] = 150 + random.nextInt(106);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (x == null) return;
        int width = getWidth();
        int height = getHeight();
        for (int i = 0; i < flakeCount; i++) {
            if (flakeImage != null) {
                int half = (int) (size[i] * 1.5f);
                flakeImage.setBounds((int) x[i] - half, (int) y[i] - half, (int) x[i] + half, (int) y[i] + half);
                flakeImage.setAlpha(alpha[i]);
                flakeImage.draw(canvas);
            } else {
                paint.setAlpha(alpha[i]);
                canvas.drawCircle(x[i], y[i], size[i] / 2, paint);
            }
            y[i] += speed[i];
            x[i] += (float) Math.sin(y[i] / (20 * density)) * density / 2;
            if (y[i] - size[i] > height) reset(i, width, -size[i]);
        }
        if (isShown()) postInvalidateOnAnimation();
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        if (isShown()) postInvalidateOnAnimation();
    }
}
