package com.elvinex.d2r;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;

import java.util.Arrays;

/**
 * Overlay skill icons, read from native code and drawn onto the touch buttons.
 * The view polls for a new serial about twice a second and turns the pixel
 * buffer into up to eight bitmaps.
 */
final class Tl2Icons {
    static final int EMPTY = 2;
    static final int ICON = 64;  // every overlay icon is 64px
    static final int NSLOT = 8;

    /** Maps a key code to its icon code, -1 when the key has no icon. */
    static int codeOf(int key) {
        switch (key) {
            case KeyEvent.KEYCODE_E: return 8;
            case KeyEvent.KEYCODE_F: return 0;
            case KeyEvent.KEYCODE_Q: return 10;
            case KeyEvent.KEYCODE_R: return 2;
            case KeyEvent.KEYCODE_SHIFT_LEFT: return 11;
            case KeyEvent.KEYCODE_ENTER: return 1;
            case KeyEvent.KEYCODE_ESCAPE: return 3;
            case KeyEvent.KEYCODE_CTRL_LEFT: return 9;
            default: return -1;
        }
    }


    private final View view;
    private final int[] px = new int[NSLOT * ICON * ICON];
    /**
     * Four ints per slot: the icon code first, its state second.
     */
    private final int[] meta = new int[4 * NSLOT];
    // Indexed by icon code, not slot.
    private final Bitmap[] bmp = new Bitmap[16];
    private final BitmapShader[] shaders = new BitmapShader[16];
    // Per-code state reported by the native side; 0 when there is none.
    private final int[] state = new int[16];
    /**
     * Native serials below zero are ignored, so -2 never matches a real one and the first poll
     * always copies.
     */
    private int serial = -2;
    private long nextPoll;
    private boolean on = true, broken, active;
    private final RectF dst = new RectF(), src = new RectF(0, 0, ICON, ICON);
    private final Matrix m = new Matrix();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    Tl2Icons(View v) {
        view = v;
    }

    boolean on() { return on && !broken; }

    /** Turns icons on or off and forces a fresh read on the next poll. */
    void reset(boolean enabled) {
        on = enabled;
        serial = -2;
        nextPoll = 0;
    }

    Bitmap icon(int code) {
        return on() && code >= 0 && code < 16 ? bmp[code] : null;
    }

    int state(int code) { return on() && code >= 0 && code < 16 ? state[code] : 0; }

    /** False when nothing changed; then only the serial is read, with no copy. */
    boolean poll() {
        final long t = SystemClock.uptimeMillis();
        if (!on() || t < nextPoll) return false;
        // 450 ms is just under the 500 ms tick, so each tick reaches the native read instead of
        // being throttled.
        nextPoll = t + 450;
        int s;
        try {
            s = Tl2Touch.nativeTl2IconSerial();
        } catch (UnsatisfiedLinkError e) {
            // Once set, broken is never cleared, not even by reset(), so icons stay off for the
            // life of this object.
            broken = true;
            return false;
        }
        if (s < 0 || s == serial) return false;
        // The serial stored is the one returned with the copied pixels, not the one read just
        // before.
        serial = Tl2Touch.nativeTl2Icons(px, meta);
        Arrays.fill(state, 0);
        Arrays.fill(bmp, null);
        Arrays.fill(shaders, null);
        for (int i = 0; i < NSLOT; i++) {
            final int c = meta[4 * i], st = meta[4 * i + 1];
            if (c < 0 || c >= 16) continue;
            state[c] = st;
            // Only state 1 gets a drawn bitmap.
            bmp[c] = st == 1 ? Bitmap.createBitmap(px, i * ICON * ICON, ICON, ICON, ICON,
                                                   Bitmap.Config.ARGB_8888) : null;
            shaders[c] = bmp[c] == null ? null
                                        : new BitmapShader(bmp[c], Shader.TileMode.CLAMP,
                                                           Shader.TileMode.CLAMP);
        }
        return true;
    }

    /** The polling tick, kept running while the overlay is drawn. */
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            // The tick stops rescheduling itself here; only drawn(true) starts it again.
            if (!on() || !active) return;
            if (poll()) view.invalidate();
            view.postDelayed(this, 500);
        }
    };

    void drawn(boolean shown) {
        active = shown;
        if (on() && shown) {
            // Removing first keeps one pending tick however often drawn(true) is called.
            view.removeCallbacks(tick);
            view.postDelayed(tick, 500);
        }
    }

    /** Draws one icon as a rounded square or a circle. Returns false if there's no icon. */
    boolean draw(Canvas c, int code, float x, float y, float ir, boolean square, float corner,
                 int alpha) {
        if (icon(code) == null || shaders[code] == null) return false;
        dst.set(x - ir, y - ir, x + ir, y + ir);
        // Scales the 64 px icon to 2 × ir; ir = 32 gives scale 1.
        m.setRectToRect(src, dst, Matrix.ScaleToFit.FILL);
        shaders[code].setLocalMatrix(m);
        paint.setShader(shaders[code]);
        paint.setAlpha(alpha);
        if (square) c.drawRoundRect(dst, corner, corner, paint);
        else c.drawCircle(x, y, ir, paint);
        return true;
    }
}
