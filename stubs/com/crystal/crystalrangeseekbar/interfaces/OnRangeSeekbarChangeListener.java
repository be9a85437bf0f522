package com.crystal.crystalrangeseekbar.interfaces;

/**
 * Stand-in for crystalrangeseekbar's range listener (com.crystal:crystalrangeseekbar is not served):
 * told the two values of a CrystalRangeSeekbar each time either thumb moves.
 */
public interface OnRangeSeekbarChangeListener {
    void valueChanged(Number minValue, Number maxValue);
}
