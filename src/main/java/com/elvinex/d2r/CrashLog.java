package com.elvinex.d2r;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.function.BiConsumer;

/**
 * Crash reports and logs. A marker file (files/session.txt) exists while a session runs; one found
 * at the next start means that run died. The boot log (files/logs/boot.log, the run before kept as
 * boot-prev.log) holds the session lines; the report and the log copies go to the public logs folder.
 */
final class CrashLog {

    private static final int TAIL = 64 * 1024;
    /** The boot log is rotated once per process, at its first write. */
    private static boolean rotated;
    private static Process logcat;

    private CrashLog() {
    }

    static File bootLog(Context c) {
        File d = new File(c.getFilesDir(), "logs");
        d.mkdirs();
        return new File(d, "boot.log");
    }

    private static File prevBootLog(Context c) {
        return new File(bootLog(c).getParentFile(), "boot-prev.log");
    }

    private static File marker(Context c) {
        return new File(c.getFilesDir(), "session.txt");
    }

    /** The crash report: in the game folder's public logs, else the app's external files, else its files. */
    static File report(Context c) {
        File d = null;
        try {
            // Only a game folder that is there: writable() would make a missing one, which the
            // folder search then reports as a folder without romfs.
            if (GameFolder.dir(c).isDirectory()) d = GameFolder.writable(c, "logs");
        } catch (RuntimeException ignored) {
        }
        if (d == null) d = c.getExternalFilesDir("logs");
        if (d == null) d = new File(c.getFilesDir(), "logs");
        d.mkdirs();
        return new File(d, "crash-report.txt");
    }

    /** Keeps the earlier run's boot log as boot-prev.log the first time this process writes one. */
    private static synchronized void rotate(Context c) {
        if (rotated) return;
        rotated = true;
        File log = bootLog(c), prev = prevBootLog(c);
        if (log.exists()) {
            prev.delete();
            log.renameTo(prev);
        }
    }

    /** Appends a line to this run's boot log. */
    private static synchronized void note(Context c, String line) {
        rotate(c);
        try (FileOutputStream os = new FileOutputStream(bootLog(c), true)) {
            os.write((time() + " " + line + "\n").getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            android.util.Log.w("dm", "boot log: " + e);
        }
    }

    /** Marks the session as running, "fg" or "bg". */
    static void session(Context c, String state) {
        String line = "session " + state + " " + version(c) + " pid " + android.os.Process.myPid();
        note(c, line);
        write(marker(c), time() + " " + line + "\n");
    }

    static void sessionEnd(Context c) {
        if (marker(c).delete()) note(c, "session end");
    }

    /**
     * Reports a run that ended without sessionEnd (its marker is still there). The report is written
     * off the UI thread, then done gets its file (null when it could not be written) and the reason.
     * @return a line saying what was found, or null when the previous run ended cleanly.
     */
    static String checkPrevious(Context c, BiConsumer<File, String> done) {
        File m = marker(c);
        if (!m.exists()) return null;
        String why = "previous run ended without a clean exit: " + tail(m).trim();
        m.delete();
        rotate(c);
        File log = prevBootLog(c);
        new Thread(() -> done.accept(writeNow(c, why, null, log) ? report(c) : null, why),
                "dm-lastcrash").start();
        return why;
    }

    /** Writes the report at once: what happened, the stack, version, hardware and the tail of log. */
    static boolean writeNow(Context c, String what, String stack, File log) {
        String hw;
        try {
            hw = DmActivity.hardwareSummary();
        } catch (Throwable t) {
            hw = "unknown (" + t + ")";
        }
        StringBuilder b = new StringBuilder(what).append("\n\ntime: ").append(time())
                .append("\napp: ").append(c.getPackageName()).append(' ').append(version(c))
                .append("\ndevice: ").append(android.os.Build.MANUFACTURER).append(' ')
                .append(android.os.Build.MODEL).append(", Android ").append(android.os.Build.VERSION.RELEASE)
                .append(" (API ").append(android.os.Build.VERSION.SDK_INT).append(")\nhardware: ").append(hw);
        if (stack != null) b.append("\n\n").append(stack);
        if (log != null) b.append("\n\n--- ").append(log.getAbsolutePath()).append(" ---\n").append(tail(log));
        return write(report(c), b.toString());
    }

    /** The stack of e with its causes. */
    static String stackTrace(Throwable e) {
        StringWriter w = new StringWriter();
        e.printStackTrace(new PrintWriter(w));
        return w.toString();
    }

    /** Copies the boot logs and the engine's log into the public logs folder. */
    static void mirrorBootLogs(Context c) {
        File to = report(c).getParentFile(), engine = null;
        try {
            String p = DmActivity.nativeLogPath();
            if (p != null && !p.isEmpty()) engine = new File(p);
        } catch (Throwable ignored) {
        }
        for (File f : new File[] {bootLog(c), prevBootLog(c), engine}) {
            if (f == null || !f.isFile() || f.getParentFile().equals(to)) continue;
            try {
                Files.copy(f.toPath(), new File(to, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException | RuntimeException e) {
                android.util.Log.w("dm", "log copy " + f + ": " + e);
            }
        }
    }

    /** Runs logcat for this process into logcat.txt of the logs folder while the game runs. */
    static synchronized void startLiveLogcat(Context c) {
        if (logcat != null) return;
        File out = new File(report(c).getParentFile(), "logcat.txt");
        try {
            logcat = Runtime.getRuntime().exec(new String[] {"logcat", "-v", "threadtime",
                    "--pid=" + android.os.Process.myPid(), "-f", out.getAbsolutePath(), "-r", "2048", "-n", "2"});
            note(c, "live logcat -> " + out);
        } catch (IOException | RuntimeException e) {
            note(c, "no live logcat: " + e);
        }
    }

    static synchronized void stopLiveLogcat() {
        if (logcat != null) logcat.destroy();
        logcat = null;
    }

    private static String version(Context c) {
        try {
            android.content.pm.PackageInfo i = c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
            return i.versionName + " (" + i.getLongVersionCode() + ")";
        } catch (Exception e) {
            return "?";
        }
    }

    private static String time() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    /** The last TAIL bytes of a file, or a note when it cannot be read. */
    private static String tail(File f) {
        try (RandomAccessFile r = new RandomAccessFile(f, "r")) {
            long from = Math.max(0, r.length() - TAIL);
            byte[] b = new byte[(int) (r.length() - from)];
            r.seek(from);
            r.readFully(b);
            return new String(b, StandardCharsets.UTF_8);
        } catch (IOException e) {
            return "(" + e + ")\n";
        }
    }

    private static boolean write(File f, String text) {
        try (FileOutputStream os = new FileOutputStream(f)) {
            os.write(text.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            android.util.Log.w("dm", "write " + f + ": " + e);
            return false;
        }
    }
}
