package com.elvinex.d2r;

import android.app.Activity;
import android.app.Application;
import android.app.GameManager;
import android.app.GameState;
import android.os.Build;
import android.os.Bundle;

/**
 * Tells the system (GameManager, Android 13 and up) that the game is being
 * played while the activity is in front, and that it is not while it is paused.
 */
final class GameStateHint {
    private GameStateHint() {}

    /** Once the game runs; {@code resumed} says whether the activity is in front now. */
    static void install(Activity a, boolean resumed) {
        if (Build.VERSION.SDK_INT < 33) return;
        if (resumed) set(a, true);
        a.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityResumed(Activity x) { set(x, true); }
            @Override public void onActivityPaused(Activity x) { set(x, false); }
            @Override public void onActivityCreated(Activity x, Bundle b) {}
            @Override public void onActivityStarted(Activity x) {}
            @Override public void onActivityStopped(Activity x) {}
            @Override public void onActivitySaveInstanceState(Activity x, Bundle b) {}
            @Override public void onActivityDestroyed(Activity x) {}
        });
    }

    private static void set(Activity a, boolean playing) {
        GameManager gm = a.getSystemService(GameManager.class);
        // Devices (and test runtimes) without the game service have no manager.
        if (gm != null) gm.setGameState(new GameState(false,
                playing ? GameState.MODE_GAMEPLAY_INTERRUPTIBLE : GameState.MODE_NONE));
    }
}
