package com.elvinex.d2r;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * On-screen buttons over the game: one labelled round button per label, the game's in a cluster
 * at the right edge (columns of five from the right), the navigation ones in a row along the
 * bottom-left. A finger on a button holds it until it lifts; touches elsewhere pass through.
 */
class TouchOverlay extends View {
    static final float R_DP = 26, GAP_DP = 8, MARGIN_DP = 12;
    static final int ROWS = 5;

    private final String[] labels;
    private final int nGame;
    private final float[] bx, by;
    private final int[] ptr;
    private final float dp;
    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG), ring = new Paint(Paint.ANTI_ALIAS_FLAG),
            text = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int insetL, insetR, insetB;
    private boolean inputEnabled = true;

    TouchOverlay(Context c, String[] gameLabels, String[] navLabels) {
        super(c);
        String[] g = gameLabels == null ? new String[0] : gameLabels;
        String[] n = navLabels == null ? new String[0] : navLabels;
        labels = new String[g.length + n.length];
        System.arraycopy(g, 0, labels, 0, g.length);
        System.arraycopy(n, 0, labels, g.length, n.length);
        nGame = g.length;
        bx = new float[labels.length];
        by = new float[labels.length];
        ptr = new int[labels.length];
        java.util.Arrays.fill(ptr, -1);
        dp = c.getResources().getDisplayMetrics().density;
        ring.setStyle(Paint.Style.STROKE);
        ring.setStrokeWidth(2 * dp);
        text.setTextAlign(Paint.Align.CENTER);
    }

    /** Keeps the buttons clear of the display cutout on these sides (px). */
    void setSafeInsets(int left, int right, int bottom) {
        insetL = left;
        insetR = right;
        insetB = bottom;
        invalidate();
    }

    /** Off: new touches are ignored (held ones end through cancelTouches). */
    void setInputEnabled(boolean on) {
        inputEnabled = on;
    }

    /** Lets go of every held button. */
    void cancelTouches() {
        java.util.Arrays.fill(ptr, -1);
        invalidate();
    }

    /** Places the buttons for the current size and insets. */
    private void place() {
        float r = R_DP * dp, step = 2 * r + GAP_DP * dp, m = MARGIN_DP * dp;
        float w = getWidth(), h = getHeight() - insetB;
        for (int i = 0; i < nGame; i++) {
            bx[i] = w - insetR - m - r - (i / ROWS) * step;
            by[i] = h - m - r - (ROWS - 1 - i % ROWS) * step;
        }
        for (int i = nGame; i < labels.length; i++) {
            bx[i] = insetL + m + r + (i - nGame) * step;
            by[i] = h - m - r;
        }
    }

    private int hit(float x, float y) {
        float r = R_DP * dp;
        for (int i = 0; i < labels.length; i++)
            if (Math.hypot(x - bx[i], y - by[i]) <= r) return i;
        return -1;
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        int a = e.getActionMasked(), pid = e.getPointerId(e.getActionIndex());
        boolean any = false;
        switch (a) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN: {
                if (!inputEnabled) break;
                place();
                int b = hit(e.getX(e.getActionIndex()), e.getY(e.getActionIndex()));
                if (b >= 0 && ptr[b] < 0) ptr[b] = pid;
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                java.util.Arrays.fill(ptr, -1);
                break;
            case MotionEvent.ACTION_POINTER_UP:
                for (int i = 0; i < ptr.length; i++) if (ptr[i] == pid) ptr[i] = -1;
                break;
        }
        for (int p : ptr) any |= p >= 0;
        invalidate();
        // A first finger that holds no button leaves the gesture to the views below.
        return any || a != MotionEvent.ACTION_DOWN;
    }

    @Override
    protected void onDraw(Canvas c) {
        super.onDraw(c);
        place();
        for (int i = 0; i < labels.length; i++) drawButton(c, labels[i], bx[i], by[i], ptr[i] >= 0);
    }

    /** One round button with its label shrunk to fit. */
    private void drawButton(Canvas c, String label, float x, float y, boolean down) {
        float r = R_DP * dp;
        fill.setColor(down ? 0x80ffffff : 0x30ffffff);
        c.drawCircle(x, y, r, fill);
        ring.setColor(0x90ffffff);
        c.drawCircle(x, y, r, ring);
        if (label.isEmpty()) return;
        float ts = 12 * dp;
        text.setTextSize(ts);
        float tw = text.measureText(label);
        if (tw > r * 1.7f) text.setTextSize(ts *= r * 1.7f / tw);
        text.setColor(0xe0ffffff);
        c.drawText(label, x, y + ts * .35f, text);
    }

    /** Writes each button's image, idle, as game_N.png or nav_N.png into dir. */
    void dumpArt(File dir) throws IOException {
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("cannot create " + dir);
        int size = Math.round(2 * R_DP * dp + 4 * dp);
        for (int i = 0; i < labels.length; i++) {
            Bitmap bm = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            drawButton(new Canvas(bm), labels[i], size / 2f, size / 2f, false);
            File f = new File(dir, (i < nGame ? "game_" + i : "nav_" + (i - nGame)) + ".png");
            try (OutputStream out = new FileOutputStream(f)) {
                if (!bm.compress(Bitmap.CompressFormat.PNG, 100, out)) throw new IOException("cannot write " + f);
            } finally {
                bm.recycle();
            }
        }
    }
}
