package com.selretro.view.NiftyDialog;

import android.view.View;

/**
 * Effects played on the dialog's panel when the dialog is shown.
 */
public enum Effectstype {
    /** The panel slides in from the bottom. */
    SlideBottom;

    private static final long DURATION = 300;

    /**
     * Moves the panel down by its height (half the screen height before its first layout), then
     * slides it back to its place.
     */
    void start(View panel) {
        // Before layout the height is 0, so on a 1920-pixel-high screen the offset is 960.
        float offset = panel.getHeight() > 0
                ? panel.getHeight()
                : panel.getResources().getDisplayMetrics().heightPixels / 2f;
        // Cancels any running slide, so a restart begins from this offset.
        panel.animate().cancel();
        panel.setTranslationY(offset);
        panel.animate().translationY(0).setDuration(DURATION);
    }
}
