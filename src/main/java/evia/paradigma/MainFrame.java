/*
 * Runs the main editor window. The constructor builds the toolbar, a hidden notice bar, the
 * palette and main canvas split, and the Console and Git tabs, and the menus call the file, run
 * and build actions. Unsaved changes are found by comparing a fresh serialization of the library
 * with the text kept at the last open or save, and confirmDiscard guards every action that would
 * replace or close the program. A run goes on a daemon thread that talks to a RunHost through
 * volatile fields, a semaphore and a queue. A 100 ms Swing timer copies its output and running
 * block to the window, and finished() undoes the run's locks on the event thread.
 */
package evia.paradigma;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Window;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * The main window: the palette and the main program's canvas, below them the console of runs in
 * the editor and the Git panel, and the menus for files, classes, zoom, code and every window
 * that only this one opens.
 */
final class MainFrame extends JFrame {

    /**
     * The field is final, so the open, new, example and reload actions load into, clear or save
     * this one library; the canvas and palette built from it in the constructor keep working with
     * it.
     */
    private final Library lib = Cli.newLibrary();
    /** The program as a file held it when last opened or saved; another text means unsaved changes. */
    private String saved;

    private final JTextArea console = new JTextArea();
    private final JTextField inputField = new JTextField();
    private final JLabel status = new JLabel(" ");
    private final JLabel zoomLabel = new JLabel("100 %");
    private final JLabel noticeText = new JLabel();
    /**
     * Hidden until notice() fills in its text; its Close button only hides it again.
     */
    private final JPanel noticeBar = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 2));
    private final JTabbedPane bottom = new JTabbedPane();
    private final GitPanel git = new GitPanel(this);
    private final JButton runBtn = new JButton(Text.t("Run"));
    private final JButton stepBtn = new JButton(Text.t("Step"));
    private final JButton stopBtn = new JButton(Text.t("Stop"));

    /** The run in progress, or null. */
    private RunHost run;
    /** The block last marked as running. */
    private Block shown;
    /** Brings a run's output and running block to the window while it runs. */
    private final Timer pump = new Timer(100, e -> pump());

    MainFrame() {
        AppIcon.apply(this);
        // Closing goes through close() instead of the default, so unsaved changes can cancel the
        // close and the process ends only with the last main window.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override public void windowClosing(WindowEvent e) { close(); }
        });
        setSize(1280, 840);
        setLocationByPlatform(true);
        setJMenuBar(menus());

        JToolBar tb = new JToolBar();
        tb.setFloatable(false);
        runBtn.setToolTipText(Text.t("Runs the program here; boards and phone sensors are simulated"));
        stepBtn.setToolTipText(Text.t("Runs one block at a time; the running block is marked"));
        // Run and Step both go to run(boolean), which starts a run only when none is going and
        // otherwise steers the current one.
        runBtn.addActionListener(e -> run(false));
        stepBtn.addActionListener(e -> run(true));
        stopBtn.addActionListener(e -> stop());
        tb.add(runBtn);
        tb.add(stepBtn);
        tb.add(stopBtn);
        tb.addSeparator();
        // The zoom buttons act on the main canvas only, not on the canvases of class editors.
        tb.add(button("-", Text.t("Zoom out"), e -> lib.main.zoomOut()));
        tb.add(zoomLabel);
        tb.add(button("+", Text.t("Zoom in"), e -> lib.main.zoomIn()));
        tb.add(button(Text.t("Fit"), Text.t("Fit all blocks in the window"), e -> lib.main.zoomToFit()));
        tb.addSeparator();
        // The native edition has no code window: it builds an executable straight from the blocks.
        if (App.nativeEdition()) {
            tb.add(new TargetBar());
            tb.add(button(Text.t("Build"), Text.t("Writes the executable next to the program file"), e -> build()));
        } else {
            tb.add(button(Text.t("View code"), Text.t("The generated code of the whole program"), e -> lib.viewSource(null)));
        }
        tb.addSeparator();
        tb.add(status);
        // The label is rewritten from the canvas's zoom factor whenever the canvas reports a zoom;
        // a factor of 1.25 gives Math.round(125.0), so "125 %".
        lib.main.onZoom(() -> zoomLabel.setText(Math.round(lib.main.zoom() * 100) + " %"));

        JButton packages = new JButton(Text.t("Packages and Updates..."));
        packages.addActionListener(e -> PackagesDialog.show(this, false));
        JButton hide = new JButton(Text.t("Close"));
        hide.addActionListener(e -> noticeBar.setVisible(false));
        noticeBar.add(noticeText);
        noticeBar.add(packages);
        noticeBar.add(hide);
        noticeBar.setVisible(false);
        JPanel north = new JPanel(new BorderLayout());
        north.add(tb, BorderLayout.NORTH);
        north.add(noticeBar, BorderLayout.SOUTH);
        getContentPane().add(north, BorderLayout.NORTH);

        // The palette and canvas as in a class editor's method tab.
        JScrollPane canvasScroll = new JScrollPane(lib.main);
        // Without this a scroll step moves only a pixel or so, which is slow on a large canvas.
        canvasScroll.getVerticalScrollBar().setUnitIncrement(16);
        JScrollPane paletteScroll = new JScrollPane(new PalettePanel(lib, lib.main));
        paletteScroll.setBorder(BorderFactory.createEmptyBorder());
        // The 220-pixel width matches the divider location set below, so the palette starts fully
        // visible.
        paletteScroll.setPreferredSize(new Dimension(220, 100));
        JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, paletteScroll, canvasScroll);
        split.setDividerLocation(220);

        console.setEditable(false);
        console.setFont(Fonts.mono(Font.PLAIN, 13));
        inputField.setToolTipText(Text.t("The answer to an Input block; Enter sends it"));
        inputField.addActionListener(e -> answer());
        JButton send = button(Text.t("Send"), null, e -> answer());
        JPanel inputRow = new JPanel(new BorderLayout(6, 0));
        inputRow.setBorder(BorderFactory.createEmptyBorder(3, 6, 3, 6));
        inputRow.add(new JLabel(Text.t("Input:")), BorderLayout.WEST);
        inputRow.add(inputField, BorderLayout.CENTER);
        inputRow.add(send, BorderLayout.EAST);
        JPanel consolePanel = new JPanel(new BorderLayout());
        consolePanel.add(new JScrollPane(console), BorderLayout.CENTER);
        consolePanel.add(inputRow, BorderLayout.SOUTH);
        bottom.addTab(Text.t("Console"), consolePanel);
        bottom.addTab("Git", git);
        // The Git panel is refreshed each time its tab is selected, not while it stays in the
        // background.
        bottom.addChangeListener(e -> { if (bottom.getSelectedComponent() == git) git.refresh(); });

        JSplitPane main = new JSplitPane(JSplitPane.VERTICAL_SPLIT, split, bottom);
        // A weight of 1 gives all extra height to the canvas when the window grows; the console
        // keeps its size.
        main.setResizeWeight(1);
        main.setDividerLocation(560);
        getContentPane().add(main, BorderLayout.CENTER);

        // Taking the baseline after the library is built makes a fresh window count as unchanged;
        // a null snapshot here would make every later dirty() check true.
        saved = snapshot();
        updateTitle();
        updateRunButtons();
    }

    /**
     * Passing a null tip, as for Send, leaves the button without a tooltip.
     */
    private static JButton button(String text, String tip, ActionListener l) {
        JButton b = new JButton(text);
        b.setToolTipText(tip);
        b.addActionListener(l);
        return b;
    }

    private JMenuBar menus() {
        // The accelerators use Ctrl for file, zoom and build actions and bare function keys for
        // running: F5 Run, F6 Step, Shift+F5 Stop.
        int ctrl = InputEvent.CTRL_DOWN_MASK;
        JMenuBar bar = new JMenuBar();
        JMenu file = new JMenu(Text.t("File"));
        item(file, Text.t("New"), KeyStroke.getKeyStroke(KeyEvent.VK_N, ctrl), e -> newProgram());
        item(file, Text.t("Open..."), KeyStroke.getKeyStroke(KeyEvent.VK_O, ctrl), e -> open());
        item(file, Text.t("Save"), KeyStroke.getKeyStroke(KeyEvent.VK_S, ctrl), e -> save());
        item(file, Text.t("Save As..."), KeyStroke.getKeyStroke(KeyEvent.VK_S, ctrl | InputEvent.SHIFT_DOWN_MASK),
                e -> saveAs());
        file.addSeparator();
        item(file, Text.t("New Project..."), null, e -> newProject());
        item(file, Text.t("Open Example"), null, e -> example());
        file.addSeparator();
        item(file, Text.t("Exit"), KeyStroke.getKeyStroke(KeyEvent.VK_Q, ctrl), e -> close());
        bar.add(file);

        JMenu edit = new JMenu(Text.t("Edit"));
        item(edit, Text.t("New class..."), null, e -> PalettePanel.newDefinition(this, lib));
        bar.add(edit);

        JMenu view = new JMenu(Text.t("View"));
        item(view, Text.t("Zoom in"), KeyStroke.getKeyStroke(KeyEvent.VK_EQUALS, ctrl), e -> lib.main.zoomIn());
        item(view, Text.t("Zoom out"), KeyStroke.getKeyStroke(KeyEvent.VK_MINUS, ctrl), e -> lib.main.zoomOut());
        item(view, "100 %", KeyStroke.getKeyStroke(KeyEvent.VK_0, ctrl), e -> lib.main.zoomReset());
        item(view, Text.t("Fit"), null, e -> lib.main.zoomToFit());
        if (!App.nativeEdition()) {
            view.addSeparator();
            item(view, Text.t("View code"), null, e -> lib.viewSource(null));
        }
        bar.add(view);

        JMenu runMenu = new JMenu(Text.t("Run"));
        item(runMenu, Text.t("Run"), KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0), e -> run(false));
        item(runMenu, Text.t("Step"), KeyStroke.getKeyStroke(KeyEvent.VK_F6, 0), e -> run(true));
        item(runMenu, Text.t("Stop"), KeyStroke.getKeyStroke(KeyEvent.VK_F5, InputEvent.SHIFT_DOWN_MASK), e -> stop());
        if (App.nativeEdition()) {
            runMenu.addSeparator();
            item(runMenu, Text.t("Build"), KeyStroke.getKeyStroke(KeyEvent.VK_B, ctrl), e -> build());
        }
        bar.add(runMenu);

        // The Linux entries differ only in the LinuxWindow.Then value they pass, apart from the
        // folder and terminal items.
        JMenu linux = new JMenu("Linux");
        item(linux, Text.t("Linux Images..."), null, e -> LinuxWindow.open(this, LinuxWindow.Then.NOTHING));
        item(linux, Text.t("New Image..."), null, e -> LinuxWindow.open(this, LinuxWindow.Then.NEW));
        item(linux, Text.t("Open Image Folder..."), null, e -> LinuxWindow.openFolder(this));
        item(linux, Text.t("Build Image"), null, e -> LinuxWindow.open(this, LinuxWindow.Then.BUILD));
        item(linux, Text.t("Write to SD Card..."), null, e -> LinuxWindow.open(this, LinuxWindow.Then.WRITE));
        item(linux, Text.t("Check This Computer"), null, e -> LinuxWindow.open(this, LinuxWindow.Then.CHECK));
        linux.addSeparator();
        item(linux, Text.t("Terminal..."), null, e -> TerminalWindow.open(this));
        bar.add(linux);

        JMenu settings = new JMenu(Text.t("Settings"));
        item(settings, Text.t("Settings..."), null, e -> Settings.showDialog(this));
        item(settings, Text.t("Packages and Updates..."), null, e -> PackagesDialog.show(this, false));
        bar.add(settings);

        JMenu help = new JMenu(Text.t("Help"));
        item(help, Text.t("Guide"), KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0), e -> HelpWindow.showTopic(this, "start"));
        item(help, Text.t("Keyboard shortcuts"), null, e -> HelpWindow.showTopic(this, "keys"));
        JMenu tutorials = new JMenu(Text.t("Tutorial (PDF)"));
        // Each tutorial entry is a string array: element 1 is the menu text and element 0 is
        // handed to openTutorial, and each lambda captures its own array.
        for (String[] t : HelpWindow.TUTORIALS) item(tutorials, t[1], null, e -> HelpWindow.openTutorial(this, t[0]));
        help.add(tutorials);
        item(help, Text.t("Check for updates..."), null, e -> HelpWindow.checkForUpdates(this));
        help.addSeparator();
        item(help, Text.t("About EVIA Paradigma"), null, e -> AppIcon.showAbout(this));
        bar.add(help);
        return bar;
    }

    private static void item(JMenu menu, String text, KeyStroke key, ActionListener l) {
        JMenuItem i = new JMenuItem(text);
        // A null key stroke means the item has no shortcut.
        if (key != null) i.setAccelerator(key);
        i.addActionListener(l);
        menu.add(i);
    }

    /** A line above the canvas, with a way to open Packages and Updates; no box to click away. */
    void notice(String text) {
        noticeText.setText(text);
        noticeBar.setVisible(true);
    }

    // ---- files ---------------------------------------------------------------------------------

    /** Opens a program, a project file or a project folder, as the command line reads them. */
    void openFile(File f) {
        // When the user cancels the question about unsaved changes, nothing is loaded and the
        // current program stays as it was.
        if (!confirmDiscard()) return;
        try {
            Path path = f.toPath();
            // A folder or a file ending in Project.EXT is turned into the project's main program,
            // so picking a project folder opens its main program; a folder without a project file
            // ends in the error dialog below.
            if (Files.isDirectory(path) || path.toString().endsWith(Project.EXT)) {
                Project p = Files.isDirectory(path) ? Project.inFolder(path) : Project.load(path);
                if (p == null) throw new IOException(Text.t("%s is not an EVIA Paradigma project (no .eviaproj file)", f));
                path = p.mainProgram();
            }
            // A run still going is told to stop before the library's content is replaced.
            stop();
            ProgramIO.load(lib, path);
            // Storing the absolute path lets saveAs compare a chosen file with this one by
            // equality.
            lib.file = path.toAbsolutePath();
            loaded();
        } catch (IOException e) {
            JOptionPane.showMessageDialog(this, e.getMessage(), Text.t("Open"), JOptionPane.ERROR_MESSAGE);
        }
    }

    private void open() {
        JFileChooser fc = chooser();
        // Folders can be picked as well as files, because openFile accepts a project folder.
        fc.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
        fc.setFileFilter(new FileNameExtensionFilter(Text.t("Programs and projects (.evia, .eviaproj)"),
                "evia", "eviaproj"));
        if (fc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) openFile(fc.getSelectedFile());
    }

    private JFileChooser chooser() {
        // When the directory is not an existing folder, null leaves the chooser at its default
        // directory.
        Path dir = lib.file != null ? lib.file.getParent() : Project.defaultParent();
        return new JFileChooser(Files.isDirectory(dir) ? dir.toFile() : null);
    }

    private void newProgram() {
        if (!confirmDiscard()) return;
        stop();
        lib.clear();
        // With no file the title reads Untitled and the next Save asks where to write.
        lib.file = null;
        loaded();
    }

    private void example() {
        if (!confirmDiscard()) return;
        stop();
        ProgramIO.loadExample(lib);
        // The example has no file, so Save asks for a new place instead of writing anywhere on its
        // own.
        lib.file = null;
        loaded();
    }

    /** A folder under Project.defaultParent() with a project file and an empty main program. */
    private void newProject() {
        if (!confirmDiscard()) return;
        String name = JOptionPane.showInputDialog(this, Text.t("Name of the new project:"),
                Text.t("New Project"), JOptionPane.PLAIN_MESSAGE);
        if (name == null || name.isBlank()) return;
        // The trimmed, cleaned name is used three times: as the folder, as the project file with
        // Project.EXT, and as the main program with .evia, so a name S gives S/S + EXT and
        // S/S.evia.
        String safe = Project.safeName(name.trim());
        Path dir = Project.defaultParent().resolve(safe);
        try {
            // An existing folder is refused, so nothing already there is overwritten; the message
            // appears in the dialog below.
            if (Files.exists(dir)) throw new IOException(Text.t("%s already exists.", dir));
            Files.createDirectories(dir);
            // The LinkedHashMap keeps format before main in iteration order, with format 1 and
            // main naming the program file beside it.
            Map<String, Object> p = new LinkedHashMap<>();
            p.put("format", 1);
            p.put("main", safe + ".evia");
            Files.writeString(dir.resolve(safe + Project.EXT), Json.write(p), StandardCharsets.UTF_8);
            stop();
            lib.clear();
            // Saving the emptied library as the main program also sets lib.file, the title and the
            // unsaved-changes baseline through write().
            write(dir.resolve(safe + ".evia"));
        } catch (IOException e) {
            JOptionPane.showMessageDialog(this, e.getMessage(), Text.t("New Project"), JOptionPane.ERROR_MESSAGE);
        }
    }

    /** Saves to the program's file, asking for one the first time; false when nothing was saved. */
    boolean save() {
        // It returns false when the chooser is cancelled or writing fails, which confirmDiscard
        // uses to cancel the action it guards.
        return lib.file == null ? saveAs() : write(lib.file);
    }

    private boolean saveAs() {
        JFileChooser fc = chooser();
        fc.setFileFilter(new FileNameExtensionFilter(Text.t("Programs (.evia)"), "evia"));
        if (lib.file != null) fc.setSelectedFile(lib.file.toFile());
        if (fc.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) return false;
        Path p = fc.getSelectedFile().toPath();
        // A missing extension is added: "blink" becomes "blink.evia" and "blink.txt" becomes
        // "blink.txt.evia".
        if (!p.getFileName().toString().endsWith(".evia")) p = p.resolveSibling(p.getFileName() + ".evia");
        // Replacing an existing file is asked about only when it is not the program's own file, so
        // saving again under the same name goes ahead without a question.
        if (Files.exists(p) && !p.toAbsolutePath().equals(lib.file)
                && JOptionPane.showConfirmDialog(this, Text.t("%s exists. Replace it?", p.getFileName()),
                        Text.t("Save As"), JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) return false;
        return write(p);
    }

    /**
     * On failure lib.file and the baseline stay as they were and false is returned.
     */
    private boolean write(Path p) {
        try {
            ProgramIO.save(lib, p);
        } catch (IOException e) {
            JOptionPane.showMessageDialog(this, e.getMessage(), Text.t("Save"), JOptionPane.ERROR_MESSAGE);
            return false;
        }
        lib.file = p.toAbsolutePath();
        loaded();
        return true;
    }

    /** The program now matches its file (or is new). */
    private void loaded() {
        // The new baseline makes dirty() false until the next edit; the Git panel is refreshed
        // because the file may have changed on disk.
        saved = snapshot();
        updateTitle();
        git.refresh();
    }

    /** Reads the program's file again, after a pull changed it. */
    void reload() {
        // This does not ask about unsaved changes: the file's content replaces what is in the
        // editor. It expects lib.file to be set.
        try {
            ProgramIO.load(lib, lib.file);
            loaded();
        } catch (IOException e) {
            JOptionPane.showMessageDialog(this, e.getMessage(), Text.t("Open"), JOptionPane.ERROR_MESSAGE);
        }
    }

    /** The program's file, or null while it was never saved. */
    Path file() {
        return lib.file;
    }

    private void updateTitle() {
        // For example "blink.evia - " followed by the application name, or "Untitled - " and the
        // name for a program never saved.
        setTitle((lib.file == null ? Text.t("Untitled") : lib.file.getFileName().toString()) + " - " + App.name());
    }

    /** The program as its file would hold it, or null when it cannot be written. */
    private String snapshot() {
        // The program is written with the same ProgramIO.save that Save uses and read back, so the
        // comparison sees exactly what the file would hold. The temporary file is deleted in the
        // finally block even when reading it fails, and any IOException yields null.
        try {
            Path tmp = Files.createTempFile("evia-snapshot", ".evia");
            try {
                ProgramIO.save(lib, tmp);
                return Files.readString(tmp, StandardCharsets.UTF_8);
            } finally {
                Files.deleteIfExists(tmp);
            }
        } catch (IOException e) {
            return null;
        }
    }

    boolean dirty() {
        String now = snapshot();
        // A program that cannot be serialized counts as changed, so closing or replacing it always
        // asks first.
        return now == null || !now.equals(saved);
    }

    /** Asks about unsaved changes: true when they were saved or may be dropped, false to cancel. */
    private boolean confirmDiscard() {
        if (!dirty()) return true;
        String[] options = {Text.t("Save"), Text.t("Discard"), Text.t("Cancel")};
        int r = JOptionPane.showOptionDialog(this,
                Text.t("Save the changes to %s?", lib.file == null ? Text.t("Untitled") : lib.file.getFileName()),
                App.name(), JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE, null, options, options[0]);
        // Option 0 (Save) returns whatever save() returns, so a cancelled or failed save also
        // cancels; option 1 (Discard) returns true; Cancel or closing the dialog returns false.
        return r == 0 ? save() : r == 1;
    }

    /** Before a restart: Save, Discard or Cancel (false) for unsaved changes. */
    boolean confirmDiscardForRestart() {
        // A window already closed has nothing left to save.
        return !isDisplayable() || confirmDiscard();
    }

    /** Closing the last main window ends the program; the other windows only hide when closed. */
    private void close() {
        if (!confirmDiscard()) return;
        stop();
        dispose();
        // The window just disposed is no longer displayable, so it does not count; the process
        // exits only when no other main window is still displayable.
        for (Window w : Window.getWindows()) {
            if (w instanceof MainFrame && w.isDisplayable()) return;
        }
        System.exit(0);
    }

    // ---- running in the editor ------------------------------------------------------------------

    /**
     * Run starts a run or lets a paused one go on; Step starts one that waits before each block,
     * or runs the next block.
     */
    private void run(boolean stepping) {
        // With a run going: Run clears stepping so a paused run goes on; Step releases one block
        // when already stepping; Step on a free run sets stepping so it pauses before its next
        // top-level block.
        if (run != null) {
            if (!stepping) run.stepping = false;
            else if (run.stepping) run.next();
            else run.stepping = true;
            return;
        }
        RunHost host = new RunHost(stepping);
        // The host is stored before the thread starts, so pump(), stop() and answer() can reach it
        // at once.
        run = host;
        shown = null;
        // Every canvas is cleared of old marks and locked for the run; finished() unlocks them.
        for (FlowCanvas c : lib.canvases()) {
            c.clearMarks();
            c.setLocked(true);
        }
        console.setText("");
        bottom.setSelectedIndex(0);
        Thread t = new Thread(() -> {
            try {
                // Preparing runs inside the try too, so a FlowException from preparing also ends
                // up in host.error.
                new Interpreter().run(Interpreter.prepare(lib), host);
            } catch (FlowException e) {
                host.error = e;
            } finally {
                // The finally block puts finished on the event thread after any outcome, including
                // exceptions other than FlowException.
                SwingUtilities.invokeLater(() -> finished(host));
            }
        }, "evia-run");
        // A daemon thread does not keep the process alive, and close() ends it with System.exit in
        // any case.
        t.setDaemon(true);
        t.start();
        pump.start();
        updateRunButtons();
    }

    private void stop() {
        // This only sets the host's flag; the run ends when the interpreter or one of the host's
        // 50 ms wait loops notices it, and finished() then does the cleanup.
        if (run != null) run.stop();
    }

    private void answer() {
        // An answer sent while no Input waits stays in the queue and is returned by the next
        // Input.
        if (run != null) run.answer(inputField.getText());
        inputField.setText("");
    }

    /** Shows what the running program wrote since the last call, and its running block. */
    private void pump() {
        if (run == null) return;
        // take() empties the buffer, so each piece of output is appended exactly once.
        String out = run.take();
        if (!out.isEmpty()) append(out);
        Block b = run.current;
        // The mark is set only when the running block changes, and only on the main canvas.
        if (b != shown) {
            shown = b;
            lib.main.setActive(b);
        }
        if (run.asking != null) {
            status.setText(Text.t("Input: type a value for %s and press Enter", run.asking));
            // Focus is requested only when elsewhere, so the 100 ms timer does not keep resetting
            // the caret.
            if (!inputField.isFocusOwner()) inputField.requestFocusInWindow();
        } else {
            status.setText(run.paused ? Text.t("Paused: Step runs the marked block") : Text.t("Running..."));
        }
    }

    private void finished(RunHost host) {
        // A last pump flushes output written after the final tick; it must run before run is
        // cleared, because pump() returns at once when run is null.
        pump();
        pump.stop();
        run = null;
        for (FlowCanvas c : lib.canvases()) {
            c.setActive(null);
            c.setLocked(false);
        }
        if (host.error != null) {
            append(">> error: " + host.error.getMessage() + "\n");
            showError(host.error.block);
        }
        // An error takes precedence over a stop, and a stop over a normal end.
        status.setText(host.error != null ? Text.t("Error") : host.cancelled() ? Text.t("Stopped") : Text.t("Finished"));
        updateRunButtons();
    }

    /** Marks the block at fault; one in a method opens its class at that method. */
    private void showError(Block b) {
        // A FlowException may have no block; then nothing is marked.
        if (b == null) return;
        FlowCanvas c = b.canvas();
        c.setError(b);
        // A block in a method body has a canvas whose owner is that method, so its class editor
        // opens at that method.
        if (c.owner != null) lib.openEditor(c.owner.cls).showMethod(c.owner);
    }

    private void append(String text) {
        console.append(text);
        // Moving the caret to the end scrolls the console to the newest output.
        console.setCaretPosition(console.getDocument().getLength());
    }

    private void updateRunButtons() {
        // Only Stop depends on a run; Run and Step stay enabled because they steer a run that is
        // going.
        stopBtn.setEnabled(run != null);
    }

    /** Native edition: the executable, named after the program file, next to it. */
    private void build() {
        // A program never saved gets a Save As first, and cancelling it drops the build; unsaved
        // edits to a saved program are compiled without being saved.
        if (lib.file == null && !saveAs()) return;
        for (FlowCanvas c : lib.canvases()) c.clearMarks();
        bottom.setSelectedIndex(0);
        try {
            var r = NativeCompiler.compile(lib, Settings.target());
            // The executable drops the .evia suffix: "blink.evia" gives "blink" in the same
            // folder.
            Path exe = lib.file.resolveSibling(lib.file.getFileName().toString().replaceFirst("\\.evia$", ""));
            Files.write(exe, r.executable());
            // File.setExecutable(true) sets the owner's execute permission.
            exe.toFile().setExecutable(true);
            append("wrote " + exe + " (" + r.executable().length + " bytes, Linux x86-64)\n");
        } catch (FlowException e) {
            append(">> error: " + e.getMessage() + "\n");
            // Compile errors mark their block and open its method just as run errors do.
            showError(e.block);
        } catch (IOException e) {
            append(">> " + e.getMessage() + "\n");
        }
    }

    /**
     * The interpreter's host for a run in the editor. It lives on the run's thread and only
     * collects and waits; the window shows its output and running block on a timer and hands it
     * answers, steps and the stop.
     */
    static final class RunHost implements Interpreter.Host {
        /** True while the run waits for Step before each top-level block. */
        volatile boolean stepping;
        /** True while it waits for Step. */
        volatile boolean paused;
        /** The top-level block running or about to run. */
        volatile Block current;
        /** The variable an Input waits for, or null. */
        volatile String asking;
        /** What ended the run with an error, or null. */
        volatile FlowException error;
        /**
         * Set from the event thread and read by the wait loops on the run's thread, hence
         * volatile.
         */
        private volatile boolean stopped;
        /**
         * Starts with no permits; each permit lets one paused step go on.
         */
        private final Semaphore steps = new Semaphore(0);
        private final BlockingQueue<String> answers = new LinkedBlockingQueue<>();
        /**
         * Filled on the run's thread and drained on the event thread, always under the host's lock
         * through write() and take().
         */
        private final StringBuilder out = new StringBuilder();

        RunHost(boolean stepping) {
            this.stepping = stepping;
        }

        @Override public void step(Block b) {
            current = b;
            // paused mirrors stepping, so the status line says "Paused" only while this call
            // waits.
            paused = stepping;
            // Waits in short slices, so Run and Stop end the wait too.
            try {
                // Each try waits at most 50 ms; the loop ends on a permit from Step, when Run
                // clears stepping, or on stop.
                while (stepping && !stopped && !steps.tryAcquire(50, TimeUnit.MILLISECONDS)) { }
            } catch (InterruptedException e) {
                stop();
            }
            paused = false;
        }

        @Override public void print(String text) {
            write(text + "\n");
        }

        @Override public String input(String var) {
            // Setting asking lets the window show a prompt in the status line and give focus to
            // the input field.
            write("Enter a value for " + var + ": ");
            asking = var;
            try {
                while (!stopped) {
                    // Polling in 50 ms slices lets Stop end the wait; once stopped, the loop ends
                    // and null is returned.
                    String s = answers.poll(50, TimeUnit.MILLISECONDS);
                    if (s != null) {
                        write(s + "\n");
                        return s;
                    }
                }
            } catch (InterruptedException e) {
                stop();
            } finally {
                // Cleared however the wait ends, so the status line stops asking for input.
                asking = null;
            }
            return null;
        }

        @Override public boolean cancelled() {
            return stopped;
        }

        @Override public void board(String event) {
            write("board " + event + "\n");
        }

        /** A Delay really waits, so a blinking pin can be watched; Stop ends it at once. */
        @Override public void sleep(long ms) {
            // Sleeps in slices of at most 50 ms, recomputing what is left from the clock: 120 ms
            // becomes about 50, 50 and 20.
            long end = System.currentTimeMillis() + ms;
            try {
                for (long left = ms; left > 0 && !stopped; left = end - System.currentTimeMillis())
                    Thread.sleep(Math.min(left, 50));
            } catch (InterruptedException e) {
                stop();
            }
        }

        void stop() {
            stopped = true;
        }

        /** Lets a paused run execute one more top-level block. */
        void next() {
            // At most one permit is held, so several quick Step clicks during a block run only one
            // more block, not a queue of them.
            if (steps.availablePermits() == 0) steps.release();
        }

        void answer(String s) {
            answers.add(s);
        }

        private synchronized void write(String s) {
            out.append(s);
        }

        /** The output since the last call. */
        synchronized String take() {
            // The buffer is copied and emptied under the same lock as write(), so no text is lost
            // between the two.
            String s = out.toString();
            out.setLength(0);
            return s;
        }
    }
}
