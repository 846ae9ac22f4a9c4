package com.elvinex.d2r;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The game's saves between its private folder and a public one the player can reach. Saving out
 * copies at once; taking in only marks the public saves, because the running engine holds the
 * private ones: applyPending copies them before the engine loads at the next start.
 */
final class SaveTransfer implements FrontMenu.Saves {
    private final Activity a;
    private final File priv, pub;
    /** The import mark beside the private folder; it holds the public folder to take from. */
    private final File mark;

    SaveTransfer(Activity a, File privateDir, File publicDir) {
        this.a = a;
        priv = privateDir;
        pub = publicDir;
        mark = new File(privateDir.getParentFile(), privateDir.getName() + "-import");
    }

    /** For builds that keep their saves under the data folder's name: files/<dir>/save and Download/<dir>/saves. */
    static SaveTransfer forGame(Activity a, String dataDir) {
        return new SaveTransfer(a, new File(a.getFilesDir(), dataDir + "/save"),
                new File(Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_DOWNLOADS), dataDir + "/saves"));
    }

    /** All-files access (MANAGE_EXTERNAL_STORAGE), which the public folders need. */
    static boolean allFilesAccess(Context c) {
        return Environment.isExternalStorageManager();
    }

    private String t(String ru, String en) {
        return Ui.t(a, ru, en);
    }

    @Override
    public String exportSaves() {
        List<String> names = files(priv);
        if (names.isEmpty()) return "!" + t("Нет сохранений в " + priv, "No saves in " + priv);
        try {
            for (String n : names) copy(new File(priv, n), new File(pub, n));
        } catch (IOException e) {
            return "!" + t("Сохранения не выгружены: ", "The saves were not saved out: ") + e.getMessage();
        }
        android.util.Log.i("dm", "[java] saves out: " + names.size() + " -> " + pub);
        return t("Выгружено файлов: " + names.size() + ", в " + pub,
                names.size() + " save file(s) saved out to " + pub);
    }

    @Override
    public String importSaves() {
        int n = files(pub).size();
        if (n == 0) return "!" + t("Нет сохранений в " + pub, "No saves in " + pub);
        try {
            mark.getParentFile().mkdirs();
            Files.write(mark.toPath(), pub.getAbsolutePath().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            return "!" + t("Сохранения не отмечены: ", "The saves were not marked: ") + e.getMessage();
        }
        return t("Сохранения из " + pub + " (файлов: " + n + ") будут взяты при следующем запуске",
                n + " save file(s) in " + pub + " will be taken in at the next start");
    }

    /**
     * Takes in the marked saves, before the engine loads: each replaces the private file of the
     * same name, which is first kept in <private>-backup/<time>/. Returns the message ("!" in
     * front when it failed), or null when nothing was marked. The mark goes either way.
     */
    String applyPending() {
        if (!mark.isFile()) return null;
        File src = pub;
        try {
            String p = new String(Files.readAllBytes(mark.toPath()), StandardCharsets.UTF_8).trim();
            if (!p.isEmpty()) src = new File(p);
        } catch (IOException ignored) {
        }
        mark.delete();
        List<String> names = files(src);
        if (names.isEmpty())
            return "!" + t("Сохранения не взяты: нет файлов в " + src, "Saves not taken in: no files in " + src);
        File backup = new File(priv.getParentFile(), priv.getName() + "-backup/"
                + new java.text.SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(new java.util.Date()));
        int kept = 0;
        try {
            for (String n : names) {
                File dst = new File(priv, n);
                if (dst.isFile()) {
                    copy(dst, new File(backup, n));
                    kept++;
                }
                copy(new File(src, n), dst);
            }
        } catch (IOException e) {
            android.util.Log.e("dm", "[java] saves in failed: " + e);
            return "!" + t("Сохранения не взяты: ", "Saves not taken in: ") + e.getMessage()
                    + (kept > 0 ? t("; прежние в ", "; the replaced ones are in ") + backup : "");
        }
        android.util.Log.i("dm", "[java] saves in: " + names.size() + " from " + src + ", kept " + kept);
        return t("Взято сохранений: " + names.size() + ", из " + src,
                names.size() + " save file(s) taken in from " + src)
                + (kept > 0 ? t("; прежние в ", "; the replaced ones are in ") + backup : "");
    }

    /** The files under dir, as paths relative to it ("/"-separated); empty when there are none. */
    private static List<String> files(File dir) {
        List<String> out = new ArrayList<>();
        walk(dir, "", out);
        return out;
    }

    private static void walk(File dir, String rel, List<String> out) {
        File[] l = dir.listFiles();
        if (l == null) return;
        for (File f : l) {
            if (f.isDirectory()) walk(f, rel + f.getName() + "/", out);
            else out.add(rel + f.getName());
        }
    }

    /** Copies through a temp file and a rename, so dst is never left half written. */
    private static void copy(File src, File dst) throws IOException {
        File dir = dst.getParentFile();
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("cannot create " + dir);
        File tmp = new File(dir, dst.getName() + ".tmp");
        Files.copy(src.toPath(), tmp.toPath(), StandardCopyOption.REPLACE_EXISTING);
        if (!tmp.renameTo(dst)) {
            tmp.delete();
            throw new IOException("cannot write " + dst);
        }
    }
}
