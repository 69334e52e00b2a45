package evia.paradigma;

import java.awt.Component;
import java.nio.file.Path;
import java.util.regex.Pattern;

/**
 * Sets up llvm-mingw, a Clang with its own C++ library and Windows headers, when the compiler
 * fails for want of one. Downloaded and unpacked by Toolchains; Settings.commandFor then finds it
 * when no compiler was set, so nothing changes the PATH.
 */
final class ToolchainInstaller {
    private ToolchainInstaller() {}

    /** Signs in compiler output of a missing standard library, Windows SDK or linker. */
    private static final Pattern MISSING = Pattern.compile(
            "'(iostream|string|vector|cstdio|cstdlib|cmath|stdio\\.h|stdlib\\.h|string\\.h|math\\.h)' file not found"
            + "|fatal error: (iostream|string|vector|cstdio|cstdlib|cmath|stdio\\.h|stdlib\\.h|string\\.h|math\\.h):"
            + " no such file"
            + "|unable to find a visual studio installation"
            + "|unable to (find|execute)[^\\n]*link\\.exe"
            + "|could not open '?(libcmt|msvcrt|oldnames)\\.lib"
            + "|cannot find -l(stdc\\+\\+|c\\+\\+)",
            Pattern.CASE_INSENSITIVE);

    /** Only on Windows: elsewhere the system's own packages bring the C++ library. */
    static boolean supported() {
        return ExternalEditor.WINDOWS && Toolchains.Tool.LLVM_MINGW.downloadable();
    }

    static boolean looksLikeMissingToolchain(String compilerOutput) {
        return compilerOutput != null && MISSING.matcher(compilerOutput).find();
    }

    /** Where llvm-mingw goes, next to the other downloaded tools. */
    static Path home() { return Toolchains.home(Toolchains.Tool.LLVM_MINGW); }

    /** Downloads and unpacks it with progress and Cancel; true when clang++ is there afterwards. */
    static boolean install(Component parent) {
        if (Toolchains.install(parent, Toolchains.Tool.LLVM_MINGW) == null) return false;
        // The compile command and the status line look again.
        Settings.changed();
        return true;
    }
}
