package com.elvinex.d2r;

import android.app.Activity;
import android.content.Intent;

/**
 * Restarts the game in a fresh process. It runs in a process of its own (":restart"), gets the
 * old process id in "pid", waits until that process is gone (at most 5 s) and starts DmActivity.
 */
public class RestartActivity extends Activity {
    @Override
    protected void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final int pid = getIntent().getIntExtra("pid", -1);
        new Thread(() -> {
            // Counted sleeps rather than a clock: 100 x 50 ms bounds the wait.
            for (int i = 0; i < 100 && pid > 0 && new java.io.File("/proc/" + pid).exists(); i++) {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    break;
                }
            }
            runOnUiThread(() -> {
                startActivity(new Intent(this, DmActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                finish();
            });
        }, "dm-restart").start();
    }
}
