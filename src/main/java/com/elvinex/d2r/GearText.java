/*
 * Holds a fixed table of rows, each a key with its Russian and English text, and indexes it once
 * by key into a map when the class loads. A lookup finds the row, takes the Russian or English
 * column by Ui.ru, and formats it only when arguments are passed. code() uses the same Ui.ru test,
 * so the code it returns always matches the language the texts come in.
 */
package com.elvinex.d2r;

import android.content.Context;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The settings window's own texts (and the update notice's), in Russian and
 * English, picked by the menu language. Keys are the names the sections pass
 * to GearSettings.s; arguments are String.format ones.
 */
final class GearText {
    /**
     * Only static lookups; never instantiated.
     */
    private GearText() {}

    // key, Russian, English
    private static final String[][] TEXTS = {
            {"gear_title", "Настройки", "Settings"},
            {"gear_save", "Сохранить", "Save"},
            {"gear_cancel", "Отмена", "Cancel"},
            {"gear_off", "Выкл", "Off"},
            {"gear_on", "Вкл", "On"},
            {"gear_low", "Слабая", "Low"},
            {"gear_medium", "Средняя", "Medium"},
            {"gear_high", "Сильная", "High"},
            {"gear_fps_limit", "Ограничение FPS", "FPS limit"},
            {"gear_fps_note", "Выше 60 кадров телефон сильнее греется и быстрее садится",
                    "Above 60 FPS the phone runs hotter and drains the battery sooner"},
            {"gear_res", "Разрешение рендера", "Render resolution"},
            {"gear_sharpen", "Резкость", "Sharpening"},
            {"gear_scene_scale", "Масштаб сцены", "Scene scale"},
            {"gear_scene_scale_note",
                    "Сцена рисуется в меньшем разрешении и растягивается, интерфейс остаётся чётким; меньше - быстрее",
                    "The scene is drawn at a lower resolution and scaled up, the interface stays sharp; lower is faster"},
            {"gear_aniso", "Анизотропная фильтрация", "Anisotropic filtering"},
            {"gear_aniso_game", "Как в игре", "Game default"},
            {"gear_lowlat", "Низкая задержка", "Low latency"},
            {"gear_upscale", "Апскейл (GSR)", "Upscaling (GSR)"},
            {"gear_driver", "Драйвер Vulkan", "Vulkan driver"},
            {"gear_driver_system", "Системный драйвер", "System driver"},
            {"gear_driver_system_short", "системный", "system"},
            {"gear_driver_active", "Сейчас работает: %s", "In use now: %s"},
            {"gear_driver_active_fallback", "%s не запустился, работает системный драйвер",
                    "%s did not start; the system driver is in use"},
            {"gear_lang", "Язык игры", "Game language"},
            {"gear_lang_system", "Системный", "System"},
            {"gear_rumble", "Вибрация", "Rumble"},
            {"gear_look", "Чувствительность камеры", "Camera sensitivity"},
            {"gear_deadzone", "Мёртвая зона стика", "Stick deadzone"},
            {"gear_none", "Нет", "None"},
            {"gear_small", "Малая", "Small"},
            {"gear_medium_dz", "Средняя", "Medium"},
            {"gear_large", "Большая", "Large"},
            {"gear_fps_counter", "Счётчик FPS", "FPS counter"},
            {"gear_fps_dot", "Цветная точка", "Coloured dot"},
            {"gear_fps_dot_note", "Точка у счётчика: зелёная при ровных кадрах, красная при рывках",
                    "A dot by the counter: green while frames are even, red when they stutter"},
            {"gear_button", "Кнопка настроек", "Settings button"},
            {"gear_button_normal", "Обычная", "Normal"},
            {"gear_button_faded", "Бледная", "Faded"},
            {"gear_button_note", "Бледная кнопка почти не видна, но нажимается как обычно",
                    "A faded button is barely seen but works as usual"},
            {"gear_button_alpha", "Видимость бледной кнопки: %d%%", "Faded button opacity: %d%%"},
            {"upd_heading", "Обновления", "Updates"},
            {"upd_check_start", "Проверять обновления при запуске", "Check for updates at start"},
            {"upd_installed", "Установлена: %1$s", "Installed: %1$s"},
            {"upd_never", "Ещё не проверялось", "Not checked yet"},
            {"upd_checked", "Последняя проверка %1$s: %2$s", "Last check %1$s: %2$s"},
            {"upd_latest", "последняя версия", "up to date"},
            {"upd_newer", "вышла версия %1$s", "version %1$s is out"},
            {"upd_failed", "ошибка проверки (%1$s)", "check failed (%1$s)"},
            {"upd_up_to_date", "%1$s последней версии (%2$s)", "%1$s is up to date (%2$s)"},
            {"upd_check_failed", "Не удалось проверить обновления: %1$s", "Update check failed: %1$s"},
            {"upd_title", "Вышла %1$s %2$s", "%1$s %2$s is out"},
            {"upd_open", "Открыть страницу выпуска", "Open the release page"},
            {"upd_later", "Позже", "Later"},
    };
    /**
     * Maps each key to its whole row, so one lookup yields both languages.
     */
    private static final Map<String, String[]> BY_KEY = new HashMap<>();
    static {
        // Runs after TEXTS is set, since static initialisers run in textual order; if a key
        // appeared twice, the later row would replace the earlier.
        for (String[] t : TEXTS) BY_KEY.put(t[0], t);
    }

    /** The text of {@code key} in the menu language; the key itself when there is none. */
    static String s(Context ctx, String key, Object... args) {
        // A miss returns null rather than throwing.
        String[] t = BY_KEY.get(key);
        // An unknown key comes back as its own name, with any arguments ignored, so a missing text
        // shows up visibly instead of failing.
        if (t == null) return key;
        // Column 1 is Russian and column 2 is English, so any menu language for which Ui.ru is
        // false gets English.
        String text = Ui.ru(ctx) ? t[1] : t[2];
        // Without arguments the text is returned as stored, so "%d%%" stays literal. With them,
        // Locale.ROOT keeps the number format the same whatever the device locale. For example,
        // ("gear_button_alpha", 40) in English gives "Faded button opacity: 40%".
        return args.length == 0 ? text : String.format(Locale.ROOT, text, args);
    }

    /** "ru" or "en": the menu language, or the device's when none is chosen. */
    static String code(Context ctx) {
        // Reuses the test s() uses, so this code and the texts it picks always agree.
        return Ui.ru(ctx) ? "ru" : "en";
    }
}
