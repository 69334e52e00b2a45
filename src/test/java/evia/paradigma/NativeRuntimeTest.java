package evia.paradigma;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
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

    record Outcome(String out, String err, int code) {}

    @BeforeEach
    void linuxX64() {
        assumeTrue(System.getProperty("os.name").equals("Linux") && System.getProperty("os.arch").equals("amd64"));
    }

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

    /** Builds the program with `evia native` and runs the executable. */
    Outcome runNative(Library lib, String values, String stdin) throws Exception {
        Path file = dir.resolve("p.evia");
        ProgramIO.save(lib, file);
        Path exe = dir.resolve("p-" + values);
        assertEquals(0, EviaCmd.run(new String[] {"native", file.toString(), "--values", values, "-o", exe.toString()}));
        Path in = Files.writeString(dir.resolve("in.txt"), stdin);
        Path err = dir.resolve("err.txt");
        Process p = new ProcessBuilder(exe.toString()).redirectInput(in.toFile()).redirectError(err.toFile()).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        int code = p.waitFor();
        return new Outcome(out, Files.readString(err), code);
    }

    static void chain(FlowCanvas c, Block... blocks) {
        for (int i = 0; i + 1 < blocks.length; i++) c.connect(blocks[i], 0, blocks[i + 1]);
    }

    /** A class with a field, a parameter and two exits, called in a For loop; a While loop; number text. */
    @Test
    void nativeBuildPrintsWhatTheInterpreterPrints() throws Exception {
        Library lib = Cli.newLibrary();
        BlockDef d = lib.create("Acc");
        d.fields.add(new BlockDef.Field("total", "0.1"));
        Method m = d.methods.get(0);
        m.params = List.of("n");
        FlowCanvas body = m.body;
        body.removeBlock(body.getBlocks().stream().filter(b -> b.type == BlockType.EXIT).findFirst().orElseThrow());
        Block add = body.addBlock(BlockType.SET, "this.total = this.total + this.n", null, 60, 100);
        Block test = body.addBlock(BlockType.IF, "this.total > 3", null, 60, 200);
        Block small = body.addBlock(BlockType.EXIT, "small", null, 40, 300);
        Block big = body.addBlock(BlockType.EXIT, "big", null, 300, 300);
        chain(body, m.enter(), add, test, big);
        body.connect(test, 1, small);

        FlowCanvas c = lib.main;
        Block start = c.addBlock(BlockType.START, 0, 0);
        Block sum = c.addBlock(BlockType.PRINT, "0.1 + 0.2 + \" \" + 1 / 3 + \" \" + 123456789 / 7", null, 0, 100);
        Block loop = c.addBlock(BlockType.FOR, "i = 1; i <= 3; i = i + 1", null, 0, 200);
        Block call = c.addInstance(d, 0, 300);
        call.setCode("i");
        Block ps = c.addBlock(BlockType.PRINT, "\"small \" + i / 4", null, 0, 400);
        Block pb = c.addBlock(BlockType.PRINT, "\"big \" + i * -0.1 + \" \" + -0 * i", null, 200, 400);
        Block k = c.addBlock(BlockType.SET, "k = 1", null, 300, 200);
        Block grow = c.addBlock(BlockType.WHILE, "k < 100000000000000000000", null, 300, 300);
        Block pk = c.addBlock(BlockType.PRINT, "k", null, 300, 400);
        Block times = c.addBlock(BlockType.SET, "k = k * 98765.4321", null, 300, 500);
        Block end = c.addBlock(BlockType.END, 500, 300);
        chain(c, start, sum, loop, call);
        c.connect(call, call.portIndex("small"), ps);
        c.connect(call, call.portIndex("big"), pb);
        c.connect(ps, 0, loop);
        c.connect(pb, 0, loop);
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
}
