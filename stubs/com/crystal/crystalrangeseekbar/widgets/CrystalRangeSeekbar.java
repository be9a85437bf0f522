package com.crystal.crystalrangeseekbar.widgets;

import android.content.Context;
import android.util.AttributeSet;

import com.crystal.crystalrangeseekbar.interfaces.OnRangeSeekbarChangeListener;

/**
 * Stand-in for crystalrangeseekbar's CrystalRangeSeekbar (com.crystal:crystalrangeseekbar is not
 * served): a lower and an upper thumb that cannot cross (see ThumbBar). Data type 2 reports
 * Integers, any other Longs.
 */
public class CrystalRangeSeekbar extends ThumbBar {

    private OnRangeSeekbarChangeListener listener;

    /**
     * Reads none of the layout attributes here, unlike the library, so min, max and start values
     * come only from these setters followed by apply.
     */
    public CrystalRangeSeekbar(Context context, AttributeSet attrs) {
        super(context, attrs, 2);
    }

    public CrystalRangeSeekbar setDataType(int dataType) {
        this.dataType = dataType;
        return this;
    }

    public CrystalRangeSeekbar setMinValue(float min) {
        this.min = min;
        return this;
    }

    public CrystalRangeSeekbar setMaxValue(float max) {
        this.max = max;
        return this;
    }

    public CrystalRangeSeekbar setMinStartValue(float value) {
        startValues[0] = value;
        return this;
    }

    public CrystalRangeSeekbar setMaxStartValue(float value) {
        startValues[1] = value;
        return this;
    }

    /** The listener is told the current values at once, then on every move. */
    public void setOnRangeSeekbarChangeListener(OnRangeSeekbarChangeListener listener) {
        this.listener = listener;
        notifyListener();
    }

    @Override
    void notifyListener() {
        if (listener != null) listener.valueChanged(number(values[0]), number(values[1]));
    }
}
