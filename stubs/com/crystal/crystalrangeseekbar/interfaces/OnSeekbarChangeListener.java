package com.crystal.crystalrangeseekbar.interfaces;

/**
 * Stand-in for crystalrangeseekbar's listener (com.crystal:crystalrangeseekbar is not served): told
 * the value of a CrystalSeekbar each time its thumb moves.
 */
public interface OnSeekbarChangeListener {
    void valueChanged(Number value);
}
