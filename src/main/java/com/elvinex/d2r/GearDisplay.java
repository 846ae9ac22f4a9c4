package com.elvinex.d2r;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.display.DisplayManager;
import android.view.Display;
import android.view.Gravity;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;

/** The screen as the settings and the game surface see it. */
final class GearDisplay {
    private GearDisplay() {}

    /** The frame caps the settings may offer, ascending. */
    static final int[] FPS_LIMITS = {30, 60, 90, 120};

    /** The display's size in pixels, landscape: {width, height} with width >= height. */
    static int[] screenSize(Activity a) {
        android.graphics.Rect r = a.getWindowManager().getMaximumWindowMetrics().getBounds();
        return new int[]{Math.max(r.width(), r.height()), Math.min(r.width(), r.height())};
    }

    /**
     * With {@code bars}, the surface gets the largest 16:9 box centred in the
     * frame; else the whole frame. Before the frame has a size it gets the whole
     * frame (the frame's layout listener fits it again).
     */
    static void fitSurface(SurfaceView surface, View frame, boolean bars) {
        int fw = frame.getWidth(), fh = frame.getHeight();
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) surface.getLayoutParams();
        if (bars && fw > 0 && fh > 0) {
            // Wider than 16:9: full height, bars left and right; else full width, bars above and below.
            if ((long) fw * 9 > (long) fh * 16) {
                lp.width = Math.round(fh * 16 / 9f);
                lp.height = fh;
            } else {
                lp.width = fw;
                lp.height = Math.round(fw * 9 / 16f);
            }
        } else {
            lp.width = FrameLayout.LayoutParams.MATCH_PARENT;
            lp.height = FrameLayout.LayoutParams.MATCH_PARENT;
        }
        lp.gravity = Gravity.CENTER;
        surface.setLayoutParams(lp);
    }

    /** Whether the display refreshes (in its current or a supported mode) at hz or a multiple of it. */
    static boolean fpsLimitAvailable(Context c, int hz) {
        Display d = c.getSystemService(DisplayManager.class).getDisplay(Display.DEFAULT_DISPLAY);
        if (multiple(d.getRefreshRate(), hz)) return true;
        for (Display.Mode m : d.getSupportedModes()) if (multiple(m.getRefreshRate(), hz)) return true;
        return false;
    }

    // 59.94 Hz counts as 60, and as twice 30.
    private static boolean multiple(float rate, int hz) {
        int k = Math.round(rate / hz);
        return k >= 1 && Math.abs(rate - k * hz) < 1f;
    }

    /** The stored "fps_limit" when it is among {@code limits} and the display can show it, else def. */
    static int fpsLimit(Context c, SharedPreferences prefs, int[] limits, int def) {
        int v = prefs.getInt("fps_limit", def);
        for (int l : limits) if (l == v && fpsLimitAvailable(c, v)) return v;
        return def;
    }
}
