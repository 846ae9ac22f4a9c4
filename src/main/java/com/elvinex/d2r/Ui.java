package com.elvinex.d2r;

import android.content.Context;

/** Texts without a string resource, in the menu language. */
final class Ui {
    private Ui() {}

    /**
     * Whether the menu speaks Russian: the "front" prefs' ui_lang ("ru" or
     * "en"), or the device language when it is "" (the same choice as
     * DmActivity.d3Ui).
     */
    static boolean ru(Context ctx) {
        String l = ctx.getSharedPreferences("front", Context.MODE_PRIVATE).getString("ui_lang", "");
        if (l.isEmpty()) l = ctx.getResources().getConfiguration().getLocales().get(0).getLanguage();
        return l.startsWith("ru");
    }

    static String t(Context ctx, String ru, String en) {
        return ru(ctx) ? ru : en;
    }
}
