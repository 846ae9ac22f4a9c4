package com.elvinex.d2r;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Touch overlay for TL2: on-screen buttons, a move stick and a zoom slider forwarded to the
 *  native pad, plus a layout editor that moves, resizes and hides them. */
final class Tl2Touch {
    /**
     * Number of cells in the editor's command bar; edButton lays out this many, edRects is sized
     * by it, and edAction's cases 0 to 6 map onto them in order.
     */
    private static final int ED_BUTTONS = 7;
    private final View view;
    /**
     * A single Runnable instance, so that removeCallbacks in update and releaseAll can cancel the
     * frame already posted before a new one is queued.
     */
    private final Runnable tick = this::update;
    /**
     * Run when the gear is pressed, both in normal touch handling and in controller mode.
     */
    private final Runnable openSettings;

    // Button kinds.
    static final int KIND_MAIN = 0;     // A: held while pressed, short taps pulse
    static final int KIND_SKILL = 1;    // fan buttons: pressed after a short settle, taps and flicks pulse
    static final int KIND_PLAIN = 2;    // plain keys held while pressed
    static final int KIND_SWAP = 3;     // II: toggles the modifier latch
    static final int KIND_GEAR = 4;     // opens the settings screen
    static final int KIND_COMBO = 5;    // modifier + key buttons
    static final int KIND_PANEL = 6;    // key = panel type to open
    static final int KIND_TAB = 7;      // key = tab step: 1 next / -1 previous

    // Button anchors.
    static final int A_BR = 0, A_TR = 1, A_TL = 2, A_TOP = 3, A_BELT = 4, A_LEFT = 5, A_RIGHT = 6;

    /**
     * Key codes handed unchanged to nativePadKey through key(). Tl2Icons.codeOf also receives them
     * to pick button icons.
     */
    static final int K_A = 66, K_B = 111, K_X = 46, K_Y = 34, K_R = 33, K_L = 45;
    static final int K_ZL = 59, K_ZR = 113, K_R3 = 107, K_L3 = 106, K_LEFT = 21, K_RIGHT = 22;
    static final int K_UP = 19, K_DOWN = 20, K_PLUS = 61, K_MINUS = 41;

    // modifier choices, picked by the "tl2_mod" setting
    static final int[] MOD_KEYS = {K_ZL, K_ZR, K_L, K_R};
    /**
     * Indexed in parallel with MOD_KEYS; reload picks both entries with the same clamped index.
     * The name becomes the prefix of combo labels such as "ZL+A".
     */
    static final String[] MOD_NAMES = {"ZL", "ZR", "L", "R"};
    /**
     * The value is stored as the panel button's key and passed to nativeTl2OpenPanel on press,
     * never sent as a pad key.
     */
    private static final int[] PANEL_TYPES = {0, 7, 9, 12}; // panel types for INV, SKL, CHR, QST
    private static final String[] PANEL_LABELS = {"INV", "SKL", "CHR", "QST"};

    /**
     * In update, AIM_LEFT routes aim vectors to the left stick; any other non-off mode routes them
     * to the right stick.
     */
    static final int AIM_OFF = 0, AIM_RIGHT = 1, AIM_LEFT = 2;
    /**
     * Read by worldTap: TAP_A pulses A at once, and TAP_FACE_A first tilts the left stick toward
     * the tap.
     */
    static final int TAP_OFF = 0, TAP_A = 1, TAP_FACE_A = 2;
    /**
     * Percent values; reload divides by 100, so the default 130 gives isoRatio 1.3, the factor
     * isoFix applies to the vertical axis.
     */
    static final int ISO_MIN = 100, ISO_DEFAULT = 130, ISO_MAX = 250;
    /**
     * Percent of view height where walkAxes places the hero; 50 puts the walk origin at
     * mid-height.
     */
    static final int HERO_Y_MIN = 35, HERO_Y_DEFAULT = 50, HERO_Y_MAX = 65;

    // --- tuning knobs (from prefs) ---
    private float scale = 1f, opacity = 1f;
    /**
     * These start equal to the default settings over 100 and hold until reload overwrites them.
     */
    private float isoRatio = 1.3f, heroFy = 0.5f;
    /**
     * modKey starts as MOD_KEYS[0], matching a stored "tl2_mod" of 0.
     */
    private int tapMode = TAP_OFF, aimMode = AIM_OFF, modKey = K_ZL;
    /**
     * build reads this when it labels combo buttons, so reload must set it before calling build.
     */
    private String modName = "ZL";
    /**
     * When set, a world finger starts walking after HOLD_MS held still, or at once when it is
     * dragged.
     */
    private boolean holdWalk;
    /**
     * Picks the side layout in build and adds "side_" to every pref key, so the two layouts keep
     * separate stored places.
     */
    private boolean side;
    /**
     * Size cache for layout(). Setting lastWidth to -1 forces the next layout() to recompute even
     * when the size is unchanged.
     */
    private int lastWidth, lastHeight;

    // timing
    static final long TAP_MS = 350, FACE_MS = 70, KEY_MIN_MS = 35, MOD_LEAD_MS = 170;
    /**
     * Millisecond spans, compared against differences of SystemClock.uptimeMillis.
     */
    static final long PULSE_MS = 100, HOLD_MS = 500, AIM_SETTLE_MS = 80, STEP_GAP_MS = 40;
    /**
     * Sizes in density-independent pixels. Code multiplies them by dp, or divides pixel distances
     * by dp, before comparing.
     */
    static final float MOVE_DP = 10, JOY_FULL_DP = 60, JOY_DEAD_DP = 6;
    static final float ZOOM_FULL_DP = 50, ZOOM_DEAD_DP = 4;
    /**
     * Walking does nothing within 30 dp of the hero. From 30 to 140 dp the stick magnitude ramps
     * from 0.4 up to 1.
     */
    static final float WALK_DEAD_DP = 30, WALK_FULL_DP = 140, WALK_MIN_TILT = 0.4f;
    static final float AIM_DEAD_DP = 10, AIM_FULL_DP = 60;
    /**
     * Set by layout from the current scale; grab uses joyMinX and joyMaxY to keep the stick ring
     * on screen.
     */
    private float joyRadius, joyMinX, joyMaxY;

    // layout editor: tap a button, the zoom slider or the move zone to select it, drag it,
    // pinch or use the +/- buttons to resize, hide via the button. split toggles grouped vs
    // per-button moves.
    private static final String ZOOM_GROUP = "zoom";
    /**
     * Persisted under splitKey. When true, edMove and edScale change one button's dx, dy and ps
     * instead of its group's offset.
     */
    private boolean split;
    /**
     * The kind of thing the editor has selected, which tells edMove and edScale which state to
     * change.
     */
    private static final int SEL_NONE = 0, SEL_BTN = 1, SEL_ZOOM = 2, SEL_MOVE = 3;
    /**
     * Bounds applied by clampScale to every stored or edited scale.
     */
    static final float SCALE_MIN = 0.5f, SCALE_MAX = 2.5f;

    /**
     * For example, a dx of 0.1 on a 1000-px-wide view shifts the group 100 px.
     */
    private final Map<String, float[]> off = new HashMap<>();   // group -> {dx, dy (frame fraction), scale}

    // geometry: b holds the anchored base position, x/y the offset-applied drawn position
    private final List<Btn> btns = new ArrayList<>();
    /**
     * Appends in call order. A button's index in btns becomes Finger.target, so the order in build
     * defines those indexes. The button is returned so callers can set square.
     */
    private Btn add(String name, String label, int key, int kind, String group,
                    int anchor, float bx, float by, float br) {
        Btn b = new Btn(); b.name = name; b.label = label; b.key = key; b.kind = kind;
        b.group = group; b.anchor = anchor; b.bx = bx; b.by = by; b.br = br;
        btns.add(b);
        return b;
    }

    /**
     * Clearing btns makes any stored Finger.target index stale, which is why reload calls
     * releaseAll before build.
     */
    private void build() {
        btns.clear();
        if (!side) {
            // A sits 74 by 84 layout units in from the bottom-right corner; the other fan buttons
            // are placed on rings around that point.
            add("a", "A", K_A, KIND_MAIN, "fan", A_BR, -74, -84, 40);
            String[] labels = {"B", "X", "Y", "R", "ZL", "L", "ZR"};
            int[] keys = {K_B, K_X, K_Y, K_R, K_ZL, K_L, K_ZR};
            // Angles in degrees, counterclockwise from the right: the first four sit on an inner
            // ring of 88 units, the last three on an outer ring of 150.
            float[] ang = {200, 155, 110, 70, 190, 158, 126};
            float[] rad = {88, 88, 88, 88, 150, 150, 150};
            for (int i = 0; i < labels.length; i++) {
                double a = Math.toRadians(ang[i]);
                // The y term subtracts the sine because screen y grows downward. B at 200 degrees
                // lands at about bx -156.7, by -53.9, below and left of A.
                add(labels[i].toLowerCase(Locale.ROOT), labels[i], keys[i], KIND_SKILL, "fan", A_BR,
                        -74 + rad[i] * (float) Math.cos(a), -84 - rad[i] * (float) Math.sin(a), 26);
            }
            // II sits on the outer ring at 95 degrees, nearly straight above A, at about bx -87.1,
            // by -233.4.
            double iiAngle = Math.toRadians(95);
            add("ii", "II", 0, KIND_SWAP, "fan", A_BR,
                    -74 + 150 * (float) Math.cos(iiAngle), -84 - 150 * (float) Math.sin(iiAngle), 22);
            // The three top-right keys form a row 30 units down, 44 units apart, counted from the
            // right edge.
            add("r3", "R3", K_R3, KIND_PLAIN, "tr", A_TR, -30, 30, 19);
            add("l3", "L3", K_L3, KIND_PLAIN, "tr", A_TR, -74, 30, 19);
            add("swap", "\u21c4", K_LEFT, KIND_PLAIN, "tr", A_TR, -118, 30, 19);
            add("gear", "\u2699", 0, KIND_GEAR, "top", A_TOP, 0, 30, 20);
            // Belt bx is counted in steps of 40 units, so ±0.7 places minus and plus 28 units
            // either side of the centre.
            add("minus", "-", K_MINUS, KIND_PLAIN, "belt", A_BELT, -0.7f, 0, 20);
            add("plus", "+", K_PLUS, KIND_PLAIN, "belt", A_BELT, 0.7f, 0, 20);
        } else {
            String[] labels = {"A", "B", "X", "Y", "R", "ZR"};
            int[] keys = {K_A, K_B, K_X, K_Y, K_R, K_ZR};
            // The side layout builds two columns per edge. Row i sits at y = 40 + 56·i, so the
            // sixth row is at 320 units.
            for (int i = 0; i < 6; i++) {
                String n = labels[i].toLowerCase(Locale.ROOT);
                // square makes hit use a box test and drawBtnBody draw a rounded square.
                add(n, labels[i], keys[i], KIND_PLAIN, "right", A_RIGHT, -30, 40 + i * 56, 25)
                        .square = true;
                // modifier + button as one combo button
                add("c_" + n, modName + "+" + labels[i], keys[i], KIND_COMBO, "right", A_RIGHT, -88,
                        40 + i * 56, 25).square = true;
            }
            String[] leftLabels = {"L", "ZL", "\u2191", "\u2190", "\u2192", "\u2193"};
            String[] leftNames = {"l", "zl", "up", "left", "right", "down"};
            int[] leftKeys = {K_L, K_ZL, K_UP, K_LEFT, K_RIGHT, K_DOWN};
            for (int i = 0; i < 6; i++) {
                add(leftNames[i], leftLabels[i], leftKeys[i], KIND_PLAIN, "left", A_LEFT,
                        30, 40 + i * 56, 25).square = true;
            }
            // The L and ZL combos fill the outer left column on the same rows as their plain keys,
            // 40 and 96.
            add("c_l", modName + "+L", K_L, KIND_COMBO, "left", A_LEFT, 88, 40, 25).square = true;
            add("c_zl", modName + "+ZL", K_ZL, KIND_COMBO, "left", A_LEFT, 88, 96, 25).square = true;
            // In the side layout the top row holds five buttons, 55 units apart, centred on the
            // gear.
            add("l3", "L3", K_L3, KIND_PLAIN, "top", A_TOP, -110, 30, 19);
            add("minus", "-", K_MINUS, KIND_PLAIN, "top", A_TOP, -55, 30, 22);
            add("gear", "\u2699", 0, KIND_GEAR, "top", A_TOP, 0, 30, 20);
            add("plus", "+", K_PLUS, KIND_PLAIN, "top", A_TOP, 55, 30, 22);
            add("r3", "R3", K_R3, KIND_PLAIN, "top", A_TOP, 110, 30, 19);
        }
        // reload sets pointer to true before it calls build, so these panel and tab buttons are
        // added on every reload.
        if (pointer) {
            // py is the panel row's height; in the side layout it sits below the top button row.
            float py = side ? 86 : 30, tabX = side ? 165 : 75;
            for (int i = 0; i < PANEL_LABELS.length; i++) {
                // The x offsets come out as -240, -190, 140 and 190 units from the centre, leaving
                // a gap around the gear.
                add(PANEL_LABELS[i].toLowerCase(Locale.ROOT), PANEL_LABELS[i], PANEL_TYPES[i],
                        KIND_PANEL, "panels", A_TOP, i < 2 ? i * 50 - 240 : (i - 2) * 50 + 140, py, 19);
            }
            // The key here is the tab step, -1 or 1, passed to nativeTl2UiTab on press.
            add("tab_l", "\u25c0", -1, KIND_TAB, "panels", A_TOP, -tabX, py, 18);
            add("tab_r", "\u25b6", 1, KIND_TAB, "panels", A_TOP, tabX, py, 18);
        }
        // Forces layout() to place the new buttons on the next touch or draw.
        lastWidth = -1; // relayout
    }

    // move stick: a joystick that centers where the finger lands
    private static final class Stick {
        /**
         * group is the key for this stick in off; name is the text drawn in its zone while
         * editing.
         */
        final String group, name;
        /**
         * The area where a touch grabs the stick; layout recomputes it on every size change.
         */
        final RectF zone = new RectF();
        /**
         * Where the stick ring is drawn, clamped onto the screen by grab.
         */
        float bx, by;
        /**
         * Pointer id of the finger driving the stick, or -1 when the stick is free.
         */
        int ptr = -1;
        /**
         * The raw touch point. stickAxes measures from here, not from the clamped base, so a touch
         * near the edge still starts at zero deflection.
         */
        float tx, ty;
        Stick(String g, String n) { group = g; name = n; }
    }
    /**
     * "zmove" is the key for the move stick in off and in the stored prefs.
     */
    private final Stick move = new Stick("zmove", "MOVE");

    // zoom slider: dragging it drives the right stick's vertical axis
    private final RectF zoom = new RectF();
    /**
     * Pointer id holding the slider, or -1. begin grabs the slider only while this is -1, so one
     * finger controls it at a time.
     */
    private int zoomPtr = -1;
    /**
     * The y where the slider was grabbed. zoomAxis measures from it, so speed depends on drag
     * distance, not on the slider's centre.
     */
    private float zoomY0;
    /**
     * Persisted only as the suffix of "0;0;1;1" under btnKey("zoom").
     */
    private boolean zoomHidden;

    Tl2Touch(View view, Runnable openSettings, Tl2Icons icons) {
        this.view = view;
        this.openSettings = openSettings;
        this.icons = icons;
        // The display density, fixed for this object's life; it converts dp constants to pixels.
        dp = view.getResources().getDisplayMetrics().density;
        // The line paint is the stroke used for outlines; other draw code changes its stroke width
        // for a while and then sets it back to 2 dp.
        line.setStyle(Paint.Style.STROKE);
        line.setStrokeWidth(2f * dp);
        text.setTextAlign(Paint.Align.CENTER);
    }

    /**
     * Order matters. releaseAll lifts keys held under the old layout. Prefs are read next, then
     * build needs modName and side, and loadPlaces needs the rebuilt btns for group and button
     * names.
     */
    void reload(Context ctx, SharedPreferences p,
                float op, float sc, boolean sideLayout) {
        releaseAll();
        opacity = op;
        // Pixels per layout unit: with density 2 and size 1.5, one unit is 3 px.
        scale = dp * sc;
        side = sideLayout;
        // A stored 300 clamps to 250 and gives an isoRatio of 2.5.
        isoRatio = clamp(p.getInt("tl2_iso", ISO_DEFAULT), ISO_MIN, ISO_MAX) / 100f;
        heroFy = clamp(p.getInt("tl2_hero_y", HERO_Y_DEFAULT), HERO_Y_MIN, HERO_Y_MAX) / 100f;
        // Clamped to 0..2 to match the TAP_ and AIM_ constants.
        tapMode = clamp(p.getInt("tl2_tap", 0), 0, 2);
        aimMode = clamp(p.getInt("tl2_aim", 0), 0, 2);
        // Out-of-range indexes clamp to the first or last modifier.
        int m = clamp(p.getInt("tl2_mod", 0), 0, MOD_KEYS.length - 1);
        modKey = MOD_KEYS[m]; modName = MOD_NAMES[m];
        holdWalk = p.getBoolean("tl2_hold_walk", false);
        pointer = true;
        // Icons are turned on unless "tl2_icons" is stored as false.
        icons.reset(p.getBoolean("tl2_icons", true));
        build();
        // Must follow build, since loaded offsets are matched to the rebuilt buttons and groups.
        loadPlaces(p);
        view.invalidate();
    }

    /** Layout offsets: frame fractions + scale, per group; buttons: offset/scale/hidden. */
    private void loadPlaces(SharedPreferences p) {
        // Clearing first means a group with no stored entry goes back to zero offset and scale 1.
        off.clear();
        // groups() comes from the current btns, so entries for groups absent from this layout are
        // not loaded.
        for (String g : groups()) {
            String v = p.getString(offKey(g), null);
            if (v == null) continue;
            // Format "dx,dy" or "dx,dy,scale": "0.0500,-0.1000" loads as {0.05, -0.1, 1}.
            String[] f = v.split(",");
            // Other field counts are skipped, and an unparsable number leaves the group without an
            // offset.
            try {
                if (f.length == 2 || f.length == 3) off.put(g, new float[] {
                        Float.parseFloat(f[0]), Float.parseFloat(f[1]),
                        f.length == 3 ? clampScale(Float.parseFloat(f[2])) : 1f});
            } catch (NumberFormatException ignored) { }
        }
        // Each button is reset first, so a missing or broken entry means the defaults.
        for (Btn b : btns) {
            b.dx = 0;
            b.dy = 0;
            b.ps = 1;
            b.hidden = false;
            String v = p.getString(btnKey(b.name), null);
            if (v == null) continue;
            String[] f = v.split(";"); // dx;dy;scale;hidden
            try {
                // Fewer than three fields keeps the defaults. For example,
                // "0.01000;0.00000;1.2000;1" loads dx 0.01, dy 0, ps 1.2 and hidden.
                if (f.length >= 3) {
                    b.dx = Float.parseFloat(f[0]);
                    b.dy = Float.parseFloat(f[1]);
                    b.ps = clampScale(Float.parseFloat(f[2]));
                    // The gear is never loaded as hidden: it stays the way into settings, even in
                    // controller mode.
                    b.hidden = f.length >= 4 && "1".equals(f[3]) && b.kind != KIND_GEAR;
                }
            } catch (NumberFormatException nfe) { b.dx = 0; b.dy = 0; b.ps = 1; b.hidden = false; }
        }
        String zv = p.getString(btnKey(ZOOM_GROUP), null);
        // Only the ";1" suffix matters, matching the fixed string savePlaces writes.
        zoomHidden = zv != null && zv.endsWith(";1");
        // The grouped or separate editing choice is kept separately for each layout.
        split = p.getBoolean(splitKey(), false);
        // Forces a relayout with the loaded offsets.
        lastWidth = -1;
    }

    /**
     * Writes the current layout to the "doom_controls" preferences, storing only what differs from
     * the defaults, and commits it with apply.
     */
    private void savePlaces() {
        SharedPreferences.Editor ed =
                view.getContext().getSharedPreferences("doom_controls", Context.MODE_PRIVATE).edit();
        for (String g : groups()) {
            float[] o = off.get(g);
            // A default group entry is removed. Scale 1 is written as two fields, otherwise three,
            // each to four decimals: {0.05, 0, 1.2} becomes "0.0500,0.0000,1.2000".
            if (o == null || (o[0] == 0 && o[1] == 0 && o[2] == 1)) ed.remove(offKey(g));
            else ed.putString(offKey(g), o[2] == 1
                    ? String.format(Locale.ROOT, "%.4f,%.4f", o[0], o[1])
                    : String.format(Locale.ROOT, "%.4f,%.4f,%.4f", o[0], o[1], o[2]));
        }
        for (Btn b : btns) { // buttons at their defaults are not stored
            // Offsets get five decimals; hidden is written as 1 or 0, matching the "1" check in
            // loadPlaces.
            if (b.dx == 0f && b.dy == 0f && b.ps == 1f && !b.hidden) ed.remove(btnKey(b.name));
            else ed.putString(btnKey(b.name), String.format(Locale.ROOT, "%.5f;%.5f;%.4f;%d",
                    b.dx, b.dy, b.ps, b.hidden ? 1 : 0));
        }
        // Only the hidden flag is stored here; the slider's position and scale live in its off
        // group.
        if (zoomHidden) ed.putString(btnKey(ZOOM_GROUP), "0;0;1;1");
        else ed.remove(btnKey(ZOOM_GROUP));
        ed.apply();
    }

    /** All layout groups: the button groups, then the move stick and the zoom slider. */
    private List<String> groups() {
        // Keeps the first-seen order with no duplicates; the default layout gives fan, tr, top,
        // belt, panels, then zmove and zoom.
        List<String> g = new ArrayList<>();
        for (Btn b : btns) if (!g.contains(b.group)) g.add(b.group);
        // The stick and slider own no Btn, so their groups are always appended by hand.
        g.add(move.group);
        g.add(ZOOM_GROUP);
        return g;
    }

    private String offKey(String group) {
        // With the side layout and group "fan" this gives "tl2_off_side_fan".
        return "tl2_off_" + (side ? "side_" : "") + group;
    }

    private String btnKey(String name) {
        // Also used with ZOOM_GROUP as the name, for the slider's hidden flag.
        return "tl2_btn_" + (side ? "side_" : "") + name;
    }

    private String splitKey() {
        return side ? "tl2_split_side" : "tl2_split";
    }

    private static float clampScale(float s) {
        // NaN, which Float.parseFloat accepts, becomes 1; infinities clamp to the nearest bound.
        return Float.isNaN(s) ? 1f : Math.max(SCALE_MIN, Math.min(SCALE_MAX, s));
    }

    /**
     * Groups without an entry count as scale 1; edMove needs this to undo the group scale in split
     * mode.
     */
    private float groupScale(String group) {
        float[] o = off.get(group);
        return o == null ? 1f : o[2];
    }

    private static int clamp(int v, int lo, int hi) {
        return Math.max(lo, Math.min(hi, v));
    }

    // ---- layout: anchored base positions + per-group dx/dy, scaled about the group's center ----

    private void layout() {
        // Runs from onTouch and draw, but does work only when the size changed or lastWidth was
        // set to -1.
        int w = view.getWidth(), h = view.getHeight();
        if (w == lastWidth && h == lastHeight) return;
        lastWidth = w;
        lastHeight = h;
        // Per group, piv holds the sum of x, the sum of y and a count, giving the centroid the
        // group scales around.
        Map<String, float[]> piv = new HashMap<>();
        for (Btn b : btns) {
            float x, y;
            // Anchors: A_BR places relative to the bottom-right corner; A_TR and A_RIGHT relative
            // to the right edge from the top; A_TOP relative to the top center. A_BELT counts bx in
            // steps of 40 scaled units and sits 22 units above the bottom. Every other anchor
            // measures from the top-left.
            switch (b.anchor) {
                // With w 1920, h 1080 and scale 3, A lands at (1698, 828).
                case A_BR: x = w + b.bx * scale; y = h + b.by * scale; break;
                case A_TR:
                case A_RIGHT: x = w + b.bx * scale; y = b.by * scale; break;
                case A_TOP: x = w / 2f + b.bx * scale; y = b.by * scale; break;
                // At scale 3 the belt minus sits 84 px left of the centre and 66 px above the
                // bottom.
                case A_BELT: x = w / 2f + b.bx * 40f * scale; y = h - scale * 22f; break;
                // This covers A_TL and A_LEFT.
                default: x = b.bx * scale; y = b.by * scale; break;
            }
            // x0 and y0 keep the unshifted base, which the second pass transforms.
            b.x0 = x;
            b.y0 = y;
            float[] s = piv.get(b.group);
            if (s == null) piv.put(b.group, s = new float[3]);
            s[0] += x; s[1] += y; s[2] += 1;
        }
        // A second pass is needed because every pivot must be complete before any button is scaled
        // about it.
        for (Btn b : btns) {
            float[] s = piv.get(b.group);
            float[] o = off.get(b.group);
            float px = s[0] / s[2], py = s[1] / s[2];
            float gs = o == null ? 1f : o[2];
            // The per-button offset is added before the group scale, so it scales too; the group
            // offset is added after, unscaled. For x0 1698, pivot 1600, gs 1.2 and o[0] 0.01 on w
            // 1920: 98·1.2 + 1600 + 19.2 = 1736.8.
            float x = (b.x0 + b.dx * w - px) * gs + px;
            float y = (b.y0 + b.dy * h - py) * gs + py;
            if (o != null) { x += o[0] * w; y += o[1] * h; }
            b.x = x;
            b.y = y;
            // Radius multiplies base radius, pixels per unit, the button's own scale and its
            // group's scale.
            b.r = b.br * scale * b.ps * gs;
        }
        joyRadius = JOY_FULL_DP * scale;
        // Keeps the stick ring at least 8 units clear of the left and bottom edges.
        joyMinX = joyRadius + 8 * scale;
        joyMaxY = h - joyRadius - 8 * scale;
        // The move zone covers the left 45% of the width and the lower 75% of the height, shifted
        // by the zmove offset but never scaled.
        zone(move, 0f, 0.25f, 0.45f, 1f, w, h);
        // zoom slider: a thin vertical bar near the right edge
        float cx = w - scale * (side ? 140f : 18f);
        float top = scale * (side ? 40f : 70f);
        // In the side layout the slider is 280 units tall. Otherwise it ends 260 units above the
        // bottom, but is at least 90 tall: with h 1080 and scale 3, top is 210 and bottom 480.
        float bot = side ? top + scale * 280f : Math.max(top + scale * 90f, h - scale * 260f);
        float[] o = off.get(ZOOM_GROUP);
        float ox = o == null ? 0 : o[0] * w, oy = o == null ? 0 : o[1] * h;
        float zs = o == null ? 1f : o[2];
        // The slider scales about its own midpoint, both in length and in width.
        float mid = (top + bot) / 2f, half = (bot - top) / 2f * zs;
        // The bar is 18 units wide times its scale, shifted by its group offset.
        zoom.set(cx - 9f * scale * zs + ox, mid - half + oy,
                cx + 9f * scale * zs + ox, mid + half + oy);
    }

    private void zone(Stick s, float l, float t, float r, float b, int w, int h) {
        float[] o = off.get(s.group);
        float ox = o == null ? 0 : o[0] * w, oy = o == null ? 0 : o[1] * h;
        // l, t, r and b are fractions of the view, plus the group offset in pixels.
        s.zone.set(w * l + ox, h * t + oy, w * r + ox, h * b + oy);
    }

    /**
     * In edit mode every button shows, including hidden ones, so they can be selected and shown
     * again.
     */
    private boolean shown(Btn b) {
        return editMode || b.kind == KIND_GEAR
                || (!controllerMode && !b.hidden); // controller mode shows only the gear
    }

    /**
     * Returns the shown button whose touch area contains the point and whose centre is nearest, so
     * overlapping slop picks the closer one; null if none.
     */
    private Btn hit(float x, float y) {
        Btn best = null;
        float bd = Float.MAX_VALUE;
        for (Btn b : btns) {
            if (!shown(b)) continue;
            // Round buttons accept touches up to 15% beyond their radius, square ones 10%.
            float dx = x - b.x, dy = y - b.y, r = b.r * (b.square ? 1.1f : 1.15f);
            float d = dx * dx + dy * dy;
            // Squares use a box test, but the centre distance d still ranks candidates.
            boolean in = b.square ? Math.abs(dx) <= r && Math.abs(dy) <= r : d <= r * r;
            if (in && d < bd) { best = b; bd = d; }
        }
        return best;
    }

    /**
     * Sentinel targets are negative, so they yield null here.
     */
    private Btn btnOf(Finger f) {
        return f.target >= 0 && f.target < btns.size() ? btns.get(f.target) : null;
    }

    /**
     * Tests only the first visible minus button found, with a plain box and no slop; move() uses
     * it to cancel an aimed press dragged onto minus.
     */
    private boolean inMinus(float x, float y) {
        for (Btn b : btns) {
            if (b.key == K_MINUS && !b.hidden) {
                return Math.abs(x - b.x) <= b.r && Math.abs(y - b.y) <= b.r;
            }
        }
        return false;
    }

    private boolean moveZone(float x, float y) {
        return move.zone.contains(x, y);
    }

    /**
     * A margin of 14 units across and 10 along eases grabbing the thin bar. A hidden slider
     * responds only in edit mode.
     */
    private boolean zoomHit(float x, float y) {
        return !controllerMode && (editMode || !zoomHidden)
                && x >= zoom.left - scale * 14f && x <= zoom.right + scale * 14f
                && y >= zoom.top - scale * 10f && y <= zoom.bottom + scale * 10f;
    }

    /** Signed zoom speed from the drag's vertical distance off the grab point. */
    private float zoomAxis(Finger f) {
        // Distance in dp, positive downward: with dp 2, dragging 60 px down is 30 dp, giving (30 -
        // 4) / 46 ≈ 0.57.
        float d = (f.y - zoomY0) / dp;
        float a = Math.abs(d);
        return a <= ZOOM_DEAD_DP ? 0f : Math.signum(d) * Math.min(1f,
                (a - ZOOM_DEAD_DP) / (ZOOM_FULL_DP - ZOOM_DEAD_DP));
    }

    // ---- state ----

    private static final class Btn {
        /**
         * name suffixes the pref key, label is drawn, and group selects both the shared offset and
         * the pivot.
         */
        String name, label, group;
        /**
         * What key holds depends on kind: a pad key code, a panel type or a tab step.
         */
        int key, kind, anchor;
        float bx, by, br; // anchored base position + base radius
        float dx, dy, ps = 1; // per-button layout offset + scale
        float x0, y0, x, y, r; // drawn center, pre- / post-group-transform
        boolean square, hidden;
    }

    private static final class Finger {
        /**
         * x0 and y0 are the press point; x and y are the latest position.
         */
        float x0, y0, x, y;
        /**
         * t0 is the press time from now(), the base of every hold and tap timing.
         */
        long t0;
        int target = -1; // btns index, or one of the T_ sentinels
        /**
         * moved latches once past MOVE_DP; cancelled is set by dragging onto minus and stops the
         * button for good.
         */
        boolean moved, cancelled, keyDown, walking;
        int zone; // what a T_MENU press turns into once it moves (T_JOY / T_WORLD / T_NONE)
        long keyT; // key-down time (minimum hold)
        long seq; // aim order: the latest aiming finger wins
    }

    /**
     * The key is held from start to end. When mod is set, the modifier is held for the whole span,
     * including the wait before start, so it leads the key.
     */
    private static final class Pulse {
        final int key; final long start, end; final float ax, ay; final boolean mod;
        Pulse(int key, long start, long end, float ax, float ay, boolean mod) {
            this.key = key; this.start = start; this.end = end; this.ax = ax; this.ay = ay; this.mod = mod;
        }
    }

    // target sentinels
    private static final int T_NONE = -1, T_JOY = -2, T_ZOOM = -3, T_WORLD = -4,
            T_MENU = -5, T_DRAG = -6;

    /**
     * Pending and active pulses; update drops them once their end has passed.
     */
    private final List<Pulse> pulses = new ArrayList<>();
    /**
     * Fingers keyed by pointer id, added by begin and removed by end or releaseAll.
     */
    private final Map<Integer, Finger> fingers = new HashMap<>();
    /**
     * update compares this with each frame's key set, so only changes reach native code.
     */
    private final HashSet<Integer> sent = new HashSet<>(); // key codes we pressed
    /**
     * Toggled by II. While it is set, main and skill presses also hold the modifier and wait for
     * its lead.
     */
    private boolean iiLatched;
    /**
     * The left-stick tilt worldTap sets, held until the faceUntil time.
     */
    private long faceUntil; private float faceX, faceY;
    /**
     * The last axes sent, compared each frame so unchanged axes are not resent.
     */
    private float sentLeftX, sentLeftY, sentRightX, sentRightY;
    /**
     * False until the first send, which forces that first frame through.
     */
    private boolean axesSent;
    /**
     * Bumped by every aim move, so the most recently moved aiming finger wins in update.
     */
    private long seqN;
    /**
     * Set in draw and compared in update, which invalidates only on a change.
     */
    private int drawnSig; // signature of the last drawn state

    // controller mode: only the gear stays, as the way into settings.
    private boolean controllerMode;

    /**
     * The paints are shared by every draw helper, which sets color and alpha before each use.
     */
    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * A scratch rectangle reused for square buttons, so drawing allocates nothing.
     */
    private final RectF cell = new RectF();
    private final float dp;
    private final Tl2Icons icons;

    // ---- editor ----

    private boolean editMode;
    /**
     * Run once by endEdit after the editor state is reset.
     */
    private Runnable editDone;
    /**
     * edPtr is the dragging finger, edPtr2 the pinch finger, and edBtnDown the command-bar cell
     * being pressed; -1 means none.
     */
    private int edPtr = -1, edPtr2 = -1, edBtnDown = -1;
    private int edSel = SEL_NONE;               // selection kind
    private Btn edBtn;                          // selected button (its group has the transform)
    private float edTouchX0, edTouchY0;         // touch press point (pixels)
    private float[] edOff0 = {0, 0, 1};         // selection's offsets at grab
    private float edDragX0, edDragY0;           // dragged button's dx/dy at grab
    /**
     * edScale0 is the button's own scale at the grab; edPinchDist0 is the finger spacing when the
     * pinch began.
     */
    private float edScale0, edPinchDist0;
    /**
     * Snapshots taken by startEdit and restored by endEdit(false).
     */
    private final Map<String, float[]> edSavedOff = new HashMap<>();
    /**
     * One {dx, dy, ps, hidden} row per button, in btns order.
     */
    private float[][] edSavedBtn = new float[0][];
    private boolean edSavedZoom;
    /**
     * Filled lazily by edButton.
     */
    private final RectF[] edRects = new RectF[ED_BUTTONS];
    private final RectF selRect = new RectF();

    // ---- update ----

    private boolean pointer; // panel and tab buttons

    /**
     * Turning the mode on releases held keys first, so nothing stays pressed while the controls
     * are gone.
     */
    void setControllerMode(boolean on) {
        if (on) releaseAll();
        controllerMode = on;
        view.invalidate();
    }

    /**
     * Every pad key goes through here to the same pad device.
     */
    private static void key(int code, boolean down) {
        DmActivity.nativePadKey(D3PadView.PAD_DEVICE, code, down);
    }

    /**
     * Uptime is unaffected by wall-clock changes, so hold and pulse timings stay steady.
     */
    private static long now() {
        return SystemClock.uptimeMillis();
    }

    /**
     * Queues a press for key after delay. Pulses of the same key are chained: if one ends at 1100
     * and a new tap arrives at 1050, the new one runs from 1140 to 1240.
     */
    private void pulse(int key, long delay, float ax, float ay, boolean mod) {
        long t = now() + delay;
        for (Pulse p : pulses) {
            if (p.key == key) t = Math.max(t, p.end + STEP_GAP_MS); // queue back-to-back
        }
        pulses.add(new Pulse(key, t, t + PULSE_MS, ax, ay, mod));
    }

    /** Stick axes from the drag off the touch point, corrected for the iso view. */
    private float[] stickAxes(Stick s, Finger f) {
        // Measured from the raw touch point, not the drawn base.
        float dx = f.x - s.tx, dy = f.y - s.ty;
        float d = (float) Math.hypot(dx, dy);
        // With a 6 dp dead zone and 60 dp full throw, a 33 dp drag gives (33 - 6) / 54 = 0.5.
        float dead = JOY_DEAD_DP * dp, full = JOY_FULL_DP * dp;
        if (d <= dead) return new float[] {0f, 0f};
        return isoFix(dx / d, dy / d, Math.min(1f, (d - dead) / (full - dead)));
    }

    /**
     * Stretches y by isoRatio, renormalises and applies magnitude s, so the result has length s.
     * The diagonal (0.707, 0.707) at 1.3 becomes (0.609, 0.792)·s, tipped toward vertical.
     */
    private float[] isoFix(float ex, float ey, float s) {
        float ty = ey * isoRatio;
        float n = (float) Math.hypot(ex, ty);
        return new float[] {ex / n * s, ty / n * s};
    }

    /** Walk axes toward the touch point from the hero's screen position. */
    private float[] walkAxes(float x, float y) {
        // The hero is taken to be at the horizontal centre and heroFy of the height.
        float hx = view.getWidth() * 0.5f, hy = view.getHeight() * heroFy;
        float dx = x - hx, dy = y - hy;
        float d = (float) Math.hypot(dx, dy) / dp;
        if (d < WALK_DEAD_DP) return new float[] {0f, 0f};
        // At 85 dp: (85 - 30) / 110 = 0.5, and 0.5·0.6 + 0.4 = 0.7.
        float m = Math.min(1f, (d - WALK_DEAD_DP) / (WALK_FULL_DP - WALK_DEAD_DP))
                * (1f - WALK_MIN_TILT) + WALK_MIN_TILT;
        // dd turns the dp distance back into pixels, so dx / dd is a unit direction.
        float dd = dp * d;
        return isoFix(dx / dd, dy / dd, m);
    }

    /**
     * Pixel distance from the press point to the latest position.
     */
    private float dist(Finger f) {
        return (float) Math.hypot(f.x - f.x0, f.y - f.y0);
    }

    // ---- the frame: forward timed keys, compose axes, re-draw when drawn state changed ----

    private void update() {
        // Cancels the pending frame, so calls from onTouch never leave two ticks queued.
        view.removeCallbacks(tick);
        // In these modes releaseAll has already cleared everything, and nothing more is sent.
        if (controllerMode || editMode) return;
        long t = now();
        // The full set of keys to hold this frame, rebuilt from scratch each time.
        HashSet<Integer> keys = new HashSet<>();
        // timed asks for a 16 ms tick because a timed change is pending; modUse asks for the
        // modifier key.
        boolean timed = false, modUse = false;
        float lx = 0, ly = 0, rx = 0, ry = 0;
        // Marks the left stick as claimed, so lower-priority sources leave it alone.
        boolean lSet = false;
        // held buttons: KIND_MAIN always; KIND_SKILL once its finger has settled; combos
        // hold the modifier and press their key after the modifier lead
        Finger dragAim = null;
        for (Finger f : fingers.values()) {
            Btn b = btnOf(f);
            // Cancelled fingers add neither keys nor aim.
            if (b == null || f.cancelled) continue;
            if (b.kind == KIND_PLAIN) keys.add(b.key);
            else if (b.kind == KIND_COMBO) {
                modUse = true;
                // A combo holds the modifier at once and adds its key only after the 170 ms lead.
                if (t - f.t0 >= MOD_LEAD_MS) keys.add(b.key); else timed = true;
            } else if (b.kind == KIND_MAIN || b.kind == KIND_SKILL) {
                // A skill key goes down after 80 ms held, or sooner once an aimed drag passes 10
                // dp.
                if (b.kind == KIND_SKILL && !f.keyDown) {
                    if ((aimMode != AIM_OFF && dist(f) > AIM_DEAD_DP * dp)
                            || t - f.t0 >= AIM_SETTLE_MS) { f.keyDown = true; f.keyT = t; }
                    else timed = true;
                }
                if (iiLatched) { // the modifier goes down first, the key after the lead
                    modUse = true;
                    // continue skips both the key and the aim for this finger until the lead has
                    // passed.
                    if (t - f.t0 < MOD_LEAD_MS) { timed = true; continue; }
                }
                if (f.keyDown || b.kind == KIND_MAIN) keys.add(b.key);
                // Among dragging aim fingers, the one with the highest seq, the most recently
                // moved, wins.
                if (aimMode != AIM_OFF && dist(f) > AIM_DEAD_DP * dp
                        && (dragAim == null || f.seq > dragAim.seq)) dragAim = f;
            }
        }
        // transient frames: taps, aim flicks, modifier chords
        for (Iterator<Pulse> it = pulses.iterator(); it.hasNext(); ) {
            Pulse p = it.next();
            // Expired pulses are dropped. One still waiting for its start counts as timed and
            // already holds the modifier if it has mod.
            if (t >= p.end) { it.remove(); continue; }
            timed = true;
            if (p.mod) modUse = true;
            if (t >= p.start) {
                keys.add(p.key);
                // A flick's direction goes to the stick picked by aimMode; later pulses in the
                // list overwrite earlier ones.
                if (p.ax != 0 || p.ay != 0) {
                    if (aimMode == AIM_LEFT) { lx = p.ax; ly = p.ay; lSet = true; }
                    else { rx = p.ax; ry = p.ay; }
                }
            }
        }
        if (modUse) keys.add(modKey);
        if (dragAim != null) { // a live drag beats the flicks
            // The raw offset is clamped per axis with no iso correction: 30 dp right with a 60 dp
            // full throw gives 0.5.
            float ax = Math.max(-1, Math.min(1, (dragAim.x - dragAim.x0) / (JOY_FULL_DP * dp)));
            float ay = Math.max(-1, Math.min(1, (dragAim.y - dragAim.y0) / (JOY_FULL_DP * dp)));
            if (aimMode == AIM_LEFT) { lx = ax; ly = ay; lSet = true; }
            else { rx = ax; ry = ay; }
        }
        // the zoom slider's finger drives the right-stick vertical axis while held
        Finger fz = zoomPtr >= 0 ? fingers.get(zoomPtr) : null;
        // Holding the slider overrides the right stick with zoom alone, above any aim.
        if (fz != null) { rx = 0; ry = zoomAxis(fz); }
        // move joystick, then hold-walk fingers
        Finger fm = move.ptr >= 0 ? fingers.get(move.ptr) : null;
        // The move stick claims the left stick ahead of hold-walk and facing.
        if (fm != null) {
            float[] v = stickAxes(move, fm);
            lx = v[0];
            ly = v[1];
            lSet = true;
        }
        // Hold-walk drives the left stick only if nothing claimed it; the first walking finger in
        // map order wins.
        for (Finger f : fingers.values()) {
            if (f.target == T_WORLD && holdWalk) {
                // Promotion to walking is one-way for the life of the finger.
                if (!f.walking && t - f.t0 >= HOLD_MS) f.walking = true;
                if (f.walking && !lSet) {
                    float[] v = walkAxes(f.x, f.y);
                    lx = v[0];
                    ly = v[1];
                    lSet = true;
                }
                if (!f.walking) timed = true; // watch for the hold promotion
            }
        }
        if (!lSet && t < faceUntil) { lx = faceX; ly = faceY; timed = true; } // face a tapped spot

        // sync the key set
        for (Integer kc : new ArrayList<>(sent)) {
            // Releases go out before presses, so keys leaving the set are up before new ones go
            // down.
            if (!keys.contains(kc)) { key(kc, false); sent.remove(kc); }
        }
        for (Integer kc : keys) {
            if (!sent.contains(kc)) { key(kc, true); sent.add(kc); }
        }
        // axes: only on change
        if (!axesSent || lx != sentLeftX || ly != sentLeftY || rx != sentRightX || ry != sentRightY) {
            // The sent values are stored so the next frame can skip an unchanged send.
            sentLeftX = lx; sentLeftY = ly; sentRightX = rx; sentRightY = ry;
            axesSent = true;
            DmActivity.nativePadAxes(D3PadView.PAD_DEVICE, lx, ly, rx, ry, 0, 0, 0, 0);
        }
        // 16 ms ticks while a timed change is pending, and 250 ms while fingers rest; otherwise
        // the next frame waits for a touch.
        if (timed) view.postDelayed(tick, 16);
        else if (!fingers.isEmpty()) view.postDelayed(tick, 250);
        // redraw only when the drawn finger state changed
        int sig = shownSig();
        // Invalidates only when a held button, latch or knob position changed since the last draw.
        if (sig != drawnSig) { drawnSig = sig; view.invalidate(); }
    }

    /** Signature of the drawn finger state; changes when a redraw is due. */
    private int shownSig() {
        // Each finger's part is added, not chained, so map iteration order does not change the
        // result. Positions are rounded to whole pixels.
        int s = iiLatched ? 1 : 0;
        for (Map.Entry<Integer, Finger> en : fingers.entrySet()) {
            Finger f = en.getValue();
            int id = en.getKey().intValue(), h = 0;
            // The +7 gives target 0 a nonzero contribution.
            if (f.target >= 0 && !f.cancelled) h = h * 31 + f.target + 7;  // held button
            if (id == move.ptr || id == zoomPtr                             // stick and slider knobs
                    || (f.target == T_WORLD && f.walking)) { // hold-walk ring
                h = h * 31 + Math.round(f.x);
                h = h * 31 + Math.round(f.y);
                h = h * 31 + id + 1;
            }
            s += h * -1640531535;
        }
        return s;
    }

    /**
     * Does nothing with TAP_OFF; otherwise it ends in a pulse of A.
     */
    private void worldTap(float x, float y) {
        if (tapMode == TAP_OFF) return;
        long d = 0;
        if (tapMode == TAP_FACE_A) { // face the tap before pressing A
            float[] v = walkAxes(x, y);
            float m = (float) Math.hypot(v[0], v[1]);
            if (m > 0) {
                // The tilt is a unit direction scaled to 0.35, held for FACE_MS.
                faceX = v[0] / m * 0.35f;
                faceY = v[1] / m * 0.35f;
                faceUntil = now() + FACE_MS;
                // A starts 50 ms in, while the 70 ms facing tilt is still active.
                d = 50;
            }
        }
        // Also reached undelayed under TAP_FACE_A when the tap falls inside the hero's dead zone.
        pulse(K_A, d, 0, 0, false);
    }

    // ---- touch handling, keyed by pointer id ----

    boolean onTouch(MotionEvent e) {
        // Geometry is refreshed first so hit tests see the current layout.
        layout();
        int a = e.getActionMasked();
        // The action index names the pointer that went down or up; MOVE is handled per pointer
        // below.
        int i = e.getActionIndex();
        int id = e.getPointerId(i);
        float x = e.getX(i), y = e.getY(i);
        if (editMode) {
            editTouch(e, a, id, x, y);
            return true;
        }
        if (controllerMode) { // only the gear reacts
            if (a == MotionEvent.ACTION_DOWN || a == MotionEvent.ACTION_POINTER_DOWN) {
                Btn bb = hit(x, y);
                if (bb != null && bb.kind == KIND_GEAR) openSettings.run();
            }
            return true;
        }
        switch (a) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                begin(id, x, y);
                break;
            case MotionEvent.ACTION_UP:
                // ACTION_UP is the last pointer lifting, so every finger left in the map is ended
                // normally.
                for (Integer p : new ArrayList<>(fingers.keySet())) end(p, false);
                break;
            case MotionEvent.ACTION_MOVE:
                // One MOVE event carries every pointer, so each is updated.
                for (int n = 0; n < e.getPointerCount(); n++) {
                    move(e.getPointerId(n), e.getX(n), e.getY(n));
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                // Cancel ends every finger without taps or pulses.
                for (Integer p : new ArrayList<>(fingers.keySet())) end(p, true);
                break;
            case MotionEvent.ACTION_POINTER_UP:
                end(id, false);
                break;
        }
        // Runs after every event, so key and axis changes go out at once rather than on the next
        // tick.
        update();
        return true;
    }

    /** A finger went on the move zone: the stick centers there, its base clamped on screen. */
    private void grab(Stick s, int id, float x, float y) {
        s.ptr = id;
        s.tx = x;
        s.ty = y;
        // The base is clamped to [joyMinX, width - joyMinX] and to at most joyMaxY; tx and ty stay
        // raw.
        s.bx = Math.min(Math.max(x, joyMinX), view.getWidth() - joyMinX);
        s.by = Math.min(y, joyMaxY);
    }

    /**
     * Phase 0 starts the cursor drag, 1 follows it and 2 finishes it, as move and end use them.
     */
    private void drag(Finger f, int phase) {
        Tl2Pointer.drag(view, f.x0, f.y0, f.y, phase);
    }

    private void begin(int id, float x, float y) {
        // A repeated down for the same pointer id is ignored.
        if (fingers.containsKey(id)) return;
        Finger f = new Finger();
        f.x0 = x;
        f.x = x;
        f.y0 = y;
        f.y = y;
        f.t0 = now();
        Btn hitb = hit(x, y);
        // Gear, swap, panel and tab act on press and return before the finger is stored, so their
        // later move and up events find nothing.
        if (hitb != null && hitb.kind == KIND_GEAR) {
            openSettings.run();
            return;
        }
        if (hitb != null && hitb.kind == KIND_SWAP) {
            iiLatched = !iiLatched;
            return;
        }
        if (hitb != null && hitb.kind == KIND_PANEL) { // open a panel
            DmActivity.nativeTl2OpenPanel(hitb.key);
            return;
        }
        if (hitb != null && hitb.kind == KIND_TAB) { // previous / next ui tab
            DmActivity.nativeTl2UiTab(hitb.key);
            return;
        }
        // Held buttons store their btns index, which btnOf resolves.
        if (hitb != null) f.target = btns.indexOf(hitb);
        else if (zoomPtr < 0 && zoomHit(x, y)) { // grab the slider
            f.target = T_ZOOM;
            zoomPtr = id;
            zoomY0 = y;
        } else {
            // over the game's ui the press waits: a tap clicks, a drag may drag the cursor,
            // otherwise it falls back to what its zone would have done
            if (Tl2Pointer.waits(view, x, y)) {
                // What the press would otherwise have done is worked out now, from the press
                // point, for the fallback in move.
                f.target = T_MENU;
                // T_JOY if the stick is free and the press is in its zone; T_WORLD if below the
                // top 60 units and outside the move zone; else T_NONE.
                f.zone = move.ptr < 0 && moveZone(x, y) ? T_JOY
                        : y > scale * 60f && !moveZone(x, y) ? T_WORLD : T_NONE;
            } else if (move.ptr < 0 && moveZone(x, y)) { // move-joystick zone
                f.target = T_JOY;
                grab(move, id, x, y);
            } else if (y > scale * 60f && !moveZone(x, y)) f.target = T_WORLD;
        }
        fingers.put(id, f);
    }

    private void move(int id, float x, float y) {
        Finger f = fingers.get(id);
        if (f == null) return;
        f.x = x;
        f.y = y;
        // moved never resets once set.
        if (dist(f) > MOVE_DP * dp) f.moved = true;
        // A cursor drag starts only once the finger has moved and Tl2Pointer.startsDrag accepts
        // it.
        if (f.target == T_MENU && f.moved
                && Tl2Pointer.startsDrag(view, f.x0, f.y0, f.x, f.y)) {
            f.target = T_DRAG;                                // start a cursor drag
            drag(f, 0);
        }
        if (f.target == T_DRAG) {
            drag(f, 1);                                       // the drag follows
            return;
        }
        if (f.target == T_MENU && f.moved) {                  // fall back to the zone's duty
            // The stick is grabbed at the press point, so its deflection counts from where the
            // finger landed; if the stick is busy the finger gets T_NONE.
            if (f.zone == T_JOY && move.ptr < 0) { f.target = T_JOY; grab(move, id, f.x0, f.y0); }
            else f.target = f.zone == T_WORLD ? T_WORLD : T_NONE;
        }
        Btn b = btnOf(f);
        // Moving an aiming finger onto minus cancels it for good; otherwise its seq is bumped.
        if (b != null && aimMode != AIM_OFF && (b.kind == KIND_MAIN || b.kind == KIND_SKILL)) {
            if (inMinus(x, y)) f.cancelled = true;
            if (!f.cancelled) f.seq = ++seqN; // latest aim input wins
        } else if (f.target == T_WORLD && f.moved && holdWalk) {
            f.walking = true; // dragged: walk now; holding still promotes it in update()
        }
    }

    private void end(int id, boolean cancel) {
        // Removed first so later updates no longer count it.
        Finger f = fingers.remove(id);
        if (f == null) return;
        if (id == move.ptr) move.ptr = -1;
        if (id == zoomPtr) zoomPtr = -1;
        // The cursor drag is closed even on cancel.
        if (f.target == T_DRAG) {                             // finish the cursor drag
            drag(f, 2);
            return;
        }
        // A cancelled finger produces no pulse and no tap.
        if (cancel) return;
        long t = now();
        long held = t - f.t0;
        Btn b = btnOf(f);
        if (b != null && !f.cancelled) {
            // A skill too short to count pulses instead: never down, held under 35 ms after
            // keyDown, or released before the latch lead ended. A 50 ms tap never passes the 80 ms
            // settle, so it pulses.
            if (b.kind == KIND_SKILL && (!f.keyDown || t - f.keyT < KEY_MIN_MS
                    || (iiLatched && held < MOD_LEAD_MS))) {
                // too short a press: pulse it, aimed when it was flicked
                float ax = 0, ay = 0, d = dist(f);
                // The flick direction is the unit vector from press to release.
                if (d > AIM_DEAD_DP * dp && aimMode != AIM_OFF) {
                    ax = (f.x - f.x0) / d;
                    ay = (f.y - f.y0) / d;
                }
                // With the latch on and a 60 ms hold, the delay is 110, so the key still starts
                // 170 ms after the press while the modifier is held from now.
                pulse(b.key, iiLatched ? Math.max(0, MOD_LEAD_MS - held) : 0, ax, ay, iiLatched);
            } else if (b.kind == KIND_MAIN && (held < KEY_MIN_MS
                    || (iiLatched && held < MOD_LEAD_MS))) {
                // A main press under 35 ms, or under the lead while latched, pulses the same way.
                pulse(b.key, iiLatched ? Math.max(0, MOD_LEAD_MS - held) : 0, 0, 0, iiLatched);
            } else if (b.kind == KIND_COMBO && held < MOD_LEAD_MS + KEY_MIN_MS) {
                // A combo released within 205 ms pulses: held 100 ms gives a 70 ms delay.
                pulse(b.key, Math.max(0, MOD_LEAD_MS - held), 0, 0, true); // modifier goes down first
            } else if (b.kind == KIND_PLAIN && held < KEY_MIN_MS) {
                // A plain tap under 35 ms still gets a full 100 ms press.
                pulse(b.key, 0, 0, 0, false);
            }
        }
        // A world tap needs under 350 ms and no more than 10 dp of travel.
        if (f.target == T_WORLD && held < TAP_MS && dist(f) <= MOVE_DP * dp) {
            worldTap(f.x0, f.y0);
        }
        if (f.target == T_MENU && held < TAP_MS && dist(f) <= MOVE_DP * dp) {
            boolean took = Tl2Pointer.tap(view, f.x0, f.y0);
            // Asked first of Tl2Pointer.tap; only if it takes nothing does a world-zone press
            // become a world tap.
            if (!took && f.zone == T_WORLD) worldTap(f.x0, f.y0); // nothing clicked: a world tap
        }
    }

    /**
     * Sends up for every held key and zeros the axes if any were nonzero, except in controller
     * mode.
     */
    void releaseAll() {
        fingers.clear();
        pulses.clear();
        move.ptr = -1;
        zoomPtr = -1;
        faceUntil = 0;
        view.removeCallbacks(tick);
        for (Integer kc : sent) key(kc, false);
        sent.clear();
        if (axesSent && (sentLeftX != 0 || sentLeftY != 0 || sentRightX != 0
                || sentRightY != 0) && !controllerMode) {
            DmActivity.nativePadAxes(D3PadView.PAD_DEVICE, 0, 0, 0, 0, 0, 0, 0, 0);
        }
        // axesSent stays true, so the next update sends only if the axes become nonzero.
        sentLeftX = 0;
        sentLeftY = 0;
        sentRightX = 0;
        sentRightY = 0;
        view.invalidate();
    }

    // ---- layout editor (select-and-transform) ----

    boolean editing() {
        return editMode;
    }

    /**
     * Snapshots offsets, button places and the slider flag, so cancel can restore them.
     */
    void startEdit(Runnable done) {
        // release whatever is held before editing
        releaseAll();
        editDone = done;
        editMode = true;
        edSel = SEL_NONE;
        edBtn = null;
        edBtnDown = -1;
        edPtr2 = -1;
        edPtr = -1;
        edSavedOff.clear();
        // Clones keep the snapshot separate from the live arrays.
        for (Map.Entry<String, float[]> en : off.entrySet()) {
            edSavedOff.put(en.getKey(), en.getValue().clone());
        }
        edSavedBtn = new float[btns.size()][];
        for (int i = 0; i < btns.size(); i++) {
            Btn b = btns.get(i);
            edSavedBtn[i] = new float[] {b.dx, b.dy, b.ps, b.hidden ? 1 : 0};
        }
        edSavedZoom = zoomHidden;
        Log.i("dm", "[java] tl2 layout editor open ("
                + (side ? "tl2_side" : "tl2") + ")");
        view.invalidate();
    }

    void endEdit(boolean save) {
        if (!editMode) return;
        // Saving writes the live state; cancel copies the snapshot back instead.
        if (save) savePlaces();
        else {
            off.clear();
            for (Map.Entry<String, float[]> en : edSavedOff.entrySet()) {
                off.put(en.getKey(), en.getValue().clone());
            }
            // Rows are restored by index, pairing with btns in build order.
            for (int i = 0; i < btns.size() && i < edSavedBtn.length; i++) {
                Btn b = btns.get(i);
                float[] s = edSavedBtn[i];
                b.dx = s[0];
                b.dy = s[1];
                b.ps = s[2];
                b.hidden = s[3] != 0;
            }
            zoomHidden = edSavedZoom;
        }
        editMode = false;
        edBtnDown = -1;
        edPtr2 = -1;
        edPtr = -1;
        edSel = SEL_NONE;
        edBtn = null;
        // Forces a relayout with the kept or restored offsets.
        lastWidth = -1;
        Log.i("dm", "[java] tl2 layout editor " + (save ? "saved" : "cancelled"));
        // The callback is cleared before it runs, and runs only after the editor state is reset.
        Runnable d = editDone;
        editDone = null;
        view.invalidate();
        if (d != null) d.run();
    }

    /** RESET: drop every per-group offset, scale and hidden flag. */
    private void clearPlaces() {
        off.clear();
        for (Btn b : btns) {
            b.dy = 0;
            b.dx = 0;
            b.ps = 1;
            b.hidden = false;
        }
        zoomHidden = false;
        lastWidth = -1;
    }

    /**
     * Persists the cleared layout, and also removes the "zaim" offset key, which groups() never
     * lists.
     */
    void resetLayout() {
        clearPlaces();
        savePlaces();
        view.getContext().getSharedPreferences("doom_controls", Context.MODE_PRIVATE)
                .edit().remove(offKey("zaim")).apply();
        view.invalidate();
    }

    /** The selection's group key, or null when nothing is selected. */
    private String selGroup() {
        // Returns null for SEL_NONE, which edGrab treats as no offset.
        return edSel == SEL_BTN ? edBtn.group : edSel == SEL_ZOOM ? ZOOM_GROUP
                : edSel == SEL_MOVE ? move.group : null;
    }

    /** a button is in the selection group (split = only itself). */
    private boolean inSel(Btn b) {
        // True for the selected button, and in grouped mode for every button sharing its group.
        return editMode && edSel == SEL_BTN
                && (b == edBtn || (!split && b.group.equals(edBtn.group)));
    }

    /** In split mode a selected button is transformed on its own. */
    private boolean selOne() {
        return edSel == SEL_BTN && split;
    }

    /** Opens a gesture: capture the selection's state at the grab point. */
    private void edGrab(float x, float y) {
        // Records the grab point and the selection's state, so moves and scales are measured from
        // it and do not compound.
        edTouchX0 = x;
        edTouchY0 = y;
        float[] o = selGroup() == null ? null : off.get(selGroup());
        // Defaults to {0, 0, 1} when the group has no offset yet.
        edOff0 = o == null ? new float[] {0f, 0f, 1f} : o.clone();
        // The button's own values are captured even in grouped mode, for a later switch to split.
        if (edBtn != null) {
            edDragX0 = edBtn.dx;
            edDragY0 = edBtn.dy;
            edScale0 = edBtn.ps;
        }
    }

    /** Moves the selection by the drag since the grab. */
    private void edMove(float x, float y) {
        int w = view.getWidth(), h = view.getHeight();
        // A zero-sized view would make the fractions divide by zero.
        if (w <= 0 || h <= 0 || edSel == SEL_NONE) return;
        float ddx = (x - edTouchX0), ddy = (y - edTouchY0);
        // Split mode divides by w·gs because layout multiplies dx·w by the group scale: 120 px on
        // w 1200 with gs 2 gives dx +0.05, drawn as 120 px.
        if (selOne()) {
            float gs = groupScale(edBtn.group);
            edBtn.dx = edDragX0 + ddx / (w * gs);
            edBtn.dy = edDragY0 + ddy / (h * gs);
        } else {
            // The group offset is applied after scaling, so plain division by the view size is
            // enough.
            off.put(selGroup(), new float[] {edOff0[0] + ddx / w,
                    edOff0[1] + ddy / h, edOff0[2]});
        }
        lastWidth = -1;
    }

    /** Scales the selection (the +/- buttons and pinch share this). */
    private void edScale(float factor) {
        // factor is taken against the grab baseline, so pinch ratios do not compound frame to
        // frame.
        if (selOne()) {
            edBtn.ps = clampScale(edScale0 * factor);
        } else if (edSel == SEL_BTN || edSel == SEL_ZOOM) {
            off.put(selGroup(), new float[] {edOff0[0], edOff0[1], clampScale(edOff0[2] * factor)});
        }
        lastWidth = -1;
    }

    /** With nothing selected, the +/- buttons scale every group except the move stick. */
    private void edScaleAll(float factor) {
        // Each press compounds the current scale, so two presses of + give 1.21.
        for (String g : groups()) {
            if (g.equals(move.group)) continue;
            float[] o = off.get(g);
            off.put(g, new float[] {o == null ? 0f : o[0], o == null ? 0f : o[1],
                    clampScale((o == null ? 1f : o[2]) * factor)});
        }
        lastWidth = -1;
    }

    /** The zoom slider and buttons other than the gear can be hidden; the move stick can't. */
    private boolean canHide() {
        if (edSel == SEL_ZOOM) return true;
        if (edSel == SEL_BTN) {
            // True if any selected button besides the gear can be hidden.
            for (Btn b : btns) if (inSel(b) && b.kind != KIND_GEAR) return true;
        }
        return false;
    }

    /**
     * True only when at least one hideable selected button exists and all of them are hidden.
     */
    private boolean selHidden() {
        if (edSel == SEL_ZOOM) return zoomHidden;
        boolean any = false;
        if (edSel == SEL_BTN) {
            for (Btn b : btns) {
                if (inSel(b) && b.kind != KIND_GEAR) {
                    if (!b.hidden) return false;
                    any = true;
                }
            }
        }
        return any;
    }

    /**
     * If any selected button is visible, all are hidden; otherwise all are shown.
     */
    private void edToggleHide() {
        if (edSel == SEL_ZOOM) {
            zoomHidden = !zoomHidden;
            return;
        }
        if (!canHide()) return;
        boolean hide = !selHidden();
        for (Btn b : btns) if (inSel(b) && b.kind != KIND_GEAR) b.hidden = hide;
    }

    // command bar: 0 -, 1 +, 2 grouped/separate, 3 hide/show, 4 reset, 5 cancel, 6 save
    private RectF edButton(int i) {
        // Seven cells at 30% of the height. With W 1920, H 1080 and dp 3: bw is min(183.6, 242.1)
        // = 183.6, total 1414.8 and x0 252.6.
        float W = view.getWidth(), H = view.getHeight();
        float gap = 0.02f * H, bw = Math.min(0.17f * H, (W - 32 * dp - gap * 6f) / 7f);
        float bh = 0.085f * H, total = bw * 7f + gap * 6f, x0 = (W - total) / 2f, y0 = 0.3f * H;
        if (edRects[i] == null) edRects[i] = new RectF();
        edRects[i].set(x0 + i * (bw + gap), y0, x0 + i * (bw + gap) + bw, y0 + bh);
        return edRects[i];
    }

    private int edButtonAt(float x, float y) {
        // Returns -1 outside the bar.
        for (int i = 0; i < ED_BUTTONS; i++) if (edButton(i).contains(x, y)) return i;
        return -1;
    }

    /**
     * @return true when the editor closed.
     */
    private boolean edAction(int bt) {
        switch (bt) {
            case 0: // -
            case 1: { // +
                // Steps are 10%, so - then + returns to about the same size.
                float factor = bt == 1 ? 1.1f : 1f / 1.1f;
                // Under a move-stick selection, the buttons resize every other group.
                if (edSel == SEL_NONE || edSel == SEL_MOVE) {
                    // nothing scalable selected: resize every group
                    edScaleAll(factor);
                } else {
                    edGrab(edTouchX0, edTouchY0); // rebaseline on the current state
                    edScale(factor);
                }
                break;
            }
            case 2: // grouped / separate
                // Saved at once, so a later Cancel keeps the new setting.
                split = !split;
                view.getContext().getSharedPreferences("doom_controls", Context.MODE_PRIVATE).edit()
                        .putBoolean(splitKey(), split).apply();
                Log.i("dm", "[java] tl2 layout editor: "
                        + (split ? "every button on its own" : "groups move as one"));
                break;
            case 3: // hide
                edToggleHide();
                break;
            case 5: // cancel
                endEdit(false);
                return true;
            // Cancel can still undo this until Save.
            case 4: // reset
                clearPlaces();
                edSel = SEL_NONE;
                edBtn = null;
                break;
            default: // save
                endEdit(true);
                return true;
        }
        return false;
    }

    private void editTouch(MotionEvent e, int a, int id, float x, float y) {
        switch (a) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN: {
                int bt = edButtonAt(x, y);
                // A bar press starts only when no drag is active; its action fires on release over
                // the same cell.
                if (bt >= 0 && edPtr < 0) {
                    edBtnDown = bt;
                    edPtr = id;
                } else if (edPtr >= 0 && edBtnDown < 0 && edPtr2 < 0
                        && (edSel == SEL_BTN || edSel == SEL_ZOOM)) {
                    // second finger resizes the selection (buttons or the zoom slider)
                    int i1 = e.findPointerIndex(edPtr);
                    if (i1 >= 0) {
                        // The pinch starts from the distance between the two fingers.
                        edPinchDist0 = (float) Math.hypot(x - e.getX(i1), y - e.getY(i1));
                        edPtr2 = id;
                        edGrab(e.getX(i1), e.getY(i1)); // rebaseline: the pinch moves nothing
                    }
                } else if (edPtr < 0) {
                    // select what was touched and drag it; touching nothing clears the selection
                    edBtn = hit(x, y);
                    edBtnDown = -1;
                    // Priority on press: a button, then the slider, then the move zone.
                    edSel = edBtn != null ? SEL_BTN
                            : zoomHit(x, y) ? SEL_ZOOM : moveZone(x, y) ? SEL_MOVE : SEL_NONE;
                    // Touching nothing leaves no active pointer.
                    edPtr = edSel != SEL_NONE ? id : -1;
                    if (edSel != SEL_NONE) edGrab(x, y);
                }
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                if (edPtr >= 0 && edBtnDown < 0 && edSel != SEL_NONE) {
                    int i1 = e.findPointerIndex(edPtr);
                    int i2 = edPtr2 >= 0 ? e.findPointerIndex(edPtr2) : -1;
                    // The spacing guard skips a pinch that started with the fingers nearly
                    // together.
                    if (i1 >= 0 && i2 >= 0 && edPinchDist0 > 1f) {
                        edScale((float) Math.hypot(
                                e.getX(i1) - e.getX(i2), e.getY(i1) - e.getY(i2)) / edPinchDist0);
                    } else if (i1 >= 0) {
                        // With one finger the selection follows the drag.
                        edMove(e.getX(i1), e.getY(i1));
                    }
                }
                break;
            }
            case MotionEvent.ACTION_POINTER_UP: {
                // Lifting the pinch finger rebaselines, so the drag goes on without a jump.
                if (id == edPtr2) {
                    edPtr2 = -1;
                    int i1 = e.findPointerIndex(edPtr);
                    if (i1 >= 0) edGrab(e.getX(i1), e.getY(i1)); // back to the drag baseline
                    break;
                }
                // Other extra fingers lifting are ignored.
                if (id != edPtr) break;
                // fall through: the active pointer lifted — treat as UP
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                int bt = edBtnDown;
                edBtnDown = -1;
                edPtr2 = -1;
                edPtr = -1;
                // The action fires only if the finger lifts over the same cell, and never on
                // cancel.
                if (bt >= 0 && a != MotionEvent.ACTION_CANCEL && bt == edButtonAt(x, y)) {
                    // edAction returns true once the editor closed, so nothing more may be drawn
                    // or reset here.
                    if (edAction(bt)) return; // closed
                }
                break;
            }
            default:
                break;
        }
        // Redraws after every editor event.
        view.invalidate();
    }

    // ---- draw ----

    void draw(Canvas c) {
        // Layout runs here too, so a resize shows even without a touch.
        layout();
        icons.poll();
        icons.drawn(!editMode);
        // Records the drawn state, so update redraws only after it changes.
        drawnSig = shownSig();
        // Editing dims the whole view with a translucent black.
        if (editMode) c.drawColor(0x50000000);
        if (!controllerMode) {
            drawStick(c, move);
            drawZoom(c);
            // hold-walk ring under the finger
            for (Finger f : fingers.values()) {
                if (f.target == T_WORLD && f.walking) {
                    line.setColor(0xFFFFFFFF);
                    line.setAlpha(Math.round(opacity * 144f));
                    c.drawCircle(f.x, f.y, 22f * dp, line);
                }
            }
        }
        for (Btn b : btns) {
            // shown() leaves only the gear in controller mode.
            if (shown(b)) drawBtn(c, b);
        }
        if (editMode) drawEditor(c);
    }

    // ---- shared helpers ----

    private void strike(Canvas c, float cx, float cy, float r) {
        line.setColor(0xFFFF5050);
        line.setAlpha(224);
        float d = r * 0.75f;
        // A single red slash from lower left to upper right marks hidden items.
        c.drawLine(cx - d, cy + d, cx + d, cy - d, line);
    }

    // ---- draw: world overlays ----

    private void drawStick(Canvas c, Stick s) {
        Finger f = s.ptr >= 0 ? fingers.get(s.ptr) : null;
        if (f != null) {
            float[] v = stickAxes(s, f);
            fill.setColor(0xFFFFFFFF);
            fill.setAlpha(Math.round(opacity * 40f));
            c.drawCircle(s.bx, s.by, joyRadius, fill);
            line.setColor(0xFFFFFFFF);
            line.setAlpha(Math.round(opacity * 144f));
            c.drawCircle(s.bx, s.by, joyRadius, line);
            fill.setAlpha(Math.round(opacity * 128f));
            // The knob's y is divided by isoRatio (at least 1) to undo the vertical stretch,
            // keeping it inside the ring.
            c.drawCircle(s.bx + v[0] * joyRadius,
                    s.by + v[1] / Math.max(1f, isoRatio) * joyRadius,
                    joyRadius * 0.42f, fill);
        } else if (editMode) { // idle zone shows while editing
            line.setColor(0xFFFFD040);
            line.setAlpha(192);
            c.drawRoundRect(s.zone, 12 * dp, 12 * dp, line);
            text.setTextSize(13 * dp);
            text.setColor(0xFFFFD040);
            text.setAlpha(192);
            c.drawText(s.name, s.zone.centerX(), s.zone.centerY(), text);
        }
    }

    private void drawZoom(Canvas c) {
        // A hidden slider is drawn only in the editor.
        if (zoomHidden && !editMode) return;
        Finger f = zoomPtr >= 0 ? fingers.get(zoomPtr) : null;
        // In the editor, unselected items keep at least half opacity, and hidden ones fade to 40%.
        float fade = editMode ? (edSel == SEL_ZOOM ? 1f : Math.max(opacity, 0.5f))
                * (zoomHidden ? 0.4f : 1f) : opacity;
        float rr = zoom.width() / 2f;
        fill.setColor(0xFFFFFFFF);
        // The fill brightens while a finger holds the slider.
        fill.setAlpha(Math.round((f != null ? 80 : 34) * fade));
        c.drawRoundRect(zoom, rr, rr, fill);
        line.setColor(editMode ? 0xFFFFD040 : 0xFFFFFFFF);
        line.setAlpha(editMode ? 224 : Math.round(128f * fade));
        c.drawRoundRect(zoom, rr, rr, line);
        // The plus and minus glyphs take the bar's width, but no less than 10 dp.
        float ts = Math.max(10 * dp, rr * 1.1f * 2f);
        text.setTextSize(ts);
        text.setColor(0xFFFFFFFF);
        text.setAlpha(Math.round(208f * fade));
        c.drawText("+", zoom.centerX(), zoom.top + rr + ts * 0.35f, text);
        c.drawText("\u2212", zoom.centerX(), zoom.bottom - rr + ts * 0.35f, text);
        if (f != null) { // the knob under the finger
            // The knob follows the finger, clamped to the rounded ends.
            float ky = Math.max(zoom.top + rr, Math.min(zoom.bottom - rr, f.y));
            fill.setAlpha(Math.round(opacity * 160f));
            c.drawCircle(zoom.centerX(), ky, 1.6f * rr, fill);
        }
        if (editMode && zoomHidden) strike(c, zoom.centerX(), zoom.centerY(),
                Math.max(2f * rr, 24 * dp));
    }

    // ---- draw: buttons ----

    private boolean held(Btn b) {
        // II shows lit while latched; other buttons show lit while any uncancelled finger holds
        // them.
        if (b.kind == KIND_SWAP) return iiLatched;
        for (Finger f : fingers.values()) {
            if (f.target >= 0 && btns.get(f.target) == b && !f.cancelled) return true;
        }
        return false;
    }

    private void drawBtn(Canvas c, Btn b) {
        drawBtnBody(c, b);
        if (editMode && b.hidden) strike(c, b.x, b.y, b.r);
    }

    private void drawBtnBody(Canvas c, Btn b) {
        boolean on = held(b);
        // The gear always draws at full strength.
        float fade = b.kind == KIND_GEAR ? 1f
                : editMode ? (inSel(b) ? 1f : Math.max(opacity, 0.5f)) * (b.hidden ? 0.4f : 1f)
                : opacity;
        // A latched II is tinted amber, and combo buttons a pale yellow.
        int tint = b.kind == KIND_SWAP && iiLatched ? 0xFFFFB030 : b.kind == KIND_COMBO ? 0xFFFFD890
                : 0xFFFFFFFF;
        fill.setColor(tint);
        // Fill is brighter while held.
        fill.setAlpha(Math.round((on ? 128 : 48) * fade));
        line.setColor(editMode ? 0xFFFFD040 : tint);
        line.setAlpha(editMode ? 224 : Math.round(144f * fade));
        if (b.square) {
            cell.set(b.x - b.r, b.y - b.r, b.x + b.r, b.y + b.r);
            c.drawRoundRect(cell, 8 * dp, 8 * dp, fill);
            c.drawRoundRect(cell, 8 * dp, 8 * dp, line);
        } else {
            c.drawCircle(b.x, b.y, b.r, fill);
            c.drawCircle(b.x, b.y, b.r, line);
        }
        // panel, tab, gear and swap buttons have no icon
        int code = icons.on() && b.kind != KIND_PANEL && b.kind != KIND_TAB
                && b.kind != KIND_GEAR && b.kind != KIND_SWAP ? Tl2Icons.codeOf(b.key) : -1;
        // Buttons with no icon code skip icons.draw's image, and an EMPTY icon state dims the text
        // label.
        boolean empty = icons.state(code) == Tl2Icons.EMPTY;
        // If an icon was drawn, the label moves into a small badge at the lower right.
        if (icons.draw(c, code, b.x, b.y, b.r * 0.86f, b.square, 6 * dp, on ? 255 : Math.round(Math.max(fade, 0.85f) * 255))) {
            // icon drawn: the label goes into a small badge
            float bs = Math.max(9 * dp, b.r * 0.32f);
            text.setTextSize(bs);
            text.setColor(0xFFFFFFFF);
            text.setAlpha(Math.round(224f * fade));
            float bx = b.x + b.r * 0.55f, by = b.y + b.r * 0.62f;
            fill.setColor(0xA0000000);
            c.drawCircle(bx, by - bs * 0.35f, bs * 0.85f, fill);
            // Labels over three characters keep their last two: "ZL+A" shows "+A".
            c.drawText(b.label.length() > 3 ? b.label.substring(b.label.length() - 2) : b.label, bx, by, text);
            return;
        }
        float ts = Math.max(11 * dp, b.r * 0.6f);
        text.setTextSize(ts);
        float w = text.measureText(b.label);
        // A label wider than 1.7 radii is shrunk proportionally to fit.
        if (w > b.r * 1.7f) {
            ts *= b.r * 1.7f / w; // shrink to fit
            text.setTextSize(ts);
        }
        text.setColor(0xFFFFFFFF);
        // The label dims when the icon state is EMPTY.
        text.setAlpha(Math.round((empty ? 112 : 216) * fade));
        c.drawText(b.label, b.x, b.y + ts * 0.35f, text);
    }

    // ---- draw: editor overlay ----

    private void drawEditor(Canvas c) {
        // Picks between the two label sets and hint texts below.
        boolean ru = Ui.ru(view.getContext());
        String[] lab = ru
                ? new String[] {"\u2212", "+", split ? "Раздельно" : "Группами",
                selHidden() ? "Показать" : "Скрыть", "Сброс", "Отмена", "Сохранить"}
                : new String[] {"\u2212", "+", split ? "Separate" : "Grouped",
                selHidden() ? "Show" : "Hide", "Reset", "Cancel", "Save"};
        // Hide dims when nothing in the selection can be hidden.
        boolean ch = canHide();
        float H = view.getHeight(), W = view.getWidth();
        // A thinner stroke for the bar, set back to 2 dp after the loop.
        line.setStrokeWidth(1.5f * dp);
        for (int i = 0; i < ED_BUTTONS; i++) {
            RectF r = edButton(i);
            // The pressed cell is bright and Save has its own colour.
            fill.setColor(i == edBtnDown ? 0xFF1FB6C9 : i == 6 ? 0xE0157C8A : 0xD0202833);
            line.setColor(0xFF7FE3F0);
            float rad = r.height() / 2f;
            c.drawRoundRect(r, rad, rad, fill);
            c.drawRoundRect(r, rad, rad, line);
            float ts = 0.04f * H;
            text.setTextSize(ts);
            float w = text.measureText(lab[i]);
            if (w > r.width() * 0.9f) {
                ts *= r.width() * 0.9f / w;
                text.setTextSize(ts);
            }
            text.setColor(0xFFFFFFFF);
            // The Hide label is greyed out when canHide is false.
            text.setAlpha(i == 3 && !ch ? 96 : 255);
            c.drawText(lab[i], r.centerX(), r.centerY() + ts * 0.35f, text);
        }
        line.setStrokeWidth(2f * dp);
        // the selection outline
        selRect.setEmpty();
        // For a button selection the outline spans every button in the selection.
        if (edSel == SEL_BTN) for (Btn b : btns) {
            if (inSel(b)) selRect.union(b.x - b.r, b.y - b.r, b.x + b.r, b.y + b.r);
        } else if (edSel == SEL_ZOOM) selRect.set(zoom);
        else if (edSel == SEL_MOVE) selRect.set(move.zone);
        if (!selRect.isEmpty()) {
            line.setColor(0xFF7FE3F0);
            // The outline is pushed 4 dp outward so it clears the items.
            selRect.inset(-4 * dp, -4 * dp);
            c.drawRoundRect(selRect, 12 * dp, 12 * dp, line);
        }
        // the hint line under the bar
        String hint = ru
                ? ((split ? "Тяните кнопку пальцем (каждая отдельно)" : "Тяните кнопку пальцем (группа — целиком)")
                + ", второй палец — размер; \u2212/+ без выбора меняют все; «Скрыть» убирает выбранное из игры")
                : ((split ? "Drag a button (every button on its own)" : "Drag a button (its group moves as one)")
                + "; a second finger resizes it; \u2212 / + with none chosen resize all; Hide takes the chosen out of the game");
        // The hint shrinks to fit 96% of the width.
        float ts = 0.032f * H;
        text.setTextSize(ts);
        float w = text.measureText(hint);
        if (w > W * 0.96f) {
            ts *= W * 0.96f / w;
            text.setTextSize(ts);
        }
        text.setColor(0xFFFFFFFF);
        text.setAlpha(220);
        // The hint sits just under the command bar.
        c.drawText(hint, W / 2f, edButton(0).bottom + 0.06f * H, text);
    }

    static native int nativeTl2IconSerial();

    static native int nativeTl2Icons(int[] codes, int[] states);
}
