package com.elvinex.d2r;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * The "Manage drivers…" dialog: the installed drivers (delete), the check that offers unfit drivers
 * too (game pref driver_force), "Import zip…" (the system picker;
 * DmActivity hands the result to picked()), the zips in host.driverImportDir(), and the drivers
 * the manifest offers (download). Every install goes through install(): a zip holding meta.json
 * and the library it names, unpacked flat into files/drivers/<package>.
 *
 * Manifest (host.driverManifestUrl()):
 *   {"drivers": [{"package": "turnip", "label": "Turnip 24.3", "gpu": "adreno",
 *                 "url": "https://.../turnip.zip", "source": "mesa"}]}
 * Sources index (host.driverSourcesUrl()): {"sources": {"mesa": "Mesa 3D, freedreno turnip"}}
 * Both addresses and the listed URLs go through UpdateNotice.serverUrl (the "server" setting).
 */
final class DriverManager {

    /** The dialog on screen, so a pick delivered to the activity refreshes it. */
    private static DriverManager open;

    private final VkDrivers d;
    private final DmActivity a;
    private final Runnable onChange;
    private LinearLayout box;
    /** The manifest's drivers and the sources' texts once fetched; listError when that failed. */
    private JSONArray offered;
    private JSONObject sources = new JSONObject();
    private String listError;

    DriverManager(VkDrivers d, Runnable onChange) {
        this.d = d;
        this.a = d.a;
        this.onChange = onChange;
    }

    private String t(String ru, String en) { return Ui.t(a, ru, en); }

    void show() {
        box = new LinearLayout(a);
        box.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) (16 * a.getResources().getDisplayMetrics().density);
        box.setPadding(pad, pad / 2, pad, pad / 2);
        ScrollView sv = new ScrollView(a);
        sv.addView(box);
        AlertDialog dlg = new AlertDialog.Builder(a).setTitle(t("Драйверы Vulkan", "Vulkan drivers"))
                .setView(sv).setPositiveButton(android.R.string.ok, null).create();
        dlg.setOnDismissListener(x -> { if (open == this) open = null; });
        open = this;
        fill();
        dlg.show();
        new Thread(() -> {
            JSONArray l = null;
            JSONObject s = new JSONObject();
            String err = null;
            try {
                l = json(a.driverManifestUrl()).optJSONArray("drivers");
                // The sources only name where a driver comes from; the list works without them.
                try {
                    s = json(a.driverSourcesUrl()).optJSONObject("sources");
                } catch (Exception ignored) {
                }
            } catch (Exception e) {
                err = String.valueOf(e.getMessage());
            }
            JSONArray fl = l == null ? new JSONArray() : l;
            JSONObject fs = s == null ? new JSONObject() : s;
            String fe = err;
            a.runOnUiThread(() -> { offered = fl; sources = fs; listError = fe; fill(); });
        }, "driver-list").start();
    }

    /** (Re)builds the dialog's rows. */
    private void fill() {
        box.removeAllViews();
        text(t("Установлены:", "Installed:"));
        if (d.packages().isEmpty()) text(t("нет", "none"));
        for (String p : d.packages()) {
            String why = d.problem(p);
            row(d.label(p) + (why == null ? "" : " (" + d.reasonText(why) + ")"), t("Удалить", "Delete"), b -> {
                try {
                    DmActivity.deleteTree(new File(VkDrivers.root(a), p));
                } catch (IOException e) {
                    Toast.makeText(a, e.getMessage(), Toast.LENGTH_LONG).show();
                }
                changed();
            });
        }
        // Stored in the game pref driver_force: the settings' list then offers unfit drivers too.
        CheckBox force = new CheckBox(a);
        force.setText(t("Предлагать драйверы, не подходящие этому телефону", "Offer drivers that don't fit this phone"));
        force.setChecked(d.forcing());
        force.setOnCheckedChangeListener((v, on) -> {
            a.gamePrefs().edit().putBoolean("driver_force", on).apply();
            if (onChange != null) onChange.run();
        });
        box.addView(force);
        Button imp = new Button(a);
        imp.setText(t("Импорт zip…", "Import zip…"));
        imp.setOnClickListener(v -> {
            Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
                    .setType("application/zip");
            try {
                a.startActivityForResult(i, a.driverZipRequest());
            } catch (android.content.ActivityNotFoundException e) {
                Toast.makeText(a, t("Нет выбора файлов", "No file picker"), Toast.LENGTH_LONG).show();
            }
        });
        box.addView(imp);
        File dir = a.driverImportDir();
        File[] zips = dir.listFiles((f, n) -> n.toLowerCase(java.util.Locale.ROOT).endsWith(".zip"));
        if (zips != null && zips.length > 0) {
            text(t("В папке ", "In the folder ") + dir.getAbsolutePath() + ":");
            java.util.Arrays.sort(zips);
            for (File z : zips) row(z.getName(), t("Установить", "Install"), b -> run(a, () -> {
                try (InputStream in = new FileInputStream(z)) {
                    return install(a, in, base(z.getName()));
                }
            }));
        }
        text(t("Можно скачать:", "Available to download:"));
        if (offered == null) text(listError != null
                ? t("список не загрузился: ", "the list did not load: ") + listError
                : t("загрузка списка…", "loading the list…"));
        else if (offered.length() == 0) text(t("нет", "none"));
        if (offered != null) for (int i = 0; i < offered.length(); i++) {
            JSONObject o = offered.optJSONObject(i);
            if (o == null) continue;
            String url = o.optString("url"), src = o.optString("source");
            String pkg = o.optString("package", base(url.substring(url.lastIndexOf('/') + 1)));
            row(o.optString("label", pkg) + " (" + o.optString("gpu", "any") + ")"
                            + (src.isEmpty() ? "" : "\n" + sources.optString(src, src)),
                    t("Скачать", "Download"), b -> run(a, () -> {
                        try (InputStream in = get(a, url)) {
                            return install(a, in, pkg);
                        }
                    }));
        }
    }

    /** After a change: the rows again, and the owner's refresh. */
    private void changed() {
        fill();
        if (onChange != null) onChange.run();
    }

    private void text(String s) {
        TextView v = new TextView(a);
        v.setText(s);
        v.setPadding(0, 8, 0, 8);
        box.addView(v);
    }

    /** A text with a button at its end; the button is disabled once pressed. */
    private void row(String s, String button, View.OnClickListener act) {
        LinearLayout r = new LinearLayout(a);
        r.setGravity(android.view.Gravity.CENTER_VERTICAL);
        TextView v = new TextView(a);
        v.setText(s);
        r.addView(v, new LinearLayout.LayoutParams(0, -2, 1f));
        Button b = new Button(a);
        b.setText(button);
        b.setOnClickListener(x -> { b.setEnabled(false); act.onClick(x); });
        r.addView(b);
        box.addView(r);
    }

    /** The zip the player picked with the system picker; null (cancelled) does nothing. */
    static void picked(Activity a, Uri uri) {
        if (uri == null) return;
        String name = uri.getLastPathSegment();
        try (Cursor c = a.getContentResolver().query(uri,
                new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (c != null && c.moveToFirst() && c.getString(0) != null) name = c.getString(0);
        } catch (RuntimeException ignored) {
            // Providers without a display name leave the last path segment.
        }
        String base = base(name == null ? "driver" : name.substring(name.lastIndexOf('/') + 1));
        run(a, () -> {
            try (InputStream in = a.getContentResolver().openInputStream(uri)) {
                if (in == null) throw new IOException(uri.toString());
                return install(a, in, base);
            }
        });
    }

    /** Runs an install off the UI thread; its toast and the refresh of an open dialog come back on it. */
    private static void run(Activity a, Callable<String> job) {
        new Thread(() -> {
            String msg;
            try {
                String label = job.call();
                msg = Ui.t(a, "Драйвер установлен: " + label, "Driver installed: " + label);
            } catch (Exception e) {
                msg = Ui.t(a, "Драйвер не установлен: ", "Driver not installed: ") + e.getMessage();
            }
            String m = msg;
            a.runOnUiThread(() -> {
                Toast.makeText(a, m, Toast.LENGTH_LONG).show();
                if (open != null) open.changed();
            });
        }, "driver-install").start();
    }

    /**
     * Unpacks a driver zip into files/drivers/<package>, replacing one of that package, and returns
     * its label. The entries are unpacked flat (by file name); the zip must hold meta.json and the
     * library it names. The package is the meta's "name", else base (the zip's name).
     */
    static synchronized String install(Context c, InputStream in, String base) throws IOException {
        File root = VkDrivers.root(c), tmp = new File(root, ".unpack");
        DmActivity.deleteTree(tmp);
        if (!tmp.mkdirs()) throw new IOException("mkdir " + tmp);
        try {
            ZipInputStream z = new ZipInputStream(new BufferedInputStream(in));
            byte[] buf = new byte[65536];
            for (ZipEntry e; (e = z.getNextEntry()) != null; ) {
                String n = e.getName().substring(e.getName().lastIndexOf('/') + 1);
                if (e.isDirectory() || n.isEmpty()) continue;
                try (OutputStream o = new FileOutputStream(new File(tmp, n))) {
                    for (int k; (k = z.read(buf)) > 0; ) o.write(buf, 0, k);
                }
            }
            if (!new File(tmp, VkDrivers.META).isFile())
                throw new IOException(Ui.t(c, "в zip нет meta.json", "the zip holds no meta.json"));
            JSONObject m = VkDrivers.meta(tmp);
            String lib = m.optString("library"), pkg = m.optString("name", base);
            if (lib.isEmpty() || !new File(tmp, lib).isFile())
                throw new IOException(Ui.t(c, "в zip нет библиотеки ", "the zip lacks the library ") + lib);
            // The package becomes a folder name: plain characters, and not a dot folder.
            if (!pkg.matches("[\\w.+-]+") || pkg.startsWith("."))
                throw new IOException(Ui.t(c, "плохое имя пакета ", "bad package name ") + pkg);
            File dst = new File(root, pkg);
            DmActivity.deleteTree(dst);
            if (!tmp.renameTo(dst)) throw new IOException("rename " + dst);
            return m.optString("label", pkg);
        } finally {
            DmActivity.deleteTree(tmp);
        }
    }

    /** GET through the "server" setting; the body stream, or why not. */
    private static InputStream get(Context c, String url) throws IOException {
        HttpURLConnection h = (HttpURLConnection) new URL(UpdateNotice.serverUrl(c, url)).openConnection();
        h.setConnectTimeout(15000);
        h.setReadTimeout(30000);
        if (h.getResponseCode() != HttpURLConnection.HTTP_OK)
            throw new IOException("HTTP " + h.getResponseCode() + " " + h.getURL());
        return h.getInputStream();
    }

    private JSONObject json(String url) throws IOException, org.json.JSONException {
        try (InputStream in = get(a, url)) {
            return new JSONObject(VkDrivers.read(in, 1 << 20));
        }
    }

    private static String base(String name) {
        return name.toLowerCase(java.util.Locale.ROOT).endsWith(".zip") ? name.substring(0, name.length() - 4) : name;
    }
}
