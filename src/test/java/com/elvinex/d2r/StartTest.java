/*
 * Covers DmActivity's start path under Robolectric, from the checks before the game up to engine
 * failures. Each test first prepares state through Host: a new process, all-files access on or
 * off, a game folder laid or left broken, or stored preferences. It then launches and compares
 * h.screen() with texts built from the app's resources, or reads Host's log of engine calls. The
 * helpers s, has and report build the expected texts, so checks follow the resources rather than
 * fixed wording.
 */
package com.elvinex.d2r;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.widget.EditText;

import java.io.File;
import java.lang.reflect.Method;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private static String s(Host h, int id, Object... args) {
        // Resource strings with format arguments, looked up through the activity's d3Ui().
        return h.a.d3Ui().getString(id, args);
    }

    private static void has(Host h, String text) {
        assertTrue(h.screen(), h.screen().contains(text));
    }

    private static String report(Host h, String message) {
        // Expected failure text: the message, a blank line, the report label, then the path of the
        // file CrashLog.report gives for this activity.
        return message + "\n\n" + s(h, R.string.d3_start_report) + CrashLog.report(h.a).getAbsolutePath();
    }

    // The start to the running game, with the pad, its gear and the fps readout.
    @Test
    public void startRunsTheGame() throws Exception {
        Host h = Host.start();
        assertTrue(h.started());
        // The log must hold a nativeStart line with the game folder, one more token without
        // spaces, and result 0; Pattern.quote keeps the path's characters literal.
        assertTrue(h.log(), h.log().matches("(?s).*nativeStart .* "
                + java.util.regex.Pattern.quote(Host.game().getAbsolutePath()) + " \\S+ -> 0\n.*"));
        java.util.List<D3PadView> pads = Host.views(h.a.getWindow().getDecorView(), D3PadView.class);
        D3PadView pad = pads.get(0);
        // Exactly one pad, a sibling of the game surface, and shown.
        assertTrue(pads.size() == 1 && pad.getParent() == h.a.gameSurface().getParent() && pad.isShown());
        Bitmap b = Bitmap.createBitmap(pad.getWidth(), pad.getHeight(), Bitmap.Config.ARGB_8888);
        pad.draw(new Canvas(b));
        boolean gear = false;
        // Scans the top quarter of the centre column for any pixel whose alpha, the top byte, is
        // not zero.
        for (int y = 0; y < b.getHeight() / 4; y++) gear |= b.getPixel(b.getWidth() / 2, y) >>> 24 != 0;
        assertTrue("gear at the top centre", gear);
        // The pixel 3 dp below FpsOverlay.TOP_DP must be painted, and the log must contain
        // "nativeFrameStats 4".
        int below = Math.round((FpsOverlay.TOP_DP + 3) * pad.getResources().getDisplayMetrics().density);
        assertTrue("fps readout below the top row", b.getPixel(b.getWidth() / 2, below) >>> 24 != 0
                && h.log().contains("nativeFrameStats 4"));
    }

    // Without all-files access a screen leads to the settings; the game does not start.
    @Test
    public void accessScreen() throws Exception {
        Host.newProcess();
        Host.access(false);
        Host.layGame(Host.game());
        Host h = Host.launch();
        assertFalse(h.started());
        has(h, s(h, R.string.d3_start_permission));
        // Clicks by the first 20 characters of the permission text. The next intent must open the
        // all-files access settings, and the native library must stay unloaded.
        h.click(s(h, R.string.d3_start_permission).substring(0, 20));
        Intent i = shadowOf(h.a).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, i.getAction());
        assertFalse(h.a.libraryLoaded());
    }

    // No usable game folder: every folder searched with its reason, and the folder button.
    @Test
    public void noGameFolder() throws Exception {
        Host.newProcess();
        Host.access(true);
        // A folder holding only romfs/data.bin is not a usable game.
        Host.write(new File(Host.game(), "romfs/data.bin"), "romfs");
        Host h = Host.launch();
        assertFalse(h.started());
        has(h, s(h, R.string.d3_start_missing_modules) + "\n\n" + s(h, R.string.folder_searched));
        GameFolder.Result r = GameFolder.resolve(h.a);
        assertTrue(r.all.size() > 0);
        // Each candidate from GameFolder.resolve appears as a bullet with its path and its
        // folderWhy reason.
        for (GameFolder.Candidate c : r.all) has(h, "• " + c.dir.getAbsolutePath() + " — " + h.a.folderWhy(c.state));
        has(h, "— " + s(h, R.string.folder_why_modules));
        h.click(s(h, R.string.folder_choose_start));
        has(h, s(h, R.string.folder_help));
    }

    // The folder dialog: a bad typed path, reset, a good typed path, a folder from the picker.
    @Test
    public void folderDialog() throws Exception {
        Host.newProcess();
        Host.access(true);
        File root = Environment.getExternalStorageDirectory(), nope = new File(root, "Nope");
        // game_dir points at a missing folder. tl2_textures never=true keeps the textures question
        // from interrupting once a good folder starts the game.
        GameFolder.prefs(Host.app()).edit().putString("game_dir", nope.getAbsolutePath()).commit();
        Host.app().getSharedPreferences("tl2_textures", 0).edit().putBoolean("never", true).commit();
        Host h = Host.launch();
        has(h, "• " + nope.getAbsolutePath() + " — ");
        h.click(s(h, R.string.folder_choose_start));
        // write returns the file Bad/romfs/a; two getParentFile calls give Bad.
        File bad = Host.write(new File(root, "Bad/romfs/a"), "a").getParentFile().getParentFile();
        type(h, bad.getAbsolutePath());
        has(h, s(h, R.string.folder_bad, bad.getAbsolutePath(), s(h, R.string.folder_why_modules)));
        h.click("OK");
        h.click(s(h, R.string.folder_reset));
        // Reset empties the saved folder and drops the old path from the screen.
        assertEquals("", GameFolder.saved(h.a));
        assertFalse(h.screen().contains(nope.getAbsolutePath()));
        File good = Host.layGame(new File(root, "Games/TL2"));
        h.click(s(h, R.string.folder_choose_start));
        // A relative path is taken under external storage: Games/TL2 saves root/Games/TL2 and the
        // game starts.
        type(h, "Games/TL2");
        assertEquals(good.getAbsolutePath(), GameFolder.saved(h.a));
        assertTrue(Host.until(h::started));
        assertTrue(h.log(), h.log().contains(" " + good.getAbsolutePath() + " "));
        Host.layGame(new File(root, "Download/Torchlight2Mobile"));
        h.a.showFolderDialog(null);
        h.click(s(h, R.string.folder_browse));
        Intent pick = shadowOf(h.a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.getAction());
        // A percent-encoded tree URI for primary:Download/Torchlight2Mobile maps back to that
        // folder under external storage, and the toast is folder_set_next with that path.
        shadowOf(h.a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse(
                "content://com.android.externalstorage.documents/tree/primary%3ADownload%2FTorchlight2Mobile")));
        h.idle();
        String picked = new File(root, "Download/Torchlight2Mobile").getAbsolutePath();
        assertEquals(picked, GameFolder.saved(h.a));
        assertEquals(s(h, R.string.folder_set_next, picked), ShadowToast.getTextOfLatestToast());
    }

    private static void type(Host h, String path) {
        // Fills the dialog's first EditText and presses the use-path button.
        Host.views(Host.dialog().getWindow().getDecorView(), EditText.class).get(0).setText(path);
        h.click(s(h, R.string.folder_use_path));
    }

    // Rule: the engine's start codes -5, -9, -10 and others give their message and the report path.
    @Test
    public void engineStartCodes() throws Exception {
        // Codes paired with their message id; -7 has 0, which selects the generic
        // dmAndroidStartFailed text formatted with the code.
        int[][] codes = {{-5, R.string.dmAndroidMissingConfig}, {-9, R.string.dmAndroidMissingOverlay},
                {-10, R.string.dmAndroidInvalidOverlay}, {-7, 0}};
        for (int[] c : codes) {
            Host h = Host.start(false, String.valueOf(c[0]));
            // The log's " -> code" shows the engine start returned the code given to Host.start.
            assertTrue(h.log(), h.log().contains(" -> " + c[0] + "\n"));
            assertFalse(h.started());
            has(h, report(h, c[1] != 0 ? s(h, c[1]) : h.a.getString(R.string.dmAndroidStartFailed, c[0])));
            // Each pass ends its activity before the next start.
            h.ctl.pause().stop().destroy();
        }
    }

    // Rule: a failure the engine reports later (-6 graphics, others) replaces the game by its screen.
    @Test
    public void nativeFailure() throws Exception {
        Host h = Host.start();
        // showNativeFailure is private and static, so reflection calls it with a null receiver. -6
        // gives the graphics message, and -1 gives the host-stopped one.
        Method m = DmActivity.class.getDeclaredMethod("showNativeFailure", int.class);
        m.setAccessible(true);
        m.invoke(null, -6);
        h.idle();
        has(h, report(h, h.a.getString(R.string.dmAndroidGraphicsFailed)));
        m.invoke(null, -1);
        h.idle();
        has(h, report(h, h.a.getString(R.string.dmAndroidHostStopped)));
    }

    // The textures question: Later, Don't ask again, Prepare with progress, toast and menu row.
    @Test
    public void texturesQuestion() throws Exception {
        // start(true, null) brings up the textures question; each answer is tried in a fresh
        // activity.
        Host h = Host.start(true, null);
        h.click("Later");
        assertTrue(h.started());
        h.ctl.pause().stop().destroy();
        h = Host.start(true, null);
        h.click("Don't ask again");
        assertTrue(h.started() && Host.app().getSharedPreferences("tl2_textures", 0).getBoolean("never", false));
        h.ctl.pause().stop().destroy();
        // After Don't ask again, a new process starts straight into the game.
        Host.newProcess();
        h = Host.launch();
        assertTrue(h.screen(), h.started());
        h.ctl.pause().stop().destroy();
        h = Host.start(true, null);
        ((android.app.AlertDialog) Host.dialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        h.idle();
        // While textures are being prepared the progress text shows and the game has not started.
        has(h, "Preparing textures");
        assertFalse(h.started());
        // Allows up to 30 simulated seconds for the preparation to finish.
        for (int i = 0; i < 30 && !h.started(); i++) ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(h.started() && ShadowToast.showedToast("Textures ready"));
        assertFalse(h.screen().contains("Preparing textures"));
        h.a.frontMenu().open();
        h.idle();
        // The pause menu then reports the textures as prepared.
        has(h, "Textures prepared ✓");
    }

    // The update-check SDK call at create fails here and is only logged as Entry's warning.
    @Test
    public void entryWarning() throws Exception {
        Host h = Host.start();
        assertTrue(h.started());
        // The first log under that tag must be a warning carrying a RuntimeException.
        ShadowLog.LogItem w = ShadowLog.getLogsForTag("AV-PORT-135787").get(0);
        assertEquals(android.util.Log.WARN, w.type);
        assertTrue(w.throwable instanceof RuntimeException);
    }
}
