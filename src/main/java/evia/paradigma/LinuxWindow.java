/*
 * Keeps one window whose form fields mirror a LinuxImages.Config: show copies a config into the
 * fields, config reads them back, and save writes it to the workspace folder before any step may
 * run. Each step (build, menuconfig, card writing) checks busy, saves, then launches an external
 * program. start runs it while a daemon thread reads its merged output and passes chunks to append
 * on the event thread; when the program ends, the buttons come back and process is cleared. The
 * loading flag keeps the combo listeners from acting while show fills the fields, and lineStart
 * and overwrite carry carriage-return state from one output chunk to the next.
 */
package evia.paradigma;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

/**
 * The Linux Images window: choose a build system and a board, save the
 * choices (evia-linux.json and build.sh) in a workspace folder, build the
 * image, write it to a card, and open a terminal to the board.
 *
 * The build steps run build.sh in a background thread and stream its output
 * into the output area; Stop ends the process and its children. Menuconfig
 * opens in the first terminal program found on the path.
 */
final class LinuxWindow extends JFrame {

    /**
     * The window shared by open and openFolder; replaced by a fresh one once the previous one has
     * been disposed.
     */
    private static LinuxWindow instance;

    /** What the caller wants the window to do once it is open. */
    enum Then { NOTHING, NEW, BUILD, WRITE, CHECK }

    /**
     * Show the window (creating it the first time) and, when asked, run one
     * of the steps right away.
     */
    static void open(Component parent, Then then) {
        // The close handler calls dispose, after which isDisplayable is false, so a closed window
        // is rebuilt (reloading the last workspace) rather than shown again.
        if (instance == null || !instance.isDisplayable()) {
            instance = new LinuxWindow();
            instance.setLocationRelativeTo(parent);
        }
        instance.setVisible(true);
        instance.toFront();

        // The step runs after the window is in front, so its dialogs and status messages appear
        // over it; NOTHING falls to the empty default.
        switch (then) {
            case NEW -> instance.newImage();
            case BUILD -> instance.run("all");
            case WRITE -> instance.writeCard();
            case CHECK -> instance.check();
            default -> {
            }
        }
    }

    /** Open a folder that already is a Linux image workspace. */
    static void openFolder(Component parent) {
        // Starts at the saved workspace when one is set; null leaves JFileChooser at its default
        // directory.
        JFileChooser fc = new JFileChooser(Settings.linuxWorkspace().isEmpty()
                ? null : Path.of(Settings.linuxWorkspace()).toFile());
        fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        fc.setDialogTitle(Text.t("Open a Linux image folder (with evia-linux.json)"));
        if (fc.showOpenDialog(parent) != JFileChooser.APPROVE_OPTION) {
            return;
        }
        Path dir = fc.getSelectedFile().toPath();
        if (!LinuxImages.isWorkspace(dir)) {
            JOptionPane.showMessageDialog(parent,
                    Text.t("%s has no evia-linux.json: it is not a Linux image folder.", dir),
                    Text.t("Linux Images"), JOptionPane.WARNING_MESSAGE);
            return;
        }
        // Saved before open, so a newly built window's constructor already loads this folder; the
        // explicit load below covers a window that was open on another folder.
        Settings.setLinuxWorkspace(dir.toString());
        open(parent, Then.NOTHING);
        instance.load(dir);
    }


    /**
     * Both combos hold every enum value, so a new window starts on the first system and the first
     * board.
     */
    private final JComboBox<LinuxImages.Sys> sys = new JComboBox<>(LinuxImages.Sys.values());
    private final JComboBox<LinuxImages.Brd> board = new JComboBox<>(LinuxImages.Brd.values());
    private final JTextField folder = new JTextField(34);

    private final JTextField hostname = new JTextField(14);
    private final JPasswordField password = new JPasswordField(12);
    private final JCheckBox ssh = new JCheckBox(Text.t("SSH server"));
    private final JCheckBox python = new JCheckBox("Python 3");
    private final JCheckBox web = new JCheckBox(Text.t("Web interface (LuCI)"));
    /**
     * The order matters: index 0 means the full image in both show and config.
     */
    private final JComboBox<String> image = new JComboBox<>(
            new String[]{"core-image-base", "core-image-minimal"});
    private final JTextField packages = new JTextField(30);
    private final JLabel note = new JLabel(" ");

    private final JTextArea out = new JTextArea();
    private final JLabel status = new JLabel(" ");
    /**
     * Disabled while a process runs; stop is kept out of the list because setBusy gives it the
     * opposite state.
     */
    private final List<JComponent> busyOff = new ArrayList<>();
    private final JButton stop = new JButton(Text.t("Stop"));

    /**
     * The running child, or null when idle; set by start and cleared on the event thread once the
     * reader thread has seen the exit code.
     */
    private volatile Process process;
    /**
     * True while show fills the fields, because setSelectedItem fires the combo listeners, which
     * would otherwise treat the change as the user's and reset the folder, host name and web
     * option.
     */
    private boolean loading;

    /** Where the line being filled is, for the \r progress bars. */
    private int lineStart;

    /** Lines end with \r: the next text starts over from the line start. */
    private boolean overwrite;

    /** The output grows to here, then the first part goes away. */
    private static final int MAX_OUTPUT = 400_000;

    private LinuxWindow() {
        super(Text.t("Linux Images") + " - EVIA Paradigma");
        AppIcon.apply(this);
        // The windowClosing handler below decides instead: it may ask before stopping a running
        // build, then disposes the window itself.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);

        JButton browse = new JButton("...");
        // A save dialog lets a new folder name be typed; only a folder that already is a workspace
        // is loaded, otherwise only the folder text changes and the other fields keep their
        // values.
        browse.addActionListener(e -> {
            JFileChooser fc = new JFileChooser();
            fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            if (fc.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
                Path d = fc.getSelectedFile().toPath();
                folder.setText(d.toString());
                if (LinuxImages.isWorkspace(d)) {
                    load(d);
                }
            }
        });

        password.setToolTipText(Text.t("Empty: keep the saved one (or none: "
                + "root logs in without a password)"));
        packages.setToolTipText(Text.t("More packages, by the build system's names, "
                + "e.g. htop nano i2c-tools"));
        folder.setToolTipText(Text.t("The workspace: sources, build and images. "
                + "No spaces in the path."));

        JPanel form = new JPanel(new GridBagLayout());
        GridBagConstraints g = new GridBagConstraints();
        g.insets = new Insets(3, 4, 3, 4);
        g.anchor = GridBagConstraints.WEST;
        // Each field call places one row and returns the next row index, so the note ends up under
        // the last field in the value column.
        int y = 0;
        y = field(form, g, y, "Build system:", sys);
        y = field(form, g, y, "Board:", board);
        y = field(form, g, y, "Folder:", row(folder, browse));
        y = field(form, g, y, "Host name:", row(hostname, new JLabel(
                Text.t("Root password:")), password));
        y = field(form, g, y, "Include:", row(ssh, python, web,
                new JLabel(Text.t("Yocto image:")), image));
        y = field(form, g, y, "More packages:", packages);

        g.gridx = 1;
        g.gridy = y;
        g.fill = GridBagConstraints.HORIZONTAL;
        form.add(note, g);

        JButton save = new JButton(Text.t("Save"));
        save.setToolTipText(Text.t("Write evia-linux.json and build.sh in the folder"));
        save.addActionListener(e -> save());
        JButton sources = new JButton(Text.t("Get Sources..."));
        sources.setToolTipText(Text.t("Install the build system's sources from the EVIA "
                + "package server (Settings > Packages and Updates)"));
        // Runs even when the install fails or is cancelled; with false it only refreshes the
        // sources note, leaving folder and host name alone.
        sources.addActionListener(e -> {
            LinuxImages.Sys s = (LinuxImages.Sys) sys.getSelectedItem();
            if (PackagesDialog.installPackage(this, LinuxImages.packageId(s))) {
                status.setText(Text.t("The sources are installed: Build Image uses them."));
            }
            choicesChanged(false);
        });
        JButton checkBtn = new JButton(Text.t("Check This Computer"));
        checkBtn.addActionListener(e -> check());
        JButton build = new JButton(Text.t("Build Image"));
        build.setToolTipText(Text.t("Download the sources (the first time), "
                + "apply the choices and build"));
        build.addActionListener(e -> run("all"));
        JButton menuconfig = new JButton(Text.t("Menuconfig..."));
        menuconfig.setToolTipText(Text.t("Change any option of the build system in a "
                + "text menu (opens a terminal)"));
        menuconfig.addActionListener(e -> menuconfig());
        JButton write = new JButton(Text.t("Write to SD Card..."));
        write.addActionListener(e -> writeCard());
        JButton openDir = new JButton(Text.t("Open Folder"));
        openDir.addActionListener(e -> {
            try {
                Desktop.getDesktop().open(workspace().toFile());
            } catch (IOException | RuntimeException ex) {
                status.setText(String.valueOf(ex.getMessage()));
            }
        });
        JButton term = new JButton(Text.t("Terminal (SSH)"));
        term.setToolTipText(Text.t("Log in to the board once it has booted: UART or SSH"));
        term.addActionListener(e -> TerminalWindow.open(this));
        stop.setEnabled(false);
        stop.addActionListener(e -> stopProcess());
        // The folder, open-folder and terminal buttons and the text fields stay usable during a
        // run.
        busyOff.addAll(List.of(save, sources, checkBtn, build, menuconfig, write, sys, board));

        JPanel buttons = new JPanel(new GridLayout(2, 1));
        buttons.add(row(save, sources, checkBtn, new JSeparator(JSeparator.VERTICAL),
                build, stop, menuconfig));
        buttons.add(row(write, openDir, term));

        JPanel top = new JPanel(new BorderLayout());
        top.add(form, BorderLayout.CENTER);
        top.add(buttons, BorderLayout.SOUTH);

        out.setEditable(false);
        out.setLineWrap(true);
        out.setFont(Fonts.mono(Font.PLAIN, 13f));
        out.setBackground(Theme.consoleBg());
        out.setForeground(Theme.consoleFg());
        out.setText(Text.t("Choose the build system and the board, then Build Image. "
                + "The steps run build.sh in the folder, which can also be run by hand "
                + "in a terminal.") + "\n");

        JPanel p = new JPanel(new BorderLayout(0, 4));
        p.setBorder(BorderFactory.createEmptyBorder(6, 8, 6, 8));
        p.add(top, BorderLayout.NORTH);
        p.add(new JScrollPane(out), BorderLayout.CENTER);
        p.add(status, BorderLayout.SOUTH);
        setContentPane(p);
        setSize(1100, 760);

        // Added before the load or newImage call at the end of the constructor, which is why those
        // paths set loading.
        sys.addActionListener(e -> choicesChanged(true));
        board.addActionListener(e -> choicesChanged(true));
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                // Only a live process prompts; stopProcess asks for termination without waiting,
                // and the reader thread may still post its final messages to the disposed window.
                if (process != null && process.isAlive()) {
                    int r = JOptionPane.showConfirmDialog(LinuxWindow.this,
                            Text.t("A build is running. Stop it and close?"),
                            Text.t("Linux Images"), JOptionPane.YES_NO_OPTION);
                    if (r != JOptionPane.YES_OPTION) {
                        return;
                    }
                    stopProcess();
                }
                dispose();
            }
        });

        // The last workspace is reopened only if LinuxImages.isWorkspace still accepts it;
        // otherwise defaults are shown for the current system and board.
        String last = Settings.linuxWorkspace();
        if (!last.isEmpty() && LinuxImages.isWorkspace(Path.of(last))) {
            load(Path.of(last));
        } else {
            newImage();
        }
    }

    /**
     * The label goes in column 0 without stretching and the component in column 1 with weightx 1,
     * so only the value column widens; weightx is reset because the same constraints object is
     * reused for every row.
     */
    private static int field(JPanel form, GridBagConstraints g, int y, String label,
                             Component c) {
        g.gridx = 0;
        g.gridy = y;
        g.fill = GridBagConstraints.NONE;
        form.add(new JLabel(Text.t(label)), g);
        g.gridx = 1;
        g.fill = GridBagConstraints.HORIZONTAL;
        g.weightx = 1;
        form.add(c, g);
        g.weightx = 0;
        return y + 1;
    }


    /** A row of components on the left. */
    private static JPanel row(Component... cs) {
        JPanel r = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 2));
        for (Component c : cs) {
            r.add(c);
        }
        return r;
    }

    // --- the settings file ------------------------------------------------

    private void newImage() {
        // Refuses while a step runs, so the folder is not switched under a running build.
        if (busy()) {
            return;
        }
        loading = true;
        try {
            // Defaults come from the current system and board selection, so a new image keeps what
            // is chosen there.
            LinuxImages.Config c = LinuxImages.Config.defaults(
                    (LinuxImages.Sys) sys.getSelectedItem(),
                    (LinuxImages.Brd) board.getSelectedItem());
            show(c);
            folder.setText(defaultFolder(c).toString());
            // Cleared because, per its tooltip, an empty password at save time keeps the saved
            // one.
            password.setText("");
        } finally {
            loading = false;
        }
        // Called after loading is reset so the notes and enabled states are refreshed, but with
        // false so the default folder just set is kept.
        choicesChanged(false);
        status.setText(Text.t("A new image: choose, then Save or Build Image."));
    }

    /**
     * Returns home/evia-linux/<system key>-<board key>, or the first free name with a suffix: if
     * the plain name and the -2 name are both workspaces, the loop stops at -3.
     */
    private static Path defaultFolder(LinuxImages.Config c) {
        Path base = Path.of(System.getProperty("user.home"), "evia-linux");
        Path p = base.resolve(c.sys().key + "-" + c.board().key);
        for (int i = 2; LinuxImages.isWorkspace(p); i++) {
            p = base.resolve(c.sys().key + "-" + c.board().key + "-" + i);
        }
        return p;
    }

    /**
     * The file is read before any field changes, so a read failure leaves the form as it was and
     * only the status shows the error; the saved workspace setting changes only on success.
     */
    private void load(Path ws) {
        try {
            LinuxImages.Config c = LinuxImages.read(ws);
            loading = true;
            try {
                show(c);
                folder.setText(ws.toString());
                password.setText("");
            } finally {
                loading = false;
            }
            choicesChanged(false);
            Settings.setLinuxWorkspace(ws.toString());
            status.setText(Text.t("Opened %s", ws));
        } catch (IOException | RuntimeException e) {
            status.setText(Text.t("Could not read %s: %s",
                    ws.resolve("evia-linux.json"), String.valueOf(e.getMessage())));
        }
    }

    private void show(LinuxImages.Config c) {
        sys.setSelectedItem(c.sys());
        board.setSelectedItem(c.board());
        hostname.setText(c.hostname());
        ssh.setSelected(c.ssh());
        python.setSelected(c.python());
        web.setSelected(c.web());
        image.setSelectedIndex(c.fullImage() ? 0 : 1);
        packages.setText(c.packages());
    }

    /**
     * A snapshot of the form with host name and packages trimmed; the password is not part of it
     * and is handled in save.
     */
    private LinuxImages.Config config() {
        return new LinuxImages.Config(
                (LinuxImages.Sys) sys.getSelectedItem(),
                (LinuxImages.Brd) board.getSelectedItem(),
                hostname.getText().trim(),
                ssh.isSelected(),
                python.isSelected(),
                web.isSelected(),
                image.getSelectedIndex() == 0,
                packages.getText().trim());
    }

    /**
     * Null for blank text. A leading ~ becomes the home directory, so ~/img turns into the home
     * path followed by /img; other relative text is resolved against the working directory.
     */
    private Path workspace() {
        String f = folder.getText().trim();
        return f.isEmpty() ? null
                : Path.of(f.replaceFirst("^~", System.getProperty("user.home")))
                .toAbsolutePath();
    }

    /**
     * Refresh the notes and, when the user changed the system or board,
     * adjust the web option, the folder and the default host name.
     */
    private void choicesChanged(boolean byUser) {
        LinuxImages.Sys s = (LinuxImages.Sys) sys.getSelectedItem();
        LinuxImages.Brd b = (LinuxImages.Brd) board.getSelectedItem();
        // The web option only applies to OpenWrt systems and the image choice only to Yocto; these
        // states are refreshed on every call.
        web.setEnabled(s.openwrt());
        image.setEnabled(s == LinuxImages.Sys.YOCTO);
        // The listeners always pass true, so the loading check is what keeps show from triggering
        // these resets.
        if (byUser && !loading) {
            web.setSelected(s.openwrt());
            Path ws = workspace();
            // The folder is kept only when it is a workspace of the same system and board;
            // otherwise it moves to a fresh default, so switching the board never points Save at a
            // workspace made for another board.
            if (ws == null || !LinuxImages.isWorkspace(ws) || !sameKind(ws, s, b)) {
                folder.setText(defaultFolder(LinuxImages.Config.defaults(s, b)).toString());
            }
            // matches needs the whole text, so only the two default names are rewritten: evia-bbb
            // becomes evia- plus the new board's key, while a name the user typed stays.
            if (hostname.getText().matches("evia-(bbb|rpi5)")) {
                hostname.setText("evia-" + b.key);
            }
        }
        String src = LinuxImages.hasPackage(s, b)
                ? Text.t("Sources: the EVIA package %s is installed.", LinuxImages.packageId(s))
                : Text.t("Sources: downloaded by Build Image the first time, or now with "
                + "Get Sources (EVIA package %s).", LinuxImages.packageId(s));
        // The HTML div width makes the label wrap the note instead of widening the form.
        note.setText("<html><div style='width:640px'><small>" + Text.t(s.note)
                + "<br>" + Text.t(b.bootNote) + "<br>" + src + "</small></div></html>");
    }

    /**
     * A workspace whose settings cannot be read counts as a different kind.
     */
    private static boolean sameKind(Path ws, LinuxImages.Sys s, LinuxImages.Brd b) {
        try {
            LinuxImages.Config c = LinuxImages.read(ws);
            return c.sys() == s && c.board() == b;
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }

    /** Write the settings file and regenerate build.sh; true on success. */
    private boolean save() {
        // Validation comes first: a non-null problem text is shown in the status and in a dialog,
        // and false makes run and menuconfig stop before starting anything.
        LinuxImages.Config c = config();
        Path ws = workspace();
        String problem = LinuxImages.problem(c, ws);
        if (problem != null) {
            status.setText(Text.t(problem));
            JOptionPane.showMessageDialog(this, Text.t(problem), Text.t("Linux Images"),
                    JOptionPane.WARNING_MESSAGE);
            return false;
        }
        // getPassword gives a separate char array, which the finally block wipes and the field is
        // cleared, on success and failure alike; an empty field passes null.
        char[] pw = password.getPassword();
        try {
            LinuxImages.write(ws, c, pw.length > 0 ? pw : null);
            Settings.setLinuxWorkspace(ws.toString());
            // hasPassword is asked after the write, so the message also reports a password kept
            // from an earlier save.
            status.setText(Text.t("Saved %s and build.sh%s.", ws.resolve("evia-linux.json"),
                    LinuxImages.hasPassword(ws)
                            ? Text.t(" (root password in secrets/, owner-only)")
                            : Text.t(" (no root password)")));
            return true;
        } catch (IOException e) {
            status.setText(Text.t("Could not save: %s", String.valueOf(e.getMessage())));
            return false;
        } finally {
            Arrays.fill(pw, '\0');
            password.setText("");
        }
    }

    /**
     * Besides answering, it tells the user in the status why the action was ignored.
     */
    private boolean busy() {
        if (process != null && process.isAlive()) {
            status.setText(Text.t("A step is still running (Stop ends it)."));
            return true;
        }
        return false;
    }

    // --- checks and steps -------------------------------------------------

    private void check() {
        // Each host check becomes one line marked ok or !!; a single failure turns allOk false,
        // and an empty list of checks reports the computer as ready.
        LinuxImages.Sys s = (LinuxImages.Sys) sys.getSelectedItem();
        append("\n>> " + Text.t("This computer, for %s:", s.display) + "\n");
        boolean allOk = true;
        for (LinuxImages.Check c : LinuxImages.checkHost(s, workspace())) {
            append((c.ok() ? "  ok   " : "  !!   ") + c.text() + "\n");
            allOk &= c.ok();
        }
        status.setText(allOk ? Text.t("This computer is ready to build.")
                : Text.t("Some things are missing: see the lines with !!"));
    }

    /**
     * The order is busy check, operating system, save, host checks, then start; each earlier step
     * can end the action without starting a process.
     */
    private void run(String step) {
        if (busy()) {
            return;
        }
        // On other systems the settings are still saved, so build.sh exists to be run elsewhere,
        // but nothing is started.
        if (!System.getProperty("os.name", "").toLowerCase().contains("linux")) {
            JOptionPane.showMessageDialog(this,
                    Text.t("Buildroot, Yocto and OpenWrt build on Linux. The folder has "
                            + "build.sh: run it in WSL 2 (Windows) or a Linux virtual "
                            + "machine (macOS), then come back to write the card."),
                    Text.t("Linux Images"), JOptionPane.INFORMATION_MESSAGE);
            save();
            return;
        }
        if (!save()) {
            return;
        }
        Path ws = workspace();

        List<String> missing = new ArrayList<>();
        // The checks run again here; failures only warn and the user may build anyway.
        for (LinuxImages.Check c : LinuxImages.checkHost(config().sys(), ws)) {
            if (!c.ok()) {
                missing.add(c.text());
            }
        }
        if (!missing.isEmpty()) {
            int r = JOptionPane.showConfirmDialog(this,
                    Text.t("This computer may not be ready:") + "\n\n  "
                            + String.join("\n  ", missing) + "\n\n"
                            + Text.t("Build anyway?"),
                    Text.t("Linux Images"), JOptionPane.YES_NO_OPTION,
                    JOptionPane.WARNING_MESSAGE);
            if (r != JOptionPane.YES_OPTION) {
                return;
            }
        }

        // Runs bash build.sh with the step name in the workspace; the success message names the
        // first image only after the all step and only if an image is found.
        start(List.of("bash", ws.resolve("build.sh").toString(), step), ws,
                "build.sh " + step, () -> {
                    List<Path> imgs = LinuxImages.images(ws, config());
                    if (!imgs.isEmpty() && step.equals("all")) {
                        status.setText(Text.t("Done: %s. Write to SD Card puts it on a card.",
                                imgs.get(0).getFileName()));
                    }
                });
    }

    /** Run cmd in dir, streaming into the output area; call onSuccess at 0. */
    private void start(List<String> cmd, Path dir, String what, Runnable onSuccess) {
        // Merging stderr into stdout means one reader sees all output in the order written, and no
        // second pipe can fill up and block the build.
        ProcessBuilder pb = new ProcessBuilder(cmd).directory(dir.toFile())
                .redirectErrorStream(true);
        // putIfAbsent keeps a LANG the user already has and only adds C.UTF-8 when none is set.
        pb.environment().putIfAbsent("LANG", "C.UTF-8");
        Process p;
        try {
            // If the program cannot start, process stays null and the buttons stay enabled.
            p = pb.start();
        } catch (IOException e) {
            status.setText(Text.t("Could not start %s: %s", what, String.valueOf(e.getMessage())));
            return;
        }
        // process and the busy state are set before the reader thread exists, so a Stop or window
        // close in between sees the running process.
        process = p;
        setBusy(true);
        long t0 = System.currentTimeMillis();
        append("\n>> " + String.join(" ", cmd) + "\n");
        status.setText(Text.t("Running %s...", what));

        // The thread only reads; every document change goes through invokeLater because Swing
        // components must be changed on the event thread.
        Thread t = new Thread(() -> {
            try (Reader r = new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8)) {
                char[] buf = new char[8192];
                int n;
                // read blocks until output arrives and returns -1 when the process closes its
                // output, which ends the loop.
                while ((n = r.read(buf)) > 0) {
                    // new String copies the chars, so reusing buf for the next read cannot change
                    // a chunk still waiting on the event thread.
                    String s = new String(buf, 0, n);
                    SwingUtilities.invokeLater(() -> append(s));
                }
            } catch (IOException ignored) {
            }
            int code;
            try {
                // Waits only after the output has ended; an interrupt is reported as exit code -1,
                // a failure.
                code = p.waitFor();
            } catch (InterruptedException e) {
                code = -1;
            }
            int rc = code;
            // Whole minutes, truncated: a run of 119 seconds reports 1 min.
            long min = (System.currentTimeMillis() - t0) / 60000;
            // process is cleared only here, after the exit, so busy keeps refusing new steps until
            // the result is shown; onSuccess runs only for exit code 0.
            SwingUtilities.invokeLater(() -> {
                setBusy(false);
                process = null;
                if (rc == 0) {
                    append("\n>> " + Text.t("%s finished (%d min).", what, min) + "\n");
                    status.setText(Text.t("%s finished (%d min).", what, min));
                    onSuccess.run();
                } else {
                    append("\n>> " + Text.t("%s stopped with exit code %d.", what, rc) + "\n");
                    status.setText(Text.t("%s stopped with exit code %d: the reason is in the last lines above.",
                            what, rc));
                }
            });
        }, "linux-build");
        // A daemon thread does not keep the JVM running after the windows are gone.
        t.setDaemon(true);
        t.start();
    }

    private void setBusy(boolean on) {
        for (JComponent c : busyOff) {
            c.setEnabled(!on);
        }
        stop.setEnabled(on);
    }

    /**
     * Children are destroyed first because build.sh starts its own programs, which would keep
     * running if only bash ended; nothing waits here, and the reader thread reports the exit code
     * as usual.
     */
    private void stopProcess() {
        Process p = process;
        if (p == null) {
            return;
        }
        p.descendants().forEach(ProcessHandle::destroy);
        p.destroy();
        append("\n>> " + Text.t("Stopping...") + "\n");
    }

    /**
     * Append build output. Tools that draw progress bars end their lines with
     * carriage returns instead of newlines: the next text then goes over the
     * same line. Terminal color escapes are stripped (the area is not a
     * terminal).
     */
    private void append(String s) {
        // Characters collect in plain and are flushed before any removal, so text and removals
        // reach the document in the order they came.
        Document d = out.getDocument();
        StringBuilder plain = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // A lone carriage return does not erase at once: it only sets overwrite, and the line
            // is removed when the next visible character arrives. For 10%\r20%, the 10% stays
            // until the 2 comes, then lineStart to the end is removed and 20% is written.
            if (c == '\r') {
                if (i + 1 < s.length() && s.charAt(i + 1) == '\n') {
                    continue;           // a Windows line end: the \n comes next
                }
                flush(plain);
                overwrite = true;
                continue;
            }
            // After ESC [ the loop skips to the first letter, the end of the sequence, and the i++
            // of the for loop skips that letter too: for ESC[31mred, i lands on m and the next
            // character read is r. For an ESC not followed by [, only ESC and the next character
            // are dropped.
            if (c == '\u001b') {        // color escapes: colors go, text stays
                int j = i + 1;
                if (j < s.length() && s.charAt(j) == '[') {
                    for (j++; j < s.length() && !Character.isLetter(s.charAt(j)); j++) {
                    }
                }
                i = j;
                continue;
            }
            // Everything from lineStart to the end of the document is the line being redrawn.
            if (overwrite) {            // the next text is the new version
                flush(plain);
                try {
                    d.remove(lineStart, d.getLength() - lineStart);
                } catch (BadLocationException ignored) {
                }
                overwrite = false;
            }
            plain.append(c);
            // After a newline the next line starts at the current end of the document.
            if (c == '\n') {
                flush(plain);
                lineStart = d.getLength();
            }
        }
        flush(plain);
        // When the text passes 400,000 characters it is cut back to 300,000 from the front: at
        // 400,010 the cut is 100,010. lineStart moves back by the same amount, clamped at 0.
        if (d.getLength() > MAX_OUTPUT) {
            int cut = d.getLength() - MAX_OUTPUT * 3 / 4;
            try {
                d.remove(0, cut);
                lineStart = Math.max(0, lineStart - cut);
            } catch (BadLocationException ignored) {
            }
        }
        // Moving the caret to the end scrolls the area to the newest output.
        out.setCaretPosition(d.getLength());
    }

    private void flush(StringBuilder plain) {
        // Skipping empty text avoids needless document edits, since flush is called at every line
        // end and before every removal.
        if (plain.length() == 0) {
            return;
        }
        // JTextArea.append inserts at the end of the document, after any text already there.
        out.append(plain.toString());
        plain.setLength(0);
    }

    // --- menuconfig -------------------------------------------------------

    /** Open a terminal shell in the folder running build.sh menuconfig. */
    private void menuconfig() {
        // Saved first so the terminal runs the build.sh generated from the current choices.
        if (busy()) {
            return;
        }
        if (!save()) {
            return;
        }
        Path ws = workspace();
        // single-quoted for bash: a quote in the path becomes '\''
        String sh = "cd '" + ws.toString().replace("'", "'\\''")
                + "' && ./build.sh menuconfig; "
                + "echo; read -r -p 'Press Enter to close this window. ' _";
        // Tried in order; each program takes its own way of running a command (-e, --, -x, or none
        // for kitty). The read at the end of sh keeps the terminal open until Enter so the last
        // output can be read.
        List<String[]> terms = List.of(
                new String[]{"x-terminal-emulator", "-e", "bash", "-c", sh},
                new String[]{"gnome-terminal", "--", "bash", "-c", sh},
                new String[]{"konsole", "-e", "bash", "-c", sh},
                new String[]{"xfce4-terminal", "-x", "bash", "-c", sh},
                new String[]{"mate-terminal", "-x", "bash", "-c", sh},
                new String[]{"kitty", "bash", "-c", sh},
                new String[]{"alacritty", "-e", "bash", "-c", sh},
                new String[]{"xterm", "-e", "bash", "-c", sh});
        // A program missing from the path is skipped, and one that fails to start falls through to
        // the next; success only means the terminal was launched, not that menuconfig ran.
        for (String[] t : terms) {
            if (!LinuxImages.onPath(t[0])) {
                continue;
            }
            try {
                new ProcessBuilder(t).directory(ws.toFile()).start();
                status.setText(Text.t("Menuconfig opened in %s. Save there, then Build Image.", t[0]));
                return;
            } catch (IOException ignored) {
            }
        }
        // A read-only text field lets the command be selected and copied from the dialog.
        JTextField cmd = new JTextField("cd " + ws + " && ./build.sh menuconfig");
        cmd.setEditable(false);
        JOptionPane.showMessageDialog(this,
                new Object[]{Text.t("No terminal program was found. Run this in a terminal:"), cmd},
                Text.t("Menuconfig"), JOptionPane.INFORMATION_MESSAGE);
    }

    // --- writing the card -------------------------------------------------

    private void writeCard() {
        if (busy()) {
            return;
        }
        Path ws = workspace();
        // A blank folder gives an empty list, which leads to the no-image message.
        List<Path> imgs = ws == null ? List.of() : LinuxImages.images(ws, config());
        if (imgs.isEmpty()) {
            JOptionPane.showMessageDialog(this,
                    Text.t("There is no image in this folder yet: Build Image first."),
                    Text.t("Write to SD Card"), JOptionPane.INFORMATION_MESSAGE);
            return;
        }

        // Writing here needs Linux and pkexec on the path; otherwise only the first image's path
        // is offered for writing with another tool.
        if (!System.getProperty("os.name", "").toLowerCase().contains("linux")
                || !LinuxImages.onPath("pkexec")) {
            JOptionPane.showMessageDialog(this,
                    Text.t("Write %s with Raspberry Pi Imager or balenaEtcher (Use custom image).",
                            imgs.get(0)),
                    Text.t("Write to SD Card"), JOptionPane.INFORMATION_MESSAGE);
            return;
        }

        List<LinuxImages.Disk> disks;
        try {
            // A failure to list disks ends the action with the message in the status line.
            disks = LinuxImages.removableDisks();
        } catch (IOException e) {
            status.setText(Text.t("Could not list the disks: %s", String.valueOf(e.getMessage())));
            return;
        }
        if (disks.isEmpty()) {
            JOptionPane.showMessageDialog(this, Text.t("No SD card or USB drive was found. "
                    + "Put the card in and try again."), Text.t("Write to SD Card"),
                    JOptionPane.INFORMATION_MESSAGE);
            return;
        }

        // The renderer shows just the file name, while the selected item is still the full Path
        // used for writing.
        JComboBox<Path> imgBox = new JComboBox<>(imgs.toArray(new Path[0]));
        imgBox.setRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList<?> l, Object v, int i,
                                                          boolean s, boolean f) {
                return super.getListCellRendererComponent(l,
                        v instanceof Path p ? p.getFileName().toString() : v, i, s, f);
            }
        });
        JComboBox<LinuxImages.Disk> diskBox = new JComboBox<>(disks.toArray(new LinuxImages.Disk[0]));
        JLabel warn = new JLabel("<html><b>" + Text.t("Everything on the card is erased.")
                + "</b></html>");
        // The first dialog picks the image and the card; a second Yes/No naming both is required
        // before anything is erased.
        int r = JOptionPane.showConfirmDialog(this, new Object[]{
                Text.t("Image:"), imgBox,
                Text.t("Card:"), diskBox,
                warn}, Text.t("Write to SD Card"), JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.WARNING_MESSAGE);
        if (r != JOptionPane.OK_OPTION) {
            return;
        }
        Path img = (Path) imgBox.getSelectedItem();
        LinuxImages.Disk disk = (LinuxImages.Disk) diskBox.getSelectedItem();
        int sure = JOptionPane.showConfirmDialog(this,
                Text.t("Erase %s and write %s to it?", disk.toString(), img.getFileName()),
                Text.t("Write to SD Card"), JOptionPane.YES_NO_OPTION,
                JOptionPane.WARNING_MESSAGE);
        if (sure != JOptionPane.YES_OPTION) {
            return;
        }

        // LinuxImages builds the write command, which runs in the workspace with the same
        // streaming and Stop as a build; on exit code 0 the status adds the board's boot note.
        start(LinuxImages.writeCommand(img, disk.device()), ws, Text.t("writing the card"),
                () -> status.setText(Text.t("The card is ready. Put it in the board and power it on. %s",
                        Text.t(config().board().bootNote))));
    }
}
