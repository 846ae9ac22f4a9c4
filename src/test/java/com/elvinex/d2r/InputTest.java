/*
 * Checks the on-screen text input and the orb read-out under Robolectric. Painted pictures put a
 * red bar in the life orb's column and a blue bar in the mana orb's column, and Tl2OrbNumbers is
 * checked on them twice: directly through fill, and through the text it draws. The text dialog is
 * opened through the private static showNativeInput by reflection, and its results are read from
 * the Host log. TextInputRules is checked as plain functions.
 */
package com.elvinex.d2r;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class InputTest {
    /**
     * The orb positions copied from Tl2OrbNumbers are fractions: x values scale by the width,
     * while y and the radius scale by the height.
     */
    private static final float L = Tl2OrbNumbers.LIFE_X, M = Tl2OrbNumbers.MANA_X,
            Y = Tl2OrbNumbers.ORB_Y, OR = Tl2OrbNumbers.ORB_R;

    /**
     * Paints a dark frame with two bars, each 0.06 of the width wide, centred on the life and mana
     * columns. Each bar rises from the orb's bottom by its fill times the orb's diameter, so a
     * fill of 0.5 ends exactly at the orb centre.
     */
    private static Bitmap picture(int w, int h, float life, float mana) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        c.drawColor(Color.rgb(20, 15, 10));
        Paint p = new Paint();
        float bottom = (Y + OR) * h, r = OR * h;
        p.setColor(Color.rgb(200, 20, 20));
        c.drawRect((L - 0.03f) * w, bottom - 2 * r * life, (L + 0.03f) * w, bottom, p);
        p.setColor(Color.rgb(30, 60, 220));
        c.drawRect((M - 0.03f) * w, bottom - 2 * r * mana, (M + 0.03f) * w, bottom, p);
        return b;
    }

    private static List<String> drawn(Tl2OrbNumbers v) {
        // Advances the main looper's clock by 1100 ms, so work posted with a delay up to then runs
        // before the view is drawn.
        ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
        List<String> out = new ArrayList<>();
        // This canvas records each string passed to drawText, in call order, instead of painting
        // it; other drawing calls still go to the bitmap.
        v.draw(new Canvas(Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String t, float x, float y, Paint p) {
                out.add(t);
            }
        });
        return out;
    }

    @Test // Orb numbers follow the picture (PixelCopy here draws the surface view: its background), speak
    // the menu language and vanish when off
    public void orbNumbersFollowThePicture() throws Exception {
        Host h = Host.start();
        Tl2OrbNumbers v = Host.views(h.a.getWindow().getDecorView(), Tl2OrbNumbers.class).get(0);
        android.view.SurfaceView s = h.a.gameSurface();
        s.setBackground(new android.graphics.drawable.BitmapDrawable(h.a.getResources(),
                picture(s.getWidth(), s.getHeight(), 0.75f, 0.25f)));
        List<String> t = drawn(v);
        // Two texts are expected, life first, and each percentage must be within 3 of the painted
        // share. When the format does not match, replaceAll leaves the text whole and parseInt
        // throws.
        assertEquals(2, t.size());
        assertEquals(75, Integer.parseInt(t.get(0).replaceAll("^Life (\\d+)%$", "$1")), 3);
        assertEquals(25, Integer.parseInt(t.get(1).replaceAll("^Mana (\\d+)%$", "$1")), 3);
        // The menu language comes from the "front" preferences, while the on/off switch lives in
        // doomPrefs.
        h.a.getSharedPreferences("front", 0).edit().putString("ui_lang", "ru").commit();
        assertTrue(String.join(",", drawn(v)).matches("Здоровье \\d+%,Мана \\d+%"));
        h.a.doomPrefs().edit().putBoolean("tl2_orb_numbers", false).commit();
        assertEquals(List.of(), drawn(v));
    }

    /**
     * Calls the private static showNativeInput, passing empty strings for the three strings that
     * sit between the id and the initial text.
     */
    private static void ask(long id, String initial, int maxChars, int nameRule, int numericMax) throws Exception {
        java.lang.reflect.Method m = DmActivity.class.getDeclaredMethod("showNativeInput", long.class,
                String.class, String.class, String.class, String.class, int.class, int.class, int.class);
        m.setAccessible(true);
        m.invoke(null, id, "", "", "", initial, maxChars, nameRule, numericMax);
    }

    @Test // The engine's text input: a hero name and a quantity, confirm and cancel
    public void engineTextInput() throws Exception {
        Host h = Host.start();
        // Uses name rule 1 with up to 20 chars, and a numeric max of -1 as in the name cases of
        // inputRules.
        ask(7, "", 20, 1, -1);
        h.idle();
        AlertDialog d = (AlertDialog) Host.dialog();
        EditText in = Host.views(d.getWindow().getDecorView(), EditText.class).get(0);
        // "a-" ends in a hyphen, so the field shows the dmNameEdge error and Confirm stays
        // disabled until the text is valid.
        in.setText("a-");
        assertEquals(h.a.getString(R.string.dmNameEdge), String.valueOf(in.getError()));
        assertFalse(d.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        in.setText("Hero");
        assertNull(in.getError());
        h.click("Confirm");
        assertTrue(h.log().contains("nativeTextResult 7 true Hero\n"));
        assertNull(Host.dialog());

        // No char limit (0) and a numeric max of 20: typing "075" becomes 75 once the leading zero
        // goes, and is then capped to 20.
        ask(8, "", 0, 0, 20);
        h.idle();
        in = Host.views(Host.dialog().getWindow().getDecorView(), EditText.class).get(0);
        in.setText("075");
        assertEquals("20", in.getText().toString());
        h.click("Cancel");
        h.idle();
        String log = h.log();
        // split with limit -1 keeps trailing empty parts, so its length minus one counts
        // occurrences. Cancel must report id 8 exactly once, with empty text, and must add no
        // cancel for the confirmed id 7.
        assertEquals(1, log.split("nativeTextResult 8 ", -1).length - 1);
        assertTrue(log.contains("nativeTextResult 8 false \n"));
        assertFalse(log.contains("nativeTextResult 7 false"));
    }

    @Test // the rules: digits, names, cuts, normalized texts unchanged; name errors
    public void inputRules() {
        // The arguments are text, max chars, name mode and numeric max. With name mode off and a
        // numeric max, only digits are kept and leading zeros are dropped: "a0b07x" becomes "007",
        // then "7". "000" keeps one zero, and text with no digits gives "".
        assertEquals("7", TextInputRules.normalize("a0b07x", 0, false, 100));
        assertEquals("0", TextInputRules.normalize("000", 0, false, 100));
        assertEquals("", TextInputRules.normalize("abc", 0, false, 100));
        assertEquals("5", TextInputRules.normalize("99999999999999999999999", 0, false, 5));
        // Name mode keeps letters, accented ones too, and hyphens, but drops the underscore, digit
        // and space. A max of 3 then cuts "Ab-c" to "Ab-", and a max of 0 cuts nothing.
        assertEquals("Ab-cdé", TextInputRules.normalize("Ab-c_d1 é", 0, true, -1));
        assertEquals("Ab-", TextInputRules.normalize("Ab-c", 3, true, -1));
        assertEquals("hel", TextInputRules.normalize("hello", 3, false, -1));
        assertEquals("hello", TextInputRules.normalize("hello", 0, false, -1));
        // The emoji is two chars, so a cut at 3 would split it; the whole pair is dropped and "ab"
        // remains.
        assertEquals("ab", TextInputRules.normalize("ab\uD83D\uDE00", 3, false, -1));
        // Normalising text that is already normalised must return it unchanged, in both digit and
        // name mode.
        for (String t : new String[]{"20", "0", "Ab-cd", "hel"})
            assertEquals(t, TextInputRules.normalize(t, 5, !t.matches("\\d+"), t.matches("\\d+") ? 20 : -1));
        // nameError gives 1 for "a", and 2 for a trailing hyphen or a leading underscore. It gives
        // 0 for "a-b" and for empty text.
        assertEquals(1, TextInputRules.nameError("a"));
        assertEquals(2, TextInputRules.nameError("a-"));
        assertEquals(2, TextInputRules.nameError("_ab"));
        assertEquals(0, TextInputRules.nameError("a-b"));
        assertEquals(0, TextInputRules.nameError(""));
    }

    @Test // the fill measuring: coloured share of the orb's column; -1 outside the picture
    public void orbFill() {
        // A 400x200 picture with the life bar filling half its orb and the mana bar full.
        Bitmap b = picture(400, 200, 0.5f, 1f);
        // fill takes the bitmap, centre x, centre y, radius and whether to look for red. It
        // returns the percent of the orb's column in that colour: red in the life column gives 50,
        // blue in the mana column gives 100, and the other colour gives 0 in each.
        assertEquals(50, Tl2OrbNumbers.fill(b, L * 400, Y * 200, OR * 200, true));
        assertEquals(100, Tl2OrbNumbers.fill(b, M * 400, Y * 200, OR * 200, false));
        assertEquals(0, Tl2OrbNumbers.fill(b, M * 400, Y * 200, OR * 200, true));
        assertEquals(0, Tl2OrbNumbers.fill(b, L * 400, Y * 200, OR * 200, false));
        // A centre 5 px above the bottom edge puts the orb's column outside the bitmap, which
        // gives -1.
        assertEquals(-1, Tl2OrbNumbers.fill(b, L * 400, 195, OR * 200, true));
    }
}
