/*
 * Single callback a listener implements to hear of a leftward swipe.
 */
package com.priredor.b2b.abb.interfaces;

public interface OnIndexScrollView {
    public void onSwipeLeft();
}
