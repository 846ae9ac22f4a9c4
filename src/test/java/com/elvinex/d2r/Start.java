package com.elvinex.d2r;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start under Robolectric, the app's host here (README): run with
 * mvn test -Dtest=Start -Dstart.args="press=Later folder=/path png=target/start.png".
 * Lays a sample game folder unless one is given, starts DmActivity, presses the named dialog
 * button, then prints the screen's texts and the tail of the engine stand-in's log and writes a PNG.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        Map<String, String> opt = new HashMap<>();
        String args = System.getProperty("start.args", "");
        for (String a : args.trim().split("\\s+"))
            if (a.contains("=")) opt.put(a.substring(0, a.indexOf('=')), a.substring(a.indexOf('=') + 1));
        Host.newProcess();
        Host.access(true);
        // No update check leaves this machine: the "server" setting points it at a closed local port.
        Host.app().getSharedPreferences("front", 0).edit().putString("server", "http://127.0.0.1:9").commit();
        if (opt.containsKey("folder"))
            GameFolder.prefs(Host.app()).edit().putString("game_dir", opt.get("folder")).commit();
        else Host.layGame(Host.game());
        Host h = Host.launch();
        if (opt.containsKey("press")) {
            h.click(opt.get("press"));
            // The textures encoder ticks once a second: let the clock run until the game starts.
            for (int i = 0; i < 600 && !h.started(); i++)
                org.robolectric.shadows.ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        }
        h.idle();
        System.out.println("==== screen ====\n" + h.screen());
        String log = h.log();
        System.out.println("==== engine log (tail) ====\n"
                + log.substring(Math.max(0, log.length() - 3000)));
        View root = Host.dialog() != null ? Host.dialog().getWindow().getDecorView()
                : h.a.getWindow().getDecorView();
        Bitmap bmp = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        File png = new File(opt.getOrDefault("png", "target/start.png"));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("==== picture: " + png.getAbsolutePath());
    }
}
