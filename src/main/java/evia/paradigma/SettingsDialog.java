/*
 * A modal window that builds one tab per settings page, lays each page out as a grid of label,
 * control and button rows, and keeps every text row in a map keyed by its settings key. Once all
 * pages are built, each row's starting text is copied into a snapshot. Save writes only the rows
 * whose text now differs from that snapshot, and compares the other controls against the current
 * settings. Get and Install actions go through fetch and use, which store the value at once and
 * update the snapshot, so Save does not write it a second time. Status lines under the compiler
 * and JDK rows are refreshed through checkAll.
 */
package evia.paradigma;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * The Settings window: a tab per page, a row per setting showing what is used now. A field left as
 * it was is not saved, so a default stays a default and is worked out again on every read; a
 * cleared field goes back to the default. Get and Install save what they bring at once.
 */
final class SettingsDialog {
    /**
     * The modal dialog; it is also the parent of every chooser, message and installer opened from
     * the rows.
     */
    private final JDialog d;
    private final JTabbedPane tabs = new JTabbedPane();
    /** The text rows by settings key, and the text each showed when the window opened. */
    private final Map<String, JTextField> fields = new LinkedHashMap<>();
    /**
     * Filled once after all pages are built, and updated by use and getAndroidSdk; save compares
     * against it, so every key in fields must also have an entry here.
     */
    private final Map<String, String> shown = new HashMap<>();
    /**
     * The panel and the next grid row that add fills; the constructor resets both before each page
     * is built.
     */
    private JPanel page;
    private int y;

    private final JComboBox<Text.Lang> language = new JComboBox<>(Text.Lang.values());
    private final JComboBox<String> theme = new JComboBox<>(new String[] {Text.t("Light"), Text.t("Dark")});
    private final JCheckBox vimKeys = new JCheckBox(Text.t("Vim keys in the code viewer and the code fields"));
    private final JCheckBox wheelZooms = new JCheckBox(Text.t("The mouse wheel zooms the canvas (Ctrl or Shift scrolls)"));
    /**
     * Editable, so it holds either a SerialPorts.Port from a scan or text the user typed; portName
     * handles both.
     */
    private final JComboBox<Object> port = new JComboBox<>();
    private final JComboBox<String> pic32Net = new JComboBox<>(new String[] {
            Text.t("UART: a WiFi module with AT firmware on UART2 (every chip)"),
            Text.t("Ethernet: the chip's own port through Harmony TCP/IP (MX695/MX795)")});
    private final JCheckBox openSourceArtix =
            new JCheckBox(Text.t("Artix-7 with the open-source openXC7 tools instead of Vivado"));
    private final JTextField repo = new JTextField(Packages.repo());
    /**
     * A single space gives each label a line of height before checkAll fills it in.
     */
    private final JLabel cStatus = new JLabel(" "), cppStatus = new JLabel(" "), pyStatus = new JLabel(" ");
    private final JLabel jdkStatus = new JLabel(" ");

    /** A C and a C++ target: the compile commands are shown with {std} for the standard. */
    private static final Target C = new Target(Target.Lang.C17, Target.DEFAULT.flow(), Target.DEFAULT.values());
    /**
     * CPP is the default target unchanged, while C reuses its flow and values and only switches to
     * C17.
     */
    private static final Target CPP = Target.DEFAULT;

    /**
     * The dialog is application-modal, so this call returns only after the window is disposed by
     * Save, Cancel or closing.
     */
    static void show(Component parent, Settings.Page open) {
        new SettingsDialog(parent).open(open);
    }

    private SettingsDialog(Component parent) {
        // With no parent the dialog has no owner; a Window is used directly, and any other
        // component supplies its window ancestor.
        Window owner = parent == null ? null
            : parent instanceof Window w ? w : SwingUtilities.getWindowAncestor(parent);
        d = new JDialog(owner, Text.t("Settings"), Dialog.ModalityType.APPLICATION_MODAL);
        AppIcon.apply(d);
        d.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        // Tabs are added in Settings.Page.values() order, so a page's tab index equals its
        // ordinal, which open relies on.
        for (Settings.Page p : Settings.Page.values()) {
            page = new JPanel(new GridBagLayout());
            y = 0;
            build(p);
            JPanel top = new JPanel(new BorderLayout());
            // Placing the page at NORTH keeps the rows at their preferred height at the top
            // instead of stretching them over the tab.
            top.setBorder(BorderFactory.createEmptyBorder(10, 12, 10, 12));
            top.add(page, BorderLayout.NORTH);
            tabs.addTab(Text.t(p.title), top);
        }
        // This must come after the loop so that every page's rows exist; a default worked out for
        // display ends up in the snapshot, so leaving it untouched never saves it.
        for (var e : fields.entrySet()) shown.put(e.getKey(), e.getValue().getText());

        JButton save = new JButton(Text.t("Save"));
        JButton cancel = new JButton(Text.t("Cancel"));
        save.addActionListener(e -> save());
        cancel.addActionListener(e -> d.dispose());
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 6, 0));
        buttons.setBorder(BorderFactory.createEmptyBorder(0, 12, 10, 12));
        buttons.add(save);
        buttons.add(cancel);
        JPanel p = new JPanel(new BorderLayout(0, 8));
        p.add(tabs, BorderLayout.CENTER);
        p.add(buttons, BorderLayout.SOUTH);
        d.setContentPane(p);
        // Enter anywhere in the dialog triggers Save.
        d.getRootPane().setDefaultButton(save);
    }

    /**
     * Selecting by ordinal works only because the constructor added one tab per page in
     * declaration order.
     */
    private void open(Settings.Page p) {
        tabs.setSelectedIndex(p.ordinal());
        d.pack();
        // The width is raised to at least 820 pixels, while the packed height is kept.
        d.setSize(Math.max(d.getWidth(), 820), d.getHeight());
        d.setLocationRelativeTo(d.getOwner());
        // Every page is built by now, so the cCompiler, cppCompiler, python and jdk rows that
        // checkAll reads all exist.
        checkAll();
        d.setVisible(true);
    }

    /**
     * Each case loads its non-text controls from the current settings and then adds its rows from
     * top to bottom in the order shown.
     */
    private void build(Settings.Page p) {
        switch (p) {
            case GENERAL -> {
                language.setSelectedItem(Settings.uiLanguage());
                theme.setSelectedIndex(Theme.dark() ? 1 : 0);
                vimKeys.setSelected(Settings.vimKeys());
                wheelZooms.setSelected(Settings.wheelZooms());
                add(Text.t("Language"), language);
                note(Text.t("The language applies to windows opened after saving."));
                add(Text.t("Theme"), theme);
                add("", vimKeys);
                add("", wheelZooms);
                row(Text.t("Editor command"), "editorCommand", Settings.editorCommand());
                note(Text.t("The external editor; {file} stands for the file."));
                port.setEditable(true);
                scanPorts();
                // Because the box is editable, a saved port that the scan did not find is still
                // shown as text.
                port.setSelectedItem(Settings.serialPort());
                add(Text.t("Serial port"), port, button(Text.t("Scan"), this::scanPorts));
            }
            case COMPILERS -> {
                JTextField c = row(Text.t("C compiler"), "cCompiler", compileCommand(C));
                add("", cStatus);
                JTextField cpp = row(Text.t("C++ compiler"), "cppCompiler", compileCommand(CPP));
                add("", cppStatus);
                note(Text.t("A program, or a command with {src}, {exe} and {std} (e.g. c++20)."));
                // After a successful install, both commands are worked out again and written into
                // the fields without touching the snapshot, so Save stores them if they differ
                // from what was shown at opening.
                if (ToolchainInstaller.supported())
                    add("", button(Text.t("Set up llvm-mingw..."), () -> {
                        if (!ToolchainInstaller.install(d)) return;
                        c.setText(compileCommand(C));
                        cpp.setText(compileCommand(CPP));
                        checkAll();
                    }));
                row("Python", "python", Settings.pythonCommand());
                add("", pyStatus);
                // The python row's field is looked up by key because its row call result is not
                // kept.
                recheckOnLeave(c, cpp, fields.get("python"));
            }
            case JVM -> {
                Path jdk = Settings.jdkHome();
                // Get maps the downloaded javac to the JDK folder two levels up, for example
                // home/bin/javac to bin and then to home.
                JTextField f = row(Text.t("JDK folder"), "jdk", jdk == null ? "" : jdk.toString(),
                        browse("jdk", true),
                        get("jdk", Toolchains.Tool.JDK, javac -> javac.getParent().getParent()),
                        button(Text.t("Detect"), this::detectJdk));
                add("", jdkStatus);
                recheckOnLeave(f);
                row("kotlinc", "kotlinc", Settings.kotlinc(),
                        browse("kotlinc", false), get("kotlinc", Toolchains.Tool.KOTLINC, k -> k));
            }
            case ANDROID -> {
                row("Android SDK", "androidSdk", Settings.androidSdk().toString(),
                        browse("androidSdk", true), button(Text.t("Get Android SDK..."), this::getAndroidSdk));
                String device = Settings.androidDevice();
                row(Text.t("Device serial"), "androidDevice", device == null ? "" : device);
                note(Text.t("Only needed when more than one phone is connected (adb devices)."));
                row(Text.t("App name"), "androidAppName", Settings.androidAppName());
            }
            case ARDUINO -> {
                row("arduino-cli", "arduinoCli", Settings.arduinoCli(),
                        browse("arduinoCli", false), get("arduinoCli", Toolchains.Tool.ARDUINO_CLI, a -> a));
                // Install reads the arduino-cli and index fields as they stand, so unsaved edits
                // are used.
                row(Text.t("ESP32 core"), "esp32Index", Settings.esp32Index(), button(Text.t("Install"),
                        () -> Toolchains.installEsp32Core(d, text("arduinoCli"), text("esp32Index"))));
                note(Text.t("The ESP32 boards' index; Install adds their core to arduino-cli."));
            }
            case AVR -> {
                row("avr-gcc", "avrGcc", Settings.avrGcc(), browse("avrGcc", false),
                        get("avrGcc", Toolchains.Tool.AVR_GCC, gcc -> {
                            // When avrdude sits next to the fetched avr-gcc, it is stored as well.
                            Path dude = sibling(gcc, "avrdude");
                            if (dude != null) use("avrdude", dude.toString());
                            return gcc;
                        }));
                row("avrdude", "avrdude", Settings.avrdude(), browse("avrdude", false));
            }
            case PIC32 -> {
                row("xc32-gcc", "xc32", Settings.xc32(), browse("xc32", false),
                        button(Text.t("Install XC32 %s...", Xc32Installer.VERSION), () -> {
                            // A null result means nothing was installed, and the field is left as
                            // it was.
                            Path gcc = Xc32Installer.install(d);
                            if (gcc != null) use("xc32", gcc.toString());
                        }));
                row(Text.t("Upload command"), "pic32Upload", Settings.pic32Upload(),
                        button(Text.t("Get pic32prog"), () -> {
                            // An empty command becomes the quoted path plus " {hex}"; otherwise
                            // only the first token, either a quoted string or a run of non-spaces,
                            // is swapped, so "old/pic32prog -d {device} {hex}" keeps its
                            // arguments.
                            Path prog = fetch(Toolchains.Tool.PIC32PROG);
                            // quoteReplacement stops backslashes or dollar signs in the path from
                            // being read as regex group references.
                            if (prog != null) use("pic32Upload", text("pic32Upload").isEmpty()
                                    ? quote(prog) + " {hex}"
                                    : text("pic32Upload").replaceFirst("^(\"[^\"]*\"|\\S+)",
                                            Matcher.quoteReplacement(quote(prog))));
                        }));
                note(Text.t("{hex} is the program, {device} the serial port, {chip} the chip (e.g. 32MX250F128B)."));
                // Index 1 means Ethernet, and save uses the same index to decide.
                pic32Net.setSelectedIndex(Settings.pic32Ethernet() ? 1 : 0);
                add(Text.t("MQTT network"), pic32Net);
            }
            case STM32 -> {
                row("arm-none-eabi-gcc", "armGcc", Settings.armGcc(), browse("armGcc", false),
                        button(Text.t("Get"), () -> {
                            // The two tools are fetched separately, so one failing or being
                            // cancelled does not stop the other.
                            Path gcc = fetch(Toolchains.Tool.ARM_GCC);
                            if (gcc != null) use("armGcc", gcc.toString());
                            Path ocd = fetch(Toolchains.Tool.OPENOCD);
                            if (ocd != null) use("openocd", ocd.toString());
                        }));
                row("OpenOCD", "openocd", Settings.openocd(), browse("openocd", false));
                note(Text.t("Get fetches both."));
                row(Text.t("Upload command"), "stm32Upload", Settings.stm32Upload());
                note(Text.t("{openocd}, {target} (the chip's OpenOCD script), {elf}, {hex}, {bin}, {device}."));
                // The arduino-cli path comes from the Arduino tab's field; one shared map makes
                // rows from other tabs readable here.
                add(Text.t("STM32 core"), button(Text.t("Install"),
                        () -> Toolchains.installStm32Core(d, text("arduinoCli"), null)));
                note(Text.t("For Arduino sketches on STM32 boards: adds the core to arduino-cli."));
            }
            case FPGA -> {
                Fpga.Tools t = Settings.fpgaTools();
                openSourceArtix.setSelected(t.openSourceArtix());
                add("", openSourceArtix);
                row("Vivado", "vivado", t.vivado(), browse("vivado", false));
                row("yosys", "yosys", t.yosys(), browse("yosys", false),
                        get("yosys", Toolchains.Tool.OSS_CAD, yosys -> {
                            // Each pair holds a settings key and the file name to look for next to
                            // yosys; only names that exist there are stored.
                            for (String[] s : new String[][] {{"nextpnrGateMate", "nextpnr-himbaechel"},
                                    {"gmpack", "gmpack"}, {"openFPGALoader", "openFPGALoader"}}) {
                                Path p2 = sibling(yosys, s[1]);
                                if (p2 != null) use(s[0], p2.toString());
                            }
                            return yosys;
                        }));
                note(Text.t("Get fetches the OSS CAD Suite: yosys, nextpnr-himbaechel, gmpack and openFPGALoader."));
                row("nextpnr-himbaechel", "nextpnrGateMate", t.nextpnrGateMate(), browse("nextpnrGateMate", false));
                row("gmpack", "gmpack", t.gmpack(), browse("gmpack", false));
                row("openFPGALoader", "openFPGALoader", t.loader(), browse("openFPGALoader", false));
                row("nextpnr-xilinx", "nextpnrXilinx", t.nextpnrXilinx(), browse("nextpnrXilinx", false));
                row(Text.t("Chip database folder"), "chipdbDir", t.chipdbDir(), browse("chipdbDir", true));
                row(Text.t("Project X-Ray database"), "prjxrayDb", t.prjxrayDb(), browse("prjxrayDb", true));
                row("fasm2frames", "fasm2frames", t.fasm2frames(), browse("fasm2frames", false));
                row("xc7frames2bit", "frames2bit", t.frames2bit(), browse("frames2bit", false));
            }
            case PACKAGES -> {
                // The server field is kept out of fields, so save compares it directly with
                // Packages.repo().
                add(Text.t("Package server"), repo);
                note(Text.t("Blank goes back to the EVIA server."));
                add("", button(Text.t("Packages and Updates..."), () -> PackagesDialog.show(d, false)));
            }
        }
    }

    // ---- rows

    private void add(String label, JComponent c, JComponent... buttons) {
        // Each call takes the next grid row and fills three columns: the label, the control and a
        // button panel; the panel is added even when empty.
        GridBagConstraints g = new GridBagConstraints();
        g.gridy = y++;
        g.insets = new Insets(3, 0, 3, 8);
        g.anchor = GridBagConstraints.WEST;
        page.add(new JLabel(label), g);
        g.gridx = 1;
        g.weightx = 1;
        // Buttons keep their natural size, while other controls stretch across column 1.
        g.fill = c instanceof JButton ? GridBagConstraints.NONE : GridBagConstraints.HORIZONTAL;
        page.add(c, g);
        JPanel b = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
        for (JComponent button : buttons) b.add(button);
        g.gridx = 2;
        g.weightx = 0;
        g.insets = new Insets(3, 0, 3, 0);
        page.add(b, g);
    }

    /**
     * The key is the settings key that save, use and text all rely on; a duplicate key would
     * replace the earlier field in the map.
     */
    private JTextField row(String label, String key, String now, JComponent... buttons) {
        JTextField f = new JTextField(now, 40);
        fields.put(key, f);
        add(label, f, buttons);
        return f;
    }

    /**
     * Notes sit in the control column under the row they explain, in the muted colour.
     */
    private void note(String text) {
        JLabel l = new JLabel(text);
        l.setForeground(Theme.muted());
        add("", l);
    }

    /**
     * Wraps a Runnable as a button action, so rows can pass lambdas and method references.
     */
    private static JButton button(String text, Runnable action) {
        JButton b = new JButton(text);
        b.addActionListener(e -> action.run());
        return b;
    }

    /**
     * Trimmed text of a registered row; the key must have been added through row.
     */
    private String text(String key) { return fields.get(key).getText().trim(); }

    /** Shows and saves at once what a Get or Install brought. */
    private void use(String key, String value) {
        // Updating the snapshot as well means Save sees this value as unchanged and does not write
        // it again.
        fields.get(key).setText(value);
        shown.put(key, value);
        Settings.put(key, value);
        checkAll();
    }

    /**
     * The chooser starts from the field's current text when it is not blank; a choice only fills
     * the field, and Save stores it.
     */
    private JButton browse(String key, boolean folder) {
        return button(Text.t("Browse..."), () -> {
            String now = text(key);
            JFileChooser fc = new JFileChooser(now.isEmpty() ? null : Path.of(now).toFile());
            if (folder) fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            if (fc.showOpenDialog(d) == JFileChooser.APPROVE_OPTION)
                fields.get(key).setText(fc.getSelectedFile().toString());
        });
    }

    /** Get: the tool from the EVIA package server, else its own download; the result is saved. */
    private JButton get(String key, Toolchains.Tool t, java.util.function.UnaryOperator<Path> value) {
        // value turns the fetched executable into what the row stores; on null nothing changes.
        return button(Text.t("Get"), () -> {
            Path exe = fetch(t);
            if (exe != null) use(key, value.apply(exe).toString());
        });
    }

    /**
     * The package server is tried first; the tool's own download runs only when that server does
     * not serve the tool's folder, so a served tool that returns null is not fetched another way.
     */
    private Path fetch(Toolchains.Tool t) {
        Path exe = PackagesDialog.installTool(d, t);
        if (exe == null && !PackagesDialog.served(t.folder)) exe = Toolchains.install(d, t);
        return exe;
    }

    /**
     * Adds .exe on Windows; returns null unless a regular file exists at that place.
     */
    private static Path sibling(Path exe, String name) {
        Path p = exe.resolveSibling(ExternalEditor.WINDOWS ? name + ".exe" : name);
        return Files.isRegularFile(p) ? p : null;
    }

    /**
     * Quotes are added only when the path contains a space, as needed by the pic32 upload command.
     */
    private static String quote(Path p) {
        String s = p.toString();
        return s.contains(" ") ? "\"" + s + "\"" : s;
    }

    /** The compile command with {std} where the standard goes, as a user would write it. */
    private static String compileCommand(Target t) {
        // The resolved command's "-std=" followed by the target's standard becomes "-std={std}",
        // so one shown form works for every standard.
        return Settings.commandFor(t).replace("-std=" + t.lang().std, "-std={std}");
    }

    // ---- actions

    private void scanPorts() {
        // The editor's current item is read first, because removeAllItems would clear the
        // selection before it could be restored.
        Object now = port.getEditor().getItem();
        port.removeAllItems();
        for (SerialPorts.Port p : SerialPorts.scan()) port.addItem(p);
        port.setSelectedItem(now);
    }

    /**
     * A typed or listed text entry is cut at the first two-space dash separator, so "COM3  -  USB
     * Serial" gives "COM3".
     */
    private String portName() {
        Object o = port.getEditor().getItem();
        if (o instanceof SerialPorts.Port p) return p.name();
        String s = o == null ? "" : o.toString();
        int cut = s.indexOf("  -  ");
        return (cut < 0 ? s : s.substring(0, cut)).trim();
    }

    private void detectJdk() {
        // The search without the saved folder; one that differs from what it finds was saved and
        // is put back when nothing new turns up.
        String before = shown.get("jdk");
        // Clearing the stored folder makes jdkHome search by itself instead of returning the saved
        // path.
        Settings.put("jdk", "");
        Path jdk = Settings.jdkHome();
        if (jdk != null && Settings.jdkVersion(jdk) >= 17) {
            use("jdk", jdk.toString());
            return;
        }
        // The snapshot value is written back only when it is non-empty and differs from what the
        // search found.
        if (!before.isEmpty() && (jdk == null || !before.equals(jdk.toString()))) Settings.put("jdk", before);
        JOptionPane.showMessageDialog(d, Text.t("No JDK 17 or newer was found. Get downloads one."),
                Text.t("Java and Kotlin"), JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * A blank field falls back to the default SDK folder; on success, field and snapshot both take
     * it, so Save does not write it again.
     */
    private void getAndroidSdk() {
        String now = text("androidSdk");
        Path sdk = now.isEmpty() ? Settings.androidSdk() : Path.of(now);
        // The SDK dialog saves the folder itself once the download worked.
        if (AndroidSdkDialog.install(d, sdk)) {
            fields.get("androidSdk").setText(sdk.toString());
            shown.put("androidSdk", sdk.toString());
        }
    }

    /**
     * Leaving any of these fields refreshes every status line, not only the one under that field.
     */
    private void recheckOnLeave(JTextField... fs) {
        for (JTextField f : fs)
            f.addFocusListener(new FocusAdapter() {
                @Override public void focusLost(FocusEvent e) { checkAll(); }
            });
    }

    /** The status lines under the compilers and the JDK, for what the fields say now. */
    private void checkAll() {
        // The statuses reflect the field texts as typed, not the stored settings, so unsaved edits
        // are checked.
        Settings.checkCompiler(text("cCompiler"), cStatus, true);
        Settings.checkCompiler(text("cppCompiler"), cppStatus, false);
        Settings.checkPython(text("python"), pyStatus);
        String jdk = text("jdk");
        // The empty check comes first, so a blank field never reaches Path.of and simply shows the
        // missing-JDK message.
        boolean ok = !jdk.isEmpty() && Files.isRegularFile(Settings.jdkProgram(Path.of(jdk), "javac"));
        jdkStatus.setText(ok ? "JDK " + Settings.jdkVersion(Path.of(jdk)) : Text.t("No JDK (javac) in this folder"));
        jdkStatus.setForeground(ok ? Theme.ok() : Theme.error());
    }

    // ---- saving

    private void save() {
        // Both sides are trimmed before comparing, so added spaces alone do not count as a change;
        // a cleared row is stored as an empty string.
        for (var e : fields.entrySet()) {
            String now = e.getValue().getText().trim();
            if (!now.equals(shown.get(e.getKey()).trim())) Settings.put(e.getKey(), now);
        }
        // The other controls are compared with the current settings rather than the snapshot, and
        // only a difference is written.
        if (vimKeys.isSelected() != Settings.vimKeys()) Settings.setVimKeys(vimKeys.isSelected());
        if (wheelZooms.isSelected() != Settings.wheelZooms())
            Settings.put("wheelZooms", String.valueOf(wheelZooms.isSelected()));
        if (openSourceArtix.isSelected() != Settings.fpgaTools().openSourceArtix())
            Settings.put("openSourceArtix", String.valueOf(openSourceArtix.isSelected()));
        if ((pic32Net.getSelectedIndex() == 1) != Settings.pic32Ethernet())
            Settings.put("pic32Ethernet", String.valueOf(pic32Net.getSelectedIndex() == 1));
        if (!portName().equals(Settings.serialPort())) Settings.setSerialPort(portName());
        // Packages.setRepo is given the untrimmed text, although the comparison uses the trimmed
        // text.
        if (!repo.getText().trim().equals(Packages.repo())) Packages.setRepo(repo.getText());
        Text.Lang lang = (Text.Lang) language.getSelectedItem();
        if (lang != Settings.uiLanguage()) {
            // The language is stored by its code, and Text.use switches it for windows opened
            // afterwards.
            Settings.put("uiLanguage", lang.code);
            Text.use(lang);
        }
        // Called once, after every value above has been written.
        Settings.changed();
        d.dispose();
        // The theme switch runs last, after the dialog is disposed; Theme.setDark then updates the
        // windows and runs its listeners.
        if ((theme.getSelectedIndex() == 1) != Theme.dark()) Theme.setDark(theme.getSelectedIndex() == 1);
    }
}
