package evia.paradigma;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;
import static evia.paradigma.Programs.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Native executables (`evia native`, runtime native/*.er) against the interpreter (`evia run`):
 * the same stdout, stderr and exit code for the same stdin. Runs only on Linux x86-64.
 */
class NativeRuntimeTest {

    @TempDir Path dir;

    @BeforeEach
    void linuxX64() {
        assumeTrue(System.getProperty("os.name").equals("Linux") && System.getProperty("os.arch").equals("amd64"));
    }

    /** Builds the program with `evia native` and runs the executable. */
    Outcome runNative(Library lib, String values, String stdin) throws Exception {
        Path file = dir.resolve("p.evia");
        ProgramIO.save(lib, file);
        Path exe = dir.resolve("p-" + values);
        assertEquals(0, EviaCmd.run(new String[] {"native", file.toString(), "--values", values, "-o", exe.toString()}));
        return run(dir, stdin, exe.toString());
    }

    /** A class with a field, a parameter and two exits, called in a For loop; a While loop; number text. */
    @Test
    void nativeBuildPrintsWhatTheInterpreterPrints() throws Exception {
        Library lib = Cli.newLibrary();
        FlowCanvas c = lib.main;
        Block sum = c.addBlock(BlockType.PRINT, "0.1 + 0.2 + \" \" + 1 / 3 + \" \" + 123456789 / 7", null, 0, 100);
        chain(c, c.addBlock(BlockType.START, 0, 0), sum);
        Block loop = acc(lib, sum, "this.total > 3", "i = 1; i <= 3; i = i + 1", "\"small \" + i / 4",
                "\"big \" + i * -0.1 + \" \" + -0 * i");
        Block k = c.addBlock(BlockType.SET, "k = 1", null, 300, 200);
        Block grow = c.addBlock(BlockType.WHILE, "k < 100000000000000000000", null, 300, 300);
        Block pk = c.addBlock(BlockType.PRINT, "k", null, 300, 400);
        Block times = c.addBlock(BlockType.SET, "k = k * 98765.4321", null, 300, 500);
        Block end = c.addBlock(BlockType.END, 500, 300);
        c.connect(loop, 1, k);
        chain(c, k, grow, pk, times, grow);
        c.connect(grow, 1, end);

        Outcome run = interpret(lib, "");
        assertTrue(run.out().startsWith("0.30000000000000004 0.3333333333333333 1.763668414285714E7\nsmall 0.25\n"), run.out());
        assertEquals(run, runNative(lib, "safe", ""));
        assertEquals(run, runNative(lib, "fast", ""));
    }

    /** Input lines (trimmed numbers, CR/LF, text) and the errors that end a run: message on stderr, code 1. */
    @Test
    void inputAndRunTimeErrorsMatch() throws Exception {
        Library lib = Cli.newLibrary();
        FlowCanvas c = lib.main;
        Block start = c.addBlock(BlockType.START, 0, 0);
        Block loop = c.addBlock(BlockType.WHILE, "1", null, 0, 100);
        Block in = c.addBlock(BlockType.INPUT, "x", null, 0, 200);
        Block p = c.addBlock(BlockType.PRINT, "\"[\" + x + \"] \" + 100 / x", null, 0, 300);
        chain(c, start, loop, in, p, loop);
        for (String stdin : List.of(" 5 \r\n1e400\r0x1p3\n-0\n", "2.5\r\nabc\n", "4")) {
            Outcome run = interpret(lib, stdin);
            assertEquals(1, run.code());
            assertEquals(run, runNative(lib, "safe", stdin), stdin);
        }
    }

    /** End inside a method ends the whole program, as in the interpreter. */
    @Test
    void endInAMethodEndsTheProgram() throws Exception {
        Library lib = Cli.newLibrary();
        BlockDef d = lib.create("Stop");
        Method m = d.methods.get(0);
        Block say = m.body.addBlock(BlockType.PRINT, "\"in run\"", null, 60, 100);
        Block end = m.body.addBlock(BlockType.END, 60, 150);
        chain(m.body, m.enter(), say, end);
        FlowCanvas c = lib.main;
        Block start = c.addBlock(BlockType.START, 0, 0);
        Block call = c.addInstance(d, 0, 100);
        Block after = c.addBlock(BlockType.PRINT, "\"after\"", null, 0, 200);
        chain(c, start, call, after);
        Outcome run = interpret(lib, "");
        assertEquals(new Outcome("in run\n", "", 0), run);
        assertEquals(run, runNative(lib, "safe", ""));
        assertEquals(run, runNative(lib, "fast", ""));
    }

    /** The runtime language takes a char literal as its code: in a const, as an argument, after return. */
    @Test
    void charLiteralsAreNumbers() throws Exception {
        NativeLang l = new NativeLang();
        l.add("const NL = '\\n';\nfn semi(c): int { return ';'; }\nfn main(): int { syscall(231, NL + semi(')')); return 0; }\n", "t.er");
        NativeAsm asm = l.compile("main");
        Path exe = dir.resolve("chars");
        Files.write(exe, NativeElf.write(asm.link(NativeElf.codeAddr(), NativeElf.dataAddr(asm.code.size()), "_start")));
        assertTrue(exe.toFile().setExecutable(true));
        assertEquals(10 + ';', run(dir, "", exe.toString()).code());
    }

    /**
     * The launcher's start (-Devia.cli=true) runs commands only, also beside a file named like one; the executable
     * of a project is named after it, next to the project file.
     */
    @Test
    void launcherRunsCommandsAndNativeKeepsTheProject() throws Exception {
        String[] app = {jdk("java"), "-Devia.cli=true", "-Djava.util.prefs.userRoot="
            + System.getProperty("java.util.prefs.userRoot"), "-cp", System.getProperty("java.class.path"),
            "evia.paradigma.App"};
        assertEquals(2, run(dir, "", with(app, "frobnicate")).code());
        assertEquals(0, Cli.run(new String[] {"--example", dir.resolve("Demo.evia").toString()}));
        Files.writeString(dir.resolve("Demo.eviaproj"), "{\"format\": 1}");
        Files.writeString(dir.resolve("run"), "");
        Outcome interpreted = run(dir, "", with(app, "run", "Demo.eviaproj"));
        assertTrue(interpreted.out().startsWith("Hello from EVIA Paradigma"), interpreted.err());
        assertEquals(0, run(dir, "", with(app, "native", "Demo.eviaproj")).code());
        assertEquals(interpreted, run(dir, "", dir.resolve("Demo").toString()));
        assertEquals(interpreted, run(dir, "", with(app, "run", "Demo.eviaproj")));
    }

    private static String[] with(String[] cmd, String... args) {
        String[] all = java.util.Arrays.copyOf(cmd, cmd.length + args.length);
        System.arraycopy(args, 0, all, cmd.length, args.length);
        return all;
    }
}
