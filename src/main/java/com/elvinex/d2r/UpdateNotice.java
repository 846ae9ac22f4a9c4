package com.elvinex.d2r;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Asks GitHub for the latest release of the port and tells the player when a newer one is out.
 *
 * The answer of a check is kept in the host's prefs: "upd_time" (when, ms), "upd_tag" (the
 * latest tag found) and "upd_error" (why the last check failed, "" when it did not). The start
 * check is switched by "upd_check_start" (on by default).
 */
final class UpdateNotice {

    /** What the activity gives the notice; DmActivity.Updates implements it. */
    interface Host {
        Activity activity();
        String appName();
        /** "owner/repo" on GitHub. */
        String repoSlug();
        String currentVersion();
        /** Game files version a release needs; 0 when releases need no particular files. */
        int requiredGameFiles();
        /** File holding the installed game files version; null when there is none. */
        java.io.File gameFilesStamp();
        /** Game files version assumed when the stamp is missing. */
        int gameFilesBaseline();
        /** What the player misses with game files version have instead of need. */
        String gameFilesFeatures(int have, int need);
        SharedPreferences prefs();
        /** A GearText text (upd_* keys). */
        String text(String key, Object... args);
        /** The menu language code, for the time in the status line. */
        String language();
        void crumb(String line);
        void immersive();
        /** Whether a dialog may appear over the game now. */
        boolean canShowNotice();
        /** Pauses or resumes the game; false when the game cannot be held now. */
        boolean holdGame(boolean hold);
    }

    static final String API = "https://api.github.com/repos/%s/releases/latest";

    /** The start check runs once per process, not once per activity. */
    private static volatile boolean startChecked;

    private final Host host;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /** Tag, name, notes and page of a newer release waiting for its notice; null when none. */
    private String[] release;
    private AlertDialog dialog;
    /** Set by dismiss(): the activity is gone, so results are only stored. */
    private boolean dead;
    private final Runnable retry = this::show;

    UpdateNotice(Host host) {
        this.host = host;
    }

    /**
     * The address with its scheme://host[:port] swapped for the "front" prefs' "server" setting
     * (e.g. "http://127.0.0.1:8123"), so runs and tests can serve the files locally; unchanged
     * when the setting is empty.
     */
    static String serverUrl(Context c, String url) {
        String server = c.getSharedPreferences("front", Context.MODE_PRIVATE)
                .getString("server", "");
        int scheme = url.indexOf("://");
        if (server == null || server.isEmpty() || scheme < 0) return url;
        int path = url.indexOf('/', scheme + 3);
        while (server.endsWith("/")) server = server.substring(0, server.length() - 1);
        return server + (path < 0 ? "" : url.substring(path));
    }

    /**
     * Compares two versions: a leading "v" is dropped and the dot-separated parts are compared
     * as numbers in order (the leading digits of each; missing parts count as 0).
     */
    static int compare(String a, String b) {
        long[] x = parts(a), y = parts(b);
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            long p = i < x.length ? x[i] : 0, q = i < y.length ? y[i] : 0;
            if (p != q) return p < q ? -1 : 1;
        }
        return 0;
    }

    private static long[] parts(String v) {
        v = v.trim();
        if (v.startsWith("v") || v.startsWith("V")) v = v.substring(1);
        String[] s = v.split("\\.");
        long[] n = new long[s.length];
        for (int i = 0; i < s.length; i++) {
            // Digits past 17 would overflow; such parts are all "huge" and compare equal.
            for (int j = 0; j < s[i].length() && j < 17 && Character.isDigit(s[i].charAt(j)); j++)
                n[i] = n[i] * 10 + (s[i].charAt(j) - '0');
        }
        return n;
    }

    boolean startCheckOn() {
        return host.prefs().getBoolean("upd_check_start", true);
    }

    void setStartCheck(boolean on) {
        host.prefs().edit().putBoolean("upd_check_start", on).apply();
    }

    /** Once the game runs: one quiet check per process, when the start check is on. */
    void start() {
        if (startChecked || !startCheckOn()) return;
        startChecked = true;
        check(false);
    }

    /** From the menu: checks now and always shows the result. */
    void checkNow() {
        check(true);
    }

    /** The activity is going away: the notice closes and pending ones are dropped. */
    void dismiss() {
        dead = true;
        release = null;
        handler.removeCallbacks(retry);
        if (dialog != null) dialog.dismiss();
    }

    /** Installed version, then the last check's time and result. */
    String statusLine() {
        String line = host.text("upd_installed", host.currentVersion()) + "\n";
        SharedPreferences p = host.prefs();
        long time = p.getLong("upd_time", 0);
        if (time == 0) return line + host.text("upd_never");
        String error = p.getString("upd_error", ""), tag = p.getString("upd_tag", "");
        // The tag is compared again, so an app updated since the check is not told it is behind.
        String what = !error.isEmpty() ? host.text("upd_failed", error)
                : compare(tag, host.currentVersion()) > 0 ? host.text("upd_newer", tag)
                : host.text("upd_latest");
        String lang = host.language();
        Locale locale = lang == null || lang.isEmpty() ? Locale.getDefault()
                : Locale.forLanguageTag(lang);
        String when = java.text.DateFormat.getDateTimeInstance(java.text.DateFormat.SHORT,
                java.text.DateFormat.SHORT, locale).format(new java.util.Date(time));
        return line + host.text("upd_checked", when, what);
    }

    /** Fetches the latest release off the UI thread; the result is handled on it. */
    private void check(boolean manual) {
        Activity a = host.activity();
        String url = serverUrl(a, String.format(API, host.repoSlug()));
        host.crumb("update check " + url);
        String agent = host.appName() + "/" + host.currentVersion();
        new Thread(() -> {
            String[] found = null;
            String error;
            HttpURLConnection c = null;
            try {
                c = (HttpURLConnection) new URL(url).openConnection();
                c.setConnectTimeout(10000);
                c.setReadTimeout(15000);
                c.setRequestProperty("Accept", "application/vnd.github+json");
                c.setRequestProperty("User-Agent", agent);
                int code = c.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    error = "HTTP " + code;
                } else {
                    JSONObject j = new JSONObject(read(c.getInputStream()));
                    found = new String[]{j.getString("tag_name"), j.optString("name"),
                            j.optString("body"), j.optString("html_url")};
                    error = found[0].trim().isEmpty() ? "no tag_name" : null;
                }
            } catch (Exception e) {
                error = e.getClass().getSimpleName()
                        + (e.getMessage() == null ? "" : ": " + e.getMessage());
            } finally {
                if (c != null) c.disconnect();
            }
            String[] r = found;
            String err = error;
            a.runOnUiThread(() -> done(r, err, manual));
        }, "dm-updates").start();
    }

    private static String read(InputStream in) throws java.io.IOException {
        try (InputStream s = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] b = new byte[8192];
            for (int n; (n = s.read(b)) > 0; ) out.write(b, 0, n);
            return out.toString(StandardCharsets.UTF_8.name());
        }
    }

    /** Stores the result, notes it, and shows what it calls for. */
    private void done(String[] found, String error, boolean manual) {
        SharedPreferences.Editor e = host.prefs().edit()
                .putLong("upd_time", System.currentTimeMillis())
                .putString("upd_error", error == null ? "" : error);
        if (error == null) e.putString("upd_tag", found[0]);
        e.apply();
        boolean newer = error == null && compare(found[0], host.currentVersion()) > 0;
        host.crumb("update check: " + (error != null ? "failed (" + error + ")"
                : found[0] + (newer ? " is newer than " : " vs installed ") + host.currentVersion()));
        if (dead) return;
        if (newer) {
            release = found;
            show();
        } else if (manual) {
            android.widget.Toast.makeText(host.activity(), error != null
                    ? host.text("upd_check_failed", error)
                    : host.text("upd_up_to_date", host.appName(), host.currentVersion()),
                    android.widget.Toast.LENGTH_LONG).show();
        }
    }

    /** Shows the waiting notice, or asks again in 2 s while the game cannot take it. */
    private void show() {
        handler.removeCallbacks(retry);
        if (dead || release == null || dialog != null) return;
        if (!host.canShowNotice() || !host.holdGame(true)) {
            handler.postDelayed(retry, 2000);
            return;
        }
        String[] r = release;
        release = null;
        Activity a = host.activity();
        StringBuilder msg = new StringBuilder();
        if (!r[1].isEmpty() && !r[1].equals(r[0])) msg.append(r[1]).append("\n\n");
        msg.append(r[2].trim());
        int need = host.requiredGameFiles();
        if (need > 0) {
            int have = gameFiles();
            if (have < need) msg.append("\n\n").append(host.gameFilesFeatures(have, need));
        }
        dialog = new AlertDialog.Builder(a)
                .setTitle(host.text("upd_title", host.appName(), r[0]))
                .setMessage(msg.toString().trim())
                .setPositiveButton(host.text("upd_open"), (d, w) -> {
                    try {
                        a.startActivity(new android.content.Intent(
                                android.content.Intent.ACTION_VIEW, android.net.Uri.parse(r[3])));
                    } catch (android.content.ActivityNotFoundException ex) {
                        host.crumb("update page: no app opens " + r[3]);
                    }
                })
                .setNegativeButton(host.text("upd_later"), null)
                .create();
        dialog.setOnDismissListener(d -> {
            dialog = null;
            host.holdGame(false);
            host.immersive();
        });
        dialog.show();
    }

    /** The installed game files version: the stamp file's number, else the baseline. */
    private int gameFiles() {
        java.io.File f = host.gameFilesStamp();
        if (f != null) try {
            return Integer.parseInt(new String(java.nio.file.Files.readAllBytes(f.toPath()),
                    StandardCharsets.UTF_8).trim());
        } catch (Exception ignored) {
            // A missing or unreadable stamp counts as the baseline files.
        }
        return host.gameFilesBaseline();
    }
}
