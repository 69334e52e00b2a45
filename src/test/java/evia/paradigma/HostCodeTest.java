package evia.paradigma;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;
import static evia.paradigma.Programs.*;

import java.io.IOException;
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

    /** Text, trimmed and CR/LF numbers, hex and overflowing numbers, then the end of the input. */
    static final String SAFE_IN = " 5 \r\nabc\n1e400\r0x1p3\n-0\n\n";
    /** Only numbers, for fast values. */
    static final String FAST_IN = " 5 \r\n2.5\n";

    /**
     * A class with two fields (the second's initial value reads the first), a parameter and two
     * exits, called in a For loop; number text; a Do-While loop; Input until the input ends.
     */
    static Library program() {
        Library lib = Cli.newLibrary();
        FlowCanvas c = lib.main;
        Block sum = c.addBlock(BlockType.PRINT, "0.1 + 0.2 + \" \" + 1 / 3 + \" $x \\\\ \" + 123456789 / 7 + \" \" + -7 % 3", null, 0, 100);
        chain(c, c.addBlock(BlockType.START, 0, 0), sum);
        Block loop = acc(lib, sum, "this.total > this.limit", "i = 1; i <= 3; i = i + 1", "\"small \" + i / 4", "\"big \" + i * -0.1");
        lib.defs().get(0).fields.add(new BlockDef.Field("limit", "this.total * 30"));
        Block k = c.addBlock(BlockType.SET, "k = 1", null, 300, 200);
        Block grow = c.addBlock(BlockType.DO_WHILE, "k < 100000000000000000000", null, 300, 300);
        Block pk = c.addBlock(BlockType.PRINT, "k", null, 300, 400);
        Block times = c.addBlock(BlockType.SET, "k = k * 98765.4321", null, 300, 500);
        Block ask = c.addBlock(BlockType.WHILE, "1", null, 500, 300);
        Block in = c.addBlock(BlockType.INPUT, "x", null, 500, 400);
        Block px = c.addBlock(BlockType.PRINT, "\"[\" + x + \"] \" + (x + 1) + \" \" + (x == 5)", null, 500, 500);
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
            assertEquals(want, run(f.getParent(), stdin, jdk("java"), "Program.java"), values);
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
