package evia.paradigma;

import java.awt.Component;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;
import java.util.prefs.Preferences;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;

/**
 * What the user chose: the target and board, the editor's ways, and where the tools are.
 * Kept with java.util.prefs on the package's node, so a newer jar finds it too. Works headless:
 * only the status checks touch Swing.
 *
 * <p>A blank value means "find it": the default is worked out on every read, so a tool installed
 * later is picked up.
 */
final class Settings {
    private Settings() {}

    private static final Preferences PREFS = Preferences.userNodeForPackage(Settings.class);
    private static final List<Runnable> listeners = new CopyOnWriteArrayList<>();

    /** Set by the command line for this run only (--board, --net); never saved. */
    private static volatile Board boardOverride;
    private static volatile Boolean netOverride;
    /** kotlinc -version is slow (a JVM starts), so its answer is kept until changed(). */
    private static volatile String[] kotlinVersion;

    /** The pages of the Settings dialog, in the order of its tabs. */
    enum Page {
        GENERAL("General"), COMPILERS("C, C++ and Python"), JVM("Java and Kotlin"), ANDROID("Android"),
        ARDUINO("Arduino"), AVR("AVR"), PIC32("PIC32"), STM32("STM32"), FPGA("FPGA"),
        PACKAGES("Packages and Updates");

        /** English; translated when the dialog is built. */
        final String title;

        Page(String title) { this.title = title; }
    }

    /** The Settings dialog on its first page; modal, so it returns once it is closed. */
    static void showDialog(Component parent) { showDialog(parent, Page.GENERAL); }

    static void showDialog(Component parent, Page page) { SettingsDialog.show(parent, page); }

    // ---- change notification

    /** Called on the event thread after every change. */
    static void onChange(Runnable listener) { listeners.add(listener); }

    /** Tells the listeners that something may have changed, e.g. a package was installed. */
    static void changed() {
        kotlinVersion = null;
        if (listeners.isEmpty()) return;
        if (SwingUtilities.isEventDispatchThread()) fire();
        else SwingUtilities.invokeLater(Settings::fire);
    }

    private static void fire() { for (Runnable r : listeners) r.run(); }

    /** The saved text, or null when it is blank or not set. */
    private static String saved(String key) {
        String v = PREFS.get(key, null);
        return v == null || v.isBlank() ? null : v.trim();
    }

    /** Saves (blank removes, so the default applies again) and tells the listeners. */
    static void put(String key, String value) {
        if (value == null || value.isBlank()) PREFS.remove(key);
        else PREFS.put(key, value.trim());
        changed();
    }

    private static String or(String key, String dflt) {
        String v = saved(key);
        return v != null ? v : dflt;
    }

    // ---- target and board

    static Target target() { return Target.parse(saved("target")); }

    static void setTarget(Target t) { put("target", t.key()); }

    /** The chosen board when it compiles the language, else the language's default board. */
    static Board board(Target.Lang lang) {
        Board b = boardOverride;
        return Board.forLang(b != null ? b : Board.parse(saved("board")), lang);
    }

    static void setBoard(Board b) { put("board", b.key()); }

    /** The board for the rest of this run (the command line's --board); the saved one stays. */
    static void useBoard(Board b) { boardOverride = b; }

    /** PIC32 MQTT over the on-chip Ethernet (Harmony's TCP/IP) rather than a WiFi module on UART2. */
    static boolean pic32Ethernet() {
        Boolean net = netOverride;
        return net != null ? net : PREFS.getBoolean("pic32Ethernet", false);
    }

    /** The network for the rest of this run (the command line's --net). */
    static void usePic32Net(boolean ethernet) { netOverride = ethernet; }

    // ---- editor and interface

    static boolean vimKeys() { return PREFS.getBoolean("vimKeys", false); }

    static void setVimKeys(boolean on) { put("vimKeys", String.valueOf(on)); }

    static boolean wheelZooms() { return PREFS.getBoolean("wheelZooms", false); }

    /** The saved language, else the system's when the interface speaks it, else English. */
    static Text.Lang uiLanguage() {
        return Text.of(or("uiLanguage", Locale.getDefault().getLanguage()));
    }

    static String helpLanguage() { return or("helpLanguage", ""); }

    static void setHelpLanguage(String code) { put("helpLanguage", code); }

    /** The external editor, {file} standing for the file. */
    static String editorCommand() {
        String v = saved("editorCommand");
        return v != null ? v : ExternalEditor.defaultCommand();
    }

    /**
     * A command line cut into its words at white space. Double quotes group words and are
     * dropped, as are single quotes that open a word; backslashes stay as they are, so Windows
     * paths keep theirs.
     */
    static List<String> split(String commandLine) {
        List<String> words = new ArrayList<>();
        if (commandLine == null) return words;
        StringBuilder w = new StringBuilder();
        boolean inWord = false;
        char quote = 0;
        for (char c : commandLine.toCharArray()) {
            if (quote != 0) {
                if (c == quote) quote = 0; else w.append(c);
            } else if (c == '"' || (c == '\'' && !inWord)) {
                quote = c;
                inWord = true;
            } else if (Character.isWhitespace(c)) {
                if (inWord) words.add(w.toString());
                w.setLength(0);
                inWord = false;
            } else {
                w.append(c);
                inWord = true;
            }
        }
        if (inWord) words.add(w.toString());
        return words;
    }

    /** The board's serial port for Upload and the Terminal; "" when none was chosen. */
    static String serialPort() { return or("serialPort", ""); }

    static void setSerialPort(String port) { put("serialPort", port); }

    /** The Linux image folder opened last; "" when none. */
    static String linuxWorkspace() { return or("linuxWorkspace", ""); }

    static void setLinuxWorkspace(String dir) { put("linuxWorkspace", dir); }

    // ---- tools: the saved path or command, else an installed package, the bundled toolchain or the bare name

    private static String tool(String key, String toolchain, String program) {
        String v = saved(key);
        return v != null ? v : Bundled.or(toolchain, program);
    }

    /**
     * The compile command for a host C or C++ target, with {src} and {exe}. A saved command with
     * {src} is used as it is ({std} becomes the standard); a saved program gets the usual options.
     * Without one, an llvm-mingw set up by ToolchainInstaller comes first, then clang on the PATH.
     */
    static String commandFor(Target t) {
        boolean c = t.isC();
        String std = t.lang().std;
        String v = saved(c ? "cCompiler" : "cppCompiler");
        if (v != null && v.contains("{src}")) return v.replace("{std}", std);
        String program = v;
        if (program == null) {
            Path llvm = ExternalEditor.WINDOWS ? Toolchains.installed(Toolchains.Tool.LLVM_MINGW) : null;
            program = llvm == null ? (c ? "clang" : "clang++")
                    : (c ? llvm.resolveSibling("clang.exe") : llvm).toString();
        }
        if (program.contains(" ") && isFile(program)) program = "\"" + program + "\"";
        return program + " -std=" + std + " -O2 -o {exe} {src}" + (c ? " -lm" : "");
    }

    /** On Windows the py launcher when there is one, else python; python3 elsewhere. */
    static String pythonCommand() {
        String v = saved("python");
        if (v != null) return v;
        if (!ExternalEditor.WINDOWS) return Toolchains.Tool.PYTHON.exe;
        return onPath("py.exe") != null ? "py -3" : "python";
    }

    static String arduinoCli() { return tool("arduinoCli", "arduino-cli", "arduino-cli"); }

    /** The board index of the ESP32 core, for arduino-cli's --additional-urls. */
    static String esp32Index() { return or("esp32Index", Toolchains.ESP32_INDEX); }

    static String avrGcc() { return tool("avrGcc", "avr-gcc", "avr-gcc"); }

    static String avrdude() { return tool("avrdude", "avr-gcc", "avrdude"); }

    /** Never a package (Microchip's licence): the newest XC32 installed by Microchip's installer. */
    static String xc32() {
        String v = saved("xc32");
        if (v != null) return v;
        Path found = Xc32Installer.find();
        return found != null ? found.toString() : "xc32-gcc";
    }

    /** The PIC32 upload command: {hex}, and {device} and {chip} where the tool needs them. */
    static String pic32Upload() {
        String v = saved("pic32Upload");
        if (v != null) return v;
        String prog = Bundled.or("pic32prog", "pic32prog");
        return (prog.contains(" ") ? "\"" + prog + "\"" : prog) + " {hex}";
    }

    static String armGcc() { return tool("armGcc", "arm-none-eabi-gcc", "arm-none-eabi-gcc"); }

    static String openocd() { return tool("openocd", "openocd", "openocd"); }

    /** The STM32 upload command: {openocd}, {target}, {elf}, {hex}, {bin} and {device}. */
    static String stm32Upload() {
        return or("stm32Upload",
                "{openocd} -f interface/stlink.cfg -f {target} -c \"program {elf} verify reset exit\"");
    }

    /** Vivado, the OSS CAD Suite's tools, and openXC7's for the open-source Artix-7 flow. */
    static Fpga.Tools fpgaTools() {
        return new Fpga.Tools(PREFS.getBoolean("openSourceArtix", false),
                or("vivado", ExternalEditor.WINDOWS ? "vivado.bat" : "vivado"),
                tool("yosys", "oss-cad-suite", "yosys"),
                tool("nextpnrGateMate", "oss-cad-suite", "nextpnr-himbaechel"),
                tool("gmpack", "oss-cad-suite", "gmpack"),
                tool("openFPGALoader", "oss-cad-suite", "openFPGALoader"),
                or("nextpnrXilinx", "nextpnr-xilinx"),
                or("chipdbDir", ""),
                or("prjxrayDb", ""),
                or("fasm2frames", "fasm2frames"),
                or("frames2bit", "xc7frames2bit"));
    }

    // ---- JVM and Android

    /**
     * The first JDK (one with javac) of: the saved folder, the jdk package or bundled toolchain, the
     * one Get downloaded, JAVA_HOME, the running Java, javac on the PATH. Null when there is none.
     */
    static Path jdkHome() {
        List<Supplier<Path>> places = List.of(
                () -> pathOf(saved("jdk")),
                () -> up2(Bundled.tool("jdk", "javac")),
                () -> up2(Toolchains.installed(Toolchains.Tool.JDK)),
                () -> pathOf(System.getenv("JAVA_HOME")),
                () -> pathOf(System.getProperty("java.home")),
                () -> {
                    Path javac = onPath(ExternalEditor.WINDOWS ? "javac.exe" : "javac");
                    try { return javac == null ? null : up2(javac.toRealPath()); }
                    catch (IOException e) { return null; }
                });
        for (Supplier<Path> place : places) {
            Path jdk = place.get();
            if (jdk != null && Files.isRegularFile(jdkProgram(jdk, "javac"))) return jdk;
        }
        return null;
    }

    static Path jdkProgram(Path jdk, String name) {
        return jdk.resolve("bin").resolve(ExternalEditor.WINDOWS ? name + ".exe" : name);
    }

    /** The feature version from the JDK's release file (25 for "25.0.1", 8 for "1.8.0"); 0 if unknown. */
    static int jdkVersion(Path jdk) {
        try {
            Matcher m = Pattern.compile("JAVA_VERSION=\"(\\d+)(?:\\.(\\d+))?")
                    .matcher(Files.readString(jdk.resolve("release"), StandardCharsets.UTF_8));
            if (!m.find()) return 0;
            int v = Integer.parseInt(m.group(1));
            return v == 1 && m.group(2) != null ? Integer.parseInt(m.group(2)) : v;
        } catch (IOException | RuntimeException e) {
            return 0;
        }
    }

    /** A program or a command line. */
    static String kotlinc() { return tool("kotlinc", "kotlin", "kotlinc"); }

    /** What kotlinc -version says, "" when it says no version, null when it cannot start. */
    static String kotlincVersion() {
        String[] known = kotlinVersion;
        if (known != null) return known[0];
        String k = kotlinc();
        List<String> cmd = new ArrayList<>(isFile(k) ? List.of(k) : split(k));
        cmd.add("-version");
        String v = version(cmd, jdkHome());
        kotlinVersion = new String[] {v};
        return v;
    }

    /** The saved SDK, else ANDROID_HOME or ANDROID_SDK_ROOT, else where Android Studio puts it. */
    static Path androidSdk() {
        String v = saved("androidSdk");
        for (String env : new String[] {"ANDROID_HOME", "ANDROID_SDK_ROOT"})
            if (v == null && System.getenv(env) != null && !System.getenv(env).isBlank()) v = System.getenv(env);
        if (v != null) return Path.of(v.trim());
        String local = System.getenv("LOCALAPPDATA");
        if (ExternalEditor.WINDOWS && local != null) return Path.of(local, "Android", "Sdk");
        String home = System.getProperty("user.home");
        return ExternalEditor.MAC ? Path.of(home, "Library", "Android", "sdk") : Path.of(home, "Android", "Sdk");
    }

    static void setAndroidSdk(String dir) { put("androidSdk", dir); }

    /** The adb serial of the phone to install on; null lets adb choose. */
    static String androidDevice() { return saved("androidDevice"); }

    /** The name under the app's icon. */
    static String androidAppName() { return or("androidAppName", "EVIA App"); }

    // ---- status checks

    private static final String CHECK = "evia.settings.check";

    /** A new token for the label; results of older checks are then dropped. Event thread. */
    static Object newCheck(JLabel label) {
        Object token = new Object();
        label.putClientProperty(CHECK, token);
        return token;
    }

    static boolean isLatestCheck(JLabel label, Object token) {
        return label.getClientProperty(CHECK) == token;
    }

    /** Shows in the label whether the Python command runs, and its version. */
    static void checkPython(String command, JLabel label) {
        List<String> cmd = new ArrayList<>(split(command));
        cmd.add("--version");
        check(cmd, "Python", "Python 3 (" + command + ") not found - see Run", label);
    }

    /** Shows in the label whether the compile command's compiler runs, and its version. */
    static void checkCompiler(String command, JLabel label, boolean c) {
        List<String> words = split(command);
        String program = words.isEmpty() ? (c ? "clang" : "clang++") : words.get(0);
        String name = program.substring(Math.max(program.lastIndexOf('/'), program.lastIndexOf('\\')) + 1)
                .replaceFirst("(?i)\\.exe$", "");
        check(List.of(program, "--version"), name,
                Text.t("%s compiler %s not found - see Compile & Run", c ? "C" : "C++", name), label);
    }

    private static void check(List<String> cmd, String name, String missing, JLabel label) {
        label.setText(Text.t("Checking %s...", name));
        label.setForeground(Theme.muted());
        Object token = newCheck(label);
        Thread t = new Thread(() -> {
            String found = version(cmd, null);
            SwingUtilities.invokeLater(() -> {
                if (!isLatestCheck(label, token)) return;
                label.setText(found == null ? missing : (name + " " + found).trim());
                label.setForeground(found == null ? Theme.error() : Theme.ok());
            });
        }, "evia-compiler-check");
        t.setDaemon(true);
        t.start();
    }

    /** Runs a version command: the first version number it prints, "" for none, null if it cannot run. */
    private static String version(List<String> cmd, Path javaHome) {
        if (cmd.isEmpty()) return null;
        try {
            ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true);
            if (javaHome != null) pb.environment().put("JAVA_HOME", javaHome.toString());
            Process p = pb.start();
            p.getOutputStream().close();
            String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            p.waitFor();
            Matcher m = Pattern.compile("(\\d+\\.\\d+(?:\\.\\d+)?)").matcher(out);
            return m.find() ? m.group(1) : "";
        } catch (IOException | InterruptedException e) {
            return null;
        }
    }

    // ---- paths

    private static Path pathOf(String s) {
        if (s == null || s.isBlank()) return null;
        try { return Path.of(s.trim()); } catch (InvalidPathException e) { return null; }
    }

    /** The folder two levels above a program, i.e. the home of bin/program. */
    private static Path up2(Path program) {
        Path bin = program == null ? null : program.toAbsolutePath().getParent();
        return bin == null ? null : bin.getParent();
    }

    private static boolean isFile(String s) {
        Path p = pathOf(s);
        return p != null && Files.isRegularFile(p);
    }

    private static Path onPath(String exe) {
        String path = System.getenv("PATH");
        if (path == null) return null;
        for (String dir : path.split(java.io.File.pathSeparator)) {
            Path p = dir.isBlank() ? null : pathOf(dir.replace("\"", ""));
            if (p != null && Files.isExecutable(p.resolve(exe))) return p.resolve(exe);
        }
        return null;
    }
}
