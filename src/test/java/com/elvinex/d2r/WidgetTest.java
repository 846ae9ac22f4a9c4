/*
 * Tests the hero home-screen widget by writing .d2s save files into the app's save folder and
 * reading back the text that Robolectric's widget manager shows. d2s() builds a save byte by byte:
 * a 12-byte header, class and level bytes, the name at one of two offsets, and a bit-packed stat
 * stream. hero() fills that stream with a stat of every width. save() also sets each file's age,
 * and the tests expect heroes in newest-first order. Each test waits through sees() until the
 * expected texts show, then checks slots by view id.
 */
package com.elvinex.d2r;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.widget.TextView;

import com.elvinex.d2r.widget.HeroWidgetProvider;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    static ShadowAppWidgetManager widgets() {
        return shadowOf(AppWidgetManager.getInstance(Host.app()));
    }

    static String shown(int id) {
        StringBuilder b = new StringBuilder();
        Host.texts(widgets().getViewFor(id), b);
        return b.toString();
    }

    /** Waits until the widget shows every text. */
    static void sees(int id, String... texts) {
        // The result of until is not used; the loop below does the failing, with a message that
        // quotes what the widget shows.
        Host.until(() -> {
            for (String t : texts) if (!shown(id).contains(t)) return false;
            return true;
        });
        for (String t : texts) assertTrue(t + " not on:\n" + shown(id), shown(id).contains(t));
    }

    static String at(int widget, int view) {
        return ((TextView) widgets().getViewFor(widget).findViewById(view)).getText().toString();
    }

    /** A .d2s save: header, the name at its version's offset ("Wrong" at the other), stat stream of (width, value). */
    static byte[] d2s(int version, String name, int cls, int level, long... stream) {
        int bits = 0;
        for (int i = 0; i < stream.length; i += 2) bits += stream[i];
        // Size is 767 fixed bytes plus the stream rounded up to whole bytes; for hero() the stream
        // is 200 bits, so 25 bytes and 792 in total.
        byte[] b = new byte[767 + (bits + 7) / 8];
        long[] head = {0xAA55AA55L, version, b.length};
        // Writes the signature, the version and the file length as three 32-bit little-endian
        // words: byte i takes bits (i%4)*8 of word i/4.
        for (int i = 0; i < 12; i++) b[i] = (byte) (head[i / 4] >> (i % 4 * 8));
        b[40] = (byte) cls;
        b[43] = (byte) level;
        byte[] n = name.getBytes(UTF_8), w = "Wrong".getBytes(UTF_8);
        // Versions up to 96 keep the name at 20 and later ones at 267; "Wrong" at the other offset
        // shows up if a reader picks the wrong one.
        System.arraycopy(n, 0, b, version <= 96 ? 20 : 267, n.length);
        System.arraycopy(w, 0, b, version <= 96 ? 267 : 20, w.length);
        b[765] = 'g';
        b[766] = 'f';
        // The stream starts right after the "gf" mark, and each value is written low bit first
        // into the low bits of each byte.
        long at = 767 * 8;
        for (int i = 0; i < stream.length; i += 2)
            for (int k = 0; k < stream[i]; k++, at++)
                if ((stream[i + 1] >> k & 1) != 0) b[(int) (at >> 3)] |= 1 << (at & 7);
        return b;
    }

    /** A save with a stat of every width (10, 8, 21, 7, 32, 25) before its end mark. */
    static byte[] hero(int version, String name, int cls, int level, long gold, long exp) {
        // Pairs of (width, value): a 9-bit stat id, then its value. Id 13 carries experience in 32
        // bits, id 14 gold in 25, and the id 0x1FF ends the stream.
        return d2s(version, name, cls, level, 9, 0, 10, 30, 9, 5, 8, 25, 9, 6, 21, 1 << 20, 9, 12, 7, level,
                9, 13, 32, exp, 9, 14, 25, gold, 9, 15, 25, 99999, 9, 0x1FF);
    }

    static void save(String file, byte[] data, long age) throws Exception {
        File f = Host.write(new File(Host.app().getFilesDir(), "save/" + file), data);
        // Sets the file time back by age milliseconds, which orders the heroes: age 0 is newest.
        f.setLastModified(System.currentTimeMillis() - age);
    }

    /** The 4x2 shows both heroes, a broken save adds Partial on refresh, the 2x2 the newest. */
    @Test
    public void heroWidget() throws Exception {
        save("Old.d2s", hero(96, "Lena", 1, 12, 1234, 5678), 60000);
        save("New.d2s", hero(97, "Grom", 4, 85, 2500000, 3520485254L), 1000);
        int big = widgets().createWidget(HeroWidgetProvider.class, R.layout.widget_4x2);
        sees(big, "Lena", "Sorceress, level 12", "Gold: 1234", "Experience: 5678",
                "Grom", "Barbarian, level 85", "Gold: 2500000", "Experience: 3520485254", "Updated ");
        // New.d2s is the youngest readable save, so Grom takes the first slot.
        assertEquals("Grom", at(big, R.id.widget_name_0));
        assertFalse(shown(big), shown(big).contains("Wrong") || shown(big).contains("No heroes"));
        // The broken file is the newest, yet the small widget below is still expected to show Grom
        // rather than it.
        save("Broken.d2s", "not a save".getBytes(UTF_8), 0);
        widgets().getViewFor(big).findViewById(R.id.widget_refresh).performClick();
        sees(big, "Some saves could not be read.", "Lena", "Grom");
        int small = widgets().createWidget(HeroWidgetProvider.Small.class, R.layout.widget_2x2);
        sees(small, "Grom", "Barbarian, level 85", "Experience: 3520485254");
        assertFalse(shown(small).contains("Lena"));
    }

    /** No saves shows Empty; leaving the game shows its hero. */
    @Test
    public void gameStopUpdatesWidget() throws Exception {
        int id = widgets().createWidget(HeroWidgetProvider.class, R.layout.widget_4x2);
        sees(id, "No heroes yet", "Create a hero in the game");
        Host h = Host.start();
        assertTrue(h.started());
        save("Kara.d2s", hero(99, "Kara", 6, 40, 777, 888), 0);
        // Writing the save alone is not expected to change the widget; leaving the game through
        // pause and stop is.
        h.ctl.pause().stop();
        sees(id, "Kara", "Assassin, level 40", "Gold: 777", "Experience: 888");
        assertFalse(shown(id).contains("No heroes"));
        h.ctl.destroy();
    }

    /** Save reading: an unknown stat id or an early end leaves the rest unknown; an end mark without gold is 0. */
    @Test
    public void statStream() throws Exception {
        // Id 200 is not a known stat, so reading stops there: gold 77 was read before it, and
        // experience 999 after it stays unknown.
        save("A.d2s", d2s(97, "Unknown", 0, 3, 9, 14, 25, 77, 9, 200, 25, 0, 9, 13, 32, 999, 9, 0x1FF), 0);
        // The stream ends after 10 of gold's 25 bits, since the file is only 8 bytes of stream
        // long, so gold is unknown while experience 4321 was read.
        save("B.d2s", d2s(96, "Early", 2, 4, 9, 13, 32, 4321, 9, 14, 10, 5), 1000);
        save("C.d2s", d2s(97, "Poor", 5, 1, 9, 13, 32, 6, 9, 0x1FF), 2000);
        int id = widgets().createWidget(HeroWidgetProvider.class, R.layout.widget_4x2);
        sees(id, "Unknown", "Early", "Poor");
        // The slots follow age, 0, 1000 and 2000 ms, so A, B and C fill slots 0 to 2.
        assertEquals("Gold: 77 Experience: ? | Gold: ? Experience: 4321 | Gold: 0 Experience: 6",
                at(id, R.id.widget_gold_0) + " " + at(id, R.id.widget_exp_0) + " | " + at(id, R.id.widget_gold_1)
                        + " " + at(id, R.id.widget_exp_1) + " | " + at(id, R.id.widget_gold_2) + " "
                        + at(id, R.id.widget_exp_2));
        assertFalse(shown(id).contains("Some saves"));
    }
}
