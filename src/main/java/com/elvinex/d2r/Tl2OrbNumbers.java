package com.elvinex.d2r;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.view.PixelCopy;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.View;

/**
 * Life and mana percentages drawn under TL2's two orbs, a transparent view just above the game
 * surface. About twice a second it copies the game's picture (PixelCopy of the surface, scaled
 * down) and measures each orb's fill from the height of its coloured part.
 *
 * Layout assumption of this port: TL2's HUD puts the life orb (red) in the lower left and the
 * mana orb (blue) in the lower right, their centres at (0.075, 0.87) and (0.925, 0.87) of the
 * picture's width and height, radius 0.09 of its height (a 16:9 picture; the "bars" and
 * "stretch" shapes keep those fractions).
 */
final class Tl2OrbNumbers extends View {
    static final float LIFE_X = 0.075f, MANA_X = 0.925f, ORB_Y = 0.87f, ORB_R = 0.09f;
    /** Width of the sampled copy; its height follows the picture's shape. */
    private static final int SAMPLE_W = 480;

    private final SurfaceView surface;
    private final SharedPreferences prefs;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Bitmap sample;
    private boolean busy;
    /** Last measured percentages; -1 draws nothing. */
    private int life = -1, mana = -1;

    private final Runnable tick = new Runnable() {
        @Override public void run() {
            if (!isAttachedToWindow()) return;
            sample();
            postDelayed(this, 500);
        }
    };

    Tl2OrbNumbers(Activity activity, SurfaceView surface, SharedPreferences gamePrefs) {
        super(activity);
        this.surface = surface;
        prefs = gamePrefs;
        paint.setColor(Color.WHITE);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setFakeBoldText(true);
        paint.setShadowLayer(3f, 0f, 1f, Color.BLACK);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        removeCallbacks(tick);
        post(tick);
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(tick);
        super.onDetachedFromWindow();
    }

    /** Starts one copy of the picture; the setting is read here, so Save applies at once. */
    private void sample() {
        Surface s = surface.getHolder().getSurface();
        int w = surface.getWidth(), h = surface.getHeight();
        if (!prefs.getBoolean("tl2_orb_numbers", true) || s == null || !s.isValid()
                || w <= 0 || h <= 0) {
            show(-1, -1);
            return;
        }
        // A copy still running is left to finish; this tick is skipped.
        if (busy) return;
        int bh = Math.max(1, Math.round((float) SAMPLE_W * h / w));
        if (sample == null || sample.getHeight() != bh)
            sample = Bitmap.createBitmap(SAMPLE_W, bh, Bitmap.Config.ARGB_8888);
        Bitmap b = sample;
        busy = true;
        try {
            PixelCopy.request(surface, b, result -> {
                busy = false;
                if (result != PixelCopy.SUCCESS) show(-1, -1);
                else show(fill(b, LIFE_X * b.getWidth(), ORB_Y * bh, ORB_R * bh, true),
                        fill(b, MANA_X * b.getWidth(), ORB_Y * bh, ORB_R * bh, false));
            }, handler);
        } catch (RuntimeException e) {
            // The surface went away between the check and the request.
            busy = false;
            show(-1, -1);
        }
    }

    private void show(int l, int m) {
        if (l == life && m == mana) return;
        life = l;
        mana = m;
        invalidate();
    }

    /**
     * Fill of the orb centred at (cx, cy) with radius r in b, as a percent: the share of the
     * vertical column through its centre that is red (life) or blue (mana). -1 when the column
     * lies outside the bitmap.
     */
    static int fill(Bitmap b, float cx, float cy, float r, boolean red) {
        int x = Math.round(cx), top = Math.round(cy - r), bottom = Math.round(cy + r);
        if (b == null || r < 1 || x < 0 || x >= b.getWidth() || top < 0
                || bottom > b.getHeight()) return -1;
        int n = 0;
        for (int y = top; y < bottom; y++) {
            int p = b.getPixel(x, y), cr = Color.red(p), cg = Color.green(p), cb = Color.blue(p);
            if (red ? cr >= 60 && cr > 2 * cg && cr > 2 * cb
                    : cb >= 60 && cb * 2 > cr * 3 && cb * 5 > cg * 6) n++;
        }
        return Math.round(100f * n / (bottom - top));
    }

    @Override
    protected void onDraw(Canvas c) {
        if (life < 0 && mana < 0) return;
        // The picture is where the fitted surface lies within the shared parent (letterboxed or
        // not).
        float x = surface.getX() - getX(), y = surface.getY() - getY();
        float w = surface.getWidth(), h = surface.getHeight();
        float size = Math.max(h * 0.03f, 10f * getResources().getDisplayMetrics().density);
        paint.setTextSize(size);
        // Just under the orb, kept inside the picture.
        float base = y + Math.min((ORB_Y + ORB_R) * h + size, h - size * 0.25f);
        // The labels in the menu language, as the pad's.
        android.content.Context ui = ((DmActivity) getContext()).d3Ui();
        if (life >= 0) c.drawText(ui.getString(R.string.dmHudLife) + " " + life + "%",
                x + LIFE_X * w, base, paint);
        if (mana >= 0) c.drawText(ui.getString(R.string.dmHudMana) + " " + mana + "%",
                x + MANA_X * w, base, paint);
    }
}
