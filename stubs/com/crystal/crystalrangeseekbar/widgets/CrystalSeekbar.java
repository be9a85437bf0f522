package com.crystal.crystalrangeseekbar.widgets;

import android.content.Context;
import android.util.AttributeSet;

import com.crystal.crystalrangeseekbar.interfaces.OnSeekbarChangeListener;

/**
 * Stand-in for crystalrangeseekbar's CrystalSeekbar (com.crystal:crystalrangeseekbar is not served):
 * one thumb on a 0 to 100 track (see ThumbBar).
 */
public class CrystalSeekbar extends ThumbBar {

    private OnSeekbarChangeListener listener;

    /**
     * Layout attributes are ignored here, unlike the library; the start value is set only through
     * setMinStartValue and apply.
     */
    public CrystalSeekbar(Context context, AttributeSet attrs) {
        super(context, attrs, 1);
    }

    public CrystalSeekbar setMinStartValue(float value) {
        startValues[0] = value;
        return this;
    }

    /** The listener is told the current value at once, then on every move. */
    public void setOnSeekbarChangeListener(OnSeekbarChangeListener listener) {
        this.listener = listener;
        notifyListener();
    }

    @Override
    void notifyListener() {
        if (listener != null) listener.valueChanged(number(values[0]));
    }
}
