package evia.paradigma;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Window;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

/**
 * The MPLAB XC32 compiler from Microchip, Free license, downloaded by the program itself from
 * microchip.com and installed with Microchip's own installer.
 *
 * <p>XC32 is Microchip's, not EVIA's: it is downloaded from microchip.com and used under Microchip's
 * licence agreement.</p>
 *
 * <p>The package is an installer (a tar holding it on Linux, an exe on Windows, a disk image on macOS);
 * the app runs it with no questions in Free mode and needs administrator rights (the system asks for
 * the password). Versions are pinned: this build names its own files.</p>
 */
final class Xc32Installer {

    /** The pinned release. */
    static final String VERSION = "4.35";
    /** Microchip's licence, shown before anything is downloaded. */
    static final String LICENSE_PAGE
            = "https://www.microchip.com/en-us/tools-resources/develop/mplab-xc-compilers/licenses";

    private static final String BASE
            = "https://ww1.microchip.com/downloads/aemDocuments/documents/DEV/ProductDocuments/SoftwareTools/";

    /** One downloadable install package, verified by its published size and SHA-256. */
    record Package(String file, long size, String sha256) {
        String url() {
            return BASE + file;
        }
    }

    private static final Package LINUX = new Package(
            "xc32-v4.35-full-install-linux-x64-installer.tar", 448_358_400L,
            "56004fd681edd6513f8cbc5e88e2d453b9ba1a68dd063262649e9a8b540d2709");
    private static final Package WINDOWS = new Package(
            "xc32-v4.35-full-install-windows-x64-installer.exe", 444_831_416L,
            "56b028e3bec2ea16ea34c6907618c38febc25988d90919a894bd4eec1bcbfac2");
    private static final Package MAC = new Package(
            "xc32-v4.35-full-install-osx-installer.dmg", 468_289_208L,
            "f4664a269b873ae72572924fb5525979fa60a399c1d6ecc8fc196833013b79c2");

    private Xc32Installer() {
    }

    private static boolean mac() {
        return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("mac");
    }

    /** The package for this computer, or {@code null} if this OS or architecture has none. */
    static Package forThisComputer() {
        if (ExternalEditor.WINDOWS) return WINDOWS;
        if (mac()) return MAC;
        String arch = System.getProperty("os.arch", "").toLowerCase(Locale.ROOT);
        // Linux has only an x86-64 package, so any other architecture gets null. Windows is
        // returned without checking the architecture.
        return (arch.equals("amd64") || arch.equals("x86_64")) ? LINUX : null;
    }

    /** Where Microchip's installer puts XC32 by default (and where find() searches). */
    static List<Path> installRoots() {
        List<Path> roots = new ArrayList<>();
        if (ExternalEditor.WINDOWS) {
            // Each variable that is not set is skipped, which can leave the list empty.
            for (String env : new String[] {"ProgramFiles", "ProgramFiles(x86)"}) {
                String base = System.getenv(env);
                if (base != null) roots.add(Path.of(base, "Microchip", "xc32"));
            }
        } else if (mac()) {
            roots.add(Path.of("/Applications/microchip/xc32"));
        } else {
            roots.add(Path.of("/opt/microchip/xc32"));
        }
        return roots;
    }

    /** The newest installed xc32-gcc, or {@code null}. */
    static Path find() {
        String exe = ExternalEditor.WINDOWS ? "xc32-gcc.exe" : "xc32-gcc";
        Path best = null;
        for (Path root : installRoots()) {
            if (!Files.isDirectory(root)) continue;
            // An unreadable root is skipped (its IOException is ignored), and the search goes on
            // with the next root.
            try (Stream<Path> versions = Files.list(root)) {
                // Names are sorted with SerialPorts::natural, and a hit replaces best unless best's
                // version folder sorts later, so the newest version under any root wins.
                for (Path v : versions.sorted(Comparator.comparing(
                        p -> p.getFileName().toString(), SerialPorts::natural)).toList()) {
                    Path gcc = v.resolve("bin").resolve(exe);
                    if (Files.isRegularFile(gcc) && (best == null || SerialPorts.natural(v.getFileName().toString(),
                            best.getParent().getParent().getFileName().toString()) >= 0)) best = gcc;
                }
            } catch (IOException ignored) {
            }
        }
        return best;
    }

    // ---------------------------------------------------------------- the dialog

    static Path install(Component parent) {
        Package pkg = forThisComputer();
        String title = "MPLAB XC32 " + VERSION;
        if (pkg == null) {
            // The replace turns the licence URL into the .../mplab-xc-compilers/xc32 page.
            JOptionPane.showMessageDialog(parent, "Microchip publishes XC32 for x86-64 Windows, macOS "
                    + "and Linux only.\nInstall it from " + LICENSE_PAGE.replace("/licenses", "/xc32")
                    + " and set xc32-gcc in Settings.", title, JOptionPane.INFORMATION_MESSAGE);
            return null;
        }
        Path have = find();
        if (have != null) {
            int answer = JOptionPane.showConfirmDialog(parent,
                    "<html>XC32 is already installed:<br><code>" + have
                            + "</code><br><br>Install XC32 " + VERSION + " anyway?</html>",
                    title, JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
            // Any answer but Yes, including closing the dialog, keeps the existing compiler and
            // returns its path.
            if (answer != JOptionPane.YES_OPTION) return have;
        }

        if (!accepted(parent, title, pkg)) return null;

        // Owner, not parent: a Component does not descend from Window.
        Window owner = parent == null ? null
                : parent instanceof Window w ? w : SwingUtilities.getWindowAncestor(parent);
        JDialog d = new JDialog(owner, title, Dialog.ModalityType.APPLICATION_MODAL);
        AppIcon.apply(d);
        JLabel status = new JLabel("Downloading from microchip.com...");
        JProgressBar bar = new JProgressBar(0, 1000);
        bar.setStringPainted(true);
        JButton cancel = new JButton(Text.t("Cancel"));
        JPanel p = new JPanel(new BorderLayout(0, 10));
        p.setBorder(BorderFactory.createEmptyBorder(16, 18, 12, 18));
        // The file name is cut from the URL to show only the directory. Sizes are shifted by 20
        // bits, so 448,358,400 bytes shows as 427 MB.
        p.add(new JLabel("<html><b>" + title + " (Free)</b><br>From "
                + pkg.url().replaceFirst("/[^/]*$", "/") + "<br>"
                + pkg.file() + ", " + (pkg.size() >> 20) + " MB</html>"), BorderLayout.NORTH);
        JPanel mid = new JPanel(new BorderLayout(0, 6));
        mid.add(status, BorderLayout.NORTH);
        mid.add(bar, BorderLayout.CENTER);
        p.add(mid, BorderLayout.CENTER);
        JPanel south = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
        south.add(cancel);
        p.add(south, BorderLayout.SOUTH);
        d.setContentPane(p);
        d.setSize(620, 230);
        d.setLocationRelativeTo(parent);

        // The result is held in an array so the anonymous worker can set it. It is read only after
        // the modal dialog has closed.
        Path[] result = {null};
        SwingWorker<Path, Object[]> worker = new SwingWorker<>() {
            @Override protected Path doInBackground() throws Exception {
                // Progress is in tenths of a percent against the published size. For example,
                // 224,179,200 of 448,358,400 bytes gives 500, which shows as "50 %". Each call
                // publishes a one-row Object[][], so each row arrives as one chunk. The
                // isCancelled check lets Cancel stop the download.
                Path file = Toolchains.download(pkg.url(), (done, total) -> publish(new Object[][] {{
                    "Downloading... " + (done >> 20) + " of " + (pkg.size() >> 20) + " MB",
                    (int) (done * 1000L / pkg.size())}}), this::isCancelled);
                try {
                    // A value of -1 makes the bar indeterminate and disables Cancel in process(),
                    // so Cancel can only be pressed while downloading.
                    publish(new Object[] {"Checking the download...", -1});
                    check(file, pkg);
                    publish(new Object[] {"Microchip's installer is running; your system asks for "
                            + "an administrator password...", -1});
                    runInstaller(file);
                } finally {
                    Files.deleteIfExists(file);
                }
                // Success is judged by finding xc32-gcc under installRoots() afterwards, not only
                // by the installer's exit code.
                Path gcc = find();
                if (gcc == null) {
                    throw new IOException("the installer finished, but xc32-gcc is not in "
                            + installRoots());
                }
                return gcc;
            }

            @Override protected void process(List<Object[]> chunks) {
                // Only the newest chunk is shown; rows published in between are skipped.
                Object[] last = chunks.get(chunks.size() - 1);
                status.setText((String) last[0]);
                int v = (Integer) last[1];
                bar.setIndeterminate(v < 0);
                if (v >= 0) {
                    bar.setValue(v);
                    bar.setString((v / 10) + " %");
                }
                cancel.setEnabled(v >= 0);
            }

            @Override protected void done() {
                // Disposing the dialog ends the modal setVisible call, so install() returns
                // result[0]. After a cancel, that is null and no message is shown.
                d.dispose();
                if (isCancelled()) return;
                try {
                    result[0] = get();
                    JOptionPane.showMessageDialog(parent,
                            "<html>XC32 " + VERSION + " is installed:<br><code>" + result[0]
                                    + "</code><br>PIC32 C now builds with it.</html>",
                            title, JOptionPane.INFORMATION_MESSAGE);
                } catch (Exception e) {
                    // get() wraps the failure from doInBackground in an ExecutionException, so the
                    // cause's message is shown. String.valueOf turns a null message into "null".
                    // The message is escaped for HTML with & first, so the &lt; produced
                    // afterwards is not escaped again.
                    Throwable c = e.getCause() == null ? e : e.getCause();
                    JOptionPane.showMessageDialog(parent, "<html><div style='width:460px'>"
                                    + "Could not install XC32:<br>"
                                    + String.valueOf(c.getMessage()).replace("&", "&amp;")
                                    .replace("<", "&lt;").replace("\n", "<br>") + "</div></html>",
                            title, JOptionPane.ERROR_MESSAGE);
                }
            }
        };
        cancel.addActionListener(e -> worker.cancel(true));
        // Closing the window cancels while Cancel can be pressed; during the install it waits.
        Toolchains.closeBoxClicks(d, cancel);
        // The worker starts before setVisible, because a modal dialog blocks this call until
        // done() disposes it.
        worker.execute();
        d.setVisible(true);
        return result[0];
    }

    /**
     * The licence, and the fact that next come a download and a password prompt.
     */
    private static boolean accepted(Component parent, String title, Package pkg) {
        String text = "<html><div style='width:480px'>"
                + "<b>MPLAB XC32 is Microchip's software, not part of EVIA Paradigma.</b><br><br>"
                + "EVIA Paradigma downloads Microchip's own installer for XC32 " + VERSION + " ("
                + (pkg.size() >> 20) + " MB) from microchip.com, checks that it is the published "
                + "file, and runs it in Free mode. The installer needs administrator rights: your "
                + "system asks for a password.<br><br>"
                + "XC32 is used under Microchip's licence agreement. By choosing <b>I accept</b> you "
                + "agree to it.<br><a href='" + LICENSE_PAGE + "'>" + LICENSE_PAGE + "</a></div></html>";
        Object[] options = {"I accept, install", "Read the licence", Text.t("Cancel")};
        while (true) {
            int answer = JOptionPane.showOptionDialog(parent, text, title,
                    JOptionPane.DEFAULT_OPTION, JOptionPane.INFORMATION_MESSAGE, null, options, options[1]);
            if (answer == 0) return true;
            if (answer == 1) {
                Toolchains.browse(LICENSE_PAGE);
                continue;
            }
            return false;
        }
    }

    // ---------------------------------------------------------------- checking and installing

    /** The download must be Microchip's file: right size, right SHA-256. */
    static void check(Path file, Package pkg) throws IOException {
        long size = Files.size(file);
        // The size is compared first, so a file of the wrong length is rejected without hashing
        // it.
        if (size != pkg.size()) {
            throw new IOException("the download is " + size + " bytes, Microchip's file is "
                    + pkg.size());
        }
        try (InputStream in = Files.newInputStream(file)) {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] buf = new byte[65536];
            for (int n; (n = in.read(buf)) > 0; ) md.update(buf, 0, n);
            String got = HexFormat.of().formatHex(md.digest());
            // HexFormat writes lowercase hex, so the comparison ignores case.
            if (!got.equalsIgnoreCase(pkg.sha256())) {
                throw new IOException("the download's SHA-256 is " + got
                        + ", not that of Microchip's file: it was not installed");
            }
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    /** Microchip's own unattended-install parameters: Free mode, no questions. */
    static List<String> installerOptions(boolean showProgress) {
        return List.of("--mode", "unattended", "--unattendedmodeui", showProgress ? "minimal" : "none",
                "--LicenseType", "FreeMode", "--netservername", "localhost", "--ModifyAll", "1");
    }

    /**
     * Runs Microchip's installer with administrator rights; on Linux the tar is first unpacked into
     * a folder of its own.
     */
    private static void runInstaller(Path download) throws IOException, InterruptedException {
        if (ExternalEditor.WINDOWS) {
            // Windows and macOS run the installer with minimal UI; Linux runs it under pkexec with
            // none.
            runWindows(download, installerOptions(true));
        } else if (mac()) {
            runMac(download, installerOptions(true));
        } else {
            // The tar is unpacked into a folder of its own, so the .run file listed there is
            // Microchip's and no other in the download's directory.
            Path dir = Files.createTempDirectory("evia-xc32-");
            run(List.of("tar", "-xf", download.toString(), "-C", dir.toString()), "tar");
            Path runFile;
            try (Stream<Path> s = Files.list(dir)) {
                runFile = s.filter(p -> p.getFileName().toString().endsWith(".run")).findFirst()
                        .orElseThrow(() -> new IOException("no .run installer in Microchip's archive"));
            }
            // The .run file is made executable before pkexec runs it.
            runFile.toFile().setExecutable(true);
            List<String> cmd = new ArrayList<>(List.of("pkexec", runFile.toString()));
            cmd.addAll(installerOptions(false));
            try {
                run(cmd, "pkexec");
            } catch (IOException e) {
                throw new IOException(e.getMessage() + "\n\nWithout a graphical password prompt "
                        + "(pkexec), run Microchip's installer in a terminal instead:\n  sudo "
                        + shellQuote(runFile.toString()) + " "
                        + String.join(" ", installerOptions(false))
                        + "\n(or download it again from microchip.com)");
            } finally {
                // The unpacked installer is deleted whether the install succeeds or fails.
                Packages.deleteTree(dir);
            }
        }
    }

    /** PowerShell does the elevation (Start-Process -Verb RunAs): the system asks for the password. */
    static void runWindows(Path download, List<String> args) throws IOException, InterruptedException {
        run(List.of("powershell", "-NoProfile", "-NonInteractive", "-Command",
                "$p = Start-Process -FilePath '" + download.toString().replace("'", "''")
                        + "' -ArgumentList '" + String.join(" ", args)
                        + "' -Verb RunAs -Wait -PassThru; exit $p.ExitCode"), "Windows");
    }

    /** Mounts the disk image, and runs installbuilder with administrator rights. */
    static void runMac(Path download, List<String> args) throws IOException, InterruptedException {
        Path dir = download.getParent();
        // The mount point is created inside the download directory and removed in finally, after
        // the image is detached.
        Path mount = Files.createTempDirectory(dir, "microchip-dmg");
        run(List.of("hdiutil", "attach", "-nobrowse", "-readonly", "-mountpoint", mount.toString(),
                download.toString()), "hdiutil");
        try {
            Path app;
            try (Stream<Path> s = Files.list(mount)) {
                app = s.filter(p -> p.getFileName().toString().endsWith(".app")).findFirst()
                        .orElseThrow(() -> new IOException("no installer application in Microchip's disk image"));
            }
            Path exe = app.resolve("Contents/MacOS/installbuilder.sh");
            // If installbuilder.sh is not present, the first entry in Contents/MacOS is used
            // instead.
            if (!Files.exists(exe)) {
                try (Stream<Path> s = Files.list(app.resolve("Contents/MacOS"))) {
                    exe = s.findFirst().orElseThrow(() -> new IOException("no installer program in " + app));
                }
            }
            // Each part is shell-quoted for do shell script. Then backslashes are escaped, and
            // after them double quotes, to build the AppleScript string literal; this order keeps
            // the escapes added for quotes from being doubled.
            StringBuilder cmd = new StringBuilder(shellQuote(exe.toString()));
            for (String o : args) cmd.append(' ').append(shellQuote(o));
            run(List.of("osascript", "-e", "do shell script \""
                    + cmd.toString().replace("\\", "\\\\").replace("\"", "\\\"")
                    + "\" with administrator privileges"), "the macOS administrator prompt");
        } finally {
            // With no "what", a failure to start or a non-zero exit of the detach is ignored.
            run(List.of("hdiutil", "detach", mount.toString(), "-force"), null);
            Files.deleteIfExists(mount);
        }
    }

    static void run(List<String> cmd, String what) throws IOException, InterruptedException {
        Process p;
        try {
            p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        } catch (IOException e) {
            // Without a "what" the command is best-effort (the hdiutil detach): failures are ignored.
            if (what == null) return;
            throw new IOException(cmd.get(0) + " could not be started (" + e.getMessage() + ")");
        }
        // Standard input is closed so a command that reads input gets end-of-file. Output is read
        // fully before waiting, so a full pipe cannot stall the process.
        p.getOutputStream().close();
        byte[] out = p.getInputStream().readAllBytes();
        if (!p.waitFor(60, TimeUnit.MINUTES)) {
            p.destroyForcibly();
            throw new IOException(what + " did not finish in an hour");
        }
        if (p.exitValue() != 0 && what != null) {
            String text = new String(out, StandardCharsets.UTF_8).strip();
            // Only the last 600 characters are kept, the end of the output.
            if (text.length() > 600) text = text.substring(text.length() - 600);
            throw new IOException(what + " ended with exit code " + p.exitValue()
                    + (p.exitValue() == 126 || p.exitValue() == 127
                    ? " (the password prompt was cancelled or refused)" : "")
                    + (text.isEmpty() ? "" : ":\n" + text));
        }
    }

    static String shellQuote(String s) {
        // A quote is closed, escaped and reopened, so it's becomes 'it'\''s'.
        return "'" + s.replace("'", "'\\''") + "'";
    }
}
