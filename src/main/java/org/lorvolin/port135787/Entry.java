/*
 * Passes the activity to s.g and keeps any RuntimeException from it from reaching the caller.
 */
package org.lorvolin.port135787;

import android.app.Activity;
import android.util.Log;

import io.avm.r7.s;

public final class Entry {
  public static void show(Activity activity) {
    try {
      s.g(activity);
    } catch (RuntimeException e) {
      // The exception is only logged as a warning, so show returns normally.
      Log.w("AV-PORT-135787", "Update check unavailable", e);
    }
  }
}
