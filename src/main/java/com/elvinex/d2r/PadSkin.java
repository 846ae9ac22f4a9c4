package com.elvinex.d2r;

import android.content.Context;
import android.graphics.Canvas;

/**
 * The skin of the gamepad layout's buttons. The only pack is "classic" (nothing stores another),
 * and classic is D3PadView's own drawn look: it has no button art, so every draw leaves the
 * circles to the view.
 */
final class PadSkin {
    static final String CLASSIC = "classic";
    static final String LANDSCAPE = "landscape", PORTRAIT = "portrait";

    private String pack = CLASSIC, layout = LANDSCAPE;

    PadSkin(Context c) { }

    /** The art layout for a view of this size. */
    static String layoutFor(int w, int h) {
        return w >= h ? LANDSCAPE : PORTRAIT;
    }

    /** Keeps the chosen pack and the layout for the view's current size. */
    void select(String pack, String layout) {
        this.pack = pack;
        this.layout = layout;
    }

    /** Whether the selected pack has any art; classic has none. */
    boolean on() {
        return false;
    }

    /** Whether the selected pack has art for the named control. */
    boolean has(String name) {
        return false;
    }

    /**
     * Draws the named control's art centred at (cx, cy), half-size w by h, pressed or not, with
     * the held dpad directions in mask and the stick knob at (dx, dy) radii. False without art,
     * so the caller draws its own.
     */
    boolean draw(Canvas c, String name, float cx, float cy, float w, float h, boolean down,
                 int mask, float dx, float dy, float alpha, int viewH) {
        return false;
    }

    /** The pack's own opacity over the pad's; classic adds none. */
    float packAlpha() {
        return 1f;
    }
}
