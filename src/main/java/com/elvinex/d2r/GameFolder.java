package com.elvinex.d2r;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.DocumentsContract;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * How the app finds the player's game files.
 *
 * The game folder is the saved choice when it is usable, else the first folder found complete
 * (romfs, patched modules, shaders) on any volume.
 */
final class GameFolder {

    /** Name of the game folder looked for under each volume. */
    static final String NAME = DmActivity.FRONT_DATA_DIR;
    static final String PREF = "game_dir";

    /**
     * States returned by check(); each names the first test that failed, in the order check() runs
     * its tests.
     */
    static final int OK = 0, MISSING = 1, UNREADABLE = 2, NO_ROMFS = 3, NO_MODULES = 4, NO_SHADERS = 5;

    static final String[] MODULES = {
        "main.patched.bin", "main.fixups.tsv", "main.gates.tsv",
        "sdk.patched.bin", "sdk.fixups.tsv", "sdk.gates.tsv",
    };

    /** Whether a folder without shaders is not enough to play this game. */
    static final boolean SHADERS_REQUIRED = !DmActivity.ETERNAL && !DmActivity.XC2 && !DmActivity.D3;

    /**
     * Volatile so a resolve on one thread is seen by dir() on another; it is set only by a resolve
     * that found a folder.
     */
    private static volatile Result last;

    static final class Candidate {
        final File dir;
        /** "internal", "removable ...", or "chosen" for the player's own pick. */
        final String kind;
        final int state;

        Candidate(File dir, String kind, int state) {
            this.dir = dir;
            this.kind = kind;
            this.state = state;
        }
    }

    /** Everything looked at during one resolve, so a failure can say why. */
    static final class Result {
        File dir;            // the used folder: saved choice, else first complete on any volume
        String how = "";     // why it was used
        String saved = "";   // the saved choice; empty when none
        int savedState;
        final List<Candidate> all = new ArrayList<>();
        final List<String> notes = new ArrayList<>();

        /** The best state found: what the menu says when nothing is used yet. */
        int best() {
            // With no candidates the result is MISSING.
            int b = MISSING;
            for (Candidate c : all) {
                if (c.state > b) b = c.state;
            }
            return b;
        }

        String log() {
            StringBuilder sb = new StringBuilder();
            for (String n : notes) sb.append("game folder: ").append(n).append('\n');
            for (Candidate c : all) {
                sb.append("game folder: candidate ").append(c.dir).append(" [").append(c.kind).append("]: ")
                        .append(stateName(c.state)).append('\n');
            }
            sb.append("game folder: ")
                    .append(dir != null ? "using " + dir + " (" + how + ")" : "no complete game folder")
                    .append(saved.isEmpty() ? ", automatic search" : ", the player's choice " + saved);
            return sb.toString();
        }
    }

    private GameFolder() {
    }

    static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("doom_graphics", Context.MODE_PRIVATE);
    }

    /** Saved folder choice, or empty when none. */
    static String saved(Context c) {
        return prefs(c).getString(PREF, "");
    }

    /** The default game folder: NAME inside the public Download folder. */
    static File defaultDir() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), NAME);
    }

    static String stateName(int s) {
        switch (s) {
            case OK:          return "complete";
            case MISSING:     return "not found";
            case UNREADABLE:  return "cannot be listed, skipped";
            case NO_ROMFS:    return "no romfs";
            case NO_MODULES:  return "patched modules missing";
            default:          return SHADERS_REQUIRED ? "shaders missing"
                                   : "shaders missing, this game boots without them";
        }
    }

    /** A folder that is enough to play. */
    static boolean usable(int state) {
        return state == OK || (state == NO_SHADERS && !SHADERS_REQUIRED);
    }

    /**
     * The dm/ directory the engine runs from. Prefers files in private storage, falls back to the
     * app's external files dir, and last to the game folder itself.
     */
    static File runtime(Context c, File dir) {
        File priv = new File(c.getFilesDir(), "dm");
        // Only the main module decides which dir is used; check() then needs every module readable
        // in that same dir.
        if (new File(priv, "out/main.patched.bin").canRead()) return priv;
        File ext = c.getExternalFilesDir(null);
        // getExternalFilesDir returns null when shared storage is not available, so that case
        // falls through to the game folder.
        if (ext != null && new File(ext, "dm/out/main.patched.bin").canRead()) return new File(ext, "dm");
        return new File(dir, "dm");
    }

    /** State of one folder. */
    static int check(Context c, File dir) {
        // Tests run from coarse to fine and the first failure is the state, so a folder without
        // romfs reports NO_ROMFS even when modules are also missing.
        if (dir == null || !dir.exists()) return MISSING;
        // list() is null when the folder cannot be read or is not a directory.
        if (dir.list() == null) return UNREADABLE;
        File romfs = new File(dir, "romfs");
        if (!romfs.isDirectory()) return NO_ROMFS;
        if (romfs.list() == null) return UNREADABLE;
        File rt = runtime(c, dir);
        for (String m : MODULES) {
            if (!new File(rt, "out/" + m).canRead()) return NO_MODULES;
        }
        // Shaders count as present when at least one .xgs file is there; a missing shaders dir
        // lists as null and gives NO_SHADERS.
        String[] sh = new File(rt, "shaders").list();
        if (sh != null) {
            for (String s : sh) {
                if (s.endsWith(".xgs")) return OK;
            }
        }
        return NO_SHADERS;
    }

    /**
     * Map a picked directory to the game folder: the pick itself when it holds romfs/ or dm/,
     * else a NAME subfolder of it when there is one.
     */
    static File normalize(File picked) {
        if (picked == null) return null;
        // A pick holding neither romfs/, dm/ nor a NAME subfolder is returned unchanged, and
        // check() reports what it lacks.
        if (new File(picked, "romfs").isDirectory() || new File(picked, "dm").isDirectory()) return picked;
        File inside = new File(picked, NAME);
        return inside.isDirectory() ? inside : picked;
    }

    /**
     * Volume roots to search, path to kind: the primary volume, then volumes reported by
     * StorageManager, the app's own external dirs and /storage. What was seen goes into notes.
     */
    static Map<String, String> volumes(Context c, List<String> notes) {
        // Insertion order is the search order in resolve(), so the primary volume is searched
        // first. Keys are absolute paths, so a root found again by a later source is kept once,
        // with its first kind.
        LinkedHashMap<String, String> m = new LinkedHashMap<>();
        File emu = Environment.getExternalStorageDirectory();
        m.put(emu.getAbsolutePath(), "internal");
        StorageManager sm = c.getSystemService(StorageManager.class);
        List<StorageVolume> vols = null;
        if (sm != null) {
            // A failure here is noted and the other sources still run.
            try { vols = sm.getStorageVolumes(); } catch (RuntimeException e) { notes.add("storage volumes: " + e); }
        }
        if (vols != null) for (StorageVolume v : vols) {
            String desc;
            try { desc = v.getDescription(c); } catch (RuntimeException e) { desc = "?"; }
            // Null for a volume that is not mounted; it is noted but not searched.
            File d = v.getDirectory();
            notes.add("volume \"" + desc + "\" uuid " + v.getUuid()
                    + (v.isPrimary() ? " primary" : "") + (v.isRemovable() ? " removable" : "")
                    + " state " + v.getState() + " -> " + (d != null ? d.getAbsolutePath() : "no directory"));
            if (d == null || m.containsKey(d.getAbsolutePath())) continue;
            m.put(d.getAbsolutePath(), v.isPrimary() ? "internal" : "removable " + desc);
        }
        /* The app's own external dirs: the part before /Android/data/ is the volume root. */
        File[] own = null;
        try { own = c.getExternalFilesDirs(null); } catch (RuntimeException e) { notes.add("external files dirs: " + e); }
        if (own != null) for (File f : own) {
            if (f == null) continue;
            String p = f.getAbsolutePath();
            int at = p.indexOf("/Android/data/");
            // Example: /storage/ABCD-1234/Android/data/pkg/files gives the root
            // /storage/ABCD-1234. at > 0 keeps an empty prefix out.
            if (at > 0 && !m.containsKey(p.substring(0, at))) {
                m.put(p.substring(0, at), "removable");
                notes.add("volume from the app's external files dir: " + p.substring(0, at));
            }
        }
        /* /storage listing: anything that looks like a mounted volume and is not the emulated view. */
        String[] st = new File("/storage").list();
        if (st != null) for (String n : st) {
            // Both are views of the internal volume already added as "internal".
            if (n.equals("emulated") || n.equals("self")) continue;
            String p = "/storage/" + n;
            if (!m.containsKey(p) && new File(p).isDirectory()) {
                m.put(p, "removable");
                notes.add("volume from /storage: " + p);
            }
        }
        return m;
    }

    /** Find the game folder. The saved choice first, then every volume in order. */
    static Result resolve(Context c) {
        Result r = new Result();
        r.saved = saved(c);
        // Absolute paths already checked, so a saved choice equal to a volume's Download/NAME is
        // checked and listed once.
        HashSet<String> seen = new HashSet<>();
        /* The saved choice is always listed, and used when it is usable. */
        if (!r.saved.isEmpty()) {
            File d = new File(r.saved);
            r.savedState = check(c, d);
            seen.add(d.getAbsolutePath());
            r.all.add(new Candidate(d, "chosen", r.savedState));
            // An unusable saved choice is still listed, and the volume search may then pick
            // another folder.
            if (usable(r.savedState)) { r.dir = d; r.how = "saved choice"; }
        }
        for (Map.Entry<String, String> v : volumes(c, r.notes).entrySet()) {
            File root = new File(v.getKey());
            // Per volume, Download/NAME is tried before NAME at the root.
            File[] tries = {
                new File(new File(root, Environment.DIRECTORY_DOWNLOADS), NAME),
                new File(root, NAME),
            };
            for (int i = 0; i < tries.length; i++) {
                File d = tries[i];
                // add() is false when the path was already checked.
                if (!seen.add(d.getAbsolutePath())) continue;
                int s = check(c, d);
                /* Folders directly under a root are listed only when something is there. */
                if (i > 0 && s == MISSING) continue;
                r.all.add(new Candidate(d, v.getValue(), s));
                // The first usable folder wins; later candidates are only listed.
                if (r.dir == null && usable(s)) {
                    r.dir = d;
                    r.how = v.getValue().equals("internal") ? "internal" : "first complete";
                }
            }
        }
        // A failed resolve is not cached, so dir() searches again on each call until a folder
        // turns up.
        if (r.dir != null) last = r;
        return r;
    }

    /**
     * The usable game folder: the cached resolve when it found one, else a fresh resolve.
     */
    static File dir(Context c) {
        Result r = last;
        if (r == null || r.dir == null) r = resolve(c);
        if (r.dir != null) return r.dir;
        /* Nothing usable anywhere: the saved choice, else the default. */
        return r.saved.isEmpty() ? defaultDir() : new File(r.saved);
    }

    /** The cached result of the last resolve, or null before the first one. */
    static Result last() {
        return last;
    }

    /** Drop the cached resolve. */
    static void forget() {
        last = null;
    }

    /**
     * A writable subfolder: under the game folder, else under the default folder, else null.
     * Needs all-files access.
     */
    static File writable(Context c, String share) {
        boolean access;
        try {
            // A failing access check counts as no access.
            access = SaveTransfer.allFilesAccess(c);
        } catch (RuntimeException e) {
            access = false;
        }
        if (!access) return null;
        // When dir(c) fell back to the default, both entries are the same folder and it is simply
        // tried twice.
        for (File base : new File[] {
            new File(dir(c), share),
            new File(defaultDir(), share),
        }) {
            try {
                // A folder that neither exists nor can be created is skipped.
                if (!base.isDirectory() && !base.mkdirs()) continue;
                if (base.canWrite()) return base;
            } catch (RuntimeException e) {
                /* try the next folder */
            }
        }
        return null;
    }

    /** A picked tree URI as the folder behind it, or null when it cannot be mapped. */
    static File fromTreeUri(Context c, Uri tree) {
        if (tree == null) return null;
        String auth = tree.getAuthority();
        String doc;
        try {
            doc = DocumentsContract.getTreeDocumentId(tree);
        } catch (RuntimeException e) {
            return null;
        }
        if (doc == null) return null;
        /* "volume:path" (ExternalStorageProvider), or a bare volume id ("primary", "home", the disk's uuid). */
        if ("com.android.externalstorage.documents".equals(auth)) {
            // Example: "primary:Download/X" gives vol "primary" and rel "Download/X"; a bare
            // "primary" has no colon and maps to the volume root.
            int colon = doc.indexOf(':');
            String vol = colon < 0 ? doc : doc.substring(0, colon);
            String rel = colon < 0 ? "" : doc.substring(colon + 1);
            File root = vol.equalsIgnoreCase("primary")
                ? Environment.getExternalStorageDirectory()
                : (vol.equalsIgnoreCase("home")
                    ? new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOCUMENTS)
                    : volumeByUuid(c, vol));
            return rel.isEmpty() ? root : new File(root, rel);
        }
        if ("com.android.providers.downloads.documents".equals(auth)) {
            /* "downloads" is the visible Download folder itself; "raw:/path" is a literal path. */
            if (doc.startsWith("raw:")) return new File(doc.substring(4));
            if (doc.equals("downloads")) {
                return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            }
        }
        // Other providers, and other download document ids, cannot be mapped to a path.
        return null;
    }

    /** A volume's directory by its uuid: StorageManager first, then the known volume roots. */
    static File volumeByUuid(Context c, String uuid) {
        StorageManager sm = c.getSystemService(StorageManager.class);
        if (sm != null) try {
            for (StorageVolume v : sm.getStorageVolumes()) {
                // equalsIgnoreCase(null) is false, so volumes without a uuid never match.
                if (uuid.equalsIgnoreCase(v.getUuid()) && v.getDirectory() != null) {
                    return v.getDirectory();
                }
            }
        } catch (RuntimeException e) {
            /* fall through to the scan */
        }
        for (String root : volumes(c, new ArrayList<>()).keySet()) {
            // A scanned root matches when its last path segment equals the uuid.
            if (new File(root).getName().equalsIgnoreCase(uuid)) return new File(root);
        }
        // Never null; this path may not exist.
        return new File("/storage/" + uuid.toUpperCase(Locale.ROOT));
    }

    static boolean removable(File dir) {
        String p = dir.getAbsolutePath();
        String internal = Environment.getExternalStorageDirectory().getAbsolutePath();
        // Under /storage but not the primary volume or the emulated and self views of it.
        return p.startsWith("/storage/") && !p.startsWith(internal)
                && !p.startsWith("/storage/emulated/") && !p.startsWith("/storage/self/");
    }
}
