package com.music.booster.max.volume.booster.Widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * A SeekBar laid out, drawn and dragged upright: 0 at the bottom, max at the top. Touches go to
 * the SeekBar's own tracking, so its listener hears onStartTrackingTouch, the changes made by the
 * user and onStopTrackingTouch.
 */
public class VerticalSeekBar extends SeekBar {

    public VerticalSeekBar(Context context) {
        super(context);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(h, w, oldh, oldw);
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        // The SeekBar places its thumb along its width; lay the track along the height first.
        super.onSizeChanged(getHeight(), getWidth(), 0, 0);
        canvas.rotate(-90);
        canvas.translate(-getHeight(), 0);
        super.onDraw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The SeekBar reads the touch across its width: hand it the height above the bottom as
        // the same share of the width.
        float share = 1 - event.getY() / getHeight();
        MotionEvent across = MotionEvent.obtain(event);
        across.setLocation(getPaddingLeft() + share * (getWidth() - getPaddingLeft() - getPaddingRight()),
                getHeight() / 2f);
        boolean handled = super.onTouchEvent(across);
        across.recycle();
        return handled;
    }
}
