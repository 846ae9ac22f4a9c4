/*
 * Turns touches into native gamepad key and axis events for one fixed device id, and draws the
 * on-screen controls that produce them. reloadSettings picks a layout from preferences (gamepad,
 * touch, or a TL2 layout handed to Tl2Touch), builds the controls and loads any dragged positions.
 * onTouchEvent gives each pointer one role: button, stick, world-pointing move, menu gesture or
 * TL2 UI drag. After every event axes() recomputes both sticks and sends them. Drawing uses the
 * same geometry helpers as hit-testing, so what is drawn is what can be touched. releaseAll must
 * run before any mode or layout switch so no key or axis stays held.
 */
package com.elvinex.d2r;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** D3 pad: gamepad / touch layouts, draggable world-pointing move, native pad. */
public class D3PadView extends View implements FrontMenu.Pad {
    static final String LAYOUT_GAMEPAD = "gamepad";
    static final String LAYOUT_TOUCH = "touch";
    static final String LAYOUT_TL2 = "tl2";
    static final String LAYOUT_TL2_SIDE = "tl2_side";
    /**
     * The default depends on the build: TL2 builds start on the TL2 layout, all others on the
     * gamepad.
     */
    static final String LAYOUT_DEFAULT = DmActivity.TL2 ? LAYOUT_TL2 : LAYOUT_GAMEPAD;
    /**
     * Created lazily by buildTl2 and kept after a switch to another layout; tl2() checks both that
     * it exists and that a TL2 layout is active.
     */
    private Tl2Touch tl2;
    private final FpsOverlay fpsView;

    /**
     * PULSE_MS is how long pulse() holds a key down; TAP_MS is the longest a world touch may last
     * and still count as a tap for double-tap evade.
     */
    static final long PULSE_MS = 100, TAP_MS = 220;
    static final long DOUBLE_TAP_MS = 300;
    /**
     * The evade burst lasts this long, and axes() is re-run 4 ms after it so the burst is dropped.
     */
    static final long EVADE_MS = 120;
    static final long MENU_LONG_MS = 450;        // long press in menu mode holds A
    static final long MENU_MIN_SWIPE_MS = 90;    // minimum time a swipe stays applied
    static final float MENU_SWIPE_DP = 20;
    /**
     * Fraction of the view height; touches above it never start a world move.
     */
    static final float TOP_STRIP_F = 0.14f;      // world moves only start below this strip
    /**
     * Distances in dp; each is multiplied by dp at its use to get pixels.
     */
    static final float TAP_SLOP_DP = 14, DOUBLE_TAP_DIST_DP = 90, MENU_STICK_DP = 70;
    /**
     * Key codes are passed unchanged to nativePadKey; all are non-negative, which keeps them apart
     * from the negative SETTINGS and MENU_TOGGLE sentinels.
     */
    static final int K_A = 66, K_B = 111, K_X = 46, K_Y = 34,
            K_L = 45, K_R = 33, K_ZL = 59, K_ZR = 113,
            K_PLUS = 61, K_MINUS = 41,
            K_UP = 19, K_DOWN = 20, K_LEFT = 21, K_RIGHT = 22,
            K_L3 = 106, K_R3 = 107;
    /**
     * Negative sentinel for the gear button: it opens settings on touch and is never sent as a
     * key.
     */
    static final int SETTINGS = -1;
    static final int PAD_DEVICE = 32000; // native pad device id of this view
    // Touch layout: A in the corner, skill buttons on an arc around it.
    static final float ARC_A_GX = -90, ARC_A_GY = -85, ARC_A_R = 42;
    /**
     * Arc buttons start at 190 degrees and step down 26.25 per button, so the fifth (i = 4) sits
     * at 190 - 105 = 85 degrees.
     */
    static final float ARC_FROM_DEG = 190, ARC_STEP_DEG = 26.25f, ARC_R = 135, ARC_SKILL_R = 28;

    static final float HERO_FX = .5f; // play-rect x fraction of hero position
    /**
     * Percent ranges; reloadSettings clamps saved values into them and divides by 100.
     */
    static final int DEPTH_MIN = 40, DEPTH_MAX = 100, DEPTH_DEFAULT = 72;
    static final int HERO_Y_MIN = 40, HERO_Y_MAX = 65, HERO_Y_DEFAULT = 53;
    private float heroFy = HERO_Y_DEFAULT / 100f; // world hero y, fraction of play-rect height
    private float depth = DEPTH_DEFAULT / 100f;   // world y spread vs width
    /**
     * Also percents; opacity scales every drawn alpha, scale multiplies the size unit u().
     */
    static final int OPACITY_MIN = 10, OPACITY_MAX = 100, OPACITY_DEFAULT = 100;
    static final int SCALE_MIN = 60, SCALE_MAX = 160, SCALE_DEFAULT = 100;
    private float opacity = 1, scale = 1;

    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Screen density, pixels per dp.
     */
    private final float dp;
    /**
     * Starts empty so the first reloadSettings always sees a layout change and builds controls.
     */
    private String layout = "";
    /**
     * List order is draw order; hit() and hitAny() pick the nearest center, not the first in the
     * list.
     */
    private final List<Btn> btns = new ArrayList<>();
    private Stick left, right;
    /**
     * Fractions are clamped to 0..1 both when parsed and when dragged.
     */
    private final Map<String, float[]> pos = new HashMap<>(); // group -> {fracX,fracY}
    private Runnable editDone;
    /**
     * Minimum stick output once outside the 0.04 dead center; see shape().
     */
    private float deadzone;
    /**
     * stretched is true when the graphics "aspect" preference equals 1; ground() then skips the
     * 16:9 letterbox.
     */
    private boolean stretched, menuMode;
    // Menu swipe style: "stick" aims the left stick toward the finger, "dpad"
    // holds one dpad key per swipe. Taps below MENU_SWIPE_DP pulse A on lift.
    static final int MENU_TOGGLE = -2;
    static final int MENU_SWIPE_STICK = 0;
    static final int MENU_SWIPE_DPAD = 1;
    /**
     * Any saved value other than MENU_SWIPE_DPAD falls back to stick style.
     */
    private int menuSwipe = MENU_SWIPE_STICK;
    private boolean menuSwiping, menuHoldA;
    private int menuDpad; // held dpad key of the active menu swipe
    /**
     * Time the finger first crossed MENU_SWIPE_DP; menuEnd measures the minimum swipe time from
     * here.
     */
    private long swipeT0;
    private float menuX0, menuY0; // menu gesture start point
    private float menuSy; // stick override y for menu mode
    private float menuSx; // stick override x for menu mode
    private int swipeKey; // dpad key kept down after a finished swipe
    private boolean swipeStick; // stick override kept after a finished swipe
    private String menuLabel = "MENU"; // overflow toggle, localized from d3_pad_menu
    private String editHint = "";      // edit-mode panel hint
    private String resetLabel = "Reset", doneLabel = "Done";
    static final int GEAR_NORMAL = 0, GEAR_FADED = 1;
    private int gearMode = GEAR_NORMAL; // settings button: normal or faded
    private int gearAlpha = 10;
    private boolean iconsOn = true;
    private boolean padVisible = true, hostResumed = true;
    private final D3SkillIcons icons; // classic skill-icon buttons
    private final Tl2Icons tl2Icons; // TL2 action-bar icon buttons
    private final Paint iconPaint =
            new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Path clip = new Path();
    private final RectF iconDst = new RectF();
    /**
     * World gesture state: whether the finger left the tap slop, and whether this touch already
     * fired an evade.
     */
    private boolean worldMoved, worldEvaded;
    /**
     * lastTapT is 0 when no tap is waiting to become a double tap.
     */
    private long worldT0, lastTapT;
    private float worldX0, worldY0, worldX, worldY, lastTapX, lastTapY;
    private boolean hideSticks = true; // sticks invisible until held
    private boolean controllerMode; // physical pad owns input: pad input off, drawn pad hidden
    private boolean editMode;
    /**
     * Pointer ids; -1 means no finger holds the role.
     */
    private int worldPtr = -1;
    private int menuPtr = -1;
    /**
     * Fires after a short swipe's keep time: lets go of the kept key or stick and sends the
     * neutral axes.
     */
    private final Runnable swipeEnd = () -> { finishSwipe(); axes(); }; // swipe keep timer
    private final Runnable menuLong = () -> { // long press in menu mode holds A
        // Skips the hold when the finger has gone, became a swipe, or A is already held.
        if (menuPtr < 0 || menuSwiping || menuHoldA) return;
        menuHoldA = true;
        key(K_A, true);
        invalidate();
    };
    /**
     * Skin pack name from preferences; skin() re-selects it on every call.
     */
    private String skinPack = "classic";
    private PadSkin skin;
    /**
     * While a control is dragged in edit mode, editAx/editAy keep its anchor at grab time and
     * editX0/editY0 keep the finger start.
     */
    private int editPtr = -1;
    private float editAx, editAy, editX0, editY0;
    private Ctl editCtl;
    /**
     * Set by drawEditPanel on each draw; editTouch tests touches against the rectangles last
     * drawn.
     */
    private final RectF resetRect = new RectF(), doneRect = new RectF();

    public D3PadView(Context c) {
        super(c);
        // dp is needed before any stroke width or layout size is computed.
        dp = c.getResources().getDisplayMetrics().density;
        line.setStyle(Paint.Style.STROKE);
        line.setStrokeWidth(2 * dp);
        text.setTextAlign(Paint.Align.CENTER);
        // Skill icons only on a classic (non-TL2) build.
        icons = c instanceof DmActivity && !DmActivity.TL2
                ? new D3SkillIcons((DmActivity) c, () -> invalidate()) : null;
        tl2Icons = DmActivity.TL2 ? new Tl2Icons(this) : null;
        // The frame-stats source and the legacyFps callback feed the overlay; legacyFps also fills
        // fstats for drawFps.
        fpsView = new FpsOverlay(this, DmActivity::nativeFrameStats, this::legacyFps, () -> false);
        // Runs last so the layout, strings and positions see the paints, icons and fps overlay
        // already set up.
        reloadSettings();
    }

    private void addBtn(String l, int k, String g, float fx, float fy, float gx, float gy,
                        float ox, float oy, float r, boolean menu) {
        btns.add(new Btn(l, k, g, fx, fy, gx, gy, ox, oy, r, menu));
    }
    /**
     * Four buttons share one group and anchor, offset by gap units; with gap 40 the up arrow sits
     * 40 units above the anchor and the left arrow 40 to its left.
     */
    private void addDpad(String g, float fx, float fy, float gx, float gy, float gap, float r) {
        addBtn("↑", K_UP, g, fx, fy, gx, gy, 0, -gap, r, true);
        addBtn("→", K_RIGHT, g, fx, fy, gx, gy, gap, 0, r, true);
        addBtn("↓", K_DOWN, g, fx, fy, gx, gy, 0, gap, r, true);
        addBtn("←", K_LEFT, g, fx, fy, gx, gy, -gap, 0, r, true);
    }

    // Gamepad layout: two sticks, ABXY diamond, dpad and a top row of shoulder/system keys.
    private void buildGamepad() {
        // Arguments are group, center fractions, radius in units, click key, grab multiple,
        // float-zone half width and float-zone height fraction.
        left = new Stick("lstick", .125f, .52f, 64, K_L3, 1.6f, .295f, .30f);
        right = new Stick("rstick", .735f, .80f, 50, K_R3, 1.5f, .260f, .40f);
        // The four face buttons share the "abxy" group and anchor, so dragging one in edit mode
        // moves the whole diamond.
        addBtn("X", K_X, "abxy", .875f, .480f, 0, 0, 0, -50, 27, true);
        addBtn("A", K_A, "abxy", .875f, .480f, 0, 0, 50, 0, 30, true);
        addBtn("B", K_B, "abxy", .875f, .480f, 0, 0, 0, 50, 27, true);
        addBtn("Y", K_Y, "abxy", .875f, .480f, 0, 0, -50, 0, 27, true);
        addBtn("R", K_R, "r", .810f, .090f, 0, 0, 0, 0, 26, true);
        addBtn("ZR", K_ZR, "zr", .935f, .090f, 0, 0, 0, 0, 28, true);
        addBtn("+", K_PLUS, "plus", .620f, .090f, 0, 0, 0, 0, 22, true);
        addDpad("dpad", .265f, .820f, 0, 0, 40, 21);
        addBtn("L", K_L, "l", .190f, .090f, 0, 0, 0, 0, 26, true);
        addBtn("ZL", K_ZL, "zl", .065f, .090f, 0, 0, 0, 0, 28, true);
        addBtn("-", K_MINUS, "minus", .380f, .090f, 0, 0, 0, 0, 22, true);
        addBtn("⚙", SETTINGS, "gear", .500f, .090f, 0, 0, 0, 0, 20, true);
    }

    // Touch layout: A in the bottom-right corner with B, Y, X, R, ZR on an arc
    // around it; gx/gy/r scale with u, so everything resizes together.
    private void buildTouch() {
        // Lower and narrower float zone than the gamepad stick; there is no right stick, which
        // lets freeDown start world moves.
        left = new Stick("lstick", .120f, .680f, 64, K_L3, 1.4f, .18f, .30f);
        right = null;

        // fx = fy = 1 anchors at the bottom-right corner, then gx/gy pull it back inward in size
        // units.
        addBtn("A", K_A, "a", 1, 1, ARC_A_GX, ARC_A_GY, 0, 0, ARC_A_R, false); // center of action ring
        String[] labels = {"B", "Y", "X", "R", "ZR"};
        int[] keys = {K_B, K_Y, K_X, K_R, K_ZR};
        boolean[] inMenu = {true, false, false, true, true}; // shown in menu mode
        // Each arc button: center = A center plus ARC_R along the angle, with sin subtracted
        // because screen y grows downward; for i = 0 (190 degrees) that is about (-223, -61.6)
        // units from the corner.
        for (int i = 0; i < labels.length; i++) {
            double a = Math.toRadians(ARC_FROM_DEG - i * ARC_STEP_DEG);
            // The group is the lowercase label, so each arc button is dragged on its own.
            addBtn(labels[i], keys[i], labels[i].toLowerCase(Locale.ROOT), 1, 1,
                    (float) Math.cos(a) * ARC_R + ARC_A_GX, ARC_A_GY - (float) Math.sin(a) * ARC_R, 0, 0,
                    ARC_SKILL_R, inMenu[i]);
        }
        // Anchored to the bottom-right corner like the arc, left of it.
        addBtn("L", K_L, "l", 1, 1, -300, -52, 0, 0, 30, true);
        addBtn("ZL", K_ZL, "zl", .065f, .090f, 0, 0, 0, 0, 26, true);
        // fx = fy = 0 anchors at the top-left corner, then 165 by 75 units inward.
        addDpad("dpad", 0, 0, 165, 75, 30, 17);
        // top strip: "-", gear, "+", menu toggle, R3
        addBtn("-", K_MINUS, "minus", .380f, .090f, 0, 0, 0, 0, 22, true);
        addBtn("⚙", SETTINGS, "gear", .500f, .090f, 0, 0, 0, 0, 20, true);
        addBtn("+", K_PLUS, "plus", .620f, .090f, 0, 0, 0, 0, 22, true);
        // The label is taken from menuLabel when the layout is built; reloadSettings reads it
        // before building.
        addBtn(menuLabel, MENU_TOGGLE, "menu", .750f, .090f, 0, 0, 0, 0, 24, true);
        addBtn("R3", K_R3, "r3", .870f, .090f, 0, 0, 0, 0, 20, false);
    }

    private boolean touch() {
        return LAYOUT_TOUCH.equals(layout);
    }

    // TL2 layouts: only the left stick lives here, the rest is Tl2Touch.
    private void buildTl2() {
        // Same stick as the touch layout; everything else on screen comes from Tl2Touch.
        left = new Stick("lstick", .120f, .680f, 64, K_L3, 1.4f, .18f, .30f);
        right = null;
        // Built once and reused when the TL2 layout is selected again.
        if (tl2 == null) tl2 = new Tl2Touch(this, this::openSettings, tl2Icons);
    }

    private boolean tl2() { return tl2 != null && (LAYOUT_TL2.equals(layout) || LAYOUT_TL2_SIDE.equals(layout)); }
    private boolean tl2Pad() { return DmActivity.TL2 && !tl2(); } // TL2 with a pad layout

    /**
     * Buttons first, then sticks; left is set by every build method, right may be null.
     */
    private List<Ctl> all() {
        List<Ctl> l = new ArrayList<>(btns);
        l.add(left);
        if (right != null) l.add(right);
        return l;
    }

    /**
     * The layout name is part of the key, so each layout stores its own dragged positions.
     */
    private String posKey(String group) { return "d3_pos_" + layout + "_" + group; }

    @Override
    public void reloadSettings() {
        Context c = getContext();
        SharedPreferences p = c.getSharedPreferences("doom_controls", Context.MODE_PRIVATE);
        // Strings come from the context DmActivity.d3Ui returns when available.
        Context ui = (c instanceof DmActivity) ? ((DmActivity) c).d3Ui() : c;
        menuLabel = ui.getString(R.string.d3_pad_menu);
        editHint = ui.getString(R.string.d3_pad_edit_hint);
        resetLabel = ui.getString(R.string.d3_pad_reset);
        doneLabel = ui.getString(R.string.d3_pad_done);
        deadzone = p.getFloat("move_dz", 0f);
        showFps = p.getBoolean("fps", true);
        fpsView.set(showFps, p.getBoolean("fps_dot", true));
        // Any saved value other than GEAR_NORMAL counts as faded.
        gearMode = p.getInt("gear_mode", GEAR_NORMAL) == GEAR_NORMAL ? GEAR_NORMAL : GEAR_FADED;
        gearAlpha = clamp(p.getInt("gear_alpha", 10), 1, 100);
        opacity = clamp(p.getInt("d3_opacity", OPACITY_DEFAULT), OPACITY_MIN, OPACITY_MAX) / 100f;
        scale = clamp(p.getInt("d3_scale", SCALE_DEFAULT), SCALE_MIN, SCALE_MAX) / 100f;
        heroFy = clamp(p.getInt("d3_hero_y", HERO_Y_DEFAULT), HERO_Y_MIN, HERO_Y_MAX) / 100f;
        depth = clamp(p.getInt("d3_depth", DEPTH_DEFAULT), DEPTH_MIN, DEPTH_MAX) / 100f;
        menuSwipe = p.getInt("d3_menu_swipe", MENU_SWIPE_STICK) == MENU_SWIPE_DPAD ? MENU_SWIPE_DPAD
                : MENU_SWIPE_STICK;
        stretched = c.getSharedPreferences("doom_graphics", Context.MODE_PRIVATE)
                .getInt("aspect", 0) == 1;
        iconsOn = p.getBoolean("d3_icons", true);
        hideSticks = p.getBoolean("d3_hide_sticks", true);
        skinPack = p.getString("skin", "classic");
        // TL2 builds keep a saved gamepad or side layout and turn anything else into tl2; other
        // builds accept only touch, else gamepad.
        String saved = p.getString("d3_layout", LAYOUT_DEFAULT);
        String want = LAYOUT_GAMEPAD;
        if (DmActivity.TL2) { // TL2: gamepad and side layouts stay, anything else is tl2
            want = !LAYOUT_GAMEPAD.equals(saved) && !LAYOUT_TL2_SIDE.equals(saved) ? LAYOUT_TL2 : saved;
        } else if (LAYOUT_TOUCH.equals(saved)) {
            want = LAYOUT_TOUCH;
        }
        if (!want.equals(layout)) {
            // Releases held keys before the buttons are cleared, since cleared buttons could no
            // longer be released.
            releaseAll();
            menuMode = false;
            layout = want;
            btns.clear();
            if (LAYOUT_TL2.equals(layout) || LAYOUT_TL2_SIDE.equals(layout)) buildTl2();
            else if (touch()) buildTouch(); else buildGamepad();
        }
        if (tl2Icons != null) tl2Icons.reset(p.getBoolean("tl2_icons", true));
        if (tl2()) tl2.reload(ui, p, opacity, scale, LAYOUT_TL2_SIDE.equals(layout));
        // Saved values look like "x,y"; a value without exactly two parts or with a bad number is
        // skipped, and the control keeps its layout place.
        pos.clear();
        for (Ctl b : all()) {
            String v = p.getString(posKey(b.group), null);
            if (v == null) continue;
            String[] s = v.split(",");
            try {
                if (s.length == 2) pos.put(b.group, new float[]{
                    clampF(Float.parseFloat(s[0])), clampF(Float.parseFloat(s[1]))});
            } catch (NumberFormatException ignored) { }
        }
        iconGate();
        invalidate();
    }

    // Skill icons only update while the drawn pad is really on screen.
    private void iconGate() {
        if (icons != null && !tl2()) icons.setGate(iconsOn && padVisible && hostResumed && !menuMode && !controllerMode && !editMode);
    }

    // Host activity resumed or paused.
    void setHostResumed(boolean v) {
        hostResumed = v;
        iconGate();
    }

    @Override
    public void onVisibilityAggregated(boolean vis) {
        super.onVisibilityAggregated(vis);
        padVisible = vis;
        iconGate();
        fpsShown();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Icons start on attach, then the gate is re-applied.
        if (icons != null) { icons.start(); iconGate(); }
        fpsView.sync();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Icons stop before the view detaches.
        if (icons != null) icons.stop();
        super.onDetachedFromWindow();
        fpsView.sync();
    }

    private static int clamp(int v, int lo, int hi) { return Math.max(lo, Math.min(hi, v)); }
    /**
     * Clamps to the 0..1 range used by saved positions.
     */
    private static float clampF(float v) { return Math.max(0f, Math.min(1f, v)); }

    // Physical controller on/off: when it takes over, release everything held by touch.
    void setControllerMode(boolean on) {
        // Same value returns early, so repeated calls don't release input again.
        if (on == controllerMode) return;
        // Touch input is released before the flag is set, so releaseAll still sends neutral axes.
        if (on) releaseAll();
        controllerMode = on;
        if (tl2 != null) tl2.setControllerMode(on);
        iconGate();
        invalidate();
    }

    /**
     * One size unit in pixels: with density 2.75 and scale 1.2, u() is 3.3 px.
     */
    private float u() { return dp * scale; } // one size unit, everything else scales on it

    // Button centers: position + absolute gap + offset. Groups dragged in edit
    // mode keep fractional screen positions.
    private float ax(Ctl c) {
        float[] p = pos.get(c.group);
        return p != null ? p[0] * getWidth() : c.fx * getWidth() + c.gx * u();
    }
    private float ay(Ctl c) {
        float[] p = pos.get(c.group);
        return p != null ? p[1] * getHeight() : c.fy * getHeight() + c.gy * u();
    }
    private float cx(Ctl c) { return ax(c) + c.ox * u(); }
    private float cy(Ctl c) { return ay(c) + c.oy * u(); }
    private float rad(Ctl c) { return c.r * u(); }
    /**
     * A NaN baseX means the stick isn't floating, so the layout center is used; sy also tests
     * baseX because baseY has no NaN default.
     */
    private float sx(Stick s) { return Float.isNaN(s.baseX) ? cx(s) : s.baseX; }
    private float sy(Stick s) { return Float.isNaN(s.baseX) ? cy(s) : s.baseY; }

    private boolean shown(Btn b) {
        // Edit mode shows every control so each can be dragged.
        if (editMode) return true;
        // With a physical controller only the settings button stays.
        if (controllerMode) return b.key == SETTINGS;
        return !menuMode || b.menu;
    }

    /**
     * Nearest shown button whose center is within 1.25 radii, compared on squared distances; a
     * 30-unit button answers up to 37.5 units away.
     */
    private Btn hit(float x, float y) {
        Btn best = null;
        float bd = Float.MAX_VALUE;
        for (Btn b : btns) {
            if (!shown(b)) continue;
            float dx = x - cx(b), dy = y - cy(b);
            float hr = rad(b) * 1.25f;
            float d = dx * dx + dy * dy;
            if (d <= hr * hr && d < bd) { best = b; bd = d; }
        }
        return best;
    }

    /**
     * k scales the stick radius, so the grab multiple widens the area that catches the stick.
     */
    private boolean near(Stick s, float x, float y, float k) {
        float dx = x - sx(s), dy = y - sy(s);
        float r = rad(s) * k;
        return dx * dx + dy * dy <= r * r;
    }

    // Float zone: region where a stick spawns on first touch.
    private boolean floatZone(Stick s, float x, float y) {
        // zoneW of 0 or less turns the zone off.
        if (s.zoneW <= 0) return false;
        float hw = s.zoneW * getWidth();
        // Horizontally within zoneW of the width around the center; vertically anything below cy
        // minus zoneUp of the height. Gamepad left stick on 2000 x 1000: x within 590 px of 250,
        // and y above 220.
        if (Math.abs(x - cx(s)) >= hw) return false;
        return y > cy(s) - s.zoneUp * getHeight();
    }

    private static void key(int k, boolean down) { DmActivity.nativePadKey(PAD_DEVICE, k, down); }

    /**
     * Presses at once and releases after PULSE_MS through the view's message queue.
     */
    private void pulse(int k) {
        key(k, true);
        postDelayed(() -> key(k, false), PULSE_MS);
    }

    /**
     * The knob offset is measured from the base and clamped to the radius; travel keeps the
     * largest raw distance, even past the rim, for the click test in release.
     */
    private void moveStick(Stick s, float x, float y) {
        float dx = x - sx(s), dy = y - sy(s);
        float d = (float) Math.sqrt(dx * dx + dy * dy);
        float r = rad(s);
        if (d > r) { dx *= r / d; dy *= r / d; }
        s.x = dx;
        s.y = dy;
        s.travel = Math.max(s.travel, d);
    }

    /**
     * near() is checked before grabFloating moves the base, and onKnob is set afterwards because
     * grabFloating clears it.
     */
    private void grab(Stick s, int pid, float x, float y) {
        boolean click = near(s, x, y, 1);
        grabFloating(s, pid, x, y);
        s.onKnob = click; // a click needs the touch to start on the knob
    }

    /**
     * The base jumps to the finger, so the stick appears under it and starts from zero tilt.
     */
    private void grabFloating(Stick s, int pid, float x, float y) {
        s.baseX = x;
        s.baseY = y;
        s.onKnob = false;
        s.pointer = pid;
        s.down = SystemClock.uptimeMillis();
        s.x = s.y = s.travel = 0;
    }

    private void release(Stick s, boolean send) {
        // A click needs a start on the knob, under half a radius of travel and under 300 ms; send
        // false (cancel or releaseAll) never clicks.
        if (send && s.onKnob && s.travel < rad(s) * .5f
                && SystemClock.uptimeMillis() - s.down < 300) pulse(s.clickKey);
        s.pointer = -1;
        s.x = s.y = 0;
        s.baseX = Float.NaN; // floating sticks disappear when not in use
    }

    /**
     * Inputs are fractions of the radius. Below 0.04 the output is zero; above, the magnitude maps
     * onto deadzone..1 with the direction kept. With deadzone .2 and m .5 the output is .6.
     */
    private float[] shape(float x, float y) {
        float m = (float) Math.sqrt(x * x + y * y);
        if (m < 0.04f) return new float[]{0, 0};
        float out = Math.min(1, deadzone + (1 - deadzone) * Math.min(1, m));
        return new float[]{x / m * out, y / m * out};
    }

    // Hero point -> play rect (16:9 or stretched) -> {dx,dy} / depth, dist dp.
    private float[] ground(float x, float y) {
        float w = getWidth(), h = getHeight();
        float rw = w, rh = h;
        if (!stretched) { // letterbox, like the renderer
            if (w * 9 > h * 16) rw = h * 16f / 9f; else rh = w * 9f / 16f;
        }
        float aspc = rh > 0 ? rw / rh / (16f / 9f) : 1; // render-aspect compensation
        float hx = w * .5f + (HERO_FX - .5f) * rw, hy = (h - rh) * .5f + heroFy * rh;
        // dy is divided by depth, so with depth .72 vertical finger offsets weigh more than
        // horizontal ones.
        float dx = (x - hx) / aspc, dy = (y - hy) / depth;
        // dx and dy stay in pixels; only the distance is converted to dp.
        return new float[]{dx, dy, (float) Math.sqrt(dx * dx + dy * dy) / dp};
    }

    // World-pointing move direction from one finger point (world dx,dy toward finger).
    static final float WORLD_DEAD_DP = 36, WORLD_FULL_DP = 160, WORLD_MIN_TILT = 0.35f;
    /**
     * Returns a direction scaled by a tilt that ramps from WORLD_MIN_TILT at the dead radius to
     * full at WORLD_FULL_DP.
     */
    private float[] worldTilt(float x, float y) {
        float[] g = ground(x, y);
        if (g[2] < WORLD_DEAD_DP) return new float[]{0, 0};
        // Short reach enters below full tilt (never below WORLD_MIN_TILT).
        float ramp = Math.min(1, (g[2] - WORLD_DEAD_DP) / (WORLD_FULL_DP - WORLD_DEAD_DP));
        float mag = WORLD_MIN_TILT + (1 - WORLD_MIN_TILT) * ramp;
        // Back to pixels, so g[0] / d and g[1] / d form a unit vector.
        float d = g[2] * dp;
        return new float[]{g[0] / d * mag, g[1] / d * mag};
    }

    // Double tap = evade: brief full right-stick push toward the finger, then settle.
    private float evadeX, evadeY;
    private long evadeUntil;
    /**
     * The burst is full strength toward the finger; axes() applies it until evadeUntil.
     */
    private void evade(float x, float y) {
        float[] g = ground(x, y);
        // Closer than 18 dp to the hero.
        if (g[2] < WORLD_DEAD_DP * .5f) return; // right on the hero: ignore
        float d = g[2] * dp;
        evadeX = g[0] / d;
        evadeY = g[1] / d;
        evadeUntil = SystemClock.uptimeMillis() + EVADE_MS;
        postDelayed(this::axes, EVADE_MS + 4); // recompute without the burst
    }

    /**
     * The left axes come from the first active source: held left stick, then the menu override,
     * then a world move; the right axes come from the right stick unless an evade burst is
     * running.
     */
    private void axes() {
        if (controllerMode || editMode) return; // the physical pad owns native input
        float mx = 0, my = 0, rx = 0, ry = 0;
        if (left.pointer >= 0) {
            // Knob pixels divided by the radius give -1..1 before shaping.
            float[] a = shape(left.x / rad(left), left.y / rad(left));
            mx = a[0];
            my = a[1];
        } else if (menuMode) {
            float[] a = shape(menuSx, menuSy);
            mx = a[0];
            my = a[1];
        } else if (worldPtr >= 0) {
            float[] a = worldTilt(worldX, worldY);
            mx = a[0];
            my = a[1];
        }
        if (right != null && right.pointer >= 0) {
            float[] a = shape(right.x / rad(right), right.y / rad(right));
            rx = a[0];
            ry = a[1];
        }
        if (SystemClock.uptimeMillis() < evadeUntil) {
            rx = evadeX;
            ry = evadeY;
        }
        // The last four values are always sent as 0.
        DmActivity.nativePadAxes(PAD_DEVICE, mx, my, rx, ry, 0, 0, 0, 0);
    }

    /**
     * A touch within DOUBLE_TAP_MS and DOUBLE_TAP_DIST_DP of the last recorded tap fires an evade;
     * the same finger still becomes the world move.
     */
    private void worldStart(int pid, float x, float y) {
        long t = SystemClock.uptimeMillis();
        boolean dbl = t - lastTapT < DOUBLE_TAP_MS
                && Math.hypot(x - lastTapX, y - lastTapY) < DOUBLE_TAP_DIST_DP * dp;
        worldEvaded = dbl;
        if (dbl) {
            evade(x, y);
            // Clearing the tap time stops a third tap from chaining into another evade.
            lastTapT = 0;
        }
        worldPtr = pid;
        worldX0 = x;
        worldX = x;
        worldY0 = y;
        worldY = y;
        worldT0 = t;
        worldMoved = false;
    }

    private void worldMove(float x, float y) {
        worldX = x;
        worldY = y;
        // Once past the slop the touch can no longer count as a tap, even if it comes back.
        if (Math.hypot(x - worldX0, y - worldY0) > TAP_SLOP_DP * dp) worldMoved = true;
    }

    private void worldEnd(boolean cancel) {
        long t = SystemClock.uptimeMillis();
        // Only a quick, unmoved touch that did not evade is recorded; a cancelled touch never is.
        if (!cancel && !worldMoved && !worldEvaded && t - worldT0 < TAP_MS) { // world tap: remember for a double tap
            lastTapT = t;
            lastTapX = worldX0;
            lastTapY = worldY0;
        }
        worldPtr = -1;
    }

    /**
     * Removes a pending keep timer, lets go of the kept dpad key, and zeros the stick override
     * only when it was kept.
     */
    private void finishSwipe() {
        removeCallbacks(swipeEnd);
        if (swipeKey != 0) key(swipeKey, false);
        if (swipeStick) menuSy = menuSx = 0;
        swipeKey = 0;
        swipeStick = false;
    }

    private void menuStart(int pid, float x, float y) {
        finishSwipe(); // a fresh gesture wipes a leftover keep-timer
        menuPtr = pid;
        menuX0 = x;
        menuY0 = y;
        menuHoldA = menuSwiping = false;
        menuSy = menuSx = 0;
        menuDpad = 0;
        // menuLong fires if the finger neither swipes nor lifts within MENU_LONG_MS.
        postDelayed(menuLong, MENU_LONG_MS);
    }

    private void menuMove(float x, float y) {
        float dx = x - menuX0, dy = y - menuY0;
        float d = (float) Math.sqrt(dx * dx + dy * dy);
        // A swipe starts past MENU_SWIPE_DP, and only when A is not already held; the long-press
        // timer is dropped then.
        if (!menuSwiping && !menuHoldA && d > MENU_SWIPE_DP * dp) {
            menuSwiping = true;
            swipeT0 = SystemClock.uptimeMillis();
            removeCallbacks(menuLong);
        }
        if (!menuSwiping || d <= 0) return;
        if (menuSwipe == MENU_SWIPE_STICK) { // "stick": aim toward the finger
            // Tilt saturates at MENU_STICK_DP: a 35 dp swipe gives half tilt, 70 dp or more full
            // tilt.
            float m = Math.min(1, d / (MENU_STICK_DP * dp));
            menuSy = dy / d * m;
            menuSx = dx / d * m;
        } else { // "dpad": one dpad key held per swipe direction
            // The dominant axis picks the key; equal |dx| and |dy| counts as vertical.
            int dir = Math.abs(dx) > Math.abs(dy) ? (dx > 0 ? K_RIGHT : K_LEFT)
                    : (dy > 0 ? K_DOWN : K_UP);
            // The held key changes only when the direction does, releasing the old one first.
            if (dir != menuDpad) {
                if (menuDpad != 0) key(menuDpad, false);
                key(dir, true);
                menuDpad = dir;
            }
        }
    }

    private void menuEnd(boolean cancel) {
        // Returns early when no menu gesture is active, so the pulse or release is never doubled.
        if (menuPtr < 0) return;
        removeCallbacks(menuLong);
        menuPtr = -1;
        if (menuHoldA) {
            key(K_A, false); // long press: release the held A
            menuHoldA = false;
        } else if (menuSwiping) {
            // Keep the swipe applied until it has lasted MENU_MIN_SWIPE_MS,
            // then let go.
            swipeKey = menuDpad;
            swipeStick = true;
            menuDpad = 0;
            menuSwiping = false;
            // A 30 ms swipe is kept 60 ms more; a cancel forces 0, so the swipe ends now.
            long remaining = cancel ? 0 : MENU_MIN_SWIPE_MS - (SystemClock.uptimeMillis() - swipeT0);
            if (remaining > 0) postDelayed(swipeEnd, remaining);
            else finishSwipe();
        } else if (!cancel) {
            pulse(K_A); // short tap: press A
        }
    }

    void setMenuMode(boolean on) {
        // Also skips releaseAll, so a TL2 layout keeps its input.
        if (tl2()) return; // TL2 layouts have no menu mode
        releaseAll();
        menuMode = on;
        // Sends axes at once so menu mode starts from neutral, or from the world and stick state
        // it replaced.
        axes();
        iconGate();
        invalidate();
    }

    // Releases every held key and pointer.
    @Override
    public void releaseAll() {
        if (tl2 != null) tl2.releaseAll();
        boolean any = false;
        for (Btn b : btns) if (b.pointer >= 0) {
            // Negative sentinel keys are never sent.
            if (b.key >= 0) key(b.key, false);
            b.pointer = -1;
            any = true;
        }
        if (left != null && left.pointer >= 0) {
            release(left, false);
            any = true;
        }
        if (right != null && right.pointer >= 0) {
            release(right, false);
            any = true;
        }
        if (worldPtr >= 0) {
            worldPtr = -1;
            any = true;
        }
        if (menuPtr >= 0) {
            menuEnd(true);
            any = true;
        }
        if (uiPtr >= 0) {
            // Ends an ongoing TL2 UI drag with the end phase, 2.
            if (uiDrag) Tl2Pointer.drag(this, uiX0, uiY0, uiY, 2);
            uiPtr = -1;
            uiDrag = false;
        }
        if (swipeKey != 0 || swipeStick) {
            finishSwipe();
            any = true;
        }
        // An evade still running also needs the zeroed axes.
        if (evadeUntil > SystemClock.uptimeMillis()) any = true;
        evadeUntil = 0;
        lastTapT = 0;
        // Drops an edit drag without saving; editMode itself stays on.
        editPtr = -1;
        if (any && !controllerMode && !editMode) DmActivity.nativePadAxes(PAD_DEVICE, 0, 0, 0, 0, 0, 0, 0, 0);
    }

    /**
     * Opens the front menu when the host has one, otherwise the host's own settings screen.
     */
    private void openSettings() {
        if (getContext() instanceof FrontMenu.Owner && ((FrontMenu.Owner) getContext()).frontMenu() != null)
            ((FrontMenu.Owner) getContext()).frontMenu().open();
        else if (getContext() instanceof DmActivity) ((DmActivity) getContext()).showDoomSettings();
    }

    // ---- FrontMenu.Pad ----
    @Override
    public void startEdit(Runnable done) {
        if (tl2()) { tl2.startEdit(done); return; }
        // Stored so endEdit can call it when the user taps Done.
        editDone = done;
        startEdit();
    }

    @Override
    public boolean editing() {
        return tl2() ? tl2.editing() : editMode;
    }

    @Override
    public void endEdit(boolean save) {
        if (tl2()) tl2.endEdit(save);
        else endEdit();
    }

    @Override
    public void resetLayout() {
        if (tl2()) tl2.resetLayout();
        else resetPlaces();
    }

    @Override
    public String prefsName() { return "doom_controls"; }
    @Override
    public String[] sliderKeys() { return new String[]{"d3_opacity", "d3_scale"}; }
    @Override
    public int[] sliderDefaults() { return new int[]{OPACITY_DEFAULT, SCALE_DEFAULT}; }
    @Override
    public String[] presets() { return null; }
    @Override
    public View view() { return this; }

    /**
     * Created on first use; select runs on each call so a size or pack change takes effect at the
     * next draw.
     */
    private PadSkin skin() {
        if (skin == null) skin = new PadSkin(getContext());
        skin.select(skinPack, PadSkin.layoutFor(getWidth(), getHeight()));
        return skin;
    }

    /**
     * Maps labels to skin art names; the gear uses "menu", and other labels (dpad arrows, the menu
     * toggle) get null and are drawn without skin art.
     */
    private static String skinName(Btn b) {
        switch (b.label) {
            case "A": return "a";
            case "B": return "b";
            case "X": return "x";
            case "Y": return "y";
            case "L": return "l";
            case "R": return "r";
            case "ZL": return "zl";
            case "ZR": return "zr";
            case "+": return "plus";
            case "-": return "minus";
            case "⚙": return "menu";
            case "R3": return "rs";
            default: return null;
        }
    }

    /**
     * TL2 layouts only hide the fps overlay and pass to Tl2Touch; otherwise held input is released
     * before edit mode turns on.
     */
    void startEdit() {
        if (tl2()) { tl2.startEdit(null); fpsShown(); return; }
        releaseAll();
        editMode = true;
        iconGate();
        fpsShown();
        invalidate();
    }

    private void endEdit() {
        editPtr = -1;
        editMode = false;
        iconGate();
        fpsShown();
        invalidate();
        // The callback is cleared before it runs, so it runs once even if it starts another edit.
        Runnable d = editDone;
        editDone = null;
        if (d != null) d.run();
    }

    /**
     * Removes only the current layout's saved keys, since posKey contains the layout name.
     */
    private void resetPlaces() {
        SharedPreferences.Editor e = getContext().getSharedPreferences("doom_controls", Context.MODE_PRIVATE).edit();
        for (Ctl b : all()) e.remove(posKey(b.group));
        e.apply();
        pos.clear();
        invalidate();
    }

    /**
     * Sticks count within their exact radius, buttons within 1.25 radii; hidden controls are
     * included.
     */
    private Ctl hitAny(float x, float y) { // edit mode: any control
        Ctl best = null;
        float bd = Float.MAX_VALUE;
        for (Ctl c : all()) {
            float dx = x - cx(c), dy = y - cy(c);
            float r = rad(c) * (c instanceof Stick ? 1 : 1.25f);
            float d = dx * dx + dy * dy;
            if (d <= r * r && d < bd) { best = c; bd = d; }
        }
        return best;
    }

    private void editTouch(MotionEvent e, int action, int pid, float x, float y) {
        switch (action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                // Reset and Done are checked before controls, so a control under the panel can't
                // be grabbed there.
                if (resetRect.contains(x, y)) { resetPlaces(); break; }
                if (doneRect.contains(x, y)) { endEdit(); break; }
                // Only one control is dragged at a time; a second finger does nothing.
                if (editPtr < 0) {
                    Ctl c = hitAny(x, y);
                    if (c != null) {
                        editPtr = pid;
                        editCtl = c;
                        editAx = ax(c);
                        editAy = ay(c);
                        editX0 = x;
                        editY0 = y;
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                for (int i = 0; i < e.getPointerCount(); i++) if (e.getPointerId(i) == editPtr
                        && getWidth() > 0 && getHeight() > 0) {
                    // New fraction = anchor at grab + finger movement, over the view size: an
                    // anchor at 500 px moved 100 px in a 2000 px wide view gives .3.
                    pos.put(editCtl.group, new float[]{
                            clampF((editAx + e.getX(i) - editX0) / getWidth()),
                            clampF((editAy + e.getY(i) - editY0) / getHeight())});
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_POINTER_UP:
                // A pointer-up ends the drag only for the dragging finger; UP and CANCEL end it
                // for any finger.
                if (editPtr >= 0 && (pid == editPtr || action != MotionEvent.ACTION_POINTER_UP)) {
                    float[] p = pos.get(editCtl.group);
                    // Locale.ROOT keeps a '.' decimal point, which Float.parseFloat in
                    // reloadSettings expects.
                    if (p != null) getContext().getSharedPreferences("doom_controls", Context.MODE_PRIVATE)
                            .edit().putString(posKey(editCtl.group),
                                    String.format(Locale.ROOT, "%.4f,%.4f", p[0], p[1])).apply();
                    editPtr = -1;
                }
                break;
        }
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (tl2()) {
            // TL2 layouts bypass everything below; Tl2Touch handles the touch after the fps
            // overlay sees it.
            fpsPress(e); // the fps readout sees the touch too
            return tl2.onTouch(e);
        }
        int action = e.getActionMasked();
        // Action index and coordinates belong to the pointer that went down or up; MOVE walks all
        // pointers below instead.
        int pi = e.getActionIndex();
        int pid = e.getPointerId(pi);
        float x = e.getX(pi);
        float y = e.getY(pi);

        if (editMode) {
            editTouch(e, action, pid, x, y);
            return true;
        }
        // With a physical pad only the gear works; other touches go to the fps overlay.
        if (controllerMode) {
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_POINTER_DOWN: {
                    Btn b = hit(x, y);
                    if (b != null && b.key == SETTINGS) openSettings();
                    else if (b == null) fpsView.pressDown(pid, x, y);
                    break;
                }
                case MotionEvent.ACTION_MOVE:
                    fpsView.pressMove(e);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_POINTER_UP:
                case MotionEvent.ACTION_CANCEL:
                    fpsView.pressUp(pid, (action != MotionEvent.ACTION_POINTER_UP));
                    break;
            }
            return true;
        }
        switch (action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN: {
                // Down priority: gear, menu toggle, key button, menu gesture, TL2 UI point, then a
                // stick or world move through freeDown.
                Btn b = hit(x, y);
                if (b != null && b.key == SETTINGS) openSettings();
                else if (b != null && b.key == MENU_TOGGLE) setMenuMode(!menuMode);
                else if (b != null) {
                    // A button already held by another finger ignores a second one.
                    if (b.pointer < 0) {
                        b.pointer = pid;
                        key(b.key, true);
                    }
                } else if (menuMode) {
                    if (menuPtr < 0) menuStart(pid, x, y);
                } else if (tl2Pad() && uiPtr < 0 && Tl2Pointer.waits(this, x, y)) {
                    // A UI point: wait to see whether the gesture is a tap or a drag.
                    uiPtr = pid;
                    uiX0 = x;
                    uiY0 = y;
                    uiT0 = SystemClock.uptimeMillis();
                    uiDrag = false;
                } else freeDown(pid, x, y);
                // The fps overlay gets the down only when no other role claimed this pointer.
                if (b == null && pid != left.pointer && (right == null || pid != right.pointer)
                        && pid != uiPtr && pid != menuPtr && pid != worldPtr)
                    fpsView.pressDown(pid, x, y);
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_POINTER_UP: {
                // UP and CANCEL end every pointer; CANCEL also suppresses stick clicks, taps and
                // menu A pulses.
                boolean allPtrs = action != MotionEvent.ACTION_POINTER_UP;
                boolean send = action != MotionEvent.ACTION_CANCEL;
                fpsView.pressUp(pid, allPtrs);
                // Gear and menu toggle never take a pointer, so only real keys are released here.
                for (Btn b : btns) if (b.pointer >= 0 && (b.pointer == pid || allPtrs)) {
                    key(b.key, false);
                    b.pointer = -1;
                }
                if (left.pointer >= 0 && (pid == left.pointer || allPtrs)) release(left, send);
                if (right != null && right.pointer >= 0 && (pid == right.pointer || allPtrs)) release(right, send);
                if (worldPtr >= 0 && (pid == worldPtr || allPtrs)) worldEnd(!send);
                if (menuPtr >= 0 && (pid == menuPtr || allPtrs)) menuEnd(!send);
                if (uiPtr >= 0 && (pid == uiPtr || allPtrs)) uiEnd(!send);
                break;
            }
            case MotionEvent.ACTION_MOVE:
                fpsView.pressMove(e);
                // One pointer can hold only one role, but each role is checked so every held role
                // follows its finger.
                for (int i = 0; i < e.getPointerCount(); i++) {
                    int mpid = e.getPointerId(i);
                    float px = e.getX(i), py = e.getY(i);
                    if (mpid == uiPtr) uiMove(mpid, px, py);
                    if (mpid == left.pointer) moveStick(left, px, py);
                    if (right != null && mpid == right.pointer) moveStick(right, px, py);
                    if (mpid == worldPtr) worldMove(px, py);
                    if (mpid == menuPtr) menuMove(px, py);
                }
                break;
        }
        // Axes are resent after every event, so stick and world changes reach native code at once.
        axes();
        invalidate();
        return true;
    }

    /**
     * Order: left knob within its grab radius, left float zone, then the right stick; a world move
     * starts only when there is no right stick and the touch is below the top strip.
     */
    private void freeDown(int pid, float x, float y) {
        if (left.pointer < 0 && near(left, x, y, left.grab)) {
            grab(left, pid, x, y);
        } else if (left.pointer < 0 && floatZone(left, x, y)) {
            grabFloating(left, pid, x, y);
        } else if (right != null) {
            if (right.pointer < 0 && near(right, x, y, right.grab)) {
                grab(right, pid, x, y);
            } else if (right.pointer < 0 && floatZone(right, x, y)) {
                grabFloating(right, pid, x, y);
            }
        } else if (worldPtr < 0 && y > getHeight() * TOP_STRIP_F) {
            worldStart(pid, x, y); // top strip: buttons only, never a world move/evade
        }
    }

    // ---- TL2: tap vs drag on UI points
    // Tl2Pointer.drag phases: 0 = start, 1 = move, 2 = end.
    private int uiPtr = -1;
    private boolean uiDrag;
    private float uiX0, uiY0, uiY;
    private long uiT0;

    /**
     * Within 10 dp nothing happens. Past it, Tl2Pointer decides: a drag sends start and move
     * phases at once; otherwise the pointer becomes an ordinary press at its original down point.
     */
    private void uiMove(int pid, float x, float y) {
        if (uiDrag) {
            uiY = y;
            Tl2Pointer.drag(this, uiX0, uiY0, y, 1);
            return;
        }
        if (Math.hypot(x - uiX0, y - uiY0) <= 10f * dp) return;
        if (Tl2Pointer.startsDrag(this, uiX0, uiY0, x, y)) {
            uiDrag = true;
            uiY = y;
            Tl2Pointer.drag(this, uiX0, uiY0, y, 0);
            Tl2Pointer.drag(this, uiX0, uiY0, y, 1);
        } else { // not a UI drag: treat as a normal press at the start point
            uiPtr = -1;
            freeDown(pid, uiX0, uiY0);
        }
    }

    private void uiEnd(boolean cancel) {
        if (uiDrag) Tl2Pointer.drag(this, uiX0, uiY0, uiY, 2);
        else if (!cancel && SystemClock.uptimeMillis() - uiT0 < 350) Tl2Pointer.tap(this, uiX0, uiY0);
        uiPtr = -1;
        uiDrag = false;
    }

    // ---- FPS overlay ----------------------------------------------------
    private boolean showFps;
    private boolean legacyFps;
    /**
     * Filled by legacyFps; index 3 below 0 hides the GPU part.
     */
    private final float[] fstats = new float[4]; // fps, ms, max, gpu

    private void legacyFps(float[] s) {
        // A null array turns the legacy readout off but keeps the last numbers.
        legacyFps = s != null;
        if (s != null) System.arraycopy(s, 0, fstats, 0, 4);
        invalidate();
    }

    private void fpsShown() {
        // Hidden while editing, in either the own edit mode or Tl2Touch's.
        fpsView.shown(padVisible && !editMode && !(tl2() && tl2.editing()));
    }

    // TL2 layouts: passes touches to the fps readout; downs are ignored while editing.
    private void fpsPress(MotionEvent e) {
        int action = e.getActionMasked(), pi = e.getActionIndex(), pid = e.getPointerId(pi);
        switch (action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                if (!tl2.editing()) fpsView.pressDown(pid, e.getX(pi), e.getY(pi));
                break;
            case MotionEvent.ACTION_MOVE:
                fpsView.pressMove(e);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_CANCEL:
                fpsView.pressUp(pid, action != MotionEvent.ACTION_POINTER_UP);
                break;
        }
    }

    private void drawFps(Canvas c) {
        // Draws only when enabled, fed by the legacy source, and with a positive fps value.
        if (!showFps || !legacyFps || fstats[0] <= 0) return;
        String t = String.format(Locale.ROOT, "%.0f fps  %.1f ms (max %.0f)%s",
                fstats[0], fstats[1], fstats[2],
                fstats[3] >= 0 ? String.format(Locale.ROOT, "  GPU %.1f", fstats[3]) : "");
        text.setTextSize(15 * dp);
        text.setColor(0xd0ffffff);
        float tw = text.measureText(t);
        // The text baseline sits one text size down from the top, with an 18 dp left margin.
        float x = 18 * dp + tw / 2, y = text.getTextSize();
        fill.setColor(0x80000000);
        c.drawRect(0, 0, x + tw / 2 + 6 * dp, y + 5 * dp, fill);
        c.drawText(t, x, y, text);
    }

    @Override
    protected void onDraw(Canvas c) {
        super.onDraw(c);
        // Visibility of the fps overlay is re-applied every frame, before the TL2 branch returns.
        fpsShown();
        drawFps(c);
        if (tl2()) { tl2.draw(c); return; }
        // Tells the TL2 icon source whether the pad draws icons now, so icons hide in edit and
        // controller mode.
        if (tl2Icons != null) { tl2Icons.poll(); tl2Icons.drawn(!editMode && !controllerMode); }

        if (editMode) {
            // Edit mode dims the screen and draws every control and the panel, ignoring menu and
            // controller modes.
            c.drawColor(0x50000000);
            drawStick(c, left);
            if (right != null) drawStick(c, right);
            for (Btn b : btns) drawBtn(c, b);
            drawEditPanel(c);
            return;
        }

        // Sticks and the world ring are hidden in controller and menu mode.
        if (!controllerMode && !menuMode) {
            drawStick(c, left);
            if (right != null) drawStick(c, right);
            if (worldPtr >= 0) {
                line.setColor(0xffffffff);
                line.setAlpha(Math.round(opacity * 0x90));
                c.drawCircle(worldX, worldY, 22 * dp, line);
            }
        }
        for (Btn b : btns) if (shown(b)) drawBtn(c, b);
    }

    /**
     * Edit mode draws at least half opacity so faint controls stay findable.
     */
    private float drawAlpha() { return editMode ? Math.max(opacity, .5f) : opacity; }

    private void drawStick(Canvas c, Stick s) {
        // With hideSticks an idle stick is invisible, and a held one is drawn at half alpha.
        if (hideSticks && !editMode && s.pointer < 0) return;
        float bx = sx(s), by = sy(s), r = rad(s), k = hideSticks && !editMode ? drawAlpha() * .5f : drawAlpha();
        // Skin art is tried first, given the knob offset as a fraction of the radius; the circles
        // below are the fallback.
        if (skin().draw(c, s == right ? "stick_r" : "stick_l", bx, by, r, r,
                s.pointer >= 0, 0, s.x / r, s.y / r, k * skin.packAlpha(), getHeight())) return;
        fill.setColor(0xffffffff);
        fill.setAlpha(Math.round(0x20 * k));
        c.drawCircle(bx, by, r, fill);
        line.setColor(editMode ? 0xffffd040 : 0xffffffff);
        line.setAlpha(editMode ? 0xe0 : Math.round(0x90 * k));
        c.drawCircle(bx, by, r, line);
        fill.setAlpha(Math.round((s.pointer >= 0 ? 0x80 : 0x40) * k));
        // Knob drawn at the base plus the clamped offset, at .42 of the radius.
        c.drawCircle(bx + s.x, by + s.y, r * .42f, fill);
    }

    private void drawBtn(Canvas c, Btn b) {
        boolean settings = b.key == SETTINGS;
        // The menu toggle looks pressed for as long as menu mode is on.
        boolean down = b.pointer >= 0 || (b.key == MENU_TOGGLE && menuMode);
        // Only a faded gear outside edit mode uses gearAlpha; a normal gear is always drawn at
        // full alpha.
        float k = settings ? (gearMode == GEAR_FADED && !editMode ? gearAlpha / 100f : 1f) : drawAlpha();
        float cx = cx(b), cy = cy(b), r = rad(b);
        fill.setColor(b.key == MENU_TOGGLE && menuMode ? 0xffffb030 : 0xffffffff);
        fill.setAlpha(Math.round((down ? 0x80 : 0x30) * k));
        line.setColor(editMode ? 0xffffd040 : 0xffffffff);
        line.setAlpha(editMode ? 0xe0 : Math.round(0x90 * k));
        // Classic build: key buttons show the skill icon when one is available.
        Bitmap ic = iconsOn && icons != null && b.key >= 0 ? icons.icon(b.key) : null;
        if (ic != null) {
            drawIconBtn(c, b, ic, cx, cy, r, k, down);
            return;
        }
        // TL2 pad: action-bar icon code of this key, or -1.
        int code = tl2Pad() && b.key >= 0 ? Tl2Icons.codeOf(b.key) : -1;
        if (drawSkinned(c, b, cx, cy, r, k, down)) { drawTl2Icon(c, b, code, cx, cy, r, k, down); return; }
        c.drawCircle(cx, cy, r, fill);
        c.drawCircle(cx, cy, r, line);
        if (drawTl2Icon(c, b, code, cx, cy, r, k, down)) return;
        boolean empty = code >= 0 && tl2Icons.state(code) == Tl2Icons.EMPTY; // empty slot: dimmed label
        // Touch layouts size labels with the button, at least 12 units; other layouts use a fixed
        // 15 units.
        float ts = touch() ? Math.max(u() * 12, 0.55f * r) : 15 * u();
        text.setTextSize(ts);
        float tw = text.measureText(b.label);
        // Wide labels shrink to fit 1.7 radii: a label 2 radii wide is scaled by .85.
        if (tw > r * 1.7f) { ts *= r * 1.7f / tw; text.setTextSize(ts); }
        text.setColor(0xffffffff);
        text.setAlpha(Math.round((empty ? 0x70 : 0xd0) * k));
        c.drawText(b.label, cx, cy + ts * .35f, text);
    }

    // TL2 icon: icon image + pressed veil + key badge.
    // False when no icon could be drawn (caller draws the label circle).
    private boolean drawTl2Icon(Canvas c, Btn b, int code, float cx, float cy, float r, float k, boolean down) {
        // Needs a valid icon code and an icon source, and tl2Icons.draw must succeed.
        if (code < 0 || tl2Icons == null) return false;
        float ir = r * .86f;
        if (!tl2Icons.draw(c, code, cx, cy, ir, false, 0, Math.round(255 * k))) return false;
        if (down) { // pressed veil
            fill.setColor(0xffffffff);
            fill.setAlpha(Math.round(0x60 * k));
            c.drawCircle(cx, cy, ir, fill);
        }
        // The key badge sits at the lower right, .7 radius out on each axis, and grows to fit the
        // label.
        float ts = Math.max(9 * dp, .34f * r), bx = cx + .7f * r, by = cy + .7f * r;
        text.setTextSize(ts);
        float br = Math.max(ts * .72f, text.measureText(b.label) * .62f);
        fill.setColor(0xff000000);
        fill.setAlpha(Math.round(0xb0 * k));
        c.drawCircle(bx, by, br, fill);
        text.setColor(0xffffffff);
        text.setAlpha(Math.round(0xe0 * k));
        c.drawText(b.label, bx, by + ts * .35f, text);
        return true;
    }

    // Skill-icon button: the icon clipped to the circle, ring and key badge on top.
    private void drawIconBtn(Canvas c, Btn b, Bitmap ic, float cx, float cy, float r, float k, boolean down) {
        // save and restore bound the circle clip to the icon and pressed veil.
        c.save();
        clip.reset();
        clip.addCircle(cx, cy, r, Path.Direction.CW);
        c.clipPath(clip);
        iconPaint.setAlpha(Math.round(0xe0 * k));
        iconDst.set(cx - r, cy - r, cx + r, cy + r);
        c.drawBitmap(ic, null, iconDst, iconPaint);
        if (down) {
            fill.setColor(0xffffffff);
            fill.setAlpha(Math.round(0x70 * k));
            c.drawCircle(cx, cy, r, fill); // pressed brighten inside the mask
        }
        // The ring and badge are drawn after restore so the clip does not cut them.
        c.restore(); // ring + label outside the icon clip
        c.drawCircle(cx, cy, r, line);
        float ts = Math.max(10 * dp, .34f * r), bx = cx + .7f * r, by = cy + .7f * r;
        text.setTextSize(ts);
        float br = Math.max(ts * .72f, text.measureText(b.label) * .62f);
        fill.setColor(0xff000000);
        fill.setAlpha(Math.round(0xb0 * k));
        c.drawCircle(bx, by, br, fill);
        text.setColor(0xffffffff);
        text.setAlpha(Math.round(0xe0 * k));
        c.drawText(b.label, bx, by + ts * .35f, text);
    }

    // Active skin pack button art: false when the pack has none (drawn circle fallback).
    private boolean drawSkinned(Canvas c, Btn b, float cx, float cy, float r, float k, boolean down) {
        PadSkin s = skin();
        if (!s.on()) return false;
        // The gear ignores pack opacity so it stays as visible as gearAlpha allows.
        float sa = (b.key == SETTINGS ? 1 : s.packAlpha()) * k; // gear ignores the pack opacity
        if (b.key == K_UP || b.key == K_DOWN || b.key == K_LEFT || b.key == K_RIGHT) {
            if (!s.has("dpad")) return false;
            // The dpad is drawn once with the up key; the other arrows return true so nothing more
            // is drawn for them.
            if (b.key != K_UP) return true; // whole dpad drawn once, on the up key
            int bits = 0;
            float gap = 0;
            for (Btn d : btns) if (d.group.equals(b.group)) {
                // gap is the largest arrow offset in pixels, and the art box is gap + r on each
                // side of the shared anchor.
                gap = Math.max(gap, (float) Math.hypot(cx(d) - ax(d), cy(d) - ay(d)));
                // Each held arrow adds its own bit to the mask, which tells the skin which
                // directions look pressed.
                if (d.pointer >= 0) bits |= d.key == K_UP ? 0x2000 : d.key == K_DOWN ? 0x8000
                        : d.key == K_LEFT ? 0x1000 : 0x4000;
            }
            return s.draw(c, "dpad", ax(b), ay(b), gap + r, gap + r, false, bits, 0, 0, sa, getHeight());
        }
        String n = skinName(b);
        if (n == null) return false;
        float w = r;
        // Shoulder buttons and the gear get art 1.6 radii wide.
        if (n.equals("l") || n.equals("r") || n.equals("zl") || n.equals("zr") || n.equals("menu")) w = 1.6f * r;
        return s.draw(c, n, cx, cy, w, r, down, 0, 0, 0, sa, getHeight());
    }

    private final RectF panelRect = new RectF();

    /**
     * Drawn centered at 30% of the height; it also sets resetRect and doneRect, which editTouch
     * hit-tests.
     */
    private void drawEditPanel(Canvas c) {
        float w = getWidth(), h = getHeight();
        float pw = Math.min(w * 0.8f, 440 * dp), ph = 44 * dp;
        float bw = (pw - 36 * dp) / 2;
        float py = h * 0.3f;
        text.setTextSize(16 * dp);
        panelRect.set((w - pw) / 2, py, (w + pw) / 2, py + 28 * dp + ph + 24 * dp);
        fill.setColor(0xc0202020);
        c.drawRoundRect(panelRect, 12 * dp, 12 * dp, fill);
        text.setColor(0xffffffff);
        c.drawText(editHint, w / 2, py + 26 * dp, text);
        float by = py + 40 * dp;
        resetRect.set(panelRect.left + 12 * dp, by, panelRect.left + 12 * dp + bw, by + ph);
        doneRect.set(panelRect.right - 12 * dp - bw, by, panelRect.right - 12 * dp, by + ph);
        fill.setColor(0xff505050);
        c.drawRoundRect(resetRect, 8 * dp, 8 * dp, fill);
        fill.setColor(0xff2f7d32);
        c.drawRoundRect(doneRect, 8 * dp, 8 * dp, fill);
        c.drawText(resetLabel, resetRect.centerX(), resetRect.centerY() + 6 * dp, text);
        c.drawText(doneLabel, doneRect.centerX(), doneRect.centerY() + 6 * dp, text);
    }

    /**
     * Shared place and pointer data; center = anchor (fraction or saved position, plus gap) +
     * offset, all sizes in units of u().
     */
    private static class Ctl {
        final String group;
        final float fx, fy, gx, gy, ox, oy, r; // layout-relative place
        final boolean menu;
        /**
         * Id of the finger holding the control, or -1 when free.
         */
        int pointer = -1;
        Ctl(String g, float fx, float fy, float gx, float gy, float ox, float oy, float r, boolean menu) {
            group = g;
            this.fx = fx;
            this.fy = fy;
            this.gx = gx;
            this.gy = gy;
            this.ox = ox;
            this.oy = oy;
            this.r = r;
            this.menu = menu;
        }
    }
    private static final class Btn extends Ctl {
        final int key;
        final String label;
        Btn(String l, int k, String g, float fx, float fy, float gx, float gy,
            float ox, float oy, float r, boolean menu) {
            super(g, fx, fy, gx, gy, ox, oy, r, menu);
            label = l;
            key = k;
        }
    }
    private static final class Stick extends Ctl {
        final int clickKey;
        final float grab, zoneW, zoneUp; // grab: multiple of r; zoneW: half-width fraction; zoneUp: height fraction above baseline
        /**
         * baseX is NaN while the stick is at its layout place; x and y are the knob offset in
         * pixels, travel the largest drag distance.
         */
        float baseX = Float.NaN, baseY, x, y, travel;
        boolean onKnob;
        /**
         * Touch-down time, used by release for the 300 ms click limit.
         */
        long down;
        Stick(String g, float fx, float fy, float r, int clickKey, float grab, float zoneW, float zoneUp) {
            super(g, fx, fy, 0, 0, 0, 0, r, false);
            this.clickKey = clickKey;
            this.grab = grab;
            this.zoneW = zoneW;
            this.zoneUp = zoneUp;
        }
    }
}
