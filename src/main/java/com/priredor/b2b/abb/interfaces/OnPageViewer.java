/*
 * Callbacks for named or plain touches, fling velocity, and finished flips and flings.
 */
package com.priredor.b2b.abb.interfaces;

public interface OnPageViewer {
    public void onTouch(String name);
    public void onFling(float velocity);
    public void onTouch();
    public void onFlipCompleted();
    public void onFlingFinished();
}
