/*
 * Tests the Vulkan driver settings through Host. Driver zips are built in memory, each with a
 * meta.json naming its package, label, GPU and libvk.so. They are installed directly, through the
 * picker's result with request code 4712, from the import folder, or from a local HTTP server's
 * manifest. Results are checked in the Performance settings' radio list, in toasts and in the
 * engine stub's log. ShadowBuild's chip model sets the phone's GPU for the fit rules. Later starts
 * use next, which restarts as a new process so saved preferences and fallback notices take effect.
 */
package com.elvinex.d2r;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.Button;
import android.widget.RadioButton;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

/** Vulkan drivers. */
@RunWith(RobolectricTestRunner.class)
public class DriversTest {
    /**
     * nameText alternates entry names and texts, so it needs an even length; zip("a", "x", "b",
     * "y") gives two entries.
     */
    static byte[] zip(String... nameText) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(b)) {
            for (int i = 0; i < nameText.length; i += 2) {
                z.putNextEntry(new ZipEntry(nameText[i]));
                z.write(nameText[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
        return b.toByteArray();
    }

    /**
     * The label is the package upper-cased plus " drv", so drv("turnip", ...) shows as "TURNIP
     * drv". A null lib leaves libvk.so out of the zip.
     */
    static byte[] drv(String pkg, String gpu, String lib) throws Exception {
        String meta = "{\"name\":\"" + pkg + "\",\"label\":\"" + pkg.toUpperCase() + " drv\",\"gpu\":\"" + gpu
                + "\",\"library\":\"libvk.so\"}";
        String m = pkg + "/meta.json";
        return lib == null ? zip(m, meta) : zip(m, meta, pkg + "/libvk.so", lib);
    }

    /**
     * Installs through DriverManager.install without the UI, with pkg as the name passed in.
     */
    static void put(Host h, String pkg, String gpu, String lib) throws Exception {
        DriverManager.install(h.a, new ByteArrayInputStream(drv(pkg, gpu, lib)), pkg);
    }

    /**
     * The place an installed package's library is expected, which tests delete to leave a driver
     * without its library.
     */
    static File lib(Host h, String pkg) {
        return new File(h.a.getFilesDir(), "drivers/" + pkg + "/libvk.so");
    }

    /**
     * Opens Performance from the front menu, where the driver radio list shows.
     */
    static void perf(Host h) {
        h.a.frontMenu().open();
        h.click("Settings");
        h.click("Performance");
    }

    static List<Button> buttons() {
        return Host.views(Host.dialog().getWindow().getDecorView(), Button.class);
    }

    /**
     * A '|' follows each label, so "TURNIP drv|" matches only the plain label and not the marked
     * form "TURNIP drv (reason)|".
     */
    static String radios() {
        StringBuilder b = new StringBuilder();
        for (Button r : buttons()) if (r instanceof RadioButton) b.append(r.getText()).append('|');
        return b.toString();
    }

    /**
     * Passes only when the latest toast equals text exactly, waiting up to 10 s.
     */
    static boolean toast(String text) {
        return Host.until(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * Writes the zip to the cache folder and hands it back as the result of request 4712, the way
     * the picker would.
     */
    static void pick(Host h, String name, byte[] zip) throws Exception {
        File z = Host.write(new File(h.a.getCacheDir(), name), zip);
        h.a.onActivityResult(4712, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(z)));
    }

    /**
     * Ends the activity and resets static state, so the launch after it reads the saved
     * preferences as a fresh start does.
     */
    static Host next(Host h) throws Exception {
        h.ctl.pause().stop().destroy();
        Host.newProcess();
        return Host.launch();
    }

    /** Import zip…: the system picker's zip is installed and offered in the settings list. */
    @Test
    public void pickedZipIsInstalledAndListed() throws Exception {
        Host h = Host.start();
        perf(h);
        h.click("Manage drivers");
        h.click("Import zip");
        // Import zip must have started the picker with 4712, the code pick answers.
        assertEquals(4712, shadowOf(h.a).getNextStartedActivityForResult().requestCode);
        pick(h, "turnip.zip", drv("turnip", "any", "lib"));
        assertTrue(toast("Driver installed: TURNIP drv"));
        h.click("OK");
        assertTrue(radios().contains("TURNIP drv|"));
    }

    /** A driver for another GPU is hidden with its reason, and offered marked once Manage drivers… forces. */
    @Test
    public void otherGpuHiddenUnlessForced() throws Exception {
        // With this chip model the phone is not counted as Adreno, so the adreno driver gets the
        // reason below.
        ShadowBuild.setSystemOnChipModel("Exynos 2200");
        Host h = Host.start();
        put(h, "turnip", "adreno", "lib");
        perf(h);
        String why = "made for Adreno GPUs, this phone has another GPU";
        assertFalse(radios().contains("TURNIP"));
        // The hidden driver still shows in the screen's text, after "- " with its reason.
        assertTrue(h.screen().contains("\n- TURNIP drv: " + why));
        h.click("Manage drivers");
        // Once unfit drivers are offered, the driver's radio label carries the reason in brackets.
        h.click("Offer drivers that don't fit");
        h.click("OK");
        assertTrue(radios().contains("TURNIP drv (" + why + ")|"));
    }

    /** Manage drivers…: the manifest served here offers a driver that downloads and installs. */
    @Test
    public void manifestDriverDownloads() throws Exception {
        byte[] zip = drv("freedreno", "any", "lib");
        // Port 0 lets the system pick a free port. Paths ending in manifest.json or sources.json
        // get JSON, and any other path gets the driver zip.
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        s.createContext("/", x -> {
            String p = x.getRequestURI().getPath();
            byte[] b = p.endsWith("/manifest.json") ? ("{\"drivers\":[{\"package\":\"freedreno\",\"label\":"
                    + "\"Freedreno\",\"url\":\"https://drivers.example/z/fd.zip\",\"source\":\"mesa\"}]}").getBytes()
                    : p.endsWith("/sources.json") ? "{\"sources\":{\"mesa\":\"Mesa 3D\"}}".getBytes() : zip;
            x.sendResponseHeaders(200, b.length);
            x.getResponseBody().write(b);
            x.close();
        });
        s.start();
        try {
            Host h = Host.start();
            // The "server" preference replaces Host.start's closed port with this server's
            // address.
            h.a.getSharedPreferences("front", 0).edit()
                    .putString("server", "http://127.0.0.1:" + s.getAddress().getPort()).commit();
            perf(h);
            h.click("Manage drivers");
            // until waits for the entry and the source name taken from sources.json to show in the
            // list.
            assertTrue(Host.until(() -> h.screen().contains("Freedreno (any)\nMesa 3D")));
            h.click("Download");
            assertTrue(toast("Driver installed: FREEDRENO drv"));
            assertTrue(lib(h, "freedreno").isFile());
        } finally {
            // stop(0) frees the port even when an assertion fails.
            s.stop(0);
        }
    }

    /** Manage drivers…: a zip in the import folder installs; Delete removes it from the list. */
    @Test
    public void folderZipInstallsAndDeleteRemoves() throws Exception {
        Host h = Host.start();
        Host.write(new File(h.a.driverImportDir(), "mali.zip"), drv("mali", "any", "lib"));
        perf(h);
        h.click("Manage drivers");
        // Clicks every Install button; only mali.zip lies in the import folder.
        for (Button b : buttons()) if (b.getText().toString().equals("Install")) b.performClick();
        assertTrue(toast("Driver installed: MALI drv"));
        h.click("Delete");
        assertFalse(lib(h, "mali").exists());
        h.click("OK");
        assertFalse(radios().contains("MALI"));
    }

    /** Save, then the next start exports the driver and the settings show it in use. */
    @Test
    public void savedDriverIsExportedAndActive() throws Exception {
        Host h = Host.start();
        put(h, "turnip", "any", "lib");
        perf(h);
        h.click("TURNIP drv");
        h.click("Save");
        h = next(h);
        // After the restart, the saved choice appears in the stub's log as environment variables,
        // with the library's absolute path.
        assertTrue(h.log().contains("env DM_VK_DRIVER=" + lib(h, "turnip").getAbsolutePath() + "\n"));
        assertTrue(h.log().contains("env DM_VK_DRIVER_NAME=turnip\n"));
        perf(h);
        assertTrue(h.screen().contains("In use now: TURNIP drv"));
    }

    /** A forced driver without its library: the engine falls back; the toast and settings say why. */
    @Test
    public void missingLibraryFallsBack() throws Exception {
        Host h = Host.start();
        put(h, "turnip", "any", "lib");
        // Forcing the driver and then deleting its library makes the next start fall back to the
        // system driver.
        h.a.gamePrefs().edit().putString("driver", "turnip").putBoolean("driver_force", true).commit();
        assertTrue(lib(h, "turnip").delete());
        h = next(h);
        String why = "its library file is missing";
        assertTrue(ShadowToast.showedToast("The chosen Vulkan driver TURNIP drv was not used (" + why
                + "). The game runs on the system driver."));
        perf(h);
        assertTrue(h.screen().contains("TURNIP drv did not start; the system driver is in use\n" + why));
    }

    /** Rules: problem() codes, the GPU default, and each code's text. */
    @Test
    public void problemRules() throws Exception {
        ShadowBuild.setSystemOnChipModel("Exynos 2200");
        Host h = Host.start();
        VkDrivers d = h.a.drivers();
        // Each package stands for one problem code. The "gnu" library text starts with \177ELF and
        // names libc.so.6, and problem reports it as glibc.
        put(h, "any", "any", "l");
        put(h, "xcl", "xclipse", "l");
        put(h, "mali", "mali", "l");
        put(h, "gnu", "any", "\177ELF libc.so.6");
        put(h, "gone", "any", "l");
        assertTrue(lib(h, "gone").delete());
        // A meta.json with no library entry and no libvk.so stands for no_library.
        Host.write(new File(h.a.getFilesDir(), "drivers/nolib/meta.json"), "{\"label\":\"x\"}");
        // Pairs of package and expected code, where null means no problem.
        String[] want = {"any", null, "xcl", null, "mali", "no_mali", "gnu", "glibc", "gone",
                "missing_lib", "nolib", "no_library"};
        for (int i = 0; i < want.length; i += 2) assertEquals(want[i], want[i + 1], d.problem(want[i]));
        // With the Exynos model the xclipse driver is the GPU default.
        assertEquals("xcl", d.gpuDefault());
        // With an empty chip model, even xcl gets no_gpu and there is no default.
        ShadowBuild.setSystemOnChipModel("");
        assertEquals("no_gpu", d.problem("xcl"));
        assertEquals("", d.gpuDefault());
        // Each code must have a text of its own rather than returning the code itself.
        for (String c : ("no_gpu no_adreno no_mali no_powervr no_xclipse no_library missing_lib glibc"
                + " load_failed not_taken_over").split(" ")) assertFalse(c, d.reasonText(c).equals(c));
    }

    /** Start rules: an unfit choice is not exported (unfit toast); a run that died with it is told. */
    @Test
    public void startRules() throws Exception {
        ShadowBuild.setSystemOnChipModel("Exynos 2200");
        Host h = Host.start();
        put(h, "mali", "mali", "lib");
        // driver_running is set as if the last run had died while using mali.
        h.a.gamePrefs().edit().putString("driver", "mali").putString("driver_running", "mali").commit();
        h = next(h);
        // The unfit choice is left unexported, and both the unfit and the crashed toasts appear.
        assertFalse(h.log().contains("DM_VK_DRIVER"));
        assertTrue(ShadowToast.showedToast("The driver MALI drv cannot run on this phone (made for Mali GPUs, this"
                + " phone has another GPU). The system driver is used."));
        assertTrue(ShadowToast.showedToast(h.a.getString(R.string.d3_toast_driver_crashed, "MALI drv")));
    }

    /** Import errors: a cancelled pick does nothing; zips without meta.json or its library are refused. */
    @Test
    public void badZipsAreRefused() throws Exception {
        Host h = Host.start();
        int n = ShadowToast.shownToastCount();
        // A cancelled result with null data shows no toast.
        h.a.onActivityResult(4712, Activity.RESULT_CANCELED, null);
        h.idle();
        assertEquals(n, ShadowToast.shownToastCount());
        pick(h, "a.zip", zip("libvk.so", "l"));
        assertTrue(toast("Driver not installed: the zip holds no meta.json"));
        pick(h, "b.zip", drv("b", "any", null));
        assertTrue(toast("Driver not installed: the zip lacks the library libvk.so"));
        // Neither refused zip leaves a package installed.
        assertTrue(h.a.drivers().packages().isEmpty());
    }
}
