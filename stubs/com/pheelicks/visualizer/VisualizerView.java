package com.pheelicks.visualizer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.pheelicks.visualizer.renderer.Renderer;

import java.util.ArrayList;
import java.util.List;

/**
 * Small replacement for the audio visualizer view: it keeps the latest waveform and FFT bytes and
 * hands them to each added renderer when it draws.
 */
public class VisualizerView extends View {

    private final List<Renderer> renderers = new ArrayList<Renderer>();
    private final Rect rect = new Rect();
    private byte[] bytes;
    private byte[] fftBytes;

    public VisualizerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addRenderer(Renderer renderer) {
        if (renderer != null) {
            renderers.add(renderer);
        }
    }

    public void updateVisualizer(byte[] bytes) {
        this.bytes = bytes;
        invalidate();
    }

    public void updateVisualizerFFT(byte[] bytes) {
        fftBytes = bytes;
        invalidate();
    }

    /**
     * Draws each frame straight onto the view's canvas and keeps no earlier frame, unlike the
     * library view, which fades old frames in a bitmap.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        rect.set(0, 0, getWidth(), getHeight());
        for (Renderer renderer : renderers) {
            if (bytes != null) {
                renderer.render(canvas, bytes, rect);
            }
            if (fftBytes != null) {
                renderer.renderFFT(canvas, fftBytes, rect);
            }
        }
    }
}
