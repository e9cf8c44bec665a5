package com.pheelicks.visualizer.renderer;

import android.graphics.Canvas;
import android.graphics.Rect;

/**
 * Draws one shape of the visualizer from its bytes; a renderer draws from the waveform, the FFT,
 * or both, and ignores the other.
 */
public abstract class Renderer {

    public void render(Canvas canvas, byte[] bytes, Rect rect) {
    }

    public void renderFFT(Canvas canvas, byte[] fftBytes, Rect rect) {
    }

    /**
     * The size of byte i of an FFT: the two bytes of each real and imaginary pair, as 0 to 1.
     */
    static float magnitude(byte[] fft, int i) {
        int pair = (i / 2) * 2;
        int re = fft[pair];
        int im = pair + 1 < fft.length ? fft[pair + 1] : 0;
        return Math.min(1f, (float) Math.hypot(re, im) / 128f);
    }
}
