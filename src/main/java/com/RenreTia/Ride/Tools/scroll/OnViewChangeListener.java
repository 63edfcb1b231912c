/*
 * Declares one callback that receives an int view index.
 */
package com.RenreTia.Ride.Tools.scroll;

/**
 * Told by MyScrollLayout which page (child index) it has settled on.
 */
public interface OnViewChangeListener {
    void OnViewChange(int view);
}
