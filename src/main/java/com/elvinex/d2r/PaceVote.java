package com.elvinex.d2r;

import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.lang.ref.WeakReference;

/**
 * Votes the game surface's frame rate to the FPS cap, so the display can
 * refresh at the cap (or a multiple of it). The vote is cast again on every
 * new surface and follows a cap changed in the settings at once.
 */
final class PaceVote {
    private PaceVote() {}

    private static WeakReference<SurfaceView> view = new WeakReference<>(null);
    private static int cap;

    /** Once the game runs: votes now when the activity is resumed, and on every new surface. */
    static void install(DmActivity a, boolean resumed) {
        SurfaceView v = a.gameSurface();
        view = new WeakReference<>(v);
        cap = GearDisplay.fpsLimit(a, a.gamePrefs(), GearDisplay.FPS_LIMITS, 60);
        v.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override public void surfaceCreated(SurfaceHolder h) { vote(); }
            @Override public void surfaceChanged(SurfaceHolder h, int f, int w, int ht) { vote(); }
            @Override public void surfaceDestroyed(SurfaceHolder h) {}
        });
        if (resumed) vote();
    }

    /** The cap changed: the vote follows it live. */
    static void setCap(int hz) {
        cap = hz;
        vote();
    }

    private static void vote() {
        SurfaceView v = view.get();
        Surface s = v == null ? null : v.getHolder().getSurface();
        // Before install, or while the surface is gone, there is nothing to vote on.
        if (cap > 0 && s != null && s.isValid())
            s.setFrameRate(cap, Surface.FRAME_RATE_COMPATIBILITY_DEFAULT);
    }
}
