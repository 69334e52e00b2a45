package evia.paradigma;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Generated Python, Java and Kotlin (`evia gen -l python|java|kotlin`) against the interpreter
 * (`evia run`): the same stdout, stderr and exit code for the same stdin, with safe and fast
 * values. Tools: python3 (Debian python3), the JDK running the tests, kotlinc (KOTLINC or PATH;
 * Debian kotlin); a test whose tool is missing is skipped.
 */
class HostCodeTest {

    @TempDir Path dir;

    record Outcome(String out, String err, int code) {}

    /** Text, trimmed and CR/LF numbers, hex and overflowing numbers, then the end of the input. */
    static final String SAFE_IN = " 5 \r\nabc\n1e400\r0x1p3\n-0\n\n";
    /** Only numbers, for fast values. */
    static final String FAST_IN = " 5 \r\n2.5\n";

    static Outcome interpret(Library lib, String stdin) {
        InputStream old = System.in;
        System.setIn(new ByteArrayInputStream(stdin.getBytes(StandardCharsets.UTF_8)));
        try {
            var out = new ByteArrayOutputStream();
            var err = new ByteArrayOutputStream();
            int code = Cli.runProgram(lib, new PrintStream(out, true, StandardCharsets.UTF_8),
                    new PrintStream(err, true, StandardCharsets.UTF_8));
            return new Outcome(out.toString(StandardCharsets.UTF_8), err.toString(StandardCharsets.UTF_8), code);
        } finally {
            System.setIn(old);
        }
    }

    static void chain(FlowCanvas c, Block... blocks) {
        for (int i = 0; i + 1 < blocks.length; i++) c.connect(blocks[i], 0, blocks[i + 1]);
    }

    /**
     * A class with two fields (the second's initial value reads the first), a parameter and two
     * exits, called in a For loop; number text; a Do-While loop; Input until the input ends.
     */
    static Library program() {
        Library lib = Cli.newLibrary();
        BlockDef d = lib.create("Acc");
        d.fields.add(new BlockDef.Field("total", "0.1"));
        d.fields.add(new BlockDef.Field("limit", "this.total * 30"));
        Method m = d.methods.get(0);
        m.params = List.of("n");
        FlowCanvas body = m.body;
        body.removeBlock(body.getBlocks().stream().filter(b -> b.type == BlockType.EXIT).findFirst().orElseThrow());
        Block add = body.addBlock(BlockType.SET, "this.total = this.total + this.n", null, 60, 100);
        Block test = body.addBlock(BlockType.IF, "this.total > this.limit", null, 60, 200);
        Block small = body.addBlock(BlockType.EXIT, "small", null, 40, 300);
        Block big = body.addBlock(BlockType.EXIT, "big", null, 300, 300);
        chain(body, m.enter(), add, test, big);
        body.connect(test, 1, small);

        FlowCanvas c = lib.main;
        Block start = c.addBlock(BlockType.START, 0, 0);
        Block sum = c.addBlock(BlockType.PRINT, "0.1 + 0.2 + \" \" + 1 / 3 + \" $x \\\\ \" + 123456789 / 7 + \" \" + -7 % 3", null, 0, 100);
        Block loop = c.addBlock(BlockType.FOR, "i = 1; i <= 3; i = i + 1", null, 0, 200);
        Block call = c.addInstance(d, 0, 300);
        call.setCode("i");
        Block ps = c.addBlock(BlockType.PRINT, "\"small \" + i / 4", null, 0, 400);
        Block pb = c.addBlock(BlockType.PRINT, "\"big \" + i * -0.1", null, 200, 400);
        Block k = c.addBlock(BlockType.SET, "k = 1", null, 300, 200);
        Block grow = c.addBlock(BlockType.DO_WHILE, "k < 100000000000000000000", null, 300, 300);
        Block pk = c.addBlock(BlockType.PRINT, "k", null, 300, 400);
        Block times = c.addBlock(BlockType.SET, "k = k * 98765.4321", null, 300, 500);
        Block ask = c.addBlock(BlockType.WHILE, "1", null, 500, 300);
        Block in = c.addBlock(BlockType.INPUT, "x", null, 500, 400);
        Block px = c.addBlock(BlockType.PRINT, "\"[\" + x + \"] \" + (x + 1) + \" \" + (x == 5)", null, 500, 500);
        chain(c, start, sum, loop, call);
        c.connect(call, call.portIndex("small"), ps);
        c.connect(call, call.portIndex("big"), pb);
        c.connect(ps, 0, loop);
        c.connect(pb, 0, loop);
        c.connect(loop, 1, k);
        chain(c, k, grow, pk, times, grow);
        c.connect(grow, 1, ask);
        chain(c, ask, in, px, ask);
        return lib;
    }

    /** Writes the program and generates it with `evia gen` into {@code file}. */
    Path generate(Library lib, String lang, String values, Path file) throws IOException {
        Path p = dir.resolve("p.evia");
        ProgramIO.save(lib, p);
        Files.createDirectories(file.getParent());
        assertEquals(0, EviaCmd.run(new String[] {"gen", p.toString(), "-l", lang, "--values", values, "-o", file.toString()}));
        return file;
    }

    /** Runs a command in {@code cwd} with {@code stdin}. */
    static Outcome run(Path cwd, String stdin, String... cmd) throws Exception {
        Path in = Files.writeString(cwd.resolve("in.txt"), stdin);
        Path err = cwd.resolve("err.txt");
        Process p = new ProcessBuilder(cmd).directory(cwd.toFile()).redirectInput(in.toFile())
                .redirectError(err.toFile()).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        int code = p.waitFor();
        return new Outcome(out, Files.readString(err), code);
    }

    /** Whether the command starts and succeeds. */
    static boolean works(String... cmd) {
        try {
            Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
            p.getInputStream().readAllBytes();
            return p.waitFor() == 0;
        } catch (IOException | InterruptedException e) {
            return false;
        }
    }

    static String jdk(String tool) { return Path.of(System.getProperty("java.home"), "bin", tool).toString(); }

    @Test
    void pythonPrintsWhatTheInterpreterPrints() throws Exception {
        assumeTrue(works("python3", "--version"), "no python3");
        Library lib = program();
        for (String values : List.of("safe", "fast")) {
            String stdin = values.equals("safe") ? SAFE_IN : FAST_IN;
            Outcome want = interpret(lib, stdin);
            assertEquals(">> error: input cancelled\n", want.err());
            Path f = generate(lib, "python", values, dir.resolve(values).resolve("program.py"));
            assertEquals(want, run(f.getParent(), stdin, "python3", "program.py"), values);
        }
    }

    @Test
    void javaPrintsWhatTheInterpreterPrints() throws Exception {
        Library lib = program();
        ProgramIO.save(lib, dir.resolve("p.evia"));
        // every host language, C to Kotlin
        assertEquals(0, EviaCmd.run(new String[] {"check", dir.resolve("p.evia").toString()}));
        for (String values : List.of("safe", "fast")) {
            String stdin = values.equals("safe") ? SAFE_IN : FAST_IN;
            Outcome want = interpret(lib, stdin);
            Path f = generate(lib, "java", values, dir.resolve(values).resolve("Program.java"));
            Path d = f.getParent();
            assertEquals(want, run(d, stdin, jdk("java"), "Program.java"), values);
            assertEquals(0, run(d, "", jdk("javac"), "-encoding", "UTF-8", "-d", "classes", "Program.java").code());
            assertEquals(want, run(d, stdin, jdk("java"), "-cp", "classes", "Program"), values);
        }
    }

    @Test
    void kotlinPrintsWhatTheInterpreterPrints() throws Exception {
        String kotlinc = System.getenv().getOrDefault("KOTLINC", "kotlinc");
        assumeTrue(works(kotlinc, "-version"), "no kotlinc");
        Library lib = program();
        for (String values : List.of("safe", "fast")) {
            String stdin = values.equals("safe") ? SAFE_IN : FAST_IN;
            Outcome want = interpret(lib, stdin);
            Path f = generate(lib, "kotlin", values, dir.resolve(values).resolve("program.kt"));
            Path d = f.getParent();
            Outcome built = run(d, "", kotlinc, "program.kt", "-include-runtime", "-d", "program.jar");
            assertEquals(0, built.code(), built.err());
            assertEquals(want, run(d, stdin, jdk("java"), "-jar", "program.jar"), values);
        }
    }

    /**
     * The run-time errors, each ending a run with its message after the output printed before it:
     * an undefined variable, division and % by zero, text that is not a number, the nesting limit,
     * a field's initial value, a method path without an Exit; and End inside a method (exit 0).
     */
    @Test
    void errorsAndEndMatchInPythonAndJava() throws Exception {
        boolean python = works("python3", "--version");
        List<Library> libs = new ArrayList<>();
        for (String e : List.of("y + 1", "1 / (2 - 2)", "5 % 0", "\"abc\" * 2", "\"b\" < 1")) {
            Library lib = Cli.newLibrary();
            FlowCanvas c = lib.main;
            chain(c, c.addBlock(BlockType.START, 0, 0), c.addBlock(BlockType.PRINT, "\"before\"", null, 0, 100),
                    c.addBlock(BlockType.PRINT, e, null, 0, 200));
            libs.add(lib);
        }
        // a method calling itself; a field's initial value; a path without an Exit; End in a method
        for (String kind : List.of("deep", "field", "path", "end")) {
            Library lib = Cli.newLibrary();
            BlockDef d = lib.create("C");
            Method m = d.methods.get(0);
            Block exit = m.body.getBlocks().stream().filter(b -> b.type == BlockType.EXIT).findFirst().orElseThrow();
            switch (kind) {
                case "deep" -> {
                    Block self = m.body.addInstance(d, 60, 100);
                    m.body.connect(m.enter(), 0, self);
                    m.body.connect(self, 0, exit);
                }
                case "field" -> d.fields.add(new BlockDef.Field("f", "nope * 2"));
                case "path" -> m.body.connect(m.enter(), 0, m.body.addBlock(BlockType.PRINT, "\"in\"", null, 60, 100));
                default -> chain(m.body, m.enter(), m.body.addBlock(BlockType.PRINT, "\"in\"", null, 60, 100),
                        m.body.addBlock(BlockType.END, 60, 150));
            }
            FlowCanvas c = lib.main;
            chain(c, c.addBlock(BlockType.START, 0, 0), c.addBlock(BlockType.PRINT, "\"before\"", null, 0, 100),
                    c.addInstance(d, 0, 200), c.addBlock(BlockType.PRINT, "\"after\"", null, 0, 300));
            libs.add(lib);
        }
        for (int i = 0; i < libs.size(); i++) {
            Outcome want = interpret(libs.get(i), "");
            assertEquals(i < libs.size() - 1 ? 1 : 0, want.code(), want.err());
            if (python) {
                Path f = generate(libs.get(i), "python", "safe", dir.resolve("py" + i).resolve("program.py"));
                assertEquals(want, run(f.getParent(), "", "python3", "program.py"), "python " + i);
            }
            Path f = generate(libs.get(i), "java", "safe", dir.resolve("java" + i).resolve("Program.java"));
            assertEquals(want, run(f.getParent(), "", jdk("java"), "Program.java"), "java " + i);
        }
    }
}
