package evia.paradigma;

import java.awt.Desktop;
import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;

import javax.swing.SwingUtilities;

public final class App {
    public static final String VERSION = "0.12.1";

    /**
     * Both editions are built from the same code, so the difference is decided at runtime.
     *
     * <p>Chosen by {@code -Devia.edition=native}, or {@code --edition native} on the command line.
     */
    static boolean nativeEdition() {
        // Any other value, or no value, selects the standard edition.
        return "native".equals(System.getProperty("evia.edition"));
    }

    static String name() {
        return nativeEdition() ? "EVIA Paradigma Native" : "EVIA Paradigma";
    }

    public static void main(String[] args) {
        // A leading --edition flag selects the edition and is removed from the arguments.
        if (args.length >= 2 && args[0].equals("--edition")) {
            System.setProperty("evia.edition", args[1]);
            args = Arrays.copyOfRange(args, 2, args.length);
        }
        // If a newer standalone app is installed, let it start, in this very process.
        if (handOver(args)) return;
        // Commands and switches run headless, in process; a file named like a command is opened instead.
        if (Boolean.getBoolean("evia.cli")
                || (args.length > 0 && EviaCmd.COMMANDS.contains(args[0]) && !new File(args[0]).exists())) {
            // Set before the command runs, so no display is needed. A command's exit code becomes
            // the process exit code, and the GUI never starts.
            System.setProperty("java.awt.headless", "true");
            System.exit(EviaCmd.run(args));
        }
        // Any other argument starting with '-' is a switch for Cli rather than a file to open.
        if (args.length > 0 && args[0].startsWith("-")) {
            System.setProperty("java.awt.headless", "true");
            System.exit(Cli.run(args));
        }
        File toOpen = args.length > 0 ? new File(args[0]) : null;
        SwingUtilities.invokeLater(() -> {
            Theme.init();
            MainFrame f = new MainFrame();
            f.setVisible(true);
            if (toOpen != null) f.openFile(toOpen);
            // When the welcome is due, show the packages dialog; otherwise check in the background.
            if (PackagesDialog.welcomeDue())
                SwingUtilities.invokeLater(() -> PackagesDialog.show(f, true));
            else
                PackagesDialog.checkInBackground(f::notice);
            // Opening a file from the OS lands here
            if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.APP_OPEN_FILE))
                Desktop.getDesktop().setOpenFileHandler(e -> {
                    // Only the first of the files in an open request is opened.
                    if (!e.getFiles().isEmpty()) SwingUtilities.invokeLater(() -> f.openFile(e.getFiles().get(0)));
                });
        });
    }

    /**
     * A newer standalone app here becomes this jar's replacement: load it and hand it our
     * arguments. If it cannot start, it is marked broken and this jar runs after all.
     */
    private static boolean handOver(String[] args) {
        // The newer build runs its own main in this process. The property stops it from handing
        // over again, and EVIA_UPDATES=0 turns handover off.
        if (System.getProperty("evia.handedOver") != null || "0".equals(System.getenv("EVIA_UPDATES"))) return false;
        var jar = Packages.newerApp(VERSION);
        if (jar == null) return false;
        System.setProperty("evia.handedOver", VERSION);
        try {
            // The parent is the platform loader, not this jar's loader, so evia classes resolve
            // from the newer jar instead of this one.
            var loader = new URLClassLoader(
                "evia-" + Packages.appVersion(jar),
                new URL[] {jar.toUri().toURL()},
                ClassLoader.getPlatformClassLoader());
            // Classes loaded later through the context loader then come from the newer build.
            Thread.currentThread().setContextClassLoader(loader);
            var c = Class.forName("evia.paradigma.App", true, loader);
            // The newer main runs on this thread. Returning true makes this main return without
            // starting its own GUI.
            c.getMethod("main", String[].class).invoke(null, (Object) args);
            return true;
        } catch (Throwable t) {
            // The handover failed: fall back to this version.
            System.err.println("EVIA Paradigma " + Packages.appVersion(jar)
                + " did not start (" + t + "); starting " + VERSION);
            Packages.markBroken(jar);
            // Restored so that this version loads its classes through its own loader again.
            Thread.currentThread().setContextClassLoader(App.class.getClassLoader());
            return false;
        }
    }
}
