package com.elvinex.d2r;

import android.view.SurfaceView;
import android.view.View;

/**
 * Points of the pad view on the game's own UI (menus, lists, the map). A point is turned into
 * fractions 0..1 of the game picture, which GearDisplay.fitSurface may letterbox inside the
 * frame, and the engine is asked what lies there. A point outside the picture never hits.
 */
final class Tl2Pointer {
    private Tl2Pointer() { }

    /**
     * The view point as {nx, ny, picture height in px}, or null when it is outside the picture
     * or there is no laid out game surface.
     */
    private static float[] picture(View v, float x, float y) {
        if (!(v.getContext() instanceof DmActivity)) return null;
        SurfaceView s = ((DmActivity) v.getContext()).gameSurface();
        if (s == null || s.getWidth() <= 0 || s.getHeight() <= 0) return null;
        // Both positions are in the same window, so their difference places the picture in the
        // pad view whatever the frame in between does.
        int[] pv = new int[2], ps = new int[2];
        v.getLocationInWindow(pv);
        s.getLocationInWindow(ps);
        float w = s.getWidth() * s.getScaleX(), h = s.getHeight() * s.getScaleY();
        float nx = (x + pv[0] - ps[0]) / w, ny = (y + pv[1] - ps[1]) / h;
        if (nx < 0 || ny < 0 || nx > 1 || ny > 1) return null;
        return new float[]{nx, ny, h};
    }

    /** True where the game shows its own UI, so a press there waits to see a tap or a drag. */
    static boolean waits(View v, float x, float y) {
        float[] p = picture(v, x, y);
        return p != null && DmActivity.nativeTl2MenuOpen()
                && (DmActivity.nativeTl2UiListHit(p[0], p[1]) || DmActivity.nativeTl2MapHit(p[0], p[1]));
    }

    /** True for a mostly vertical move, past a small slop, that started on a list. */
    static boolean startsDrag(View v, float x0, float y0, float x, float y) {
        float dy = Math.abs(y - y0), slop = 4 * v.getResources().getDisplayMetrics().density;
        if (dy <= Math.abs(x - x0) || dy <= slop) return false;
        float[] p = picture(v, x0, y0);
        return p != null && DmActivity.nativeTl2UiListHit(p[0], p[1]);
    }

    /**
     * Drags the list at the start point; the distance moved goes as a fraction of the picture's
     * height. Phase 0 starts, 1 moves, 2 ends.
     */
    static void drag(View v, float x0, float y0, float y, int phase) {
        float[] p = picture(v, x0, y0);
        if (p != null) DmActivity.nativeTl2UiDrag(p[0], p[1], (y - y0) / p[2], phase);
    }

    /** Clicks the game's UI at the point; true when the UI took it. */
    static boolean tap(View v, float x, float y) {
        float[] p = picture(v, x, y);
        return p != null && DmActivity.nativeTl2UiTap(p[0], p[1]);
    }
}
