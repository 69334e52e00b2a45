/*
 * Shows a modal dialog that installs the Android SDK into the given folder once the user has read
 * and accepted the licence. A first background thread reads the install plan and fills the text
 * area with its licence texts. Only then can the box be ticked, and ticking it enables Download.
 * Download starts a second thread that runs the install with a progress callback, a stop poll and
 * a log callback. Every widget change from those threads goes through invokeLater, and the method
 * returns the done flag only after the dialog has been disposed.
 */
package evia.paradigma;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Window;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/** Installs the Android SDK from Google: platform, build-tools and platform-tools. The licence
 *  is read from Google's SDK index and shown in full before the download can be started. */
final class AndroidSdkDialog {
    private AndroidSdkDialog() {}

    /** @return true if the SDK is now installed. */
    static boolean install(Component parent, Path sdk) {
        // A null parent gives no owner, and a parent that is already a window is used as the owner
        // directly; any other component uses the window that contains it.
        Window owner = parent == null ? null
            : parent instanceof Window w ? w : SwingUtilities.getWindowAncestor(parent);
        JDialog d = new JDialog(owner, Text.t("Get Android SDK"), Dialog.ModalityType.APPLICATION_MODAL);
        AppIcon.apply(d);

        JLabel head = new JLabel("<html><b>" + Text.t("Android SDK from Google") + "</b><br>"
            + Text.t("Platform %s, build-tools %s and platform-tools (adb), into:",
                     "android-37.0", "37.0.0")
            + "<br><code>" + sdk + "</code></html>");

        JTextArea text = new JTextArea(Text.t("Reading Google's SDK index..."));
        text.setEditable(false);
        text.setLineWrap(true);
        text.setWrapStyleWord(true);
        text.setFont(Fonts.mono(Font.PLAIN, 12.0F));
        JScrollPane scroll = new JScrollPane(text);
        scroll.setPreferredSize(new Dimension(720, 380));

        JCheckBox accept = new JCheckBox(Text.t("I accept the terms of Google's licence above"));
        accept.setEnabled(false);
        // The range 0..1000 gives progress in tenths of a percent; the text painted on the bar
        // replaces the percentage.
        JProgressBar bar = new JProgressBar(0, 1000);
        bar.setStringPainted(true);
        bar.setString("");
        JButton download = new JButton(Text.t("Download"));
        download.setEnabled(false);
        JButton cancel = new JButton(Text.t("Cancel"));

        JPanel south = new JPanel(new BorderLayout(0, 8));
        south.add(accept, BorderLayout.NORTH);
        south.add(bar, BorderLayout.CENTER);
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 6, 0));
        buttons.add(download);
        buttons.add(cancel);
        south.add(buttons, BorderLayout.SOUTH);

        JPanel p = new JPanel(new BorderLayout(0, 10));
        p.setBorder(BorderFactory.createEmptyBorder(14, 16, 12, 16));
        p.add(head, BorderLayout.NORTH);
        p.add(scroll, BorderLayout.CENTER);
        p.add(south, BorderLayout.SOUTH);
        d.setContentPane(p);
        d.pack();
        d.setLocationRelativeTo(owner);

        // Lambdas can only capture effectively final locals, so these one-element arrays carry the
        // state that the listeners and threads change.
        AndroidBuild.Plan[] plan = new AndroidBuild.Plan[1];
        boolean[] done = {false}, running = {false};
        AtomicBoolean stop = new AtomicBoolean();   // set on the event thread, polled by the install's thread

        // Download is enabled only while the box is ticked, a plan has loaded and no install is
        // running.
        accept.addActionListener(e -> download.setEnabled(accept.isSelected() && plan[0] != null && !running[0]));
        // While an install runs, Cancel only raises the stop flag for the install to poll, and the
        // dialog stays open until the user closes it.
        cancel.addActionListener(e -> { stop.set(true); if (!running[0]) d.dispose(); });
        Toolchains.closeBoxClicks(d, cancel);

        // first the licence: the download cannot be accepted before it has been shown
        new Thread(() -> {
            try {
                // Reading the index happens on this thread, off the event thread, so the dialog
                // stays responsive while it loads.
                AndroidBuild.Plan pl = AndroidBuild.plan();
                StringBuilder sb = new StringBuilder();
                // Licences are joined with a blank line between them; the final strip removes the
                // trailing separator.
                for (var l : pl.licenses().entrySet())
                    sb.append(l.getValue().strip()).append("\n\n");
                SwingUtilities.invokeLater(() -> {
                    // The plan is stored before the box is enabled, so the box's listener never
                    // sees a null plan once the user can tick it.
                    plan[0] = pl;
                    text.setText(sb.toString().strip());
                    // Moves the caret to the start so the scroll pane shows the top of the
                    // licence.
                    text.setCaretPosition(0);
                    accept.setEnabled(true);
                    bar.setString(Text.t("Download: %s", Packages.mb(pl.bytes())));
                });
            } catch (Exception ex) {
                // On failure the box stays disabled, so no download can start and only Cancel
                // remains.
                SwingUtilities.invokeLater(() -> text.setText(
                    Text.t("Google's SDK index could not be read:") + "\n" + ex.getMessage()));
            }
        }, "evia-android-index").start();

        download.addActionListener(e -> {
            // Setting this before the thread starts makes a Cancel click during the install stop
            // it rather than close the dialog.
            running[0] = true;
            download.setEnabled(false);
            accept.setEnabled(false);
            // The licence text is cleared and the area is reused as the install log.
            text.setText("");
            new Thread(() -> {
                try {
                    AndroidBuild.installSdk(plan[0], sdk,
                        (got, total) -> SwingUtilities.invokeLater(() -> {
                            // For example, 30 MB received of 120 MB gives 30*1000/120 = 250, a
                            // quarter of the bar; an unknown total of zero leaves the bar empty
                            // instead of dividing by zero.
                            bar.setValue(total > 0 ? (int) (got * 1000 / total) : 0);
                            bar.setString(Packages.mb(got) + " / " + Packages.mb(total));
                        }),
                        stop::get,
                        line -> SwingUtilities.invokeLater(() -> text.append(line + "\n")));
                    // Reached only if the install returned without throwing, so the SDK path is
                    // saved only after a complete install.
                    done[0] = true;
                    Settings.setAndroidSdk(sdk.toString());
                    SwingUtilities.invokeLater(() -> {
                        bar.setValue(1000);
                        bar.setString(Text.t("Done"));
                        cancel.setText(Text.t("Close"));
                    });
                } catch (Exception ex) {
                    SwingUtilities.invokeLater(() -> {
                        text.append("\n>> " + ex.getMessage() + "\n");
                        bar.setString(Text.t("Failed"));
                        cancel.setText(Text.t("Close"));
                    });
                } finally {
                    // Running is cleared on success and on failure alike, so the next Cancel/Close
                    // click disposes the dialog.
                    running[0] = false;
                }
            }, "evia-android-sdk").start();
        });

        // The dialog is application-modal, so this call blocks until it is disposed, and the
        // result read afterwards is final.
        d.setVisible(true);
        return done[0];
    }
}
