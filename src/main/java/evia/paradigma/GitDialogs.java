/*
 * Builds the modal Swing dialogs used around Git work. Each static method assembles its
 * components, shows them, blocks until the user closes them, and returns the choice, or null or
 * false on cancel. The identity dialog reads and writes repository-local config through
 * GitService, and the connect dialog passes the accepted URL through GitService for normalizing.
 * The commit dialog sends its Commit button, keyboard shortcut and Vim commands through one accept
 * routine, which stores the message in a one-slot array that is read once the dialog returns. The
 * methods share no state.
 */
package evia.paradigma;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

/**
 * The Git panel's small dialogs: Git identity, connect to GitHub, write a commit message, and
 * show a long text.
 */
final class GitDialogs
{
    private GitDialogs() {}

    /**
     * Git refuses to commit without a name and e-mail; if none is configured, asks for them and
     * stores them in this repository's local config.
     *
     * @return {@code true} when an identity exists after the call (prompted or preexisting)
     */
    static boolean ensureIdentity(Component parent, Path repo) throws IOException
    {
        if (GitService.hasIdentity(repo)) {
            return true;
        }
        // Each field starts from the value GitService.config returns for that key, so a half-set
        // identity, such as a name with no e-mail, can simply be completed.
        JTextField name = new JTextField(GitService.config(repo, "user.name"), 24);
        JTextField email = new JTextField(GitService.config(repo, "user.email"), 24);
        JPanel p = new JPanel(new GridLayout(0, 1, 4, 4));
        p.add(new JLabel("Git needs a name and an e-mail for your commits."));
        p.add(new JLabel("Name:"));
        p.add(name);
        p.add(new JLabel("E-mail (use the one of your GitHub account):"));
        p.add(email);
        // The same panel is shown again after a failed check, so the typed values survive. Only OK
        // with valid input, Cancel or closing the dialog leaves the loop.
        while (true) {
            int r = JOptionPane.showConfirmDialog(parent, p, "Git identity", JOptionPane.OK_CANCEL_OPTION,
                                                  JOptionPane.PLAIN_MESSAGE);
            if (r != JOptionPane.OK_OPTION) {
                return false;
            }
            // The check is loose: any non-blank name and any e-mail containing "@" is accepted, so
            // "a@" passes.
            if (name.getText().isBlank() || !email.getText().contains("@")) {
                JOptionPane.showMessageDialog(parent, "Please enter a name and an e-mail address.");
                continue;
            }
            // The name is written before the e-mail. If writing the e-mail throws IOException, the
            // name is already stored and the exception reaches the caller.
            GitService.setLocalConfig(repo, "user.name", name.getText().trim());
            GitService.setLocalConfig(repo, "user.email", email.getText().trim());
            return true;
        }
    }

    /**
     * Asks for the commit message in a modal dialog that also lists the changes; returns
     * {@code null} on cancel.
     *
     * <p>Vim keys (if enabled): {@code :w}, {@code :wq} or {@code :x} acts as Commit, {@code :q}
     * as Cancel.
     */
    static String commitMessage(Component parent, String changes, String suggestion)
    {
        Window owner = parent instanceof Window w ? w : SwingUtilities.getWindowAncestor(parent);
        final JDialog dlg = new JDialog(owner, "Commit", Dialog.ModalityType.APPLICATION_MODAL);
        AppIcon.apply(dlg);
        // A one-element array is used because the lambdas cannot assign a local variable. It stays
        // null unless accept succeeds, so Cancel, Vim :q or closing the window all return null.
        final String[] result = {null};
        final JTextArea msg = new JTextArea(suggestion, 6, 60);
        msg.setFont(Fonts.mono(Font.PLAIN, 13));
        msg.setLineWrap(true);
        msg.setWrapStyleWord(true);
        final JTextArea files = new JTextArea(changes, 8, 60);
        files.setEditable(false);
        files.setFont(Fonts.mono(Font.PLAIN, 12));
        final JLabel mode = new JLabel(" ");
        mode.setFont(Fonts.mono(Font.BOLD, 12));
        mode.setForeground(Theme.accentText());
        // One function for all accept paths (button, shortcut, Vim :w)
        Runnable accept = () -> {
            // Because of strip, a message of only whitespace counts as empty. The dialog then
            // stays open and shows the hint in the mode label.
            String m = msg.getText().strip();
            if (m.isEmpty()) {
                mode.setText("Write a message first.");
                return;
            }
            result[0] = m;
            dlg.dispose();
        };
        // ex returns true for the commands it handles and false for any other command. "q!"
        // cancels the same way as "q".
        if (Settings.vimKeys()) {
            VimKeys.install(msg, new VimKeys.Host() {
                @Override public boolean ex(String cmd) {
                    switch (cmd) {
                        case "w", "wq", "x" -> accept.run();
                        case "q", "q!" -> dlg.dispose();
                        default -> { return false; }
                    }
                    return true;
                }
                // An empty status is shown as a single space, so the label keeps one line of
                // height and the layout does not jump.
                @Override public void status(String text) { mode.setText(text.isEmpty() ? " " : text); }
            }, true);
        }
        JButton vim = new JButton("Edit in Vim...");
        vim.addActionListener(e -> {
            // A null result from the external editor leaves the current message unchanged.
            String s = ExternalEditor.edit(dlg, msg.getText(), "COMMIT_EDITMSG");
            if (s != null) {
                msg.setText(s.strip());
            }
        });
        JButton ok = new JButton("Commit");
        ok.addActionListener(e -> accept.run());
        JButton cancel = new JButton("Cancel");
        cancel.addActionListener(e -> dlg.dispose());
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(vim);
        buttons.add(Box.createHorizontalStrut(16));
        buttons.add(ok);
        buttons.add(cancel);
        JPanel center = new JPanel(new BorderLayout(6, 6));
        center.setBorder(BorderFactory.createEmptyBorder(10, 10, 4, 10));
        JPanel top = new JPanel(new BorderLayout());
        top.add(new JLabel("Changes (all of these will be committed):"), BorderLayout.NORTH);
        top.add(new JScrollPane(files), BorderLayout.CENTER);
        JPanel bottom = new JPanel(new BorderLayout());
        bottom.add(new JLabel("Message" + (Settings.vimKeys()
                ? "  (Vim keys: Esc, then :w to commit, :q to cancel)" : "") + ":"),
                BorderLayout.NORTH);
        bottom.add(new JScrollPane(msg), BorderLayout.CENTER);
        bottom.add(mode, BorderLayout.SOUTH);
        center.add(top, BorderLayout.NORTH);
        center.add(bottom, BorderLayout.CENTER);
        dlg.getContentPane().add(center, BorderLayout.CENTER);
        dlg.getContentPane().add(buttons, BorderLayout.SOUTH);
        // The platform's menu shortcut key plus Enter (Ctrl+Enter, or Cmd+Enter on macOS) commits
        // from anywhere in the window, even while the focus is in the multi-line text area.
        dlg.getRootPane().registerKeyboardAction(e -> accept.run(),
                KeyStroke.getKeyStroke(KeyEvent.VK_ENTER,
                        Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()),
                JComponent.WHEN_IN_FOCUSED_WINDOW);
        dlg.pack();
        dlg.setLocationRelativeTo(parent);
        // The suggestion is selected, so typing replaces it at once.
        msg.selectAll();
        msg.requestFocusInWindow();
        // The dialog is application-modal, so this call blocks until dispose runs. Only after that
        // is result[0] read.
        dlg.setVisible(true);
        return result[0];
    }

    /** What the connect dialog produces. */
    record Remote(String url, boolean pushNow) {}

    /**
     * Connect-to-GitHub dialog: the remote URL (possibly pre-filled), a button that opens a
     * prefilled "Create a new repository" page in the browser, and whether to commit and push
     * right away. Returns {@code null} on cancel, an empty URL or the unchanged placeholder.
     */
    static Remote connect(Component parent, String current, String suggestedName)
    {
        JTextField url = new JTextField(current, 36);
        JCheckBox push = new JCheckBox("Commit and push now", true);
        JButton create = new JButton("Create repository on GitHub...");
        create.setToolTipText("Opens github.com in your browser with the name filled in");
        // Besides opening the browser, the button fills the placeholder "your-name/<name>" only
        // when the field is blank. That placeholder is rejected on OK, so the user must replace it
        // with the real owner.
        create.addActionListener(e -> {
            HelpWindow.browse(parent, "https://github.com/new?name="
                    + URLEncoder.encode(Project.safeName(suggestedName), StandardCharsets.UTF_8));
            if (url.getText().isBlank()) {
                url.setText("your-name/" + Project.safeName(suggestedName));
            }
        });
        JPanel p = new JPanel(new GridBagLayout());
        // With gridx fixed at 0 and gridy left at its relative default, every add goes on a new
        // row of a single column. Fill is switched to NONE after the URL field, so only the first
        // label and the field stretch.
        GridBagConstraints g = new GridBagConstraints();
        g.gridx = 0;
        g.anchor = GridBagConstraints.WEST;
        g.insets = new Insets(3, 3, 3, 3);
        g.fill = GridBagConstraints.HORIZONTAL;
        p.add(new JLabel("<html>GitHub repository: <b>owner/name</b>, or a clone URL (https or ssh).<br>"
                + "Git uses the login it already has on this computer (Git Credential Manager, SSH key or gh).</html>"), g);
        p.add(url, g);
        g.fill = GridBagConstraints.NONE;
        p.add(create, g);
        p.add(new JLabel("<html><small>Create the repository <b>empty</b> (no README or license), then press OK.</small></html>"), g);
        p.add(push, g);
        int r = JOptionPane.showConfirmDialog(parent, p, "Connect to GitHub",
                JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
        // OK alone is not enough: a blank URL or one still starting with the placeholder prefix
        // also returns null, the same as Cancel.
        if (r == JOptionPane.OK_OPTION && !url.getText().isBlank()
                && !url.getText().startsWith("your-name/")) {
            return new Remote(GitService.normalizeRemote(url.getText()), push.isSelected());
        }
        return null;
    }

    /** Shows a (potentially long) monospace text in a scrollable dialog. */
    static void showText(Component parent, String title, String text)
    {
        // The row count is the line count plus one, kept between 6 and 24. For example, 3 lines
        // give 6 rows, 10 lines give 11, and 40 lines give 24, with the scroll pane handling the
        // rest.
        JTextArea a = new JTextArea(text, Math.min(24, Math.max(6, (int) text.lines().count() + 1)), 90);
        a.setEditable(false);
        a.setFont(Fonts.mono(Font.PLAIN, 12));
        // The caret is placed at the start, so the scroll pane opens at the top of the text
        // instead of the end.
        a.setCaretPosition(0);
        JOptionPane.showMessageDialog(parent, new JScrollPane(a), title, JOptionPane.PLAIN_MESSAGE);
    }

    
}
