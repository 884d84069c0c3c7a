/*
 * Draws a dark grey track arc, a progress arc over it, and the step times ten as a percentage in
 * the centre. Touches and outside callers both go through setProgress, which clamps the value,
 * redraws and reports to the listener on every call, even when the value is unchanged.
 * onTouchEvent calls it only when the touched step differs, so a drag reports each change of step
 * once.
 */
package com.music.booster.max.volume.booster.Widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A round dial of steps 0..18 over a 270 degree sweep that starts at the lower left. Dragging
 * round it or setProgress changes the step and tells the OnProgressChangedListener; while the
 * view is disabled it is drawn grey and does not turn.
 */
public class BassboostCircleView extends View {
    /**
     * The number of steps. The label shows progress times ten, so step 18 reads 180%.
     */
    private static final int MAX = 18;
    /**
     * Canvas angles run clockwise from three o'clock, so 135 is the lower left, and 135 + 270 =
     * 405 ends at the lower right.
     */
    private static final float START_ANGLE = 135;
    private static final float SWEEP = 270;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private int progress;
    private OnProgressChangedListener listener;

    public BassboostCircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public void setOnProgressChangedListener(OnProgressChangedListener listener) {
        this.listener = listener;
    }

    public void setProgress(int progress) {
        // Out-of-range values are clamped: 25 becomes 18 and -3 becomes 0. The listener gets the
        // clamped value.
        this.progress = Math.max(0, Math.min(MAX, progress));
        invalidate();
        if (listener != null) {
            listener.onProgressChanged(this.progress);
        }
    }

    /**
     * onTouchEvent refuses touches through isEnabled, and onDraw picks the progress colour from
     * it. invalidate repaints the arc at once in the colour for the new state.
     */
    public void setEnableView(boolean enabled) {
        setEnabled(enabled);
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        // With screen y pointing down, atan2 gives degrees clockwise from three o'clock, in
        // -180..180, the same frame drawArc uses.
        double angle = Math.toDegrees(Math.atan2(event.getY() - getHeight() / 2f, event.getX() - getWidth() / 2f));
        // Degrees turned past the start, in 0..360. Adding 720 keeps the left operand positive, so
        // % never returns a negative value. For example, a touch straight above the centre gives
        // -90, and (-90 - 135 + 720) % 360 = 135, half the sweep, which is step 9.
        double turned = (angle - START_ANGLE + 720) % 360;
        if (turned > SWEEP) {
            // Below the dial, between the two ends: take the nearer end.
            turned = turned > (SWEEP + 360) / 2 ? 0 : SWEEP;
        }
        // Rounds to the nearest 15-degree step: 22 degrees gives 22 / 270 × 18 ≈ 1.47, which is
        // step 1.
        int step = (int) Math.round(turned / SWEEP * MAX);
        if (step != progress) {
            setProgress(step);
        }
        // Returns true even for a touch that changes nothing, so the view keeps receiving the rest
        // of the gesture.
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Stroke and radius scale with the smaller side, so the dial stays round and inside the
        // view, with a stroke's width of margin.
        float stroke = Math.min(getWidth(), getHeight()) / 10f;
        float radius = Math.min(getWidth(), getHeight()) / 2f - stroke;
        bounds.set(getWidth() / 2f - radius, getHeight() / 2f - radius, getWidth() / 2f + radius, getHeight() / 2f + radius);
        paint.setStrokeWidth(stroke);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.DKGRAY);
        canvas.drawArc(bounds, START_ANGLE, SWEEP, false, paint);
        paint.setColor(isEnabled() ? Color.rgb(0xFF, 0x98, 0x00) : Color.GRAY);
        // The progress arc covers the same share of the 270 degrees as the step does of 18: at
        // step 9 it spans 135 degrees.
        canvas.drawArc(bounds, START_ANGLE, SWEEP * progress / MAX, false, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(radius / 2);
        canvas.drawText(progress * 10 + "%", getWidth() / 2f, getHeight() / 2f + radius / 6, paint);
    }

    public interface OnProgressChangedListener {
        void onProgressChanged(int progress);
    }
}
