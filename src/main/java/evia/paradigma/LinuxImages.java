package evia.paradigma;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * All the logic behind Linux Images: the supported build systems (Buildroot,
 * Yocto, and OpenWrt from the Image Builder or from source) and boards, the
 * configuration of one build, rendering it into a workspace folder
 * ({@code evia-linux.json}, {@code build.sh} and the root password), the
 * host checks, and writing a finished image to a card.
 * <p>
 * Kept free of any GUI.
 * </p>
 */
final class LinuxImages {

    /** The versions the generated scripts were written against. */
    static final String BUILDROOT_VERSION = "2026.02.3";
    static final String YOCTO_BRANCH = "scarthgap";
    static final String YOCTO_RELEASE = "5.0.21";
    static final String OPENWRT_VERSION = "25.12.6";

    /**
     * The pinned sources. Each is fetched once by the generated script and
     * checked against its SHA-256 hex sum before it is unpacked.
     */
    static final String BUILDROOT_URL =
            "https://buildroot.org/downloads/buildroot-" + BUILDROOT_VERSION + ".tar.xz";

    static final String BUILDROOT_SHA =
            "5a59e7501b0b4ec52c41f4bfa79412320e0b37eae5f719605a258e8d0c6fc7fb";

    static final String POKY_URL =
            "https://downloads.yoctoproject.org/releases/yocto/yocto-" + YOCTO_RELEASE
                    + "/poky-4fb7016a07507683359ebd620f1951fd5ea44bfa.tar.bz2";

    static final String POKY_SHA =
            "48e797d41bfbe52eafde62b4fe5231656e5233df811f33abb3b83b6413aa148b";

    static final String RPI_LAYER_COMMIT =
            "018d44467c4f09eb63f8ea5e86e85d755250cf89";

    static final String RPI_LAYER_URL =
            "https://github.com/agherzan/meta-raspberrypi/archive/"
                    + RPI_LAYER_COMMIT + ".tar.gz";

    static final String RPI_LAYER_SHA =
            "7a817e26da54421030aad9ea2f1612d5b6cb348c9f7d7f19fba6ac94f1c021d4";

    static final String OPENWRT_URL =
            "https://github.com/openwrt/openwrt/archive/refs/tags/v" + OPENWRT_VERSION + ".tar.gz";

    static final String OPENWRT_SHA =
            "f5ff8258572a82df960470608ceb025655a42bc94b8e7e2a77a4373db46263d9";

    private LinuxImages() {
    }

    /** The name of the EVIA package that can hold the sources for the build system. */
    static String packageId(Sys s) {
        return switch (s) {
            case BUILDROOT -> "buildroot";
            case YOCTO -> "yocto";
            // Both OpenWrt systems share one package. hasPackage() tells them apart by its
            // imagebuilder/ and source/ subfolders.
            case OPENWRT, OPENWRT_SOURCE -> "openwrt";
        };
    }

    /** Whether that package already holds what the system needs for that board. */
    static boolean hasPackage(Sys s, Brd b) {
        Path d = Packages.dir(packageId(s));
        return switch (s) {
            case BUILDROOT -> Files.isRegularFile(d.resolve("Makefile"));
            // The layer folder is required only for a board that has a Yocto layer.
            case YOCTO ->
                Files.isRegularFile(d.resolve("poky/oe-init-build-env"))
                        && (b.yoctoLayer == null || Files.isDirectory(d.resolve(b.yoctoLayer)));
            case OPENWRT -> Files.isRegularFile(d.resolve("imagebuilder/" + imageBuilderFile(b)));
            case OPENWRT_SOURCE -> Files.isRegularFile(d.resolve("source/Makefile"));
        };
    }

    /** The Image Builder archive for a board. */
    static String imageBuilderFile(Brd b) {
        // For the Raspberry Pi 5, this gives
        // openwrt-imagebuilder-25.12.6-bcm27xx-bcm2712.Linux-x86_64.tar.zst. The name must match
        // both the release folder and its sha256sums line.
        return "openwrt-imagebuilder-" + OPENWRT_VERSION + "-" + b.owrtTarget
                + "-" + b.owrtSubtarget + ".Linux-x86_64.tar.zst";
    }

    enum Sys {
        BUILDROOT("buildroot", "Buildroot " + BUILDROOT_VERSION,
                "Small and simple: one make builds the toolchain, kernel, BusyBox and the root file system."
                        + " About 1 hour, 15 GB."),
        YOCTO("yocto", "Yocto " + YOCTO_RELEASE + " Scarthgap (LTS)",
                "A full distribution with packages, the industry standard."
                        + " The first build takes hours and needs about 90 GB."),
        OPENWRT("openwrt", "OpenWrt " + OPENWRT_VERSION + " (Image Builder)",
                "A router and network OS with a web interface (LuCI)."
                        + " Prebuilt packages, so an image takes minutes. x86-64 Linux."),
        OPENWRT_SOURCE("openwrt-source", "OpenWrt " + OPENWRT_VERSION + " (from source)",
                "OpenWrt compiled from source: any package and kernel option (menuconfig)."
                        + " About 2 hours, 30 GB.");

        final String key;
        final String display;
        final String note;

        Sys(String key, String display, String note) {
            this.key = key;
            this.display = display;
            this.note = note;
        }

        /** Both OpenWrt halves, for the places that only care about the system. */
        boolean openwrt() {
            return this == OPENWRT || this == OPENWRT_SOURCE;
        }

        /** The disk the host must have free, in GiB. */
        int diskGb() {
            return switch (this) {
                case BUILDROOT -> 15;
                case YOCTO -> 90;
                case OPENWRT -> 3;
                case OPENWRT_SOURCE -> 30;
            };
        }

        /**
         * Accepts the key or the enum name in any case, with spaces trimmed, plus two aliases for
         * the Image Builder. For example, " OpenWrt_Source " gives OPENWRT_SOURCE.
         */
        static Sys of(String s) {
            String k = s.trim().toLowerCase(Locale.ROOT);
            for (Sys x : values()) {
                if (x.key.equals(k) || x.name().equalsIgnoreCase(k)) {
                    return x;
                }
            }
            if (k.equals("openwrt-ib") || k.equals("imagebuilder")) {
                return OPENWRT;
            }
            throw new IllegalArgumentException(
                    "unknown build system " + s + " (buildroot, yocto, openwrt, openwrt-source)");
        }

        @Override
        public String toString() {
            return display;
        }
    }

    enum Brd {
        BEAGLEBONE_BLACK("bbb", "BeagleBone Black (AM335x, Cortex-A8)",
                "beaglebone_defconfig", "beaglebone-yocto",
                null, "omap", "generic", "ti_am335x-bone-black",
                "Hold the S2 (boot) button while powering on to boot from "
                        + "the SD card instead of the eMMC."),
        RASPBERRY_PI_5("rpi5", "Raspberry Pi 5 (BCM2712, Cortex-A76)",
                "raspberrypi5_defconfig", "raspberrypi5",
                "meta-raspberrypi", "bcm27xx", "bcm2712", "rpi-5",
                "The serial console is the 3-pin UART connector between "
                        + "the HDMI ports (115200 baud, 3.3 V).");

        final String key;
        final String display;
        final String buildrootDefconfig;
        final String yoctoMachine;
        /** The extra layer to fetch, or null when the Poky machine is built in. */
        final String yoctoLayer;
        final String owrtTarget;
        final String owrtSubtarget;
        /** The OpenWrt profile name for the device. */
        final String owrtProfile;
        final String bootNote;

        Brd(String key, String display, String buildrootDefconfig,
            String yoctoMachine, String yoctoLayer, String owrtTarget,
            String owrtSubtarget, String owrtProfile, String bootNote) {
            this.key = key;
            this.display = display;
            this.buildrootDefconfig = buildrootDefconfig;
            this.yoctoMachine = yoctoMachine;
            this.yoctoLayer = yoctoLayer;
            this.owrtTarget = owrtTarget;
            this.owrtSubtarget = owrtSubtarget;
            this.owrtProfile = owrtProfile;
            this.bootNote = bootNote;
        }

        static Brd of(String s) {
            // Underscores become dashes for the key match, while the enum name is compared against
            // the trimmed input, which keeps its underscores. "RASPBERRY_PI_5" matches by name,
            // and "rpi_5" matches as the alias "rpi-5".
            String k = s.trim().toLowerCase(Locale.ROOT).replace('_', '-');
            for (Brd b : values()) {
                if (b.key.equals(k) || b.name().equalsIgnoreCase(s.trim())) {
                    return b;
                }
            }
            // Aliases are tried only after the exact key and name. Anything containing "beagle" is
            // taken as the BeagleBone Black.
            if (k.contains("beagle")) {
                return BEAGLEBONE_BLACK;
            }
            if (k.equals("rpi-5") || k.equals("raspberrypi5") || k.equals("pi5")) {
                return RASPBERRY_PI_5;
            }
            throw new IllegalArgumentException("unknown board " + s + " (bbb, rpi5)");
        }

        @Override
        public String toString() {
            return display;
        }
    }

    /**
     * One image configuration, the same thing for every system: the host
     * name, SSH, Python, the web interface, the image size and the packages.
     * The systems spell these differently (Buildroot symbols, Yocto packages,
     * OpenWrt packages), but the user answers these questions once.
     */
    record Config(Sys sys, Brd board, String hostname, boolean ssh, boolean python,
                  boolean web, boolean fullImage, String packages) {

        static Config defaults(Sys s, Brd b) {
            // For the Raspberry Pi 5, the host name is "evia-rpi5". The web interface is on by
            // default only for OpenWrt.
            return new Config(s, b, "evia-" + b.key, true, false, s.openwrt(), true, "");
        }

        /** The package names, split at spaces and commas. */
        List<String> packageList() {
            List<String> l = new ArrayList<>();
            // "nano, htop  curl" gives [nano, htop, curl]. An empty or blank string gives an empty
            // list.
            for (String p : packages.trim().split("[\\s,]+")) {
                if (!p.isEmpty()) {
                    l.add(p);
                }
            }
            return l;
        }
    }

    /**
     * One to 63 characters, starting and ending with a letter or digit. "evia-rpi5" matches, while
     * "-pi" and "pi-" do not.
     */
    private static final Pattern HOSTNAME = Pattern.compile("[A-Za-z0-9]([A-Za-z0-9-]{0,61}[A-Za-z0-9])?");

    /**
     * Package names may not contain spaces, quotes or "$", so they can go unquoted into the
     * generated shell and configuration lines.
     */
    private static final Pattern PACKAGE = Pattern.compile("[A-Za-z0-9][A-Za-z0-9+._-]*");

    static final String CONFIG_FILE = "evia-linux.json";

    /**
     * Why this configuration cannot be rendered, or null when it can. The
     * checks are the ones the shell script would trip over: a host name that
     * is not one, a package name that is not a name, a folder path the shell
     * would split.
     */
    static String problem(Config c, Path workspace) {
        if (!HOSTNAME.matcher(c.hostname()).matches()) {
            return "The host name may have letters, digits and '-' (up to 63).";
        }
        for (String p : c.packageList()) {
            if (!PACKAGE.matcher(p).matches()) {
                return "Not a package name: " + p;
            }
        }
        if (workspace == null) {
            return "Choose a folder for the image.";
        }
        String w = workspace.toAbsolutePath().toString();
        // The path must stay one shell word that needs no quoting in the generated lines, for
        // example BR2_ROOTFS_OVERLAY. A path with a space, such as "/home/a b", is refused. The
        // null workspace is reported only after the host name and packages pass.
        if (!w.matches("[A-Za-z0-9/._+-]+")) {
            return "The folder path may have only letters, digits and / . _ + -"
                    + " (no spaces): " + w;
        }
        return null;
    }

    /** Whether {@code dir} is a build already set up here. */
    static boolean isWorkspace(Path dir) {
        return dir != null && Files.isRegularFile(dir.resolve(CONFIG_FILE));
    }

    /**
     * Render the workspace under {@code ws}: the configuration file, the
     * build script and, when given, the root password. The password goes
     * only into secrets/root-password, readable by the owner alone and left
     * out by the .gitignore; the build script hashes it.
     */
    static void write(Path ws, Config c, char[] password) throws IOException {
        // Validation runs before anything is written, so a bad configuration leaves the folder
        // untouched.
        String p = problem(c, ws);
        if (p != null) {
            throw new IOException(p);
        }
        Files.createDirectories(ws);

        Map<String, Object> m = new LinkedHashMap<>();
        m.put("app", "EVIA Paradigma " + App.VERSION);
        m.put("system", c.sys().key);
        m.put("board", c.board().key);
        m.put("hostname", c.hostname());
        m.put("ssh", c.ssh());
        m.put("python", c.python());
        m.put("web", c.web());
        m.put("fullImage", c.fullImage());
        m.put("packages", c.packages().trim());
        Files.writeString(ws.resolve(CONFIG_FILE), json(m), StandardCharsets.UTF_8);

        Path script = ws.resolve("build.sh");
        Files.writeString(script, script(c), StandardCharsets.UTF_8);
        // Passing false for ownerOnly makes the script executable for everyone, not only the
        // owner. The return value is not checked.
        script.toFile().setExecutable(true, false);

        // With a null password, any existing secrets/root-password is left as it is. An empty
        // array writes an empty file, which hasPassword() and root_hash both treat as no password.
        if (password != null) {
            Path secrets = ws.resolve("secrets");
            Files.createDirectories(secrets);
            try {
                Files.setPosixFilePermissions(secrets, PosixFilePermissions.fromString("rwx------"));
            } catch (UnsupportedOperationException windows) {
                // no POSIX permissions on this file system
            }
            Path f = secrets.resolve("root-password");
            // The file is created new and restricted before the password is written. On POSIX, the
            // password therefore never sits in a file with wider permissions. Where permissions
            // are not supported, it gets the file system's default.
            Files.deleteIfExists(f);
            Files.createFile(f);
            try {
                Files.setPosixFilePermissions(f, PosixFilePermissions.fromString("rw-------"));
            } catch (UnsupportedOperationException windows) {
                // no POSIX permissions on this file system
            }
            Files.writeString(f, new String(password), StandardCharsets.UTF_8);
        }

        Path ignore = ws.resolve(".gitignore");
        // .gitignore is written only when it is absent, so the user's edits to it are kept. It
        // lists the folders build.sh creates, plus secrets/.
        if (!Files.exists(ignore)) {
            Files.writeString(ignore,
                    "# the sources and builds are downloaded and made again by build.sh\n"
                            + "secrets/\nbuildroot/\noutput/\npoky/\nmeta-raspberrypi/\n"
                            + "build/\nopenwrt/\nimagebuilder/\ndl/\n",
                    StandardCharsets.UTF_8);
        }
    }

    /** Whether the workspace holds a root password (its file is non-empty). */
    static boolean hasPassword(Path ws) {
        try {
            return Files.size(ws.resolve("secrets/root-password")) > 0;
        } catch (IOException missing) {
            return false;
        }
    }

    /** Read a workspace back (for editing in the GUI). */
    static Config read(Path ws) throws IOException {
        // Missing keys fall back to the same values as Config.defaults. An unknown system or board
        // name throws IllegalArgumentException, not IOException.
        Map<String, Object> m = Json.obj(
                Json.parse(Files.readString(ws.resolve(CONFIG_FILE), StandardCharsets.UTF_8)));
        Sys s = Sys.of(Json.str(m, "system", "buildroot"));
        Brd b = Brd.of(Json.str(m, "board", "rpi5"));
        return new Config(s, b, Json.str(m, "hostname", "evia-" + b.key),
                bool(m, "ssh", true), bool(m, "python", false),
                bool(m, "web", s.openwrt()), bool(m, "fullImage", true),
                Json.str(m, "packages", ""));
    }

    private static boolean bool(Map<String, Object> m, String k, boolean def) {
        // A value that is not a JSON boolean, such as the string "true", falls back to the
        // default.
        return m.get(k) instanceof Boolean b ? b : def;
    }

    /** A flat JSON object with string and boolean values; see {@link Json}. */
    private static String json(Map<String, Object> m) {
        // Values are written as quoted strings or, for booleans, as bare true/false. The comma
        // goes after every entry but the last.
        StringBuilder sb = new StringBuilder("{\n");
        int n = 0;
        for (var e : m.entrySet()) {
            sb.append("  ").append(quote(e.getKey())).append(": ");
            sb.append(e.getValue() instanceof String s ? quote(s) : String.valueOf(e.getValue()));
            n++;
            sb.append(n < m.size() ? ",\n" : "\n");
        }
        return sb.append("}\n").toString();
    }

    static String quote(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (char ch : s.toCharArray()) {
            switch (ch) {
                case '"' -> sb.append("\\\"");
                case '\\' -> sb.append("\\\\");
                case '\n' -> sb.append("\\n");
                default -> {
                    if (ch < 0x20) {
                        sb.append(String.format("\\u%04x", (int) ch));
                    } else {
                        sb.append(ch);
                    }
                }
            }
        }
        return sb.append('"').toString();
    }

    /**
     * The build script: what the user does on a Linux machine is
     * {@code ./build.sh all} and wait.
     */
    static String script(Config c) {
        // Renders the whole build.sh for one Config: the shared helpers, then the system's
        // do_fetch, do_configure, do_build and do_menuconfig, then do_images and the command
        // dispatch. Every system part must define those four functions, because the case at the
        // end calls them by name.
        StringBuilder s = new StringBuilder();
        // The script runs under set -euo pipefail, so any failing command ends it. cd to the
        // script's own folder makes the relative paths (dl, poky, build) resolve inside the
        // workspace, and WS holds that folder. JOBS can be set from outside and falls back to 4
        // when nproc is missing. HOSTNAME_ is written unquoted, which relies on problem() having
        // limited it to letters, digits and '-'; its name is distinct from bash's own HOSTNAME.
        // PKGS bakes in the package home of the machine that wrote the script, and EVIA_PACKAGES
        // overrides it. get() downloads to a .part name and renames it only after wget succeeds,
        // then checks the sum again, so a damaged file in dl/ stops the build. unpack() extracts
        // into a .tmp folder and renames it last, so an interrupted unpack never leaves a half
        // folder under the final name; --strip-components=1 assumes the archive has exactly one
        // top folder. root_hash() returns 1 when the password file is missing or empty, which is
        // what the callers' "if h=$(root_hash)" tests; a missing openssl ends the whole script, as
        // die alone would end only the $(...) subshell.
        s.append("#!/usr/bin/env bash\n")
                .append("# ").append(c.sys().display).append(" for the ")
                .append(c.board().display).append(".\n")
                .append("# Written by EVIA Paradigma ").append(App.VERSION)
                .append(" from evia-linux.json (Linux > Linux Images); saving there writes it again.\n")
                .append("#\n")
                .append("#   ./build.sh fetch       download the sources (once)\n")
                .append("#   ./build.sh configure   apply the choices (host name, packages, root password)\n")
                .append("#   ./build.sh build       build the image\n")
                .append("#   ./build.sh all         the three above (what Build runs)\n")
                .append("#   ./build.sh menuconfig  change any option in a text menu (needs a terminal)\n")
                .append("#   ./build.sh images      list the finished images\n")
                .append("set -euo pipefail\n")
                .append("cd \"$(dirname \"$0\")\"\n")
                .append("WS=\"$PWD\"\n")
                .append("JOBS=\"${JOBS:-$(nproc 2>/dev/null || echo 4)}\"\n")
                .append("HOSTNAME_=").append(c.hostname()).append('\n')
                .append("PKGS=\"${EVIA_PACKAGES:-").append(Packages.home().toAbsolutePath())
                .append("}\"   # the EVIA packages\n")
                .append("say() { printf '\\n>> %s\\n' \"$*\"; }\n")
                .append("die() { printf '\\n!! %s\\n' \"$*\" >&2; exit 1; }\n")
                // a file already in dl/ with the right SHA-256 is not
                // downloaded again; one that fails the check is
                .append("get() {   # url, sha256, file: dl/file, downloaded once and checked\n")
                .append("  mkdir -p \"$WS/dl\"\n")
                .append("  local f=\"$WS/dl/$3\"\n")
                .append("  if ! echo \"$2  $f\" | sha256sum -c --status 2> /dev/null; then\n")
                .append("    say \"Downloading $3\"\n")
                .append("    wget -q --show-progress -O \"$f.part\" \"$1\" || die \"could not download $1\"\n")
                .append("    mv \"$f.part\" \"$f\"\n")
                .append("  fi\n")
                .append("  echo \"$2  $f\" | sha256sum -c --status || die "
                        + "\"$3 is damaged (SHA-256); delete dl/$3 and try again\"\n")
                .append("}\n")
                .append("unpack() {   # archive, folder: the archive's one top folder becomes the folder\n")
                .append("  rm -rf \"$2.tmp\" && mkdir -p \"$2.tmp\"\n")
                .append("  tar -xf \"$1\" -C \"$2.tmp\" --strip-components=1\n")
                .append("  rm -rf \"$2\" && mv \"$2.tmp\" \"$2\"\n")
                .append("}\n")
                // the SHA-512 crypt hash of the root password, when one was given
                .append("root_hash() {\n")
                .append("  [ -s \"$WS/secrets/root-password\" ] || return 1\n")
                .append("  command -v openssl > /dev/null || { kill -s TERM $$; die \"openssl is needed to hash the root password\"; }\n")
                .append("  openssl passwd -6 -stdin < \"$WS/secrets/root-password\"\n")
                .append("}\n");

        // This tests the host running Java, not the machine the script will later run on.
        if (System.getProperty("os.name", "").toLowerCase(Locale.ROOT).startsWith("windows")) {
            s.append("# (written on Windows: run it in WSL 2 or on a Linux computer)\n");
        }

        switch (c.sys()) {
            case BUILDROOT -> buildroot(s, c);
            case YOCTO -> yocto(s, c);
            case OPENWRT -> openwrtImageBuilder(s, c);
            case OPENWRT_SOURCE -> openwrtSource(s, c);
        }

        // The \( \) group around imagePattern() keeps its -o alternatives together. Errors such as
        // a missing folder are hidden, and "|| true" keeps set -e from ending the script when find
        // fails.
        s.append("\ndo_images() {\n")
                .append("  say \"Images in $WS:\"\n")
                .append("  find ").append(imageDirs(c))
                .append(" -maxdepth 1 \\( -type f -o -type l \\) "
                        + "\\( ").append(imagePattern(c)).append(" \\) 2> /dev/null | sort || true\n")
                .append("}\n");

        // With no argument, the script runs "all". For Yocto, do_fetch must come before
        // do_configure: env_ changes into build/, and do_fetch's relative paths (poky,
        // meta-raspberrypi) expect the workspace folder.
        s.append("\ncase \"${1:-all}\" in\n")
                .append("  fetch) do_fetch ;;\n")
                .append("  configure) do_configure ;;\n")
                .append("  build) do_build ;;\n")
                .append("  all) do_fetch; do_configure; do_build; do_images ;;\n")
                .append("  menuconfig) do_menuconfig ;;\n")
                .append("  images) do_images ;;\n")
                .append("  *) die \"usage: $0 fetch|configure|build|all|menuconfig|images\" ;;\n")
                .append("esac\n");
        return s.toString();
    }

    // --- Buildroot ---

    private static void buildroot(StringBuilder s, Config c) {
        // The lines appended to the board's defconfig output before
        // olddefconfig resolves the rest.
        List<String> frag = new ArrayList<>();
        // The \\\" in Java becomes \" in the script, so .config receives the host name in quotes.
        frag.add("BR2_TARGET_GENERIC_HOSTNAME=\\\"$HOSTNAME_\\\"");
        frag.add("BR2_TARGET_GENERIC_ISSUE=\\\"Welcome to $HOSTNAME_ (EVIA Paradigma, Buildroot)\\\"");
        if (c.ssh()) {
            frag.add("BR2_PACKAGE_DROPBEAR=y");
        }
        if (c.python()) {
            frag.add("BR2_PACKAGE_PYTHON3=y");
        }
        for (String p : c.packageList()) {
            // Package names become symbols in upper case with every other character turned to '_'.
            // For example, "dbus-glib" becomes BR2_PACKAGE_DBUS_GLIB. The same mapping must be
            // used in the check in do_configure.
            frag.add("BR2_PACKAGE_" + p.toUpperCase(Locale.ROOT).replaceAll("[^A-Z0-9]", "_") + "=y");
        }
        // The root file system grows from 256M to 1G as soon as Python or any extra package is
        // chosen.
        frag.add("BR2_TARGET_ROOTFS_EXT2_SIZE=\\\""
                + (c.python() || !c.packageList().isEmpty() ? "1G" : "256M") + "\\\"");

        s.append("BR=\"$WS/buildroot\"; OUT=\"$WS/output\"\n");

        s.append("do_fetch() {\n")
                .append("  if [ -f \"$BR/Makefile\" ]; then say \"Buildroot is already here\"; return; fi\n")
                .append("  if [ -f \"$PKGS/buildroot/Makefile\" ]; then\n")
                .append("    say \"Buildroot ").append(BUILDROOT_VERSION).append(" from the EVIA package ($PKGS/buildroot)\"\n")
                .append("    rm -rf \"$BR.tmp\" && cp -a \"$PKGS/buildroot\" \"$BR.tmp\" && mv \"$BR.tmp\" \"$BR\"\n")
                .append("  else\n")
                .append("    get ").append(BUILDROOT_URL).append(' ').append(BUILDROOT_SHA)
                .append(" buildroot-").append(BUILDROOT_VERSION).append(".tar.xz\n")
                .append("    unpack \"$WS/dl/buildroot-").append(BUILDROOT_VERSION).append(".tar.xz\" \"$BR\"\n")
                .append("  fi\n")
                .append("}\n");

        // The order matters. The defconfig run rewrites output/.config from the board's file, the
        // EVIA lines are appended, and olddefconfig resolves their dependencies. Any change made
        // in menuconfig is lost on the next configure.
        s.append("do_configure() {\n")
                .append("  say \"Configuring ").append(c.board().buildrootDefconfig).append("\"\n")
                .append("  make -C \"$BR\" O=\"$OUT\" ").append(c.board().buildrootDefconfig).append('\n')
                .append("  {\n")
                .append("    echo \"# EVIA Paradigma\"\n");
        // Each fragment is echoed inside double quotes, so $HOSTNAME_ expands when the script
        // runs. PACKAGE keeps package names free of quotes and "$".
        for (String f : frag) {
            s.append("    echo \"").append(f).append("\"\n");
        }
        // the "$" characters of the hash are doubled for make
        s.append("    if h=$(root_hash); then echo \"BR2_TARGET_GENERIC_ROOT_PASSWD=\\\"${h//\\$/\\$\\$}\\\"\"; fi\n")
                .append("    if [ -d \"$WS/overlay\" ]; then echo \"BR2_ROOTFS_OVERLAY=\\\"$WS/overlay\\\"\"; fi\n")
                .append("  } >> \"$OUT/.config\"\n")
                .append("  make -C \"$BR\" O=\"$OUT\" olddefconfig\n");
        // a chosen package that Buildroot does not have is reported here,
        // before the build
        for (String p : c.packageList()) {
            // After olddefconfig, a symbol Buildroot does not know, or whose dependencies are off,
            // is no longer "=y". That gives only a warning, not a failure.
            String sym = "BR2_PACKAGE_" + p.toUpperCase(Locale.ROOT).replaceAll("[^A-Z0-9]", "_");
            s.append("  grep -q '^").append(sym).append("=y' \"$OUT/.config\" "
                            + "|| echo \"warning: Buildroot has no package ").append(p)
                    .append(" (or it needs another option first; see ./build.sh menuconfig)\"\n");
        }
        s.append("}\n");

        s.append("do_build() {\n")
                .append("  say \"Building (the first time takes about an hour)\"\n")
                .append("  make -C \"$BR\" O=\"$OUT\" -j\"$JOBS\"\n")
                .append("}\n");

        s.append("do_menuconfig() {\n")
                .append("  make -C \"$BR\" O=\"$OUT\" menuconfig\n")
                .append("  echo \"Saved in output/.config. (./build.sh configure starts again from the board's defconfig.)\"\n")
                .append("}\n");
    }

    // --- Yocto ---

    private static void yocto(StringBuilder s, Config c) {
        Brd b = c.board();
        // This name must stay the same as the one images() filters for, so the built image is
        // found.
        String image = c.fullImage() ? "core-image-base" : "core-image-minimal";
        s.append("IMAGE=").append(image).append("\n")
                .append("MACHINE_=").append(b.yoctoMachine).append('\n');
        // the environment script reads unset variables, so set -u is off
        // while it is sourced
        s.append("env_() {   # the BitBake environment, in build/\n")
                .append("  set +u\n")
                .append("  # shellcheck disable=SC1091\n")
                .append("  source \"$WS/poky/oe-init-build-env\" \"$WS/build\" > /dev/null\n")
                .append("  set -u\n")
                .append("}\n");

        s.append("do_fetch() {\n")
                .append("  if [ ! -f poky/oe-init-build-env ]; then\n")
                .append("    if [ -f \"$PKGS/yocto/poky/oe-init-build-env\" ]; then\n")
                .append("      say \"Poky (Yocto ").append(YOCTO_RELEASE).append(") from the EVIA package\"\n")
                .append("      rm -rf poky.tmp && cp -a \"$PKGS/yocto/poky\" poky.tmp && mv poky.tmp poky\n")
                .append("    else\n")
                .append("      get ").append(POKY_URL).append(' ').append(POKY_SHA)
                .append(" poky-").append(YOCTO_RELEASE).append(".tar.bz2\n")
                .append("      unpack \"$WS/dl/poky-").append(YOCTO_RELEASE).append(".tar.bz2\" poky\n")
                .append("    fi\n")
                .append("  fi\n");
        // Whatever the board's layer name, the archive fetched is RPI_LAYER_URL with
        // RPI_LAYER_SHA. The name only picks the folder and the file name in dl/. The conf/ folder
        // is what marks a layer as present.
        if (b.yoctoLayer != null) {
            s.append("  if [ ! -d ").append(b.yoctoLayer).append("/conf ]; then\n")
                    .append("    if [ -d \"$PKGS/yocto/").append(b.yoctoLayer).append("/conf\" ]; then\n")
                    .append("      say \"").append(b.yoctoLayer).append(" from the EVIA package\"\n")
                    .append("      rm -rf ").append(b.yoctoLayer).append(".tmp && cp -a \"$PKGS/yocto/").append(b.yoctoLayer).append("\" ")
                    .append(b.yoctoLayer).append(".tmp && mv ").append(b.yoctoLayer).append(".tmp ")
                    .append(b.yoctoLayer).append('\n')
                    .append("    else\n")
                    .append("      get ").append(RPI_LAYER_URL).append(' ').append(RPI_LAYER_SHA)
                    .append(' ').append(b.yoctoLayer).append(".tar.gz\n")
                    .append("      unpack \"$WS/dl/").append(b.yoctoLayer).append(".tar.gz\" ")
                    .append(b.yoctoLayer).append('\n')
                    .append("    fi\n")
                    .append("  fi\n");
        }
        s.append("  say \"The sources are here\"\n")
                .append("}\n");

        s.append("do_configure() {\n")
                .append("  env_\n");
        // The grep makes add-layer run only once. It matches the layer name anywhere in
        // bblayers.conf.
        if (b.yoctoLayer != null) {
            s.append("  grep -q '").append(b.yoctoLayer)
                    .append("' conf/bblayers.conf || bitbake-layers add-layer \"$WS/")
                    .append(b.yoctoLayer).append("\"\n");
        }
        // Every configure first deletes the block between the two markers and then appends a new
        // one. Running it again therefore replaces the settings instead of stacking them. The
        // marker texts here must stay identical to the echo lines below.
        s.append("  sed -i '/^# >>> EVIA Paradigma/,/^# <<< EVIA Paradigma/d' conf/local.conf\n")
                .append("  {\n")
                .append("    echo '# >>> EVIA Paradigma (written by build.sh configure)'\n")
                .append("    echo \"MACHINE = \\\"$MACHINE_\\\"\"\n")
                .append("    echo \"hostname:pn-base-files = \\\"$HOSTNAME_\\\"\"\n");
        if (b == Brd.RASPBERRY_PI_5) {
            s.append("    echo 'ENABLE_UART = \"1\"'\n")
                    .append("    echo 'LICENSE_FLAGS_ACCEPTED += \"synaptics-killswitch\"'\n");
        }
        if (c.ssh()) {
            s.append("    echo 'EXTRA_IMAGE_FEATURES += \"ssh-server-dropbear\"'\n");
        }
        List<String> pk = new ArrayList<>();
        if (c.python()) {
            pk.add("python3");
        }
        pk.addAll(c.packageList());
        if (!pk.isEmpty()) {
            // BitBake's :append adds no separator, so the value starts with a space. With python
            // and "nano htop", the line is IMAGE_INSTALL:append = " python3 nano htop".
            s.append("    echo 'IMAGE_INSTALL:append = \" ")
                    .append(String.join(" ", pk)).append("\"'\n");
        }
        // With a hash, the extrausers class sets root's password at image time, and each "$" of
        // the hash is written as "\$" for BitBake. Without one, the image lets root log in with no
        // password.
        s.append("    if h=$(root_hash); then\n")
                .append("      echo 'IMAGE_CLASSES += \"extrausers\"'\n")
                // the "$" characters of the hash are escaped with a backslash
                .append("      echo \"EXTRA_USERS_PARAMS = \\\"usermod -p '${h//\\$/\\\\\\$}' root;\\\"\"\n")
                .append("    else\n")
                .append("      echo '# no root password was given: root logs in without one'\n")
                .append("      echo 'EXTRA_IMAGE_FEATURES += \"allow-empty-password empty-root-password allow-root-login\"'\n")
                .append("    fi\n")
                .append("    if [ -d \"$WS/overlay\" ]; then echo "
                        + "'# (overlay/ is used by Buildroot and OpenWrt; in Yocto write a recipe)'; fi\n")
                .append("    echo '# <<< EVIA Paradigma'\n")
                .append("  } >> conf/local.conf\n")
                .append("  say \"conf/local.conf: MACHINE $MACHINE_, image $IMAGE\"\n")
                .append("}\n");

        // env_ is sourced again here because each build.sh call is a new shell. It also moves into
        // build/, where bitbake must run.
        s.append("do_build() {\n")
                .append("  env_\n")
                .append("  say \"Building $IMAGE for $MACHINE_ (the first build takes hours; ")
                .append("later ones minutes)\"\n")
                .append("  bitbake \"$IMAGE\"\n")
                .append("}\n")
                .append("do_menuconfig() {\n")
                .append("  env_\n")
                .append("  bitbake -c menuconfig virtual/kernel\n")
                .append("  echo \"This changes the kernel of this build only; "
                        + "a lasting change belongs in a .bbappend.\"\n")
                .append("}\n");
    }

    // --- OpenWrt ---

    /** The password and host name are written to a script the first boot runs. */
    private static String owrtFirstBoot(Config c) {
        // Writes files/etc/uci-defaults/90-evia, which OpenWrt runs once at first boot. The
        // overlay is copied into files/ first, so this script is written after it and replaces any
        // overlay file of the same name. The hash is expanded here, at build time, and lands in
        // single quotes, so the target shell does not expand its "$" characters. The sed uses '|'
        // as its delimiter because crypt hashes may contain '/'. chmod 600 applies because the
        // file carries that hash.
        return new StringBuilder("write_files() {\n")
                // uci-defaults scripts run once, at the first boot
                .append("  mkdir -p \"$WS/files/etc/uci-defaults\"\n")
                .append("  if [ -d \"$WS/overlay\" ]; then cp -a \"$WS/overlay/.\" \"$WS/files/\"; fi\n")
                .append("  {\n")
                .append("    echo '#!/bin/sh'\n")
                .append("    echo \"uci set system.@system[0].hostname='$HOSTNAME_'\"\n")
                .append("    echo 'uci commit system'\n")
                .append("    if h=$(root_hash); then echo \"sed -i 's|^root:[^:]*:|root:$h:|' /etc/shadow\"; fi\n")
                .append("    echo 'exit 0'\n")
                .append("  } > \"$WS/files/etc/uci-defaults/90-evia\"\n")
                .append("  chmod 600 \"$WS/files/etc/uci-defaults/90-evia\"\n")
                .append("}\n")
                .toString();
    }

    /**
     * The OpenWrt package list. A leading "-" removes a default package in Image Builder syntax,
     * for example "-dropbear" when SSH is off. openwrtSource() turns the same entry into a "# ...
     * is not set" line.
     */
    private static List<String> owrtPackages(Config c) {
        List<String> l = new ArrayList<>();
        if (c.web()) {
            l.add("luci");
        }
        if (c.python()) {
            l.add("python3");
        }
        if (!c.ssh()) {
            l.add("-dropbear");
        }
        l.addAll(c.packageList());
        return l;
    }

    /**
     * Renders the Image Builder part. BIN_DIR is the workspace's output/, which imageDirs() and
     * images() read for OPENWRT.
     */
    private static void openwrtImageBuilder(StringBuilder s, Config c) {
        Brd b = c.board();
        String dir = "https://downloads.openwrt.org/releases/" + OPENWRT_VERSION
                + "/targets/" + b.owrtTarget + "/" + b.owrtSubtarget;
        String file = imageBuilderFile(b);
        s.append("IB=\"$WS/imagebuilder\"\n")
                .append("URL=").append(dir).append("\n")
                .append("FILE=").append(file).append('\n')
                .append("PROFILE=").append(b.owrtProfile).append('\n')
                .append("PACKAGES=\"").append(String.join(" ", owrtPackages(c))).append("\"\n");
        s.append(owrtFirstBoot(c));

        s.append("do_fetch() {\n")
                .append("  [ -f \"$IB/Makefile\" ] && { say \"The Image Builder is already here\"; return; }\n")
                .append("  [ \"$(uname -m)\" = x86_64 ] || die \"the OpenWrt Image Builder runs "
                        + "on x86-64 Linux only; choose OpenWrt (from source)\"\n")
                // the archive, bundled or downloaded, is checked against the
                // release's sha256sums
                .append("  mkdir -p dl\n")
                .append("  if [ -f \"$PKGS/openwrt/imagebuilder/$FILE\" ]; then\n")
                .append("    say \"The Image Builder from the EVIA package\"\n")
                .append("    (cd \"$PKGS/openwrt/imagebuilder\" && grep \" \\*$FILE\\$\" sha256sums | sha256sum -c --status) \\\n")
                .append("      || die \"the EVIA package's $FILE is damaged: install the openwrt package again\"\n")
                .append("    src=\"$PKGS/openwrt/imagebuilder/$FILE\"\n")
                .append("  else\n")
                .append("    say \"Downloading the OpenWrt Image Builder ($FILE)\"\n")
                .append("    wget -q -O dl/sha256sums \"$URL/sha256sums\"\n")
                .append("    wget -c -O \"dl/$FILE\" \"$URL/$FILE\"\n")
                .append("    (cd dl && grep \" \\*$FILE\\$\" sha256sums | sha256sum -c -) "
                        + "|| die \"the download is damaged; delete dl/ and try again\"\n")
                .append("    src=\"dl/$FILE\"\n")
                .append("  fi\n")
                // one top folder inside: stripped
                .append("  rm -rf \"$IB.tmp\" && mkdir -p \"$IB.tmp\"\n")
                .append("  tar --zstd -xf \"$src\" -C \"$IB.tmp\" --strip-components=1\n")
                .append("  mv \"$IB.tmp\" \"$IB\"\n")
                .append("}\n");

        // Here configure only writes the first-boot files. The Image Builder takes the profile and
        // packages on the make line in do_build.
        s.append("do_configure() {\n")
                .append("  write_files\n")
                .append("  say \"Profile $PROFILE, packages: ${PACKAGES:-(the default ones)}\"\n")
                .append("}\n");

        // one make command is the whole build
        s.append("do_build() {\n")
                .append("  write_files\n")
                .append("  say \"Building the image\"\n")
                .append("  make -C \"$IB\" image PROFILE=\"$PROFILE\" "
                        + "PACKAGES=\"$PACKAGES\" FILES=\"$WS/files\" BIN_DIR=\"$WS/output\"\n")
                .append("}\n");

        s.append("do_menuconfig() {\n")
                .append("  die \"the Image Builder has no menuconfig: add packages "
                        + "in the window, or choose OpenWrt (from source)\"\n")
                .append("}\n");
    }

    private static void openwrtSource(StringBuilder s, Config c) {
        Brd b = c.board();
        s.append("OW=\"$WS/openwrt\"\n");
        s.append(owrtFirstBoot(c));

        // Fetches or copies the OpenWrt source once, but the package feeds are updated and
        // installed on every fetch, even when the source is already there.
        s.append("do_fetch() {\n")
                .append("  if [ ! -f \"$OW/Makefile\" ]; then\n")
                .append("    if [ -f \"$PKGS/openwrt/source/Makefile\" ]; then\n")
                .append("      say \"OpenWrt ").append(OPENWRT_VERSION).append(" from the EVIA package\"\n")
                .append("      rm -rf \"$OW.tmp\" && cp -a \"$PKGS/openwrt/source\" \"$OW.tmp\" && mv \"$OW.tmp\" \"$OW\"\n")
                .append("    else\n")
                .append("      get ").append(OPENWRT_URL).append(' ').append(OPENWRT_SHA)
                .append(" openwrt-").append(OPENWRT_VERSION).append(".tar.gz\n")
                .append("      unpack \"$WS/dl/openwrt-").append(OPENWRT_VERSION).append(".tar.gz\" \"$OW\"\n")
                .append("    fi\n")
                .append("  fi\n")
                .append("  say \"Updating the package feeds (from the internet)\"\n")
                .append("  (cd \"$OW\" && ./scripts/feeds update -a && ./scripts/feeds install -a)\n")
                .append("}\n");

        // The symlink points $OW/files at the workspace's files/, which an OpenWrt source build
        // copies into the image. -n replaces an existing link instead of creating one inside it.
        // The .config is overwritten with ">", so every configure starts from the window's
        // choices. For the Raspberry Pi 5, the lines are CONFIG_TARGET_bcm27xx=y,
        // CONFIG_TARGET_bcm27xx_bcm2712=y and CONFIG_TARGET_bcm27xx_bcm2712_DEVICE_rpi-5=y.
        s.append("do_configure() {\n")
                .append("  write_files\n")
                .append("  ln -sfn ../files \"$OW/files\"\n")
                .append("  {\n")
                .append("    echo 'CONFIG_TARGET_").append(b.owrtTarget).append("=y'\n")
                .append("    echo 'CONFIG_TARGET_").append(b.owrtTarget).append('_')
                .append(b.owrtSubtarget).append("=y'\n")
                .append("    echo 'CONFIG_TARGET_").append(b.owrtTarget).append('_')
                .append(b.owrtSubtarget).append("_DEVICE_").append(b.owrtProfile).append("=y'\n");
        for (String p : owrtPackages(c)) {
            if (p.startsWith("-")) {
                s.append("    echo '# CONFIG_PACKAGE_").append(p.substring(1)).append(" is not set'\n");
            } else {
                s.append("    echo 'CONFIG_PACKAGE_").append(p).append("=y'\n");
            }
        }
        // defconfig fills in everything not written above
        s.append("  } > \"$OW/.config\"\n")
                .append("  make -C \"$OW\" defconfig\n")
                .append("  say \"Configured the ").append(b.owrtProfile).append(" profile\"\n")
                .append("}\n");

        // write_files runs again, so overlay edits reach the image even when only "build" is run.
        // On a failure, the -j1 V=s run repeats the build serially with verbose output, and its
        // status is what the function returns.
        s.append("do_build() {\n")
                .append("  write_files\n")
                // downloading first, as its own step: a fetch failure then
                // stands alone instead of hiding in the build log
                .append("  say \"Downloading the package sources\"\n")
                .append("  make -C \"$OW\" -j\"$JOBS\" download\n")
                .append("  say \"Building (the first time takes about two hours)\"\n")
                .append("  make -C \"$OW\" -j\"$JOBS\" || { say \"failed: again with one job, to show the error\"; make -C \"$OW\" -j1 V=s; }\n")
                .append("}\n");

        s.append("do_menuconfig() {\n")
                .append("  make -C \"$OW\" menuconfig\n")
                .append("  echo \"Saved in openwrt/.config. (./build.sh configure starts "
                        + "again from the choices of the window.)\"\n")
                .append("}\n");
    }

    // --- where the images are ---

    /** The folder a {@code find} looks in, one double-quoted shell word. */
    private static String imageDirs(Config c) {
        Brd b = c.board();
        return switch (c.sys()) {
            // Each folder is one double-quoted word, so $WS expands when the script runs.
            case BUILDROOT -> "\"$WS/output/images\"";
            case YOCTO -> "\"$WS/build/tmp/deploy/images/" + b.yoctoMachine + "\"";
            case OPENWRT -> "\"$WS/output\"";
            case OPENWRT_SOURCE -> "\"$WS/openwrt/bin/targets/" + b.owrtTarget + "/" + b.owrtSubtarget + "\"";
        };
    }

    /** The {@code find} predicate for the finished images. */
    private static String imagePattern(Config c) {
        return switch (c.sys()) {
            case BUILDROOT -> "-name 'sdcard.img'";
            case YOCTO -> "-name '*.wic' -o -name '*.wic.bz2' -o -name '*.wic.xz' -o -name '*.wic.gz'";
            // The profile must appear in the file name. For the Raspberry Pi 5, the pattern is
            // '*rpi-5*.img.gz'.
            case OPENWRT, OPENWRT_SOURCE -> "-name '*" + c.board().owrtProfile + "*.img.gz'";
        };
    }

    /** The built images for a configuration, ordered by {@link #rank}, then by path. */
    static List<Path> images(Path ws, Config c) {
        // These folders must stay in step with imageDirs(), so the window and "./build.sh images"
        // list the same place.
        Path dir = switch (c.sys()) {
            case BUILDROOT -> ws.resolve("output/images");
            case YOCTO -> ws.resolve("build/tmp/deploy/images/" + c.board().yoctoMachine);
            case OPENWRT -> ws.resolve("output");
            case OPENWRT_SOURCE -> ws.resolve("openwrt/bin/targets/"
                    + c.board().owrtTarget + "/" + c.board().owrtSubtarget);
        };
        if (!Files.isDirectory(dir)) {
            return List.of();
        }
        // The image name must match the IMAGE set in yocto(). That way, a minimal image from an
        // earlier build is not listed while the full image is chosen.
        String yoctoImage = c.fullImage() ? "core-image-base" : "core-image-minimal";
        try (Stream<Path> st = Files.list(dir)) {
            return st.filter(p -> {
                        String n = p.getFileName().toString();
                        return switch (c.sys()) {
                            case BUILDROOT -> n.equals("sdcard.img");
                            // only the symbolic links, not the files they point to
                            case YOCTO -> n.startsWith(yoctoImage + "-" + c.board().yoctoMachine)
                                    && n.matches(".*\\.wic(\\.(bz2|xz|gz))?")
                                    && Files.isSymbolicLink(p);
                            case OPENWRT, OPENWRT_SOURCE ->
                                    n.contains(c.board().owrtProfile) && n.endsWith(".img.gz");
                        };
                    })
                    .sorted(Comparator
                            .<Path>comparingInt(p -> rank(p.getFileName().toString()))
                            .thenComparing(Path::toString))
                    .toList();
        } catch (IOException e) {
            return List.of();
        }
    }

    /** Lower comes first: sysupgrade and rootfs images, then ext4 ones, go last. */
    private static int rank(String n) {
        // Lower ranks are listed first. For example, "...-squashfs-factory.img.gz" ranks 0,
        // "...-ext4-factory.img.gz" ranks 1, "...-squashfs-sysupgrade.img.gz" ranks 10 and
        // "...-ext4-sysupgrade.img.gz" ranks 11.
        int r = 0;
        if (n.contains("sysupgrade") || n.contains("rootfs")) {
            r += 10;
        }
        if (n.contains("ext4")) {
            r += 1;
        }
        return r;
    }

    // --- host checks ---

    /** One result of a host check. */
    record Check(boolean ok, String text) {
    }

    /**
     * The checks that decide whether the build will run at all. None of them
     * builds anything: they ask the host.
     */
    static List<Check> checkHost(Sys s, Path ws) {
        List<Check> out = new ArrayList<>();
        String os = System.getProperty("os.name", "");
        boolean linux = os.toLowerCase(Locale.ROOT).contains("linux");
        out.add(new Check(linux, linux
                ? "Linux (" + System.getProperty("os.arch") + ")"
                : os + ": the build systems run on Linux. Use WSL 2 (Windows) or a "
                + "Linux virtual machine (macOS), and run build.sh there."));
        // Off Linux, only the OS line is returned, since the tool and disk checks would not apply
        // there.
        if (!linux) {
            return out;
        }
        if (s == Sys.OPENWRT) {
            // the Image Builder runs on x86-64 only
            String arch = System.getProperty("os.arch", "");
            // Java reports x86-64 as "amd64" on Linux, and "x86_64" is accepted as well.
            boolean x64 = arch.equals("amd64") || arch.equals("x86_64");
            out.add(new Check(x64, x64 ? "x86-64, for the Image Builder"
                    : "The Image Builder needs x86-64; this is " + arch + ". "
                    + "Choose OpenWrt (from source)."));
        }
        List<String> missing = new ArrayList<>();
        for (String[] t : tools(s)) {
            if (!onPath(t[0])) {
                missing.add(t[0] + " (" + t[1] + ")");
            }
        }
        out.add(missing.isEmpty()
                ? new Check(true, "The build tools are installed")
                : new Check(false, "Missing: " + String.join(", ", missing)));
        // the install command for the host's package manager
        if (!missing.isEmpty() && onPath("apt-get")) {
            out.add(new Check(false,
                    "Install them with:  sudo apt install " + aptPackages(s)));
        } else if (!missing.isEmpty() && onPath("dnf")) {
            out.add(new Check(false,
                    "Install them with:  sudo dnf install " + dnfPackages(s)));
        }
        if (s == Sys.YOCTO) {
            // AppArmor may restrict the unprivileged user namespaces BitBake uses
            String userns = readSys("/proc/sys/kernel/apparmor_restrict_unprivileged_userns");
            // "1" means unprivileged user namespaces are restricted. A missing file reads as null
            // and adds nothing.
            if ("1".equals(userns)) {
                out.add(new Check(false, "Ubuntu's AppArmor blocks BitBake's user namespaces. "
                        + "Allow them with:  sudo sysctl kernel.apparmor_restrict_unprivileged_userns=0"));
            }
            // BitBake refuses to start without a UTF-8 locale
            String locale = System.getenv("LANG");
            // Any LANG containing "utf" passes, such as en_US.UTF-8 or C.utf8. An unset LANG fails
            // and shows as "null".
            if (locale == null || !locale.toLowerCase(Locale.ROOT).contains("utf")) {
                out.add(new Check(false, "BitBake needs a UTF-8 locale (LANG=en_US.UTF-8); "
                        + "LANG is " + locale));
            }
        }
        if ("root".equals(System.getProperty("user.name"))) {
            out.add(new Check(false, "Do not build as root: "
                    + "Buildroot, BitBake and OpenWrt refuse to."));
        }
        if (ws != null) {
            // the folder may not exist yet; ask about the part that does
            Path p = ws.toAbsolutePath();
            // The folder may not exist yet, so this walks up to its nearest existing ancestor. The
            // path is made absolute first so getParent() can reach the root. A null result skips
            // the disk check.
            while (p != null && !Files.exists(p)) {
                p = p.getParent();
            }
            if (p != null) {
                try {
                    // ">> 30" turns bytes into whole GiB, rounding down. For example,
                    // 16,642,998,272 bytes gives 15, which passes Buildroot's need of 15.
                    long gb = Files.getFileStore(p).getUsableSpace() >> 30;
                    out.add(new Check(gb >= s.diskGb(),
                            gb + " GB free in " + p
                                    + " (a first build needs about " + s.diskGb() + " GB)"));
                } catch (IOException noStore) {
                    // no file store there: nothing worth warning about
                }
            }
        }
        long cpus = Runtime.getRuntime().availableProcessors();
        out.add(new Check(true, cpus + " processor threads (more is faster)"));
        return out;
    }

    /**
     * The host tools each build system needs, as {@code {command, package}}
     * pairs. The package is what the install command is written in.
     */
    private static List<String[]> tools(Sys s) {
        // These are commands to look for on PATH, each paired with the package that provides it.
        // For example, gcc and g++ both come from build-essential.
        List<String[]> l = new ArrayList<>(List.of(
                new String[]{"git", "git"},
                new String[]{"make", "make"},
                new String[]{"gcc", "build-essential"},
                new String[]{"g++", "build-essential"},
                new String[]{"python3", "python3"},
                new String[]{"wget", "wget"},      // get() downloads with it
                new String[]{"file", "file"},
                new String[]{"openssl", "openssl"} // root_hash: passwd -6
        ));
        switch (s) {
            case BUILDROOT -> l.addAll(List.of(
                    new String[]{"patch", "patch"},
                    new String[]{"perl", "perl"},
                    new String[]{"cpio", "cpio"},
                    new String[]{"unzip", "unzip"},
                    new String[]{"rsync", "rsync"},
                    new String[]{"bc", "bc"},
                    new String[]{"bzip2", "bzip2"}));
            case YOCTO -> l.addAll(List.of(
                    new String[]{"gawk", "gawk"},
                    new String[]{"diffstat", "diffstat"},
                    new String[]{"chrpath", "chrpath"},
                    new String[]{"socat", "socat"},
                    new String[]{"cpio", "cpio"},
                    new String[]{"makeinfo", "texinfo"},
                    new String[]{"unzip", "unzip"},
                    new String[]{"xz", "xz-utils"},
                    new String[]{"zstd", "zstd"},
                    new String[]{"lz4", "lz4"}));
            case OPENWRT -> l.addAll(List.of(
                    new String[]{"gawk", "gawk"},
                    new String[]{"perl", "perl"},
                    new String[]{"rsync", "rsync"},
                    new String[]{"unzip", "unzip"},
                    // tar --zstd unpacks the Image Builder
                    new String[]{"zstd", "zstd"},
                    new String[]{"xsltproc", "xsltproc"}));
            case OPENWRT_SOURCE -> l.addAll(List.of(
                    new String[]{"gawk", "gawk"},
                    new String[]{"perl", "perl"},
                    new String[]{"rsync", "rsync"},
                    new String[]{"unzip", "unzip"},
                    new String[]{"flex", "flex"},
                    new String[]{"bison", "bison"},
                    new String[]{"swig", "swig"},
                    new String[]{"zstd", "zstd"}));
        }
        return l;
    }

    /** Debian/Ubuntu package names for a build system's host tools. */
    static String aptPackages(Sys s) {
        // These lists go beyond tools(). They also name libraries that have no command to check,
        // such as libncurses-dev.
        return switch (s) {
            case BUILDROOT -> "build-essential git wget file openssl patch perl cpio unzip "
                    + "rsync bc bzip2 libncurses-dev";
            case YOCTO -> "build-essential chrpath cpio debianutils diffstat file gawk "
                    + "gcc git iputils-ping libacl1 liblz4-tool locales python3 python3-git "
                    + "python3-jinja2 python3-pexpect python3-pip python3-subunit socat "
                    + "texinfo unzip wget xz-utils zstd openssl";
            case OPENWRT -> "build-essential libncurses-dev zlib1g-dev gawk git gettext "
                    + "libssl-dev xsltproc rsync wget unzip python3 file zstd openssl";
            case OPENWRT_SOURCE -> "build-essential clang flex bison g++ gawk gcc-multilib "
                    + "g++-multilib gettext git libncurses-dev libssl-dev python3-setuptools "
                    + "rsync swig unzip zlib1g-dev file wget zstd openssl";
        };
    }

    /** Fedora package names for a build system's host tools. */
    static String dnfPackages(Sys s) {
        return switch (s) {
            case BUILDROOT -> "gcc gcc-c++ make git wget file openssl patch perl cpio unzip rsync bc bzip2 ncurses-devel";
            case YOCTO -> "gawk make wget tar bzip2 gzip python3 unzip perl patch diffutils "
                    + "diffstat git cpp gcc gcc-c++ glibc-devel texinfo chrpath socat "
                    + "perl-Data-Dumper perl-Text-ParseWords perl-Thread-Queue python3-pip "
                    + "python3-GitPython python3-jinja2 python3-pexpect xz which SDL-devel "
                    + "rpcgen zstd lz4 cpio glibc-langpack-en openssl";
            case OPENWRT, OPENWRT_SOURCE -> "bash-completion bzip2 file gcc gcc-c++ "
                    + "git gawk gettext make ncurses-devel openssl-devel patch perl-FindBin "
                    + "perl-IPC-Cmd python3 rsync swig unzip wget which zlib-devel zstd "
                    + "libxslt flex bison openssl";
        };
    }

    /** Whether {@code cmd} is an executable on the host's PATH. */
    static boolean onPath(String cmd) {
        String path = System.getenv("PATH");
        if (path == null) {
            return false;
        }
        for (String d : path.split(File.pathSeparator)) {
            // An empty PATH entry is skipped rather than treated as the current folder. Only the
            // command is checked, not the library packages the install lines also name.
            if (!d.isEmpty() && Files.isExecutable(Path.of(d, cmd))) {
                return true;
            }
        }
        return false;
    }

    /** A kernel setting's file, trimmed, or null where it cannot be read. */
    private static String readSys(String file) {
        try {
            // A missing or unreadable file, or a bad path, yields null, and the callers then add
            // no warning.
            return Files.readString(Path.of(file)).trim();
        } catch (IOException | RuntimeException absent) {
            // not a kernel knob here: nothing to warn about
            return null;
        }
    }

    // --- writing a finished system to a card ---
    //
    // The only part of this module that needs root, so it is one explicit
    // command (pkexec asks). The disk list comes from lsblk's JSON, and a
    // disk is offered only when it is removable and holds no system mount.

    /** One writable disk, as the system names it. */
    record Disk(String device, long size, String model, String bus) {
        @Override
        public String toString() {
            // Sizes are shown in decimal GB with one decimal, for example 31,914,983,424 bytes as
            // "31.9 GB". Locale.ROOT keeps the decimal point a '.'.
            return String.format(Locale.ROOT, "%s   %.1f GB   %s(%s)",
                    device, size / 1e9, model.isBlank() ? "" : model + "   ", bus);
        }
    }

    /** The removable disks, for the writer's picker. Throws when lsblk cannot be run or fails. */
    static List<Disk> removableDisks() throws IOException {
        // -b for bytes (no rounding)
        Process p = new ProcessBuilder("lsblk", "-J", "-b", "-o",
                "NAME,PATH,SIZE,MODEL,RM,HOTPLUG,TRAN,TYPE,MOUNTPOINT,RO")
                .redirectErrorStream(true).start();
        String text;
        try (var r = new BufferedReader(new InputStreamReader(
                p.getInputStream(), StandardCharsets.UTF_8))) {
            // stderr is merged into stdout, so a failure's message ends up in the exception. All
            // output is read before waitFor(), so a full pipe cannot block lsblk.
            text = String.join("\n", (Iterable<String>) r.lines()::iterator);
        }
        try {
            if (p.waitFor() != 0) {
                throw new IOException("lsblk: " + text);
            }
        } catch (InterruptedException e) {
            // The interrupt flag is set again, so callers can still see the interrupt.
            Thread.currentThread().interrupt();
            throw new IOException("interrupted");
        }
        return disks(text);
    }

    /**
     * The removable disks in an lsblk JSON tree. A disk is offered when the
     * kernel marks it removable (RM) or hot-pluggable (HOTPLUG), when it is
     * on USB or MMC or named as an MMC card, when it is writable, and when
     * neither it nor a partition carries a system mount.
     */
    static List<Disk> disks(String lsblkJson) {
        List<Disk> out = new ArrayList<>();
        for (Object o : Json.list(Json.obj(Json.parse(lsblkJson)).get("blockdevices"))) {
            Map<String, Object> d = Json.obj(o);
            // Only whole disks are offered. Partitions are reached only through "children", in
            // systemMount().
            if (!"disk".equals(Json.str(d, "type", ""))) {
                continue;
            }
            String tran = Json.str(d, "tran", "");
            String name = Json.str(d, "name", "");
            // Any one of the kernel flags, the transport or an mmcblk name makes a disk a
            // candidate. The read-only, zram, loop and system-mount tests below can still drop it.
            boolean removable = flag(d.get("rm")) || flag(d.get("hotplug"))
                    || "usb".equals(tran) || "mmc".equals(tran)
                    || name.startsWith("mmcblk");
            if (!removable || flag(d.get("ro")) || name.startsWith("zram")
                    || name.startsWith("loop") || systemMount(d)) {
                continue;
            }
            // lsblk -b gives the size as a JSON number, which arrives here as a Double. A string
            // size is parsed instead, and an unparsable or non-positive size drops the disk.
            long size = d.get("size") instanceof Double n ? n.longValue()
                    : parseLong(Json.str(d, "size", "0"));
            if (size <= 0) {
                continue;
            }
            String path = Json.str(d, "path", "/dev/" + name);
            out.add(new Disk(path, size, Json.str(d, "model", "").trim(),
                    tran.isEmpty() ? (name.startsWith("mmcblk") ? "mmc" : "removable") : tran));
        }
        return out;
    }

    /** Whether the device or one of its children is mounted as part of the system. */
    private static boolean systemMount(Map<String, Object> d) {
        String mp = Json.str(d, "mountpoint", "");
        // Matches /, swap (which lsblk shows as "[SWAP]"), and the system folders and anything
        // below them, such as /boot/efi. "/bootx" does not match, because the optional part must
        // start with '/'.
        if (mp.equals("/") || mp.equals("[SWAP]") || mp.matches("/(boot|home|usr|var|opt|srv)(/.*)?")) {
            return true;
        }
        for (Object c : Json.list(d.get("children"))) {
            if (systemMount(Json.obj(c))) {
                return true;
            }
        }
        return false;
    }

    private static boolean flag(Object v) {
        // lsblk may give these columns as JSON booleans or as "1"/"true" strings. Anything else,
        // null included, counts as false.
        return v instanceof Boolean b ? b : "1".equals(v) || "true".equals(v);
    }

    private static long parseLong(String s) {
        try {
            return Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * The privileged writer as one command line, for a shell to run. The
     * image is streamed through a decompressor when it comes compressed
     * (OpenWrt's {@code .img.gz}), so no uncompressed copy is ever made;
     * dd prints its progress. The image path and the disk arrive as
     * arguments, never interpolated into the script.
     */
    static List<String> writeCommand(Path image, String disk) {
        // The decompressor is chosen by the last extension of the file name alone. For example,
        // x.wic.xz goes through xz, x.img.gz through gzip, and any other name is copied as it is
        // by cat.
        String n = image.getFileName().toString();
        // gzip exits with 2 on a warning such as trailing data
        String cat = n.endsWith(".gz") ? "{ gzip -dc \"$1\" || [ $? -eq 2 ]; }"
                : n.endsWith(".bz2") ? "bzip2 -dc \"$1\""
                : n.endsWith(".xz") ? "xz -dc \"$1\""
                : n.endsWith(".zst") ? "zstd -dc \"$1\"" : "cat \"$1\"";
        // Each partition of the card ("$2" followed by at least one more character, such as
        // /dev/sdb1 or /dev/mmcblk0p1) is unmounted first, so no mounted file system writes back
        // over the fresh image. A failed umount is ignored because most partitions are not
        // mounted, and when nothing matches, the glob stays literal and umount simply fails.
        // conv=fsync and the final sync flush the data before the message tells the user to take
        // the card out; pipefail stops it there when the decompressor fails on a damaged image.
        String sh = "set -eo pipefail; for p in \"$2\"?*; do umount \"$p\" 2> /dev/null || true; done; "
                + cat + " | dd of=\"$2\" bs=4M conv=fsync status=progress; sync; "
                + "echo; echo 'Written. The card can be taken out.'";
        // pkexec asks for authentication and runs bash (for pipefail) as root. The word "sh" after the script
        // becomes $0, so the image path is $1 and the disk is $2. Both reach the script only as
        // arguments. The image path is made absolute because the root shell need not share this
        // process's working directory.
        return List.of("pkexec", "bash", "-c", sh, "sh", image.toAbsolutePath().toString(), disk);
    }
}
