/*
 * Shows generated source code in an editable, syntax-colored pane and builds, runs or uploads it
 * with external tools, streaming their output into a console below the code. show() loads one
 * generation for a target and board, and then updateButtons and checkCompiler adapt the toolbar
 * and the status label to that target. Edits restart a timer that recolors the text and retitle
 * the window. Run and Upload dispatch on the target language to background threads. Each thread
 * writes the code into a new temp directory, runs the tool steps through runProcess and reports
 * through append, which hands each piece of text to the event thread. While the shared process
 * field is set, compileAndRun and the non-Android board builds return at once, and Stop kills that
 * child; each worker's finally block clears the field and re-enables the buttons on the event
 * thread.
 */
package evia.paradigma;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

/**
 * The generated-code window: the code, the compiler and program output, and
 * the buttons to build, run and upload it.
 *
 * <p>The Vim emulation is {@link VimKeys}.
 */
final class CodeViewer extends JFrame {

    /**
     * The editable code. isDirty compares its text with generated to decide whether the student
     * changed anything.
     */
    private final JTextPane codePane = new JTextPane();
    /**
     * Status line under the code: the Vim mode, ex-command feedback and save messages. It is set
     * to a single space instead of an empty string so that the label keeps its height.
     */
    private final JLabel modeLine = new JLabel(" ");
    /**
     * Filled asynchronously by checkCompiler and its helpers with the tool name and version, or
     * with a hint when the tool is missing.
     */
    private final JLabel compilerLabel = new JLabel(" ");
    /**
     * Starts from the stored setting; its action listener only writes the setting back, and the
     * Settings.onChange listener then updates both the box and the emulation.
     */
    private final JCheckBox vimBox = new JCheckBox(Text.t("Vim keys"), Settings.vimKeys());
    /**
     * The console. Every write goes through append, so workers never touch it directly off the
     * event thread.
     */
    private final JTextArea output = new JTextArea();
    /**
     * Enabled only while an interactive program runs; Enter sends the line through sendInput to
     * that program's stdin.
     */
    private final JTextField inputField = new JTextField();
    private final JButton runBtn = new JButton(Text.t("Compile & Run"));
    private final JButton stopBtn = new JButton(Text.t("Stop"));
    private final JButton uploadBtn = new JButton(Text.t("Upload"));

    /**
     * The Vim emulation on codePane. Its withoutUndo wraps the text and style changes made by the
     * code itself, so those changes stay out of the student's undo history.
     */
    private final VimKeys vim;
    /**
     * One-shot 350 ms timer that edited() restarts on each keystroke, so recoloring runs once the
     * typing pauses instead of on every change.
     */
    private final Timer rehighlight;

    /**
     * The code as last passed to show(); isDirty compares the pane against it. It starts empty,
     * matching the empty pane.
     */
    private String generated = "";
    /**
     * Project name used for the default file name, the window title, and the source file name in
     * compileAndRun.
     */
    private String baseName = "program";
    /**
     * Target of the code on screen. It can lag Settings.target() until a pending regeneration
     * calls show() with the new target.
     */
    private Target target = Settings.target();
    /** The board the shown code was generated for: its header and pin constraints name it. */
    private Board board;
    /**
     * Callback from setRegenerator that produces the code again and calls show(); queued when the
     * target or board changes while the window is visible.
     */
    private Runnable regenerate;
    /**
     * Gives the Android project folder; when null, buildAndroid uses a folder under
     * Project.defaultParent() instead.
     */
    private java.util.function.Supplier<java.nio.file.Path> androidDir;
    /**
     * Absolute path of the last successful save. show() resets it to null, so the next :w of a new
     * generation goes through the file chooser.
     */
    private Path savedPath;
    /**
     * The child process running now. runProcess sets it from a worker thread, and each worker's
     * finally block clears it on the event thread. compileAndRun and buildForBoard use it as a
     * busy flag, and stop() kills it.
     */
    private Process process;
    /**
     * Output of the current non-interactive step, capped near 100000 chars. Failure handling
     * searches it for a missing toolchain or for "not found".
     */
    private final StringBuilder lastOutput = new StringBuilder();
    /**
     * Writer to the interactive program's stdin; null when nothing interactive runs, so sendInput
     * then ignores Enter.
     */
    private java.io.Writer stdin;

    /**
     * Lays out two toolbars over a vertical split of code and console, and wires the Vim,
     * settings, theme and document listeners. It ends by sizing the buttons and checking the
     * compiler for the target read from Settings.
     */
    CodeViewer() {
        super("Generated code - EVIA Paradigma");
        AppIcon.apply(this);
        // Closing only hides the frame, so the code, the edits and a running program survive until
        // show() raises it again.
        setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
        setSize(1060, 860);

        JToolBar tb = new JToolBar();
        tb.setFloatable(false);
        tb.add(button("Save...", e -> saveAs()));
        // Copies the pane's current text, edits included, not the generated original.
        tb.add(button("Copy", e -> Toolkit.getDefaultToolkit().getSystemClipboard()
                .setContents(new java.awt.datatransfer.StringSelection(codePane.getText()), null)));
        tb.add(button("Edit in Vim...", e -> editInVim()));
        tb.add(vimBox);
        tb.addSeparator();
        tb.add(button("Settings...", e -> Settings.showDialog(this)));
        tb.add(Box.createHorizontalStrut(12));
        tb.add(new JLabel(Text.t("Compiler: ")));
        tb.add(compilerLabel);
        tb.add(Box.createHorizontalGlue());
        runBtn.addActionListener(e -> compileAndRun());
        uploadBtn.addActionListener(e -> buildForBoard(true));
        uploadBtn.setToolTipText(Text.t("Build, then upload to the board on the serial port set in Settings"));
        stopBtn.addActionListener(e -> stop());
        stopBtn.setEnabled(false);
        tb.add(runBtn);
        tb.add(uploadBtn);
        tb.add(stopBtn);

        codePane.setFont(Fonts.mono(Font.PLAIN, 13f));
        JScrollPane codeScroll = new JScrollPane(codePane);
        codeScroll.getVerticalScrollBar().setUnitIncrement(16);

        modeLine.setFont(Fonts.mono(Font.BOLD, 12f));
        modeLine.setOpaque(true);
        modeLine.setBorder(BorderFactory.createEmptyBorder(2, 8, 2, 8));
        JPanel codePanel = new JPanel(new BorderLayout());
        codePanel.add(codeScroll, BorderLayout.CENTER);
        codePanel.add(modeLine, BorderLayout.SOUTH);

        // The host sends ex commands such as :w to exCommand, whose boolean tells VimKeys whether
        // the command was handled, and shows status text on modeLine.
        vim = VimKeys.install(codePane, new VimKeys.Host() {
            public boolean ex(String cmd) { return exCommand(cmd); }
            public void status(String text) { modeLine.setText(text.isEmpty() ? " " : text); }
        }, false);
        vim.setEnabled(Settings.vimKeys());
        vimBox.addActionListener(e -> Settings.setVimKeys(vimBox.isSelected()));
        // Runs after any settings change: it syncs the checkbox, the emulation and the mode line
        // with the stored flag, then reacts to target and board changes.
        Settings.onChange(() -> {
            vimBox.setSelected(Settings.vimKeys());
            vim.setEnabled(Settings.vimKeys());
            modeLine.setText(Settings.vimKeys() ? "NORMAL" : " ");
            // If the target or board changed while the window is shown, the code is generated
            // again on a later event turn. The status line is rechecked here unless the target
            // changed (show() rechecks it for a new target).
            if ((!Settings.target().equals(target) || Settings.board(target.lang()) != board)
                    && isVisible() && regenerate != null)
                SwingUtilities.invokeLater(regenerate);   // re-generate for the new target
            // With an unchanged target the compiler path or board may still have changed, so the
            // status is checked now; a new target is checked by show() instead.
            if (Settings.target().equals(target))
                checkCompiler();
        });

        // keep the coloring live while the student edits
        rehighlight = new Timer(350, e -> highlight());
        // Run once now for the initial colors and registered to run again on every theme change.
        Runnable colors = this::applyTheme;
        colors.run();
        Theme.onChange(colors);
        // Makes the timer one-shot, so one pause in typing triggers exactly one recolor.
        rehighlight.setRepeats(false);
        // changedUpdate is left empty because highlight() changes only character attributes, which
        // fire changedUpdate; reacting to it would restart the timer after every recolor and loop.
        codePane.getDocument().addDocumentListener(new DocumentListener() {
            public void insertUpdate(DocumentEvent e) { edited(); }
            public void removeUpdate(DocumentEvent e) { edited(); }
            public void changedUpdate(DocumentEvent e) { }
        });

        // Read-only: keyboard input for the program goes through inputField, not the console.
        output.setEditable(false);
        output.setFont(Fonts.mono(Font.PLAIN, 13f));
        output.setMargin(new Insets(6, 8, 6, 8));
        inputField.setToolTipText(Text.t("Type a line and press Enter to send it to the running program"));
        inputField.addActionListener(e -> sendInput());
        inputField.setEnabled(false);
        JPanel inputRow = new JPanel(new BorderLayout(6, 0));
        inputRow.add(new JLabel(Text.t(" Input: ")), BorderLayout.WEST);
        inputRow.add(inputField, BorderLayout.CENTER);
        JPanel bottom = new JPanel(new BorderLayout());
        bottom.setBorder(BorderFactory.createTitledBorder("Compiler / program output"));
        bottom.add(new JScrollPane(output), BorderLayout.CENTER);
        bottom.add(inputRow, BorderLayout.SOUTH);

        JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT, codePanel, bottom);
        // The code area takes 72% of any extra height when the window is resized.
        split.setResizeWeight(0.72);
        JToolBar tb2 = new JToolBar();
        tb2.setFloatable(false);
        tb2.add(new TargetBar());
        tb2.add(Box.createHorizontalGlue());
        // Two rows of equal height, one toolbar each.
        JPanel bars = new JPanel(new GridLayout(2, 1));
        bars.add(tb);
        bars.add(tb2);
        getContentPane().add(bars, BorderLayout.NORTH);
        getContentPane().add(split, BorderLayout.CENTER);
        // The buttons and compiler status match the target that the field initializer read from
        // Settings.
        updateButtons();
        checkCompiler();
    }

    /** The buttons follow the target: Build never runs anything, Upload exists only for boards and Android. */
    private void updateButtons() {
        // Examples: a Python target gives "Run"; a desktop C++ target gives "Compile & Run"; a
        // board or Android gives "Build" plus a visible Upload or "Install on Phone".
        boolean android = target.lang() == Target.Lang.ANDROID;
        // For a desktop target Run means: compile, if it is compiled, then run.
        runBtn.setText(target.embedded() || android ? Text.t("Build")
                : target.lang().python() ? Text.t("Run") : Text.t("Compile & Run"));
        // Desktop targets get a null tooltip, which removes any tooltip left from an earlier board
        // target.
        runBtn.setToolTipText(android ? Text.t("Build the app (an APK) with the Android SDK; the project folder opens in Android Studio too")
                : target.embedded() ? "Build for the board chosen in the Board list" : null);
        // Upload is hidden for desktop and Python targets, where nothing leaves this machine.
        uploadBtn.setVisible(target.embedded() || android);
        uploadBtn.setText(android ? Text.t("Install on Phone") : Text.t("Upload"));
        uploadBtn.setToolTipText(android ? Text.t("Build, then install the app on the phone with adb and start it")
                : Text.t("Build, then upload to the board on the serial port set in Settings"));
    }

    /**
     * Creates a toolbar button with a fixed label and one action listener.
     */
    private static JButton button(String text, ActionListener l) {
        JButton b = new JButton(text);
        b.addActionListener(l);
        return b;
    }

    /**
     * Stored for the onChange listener, which queues it when the target or board changes.
     */
    void setRegenerator(Runnable r) { this.regenerate = r; }
    void setAndroidDir(java.util.function.Supplier<java.nio.file.Path> where) { this.androidDir = where; }

    /** Show freshly generated code for the project being compiled. */
    void show(String code, String name) { show(code, name, null); }

    /** Show freshly generated code, optionally marking the instruction lines found under the caret. */
    void show(String code, String name, java.util.List<int[]> mark) { show(code, name, mark, Settings.target()); }

    /**
     * Replaces the code with a new generation for target t. The user is asked first when the
     * window is visible, the text was edited, and the new code differs from the edited text.
     * Answering No leaves the code, target and marks unchanged and only raises the window.
     */
    void show(String code, String name, java.util.List<int[]> mark, Target t) {
        // The student's edits would be lost: ask first.
        if (isVisible() && isDirty() && !code.equals(codePane.getText())) {
            // The dialog appears only when all three hold, so regenerating code identical to the
            // edited text replaces nothing and asks nothing.
            int r = JOptionPane.showConfirmDialog(this,
                    "You edited the code. Replace it with the newly generated code?",
                    "Generate code", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
            // Any answer but Yes, closing the dialog included, keeps the edits and brings the
            // window to the front.
            if (r != JOptionPane.YES_OPTION) { toFront(); return; }
        }
        // Compared before target is overwritten; only a real change of target resets the buttons,
        // the status and the console.
        boolean newTarget = !t.equals(target);
        target = t;
        // The board is read fresh from Settings here, so the onChange listener can detect a later
        // board change by comparing against it.
        board = Settings.board(t.lang());
        if (newTarget) {
            updateButtons();
            checkCompiler();
            // The console is cleared only when no process runs, so a running program's output is
            // not wiped by a new generation.
            if (process == null) output.setText("");   // clear the old compiler's output
        }
        generated = code;
        baseName = name;
        // A new generation has no saved file yet; the next :w asks for a name based on the new
        // baseName.
        savedPath = null;
        // Skipping identical text keeps the pane, its undo history and its coloring untouched.
        if (!code.equals(codePane.getText()))
            setText(code);
        // The marks from the previous generation are dropped before the new ones are laid.
        for (Object tag : marks) codePane.getHighlighter().removeHighlight(tag);
        marks.clear();
        // The caret starts at the top; markLines later moves it to the first mark, if there is
        // one.
        codePane.setCaretPosition(0);
        updateTitle();
        setVisible(true);
        toFront();
        // marking after setVisible lets the scroll target the real viewport height
        if (mark != null && !mark.isEmpty()) markLines(mark);
        codePane.requestFocusInWindow();
    }

    /** The compiler console and the code area follow the theme too. */
    private void applyTheme() {
        // Only the colors are set here; the text colors come from highlight(), which reads the
        // Theme values anew on each call.
        codePane.setBackground(Theme.codeBg());
        codePane.setCaretColor(Theme.plain());
        modeLine.setBackground(Theme.modeLineBg());
        output.setBackground(Theme.consoleBg());
        output.setForeground(Theme.consoleFg());
        output.setCaretColor(Theme.consoleFg());
        // Re-applies the look-and-feel defaults to every child component, then recolors the code
        // with the new theme's token colors.
        javax.swing.SwingUtilities.updateComponentTreeUI(this);
        highlight();
        // A painter keeps the color it was created with, so the marks must be removed and drawn
        // again from lastMark to pick up the new Theme.mark().
        if (!marks.isEmpty() && lastMark != null) {       // repaint marks in the new color
            for (Object tag : marks) codePane.getHighlighter().removeHighlight(tag);
            marks.clear();
            markLines(lastMark);
        }
    }

    /** Highlighters under the current code, replaced wholesale by the next {@code show}. */
    private final java.util.List<Object> marks = new java.util.ArrayList<>();
    private java.util.List<int[]> lastMark;

    /** Highlights the given 0-based line ranges (end exclusive) and scrolls the first into view. */
    private void markLines(java.util.List<int[]> ranges) {
        // Kept so that applyTheme can redraw the same ranges in a new color.
        lastMark = ranges;
        javax.swing.text.Element root = codePane.getDocument().getDefaultRootElement();
        javax.swing.text.Highlighter.HighlightPainter painter =
                new javax.swing.text.DefaultHighlighter.DefaultHighlightPainter(Theme.mark());
        int firstOffset = -1;
        for (int[] r : ranges) {
            int from = Math.min(r[0], root.getElementCount() - 1);
            int to = Math.min(r[1], root.getElementCount()) - 1;
            if (from < 0 || to < from) continue;
            int start = root.getElement(from).getStartOffset();
            // getEndOffset includes the line's newline, so a mark covers whole lines.
            int end = root.getElement(to).getEndOffset();
            try {
                // The last line's element ends one past the document length, hence the clamp to
                // getLength().
                marks.add(codePane.getHighlighter().addHighlight(
                        start, Math.min(end, codePane.getDocument().getLength()), painter));
            } catch (javax.swing.text.BadLocationException ignored) { }
            // The first range that survives clamping decides where the caret goes and which
            // position is scrolled to.
            if (firstOffset < 0) firstOffset = start;
        }
        if (firstOffset < 0) return;
        final int caret = firstOffset;
        codePane.setCaretPosition(caret);              // puts the first mark on screen
        // Deferred to a later event turn so that the geometry from the caret move is in place
        // before scrolling.
        SwingUtilities.invokeLater(() -> {
            try {                                      // a quarter down, so the lines above stay visible
                java.awt.geom.Rectangle2D r = codePane.modelToView2D(caret);
                if (r == null) return;
                java.awt.Rectangle vis = codePane.getVisibleRect();
                // Example: the mark at y = 800 in a 400-pixel-high view gives top = 800 - 100 =
                // 700, so the mark sits a quarter of the way down and the lines above it stay
                // visible.
                int top = Math.max(0, (int) r.getY() - vis.height / 4);
                codePane.scrollRectToVisible(new java.awt.Rectangle(0, top, 1, vis.height));
            } catch (javax.swing.text.BadLocationException ignored) { }
        });
    }

    /**
     * Edits undone by hand back to the generated text count as clean again.
     */
    private boolean isDirty() {
        return !codePane.getText().equals(generated);
    }

    /**
     * Replaces the text outside the undo history and then clears that history, so undo cannot
     * bring back an earlier generation; the text is colored at once rather than after the timer.
     */
    private void setText(String s) {
        vim.withoutUndo(() -> codePane.setText(s));
        vim.resetUndo();
        highlight();
    }

    private void edited() {
        // Each document change postpones the recolor by another 350 ms.
        rehighlight.restart();
        // The title, with its [edited] mark, is refreshed on a later event turn, not inside the
        // document notification.
        SwingUtilities.invokeLater(this::updateTitle);
    }

    private void updateTitle() {
        // The saved file's name wins over the generated default; for example baseName "game" with
        // an ext() of ".cpp" gives "game.cpp", plus " [edited]" when isDirty.
        String file = savedPath != null ? savedPath.getFileName().toString()
                : baseName + target.ext();
        setTitle(file + (isDirty() ? " [edited]" : "") + " - " + target.describe() + " - EVIA Paradigma");
    }

    /** :w / :w file / :q / :wq / :make / :vim. */
    private boolean exCommand(String cmd) {
        switch (cmd) {
            // w and w! do the same; with no saved path yet, save() opens the chooser.
            case "w", "w!" -> save();
            case "q", "q!", "close" -> setVisible(false);
            // The window closes only if the save succeeded, so a cancelled chooser or a write
            // error keeps the code on screen.
            case "wq", "x" -> { if (save()) setVisible(false); }
            case "make", "run", "make!" -> compileAndRun();
            // Deferred so that the key handling which ran this command finishes before the
            // external editor opens.
            case "vim", "gvim" -> SwingUtilities.invokeLater(this::editInVim);
            default -> {
                if (cmd.startsWith("w ")) {
                    // "w name" saves to the given path, resolved relative to the working directory
                    // when not absolute, and that path becomes the saved path.
                    saveTo(Path.of(cmd.substring(2).trim()));
                } else {
                    // Unknown commands return false, telling VimKeys the host did not handle them.
                    return false;
                }
            }
        }
        return true;
    }

    /** Edit the generated code in an external Vim and take the result back. */
    private void editInVim() {
        // The external editor gets the current text, edits included, under the same file name the
        // title shows.
        String s = ExternalEditor.edit(this, codePane.getText(),
                savedPath != null ? savedPath.getFileName().toString() : baseName + target.ext());
        // A null or unchanged result leaves the pane, the undo history and the caret as they are.
        if (s != null && !s.equals(codePane.getText())) {
            // The caret is kept where it was, clamped to the new length; caret 500 in a new text
            // of 300 chars goes to 300.
            int caret = Math.min(codePane.getCaretPosition(), s.length());
            vim.withoutUndo(() -> codePane.setText(s));
            vim.resetUndo();
            highlight();
            codePane.setCaretPosition(caret);
            updateTitle();
        }
    }

    // ---- Syntax coloring -----------------

    private static final java.util.Set<String> KEYWORDS = java.util.Set.of(
            "auto", "bool", "break", "case", "catch", "char", "class", "const", "constexpr",
            "default", "delete", "double", "else", "for", "goto", "if", "inline", "int", "long",
            "namespace", "new", "return", "static_cast", "struct", "switch", "template",
            "throw", "try", "using", "void", "while", "nullptr", "true", "false", "this",
            "operator", "sizeof", "noexcept");

    /**
     * The set of Java and Kotlin keywords together, used for every target whose lang().jvm() is
     * true; only identifiers found in the chosen set are colored as keywords.
     */
    private static final java.util.Set<String> JVM_KEYWORDS = java.util.Set.of(
            "abstract", "boolean", "break", "case", "catch", "class", "continue", "double", "else",
            "extends", "final", "finally", "for", "if", "import", "instanceof", "int", "interface",
            "long", "new", "package", "private", "public", "return", "static", "super", "switch",
            "this", "throw", "try", "void", "while", "true", "false", "null",
            "var", "val", "fun", "is", "as", "when", "object", "override", "init", "lateinit", "do", "in");

    /**
     * Groups by alternation order: 1 a line comment, 2 a double-quoted string, 3 a single-quoted
     * literal, 4 a directive at line start, 5 an identifier, 6 a label at line start. Because
     * comments and strings are tried first and consume their text, keywords inside them stay
     * uncolored. For "L4_test:" at a line start, the lookahead stops group 5 from taking "L4_test"
     * and group 6 colors the whole label.
     */
    private static final java.util.regex.Pattern TOKENS = java.util.regex.Pattern.compile(
            "(//[^\\n]*)|(\"(?:\\\\.|[^\"\\\\\\n])*\")|('(?:\\\\.|[^'\\\\\\n])*')"
            + "|(^\\s*#\\w+)|\\b(?!L\\d+(?:_next|_test)?:)([A-Za-z_]\\w*)\\b"   // preprocessor line, identifier/keyword (not a label)
            + "|(^L\\d+(?:_next|_test)?:)",                     // a label
            java.util.regex.Pattern.MULTILINE);

    /**
     * self is included so that it colors like a keyword in generated methods.
     */
    private static final java.util.Set<String> PY_KEYWORDS = java.util.Set.of(
            "False", "None", "True", "and", "as", "break", "class", "continue", "def", "del",
            "elif", "else", "except", "finally", "for", "from", "global", "if", "import",
            "in", "is", "lambda", "not", "or", "pass", "raise", "return", "try", "while",
            "with", "yield", "self");

    // Python: # comments, triple-quoted and r-prefixed strings, decorators, and
    // the quoted labels ("L1", "L2_next") the code generator emits.
    private static final java.util.regex.Pattern PY_TOKENS = java.util.regex.Pattern.compile(
            "(#[^\\n]*)|(\"\"\"[\\s\\S]*?\"\"\"|(?!\"L\\d+(?:_next|_test)?\")\"(?:\\\\.|[^\"\\\\\\n])*\")"
            + "|(r?'(?:\\\\.|[^'\\\\\\n])*')|(^\\s*@\\w+)|\\b([A-Za-z_]\\w*)\\b"
            + "|(\"L\\d+(?:_next|_test)?\")",
            java.util.regex.Pattern.MULTILINE);

    /**
     * Appended after the error message when an FPGA tool step cannot be started or written.
     */
    private static final String FPGA_HELP = """
            >> FPGA designs build with
                 Artix-7:   Vivado (batch mode, https://www.xilinx.com/support/download.html), or the open-source openXC7 tools
                            (yosys, nextpnr-xilinx, Project X-Ray: https://github.com/openXC7)
                 GateMate:  yosys, nextpnr-himbaechel and gmpack from Cologne Chip (https://colognechip.com) or the OSS CAD Suite
                 loading:   openFPGALoader (https://github.com/trabucayre/openFPGALoader); VHDL needs yosys with the ghdl plugin
               Set their paths in Settings if they aren't on PATH.
            """;
    /**
     * Shown by buildForBoard after an I/O failure on an STM32 board, when building plain STM32 C
     * or when the failing tool was OpenOCD.
     */
    private static final String STM32_HELP = """
            >> STM32 C builds with arm-none-eabi-gcc and uploads with OpenOCD through an ST-Link
               (Settings > STM32 > Get fetches both; Tools > Packages keeps them up to date).
               Arduino sketches for STM32 boards also need the STM32 core: Settings > STM32 > Install.
               Linux: if OpenOCD can't open the ST-Link, install its udev rules (see the guide) and plug it in again.
            """;
    /**
     * Shown by buildForBoard after an I/O failure on a PIC32 target.
     */
    private static final String PIC32_HELP = """
            >> PIC32 C builds with Microchip's free XC32 compiler (https://www.microchip.com/xc32) and loads the .hex
               with a programmer tool of your choice, e.g. pic32prog (https://github.com/sergev/pic32prog) or MPLAB IPE.
               Set the xc32-gcc path and the upload command ({hex}, {device}) in Settings.
            """;

    /**
     * Recolors the whole document on each call: everything is first reset to plain, replacing any
     * old attributes, and then each token found gets its style on top.
     */
    private void highlight() {
        String code = codePane.getText();
        boolean py = target.lang().python();
        // Python targets use the Python keywords and tokenizer; JVM targets use the JVM keywords
        // with the C-style tokenizer; all others use the C and C++ set.
        java.util.Set<String> keywords = py ? PY_KEYWORDS : target.lang().jvm() ? JVM_KEYWORDS : KEYWORDS;
        StyledDocument doc = codePane.getStyledDocument();
        SimpleAttributeSet plain = style(Theme.plain(), false, false);
        SimpleAttributeSet comment = style(Theme.comment(), false, true);
        SimpleAttributeSet string = style(Theme.string(), false, false);
        SimpleAttributeSet keyword = style(Theme.keyword(), true, false);
        SimpleAttributeSet pre = style(Theme.preproc(), false, false);
        SimpleAttributeSet label = style(Theme.label(), true, false);
        // Attribute changes are kept out of the undo history, so undo steps only through the
        // student's text edits.
        vim.withoutUndo(() -> {
            doc.setCharacterAttributes(0, doc.getLength(), plain, true);
            java.util.regex.Matcher m = (py ? PY_TOKENS : TOKENS).matcher(code);
            while (m.find()) {
                if (m.group(1) != null)
                    doc.setCharacterAttributes(m.start(), m.end() - m.start(), comment, false);
                else if (m.group(2) != null || m.group(3) != null)
                    doc.setCharacterAttributes(m.start(), m.end() - m.start(), string, false);
                else if (m.group(4) != null)
                    doc.setCharacterAttributes(m.start(), m.end() - m.start(), pre, false);
                else if (m.group(5) != null && keywords.contains(m.group(5)))
                    doc.setCharacterAttributes(m.start(5), m.group(5).length(), keyword, false);
                else if (m.group(6) != null)
                    doc.setCharacterAttributes(m.start(), m.end() - m.start(), label, false);
            }
        });
    }

    /**
     * Builds a fresh attribute set; highlight() makes new ones on each call, so a theme change
     * takes effect on the next recolor.
     */
    private static SimpleAttributeSet style(Color c, boolean bold, boolean italic) {
        SimpleAttributeSet s = new SimpleAttributeSet();
        StyleConstants.setForeground(s, c);
        StyleConstants.setBold(s, bold);
        StyleConstants.setItalic(s, italic);
        return s;
    }

    // ---- Save -----------

    private boolean save() {
        // The first :w of a generation has no path yet and opens the chooser.
        if (savedPath == null)
            return saveAs();
        return saveTo(savedPath);
    }

    private boolean saveAs() {
        // The chooser opens in the saved file's folder, or in its default folder when nothing was
        // saved yet, and proposes baseName plus the target's extension.
        JFileChooser fc = new JFileChooser(savedPath != null ? savedPath.toFile() : null);
        fc.setSelectedFile(savedPath != null ? savedPath.toFile() : new File(baseName + target.ext()));
        // A cancelled chooser returns false, so :wq keeps the window open.
        if (fc.showSaveDialog(this) != JFileChooser.APPROVE_OPTION)
            return false;
        return saveTo(fc.getSelectedFile().toPath());
    }

    private boolean saveTo(Path p) {
        try {
            // Writes the pane's text, edits included, as UTF-8, replacing any existing file.
            Files.writeString(p, codePane.getText(), StandardCharsets.UTF_8);
            // Stored as absolute so that the title and later saves do not depend on the working
            // directory.
            savedPath = p.toAbsolutePath();
            updateTitle();
            modeLine.setText("\"" + p.getFileName() + "\" written");
            return true;
        } catch (IOException e) {
            // On failure savedPath and the title stay as they were, and false keeps :wq from
            // closing the window.
            JOptionPane.showMessageDialog(this, e.getMessage(), "Save failed", JOptionPane.ERROR_MESSAGE);
            return false;
        }
    }

    // ---- Compile & run ------------------

    /** Shows in the status area whether the target's compiler or tools are found. */
    private void checkCompiler() {
        // Dispatch order: JVM targets, then boards and FPGAs, then Python, and finally the desktop
        // compiler command from Settings.
        if (target.lang().jvm())
            checkJvmTools();
        else if (target.embedded())
            checkBoardTools();
        else if (target.lang().python())
            Settings.checkPython(Settings.pythonCommand(), compilerLabel);
        else
            Settings.checkCompiler(Settings.commandFor(target), compilerLabel, target.isC());
    }

    /** The boards' side of "compiler found?": arduino-cli, xc32-gcc, arm-none-eabi-gcc or avr-gcc. */
    private void checkBoardTools() {
        // FPGA targets are probed by checkFpgaTools, which picks yosys or Vivado.
        if (target.lang().fpga()) { checkFpgaTools(); return; }
        boolean arduino = target.lang() == Target.Lang.ARDUINO;
        boolean pic = target.lang() == Target.Lang.PIC32;
        boolean stm = target.lang() == Target.Lang.STM32;
        // Tool order: arduino-cli for Arduino sketches, xc32-gcc for PIC32, arm-none-eabi-gcc for
        // STM32 C, and avr-gcc for any other board language.
        String tool = arduino ? Settings.arduinoCli() : pic ? Settings.xc32() : stm ? Settings.armGcc()
                : Settings.avrGcc();
        compilerLabel.setText("Checking " + tool + "...");
        compilerLabel.setForeground(Theme.muted());
        // The token marks this probe; the result is shown only if Settings.isLatestCheck still
        // accepts it, so a slow probe cannot overwrite a newer status.
        Object token = Settings.newCheck(compilerLabel);
        Thread t = new Thread(() -> {
            String version = null;
            try {
                // arduino-cli takes the subcommand "version"; the gcc-style tools take
                // "--version".
                Process p = new ProcessBuilder(tool, arduino ? "version" : "--version")
                        .redirectErrorStream(true).start();
                // Closing stdin keeps the tool from waiting for input.
                p.getOutputStream().close();
                String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
                p.waitFor();
                java.util.regex.Matcher m = java.util.regex.Pattern
                        .compile("(\\d+\\.\\d+(?:\\.\\d+)?)").matcher(out);
                // A tool that starts but prints no number still counts as found with an empty
                // version; null remains only when starting or reading threw.
                version = m.find() ? m.group(1) : "";
            } catch (IOException | InterruptedException ignored) { }
            String found = version;
            SwingUtilities.invokeLater(() -> {
                if (!Settings.isLatestCheck(compilerLabel, token)) return;
                String name = arduino ? "arduino-cli"
                        : pic ? "xc32-gcc" : stm ? "arm-none-eabi-gcc" : "avr-gcc";
                if (found == null) {
                    compilerLabel.setText(name + " not found - see Build for how to install it");
                    compilerLabel.setForeground(Theme.error());
                } else {
                    // The board name is read from Settings when the result arrives, so it reflects
                    // the board chosen by then.
                    compilerLabel.setText(name + " " + found + "  -  "
                            + Settings.board(target.lang()).display);
                    compilerLabel.setForeground(Theme.ok());
                }
            });
        }, "evia-board-tools");
        t.start();
    }

    /** yosys or Vivado, whichever the chosen chip builds with. */
    private void checkFpgaTools() {
        Board board = Settings.board(target.lang());
        Fpga.Tools tools = Settings.fpgaTools();
        // Vivado is probed only for an Artix-7 chip with the open-source Artix flow turned off;
        // every other case probes yosys with -V.
        boolean vivado = board.fpga().family() == Fpga.Family.ARTIX7
                && !tools.openSourceArtix();
        String tool = vivado ? tools.vivado() : tools.yosys();
        compilerLabel.setText("Checking " + tool + "...");
        compilerLabel.setForeground(Theme.muted());
        Object token = Settings.newCheck(compilerLabel);
        Thread t = new Thread(() -> {
            String version = null;
            try {
                Process p = new ProcessBuilder(tool, vivado ? "-version" : "-V")
                        .redirectErrorStream(true).start();
                p.getOutputStream().close();
                String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
                p.waitFor();
                java.util.regex.Matcher m = java.util.regex.Pattern
                        .compile("(\\d+\\.\\d+(?:\\.\\d+)?)").matcher(out);
                version = m.find() ? m.group(1) : "";
            } catch (IOException | InterruptedException ignored) { }
            String found = version;
            SwingUtilities.invokeLater(() -> {
                if (!Settings.isLatestCheck(compilerLabel, token)) return;
                String name = vivado ? "Vivado" : "yosys";
                if (found == null) {
                    compilerLabel.setText(name + " not found - see Build for how to install it");
                    compilerLabel.setForeground(Theme.error());
                } else {
                    compilerLabel.setText(name + " " + found + "  -  " + board.display);
                    compilerLabel.setForeground(Theme.ok());
                }
            });
        }, "evia-fpga-tools");
        t.start();
    }

    /**
     * Build the generated design with the FPGA tool steps, and load it into
     * the board when {@code upload} is set. The loaded design is gone at power off.
     */
    private void buildFpga(boolean upload) {
        // Text, target and settings are read on the event thread before the worker starts, so
        // later edits do not affect a build in progress.
        String code = codePane.getText();
        Target chosen = target;
        Board board = Settings.board(chosen.lang());
        Fpga.Spec spec = board.fpga();
        Fpga.Tools tools = Settings.fpgaTools();
        Rtl.Hdl hdl = chosen.lang().hdl();
        // The constraints are taken from the generated header comment; if they are empty, the
        // method returns before any button changes or threads.
        String constraints = Fpga.constraintsFromHeader(code, hdl);
        output.setText("");
        if (constraints.isEmpty()) {
            append(">> the pin constraints in the header comment are missing; generate the code again\n");
            return;
        }
        runBtn.setEnabled(false);
        uploadBtn.setEnabled(false);
        stopBtn.setEnabled(true);
        Thread t = new Thread(() -> {
            try {
                // Each build gets its own temp directory, so the fixed names evia_top and top.bit
                // cannot collide between builds.
                Path dir = java.nio.file.Files.createTempDirectory("evia-fpga");
                String hdlFile = "evia_top" + hdl.ext;
                String constraintFile = "evia_top" + Fpga.constraintExt(spec);
                Files.writeString(dir.resolve(hdlFile), code, StandardCharsets.UTF_8);
                Files.writeString(dir.resolve(constraintFile), constraints, StandardCharsets.UTF_8);
                var steps = new java.util.ArrayList<>(
                        Fpga.buildSteps(spec, hdl, tools, hdlFile, constraintFile));
                // The load step comes last, so a design that fails to build is never loaded.
                if (upload) steps.add(Fpga.uploadStep(spec, tools));
                for (Fpga.Step step : steps) {
                    // A step may carry a file that must be written before its command runs, for
                    // example a script the command reads.
                    if (step.writeFile() != null)
                        Files.writeString(dir.resolve(step.writeFile()), step.writeContent(),
                                StandardCharsets.UTF_8);
                    append("$ " + String.join(" ", step.command()) + "\n");
                    int rc = runProcess(new ProcessBuilder(step.command()).directory(dir.toFile()),
                            false);
                    // The first nonzero exit ends the build; later steps and the success line are
                    // skipped.
                    if (rc != 0) {
                        append(">> failed (exit code " + rc + ")\n");
                        return;
                    }
                }
                // The bitstream path is reported in both cases, so it can be found in the temp
                // directory afterwards.
                append(upload
                        ? ">> loaded into the " + board.display + " (it is gone at power off; the bitstream is "
                                + dir.resolve("top.bit") + ")\n"
                        : ">> built " + dir.resolve("top.bit") + " for the " + board.display
                                + ". Upload loads it into the board.\n");
            } catch (IOException e) {
                // Reached for example when a tool cannot be started, so the installation hints
                // follow the error.
                append(">> " + e.getMessage() + "\n" + FPGA_HELP);
            } catch (InterruptedException e) {
                append(">> stopped\n");
            } finally {
                // Runs on the event thread whatever happened, freeing the buttons for the next
                // build.
                SwingUtilities.invokeLater(() -> {
                    process = null;
                    runBtn.setEnabled(true);
                    uploadBtn.setEnabled(true);
                    stopBtn.setEnabled(false);
                });
            }
        }, "evia-fpga-build");
        t.setDaemon(true);
        t.start();
    }

    /**
     * Build the generated code for the board with its toolchain; with
     * {@code upload} also send it to the board.
     */
    private void buildForBoard(boolean upload) {
        // Android is dispatched before the busy check; buildAndroid does not use the process
        // field.
        if (target.lang() == Target.Lang.ANDROID) { buildAndroid(upload); return; }
        // Any running process blocks a second build.
        if (process != null) return;
        if (target.lang().fpga()) { buildFpga(upload); return; }
        String code = codePane.getText();
        Target chosen = target;
        Board board = Settings.board(chosen.lang());
        String port = Settings.serialPort();
        boolean viaOpenocd = board.isStm32();
        // Which uploads need a port: STM32 boards only if the STM32 upload template contains
        // {device}; PIC32 only if its template does; AVR and other Arduino boards always.
        boolean needsPort = viaOpenocd ? Settings.stm32Upload().contains("{device}")
                : chosen.lang() != Target.Lang.PIC32
                        || Settings.pic32Upload().contains("{device}");
        // The port is asked for only when uploading without one stored; cancelling or a blank
        // answer aborts before anything runs.
        if (upload && port.isBlank() && needsPort) {
            port = JOptionPane.showInputDialog(this,
                    "Serial port of the " + board.display + " (e.g. "
                            + (ExternalEditor.WINDOWS ? "COM3" : "/dev/ttyACM0") + "):",
                    "Upload", JOptionPane.QUESTION_MESSAGE);
            if (port == null || port.isBlank()) return;
            // Stored, so the next upload does not ask again.
            Settings.setSerialPort(port);        // remember for the next upload
        }
        // Trimmed once here; for a build without upload it may stay empty.
        String thePort = port.trim();
        output.setText("");
        runBtn.setEnabled(false);
        uploadBtn.setEnabled(false);
        stopBtn.setEnabled(true);
        Thread t = new Thread(() -> {
            String tool = null;
            try {
                Path dir = Files.createTempDirectory("evia-board");
                java.util.List<java.util.List<String>> steps = new java.util.ArrayList<>();
                // arduino-cli wants the sketch file named like its folder, so the code goes to
                // program/program.ino and the build output to a separate build folder.
                if (chosen.lang() == Target.Lang.ARDUINO) {
                    Path sketch = dir.resolve("program");
                    Files.createDirectories(sketch);
                    Files.writeString(sketch.resolve("program.ino"), code, StandardCharsets.UTF_8);
                    String cli = Settings.arduinoCli();
                    tool = cli;
                    steps.add(java.util.List.of(cli, "compile", "--fqbn", board.fqbn,
                            "--output-dir", dir.resolve("build").toString(), sketch.toString()));
                    // Arduino sketches for STM32 boards upload through the OpenOCD template, using
                    // the elf, hex and bin files that arduino-cli names after the sketch file.
                    if (upload && viaOpenocd) {
                        Path b = dir.resolve("build");
                        steps.add(stm32Upload(board, b.resolve("program.ino.elf"),
                                b.resolve("program.ino.hex"), b.resolve("program.ino.bin"), thePort));
                    } else if (upload) {
                        steps.add(java.util.List.of(cli, "upload", "--fqbn", board.fqbn, "-p", thePort,
                                "--input-dir", dir.resolve("build").toString(), sketch.toString()));
                    }
                } else if (chosen.lang() == Target.Lang.PIC32) {
                    Path src = dir.resolve("program.c");
                    Path elf = dir.resolve("program.elf");
                    Path hex = dir.resolve("program.hex");
                    Files.writeString(src, code, StandardCharsets.UTF_8);
                    String gcc = Settings.xc32();
                    tool = gcc;
                    // Compiles and links in one call for the board's PIC32 chip, with a heap size
                    // of 2048 bytes given to the linker, then converts the elf with bin2hex from
                    // the compiler's folder.
                    steps.add(java.util.List.of(gcc, "-mprocessor=" + board.pic,
                            "-std=gnu99", "-Os", "-Wall", "-Wextra",
                            "-Wl,--defsym=_min_heap_size=2048", "-o", elf.toString(),
                            src.toString(), "-lm"));
                    steps.add(java.util.List.of(sibling(gcc, "bin2hex"), elf.toString()));
                    if (upload) {
                        var u = new java.util.ArrayList<String>();
                        // The upload template is split into tokens, and {hex}, {device} and {chip}
                        // are substituted in each token.
                        for (String part : Settings.split(Settings.pic32Upload()))
                            u.add(part.replace("{hex}", hex.toString())
                                    .replace("{device}", thePort).replace("{chip}", board.pic));
                        steps.add(u);
                    }
                } else if (chosen.lang() == Target.Lang.STM32) {
                    Path src = dir.resolve("program.c");
                    Path elf = dir.resolve("program.elf");
                    Path hex = dir.resolve("program.hex");
                    Path bin = dir.resolve("program.bin");
                    Path ld = dir.resolve("stm32.ld");
                    Files.writeString(src, code, StandardCharsets.UTF_8);
                    // The linker script comes from Stm32Runtime for the board's chip and is
                    // written beside the source before the compile step that uses it.
                    Files.writeString(ld, Stm32Runtime.linkerScript(board.stm32),
                            StandardCharsets.UTF_8);
                    String gcc = Settings.armGcc();
                    tool = gcc;
                    steps.add(Stm32Runtime.gcc(board.stm32, gcc, src.toString(),
                            elf.toString(), ld.toString()));
                    steps.add(java.util.List.of(sibling(gcc, "objcopy"), "-O", "ihex",
                            elf.toString(), hex.toString()));
                    steps.add(java.util.List.of(sibling(gcc, "objcopy"), "-O", "binary",
                            elf.toString(), bin.toString()));
                    // size prints the flash and RAM use into the console; a nonzero exit there
                    // also ends the build.
                    steps.add(java.util.List.of(sibling(gcc, "size"), elf.toString()));
                    if (upload) steps.add(stm32Upload(board, elf, hex, bin, thePort));
                } else {
                    Path src = dir.resolve("program.c");
                    Path elf = dir.resolve("program.elf");
                    Path hex = dir.resolve("program.hex");
                    Files.writeString(src, code, StandardCharsets.UTF_8);
                    String gcc = Settings.avrGcc();
                    tool = gcc;
                    // F_CPU is fixed at 16 MHz for the AVR build.
                    steps.add(java.util.List.of(gcc, "-mmcu=" + board.mcu, "-DF_CPU=16000000UL",
                            "-std=gnu11", "-Os", "-Wall", "-Wextra", "-o", elf.toString(),
                            src.toString(), "-lm"));
                    // -R .eeprom keeps the EEPROM section out of the flash image that avrdude
                    // writes.
                    steps.add(java.util.List.of(sibling(gcc, "objcopy"), "-O", "ihex",
                            "-R", ".eeprom", elf.toString(), hex.toString()));
                    steps.add(java.util.List.of(sibling(gcc, "size"), elf.toString()));
                    if (upload) {
                        var u = new java.util.ArrayList<>(java.util.List.of(
                                Settings.avrdude(), "-p", board.mcu, "-c"));
                        // The board's programmer setting may hold several words, so it is split
                        // into separate arguments after -c.
                        u.addAll(Settings.split(board.programmer));
                        // -D skips the chip erase, and flash:w:<hex>:i writes the Intel hex file
                        // into flash.
                        u.addAll(java.util.List.of("-P", thePort, "-D",
                                "-U", "flash:w:" + hex + ":i"));
                        steps.add(u);
                    }
                }
                lastOutput.setLength(0);   // an earlier compile's output must not reach the first step's check
                for (java.util.List<String> cmd : steps) {
                    // tool follows the command being run, so the help after an I/O error fits the
                    // tool that could not start; a missing avrdude on an Arduino target shows the
                    // AVR hints instead of the arduino-cli hints.
                    if (cmd.get(0).equals(Settings.avrdude())) tool = Settings.avrdude();
                    if (cmd.get(0).equals(Settings.openocd())) tool = Settings.openocd();
                    append("$ " + String.join(" ", cmd) + "\n");
                    int rc = runProcess(new ProcessBuilder(cmd).directory(dir.toFile()), false);
                    if (rc != 0) {
                        append(">> failed (exit code " + rc + ")\n");
                        // An Arduino step whose output says "not found" gets the arduino-cli
                        // install hints.
                        if (chosen.lang() == Target.Lang.ARDUINO
                                && lastOutput.toString().contains("not found"))
                            append(installHelp(true));
                        return;
                    }
                    // Cleared after each successful step, so the check above sees only the failing
                    // step's output.
                    lastOutput.setLength(0);
                }
                // The port is named only when one was used; templates without {device} may leave
                // it empty.
                append(upload
                        ? ">> uploaded to the " + board.display
                                + (thePort.isEmpty() ? "" : " on " + thePort)
                                + ". Open a serial monitor at 115200 baud to see Print and answer Input.\n"
                        : ">> built for the " + board.display + ". Upload sends it to the board.\n");
            } catch (IOException e) {
                // STM32 hints when the board is an STM32 and either the target is STM32 C or
                // OpenOCD failed; PIC32 hints for PIC32; otherwise the arduino-cli hints, or the
                // AVR hints when avrdude failed or the target is bare AVR C.
                append(">> " + e.getMessage() + "\n" + (
                        board.isStm32() && (chosen.lang() == Target.Lang.STM32
                                || Settings.openocd().equals(tool)) ? STM32_HELP
                        : chosen.lang() == Target.Lang.PIC32 ? PIC32_HELP
                        : installHelp(chosen.lang() == Target.Lang.ARDUINO
                                && !Settings.avrdude().equals(tool))));
            } catch (InterruptedException e) {
                append(">> stopped\n");
            } finally {
                SwingUtilities.invokeLater(() -> {
                    process = null;
                    runBtn.setEnabled(true);
                    uploadBtn.setEnabled(true);
                    stopBtn.setEnabled(false);
                });
            }
        }, "evia-board-build");
        t.setDaemon(true);
        t.start();
    }

    /** A tool of the same toolchain next to gcc, e.g. objcopy or size, with gcc's prefix. */
    private static String sibling(String gcc, String tool) {
        // The last '/' or '\' separates folder and name, and "gcc" is replaced only in the name:
        // "/opt/avr/bin/avr-gcc" with "objcopy" gives "/opt/avr/bin/avr-objcopy". Without a
        // separator slash is -1 and the prefix is empty, so "xc32-gcc" gives "xc32-bin2hex".
        int slash = Math.max(gcc.lastIndexOf('/'), gcc.lastIndexOf('\\'));
        String name = gcc.substring(slash + 1).replace("gcc", tool);
        return gcc.substring(0, slash + 1) + name;
    }

    /** The STM32 upload command from the Settings template, tokens substituted. */
    private static java.util.List<String> stm32Upload(Board board, Path elf, Path hex,
            Path bin, String port) {
        var u = new java.util.ArrayList<String>();
        // Each template token gets {openocd}, {target}, {elf}, {hex}, {bin} and {device} replaced.
        for (String part : Settings.split(Settings.stm32Upload())) {
            // Paths get forward slashes; inside an OpenOCD Tcl command a path
            // with spaces is also put in braces.
            boolean inTcl = !part.matches("\\{(elf|hex|bin)\\}");
            u.add(part.replace("{openocd}", Settings.openocd())
                    .replace("{target}", board.stm32.openocdTarget())
                    .replace("{elf}", tclPath(elf, inTcl))
                    .replace("{hex}", tclPath(hex, inTcl))
                    .replace("{bin}", tclPath(bin, inTcl))
                    .replace("{device}", port));
        }
        return u;
    }

    private static String tclPath(Path p, boolean inTcl) {
        // Example: "C:\My Files\program.elf" becomes "C:/My Files/program.elf", and inside a Tcl
        // token "{C:/My Files/program.elf}"; a path without spaces is never braced.
        String s = p.toString().replace('\\', '/');
        return inTcl && s.contains(" ") ? "{" + s + "}" : s;
    }

    private static String installHelp(boolean arduino) {
        // %s is filled with the ESP32 core index URL from Settings.
        if (arduino) return (">> Arduino sketches build with arduino-cli (https://arduino.github.io/arduino-cli/):\n"
                + "     arduino-cli core install arduino:avr\n"
                + "     arduino-cli core install esp32:esp32 --additional-urls %s\n"
                + "   then set its path in Settings if it isn't on PATH. For the ESP32 boards, Settings > ESP32 core > Install\n"
                + "   runs the second line for you.\n").formatted(Settings.esp32Index());
        // Bare-metal AVR hints, shown when the target is not an Arduino sketch or when avrdude was
        // the failing tool.
        return """
                >> Bare-metal AVR C builds with avr-gcc and avr-libc, uploads with avrdude:
                     Linux:   sudo apt install gcc-avr avr-libc avrdude
                     macOS:   brew tap osx-cross/avr && brew install avr-gcc avrdude
                     Windows: an avr-gcc build (e.g. github.com/ZakKemble/avr-gcc-build) and avrdude (github.com/avrdudes/avrdude)
                   then set their paths in Settings if they aren't on PATH.
                """;
    }

    private void compileAndRun() {
        // Any running process blocks a second run.
        if (process != null)
            return;
        // Dispatch order: boards only build, then Python, Android and the JVM languages take their
        // own paths, and the rest compile with the configured command.
        if (target.embedded()) { buildForBoard(false); return; }   // compiled to the board, never run here
        if (target.lang().python()) { runPython(); return; }
        if (target.lang() == Target.Lang.ANDROID) { buildAndroid(false); return; }
        if (target.lang().jvm()) { runJvm(); return; }
        String code = codePane.getText();
        String command = Settings.commandFor(target);
        // Taken here, as show() may change the name and target while the compile runs. For
        // example, "My game!" becomes "My_game_" plus the target's extension.
        String srcName = baseName.replaceAll("[^A-Za-z0-9_-]", "_") + target.ext();
        output.setText("");
        runBtn.setEnabled(false);
        stopBtn.setEnabled(true);
        Thread t = new Thread(() -> {
            try {
                Path dir = Files.createTempDirectory("evia-cpp");
                Path src = dir.resolve(srcName);
                // The executable gets ".exe" on Windows, so the {exe} path is runnable there as
                // given.
                Path exe = dir.resolve(ExternalEditor.WINDOWS ? "program.exe" : "program");
                Files.writeString(src, code, StandardCharsets.UTF_8);

                java.util.List<String> cmd = new java.util.ArrayList<>();
                // The command is split into tokens first, so a {src} or {exe} path with spaces
                // stays one argument.
                for (String tok : Settings.split(command))
                    cmd.add(tok.replace("{src}", src.toString()).replace("{exe}", exe.toString()));
                append("$ " + String.join(" ", cmd) + "\n");

                // Cleared so the missing-toolchain check reads only this compile's output.
                lastOutput.setLength(0);
                // The compiler runs non-interactively with stdin closed; the built program below
                // runs interactively with the input field.
                int rc = runProcess(new ProcessBuilder(cmd).directory(dir.toFile()), false);
                if (rc != 0) {
                    append(">> compilation failed (exit code " + rc + ")\n");
                    // A failed compile whose output looks like a missing C++ standard library
                    // offers the toolchain setup.
                    if (ToolchainInstaller.looksLikeMissingToolchain(lastOutput.toString()))
                        toolchainMissing();
                    return;
                }
                append(">> compiled, running...\n\n");
                // The program runs in the temp directory, so any files it writes by relative path
                // land there.
                rc = runProcess(new ProcessBuilder(exe.toString()).directory(dir.toFile()), true);
                append("\n>> program exited with code " + rc + "\n");
            } catch (IOException e) {
                append(">> " + e.getMessage() + "\n");
                if (ToolchainInstaller.supported()) {
                    toolchainMissing();
                } else {
                    append(">> Install LLVM/Clang 23 and put clang++ on PATH,\n"
                           + "   or change the compiler in Settings.\n");
                }
            } catch (InterruptedException e) {
                append(">> stopped\n");
            } finally {
                // Besides the process field and buttons, this also drops stdin and disables the
                // input field, which runProcess opened for the program.
                SwingUtilities.invokeLater(() -> {
                    process = null;
                    stdin = null;
                    inputField.setEnabled(false);
                    runBtn.setEnabled(true);
                    stopBtn.setEnabled(false);
                });
            }
        }, "evia-compile-run");
        t.setDaemon(true);
        t.start();
    }

    /** The status line for the JVM targets: the JDK, kotlinc and, for Android, the Android SDK. */
    private void checkJvmTools() {
        // The JDK lookup, the version probes and the Android SDK check run off the event thread;
        // only the label is touched on it.
        Target.Lang lang = target.lang();
        compilerLabel.setText(Text.t("Checking the JDK..."));
        compilerLabel.setForeground(Theme.muted());
        Object token = Settings.newCheck(compilerLabel);
        Thread t = new Thread(() -> {
            Path jdk = Settings.jdkHome();
            boolean haveJdk = jdk != null && Files.isRegularFile(Settings.jdkProgram(jdk, "javac"));
            int v = haveJdk ? Settings.jdkVersion(jdk) : 0;
            // Java targets skip kotlinc with an empty string; a null from kotlincVersion counts as
            // kotlinc missing.
            String kotlin = lang == Target.Lang.JAVA ? "" : Settings.kotlincVersion();
            java.util.List<String> missing = (lang == Target.Lang.ANDROID) ? AndroidBuild.missing() : java.util.List.of();
            SwingUtilities.invokeLater(() -> {
                if (!Settings.isLatestCheck(compilerLabel, token)) return;
                // The first missing tool decides the message: JDK, then kotlinc, then the Android
                // SDK.
                if (!haveJdk) {
                    compilerLabel.setText(Text.t("No JDK found - Settings > Java and Kotlin > Get"));
                    compilerLabel.setForeground(Theme.error());
                } else if (kotlin == null) {
                    compilerLabel.setText("JDK " + v + Text.t(", no kotlinc - Settings > Java and Kotlin > Get"));
                    compilerLabel.setForeground(Theme.error());
                } else if (!missing.isEmpty()) {
                    compilerLabel.setText("JDK " + v + Text.t(", no Android SDK - Settings > Android > Get Android SDK..."));
                    compilerLabel.setForeground(Theme.error());
                } else {
                    java.nio.file.Path sdk = Settings.androidSdk();
                    // A version of 0 is shown as bare "JDK"; for Android the folder name holding
                    // the platform jar is shown as the platform.
                    compilerLabel.setText("JDK " + (v == 0 ? "" : v)
                            + (kotlin.isEmpty() ? "" : ", Kotlin " + kotlin)
                            + (lang == Target.Lang.ANDROID ? ", Android "
                                    + AndroidBuild.platformJar(sdk).getParent().getFileName() : ""));
                    compilerLabel.setForeground(Theme.ok());
                }
            });
        }, "evia-jvm-check");
        t.start();
    }

    /**
     * Compile the generated program with the JDK (javac, or kotlinc into a
     * jar) and run it in the output pane.
     */
    private void runJvm() {
        String code = codePane.getText();
        boolean kotlin = target.lang() == Target.Lang.KOTLIN;
        output.setText("");
        runBtn.setEnabled(false);
        stopBtn.setEnabled(true);
        Thread t = new Thread(() -> {
            try {
                java.nio.file.Path jdk = Settings.jdkHome();
                // The JDK is checked again here, since it may have gone since the status check.
                if (jdk == null || !java.nio.file.Files.isRegularFile(Settings.jdkProgram(jdk, "javac"))) {
                    append(">> No JDK was found. Settings > Java and Kotlin: Get downloads one (Eclipse Temurin),\n" +
                           "   or install JDK 17 or newer and click Detect.\n");
                    return;
                }
                String javaExe = Settings.jdkProgram(jdk, "java").toString();
                // Java and Kotlin get differently named temp directories; each run uses a new one.
                java.nio.file.Path dir = java.nio.file.Files.createTempDirectory(kotlin ? "evia-kotlin" : "evia-java");
                java.util.List<String> compile, run;
                if (kotlin) {
                    java.nio.file.Path src = dir.resolve("program.kt");
                    java.nio.file.Files.writeString(src, code, java.nio.charset.StandardCharsets.UTF_8);
                    String kotlinc = Settings.kotlinc();
                    // A path to an existing file is one element even when it contains
                    // spaces; anything else is split into command tokens.
                    boolean oneFile;
                    // A setting that is not a valid path, such as a command line with characters
                    // illegal in a path, counts as a command to split.
                    try { oneFile = java.nio.file.Files.isRegularFile(java.nio.file.Path.of(kotlinc)); }
                    catch (java.nio.file.InvalidPathException e) { oneFile = false; }
                    compile = new java.util.ArrayList<>(oneFile ? java.util.List.of(kotlinc) : Settings.split(kotlinc));
                    // kotlinc packs the program together with the Kotlin runtime into one jar,
                    // which then runs with plain java -jar.
                    compile.addAll(java.util.List.of(src.toString(), "-include-runtime", "-d",
                            dir.resolve("program.jar").toString()));
                    run = java.util.List.of(javaExe, "-jar", dir.resolve("program.jar").toString());
                } else {
                    // Named Program.java because javac requires a public class to live in a file
                    // of the same name, and the program is run as class Program.
                    java.nio.file.Path src = dir.resolve("Program.java");
                    java.nio.file.Files.writeString(src, code, java.nio.charset.StandardCharsets.UTF_8);
                    compile = java.util.List.of(Settings.jdkProgram(jdk, "javac").toString(), "-encoding", "UTF-8",
                            "-d", dir.resolve("classes").toString(), src.toString());
                    run = java.util.List.of(javaExe, "-cp", dir.resolve("classes").toString(), "Program");
                }
                append("$ " + String.join(" ", compile) + "\n");
                ProcessBuilder pb = new ProcessBuilder(compile);
                pb.directory(dir.toFile());
                // JAVA_HOME points at the same JDK that later runs the program, so the compiler's
                // launcher uses it as well.
                pb.environment().put("JAVA_HOME", jdk.toString());
                lastOutput.setLength(0);
                int rc;
                // Failing to start the compiler is caught separately so the message can name javac
                // or kotlinc and, for Kotlin, say how to get it.
                try {
                    rc = runProcess(pb, false);
                } catch (IOException e) {
                    append(">> " + (kotlin ? "kotlinc" : "javac") + " could not be started: " + e.getMessage() + "\n" +
                           (kotlin ? ">> Settings > Java and Kotlin: Get downloads the Kotlin compiler.\n" : ""));
                    return;
                }
                // A compile error ends the run here; the finally block still frees the buttons.
                if (rc != 0) { append(">> compilation failed (exit code " + rc + ")\n"); return; }
                append(">> compiled, running...\n\n");
                rc = runProcess(new ProcessBuilder(run).directory(dir.toFile()), true);
                append("\n>> program exited with code " + rc + "\n");
            } catch (IOException e) {
                append(">> " + e.getMessage() + "\n");
            } catch (InterruptedException e) {
                append(">> stopped\n");
            } finally {
                SwingUtilities.invokeLater(() -> {
                    process = null;
                    stdin = null;
                    inputField.setEnabled(false);
                    runBtn.setEnabled(true);
                    stopBtn.setEnabled(false);
                });
            }
        }, "evia-jvm-run");
        t.setDaemon(true);
        t.start();
    }

    private void buildAndroid(boolean install) {
        String code = codePane.getText();
        // The package is read from the generated code and checked before the tools.
        String pkg = AndroidBuild.packageOf(code);
        String name = Settings.androidAppName();
        // Without a supplier the project goes to Android/<name> under the default project folder;
        // characters other than letters, digits, '_', ' ' and '-' become '_', so "My app!" becomes
        // "My app_".
        java.nio.file.Path dir = androidDir != null ? androidDir.get()
                : Project.defaultParent().resolve("Android")
                        .resolve(baseName.replaceAll("[^A-Za-z0-9_ -]", "_"));
        output.setText("");
        // The package line is checked before the tools.
        if (pkg == null || !AndroidBuild.validPackage(pkg)) {
            append(">> MainActivity.kt has no valid package line (package am.evia.something): generate the code again\n");
            return;
        }
        java.util.List<String> missing = AndroidBuild.missing();
        if (!missing.isEmpty()) {
            append(">> To build an Android app, EVIA Paradigma needs:\n");
            for (String m : missing) append("   - " + m + "\n");
            // The question is asked on a later event turn; the page that opens depends on whether
            // the first missing item is the Android SDK.
            SwingUtilities.invokeLater(() -> {
                int choice = JOptionPane.showConfirmDialog(this,
                        Text.t("Open the Settings page to get what is missing?"),
                        Text.t("Android"), JOptionPane.YES_NO_OPTION);
                if (choice == JOptionPane.YES_OPTION) {
                    Settings.showDialog(this, missing.get(0).startsWith("the Android SDK")
                            ? Settings.Page.ANDROID : Settings.Page.JVM);
                    // After the Settings dialog closes, the status line is checked again for
                    // whatever was installed.
                    checkCompiler();
                }
            });
            return;
        }
        // Only Run and Upload are disabled: the Android build sets no process, so Stop stays off
        // and cannot end it.
        runBtn.setEnabled(false);
        uploadBtn.setEnabled(false);
        Thread t = new Thread(() -> {
            try {
                AndroidBuild.writeProject(code, dir, pkg, name);
                append(">> project: " + dir + "\n");
                // The build's output lines stream into the console while it runs; the APK path
                // comes back for the install step.
                java.nio.file.Path apk = AndroidBuild.build(dir, pkg, name, line -> append(line + "\n"));
                if (install) {
                    // Installs on the device chosen in Settings, and the message says the app was
                    // also started.
                    AndroidBuild.install(apk, pkg, Settings.androidDevice(), line -> append(line + "\n"));
                    append(">> installed and started " + pkg + " on the phone\n");
                } else {
                    append(">> built. Install on Phone puts it on a phone connected by USB (or copy the APK to the phone).\n"
                            + ">> The folder is an Android Studio project as well: File > Open, then Run.\n");
                }
            } catch (IOException e) {
                append(">> " + e.getMessage() + "\n");
            } catch (InterruptedException e) {
                append(">> stopped\n");
            } finally {
                // Unlike the other workers this cleanup leaves process and stopBtn alone, as this
                // path never set them.
                SwingUtilities.invokeLater(() -> {
                    runBtn.setEnabled(true);
                    uploadBtn.setEnabled(true);
                });
            }
        }, "evia-android-build");
        t.setDaemon(true);
        t.start();
    }

    private void runPython() {
        String code = codePane.getText();
        // Read on the event thread before the worker starts, and named in the error text if Python
        // cannot be started.
        String command = Settings.pythonCommand();
        output.setText("");
        runBtn.setEnabled(false);
        stopBtn.setEnabled(true);
        Thread t = new Thread(() -> {
            try {
                Path dir = Files.createTempDirectory("evia-py");
                // A fixed name, as a program called like a module it imports (numbers, re) would shadow that module.
                Path src = dir.resolve("program.py");
                Files.writeString(src, code, StandardCharsets.UTF_8);
                // The command may carry its own arguments: "py -3" becomes ["py", "-3"] before -u
                // and the script path are added.
                java.util.List<String> cmd = new java.util.ArrayList<>(Settings.split(command));
                cmd.add("-u");   // unbuffered, so prompts show up at once
                cmd.add(src.toString());
                append("$ " + String.join(" ", cmd) + "\n\n");
                ProcessBuilder pb = new ProcessBuilder(cmd).directory(dir.toFile());
                // Both variables make the program's console I/O UTF-8, matching the UTF-8 reader
                // and writer in runProcess.
                pb.environment().put("PYTHONIOENCODING", "utf-8");
                pb.environment().put("PYTHONUTF8", "1");   // UTF-8 mode
                // Runs interactively, so the input field is enabled for input() calls.
                int rc = runProcess(pb, true);
                append("\n>> program exited with code " + rc + "\n");
            } catch (IOException e) {
                // Reached mainly when the Python command cannot be started, hence the install
                // hint.
                append(">> " + e.getMessage() + "\n"
                        + ">> Python 3 was not found as '" + command + "'. Install it from https://www.python.org/downloads/\n"
                        + "   (on Windows the installer's py launcher is found by itself), or set its command in Settings.\n");
            } catch (InterruptedException e) {
                append(">> stopped\n");
            } finally {
                SwingUtilities.invokeLater(() -> {
                    process = null;
                    stdin = null;
                    inputField.setEnabled(false);
                    runBtn.setEnabled(true);
                    stopBtn.setEnabled(false);
                });
            }
        }, "evia-python-run");
        t.setDaemon(true);
        t.start();
    }

    private int runProcess(ProcessBuilder pb, boolean interactive) throws IOException, InterruptedException {
        // stderr is merged into stdout, so errors and output appear in the console in the order
        // they were written.
        pb.redirectErrorStream(true);
        Process p = pb.start();
        // Published for stop() and as the busy flag; the worker's finally block clears it.
        process = p;
        if (interactive) {
            // Interactive runs keep stdin open for sendInput, and the input field is enabled on
            // the event thread.
            stdin = new java.io.OutputStreamWriter(p.getOutputStream(), StandardCharsets.UTF_8);
            SwingUtilities.invokeLater(() -> {
                inputField.setEnabled(true);
                inputField.requestFocusInWindow();
            });
        } else {
            // With stdin closed, a tool that reads input gets end of file instead of hanging.
            p.getOutputStream().close();   // compilers must not wait for input
        }
        try (Reader r = new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8)) {
            char[] buf = new char[4096];
            int n;
            // Reads until end of stream, which comes when the process exits or is killed by
            // stop().
            while ((n = r.read(buf)) > 0) {
                String chunk = new String(buf, 0, n);
                // Only non-interactive output is kept, and appending stops once the buffer reaches
                // 100000 chars; one chunk can take it past that by up to 4096.
                if (!interactive && lastOutput.length() < 100_000)
                    lastOutput.append(chunk);
                append(chunk);
            }
        }
        // The stream has ended, so this mostly just collects the exit code; a killed process
        // returns a nonzero code.
        return p.waitFor();
    }

    /**
     * clang++ is installed but has no C++ standard library to compile against,
     * which is the normal case on Windows. Offer to set up llvm-mingw, which
     * brings its own and needs no Visual Studio.
     */
    private void toolchainMissing() {
        // Without a supported installer only a hint is printed.
        if (!ToolchainInstaller.supported()) {
            append(">> Clang found no C++ standard library. Install libc++ or libstdc++ (e.g. g++) for your system.\n");
            return;
        }
        append("\n>> Clang can't find a C++ standard library. On Windows Clang needs one:\n"
                + "   EVIA Paradigma can set up llvm-mingw (Clang + libc++ + Windows headers,\n"
                + "   no Visual Studio needed) in " + ToolchainInstaller.home() + "\n");
        // Called from a worker thread, so the dialog is put on the event thread.
        SwingUtilities.invokeLater(() -> {
            int r = JOptionPane.showConfirmDialog(this,
                    "<html>Clang can't find a C++ standard library.<br><br>"
                    + "Download and set up <b>llvm-mingw</b> now?<br>"
                    + "It's Clang with its own C++ library and Windows headers. No Visual Studio needed,<br>"
                    + "no admin rights, and it doesn't change your PATH.</html>",
                    "Set up Clang", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
            // After a successful setup the status is refreshed and the compile starts again.
            if (r == JOptionPane.YES_OPTION && ToolchainInstaller.install(this)) {
                checkCompiler();
                compileAndRun();
            }
        });
    }

    private void sendInput() {
        // Enter does nothing when no interactive program runs.
        if (stdin == null) return;
        String line = inputField.getText();
        inputField.setText("");
        append(line + "\n");   // echo, since the program received it silently
        try {
            // The newline ends the line for the program's line reads, and flush delivers it at
            // once instead of leaving it in the writer's buffer.
            stdin.write(line + "\n");
            stdin.flush();
        } catch (IOException e) {
            append(">> could not send input: " + e.getMessage() + "\n");
        }
    }

    private void stop() {
        // Read once into a local, so the null check and the kill act on the same process even if
        // the worker clears the field meanwhile.
        Process p = process;
        if (p != null)
            p.destroyForcibly();
    }

    /**
     * Callable from any thread; pieces reach the console in call order, and moving the caret to
     * the end keeps the newest output in view.
     */
    private void append(String s) {
        SwingUtilities.invokeLater(() -> {
            output.append(s);
            output.setCaretPosition(output.getDocument().getLength());
        });
    }
}
