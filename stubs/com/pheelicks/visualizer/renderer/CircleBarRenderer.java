package com.pheelicks.visualizer.renderer;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * Bars pointing out from a circle in the middle, one every divisions FFT bytes.
 */
public class CircleBarRenderer extends Renderer {

    private final Paint paint;
    private final int divisions;
    private final boolean fromCenter;

    /**
     * Here the boolean starts the bars at the center, while in the library it makes the paint
     * colour cycle.
     */
    public CircleBarRenderer(Paint paint, int divisions, boolean fromCenter) {
        this.paint = paint;
        this.divisions = divisions;
        this.fromCenter = fromCenter;
    }

    @Override
    public void renderFFT(Canvas canvas, byte[] fft, Rect rect) {
        int bars = fft.length / divisions;
        float radius = Math.min(rect.width(), rect.height()) / 4f;
        float inner = fromCenter ? 0 : radius;
        for (int i = 0; i < bars; i++) {
            double angle = 2 * Math.PI * i / bars;
            float length = radius * (1 + magnitude(fft, i * divisions));
            float cos = (float) Math.cos(angle);
            float sin = (float) Math.sin(angle);
            canvas.drawLine(rect.exactCenterX() + inner * cos, rect.exactCenterY() + inner * sin,
                    rect.exactCenterX() + length * cos, rect.exactCenterY() + length * sin, paint);
        }
    }
}
