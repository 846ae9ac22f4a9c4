package com.elvinex.d2r;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.system.ErrnoException;
import android.system.Os;
import android.view.SurfaceView;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The custom Vulkan drivers the player installs (DriverManager installs and deletes them).
 *
 * Each lives in files/drivers/<package>/: the driver's library and "meta.json", e.g.
 * {"name": "turnip", "label": "Turnip 24.3", "gpu": "adreno", "library": "libvulkan_freedreno.so"}
 * where gpu is "adreno", "mali", "powervr", "xclipse" or "any". At the start the chosen one is
 * exported to the engine as DM_VK_DRIVER (the library's absolute path) and DM_VK_DRIVER_NAME (the
 * package); both are unset for the system driver.
 */
final class VkDrivers {

    static final String META = "meta.json";
    private static final String[] FAMILIES = {"adreno", "mali", "powervr", "xclipse"};

    final DmActivity a;
    /** What this start asked for ("" = the system driver), set by prepare(). */
    private String asked = "";
    /** The custom driver the last run was starting with when it died, "" when none. */
    private String crashed = "";
    /** Why the asked driver is unfit when it is and not forced (the system driver runs then), else null. */
    private String unfit;

    VkDrivers(DmActivity a) {
        this.a = a;
    }

    // ---- this phone ----

    /** The Adreno kernel driver's device is there. */
    static boolean kgsl() {
        return new File("/dev/kgsl-3d0").exists();
    }

    /** This phone's GPU family, one of FAMILIES, or "" when unknown (e.g. under Robolectric). */
    static String family() {
        if (kgsl()) return "adreno";
        if (new File("/sys/class/misc/mali0").exists() || new File("/dev/mali0").exists()) return "mali";
        if (new File("/dev/pvrsrvkm").exists()) return "powervr";
        String t = (Build.HARDWARE + " " + soc()).toLowerCase(Locale.ROOT);
        for (String f : FAMILIES) if (t.contains(f)) return f;
        // Exynos chips with a Mali GPU were caught by its device above; the newer ones have Xclipse.
        return t.contains("exynos") ? "xclipse" : "";
    }

    /** The SoC as Build names it (API 31 and up), else "". */
    private static String soc() {
        return Build.VERSION.SDK_INT < 31 ? "" : (Build.SOC_MANUFACTURER + " " + Build.SOC_MODEL)
                .replace(Build.UNKNOWN, "").trim();
    }

    /** SoC and GPU in one line, for the settings and the diagnostics. */
    static String hardwareSummary() {
        String hw = "";
        try {
            for (String l : readSmall(new File("/proc/cpuinfo")).split("\n"))
                if (l.startsWith("Hardware")) hw = l.substring(l.indexOf(':') + 1).trim();
        } catch (IOException ignored) {
        }
        String gpu = "";
        for (String p : new String[]{"/sys/class/kgsl/kgsl-3d0/gpu_model",
                "/sys/class/misc/mali0/device/gpuinfo"}) {
            try {
                if (gpu.isEmpty()) gpu = readSmall(new File(p)).trim();
            } catch (IOException ignored) {
            }
        }
        if (gpu.isEmpty()) gpu = family().isEmpty() ? "unknown" : family();
        String soc = soc();
        return (soc.isEmpty() ? "" : soc + ", ") + Build.HARDWARE
                + (hw.isEmpty() || hw.equals(Build.HARDWARE) ? "" : " (" + hw + ")") + ", GPU " + gpu;
    }

    /** A small text file's contents (the first 64 KiB at most; /proc files report no length). */
    static String readSmall(File f) throws IOException {
        try (InputStream in = new FileInputStream(f)) {
            return read(in, 64 << 10);
        }
    }

    /** A stream's text, UTF-8, up to max bytes. */
    static String read(InputStream in, int max) throws IOException {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; o.size() < max && (n = in.read(buf, 0, Math.min(buf.length, max - o.size()))) > 0; )
            o.write(buf, 0, n);
        return new String(o.toByteArray(), StandardCharsets.UTF_8);
    }

    // ---- installed drivers ----

    static File root(Context c) {
        return new File(c.getFilesDir(), "drivers");
    }

    /** The meta of a driver folder; empty when missing or unreadable. */
    static JSONObject meta(File dir) {
        try {
            return new JSONObject(readSmall(new File(dir, META)));
        } catch (IOException | JSONException e) {
            return new JSONObject();
        }
    }

    /** The installed drivers: the folders holding a meta file, sorted (dot folders are DriverManager's work). */
    List<String> packages() {
        List<String> l = new ArrayList<>();
        File[] dirs = root(a).listFiles();
        if (dirs != null) for (File f : dirs)
            if (!f.getName().startsWith(".") && new File(f, META).isFile()) l.add(f.getName());
        Collections.sort(l);
        return l;
    }

    String label(String pkg) {
        return meta(new File(root(a), pkg)).optString("label", pkg);
    }

    /**
     * Null when the driver can run here, else why not: "no_library" (the meta names none),
     * "missing_lib" (its file is gone), "glibc" (built for desktop Linux), then the GPU rule: a
     * driver for a specific family gets "no_<its family>" when this phone's family is known and
     * differs, and "no_gpu" when this phone's family is unknown. A driver for "any" GPU passes.
     */
    String problem(String pkg) {
        File dir = new File(root(a), pkg);
        JSONObject m = meta(dir);
        String lib = m.optString("library");
        if (lib.isEmpty()) return "no_library";
        if (!new File(dir, lib).isFile()) return "missing_lib";
        if (glibc(new File(dir, lib))) return "glibc";
        String want = m.optString("gpu", "any").toLowerCase(Locale.ROOT), have = family();
        if (want.isEmpty() || want.equals("any") || want.equals(have)) return null;
        return have.isEmpty() ? "no_gpu" : "no_" + want;
    }

    /** The library links desktop Linux's C library: the name "libc.so.6" is in the file. */
    private static boolean glibc(File lib) {
        byte[] want = "libc.so.6".getBytes(StandardCharsets.US_ASCII);
        try (InputStream in = new java.io.BufferedInputStream(new FileInputStream(lib))) {
            // 'l' occurs only first in the name, so a mismatch restarts the match plainly.
            for (int c, k = 0; (c = in.read()) >= 0; ) {
                k = c == want[k] ? k + 1 : c == want[0] ? 1 : 0;
                if (k == want.length) return true;
            }
        } catch (IOException ignored) {
        }
        return false;
    }

    /** The menu-language text of a reason code; an unknown code is shown as it is. */
    String reasonText(String code) {
        int id = switch (code) {
            case "no_gpu" -> R.string.d3_drv_no_gpu;
            case "no_adreno" -> R.string.d3_drv_no_adreno;
            case "no_mali" -> R.string.d3_drv_no_mali;
            case "no_powervr" -> R.string.d3_drv_no_powervr;
            case "no_xclipse" -> R.string.d3_drv_no_xclipse;
            case "no_library" -> R.string.d3_drv_no_library;
            case "missing_lib" -> R.string.d3_drv_missing_lib;
            case "glibc" -> R.string.d3_drv_glibc;
            case "load_failed" -> R.string.d3_drv_load_failed;
            case "not_taken_over" -> R.string.d3_drv_not_taken_over;
            default -> 0;
        };
        return id == 0 ? code : a.d3Ui().getString(id);
    }

    /** The player offers unfit drivers too (game pref). */
    boolean forcing() {
        return a.gamePrefs().getBoolean("driver_force", false);
    }

    /** The first installed driver meant for this phone's GPU family and fit, else "" (the system driver). */
    String gpuDefault() {
        String fam = family();
        if (!fam.isEmpty()) for (String p : packages())
            if (fam.equalsIgnoreCase(meta(new File(root(a), p)).optString("gpu")) && problem(p) == null)
                return p;
        return "";
    }

    String defaultDriver() {
        String f = a.forcedDriver();
        return f != null ? f : a.defaultDriver(this);
    }

    // ---- the start ----

    /**
     * Before the start: decides what is asked (the "driver" pref, else the default; a driver no
     * longer installed means the system one) and keeps it in the pref "driver_running" until
     * gameStarted clears it, so a run that died before that is seen at the next prepare.
     */
    void prepare() {
        SharedPreferences p = a.gamePrefs();
        asked = p.getString("driver", defaultDriver());
        if (!packages().contains(asked)) asked = "";
        crashed = p.getString("driver_running", "");
        unfit = asked.isEmpty() || forcing() ? null : problem(asked);
        // commit, not apply: the start that follows may take the process down.
        p.edit().putString("driver_running", unfit != null ? "" : asked).commit();
    }

    /** Exports the asked driver to the engine, or unsets it for the system driver. */
    void choose() throws ErrnoException {
        if (asked.isEmpty() || unfit != null) {
            Os.unsetenv("DM_VK_DRIVER");
            Os.unsetenv("DM_VK_DRIVER_NAME");
            return;
        }
        JSONObject m = meta(new File(root(a), asked));
        Os.setenv("DM_VK_DRIVER", new File(new File(root(a), asked), m.optString("library")).getAbsolutePath(), true);
        Os.setenv("DM_VK_DRIVER_NAME", asked, true);
    }

    /** The engine's answer {requested, active or "system", reason[, detail]}; null while there is none. */
    String[] status() {
        if (!a.libraryLoaded()) return null;
        String s = a.driverStatus();
        return s == null || s.isEmpty() ? null : s.split("\t", -1);
    }

    /**
     * After the start, on the UI thread: a toast when the last run with a custom driver died
     * (d3_toast_driver_crashed, arg: its label), when the asked driver fell back
     * (d3_toast_driver_fallback, args: the reason text, the label) or is unfit and not forced
     * (d3_toast_driver_unfit, args: the label, the reason text); then runs then.
     */
    void gameStarted(SurfaceView view, Runnable then) {
        a.gamePrefs().edit().putString("driver_running", "").apply();
        String died = crashed;
        crashed = "";
        view.post(() -> {
            Context ui = a.d3Ui();
            if (!died.isEmpty()) toast(ui.getString(R.string.d3_toast_driver_crashed, label(died)));
            String[] st = status();
            if (st != null && !st[0].isEmpty() && "system".equals(st[1]))
                toast(ui.getString(R.string.d3_toast_driver_fallback,
                        reasonText(st.length > 2 ? st[2] : ""), label(st[0])));
            if (unfit != null)
                toast(ui.getString(R.string.d3_toast_driver_unfit, label(asked), reasonText(unfit)));
            then.run();
        });
    }

    private void toast(String text) {
        Toast.makeText(a, text, Toast.LENGTH_LONG).show();
    }
}
