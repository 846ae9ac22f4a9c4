package com.elvinex.d2r;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The pause menu: a dim overlay over the game frame, above the pad, with a centred column of
 * rows. Opening it holds the game; touch and a controller (d-pad or left stick, A, B) drive it.
 */
public class FrontMenu extends FrameLayout {

    /** What the activity running the game offers the menu. */
    public interface Host {
        /** The game runs; rows that need it stay disabled until then. */
        boolean ready();
        void hold(boolean on);
        void gameSettings();
        /** The port's own rows (labels), or null. */
        String[] portRows();
        void portRow(int i);
        Saves saves();
        /** Whether the build checks for updates. */
        boolean updates();
        void checkUpdates();
        void quit();
        /** Hides the system bars again. */
        void immersive();
        String gameName();
        /** 1: the game has a docked and a handheld mode; anything else: no mode row. */
        int modeKind();
        boolean docked();
        /** False when the mode did not change. */
        boolean setDocked(boolean on);
    }

    /** The activity that owns the menu (the pad's gear button opens it through this). */
    public interface Owner {
        FrontMenu frontMenu();
    }

    /** The on-screen pad under the menu. */
    public interface Pad {
        void reloadSettings();
        /** Lets go of every touch the pad holds. */
        void releaseAll();
        /** Starts the layout editor; done runs when it ends (may be null). */
        void startEdit(Runnable done);
        boolean editing();
        void endEdit(boolean save);
        void resetLayout();
        /** The SharedPreferences the pad keeps its settings and layout in. */
        String prefsName();
        /** The opacity and size slider keys; a null key leaves that slider out. */
        String[] sliderKeys();
        int[] sliderDefaults();
        /** Names of ready-made layouts, or null when the pad has none. */
        String[] presets();
        View view();
    }

    /** Saving the game's saves out to a public folder and taking them back in. */
    public interface Saves {
        /** Copies the saves out; returns the message to show ("!" in front when it failed). */
        String exportSaves();
        /** Marks the public saves to be taken in at the next start; returns the message likewise. */
        String importSaves();
    }

    private final Host host;
    private final Pad pad;
    private final FrameLayout frame;
    private final ScrollView scroll;
    private final LinearLayout column;
    private final ArrayList<Button> rows = new ArrayList<>();
    /** Key codes whose down the open menu took, with that press's down time: their up is taken too. */
    private final HashMap<Integer, Long> taken = new HashMap<>();
    private Button modeRow;
    private boolean open;
    private int sel = -1;
    /** The stick went back to the centre since its last move. */
    private boolean centred = true;

    /** The owner is the activity whose frontMenu() returns this; the menu needs nothing else of it. */
    public FrontMenu(Host host, Owner owner, Pad pad, FrameLayout frame) {
        super(frame.getContext());
        this.host = host;
        this.pad = pad;
        this.frame = frame;
        setBackgroundColor(0xB0000000);
        // The dim area takes the touches, so none reach the pad or the game below.
        setClickable(true);
        scroll = new ScrollView(getContext());
        column = new LinearLayout(getContext());
        column.setOrientation(LinearLayout.VERTICAL);
        column.setPadding(0, dp(12), 0, dp(12));
        scroll.addView(column);
        addView(scroll, new FrameLayout.LayoutParams(dp(360),
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    private int dp(int v) {
        return Math.round(v * getResources().getDisplayMetrics().density);
    }

    private String t(String ru, String en) {
        return Ui.t(getContext(), ru, en);
    }

    public boolean isOpen() {
        return open;
    }

    /** Holds the game, lets go of the pad's touches and shows the menu. */
    public void open() {
        if (open) return;
        open = true;
        host.hold(true);
        pad.releaseAll();
        // Built anew each time: readiness, the mode and the port's rows may have changed.
        build();
        taken.clear();
        centred = true;
        frame.addView(this, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        sel = -1;
        move(1);
    }

    /** Removes the menu and lets the game go. */
    public void close() {
        if (!open) return;
        open = false;
        frame.removeView(this);
        host.hold(false);
        host.immersive();
    }

    /** Back: opens the menu when it is closed, closes it when it is open. */
    public void back() {
        if (open) close();
        else open();
    }

    /**
     * Closes the menu and starts the pad's layout editor. When the menu was open, it comes back
     * once the editor ends.
     */
    public void edit() {
        boolean was = open;
        close();
        pad.startEdit(was ? this::open : null);
    }

    private void build() {
        column.removeAllViews();
        rows.clear();
        boolean ready = host.ready();
        TextView title = new TextView(getContext());
        title.setText(host.gameName());
        title.setTextColor(Color.WHITE);
        title.setTextSize(22);
        title.setGravity(Gravity.CENTER);
        title.setPadding(0, 0, 0, dp(10));
        column.addView(title);
        row(t("Продолжить", "Resume"), true, this::close);
        row(t("Настройки", "Settings"), ready, host::gameSettings);
        String[] port = host.portRows();
        if (port != null) for (int i = 0; i < port.length; i++) {
            final int k = i;
            row(port[i], ready, () -> host.portRow(k));
        }
        row(t("Выгрузить сохранения", "Save out the saves"), ready,
                () -> show(host.saves().exportSaves()));
        row(t("Взять сохранения (при следующем запуске)", "Take in the saves (at the next start)"),
                ready, () -> show(host.saves().importSaves()));
        if (host.updates()) row(t("Проверить обновления", "Check for updates"), true, () -> {
            // Closed first: the update notice waits while the menu is open.
            close();
            host.checkUpdates();
        });
        modeRow = host.modeKind() == 1 ? row(modeLabel(), ready, this::switchMode) : null;
        row(t("Изменить раскладку", "Edit layout"), ready, this::edit);
        String[] presets = pad.presets();
        if (presets != null) for (int i = 0; i < presets.length; i++) {
            final int k = i;
            row(t("Раскладка: ", "Layout: ") + presets[i], ready, () -> preset(k));
        }
        row(t("Выйти из игры", "Quit"), true, host::quit);
    }

    private Button row(String text, boolean enabled, Runnable run) {
        Button b = new Button(getContext());
        b.setText(text);
        b.setAllCaps(false);
        b.setTextColor(Color.WHITE);
        b.setTextSize(17);
        b.setEnabled(enabled);
        b.setAlpha(enabled ? 1f : 0.4f);
        b.setOnClickListener(v -> run.run());
        // 46 dp at the least; a label that wraps makes the row taller.
        b.setMinHeight(dp(46));
        b.setMinimumHeight(dp(46));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(dp(8), dp(3), dp(8), dp(3));
        column.addView(b, lp);
        rows.add(b);
        return b;
    }

    private String modeLabel() {
        return host.docked() ? t("Режим: док (TV)", "Mode: docked (TV)")
                : t("Режим: портативный", "Mode: handheld");
    }

    private void switchMode() {
        if (host.setDocked(!host.docked())) modeRow.setText(modeLabel());
        else show("!" + t("Режим не переключился", "The mode did not switch"));
    }

    /** A ready-made layout: stored as the pad's "preset" (its index), then the pad reloads. */
    private void preset(int i) {
        getContext().getSharedPreferences(pad.prefsName(), Context.MODE_PRIVATE)
                .edit().putInt("preset", i).apply();
        pad.reloadSettings();
        close();
    }

    /** A message of a row as a toast; "!" marks a failure and is not shown. */
    private void show(String m) {
        if (m == null) return;
        Toast.makeText(getContext(), m.startsWith("!") ? m.substring(1) : m,
                Toast.LENGTH_LONG).show();
    }

    /** Moves the highlight to the next enabled row in direction d, wrapping around. */
    private void move(int d) {
        int n = rows.size();
        for (int i = 1; i <= n; i++) {
            int k = ((sel < 0 && d < 0 ? 0 : sel) + d * i + n * i) % n;
            if (rows.get(k).isEnabled()) {
                sel = k;
                break;
            }
        }
        for (int i = 0; i < n; i++)
            rows.get(i).setBackgroundColor(i == sel ? 0xFFB07A28 : 0x40FFFFFF);
        if (sel >= 0) {
            Button b = rows.get(sel);
            b.requestRectangleOnScreen(new Rect(0, 0, b.getWidth(), b.getHeight()));
        }
    }

    /**
     * A controller's key. While open: d-pad up/down move, A/Enter run the row, B/Back close, and
     * every key is taken (except volume). While closed only the up of a press the menu took is.
     */
    public boolean key(KeyEvent e) {
        int k = e.getKeyCode();
        if (!open) {
            Long down = e.getAction() == KeyEvent.ACTION_UP ? taken.remove(k) : null;
            return down != null && down == e.getDownTime();
        }
        if (k == KeyEvent.KEYCODE_VOLUME_UP || k == KeyEvent.KEYCODE_VOLUME_DOWN
                || k == KeyEvent.KEYCODE_VOLUME_MUTE) return false;
        if (e.getAction() != KeyEvent.ACTION_DOWN) {
            taken.remove(k);
            return true;
        }
        taken.put(k, e.getDownTime());
        switch (k) {
            case KeyEvent.KEYCODE_DPAD_UP:
                move(-1);
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                move(1);
                break;
            case KeyEvent.KEYCODE_BUTTON_A:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_NUMPAD_ENTER:
            case KeyEvent.KEYCODE_DPAD_CENTER:
                if (e.getRepeatCount() == 0 && sel >= 0) rows.get(sel).performClick();
                break;
            case KeyEvent.KEYCODE_BUTTON_B:
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_ESCAPE:
                if (e.getRepeatCount() == 0) close();
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * A controller's axes while open: the hat (d-pad) or the left stick moves the highlight one
     * row per push; the next move needs the axis back near the centre.
     */
    public boolean motion(MotionEvent e) {
        if (!open) return false;
        if ((e.getSource() & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK
                && e.getAction() == MotionEvent.ACTION_MOVE) {
            float y = e.getAxisValue(MotionEvent.AXIS_HAT_Y);
            if (Math.abs(y) < 0.5f) y = e.getAxisValue(MotionEvent.AXIS_Y);
            if (Math.abs(y) < 0.3f) centred = true;
            else if (centred && Math.abs(y) > 0.6f) {
                centred = false;
                move(y > 0 ? 1 : -1);
            }
        }
        return true;
    }
}
