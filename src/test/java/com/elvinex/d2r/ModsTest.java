/*
 * Checks how .MOD files are read, the mods window and mod preparation. The mod method builds files
 * byte by byte with the little-endian helpers u and s, and put stores them in the game's mods
 * folder. The tests read them back three ways: through Tl2Mods, through the mods window of a
 * running Host, and through the dm/mods folder that preparation fills. The stored order is a
 * "tl2_mods" preference of "file\t1" lines. The window test restarts the process so that the saved
 * order is prepared on the next launch.
 */
package com.elvinex.d2r;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.DeflaterOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ModsTest {
    /** A .MOD as FORMATS.md lays it out; files are "DIR/NAME=contents", empty contents a removed file. */
    static byte[] mod(String name, String author, int ver, String... files) throws IOException {
        // h collects the header, t the text block, d the packed data and m the manifest. At the
        // end, h gets the others appended in that order.
        ByteArrayOutputStream h = new ByteArrayOutputStream(), d = new ByteArrayOutputStream(),
                m = new ByteArrayOutputStream(), t = new ByteArrayOutputStream();
        // Groups files by folder, keeping first-seen order. lastIndexOf searches back from the
        // '=', so "MEDIA/UI/Z.DAT=b3" gives the folder "MEDIA/UI/" and the entry "Z.DAT=b3".
        Map<String, List<String>> dirs = new LinkedHashMap<>();
        for (String f : files) {
            int s = f.lastIndexOf('/', f.indexOf('=')) + 1;
            dirs.computeIfAbsent(f.substring(0, s), k -> new ArrayList<>()).add(f.substring(s));
        }
        // Four zero bytes open the data block, so every stored offset of a packed file is at least
        // 4, while removed files get offset 0.
        u(d, 0, 4);
        // The manifest starts with a 2-byte 2, four zero bytes, the root "MEDIA/", four more zero
        // bytes and then the folder count.
        u(m, 2, 2);
        u(m, 0, 4);
        s(m, "MEDIA/");
        u(m, 0, 4);
        u(m, dirs.size(), 4);
        for (Map.Entry<String, List<String>> e : dirs.entrySet()) {
            s(m, e.getKey());
            u(m, e.getValue().size(), 4);
            for (String f : e.getValue()) {
                String[] nc = f.split("=", -1);
                byte[] raw = nc[1].getBytes(UTF_8);
                ByteArrayOutputStream z = new ByteArrayOutputStream();
                try (DeflaterOutputStream o = new DeflaterOutputStream(z)) {
                    o.write(raw);
                }
                // Each entry holds a 4-byte 1, a zero byte, the name, the data offset relative to
                // the data block, the unpacked length and eight zero bytes.
                u(m, 1, 4);
                u(m, 0, 1);
                s(m, nc[0]);
                u(m, raw.length == 0 ? 0 : d.size(), 4);
                u(m, raw.length, 4);
                u(m, 0, 8);
                // An empty file stays in the manifest with offset and length 0 but has no data,
                // and entries leaves such files out.
                if (raw.length == 0) continue;
                // Each packed file is stored as its unpacked length, its packed length and then
                // the zlib stream from DeflaterOutputStream.
                u(d, raw.length, 4);
                u(d, z.size(), 4);
                z.writeTo(d);
            }
        }
        // The text block holds the name, the author, "about" and two empty strings. Then come an
        // 8-byte 7, fourteen zero bytes and a list with one removed path.
        for (String x : new String[] {name, author, "about", "", ""}) s(t, x);
        u(t, 7, 8);
        u(t, 0, 14);
        u(t, 1, 2);
        s(t, "MEDIA/OLD.DAT");
        // The 20-byte header holds format 4, the mod version and eight zero bytes. Then come the
        // absolute offsets of the data and the manifest, which follow the text block in that
        // order.
        u(h, 4, 2);
        u(h, ver, 2);
        u(h, 0, 8);
        u(h, 20 + t.size(), 4);
        u(h, 20 + t.size() + d.size(), 4);
        t.writeTo(h);
        d.writeTo(h);
        m.writeTo(h);
        return h.toByteArray();
    }

    /**
     * Writes v little-endian in n bytes, e.g. u(o, 0x0102, 4) writes 02 01 00 00. Bytes past the
     * eighth are written as zero because Java masks a long's shift count to 0–63, so v >> 64 would
     * repeat the low byte.
     */
    static void u(ByteArrayOutputStream o, long v, int n) {
        for (int i = 0; i < n; i++) o.write(i < 8 ? (int) (v >> 8 * i) : 0);
    }

    /**
     * Writes a 2-byte char count, then each UTF-16 char in 2 bytes, so "AB" becomes 02 00 41 00 42
     * 00.
     */
    static void s(ByteArrayOutputStream o, String t) {
        u(o, t.length(), 2);
        for (char c : t.toCharArray()) u(o, c, 2);
    }

    static File put(String file, byte[] data) throws Exception {
        return Host.write(new File(Host.game(), "mods/" + file), data);
    }

    static String read(String path) throws IOException {
        return new String(Files.readAllBytes(new File(Host.game(), path).toPath()), UTF_8);
    }

    /** The row of the mods window whose switch starts with name: its switch, up and down. */
    static LinearLayout row(String name) {
        for (CheckBox c : Host.views(Host.dialog().getWindow().getDecorView(), CheckBox.class))
            if (c.getText().toString().startsWith(name)) return (LinearLayout) c.getParent();
        // When no row matches, the test fails with the searched name.
        throw new AssertionError(name);
    }

    // The mods window lists, shows overlaps, switches, reorders and saves; the next start prepares.
    @Test
    public void modsWindowThenNextStart() throws Exception {
        SharedPreferences p = Host.app().getSharedPreferences("doom_graphics", 0);
        p.edit().putString("tl2_mods", "c.mod\t1\na.MOD\t1\nb.mod\t1\n").commit();// c was whole then
        Host h = Host.start();
        put("a.MOD", mod("Alpha", "Ann", 3, "MEDIA/X.DAT=a1", "MEDIA/Y.DAT=a2"));
        put("b.mod", mod("Beta", "Bob", 5, "MEDIA/Y.DAT=b2", "MEDIA/UI/Z.DAT=b3"));
        put("c.mod", "junk".getBytes(UTF_8));
        // portRow(0) brings up the mods window checked below. c.mod's junk bytes give the "not a
        // TL2 mod" reason, and the shared Y.DAT makes Beta, which is listed later, replace one of
        // Alpha's files.
        h.a.portRow(0);
        assertTrue(h.screen(), Host.until(() -> h.screen().contains("c.mod\nCan't be read: not a TL2 mod")
                && h.screen().contains("Alpha\nAnn · a.MOD, version 3\n1 of its files replaced by: Beta")
                && h.screen().contains("Beta\nBob · b.mod, version 5\nReplaces 1 files of: Alpha")));
        // Switching Alpha off removes the overlap lines, since mods that are off don't count.
        h.click("Alpha");
        assertFalse(h.screen(), h.screen().contains("Replaces"));
        // The down control moves Alpha below Beta. Once Alpha is switched on again, it comes later
        // and replaces Beta's file.
        row("Alpha").getChildAt(2).performClick();
        h.click("Alpha");
        assertTrue(h.screen(), h.screen().contains("Replaces 1 files of: Beta"));
        ((AlertDialog) Host.dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        h.idle();
        // OK stores the new order, with every mod on.
        assertEquals("c.mod\t1\nb.mod\t1\na.MOD\t1\n", p.getString("tl2_mods", ""));
        assertTrue(h.screen(), h.screen().contains("Restart the game?"));
        h.ctl.pause().stop().destroy();
        Host.newProcess();
        Host h2 = Host.launch();
        String failed = "These mods could not be prepared: c.mod";
        // On the next launch the unreadable c.mod is reported, and the progress count includes all
        // three listed mods.
        assertTrue(Host.until(() -> ShadowToast.showedToast(failed) && h2.started()));
        boolean preparing = false;
        for (Dialog d : ShadowDialog.getShownDialogs())
            preparing |= d instanceof AlertDialog
                    && String.valueOf(shadowOf((AlertDialog) d).getMessage()).startsWith("Preparing mod 3 of 3");
        assertTrue(preparing);
        // The prepared files follow the new order: Y.DAT comes from Alpha, and Z.DAT, which only
        // Beta has, comes from Beta.
        assertEquals("a1 a2 b3", read("dm/mods/MEDIA/X.DAT") + " " + read("dm/mods/MEDIA/Y.DAT") + " "
                + read("dm/mods/MEDIA/UI/Z.DAT"));
    }

    // Rules: the header and the manifest (removed files left out), and why a file can't be read.
    @Test
    public void headerAndManifest() throws Exception {
        // GONE.DAT has empty contents, so entries leaves it out. The text block's removed list
        // gives [MEDIA/OLD.DAT].
        File f = put("t.mod", mod("Name", "Auth", 7, "MEDIA/A.DAT=1", "MEDIA/UI/B.DAT=2", "MEDIA/UI/GONE.DAT="));
        Tl2Mods.Info i = Tl2Mods.info(Host.app(), f);
        assertEquals("Name Auth about 7 [MEDIA/OLD.DAT]",
                i.name + " " + i.author + " " + i.description + " " + i.modver + " " + i.removed);
        assertEquals(Arrays.asList("MEDIA/A.DAT", "MEDIA/UI/B.DAT"), Tl2Mods.entries(f));
        byte[] b = Files.readAllBytes(f.toPath());
        // 40 bytes keep the 20-byte header, but its offsets point past the end. 10 bytes stop
        // inside the header itself, so reading runs into end of file.
        File cut = put("cut.mod", Arrays.copyOf(b, 40)), short_ = put("short.mod", Arrays.copyOf(b, 10));
        assertTrue(assertThrows(IOException.class, () -> Tl2Mods.info(Host.app(), cut)).getMessage()
                .contains("offsets beyond the end"));
        assertThrows(EOFException.class, () -> Tl2Mods.info(Host.app(), short_));
        // Byte 0 is the low byte of the format number 4; changing it to 3 is rejected with a
        // message naming version 3.
        b[0] = 3;
        File old = put("old.mod", b);
        assertTrue(assertThrows(IOException.class, () -> Tl2Mods.info(Host.app(), old)).getMessage()
                .contains("version 3"));
    }

    /**
     * Appends each overlapping mod's description followed by its count of shared files, e.g. "B2".
     */
    static String who(Map<Tl2Mods.Mod, Integer> m) {
        StringBuilder b = new StringBuilder();
        for (Map.Entry<Tl2Mods.Mod, Integer> e : m.entrySet()) b.append(Tl2Mods.describe(e.getKey())).append(e.getValue());
        return b.toString();
    }

    // Rules: the stored order (new files at the end and off, gone ones dropped), overlaps (later wins), pending,
    // and a mod with spoiled data that leaves the earlier mod's whole file.
    @Test
    public void orderOverlapsPending() throws Exception {
        // Sets up a fresh process with storage access and a laid-out game folder, without starting
        // a Host activity.
        Host.newProcess();
        Host.access(true);
        Host.layGame(Host.game());
        put("c.mod", mod("C", "", 1, "MEDIA/X.DAT=c"));
        put("a.mod", mod("A", "", 1, "MEDIA/X.DAT=a", "MEDIA/Y.DAT=a", "MEDIA/W.DAT=a"));
        File b = put("b.mod", mod("B", "", 1, "MEDIA/Y.DAT=b", "MEDIA/W.DAT=b", "MEDIA/Z.DAT=b"));
        byte[] spoiled = mod("D", "", 1, "MEDIA/X.DAT=d");
        // Byte 12 is the low byte of the data offset, which holds the whole offset while it stays
        // below 256. The stream starts 12 bytes into the data block, past its four zero bytes and
        // the two lengths.
        spoiled[(spoiled[12] & 0xFF) + 12] = 0;// its zlib stream's first byte
        put("d.mod", spoiled);
        SharedPreferences p = Host.app().getSharedPreferences("t7", 0);
        // The stored order names a missing gone.mod and leaves out d.mod.
        p.edit().putString("tl2_mods", "c.mod\t1\ngone.mod\t1\na.mod\t1\nb.mod\t1\n").commit();
        List<Tl2Mods.Mod> l = Tl2Mods.list(Host.app(), p);
        StringBuilder s = new StringBuilder();
        for (Tl2Mods.Mod m : l) {
            // Reading each manifest succeeds, d's too, because only d's packed data is spoiled.
            Tl2Mods.entries(m.file);
            s.append(m.file.getName()).append(m.on ? "+ " : "- ");
        }
        // Stored mods keep their order, gone.mod is dropped, and the unlisted d.mod is appended
        // switched off.
        assertEquals("c.mod+ a.mod+ b.mod+ d.mod- ", s.toString());
        s.setLength(0);
        for (Map.Entry<Tl2Mods.Mod, Tl2Mods.Overlap> e : Tl2Mods.overlaps(l).entrySet())
            s.append(Tl2Mods.describe(e.getKey())).append('>').append(who(e.getValue().overrides))
                    .append('<').append(who(e.getValue().overridden)).append(' ');
        // Later mods win: A takes X.DAT from C, and B takes Y.DAT and W.DAT from A. d is off, so
        // it is absent.
        assertEquals("C><A1 A>C1<B2 B>A2< ", s.toString());
        // Three mods wait to be prepared, and after prepare none do.
        assertEquals(3, Tl2Mods.pending(Host.app(), p));
        assertTrue(Tl2Mods.prepare(Host.app(), p, (x, y, z) -> { }).failed.isEmpty());
        // Y.DAT and Z.DAT come from B, and X.DAT comes from A.
        assertEquals("b b a", read("dm/mods/MEDIA/Y.DAT") + " " + read("dm/mods/MEDIA/Z.DAT") + " "
                + read("dm/mods/MEDIA/X.DAT"));
        assertEquals(0, Tl2Mods.pending(Host.app(), p));
        // Setting an older modification time on b.mod also brings the count back to 3.
        assertTrue(b.setLastModified(b.lastModified() - 5000));
        assertEquals(3, Tl2Mods.pending(Host.app(), p));
        // d is switched on, but its data fails to unpack, so it is reported. X.DAT keeps A's whole
        // file, and the folder still holds the four files.
        l.get(3).on = true;
        Tl2Mods.save(p, l);
        assertEquals(List.of("D"), Tl2Mods.prepare(Host.app(), p, (x, y, z) -> { }).failed);
        File[] laid = new File(Host.game(), "dm/mods/MEDIA").listFiles();
        Arrays.sort(laid);
        assertEquals("a [W.DAT, X.DAT, Y.DAT, Z.DAT]", read("dm/mods/MEDIA/X.DAT") + " "
                + Arrays.toString(Arrays.stream(laid).map(File::getName).toArray()));
        // With every mod off, preparation removes dm/mods and nothing is left pending.
        for (Tl2Mods.Mod m : l) m.on = false;
        Tl2Mods.save(p, l);
        Tl2Mods.prepare(Host.app(), p, (x, y, z) -> { });
        assertFalse(new File(Host.game(), "dm/mods").exists());
        assertEquals(0, Tl2Mods.pending(Host.app(), p));
    }
}
