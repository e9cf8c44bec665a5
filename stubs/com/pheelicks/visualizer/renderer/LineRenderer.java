package com.pheelicks.visualizer.renderer;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * The waveform as a line across the view; a loud waveform is drawn with the flash paint.
 */
public class LineRenderer extends Renderer {

    private final Paint paint;
    private final Paint flashPaint;
    private final boolean flash;

    public LineRenderer(Paint paint, Paint flashPaint, boolean flash) {
        this.paint = paint;
        this.flashPaint = flashPaint;
        this.flash = flash;
    }

    @Override
    public void render(Canvas canvas, byte[] bytes, Rect rect) {
        int peak = 0;
        float[] points = new float[Math.max(0, bytes.length - 1) * 4];
        for (int i = 0; i < bytes.length - 1; i++) {
            peak = Math.max(peak, Math.abs(bytes[i]));
            points[i * 4] = rect.left + rect.width() * i / (bytes.length - 1f);
            points[i * 4 + 1] = rect.exactCenterY() + rect.height() / 2f * bytes[i] / 128f;
            points[i * 4 + 2] = rect.left + rect.width() * (i + 1) / (bytes.length - 1f);
            points[i * 4 + 3] = rect.exactCenterY() + rect.height() / 2f * bytes[i + 1] / 128f;
        }
        // Flashes when one sample's size passes 64, while the library flashes when mean amplitude
        // beats a decaying earlier peak.
        canvas.drawLines(points, flash && peak > 64 ? flashPaint : paint);
    }
}
