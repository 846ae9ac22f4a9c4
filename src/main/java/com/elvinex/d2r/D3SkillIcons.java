package com.elvinex.d2r;

import android.graphics.Bitmap;

/**
 * The classic build's skill icons on the pad's key buttons. They come only from the engine, and
 * until it gives some every key has none, so the buttons keep their labels. The view starts and
 * stops it with its window and gates it to while the drawn pad is really on screen.
 */
final class D3SkillIcons {
    private boolean started, gate;

    /** onChange would redraw the pad when icons arrive; with none given it is never due. */
    D3SkillIcons(DmActivity activity, Runnable onChange) { }

    /** Whether icons may update now (pad shown, no menu, controller or edit mode). */
    void setGate(boolean open) {
        gate = open;
    }

    /** The host view is attached. */
    void start() {
        started = true;
    }

    /** The host view is detached. */
    void stop() {
        started = false;
    }

    /** The icon of the key, or null while the engine has given none. */
    Bitmap icon(int key) {
        return null;
    }
}
