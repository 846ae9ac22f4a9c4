/*
 * Builds the settings sections for the game. In TL2 mode they are grouped into four titled pages;
 * otherwise they form one flat list. Each section can add its views in build, write edits to the
 * game or pad preference editors in save, and set process environment variables from saved
 * preferences in env. One Mode instance is shared with the picture-shape row, so changing the
 * shape relabels the render sizes. The static top field remembers the window that most recently
 * built a page, so a section can close it. showMods runs a reorderable mod dialog, opens the mod
 * files on a background thread, and offers a restart when the enabled set changes.
 */
package com.elvinex.d2r;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.system.ErrnoException;
import android.system.Os;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;

final class Tl2Gear {
    /**
     * Private, so the class is used only through its static members.
     */
    private Tl2Gear() {
    }

    /**
     * Copied once from DmActivity. It decides the layout of the section list, which touch and
     * layout rows are built, and which environment variable names the env steps use.
     */
    static final boolean TL2 = DmActivity.TL2;

    // Interface language codes.
    static final String[] LANG_CODES = {
            "", "en-US", "de", "fr", "es",
            "it", "pt-BR", "pl", "ru", "ja", "zh-Hans", "zh-Hant",
    };
    /**
     * Must match LANG_CODES index for index, so both arrays keep the same length and order. The
     * first slot holds null opposite the first code.
     */
    static final String[] LANG_LABELS = {
            null,
            "English", "Deutsch", "Français", "Español",
            "Italiano", "Português (Brasil)", "Polski", "Русский", "日本語", "简体中文", "繁體中文",
    };

    // In-game FPS caps.
    static final int[] FPS_LIMITS = {30, 60};

    // The gear window the last page was built in.
    private static GearSettings top;

    // TL2 groups its sections into pages; the other game gets one flat list.
    static List<GearSettings.Section> sections(final DmActivity a, final GearSettings w) {
        // Built once and used twice: as a row, and through mode::relabel in the picture-shape row.
        // In TL2 the two rows sit on different pages, which works because relabel does nothing
        // until this row has been built.
        final Mode mode = new Mode(a);
        List<GearSettings.Section> l = new ArrayList<>();
        // Comes first in both layouts. It adds no views; it only carries the env step that every
        // start needs.
        l.add(startEnv(a));
        // The TL2 branch returns four pages after startEnv: display, performance, controls and
        // game. The flat list below is never reached in that case.
        if (TL2) {
            GearSettings.Section shape = pictureShape(a, w, mode);
            l.add(page(w.str(R.string.tl2_gear_display), shape, stretchLoading(), GearPages.sharpen(),
                    GearPages.sceneScale(), GearPages.aniso(), GearPages.fpsCounter(), orbNumbers()));
            List<GearSettings.Section> perf = new ArrayList<>();
            perf.add(GearPages.fpsLimit(FPS_LIMITS, 60));
            perf.add(note(R.string.d3_fps_note));
            perf.add(GearPages.lowLatency());
            // The driver row and its note appear only when the activity reports drivers. The flat
            // list applies the same rule.
            if (a.drivers() != null) {
                perf.add(GearPages.driver(a.drivers()));
                perf.add(note(R.string.d3_driver_note));
            }
            l.add(page(w.str(R.string.tl2_gear_perf), perf.toArray(new GearSettings.Section[0])));
            // The pad controls are wrapped so that their Edit button closes the settings windows
            // before the layout editor opens.
            l.add(page(w.str(R.string.tl2_gear_controls), new Layout(), editLeavesGear(GearPages.padControls()),
                    GearPages.deadzone(), new TouchRows(), GearPages.rumble(), GearPages.gearButton()));
            List<GearSettings.Section> game = new ArrayList<>();
            // Uses the wrapped language row, so a changed menu language also closes the window
            // holding this page.
            game.add(menuLanguageInPage());
            game.add(GearPages.gameLanguage(LANG_CODES, LANG_LABELS, false));
            game.add(note(R.string.d3_game_lang_note));
            game.add(mode);
            game.add(localPlay());
            game.add(folder(a));
            // The update row is added only when there is a notice to show.
            if (a.updateNotice() != null) game.add(GearPages.updates(a.updateNotice()));
            l.add(page(w.str(R.string.tl2_gear_game), game.toArray(new GearSettings.Section[0])));
            return l;
        }
        // The other game gets the same building blocks with no pages and no orb-number row, and
        // the menu language row is not wrapped.
        l.add(GearPages.menuLanguage());
        l.add(GearPages.gameLanguage(LANG_CODES, LANG_LABELS, false));
        l.add(note(R.string.d3_game_lang_note));
        l.add(mode);
        l.add(pictureShape(a, w, mode));
        l.add(stretchLoading());
        l.add(GearPages.sharpen());
        l.add(GearPages.sceneScale());
        l.add(GearPages.aniso());
        l.add(GearPages.lowLatency());
        l.add(GearPages.fpsLimit(FPS_LIMITS, 60));
        l.add(note(R.string.d3_fps_note));
        if (a.drivers() != null) {
            l.add(GearPages.driver(a.drivers()));
            l.add(note(R.string.d3_driver_note));
        }
        l.add(folder(a));
        l.add(GearPages.rumble());
        l.add(localPlay());
        l.add(GearPages.fpsCounter());
        l.add(new Layout());
        l.add(GearPages.padControls());
        l.add(GearPages.deadzone());
        // This line runs only when TL2 is false, so it adds D3Touch.
        l.add(TL2 ? new TouchRows() : new D3Touch());
        l.add(GearPages.gearButton());
        if (a.updateNotice() != null) l.add(GearPages.updates(a.updateNotice()));
        return l;
    }

    // Bars, stretch or wide; a change relabels the Mode row's render sizes.
    private static GearSettings.Section pictureShape(final DmActivity a, final GearSettings w, final Mode mode) {
        // Index 0 is bars, 1 is stretch and 2 is wide. aspectEnv and Mode.relabel treat 2 as wide,
        // so this order must stay.
        String[] shapes = {w.str(R.string.d3_aspect_bars), w.str(R.string.d3_aspect_stretch),
                w.str(R.string.d3_aspect_wide)};
        // Adapts aspectEnv to the Env shape and ignores its first argument.
        GearPages.Env env = (s, v) -> aspectEnv(a, v);
        // Besides the layout callback, it passes mode::relabel so that picking a shape updates the
        // Mode row's labels.
        return GearPages.pictureShape(shapes, DmActivity.D3_ASPECT_DEFAULT, w.str(R.string.d3_aspect_wide_note),
                a::applyAspectLayout, env, mode::relabel);
    }

    // One page titled [title] holding the given sections; remembers the window it is built in.
    static GearSettings.Section page(final String title, final GearSettings.Section... in) {
        // The inner page is built from the sections once. The wrapper forwards build and env to
        // it.
        final GearSettings.Section page = GearSettings.page(title, in);
        return new GearSettings.Section() {
            @Override
            public void build(GearSettings w, LinearLayout box) {
                // Set before building, so closeTop and menuLanguageInPage reach the window that
                // most recently built a page.
                Tl2Gear.top = w;
                page.build(w, box);
            }

            @Override
            public void env(GearSettings w) throws ErrnoException {
                page.env(w);
            }
        };
    }

    // Closes the window the last page was built in.
    static void closeTop() {
        // Does nothing if no page has been built yet.
        if (top != null) top.dismiss();
    }

    // The Edit button closes the settings and opens the layout editor.
    static GearSettings.Section editLeavesGear(final GearSettings.Section in) {
        // The wrapped section builds its own views first; its button is then given a new click
        // action.
        return new GearSettings.Section() {
            @Override
            public void build(final GearSettings w, LinearLayout box) {
                in.build(w, box);
                // The section's second-last child is the Edit button.
                ((Button) box.getChildAt(box.getChildCount() - 2)).setOnClickListener(v -> {
                    // First this window closes, then the page window. After that the front menu's
                    // editor opens, or, when there is no front menu, the pad's editor. If neither
                    // exists, nothing opens.
                    w.dismiss();
                    closeTop();
                    FrontMenu f = w.host.front();
                    FrontMenu.Pad p = w.host.pad();
                    if (f != null) f.edit();
                    else if (p != null) p.startEdit(null);
                });
            }
        };
    }

    static GearSettings.Section menuLanguageInPage() {
        // Reuses the plain language row unchanged and adds only the after step below.
        final GearSettings.Section in = GearPages.menuLanguage();
        return new GearSettings.Section() {
            @Override
            public void build(GearSettings w, LinearLayout box) {
                in.build(w, box);
            }

            @Override
            public void after(final GearSettings w) {
                // A changed menu language closes the enclosing window too.
                String was = w.activity.getSharedPreferences("front", Context.MODE_PRIVATE).getString("ui_lang", "");
                // Captured before the wrapped step runs, so the window dismissed is the page
                // window current at this moment.
                GearSettings prev = top;
                in.after(w);
                // Returns when no page window exists or the value did not change. For example, a
                // change from "de" to "fr" dismisses prev, while "de" to "de" keeps it.
                if (prev == null || was.equals(w.activity.getSharedPreferences("front", Context.MODE_PRIVATE).getString("ui_lang", "")))
                    return;
                prev.dismiss();
            }
        };
    }

    static GearSettings.Section localPlay() {
        return new GearSettings.Section() {
            // Set in build and read in save, so save needs build to have run first.
            CheckBox lan;

            @Override
            public void build(GearSettings w, LinearLayout box) {
                // Defaults to true when the key is absent. env uses the same default, so an
                // unsaved state gives DM_LDN=1.
                lan = w.check(box, w.when(w.str(R.string.d3_mp_lan), false),
                        w.gamePrefs().getBoolean("mp_lan", true));
                w.note(box, w.str(R.string.tl2_mp_lan_note));
            }

            @Override
            public void save(GearSettings w, SharedPreferences.Editor game, SharedPreferences.Editor pad) {
                game.putBoolean("mp_lan", lan.isChecked());
            }

            @Override
            public void env(GearSettings w) throws ErrnoException {
                // Reads the saved preference, not the checkbox, so only a saved choice reaches the
                // game.
                Os.setenv("DM_LDN", w.gamePrefs().getBoolean("mp_lan", true) ? "1" : "0", true);
            }
        };
    }

    /**
     * A section with views only. The string resource is resolved each time the section is built.
     */
    static GearSettings.Section note(final int res) {
        return new GearSettings.Section() {
            @Override
            public void build(GearSettings w, LinearLayout box) {
                w.note(box, w.str(res));
            }
        };
    }

    // What every start needs.
    static GearSettings.Section startEnv(final DmActivity a) {
        // Builds no views; it exists for its env step.
        return new GearSettings.Section() {
            @Override
            public void build(GearSettings w, LinearLayout box) {
            }

            @Override
            public void env(GearSettings w) throws ErrnoException {
                // The process environment lasts across starts, so these two variables are cleared
                // each time to drop any values left from earlier.
                Os.unsetenv("DM_DOOM_DRS");
                Os.unsetenv("DM_DOOM_RES");
                if (TL2) Os.setenv("DM_TL2_POINTER", "1", true);
                // Runs only when VkDrivers.kgsl() is false.
                if (!VkDrivers.kgsl()) {
                    // Diagnostics on GPUs other than Adreno, unless already set.
                    Os.setenv("DM_NVN_FRAMES", "120", false);
                    Os.setenv("DM_GFX_PASS_PROF", "60 600 7200", false);
                    a.crumb("diagnostics on (not an Adreno GPU: " + VkDrivers.hardwareSummary()
                            + "): NVN calls of 120 frames, pass profile for ~2 min");
                }
            }
        };
    }

    /**
     * Records the aspect the game starts with; aspect 2 is wide.
     */
    static void aspectEnv(final DmActivity a, int aspect) throws ErrnoException {
        // Stored on the activity as well as passed to the game through the environment.
        a.startedAspect = aspect;
        if (TL2) {
            // The screen's width at 1080 lines, rounded to a multiple of 16.
            int[] screen = a.screenSize();
            // Multiplying by 1080.0 keeps the arithmetic in double. For 2400×1080 this gives
            // 2400/16 = 150, so 2400. For 2340×1080 it gives 146.25, which rounds to 146, so 2336.
            // A zero second dimension gives 0.
            long wideWidth = screen[1] > 0 ? Math.round(screen[0] * 1080.0 / screen[1] / 16) * 16 : 0;
            // Wide passes that width when it exceeds 1920, else plain "1".
            Os.setenv("DM_TL2_WIDE", aspect != 2 ? "0" : wideWidth > 1920 ? Long.toString(wideWidth) : "1",
                    true);
        } else if (aspect == 2) {
            Os.setenv("DM_D3_WIDE", "1", true);
        } else {
            Os.unsetenv("DM_D3_WIDE");
        }
    }

    // Whether the loading screens are stretched in wide mode.
    static GearSettings.Section stretchLoading() {
        return new GearSettings.Section() {
            // Filled in build and read in save.
            CheckBox loadingCheck;

            @Override
            public void build(GearSettings w, LinearLayout box) {
                // Uses the same key and default as env, so the shown state matches what env would
                // send.
                loadingCheck = w.check(box, w.when(w.str(R.string.d3_stretch_loading), false),
                        w.gamePrefs().getBoolean(DmActivity.STRETCH_LOADING_KEY,
                                DmActivity.STRETCH_LOADING_DEFAULT));
            }

            @Override
            public void save(GearSettings w, SharedPreferences.Editor game, SharedPreferences.Editor pad) {
                game.putBoolean(DmActivity.STRETCH_LOADING_KEY, loadingCheck.isChecked());
            }

            @Override
            public void env(GearSettings w) throws ErrnoException {
                String on = w.gamePrefs().getBoolean(DmActivity.STRETCH_LOADING_KEY,
                        DmActivity.STRETCH_LOADING_DEFAULT) ? "1" : "0";
                // Each game gets its own variable name, with the value "1" or "0".
                Os.setenv(TL2 ? "DM_TL2_WIDE_LOADSTRETCH" : "DM_D3_WIDE_STRETCH_LOADING", on, true);
            }
        };
    }

    // Numbers on the orbs, on by default.
    static GearSettings.Section orbNumbers() {
        // Has no env step; it only stores the preference.
        return new GearSettings.Section() {
            CheckBox orbCheck;

            @Override
            public void build(GearSettings w, LinearLayout box) {
                // Both the checkbox and the preference default to on.
                orbCheck = w.check(box, w.when(w.str(R.string.tl2_orb_numbers), true),
                        w.gamePrefs().getBoolean("tl2_orb_numbers", true));
            }

            @Override
            public void save(GearSettings w, SharedPreferences.Editor game, SharedPreferences.Editor pad) {
                game.putBoolean("tl2_orb_numbers", orbCheck.isChecked());
            }
        };
    }

    /**
     * The button shows the enabled-mod count and is passed to showMods, so the count can be
     * rewritten after a save.
     */
    static GearSettings.Section mods(final DmActivity a) {
        return new GearSettings.Section() {
            @Override
            public void build(final GearSettings w, LinearLayout box) {
                w.heading(box, w.str(R.string.tl2_mods_title));
                Button b = w.button(box, w.str(R.string.tl2_mods_button,
                        Tl2Mods.enabledCount(w.activity, w.gamePrefs())));
                b.setOnClickListener(v -> Tl2Gear.showMods(w, b));
                w.note(box, w.str(R.string.tl2_mods_restart));
            }
        };
    }

    static GearSettings.Section folder(final DmActivity a) {
        return new GearSettings.Section() {
            @Override
            public void build(GearSettings w, LinearLayout box) {
                w.heading(box, w.when(w.str(R.string.gear_folder), false));
                // The dialog's callback refreshes this line with the new folder text.
                TextView folderText = w.text(box, a.folderLine());
                Button folder = w.button(box, w.str(R.string.folder_choose));
                folder.setOnClickListener(v -> a.showFolderDialog(
                        () -> folderText.setText(a.folderLine())));
            }
        };
    }

    // The mods window: one row per mod, in list order, with its switch and up/down buttons.
    static void showMods(final GearSettings w, final Button b) {
        final SharedPreferences prefs = w.gamePrefs();
        // The dialog reorders this list in place with Collections.swap, and Save writes it, so it
        // must be modifiable. Toggles change mod.on on these objects and reach the preferences
        // only through Save.
        final List<Tl2Mods.Mod> mods = Tl2Mods.list(w.activity, prefs);
        LinearLayout body = w.vbox(null);
        body.setPadding(48, 24, 48, 0);
        w.note(body, w.str(R.string.tl2_mods_folder, Tl2Mods.modsDir(w.activity).getAbsolutePath()));
        final LinearLayout rows = w.vbox(body);
        // A one-slot array lets the redraw lambda call itself from the listeners it installs.
        final Runnable[] fill = new Runnable[1];
        fill[0] = () -> {
            // Every redraw rebuilds all rows from the current order and state.
            rows.removeAllViews();
            // Who overrides whom shows on the rows.
            // Total file count and up to three mod names, with the number of further mods.
            final BiFunction<Map<Tl2Mods.Mod, Integer>, Integer, String> who =
                    (map, label) -> {
                        // Example: a map of A→3, B→2, C→1, D→4, E→5, in iteration order, gives 15
                        // files and "A, B, C +2".
                        StringBuilder names = new StringBuilder();
                        int n = 0, files = 0;
                        for (Map.Entry<Tl2Mods.Mod, Integer> e : map.entrySet()) {
                            files += e.getValue();
                            // n is compared before it is incremented, so the first three entries
                            // are named, with a comma before the second and third.
                            if (n++ < 3) names.append(n > 1 ? ", " : "").append(Tl2Mods.describe(e.getKey()));
                        }
                        if (n > 3) names.append(" +").append(n - 3);
                        return w.str(label, files, names.toString());
                    };
            // Recomputed on every redraw from the current list.
            Map<Tl2Mods.Mod, Tl2Mods.Overlap> ov = Tl2Mods.overlaps(mods);
            if (mods.isEmpty()) w.text(rows, w.str(R.string.tl2_mods_none)).setPadding(0, 24, 0, 24);
            for (int i = 0; i < mods.size(); i++) {
                // Captures this row's index for the arrow buttons. The rows are rebuilt after each
                // swap, so the indexes stay current.
                final int at = i;
                final Tl2Mods.Mod mod = mods.get(i);
                LinearLayout line = new LinearLayout(w.activity);
                line.setOrientation(LinearLayout.HORIZONTAL);
                line.setBaselineAligned(false);
                line.setPadding(0, 12, 0, 12);
                CheckBox cb = new CheckBox(w.activity);
                // An unreadable mod, where info is null, shows its error. Its checkbox below is
                // disabled and unchecked.
                String s = mod.info == null ? w.str(R.string.tl2_mods_bad, mod.error) :
                        w.str(R.string.tl2_mods_line, (mod.info.author.isEmpty() ? "" : mod.info.author + " · ")
                                + mod.file.getName(), mod.info.modver);
                Tl2Mods.Overlap o = ov.get(mod);
                if (o != null && !o.overrides.isEmpty()) s += "\n" +
                        who.apply(o.overrides, R.string.tl2_mods_overrides);
                if (o != null && !o.overridden.isEmpty()) s += "\n" +
                        who.apply(o.overridden, R.string.tl2_mods_overridden);
                cb.setText(Tl2Mods.describe(mod) + "\n" + s);
                cb.setEnabled(mod.info != null);
                // Set before the listener is attached, so filling a row does not set off another
                // redraw.
                cb.setChecked(mod.on && mod.info != null);
                cb.setOnCheckedChangeListener((v, on) -> {
                    mod.on = on;
                    fill[0].run();
                });
                // Zero width with weight 1 makes the checkbox take the room left over after the
                // two arrow buttons.
                line.addView(cb, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                Button up = new Button(w.activity), down = new Button(w.activity);
                up.setText("\u25B2");
                down.setText("\u25BC");
                // The first row cannot move up and the last cannot move down, so at-1 and at+1
                // stay in range.
                up.setEnabled(i > 0);
                down.setEnabled(i < mods.size() - 1);
                up.setOnClickListener(v -> {
                    Collections.swap(mods, at, at - 1);
                    fill[0].run();
                });
                down.setOnClickListener(v -> {
                    Collections.swap(mods, at, at + 1);
                    fill[0].run();
                });
                line.addView(up, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
                line.addView(down, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
                rows.addView(line);
            }
        };
        // The first fill runs at once, before the dialog is shown.
        fill[0].run();
        // Reading every readable mod's entries means opening its file, so that runs on its own thread;
        // the rows are redrawn once it is done.
        final List<File> modFiles = new ArrayList<>();
        // The files are copied out before the thread starts, so the thread never reads the list
        // that the UI thread swaps.
        for (Tl2Mods.Mod m : mods) if (m.info != null) modFiles.add(m.file);
        new Thread(() -> {
            // Any failure on one file, including running out of memory, is swallowed, so the
            // remaining files are still read.
            for (File f : modFiles) try {
                Tl2Mods.entries(f);
            } catch (IOException | RuntimeException | OutOfMemoryError ignore) {
            }
            // Views are touched only on the UI thread, so the redraw is posted there.
            w.activity.runOnUiThread(() -> fill[0].run());
        }).start();
        w.note(body, w.str(R.string.tl2_mods_restart));
        ScrollView sv = new ScrollView(w.activity);
        sv.addView(body);
        new AlertDialog.Builder(w.activity)
                .setTitle(w.str(R.string.tl2_mods_title))
                .setView(sv)
                .setPositiveButton(w.s("gear_save"), (d, which) -> {
                    // The enabled lines are compared before and after saving. A restart is offered
                    // only when the enabled mods or their order changed.
                    String before = enabledList(prefs);
                    Tl2Mods.save(prefs, mods);
                    // b can be null; the count is then not shown anywhere.
                    if (b != null) b.setText(w.str(R.string.tl2_mods_button,
                            Tl2Mods.enabledCount(w.activity, prefs)));
                    // The restart text depends on whether any mod is still enabled.
                    if (!before.equals(enabledList(prefs)))
                        askRestart(w, Tl2Mods.enabledCount(w.activity, prefs) > 0);
                })
                .setNegativeButton(w.s("gear_cancel"), null)
                .show();
    }

    // The enabled lines of the saved mod list.
    static String enabledList(SharedPreferences prefs) {
        StringBuilder b = new StringBuilder();
        // Only saved lines ending in a tab and "1" are kept, in saved order. For example, a list
        // holding "a\t1" and "b\t0" gives "a\t1\n". An empty preference gives an empty result.
        for (String k : prefs.getString("tl2_mods", "").split("\n")) {
            if (k.endsWith("\t1")) b.append(k).append('\n');
        }
        return b.toString();
    }

    static void askRestart(final GearSettings w, final boolean apply) {
        new AlertDialog.Builder(w.activity)
                .setTitle(w.str(R.string.tl2_mods_restart_q))
                .setMessage(w.str(apply ? R.string.tl2_mods_restart_on : R.string.tl2_mods_restart_off))
                .setPositiveButton(w.str(R.string.tl2_mods_restart_now), (d, which) -> {
                    // Restarts only when the host activity is a DmActivity; otherwise the button
                    // just closes the dialog.
                    if (w.activity instanceof DmActivity) ((DmActivity) w.activity).restartGame();
                })
                .setNegativeButton(w.str(R.string.tl2_mods_restart_later), null)
                .show();
    }

    // --- The touch rows ---
    static final class TouchRows implements GearSettings.Section {
        /**
         * Filled in build and read in save. The sliders are given the prefs and a key and are not
         * written in save.
         */
        CheckBox walk;
        RadioGroup tap, aim, mod;

        @Override
        public void build(GearSettings w, LinearLayout box) {
            SharedPreferences cp = w.padPrefs();
            w.heading(box, w.when(w.str(R.string.tl2_touch), true));
            w.slider(box, cp, w.str(R.string.tl2_iso), "tl2_iso", 100, 250, 130, w::reloadPad);
            w.note(box, w.str(R.string.tl2_iso_note));

            w.heading(box, w.str(R.string.tl2_mod));
            // The chosen index is saved as an int under tl2_mod.
            mod = w.radios(box, Tl2Touch.MOD_NAMES, cp.getInt("tl2_mod", 0), true);
            w.note(box, w.str(R.string.tl2_mod_note));

            w.heading(box, w.str(R.string.tl2_extras));
            w.heading(box, w.str(R.string.tl2_tap));
            tap = w.radios(box, new String[]{
                    w.str(R.string.d3_off), w.str(R.string.tl2_tap_a), w.str(R.string.tl2_tap_face)},
                    cp.getInt("tl2_tap", 0), false);
            walk = w.check(box, w.str(R.string.tl2_hold_walk), cp.getBoolean("tl2_hold_walk", false));
            w.slider(box, cp, w.str(R.string.d3_hero_y), "tl2_hero_y", 35, 65, 50, w::reloadPad);

            w.heading(box, w.str(R.string.tl2_aim));
            aim = w.radios(box, new String[]{
                    w.str(R.string.d3_off), w.str(R.string.tl2_aim_right), w.str(R.string.tl2_aim_left)},
                    cp.getInt("tl2_aim", 0), false);
        }

        @Override
        public void save(GearSettings w, SharedPreferences.Editor g, SharedPreferences.Editor p) {
            // All four values go to the pad editor, not the game editor.
            p.putInt("tl2_tap", GearSettings.picked(tap))
                    .putBoolean("tl2_hold_walk", walk.isChecked())
                    .putInt("tl2_aim", GearSettings.picked(aim))
                    .putInt("tl2_mod", GearSettings.picked(mod));
        }
    }

    // --- The Mode row ---
    // Docked or handheld, each labelled with the render size it gives.
    static final class Mode implements GearSettings.Section {
        /**
         * The activity is kept for screenSize and for startedHandheld in env.
         */
        final DmActivity a;
        GearSettings w;
        RadioGroup radios;

        Mode(DmActivity a) {
            this.a = a;
        }

        @Override
        public void build(GearSettings w, LinearLayout box) {
            this.w = w;
            SharedPreferences prefs = w.gamePrefs();
            w.heading(box, w.when(w.str(R.string.d3_mode), false));
            // Index 0 is docked and index 1 is handheld. The labels stay blank until relabel fills
            // them just below.
            radios = w.radios(box, new String[]{"", ""},
                    prefs.getBoolean("handheld", false) ? 1 : 0, false);
            relabel(prefs.getInt("aspect", DmActivity.D3_ASPECT_DEFAULT));
            w.note(box, w.str(R.string.d3_mode_note));
        }

        // Called again whenever the aspect changes.
        void relabel(int aspect) {
            // Does nothing before build. Calls from the shape row that come earlier are harmless,
            // because build labels the buttons from the saved aspect.
            if (radios == null || w == null) return;
            // Both sizes are computed for the given shape, with aspect 2 meaning wide.
            int[] screen = a.screenSize(),
                    dk = DmActivity.d3RenderSize(aspect == 2, false, screen[0], screen[1]),
                    hh = DmActivity.d3RenderSize(aspect == 2, true, screen[0], screen[1]);
            ((RadioButton) radios.getChildAt(0)).setText(w.str(R.string.d3_mode_docked, dk[0] + "\u00d7" + dk[1]));
            ((RadioButton) radios.getChildAt(1)).setText(w.str(R.string.d3_mode_handheld, hh[0] + "\u00d7" + hh[1]));
        }

        @Override
        public void save(GearSettings w, SharedPreferences.Editor g, SharedPreferences.Editor p) {
            // Only handheld is stored; docked is the false case.
            g.putBoolean("handheld", GearSettings.picked(radios) == 1);
        }

        @Override
        public void env(GearSettings w) throws ErrnoException {
            a.startedHandheld = w.gamePrefs().getBoolean("handheld", false);
            // Handheld gives "0" and docked gives "1". The choice is also recorded on the
            // activity.
            Os.setenv("DM_OPMODE", a.startedHandheld ? "0" : "1", true);
        }
    }

    // --- The Layout row ---
    static final class Layout implements GearSettings.Section {
        CheckBox icons, hide;

        @Override
        public void build(GearSettings w, LinearLayout box) {
            SharedPreferences cp = w.padPrefs();
            w.heading(box, w.when(w.str(R.string.d3_layout), true));
            // Index for index with the radio labels. TL2 maps an unknown saved id to 0; the other
            // game maps any id other than "touch" to 1.
            String[] ids = TL2 ? new String[]{"tl2", "tl2_side", "gamepad"}
                    : new String[]{"touch", "gamepad"};
            String now = cp.getString("d3_layout", D3PadView.LAYOUT_DEFAULT);
            int at = TL2 ? "gamepad".equals(now) ? 2 : "tl2_side".equals(now) ? 1 : 0
                    : "touch".equals(now) ? 0 : 1;
            RadioGroup r = w.radios(box, TL2 ? new String[]{w.str(R.string.tl2_layout_touch),
                            w.str(R.string.tl2_layout_side), w.str(R.string.d3_layout_gamepad)}
                            : new String[]{w.str(R.string.d3_layout_touch), w.str(R.string.d3_layout_gamepad)},
                    at, false);
            // A layout change is written and applied at once, not in save, and the pad is
            // reloaded.
            r.setOnCheckedChangeListener((group, id) -> {
                cp.edit().putString("d3_layout", ids[GearSettings.picked(group)]).apply();
                w.reloadPad();
            });
            w.note(box, w.str(TL2 ? R.string.tl2_layout_note : R.string.d3_layout_note));

            // TL2 returns here, so hide stays null, and save skips it.
            if (TL2) {
                icons = w.check(box, w.when(w.str(R.string.d3_skill_icons), true), cp.getBoolean("tl2_icons", true));
                return;
            }
            icons = w.check(box, w.when(w.str(R.string.d3_skill_icons), true), cp.getBoolean("d3_icons", true));
            hide = w.check(box, w.when(w.str(R.string.d3_hide_sticks), true), cp.getBoolean("d3_hide_sticks", true));
            w.note(box, w.str(R.string.d3_skill_icons_note));
        }

        @Override
        public void save(GearSettings w, SharedPreferences.Editor g, SharedPreferences.Editor p) {
            // The icon choice uses a separate key for each game.
            p.putBoolean(TL2 ? "tl2_icons" : "d3_icons", icons.isChecked());
            if (hide != null) p.putBoolean("d3_hide_sticks", hide.isChecked());
        }
    }

    // --- Touch walking ---
    // Hero height and depth sliders, and how a swipe moves through menus.
    static final class D3Touch implements GearSettings.Section {
        RadioGroup swipe;

        @Override
        public void build(GearSettings w, LinearLayout box) {
            SharedPreferences cp = w.padPrefs();
            w.heading(box, w.when(w.str(R.string.d3_touch_walk), true));
            // Sliders take the pad prefs and a key directly; only the swipe choice is written in
            // save.
            w.slider(box, cp, w.str(R.string.d3_hero_y), "d3_hero_y", 40, 65, 53, w::reloadPad);
            w.slider(box, cp, w.str(R.string.d3_depth), "d3_depth", 40, 100, 72, w::reloadPad);
            w.note(box, w.str(R.string.d3_touch_walk_note));

            w.heading(box, w.when(w.str(R.string.d3_menu_swipe), true));
            swipe = w.radios(box, new String[]{
                    w.str(R.string.d3_menu_swipe_stick), w.str(R.string.d3_menu_swipe_dpad)},
                    cp.getInt("d3_menu_swipe", 0), true);
        }

        @Override
        public void save(GearSettings w, SharedPreferences.Editor g, SharedPreferences.Editor p) {
            // Stores the index: 0 is the stick entry and 1 is the D-pad entry.
            p.putInt("d3_menu_swipe", GearSettings.picked(swipe));
        }
    }

}
