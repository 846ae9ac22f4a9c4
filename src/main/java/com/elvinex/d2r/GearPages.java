/*
 * Builds the reusable settings sections that a game's settings page is made from. Each factory
 * returns an anonymous GearSettings.Section: build adds its controls to a box and fills them from
 * the game or pad prefs; save writes the picked choice into the editors it is handed; after acts
 * once the page closes; env exports or removes environment variables through Os before launch.
 * save and after read widget fields that only build assigns, so build must run first. Most env
 * methods read the stored prefs rather than the widgets, so they still work when the page was
 * never opened. The stop arrays turn a radio index into a stored or exported value, and stopIndex
 * turns a stored value back into an index.
 */
package com.elvinex.d2r;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.system.ErrnoException;
import android.system.Os;
import android.util.Log;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.function.IntConsumer;

/**
 * The standard {@link GearSettings.Section}s that a game's settings page
 * is built from. Each section shows its controls, saves the choice to the
 * game or pad prefs and, where it has one, exports the matching
 * environment variable before launch.
 */
final class GearPages {

    /**
     * Indexed by the stored "sharpen" radio index; env only reads entries 1 and up, so entry 0 is
     * never exported.
     */
    static final String[] SHARPEN_STOPS    = {"", "1.0", "0.5", "0.2"};
    /**
     * Holds the stored percentages themselves, not indices: radio i is labelled
     * SCENE_SCALE_STOPS[i] + "%", so picking index 2 saves 75.
     */
    static final int[]    SCENE_SCALE_STOPS = {100, 85, 75, 67, 50};
    /**
     * Holds the stored level itself: radio index 3 saves 8, and env then exports "8"; a level of 0
     * leaves the variable unset.
     */
    static final int[]    ANISO_STOPS      = {0, 2, 4, 8, 16};
    /**
     * Must stay parallel to LOOK_LABELS, because radio i shows LOOK_LABELS[i] and saves
     * LOOK_GAINS[i].
     */
    static final float[]  LOOK_GAINS       = {0.6f, 0.8f, 1.0f, 1.3f, 1.7f};
    static final String[] LOOK_LABELS      = {"0.6", "0.8", "1.0", "1.3", "1.7"};
    /**
     * Four values, one for each of the four label keys in deadzone(); the picked radio index is
     * the index into this array.
     */
    static final float[]  DEADZONES        = {0f, 0.08f, 0.15f, 0.25f};

    /**
     * Not instantiable; everything here is reached through the static factories.
     */
    private GearPages() {}

    // =========================================================
    //  fps limit
    // -- the frame cap. The picker only lists the limits this
    //    screen can drive; the cap is exported as
    //    DM_PRESENT_MAX_HZ. ---

    /**
     * {@code mirrorEnv} re-exports the cap under further environment
     * variable names.
     */
    static GearSettings.Section fpsLimit(int[] limits, int def, String... mirrorEnv) {
        // The radio index maps into lims, not into limits, because limits the display cannot run
        // are filtered out in build.
        return new GearSettings.Section() {
            // lims holds the offered limits in the same order as limits; radio i stands for
            // lims.get(i).
            RadioGroup g; final ArrayList<Integer> lims = new ArrayList<>();
            /** Whether a changed cap is applied at once: only without
                mirror envs and with no limit above 60 on offer. */
            boolean live() { return mirrorEnv.length == 0 && !lims.isEmpty()
                    && lims.get(lims.size() - 1) <= 60; }
            @Override public void build(GearSettings s, LinearLayout box) {
                // Keeps only the limits for which GearDisplay.fpsLimitAvailable returns true; for
                // example, limits {30, 60, 120} with 120 unavailable gives lims {30, 60}.
                for (int l : limits) if (GearDisplay.fpsLimitAvailable(s.context, l)) lims.add(l);
                String[] labels = new String[lims.size()];
                // cur is the effective cap from GearDisplay.fpsLimit, with def as its fallback; if
                // cur is not in lims, at stays 0 and the first offered limit is preselected.
                int at = 0, cur = GearDisplay.fpsLimit(s.context, s.gamePrefs(), limits, def);
                for (int i = 0; i < labels.length; i++) {
                    labels[i] = String.valueOf(lims.get(i));
                    // The Integer from lims is unboxed for ==, so this compares numbers and not
                    // object identity.
                    if (lims.get(i) == cur) at = i;
                }
                // live() is passed so the heading can show whether a change takes effect at once.
                s.heading(box, s.whenKey("gear_fps_limit", live()));
                g = s.radios(box, labels, at, true);
                // This is the same last-element test that makes live() false, so the note appears
                // exactly when a change waits for a relaunch.
                if (!lims.isEmpty() && lims.get(lims.size() - 1) > 60)
                    s.text(box, s.s("gear_fps_note"));
            }
            @Override public void save(GearSettings s, Editor game, Editor pad) {
                // With nothing offered there is no index to map, so nothing is written and the
                // stored fps_limit stays as it was.
                if (lims.isEmpty()) return;
                // was is read before the putInt below, so it is still the old cap; now is compared
                // with it to decide whether to push a live change.
                int was = GearDisplay.fpsLimit(s.context, s.gamePrefs(), limits, def);
                // picked(g) indexes lims; for example, with lims {30, 60}, the second radio gives
                // 60.
                int now = lims.get(GearSettings.picked(g));
                game.putInt("fps_limit", now);
                // Take effect now, not after a reopen.
                if (live() && now != was) PaceVote.setCap(now);
            }
            @Override public void env(GearSettings s) throws ErrnoException {
                // env reads the stored pref through the same helper build uses, so it needs no
                // widgets from the page.
                int lim = GearDisplay.fpsLimit(s.context, s.gamePrefs(), limits, def);
                // The overwrite flag true replaces any value already set in this process's
                // environment.
                Os.setenv("DM_PRESENT_MAX_HZ", String.valueOf(lim), true);
                // Each mirror name receives the same value as DM_PRESENT_MAX_HZ.
                for (String e : mirrorEnv) Os.setenv(e, String.valueOf(lim), true);
            }
        };
    }

    /** The shared FPS limits, with 60 as the default. */
    static GearSettings.Section fpsLimit(String... mirrorEnv) {
        // Same section as above, using the shared GearDisplay.FPS_LIMITS list with 60 as the
        // default.
        return fpsLimit(GearDisplay.FPS_LIMITS, 60, mirrorEnv);
    }

    // =========================================================
    //  render_res
    // -- internal render scale; stop 0 leaves the env unset. ---

    static GearSettings.Section renderScale(float[] fractions, String[] labels,
                                            String envName, String note) {
        // The stored "res" pref is the radio index; labels and fractions are parallel, so index i
        // shows labels[i] and exports fractions[i].
        return new GearSettings.Section() {
            RadioGroup g;
            @Override public void build(GearSettings s, LinearLayout box) {
                s.heading(box, s.whenKey("gear_res", false));
                g = s.radios(box, labels, s.gamePrefs().getInt("res", 0), false);
                // The note is optional; a null note adds no text.
                if (note != null) s.text(box, note);
            }
            @Override public void save(GearSettings s, Editor game, Editor pad) {
                // The index itself is saved, not the fraction, so env has to look the fraction up
                // again.
                game.putInt("res", GearSettings.picked(g));
            }
            @Override public void env(GearSettings s) throws ErrnoException {
                int res = s.gamePrefs().getInt("res", 0);
                // Index 0, or an index past the end of fractions, unsets the variable; for
                // example, res 2 with fractions {1f, 0.75f, 0.5f} exports "0.5".
                if (res > 0 && res < fractions.length)
                    Os.setenv(envName, String.valueOf(fractions[res]), true);
                else
                    Os.unsetenv(envName);
            }
        };
    }

    // =========================================================
    //  sharpen
    // -- stop 0 = OFF, stops 1-3 = sharpness values (1.0, 0.5,
    //    0.2). Left unset at 0. ---

    static GearSettings.Section sharpen() {
        return new GearSettings.Section() {
            RadioGroup g;
            @Override public void build(GearSettings s, LinearLayout box) {
                s.heading(box, s.whenKey("gear_sharpen", false));
                // Four labels for the four SHARPEN_STOPS entries; the stored "sharpen" value is
                // the radio index directly.
                g = s.radios(box, s.keys("gear_off", "gear_low", "gear_medium", "gear_high"),
                             s.gamePrefs().getInt("sharpen", 0), true);
            }
            @Override public void save(GearSettings s, Editor game, Editor pad) {
                game.putInt("sharpen", GearSettings.picked(g));
            }
            @Override public void env(GearSettings s) throws ErrnoException {
                int sh = s.gamePrefs().getInt("sharpen", 0);
                // For example, a stored 2 exports SHARPEN_STOPS[2], "0.5"; 0 or an out-of-range
                // value removes the variable.
                if (sh > 0 && sh < SHARPEN_STOPS.length)
                    Os.setenv("DM_GFX_SHARPEN", SHARPEN_STOPS[sh], true);
                else
                    Os.unsetenv("DM_GFX_SHARPEN");
            }
        };
    }

    // =========================================================
    //  scene scale
    // -- the scene drawn at a percentage of the frame. Stop 0
    //    (100%) = OFF; anything lower is exported as
    //    DM_GFX_SCENE_SCALE. ---

    static GearSettings.Section sceneScale() {
        return new GearSettings.Section() {
            RadioGroup g;
            @Override public void build(GearSettings s, LinearLayout box) {
                s.heading(box, s.whenKey("gear_scene_scale", false));
                String[] labels = new String[SCENE_SCALE_STOPS.length];
                for (int i = 0; i < labels.length; i++) labels[i] = SCENE_SCALE_STOPS[i] + "%";
                // stopIndex turns the stored percentage back into a radio index; a value that is
                // not in the list selects index 0, 100%.
                g = s.radios(box, labels,
                        stopIndex(SCENE_SCALE_STOPS,
                                s.gamePrefs().getInt("scene_scale", 100)), true);
                // Adds the explanatory note under the scene scale radios.
                s.note(box, s.s("gear_scene_scale_note"));
            }
            @Override public void save(GearSettings s, Editor game, Editor pad) {
                // The percentage is saved rather than the index, so stored choices keep their
                // meaning if the order of the stops changes.
                game.putInt("scene_scale", SCENE_SCALE_STOPS[GearSettings.picked(g)]);
            }
            @Override public void env(GearSettings s) throws ErrnoException {
                // The stored value goes through stopIndex first, so an unlisted value such as 90
                // becomes 100 and the variable is unset.
                int pct = SCENE_SCALE_STOPS[stopIndex(SCENE_SCALE_STOPS,
                        s.gamePrefs().getInt("scene_scale", 100))];
                // OFF (100) leaves the env unset, like sharpen's stop 0.
                if (pct < 100) Os.setenv("DM_GFX_SCENE_SCALE", String.valueOf(pct), true);
                else Os.unsetenv("DM_GFX_SCENE_SCALE");
            }
        };
    }

    // =========================================================
    //  aniso
    // -- DM_GFX_ANISO = the anisotropic filtering level.
    //    stop 0 = "Game default", stops 1-4 = 2x/4x/8x/16x.
    //    Left unset at 0. ---

    static GearSettings.Section aniso() {
        return new GearSettings.Section() {
            RadioGroup g;
            @Override public void build(GearSettings s, LinearLayout box) {
                s.heading(box, s.whenKey("gear_aniso", false));
                String[] labels = new String[ANISO_STOPS.length];
                // Index 0 gets a text label from its key; the others are built from the level, for
                // example 16 gives "16x".
                labels[0] = s.s("gear_aniso_game");
                for (int i = 1; i < labels.length; i++) labels[i] = ANISO_STOPS[i] + "x";
                g = s.radios(box, labels,
                        stopIndex(ANISO_STOPS, s.gamePrefs().getInt("aniso", 0)), true);
            }
            @Override public void save(GearSettings s, Editor game, Editor pad) {
                // The level itself is saved, as with scene scale, not the radio index.
                game.putInt("aniso", ANISO_STOPS[GearSettings.picked(g)]);
            }
            @Override public void env(GearSettings s) throws ErrnoException {
                // An unlisted stored level such as 3 maps to index 0, giving 0, so the variable is
                // removed.
                int af = ANISO_STOPS[stopIndex(ANISO_STOPS,
                        s.gamePrefs().getInt("aniso", 0))];
                if (af > 0) Os.setenv("DM_GFX_ANISO", String.valueOf(af), true);
                else        Os.unsetenv("DM_GFX_ANISO");
            }
        };
    }

    /**
     * Linear search that returns the first index whose stop equals v, or 0 when none does; for
     * example, stopIndex(SCENE_SCALE_STOPS, 67) is 3.
     */
    private static int stopIndex(int[] stops, int v) {
        for (int i = 0; i < stops.length; i++) if (stops[i] == v) return i;
        return 0;
    }

    // =========================================================
    //  low latency
    // -- DM_LOWLAT=1 when on, unset when off. ---

    static GearSettings.Section lowLatency() {
        return new GearSettings.Section() {
            RadioGroup g;
            @Override public void build(GearSettings s, LinearLayout box) {
                s.heading(box, s.whenKey("gear_lowlat", false));
                // Maps the stored boolean to a radio index: true selects 1 (on), false selects 0
                // (off).
                g = s.radios(box, s.keys("gear_off", "gear_on"),
                             s.gamePrefs().getBoolean("lowlat", false) ? 1 : 0, true);
            }
            @Override public void save(GearSettings s, Editor game, Editor pad) {
                // Only the second radio, index 1, counts as on.
                game.putBoolean("lowlat", GearSettings.picked(g) == 1);
            }
            @Override public void env(GearSettings s) throws ErrnoException {
                if (s.gamePrefs().getBoolean("lowlat", false))
                    Os.setenv("DM_LOWLAT", "1", true);
                else
                    Os.unsetenv("DM_LOWLAT");
            }
        };
    }

    // =========================================================
    //  upscale
    // -- DM_GFX_UPSCALE=gsr when checked, unset otherwise. ---

    static GearSettings.Section upscale() {
        return new GearSettings.Section() {
            CheckBox c;
            @Override public void build(GearSettings s, LinearLayout box) {
                // A single checkbox replaces radios here; its initial state is the stored
                // "upscale" flag, which defaults to false.
                c = s.check(box, s.whenKey("gear_upscale", false),
                            s.gamePrefs().getBoolean("upscale", false));
            }
            @Override public void save(GearSettings s, Editor game, Editor pad) {
                game.putBoolean("upscale", c.isChecked());
            }
            @Override public void env(GearSettings s) throws ErrnoException {
                // env reads the saved flag, not the checkbox, so it also works when the page was
                // never built.
                if (s.gamePrefs().getBoolean("upscale", false))
                    Os.setenv("DM_GFX_UPSCALE", "gsr", true);
                else
                    Os.unsetenv("DM_GFX_UPSCALE");
            }
        };
    }

    // =========================================================
    //  driver
    // -- the Vulkan driver picker. '' = the system driver;
    //    anything else is the package of an installed driver.
    //    Drivers with a problem are hidden, with the reason,
    //    unless forcing is on. ---

    static GearSettings.Section driver(VkDrivers d) {
        return new GearSettings.Section() {
            // names holds the offered driver packages; radio index 0 is the system driver and
            // radio k, for k of 1 or more, is names[k - 1].
            LinearLayout drvBox; RadioGroup g; String[] names = new String[0];

            /** (Re)fill the driver radios, selecting 'keep' when it is
             *  still offered (or empty), else the pref, else the
             *  default driver. */
            void fill(GearSettings s, String keep) {
                // fill runs again after the driver manager closes, so the old radios and hidden
                // list are cleared before new ones are added.
                drvBox.removeAllViews();
                ArrayList<String> offered = new ArrayList<>();
                StringBuilder hiddenWhy = new StringBuilder();
                // force is read once per fill, so the filter and the labels below agree within one
                // pass.
                boolean force = d.forcing();
                for (String n : d.packages()) {
                    String why = d.problem(n);
                    // A driver with a problem is hidden unless forcing;
                    // forced ones are offered with the reason in their label.
                    if (why != null && !force) {
                        // Each hidden driver adds one line giving its label and the reason text
                        // for its problem.
                        hiddenWhy.append("\n- ").append(d.label(n)).append(": ")
                                .append(d.reasonText(why));
                        continue;
                    }
                    offered.add(n);
                }
                // names is replaced on each fill, so picked() always maps against the radios that
                // are currently shown.
                names = offered.toArray(new String[0]);
                // The hidden list appears above the radios only when at least one driver was
                // filtered out.
                if (hiddenWhy.length() > 0) s.text(drvBox, s.t(
                        "Скрыты (не подходят этому телефону, " + VkDrivers.hardwareSummary() + "):",
                        "Hidden (cannot run on this phone, " + VkDrivers.hardwareSummary() + "):")
                        + hiddenWhy);
                // One extra slot at index 0 holds the system driver ahead of the package names.
                String[] labels = new String[names.length + 1];
                labels[0] = s.s("gear_driver_system");
                for (int i = 0; i < names.length; i++) {
                    // A reason is looked up only when forcing, since without forcing every driver
                    // with a problem was already skipped.
                    String why = force ? d.problem(names[i]) : null;
                    labels[i + 1] = why == null ? d.label(names[i])
                            : d.label(names[i]) + " (" + d.reasonText(why) + ")";
                }
                // keep wins when it is empty (system) or still offered; otherwise the stored
                // "driver" pref is used, defaulting to d.defaultDriver(). For example, a driver
                // just removed in the manager falls back to the pref.
                String cur = keep != null && (keep.isEmpty() || offered.contains(keep))
                        ? keep : s.gamePrefs().getString("driver", d.defaultDriver());
                int at = 0;
                // A cur that matches no name, including the empty string, leaves at at 0 and
                // selects the system driver.
                for (int i = 0; i < names.length; i++) if (names[i].equals(cur)) at = i + 1;
                g = s.radios(drvBox, labels, at, false);
            }
            String picked() {
                int k = GearSettings.picked(g);
                // Index 0, or any index outside names, gives the empty string that stands for the
                // system driver.
                return k > 0 && k <= names.length ? names[k - 1] : "";
            }
            @Override public void build(GearSettings s, LinearLayout box) {
                s.heading(box, s.whenKey("gear_driver", false));
                // The radios live in their own sub-box so fill can clear just them and leave the
                // status text and the button alone.
                drvBox = s.vbox(box);
                // A null keep makes fill start from the stored pref.
                fill(s, null);
                // The driver actually in force, and why it fell back
                // to the system driver if it did.
                {
                    // fell is true when st[0] is non-empty and st[1] equals "system"; st[3] is
                    // read only after checking that the array has more than three elements.
                    String[] st = d.status();
                    if (st != null) {
                        boolean fell = !st[0].isEmpty() && "system".equals(st[1]);
                        s.text(box, fell
                                ? s.s("gear_driver_active_fallback", d.label(st[0]))
                                : s.s("gear_driver_active",
                                        st[0].isEmpty() || "system".equals(st[1])
                                                ? s.s("gear_driver_system_short")
                                                : d.label(st[0])));
                        // An extra line appears on a fallback, or when a fourth element exists and
                        // st[0] is non-empty; with both present, the reason and st[3] are joined
                        // by "; ".
                        if (fell || (st.length > 3 && !st[0].isEmpty()))
                            s.text(box, (fell ? d.reasonText(st[2])
                                        + (st.length > 3 ? "; " : "") : "")
                                    + (st.length > 3 ? st[3] : ""));
                    }
                }
                Button mgr = s.button(box, s.t("Драйверы…", "Manage drivers…"));
                // The refresh passes the currently picked package as keep, so an unsaved choice
                // survives the refill when it is still offered.
                mgr.setOnClickListener(v -> new DriverManager(d,
                        () -> fill(s, picked())).show());
            }
            @Override public void save(GearSettings s, Editor game, Editor pad) {
                // The system driver is stored as the empty string that picked() returns for index
                // 0.
                game.putString("driver", picked());
            }
            @Override public void env(GearSettings s) throws ErrnoException {
                // This section exports nothing itself; env hands off to d, calling prepare and
                // then choose.
                d.prepare();
                d.choose();
            }
        };
    }

    // =========================================================
    //  game language
    // -- stored as "lang" and exported as DM_LANG; the empty
    //    code (system language) exports nothing. ---

    static GearSettings.Section gameLanguage(String[] codes, String[] labels, boolean horizontal) {
        return new GearSettings.Section() {
            RadioGroup g;
            @Override public void build(GearSettings s, LinearLayout box) {
                s.heading(box, s.whenKey("gear_lang", false));
                // The caller's array is cloned so that filling in the index-0 label does not
                // change it.
                String[] l = labels.clone();
                // A null first label is replaced by the system-language label.
                if (l[0] == null) l[0] = s.s("gear_lang_system");
                // The stored "lang" code, empty by default, is turned into a radio index through
                // GearSettings.indexOf over codes.
                g = s.radios(box, l,
                        GearSettings.indexOf(codes, s.gamePrefs().getString("lang", "")),
                        horizontal);
            }
            @Override public void save(GearSettings s, Editor game, Editor pad) {
                // codes and labels are parallel, so radio i saves codes[i].
                game.putString("lang", codes[GearSettings.picked(g)]);
            }
            @Override public void env(GearSettings s) throws ErrnoException {
                String lang = s.gamePrefs().getString("lang", "");
                // A non-empty code is exported as it is; the empty code removes DM_LANG.
                if (!lang.isEmpty()) Os.setenv("DM_LANG", lang, true);
                else Os.unsetenv("DM_LANG");
            }
        };
    }

    // =========================================================
    //  rumble
    // -- off by default; DM_RUMBLE is always exported, 1 or 0. ---

    static GearSettings.Section rumble() {
        return new GearSettings.Section() {
            CheckBox c;
            @Override public void build(GearSettings s, LinearLayout box) {
                c = s.check(box, s.whenKey("gear_rumble", false),
                            s.gamePrefs().getBoolean("rumble", false));
            }
            @Override public void save(GearSettings s, Editor game, Editor pad) {
                game.putBoolean("rumble", c.isChecked());
            }
            @Override public void env(GearSettings s) throws ErrnoException {
                // Unlike the other switches, both states are exported, so "0" is set explicitly
                // when rumble is off.
                Os.setenv("DM_RUMBLE",
                          s.gamePrefs().getBoolean("rumble", false) ? "1" : "0", true);
            }
        };
    }

    // =========================================================
    //  switch_mode
    // -- docked or handheld, switched live through the host when
    //    the page closes. The choice is remembered as
    //    front_opmode. ---

    static GearSettings.Section opmode(FrontMenu.Host frontHost,
            String docked, String handheld) {
        return new GearSettings.Section() {
            // was records the docked state at build time, so after can tell whether the choice
            // changed.
            RadioGroup g; boolean was;
            @Override public void build(GearSettings s, LinearLayout box) {
                s.heading(box, s.when(s.t("Режим Switch", "Switch mode"), true));
                // The initial state comes from the host, not from the prefs.
                was = frontHost.docked();
                // Radio 0 is docked and radio 1 is handheld; a null label argument falls back to
                // the built-in text.
                g = s.radios(box, new String[]{
                        docked != null ? docked
                                : s.t("Док (TV)", "Docked (TV)"),
                        handheld != null ? handheld
                                : s.t("Портативный", "Handheld")},
                        was ? 0 : 1, false);
                // A note under the radios telling the user the switch is immediate and the choice
                // is kept.
                s.note(box, s.t(
                        "Переключается сразу, как Switch при установке в док; выбор сохраняется",
                        "Switches at once, as a Switch put in its dock; the choice is kept"));
            }
            // No save override; the choice is applied here through the host once the page closes.
            @Override public void after(GearSettings s) {
                // Only a changed choice is acted on.
                boolean to = GearSettings.picked(g) == 0;
                // An unchanged choice returns here without calling setDocked.
                if (to == was) return;
                // A false return from setDocked only produces a toast; was is not changed.
                if (!frontHost.setDocked(to))
                    s.toast(s.t("Режим не переключился", "The mode did not switch"), false);
            }
            @Override public void env(GearSettings s) throws ErrnoException {
                // Only handheld (0) is exported; docked is the default.
                if (s.gamePrefs().getInt("front_opmode", 1) == 0)
                    Os.setenv("DM_OPMODE", "0", true);
            }
        };
    }

    /**
     * Switches the native side to docked or handheld and remembers the
     * choice as front_opmode. Returns false when the library is not
     * loaded or the native call is missing.
     */
    static boolean setOpmode(GearHost host, boolean docked, IntConsumer nativeSetOpmode) {
        // Returns false before any native call or pref write when the library is not loaded.
        if (!host.libraryLoaded()) return false;
        // The native side receives 1 for docked and 0 for handheld, the same encoding that
        // front_opmode stores.
        try { nativeSetOpmode.accept(docked ? 1 : 0); }
        catch (UnsatisfiedLinkError e) {
            // A missing native method is logged and reported as false, and the pref stays as it
            // was.
            Log.e("dm", "nativeSetOpmode missing: " + e.getMessage());
            return false;
        }
        // The mode is remembered only once the native side has taken it.
        host.gamePrefs().edit().putInt("front_opmode", docked ? 1 : 0).apply();
        // Logged only after the pref has been written.
        Log.i("dm", "[java] Switch mode -> " + (docked ? "docked" : "handheld"));
        return true;
    }

    // =========================================================
    //  aspect
    // -- picture shape for the scaled image. relayout runs after
    //    the page closes (null = nothing to re-lay); env exports
    //    the chosen index (null = nothing to export) ---

    interface Env { void set(GearSettings s, int idx) throws ErrnoException; }

    /**
     * The short overload passes a null onPick, so no tap listener is added.
     */
    static GearSettings.Section pictureShape(String[] labels, int def, String note,
                                             Runnable relayout, Env env) {
        return pictureShape(labels, def, note, relayout, env, null);
    }

    /** As above; {@code onPick}, when given, is told the picked index
     *  the moment a shape is tapped. */
    static GearSettings.Section pictureShape(String[] labels, int def, String note,
                                             Runnable relayout, Env env,
                                             java.util.function.IntConsumer onPick) {
        // The stored "aspect" pref is the radio index; def is the fallback both for the initial
        // selection and for env.
        return new GearSettings.Section() {
            RadioGroup g;
            @Override public void build(GearSettings s, LinearLayout box) {
                s.heading(box, s.t("Формат картинки:", "Picture shape:"));
                // The labels array is used as given; its order defines what each stored index
                // means.
                g = s.radios(box, labels, s.gamePrefs().getInt("aspect", def), false);
                if (onPick != null)
                    g.setOnCheckedChangeListener((rg, id) -> onPick.accept(GearSettings.picked(rg)));
                if (note != null) s.note(box, note);
            }
            @Override public void save(GearSettings s, Editor game, Editor pad) {
                game.putInt("aspect", GearSettings.picked(g));
            }
            // relayout runs whenever the page closes, whether or not the shape changed.
            @Override public void after(GearSettings s) {
                // A null relayout means there is nothing to re-lay.
                if (relayout != null) relayout.run();
            }
            @Override public void env(GearSettings s) throws ErrnoException {
                // A null env means there is nothing to export; otherwise it receives the stored
                // index, or def when none is stored.
                if (env != null) env.set(s, s.gamePrefs().getInt("aspect", def));
            }
        };
    }

    // =========================================================
    //  cam_sens
    // -- look gain, stored on the shared pad prefs. null label =
    //    the default "gear_look" heading ---

    static GearSettings.Section look(String label) {
        return new GearSettings.Section() {
            RadioGroup g;
            @Override public void build(GearSettings s, LinearLayout box) {
                // A null label falls back to the string for "gear_look".
                s.heading(box, s.when(label != null ? label : s.s("gear_look"), true));
                // The stored gain, defaulting to 1.0, is matched to a radio index by
                // GearSettings.nearest over LOOK_GAINS.
                g = s.radios(box, LOOK_LABELS,
                        GearSettings.nearest(LOOK_GAINS, s.padPrefs().getFloat("look", 1.0f)), true);
            }
            @Override public void save(GearSettings s, Editor game, Editor pad) {
                // Goes to the pad editor, not the game editor; the gain saved is the one at the
                // picked index.
                pad.putFloat("look", LOOK_GAINS[GearSettings.picked(g)]);
            }
        };
    }

    // =========================================================
    //  deadzone
    // -- movement deadzone, stored on the shared pad prefs like
    //    the look gain ---

    static GearSettings.Section deadzone() {
        return new GearSettings.Section() {
            RadioGroup g;
            @Override public void build(GearSettings s, LinearLayout box) {
                s.heading(box, s.whenKey("gear_deadzone", true));
                // The four label keys line up with the four DEADZONES entries; the stored
                // "move_dz" value, defaulting to 0, is matched with GearSettings.nearest.
                g = s.radios(box, s.keys("gear_none", "gear_small", "gear_medium_dz", "gear_large"),
                           GearSettings.nearest(DEADZONES, s.padPrefs().getFloat("move_dz", 0.0f)), true);
            }
            @Override public void save(GearSettings s, Editor game, Editor pad) {
                // Saves the deadzone value itself, not the radio index.
                pad.putFloat("move_dz", DEADZONES[GearSettings.picked(g)]);
            }
        };
    }

    // =========================================================
    //  HUD
    // -- FPS counter and its dot, on the pad prefs; the dot
    //    option is indented and only enabled with the counter ---

    static GearSettings.Section fpsCounter() {
        return new GearSettings.Section() {
            CheckBox c, d;
            @Override public void build(GearSettings s, LinearLayout box) {
                // Both checkboxes default to true when no pad pref is stored.
                c = s.check(box, s.whenKey("gear_fps_counter", true),
                            s.padPrefs().getBoolean("fps", true));
                d = s.check(box, s.whenKey("gear_fps_dot", true),
                            s.padPrefs().getBoolean("fps_dot", true));
                // 28 density-independent pixels converted to pixels; at a display density of 2.0
                // this gives 56.
                int indent = Math.round(28 * s.context.getResources().getDisplayMetrics().density);
                ((LinearLayout.LayoutParams)d.getLayoutParams()).leftMargin = indent;
                TextView n = s.text(box, s.s("gear_fps_dot_note"));
                ((LinearLayout.LayoutParams)n.getLayoutParams()).leftMargin = indent;
                // The dot checkbox and its note start enabled only when the counter is checked.
                d.setEnabled(c.isChecked());
                n.setEnabled(c.isChecked());
                // Keeps the dot controls enabled in step with the counter while the page is open.
                c.setOnCheckedChangeListener((v, on) -> {
                    d.setEnabled(on); n.setEnabled(on);
                });
            }
            @Override public void save(GearSettings s, Editor game, Editor pad) {
                // The dot flag is saved as shown even when its checkbox is disabled, so it comes
                // back if the counter is turned on again.
                pad.putBoolean("fps", c.isChecked()).putBoolean("fps_dot", d.isChecked());
            }
        };
    }

    // =========================================================
    //  gear button
    // -- normal or faded gear button, plus its opacity (1-100%),
    //    which is saved and applied as the slider moves ---

    static GearSettings.Section gearButton() {
        return new GearSettings.Section() {
            RadioGroup g;
            @Override public void build(GearSettings s, LinearLayout box) {
                // cp is captured so the slider listener can write to the pad prefs directly.
                final SharedPreferences cp = s.padPrefs();
                s.heading(box, s.whenKey("gear_button", true));
                // Clamped to the two modes the radio offers.
                g = s.radios(box, s.keys("gear_button_normal", "gear_button_faded"),
                        Math.min(Math.max(0, cp.getInt("gear_mode", 0)), 1), true);
                // Explanatory note placed between the mode radios and the opacity slider.
                s.text(box, s.s("gear_button_note"));
                // Defaults to 10 and is then clamped to 1..100, so an out-of-range stored value
                // still maps onto the slider.
                int was = cp.getInt("gear_alpha", 10);
                was = Math.max(1, Math.min(100, was));
                TextView t = s.text(box, s.s("gear_button_alpha", was));
                // The slider is added straight to box, below the label it updates.
                SeekBar sb = new SeekBar(s.context);
                sb.setMax(99); sb.setProgress(was - 1); // progress 0..99 = opacity 1..100
                box.addView(sb);
                sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    // Each move writes the pref and reloads the pad at once, independent of save,
                    // so the opacity stays even if the page is closed without saving.
                    @Override public void onProgressChanged(SeekBar b, int v, boolean u) {
                        t.setText(s.s("gear_button_alpha", v + 1));
                        // v + 1 turns progress 0..99 back into opacity 1..100; for example,
                        // progress 49 stores 50.
                        cp.edit().putInt("gear_alpha", v + 1).apply();
                        // Reloads the pad so the new opacity shows while dragging.
                        s.reloadPad();
                    }
                    @Override public void onStartTrackingTouch(SeekBar b) {}
                    @Override public void onStopTrackingTouch(SeekBar b) {}
                });
            }
            @Override public void save(GearSettings s, Editor game, Editor pad) {
                // Only the mode is saved here; gear_alpha was already written by the slider.
                pad.putInt("gear_mode", GearSettings.picked(g));
            }
        };
    }

    // =========================================================
    //  pad_controls / language / updates
    // -- on-screen control sliders, plus editing and resetting
    //    the layout. Edit closes the page first ---

    static GearSettings.Section padControls() {
        return new GearSettings.Section() {
            @Override public void build(GearSettings s, LinearLayout box) {
                // The pad may be null; the slider keys and defaults then fall back to the built-in
                // ones.
                FrontMenu.Pad pad = s.host.pad();
                SharedPreferences cp = s.padPrefs();
                s.heading(box, s.t("Экранные контролы", "On-screen controls"));
                // The pad names its own slider keys and defaults; a null
                // key leaves that slider out.
                String[] k = pad != null ? pad.sliderKeys() : new String[]{"opacity", "size"};
                // The defaults are parallel to the keys: d[0] belongs to k[0] and d[1] to k[1].
                int[] d = pad != null ? pad.sliderDefaults() : new int[]{100, 100};
                // Opacity runs from 5 to 100 and size from 60 to 160; each slider calls
                // s::reloadPad after a change.
                if (k[0] != null) s.slider(box, cp, s.t("Прозрачность контролов: %d%%",
                        "Controls' opacity: %d%%"), k[0], 5, 100, d[0], s::reloadPad);
                if (k[1] != null) s.slider(box, cp, s.t("Размер контролов: %d%%",
                        "Controls' size: %d%%"), k[1], 60, 160, d[1], s::reloadPad);
                Button edit = s.button(box, s.t("Изменить раскладку…", "Edit the layout…"));
                Button reset = s.button(box, s.t("Сбросить раскладку", "Reset the layout"));
                // The pad is fetched again at click time, since it may differ from the one seen in
                // build.
                reset.setOnClickListener(v -> {
                    FrontMenu.Pad p = s.host.pad();
                    if (p != null) {
                        p.resetLayout();
                        // The toast appears only when a pad was present to reset.
                        s.toast(s.t("Раскладка сброшена", "Layout reset"), false);
                    }
                });
                edit.setOnClickListener(v -> {
                    // The page is dismissed before editing begins.
                    s.dismiss();
                    // The front menu's own edit when there is one,
                    // else the pad's edit mode.
                    FrontMenu f = s.host.front();
                    // Both are fetched at click time, after the dismiss.
                    FrontMenu.Pad p = s.host.pad();
                    if (f != null) f.edit();
                    else if (p != null) p.startEdit(null);
                });
            }
        };
    }

    // =========================================================
    //  menu_lang
    // -- the launcher's own locale, kept in the "front" prefs
    //    under "ui_lang" ('' = system). A changed choice reopens
    //    the page so its strings follow the new locale. ---

    static GearSettings.Section menuLanguage() {
        return new GearSettings.Section() {
            RadioGroup g;
            // codes is parallel to the three labels; the empty code stands for the system
            // language.
            String was; final String[] codes = {"", "ru", "en"};
            @Override public void build(GearSettings s, LinearLayout box) {
                // Read from the "front" prefs file rather than the game prefs, and kept in was for
                // the comparison in after.
                was = s.context.getSharedPreferences("front",
                        Context.MODE_PRIVATE).getString("ui_lang", "");
                s.heading(box, s.when(s.t("Язык меню", "Menu language"), true));
                g = s.radios(
                        box, new String[]{s.s("gear_lang_system"), "Русский", "English"},
                                        GearSettings.indexOf(codes, was), true);
            }
            @Override public void after(GearSettings s) {
                // There is no save override; the new code is written here when the page closes.
                String l = codes[GearSettings.picked(g)];
                // An unchanged choice returns without writing or reopening.
                if (l.equals(was)) return;
                s.context.getSharedPreferences("front", Context.MODE_PRIVATE)
                        .edit().putString("ui_lang", l).apply();
                // Called after apply, so the reopened page reads the new ui_lang.
                s.reopen();
            }
        };
    }

    /**
     * Update status and the check-on-start switch. Shows nothing when
     * {@code notice} is null.
     */
    static GearSettings.Section updates(UpdateNotice notice) {
        return new GearSettings.Section() {
            CheckBox c;
            @Override public void build(GearSettings s, LinearLayout box) {
                // With no notice, build adds nothing and leaves c null.
                if (notice == null) return;
                s.heading(box, s.s("upd_heading"));
                s.text(box, notice.statusLine());
                c = s.check(box, s.whenKey("upd_check_start", false), notice.startCheckOn());
            }
            @Override public void after(GearSettings s) {
                // The null check covers the case where build returned early, so nothing is sent to
                // a missing notice.
                if (c != null) notice.setStartCheck(c.isChecked());
            }
        };
    }
}
