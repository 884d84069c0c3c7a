/*
 * Turns a player's audio into a bar chart. setPlayer hooks a Visualizer to the player's audio
 * session, and its waveform callback keeps the latest capture and asks for a redraw. onDraw then
 * samples that capture at density evenly spaced points, one per bar. setPlayer must run before
 * anything shows: until the first capture arrives, onDraw draws nothing.
 */
package com.music.booster.max.volume.booster.Widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.media.MediaPlayer;
import android.media.audiofx.Visualizer;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws density bars, in the given colour, from the waveform that a Visualizer captures on the
 * audio session of the given player; a new player releases the previous Visualizer.
 */
public class BarVisualizer extends View {
    /**
     * The number of bytes per waveform capture. onDraw indexes into whatever length arrives, so a
     * density above this length repeats samples instead of failing.
     */
    private static final int CAPTURE_SIZE = 256;

    private final Paint paint = new Paint();
    private Visualizer visualizer;
    /**
     * The latest capture, replaced whole by the callback. It stays null until the first capture,
     * which onDraw treats as nothing to draw.
     */
    private byte[] waveform;
    private int density = 50;

    public BarVisualizer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setColor(int color) {
        paint.setColor(color);
    }

    public void setDensity(int density) {
        this.density = density;
    }

    public void setPlayer(MediaPlayer player) {
        if (visualizer != null) {
            visualizer.release();
        }
        // Each player gets a Visualizer of its own; the one it replaces has already been released
        // just above.
        visualizer = new Visualizer(player.getAudioSessionId());
        visualizer.setCaptureSize(CAPTURE_SIZE);
        // Captures at half the maximum rate, asking for waveform data only; the FFT callback is
        // left empty.
        visualizer.setDataCaptureListener(new Visualizer.OnDataCaptureListener() {
            @Override
            public void onWaveFormDataCapture(Visualizer visualizer, byte[] bytes, int samplingRate) {
                waveform = bytes;
                // Unlike invalidate, postInvalidate may be called from any thread.
                postInvalidate();
            }

            @Override
            public void onFftDataCapture(Visualizer visualizer, byte[] bytes, int samplingRate) {
            }
        }, Visualizer.getMaxCaptureRate() / 2, true, false);
        visualizer.setEnabled(true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (waveform == null) {
            return;
        }
        // For example, a width of 500 and the default density of 50 give 10-pixel bars. Each bar
        // is drawn one pixel narrower, which leaves a gap between bars.
        float barWidth = getWidth() / (float) density;
        for (int i = 0; i < density; i++) {
            // 8-bit unsigned samples centred on 128: the bar is the sample's distance from it.
            int sample = waveform[i * waveform.length / density] & 0xFF;
            // A sample of 255 gives 127/128 of the height, 128 gives no bar, and 0 gives the full
            // height.
            float height = getHeight() * Math.abs(sample - 128) / 128f;
            canvas.drawRect(i * barWidth, getHeight() - height, (i + 1) * barWidth - 1, getHeight(), paint);
        }
    }
}
