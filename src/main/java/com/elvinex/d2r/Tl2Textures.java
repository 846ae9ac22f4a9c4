/*
 * Converts the game's textures to ASTC with a native encoder, driven from the main thread. wanted
 * and cacheState decide whether to offer it: wanted checks the GPU driver and the dm/env file, and
 * cacheState reads the cache manifest. askAtStart or fromMenu call begin, which puts the game on
 * hold, starts the encoder and posts tick. tick polls the native progress array once a second,
 * updates a lazily built overlay and trims encoder threads by thermal status. On a final state it
 * calls finished, which releases the hold, shows a toast and runs any start callback deferred by
 * askAtStart.
 */
package com.elvinex.d2r;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Prepares the game's textures as ASTC on the phone, showing a progress overlay while the native encoder runs.
 */
final class Tl2Textures {

    /**
     * Host callbacks: running reports whether the game is live, hold gets true before encoding and
     * false after it, and log takes diagnostic lines.
     */
    interface Game {
        boolean running();
        void hold(boolean hold);
        void log(String message);
    }

    /**
     * These match progress[0].
     */
    static final int IDLE = 0;
    /**
     * tick treats any state at or above DONE as final, so the three final states must stay the
     * highest values.
     */
    static final int PLANNING = 1;
    static final int ENCODING = 2;
    static final int FINISHING = 3;
    static final int DONE = 4;
    static final int CANCELLED = 5;
    static final int FAILED = 6;

    /**
     * SharedPreferences file whose "never" key stores the "Don't ask again" choice.
     */
    private static final String PREFS = "tl2_textures";

    private final Activity act;
    private final FrameLayout frame;
    private final Game game;
    private final File data;

    /**
     * Posts on the main looper, so tick and all view updates run on the UI thread.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * True from begin until finished, and gates tick, label and fromMenu.
     */
    private boolean running;
    /**
     * Whether this object put the game on hold, so release calls hold(false) only once per hold.
     */
    private boolean held;
    private boolean asking;
    /**
     * Start callback kept when Prepare is chosen at startup, and run by finished instead of right
     * away.
     */
    private Runnable afterStart;
    // Filled by nativeAstcProgress: [0] state, [1]/[2] textures done/total, [3]/[4] encoded/total work,
    // [5] elapsed ms, [9]/[10] packs read/total, [11] failed textures.
    private long[] progress = new long[12];

    /**
     * Overlay views are built by showOverlay and nulled by hideOverlay, which is why tick
     * null-checks them.
     */
    private LinearLayout overlay;
    private TextView text;
    private TextView note;
    private ProgressBar bar;

    Tl2Textures(Activity act, FrameLayout frame, Game game) {
        this.act = act;
        this.frame = frame;
        this.game = game;
        data = GameFolder.dir(act);
    }

    private String t(String ru, String en) { return Ui.t(act, ru, en); }

    /**
     * Returns true at once when VkDrivers.kgsl() is false; otherwise only the first DM_GFX_SIM_GPU
     * line decides. For example, " Mali " becomes "mali" and gives true, while empty, "0" or
     * "adreno" give false. A missing file, a read error or no such line gives false.
     */
    static boolean wanted(Context ctx) {
        if (!VkDrivers.kgsl()) return true;
        File env = new File(GameFolder.dir(ctx), "dm/env");
        try {
            String s = new String(Files.readAllBytes(env.toPath()), StandardCharsets.UTF_8);
            for (String line : s.split("\n")) {
                line = line.trim();
                if (!line.startsWith("DM_GFX_SIM_GPU=")) continue;
                line = line.substring("DM_GFX_SIM_GPU=".length()).trim()
                        .toLowerCase(Locale.ROOT);
                return !line.isEmpty() && !line.equals("0") && !line.equals("adreno");
            }
        } catch (Exception ignored) {}
        return false;
    }

    /**
     * Returns 2 only when the manifest says complete and the pack's size equals pack_bytes; the -1
     * default never matches a file length. Otherwise, including on any read or JSON error, it
     * returns 1 if a .part file exists and 0 if not.
     */
    int cacheState() {
        File cache = new File(data, "astc");
        File pack = new File(cache, "tl2-astc.pack");
        try {
            String s = new String(Files.readAllBytes(
                    new File(cache, "manifest.json").toPath()), StandardCharsets.UTF_8);
            JSONObject m = new JSONObject(s);
            if (m.optBoolean("complete") && pack.length() == m.optLong("pack_bytes", -1)) return 2;
        } catch (Exception ignored) {}
        return new File(cache, "tl2-astc.pack.part").exists() ? 1 : 0;
    }

    boolean running() { return running; }
    /**
     * True while the startup dialog is open, and after Prepare until finished has run the deferred
     * start.
     */
    boolean holdingStart() { return asking || afterStart != null; }

    String label() {
        if (running) {
            // Refreshes progress so the percentage is current even when tick has not run yet.
            nativeAstcProgress(progress);
            return t("Подготовка текстур: ", "Preparing textures: ") + percent() + " %";
        }
        int st = cacheState();
        return t(st == 2 ? "Текстуры подготовлены ✓" : st == 1 ? "Подготовить текстуры (продолжить)"
                : "Подготовить текстуры", st == 2 ? "Textures prepared ✓"
                : st == 1 ? "Prepare textures (continue)" : "Prepare textures");
    }

    /**
     * Returns false without showing anything when not wanted, when the user chose never, or when
     * the cache is complete, so the caller must start on its own. When it returns true, start runs
     * once: from Later or Don't ask again, or from finished after Prepare. setCancelable(false)
     * means one of the buttons must be chosen.
     */
    boolean askAtStart(final Runnable start) {
        SharedPreferences prefs = act.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (!wanted(act) || prefs.getBoolean("never", false) || cacheState() == 2) return false;
        // The estimate has a floor of 2 minutes. From 90 minutes up it shows rounded hours, so 150
        // min gives 2.5, which rounds to 3 h; 89 still reads as minutes.
        int min = Math.max(2, nativeAstcEstimateMinutes());
        String eta = t(min >= 90 ? "около " + Math.round(min / 60f) + " ч"
                : "около " + min + " мин",
                "about " + (min >= 90 ? Math.round(min / 60f) + " h" : min + " min"));
        game.log("textures: cache state " + cacheState() + ", asking"
                + " (estimate " + min + " min, " + nativeAstcBigCores() + " big cores)");
        asking = true;
        new AlertDialog.Builder(act).setCancelable(false)
                .setTitle(t("Подготовить текстуры?", "Prepare textures?"))
                .setMessage(t("Снижает расход памяти и немного ускоряет игру на этом GPU "
                        + "(у него нет текстур BC). Займёт " + eta
                        + " (" + (cacheState() == 1 ? "продолжит начатое; " : "")
                        + "телефон будет греться, игра подождёт), можно сделать позже из "
                        + "меню паузы. Без этого текстуры готовятся понемногу во время игры. "
                        + "Нужно ~1 ГБ свободного места.",
                        "Lowers RAM use and speeds the game up a little on this GPU "
                        + "(it has no BC textures). Takes " + eta + " ("
                        + (cacheState() == 1 ? "continues the earlier run; " : "")
                        + "the phone gets warm; the game waits), can be done later "
                        + "from the pause menu. Without it the textures are prepared bit by bit "
                        + "while you play. Needs ~1 GB of free space."))
                .setPositiveButton(t("Подготовить", "Prepare"), (d, w) -> {
                    asking = false;
                    afterStart = start;
                    begin();
                })
                .setNeutralButton(t("Больше не спрашивать", "Don't ask again"), (d, w) -> {
                    asking = false;
                    prefs.edit().putBoolean("never", true).apply();
                    start.run();
                })
                .setNegativeButton(t("Позже", "Later"), (d, w) -> {
                    asking = false;
                    start.run();
                })
                .show();
        return true;
    }

    /**
     * When already running it only shows the overlay again. When the cache is complete it asks
     * before deleting the manifest and pack. Cancelling calls release, which does nothing unless a
     * hold was taken.
     */
    void fromMenu() {
        if (running) {
            showOverlay();
            return;
        }
        if (cacheState() == 2) {
            new AlertDialog.Builder(act)
                    .setMessage(t("Текстуры уже подготовлены. Сделать заново?",
                            "The textures are prepared already. Make them again?"))
                    .setPositiveButton(t("Заново", "Again"), (d, w) -> {
                        new File(data, "astc/manifest.json").delete();
                        new File(data, "astc/tl2-astc.pack").delete();
                        begin();
                    })
                    .setNegativeButton(t("Отмена", "Cancel"), (d, w) -> release())
                    .setOnCancelListener(d -> release())
                    .show();
            return;
        }
        begin();
    }

    /**
     * Holds the game only if it is live and not already held. threads is at least 1, and the start
     * code is only logged. Posting tick begins the one-second polling.
     */
    private void begin() {
        if (game.running() && !held) {
            game.hold(true);
            held = true;
        }
        threads = Math.max(1, nativeAstcBigCores());
        int rc = nativeAstcStart(data.getAbsolutePath(), threads);
        game.log("textures: start " + rc + " with " + threads + " threads");
        running = true;
        showOverlay();
        ui.post(tick);
    }

    /**
     * Integer per-cent of encoded work, capped at 100. For example, 3 of 8 units gives 300 / 8 =
     * 37; with no known total it reads "0".
     */
    private String percent() {
        return progress[4] > 0
                ? String.valueOf(Math.min(100, progress[3] * 100 / progress[4])) : "0";
    }

    /**
     * Base thread count set by begin; tick shadows it with the thermally limited value.
     */
    private int threads;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (!running) return;
            nativeAstcProgress(progress);
            int st = (int) progress[0];
            int threads = Tl2Textures.this.threads;
            boolean throttled = false;
            PowerManager pm = (PowerManager) act.getSystemService(Context.POWER_SERVICE);
            // At SEVERE or worse one thread is used; at MODERATE half the count, so 8 becomes 4
            // and 1 stays 1. The limit is sent on every tick, so the full count comes back once
            // the phone cools.
            int heat = pm == null ? 0 : pm.getCurrentThermalStatus();
            if (heat >= PowerManager.THERMAL_STATUS_SEVERE) {
                threads = 1;
                throttled = true;
            } else if (heat >= PowerManager.THERMAL_STATUS_MODERATE) {
                threads = Math.max(1, Tl2Textures.this.threads / 2);
                throttled = true;
            }
            nativeAstcLimit(threads);
            if (text != null) {
                // PLANNING is reading the packs, so only the pack count is shown.
                if (st == PLANNING) {
                    text.setText(t("Подготовка текстур: чтение архивов ", "Preparing textures: reading the packs ")
                            + progress[9] + " / " + progress[10]);
                } else {
                    long elapsed = progress[5];
                    long enc = progress[3];
                    long encTotal = progress[4];
                    // Remaining work times elapsed time per unit of work. With 250 of 1000 units
                    // done after 600000 ms, 750 * 600000 / 250 / 60000 gives 30 min. It is -1
                    // before any work is done or once all of it is.
                    long etaMin = enc > 0 && encTotal > enc ? (encTotal - enc) * elapsed / enc / 60000 : -1;
                    text.setText(t("Подготовка текстур: ", "Preparing textures: ") + percent() + " % · "
                            + progress[1] + t(" из ", " of ") + progress[2]
                            + (etaMin >= 0 ? t(" · осталось ~", " · ~") + (etaMin >= 90
                            ? (etaMin + 30) / 60 + t(" ч", " h left") : Math.max(1, etaMin) + t(" мин", " min left")) : ""));
                }
                if (bar != null) {
                    // The bar's max is 1000, so the ratio is in per-mille: 250 of 1000 units gives
                    // 250.
                    bar.setProgress(progress[4] > 0 ? (int) (progress[3] * 1000 / progress[4]) : 0);
                }
                if (note != null) {
                    note.setVisibility(throttled ? View.VISIBLE : View.GONE);
                    note.setText(t("Телефон нагрелся: подготовка замедлена ("
                            + threads + " из " + Tl2Textures.this.threads + " потоков)",
                            "The phone is hot: slowed down (" + threads + " of "
                            + Tl2Textures.this.threads + " threads)"));
                }
            }
            // Keeps the overlay above any sibling added to the frame after it.
            if (overlay != null) overlay.bringToFront();
            // DONE, CANCELLED and FAILED are the final states; anything lower polls again in a second.
            if (st >= DONE) {
                finished(st);
            } else {
                ui.postDelayed(this, 1000);
            }
        }
    };

    /**
     * game.running() is read before release so the message can say that a live game uses the
     * textures only from its next start.
     */
    private void finished(int st) {
        running = false;
        hideOverlay();
        boolean live = game.running();
        release();
        game.log("textures: finished state " + st + " (" + progress[1] + "/" + progress[2]
                + " textures, " + (progress[5] / 1000) + " s, failed " + progress[11] + ")");
        String msg;
        if (st == DONE) {
            msg = live
                    ? t("Текстуры готовы: будут использоваться со следующего запуска",
                    "Textures ready: used from the next start")
                    : t("Текстуры готовы", "Textures ready");
        } else if (st == CANCELLED) {
            msg = t("Подготовка текстур остановлена: продолжится с того же места",
                    "Texture preparation stopped: it continues where it stopped");
        } else {
            msg = t("Подготовка текстур не удалась (подробности в boot.log)",
                    "Texture preparation failed (details in boot.log)");
        }
        Toast.makeText(act, msg, Toast.LENGTH_LONG).show();
        // afterStart is cleared before it runs, so the deferred start is taken only once.
        Runnable next = afterStart;
        afterStart = null;
        if (next != null) next.run();
    }

    /**
     * Safe to call repeatedly; hold(false) is sent only while held is true.
     */
    private void release() {
        if (held) {
            held = false;
            game.hold(false);
        }
    }

    /**
     * Reuses the overlay if it exists, otherwise builds it full-frame. Being clickable stops
     * touches from reaching views below, and keep-screen-on holds the display on during encoding.
     */
    private void showOverlay() {
        if (overlay != null) {
            overlay.setVisibility(View.VISIBLE);
            return;
        }
        float dp = act.getResources().getDisplayMetrics().density;
        overlay = new LinearLayout(act);
        overlay.setOrientation(LinearLayout.VERTICAL);
        overlay.setBackgroundColor(0xE0101010);
        overlay.setPadding((int) (12 * dp), (int) (12 * dp), (int) (12 * dp), (int) (12 * dp));
        overlay.setKeepScreenOn(true);
        overlay.setClickable(true);
        text = new TextView(act);
        text.setTextColor(0xFFFFFFFF);
        text.setTextSize(16);
        overlay.addView(text);
        bar = new ProgressBar(act, null, android.R.attr.progressBarStyleHorizontal);
        bar.setMax(1000);
        overlay.addView(bar, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        note = new TextView(act);
        note.setTextColor(0xFFFFC060);
        note.setTextSize(13);
        note.setVisibility(View.GONE);
        overlay.addView(note);
        LinearLayout row = new LinearLayout(act);
        row.setGravity(android.view.Gravity.END);
        Button cancel = new Button(act);
        cancel.setText(t("Отмена", "Cancel"));
        // Cancel only signals the encoder and disables itself; the overlay stays until tick reads
        // a final state and calls finished.
        cancel.setOnClickListener(v -> { nativeAstcCancel(); cancel.setEnabled(false); });
        row.addView(cancel);
        overlay.addView(row);
        overlay.setGravity(android.view.Gravity.CENTER);
        frame.addView(overlay, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        overlay.bringToFront();
    }

    /**
     * Nulling the views makes the next showOverlay rebuild them and makes tick skip text updates.
     */
    private void hideOverlay() {
        if (overlay != null) {
            frame.removeView(overlay);
            overlay = null;
            text = null;
            note = null;
            bar = null;
        }
    }

    /**
     * The start code is only logged; progress arrives through nativeAstcProgress, and
     * nativeAstcLimit changes the thread count while encoding runs.
     */
    static native int nativeAstcStart(String dataDir, int threads);
    static native void nativeAstcProgress(long[] out);
    static native void nativeAstcCancel();
    static native void nativeAstcLimit(int threads);
    static native int nativeAstcBigCores();
    static native int nativeAstcEstimateMinutes();
}
