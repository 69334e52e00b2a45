package evia.paradigma;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.io.IOException;
import java.nio.file.Path;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * The Git panel of the main window: the repository of the open program's folder, its branch and
 * changes, and Create repository, Commit, Connect to GitHub, Push, Pull, History and Open on
 * GitHub. Git's errors are shown as messages.
 */
final class GitPanel extends JPanel {

    /** A git step that may take long; it runs off the event thread and returns git's output. */
    private interface Job {
        String run(Path dir) throws IOException;
    }

    private final MainFrame frame;
    private final JLabel state = new JLabel(" ");
    private final JTextArea changes = new JTextArea();
    private final JButton init = button(Text.t("Create repository"), e -> init());
    private final JButton commit = button(Text.t("Commit..."), e -> commit());
    private final JButton connect = button(Text.t("Connect to GitHub..."), e -> connect());
    private final JButton push = button(Text.t("Push"), e -> push());
    private final JButton pull = button(Text.t("Pull"), e -> pull());
    private final JButton history = button(Text.t("History"), e -> history());
    private final JButton web = button(Text.t("Open on GitHub"), e -> openWeb());
    /** True while a git step runs in the background. */
    private boolean busy;

    GitPanel(MainFrame frame) {
        super(new BorderLayout());
        this.frame = frame;
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 2));
        buttons.add(button(Text.t("Refresh"), e -> refresh()));
        for (JButton b : new JButton[]{init, commit, connect, push, pull, history, web}) buttons.add(b);
        JPanel top = new JPanel(new BorderLayout());
        state.setBorder(BorderFactory.createEmptyBorder(3, 6, 3, 6));
        top.add(state, BorderLayout.NORTH);
        top.add(buttons, BorderLayout.SOUTH);
        add(top, BorderLayout.NORTH);
        changes.setEditable(false);
        changes.setFont(Fonts.mono(Font.PLAIN, 12));
        add(new JScrollPane(changes), BorderLayout.CENTER);
    }

    private static JButton button(String text, java.awt.event.ActionListener l) {
        JButton b = new JButton(text);
        b.addActionListener(l);
        return b;
    }

    /** The folder of the open program, or null while it was never saved. */
    private Path dir() {
        Path f = frame.file();
        return f == null ? null : f.getParent();
    }

    /** Reads git's state again; only while the panel is shown, since each read runs git. */
    void refresh() {
        if (!isShowing() || busy) return;
        Path dir = dir();
        boolean repo = false;
        String remote = "";
        if (!GitService.available()) {
            state.setText(Text.t("git is not installed (https://git-scm.com/downloads)"));
            changes.setText("");
        } else if (dir == null) {
            state.setText(Text.t("This program has not been saved yet: save it to use Git on its folder."));
            changes.setText("");
        } else if (!GitService.isRepo(dir)) {
            state.setText(Text.t("%s is not a Git repository yet.", dir));
            changes.setText("");
        } else {
            repo = true;
            try {
                remote = GitService.remoteUrl(dir);
                String st = GitService.status(dir);
                state.setText(Text.t("%s - branch %s", dir, GitService.branch(dir))
                        + (remote.isEmpty() ? "" : " - " + remote));
                changes.setText(st.isEmpty() ? Text.t("No changes since the last commit.") : st);
            } catch (IOException e) {
                changes.setText(e.getMessage());
            }
        }
        init.setEnabled(GitService.available() && dir != null && !repo);
        for (JButton b : new JButton[]{commit, connect, history}) b.setEnabled(repo);
        push.setEnabled(repo && !remote.isEmpty());
        pull.setEnabled(repo && !remote.isEmpty());
        web.setEnabled(GitService.webUrl(remote) != null);
    }

    private void init() {
        background(Text.t("Create repository"), dir -> {
            GitService.init(dir);
            return "";
        });
    }

    /** Saves unsaved changes first, then asks for a message and an identity and commits all. */
    private void commit() {
        Path dir = dir();
        if (frame.dirty() && !frame.save()) return;
        try {
            String st = GitService.status(dir);
            if (st.isEmpty()) {
                JOptionPane.showMessageDialog(this, Text.t("No changes since the last commit."), Text.t("Commit"),
                        JOptionPane.INFORMATION_MESSAGE);
                return;
            }
            String message = GitDialogs.commitMessage(this, st, "Update " + frame.file().getFileName());
            if (message == null || message.isBlank() || !GitDialogs.ensureIdentity(this, dir)) return;
            background(Text.t("Commit"), d -> GitService.commitAll(d, message));
        } catch (IOException e) {
            error(Text.t("Commit"), e);
        }
    }

    private void connect() {
        Path dir = dir();
        try {
            String name = frame.file().getFileName().toString().replaceFirst("\\.evia$", "");
            GitDialogs.Remote r = GitDialogs.connect(this, GitService.remoteUrl(dir), name);
            if (r == null) return;
            GitService.setRemote(dir, r.url());
            refresh();
            if (!r.pushNow()) return;
            if (frame.dirty() && !frame.save()) return;
            // What is not committed yet is committed first, with a message and an identity.
            String st = GitService.status(dir);
            String message = st.isEmpty() ? null
                    : GitDialogs.commitMessage(this, st, "Update " + frame.file().getFileName());
            if (!st.isEmpty() && (message == null || message.isBlank() || !GitDialogs.ensureIdentity(this, dir))) return;
            background(Text.t("Push"), d -> (message == null ? "" : GitService.commitAll(d, message) + "\n")
                    + GitService.push(d));
        } catch (IOException e) {
            error(Text.t("Connect to GitHub"), e);
        }
    }

    private void push() {
        background(Text.t("Push"), GitService::push);
    }

    /** Fast-forward only; the open program is read again from the pulled file. */
    private void pull() {
        if (frame.dirty()) {
            int r = JOptionPane.showConfirmDialog(this,
                    Text.t("The program has unsaved changes. Save them before pulling?"), Text.t("Pull"),
                    JOptionPane.YES_NO_CANCEL_OPTION);
            if (r == JOptionPane.CANCEL_OPTION || r == JOptionPane.CLOSED_OPTION
                    || (r == JOptionPane.YES_OPTION && !frame.save())) return;
        }
        background(Text.t("Pull"), GitService::pull, out -> {
            frame.reload();
            showOutput(out);
        });
    }

    private void history() {
        background(Text.t("History"), GitService::log, log -> {
            refresh();
            GitDialogs.showText(this, Text.t("History"), log);
        });
    }

    private void openWeb() {
        try {
            String url = GitService.webUrl(GitService.remoteUrl(dir()));
            if (url != null) HelpWindow.browse(this, url);
        } catch (IOException e) {
            error(Text.t("Open on GitHub"), e);
        }
    }

    private void background(String what, Job job) {
        background(what, job, this::showOutput);
    }

    /** Reads the state again and puts git's output, if any, in view. */
    private void showOutput(String out) {
        refresh();
        if (!out.isBlank()) changes.setText(out);
    }

    /**
     * Runs a git step on its own thread, then hands its output to {@code done} on the event
     * thread, or shows its error as a message.
     */
    private void background(String what, Job job, java.util.function.Consumer<String> done) {
        Path dir = dir();
        if (dir == null || busy) return;
        busy = true;
        state.setText(what + "...");
        Thread t = new Thread(() -> {
            String out = null;
            IOException err = null;
            try {
                out = job.run(dir);
            } catch (IOException e) {
                err = e;
            }
            String o = out;
            IOException x = err;
            SwingUtilities.invokeLater(() -> {
                busy = false;
                if (x == null) {
                    done.accept(o);
                } else {
                    refresh();
                    error(what, x);
                }
            });
        }, "evia-git");
        t.setDaemon(true);
        t.start();
    }

    private void error(String what, IOException e) {
        JOptionPane.showMessageDialog(this, e.getMessage(), what, JOptionPane.ERROR_MESSAGE);
    }
}
