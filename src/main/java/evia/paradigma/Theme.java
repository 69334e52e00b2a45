package evia.paradigma;

import java.awt.Color;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.prefs.Preferences;

import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import com.formdev.flatlaf.FlatDarkLaf;
import com.formdev.flatlaf.FlatLaf;
import com.formdev.flatlaf.FlatLightLaf;

/**
 * Light or dark: the look and feel and the colours the windows paint with.
 * The colours are plain values, so they work before init() and without a display.
 */
final class Theme {
    private Theme() {}

    /** Saved next to the other settings, as "dark" or "light". */
    private static final String KEY = "theme";
    private static volatile boolean dark = "dark".equals(
            Preferences.userNodeForPackage(Theme.class).get(KEY, "light"));
    private static final List<Runnable> listeners = new CopyOnWriteArrayList<>();

    /** Sets up the saved look and feel, then EVIA's fonts on top of it. Runs on the event thread. */
    static void init() {
        boolean flat;
        try { flat = dark ? FlatDarkLaf.setup() : FlatLightLaf.setup(); }
        catch (LinkageError e) { flat = false; }
        // Without FlatLaf the system look is used; the colours below still apply.
        if (!flat) {
            try { UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName()); }
            catch (Exception ignored) { }
        }
        // FlatLaf builds its defaults anew on every setup and drops a font put before it.
        Fonts.install();
    }

    static boolean dark() { return dark; }

    /** Switches, remembers the choice, repaints every window and tells the listeners. Event thread only. */
    static void setDark(boolean on) {
        if (on == dark) return;
        dark = on;
        Preferences.userNodeForPackage(Theme.class).put(KEY, on ? "dark" : "light");
        init();
        if (UIManager.getLookAndFeel() instanceof FlatLaf) FlatLaf.updateUI();
        else for (java.awt.Window w : java.awt.Window.getWindows()) SwingUtilities.updateComponentTreeUI(w);
        for (Runnable r : listeners) r.run();
    }

    /** Called after each switch, on the event thread. */
    static void onChange(Runnable r) { listeners.add(r); }

    /** CSS notation, e.g. "#3c3f41". */
    static String hex(Color c) {
        return String.format("#%02x%02x%02x", c.getRed(), c.getGreen(), c.getBlue());
    }

    private static Color pick(int light, int dark) { return new Color(Theme.dark ? dark : light); }

    /** The drawing area; a method's body is tinted so it is told apart from the main program. */
    static Color canvas(boolean body) { return body ? pick(0xF3F6FC, 0x282C34) : pick(0xFCFCFA, 0x2B2B2B); }
    static Color grid(boolean body)   { return body ? pick(0xCDD4E4, 0x3E4452) : pick(0xD7DAE0, 0x464646); }

    static Color select()     { return pick(0x1E78E6, 0x4B96FF); }
    static Color selectFill() { return dark ? new Color(75, 150, 255, 50) : new Color(30, 120, 230, 40); }
    static Color selectLine() { return select(); }
    static Color wire()       { return pick(0x5A5A64, 0xB4B4BE); }
    /** The same green and red as the blocks' yes and no ports. */
    static Color wireTrue()   { return new Color(60, 170, 70); }
    static Color wireFalse()  { return new Color(210, 60, 50); }

    static Color codeBg()     { return pick(0xFFFFFF, 0x1E1F22); }
    static Color plain()      { return pick(0x1E1E1E, 0xDCDCDC); }
    static Color comment()    { return pick(0x60805F, 0x7F8C7F); }
    static Color string()     { return pick(0xA0500A, 0xCE9178); }
    static Color keyword()    { return pick(0x0033B3, 0x569CD6); }
    static Color preproc()    { return pick(0x823CA0, 0xC586C0); }
    static Color label()      { return pick(0xB4005A, 0xDC78AA); }
    /** Behind the lines of the blocks under the caret. */
    static Color mark()       { return pick(0xFFF0AA, 0x5A5528); }
    static Color modeLineBg() { return pick(0xE6E8EE, 0x323438); }
    static Color consoleBg()  { return pick(0xF8F8F8, 0x181818); }
    static Color consoleFg()  { return pick(0x141414, 0xD2D2D2); }

    static Color muted()      { return pick(0x787878, 0x8C8C8C); }
    static Color error()      { return pick(0xC82828, 0xF06464); }
    static Color ok()         { return pick(0x1E8C3C, 0x64C86E); }
    static Color accentText() { return pick(0x1E5ABE, 0x6EA5FF); }
}
