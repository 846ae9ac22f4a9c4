/*
 * Drives the on-screen pad view under Robolectric. Each test starts the app through Host, finds
 * the D3PadView in the window, and feeds it MotionEvents or controller events. It then checks
 * either the text Host's log gained since a remembered length, or what a recording Canvas saw when
 * the pad drew. Coordinates come from the pad's current width, height and density, so the helpers
 * read them again on every call. The field h must be set by Host.start or Host.launch before any
 * helper touches pad() or the log.
 */
package com.elvinex.d2r;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.hardware.input.InputManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.InputEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowInputEvent;

@RunWith(RobolectricTestRunner.class)
public class PadTest {
    /**
     * Replaced when a test starts a new activity (layoutEditor, physicalController), so the
     * helpers always reach the current one.
     */
    private Host h;

    /**
     * Canvas that records instead of painting. Each drawText adds "text@x" with x cut to an int,
     * one per line. Each drawCircle is counted, and circles drawn with a shader paint are also
     * counted as icons. Tests parse s with a regex and compare the counts.
     */
    static final class Rec extends Canvas {
        final StringBuilder s = new StringBuilder();
        int circles, icons;

        /**
         * The base Canvas needs a bitmap; draw calls not overridden here still go to this 8×8
         * bitmap and are not recorded.
         */
        Rec() { super(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)); }

        @Override
        public void drawText(String t, float x, float y, Paint p) {
            s.append(t).append('@').append((int) x).append('\n');
        }

        @Override
        public void drawCircle(float x, float y, float r, Paint p) {
            circles++;
            // The shader test is what tells icons from plain circles: tl2ButtonsAndStick expects 7
            // of them by default and 5 after DM_STUB_ICONS=5.
            if (p.getShader() != null) icons++;
        }
    }

    private D3PadView pad() {
        // Takes the first pad found under the decor view; startRunsTheGame checks there is exactly
        // one.
        return Host.views(h.a.getWindow().getDecorView(), D3PadView.class).get(0);
    }

    private Rec draw() {
        Rec r = new Rec();
        pad().draw(r);
        return r;
    }

    private float w() { return pad().getWidth(); }
    private float ht() { return pad().getHeight(); }
    private float dp() { return pad().getResources().getDisplayMetrics().density; }

    /**
     * Centre of the TL2 layout's A button, 74 dp left of the right edge and 84 dp above the
     * bottom; a 1000×500 px pad at density 2 gives (852, 332).
     */
    private float[] a() { return new float[]{w() - 74 * dp(), ht() - 84 * dp()}; }

    private void touch(int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // Down time and event time are both now; the trailing 0 is the meta state.
        MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
        // Dispatching straight to the pad skips the activity; the event can be recycled right
        // after because dispatch runs synchronously.
        pad().dispatchTouchEvent(e);
        e.recycle();
    }

    private void swipe(float x, float y, float x2, float y2) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        // Four evenly spaced moves end exactly on the target: from x 100 to 300 they go to 150,
        // 200, 250 and 300.
        for (int i = 1; i <= 4; i++)
            touch(MotionEvent.ACTION_MOVE, x + (x2 - x) * i / 4, y + (y2 - y) * i / 4);
        touch(MotionEvent.ACTION_UP, x2, y2);
        // Runs 300 ms of main-looper time so work the pad posts after the up is done before the
        // log is read.
        run(300);
    }

    /**
     * A tap is a swipe of zero length: down, four moves on the same point, up.
     */
    private void tap(float x, float y) { swipe(x, y, x, y); }

    private static void run(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    /**
     * Tests take h.log().length() before an action and slice from there, so they only see the
     * lines that action produced.
     */
    private String after(int mark) { return h.log().substring(mark); }

    /** Opens the settings from the pause menu, picks on page, saves it, and closes both again. */
    private void settings(String page, String... picks) {
        h.a.frontMenu().open();
        h.click("Settings");
        h.click(page);
        for (String p : picks) h.click(p);
        h.click("Save");
        // The settings dialog stays open after Save; dismissing it returns to the pause menu so
        // Resume can be clicked.
        Host.dialog().dismiss();
        h.click("Resume");
    }

    // The engine's 7 skill icons are drawn, 5 once it drops two; A sends key 66 down then up; the move
    // stick sends axes; a world tap presses A once the settings' Save chose so.
    @Test
    public void tl2ButtonsAndStick() throws Exception {
        h = Host.start();
        assertEquals(7, draw().icons);
        // Changes the icon count in the process environment; the 1000 ms run lets delayed looper
        // work pick up the change before the next draw.
        android.system.Os.setenv("DM_STUB_ICONS", "5", true);
        run(1000);
        assertEquals(5, draw().icons);
        int m = h.log().length();
        tap(a()[0], a()[1]);
        String l = after(m);
        // indexOf with a start at the press only finds a release logged after it, so the order of
        // down then up is checked.
        int down = l.indexOf("nativePadKey 32000 66 true");
        assertTrue(l, down >= 0 && l.indexOf("nativePadKey 32000 66 false", down) > down);
        m = h.log().length();
        // A 100 dp drag to the right from 20% width and 70% height lands on the move stick and
        // reaches full x deflection: axes 1.000, 0.000.
        swipe(w() * .2f, ht() * .7f, w() * .2f + 100 * dp(), ht() * .7f);
        assertTrue(after(m), after(m).contains("nativePadAxes 32000 1.000 0.000"));
        m = h.log().length();
        // A tap in the open world at 60%, 50% of the pad does not press A before the setting is
        // saved.
        tap(w() * .6f, ht() * .5f);
        assertFalse(after(m), after(m).contains("nativePadKey 32000 66 true"));
        settings("Controls", "Presses A");
        m = h.log().length();
        tap(w() * .6f, ht() * .5f);
        assertTrue(after(m), after(m).contains("nativePadKey 32000 66 true"));
    }

    // Over the game's open panel taps and vertical drags reach its UI, also with bars;
    // a point in a bar never waits or hits (Tl2Pointer).
    @Test
    public void tl2GameUi() throws Exception {
        // With aspect 1 the surface fills the frame width, so the first pass runs without bars;
        // the loop then writes 0 for a pass with bars.
        Host.app().getSharedPreferences("doom_graphics", 0).edit().putInt("aspect", 1).commit();
        h = Host.start();
        tap(w() / 2 - 240 * dp(), 30 * dp());
        for (int bars = 0; bars < 2; bars++) {
            int m = h.log().length();
            tap(w() * .3f, ht() * .5f);
            swipe(w() * .3f, ht() * .3f, w() * .3f, ht() * .7f);
            String l = after(m);
            // The logged x is the tap's place within the game surface, so it drops from 0.300 to
            // 0.250 once bars narrow the surface.
            String nx = bars == 0 ? "0.300" : "0.250";
            assertTrue(l, l.contains("nativeTl2UiTap " + nx + " 0.500 -> true"));
            assertTrue(l, l.contains("nativeTl2UiDrag " + nx + " 0.300 0.400 2 -> true"));
            Host.app().getSharedPreferences("doom_graphics", 0).edit().putInt("aspect", 0).commit();
            // Storing the preference alone is not enough: applyAspectLayout and an idle let the
            // surface take its new size before the second pass.
            h.a.applyAspectLayout();
            h.idle();
        }
        int m = h.log().length();
        // After the loop bars are on, and 40 dp from the left edge lies in a bar, so no UI tap may
        // be logged.
        tap(40 * dp(), ht() * .5f);
        assertFalse(after(m), after(m).contains("nativeTl2UiTap"));
        float y = ht() * .5f;
        assertFalse(Tl2Pointer.waits(pad(), 40 * dp(), y) || Tl2Pointer.tap(pad(), 40 * dp(), y));
    }

    // The fps readout shows the engine's numbers and its dot below the top row, moves with a drag,
    // and goes at once when the settings' Save turns it off.
    @Test
    public void fpsReadout() throws Exception {
        h = Host.start();
        // 600 ms of looper time lets the frame stats arrive, so the readout has numbers to draw.
        run(600);
        Rec r = draw();
        assertTrue(r.s.toString(), r.s.toString().contains("60 fps  16.7 ms (max 25)@"));
        // The regex keeps the digits after "@" on the line that holds "fps", which is the
        // readout's x as Rec recorded it.
        int x0 = Integer.parseInt(r.s.toString().replaceAll("(?s).*fps[^@]*@(\\d+).*", "$1"));
        // A point 10 dp below the readout's top offset grabs the readout rather than the top row.
        float y = (FpsOverlay.TOP_DP + 10) * dp();
        swipe(x0, y, x0 - 290 * dp(), y);
        r = draw();
        int x1 = Integer.parseInt(r.s.toString().replaceAll("(?s).*fps[^@]*@(\\d+).*", "$1"));
        // The readout follows the 290 dp drag to within 2 dp.
        assertEquals(x0 - 290 * dp(), x1, 2 * dp());
        // The first pick turns off the dot, so there is one circle fewer and the text stays. The
        // second pick turns off the readout, so the text goes and the count stays one below the
        // start.
        int circles = r.circles;
        for (String k : new String[]{"Coloured dot", "FPS counter"}) {
            settings("Display", k);
            r = draw();
            assertEquals(r.s.toString(), k.startsWith("FPS"), !r.s.toString().contains(" fps "));
            assertEquals(circles - 1, r.circles);
        }
        int m = h.log().length();
        // With the readout off, 1.5 s of looper time brings no further nativeFrameStats calls.
        run(1500);
        assertFalse(after(m).contains("nativeFrameStats"));
    }

    // The gamepad layout draws its buttons as circles (skin "classic").
    @Test
    public void gamepadLayout() throws Exception {
        h = Host.start();
        h.a.getSharedPreferences("doom_controls", 0).edit().putString("d3_layout", "gamepad").commit();
        // reloadSettings makes the running pad take the committed layout without a restart.
        pad().reloadSettings();
        Rec r = draw();
        // Only a lower bound on circles is checked, plus the labels of six buttons.
        assertTrue(r.circles + "", r.circles >= 30);
        for (String b : new String[]{"A@", "B@", "X@", "Y@", "ZL@", "ZR@"})
            assertTrue(r.s.toString(), r.s.toString().contains(b));
    }

    // The TL2 layout editor moves a button, and Save keeps it for the next activity.
    @Test
    public void layoutEditor() throws Exception {
        h = Host.start();
        h.a.frontMenu().open();
        h.click("Edit layout");
        // The editor hides the fps readout.
        assertFalse(draw().s.toString().contains(" fps "));
        float[] a = a();
        // Drags the A button 150 dp to the left.
        swipe(a[0], a[1], a[0] - 150 * dp(), a[1]);
        // Row of seven editor buttons. The gap is 2% of height hh, and each width is the smaller
        // of 17% of hh and the width less 32 dp and six gaps, split by 7. For 1600×720 at density
        // 2: gap 14.4, bw 122.4, row start 328.4, so the seventh centre is at x 1210.4, y 244.8.
        float hh = ht(), gap = .02f * hh, bw = Math.min(.17f * hh, (w() - 32 * dp() - 6 * gap) / 7);
        tap((w() - 7 * bw - 6 * gap) / 2 + 6 * (bw + gap) + bw / 2, .3f * hh + .04f * hh);
        // Tapping the seventh button ends editing.
        assertFalse(pad().editing());
        // The activity is destroyed and a new process launched, so the moved button must come from
        // stored state.
        h.ctl.pause().stop().destroy();
        Host.newProcess();
        h = Host.launch();
        int m = h.log().length();
        // In the new activity a tap at the moved spot presses A.
        tap(a[0] - 150 * dp(), a[1]);
        assertTrue(after(m), after(m).contains("nativePadKey 32000 66 true"));
    }

    // A controller's button and stick reach the engine, the on-screen pad hides, and the stick a finger
    // holds on it goes back to zero (TL2 and gamepad layouts).
    @Test
    public void physicalController() throws Exception {
        // One pass per layout; each pass stores d3_layout and starts a new Host.
        for (String layout : new String[]{"tl2", "gamepad"}) {
            Host.app().getSharedPreferences("doom_controls", 0).edit().putString("d3_layout", layout).commit();
            h = Host.start();
            // A finger is held on the move stick (down, then a move 100 dp right, no up), so the
            // test can see the stick reset when the controller is used.
            touch(MotionEvent.ACTION_DOWN, w() * .2f, ht() * .7f);
            touch(MotionEvent.ACTION_MOVE, w() * .2f + 100 * dp(), ht() * .7f);
            // Gamepad with id 7 and joystick X and Y ranges of -1 to 1, registered with the
            // InputManager shadow so the app sees it connected.
            InputDevice d = new InputDevice.Builder().setId(7).setName("pad").setExternal(true)
                    .setSources(InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK)
                    .addMotionRange(MotionEvent.AXIS_X, InputDevice.SOURCE_JOYSTICK, -1, 1, 0, 0, 0)
                    .addMotionRange(MotionEvent.AXIS_Y, InputDevice.SOURCE_JOYSTICK, -1, 1, 0, 0, 0).build();
            shadowOf(h.a.getSystemService(InputManager.class)).addInputDevice(d);
            int m = h.log().length();
            long t = SystemClock.uptimeMillis();
            for (int act : new int[]{KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP})
                h.a.dispatchKeyEvent(from(d, new KeyEvent(t, t, act, KeyEvent.KEYCODE_BUTTON_A, 0, 0, 7, 0, 0,
                        InputDevice.SOURCE_GAMEPAD)));
            MotionEvent.PointerCoords c = new MotionEvent.PointerCoords();
            c.setAxisValue(MotionEvent.AXIS_X, .75f);
            // One joystick move with AXIS_X at 0.75 and Y left at 0, carrying device id 7 and the
            // joystick source.
            h.a.dispatchGenericMotionEvent(from(d, MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 1,
                    new MotionEvent.PointerProperties[]{new MotionEvent.PointerProperties()},
                    new MotionEvent.PointerCoords[]{c}, 0, 0, 1, 1, 7, 0, InputDevice.SOURCE_JOYSTICK, 0)));
            h.idle();
            String l = after(m);
            // 96 is KeyEvent.KEYCODE_BUTTON_A. The controller's lines carry id 7, and the held
            // on-screen stick's line has dropped to all zeros.
            assertTrue(layout + ": " + l, l.contains("nativePadKey 7 96 true") && l.contains("nativePadKey 7 96 false")
                    && l.contains("nativePadAxes 7 0.750 0.000") && l.contains("nativePadAxes 32000 0.000 0.000 0.000 0.000"));
            m = h.log().length();
            // With a controller present, the A spot sends nothing and the A label is no longer
            // drawn.
            tap(a()[0], a()[1]);
            assertFalse(after(m), after(m).contains("nativePadKey 32000"));
            assertFalse(draw().s.toString().contains("A@"));
            h.ctl.pause().stop().destroy();
        }
    }

    /**
     * Robolectric's InputEvent shadow sets the device that getDevice returns; the same event is
     * returned so calls can be nested.
     */
    private static <T extends InputEvent> T from(InputDevice d, T e) {
        ((ShadowInputEvent) Shadow.extract(e)).setDevice(d);
        return e;
    }
}
