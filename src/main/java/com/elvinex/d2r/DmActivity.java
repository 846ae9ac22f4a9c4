/*
 * Hosts a native game inside one activity: onCreate builds a frame around a SurfaceView, and
 * startHost is re-entered from onResume, surfaceChanged and the end of each asynchronous step
 * (pack import, mod preparation, the texture question, a folder choice) until every guarded stage
 * has passed and nativeStart can run on a valid, sized surface. The stages in order are boot
 * failure, file access, pack import or game-folder resolution, mod preparation, library load,
 * overlay creation and the texture question. Once started, life-cycle callbacks become nativeFocus
 * levels, and controller keys and axes go to nativePadKey and nativePadAxes unless the front menu
 * or a text prompt takes them. Native code calls back through static methods that reach the live
 * activity through the weak reference current. Flags built by comparing string constants choose
 * which game branches run, and fields such as started, libraryLoaded, importing, resumed and
 * bootFailure decide what each re-entry of startHost may do.
 */
package com.elvinex.d2r;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.display.DisplayManager;
import android.hardware.input.InputManager;
import android.text.Editable;
import android.text.SpanWatcher;
import android.text.Spannable;
import android.text.TextWatcher;
import android.view.Display;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.elvinex.d2r.widget.HeroWidgetProvider;

import java.lang.ref.WeakReference;

/**
 * Host activity: opens the surface for Vulkan and forwards the activity life cycle
 * and controller input to the native part.
 */
public class DmActivity extends Activity
        implements SurfaceHolder.Callback,
        DisplayManager.DisplayListener, InputManager.InputDeviceListener,
        FrontMenu.Host, FrontMenu.Owner, GearHost {
    /**
     * Both operands are constants, so the result is fixed at compile time; "eternal" differs from
     * "tl2", so ETERNAL is false.
     */
    static final boolean ETERNAL = "eternal".equals("tl2");

    /**
     * Also a comparison of two different constants, so XC2 is false and every XC2-only branch is
     * skipped.
     */
    static final boolean XC2 = "xc2".equals("tl2");

    /**
     * The two strings match, so TL2 is true.
     */
    static final boolean TL2 = "tl2".equals("tl2");

    /**
     * The comparison alone is false, but the "|| TL2" makes D3 true in this build.
     */
    static final boolean D3 = "d3".equals("tl2")
            || TL2;

    /**
     * DOOM is true through D3, so branches guarded by DOOM run alongside the TL2 and D3 ones.
     */
    static final boolean DOOM = "doom".equals("tl2")
            || ETERNAL || XC2 || D3;

    /**
     * With TL2 true the first choice of the chain is taken; saves() falls back to this name only
     * when its DOOM branch has not already built the SaveTransfer.
     */
    static final String DATA_DIR = TL2 ? "Torchlight2Mobile"
            : D3 ? "Diablo3Mobile"
            : XC2 ? "Xenoblade2Mobile" : ETERNAL ? "DOOM Eternal Mobile" : "DOOM Mobile";

    /**
     * Returned by dataDirName to GearHost callers; with TL2 true the first name is taken.
     */
    static final String FRONT_DATA_DIR = TL2 ? "Torchlight2Mobile" : "Diablo3Mobile";

    /**
     * Points at the most recently created activity so static callbacks from native code can reach
     * it; onDestroy clears it only if it still points at that instance, which keeps a newer
     * activity's entry intact.
     */
    private static WeakReference<DmActivity> current = new WeakReference<>(null);

    /**
     * Requested through requestPermissions only on the legacy path of ensureFileAccess.
     */
    private static final String[] LEGACY_STORAGE = {
            android.Manifest.permission.READ_EXTERNAL_STORAGE,
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    /**
     * importPack requires every item to exist in the source before anything is deleted;
     * pack_info.txt is last, so the installed copy that ensureImported compares against changes
     * only after the other items have been moved into place.
     */
    private static final String[] IMPORT_ITEMS =
            {"out", "shaders", "overlay", "derived.tsv", "pack_info.txt"};

    /**
     * Index i of the codes pairs with index i of D3_LANG_LABELS; the empty code matches d3Ui,
     * where an empty ui_lang means no override of the system language.
     */
    static final String[] D3_LANG_CODES = {"", "ru", "en-US", "en-GB"};
    static final String[] D3_LANG_LABELS = {null, "Русский", "English (US)", "English (UK)"};
    /**
     * Becomes the default of the "aspect" preference in applyAspectLayout when XC2 is false; with
     * TL2 true it is 2.
     */
    static final int D3_ASPECT_DEFAULT = TL2 ? 2 : 0;
    /**
     * The preference key and its default both follow TL2, so this build reads
     * "tl2_stretch_loading" and defaults it to false.
     */
    static final String STRETCH_LOADING_KEY = TL2 ? "tl2_stretch_loading" : "d3_stretch_loading";
    static final boolean STRETCH_LOADING_DEFAULT = !TL2;

    /**
     * Unpacks the warm-up seeds (*.bin) from the assets into files/warm-seed/;
     * seeds no longer shipped are deleted.
     */
    private void unpackWarmSeeds() {
        // Any failure is only logged at info level, so a broken seed never stops the start.
        try {
            // Seeds live under the app's private files directory in "warm-seed".
            java.io.File warm = new java.io.File(getFilesDir(), "warm-seed");
            String[] names = getAssets().list("warm-seed");
            java.util.HashSet<String> wanted = new java.util.HashSet<>();
            // AssetManager.list may return null; then nothing is copied, but the cleanup below
            // still runs.
            if (names != null) {
                for (String n : names) {
                    // Only *.bin assets count; other names are neither copied nor kept in wanted.
                    if (!n.endsWith(".bin")) continue;
                    // The directory is created only once a seed is found; if mkdirs fails the
                    // method returns without copying or deleting anything.
                    if (!warm.isDirectory() && !warm.mkdirs()) return;
                    wanted.add(n);
                    // Each seed is written to "<name>.tmp" first and renamed afterwards, so a copy
                    // cut short never carries the final name.
                    java.io.File tmp = new java.io.File(warm, n + ".tmp");
                    try (java.io.InputStream in = getAssets().open("warm-seed/" + n);
                         java.io.OutputStream os = new java.io.FileOutputStream(tmp)) {
                        // Copies in 64 KiB chunks until read returns 0 or -1.
                        byte[] buf = new byte[65536];
                        int k;
                        while ((k = in.read(buf)) > 0) os.write(buf, 0, k);
                    }
                    // If the rename fails, the temporary copy is removed and the seed is simply
                    // missing for this run.
                    if (!tmp.renameTo(new java.io.File(warm, n))) tmp.delete();
                }
            }
            // retire the leftovers of previous seeds;
            java.io.File[] old = warm.listFiles();
            // listFiles returns null when the directory does not exist, for example when no seed
            // was ever shipped.
            if (old == null) return;
            // wanted holds only final names, so stray "*.tmp" files and seeds dropped from the
            // assets are both deleted.
            for (java.io.File f : old) if (!wanted.contains(f.getName())) f.delete();
        } catch (Exception e) {
            android.util.Log.i("dm", "warm-up seeds not unpacked: " + e);
        }
    }
    /**
     * Handed to UpdateNotice as the repository slug through Updates.repoSlug.
     */
    static final String UPDATE_REPO = "example-user/torchlight2-port";

    /**
     * Set from native code by showNativeFailure on any thread, hence volatile; a non-zero value
     * makes startHost show the failure screen instead of starting, and -6 picks the graphics
     * message.
     */
    static private volatile int bootFailure;

    /**
     * The game surface; surfaceChanged and startHost pass its Surface and pixel size to
     * nativeSurface.
     */
    private SurfaceView view;

    /** Holds the game surface and the overlays above it. */
    private FrameLayout gameFrame;
    /**
     * The open native text prompt, if any: while it is non-null, keys and motion are not forwarded
     * to the game and openInput declines further requests.
     */
    private AlertDialog inputDialog;

    /**
     * Kept so folderApplied can dismiss the dialog; the dismiss listener clears it only if it
     * still refers to the same dialog.
     */
    private AlertDialog folderDialog;
    /**
     * Default "aspect" value used by applyAspectLayout when XC2 is set.
     */
    static final int ASPECT_DEFAULT = 2;
    private static final int REQ_FOLDER = 4711;// onActivityResult request code of the folder picker.
    /**
     * Registered in onCreate and unregistered in onDestroy; either may be null if the system
     * service is unavailable.
     */
    private InputManager inputs;
    private DisplayManager displays;

    /**
     * Created lazily by saves(); applyPendingImport casts the result back to SaveTransfer.
     */
    private SaveTransfer saves;
    /**
     * started becomes true once nativeStart returns a non-negative code; resumed is true between
     * onResume and onPause, and startHost does nothing while it is false.
     */
    private boolean started, resumed;
    /** Mode and aspect the running game was started with; startedAspect is -1 before the start. */

    boolean startedHandheld;
    /**
     * With -1, d3RenderSize returns null and applyAspectLayout treats the game as not yet started.
     */
    int startedAspect = -1;
    private boolean legacyStorageAsked;
    /**
     * True while the import thread copies files; startHost and ensureImported return early until
     * the thread clears it on the UI thread.
     */
    private boolean importing;
    /**
     * Set right after System.loadLibrary succeeds; most paths that call native methods before the
     * start check it first.
     */
    private boolean libraryLoaded;
    private DoomPadView doomPad;
    private D3PadView d3Pad;
    private TouchOverlay touchOverlay;
    private FrontMenu front;
    private VkDrivers drivers;
    private UpdateNotice updates;
    /** Numbers under the orbs. Only for TL2. */
    private Tl2OrbNumbers orbNumbers;
    /** Texture replacement. Only for TL2. */
    private Tl2Textures textures;
    /** Whether the question about the textures has already been asked in this boot cycle. */
    private boolean texturesAsked;
    /**
     * Last device list written to logcat, so updatePadVisibility logs only when the list changes.
     */
    private String lastInputDevices;
    /**
     * One buffer reused by frameStats, so every caller receives the same array, refilled by
     * nativeFrameStats on each call.
     */
    private final float[] gearStats = new float[4];
    /**
     * Ids of devices that have sent controller input; updatePadVisibility hides the on-screen pad
     * only for these.
     */
    private final java.util.Set<Integer> usedPads = new java.util.HashSet<>();

    @Override
    protected void onCreate(android.os.Bundle savedInstanceState) {
        // The debug-only art dump renders the overlay art into files/dm/artdump and finishes
        // before any game setup.
        super.onCreate(savedInstanceState);
        org.lorvolin.port135787.Entry.show(this);
        if (BuildConfig.DEBUG && getIntent().getBooleanExtra("dmArtDump", false)) {
            try {
                new TouchOverlay(this, null, null).dumpArt(
                        new java.io.File(getFilesDir(), "dm/artdump"));
            } catch (java.io.IOException e) {
                android.util.Log.e("dm", "art dump: " + e);
            }
            finish();
            return;
        }
        // Set before the rest of the setup so native callbacks and the mod thread can find this
        // activity.
        current = new WeakReference<>(this);
        drivers = new VkDrivers(this);
        // The update checker exists only under TL2; updates() and checkUpdates report false or do
        // nothing otherwise.
        if (TL2) updates = new UpdateNotice(new Updates());
        // Before checkLastRun, whose toast reads the language through d3Ui.
        moveUiLang();// control language from previous versions
        // Runs once per process because checkLastRun guards on the static crashHandlerInstalled.
        if (DOOM) checkLastRun();
        displays = getSystemService(DisplayManager.class);
        // A null handler delivers the display and input-device callbacks on this thread's looper,
        // the main thread here.
        if (displays != null) displays.registerDisplayListener(this, null);
        inputs = getSystemService(InputManager.class);
        if (inputs != null) inputs.registerInputDeviceListener(this, null);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // renderer can use the entire surface, including the notch area
        getWindow().getAttributes().layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS;
        // Lets the content draw behind the system bars; immersiveBars then hides them.
        getWindow().setDecorFitsSystemWindows(false);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.BLACK));
        view = new SurfaceView(this);
        view.getHolder().addCallback(this);
        gameFrame = new FrameLayout(this);
        gameFrame.addView(view, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // True in this build through D3; the frame gets a black background and the surface is
        // refitted.
        if (XC2 || D3) {
            gameFrame.setBackgroundColor(Color.BLACK);
            // refit the surface when the frame changes size
            gameFrame.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> {
                // Only a change of width or height refits, for example a rotation from 2400x1080
                // to 1080x2400; a pure move with the same size does not.
                if (r - l != or - ol || b - t != ob - ot) applyAspectLayout();
            });
        }
        // The frame is the first content; error and text screens replace it later, and startHost
        // puts it back.
        setContentView(gameFrame);
        immersiveBars();
        // On API 33 and later the system back gesture goes to backPressed through the dispatcher;
        // older versions reach it through onBackPressed.
        if (DOOM && android.os.Build.VERSION.SDK_INT >= 33)
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    android.window.OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::backPressed);
    }

    /** Back goes to the front menu once the game runs; otherwise the activity finishes. */
    private void backPressed() {
        // front exists only after startHost has created a pad, and started requires nativeStart to
        // have succeeded; in any other state back closes the activity.
        if (front != null && started) front.back();
        else finish();
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onBackPressed() {
        // With DOOM set, the old back key path also ends in backPressed instead of the default
        // finish.
        if (DOOM) backPressed();
        else super.onBackPressed();
    }

    /* FrontMenu.Host */

    @Override
    public FrontMenu frontMenu() {
        return front;
    }

    @Override
    public boolean ready() {
        return started;
    }

    @Override
    public void hold(boolean on) {
        // Before the library is loaded there is no native side to pause, so the request is
        // dropped.
        if (!libraryLoaded) return;
        try {
            nativeHold(on);
        } catch (UnsatisfiedLinkError e) {
            android.util.Log.e("dm", "nativeHold missing: the game is not paused (" + e.getMessage() + ")");
        }// if the symbol is missing, the game is not paused.
    }

    @Override
    public void gameSettings() {
        new GearSettings(this).show();
    }

    @Override
    public String[] portRows() {
        // The row array is read by index in portRow: 0 is mods, 1 is textures.
        if (!TL2) return null;
        String mods = Ui.t(this, "Моды…", "Mods…");
        // The textures row appears only after startHost has created textures and
        // Tl2Textures.wanted agrees.
        return textures == null || !Tl2Textures.wanted(this)
                ? new String[]{mods} : new String[]{mods, textures.label()};
    }

    @Override
    public void portRow(int i) {
        // Both rows post their work to the UI thread; the mods row opens the mods list over a
        // fresh GearSettings.
        if (TL2 && i == 0) runOnUiThread(() ->
                Tl2Gear.showMods(new GearSettings(this), null));
        if (TL2 && i == 1 && textures != null) {
            runOnUiThread(() -> {
                // The front menu is closed first so the texture flow is not shown under it.
                if (front != null) front.close();
                textures.fromMenu();
            });
        }
    }

    @Override
    public FrontMenu.Saves saves() {
        // With DOOM, saves are copied between files/save and a public "saves" folder:
        // GameFolder.writable first, then the app's external files directory, then the default
        // game folder.
        if (saves == null && DOOM) {
            java.io.File pub = GameFolder.writable(this, "saves");
            java.io.File ext = getExternalFilesDir(null);
            saves = new SaveTransfer(this, new java.io.File(getFilesDir(), "save"),
                    pub != null ? pub : ext != null ? new java.io.File(ext, "saves")
                            : new java.io.File(GameFolder.defaultDir(), "saves"));
        }
        // Fallback for builds without DOOM, or when the branch above was skipped.
        if (saves == null) saves = SaveTransfer.forGame(this, DATA_DIR);
        return saves;
    }

    @Override
    public java.io.File driverImportDir() {
        // Driver files to import are looked up in "drivers" inside the resolved game folder.
        return new java.io.File(GameFolder.dir(this), "drivers");
    }

    @Override
    public boolean updates() {
        return updates != null;
    }

    @Override
    public void checkUpdates() {
        if (updates != null) updates.checkNow();
    }

    @Override
    public void quit() {
        android.util.Log.i("dm", "[java] quit from the pause menu");
        // Order matters: the session is closed and the live logcat stopped before the native side
        // quits, then boot logs are mirrored and the process exits, so nothing of this run
        // survives.
        if (DOOM) CrashLog.sessionEnd(this);
        CrashLog.stopLiveLogcat();
        try {
            // A missing nativeQuit symbol is ignored so the quit still completes.
            if (libraryLoaded) nativeQuit();
        } catch (UnsatisfiedLinkError ignored) {
        }
        if (DOOM && libraryLoaded) CrashLog.mirrorBootLogs(this);
        finishAndRemoveTask();
        System.exit(0);
    }

    /** "Restart the game": RestartActivity starts a fresh process, this one quits. */
    void restartGame() {
        android.util.Log.i("dm", "[java] restart asked");
        try {
            // The current pid travels with the intent to RestartActivity; quit() then ends this
            // process.
            startActivity(new android.content.Intent(this, RestartActivity.class)
                    .putExtra("pid", android.os.Process.myPid()));
        } catch (RuntimeException e) {
            android.util.Log.e("dm", "[java] restart: " + e);
        }
        quit();
    }

    @Override
    public void immersive() {
        immersiveBars();
    }

    /** Save import from the public folder, via SaveTransfer. */
    private void applyPendingImport() {
        // A null result means nothing was imported; a leading "!" is stripped before the toast, so
        // "!failed" shows as "failed".
        String imp = ((SaveTransfer) saves()).applyPending();
        if (imp != null)
            android.widget.Toast.makeText(this, imp.startsWith("!") ? imp.substring(1) : imp,
                    android.widget.Toast.LENGTH_LONG).show();
    }

    @Override
    public String gameName() {
        // TL2 is true in this build, so the first name is returned.
        return TL2 ? "Torchlight II" : "Diablo III";
    }

    @Override
    public int modeKind() {
        return 1;
    }

    @Override
    public boolean docked() {
        try {
            // Once the game runs, the native mode decides (0 is handheld); before that, or if the
            // symbol is missing, the stored preference decides.
            if (libraryLoaded && started) return nativeOpmode() != 0;
        } catch (UnsatisfiedLinkError ignored) {
        }
        // With no "handheld" preference stored the default false makes this return true, that is
        // docked.
        return !doomPrefs().getBoolean("handheld", false);
    }

    @Override
    public boolean setDocked(boolean on) {
        try {
            // If the library is not loaded or the symbol is missing, this throws
            // UnsatisfiedLinkError and the method returns false without touching the preference.
            nativeSetOpmode(on ? 1 : 0);
        } catch (UnsatisfiedLinkError e) {
            android.util.Log.e("dm", "nativeSetOpmode missing: " + e.getMessage());
            return false;
        }
        // The preference stores the opposite of on, so setDocked(true) writes handheld=false.
        doomPrefs().edit().putBoolean("handheld", !on).apply();
        // Keeps d3RenderSize in step with the new mode.
        startedHandheld = !on;
        android.util.Log.i("dm", "[java] Switch mode -> " + (on ? "docked" : "handheld"));
        return true;
    }

    UpdateNotice updateNotice() {
        return updates;
    }

    /** Crumbs logged before nativeStart are kept here and passed to the native log afterwards. */
    private static volatile boolean nativeLogReady;// set once nativeStart has returned
    /**
     * Holds at most 64 lines, filled only while nativeLogReady is false.
     */
    private final java.util.ArrayList<String> pendingCrumbs = new java.util.ArrayList<>();

    @Override
    public void crumb(String s) {
        // After nativeStart the line goes to the native log; if that throws, the line falls
        // through to logcat.
        if (nativeLogReady) {
            try {
                nativeLog(s);
                return;
            } catch (Throwable ignored) {
            }
        }
        android.util.Log.i("dm", "[java] " + s);
        // Lines are buffered only before the native log is ready, and past 64 they reach logcat
        // only.
        if (!nativeLogReady && pendingCrumbs.size() < 64) pendingCrumbs.add(s);
    }

    /** Passes the crumbs collected before nativeStart to the native log. */
    private void flushCrumbs() {
        // The loop walks a copy, so crumb may add to or clear pendingCrumbs during the replay
        // without disturbing it.
        java.util.ArrayList<String> pending = new java.util.ArrayList<>(pendingCrumbs);
        pendingCrumbs.clear();
        for (String s : pending) crumb(s);
    }

    /** The native log of this session, else the boot log. */
    private static java.io.File currentLog(Context c) {
        // The native path is trusted only after nativeStart and when non-empty; otherwise the boot
        // log from CrashLog is returned.
        if (nativeLogReady) try {
            String p = nativeLogPath();
            if (p != null && !p.isEmpty()) return new java.io.File(p);
        } catch (Throwable ignored) {
        }
        return CrashLog.bootLog(c);
    }

    /** Crash handler, report about the previous run, live logcat. */
    private void checkLastRun() {
        Context app = getApplicationContext();
        // The flag is static, so the handler is installed once per process even when the activity
        // is recreated.
        if (!crashHandlerInstalled) {
            crashHandlerInstalled = true;
            // The previous handler is kept so that the default crash handling still runs after the
            // report is written.
            Thread.UncaughtExceptionHandler prev = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
                try {
                    String what = "Java exception on thread \"" + t.getName() + "\": "
                            + e;
                    // The exception text also goes to the native log once that log exists, so both
                    // logs record the crash.
                    if (nativeLogReady) try {
                        nativeLog(what);
                    } catch (Throwable ignored) {
                    }
                    // Writes the report with the exception, its stack trace and the current log
                    // file, then closes the session.
                    CrashLog.writeNow(app, what, CrashLog.stackTrace(e), currentLog(app));
                    CrashLog.sessionEnd(app);
                } catch (Throwable x) {
                    android.util.Log.e("dm", "crash log: " + x);
                }
                // Without a previous handler, the process kills itself and exits with code 10.
                if (prev != null) prev.uncaughtException(t, e);
                else {
                    android.os.Process.killProcess(android.os.Process.myPid());
                    System.exit(10);
                }
            });
            // The callback may arrive off the UI thread, so the crumb and the toast naming the
            // last crash report are posted to it.
            String last = CrashLog.checkPrevious(app, (f, why) -> runOnUiThread(() -> {
                if (f != null) {
                    crumb("crash report of the last run written: " + f.getAbsolutePath());
                    android.widget.Toast.makeText(app, d3Ui().getString(
                            R.string.d3_toast_last_crash, f.getAbsolutePath()),
                            android.widget.Toast.LENGTH_LONG).show();
                }
            }));
            // A summary of the previous run, if CrashLog returns one, goes into the log as a
            // crumb.
            if (last != null) crumb(last);
            // Started once per process, together with the handler.
            CrashLog.startLiveLogcat(app);
        }
    }

    /**
     * Static so the handler is installed once per process, not once per activity.
     */
    private static boolean crashHandlerInstalled;
    /**
     * Static so a repeated identical error does not write another report; folderApplied clears it
     * before a new attempt.
     */
    private static String lastStartError;

    /** The start error screen has been shown: note it in the log and write a report.
     *  @return the report file, whose path is shown to the player. */
    private java.io.File startErrorReport(String message) {
        // The report path is fetched first so it can be returned even when the message repeats.
        java.io.File f = CrashLog.report(this);
        if (message.equals(lastStartError)) return f;
        lastStartError = message;
        crumb("start error shown: " + message.replace('\n', ' '));
        Context app = getApplicationContext();
        java.io.File log = currentLog(this);
        CrashLog.sessionEnd(this);
        // The report is written on a background thread after a 300 ms pause, with the log file
        // captured beforehand on the UI thread.
        new Thread(() -> {
            try {
                Thread.sleep(300);
            } catch (InterruptedException ignored) {
            }
            CrashLog.writeNow(app, "start error: " + message, null, log);
        }, "dm-crashlog").start();
        return f;
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        if (!DOOM) return;
        // Only levels at or above TRIM_MEMORY_RUNNING_MODERATE are logged, and the crumb notes
        // whether the game was running.
        if (level >= android.content.ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE)
            crumb("trim memory level " + level + (started ? "" : " (game not started)"));
    }

    @SuppressWarnings("deprecation")
    private void immersiveBars() {
        // Called again on resume, on regaining focus and after dialogs close, because a swipe or a
        // dialog can bring the bars back.
        WindowInsetsController c = getWindow().getInsetsController();
        if (c != null) {
            c.hide(WindowInsets.Type.systemBars());
            c.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);// a swipe shows the bars for a moment
        }
    }

    /**
     * All files access is needed before the game can start; without it a text screen
     * leads the player to the settings.
     */
    private boolean ensureFileAccess() {
        // Returns true at once when all-files access is granted; otherwise the content becomes a
        // text screen and false stops startHost until the next onResume.
        if (SaveTransfer.allFilesAccess(this)) return true;
        boolean legacy = false;
        // legacy is false here, so the runtime permission request is skipped.
        if (legacy && !legacyStorageAsked) {
            legacyStorageAsked = true;
            requestPermissions(LEGACY_STORAGE, 1);
        }
        TextView t = new TextView(this);
        // With D3 set the text comes from the resources of the chosen UI language.
        t.setText(D3 ? d3Ui().getString(R.string.d3_start_permission)
                : getString(R.string.dmAndroidPermission));
        t.setTextSize(20);
        t.setPadding(64, 64, 64, 64);
        // With legacy false, a tap opens the system page that grants all-files access to this
        // package.
        t.setOnClickListener(v -> {
            if (!legacy) startActivity(new android.content.Intent(
                    android.provider.Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                    android.net.Uri.parse("package:" + getPackageName())));
            else if (shouldShowRequestPermissionRationale(
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
                requestPermissions(LEGACY_STORAGE, 1);
            else startActivity(new android.content.Intent(
                    android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    android.net.Uri.parse("package:" + getPackageName())));
        });
        setContentView(t);
        return false;
    }

    /**
     * Returns null on any I/O error, including a missing file, which callers treat as no pack.
     */
    private static String readText(java.io.File f) {
        try {
            return new String(java.nio.file.Files.readAllBytes(f.toPath()),
                    java.nio.charset.StandardCharsets.UTF_8);
        } catch (java.io.IOException e) {
            return null;
        }
    }

    /** The PRODUCT line of pack_info.txt. */
    private static String packProduct(String info) {
        // Splits on "\n" and returns the first PRODUCT value trimmed; for "NAME=a\nPRODUCT= 1.2 "
        // it returns "1.2", and for null input or no such line it returns null.
        if (info != null)
            for (String line : info.split("\n"))
                if (line.startsWith("PRODUCT=")) return line.substring(8).trim();
        return null;
    }

    private boolean ensureImported(java.io.File source) {
        // A second call while the import thread runs returns false and starts nothing.
        if (importing) return false;
        java.io.File runtime = new java.io.File(getFilesDir(), "dm");
        String want = readText(new java.io.File(source, "pack_info.txt"));
        String have = readText(new java.io.File(runtime, "pack_info.txt"));
        // An import happens when the source has a pack_info.txt whose text differs from the
        // installed one, including when nothing is installed yet.
        if (want != null && !want.equals(have)) {
            String product = packProduct(want);
            // The source product must equal one fixed build string; otherwise an error screen is
            // shown and nothing is copied.
            if (!"3.3.94012-r44".equals(product)) {
                showStartError(getString(R.string.dmAndroidImportVersion, product));
                return false;
            }
            // Set before the thread starts so that re-entries of startHost return while it copies.
            importing = true;
            TextView t = new TextView(this);
            t.setTextSize(20);
            t.setPadding(64, 64, 64, 64);
            t.setText(getString(R.string.dmAndroidImporting, 0));
            setContentView(t);
            new Thread(() -> {
                String error = null;
                try {
                    // Progress arrives on the import thread and is posted to the UI thread to
                    // update the percentage text.
                    importPack(source, runtime,
                            pct -> runOnUiThread(() -> t.setText(getString(R.string.dmAndroidImporting, pct))));
                } catch (java.io.IOException e) {
                    // Some IOExceptions carry no message; toString then supplies at least the
                    // class name.
                    error = e.getMessage() != null ? e.getMessage() : e.toString();
                }
                String failure = error;
                runOnUiThread(() -> {
                    // Cleared on the UI thread before startHost runs again, so the guard in
                    // startHost lets it pass.
                    importing = false;
                    if (failure != null) showStartError(getString(R.string.dmAndroidImportFailed, failure));
                    else startHost();
                });
            }, "dm-import").start();
            // The caller stops here; the thread's final step resumes the start.
            return false;
        }
        String product = packProduct(have);
        // With nothing new to import, an installed pack of another product still blocks the start;
        // with neither file present the method returns true.
        if (have != null && !"3.3.94012-r44".equals(product)) {
            showStartError(getString(R.string.dmAndroidImportVersion, product));
            return false;
        }
        return true;
    }

    @FunctionalInterface
    private interface Progress {
        /**
         * Receives whole percentages from 0 to 100, once per change.
         */
        void percent(int value);
    }

    /** Copies the items into import.part first, then moves them into place. */
    private static void importPack(java.io.File source, java.io.File runtime, Progress progress)
            throws java.io.IOException {
        // Every item is checked before anything is deleted, so a missing item fails with the
        // runtime folder untouched.
        for (String item : IMPORT_ITEMS)
            if (!new java.io.File(source, item).exists())
                throw new java.io.IOException("missing " + item);
        java.io.File part = new java.io.File(runtime, "import.part");
        // Removes a staging folder left by an earlier import that was cut short.
        deleteTree(part);
        long total = 0;
        // The total size drives the percentage; a folder that cannot be listed counts as 0 bytes.
        for (String item : IMPORT_ITEMS) total += treeSize(new java.io.File(source, item));
        final long sum = total;
        // One-element arrays let the lambda below update the counters, since it cannot assign
        // local variables.
        final long[] done = {0};
        final int[] shown = {-1};
        // One 1 MiB buffer is shared by every file copy of this import.
        byte[] buf = new byte[1 << 20];
        for (String item : IMPORT_ITEMS)
            copyTree(new java.io.File(source, item), new java.io.File(part, item), buf, n -> {
                done[0] += n;
                // Math.max(1, sum) avoids a division by zero when every item is empty; 250 MB done
                // of 1000 MB gives 25.
                int pct = (int) (done[0] * 100 / Math.max(1, sum));
                // Reported only when the whole percent changes, so at most 101 updates reach the
                // UI.
                if (pct != shown[0]) {
                    shown[0] = pct;
                    progress.percent(pct);
                }
            });
        // The swap starts only after every copy has finished, so a copy error leaves the installed
        // items as they were.
        for (String item : IMPORT_ITEMS) {
            java.io.File from = new java.io.File(part, item), to = new java.io.File(runtime, item);
            deleteTree(to);
            if (!from.renameTo(to)) throw new java.io.IOException("rename " + item);
        }
        // The now empty staging folder is removed last.
        deleteTree(part);
    }

    private static long treeSize(java.io.File f) {
        // A plain file contributes its length; a missing file contributes 0.
        if (!f.isDirectory()) return f.length();
        long n = 0;
        java.io.File[] list = f.listFiles();
        // An unreadable directory gives a null list and counts as 0 bytes.
        if (list != null) for (java.io.File c : list) n += treeSize(c);
        return n;
    }

    @FunctionalInterface
    private interface Copied {
        /**
         * Called once per chunk written, with its byte count.
         */
        void bytes(long n);
    }

    private static void copyTree(java.io.File from, java.io.File to, byte[] buf, Copied copied)
            throws java.io.IOException {
        // A directory is recreated at the target and its children are copied into it one by one.
        if (from.isDirectory()) {
            if (!to.isDirectory() && !to.mkdirs()) throw new java.io.IOException("mkdir " + to.getName());
            java.io.File[] list = from.listFiles();
            // A directory that cannot be listed fails the import instead of being copied as empty.
            if (list == null) throw new java.io.IOException("list " + from.getName());
            for (java.io.File c : list) copyTree(c, new java.io.File(to, c.getName()), buf, copied);
            return;
        }
        java.io.File dir = to.getParentFile();
        // Parent folders are created on demand, so a single file can be copied into a new tree.
        if (dir != null && !dir.isDirectory() && !dir.mkdirs())
            throw new java.io.IOException("mkdir " + dir.getName());
        try (java.io.InputStream in = new java.io.FileInputStream(from);
             java.io.OutputStream out = new java.io.FileOutputStream(to)) {
            int n;
            // Each chunk is reported right after it is written, feeding the progress counter in
            // importPack.
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
                copied.bytes(n);
            }
        }
    }

    static void deleteTree(java.io.File f) throws java.io.IOException {
        // Children are deleted first so each directory is empty when its own delete runs.
        java.io.File[] list = f.isDirectory() ? f.listFiles() : null;
        if (list != null) for (java.io.File c : list) deleteTree(c);
        // A path that does not exist is left alone; a delete that fails throws with the name of
        // the file.
        if (f.exists() && !f.delete()) throw new java.io.IOException("delete " + f.getName());
    }

    SharedPreferences doomPrefs() {
        // One preference file holds the mode, aspect and graphics settings, and once also held
        // ui_lang, which moveUiLang moves out.
        return getSharedPreferences("doom_graphics", MODE_PRIVATE);
    }

    /* ==== GearHost ==== */

    @Override
    public Activity activity() {
        return this;
    }

    @Override
    public String dataDirName() {
        return FRONT_DATA_DIR;
    }

    @Override
    public android.content.SharedPreferences gamePrefs() {
        return doomPrefs();
    }

    @Override
    public FrontMenu.Pad pad() {
        // The D3 pad takes precedence when both pads exist.
        return d3Pad != null ? d3Pad : doomPad;
    }

    @Override
    public FrontMenu front() {
        return front;
    }

    @Override
    public boolean libraryLoaded() {
        return libraryLoaded;
    }

    @Override
    public boolean started() {
        return started;
    }

    @Override
    public VkDrivers drivers() {
        return drivers;
    }

    @Override
    public java.util.List<GearSettings.Section> gearSections(GearSettings g) {
        return Tl2Gear.sections(this, g);
    }

    @Override
    public String driverStatus() {
        return nativeDriverStatus();
    }

    @Override
    public float[] frameStats() {
        try {
            // If nativeFrameStats throws, only slot 0 is reset to 0; the other slots keep their
            // earlier values.
            nativeFrameStats(gearStats);
        } catch (Throwable ignored) {
            gearStats[0] = 0f;
        }
        return gearStats;
    }

    void showDoomSettings() {
        new GearSettings(this).show();
    }

    @Override
    protected void onActivityResult(int request, int result, android.content.Intent data) {
        super.onActivityResult(request, result, data);
        // A cancelled pick or a result without data reaches DriverManager as a null Uri.
        if (request == driverZipRequest()) {// a driver has been picked
            android.net.Uri u = (result == android.app.Activity.RESULT_OK && data != null)
                    ? data.getData() : null;
            DriverManager.picked(this, u);
        }
        // Any other request code ends here; only the game folder picker goes on.
        if (request != REQ_FOLDER) return;
        android.net.Uri u = result == android.app.Activity.RESULT_OK && data != null
                ? data.getData() : null;
        if (u == null) {
            crumb("game folder picker: cancelled");
            return;
        }
        // fromTreeUri returns null when the chosen tree cannot be mapped to a storage path, and
        // the player is told so.
        java.io.File f = GameFolder.fromTreeUri(this, u);
        crumb("game folder picker: " + u + " -> " + (f != null ? f.getAbsolutePath()
                : "not a storage path"));
        if (f == null) {
            new android.app.AlertDialog.Builder(this)
                    .setTitle(d3Ui().getString(R.string.folder_title))
                    .setMessage(d3Ui().getString(R.string.folder_not_path))
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
            return;
        }
        applyFolderChoice(f);
    }

    /** Move the control language from the doomPrefs to the common store. */
    private void moveUiLang() {
        android.content.SharedPreferences old = doomPrefs();
        // With no old key there is nothing to move.
        if (!old.contains("ui_lang")) return;
        android.content.SharedPreferences common = getSharedPreferences("front", MODE_PRIVATE);
        // The copy is made only if the shared store has no value, so a newer choice there wins;
        // the old key is removed either way, so the move happens at most once.
        if (!common.contains("ui_lang")) common.edit().putString("ui_lang", old.getString("ui_lang", "")).apply();
        old.edit().remove("ui_lang").apply();
    }

    static String hardwareSummary() {
        return VkDrivers.hardwareSummary();
    }

    static String readSmall(java.io.File f) throws java.io.IOException {
        return VkDrivers.readSmall(f);
    }

    /** Render size for the screen size sw x sh: wide stretches the width to the screen's form factor. */
    static int[] d3RenderSize(boolean wide, boolean handheld, int sw, int sh) {
        if (TL2) {
            int w = 1920;
            // The widening applies only to screens wider than 16:9; multiplying as long keeps sw *
            // 9 and sh * 16 from overflowing.
            if (wide && sw > 0 && sh > 0 && (long) sw * 9 > (long) sh * 16)
                w = (int) Math.min(3840L, Math.round(sw * 1080.0 / sh / 16) * 16L);
            // A result of 1920 or less keeps the standard sizes, 1280x720 handheld or 1920x1080
            // docked.
            if (w <= 1920) return handheld ? new int[]{1280, 720} : new int[]{1920, 1080};
            // Handheld scales the width by 2/3 and rounds to a multiple of 16: 2400 gives (1600 +
            // 8) / 16 * 16 = 1600, so 1600x720.
            return handheld ? new int[]{(w * 2 / 3 + 8) / 16 * 16, 720} : new int[]{w, 1080};
        }
        int w = 1600;
        if (wide && sw > 0 && sh > 0 && (long) sw * 9 > (long) sh * 16) {
            // The other branch starts from a 900-line height: 2400x1080 gives round(2000 / 8) * 8
            // = 2000, capped at 4096.
            long bw = Math.round(sw * 900.0 / sh / 8) * 8;
            if (bw > 4096) bw = 4096;
            // Rounds to a multiple of 16 and caps at 3200: (8 + 2000) / 16 * 16 = 2000.
            w = (int) Math.min(3200L, (8 + bw) / 16 * 16);
        }
        if (w <= 1600) return handheld ? new int[]{1280, 720} : new int[]{1600, 900};
        // Handheld takes 4/5 of the width rounded to 16: 2000 gives (1600 + 8) / 16 * 16 = 1600,
        // so 1600x720.
        return handheld ? new int[]{(w * 4 / 5 + 8) / 16 * 16, 720} : new int[]{w, 900};
    }

    int[] screenSize() {
        return GearDisplay.screenSize(this);
    }

    /** The size of the rendering: null - the game has not started. */
    int[] d3RenderSize() {
        // Only a running game has a render size; aspect 2 asks for the widened width.
        if (startedAspect < 0) return null;
        int[] sc = screenSize();
        return d3RenderSize(startedAspect == 2, startedHandheld, sc[0], sc[1]);
    }

    android.view.SurfaceView gameSurface() {
        return view;
    }

    /** Context in the chosen UI language, or this one when none is chosen. */
    Context d3Ui() {
        // An empty ui_lang returns this activity, so the system language applies; otherwise a new
        // configuration context with, for example, "ru" is built on each call.
        String l = getSharedPreferences("front", MODE_PRIVATE).getString("ui_lang", "");
        if (l.isEmpty()) return this;
        android.content.res.Configuration c =
                new android.content.res.Configuration(getResources().getConfiguration());
        c.setLocale(java.util.Locale.forLanguageTag(l));
        return createConfigurationContext(c);
    }

    private static volatile int tl2ModsState;// 0 - we haven't started the preparation yet, 1 - the preparation is going on, 2 - it is over

    private void prepareTl2Mods() {
        // Set to 1 before anything else so that startHost re-entries return while the preparation
        // runs.
        tl2ModsState = 1;
        Context ui = d3Ui();// in the current language
        Context app = getApplicationContext();
        android.content.SharedPreferences p = doomPrefs();
        // The dialog appears only when something is pending; it cannot be cancelled, so the
        // preparation runs to the end.
        int todo = Tl2Mods.pending(this, p);
        android.app.AlertDialog dialog = todo == 0 ? null
                : new android.app.AlertDialog.Builder(this)
                .setTitle(ui.getString(R.string.tl2_mods_title))
                .setMessage(ui.getString(R.string.tl2_mods_preparing, 1, todo, ""))
                .setCancelable(false)
                .show();
        new Thread(() -> {
            Tl2Mods.Outcome outcome = Tl2Mods.prepare(app, p,
                    (done, total, name) -> {
                        if (dialog != null) runOnUiThread(() -> dialog.setMessage(
                                ui.getString(R.string.tl2_mods_preparing,
                                        Math.min(done + 1, Math.max(1, total)), total, name)));
                    });
            runOnUiThread(() -> {
                if (dialog != null) try {
                    dialog.dismiss();
                } catch (RuntimeException ignored) {
                }
                // At most 40 log lines from the preparation become crumbs.
                for (int i = 0; i < Math.min(40, outcome.log.size()); i++)
                    crumb("[tl2 mods] " + outcome.log.get(i));
                // Failed mods are joined with "; " in one long toast; the start goes on anyway.
                if (!outcome.failed.isEmpty())
                    android.widget.Toast.makeText(app, ui.getString(
                                    R.string.tl2_mods_failed, android.text.TextUtils.join("; ", outcome.failed)),
                            android.widget.Toast.LENGTH_LONG).show();
                // The state becomes 2 before startHost runs, so it passes the mod stage, and the
                // activity is fetched from current in case this one was replaced meanwhile.
                tl2ModsState = 2;
                DmActivity a = current.get();
                if (a != null) a.startHost();
            });
        }, "tl2-mods").start();
    }

    /** Fits the surface into the frame by the aspect setting. */
    void applyAspectLayout() {
        // Returns unless XC2 or D3 is set and the surface and frame exist; the work itself is
        // posted to the UI thread.
        if ((!XC2 && !D3) || view == null || gameFrame == null) return;
        runOnUiThread(() -> {
            // Under XC2 a wide start forces 2; otherwise the stored "aspect" decides, with its
            // default chosen by XC2.
            int mode = (XC2 && startedAspect == 2)
                    ? 2 : doomPrefs().getInt("aspect", XC2 ? ASPECT_DEFAULT : D3_ASPECT_DEFAULT);
            if (D3)
                mode = startedAspect == 2 || (TL2 && startedAspect < 0 && mode == 2)
                        ? 2 : mode == 2 ? 0 : mode;
            // The last argument is true only for mode 0.
            GearDisplay.fitSurface(view, gameFrame, mode == 0);
        });
    }

    private void startHost() {
        // A failure reported by native code takes precedence over every other stage, so the error
        // screen is shown again on each resume.
        if (bootFailure != 0) {
            showBootFailure();
            return;
        }
        // Any of these makes the call a no-op: already running, import in progress, or not
        // resumed.
        if (started || importing || !resumed) return;
        if (!ensureFileAccess()) return;
        java.io.File downloads = android.os.Environment.getExternalStoragePublicDirectory(
                android.os.Environment.DIRECTORY_DOWNLOADS);

        // Without DOOM, the pack in Downloads is imported first; while that is needed, or fails,
        // the start stops here.
        if (!DOOM && !libraryLoaded
                && !ensureImported(new java.io.File(downloads, "S2X/D2R Mobile/android"))) return;

        if (DOOM && !libraryLoaded) {
            // The game folder is resolved before the library loads, so missing files show the
            // folder screen instead of a start failure.
            GameFolder.Result r = GameFolder.resolve(this);
            logFolder(r);
            if (r.dir == null) {
                // Maps the best folder state onto the nativeStart codes (NO_MODULES -> -3,
                // NO_SHADERS -> -4, else -2), so both paths show the same missing-files message.
                showFolderError(r.best() == GameFolder.NO_MODULES ? -3
                        : r.best() == GameFolder.NO_SHADERS ? -4 : -2, r);
                return;
            }
            // another folder is used, but tell the player that the chosen one does not work
            if (!r.saved.isEmpty() && !GameFolder.usable(r.savedState) && !folderNoticeShown) {
                folderNoticeShown = true;
                android.widget.Toast.makeText(this, d3Ui().getString(R.string.folder_unavailable,
                        r.saved, folderWhy(r.savedState), r.dir.getAbsolutePath()),
                        android.widget.Toast.LENGTH_LONG).show();
            }
        }
        // from this point on, the game frame is the content
        if (gameFrame.getParent() == null) setContentView(gameFrame);

        if (TL2 && !libraryLoaded && tl2ModsState != 2) {
            if (tl2ModsState == 0) prepareTl2Mods();
            return;// prepareTl2Mods calls startHost again when finished
        }
        if (!libraryLoaded) {
            java.io.File ext = getExternalFilesDir(null);
            java.io.File own = new java.io.File(getFilesDir(), "dm");
            // The runtime folder is files/dm unless its out/main.patched.bin is unreadable and
            // external storage exists; then the external "dm" folder is used.
            java.io.File runtime = !new java.io.File(own, "out/main.patched.bin").canRead()
                    && ext != null ? new java.io.File(ext, "dm") : own;
            try {
                // The path goes into the process environment before the library loads; if that
                // fails, the start stops with the storage message.
                android.system.Os.setenv("DM_DERIVED",
                        new java.io.File(runtime, "derived.tsv").getAbsolutePath(), true);
            } catch (android.system.ErrnoException e) {
                showStartError(getString(R.string.dmAndroidStorage));
                return;
            }

            if (DOOM) {
                // Pending save imports and the GearSettings environment are applied before the
                // library loads.
                applyPendingImport();
                GearSettings.applyEnv(this);
            }
            if (DOOM) {
                try {
                    android.content.pm.PackageInfo pi = getPackageManager()
                            .getPackageInfo(getPackageName(), 0);
                    // Builds a string such as "<package> <versionName> (<code>)", with " debug"
                    // appended in debug builds; any failure leaves the variable unset.
                    android.system.Os.setenv("DM_APP_VERSION",
                            getPackageName() + " " + pi.versionName + " ("
                                    + pi.getLongVersionCode() + ")"
                                    + (BuildConfig.DEBUG ? " debug" : ""), true);
                } catch (Exception ignored) {
                }
            }
            try {
                // A missing or broken library shows an error screen, and libraryLoaded stays
                // false.
                System.loadLibrary("dm");
                libraryLoaded = true;
            } catch (UnsatisfiedLinkError e) {
                showStartError(getString(R.string.dmAndroidLibrary));
                return;
            }

            // The native side receives the application context once, right after the load.
            nativeContext(getApplicationContext());
        }
        // One kind of pad is created, once: D3 gets D3PadView, and DOOM without D3 gets
        // DoomPadView.
        if (D3 && d3Pad == null) {
            d3Pad = new D3PadView(this);
            gameFrame.addView(d3Pad, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            updatePadVisibility();
        } else if (DOOM && !D3 && doomPad == null) {
            doomPad = new DoomPadView(this);
            gameFrame.addView(doomPad, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            updatePadVisibility();
        }

        // The front menu needs a pad, so it is built only once one exists.
        if (front == null && (d3Pad != null || doomPad != null))
            front = new FrontMenu(this, this, d3Pad != null ? d3Pad : doomPad, gameFrame);
        // Without DOOM, a touch overlay with localized labels is used instead of a pad.
        if (touchOverlay == null && !DOOM) {
            int[] gameIds = {R.string.dmAndroidAttack, R.string.dmAndroidSkill1,
                    R.string.dmAndroidSkill2, R.string.dmAndroidSkill3, R.string.dmAndroidSkill4,
                    R.string.dmAndroidPortal, R.string.dmAndroidPotion1,
                    R.string.dmAndroidPotion2, R.string.dmAndroidPotion3,
                    R.string.dmAndroidPotion4, R.string.dmAndroidMenu,
                    R.string.dmAndroidMap, R.string.dmAndroidMove, R.string.dmAndroidSwap,
                    R.string.dmAndroidDifficulty};
            int[] navIds = {R.string.dmConfirm, R.string.dmAndroidBack, R.string.dmAndroidAction,
                    R.string.dmAndroidBind, R.string.dmAndroidNext};
            String[] gameLabels = new String[gameIds.length];
            String[] navLabels = new String[navIds.length];
            for (int i = 0; i < gameIds.length; i++) gameLabels[i] = getString(gameIds[i]);
            for (int i = 0; i < navIds.length; i++) navLabels[i] = getString(navIds[i]);
            touchOverlay = new TouchOverlay(this, gameLabels, navLabels);
            // Only the display cutout insets are passed on, so controls avoid the notch on the
            // left, right and bottom.
            touchOverlay.setOnApplyWindowInsetsListener((v, ins) -> {
                android.graphics.Insets cutout = ins.getInsets(WindowInsets.Type.displayCutout());
                touchOverlay.setSafeInsets(cutout.left, cutout.right, cutout.bottom);
                return ins;
            });
            gameFrame.addView(touchOverlay, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            touchOverlay.requestApplyInsets();
        }
        // The textures helper is created once and reaches the game through running, hold and log.
        if (TL2 && textures == null) textures = new Tl2Textures(this, gameFrame, new Tl2Textures.Game() {
            @Override
            public boolean running() {
                return started;
            }

            @Override
            public void hold(boolean on) {
                DmActivity.this.hold(on);
            }

            @Override
            public void log(String line) {
                crumb(line);
            }
        });
        // While the helper holds the start, startHost returns; it is expected to call startHost
        // again.
        if (TL2 && !started && textures.holdingStart()) return;
        if (TL2 && !started && !texturesAsked) {
            texturesAsked = true;
            // The question is asked once per activity; when askAtStart returns true, startHost is
            // passed as the callback to continue later.
            if (textures.askAtStart(this::startHost)) return;
        }
        // Without a valid, sized surface the start waits; surfaceChanged calls startHost again.
        if (!view.getHolder().getSurface().isValid()
                || view.getWidth() <= 0 || view.getHeight() <= 0) return;

        java.io.File ext = getExternalFilesDir(null);
        if (ext == null) {
            showStartError(getString(R.string.dmAndroidStorage));
            return;
        }
        // The surface and its size reach the native side before nativeStart, followed by refresh
        // rate and rotation.
        nativeSurface(view.getHolder().getSurface(), view.getWidth(), view.getHeight());
        updateRefresh();
        java.io.File data = new java.io.File(downloads, "S2X/D2R Mobile/data");
        java.io.File earlier = new java.io.File(downloads, "data");
        // Falls back to an older Downloads/data folder when the newer one is missing.
        if (!data.isDirectory() && earlier.isDirectory()) data = earlier;

        // DOOM builds read game files from the resolved game folder; others read from the data
        // folder above.
        String src = DOOM ? GameFolder.dir(this).getAbsolutePath() : data.getAbsolutePath();
        if (DOOM) CrashLog.session(this, "fg");
        unpackWarmSeeds();
        // Passes the private files path, the external files path, the game data path and the
        // default locale as a language tag.
        int result = nativeStart(getFilesDir().getAbsolutePath(),
                ext.getAbsolutePath(), src, java.util.Locale.getDefault().toLanguageTag());

        // crumbs logged until now are kept in the java buffer.
        if (DOOM) {
            // Set right after nativeStart whatever the result, so the buffered crumbs and the
            // result code go to the native log.
            nativeLogReady = true;
            flushCrumbs();
            crumb("nativeStart " + result);
        }

        if (result < 0) {
            // Maps the known negative codes to messages; any other negative code maps to 0 and a
            // generic message that shows the number.
            int res = switch (result) {
                case -2 -> D3 ? R.string.d3_start_missing_data : R.string.dmAndroidMissingData;
                case -3 -> D3 ? R.string.d3_start_missing_modules : R.string.dmAndroidMissingModules;
                case -4 -> D3 ? R.string.d3_start_missing_shaders : R.string.dmAndroidMissingShaders;
                case -5 -> R.string.dmAndroidMissingConfig;
                case -9 -> R.string.dmAndroidMissingOverlay;
                case -10 -> R.string.dmAndroidInvalidOverlay;
                default -> 0;
            };
            // missing game files: offer the folder choice.
            if (DOOM && result >= -4 && result <= -2) {
                showFolderError(result, GameFolder.resolve(this));
                return;
            }
            showStartError(res == 0
                    ? getString(R.string.dmAndroidStartFailed, result)
                    : (D3 ? d3Ui() : this).getString(res));
            return;
        }
        // From here on, life-cycle callbacks pass focus states to the native side.
        started = true;
        if (TL2 && orbNumbers == null) {
            orbNumbers = new Tl2OrbNumbers(this, view, doomPrefs());
            // Inserted just above the surface, so it sits below the pads and overlays added
            // earlier.
            gameFrame.addView(orbNumbers, gameFrame.indexOfChild(view) + 1,
                    new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.MATCH_PARENT));
        }
        GameStateHint.install(this, resumed);
        PaceVote.install(this, resumed);
        if (touchOverlay != null) touchOverlay.setInputEnabled(true);
        // The update checker starts only after the drivers have finished their work with the
        // running surface.
        drivers.gameStarted(view, () -> {
            if (updates != null) updates.start();
        });
        // Focus levels used here: 3 on resume, 2 on start, 1 on stop, 0 on pause.
        nativeFocus(3);
    }

    /** Error screen instead of the game; DOOM builds also name the crash report. */
    private void showStartError(String message) {
        showStartError(message, false);
    }

    private void showStartError(String message, boolean folderButton) {
        // DOOM builds append the crash report path, and startErrorReport writes that report once
        // per distinct message.
        if (DOOM) message += "\n\n" + d3Ui().getString(R.string.d3_start_report)
                + startErrorReport(message).getAbsolutePath();
        TextView t = new TextView(this);
        t.setText(message);
        t.setTextSize(20);
        t.setPadding(64, 64, 64, 64);
        // Without the button, the text alone becomes the content.
        if (!folderButton) {
            setContentView(t);
            return;
        }
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.addView(t);
        Button b = new Button(this);
        // the folder can be fixed right on the error screen.
        b.setText(d3Ui().getString(R.string.folder_choose_start));
        // Opens the folder dialog without a callback, since no front menu row needs refreshing.
        b.setOnClickListener(v -> showFolderDialog(null));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(64, 0, 64, 64);
        box.addView(b, lp);
        // A scroll view keeps the button reachable below a long list of searched folders.
        ScrollView scroll = new ScrollView(this);
        scroll.addView(box);
        setContentView(scroll);
    }

    /** The last folder search written to the log; a search is only logged when it differs. */
    private static String folderLogged;

    /**
     * Limits the unusable-saved-folder toast to one per activity.
     */
    private boolean folderNoticeShown;

    private void logFolder(GameFolder.Result r) {
        String s = r.log();
        // Identical searches are skipped, so repeated startHost calls do not flood the log.
        if (s.equals(folderLogged)) return;
        folderLogged = s;
        for (String l : s.split("\n")) crumb(l);
    }

    /** Text for a folder state from GameFolder. */
    String folderWhy(int state) {
        Context ui = d3Ui();
        return switch (state) {
            case GameFolder.OK -> ui.getString(R.string.folder_why_ok);
            case GameFolder.MISSING -> ui.getString(R.string.folder_why_missing);
            case GameFolder.UNREADABLE -> ui.getString(R.string.folder_why_unreadable);
            case GameFolder.NO_ROMFS -> ui.getString(R.string.folder_why_romfs);
            case GameFolder.NO_MODULES -> ui.getString(R.string.folder_why_modules);
            // Every state not named above gets the shaders text.
            default -> ui.getString(R.string.folder_why_shaders);
        };
    }

    /** Start error for missing game files: the folders searched and why each one failed. */
    private void showFolderError(int code, GameFolder.Result r) {
        Context ui = d3Ui();
        // -4 and -3 pick their own heading; any other code uses the missing-data text.
        StringBuilder sb = new StringBuilder(ui.getString(code == -4
                ? R.string.d3_start_missing_shaders
                : code == -3 ? R.string.d3_start_missing_modules : R.string.d3_start_missing_data));
        sb.append("\n\n").append(ui.getString(R.string.folder_searched));
        // Each searched folder is listed with the reason it failed.
        for (GameFolder.Candidate c : r.all)
            sb.append("\n• ").append(c.dir.getAbsolutePath())
                    .append(" — ").append(folderWhy(c.state));
        showStartError(sb.toString(), true);
    }

    /** First line of the folder dialog: which folder is used and how it was found. */
    String folderLine() {
        Context ui = d3Ui();
        GameFolder.Result r = GameFolder.last();
        String saved = GameFolder.saved(this);
        // The "saved choice" origin picks the custom-folder text; any other origin is shown as
        // found automatically.
        String line = r != null && r.dir != null ? ui.getString(
                r.how.equals("saved choice") ? R.string.folder_custom_fmt : R.string.folder_auto_fmt,
                r.dir.getAbsolutePath())
                : ui.getString(R.string.folder_none);
        String used = r == null ? "" : r.saved;
        // While the game runs, a saved choice that differs from the folder in use is announced for
        // the next start; an empty choice reads as the automatic search.
        if (started && !saved.equals(used))
            line += "\n" + ui.getString(R.string.folder_next_fmt,
                    saved.isEmpty() ? ui.getString(R.string.folder_next_auto) : saved);
        return line;
    }

    /**
     * Run by folderApplied when a change is made while the game runs, so the caller's row can show
     * the new state.
     */
    private Runnable folderRowUpdate;

    /** The game folder dialog: system picker, manual path, reset to the automatic search. */
    void showFolderDialog(Runnable onDone) {
        Context ui = d3Ui();
        folderRowUpdate = onDone;
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(48, 24, 48, 0);
        TextView info = new TextView(this);
        info.setText(folderLine() + "\n\n" + ui.getString(R.string.folder_help)
                + "\n\n" + ui.getString(R.string.folder_sd_warning));
        box.addView(info);
        Button browse = new Button(this);
        browse.setText(ui.getString(R.string.folder_browse));
        box.addView(browse);
        EditText path = new EditText(this);
        path.setSingleLine(true);
        path.setHint(ui.getString(R.string.folder_path_hint));
        // a file path: no suggestions or autocorrection.
        path.setInputType(android.text.InputType.TYPE_CLASS_TEXT
                | android.text.InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
                | android.text.InputType.TYPE_TEXT_VARIATION_URI);
        String saved = GameFolder.saved(this);
        GameFolder.Result r = GameFolder.last();
        // The field starts with the saved path, else the last resolved folder, else the default
        // folder.
        path.setText(!saved.isEmpty() ? saved
                : (r != null && r.dir != null ? r.dir : GameFolder.defaultDir()).getAbsolutePath());
        box.addView(path);
        Button use = new Button(this);
        use.setText(ui.getString(R.string.folder_use_path));
        box.addView(use);
        Button reset = new Button(this);
        reset.setText(ui.getString(R.string.folder_reset));
        box.addView(reset);
        // Reset is enabled only when a saved choice exists.
        reset.setEnabled(!saved.isEmpty());
        ScrollView scroll = new ScrollView(this);
        scroll.addView(box);
        AlertDialog d = new AlertDialog.Builder(this)
                .setTitle(ui.getString(R.string.folder_title))
                .setView(scroll)
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        folderDialog = d;
        d.setOnDismissListener(x -> {
            if (folderDialog == d) folderDialog = null;
            // Bars hidden by immersive mode can come back with the dialog, so they are hidden
            // again if resumed.
            if (resumed) immersiveBars();
        });
        browse.setOnClickListener(v -> openFolderPicker());
        use.setOnClickListener(v -> {
            String p = path.getText().toString().trim();
            // An empty field does nothing.
            if (p.isEmpty()) return;
            // a relative path is taken from the external storage root.
            if (!p.startsWith("/")) p = new java.io.File(
                    android.os.Environment.getExternalStorageDirectory(), p).getAbsolutePath();
            applyFolderChoice(new java.io.File(p));
        });
        reset.setOnClickListener(v -> {
            crumb("game folder: reset to the automatic search (was " + GameFolder.saved(this) + ")");
            // Removing "game_dir" returns to the automatic search on the next resolve.
            GameFolder.prefs(this).edit().remove("game_dir").apply();
            folderApplied(null);
        });
        d.show();
    }

    /**
     * The system folder picker, no permissions needed.
     * Without a picker on the device a toast is shown. */

    private void openFolderPicker() {
        android.content.Intent intent = new android.content.Intent(
                android.content.Intent.ACTION_OPEN_DOCUMENT_TREE);
        // The picker opens at Downloads on primary storage.
        intent.putExtra(android.provider.DocumentsContract.EXTRA_INITIAL_URI,
                android.provider.DocumentsContract.buildDocumentUri(
                        "com.android.externalstorage.documents",
                        "primary:" + android.os.Environment.DIRECTORY_DOWNLOADS));
        try {
            startActivityForResult(intent, REQ_FOLDER);
        } catch (android.content.ActivityNotFoundException e) {
            // Devices without a document-tree picker get a toast instead of a crash.
            crumb("game folder picker: none on this phone");
            android.widget.Toast.makeText(this,
                    d3Ui().getString(R.string.folder_no_picker),
                    android.widget.Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Folder is selected: check, save, feedback.
     */
    private void applyFolderChoice(java.io.File picked) {
        // The picked path is normalized first, and the log shows both paths when they differ.
        java.io.File d = GameFolder.normalize(picked);
        int st = GameFolder.check(this, d);
        crumb("game folder: the player chose " + picked.getAbsolutePath()
                + (d.equals(picked) ? "" : " -> " + d.getAbsolutePath())
                + ": " + GameFolder.stateName(st));
        // An unusable folder is not saved; the dialog gives the reason, and a warning when the
        // folder is on removable storage.
        if (!GameFolder.usable(st)) {
            Context ui = d3Ui();
            new android.app.AlertDialog.Builder(this)
                    .setTitle(ui.getString(R.string.folder_title))
                    .setMessage(ui.getString(R.string.folder_bad, d.getAbsolutePath(),
                            folderWhy(st))
                            + (GameFolder.removable(d) ? "\n\n"
                            + ui.getString(R.string.folder_sd_warning) : ""))
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
            return;
        }
        // A usable folder is saved as "game_dir" before the feedback.
        GameFolder.prefs(this).edit().putString("game_dir", d.getAbsolutePath()).apply();
        if (GameFolder.removable(d))
            android.widget.Toast.makeText(this, d3Ui().getString(R.string.folder_sd_warning),
                    android.widget.Toast.LENGTH_LONG).show();
        folderApplied(d);
    }

    private void folderApplied(java.io.File d) {
        // Closes the folder dialog if it is open, whichever path the change came from.
        if (folderDialog != null) folderDialog.dismiss();
        Context ui = d3Ui();
        String what = d != null ? d.getAbsolutePath() : ui.getString(R.string.folder_next_auto);
        // With the game running, the change takes effect at the next start, and the caller's row
        // is refreshed.
        if (started) {
            android.widget.Toast.makeText(this,
                    ui.getString(R.string.folder_set_next, what),
                    android.widget.Toast.LENGTH_LONG).show();
            if (folderRowUpdate != null) folderRowUpdate.run();
            return;
        }
        android.widget.Toast.makeText(this,
                ui.getString(R.string.folder_set_now, what),
                android.widget.Toast.LENGTH_SHORT).show();
        // the library is already loaded with the old folder: start a new process.
        if (libraryLoaded) {
            crumb("restart in a new process for the new game folder");
            restartGame();
            return;
        }
        // Clears the cached resolve and the last error, so the next attempt searches again and its
        // error is reported afresh.
        GameFolder.forget();
        lastStartError = null;
        startHost();
    }

    /* ==== Called from native code. ==== */

    /** The native side reports a failure of the running host; it is shown on the UI thread. */
    private static void showNativeFailure(int code) {
        // Set before the activity lookup, so a later startHost shows the failure even if no
        // activity is alive now.
        bootFailure = code;
        DmActivity a = current.get();
        if (a != null) a.runOnUiThread(() -> {
            // Posted to the UI thread and skipped once the activity is destroyed.
            if (!a.isDestroyed()) a.showBootFailure();
        });
    }

    private void showBootFailure() {
        // Held touches are released before the error screen replaces the game.
        releaseTouches();
        showStartError(getString(bootFailure == -6
                ? R.string.dmAndroidGraphicsFailed : R.string.dmAndroidHostStopped));
    }

    private static void showNativeInput(long id, String title, String sub, String guide,
            String initial, int maxChars, int nameRule, int numericMax) {
        DmActivity a = current.get();
        // With no activity, the native request is declined at once with an empty text.
        if (a == null) {
            nativeTextResult(id, false, "");
            return;
        }
        a.runOnUiThread(() -> a.openInput(id, title, sub, guide, initial, maxChars,
                nameRule != 0, numericMax));
    }

    private void openInput(long id, String title, String sub, String guide, String initial,
                           int maxChars, boolean nameRule, int numericMax) {
        // A paused or closing activity, or a prompt already open, declines the request straight
        // away.
        if (!resumed || isFinishing() || isDestroyed() || inputDialog != null) {
            nativeTextResult(id, false, "");
            return;
        }
        releaseTouches();
        EditText input = new EditText(this);
        input.setSingleLine(true);
        // A numericMax of 0 or more gives a number field; otherwise plain text without
        // suggestions.
        input.setInputType(numericMax >= 0
                ? android.text.InputType.TYPE_CLASS_NUMBER
                : android.text.InputType.TYPE_CLASS_TEXT
                | android.text.InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        input.setHint(nameRule ? getString(R.string.dmNameBlankRandom) : guide);
        // The starting text goes through the same normalization as typed text, so limits apply
        // from the start.
        input.setText(TextInputRules.normalize(initial, maxChars, nameRule, numericMax));
        input.setSelection(input.length());
        String message = sub + (!sub.isEmpty() && !guide.isEmpty() ? "\n" : "") + guide;
        if (nameRule) message += (!message.isEmpty() ? "\n" : "")
                + getString(R.string.dmNameRule);
        // For quantities the range message replaces sub and guide entirely.
        if (numericMax >= 0) message = getString(R.string.dmAndroidQuantityRange, numericMax);
        // An empty title is replaced by the name, quantity or generic title, in that order of
        // checks.
        if (title.isEmpty()) title = getString(nameRule ? R.string.dmNameTitle
                : numericMax >= 0 ? R.string.dmQtyTitle : R.string.dmInputTitle);
        // Makes sure the native side gets exactly one answer: the confirm button sends true, and
        // any other dismissal sends false from the dismiss listener.
        final boolean[] finished = {false};
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setView(input)
                .setPositiveButton(R.string.dmConfirm, null)
                .setNegativeButton(R.string.dmCancel, (d, which) -> {
                })
                .create();
        inputDialog = dialog;
        dialog.setOnDismissListener(d -> {
            if (inputDialog == dialog) inputDialog = null;
            if (!finished[0]) {
                finished[0] = true;
                nativeTextResult(id, false, "");
            }
            if (resumed) immersiveBars();
        });
        dialog.setOnShowListener(d -> {
            Runnable check = () -> {
                int error = nameRule ? TextInputRules.nameError(input.getText().toString()) : 0;
                // nameError 1 means too short and 2 the edge rule; any other non-zero value clears
                // the error text but still disables confirm.
                String errorText = error == 1
                        ? getString(R.string.dmNameTooShort)
                        : error == 2
                                ? getString(R.string.dmNameEdge) : null;
                input.setError(errorText);
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(error == 0);
            };
            Runnable settle = () -> {
                Editable text = input.getText();
                // Normalization waits while the keyboard is composing, since replacing the text
                // mid-word would break the composition.
                if (BaseInputConnection.getComposingSpanStart(text) < 0) {
                    String normalized = TextInputRules.normalize(text.toString(),
                            maxChars, nameRule, numericMax);
                    if (!normalized.contentEquals(text)) {
                        input.setText(normalized);
                        input.setSelection(input.length());
                        // setText fires afterTextChanged, which runs settle again and then check,
                        // so this pass stops here.
                        return;
                    }
                }
                check.run();
            };
            SpanWatcher composingWatch = new SpanWatcher() {
                // Starts from the current composing state so that only real changes post settle.
                private boolean composing = BaseInputConnection.getComposingSpanStart(
                        input.getText()) >= 0;

                private void changed(Spannable text) {
                    boolean now = BaseInputConnection.getComposingSpanStart(text) >= 0;
                    if (now != composing) {
                        composing = now;
                        // When composition starts or ends, settle is posted so that committed text
                        // gets normalized.
                        input.post(settle);
                    }
                }

                @Override
                public void onSpanAdded(Spannable text, Object what, int start, int end) {
                    changed(text);
                }

                @Override
                public void onSpanRemoved(Spannable text, Object what, int start, int end) {
                    changed(text);
                }

                @Override
                public void onSpanChanged(Spannable text, Object what, int ostart, int oend,
                        int nstart, int nend) {
                    changed(text);
                }
            };
            input.setEditableFactory(new Editable.Factory() {
                @Override
                public Editable newEditable(CharSequence source) {
                    // setText builds a new Editable, so each new one gets the watcher spanning its
                    // whole text.
                    Editable e = super.newEditable(source);
                    e.setSpan(composingWatch, 0, e.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                    return e;
                }
            });
            // The text already in the field gets the watcher too, since the factory applies only
            // to later texts.
            input.getText().setSpan(composingWatch, 0, input.length(),
                    Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            input.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    settle.run();
                }
            });
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v -> {
                Editable text = input.getText();
                // A word still being composed is committed first: its spans are removed and the
                // keyboard restarts, then the text is normalized and the name rule checked again.
                if (BaseInputConnection.getComposingSpanStart(text) >= 0) {
                    BaseInputConnection.removeComposingSpans(text);
                    InputMethodManager imm = (InputMethodManager) getSystemService(
                            INPUT_METHOD_SERVICE);
                    if (imm != null) imm.restartInput(input);
                    String normalized = TextInputRules.normalize(text.toString(),
                            maxChars, nameRule, numericMax);
                    if (!normalized.contentEquals(text)) {
                        input.setText(normalized);
                        input.setSelection(input.length());
                    }
                    if (nameRule && TextInputRules.nameError(input.getText().toString()) != 0) {
                        check.run();
                        return;
                    }
                }
                // finished is set before dismiss so the dismiss listener does not send a second,
                // declined answer.
                finished[0] = true;
                nativeTextResult(id, true, input.getText().toString());
                dialog.dismiss();
            });
            check.run();
            input.requestFocus();
            // The keyboard opens with the dialog.
            if (dialog.getWindow() != null)
                dialog.getWindow().setSoftInputMode(
                        WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        });
        dialog.show();
    }

    /** Lets go of all touches held by the overlays and the game. */
    private void releaseTouches() {
        if (touchOverlay != null) touchOverlay.cancelTouches();
        if (d3Pad != null) d3Pad.releaseAll();
        // After the start, an empty phase-0 touch tells the native side that no finger is down.
        if (started) nativeTouch(0, new int[0], new float[0], new float[0]);
    }

    private void updateRefresh() {
        if (!libraryLoaded) return;
        Display d = view.getDisplay();
        // Without a display the rate 0 is sent and the rotation is left as it was.
        nativeRefresh(d == null ? 0f : d.getRefreshRate());
        if (d != null) nativeRotation(d.getRotation());
    }

    /** A gamepad, joystick or d-pad source on a device that is not virtual. */
    private static boolean controller(InputDevice d, int source) {
        if (d == null || d.isVirtual()) return false;
        // Any one of the three source classes is enough; virtual devices never count.
        return (source & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD
                || (source & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK
                || (source & InputDevice.SOURCE_DPAD) == InputDevice.SOURCE_DPAD;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent e) {
        // The front menu sees keys first and may consume them.
        if (front != null && front.key(e)) return true;
        if (DOOM && e.getAction() == KeyEvent.ACTION_DOWN)
            android.util.Log.i("dm", "[input] java key " + e.getKeyCode()
                    + " source 0x" + Integer.toHexString(e.getSource())
                    + " device " + e.getDeviceId() + " started " + started
                    + " dialog " + (inputDialog != null));
        // Keys reach the game only after the start, with no prompt open, and only for down and up
        // events.
        if (started && inputDialog == null
                && (e.getAction() == KeyEvent.ACTION_DOWN
                || e.getAction() == KeyEvent.ACTION_UP)) {
            // Under DOOM, keyboard and unknown-source keys also go to the game, except BACK and
            // SCROLL_LOCK, which stay with the system.
            boolean pad = controller(e.getDevice(), e.getSource()) || (DOOM
                    && ((e.getSource() & InputDevice.SOURCE_KEYBOARD)
                    == InputDevice.SOURCE_KEYBOARD || e.getSource() == InputDevice.SOURCE_UNKNOWN)
                    && e.getKeyCode() != KeyEvent.KEYCODE_BACK
                    && e.getKeyCode() != KeyEvent.KEYCODE_SCROLL_LOCK);
            // The native side reports whether it used the key; unused keys fall through to the
            // default handling.
            if (pad && nativePadKey(e.getDeviceId(), e.getKeyCode(),
                    e.getAction() == KeyEvent.ACTION_DOWN)) {
                // only controller buttons hide the on-screen control
                if (DOOM && controller(e.getDevice(), e.getSource())
                        && (e.getSource() & (InputDevice.SOURCE_JOYSTICK
                        | InputDevice.SOURCE_GAMEPAD)) != 0)
                    padUsed(e.getDeviceId());
                return true;
            }
        }
        return super.dispatchKeyEvent(e);
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent e) {
        if (front != null && front.motion(e)) return true;
        int src = e.getSource();
        // Only ACTION_MOVE events from a non-virtual joystick source go to the game while it runs
        // and no prompt is open.
        if (started && inputDialog == null
                && e.getAction() == MotionEvent.ACTION_MOVE
                && e.getDevice() != null && !e.getDevice().isVirtual()
                && (src & InputDevice.SOURCE_JOYSTICK)
                == InputDevice.SOURCE_JOYSTICK) {
            // triggers come as LTRIGGER/RTRIGGER or BRAKE/GAS, read both.
            nativePadAxes(e.getDeviceId(), e.getAxisValue(MotionEvent.AXIS_X),
                    e.getAxisValue(MotionEvent.AXIS_Y), e.getAxisValue(MotionEvent.AXIS_Z),
                    e.getAxisValue(MotionEvent.AXIS_RZ),
                    Math.max(e.getAxisValue(MotionEvent.AXIS_LTRIGGER),
                            e.getAxisValue(MotionEvent.AXIS_BRAKE)),
                    Math.max(e.getAxisValue(MotionEvent.AXIS_RTRIGGER),
                            e.getAxisValue(MotionEvent.AXIS_GAS)),
                    e.getAxisValue(MotionEvent.AXIS_HAT_X),
                    e.getAxisValue(MotionEvent.AXIS_HAT_Y));
            // Stick values past 0.5 or any hat value mark the device as used, so stick drift below
            // that does not hide the pad.
            if (DOOM && (Math.abs(e.getAxisValue(MotionEvent.AXIS_X)) > 0.5f
                    || Math.abs(e.getAxisValue(MotionEvent.AXIS_Y)) > 0.5f
                    || Math.abs(e.getAxisValue(MotionEvent.AXIS_Z)) > 0.5f
                    || Math.abs(e.getAxisValue(MotionEvent.AXIS_RZ)) > 0.5f
                    || e.getAxisValue(MotionEvent.AXIS_HAT_X) != 0f
                    || e.getAxisValue(MotionEvent.AXIS_HAT_Y) != 0f))
                padUsed(e.getDeviceId());
            return true;
        }
        return super.dispatchGenericMotionEvent(e);
    }

    /* ==== InputManager.InputDeviceListener: visibility of the on-screen control. ==== */

    @Override
    public void onInputDeviceAdded(int id) {
        updatePadVisibility();
    }

    @Override
    public void onInputDeviceChanged(int id) {
        updatePadVisibility();
    }

    @Override
    public void onInputDeviceRemoved(int id) {
        // The native side forgets the device, and it no longer counts as used.
        if (libraryLoaded) nativePadRemoved(id);
        usedPads.remove(id);
        updatePadVisibility();
    }

    /** Marks a controller as used by the player. */
    private void padUsed(int id) {
        // Set.add returns true only the first time, so the pad visibility is recomputed once per
        // device.
        if (usedPads.add(id)) updatePadVisibility();
    }

    /** Whether the device looks like a real controller rather than a remote or a mouse. */
    private static boolean looksLikeController(InputDevice d) {
        if (d == null || d.isVirtual()) return false;
        int s = d.getSources();
        // A device needs a gamepad or joystick source to be considered at all.
        if ((s & InputDevice.SOURCE_GAMEPAD) != InputDevice.SOURCE_GAMEPAD
                && (s & InputDevice.SOURCE_JOYSTICK) != InputDevice.SOURCE_JOYSTICK)
            return false;
        // A and B plus X or Y.
        boolean[] b = d.hasKeys(KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_BUTTON_B,
                KeyEvent.KEYCODE_BUTTON_X, KeyEvent.KEYCODE_BUTTON_Y);
        boolean buttons = b[0] && b[1] && (b[2] || b[3]);
        boolean sticks = d.getMotionRange(MotionEvent.AXIS_X,
                InputDevice.SOURCE_JOYSTICK) != null
                && d.getMotionRange(MotionEvent.AXIS_Y,
                InputDevice.SOURCE_JOYSTICK) != null;
        // An external device needs buttons or sticks; a built-in one needs both, so a built-in
        // unit with A, B and X but no stick does not count.
        return d.isExternal() ? (buttons || sticks) : (buttons && sticks);
    }

    /** A controller-like device the player has used. */
    private boolean physicalController(InputDevice d) {
        return d != null && usedPads.contains(d.getId()) && looksLikeController(d);
    }

    /** Hides the on-screen pad while a used controller is connected; logs the device list on change. */
    void updatePadVisibility() {
        // Nothing to update before a pad exists.
        if (doomPad == null && d3Pad == null) return;
        boolean any = false;
        StringBuilder list = new StringBuilder();
        for (int id : InputDevice.getDeviceIds()) {
            InputDevice d = InputDevice.getDevice(id);
            if (d == null) continue;
            boolean physical = physicalController(d);
            // One used, controller-like device is enough to hide the pads.
            any |= physical;
            list.append("\n  ").append(id).append(" \"").append(d.getName())
                    .append("\" sources 0x").append(Integer.toHexString(d.getSources()))
                    .append(d.isVirtual() ? " virtual" : "")
                    .append(d.isExternal() ? " external" : " built-in")
                    .append(looksLikeController(d) ? " controller-like" : "")
                    .append(usedPads.contains(id) ? " used" : "")
                    .append(physical ? " -> controller" : "");
        }
        String s = list.toString();
        // The device list goes to logcat only when it differs from the last one logged.
        if (!s.equals(lastInputDevices)) {
            lastInputDevices = s;
            android.util.Log.i("dm", "[input] devices (on-screen pad "
                    + (any ? "hidden: controller" : "shown") + "):" + s);
        }
        if (doomPad != null) doomPad.setControllerMode(any);
        if (d3Pad != null) d3Pad.setControllerMode(any);
    }

    /* ==== DisplayManager.DisplayListener ==== */

    @Override
    public void onDisplayAdded(int id) {
        // A display that is added, removed or changed resends the refresh rate and rotation.
        updateRefresh();
    }

    @Override
    public void onDisplayRemoved(int id) {
        updateRefresh();
    }

    @Override
    public void onDisplayChanged(int id) {
        updateRefresh();
    }

    /* ==== Activity life cycle ==== */

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        immersiveBars();
        // startHost runs on every resume, so a start that waited for permission, a folder or the
        // surface can go on.
        startHost();
        updateRefresh();
        if (d3Pad != null) d3Pad.setHostResumed(true);
        if (started) {
            nativeFocus(3);
            // The touch overlay is enabled again only if no boot failure was reported.
            if (touchOverlay != null && bootFailure == 0) touchOverlay.setInputEnabled(true);
        }
    }

    @Override
    protected void onPause() {
        // Cleared first so that startHost and the update notice stop acting during the pause.
        resumed = false;
        if (d3Pad != null) d3Pad.setHostResumed(false);
        // Dismissing the prompt sends a declined result to the native side.
        if (inputDialog != null) inputDialog.dismiss();
        releaseTouches();
        if (touchOverlay != null) touchOverlay.setInputEnabled(false);
        if (started) nativeFocus(0);
        super.onPause();
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (started) {
            // Level 2 marks the activity as visible but not yet resumed, and DOOM builds record a
            // foreground session.
            nativeFocus(2);
            if (DOOM && bootFailure == 0) CrashLog.session(this, "fg");
        }
    }

    @Override
    protected void onStop() {
        if (started) {
            // Level 1 marks the activity as hidden; DOOM builds record a background session and
            // copy the boot logs on a separate thread.
            nativeFocus(1);
            if (DOOM && bootFailure == 0) CrashLog.session(this, "bg");
        }
        if (DOOM && libraryLoaded) {
            Context app = getApplicationContext();
            new Thread(() -> CrashLog.mirrorBootLogs(app), "dm-logcopy").start();
        }
        // The home screen widget is asked to refresh each time the activity stops.
        HeroWidgetProvider.requestUpdate(this);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        if (updates != null) updates.dismiss();
        // The session is closed only when the activity is really finishing, not on a configuration
        // change.
        if (DOOM && isFinishing()) {
            crumb("activity finishing");
            CrashLog.sessionEnd(this);
        }
        if (displays != null) displays.unregisterDisplayListener(this);
        if (inputs != null) inputs.unregisterInputDeviceListener(this);
        if (inputDialog != null) inputDialog.dismiss();
        // Cleared only if current still points at this instance, so a newer activity keeps its
        // entry.
        if (current.get() == this) current.clear();
        super.onDestroy();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Losing focus releases held touches, so no finger stays pressed while the window is
        // covered.
        if (hasFocus) immersiveBars();
        else releaseTouches();
    }

    /* ==== SurfaceHolder.Callback ==== */

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        // A changed size reaches the native side only once the library is loaded; startHost may
        // have been waiting for this surface.
        if (libraryLoaded) nativeSurface(holder.getSurface(), w, h);
        updateRefresh();
        startHost();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        releaseTouches();
        // A null surface with size 0x0 tells the native side that the surface is gone.
        if (libraryLoaded) nativeSurface(null, 0, 0);
    }

    /* ==== Native methods ==== */

    native static void nativeContext(Object activity);

    native static String nativeDriverStatus();

    native static void nativeFocus(int state);

    native static void nativeFrameStats(float[] out);

    native static void nativeHold(boolean hold);

    native static void nativeLog(String line);

    native static String nativeLogPath();

    native static boolean nativeLookDelta(float dx, float dy, float sens);

    /**
     * Read by docked() after the start, and set by setDocked.
     */
    native static int nativeOpmode();// 0 = handheld, otherwise docked

    native static void nativePadAxes(int deviceId, float x, float y, float z, float rz,
                                     float lt, float rt, float hatX, float hatY);

    native static boolean nativePadKey(int deviceId, int code, boolean down);

    native static void nativePadRemoved(int deviceId);

    native static void nativeQuit();

    native static void nativeRefresh(float hz);

    native static void nativeRotation(int rotation);

    native static void nativeSetDrs(boolean on);

    native static void nativeSetOpmode(int mode);

    /**
     * A negative result is an error code mapped in startHost; -2 to -4 mean missing game files.
     */
    native static int nativeStart(String filesDir, String externalDir, String dataDir, String lang);

    native static void nativeSurface(Object surface, int width, int height);

    /**
     * Answers a request from showNativeInput; openInput sends exactly one answer per id.
     */
    native static void nativeTextResult(long id, boolean accepted, String text);

    native static boolean nativeTl2MapHit(float nx, float ny);

    native static boolean nativeTl2MenuOpen();

    native static boolean nativeTl2OpenPanel(int which);

    native static boolean nativeTl2ToggleMap();

    native static boolean nativeTl2UiDrag(float nx, float ny, float delta, int phase);

    native static boolean nativeTl2UiListHit(float nx, float ny);

    native static boolean nativeTl2UiTab(int dx);

    native static boolean nativeTl2UiTap(float nx, float ny);

    /**
     * Phase 0 with empty arrays is what releaseTouches sends to clear every touch.
     */
    native static void nativeTouch(int phase, int[] ids, float[] xs, float[] ys);

    /**
     * Connects UpdateNotice to this activity: preferences from the "front" store, text and
     * language from GearText, and the game paused through hold.
     */
    private final class Updates implements UpdateNotice.Host {
        @Override
        public Activity activity() {
            return DmActivity.this;
        }

        @Override
        public String appName() {
            return "Torchlight II Mobile";
        }

        @Override
        public String repoSlug() {
            return UPDATE_REPO;
        }

        @Override
        public String currentVersion() {
            return "0.1.17";
        }

        @Override
        public int requiredGameFiles() {
            return 0;
        }

        @Override
        public java.io.File gameFilesStamp() {
            return null;
        }

        @Override
        public int gameFilesBaseline() {
            return 0;
        }

        @Override
        public String gameFilesFeatures(int have, int need) {
            return "";
        }

        @Override
        public SharedPreferences prefs() {
            // Shares the "front" preference file that also holds ui_lang.
            return getSharedPreferences("front", MODE_PRIVATE);
        }

        @Override
        public String text(String key, Object... args) {
            return GearText.s(DmActivity.this, key, args);
        }

        @Override
        public String language() {
            return GearText.code(DmActivity.this);
        }

        @Override
        public void crumb(String line) {
            DmActivity.this.crumb(line);
        }

        @Override
        public void immersive() {
            immersiveBars();
        }

        @Override
        public boolean canShowNotice() {
            // A notice may show only while the game runs resumed, focused and not finishing, with
            // no prompt, open front menu or pad editing in the way.
            return resumed && started && !isFinishing() && hasWindowFocus()
                    && inputDialog == null && (front == null || !front.isOpen())
                    && (d3Pad == null || !d3Pad.editing());
        }

        @Override
        public boolean holdGame(boolean hold) {
            if (hold) {
                // With the front menu open the request is refused and false returned; before a
                // hold, pad buttons are released so none stays pressed.
                if (front != null && front.isOpen()) return false;
                if (d3Pad != null) d3Pad.releaseAll();
            }
            DmActivity.this.hold(hold);
            return true;
        }
    }
}
