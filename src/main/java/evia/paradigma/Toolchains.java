/*
 * Fetches build tools from the newest GitHub release of each tool's repository, unpacks them into
 * a per-user folder, and has arduino-cli add board cores. Each Tool constant names its repository
 * and one file-name pattern per host; install checks downloadable(), asks the user, then runs
 * latest, download, unpack and installed on a SwingWorker behind a modal progress dialog.
 * installCore runs two arduino-cli commands in turn, with their output in a log window. Both
 * dialogs block their caller until they are disposed, and a one-element array carries the worker's
 * result back to the caller. closeBoxClicks sends each window's close box through the dialog's
 * button, so closing a dialog cancels its job.
 */
package evia.paradigma;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Window;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

/**
 * Downloads the build tools from their GitHub releases instead of asking for them to be
 * installed by hand, and installs them where the client looks for them.
 */
final class Toolchains {

    /**
     * Each constant holds a display name, its folder under home(), an owner/name repository, the
     * executable's base name, four host patterns, a web page and an about text. A null repository
     * or a null pattern for this host makes the tool page-only in install.
     */
    enum Tool {
        /**
         * In the patterns, [^\"]* stands for the version part of the file name; latest() matches a
         * pattern against the whole file name.
         */
        ARDUINO_CLI("Arduino CLI", "arduino-cli",
                "arduino/arduino-cli", "arduino-cli",
                "arduino-cli_[^\"]*_Linux_64bit\\.tar\\.gz",
                "arduino-cli_[^\"]*_macOS_ARM64\\.tar\\.gz",
                "arduino-cli_[^\"]*_macOS_64bit\\.tar\\.gz",
                "arduino-cli_[^\"]*_Windows_64bit\\.zip",
                "https://arduino.github.io/arduino-cli/latest/installation/",
                "Builds and uploads Arduino and ESP32 sketches (about 30 MB; the board cores it needs are downloaded the first time you build)."),
        /**
         * Both macOS patterns name the same x64 darwin build, so an Apple silicon Mac also gets
         * that file.
         */
        AVR_GCC("AVR GCC", "avr-gcc",
                "ZakKemble/avr-gcc-build", "avr-gcc",
                "avr-gcc-[^\"]*-x64-linux\\.tar\\.bz2",
                "avr-gcc-[^\"]*-x64-darwin\\.tar\\.bz2",
                "avr-gcc-[^\"]*-x64-darwin\\.tar\\.bz2",
                "avr-gcc-[^\"]*-x64-windows\\.zip",
                "https://blog.zakkemble.net/avr-gcc-builds/",
                "Compiles bare-metal AVR C for the ATmega boards (about 100 MB)."),
        ARM_GCC("Arm GNU Toolchain (xPack)", "arm-none-eabi-gcc",
                "xpack-dev-tools/arm-none-eabi-gcc-xpack", "arm-none-eabi-gcc",
                "xpack-arm-none-eabi-gcc-[^\"]*-linux-x64\\.tar\\.gz",
                "xpack-arm-none-eabi-gcc-[^\"]*-darwin-arm64\\.tar\\.gz",
                "xpack-arm-none-eabi-gcc-[^\"]*-darwin-x64\\.tar\\.gz",
                "xpack-arm-none-eabi-gcc-[^\"]*-win32-x64\\.zip",
                "https://xpack-dev-tools.github.io/arm-none-eabi-gcc-xpack/",
                "Compiles bare-metal STM32 C: arm-none-eabi-gcc with newlib (about 300 MB to download, 1 GB unpacked)."),
        OPENOCD("OpenOCD (xPack)", "openocd",
                "xpack-dev-tools/openocd-xpack", "openocd",
                "xpack-openocd-[^\"]*-linux-x64\\.tar\\.gz",
                "xpack-openocd-[^\"]*-darwin-arm64\\.tar\\.gz",
                "xpack-openocd-[^\"]*-darwin-x64\\.tar\\.gz",
                "xpack-openocd-[^\"]*-win32-x64\\.zip",
                "https://xpack-dev-tools.github.io/openocd-xpack/",
                "Uploads to STM32 boards through an ST-Link (the Nucleo and Discovery boards have one built in; a Blue or Black Pill needs a separate ST-Link V2). About 3 MB."),
        /**
         * On Windows the matching file is an .exe, which unpack refuses after the download; done()
         * then shows that message and offers the page.
         */
        OSS_CAD("OSS CAD Suite", "oss-cad-suite",
                "YosysHQ/oss-cad-suite-build", "yosys",
                "oss-cad-suite-linux-x64-[0-9]+\\.tgz",
                "oss-cad-suite-darwin-arm64-[0-9]+\\.tgz",
                "oss-cad-suite-darwin-x64-[0-9]+\\.tgz",
                "oss-cad-suite-windows-x64-[0-9]+\\.exe",
                "https://github.com/YosysHQ/oss-cad-suite-build/releases",
                "The open-source FPGA tools: yosys, nextpnr, gmpack and openFPGALoader, for Artix-7 and GateMate (about 1 GB unpacked)."),
        /**
         * There is no repository, so downloadable() is false on every host and install only offers
         * the page.
         */
        PIC32PROG("pic32prog", "pic32prog",
                null, "pic32prog",
                null, null, null, null,
                "https://github.com/sergev/pic32prog",
                "Uploads PIC32 programs: PICkit2, PICkit3 in its PICkit2 mode, the chipKIT and Microchip bootloaders, FT2232 JTAG adapters. A package of the EVIA server (about 1 MB)."),
        /**
         * javac is the file searched for, so installed() finds the JDK through its compiler rather
         * than through java.
         */
        JDK("JDK (Eclipse Temurin 25)", "jdk",
                "adoptium/temurin25-binaries", "javac",
                "OpenJDK25U-jdk_x64_linux_hotspot_[0-9._]+\\.tar\\.gz",
                "OpenJDK25U-jdk_aarch64_mac_hotspot_[0-9._]+\\.tar\\.gz",
                "OpenJDK25U-jdk_x64_mac_hotspot_[0-9._]+\\.tar\\.gz",
                "OpenJDK25U-jdk_x64_windows_hotspot_[0-9._]+\\.zip",
                "https://adoptium.net/temurin/releases/",
                "Compiles and runs generated Java and Kotlin, and builds Android apps: the Eclipse Temurin JDK 25 (about 200 MB; any JDK 17 or newer works too)."),
        /**
         * One zip serves all hosts, so the four patterns are the same; program() makes the name
         * kotlinc.bat on Windows.
         */
        KOTLINC("Kotlin compiler", "kotlin",
                "JetBrains/kotlin", "kotlinc",
                "kotlin-compiler-[0-9.]+\\.zip",
                "kotlin-compiler-[0-9.]+\\.zip",
                "kotlin-compiler-[0-9.]+\\.zip",
                "kotlin-compiler-[0-9.]+\\.zip",
                "https://kotlinlang.org/docs/command-line.html",
                "Compiles generated Kotlin and Android apps: kotlinc from JetBrains (about 90 MB). It needs a JDK."),
        /**
         * With no repository and no folder, this entry only supplies text and a page for install's
         * first branch.
         */
        PYTHON("Python 3", null,
                null, "python3",
                null, null, null, null,
                "https://www.python.org/downloads/",
                "Runs generated Python programs: Python 3.8 or newer, nothing else to install. On Windows, the python.org installer also sets up the py launcher, which EVIA Paradigma finds by itself."),
        XC32("Microchip XC32", null,
                null, "xc32-gcc",
                null, null, null, null,
                "https://www.microchip.com/en-us/tools-resources/develop/mplab-xc-compilers",
                "Compiles PIC32 C. Microchip's licence does not allow passing the compiler on, so it is downloaded from Microchip and installed by their installer; the free edition is enough."),
        /**
         * Only the Windows pattern is set, and it is chosen once, when the enum is initialised: an
         * os.arch containing aarch64 picks the aarch64 zip, any other value picks the x86_64 zip.
         */
        LLVM_MINGW("llvm-mingw", "llvm-mingw",
                "mstorsjo/llvm-mingw", "clang++",
                null, null, null,
                System.getProperty("os.arch", "").contains("aarch64")
                        ? "llvm-mingw-[0-9]+-ucrt-aarch64\\.zip" : "llvm-mingw-[0-9]+-ucrt-x86_64\\.zip",
                "https://github.com/mstorsjo/llvm-mingw/releases",
                "Clang for Windows with its own C and C++ library and the Windows headers; no Visual Studio needed (about 180 MB, 700 MB unpacked)."),
        /**
         * The lone semicolon ends the constant list before the fields.
         */
        ;

        /**
         * exe is the bare name; program() adds the Windows ending.
         */
        final String display, folder, repo, exe;
        /**
         * One asset pattern per host: the release file names are spelled differently by
         * each project ({@code arm64}, {@code ARM64}, {@code aarch64}).
         */
        final String linux, macArm, macIntel, windows, page, about;

        /**
         * Values are taken as given: no argument is checked, and nulls are kept.
         */
        Tool(String display, String folder, String repo, String exe,
             String linux, String macArm, String macIntel, String windows,
             String page, String about) {
            this.display = display; this.folder = folder; this.repo = repo; this.exe = exe;
            this.linux = linux; this.macArm = macArm; this.macIntel = macIntel;
            this.windows = windows; this.page = page; this.about = about;
        }

        /** Something this computer can fetch by itself. */
        boolean downloadable() { return repo != null && asset() != null; }

        /** The file to take from this tool's release on this computer, or null. */
        String asset() {
            // Windows is checked first, so the Windows pattern is used whatever the architecture.
            if (ExternalEditor.WINDOWS) return windows;
            String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
            String arch = System.getProperty("os.arch", "").toLowerCase(Locale.ROOT);
            // The Linux files are x86-64 builds; another Linux gets the download page instead.
            if (!os.contains("mac")) return arch.equals("amd64") || arch.equals("x86_64") ? linux : null;
            // Any Mac whose os.arch contains aarch64 gets the ARM pattern; every other Mac gets
            // the Intel one.
            return arch.contains("aarch64") ? macArm : macIntel;
        }

        /** The name the executable goes by on this platform. */
        String program() {
            /* kotlinc is a script, a .bat on Windows */
            if (this == KOTLINC) return ExternalEditor.WINDOWS ? exe + ".bat" : exe;
            // For example, ARM_GCC becomes arm-none-eabi-gcc.exe on Windows and stays
            // arm-none-eabi-gcc elsewhere.
            return ExternalEditor.WINDOWS ? exe + ".exe" : exe;
        }
    }

    /**
     * Used by installEsp32Core when the caller passes no index address or a blank one.
     */
    static final String ESP32_INDEX =
        "https://espressif.github.io/arduino-esp32/package_esp32_index.json";
    /**
     * The STM32 default, used the same way by installStm32Core.
     */
    static final String STM32_INDEX =
        "https://github.com/stm32duino/BoardManagerFiles/raw/main/package_stmicroelectronics_index.json";

    private Toolchains() {}

    /** Where a tool is kept: one folder for each, under the user's own directory. */
    static Path home(Tool t) {
        // LOCALAPPDATA is read only on Windows; if it is unset there, the home directory is used
        // instead.
        String base = ExternalEditor.WINDOWS ? System.getenv("LOCALAPPDATA") : null;
        if (base == null) base = System.getProperty("user.home");
        // For example, OPENOCD lives in ~/.evia-paradigma/openocd on Linux and macOS, and in
        // %LOCALAPPDATA%\EVIA Paradigma\openocd on Windows.
        return Path.of(base, ExternalEditor.WINDOWS ? "EVIA Paradigma" : ".evia-paradigma", t.folder);
    }

    /** The executable this application installed, if there is one. */
    static Path installed(Tool t) {
        Path dir = home(t);
        if (!Files.isDirectory(dir)) return null;
        // The walk goes at most five levels below the tool's folder, so an executable nested
        // deeper is not found. When several regular files carry the name, the one with the fewest
        // path elements, meaning the shallowest, wins.
        try (var all = Files.walk(dir, 5)) {
            return all.filter(p -> p.getFileName().toString().equals(t.program()))
                      .filter(Files::isRegularFile)
                      .min(Comparator.comparingInt(Path::getNameCount))
                      .orElse(null);
        } catch (IOException e) { return null; }
    }

    /**
     * Fetch and unpack one tool, after saying how large the download is.
     *
     * @return the executable, or null if it was cancelled or did not work
     */
    static Path install(Component parent, Tool t) {
        // Page-only tools show the about text and offer the browser; they always return null.
        if (!t.downloadable()) {
            int ok = JOptionPane.showConfirmDialog(parent,
                "<html><b>" + t.display + "</b><br>" + wrap(t.about)
                    + "<br><br>Open the download page in the browser?</html>",
                t.display, JOptionPane.OK_CANCEL_OPTION, JOptionPane.INFORMATION_MESSAGE);
            if (ok == JOptionPane.OK_OPTION) browse(t.page);
            return null;
        }
        Path have = installed(t);
        // An existing install is kept unless the user answers Yes; closing the question also keeps
        // it, because the result is then not YES_OPTION.
        if (have != null) {
            int ok = JOptionPane.showConfirmDialog(parent,
                "<html>" + t.display + " is already here:<br><code>" + have
                    + "</code><br><br>Download it again?</html>",
                t.display, JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
            if (ok != JOptionPane.YES_OPTION) return have;
        }

        // The owner is the parent itself when it is a window, otherwise the window that contains
        // it.
        Window owner = parent == null ? null
            : parent instanceof Window w ? w : SwingUtilities.getWindowAncestor(parent);
        // The dialog is application-modal, so setVisible at the end blocks until done() disposes
        // it, and only then is result read.
        JDialog d = new JDialog(owner, "Get " + t.display, Dialog.ModalityType.APPLICATION_MODAL);
        AppIcon.apply(d);

        JLabel status = new JLabel("Looking up the latest release...");
        // The range 0 to 1000 gives tenths of a percent; process shows v/10, so a value of 537
        // reads "53 %".
        JProgressBar bar = new JProgressBar(0, 1000);
        bar.setIndeterminate(true);
        bar.setStringPainted(true);
        JButton cancel = new JButton("Cancel");

        JPanel p = new JPanel(new BorderLayout(0, 10));
        p.setBorder(BorderFactory.createEmptyBorder(16, 18, 12, 18));
        p.add(new JLabel("<html><b>" + t.display + "</b><br>" + wrap(t.about)
            + "<br>Into: " + home(t) + "</html>"), BorderLayout.NORTH);
        JPanel mid = new JPanel(new BorderLayout(0, 6));
        mid.add(status, BorderLayout.NORTH);
        mid.add(bar, BorderLayout.CENTER);
        p.add(mid, BorderLayout.CENTER);
        JPanel south = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
        south.add(cancel);
        p.add(south, BorderLayout.SOUTH);
        d.setContentPane(p);
        d.setSize(600, 220);
        d.setLocationRelativeTo(parent);

        // A one-element array lets the anonymous worker set the value this method returns after
        // the dialog closes.
        Path[] result = {null};
        SwingWorker<Path, Object[]> worker = new SwingWorker<>() {
            @Override protected Path doInBackground() throws Exception {
                String url = latest(t);
                // publish takes Object[] chunks as varargs, so the Object[][] wrapper delivers one
                // {text, value} pair; a value of -1 switches the bar to indeterminate.
                publish(new Object[][] {{"Downloading " + url.substring(url.lastIndexOf('/') + 1) + "...", -1}});
                // For example, 50 MB done of 200 MB gives 50*1000/200 = 250, which shows as 25 %.
                // When the server sends no length, total is not positive and the bar stays
                // indeterminate. The worker's isCancelled serves as the Stop check.
                Path archive = download(url, (done, total) ->
                    publish(new Object[][] {{"Downloading... " + mb(done)
                        + (total > 0 ? " of " + mb(total) : ""),
                        total > 0 ? (int) (done * 1000 / total) : -1}}), this::isCancelled);
                publish(new Object[][] {{"Unpacking...", -1}});
                Path dir = home(t);
                try {
                    // The old folder is removed first, so installed() cannot pick up a file left
                    // by an earlier install.
                    deleteTree(dir);
                    Files.createDirectories(dir);
                    unpack(archive, dir);
                } finally {
                    // The temporary archive is deleted whether unpacking succeeds or throws.
                    Files.deleteIfExists(archive);
                }
                Path exe = installed(t);
                // This fails when the archive has no file named program() within five levels of
                // the folder.
                if (exe == null) throw new IOException(t.program() + " is not in the downloaded file");
                // unzip writes plain files, so only the found executable is marked runnable here;
                // other programs in a zip keep the default mode.
                if (!ExternalEditor.WINDOWS) exe.toFile().setExecutable(true);
                return exe;
            }
            @Override protected void process(java.util.List<Object[]> chunks) {
                // Several chunks can arrive together, and only the newest matters for the label
                // and bar.
                Object[] last = chunks.get(chunks.size() - 1);
                status.setText((String) last[0]);
                int v = (int) last[1];
                bar.setIndeterminate(v < 0);
                if (v >= 0) { bar.setValue(v); bar.setString((v / 10) + " %"); }
            }
            @Override protected void done() {
                // Disposing first releases the modal setVisible in install, in every case.
                d.dispose();
                // A cancelled job returns null to the caller without any message.
                if (isCancelled()) return;
                try {
                    result[0] = get();
                    JOptionPane.showMessageDialog(parent,
                        "<html>" + t.display + " is ready:<br><code>" + result[0] + "</code></html>",
                        t.display, JOptionPane.INFORMATION_MESSAGE);
                } catch (Exception e) {
                    // get() wraps the worker's exception in an ExecutionException, and its cause
                    // holds the readable message, such as "the server answered 404 for ...".
                    Throwable c = e.getCause() == null ? e : e.getCause();
                    int again = JOptionPane.showConfirmDialog(parent,
                        "<html>Could not get " + t.display + ":<br>"
                        + wrap(String.valueOf(c.getMessage()))
                        + "<br><br>Open the download page in the browser instead?</html>",
                        t.display, JOptionPane.OK_CANCEL_OPTION, JOptionPane.ERROR_MESSAGE);
                    if (again == JOptionPane.OK_OPTION) browse(t.page);
                }
            }
        };
        // cancel(true) makes isCancelled true, so download throws at its next block and deletes
        // the partial file; done() still runs and disposes the dialog.
        cancel.addActionListener(e -> worker.cancel(true));
        closeBoxClicks(d, cancel);
        worker.execute();
        d.setVisible(true);
        return result[0];
    }

    /** Install the ESP32 core into the arduino-cli that is already here. */
    static boolean installEsp32Core(Component parent, String cli, String indexUrl) {
        // A null or blank index address falls back to the default; any other address is trimmed.
        return installCore(parent, cli,
            indexUrl == null || indexUrl.isBlank() ? ESP32_INDEX : indexUrl.trim(),
            "esp32:esp32", "ESP32",
            "The compilers, esptool and libraries for the ESP32 boards");
    }

    /** The same, for the STM32 boards. */
    static boolean installStm32Core(Component parent, String cli, String indexUrl) {
        return installCore(parent, cli,
            indexUrl == null || indexUrl.isBlank() ? STM32_INDEX : indexUrl.trim(),
            "STMicroelectronics:stm32", "STM32",
            "The compiler, CMSIS and HAL for the STM32 boards");
    }

    /**
     * The dialog stays open after the job ends, showing the log, until the user clicks Close. The
     * method returns true only if both commands exited with 0.
     */
    static boolean installCore(Component parent, String cli, String url,
            String core, String name, String what) {
        Window owner = parent == null ? null
            : parent instanceof Window w ? w : SwingUtilities.getWindowAncestor(parent);
        String title = Text.t("Install the %s core", name);
        JDialog d = new JDialog(owner, title, Dialog.ModalityType.APPLICATION_MODAL);
        AppIcon.apply(d);
        JTextArea log = new JTextArea(16, 80);
        log.setEditable(false);
        log.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
        JProgressBar bar = new JProgressBar();
        bar.setIndeterminate(true);
        JButton close = new JButton(Text.t("Cancel"));
        JPanel p = new JPanel(new BorderLayout(0, 8));
        p.setBorder(BorderFactory.createEmptyBorder(12, 14, 10, 14));
        p.add(new JLabel("<html><b>" + name + " (" + core + ")</b><br>"
            + wrap(what + ", a few hundred MB, downloaded by arduino-cli from "
                + url) + "</html>"), BorderLayout.NORTH);
        p.add(new JScrollPane(log), BorderLayout.CENTER);
        JPanel south = new JPanel(new BorderLayout(10, 0));
        south.add(bar, BorderLayout.CENTER);
        south.add(close, BorderLayout.EAST);
        p.add(south, BorderLayout.SOUTH);
        d.setContentPane(p);
        d.pack();
        d.setLocationRelativeTo(parent);

        // Shared with the worker and the button: ok is the result, and running is the command in
        // progress, so Close can kill it.
        boolean[] ok = {false};
        Process[] running = {null};
        SwingWorker<Integer, String> worker = new SwingWorker<>() {
            @Override protected Integer doInBackground() throws Exception {
                // The index is refreshed with the same additional address first, then the core is
                // installed; the loop stops at the first non-zero exit.
                for (var cmd : java.util.List.of(
                    java.util.List.of(cli, "core", "update-index", "--additional-urls", url),
                    java.util.List.of(cli, "core", "install", core,
                        "--additional-urls", url))) {
                    publish("$ " + String.join(" ", cmd) + "\n");
                    Process proc;
                    try {
                        // Standard error is merged into the output, so a single reader sees all
                        // messages and neither pipe can fill up unread.
                        proc = new ProcessBuilder(cmd)
                            .redirectErrorStream(true).start();
                    } catch (IOException e) {
                        // A failure to start returns -1 instead of throwing, so done() adds no
                        // success line, and the hint stays last in the log.
                        publish(">> arduino-cli could not be started ("
                            + e.getMessage() + ").\n"
                            + "   Click Get next to arduino-cli in Settings,"
                            + " or set its path, and try again.\n");
                        return -1;
                    }
                    running[0] = proc;
                    // Closing the command's input gives it end of input at once.
                    proc.getOutputStream().close();
                    try (var r = new BufferedReader(new InputStreamReader(
                        proc.getInputStream(), StandardCharsets.UTF_8))) {
                        String line;
                        while ((line = r.readLine()) != null) publish(line + "\n");
                    }
                    // After Close, destroyForcibly ends the process, readLine returns null and
                    // waitFor returns; the isCancelled check then stops the loop.
                    int rc = proc.waitFor();
                    if (isCancelled()) return -1;
                    if (rc != 0) {
                        publish(">> failed (exit code " + rc + ")\n");
                        return rc;
                    }
                }
                return 0;
            }
            @Override protected void process(java.util.List<String> chunks) {
                for (String s : chunks) log.append(s);
                log.setCaretPosition(log.getDocument().getLength());
            }
            @Override protected void done() {
                bar.setIndeterminate(false);
                close.setText(Text.t("Close"));
                // A cancelled job closes the window at once and leaves ok false.
                if (isCancelled()) { d.dispose(); return; }
                // Both a start failure (-1) and a non-zero exit code leave ok false; an exception
                // thrown by the worker is appended to the log.
                try { ok[0] = get() == 0; }
                catch (Exception e) { log.append(">> " + e.getMessage() + "\n"); }
                bar.setValue(ok[0] ? bar.getMaximum() : 0);
                log.append(ok[0]
                    ? ">> the " + name + " core is installed: the " + name
                        + " boards build and upload now.\n"
                    : "");
            }
        };
        // While the job runs, the button cancels the worker and kills the command; once done() has
        // renamed it Close, it only closes the dialog.
        close.addActionListener(e -> {
            if (!worker.isDone()) {
                worker.cancel(true);
                if (running[0] != null) running[0].destroyForcibly();
            }
            d.dispose();
        });
        closeBoxClicks(d, close);
        worker.execute();
        d.setVisible(true);
        return ok[0];
    }

    /**
     * Download addresses are found by scanning the raw JSON text for browser_download_url values,
     * without parsing it; group 1 is the address.
     */
    private static final Pattern ASSET_URL =
        Pattern.compile("\"browser_download_url\"\\s*:\\s*\"([^\"]+)\"");

    /** The address of the asset that matches this computer, in the newest release. */
    static String latest(Tool t) throws IOException {
        // A system property can replace the API address per tool, such as
        // evia.toolchain.releases.openocd; an address that does not start with http is read
        // directly by text().
        String api = System.getProperty("evia.toolchain.releases." + t.folder,
            "https://api.github.com/repos/" + t.repo + "/releases/latest");
        String json = text(api);
        // install reaches this only when downloadable() holds, so asset() is not null here.
        Pattern want = Pattern.compile(t.asset());
        Matcher m = ASSET_URL.matcher(json);
        while (m.find()) {
            String url = m.group(1);
            String name = url.substring(url.lastIndexOf('/') + 1);
            // The whole file name must match, and the first matching asset in the JSON is taken.
            if (want.matcher(name).matches()) return url;
        }
        throw new IOException("the latest release of " + t.repo
            + " has no file for this computer (looking for " + t.asset() + ")");
    }

    private static String text(String url) throws IOException {
        // A non-HTTP address, such as a file: URL, is read as is, with no headers and no status
        // check.
        if (!url.startsWith("http")) {
            try (InputStream in = URI.create(url).toURL().openStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        }
        // open() has already checked the status; the connection is released in finally, even when
        // reading fails.
        HttpURLConnection c = open(url);
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } finally { c.disconnect(); }
    }

    /**
     * Any status outside 200 to 299 throws: 403 gives 403/100 = 4, which is not 2. Redirects are
     * followed, though HttpURLConnection does not follow a switch between http and https.
     */
    private static HttpURLConnection open(String url) throws IOException {
        HttpURLConnection c = (HttpURLConnection) URI.create(url).toURL().openConnection();
        c.setRequestProperty("User-Agent", "EVIA-Paradigma/" + App.VERSION);
        c.setRequestProperty("Accept", "application/vnd.github+json, */*");
        // Waits up to 20 s to connect and up to 60 s for each read.
        c.setConnectTimeout(20000);
        c.setReadTimeout(60000);
        c.setInstanceFollowRedirects(true);
        int code = c.getResponseCode();
        if (code / 100 != 2)
            throw new IOException("the server answered " + code + " for " + url);
        return c;
    }

    /** The window's close box acts as {@code button}, so a running job is cancelled as there, not left running unseen. */
    static void closeBoxClicks(JDialog d, JButton button) {
        // The window ignores its close box; the listener below clicks the button instead, so the
        // button's cancel logic runs.
        d.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        d.addWindowListener(new java.awt.event.WindowAdapter() {
            @Override public void windowClosing(java.awt.event.WindowEvent e) { button.doClick(); }
        });
    }

    /**
     * Called after each block with the bytes so far and the announced length, which is -1 when
     * unknown.
     */
    interface Bytes { void report(long done, long total); }
    /**
     * Checked once per block, so at most one more 64 KB block is written after a cancel.
     */
    interface Stop { boolean cancelled(); }

    /** Fetch one file, reporting how far along it is. */
    static Path download(String url, Bytes progress, Stop stop) throws IOException {
        // The temporary file ends with the release file name, so unpack can recognise .zip, .exe
        // or a tar archive by its ending.
        String name = url.substring(url.lastIndexOf('/') + 1);
        Path file = Files.createTempFile("evia-", "-" + name);
        if (!url.startsWith("http")) {
            try (InputStream in = URI.create(url).toURL().openStream()) {
                Files.copy(in, file, StandardCopyOption.REPLACE_EXISTING);
            }
            // A local copy reports its full size once, as both done and total.
            progress.report(Files.size(file), Files.size(file));
            return file;
        }
        HttpURLConnection c = open(url);
        try (InputStream in = c.getInputStream();
             OutputStream out = Files.newOutputStream(file)) {
            // getContentLengthLong returns -1 when the server sends no length, and the progress
            // text then shows only the amount done.
            long total = c.getContentLengthLong(), done = 0;
            byte[] buf = new byte[65536];
            int n;
            while ((n = in.read(buf)) > 0) {
                if (stop.cancelled()) throw new IOException("cancelled");
                out.write(buf, 0, n);
                done += n;
                progress.report(done, total);
            }
        } catch (IOException e) {
            Files.deleteIfExists(file);   // a cancelled or broken download leaves nothing behind
            throw e;
        } finally { c.disconnect(); }
        return file;
    }

    /** Unpack a .zip here and any other archive with tar; an .exe installer is refused. */
    static void unpack(Path archive, Path into) throws IOException, InterruptedException {
        // The name is lower-cased, so ".ZIP" and ".Zip" also take the zip path.
        String name = archive.getFileName().toString().toLowerCase(Locale.ROOT);
        if (name.endsWith(".zip")) { unzip(archive, into); return; }
        if (name.endsWith(".exe"))
            throw new IOException("this release is an installer: run it yourself and then say where it is");
        // tar -xf detects the compression by itself, so .tar.gz, .tgz and .tar.bz2 all go through
        // this call.
        Process tar = new ProcessBuilder("tar", "-xf", archive.toString(), "-C", into.toString())
            .redirectErrorStream(true).start();
        // The output is read to the end before waitFor, so tar cannot block on a full pipe; the
        // text goes into the error message.
        String out = new String(tar.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (tar.waitFor() != 0)
            throw new IOException("tar could not unpack the file: " + out.trim());
    }

    private static void unzip(Path archive, Path into) throws IOException {
        try (var zip = new java.util.zip.ZipInputStream(Files.newInputStream(archive))) {
            java.util.zip.ZipEntry e;
            while ((e = zip.getNextEntry()) != null) {
                // Each entry is resolved and normalized, then checked against the target: "../x"
                // under /h/tool becomes /h/x, which does not start with /h/tool, so unpacking
                // stops.
                Path to = into.resolve(e.getName()).normalize();
                if (!to.startsWith(into))
                    throw new IOException("the file contains a path outside the folder: " + e.getName());
                if (e.isDirectory()) { Files.createDirectories(to); continue; }
                // Parent folders are created for each file, because a zip may list files without
                // their folder entries.
                Files.createDirectories(to.getParent());
                // Copying from the ZipInputStream reads only the current entry's data.
                Files.copy(zip, to, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    private static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (var all = Files.walk(dir)) {
            // Reverse order puts each folder's contents before the folder itself, so every folder
            // is empty when it is deleted.
            for (Path p : all.sorted(Comparator.reverseOrder()).toList())
                Files.deleteIfExists(p);
        }
    }

    private static String mb(long bytes) {
        // Below 1 MiB the size is rounded up to whole KB: 1500 bytes gives (1500+1023)/1024 = 2
        // KB. Above it, 5,242,880 bytes shows as 5.0 MB, with the decimal sign of the default
        // locale.
        return bytes < 1024 * 1024
            ? ((bytes + 1023) / 1024) + " KB"
            : String.format("%.1f MB", bytes / 1048576.0);
    }

    private static String wrap(String s) {
        // & and < are escaped so text appears literally inside the HTML label; the fixed width
        // makes Swing wrap long text.
        return "<div style='width:430px'>"
            + s.replace("&", "&amp;").replace("<", "&lt;") + "</div>";
    }

    static void browse(String url) {
        // Any failure, such as a desktop without browse support, is ignored, and nothing opens.
        try { Desktop.getDesktop().browse(URI.create(url)); }
        catch (Exception ignore) {}
    }
}
