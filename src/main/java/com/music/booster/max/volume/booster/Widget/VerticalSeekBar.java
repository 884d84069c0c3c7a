/*
 * Reuses SeekBar's horizontal drawing by swapping width and height when measuring and when the
 * size changes, then rotating the canvas a quarter turn before drawing. SeekBar's own touch
 * handling is replaced by one that maps the touch's y coordinate to progress. The wrapping
 * listener set in setOnSeekBarChangeListener and the dragging flag set in onTouchEvent work as a
 * pair: progress set during a drag is reported as made by the user, and onTouchEvent sends the
 * start and stop tracking calls itself.
 */
package com.music.booster.max.volume.booster.Widget;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * A SeekBar laid out, drawn and dragged upright: 0 at the bottom, max at the top. A drag tells
 * its listener onStartTrackingTouch, the changes (as made by the user) and onStopTrackingTouch.
 */
public class VerticalSeekBar extends SeekBar {
    /**
     * The caller's own listener, kept so that onTouchEvent can send the tracking calls to it
     * directly; null when none is set.
     */
    private OnSeekBarChangeListener listener;
    /**
     * True from a press until its release or cancel. The wrapping listener reads it.
     */
    private boolean dragging;

    public VerticalSeekBar(Context context) {
        super(context);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Hands SeekBar the sizes swapped, so it lays its track along what it takes to be its
        // width, which is really the height.
        super.onSizeChanged(h, w, oldh, oldw);
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measures with the specs swapped and then swaps the result back, so the bar's natural
        // thickness becomes the width and its length becomes the height.
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        // The SeekBar places its thumb along its width; lay the track along the height first.
        super.onSizeChanged(getHeight(), getWidth(), 0, 0);
        // Turns the canvas a quarter turn counterclockwise; the translation by minus the height
        // brings the drawing back into view, with the horizontal bar's left end at the bottom.
        canvas.rotate(-90);
        canvas.translate(-getHeight(), 0);
        super.onDraw(canvas);
    }

    @Override
    public void setOnSeekBarChangeListener(final OnSeekBarChangeListener listener) {
        this.listener = listener;
        // Changes made while dragging reach the listener as the user's.
        super.setOnSeekBarChangeListener(listener == null ? null : new OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress set in code between a press and its release is reported with fromUser
                // true.
                listener.onProgressChanged(seekBar, progress, fromUser || dragging);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                listener.onStartTrackingTouch(seekBar);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                listener.onStopTrackingTouch(seekBar);
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                dragging = true;
                if (listener != null) {
                    listener.onStartTrackingTouch(this);
                }
                // and the touch point sets the progress, as a move does
            case MotionEvent.ACTION_MOVE:
                // Drawn turned, the track runs from the left padding above the bottom to the
                // right padding below the top.
                float track = getHeight() - getPaddingLeft() - getPaddingRight();
                // The share of the track measured from the bottom. A y equal to the height minus
                // the left padding gives 0, a y equal to the right padding gives 1, and points
                // beyond either end are clamped. For example, with a height of 300, paddings of 20
                // and a y of 160: (300 - 20 - 160) / 260 ≈ 0.46.
                float share = Math.max(0, Math.min(1, (getHeight() - getPaddingLeft() - event.getY()) / track));
                // getMin exists only from API 26; on older versions the minimum is taken as 0.
                int min = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? getMin() : 0;
                // With a max of 100 and a minimum of 0, the example above gives round(46.15) = 46.
                setProgress(min + Math.round(share * (getMax() - min)));
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                if (listener != null) {
                    listener.onStopTrackingTouch(this);
                }
                break;
        }
        // While the view is enabled, every touch is consumed, including actions not handled above.
        return true;
    }
}
