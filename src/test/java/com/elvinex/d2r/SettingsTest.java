/*
 * Checks the settings dialog and the helpers behind it, under Robolectric. The activity tests open
 * Settings from the pause menu through Host, choose a page, click labels and Save. They then read
 * stored preferences, the checked radios, view sizes, or Host's log after a new process. The other
 * tests call GearDisplay, GearSettings and GearText directly with a plain Context, a bare
 * FrameLayout or a proxy GearHost, and compare the results with fixed tables.
 */
package com.elvinex.d2r;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.SharedPreferences;
import android.system.ErrnoException;
import android.view.Display;
import android.view.Gravity;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplayManager;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Waits until Host reports the game started before opening the pause menu, and returns with
     * the settings dialog's page list on screen.
     */
    private static Host settings() throws Exception {
        Host h = Host.start();
        assertTrue(Host.until(h::started));
        h.a.frontMenu().open();
        h.idle();
        h.click("Settings");
        return h;
    }

    /**
     * Enters a page, clicks the labels in order and saves; the dialog stays open, so calls chain
     * over several pages.
     */
    private static void pick(Host h, String page, String... labels) {
        h.click(page);
        for (String l : labels) h.click(l);
        h.click("Save");
    }

    /**
     * Texts of every checked RadioButton in the current dialog joined by commas, for example
     * containing "Large" after Controls was saved with Large.
     */
    private static String checked() {
        return Host.views(Host.dialog().getWindow().getDecorView(), RadioButton.class).stream()
                .filter(RadioButton::isChecked).map(r -> r.getText() + "").collect(Collectors.joining(","));
    }

    // Four pages; Cancel stores nothing; Save stores; the next start exports.
    @Test
    public void saveStoresAndNextStartExports() throws Exception {
        Host h = settings();
        for (String p : new String[]{"Display", "Performance", "Controls", "Game"})
            assertTrue(h.screen().contains(p + "\n"));
        h.click("Display");
        h.click("Medium");
        // Cancel after choosing Medium must leave no sharpen key behind.
        h.click("Cancel");
        SharedPreferences g = h.a.gamePrefs(), pad = Host.app().getSharedPreferences("doom_controls", 0);
        assertFalse(g.contains("sharpen"));
        pick(h, "Display", "Medium");
        pick(h, "Performance", "30");
        pick(h, "Controls", "Large");
        pick(h, "Game", "Handheld", "Local play");
        assertEquals(2, g.getInt("sharpen", 0));
        assertEquals(30, g.getInt("fps_limit", 0));
        assertTrue(g.getBoolean("handheld", false) && !g.getBoolean("mp_lan", true));
        // Large stores move_dz near .3; the delta of .2 accepts anything from .1 to .5.
        assertEquals(.3f, pad.getFloat("move_dz", 0), .2f);
        h.click("Controls");
        assertTrue(checked().contains("Large"));
        h.ctl.pause().stop().destroy();
        // A new process and launch means the exported values come only from the stored
        // preferences.
        Host.newProcess();
        Host n = Host.launch();
        assertTrue(Host.until(n::started));
        // Stored values and exported lines differ in form: sharpen 2 gives DM_GFX_SHARPEN=0.5,
        // handheld true gives DM_OPMODE=0, and mp_lan false gives DM_LDN=0.
        for (String e : new String[]{"DM_GFX_SHARPEN=0.5", "DM_PRESENT_MAX_HZ=30", "DM_OPMODE=0", "DM_LDN=0"})
            assertTrue(e, n.log().contains("env " + e + "\n"));
    }

    // Русский reopens the window in Russian (values-ru, Ui.t, GearText), no raw keys on any page;
    // the pause menu's rows follow it, a row that wraps grows to show its whole text.
    @Test
    public void menuLanguageReopensInRussian() throws Exception {
        Host h = settings();
        pick(h, "Game", "Русский");
        // After Русский exactly one dialog is showing, the settings window reopened in Russian.
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(d -> d.isShowing()).count());
        StringBuilder all = new StringBuilder(h.screen());
        for (String t : new String[]{"Настройки", "Экран", "Производительность", "Управление", "Сохранить"})
            assertTrue(t, all.toString().contains(t));
        // Each page is opened and left with Отмена, so the texts of all pages are collected.
        for (String p : new String[]{"Экран", "Производительность", "Управление", "Игра"}) {
            h.click(p);
            all.append(h.screen());
            h.click("Отмена");
        }
        for (String t : new String[]{"Язык меню (сразу)", "Режим (при следующем запуске)", "Ограничение FPS"})
            assertTrue(t, all.toString().contains(t));
        // The regex fails on any word starting with gear_ or upd_ anywhere in the collected text.
        assertFalse(all.toString(), all.toString().matches("(?s).*\\b(gear|upd)_.*"));
        Host.dialog().dismiss();
        // The menu is closed and opened again before its Russian row is looked up.
        h.a.frontMenu().close();
        h.a.frontMenu().open();
        h.idle();
        android.widget.Button take = Host.views(h.a.getWindow().getDecorView(), android.widget.Button.class)
                .stream().filter(b -> b.getText().toString().startsWith("Взять сохранения")).findFirst().get();
        // The Взять сохранения row wraps to more than one line, and its height holds the whole
        // text layout plus padding.
        assertTrue(take.getLineCount() > 1);
        assertTrue(take.getHeight() >= take.getLayout().getHeight() + take.getTotalPaddingTop()
                + take.getTotalPaddingBottom());
    }

    // The "bars" aspect fits the surface to 16:9 in the frame; the Mode row gives d3RenderSize's sizes.
    @Test
    public void barsFitSurfaceAndModeShowsRenderSizes() throws Exception {
        Host.app().getSharedPreferences("doom_graphics", 0).edit().putInt("aspect", 1).commit();
        Host h = settings();
        View v = h.a.gameSurface(), f = (View) v.getParent();
        // Before Bars is picked, aspect 1 keeps the surface as wide as its frame.
        assertEquals(f.getWidth(), v.getWidth());
        h.click("Game");
        modeLabels(h, false);
        h.click("Cancel");
        pick(h, "Display", "Bars");
        // Bars: the surface takes the full frame height and a width of 16/9 of it in int
        // arithmetic, narrower than the frame.
        assertEquals(f.getHeight(), v.getHeight());
        assertEquals(v.getHeight() * 16 / 9, v.getWidth());
        assertTrue(v.getWidth() < f.getWidth());
        pick(h, "Display", "Wide");
        h.click("Game");
        modeLabels(h, true);
    }

    /**
     * Builds the expected "Docked (W×H)" then "Handheld (W×H)" lines from d3RenderSize at the
     * activity's screen size; the second argument true gives the handheld size.
     */
    private static void modeLabels(Host h, boolean wide) {
        int[] sc = h.a.screenSize(), d = DmActivity.d3RenderSize(wide, false, sc[0], sc[1]),
                m = DmActivity.d3RenderSize(wide, true, sc[0], sc[1]);
        String s = h.screen();
        assertTrue(s, s.contains("Docked (" + d[0] + "×" + d[1] + ")\nHandheld (" + m[0] + "×" + m[1] + ")"));
    }

    // Rule of 21: bars gets the largest centred 16:9 box; no bars, or a frame without a size, the whole frame.
    @Test
    public void fitSurfaceGeometry() {
        FrameLayout f = new FrameLayout(Host.app());
        SurfaceView v = new SurfaceView(Host.app());
        f.addView(v);
        GearDisplay.fitSurface(v, f, true);
        // A frame with no size yet leaves the surface at MATCH_PARENT (-1), even with bars.
        assertEquals(-1, v.getLayoutParams().width);
        // Cases are {frame width, height, bars, expected width, height}. 2000×720 with bars gives
        // 720×16/9 = 1280 by 720. 1000×900 is too narrow, so the width stays 1000 and the height
        // is 1000×9/16 = 562.5, rounded to 563. No bars gives -1, -1. Gravity is CENTER in each
        // case.
        for (int[] c : new int[][]{{2000, 720, 1, 1280, 720}, {1000, 900, 1, 1000, 563}, {2000, 720, 0, -1, -1}}) {
            f.layout(0, 0, c[0], c[1]);
            GearDisplay.fitSurface(v, f, c[2] == 1);
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) v.getLayoutParams();
            assertArrayEquals(new int[]{c[3], c[4], Gravity.CENTER}, new int[]{lp.width, lp.height, lp.gravity});
        }
    }

    // Rule of 9: a cap is offered when the display refreshes at it or a multiple; a stored cap not offered gives def.
    @Test
    public void fpsLimitFallsBackToDefault() {
        Context c = Host.app();
        SharedPreferences p = c.getSharedPreferences("fps_test", 0);
        // A 59.94 Hz display with one supported mode: 30 and 60 are offered, 90 and 120 are not.
        Shadows.shadowOf(c.getSystemService(android.hardware.display.DisplayManager.class).getDisplay(0))
                .setRefreshRate(59.94f);
        ShadowDisplayManager.setSupportedModes(0, new Display.Mode(1, 1600, 720, 59.94f));
        assertTrue(GearDisplay.fpsLimitAvailable(c, 30) && GearDisplay.fpsLimitAvailable(c, 60));
        assertFalse(GearDisplay.fpsLimitAvailable(c, 90) || GearDisplay.fpsLimitAvailable(c, 120));
        // No stored fps_limit gives the default 60.
        assertEquals(60, GearDisplay.fpsLimit(c, p, GearDisplay.FPS_LIMITS, 60));
        // A stored 30 is offered and kept; 45 and 120 are not offered at 59.94 Hz and fall back to
        // 60.
        for (int[] k : new int[][]{{30, 30}, {45, 60}, {120, 60}}) {
            p.edit().putInt("fps_limit", k[0]).commit();
            assertEquals(k[1], GearDisplay.fpsLimit(c, p, GearDisplay.FPS_LIMITS, 60));
        }
        // Adding a 120 Hz mode makes a stored 120 valid with GearDisplay.FPS_LIMITS, while
        // Tl2Gear.FPS_LIMITS still yields 60 for it.
        ShadowDisplayManager.setSupportedModes(0, new Display.Mode(2, 1600, 720, 120f));
        assertEquals(120, GearDisplay.fpsLimit(c, p, GearDisplay.FPS_LIMITS, 60));
        assertEquals(60, GearDisplay.fpsLimit(c, p, Tl2Gear.FPS_LIMITS, 60));
    }

    // Rule of 9: applyEnv runs every section, pages included, past one section's ErrnoException.
    @Test
    public void applyEnvGoesOnAfterAFailure() {
        android.app.Activity a = Robolectric.buildActivity(android.app.Activity.class).create().get();
        // Order: a failing section, DM_A, a page holding a failing section and DM_B, then DM_C.
        // All three names must be set despite the two failures.
        List<GearSettings.Section> l = Arrays.asList(env(null), env("DM_A"),
                GearSettings.page("P", env(null), env("DM_B")), env("DM_C"));
        // The proxy answers activity() with the bare activity and every other method with the
        // section list.
        GearHost host = (GearHost) java.lang.reflect.Proxy.newProxyInstance(GearHost.class.getClassLoader(),
                new Class<?>[]{GearHost.class}, (o, m, x) -> m.getName().equals("activity") ? a : l);
        // Cleared so the map holds only the names this run sets.
        EnvShadow.ENV.clear();
        GearSettings.applyEnv(host);
        assertEquals("{DM_A=1, DM_B=1, DM_C=1}", EnvShadow.ENV.toString());
    }

    /**
     * Section with no views; its env step throws ErrnoException with EINVAL when name is null, and
     * otherwise sets name to "1".
     */
    private static GearSettings.Section env(String name) {
        return new GearSettings.Section() {
            @Override public void build(GearSettings s, LinearLayout box) {}
            @Override public void env(GearSettings s) throws ErrnoException {
                if (name == null) throw new ErrnoException("setenv", android.system.OsConstants.EINVAL);
                android.system.Os.setenv(name, "1", true);
            }
        };
    }

    // Rules of 9 and 10: radio indexes fall back to 0; menu language "" follows the device, a choice wins.
    @Test
    public void radioIndexAndLanguageRules() {
        String[] codes = {"", "ru", "en"};
        float[] dz = {0f, .1f, .2f, .3f};
        // indexOf gives 2 for "en" and 0 for the missing "de". nearest maps -1 to index 0, .12 to
        // .1 at index 1, and 5 to .3 at index 3.
        assertArrayEquals(new int[]{2, 0, 0, 1, 3}, new int[]{GearSettings.indexOf(codes, "en"),
                GearSettings.indexOf(codes, "de"), GearSettings.nearest(dz, -1f), GearSettings.nearest(dz, .12f),
                GearSettings.nearest(dz, 5f)});
        Context c = Host.app();
        // With the device locale set to ru and no stored choice, the code is ru and upd_title
        // formats in Russian.
        RuntimeEnvironment.setQualifiers("+ru");
        assertEquals("ru", GearText.code(c));
        assertEquals("Вышла X 2", GearText.s(c, "upd_title", "X", "2"));
        // A stored ui_lang of "en" wins over the device locale: Ui.t returns its second argument
        // and upd_title formats in English.
        c.getSharedPreferences("front", 0).edit().putString("ui_lang", "en").commit();
        assertEquals("en", GearText.code(c));
        assertEquals("B", Ui.t(c, "А", "B"));
        assertEquals("X 2 is out", GearText.s(c, "upd_title", "X", "2"));
    }
}
