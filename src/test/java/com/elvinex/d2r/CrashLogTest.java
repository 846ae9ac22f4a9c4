/*
 * Tests crash reporting under Robolectric through Host. A run that never reached sessionEnd is
 * reported at the next launch, with a toast naming the report file. An uncaught exception on
 * another thread is written to the same report, and log copies appear beside it. Start errors are
 * written under the first line of the screen's text. Host.newProcess comes before each simulated
 * start and clears static state, so each launch acts as a new process.
 */
package com.elvinex.d2r;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CrashLogTest {
    /**
     * Any IOException gives "", so a report not yet written reads as empty and the until loops
     * keep polling instead of throwing.
     */
    static String read(File f) {
        try {
            return new String(Files.readAllBytes(f.toPath()), UTF_8);
        } catch (IOException e) {
            return "";
        }
    }

    // A died run reported at the next start, a thread's exception, the log copies, start errors.
    @Test
    public void crashReports() throws Exception {
        assertTrue(Host.start().started());
        // newProcess resets static state without a sessionEnd call, so the next launch finds the
        // first run's session marker still open and treats it as a died run.
        Host.newProcess();// the first run never reaches sessionEnd
        Host h = Host.launch();
        File report = CrashLog.report(h.a);
        // The toast may come after work off the main thread, so until runs the looper for up to 10
        // s while waiting for it.
        assertTrue(Host.until(() -> ShadowToast.showedToast("The last run crashed. Report: " + report)));
        String r = read(report);
        assertTrue(r, r.startsWith("previous run ended without a clean exit") && r.contains("session fg"));
        // The thread dies uncaught, and the report is read right after join without until, so the
        // report must already be written by the time the thread has ended.
        Thread t = new Thread(() -> {
            throw new IllegalStateException("boom");
        }, "worker");
        t.start();
        t.join();
        r = read(report);
        assertTrue(r, r.startsWith("Java exception on thread \"worker\": java.lang.IllegalStateException: boom")
                && r.contains("at com.elvinex.d2r.CrashLogTest"));
        h.ctl.pause().stop();
        File logs = report.getParentFile();
        // The three copies are written asynchronously; boot-prev.log holds the previous run's boot
        // log, which still carries its "session fg" marker.
        assertTrue(Host.until(() -> read(new File(logs, "dm-stub.log")).contains("nativeStart")
                && read(new File(logs, "boot.log")).contains("logcat")
                && read(new File(logs, "boot-prev.log")).contains("session fg")));
        // There are two start errors. "-5" reaches the engine stub through DM_STUB_START, which
        // EnvShadow keeps. "no folder" deletes romfs so the game folder no longer qualifies.
        for (String code : new String[] {"-5", "no folder"}) {
            // Finishing before destroy ends the session cleanly, so the next launch reports the
            // start error only.
            h.a.finish();// a clean end: no died run reported over the start error
            h.ctl.destroy();
            Host.newProcess();
            if (code.equals("-5")) EnvShadow.ENV.put("DM_STUB_START", code);
            else assertTrue(new File(Host.game(), "romfs/data.bin").delete() && new File(Host.game(), "romfs").delete());
            h = Host.launch();
            String s = h.screen();
            assertTrue(s, s.contains("Report: " + report));
            // first is the screen's first text line, and the report must begin with "start error:
            // " followed by it.
            String first = s.substring(0, s.indexOf('\n'));
            assertTrue(s, Host.until(() -> read(report).startsWith("start error: " + first)));
            h.ctl.pause().stop();
        }
    }

    // Rules: a clean end leaves nothing; a died run is reported once, with its boot log kept as boot-prev.log.
    @Test
    public void sessionMarkers() throws Exception {
        Host.newProcess();
        Host.access(true);
        Host.layGame(Host.game());
        Context c = Host.app();
        CrashLog.session(c, "fg");
        CrashLog.sessionEnd(c);
        // After a session and its sessionEnd, checkPrevious returns null and never calls back.
        assertNull(CrashLog.checkPrevious(c, (f, w) -> fail()));
        CrashLog.session(c, "bg");
        // The "bg" session is left open across the simulated restart. The first checkPrevious
        // returns a reason naming it, and the second returns null, so a died run is reported once.
        Host.newProcess();
        File[] got = new File[1];
        String why = CrashLog.checkPrevious(c, (f, w) -> got[0] = f);
        assertTrue(why, why.contains("session bg"));
        assertNull(CrashLog.checkPrevious(c, (f, w) -> fail()));
        // The callback's file arrives asynchronously.
        assertTrue(Host.until(() -> got[0] != null));
        String r = read(got[0]);
        assertTrue(r, r.startsWith(why) && r.contains("boot-prev.log ---\n") && r.contains("session end"));
        assertTrue(read(new File(CrashLog.bootLog(c).getParentFile(), "boot-prev.log")).contains("session bg"));
        // After rotation the current boot log no longer holds the old session's marker.
        assertTrue(!read(CrashLog.bootLog(c)).contains("session bg"));
    }

    // Rules: the report's content (stack with causes, version, hardware, a long log's tail) and its place without access.
    @Test
    public void reportContentAndPlace() throws Exception {
        Host.newProcess();
        Host.access(true);
        Host.layGame(Host.game());
        Context c = Host.app();
        StringBuilder big = new StringBuilder("HEAD\n");
        while (big.length() < 100_000) big.append("a line of the log\n");
        File log = Host.write(new File(c.getFilesDir(), "big.log"), big.append("LAST").toString());
        Exception e = new RuntimeException("outer", new IOException("inner"));
        assertTrue(CrashLog.writeNow(c, "what happened", CrashLog.stackTrace(e), log));
        String r = read(CrashLog.report(c));
        assertEquals(new File(Host.game(), "logs/crash-report.txt"), CrashLog.report(c));
        assertTrue(r, r.startsWith("what happened\n") && r.contains("RuntimeException: outer")
                && r.contains("Caused by: java.io.IOException: inner") && r.contains("0.1.17 (17)")
                && r.contains("hardware: " + DmActivity.hardwareSummary()) && r.endsWith("LAST") && !r.contains("HEAD"));
        // Without all-files access the report moves to the app's external "logs" folder.
        Host.access(false);
        assertEquals(new File(c.getExternalFilesDir("logs"), "crash-report.txt"), CrashLog.report(c));
    }
}
