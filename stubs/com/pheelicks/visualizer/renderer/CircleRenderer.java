package com.pheelicks.visualizer.renderer;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;

/**
 * A closed line around the middle whose distance from it follows the waveform.
 */
public class CircleRenderer extends Renderer {

    private final Paint paint;
    private final boolean fill;

    public CircleRenderer(Paint paint, boolean fill) {
        this.paint = paint;
        this.fill = fill;
    }

    @Override
    public void render(Canvas canvas, byte[] bytes, Rect rect) {
        float radius = Math.min(rect.width(), rect.height()) / 3f;
        Path path = new Path();
        for (int i = 0; i < bytes.length; i++) {
            double angle = 2 * Math.PI * i / bytes.length;
            float r = radius * (1 + bytes[i] / 256f);
            float x = rect.exactCenterX() + r * (float) Math.cos(angle);
            float y = rect.exactCenterY() + r * (float) Math.sin(angle);
            if (i == 0) {
                path.moveTo(x, y);
            } else {
                path.lineTo(x, y);
            }
        }
        path.close();
        // Here the boolean fills the shape and sets the shared paint's style, while the library's
        // boolean cycles the colour.
        paint.setStyle(fill ? Paint.Style.FILL_AND_STROKE : Paint.Style.STROKE);
        canvas.drawPath(path, paint);
    }
}
