/*
 * Loads the application's icons and logo from classpath resources, caching them in static fields
 * under the class lock. The icon list is handed to windows and, where the platform allows, to the
 * taskbar. The logo is scaled for the About box. Any resource that is missing or unreadable comes
 * back as null and is skipped.
 */
package evia.paradigma;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Image;
import java.awt.Taskbar;
import java.awt.Window;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * The application logo, as the window icon and in the About dialog.
 *
 * <p>Several real resolutions are provided so the system can pick one instead of scaling
 * one of them down.
 */
final class AppIcon {
    /**
     * Listed in ascending order, so the last loaded icon is the largest one.
     */
    private static final int[] SIZES = {16, 20, 24, 32, 40, 48, 64, 128, 256, 512};
    private static List<Image> icons;
    private static Image logo;

    private AppIcon() {}

    /**
     * The list is built once, even if it is empty; sizes whose file is absent are left out, so it
     * may hold fewer than ten images.
     */
    static synchronized List<Image> icons() {
        if (icons == null) {
            icons = new ArrayList<>();
            for (int s : SIZES) {
                Image img = load("icons/icon-" + s + ".png");
                if (img != null) icons.add(img);
            }
        }
        return icons;
    }

    static synchronized Image logo() {
        // A missing logo stays null and is looked up again on the next call.
        if (logo == null) logo = load("icons/logo.png");
        return logo;
    }

    /** Sets the window's icons and, where supported, the taskbar icon. */
    static void apply(Window w) {
        List<Image> list = icons();
        // With no icons loaded the window keeps the platform's default icon.
        if (list.isEmpty()) return;
        w.setIconImages(list);
        try {
            // Uses the largest loaded icon, such as 256 if 512 is absent; platform refusals are
            // swallowed so the window icons set above still apply.
            if (Taskbar.isTaskbarSupported() && Taskbar.getTaskbar().isSupported(Taskbar.Feature.ICON_IMAGE))
                Taskbar.getTaskbar().setIconImage(list.get(list.size() - 1));
        } catch (UnsupportedOperationException | SecurityException ignored) {
        }
    }

    static void showAbout(Component parent) {
        JPanel p = new JPanel(new BorderLayout(0, 10));
        p.setBackground(Color.WHITE);
        p.setBorder(BorderFactory.createEmptyBorder(16, 24, 16, 24));
        Image l = logo();
        if (l != null) {
            JLabel img = new JLabel(new ImageIcon(l.getScaledInstance(220, 220, Image.SCALE_SMOOTH)));
            p.add(img, BorderLayout.NORTH);
        }
        JLabel text = new JLabel("<html><div style='text-align:center'>"
            + "<b style='font-size:15pt'>EVIA Paradigma " + App.VERSION + "</b><br>"
            + "Visual block programming with classes and C++20 generation<br><br>"
            + "Java " + System.getProperty("java.version") + "<br>"
            + "github.com/example-dev/EVIA-Paradigma<br>"
            + "MIT License"
            + "</div></html>", SwingConstants.CENTER);
        p.add(text, BorderLayout.CENTER);
        JOptionPane.showMessageDialog(parent, p, "About EVIA Paradigma", JOptionPane.PLAIN_MESSAGE);
    }

    /**
     * The name has no leading slash, so it resolves relative to this class's package; ImageIO.read
     * also returns null for a format it cannot decode.
     */
    private static Image load(String name) {
        try (InputStream in = AppIcon.class.getResourceAsStream(name)) {
            return in == null ? null : ImageIO.read(in);
        } catch (IOException e) {
            return null;
        }
    }
}
