/*
 * Implements the jar's headless command line, which picks one mode from the first argument and
 * returns a process exit code. Each mode parses its own options left to right, then hands off to
 * other parts of the program: loading (`load`), code generation (`CodeGenerator`, `HdlGenerator`,
 * `NativeCompiler`), interpretation (`runProgram`), packages (`Packages`), Linux images
 * (`LinuxImages`) and Android builds (`AndroidBuild`). Options are checked before the program file
 * is read, so a bad option fails before any I/O. Exit codes follow one scheme: 0 for success, 1
 * for a program error or an interrupted download or build, and 2 for bad arguments, I/O failures,
 * missing packages or a refused licence.
 */
package evia.paradigma;

import java.io.BufferedReader;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * The command line of the jar: the headless modes that run or generate from
 * a saved program without the editor window.
 */
final class Cli {
    /**
     * No instances are made; every member is static and is reached through `run`.
     */
    private Cli() {}

    /** Runs one command line mode and returns the process exit code. */
    static int run(String[] args) {
        // UTF-8 on the console, whatever the system default
        var out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);
        var err = new PrintStream(new FileOutputStream(FileDescriptor.err), true, StandardCharsets.UTF_8);
        try {
            // The first argument selects the mode, and any value that matches no case falls to the
            // usage text at the end.
            switch (args[0]) {
                case "--run" -> {
                    // `need` only checks the argument count, so `--run` alone fails with "missing
                    // file name" and exit code 2.
                    need(args, 2);
                    return runProgram(load(args[1]), out, err);
                }
                case "--gen" -> {
                    need(args, 2);
                    // The target starts from `Target.DEFAULT`, and each option replaces one aspect
                    // through a `with...` copy. A repeated option therefore keeps its last value.
                    Target t = Target.DEFAULT;
                    String output = null;
                    int rest = 2;
                    // Every `--gen` option takes exactly one value, so the loop advances by two.
                    // For example, `--gen p.evia --lang` with nothing after `--lang` throws
                    // "--lang needs a value".
                    for (int i = rest; i < args.length; i++) {
                        String opt = args[i];
                        if (i + 1 >= args.length) {
                            throw new IllegalArgumentException(opt + " needs a value (see --help)");
                        }
                        String v = args[++i];
                        switch (opt) {
                            case "-o" -> output = v;
                            case "--lang" -> {
                                // `langOf` returns null for a name it does not know, and that null
                                // is turned into a usage error that lists the accepted names.
                                Target.Lang l = Target.langOf(v);
                                if (l == null) throw new IllegalArgumentException(
                                        "unknown language " + v + " (c99, c11, c17, c++98, c++11, c++14, c++17,"
                                                + " c++20, python, java, kotlin, android, arduino, avr, pic32, stm32,"
                                                + " sv, verilog, vhdl)");
                                t = t.withLang(l);
                            }
                            case "--board" -> {
                                var b = Board.parse(v);
                                // `parse` is not trusted to reject unknown names. Its result
                                // counts only if its key equals the input trimmed, lowercased and
                                // with underscores turned into hyphens, or if its fqbn matches the
                                // trimmed input ignoring case. For example, `Bluepill_F103C8`
                                // normalises to `bluepill-f103c8` and passes that key check.
                                if (!b.key().equals(v.trim().toLowerCase().replace('_', '-'))
                                        && !b.fqbn.equalsIgnoreCase(v.trim()))
                                    throw new IllegalArgumentException("unknown board " + v
                                            + " (e.g. uno, mega, esp32, pic32mx250f128b, bluepill-f103c8,"
                                            + " nucleo-f401re, nexys-a7-100t, arty-a7-35, basys3,"
                                            + " olimex-gatemate, ccgm1a1-evb)");
                                // The board goes into `Settings`, not into `t`. `writeGenerated`
                                // later reads it back through `Settings.board`.
                                Settings.useBoard(b);
                            }
                            // The switch expression yields the flag `usePic32Net` receives: true
                            // selects Ethernet, false the UART module. Its aliases are matched
                            // after lowercasing, and any other word throws before `Settings`
                            // changes.
                            case "--net" -> Settings.usePic32Net(switch (v.toLowerCase()) {
                                case "uart", "at", "wifi" -> false;
                                case "ethernet", "eth", "harmony" -> true;
                                default -> throw new IllegalArgumentException(
                                        "--net is uart (a WiFi module on UART2) or ethernet"
                                                + " (Harmony's TCP/IP)");
                            });
                            // Matching is case-insensitive, so `GOTO` and `goto` both select the
                            // goto form. Anything other than the two words is an error, which is
                            // stricter than the `--android` and `--native` parsing.
                            case "--flow" -> t = t.withFlow(switch (v.toLowerCase()) {
                                case "structured" -> Target.Flow.STRUCTURED;
                                case "goto" -> Target.Flow.GOTO;
                                default -> throw new IllegalArgumentException(
                                        "--flow is structured or goto");
                            });
                            case "--values" -> t = t.withValues(switch (v.toLowerCase()) {
                                case "safe" -> Target.Values.SAFE;
                                case "fast" -> Target.Values.FAST;
                                default -> throw new IllegalArgumentException(
                                        "--values is safe or fast");
                            });
                            default -> throw new IllegalArgumentException(
                                    "unknown option " + opt + " (see --help)");
                        }
                    }
                    // The program is loaded only after every option has parsed, so a typo in an
                    // option never opens the file.
                    Library program = load(args[1]);
                    String code = CodeGenerator.generate(program, t);
                    // Only the `-o` path goes through `writeGenerated`, which also writes the FPGA
                    // constraints or the STM32 linker script. Standard output receives the source
                    // alone.
                    if (output != null) {
                        writeGenerated(program, t, code, Path.of(output));
                    } else {
                        out.print(code);
                    }
                    return 0;
                }
                case "--example" -> {
                    need(args, 2);
                    // The example is built into a fresh library, and `save` writes it to the given
                    // path. Nothing is read from disk first.
                    Library lib = newLibrary();
                    ProgramIO.loadExample(lib);
                    ProgramIO.save(lib, Path.of(args[1]));
                    return 0;
                }
                case "--packages" -> {
                    // The installed map is read once and then looked up per index entry. An id
                    // missing from the map shows as "-".
                    Map<String, String> have = Packages.installed();
                    out.println("Packages from " + Packages.repo() + " for " + Packages.platform()
                            + ", installed in " + Packages.home());
                    for (Packages.Pkg p : Packages.fetchIndex()) {
                        // An entry whose `app()` is true shows the version of the running jar,
                        // marked "(running)", instead of a value from the installed map.
                        String inst = p.app() ? Packages.runningVersion() + " (running)"
                                : have.getOrDefault(p.id(), "-");
                        // The fixed-width `%-Ns` fields keep the columns aligned for ids up to 20
                        // characters. Longer values push the following columns to the right rather
                        // than being cut.
                        out.printf("  %-20s %-14s installed %-20s available %-16s %s%s%n",
                                p.id(), p.group(), inst,
                                p.available() ? p.version() : "-",
                                p.available() ? Packages.mb(p.size()) : "not for this computer",
                                Packages.hasUpdate(p) ? "  UPDATE" : "");
                    }
                    return 0;
                }
                case "--install", "--remove" -> {
                    need(args, 2);
                    // The remote index is fetched only for `--install`. Removal works from ids
                    // alone, so `--remove` needs no network.
                    List<Packages.Pkg> idx = args[0].equals("--install") ? Packages.fetchIndex() : List.of();
                    // Every argument after the mode is a package id, so one command can install or
                    // remove several packages in order.
                    var ids = new ArrayList<>(Arrays.asList(args).subList(1, args.length));
                    // "updates": install every package with an update
                    if (ids.equals(List.of("updates"))) {
                        ids.clear();
                        for (Packages.Pkg p : idx) if (Packages.hasUpdate(p)) ids.add(p.id());
                        if (ids.isEmpty()) out.println("everything installed is up to date");
                    }
                    // A missing package does not stop the loop. `rc` becomes 2 and the remaining
                    // ids are still processed; for example, `--install a b` with `a` unknown still
                    // installs `b` and then exits 2.
                    int rc = 0;
                    for (String id : ids) {
                        if (args[0].equals("--remove")) {
                            Packages.remove(id);
                            out.println("removed " + id);
                            continue;
                        }
                        // A linear search by exact id in the fetched index gives null when the id
                        // is absent. An entry that is not available on this platform is rejected
                        // in the same way.
                        Packages.Pkg pkg = idx.stream().filter(p -> p.id().equals(id)).findFirst().orElse(null);
                        if (pkg == null || !pkg.available()) {
                            err.println("evia-paradigma: no package " + id + " for "
                                    + Packages.platform() + " (see --packages)");
                            rc = 2;
                            continue;
                        }
                        // The one-element array lets the anonymous `Progress` class update the
                        // last printed line, since a captured local variable must be effectively
                        // final.
                        String[] lastLine = {""};
                        try {
                            Path where = Packages.install(pkg, new Packages.Progress() {
                                public void report(String text, long done, long total) {
                                    // When a total is known, everything after "... " is replaced
                                    // with a whole percentage computed in long arithmetic. For
                                    // example, with done 30 and total 120, "Downloading x... 12
                                    // MB" becomes "Downloading x... 25 %".
                                    String line = total > 0
                                            ? text.replaceAll("\\.\\.\\. .*", "... " + (done * 100 / total) + " %")
                                            : text;
                                    // Repeated identical lines are dropped, so many progress
                                    // callbacks within the same percent print only once to stderr.
                                    if (!line.equals(lastLine[0])) err.println(line);
                                    lastLine[0] = line;
                                }
                                // The command line offers no way to cancel, so the install always
                                // runs to completion or failure.
                                public boolean cancelled() { return false; }
                            });
                            out.println("installed " + pkg.id() + " " + pkg.version() + " in " + where);
                        } catch (InterruptedException e) {
                            // Restoring the interrupt flag keeps the interruption visible to the
                            // caller, and exit code 1 ends any remaining ids.
                            Thread.currentThread().interrupt();
                            return 1;
                        }
                    }
                    return rc;
                }
                case "--linux" -> {
                    need(args, 2);
                    // Made absolute so the printed paths and the `build.sh` hint are complete,
                    // whatever the working directory.
                    Path dir = Path.of(args[1]).toAbsolutePath();
                    var sys = LinuxImages.Sys.BUILDROOT;
                    var brd = LinuxImages.Brd.RASPBERRY_PI_5;
                    String host = null, pkgs = "";
                    // These stay null until an option sets them. Null means "use the default for
                    // this system and board" when the config is built below.
                    Boolean ssh = null, python = null, web = null, full = null;
                    char[] pw = null;
                    for (int i = 2; i < args.length; i++) {
                        String opt = args[i];
                        // Value-less flags are matched before the value check, so they can appear
                        // anywhere, including last.
                        if (opt.equals("--no-ssh")) { ssh = false; continue; }
                        if (opt.equals("--python")) { python = true; continue; }
                        if (opt.equals("--web")) { web = true; continue; }
                        if (opt.equals("--no-web")) { web = false; continue; }
                        if (opt.equals("--minimal")) { full = false; continue; }
                        if (i + 1 >= args.length)
                            throw new IllegalArgumentException(opt + " needs a value (see --help)");
                        String v = args[++i];
                        switch (opt) {
                            case "--system" -> sys = LinuxImages.Sys.of(v);
                            case "--board" -> brd = LinuxImages.Brd.of(v);
                            case "--hostname" -> host = v;
                            case "--packages" -> pkgs = v;
                            case "--password-file" ->
                                pw = Files.readString(Path.of(v), StandardCharsets.UTF_8).strip().toCharArray();
                            default -> throw new IllegalArgumentException("unknown option " + opt
                                    + " (see --help)");
                        }
                    }
                    // The defaults depend on both system and board, which is why they are computed
                    // only after the loop has settled both.
                    var d = LinuxImages.Config.defaults(sys, brd);
                    var c = new LinuxImages.Config(sys, brd, host != null ? host : d.hostname(),
                            ssh != null ? ssh : d.ssh(), python != null ? python : d.python(),
                            web != null ? web : d.web(), full != null ? full : d.fullImage(), pkgs);
                    LinuxImages.write(dir, c, pw);
                    out.println(sys.display + " for the " + brd.display + " in " + dir);
                    // Each host check prints as an "ok" or "!!" line, but a failed check does not
                    // change the exit code, which stays 0.
                    for (LinuxImages.Check k : LinuxImages.checkHost(sys, dir))
                        out.println((k.ok() ? "  ok   " : "  !!   ") + k.text());
                    out.println("Build it with:  " + dir.resolve("build.sh") + " all");
                    return 0;
                }
                case "--android" -> {
                    // Both the program file and the project directory are required.
                    need(args, 3);
                    Library program = load(args[1]);
                    Path dir = Path.of(args[2]).toAbsolutePath();
                    // Only a trailing ".evia" is removed, so "games/pong.evia" gives "pong". That
                    // base name sets the default package id and app name.
                    var base = Path.of(args[1]).getFileName().toString().replaceFirst("\\.evia$", "");
                    String pkg = AndroidBuild.packageFor(base);
                    String name = base;
                    Target t = Target.DEFAULT.withLang(Target.Lang.ANDROID);
                    boolean build = false, install = false;
                    String serial = null;
                    for (int i = 3; i < args.length; i++) {
                        String opt = args[i];
                        if (opt.equals("--build")) { build = true; continue; }
                        // `--install` implies `--build`, because installing needs the APK that the
                        // build produces.
                        if (opt.equals("--install")) { install = build = true; continue; }
                        if (i + 1 >= args.length)
                            throw new IllegalArgumentException(opt + " needs a value (see --help)");
                        String v = args[++i];
                        switch (opt) {
                            case "--package" -> pkg = v;
                            case "--name" -> name = v;
                            case "--device" -> serial = v;
                            // Unlike `--gen`, any value other than "goto" (ignoring case) quietly
                            // selects structured flow. The same leniency applies to `--values`.
                            case "--flow" -> t = t.withFlow(v.equalsIgnoreCase("goto") ? Target.Flow.GOTO
                                    : Target.Flow.STRUCTURED);
                            case "--values" -> t = t.withValues(v.equalsIgnoreCase("fast") ? Target.Values.FAST
                                    : Target.Values.SAFE);
                            default -> throw new IllegalArgumentException("unknown option " + opt
                                    + " (see --help)");
                        }
                    }
                    // The project is always written before any build, so a failed build still
                    // leaves the project in DIR.
                    Path src = AndroidBuild.writeProject(program, t, dir, pkg, name);
                    out.println("wrote " + dir + " (" + pkg + ", " + src.getFileName() + ")");
                    if (!build) return 0;
                    try {
                        // Build and install progress lines go to stdout through `out::println`.
                        // The install uses the APK path the build returned, and `serial` may be
                        // null.
                        Path apk = AndroidBuild.build(dir, pkg, name, out::println);
                        if (install) AndroidBuild.install(apk, pkg, serial, out::println);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        return 1;
                    }
                    return 0;
                }
                case "--native" -> {
                    need(args, 2);
                    Target t = Target.DEFAULT;
                    String output = null;
                    boolean lowered = false;
                    for (int i = 2; i < args.length; i++) {
                        String opt = args[i];
                        // `--lowered` is the one flag without a value, and it can appear in any
                        // position after the file name.
                        if (opt.equals("--lowered")) { lowered = true; continue; }
                        if (i + 1 >= args.length)
                            throw new IllegalArgumentException(opt + " needs a value (see --help)");
                        String v = args[++i];
                        switch (opt) {
                            case "-o" -> output = v;
                            case "--values" -> t = t.withValues(v.equalsIgnoreCase("fast")
                                    ? Target.Values.FAST : Target.Values.SAFE);
                            default -> throw new IllegalArgumentException("unknown option " + opt
                                    + " (see --help)");
                        }
                    }
                    var r = NativeCompiler.compile(load(args[1]), t);
                    // The lowered form goes to stdout. Without `-o`, the mode stops there and
                    // writes no executable; with `-o`, it writes both.
                    if (lowered) {
                        out.print(r.lowered());
                        if (output == null) return 0;
                    }
                    // By default the executable is named after the program file without ".evia" or ".eviaproj",
                    // in the working directory. For example, "demo/blink.evia" gives "./blink".
                    Path exe = Path.of(output != null ? output
                            : Path.of(args[1]).getFileName().toString().replaceFirst("\\.(evia|eviaproj)$", ""));
                    // `Files.write` creates or replaces the file. The result of `setExecutable` is
                    // not checked, so a file system that refuses the mode still returns 0.
                    Files.write(exe, r.executable());
                    exe.toFile().setExecutable(true);
                    // The summary line is skipped after `--lowered`, so stdout then holds only the
                    // lowered text.
                    if (!lowered) out.println("wrote " + exe + " (" + r.executable().length
                            + " bytes, Linux x86-64)");
                    return 0;
                }
                case "--android-sdk" -> {
                    // The second argument is a directory only when it does not start with "--".
                    // For example, `--android-sdk --accept-license` installs into
                    // `Settings.androidSdk()`.
                    Path sdk = args.length > 1 && !args[1].startsWith("--")
                            ? Path.of(args[1]).toAbsolutePath() : Settings.androidSdk();
                    boolean accept = Arrays.asList(args).contains("--accept-license");
                    var plan = AndroidBuild.plan();
                    // Without explicit acceptance, the mode only prints every licence and the
                    // download size, then exits 2 without downloading.
                    if (!accept) {
                        for (var l : plan.licenses().entrySet())
                            out.println("=== " + l.getKey() + " ===\n" + l.getValue().strip() + "\n");
                        out.println("The Android SDK is Google's. To download it (" + Packages.mb(plan.bytes())
                                + " into " + sdk + "), read the licence above and run this again with"
                                + " --accept-license");
                        return 2;
                    }
                    try {
                        // Byte progress is ignored and cancellation always returns false, so only
                        // the text messages reach stdout.
                        AndroidBuild.installSdk(plan, sdk, (d, total) -> {}, () -> false, out::println);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        return 1;
                    }
                    return 0;
                }
                case "--version" -> {
                    out.println("EVIA Paradigma " + App.VERSION + " (Java " + System.getProperty("java.version") + ")");
                    // This property is set only when an installed newer jar was started in place
                    // of this one. Its value is the version that took over.
                    if (System.getProperty("evia.handedOver") != null)
                        out.println("Updated:   started by the installed "
                                + System.getProperty("evia.handedOver") + " from " + Packages.dir("app"));
                    String bundled = Bundled.describe();
                    // `describe` returns newline-separated entries, which are joined with "; " to
                    // fit on one line. An empty result means no bundled tools.
                    out.println("Bundled:   " + (bundled.isEmpty() ? "none (tools come from Settings or"
                            + " PATH)" : bundled.replace("\n", "; ")));
                    out.println("avr-gcc:   " + Settings.avrGcc());
                    out.println("avrdude:   " + Settings.avrdude());
                    out.println("yosys:     " + Settings.fpgaTools().yosys());
                    out.println("xc32-gcc:  " + Settings.xc32());
                    out.println("arm-gcc:   " + Settings.armGcc());
                    out.println("openocd:   " + Settings.openocd());
                    Path jdk = Settings.jdkHome();
                    // `jdkHome` may return null, and the JDK version is only queried when a JDK
                    // was found.
                    out.println("JDK:       " + (jdk == null ? "none found (Java and Kotlin need one)"
                            : jdk + " (Java " + Settings.jdkVersion(jdk) + ")"));
                    out.println("kotlinc:   " + Settings.kotlinc());
                    out.println("Android:   " + Settings.androidSdk());
                    return 0;
                }
                default -> {
                    // any other first argument prints the usage; only --help and -h count as success
                    out.println("""
                    EVIA Paradigma - visual block programming with C, C++, Python, Java and Kotlin generation

                    Usage:
                      java -jar evia-paradigma.jar                           start the editor
                      java -jar evia-paradigma.jar --run  program.evia       run a program
                                                  (or a project folder / .eviaproj)
                      java -jar evia-paradigma.jar --gen  program.evia [options]
                                                                             generate C, C++, Python, Java or Kotlin
                          -o FILE              write to FILE (default: standard output)
                          --lang LANGUAGE      c99, c11, c17, c++98, c++11, c++14, c++17, c++20 (default),
                                               python (Python 3.8 or newer: run it with python3 program.py),
                                               java (JDK 17 or newer: java Program.java),
                                               kotlin (kotlinc program.kt -include-runtime -d program.jar),
                                               android (the Kotlin activity of an Android app; see --android),
                                               arduino (a sketch for Arduino AVR, ESP32 and STM32 boards),
                                               avr (bare-metal C for avr-gcc: ATmega328P, 2560, 32U4),
                                               pic32 (bare-metal C for xc32-gcc: PIC32MX1xx/2xx, 3xx/4xx, 5xx/6xx/7xx)
                                               stm32 (bare-metal C for arm-none-eabi-gcc: STM32F103, F401, F411, F407;
                                               with -o FILE the linker script is written next to it as stm32.ld)
                                               sv, verilog, vhdl (FPGA: SystemVerilog, Verilog-2001, VHDL; with -o FILE the
                                               pin constraints are written next to it as .xdc or .ccf)
                          --board BOARD        the board or chip the code is for (pic32 needs one of the pic32mx... chips,
                                               e.g. pic32mx250f128b, pic32mx320f128h, pic32mx795f512l; default pic32mx250f128b;
                                               STM32: bluepill-f103c8 (default), blackpill-f411ce, nucleo-f401re,
                                               nucleo-f411re, disco-f407vg, disco-f429zi (also for arduino);
                                               PIC32 boards: pic32-esk2, chipkit-pro-mx7;
                                               FPGA: nexys-a7-100t (default), arty-a7-35, arty-a7-100, basys3,
                                               olimex-gatemate, ccgm1a1-evb)
                          --net WHERE          where the MQTT blocks reach the network on a PIC32: uart (default, a WiFi
                                               module with AT firmware on UART2, every chip) or ethernet (the chip's own
                                               port through Harmony's TCP/IP stack: the file is then an application for an
                                               MPLAB X Harmony project, MX695/MX795 only)
                          --flow MODE          structured (default): if/else, loops, switch
                                               goto: every block a label, wires are jumps
                                               (Python, Java and Kotlin have no goto: a state machine, one
                                               branch per block)
                          --values MODE        safe (default): numbers and text, the interpreter's checks
                                               fast: plain double numbers, text only in Print, no checks
                      java -jar evia-paradigma.jar --android program.evia DIR [options]
                                                                             an Android app: writes the Android Studio
                                                                             project into DIR
                          --package ID         the application id (default am.evia.<program name>)
                          --name TEXT          the name under the icon (default: the program's)
                          --flow, --values     as for --gen
                          --build              also build DIR/build/<name>-debug.apk (Android SDK, JDK, kotlinc)
                          --install            build, install on the connected phone with adb and start it
                          --device SERIAL      the phone to install on, when more than one is connected
                      java -jar evia-paradigma.jar --native program.evia [-o FILE] [--values safe|fast]
                                                                             a Linux x86-64 executable straight from
                                                                             the blocks: no compiler or linker needed
                      java -jar evia-paradigma.jar --android-sdk [DIR] [--accept-license]
                                                                             download the Android SDK from Google
                                                                             (shows Google's licence first)
                      java -jar evia-paradigma.jar --example out.evia        save the example
                      java -jar evia-paradigma.jar --packages                list the packages of the EVIA server
                      java -jar evia-paradigma.jar --install ID...           install or update packages (or: updates)
                      java -jar evia-paradigma.jar --remove ID               remove an installed package
                      java -jar evia-paradigma.jar --linux DIR [options]     a custom Linux image: writes DIR/build.sh
                          --system S           buildroot (default), yocto, openwrt (Image Builder), openwrt-source
                          --board B            rpi5 (Raspberry Pi 5, default) or bbb (BeagleBone Black)
                          --hostname NAME      the board's host name (default evia-rpi5 / evia-bbb)
                          --packages "A B"     more packages, by the build system's names
                          --password-file F    the root password (kept in DIR/secrets; the image gets its hash)
                          --python --no-ssh --web --no-web --minimal (Yocto: core-image-minimal)
                    Build generated code with Clang %d, e.g.:
                      clang++ -std=c++20 -O2 -o program program.cpp
                      clang -std=c11 -O2 -o program program.c -lm
                      (or g++ / gcc, GCC %d or newer)
                    Boards:
                      arduino-cli compile --fqbn arduino:avr:uno program      (program/program.ino)
                      avr-gcc -mmcu=atmega328p -DF_CPU=16000000UL -Os -o program.elf program.c -lm
                      xc32-gcc -mprocessor=32MX250F128B -Os -o program.elf program.c -lm   (then xc32-bin2hex program.elf)
                      arm-none-eabi-gcc -mcpu=cortex-m3 -mthumb -Os -nostartfiles --specs=nano.specs --specs=nosys.specs
                          -T stm32.ld -o program.elf program.c -lm   (the full line is in the generated file)
                      openocd -f interface/stlink.cfg -f target/stm32f1x.cfg -c "program program.elf verify reset exit\""""
                            .formatted(23, 13));
                    // The usage text is also printed for unknown modes. Only `--help` and `-h`
                    // exit 0, and anything else exits 2, like other argument errors.
                    return !args[0].equals("--help") && !args[0].equals("-h") ? 2 : 0;
                }
            }
        } catch (FlowException e) {
            // Flushing stdout first makes the program's earlier output appear before the error
            // message on stderr.
            out.flush();
            err.println(">> error: " + e.getMessage());
            return 1;
        } catch (IOException | IllegalArgumentException e) {
            // Missing or unreadable files, bad option values and usage errors share exit code 2.
            // Their message has no ">> error" prefix, which sets them apart from program errors.
            err.println("evia-paradigma: " + e.getMessage());
            return 2;
        }
    }

    /** Writes the generated code, and the FPGA pin constraints next to it. */
    static void writeGenerated(Library program, Target t, String code, Path output) throws IOException {
        // For FPGA languages, the HDL is generated a second time here only to obtain the
        // constraints. The chosen board comes from `Settings`, where `--board` stored it.
        if (t.lang().fpga()) {
            // the pin constraints file gets the same name as the source, next to it
            var b = Settings.board(t.lang());
            var r = HdlGenerator.generate(program, t.lang().hdl(), b.fpga(), b.display, "evia_top");
            String name = output.getFileName().toString();
            // Only the last extension is dropped: "top.sv" gives "top" and "a.b.vhd" gives "a.b".
            // A name without a dot is used whole before the constraint extension is appended.
            String base = name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name;
            Files.writeString(output.resolveSibling(base + Fpga.constraintExt(b.fpga())),
                    r.constraints(), StandardCharsets.UTF_8);
        }
        if (t.lang() == Target.Lang.STM32) {
            // the linker script, next to the source as stm32.ld
            Path ld = output.toAbsolutePath().resolveSibling("stm32.ld");
            Files.writeString(ld,
                    Stm32Runtime.linkerScript(Settings.board(Target.Lang.STM32).stm32),
                    StandardCharsets.UTF_8);
        }
        // The source itself is written last, after any side files.
        Files.writeString(output, code, StandardCharsets.UTF_8);
    }

    /** Runs a program headless: Print to stdout, Input via stdin, board events to stderr. */
    static int runProgram(Library lib, PrintStream out, PrintStream err) {
        // Standard input is read as UTF-8 line by line, matching the UTF-8 output streams.
        var in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        try {
            // `prepare` can already throw `FlowException`, for example before any block has run.
            // The catch below handles that the same way as an error during the run.
            Block start = Interpreter.prepare(lib);
            new Interpreter().run(start, new Interpreter.Host() {
                // Steps are not traced on the command line; only prints, inputs and board events
                // are visible.
                @Override public void step(Block b) {}
                @Override public void print(String text) { out.println(text); }
                @Override public String input(String var) {
                    out.print("Enter a value for " + var + ": ");
                    // The prompt has no newline, so autoflush does not send it. It is flushed by
                    // hand so it shows before `readLine` blocks.
                    out.flush();
                    // End of input and a read error both give null to the interpreter, which
                    // receives no other sign of which one happened.
                    try { return in.readLine(); } catch (IOException e) { return null; }
                }
                // There is no stop button in headless mode, so a program runs until it ends or
                // fails.
                @Override public boolean cancelled() { return false; }
                @Override public void board(String event) { err.println("board " + event); }
            });
            return 0;
        } catch (FlowException e) {
            out.flush();
            err.println(">> error: " + e.getMessage());
            return 1;
        }
    }

    /** An empty library with its main canvas. */
    static Library newLibrary() {
        var lib = new Library();
        // Every library built here gets a main canvas at once. `load` and the `--example` mode
        // depend on `main` not being null.
        lib.main = new FlowCanvas(lib, null);
        return lib;
    }

    /**
     * Loads a file or project for the command line modes: {@code .eviaproj}
     * files and project folders resolve to their main program.
     */
    static Library load(String file) throws IOException {
        var lib = newLibrary();
        Path path = Path.of(file);
        // A directory or a ".eviaproj" file is resolved to the project's main program, and only
        // that program file is loaded.
        if (Files.isDirectory(path) || file.endsWith(".eviaproj")) {
            Project p = Files.isDirectory(path) ? Project.inFolder(path) : Project.load(path);
            // A folder without a project file gives null from `inFolder`, which is turned into an
            // `IOException`. `run` reports that with exit code 2.
            if (p == null) throw new IOException(file
                    + " is not an EVIA Paradigma project (no .eviaproj file)");
            path = p.mainProgram();
        }
        ProgramIO.load(lib, path);
        // `file` records the program actually loaded, such as the project's main program, not the
        // folder or project file named on the command line.
        lib.file = path.toAbsolutePath();
        return lib;
    }

    /**
     * `n` counts the mode argument as well, so `need(args, 3)` requires the mode plus two paths.
     * The message names a file whichever argument is missing.
     */
    private static void need(String[] args, int n) {
        if (args.length < n) throw new IllegalArgumentException("missing file name (see --help)");
    }
}
