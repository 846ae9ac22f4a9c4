/*
 * Tests the update check against a local HTTP server that plays a release feed: each request
 * counts a hit and answers with the tag held in a field the test can change. The app is pointed at
 * this server by writing its address into the "server" key of the "front" preferences, either
 * after launch or before a fresh launch through next(). The tests cover a start check finding a
 * newer release, a menu check on the same version, a failed check, a start check that is switched
 * off, and the version comparison itself.
 */
package com.elvinex.d2r;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UpdatesTest {
    private HttpServer server;
    private final AtomicInteger hits = new AtomicInteger();
    /**
     * Volatile because the handler reads it on the server's thread while a test may set it on its
     * own.
     */
    private volatile String tag = "v0.2.0";

    @Before
    public void serve() throws Exception {
        // Port 0 lets the system pick a free port; useServer reads the bound port back from
        // getAddress().
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The context path has the shape of a GitHub "latest release" API path built from
        // DmActivity.UPDATE_REPO, so only requests to it count as hits.
        server.createContext("/repos/" + DmActivity.UPDATE_REPO + "/releases/latest", x -> {
            hits.incrementAndGet();
            byte[] b = ("{\"tag_name\":\"" + tag + "\",\"name\":\"Spring\",\"body\":\"Faster saves\","
                    + "\"html_url\":\"https://example.com/r\"}").getBytes(StandardCharsets.UTF_8);
            // Sends a fixed length equal to the byte count, so the client reads exactly this JSON
            // body and then the exchange closes.
            x.sendResponseHeaders(200, b.length);
            x.getResponseBody().write(b);
            x.close();
        });
        server.start();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private void useServer() {
        Host.app().getSharedPreferences("front", 0).edit()
                .putString("server", "http://127.0.0.1:" + server.getAddress().getPort()).commit();
    }

    /**
     * Ends the current host, starts a new process and sets the server before launch, so the new
     * start's check reaches this server.
     */
    private Host next(Host h) throws Exception {
        h.ctl.pause().stop().destroy();
        Host.newProcess();
        useServer();
        return Host.launch();
    }

    private static String settings(Host h) {
        h.a.gameSettings();
        h.click("Game");
        return h.screen();
    }

    @Test // A newer release at start: notice once the game has focus, game held until Later
    public void newerReleaseHoldsTheGame() throws Exception {
        // The first start has no server set, so only the relaunch made by next() can produce the
        // hit awaited here.
        Host h = next(Host.start());
        assertTrue(Host.until(() -> hits.get() > 0));
        h.ctl.windowFocusChanged(true);
        // Runs main-looper tasks due within the next two seconds, letting a delayed notice appear
        // once focus is gained.
        org.robolectric.shadows.ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        assertTrue(Host.until(() -> h.screen().contains("Torchlight II Mobile v0.2.0 is out")));
        assertTrue(h.screen().contains("Faster saves"));
        assertTrue(h.log().contains("nativeHold true") && !h.log().contains("nativeHold false"));
        h.click("Later");
        assertNull(Host.dialog());
        String log = h.log();
        // The release must come after the hold, so the last "false" has to follow the last "true".
        assertTrue(log.lastIndexOf("nativeHold false") > log.lastIndexOf("nativeHold true"));
    }

    @Test // Check now from the menu on the same version: toast and status line
    public void sameVersionIsUpToDate() throws Exception {
        tag = "v0.1.17";
        Host h = Host.start();
        useServer();
        h.a.frontMenu().open();
        h.click("Check for updates");
        assertTrue(Host.until(() -> "Torchlight II Mobile is up to date (0.1.17)"
                .equals(ShadowToast.getTextOfLatestToast())));
        // Exactly one hit, because the check at Host.start ran before useServer and so never
        // reached this server.
        assertEquals(1, hits.get());
        String s = settings(h);
        assertTrue(s, s.contains("Installed: 0.1.17\nLast check ") && s.contains(": up to date"));
    }

    @Test // An unreachable server leaves a failed check in the status line
    public void unreachableServerFails() throws Exception {
        Host h = Host.start();
        // A saved check time means the check has finished, whether it succeeded or failed.
        assertTrue(Host.until(() -> h.a.getSharedPreferences("front", 0).getLong("upd_time", 0) > 0));
        String s = settings(h);
        assertTrue(s, s.contains(": check failed ("));
    }

    @Test // With the start-check switch off the next start asks nothing
    public void startCheckOffMakesNoCheck() throws Exception {
        Host h = Host.start();
        settings(h);
        h.click("Check for updates at start");
        h.click("Save");
        Host n = next(h);
        assertTrue(Host.until(n::started));
        n.idle();
        // Gives a late check time to arrive, so that zero hits means no check was made.
        Host.sleep(500);
        assertEquals(0, hits.get());
    }

    @Test // the version comparison: "v" dropped, numeric parts in order, missing parts 0
    public void versionComparison() {
        // Worked cases: 0.2.0 beats 0.1.17 at the second part, 10 beats 9 as a number rather than
        // as text, and "V1.0" equals "1.0.0" because a missing part counts as 0.
        assertTrue(UpdateNotice.compare("v0.2.0", "0.1.17") > 0);
        assertTrue(UpdateNotice.compare("0.1.10", "0.1.9") > 0);
        assertTrue(UpdateNotice.compare("0.1.17", "v0.1.18") < 0);
        assertTrue(UpdateNotice.compare("2", "10") < 0);
        assertEquals(0, UpdateNotice.compare("V1.0", "1.0.0"));
        assertEquals(0, UpdateNotice.compare("v0.1.17", "0.1.17"));
    }
}
