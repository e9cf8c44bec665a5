package com.pheelicks.visualizer.renderer;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * Vertical bars, one every divisions FFT bytes, rising from the bottom or hanging from the top.
 */
public class BarGraphRenderer extends Renderer {

    private final int divisions;
    private final Paint paint;
    private final boolean top;

    public BarGraphRenderer(int divisions, Paint paint, boolean top) {
        this.divisions = divisions;
        this.paint = paint;
        this.top = top;
    }

    @Override
    public void renderFFT(Canvas canvas, byte[] fft, Rect rect) {
        int bars = fft.length / divisions;
        for (int i = 0; i < bars; i++) {
            float x = rect.left + rect.width() * (i + 0.5f) / bars;
            // Bar height grows linearly with magnitude up to the full view, unlike the library's
            // decibel-based bar length.
            float height = rect.height() * magnitude(fft, i * divisions);
            float from = top ? rect.top : rect.bottom;
            float to = top ? rect.top + height : rect.bottom - height;
            canvas.drawLine(x, from, x, to, paint);
        }
    }
}
