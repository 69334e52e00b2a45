/*
 * Runs the `evia` command line: the first word picks a subcommand, and any other word that starts
 * with a dash is handed whole to `Cli.run`. The `gen`, `watch` and `check` commands share
 * `parseJob`, which turns the options into a `Job` (program, targets, output file or folder, quiet
 * flag). `generate` then asks `outputs` where each target goes and writes or prints its code.
 * Failures become one-line messages with exit code 1 for `FlowException` and 2 for missing files,
 * I/O errors and bad arguments. Parsing `-b` and `--net` changes `Settings` at once, before any
 * code is generated.
 */
package evia.paradigma;

import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

/**
 * Der einheitliche Einstieg fuer die Kommandozeile: {@code evia BEFEHL ...}.
 *
 * <p>Die alten Optionen ({@code --gen app.evia -o ...}) bleiben gueltig und werden
 * an Cli weitergereicht. Neu sind eigene Befehle mit eigenem Hilfetext und
 * anstaendigen Meldungen: fehlt eine Datei, steht "no such file: app.evia" und nicht
 * ein Stacktrace, eine Option ohne Wert nennt sich selbst.</p>
 */
final class EviaCmd {
    private EviaCmd() {}

    /** Die Befehle, die dieser Einstieg versteht. */
    static final Set<String> COMMANDS = Set.of(
            "gen", "run", "watch", "check", "langs", "boards", "new",
            "native", "android", "packages", "install", "remove",
            "version", "help");

    /**
     * Built on file descriptor 1 with UTF-8 and autoflush, so output bytes are UTF-8 whatever the
     * platform charset is; generated code and listings go here.
     */
    private static final PrintStream OUT =
            new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);
    /**
     * The same for descriptor 2; progress notes, "wrote" lines and every error message go here, so
     * standard output carries only results.
     */
    private static final PrintStream ERR =
            new PrintStream(new FileOutputStream(FileDescriptor.err), true, StandardCharsets.UTF_8);

    /** Liefert den Exitcode: 0 ok, 1 Programmfehler, 2 Benutzerfehler. */
    static int run(String[] args) {
        // A bare `evia` shows the general help and exits 0.
        if (args.length == 0) return help(null);
        String cmd = args[0];
        // `copyOfRange` with from equal to the length gives an empty array, so `evia gen` alone
        // reaches `gen` with no arguments and fails there with its usage.
        String[] rest = Arrays.copyOfRange(args, 1, args.length);
        // The old form: `evia --gen app.evia -o x` goes to `Cli.run` with every argument, the flag
        // included. Only `-h`, `--help` and `--version` fall through to the switch. This call sits
        // before the `try`, so its exceptions are not turned into messages here.
        if (cmd.startsWith("-") && !cmd.equals("-h") && !cmd.equals("--help")
                && !cmd.equals("--version")) {
            return Cli.run(args);                 // alte Form: evia --gen ...
        }
        try {
            return switch (cmd) {
                case "gen" -> gen(rest);
                case "run" -> {
                    // Fewer than one argument throws `IllegalArgumentException`, which the catch
                    // below prints as "evia: usage: ..." with exit 2; words after the file are
                    // ignored.
                    need(rest, 1, "evia run FILE");
                    yield Cli.runProgram(Cli.load(rest[0]), OUT, ERR);
                }
                case "watch" -> watch(rest);
                case "check" -> check(rest);
                case "langs" -> langs();
                case "boards" -> boards(rest);
                case "new" -> {
                    need(rest, 1, "evia new FILE");
                    // ".evia" is added only when missing: "demo" becomes demo.evia, and
                    // "demo.evia" stays as it is.
                    Path file = Path.of(rest[0].endsWith(".evia") ? rest[0] : rest[0] + ".evia");
                    // An existing file is never overwritten; the message goes out with exit 2.
                    if (Files.exists(file)) {
                        throw new IllegalArgumentException(file + " already exists");
                    }
                    // The old `--example` option writes the file. Any nonzero result from
                    // `Cli.run` becomes 1, and success prints "wrote FILE" on the error stream.
                    yield Cli.run(new String[]{"--example", file.toString()}) == 0
                            ? ok("wrote " + file) : 1;
                }
                case "native", "android", "packages", "install", "remove" ->
                        Cli.run(prepend("--" + cmd, rest));
                case "version", "--version" -> Cli.run(new String[]{"--version"});
                // Only the first word after help is a topic; any further words are ignored.
                case "help", "-h", "--help" -> help(rest.length > 0 ? rest[0] : null);
                default -> {
                    ERR.println("evia: unknown command " + cmd + " (see evia help)");
                    yield 2;
                }
            };
        } catch (FlowException e) {
            // `OUT` flushes by itself only at line ends, so this pushes out a partial line the
            // program printed before the error text appears.
            OUT.flush();
            ERR.println(">> error: " + e.getMessage());
            return 1;
        } catch (NoSuchFileException e) {
            ERR.println("evia: no such file: " + e.getFile());
            return 2;
        } catch (IOException | IllegalArgumentException e) {
            ERR.println("evia: " + e.getMessage());
            return 2;
        }
    }

    // ----------------------------------------------------- gen / watch / check

    /** Was ein gen/watch/check braucht, in einem Stueck. */
    private record Job(String file, List<Target> targets, Path output, Path dir, boolean quiet) {}

    /**
     * Reads the options in one pass, then builds the target list from `-l` and checks that board,
     * language count and output options fit together. Every problem throws
     * `IllegalArgumentException`.
     */
    private static Job parseJob(String[] a, String usage) {
        String file = null, out = null, dir = null, langs = "c++20";
        Target base = Target.DEFAULT;
        boolean quiet = false;
        Board board = null;
        for (int i = 0; i < a.length; i++) {
            String opt = a[i];
            // A word without a dash is the program; a second such word is refused rather than
            // silently replacing the first.
            if (!opt.startsWith("-")) {
                if (file != null) throw new IllegalArgumentException(
                        "one program at a time (" + file + ", " + opt + ")");
                file = opt;
                continue;
            }
            if (opt.equals("-q") || opt.equals("--quiet")) { quiet = true; continue; }
            // Every option except `-q` takes the next word. A trailing `--foo` therefore reports
            // "needs a value", not "unknown option".
            if (i + 1 >= a.length) {
                throw new IllegalArgumentException(opt + " needs a value (see evia help gen)");
            }
            // The pre-increment consumes the value, so the loop never reads it as an option.
            String v = a[++i];
            switch (opt) {
                case "-l", "--lang" -> langs = v;
                case "-o", "--out" -> out = v;
                case "-d", "--dir" -> dir = v;
                // The board is applied to `Settings` during parsing and kept for the compatibility
                // check below; with several `-b` options the last one wins.
                case "-b", "--board" -> { board = board(v); Settings.useBoard(board); }
                // `--flow` and `--values` change `base`, and targets are built from `base` only
                // after the loop, so they apply to every language whether they come before or
                // after `-l`.
                case "--flow" -> base = base.withFlow(switch (v.toLowerCase(Locale.ROOT)) {
                    case "structured" -> Target.Flow.STRUCTURED;
                    case "goto" -> Target.Flow.GOTO;
                    default -> throw new IllegalArgumentException("--flow is structured or goto");
                });
                case "--values" -> base = base.withValues(switch (v.toLowerCase(Locale.ROOT)) {
                    case "safe" -> Target.Values.SAFE;
                    case "fast" -> Target.Values.FAST;
                    default -> throw new IllegalArgumentException("--values is safe or fast");
                });
                // Case-insensitive: uart, at and wifi pass false to `Settings.usePic32Net`;
                // ethernet, eth and harmony pass true.
                case "--net" -> Settings.usePic32Net(switch (v.toLowerCase(Locale.ROOT)) {
                    case "uart", "at", "wifi" -> false;
                    case "ethernet", "eth", "harmony" -> true;
                    default -> throw new IllegalArgumentException("--net is uart or ethernet");
                });
                default -> throw new IllegalArgumentException(
                        "unknown option " + opt + " (see evia help gen)");
            }
        }
        if (file == null) throw new IllegalArgumentException("missing program: " + usage);

        List<Target> targets = new ArrayList<>();
        // Blank entries are skipped, so "python,,java" and a trailing comma are accepted.
        for (String l : langs.split(",")) {
            if (l.isBlank()) continue;
            // "all" expands, in enum order, to each language that is not embedded and not Android,
            // and it can be combined with names, e.g. "all,arduino".
            if (l.trim().equalsIgnoreCase("all")) {
                // nur die Sprachen ohne Board, und ohne Android
                for (Target.Lang x : Target.Lang.values()) {
                    if (x.embedded() || x == Target.Lang.ANDROID) continue;
                    targets.add(base.withLang(x));
                }
            } else {
                Target.Lang x = Target.langOf(l);
                if (x == null) throw new IllegalArgumentException(
                        "unknown language " + l.trim() + " (see evia langs)");
                targets.add(base.withLang(x));
            }
        }
        // Reached only when every entry was blank, e.g. `-l ,`.
        if (targets.isEmpty()) throw new IllegalArgumentException("no language given");

        for (Target t : targets) {
            // Only embedded targets are checked, and only when `-b` was given; other languages
            // ignore the board.
            if (board != null && t.embedded() && !board.supports(t.lang())) {
                throw new IllegalArgumentException(board.key() + " is not a board for "
                        + t.lang().key() + " (see evia boards " + t.lang().key() + ")");
            }
        }
        if (out != null && dir != null) {
            throw new IllegalArgumentException("-o and -d don't go together");
        }
        if (out != null && targets.size() > 1) {
            throw new IllegalArgumentException(
                    "more than one language: use -d DIR instead of -o FILE");
        }
        // `-d` wins. Without `-o`, several languages go into the current folder, e.g. `-l
        // python,java` writes two files into ".". A single language without `-o` or `-d` gets
        // null.
        Path d = dir != null ? Path.of(dir) : (out == null && targets.size() > 1) ? Path.of(".") : null;
        // ohne -o und ohne -d: stdout, aber nur wenn es eine Sprache ist
        return new Job(file, targets, out == null ? null : Path.of(out), d, quiet);
    }

    private static int gen(String[] a) throws IOException {
        // The program is loaded only after the options are valid, so a bad option is reported
        // before a missing file.
        Job job = parseJob(a, "evia gen FILE [-l LANG[,LANG...]] [-o FILE | -d DIR]");
        return generate(job, Cli.load(job.file()));
    }

    /** Erzeugt alle Ziele. Ein Fehler in einer Sprache stoppt die anderen nicht. */
    private static int generate(Job job, Library program) throws IOException {
        // Target order in the map follows `job.targets()`.
        Map<Target, Path> files = outputs(job);
        int rc = 0;
        for (Target t : job.targets()) {
            String code;
            try {
                // A `FlowException` from one language is printed and sets `rc` to 1, and the loop
                // goes on; an `IOException` while writing stops all remaining targets and
                // propagates.
                code = CodeGenerator.generate(program, t);
            } catch (FlowException e) {
                ERR.println(">> error (" + t.lang().display + "): " + e.getMessage());
                rc = 1;
                continue;
            }
            Path f = files.get(t);
            // A null path can only come from the single-language standard output case, so code is
            // printed without a trailing separator.
            if (f == null) { OUT.print(code); continue; }             // stdout, eine Sprache
            // Creates missing folders, e.g. `-o blink/blink.ino` creates blink/ first.
            if (f.getParent() != null) Files.createDirectories(f.getParent());
            Cli.writeGenerated(program, t, code, f);
            // The note goes to the error stream so that `-o -`-style pipes of standard output stay
            // undisturbed; `-q` suppresses it.
            if (!job.quiet()) ERR.println("wrote " + f + "  (" + t.lang().display + ")");
        }
        return rc;
    }

    private static Map<Target, Path> outputs(Job job) {
        Map<Target, Path> m = new LinkedHashMap<>();
        // With no folder, every target maps to `job.output()`; parseJob allows this with several
        // targets only if `-o` was absent, and then `dir` is set, so here there is at most one
        // target.
        if (job.dir() == null) {                              // -o, oder stdout (nur eine Sprache)
            for (Target t : job.targets()) m.put(t, job.output());
            return m;
        }
        // Name des Programms aus der Datei, ohne Endung
        String name = Path.of(job.file()).getFileName().toString()
                .replaceFirst("\\.(evia|eviaproj)$", "");
        // A project folder, or a file named just ".evia", falls back to the name "program".
        if (Files.isDirectory(Path.of(job.file())) || name.isEmpty()) name = "program";
        for (Target t : job.targets()) {
            // teilen sich Sprachen eine Endung, kommt die Sprache in den Namen: app-c11.c
            long same = job.targets().stream().filter(o -> o.ext().equals(t.ext())).count();
            String suffix = same > 1 ? "-" + t.lang().key().replace("+", "p") : "";
            m.put(t, job.dir().resolve(name + suffix + t.ext()));
        }
        return m;
    }

    private static int watch(String[] a) throws IOException {
        Job job = parseJob(a, "evia watch FILE [-l LANG[,LANG...]] [-o FILE | -d DIR]");
        // Watching only makes sense when files are written, so standard output is refused here.
        if (job.output() == null && job.dir() == null) {
            throw new IllegalArgumentException("watch writes files: give -o FILE or -d DIR");
        }
        Path src = Path.of(job.file());
        // Starts as null, so the first pass generates as soon as the source exists.
        FileTime seen = null;
        ERR.println("watching " + src + " (Ctrl+C to stop)");
        while (true) {
            FileTime now = lastChange(src);
            // Any change of the timestamp counts, not only a newer one. A missing source gives
            // null and waits without generating.
            if (now != null && !now.equals(seen)) {
                // Recorded before generating, so a failing build is not retried every 400 ms but
                // only after the next save.
                seen = now;
                try {
                    // The program is reloaded on each change, while the options stay as parsed
                    // once at start.
                    int rc = generate(job, Cli.load(job.file()));
                    ERR.println(rc == 0 ? "ok" : "done, with errors");
                } catch (FlowException e) {
                    // ein Tippfehler in der Datei ist kein Grund zu sterben
                    ERR.println(">> error: " + e.getMessage());
                } catch (IOException | RuntimeException e) {
                    // Load and write failures, including `IllegalArgumentException`, are printed
                    // and the loop keeps running.
                    ERR.println("evia: " + e.getMessage());
                }
            }
            try {
                Thread.sleep(400);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and ends the watch with exit code 0; Ctrl+C itself
                // normally ends the process without reaching here.
                Thread.currentThread().interrupt();
                return 0;
            }
        }
    }

    /** Juengste Aenderung an einer Datei, oder an der juengsten Datei im Ordner. */
    private static FileTime lastChange(Path p) throws IOException {
        // Returns null for a missing path. A plain file gives its own time; a folder gives the
        // newest time of any regular file below it at any depth.
        if (!Files.exists(p)) return null;
        if (!Files.isDirectory(p)) return Files.getLastModifiedTime(p);
        // try-with-resources closes the directory stream that `Files.walk` keeps open.
        try (Stream<Path> s = Files.walk(p)) {
            return s.filter(Files::isRegularFile).map(f -> {
                try {
                    return Files.getLastModifiedTime(f);
                } catch (IOException e) {
                    // A file whose time cannot be read counts as the epoch, so it never wins over
                    // a readable one.
                    return FileTime.fromMillis(0);
                }
            }).max(FileTime::compareTo).orElse(null);
        }
    }

    private static int check(String[] a) throws IOException {
        List<String> args = new ArrayList<>(Arrays.asList(a));
        // Adds `-l all` only when neither spelling of the option appears, so `evia check app.evia`
        // tests every non-board language. `-o`, `-d` and `-q` still parse but have no effect,
        // since nothing is written.
        if (!args.contains("-l") && !args.contains("--lang")) args.addAll(List.of("-l", "all"));
        Job job = parseJob(args.toArray(String[]::new), "evia check FILE [-l LANG[,LANG...]]");
        Library program = Cli.load(job.file());
        int bad = 0;
        for (Target t : job.targets()) {
            try {
                // The generated text is discarded; only whether a `FlowException` is thrown
                // matters. Other exceptions propagate to `run`.
                CodeGenerator.generate(program, t);
                OUT.println("  ok   " + t.lang().key());
            } catch (FlowException e) {
                // The key is padded to 14 columns so the messages line up.
                OUT.printf("  !!   %-14s %s%n", t.lang().key(), e.getMessage());
                bad++;
            }
        }
        OUT.println(bad == 0 ? job.file() + ": ok"
                : job.file() + ": " + bad + " of " + job.targets().size() + " languages failed");
        return bad == 0 ? 0 : 1;
    }

    // ------------------------------------------------------------ Nachschlage

    private static int langs() {
        // Fixed widths: 10 for the key, 16 for the name, 6 for the extension, then the note.
        OUT.printf("%-10s %-16s %-6s %s%n", "LANG", "NAME", "FILE", "NOTE");
        for (Target.Lang l : Target.Lang.values()) {
            OUT.printf("%-10s %-16s %-6s %s%n", l.key(), l.display, l.ext(), l.note);
        }
        OUT.println("\nAlso accepted: py, python3, kt, cpp20, cxx17 ...; "
                + "all = every language that is not for a board.");
        return 0;
    }

    private static int boards(String[] a) {
        Target.Lang only = null;
        if (a.length > 0) {
            // An optional language limits the list to boards that support it; an unknown name
            // leaves through `run` with exit 2.
            only = Target.langOf(a[0]);
            if (only == null) throw new IllegalArgumentException(
                    "unknown language " + a[0] + " (see evia langs)");
        }
        OUT.printf("%-18s %-46s %s%n", "BOARD", "NAME", "LANGUAGES");
        for (Board b : Board.values()) {
            if (only != null && !b.supports(only)) continue;
            List<String> ls = new ArrayList<>();
            // The languages of each board are listed in enum order.
            for (Target.Lang l : Target.Lang.values()) if (b.supports(l)) ls.add(l.key());
            OUT.printf("%-18s %-46s %s%n", b.key(), b.display, String.join(", ", ls));
        }
        return 0;
    }

    // ------------------------------------------------------------------- Hilfe

    private static int help(String topic) {
        // A null topic becomes "", and any unknown topic also falls to the general text, so help
        // never fails and always returns 0.
        String text = switch (topic == null ? "" : topic) {
            case "gen", "watch" -> """
                evia gen   FILE [options]     generate code (to standard output, -o FILE or -d DIR)
                evia watch FILE [options]     the same, again every time FILE is saved (needs -o or -d)

                  FILE                 a program (.evia), a project folder or a .eviaproj file
                  -l, --lang LANGS     one or more, comma separated (default c++20); see evia langs
                                       all = c99 ... c++20, python, java, kotlin
                  -o, --out FILE       write one language to FILE
                  -d, --dir DIR        write each language to DIR/NAME.EXT (app.py, app.java, app-c11.c ...)
                  -b, --board BOARD    for arduino, avr, pic32, stm32, sv, verilog, vhdl; see evia boards
                  --flow MODE          structured (default) or goto
                  --values MODE        safe (default) or fast (numbers only, no checks)
                  --net WHERE          PIC32 MQTT: uart (default) or ethernet
                  -q, --quiet          don't list the files written

                Examples:
                  evia gen app.evia -l python | python3 -
                  evia gen app.evia -l c11 -o app.c && cc -O2 -o app app.c -lm
                  evia gen app.evia -l python,java,kotlin -d out/
                  evia gen blink.evia -l arduino -b uno -o blink/blink.ino
                  evia gen top.evia -l sv -b basys3 -o top.sv     (also writes top.xdc)
                  evia watch app.evia -l python -o app.py
                """;
            case "check" -> """
                evia check FILE [-l LANGS] [--flow MODE] [--values MODE]

                Loads the program and generates it for each language (default: all) without writing
                anything. Exit code 0 when every language worked, 1 otherwise.
                """;
            default -> """
                evia - EVIA Paradigma's code generator on the command line

                Usage: evia COMMAND [arguments]

                  gen FILE [options]       generate C, C++, Python, Java, Kotlin, Arduino, AVR, PIC32, STM32, HDL
                  watch FILE [options]     regenerate whenever the program is saved
                  check FILE [-l LANGS]    does the program generate for every language?
                  run FILE                 run with the interpreter (stdin/stdout)
                  native FILE [-o EXE]     a Linux x86-64 executable, no compiler needed
                  android FILE DIR [...]   an Android Studio project (--build, --install)
                  new FILE                 start a program from the example
                  langs                    the languages and their file types
                  boards [LANG]            the boards and chips
                  packages | install ID | remove ID    toolchains from the EVIA package server
                  version                  versions and the toolchains found
                  help [gen|watch|check]   more about a command

                The older options still work: evia --gen ..., evia --linux ... (evia --help lists them).
                """;
        };
        OUT.print(text);
        return 0;
    }

    // ------------------------------------------------------------ Hilfswerkzeug

    private static Board board(String v) {
        // The parsed board is accepted only if its key equals the input trimmed, lower-cased and
        // with '_' turned into '-' (so " UNO " matches "uno"), or if its `fqbn` equals the input
        // ignoring case. Anything else is rejected, even when `Board.parse` returned a board.
        Board b = Board.parse(v);
        if (!b.key().equals(v.trim().toLowerCase(Locale.ROOT).replace('_', '-'))
                && !b.fqbn.equalsIgnoreCase(v.trim())) {
            throw new IllegalArgumentException("unknown board " + v + " (see evia boards)");
        }
        return b;
    }

    private static int ok(String msg) {
        // Success notes go to the error stream, like the other "wrote" lines.
        ERR.println(msg);
        return 0;
    }

    private static void need(String[] a, int n, String usage) {
        if (a.length < n) throw new IllegalArgumentException("usage: " + usage);
    }

    private static String[] prepend(String first, String[] rest) {
        // Returns a new array, e.g. ("--install", ["x"]) gives ["--install", "x"]; `rest` is left
        // unchanged.
        String[] r = new String[rest.length + 1];
        r[0] = first;
        System.arraycopy(rest, 0, r, 1, rest.length);
        return r;
    }
}
