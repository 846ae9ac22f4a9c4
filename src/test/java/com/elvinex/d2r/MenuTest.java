/*
 * Drives the front menu of DmActivity through Host with taps, Back, gamepad keys and row clicks.
 * It then checks the native calls in the Host log, preference values, toasts and files. Two tests
 * build their parts directly: a FrontMenu on a proxy FrontMenu.Host that never reports ready, and
 * a SaveTransfer over a temp directory. The save test spans a simulated process restart, because a
 * take-in is applied only at the next start. The Quit test installs a SecurityManager so that
 * System.exit throws instead of ending the JVM.
 */
package com.elvinex.d2r;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import java.io.File;
import java.nio.file.Files;
import java.security.Permission;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {
    /**
     * Joins the texts of the shown dialog's views, or returns "" when no dialog is shown.
     */
    private static String dialogText() {
        StringBuilder b = new StringBuilder();
        if (Host.dialog() != null) Host.texts(Host.dialog().getWindow().getDecorView(), b);
        return b.toString();
    }

    private static boolean open(Host h) {
        return h.a.frontMenu().isOpen();
    }

    /**
     * Sends a down and then an up with the same time, marked as gamepad and d-pad input, then lets
     * the main looper run queued work.
     */
    private static void key(Host h, int code) {
        long t = android.os.SystemClock.uptimeMillis();
        for (int act : new int[]{KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP})
            h.a.dispatchKeyEvent(new KeyEvent(t, t, act, code, 0, 0, 1, 0, 0,
                    InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_DPAD));
        h.idle();
    }

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), "UTF-8");
    }

    // The gear button and Back open the menu and hold the game; Resume and Back let it go.
    @Test
    public void gearAndBackOpenMenu() throws Exception {
        Host h = Host.start();
        View pad = h.a.pad().view();
        // Taps the middle of the pad, 30 dp from its top, where the gear button is; the up comes
        // 50 ms after the down.
        float x = pad.getWidth() / 2f, y = 30 * pad.getResources().getDisplayMetrics().density;
        long t = android.os.SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        h.idle();
        assertTrue(open(h));
        // The opened menu shows the game's title.
        assertTrue(h.screen(), h.screen().contains("Torchlight II"));
        // Opening the menu holds the engine with nativeHold true, and Resume releases it with
        // nativeHold false.
        assertTrue(h.log().contains("nativeHold true"));
        h.click("Resume");
        assertFalse(open(h));
        assertTrue(h.log().contains("nativeHold false"));
        // Back toggles the menu: it opens a closed menu and closes an open one.
        h.a.onBackPressed();
        assertTrue(open(h));
        h.a.onBackPressed();
        assertFalse(open(h));
    }

    // Settings opens the settings window, Mods… the mods window.
    @Test
    public void settingsAndModsRows() throws Exception {
        Host h = Host.start();
        // The menu must be opened with Back before its rows can be clicked.
        h.a.onBackPressed();
        h.click("Settings");
        assertTrue(dialogText(), dialogText().contains("Settings"));
        Host.dialog().dismiss();
        h.click("Mods…");
        assertTrue(dialogText(), dialogText().contains("Put .MOD files in"));
    }

    // Saving out copies files/save to the public folder; taking in applies at the next start.
    @Test
    public void savesOutAndIn() throws Exception {
        Host h = Host.start();
        // files/save is the private save folder, and saves under Host.game() is its public copy.
        File priv = Host.write(new File(h.a.getFilesDir(), "save/hero.svt"), "old");
        File pub = new File(Host.game(), "saves/hero.svt");
        h.a.onBackPressed();
        h.click("Save out");
        assertEquals("old", read(pub));
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("saved out"));
        // Changing the public copy and taking it in must leave the private file untouched until
        // the next start.
        Host.write(pub, "new");
        h.click("Take in");
        assertTrue(ShadowToast.getTextOfLatestToast().contains("next start"));
        assertEquals("old", read(priv));
        // The activity is torn down and a new process is simulated, so the pending take-in is
        // applied on the fresh launch.
        h.ctl.pause().stop().destroy();
        Host.newProcess();
        Host.launch();
        // After the relaunch the private file holds the taken-in contents, and a toast reports it.
        assertEquals("new", read(priv));
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("taken in"));
    }

    // The menu's Docked/Handheld row switches the running engine's mode.
    @Test
    public void dockedHandheldRow() throws Exception {
        Host h = Host.start();
        h.a.onBackPressed();
        h.click("Mode: docked");
        // Clicking "Mode: docked" switches the engine to mode 0. The row then reads handheld, and
        // the "handheld" preference becomes true.
        assertTrue(h.log().contains("nativeSetOpmode 0"));
        assertTrue(h.log(), h.log().contains("nativeOpmode -> 0"));
        assertTrue(h.screen().contains("Mode: handheld"));
        assertTrue(h.a.doomPrefs().getBoolean("handheld", false));
    }

    // Edit layout closes the menu and starts the pad's layout editor.
    @Test
    public void editLayoutRow() throws Exception {
        Host h = Host.start();
        h.a.onBackPressed();
        h.click("Edit layout");
        assertFalse(open(h));
        assertTrue(h.a.pad().editing());
    }

    // Quit reaches nativeQuit; System.exit is stopped by a security manager.
    @Test
    @SuppressWarnings("removal")
    public void quitRow() throws Exception {
        Host h = Host.start();
        h.a.onBackPressed();
        // Every permission passes except exit, which throws with its status so the test can check
        // it is 0.
        System.setSecurityManager(new SecurityManager() {
            @Override public void checkPermission(Permission p) { }
            @Override public void checkExit(int status) { throw new SecurityException("exit " + status); }
        });
        try {
            // The SecurityException escapes from the click at System.exit, so nativeQuit and
            // finishing must happen before that call.
            h.click("Quit");
            fail("System.exit was not reached");
        } catch (SecurityException e) {
            assertEquals("exit 0", e.getMessage());
        } finally {
            // Restored in finally, so the manager never outlives this test, even when an assertion
            // fails.
            System.setSecurityManager(null);
        }
        assertTrue(h.log().contains("nativeQuit"));
        assertTrue(h.a.isFinishing());
    }

    // A controller's d-pad moves the selection, A runs the row, B closes.
    @Test
    public void controllerDrivesMenu() throws Exception {
        Host h = Host.start();
        h.a.onBackPressed();
        // From the first row, one step down selects Settings, and A runs it.
        key(h, KeyEvent.KEYCODE_DPAD_DOWN);
        key(h, KeyEvent.KEYCODE_BUTTON_A);
        assertTrue(dialogText(), dialogText().contains("Settings"));
        Host.dialog().dismiss();
        // B closes the menu and releases the engine hold.
        key(h, KeyEvent.KEYCODE_BUTTON_B);
        assertFalse(open(h));
        assertTrue(h.log().contains("nativeHold false"));
    }

    // RestartActivity starts DmActivity once the old process is gone.
    @Test
    public void restartStartsGame() {
        // A pid of Integer.MAX_VALUE is one no running process is expected to have, so the old
        // process counts as gone at once. Host.until then polls until a started activity appears.
        RestartActivity r = Robolectric.buildActivity(RestartActivity.class,
                new Intent(Host.app(), RestartActivity.class).putExtra("pid", Integer.MAX_VALUE)).setup().get();
        assertTrue(Host.until(() -> shadowOf(r).peekNextStartedActivity() != null));
        assertEquals(DmActivity.class.getName(),
                shadowOf(r).getNextStartedActivity().getComponent().getClassName());
        assertTrue(r.isFinishing());
    }

    // Rules: rows that need the game wait for ready(); the d-pad skips them; keys pass while closed.
    @Test
    public void rowsWaitForReady() throws Exception {
        Host h = Host.start();
        StringBuilder calls = new StringBuilder();
        // The proxy records each method name it is called with. It answers "G" for gameName, 1 for
        // modeKind, false for every boolean method and null for anything else, so the menu sees a
        // game that is never ready.
        FrontMenu.Host idle = (FrontMenu.Host) java.lang.reflect.Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{FrontMenu.Host.class}, (p, m, a) -> {
                    calls.append(m.getName()).append(' ');
                    return m.getName().equals("gameName") ? "G" : m.getName().equals("modeKind") ? 1
                            : m.getReturnType() == boolean.class ? false : null;
                });
        FrameLayout frame = new FrameLayout(h.a);
        FrontMenu m = new FrontMenu(idle, h.a, h.a.pad(), frame);
        KeyEvent b = new KeyEvent(1, 1, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_B, 0);
        // While the menu is closed, key returns false, so B passes through to the game.
        assertFalse(m.key(b));
        m.open();
        StringBuilder on = new StringBuilder();
        // Only enabled buttons are collected, in layout order.
        for (Button v : Host.views(frame, Button.class)) if (v.isEnabled()) on.append(v.getText()).append(';');
        // Only rows that need no running game stay enabled.
        assertEquals("Resume;Quit;", on.toString());
        // Down skips the disabled rows between Resume and Quit, so A runs quit on the host.
        m.key(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
        m.key(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A));
        assertTrue(calls.toString(), calls.toString().endsWith("quit "));
        assertTrue(m.key(b));
        assertFalse(m.isOpen());
        // B down is consumed and closes the menu. The up that follows it is consumed too, so it
        // never reaches the game, but a further up passes.
        assertTrue(m.key(KeyEvent.changeAction(b, KeyEvent.ACTION_UP)));
        assertFalse(m.key(KeyEvent.changeAction(b, KeyEvent.ACTION_UP)));
    }

    // Rules: applyPending: nothing pending -> null; applied with a backup; a failed take-in -> "!".
    @Test
    public void applyPendingRules() throws Exception {
        Host h = Host.start();
        File root = Files.createTempDirectory("saves").toFile();
        // Private saves go under files/save and the public folder sits beside them; both start out
        // missing.
        File priv = new File(root, "files/save"), pub = new File(root, "pub");
        SaveTransfer s = new SaveTransfer(h.a, priv, pub);
        // With nothing pending, applyPending returns null; export and import with the folders
        // missing return messages starting with "!".
        assertNull(s.applyPending());
        assertTrue(s.exportSaves().startsWith("!"));
        assertTrue(s.importSaves().startsWith("!"));
        Host.write(new File(priv, "a/hero.svt"), "old");
        Host.write(new File(pub, "a/hero.svt"), "new");
        // A successful import only marks the public saves as pending; applyPending then copies
        // them over the private ones.
        assertFalse(s.importSaves().startsWith("!"));
        String msg = s.applyPending();
        assertFalse(msg, msg.startsWith("!"));
        assertEquals("new", read(new File(priv, "a/hero.svt")));
        // The replaced private saves are kept in a subfolder of files/save-backup, and here there
        // is exactly one.
        File[] backups = new File(root, "files/save-backup").listFiles();
        assertEquals("old", read(new File(backups[0], "a/hero.svt")));
        // Applying clears the pending mark, so a second call returns null again.
        assertNull(s.applyPending());
        s.importSaves();
        new File(pub, "a/hero.svt").delete();
        // A pending take-in whose public file has since been deleted fails with a "!" message.
        assertTrue(s.applyPending().startsWith("!"));
    }
}
