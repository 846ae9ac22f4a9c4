package com.elvinex.d2r;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.system.ErrnoException;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * The settings window: a dialog with the host's sections in one scrolling
 * column, and Save and Cancel. Save hands every section editors of the game
 * and pad prefs, commits both, closes the window, reloads the pad and then
 * runs every section's after(). Cancel stores nothing (controls that store at once
 * keep what they stored). Also the toolbox the sections build their rows with.
 */
final class GearSettings {

    /** One block of the window. */
    interface Section {
        void build(GearSettings s, LinearLayout box);
        /** Stores the shown choice; runs on Save only. */
        default void save(GearSettings s, SharedPreferences.Editor game, SharedPreferences.Editor pad) {}
        /** Acts on the saved choice once the window has closed. */
        default void after(GearSettings s) {}
        /** Exports the stored choice to the engine before it loads. */
        default void env(GearSettings s) throws ErrnoException {}
    }

    final Activity activity;
    /** For views, prefs and texts: the activity in the menu language. */
    final Context context;
    final GearHost host;
    private final String title;          // null = host.gearTitle
    private final List<Section> given;   // null = host.gearSections
    private List<Section> sections;
    private AlertDialog dialog;

    GearSettings(GearHost host) {
        this(host, null, null);
    }

    private GearSettings(GearHost host, String title, List<Section> given) {
        this.host = host;
        this.activity = host.activity();
        this.title = title;
        this.given = given;
        // The same choice as DmActivity.d3Ui: ui_lang, or the device language when it is "".
        String l = activity.getSharedPreferences("front", Context.MODE_PRIVATE).getString("ui_lang", "");
        if (l.isEmpty()) {
            context = activity;
        } else {
            android.content.res.Configuration c =
                    new android.content.res.Configuration(activity.getResources().getConfiguration());
            c.setLocale(Locale.forLanguageTag(l));
            // A theme wrapper over the activity keeps its theme and window for views and dialogs.
            ContextThemeWrapper w = new ContextThemeWrapper(activity, activity.getTheme());
            w.applyOverrideConfiguration(c);
            context = w;
        }
    }

    private List<Section> sections() {
        if (sections == null) sections = given != null ? given : host.gearSections(this);
        return sections;
    }

    /** Builds the sections and shows the window. */
    void show() {
        LinearLayout column = vbox(null);
        int pad = dp(16);
        column.setPadding(pad, dp(8), pad, dp(8));
        for (Section x : sections()) x.build(this, column);
        ScrollView sv = new ScrollView(context);
        sv.addView(column);
        dialog = new AlertDialog.Builder(context)
                .setTitle(title != null ? title : host.gearTitle(this))
                .setView(sv)
                .setPositiveButton(s("gear_save"), (d, which) -> save())
                .setNegativeButton(s("gear_cancel"), null)
                .create();
        dialog.setOnDismissListener(d -> host.immersive());
        dialog.show();
    }

    private void save() {
        SharedPreferences.Editor game = gamePrefs().edit(), pad = padPrefs().edit();
        for (Section x : sections()) x.save(this, game, pad);
        game.commit();
        pad.commit();
        dismiss();
        reloadPad();
        for (Section x : sections()) x.after(this);
    }

    void dismiss() {
        if (dialog != null) dialog.dismiss();
    }

    /** Closes this window and opens the settings anew, e.g. in a newly chosen menu language. */
    void reopen() {
        dismiss();
        new GearSettings(host).show();
    }

    /**
     * A row that opens a second window over this one with {@code in}, with its
     * own Save and Cancel. Its env() runs theirs.
     */
    static Section page(final String title, final Section... in) {
        final List<Section> list = Arrays.asList(in);
        return new Section() {
            @Override public void build(GearSettings s, LinearLayout box) {
                s.button(box, title).setOnClickListener(v -> new GearSettings(s.host, title, list).show());
            }
            @Override public void env(GearSettings s) {
                runEnv(s, list);
            }
        };
    }

    /** Exports every stored choice (pages included) without showing anything. */
    static void applyEnv(GearHost host) {
        GearSettings g = new GearSettings(host);
        runEnv(g, g.sections());
    }

    // One section's failure is logged; the others still run.
    private static void runEnv(GearSettings s, List<Section> list) {
        for (Section x : list) {
            try {
                x.env(s);
            } catch (ErrnoException e) {
                Log.e("dm", "gear env " + x.getClass().getName() + ": " + e);
            }
        }
    }

    SharedPreferences gamePrefs() {
        return host.gamePrefs();
    }

    SharedPreferences padPrefs() {
        FrontMenu.Pad p = host.pad();
        return activity.getSharedPreferences(p != null ? p.prefsName() : "doom_controls", Context.MODE_PRIVATE);
    }

    void reloadPad() {
        FrontMenu.Pad p = host.pad();
        if (p != null) p.reloadSettings();
    }

    void toast(String text, boolean lasting) {
        Toast.makeText(activity, text, lasting ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
    }

    // =========================================================
    //  texts

    /** A GearText, or the app's own string of that name when the host uses them. */
    String s(String key, Object... args) {
        if (host.gearUsesPortResources()) {
            int id = context.getResources().getIdentifier(key, "string", context.getPackageName());
            if (id != 0) return str(id, args);
        }
        return GearText.s(context, key, args);
    }

    String[] keys(String... keys) {
        String[] out = new String[keys.length];
        for (int i = 0; i < keys.length; i++) out[i] = s(keys[i]);
        return out;
    }

    String t(String ru, String en) {
        return Ui.t(context, ru, en);
    }

    /** A string resource in the menu language; formatted only when there are args. */
    String str(int res, Object... args) {
        return args.length == 0 ? context.getString(res) : context.getString(res, args);
    }

    /** The label with its mark (which brings its own space): it applies now, or at the next start. */
    String when(String label, boolean now) {
        return label + str(now ? R.string.d3_when_now : R.string.d3_when_next);
    }

    String whenKey(String key, boolean now) {
        return when(s(key), now);
    }

    // =========================================================
    //  rows

    private int dp(float v) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v,
                context.getResources().getDisplayMetrics()));
    }

    private static LinearLayout.LayoutParams wide() {
        return new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    TextView heading(LinearLayout box, String text) {
        TextView v = text(box, text);
        v.setTypeface(Typeface.DEFAULT_BOLD);
        v.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        ((LinearLayout.LayoutParams) v.getLayoutParams()).topMargin = dp(14);
        return v;
    }

    TextView text(LinearLayout box, String text) {
        TextView v = new TextView(context);
        v.setText(text);
        v.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        box.addView(v, wide());
        return v;
    }

    TextView note(LinearLayout box, String text) {
        TextView v = text(box, text);
        v.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        v.setAlpha(.75f);
        return v;
    }

    CheckBox check(LinearLayout box, String label, boolean on) {
        CheckBox c = new CheckBox(context);
        c.setText(label);
        c.setChecked(on);
        box.addView(c, wide());
        return c;
    }

    /** Radios with {@code index} checked; a horizontal row scrolls sideways when it is too wide. */
    RadioGroup radios(LinearLayout box, String[] labels, int index, boolean horizontal) {
        RadioGroup g = new RadioGroup(context);
        g.setOrientation(horizontal ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        for (String l : labels) {
            RadioButton r = new RadioButton(context);
            r.setId(View.generateViewId());
            r.setText(l);
            g.addView(r);
        }
        if (index >= 0 && index < labels.length) g.check(g.getChildAt(index).getId());
        if (horizontal) {
            HorizontalScrollView hs = new HorizontalScrollView(context);
            hs.addView(g);
            box.addView(hs, wide());
        } else {
            box.addView(g, wide());
        }
        return g;
    }

    /** The index of the checked radio; 0 when none is. */
    static int picked(RadioGroup g) {
        for (int i = 0; i < g.getChildCount(); i++)
            if (((RadioButton) g.getChildAt(i)).isChecked()) return i;
        return 0;
    }

    /** The index of {@code value} in {@code codes}; 0 when it is not there. */
    static int indexOf(String[] codes, String value) {
        for (int i = 0; i < codes.length; i++) if (codes[i].equals(value)) return i;
        return 0;
    }

    /** The index of the entry closest to {@code value}. */
    static int nearest(float[] values, float value) {
        int at = 0;
        for (int i = 1; i < values.length; i++)
            if (Math.abs(values[i] - value) < Math.abs(values[at] - value)) at = i;
        return at;
    }

    /** A vertical column, added to {@code parent} when there is one. */
    LinearLayout vbox(LinearLayout parent) {
        LinearLayout l = new LinearLayout(context);
        l.setOrientation(LinearLayout.VERTICAL);
        if (parent != null) parent.addView(l, wide());
        return l;
    }

    Button button(LinearLayout box, String label) {
        Button b = new Button(context);
        b.setText(label);
        box.addView(b, wide());
        return b;
    }

    /**
     * The value under {@code label} (a format with %d) and a bar from min to
     * max. The value is stored in {@code prefs} as it moves, then
     * {@code onChange} runs.
     */
    void slider(LinearLayout box, SharedPreferences prefs, String label, String key,
                int min, int max, int def, Runnable onChange) {
        int was = Math.max(min, Math.min(max, prefs.getInt(key, def)));
        TextView t = text(box, sliderText(label, was));
        SeekBar sb = new SeekBar(context);
        sb.setMax(max - min);
        sb.setProgress(was - min);
        box.addView(sb, wide());
        // Attached after setProgress, so showing the slider stores nothing.
        sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar b, int p, boolean user) {
                t.setText(sliderText(label, min + p));
                prefs.edit().putInt(key, min + p).apply();
                onChange.run();
            }
            @Override public void onStartTrackingTouch(SeekBar b) {}
            @Override public void onStopTrackingTouch(SeekBar b) {}
        });
    }

    // A label without a format gets the value after a colon.
    private static String sliderText(String label, int v) {
        return label.contains("%") ? String.format(label, v) : label + ": " + v;
    }
}
