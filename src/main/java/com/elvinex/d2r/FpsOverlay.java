package com.elvinex.d2r;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;

import java.util.Locale;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * The fps readout over the game. While it is wanted (set), allowed (shown) and the host view is
 * attached, it reads the engine's frame stats {fps, frame ms, worst ms, gpu ms} about twice a
 * second. It draws them itself in the host's overlay, or, when the legacy supplier says so, hands
 * them to the legacy sink, which gets null when the readout stops. The drawn readout lies just
 * below the pad's top row of buttons, centred at first; a finger that lands on it moves it along
 * that line.
 */
final class FpsOverlay {
    static final long PERIOD_MS = 500;
    /** The readout's top edge: clear of the pad's top row of buttons, about 50 dp deep. */
    static final float TOP_DP = 56;

    private final View host;
    private final Consumer<float[]> reader, legacySink;
    private final BooleanSupplier legacy;
    private final float[] stats = new float[4];
    private final float dp;
    private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG), fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Readout readout = new Readout();
    private boolean show, dot, allowed = true, attached, running, legacyOn, added, blink;
    private String line = "";
    /** Left edge of the readout as a fraction of the room along its line. */
    private float fx = .5f;
    private int dragPtr = -1;
    private float grabDx;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (!running) return;
            read();
            host.postDelayed(this, PERIOD_MS);
        }
    };

    FpsOverlay(View host, Consumer<float[]> statsReader, Consumer<float[]> legacySink, BooleanSupplier legacy) {
        this.host = host;
        this.reader = statsReader;
        this.legacySink = legacySink;
        this.legacy = legacy;
        dp = host.getResources().getDisplayMetrics().density;
        text.setTextSize(15 * dp);
        text.setColor(0xd0ffffff);
        attached = host.isAttachedToWindow();
        // The host's own detach hook runs while it still counts as attached, so the listener,
        // called after it, keeps the real state.
        host.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) { attached = true; sync(); }
            @Override
            public void onViewDetachedFromWindow(View v) { attached = false; sync(); }
        });
    }

    /** The settings: show the readout, and add the dot that blinks with each read. */
    void set(boolean show, boolean dot) {
        this.show = show;
        this.dot = dot;
        sync();
    }

    /** Whether the host lets the readout show now (pad visible, no layout editing). */
    void shown(boolean v) {
        if (v == allowed) return;
        allowed = v;
        sync();
    }

    /** Starts or stops reading to match the settings, the host's permission and attachment. */
    void sync() {
        boolean want = show && allowed && attached;
        if (want == running) return;
        running = want;
        host.removeCallbacks(tick);
        // The first read is posted: shown() is called from the host's onDraw.
        if (want) host.post(tick);
        else {
            dragPtr = -1;
            showDrawn(false);
            if (legacyOn) { legacyOn = false; legacySink.accept(null); }
        }
    }

    private void read() {
        reader.accept(stats);
        blink = !blink;
        if (legacy.getAsBoolean()) {
            showDrawn(false);
            legacyOn = true;
            legacySink.accept(stats);
            return;
        }
        if (legacyOn) { legacyOn = false; legacySink.accept(null); }
        // A negative fourth value means the engine has no GPU time.
        line = String.format(Locale.ROOT, "%.0f fps  %.1f ms (max %.0f)%s", stats[0], stats[1], stats[2],
                stats[3] >= 0 ? String.format(Locale.ROOT, "  GPU %.1f", stats[3]) : "");
        showDrawn(true);
        place();
    }

    private void showDrawn(boolean on) {
        if (on == added) return;
        added = on;
        if (on) host.getOverlay().add(readout);
        else host.getOverlay().remove(readout);
    }

    /** Sets the readout's bounds from its text and place, clamped to its line. */
    private void place() {
        int w = Math.round(text.measureText(line) + (dot ? 22 : 12) * dp);
        int h = Math.round(text.getTextSize() + 6 * dp);
        int room = Math.max(0, host.getWidth() - w);
        int left = Math.round(fx * room), top = Math.round(TOP_DP * dp);
        readout.setBounds(left, top, left + w, top + h);
        host.invalidate();
    }

    /** A finger went down: it takes the readout when it lands on it and no other finger has. */
    void pressDown(int pid, float x, float y) {
        if (!added || dragPtr >= 0) return;
        Rect b = readout.getBounds();
        float slop = 8 * dp;
        if (x < b.left - slop || x > b.right + slop || y < b.top - slop || y > b.bottom + slop) return;
        dragPtr = pid;
        grabDx = x - b.left;
    }

    /** Moves the readout along its line with the finger that holds it. */
    void pressMove(MotionEvent e) {
        if (dragPtr < 0) return;
        int i = e.findPointerIndex(dragPtr);
        if (i < 0) return;
        int room = host.getWidth() - readout.getBounds().width();
        fx = room > 0 ? Math.max(0f, Math.min(1f, (e.getX(i) - grabDx) / room)) : 0;
        place();
    }

    /** A finger lifted; all ends every finger (UP and CANCEL). */
    void pressUp(int pid, boolean all) {
        if (dragPtr >= 0 && (all || pid == dragPtr)) dragPtr = -1;
    }

    /** The drawn readout: text on a dark strip, the dot at its left when asked for. */
    private final class Readout extends Drawable {
        @Override
        public void draw(Canvas c) {
            Rect b = getBounds();
            fill.setColor(0x80000000);
            c.drawRect(b, fill);
            float x = b.left + 6 * dp;
            if (dot) {
                fill.setColor(blink ? 0xff40e040 : 0x4040e040);
                c.drawCircle(x + 4 * dp, b.exactCenterY(), 4 * dp, fill);
                x += 10 * dp;
            }
            c.drawText(line, x, b.top + text.getTextSize(), text);
        }

        // The overlay never changes the readout's alpha or colours; its paints set their own.
        @Override
        public void setAlpha(int alpha) { }

        @Override
        public void setColorFilter(ColorFilter cf) { }

        @Override
        public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    }
}
