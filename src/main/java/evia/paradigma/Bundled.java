package evia.paradigma;

import java.nio.file.Files;
import java.nio.file.Path;

/** Finds the toolchains, either installed as packages or bundled with the application.
 *  The property evia.toolchains overrides the bundled location. */
final class Bundled {
    private Bundled() {}

    /** The bundled toolchains directory, looked up once; null when there is none. */
    private static Path root;
    private static boolean looked;

    /**
     * Synchronized, and looked is set before the search, so a miss or a failure is kept as null
     * for the rest of the run.
     */
    static synchronized Path root() {
        if (looked) return root;
        looked = true;
        String override = System.getProperty("evia.toolchains");
        // An override that is not an existing directory is ignored, and the usual search runs.
        if (override != null && Files.isDirectory(Path.of(override))) return root = Path.of(override);

        // jpackage launchers set this to the launcher's own path.
        String launcher = System.getProperty("jpackage.app-path");
        Path start = null;
        if (launcher != null) start = Path.of(launcher).toAbsolutePath().getParent();
        if (start == null) {
            // Not jpackaged: start the upward walk from the directory of the jar.
            try {
                start = Path.of(Bundled.class.getProtectionDomain().getCodeSource()
                        .getLocation().toURI()).getParent();
            } catch (Exception e) { return null; }
        }
        // Checks start and at most three parents, nearest first, and each sub-path in the order
        // listed. The first existing directory wins.
        for (Path p = start; p != null && start.getNameCount() - p.getNameCount() <= 3; p = p.getParent())
            for (String sub : new String[]{"toolchains", "lib/toolchains", "app/toolchains", "Resources/toolchains"})
                if (Files.isDirectory(p.resolve(sub))) return root = p.resolve(sub);
        return null;
    }

    /** A program from an installed package, else from the bundled toolchains; null if
     *  neither has it. */
    static Path tool(String toolchain, String program) {
        // An installed package takes precedence over the bundled copy.
        Path fromPackage = in(Packages.dir(toolchain), program);
        if (fromPackage != null) return fromPackage;
        Path r = root();
        return r == null ? null : in(r.resolve(toolchain), program);
    }

    private static Path in(Path toolchainDir, String program) {
        // On Windows only a .exe or .bat is found, never the bare name.
        Path exe = toolchainDir.resolve("bin")
                .resolve(ExternalEditor.WINDOWS ? program + ".exe" : program);
        if (Files.isRegularFile(exe)) return exe;
        if (ExternalEditor.WINDOWS) {
            // Fall back to a batch file of the same name.
            Path bat = exe.resolveSibling(program + ".bat");
            if (Files.isRegularFile(bat)) return bat;
        }
        return null;
    }

    static String or(String toolchain, String program) {
        Path p = tool(toolchain, program);
        // When neither has the program, the bare name is returned: or("openocd", "openocd") gives
        // "openocd".
        return p != null ? p.toString() : program;
    }

    /** The toolchains whose versions describe() reports. */
    static final String[] TOOLCHAINS = {"avr-gcc", "arm-none-eabi-gcc", "openocd", "pic32prog",
            "arduino-cli", "oss-cad-suite", "jdk", "kotlin", "buildroot", "yocto", "openwrt"};

    static String describe() {
        StringBuilder sb = new StringBuilder();
        Path r = root();
        for (String name : TOOLCHAINS) {
            // The installed package's version file, else the bundled one.
            Path v = Packages.dir(name).resolve("EVIA-VERSION");
            if (!Files.isRegularFile(v) && r != null) v = r.resolve(name).resolve("EVIA-VERSION");
            try {
                // Unreadable files are skipped silently. A toolchain without a version file adds
                // no line.
                if (Files.isRegularFile(v)) sb.append(Files.readString(v).strip()).append('\n');
            } catch (Exception ignored) { }
        }
        // Drops the last newline. The result is empty when no version file is found.
        return sb.toString().strip();
    }
}
