package com.crystal.crystalrangeseekbar.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Stand-in for crystalrangeseekbar (com.crystal:crystalrangeseekbar is not served): the part both
 * bars share. A track from min to max (0 to 100 unless set) with one or two thumbs; touching or
 * dragging moves the nearest thumb to that whole value and tells the listener.
 */
abstract class ThumbBar extends View {

    float min = 0, max = 100;
    final float[] values;
    final float[] startValues;
    int dataType;
    private int dragging = -1;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    ThumbBar(Context context, AttributeSet attrs, int thumbs) {
        super(context, attrs);
        values = new float[thumbs];
        startValues = new float[thumbs];
        startValues[thumbs - 1] = thumbs == 2 ? max : min;
        values[thumbs - 1] = startValues[thumbs - 1];
    }

    abstract void notifyListener();

    /** Moves the thumbs to the start values set before it, and tells the listener. */
    public void apply() {
        for (int i = 0; i < values.length; i++) values[i] = Math.max(min, Math.min(max, startValues[i]));
        invalidate();
        notifyListener();
    }

    /**
     * Rounds to a whole number and returns an Integer for data type 2, otherwise a Long; the
     * library keeps fractions and reports Double, Float, Short or Byte for its other data types.
     */
    Number number(float value) {
        int v = Math.round(value);
        return dataType == 2 ? (Number) v : (Number) (long) v;
    }

    private float radius() {
        return getHeight() / 3f;
    }

    private float xOf(float value) {
        float r = radius();
        return r + (getWidth() - 2 * r) * (value - min) / (max - min);
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        int height = (int) (32 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthSpec), resolveSize(height, heightSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float y = getHeight() / 2f;
        paint.setStrokeWidth(radius() / 2);
        paint.setColor(Color.LTGRAY);
        canvas.drawLine(xOf(min), y, xOf(max), y, paint);
        // The light grey track and orange bar are fixed here; the library takes these colours from
        // layout attributes.
        paint.setColor(Color.rgb(0xff, 0x80, 0x00));
        canvas.drawLine(xOf(values.length == 2 ? values[0] : min), y, xOf(values[values.length - 1]), y, paint);
        for (float v : values) canvas.drawCircle(xOf(v), y, radius(), paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float r = radius();
        float value = Math.round(min + (max - min) * (event.getX() - r) / (getWidth() - 2 * r));
        value = Math.max(min, Math.min(max, value));
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dragging = values.length == 2 && Math.abs(value - values[1]) < Math.abs(value - values[0]) ? 1 : 0;
                if (values.length == 2 && values[0] == values[1]) dragging = value > values[0] ? 1 : 0;
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                // fall through: the touch itself moves the thumb
            case MotionEvent.ACTION_MOVE:
                if (dragging < 0) return false;
                if (values.length == 2) value = dragging == 0 ? Math.min(value, values[1]) : Math.max(value, values[0]);
                values[dragging] = value;
                invalidate();
                notifyListener();
                return true;
            default:
                dragging = -1;
                return true;
        }
    }
}
