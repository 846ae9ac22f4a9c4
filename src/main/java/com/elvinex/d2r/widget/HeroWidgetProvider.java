package com.elvinex.d2r.widget;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.elvinex.d2r.DmActivity;
import com.elvinex.d2r.R;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Home-screen widget with the player's heroes, read from the .d2s character saves in the game's
 * private save folder, newest first. This class is the 4x2 size (up to three heroes); Small is
 * the 2x2 size (the newest hero). Nothing updates on a timer: DmActivity.onStop and the widget's
 * refresh button read the saves again, for every placed widget of both sizes.
 */
public class HeroWidgetProvider extends android.appwidget.AppWidgetProvider {

    /** The refresh button's broadcast, sent to this class. */
    public static final String ACTION_REFRESH = "com.elvinex.d2r.widget.REFRESH";

    /** The 2x2 size. A second receiver is needed because one receiver carries one info file. */
    public static class Small extends HeroWidgetProvider {
    }

    /** Class names by the class byte of the save. */
    private static final int[] CLASSES = {R.string.dmAndroidWidgetClassAmazon,
            R.string.dmAndroidWidgetClassSorceress, R.string.dmAndroidWidgetClassNecromancer,
            R.string.dmAndroidWidgetClassPaladin, R.string.dmAndroidWidgetClassBarbarian,
            R.string.dmAndroidWidgetClassDruid, R.string.dmAndroidWidgetClassAssassin,
            R.string.dmAndroidWidgetClassWarlock};
    private static final int[] NAME = {R.id.widget_name_0, R.id.widget_name_1, R.id.widget_name_2};
    private static final int[] HERO = {R.id.widget_hero_0, R.id.widget_hero_1, R.id.widget_hero_2};
    private static final int[] STATS = {R.id.widget_stats_0, R.id.widget_stats_1, R.id.widget_stats_2};
    private static final int[] GOLD = {R.id.widget_gold_0, R.id.widget_gold_1, R.id.widget_gold_2};
    private static final int[] EXP = {R.id.widget_exp_0, R.id.widget_exp_1, R.id.widget_exp_2};

    /** One character save; gold and exp are -1 when the save's stats could not be read. */
    static final class Hero {
        final String name;
        final int cls, level;
        final long gold, exp;

        Hero(String name, int cls, int level, long gold, long exp) {
            this.name = name;
            this.cls = cls;
            this.level = level;
            this.gold = gold;
            this.exp = exp;
        }
    }

    /** One read of the save folder: the heroes newest first, how many saves failed, and whether
     *  the folder itself could not be listed. */
    static final class Saves {
        final List<Hero> heroes = new ArrayList<>();
        int failed;
        boolean error;
    }

    @Override
    public void onUpdate(Context ctx, AppWidgetManager m, int[] ids) {
        refresh(ctx, goAsync());
    }

    @Override
    public void onReceive(Context ctx, Intent intent) {
        if (ACTION_REFRESH.equals(intent.getAction())) refresh(ctx, goAsync());
        else super.onReceive(ctx, intent);
    }

    /**
     * Reads the saves again and shows them on every placed widget of both sizes. The reading runs
     * on its own thread, which is returned so a caller can wait for it; null when no widget is
     * placed.
     */
    public static Thread requestUpdate(Context ctx) {
        return refresh(ctx, null);
    }

    /** As requestUpdate; done (goAsync's result, null outside a broadcast) is finished at the end. */
    private static Thread refresh(Context ctx, android.content.BroadcastReceiver.PendingResult done) {
        Context app = ctx.getApplicationContext();
        AppWidgetManager m = AppWidgetManager.getInstance(app);
        int[] big = m.getAppWidgetIds(new ComponentName(app, HeroWidgetProvider.class));
        int[] small = m.getAppWidgetIds(new ComponentName(app, Small.class));
        if (big.length == 0 && small.length == 0) {
            if (done != null) done.finish();
            return null;
        }
        Thread t = new Thread(() -> {
            try {
                // The private save folder, the one DmActivity.saves() hands to SaveTransfer.
                Saves s = scan(new File(app.getFilesDir(), "save"));
                String time = android.text.format.DateFormat.getTimeFormat(app).format(new java.util.Date());
                for (int id : big) m.updateAppWidget(id, views(app, R.layout.widget_4x2, 3, s, time));
                for (int id : small) m.updateAppWidget(id, views(app, R.layout.widget_2x2, 1, s, time));
            } finally {
                if (done != null) done.finish();
            }
        }, "hero-widget");
        t.start();
        return t;
    }

    /** Reads every .d2s in dir, newest first. A folder that is missing holds no saves; one that
     *  exists but cannot be listed is an error. */
    static Saves scan(File dir) {
        Saves s = new Saves();
        File[] files = dir.listFiles((d, n) -> n.toLowerCase(Locale.ROOT).endsWith(".d2s"));
        if (files == null) {
            s.error = dir.exists();
            return s;
        }
        Arrays.sort(files, Comparator.comparingLong(File::lastModified).reversed());
        for (File f : files) {
            try {
                s.heroes.add(read(java.nio.file.Files.readAllBytes(f.toPath())));
            } catch (IOException e) {
                s.failed++;
            }
        }
        return s;
    }

    /**
     * Parses a .d2s save (../shared/FORMATS.md): signature, version, class, level and name from
     * the header, gold (stat 14) and experience (stat 13) from the stat bit stream at 765. A stat
     * stream that ends at its 0x1FF end mark lists no zero stats, so a missing gold or
     * experience is 0 there; a stream that ends early, holds an unknown id or is not there leaves
     * the stats not read yet at -1.
     */
    static Hero read(byte[] b) throws IOException {
        if (b.length < 44 || u32(b, 0) != 0xAA55AA55L) throw new IOException("not a character save");
        long version = u32(b, 4);
        int at = version <= 96 ? 20 : 267;
        if (b.length < at + 16) throw new IOException("save too short for its name");
        int cls = b[40] & 0xFF, level = b[43] & 0xFF;
        if (cls >= CLASSES.length) throw new IOException("unknown class " + cls);
        int end = at;
        while (end < at + 16 && b[end] != 0) end++;
        String name = new String(b, at, end - at, StandardCharsets.UTF_8);
        long gold = -1, exp = -1;
        if (b.length >= 767 && b[765] == 'g' && b[766] == 'f') {
            long bit = 767 * 8L, total = b.length * 8L;
            while (bit + 9 <= total) {
                int id = (int) bits(b, bit, 9);
                bit += 9;
                if (id == 0x1FF) {
                    if (gold < 0) gold = 0;
                    if (exp < 0) exp = 0;
                    break;
                }
                if (id > 15) break;
                int w = id <= 4 ? 10 : id == 5 ? 8 : id <= 11 ? 21 : id == 12 ? 7 : id == 13 ? 32 : 25;
                if (bit + w > total) break;
                long v = bits(b, bit, w);
                bit += w;
                if (id == 13) exp = v;
                else if (id == 14) gold = v;
            }
        }
        return new Hero(name, cls, level, gold, exp);
    }

    private static long u32(byte[] b, int at) {
        return (b[at] & 0xFFL) | (b[at + 1] & 0xFFL) << 8 | (b[at + 2] & 0xFFL) << 16 | (b[at + 3] & 0xFFL) << 24;
    }

    /** w bits from bit position at, each byte read from its lowest bit up. */
    private static long bits(byte[] b, long at, int w) {
        long v = 0;
        for (int i = 0; i < w; i++, at++) v |= (long) (b[(int) (at >> 3)] >> (at & 7) & 1) << i;
        return v;
    }

    /** The widget's views: slots heroes, the message (error, empty or partial), footer and taps. */
    static RemoteViews views(Context c, int layout, int slots, Saves s, String time) {
        RemoteViews v = new RemoteViews(c.getPackageName(), layout);
        v.setTextViewText(R.id.widget_title, c.getString(R.string.dmAndroidWidgetTitle));
        v.setTextViewText(R.id.widget_footer, c.getString(R.string.dmAndroidWidgetFooter, time));
        String message = s.error ? c.getString(R.string.dmAndroidWidgetError) + "\n"
                + c.getString(R.string.dmAndroidWidgetErrorHint)
                : s.failed > 0 ? c.getString(R.string.dmAndroidWidgetPartial)
                : s.heroes.isEmpty() ? c.getString(R.string.dmAndroidWidgetEmpty) + "\n"
                + c.getString(R.string.dmAndroidWidgetEmptyHint) : null;
        v.setViewVisibility(R.id.widget_message, message == null ? android.view.View.GONE : android.view.View.VISIBLE);
        v.setTextViewText(R.id.widget_message, message == null ? "" : message);
        v.setViewVisibility(R.id.widget_content, s.heroes.isEmpty() ? android.view.View.GONE : android.view.View.VISIBLE);
        for (int i = 0; i < slots; i++) {
            Hero h = i < s.heroes.size() ? s.heroes.get(i) : null;
            int shown = h == null ? android.view.View.GONE : android.view.View.VISIBLE;
            v.setViewVisibility(NAME[i], shown);
            v.setViewVisibility(HERO[i], shown);
            v.setViewVisibility(STATS[i], shown);
            if (h == null) continue;
            v.setTextViewText(NAME[i], h.name);
            v.setTextViewText(HERO[i], c.getString(R.string.dmAndroidWidgetStats,
                    c.getString(CLASSES[h.cls]), h.level));
            v.setTextViewText(GOLD[i], h.gold < 0 ? c.getString(R.string.dmAndroidWidgetGoldUnknown)
                    : c.getString(R.string.dmAndroidWidgetGold, h.gold));
            v.setTextViewText(EXP[i], h.exp < 0 ? c.getString(R.string.dmAndroidWidgetExpUnknown)
                    : c.getString(R.string.dmAndroidWidgetExp, h.exp));
        }
        // The card opens the game the way the launcher does, so a running game comes to the front.
        Intent open = Intent.makeMainActivity(new ComponentName(c, DmActivity.class))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        v.setOnClickPendingIntent(R.id.widget_card, android.app.PendingIntent.getActivity(c, 0, open,
                android.app.PendingIntent.FLAG_IMMUTABLE | android.app.PendingIntent.FLAG_UPDATE_CURRENT));
        Intent again = new Intent(ACTION_REFRESH).setClass(c, HeroWidgetProvider.class);
        v.setOnClickPendingIntent(R.id.widget_refresh, android.app.PendingIntent.getBroadcast(c, 0, again,
                android.app.PendingIntent.FLAG_IMMUTABLE | android.app.PendingIntent.FLAG_UPDATE_CURRENT));
        return v;
    }
}
