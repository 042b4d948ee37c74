/*
 * Renders the calculator core's annunciator and display strings into a custom view, and turns raw
 * touches into four gesture callbacks. Every event goes to a GestureDetector whose listener
 * forwards to the TouchEvent given to setTouchEvent. onDraw pulls fresh strings from CalcCore each
 * time, so the view holds no display text of its own.
 */
package com.zenvavo.laurene.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.zenvavo.laurene.R;
import com.zenvavo.laurene.calccore.CalcCore;

/**
 * Draws the core's display: the annunciator line above the value, right aligned. Swipes, double
 * taps and long presses on it are reported through its TouchEvent.
 */
public class ScreenView extends View {
    public interface TouchEvent {
        void leftSwipe();

        void rightSwipe();

        void doubleTap();

        void longPress();
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final GestureDetector gestureDetector;
    private TouchEvent touchEvent;
    /**
     * Set while the shown value has just been copied; the display is then drawn highlighted.
     */
    private boolean isCopying = false;

    public ScreenView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextAlign(Paint.Align.RIGHT);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(@NonNull MotionEvent e) {
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, @NonNull MotionEvent e2, float velocityX, float velocityY) {
                // Only a mostly horizontal fling is a swipe.
                if (touchEvent == null || e1 == null || Math.abs(velocityX) <= Math.abs(velocityY)) return false;
                // The start event can be missing, which gives no direction; otherwise a fling
                // ending right of where it began is a right swipe.
                if (e2.getX() > e1.getX()) touchEvent.rightSwipe();
                else touchEvent.leftSwipe();
                return true;
            }

            @Override
            public boolean onDoubleTap(@NonNull MotionEvent e) {
                if (touchEvent != null) touchEvent.doubleTap();
                return true;
            }

            @Override
            public void onLongPress(@NonNull MotionEvent e) {
                if (touchEvent != null) touchEvent.longPress();
            }
        });
    }

    public void setTouchEvent(TouchEvent touchEvent) {
        this.touchEvent = touchEvent;
    }

    public void setIsCopying(boolean isCopying) {
        this.isCopying = isCopying;
        // invalidate schedules onDraw so the new background shows.
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Events the detector doesn't consume still reach the standard View handling.
        return gestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(@NonNull Canvas canvas) {
        super.onDraw(canvas);
        int height = getHeight();
        // Text is right aligned a tenth of the height in from the right edge; with height 100 and
        // width 400, right is 390.
        float right = getWidth() - height * 0.1f;

        canvas.drawColor(ContextCompat.getColor(getContext(), isCopying ? R.color.screen_copying_bg : R.color.screen_bg));
        paint.setColor(ContextCompat.getColor(getContext(), R.color.screen_text));

        paint.setTextSize(height * 0.2f);
        // The annunciator is 20% of the height tall with its baseline at 30%.
        canvas.drawText(CalcCore.getAnnunciator(), right, height * 0.3f, paint);

        // The value shrinks to fit the width.
        String display = CalcCore.getDisplayString();
        paint.setTextSize(height * 0.4f);
        float width = paint.measureText(display);
        // Text width scales with size, so multiplying by right/width makes it fit: a 500-pixel
        // value at size 40 with right 390 is redrawn at size 31.2.
        if (width > right) paint.setTextSize(height * 0.4f * right / width);
        canvas.drawText(display, right, height * 0.8f, paint);
    }
}
