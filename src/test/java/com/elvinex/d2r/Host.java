package com.elvinex.d2r;

import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The host's part under Robolectric: all-files access, a sample game folder, the surface, the start. */
final class Host {
    final ActivityController<DmActivity> ctl;
    final DmActivity a;

    private Host(ActivityController<DmActivity> ctl) {
        this.ctl = ctl;
        this.a = ctl.get();
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static File game() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                DmActivity.FRONT_DATA_DIR);
    }

    /** A sample game folder: romfs/ with a file, dm/out/ with the modules, dm/shaders/ with an .xgs. */
    static File layGame(File dir) throws Exception {
        write(new File(dir, "romfs/data.bin"), "romfs");
        for (String m : GameFolder.MODULES) write(new File(dir, "dm/out/" + m), m);
        write(new File(dir, "dm/shaders/base.xgs"), "xgs");
        return dir;
    }

    static File write(File f, String text) throws Exception {
        return write(f, text.getBytes(StandardCharsets.UTF_8));
    }

    static File write(File f, byte[] data) throws Exception {
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), data);
        return f;
    }

    static void access(boolean on) {
        shadowOf(app().getPackageManager()).setPackagesForUid(android.os.Process.myUid(), app().getPackageName());
        shadowOf(app().getSystemService(AppOpsManager.class)).setMode(
                AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, android.os.Process.myUid(),
                app().getPackageName(), on ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** Forgets what an earlier start in this JVM left in static fields: each test is a new process. */
    static void newProcess() throws Exception {
        for (String f : new String[]{"bootFailure", "tl2ModsState", "nativeLogReady", "crashHandlerInstalled",
                "lastStartError", "folderLogged", "CrashLog.rotated", "UpdateNotice.startChecked"}) {
            Class<?> c = f.contains(".") ? Class.forName("com.elvinex.d2r." + f.split("\\.")[0]) : DmActivity.class;
            java.lang.reflect.Field field = c.getDeclaredField(f.substring(f.indexOf('.') + 1));
            field.setAccessible(true);
            Class<?> t = field.getType();
            field.set(null, t == int.class ? (Object) 0 : t == boolean.class ? (Object) false : null);
        }
        // A process of its own would die on an uncaught exception; this JVM only reports it.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> e.printStackTrace());
        GameFolder.forget();
        org.robolectric.shadows.ShadowEnvironment.addExternalDir("emulated");
        synchronized (EnvShadow.ENV) {
            EnvShadow.ENV.clear();
        }
    }

    /** A new process with access, the sample game folder and the textures question answered. */
    static Host start() throws Exception {
        return start(false, null);
    }

    /** The same, the textures question left to ask when ask; engineCode makes nativeStart answer it. */
    static Host start(boolean ask, String engineCode) throws Exception {
        newProcess();
        access(true);
        layGame(game());
        app().getSharedPreferences("tl2_textures", 0).edit().putBoolean("never", !ask).commit();
        if (engineCode != null) android.system.Os.setenv("DM_STUB_START", engineCode, true);
        // No update check leaves this machine: the "server" setting points it at a closed local port.
        app().getSharedPreferences("front", 0).edit().putString("server", "http://127.0.0.1:9").commit();
        return launch();
    }

    /** Starts DmActivity as the launcher does, gives it its surface, and runs until it waits. */
    static Host launch() {
        Host h = new Host(Robolectric.buildActivity(DmActivity.class).setup());
        h.idle();
        h.surface();
        h.idle();
        return h;
    }

    void surface() {
        android.view.SurfaceView v = a.gameSurface();
        if (v.getWidth() > 0) ((SurfaceShadow) Shadow.extract(v)).create();
    }

    /** Runs the main looper and lets worker threads finish, for a short while. */
    void idle() {
        for (int i = 0; i < 10; i++) {
            ShadowLooper.idleMainLooper();
            sleep(20);
        }
        ShadowLooper.idleMainLooper();
    }

    /** Runs the main looper until cond holds (at most 10 s); false when it never did. */
    static boolean until(BooleanSupplier cond) {
        for (int i = 0; i < 500; i++) {
            ShadowLooper.idleMainLooper();
            if (cond.getAsBoolean()) return true;
            sleep(20);
        }
        return false;
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    boolean started() {
        return a.ready();
    }

    /** The engine stand-in's log. */
    String log() {
        try {
            return new String(Files.readAllBytes(new File(a.getExternalFilesDir(null), "dm-stub.log").toPath()),
                    StandardCharsets.UTF_8);
        } catch (java.io.IOException e) {
            return "";
        }
    }

    /** The showing dialog on top, or null. */
    static Dialog dialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) if (shown.get(i).isShowing()) return shown.get(i);
        return null;
    }

    /** What the screen shows: the texts of the content and of the showing dialog. */
    String screen() {
        StringBuilder b = new StringBuilder();
        texts(a.getWindow().getDecorView(), b);
        Dialog d = dialog();
        if (d != null) texts(d.getWindow().getDecorView(), b);
        return b.toString();
    }

    static void texts(View v, StringBuilder b) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) b.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), b);
    }

    static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> out = new ArrayList<>();
        if (type.isInstance(root)) out.add(type.cast(root));
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
                out.addAll(views(((ViewGroup) root).getChildAt(i), type));
        return out;
    }

    /** Clicks the visible view (in the dialog on top, else on the screen) whose text starts with label, buttons first. */
    void click(String label) {
        Dialog d = dialog();
        View root = d != null ? d.getWindow().getDecorView() : a.getWindow().getDecorView();
        List<TextView> all = views(root, android.widget.Button.class).stream()
                .map(TextView.class::cast).collect(java.util.stream.Collectors.toList());
        all.addAll(views(root, TextView.class));
        for (TextView t : all)
            if (t.isShown() && t.getText().toString().startsWith(label)) {
                t.performClick();
                idle();
                return;
            }
        throw new AssertionError("no \"" + label + "\" on:\n" + screen());
    }
}
