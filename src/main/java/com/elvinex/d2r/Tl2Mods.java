package com.elvinex.d2r;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * Torchlight II .MOD files: the list in the mods folder with the player's order and switches, who
 * overrides whom, and the preparation that unpacks the enabled mods into one overlay folder the
 * engine reads (later mods win). The layout of a .MOD is in FORMATS.md; all of it is little-endian.
 */
final class Tl2Mods {

    /** Pref keys in the game prefs: the list ("name\t1" / "name\t0" lines) and what was prepared. */
    static final String PREF = "tl2_mods", PREPARED = "tl2_mods_prepared";

    /** The .MOD header. */
    static final class Info {
        int version, modver;
        long game, id, dataOffset, manifestOffset;
        String name, author, description, website, download;
        final List<String> removed = new ArrayList<>();
    }

    /** One .MOD file of the mods folder; info is null when its header could not be read, then error says why. */
    static final class Mod {
        final File file;
        Info info;
        String error;
        boolean on;

        Mod(File file, boolean on) {
            this.file = file;
            this.on = on;
        }
    }

    /** The mods whose files this one replaces, and the mods that replace its files, with file counts. */
    static final class Overlap {
        final Map<Mod, Integer> overrides = new LinkedHashMap<>(), overridden = new LinkedHashMap<>();
    }

    interface Progress {
        void step(int done, int total, String name);
    }

    static final class Outcome {
        final List<String> log = new ArrayList<>();
        final List<String> failed = new ArrayList<>();
    }

    /** A file of the manifest: its path, type and where its data is, relative to the pak data. */
    private static final class Entry {
        final String path;
        final int type;
        final long offset;

        Entry(String path, int type, long offset) {
            this.path = path;
            this.type = type;
            this.offset = offset;
        }
    }

    /** The manifest of a file as it was when read, so an unchanged file is not read again. */
    private static final class Cached {
        long size, time, data;
        List<Entry> files;
    }

    private static final Map<String, Cached> cache = new HashMap<>();

    static File modsDir(Context c) {
        return new File(GameFolder.dir(c), "mods");
    }

    /** The overlay folder the engine reads the prepared mod files from. */
    static File overlayDir(Context c) {
        return new File(GameFolder.dir(c), "dm/mods");
    }

    static String describe(Mod m) {
        return m.info != null && !m.info.name.isEmpty() ? m.info.name : m.file.getName();
    }

    /** The mods in the stored order; files not listed yet go to the end, off; gone ones drop out. */
    static List<Mod> list(Context c, SharedPreferences prefs) {
        File[] found = modsDir(c).listFiles(f -> f.isFile()
                && f.getName().toLowerCase(Locale.ROOT).endsWith(".mod"));
        List<File> files = new ArrayList<>(Arrays.asList(found == null ? new File[0] : found));
        files.sort((x, y) -> x.getName().compareToIgnoreCase(y.getName()));
        List<Mod> mods = new ArrayList<>();
        for (String line : prefs.getString(PREF, "").split("\n")) {
            int tab = line.lastIndexOf('\t');
            if (tab <= 0) continue;
            for (int i = 0; i < files.size(); i++) {
                if (!files.get(i).getName().equals(line.substring(0, tab))) continue;
                mods.add(new Mod(files.remove(i), line.endsWith("\t1")));
                break;
            }
        }
        for (File f : files) mods.add(new Mod(f, false));
        for (Mod m : mods) {
            try {
                m.info = info(c, m.file);
            } catch (IOException | RuntimeException e) {
                m.error = e instanceof EOFException ? t(c, "файл обрезан", "the file is cut short")
                        : e.getMessage() != null ? e.getMessage() : e.toString();
            }
        }
        return mods;
    }

    static void save(SharedPreferences prefs, List<Mod> mods) {
        StringBuilder b = new StringBuilder();
        for (Mod m : mods) b.append(m.file.getName()).append(m.on ? "\t1" : "\t0").append('\n');
        // commit: a restart may follow at once and end the process.
        prefs.edit().putString(PREF, b.toString()).commit();
    }

    static int enabledCount(Context c, SharedPreferences prefs) {
        int n = 0;
        for (Mod m : list(c, prefs)) if (m.on && m.info != null) n++;
        return n;
    }

    /** Reads the header of a .MOD. */
    static Info info(Context c, File f) throws IOException {
        long len = f.length();
        try (DataInputStream in = open(f, 0)) {
            Info i = new Info();
            i.version = u16(in);
            if (i.version != 4) throw new IOException(
                    t(c, "не мод TL2 (версия ", "not a TL2 mod (version ") + i.version + ")");
            i.modver = u16(in);
            i.game = u64(in);
            i.dataOffset = u32(in);
            i.manifestOffset = u32(in);
            if (i.dataOffset > len || i.manifestOffset >= len) throw new IOException(
                    t(c, "смещения за концом файла", "offsets beyond the end of the file"));
            i.name = str(in);
            i.author = str(in);
            i.description = str(in);
            i.website = str(in);
            i.download = str(in);
            i.id = u64(in);
            in.readFully(new byte[14]);
            for (int n = u16(in); n > 0; n--) i.removed.add(str(in));
            return i;
        }
    }

    /** The paths of the files a mod holds (removed ones left out), kept per file, size and time. */
    static List<String> entries(File f) throws IOException {
        List<String> paths = new ArrayList<>();
        for (Entry e : manifest(f).files) paths.add(e.path);
        return paths;
    }

    private static Cached manifest(File f) throws IOException {
        String key = f.getAbsolutePath();
        synchronized (cache) {
            Cached c = cache.get(key);
            if (c != null && c.size == f.length() && c.time == f.lastModified()) return c;
        }
        Cached c = new Cached();
        c.size = f.length();
        c.time = f.lastModified();
        Info i = info(null, f);
        c.data = i.dataOffset;
        c.files = new ArrayList<>();
        try (DataInputStream in = open(f, i.manifestOffset)) {
            u16(in);
            u32(in);
            str(in);// the root
            u32(in);
            for (long dirs = u32(in); dirs > 0; dirs--) {
                String dir = str(in);
                if (!dir.isEmpty() && !dir.endsWith("/")) dir += "/";
                for (long n = u32(in); n > 0; n--) {
                    u32(in);// CRC32
                    int type = in.readUnsignedByte();
                    String name = str(in);
                    long offset = u32(in);
                    u32(in);
                    u64(in);
                    // 7 is a sub-directory, 18 a removed directory, offset 0 a removed file.
                    if (type != 7 && type != 18 && offset != 0) c.files.add(new Entry(dir + name, type, offset));
                }
            }
        }
        synchronized (cache) {
            cache.put(key, c);
        }
        return c;
    }

    /**
     * For each enabled, readable mod: the earlier mods it overrides and the later ones overriding it.
     * Only entries already read by entries() count, so this never opens a file on the UI thread.
     */
    static Map<Mod, Overlap> overlaps(List<Mod> mods) {
        Map<Mod, Overlap> out = new LinkedHashMap<>();
        List<Mod> on = new ArrayList<>();
        List<Set<String>> sets = new ArrayList<>();
        for (Mod m : mods) {
            if (!m.on || m.info == null) continue;
            Cached c;
            synchronized (cache) {
                c = cache.get(m.file.getAbsolutePath());
            }
            Set<String> s = new HashSet<>();
            if (c != null && c.size == m.file.length() && c.time == m.file.lastModified())
                for (Entry e : c.files) s.add(e.path.toUpperCase(Locale.ROOT));
            on.add(m);
            sets.add(s);
            out.put(m, new Overlap());
        }
        for (int j = 1; j < on.size(); j++) {
            for (int i = 0; i < j; i++) {
                int n = 0;
                for (String p : sets.get(j)) if (sets.get(i).contains(p)) n++;
                if (n == 0) continue;
                out.get(on.get(j)).overrides.put(on.get(i), n);
                out.get(on.get(i)).overridden.put(on.get(j), n);
            }
        }
        return out;
    }

    /** What a preparation of the current list would write: each enabled mod with size and time. */
    private static String stamp(List<Mod> mods) {
        StringBuilder b = new StringBuilder();
        for (Mod m : mods) if (m.on) b.append(m.file.getName()).append('\t').append(m.file.length())
                .append('\t').append(m.file.lastModified()).append('\n');
        return b.toString();
    }

    /** Whether the overlay holds what stamp describes (no overlay at all for no mods). */
    private static boolean current(Context c, SharedPreferences prefs, String stamp) {
        File dir = overlayDir(c);
        return stamp.equals(prefs.getString(PREPARED, "")) && (stamp.isEmpty() ? !dir.exists() : dir.isDirectory());
    }

    /** How many enabled mods are to be prepared; 0 when the last preparation still matches. */
    static int pending(Context c, SharedPreferences prefs) {
        List<Mod> mods = list(c, prefs);
        if (current(c, prefs, stamp(mods))) return 0;
        int n = 0;
        for (Mod m : mods) if (m.on) n++;
        return n;
    }

    /** Unpacks the enabled mods in order into the overlay folder, made anew; later files win. */
    static Outcome prepare(Context c, SharedPreferences prefs, Progress progress) {
        Outcome out = new Outcome();
        List<Mod> mods = list(c, prefs);
        String stamp = stamp(mods);
        if (current(c, prefs, stamp)) {
            out.log.add(stamp.isEmpty() ? "no mods on" : "overlay up to date: " + overlayDir(c));
            return out;
        }
        File dir = overlayDir(c);
        delete(dir);
        List<Mod> on = new ArrayList<>();
        for (Mod m : mods) if (m.on) on.add(m);
        if (!on.isEmpty() && !dir.mkdirs()) out.log.add("cannot create " + dir);
        int files = 0;
        for (int k = 0; k < on.size(); k++) {
            Mod m = on.get(k);
            progress.step(k, on.size(), describe(m));
            try {
                if (m.info == null) throw new IOException(m.error);
                int n = unpack(m.file, dir);
                files += n;
                out.log.add(describe(m) + ": " + n + " files");
            } catch (IOException | RuntimeException | OutOfMemoryError | DataFormatException e) {
                out.failed.add(describe(m));
                out.log.add(describe(m) + " failed: " + e);
            }
        }
        out.log.add(on.isEmpty() ? "no mods on, overlay removed"
                : "overlay " + dir + ": " + files + " files from " + on.size() + " mods");
        prefs.edit().putString(PREPARED, stamp).commit();
        return out;
    }

    /** Writes every file of a mod under dir, inflating its zlib data (.jpg, type 24, is stored as is). */
    private static int unpack(File f, File dir) throws IOException, DataFormatException {
        Cached c = manifest(f);
        byte[] head = new byte[8], buf = new byte[1 << 16];
        try (RandomAccessFile raf = new RandomAccessFile(f, "r")) {
            for (Entry e : c.files) {
                raf.seek(c.data + e.offset);
                raf.readFully(head);
                long size = le(head, 0), packed = le(head, 4);
                boolean raw = e.type == 24 || packed == 0;
                long n = raw && packed == 0 ? size : packed;
                if (c.data + e.offset + 8 + n > raf.length()) throw new EOFException(e.path);
                byte[] data = new byte[(int) n];
                raf.readFully(data);
                // Written under a temporary name and renamed when whole, so a file that fails
                // leaves no partial copy and an earlier mod's copy stays.
                File to = new File(dir, e.path), part = new File(dir, e.path + ".part");
                File parent = to.getParentFile();
                if (parent != null) parent.mkdirs();
                try {
                    try (OutputStream os = new FileOutputStream(part)) {
                        if (raw) os.write(data);
                        else inflate(data, buf, os, e.path);
                    }
                    if (!part.renameTo(to)) throw new IOException("cannot write " + to);
                } finally {
                    part.delete();
                }
            }
        }
        return c.files.size();
    }

    private static void inflate(byte[] data, byte[] buf, OutputStream os, String path)
            throws IOException, DataFormatException {
        Inflater inf = new Inflater();
        try {
            inf.setInput(data);
            while (!inf.finished()) {
                int got = inf.inflate(buf);
                if (got == 0 && (inf.needsInput() || inf.needsDictionary())) throw new EOFException(path);
                os.write(buf, 0, got);
            }
        } finally {
            inf.end();
        }
    }

    private static void delete(File f) {
        File[] in = f.isDirectory() ? f.listFiles() : null;
        if (in != null) for (File x : in) delete(x);
        f.delete();
    }

    private static String t(Context c, String ru, String en) {
        return c == null ? en : Ui.t(c, ru, en);
    }

    // --- little-endian reading ---
    private static DataInputStream open(File f, long at) throws IOException {
        FileInputStream fis = new FileInputStream(f);
        fis.getChannel().position(at);
        return new DataInputStream(new BufferedInputStream(fis));
    }

    private static int u16(InputStream in) throws IOException {
        int a = in.read(), b = in.read();
        if ((a | b) < 0) throw new EOFException();
        return a | b << 8;
    }

    private static long u32(DataInputStream in) throws IOException {
        return u16(in) | (long) u16(in) << 16;
    }

    private static long u64(DataInputStream in) throws IOException {
        return u32(in) | u32(in) << 32;
    }

    private static String str(DataInputStream in) throws IOException {
        byte[] b = new byte[u16(in) * 2];
        in.readFully(b);
        return new String(b, StandardCharsets.UTF_16LE);
    }

    private static long le(byte[] b, int at) {
        return (b[at] & 0xFFL) | (b[at + 1] & 0xFFL) << 8 | (b[at + 2] & 0xFFL) << 16 | (b[at + 3] & 0xFFL) << 24;
    }
}
