package evia.paradigma;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;
import static evia.paradigma.Programs.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The structured flow (`evia gen`'s default) against the interpreter: a program that fits loops,
 * if/else and switch comes out without goto, one whose wiring does not fit falls back to gotos
 * (C, C++) or a state machine (Python, Java, Kotlin) where it must; both print what `evia run`
 * prints. Tools: gcc and g++ (Debian gcc, g++; the tests are skipped without them), python3 and
 * kotlinc (KOTLINC or PATH) when they are there.
 */
class StructuredFlowTest {

    @TempDir Path dir;

    /** Runs a command in the test's folder. */
    Outcome run(String... cmd) throws Exception { return Programs.run(dir, "", cmd); }

    /**
     * A For around a While whose body leaves it early and a Do-While, then a class call with three
     * exits (one goes on, one prints, one leaves the For); after the For an If whose arms join.
     */
    static Library fitting() {
        Library lib = Cli.newLibrary();
        BlockDef d = lib.create("Sorter");
        Method m = d.methods.get(0);
        m.params = List.of("n");
        FlowCanvas body = m.body;
        body.removeBlock(body.getBlocks().stream().filter(b -> b.type == BlockType.EXIT).findFirst().orElseThrow());
        Block three = body.addBlock(BlockType.IF, "this.n == 3", null, 0, 100);
        Block odd = body.addBlock(BlockType.IF, "this.n % 2 == 1", null, 0, 200);
        chain(body, m.enter(), three, body.addBlock(BlockType.EXIT, "three", null, 0, 300));
        body.connect(three, 1, odd);
        body.connect(odd, 0, body.addBlock(BlockType.EXIT, "odd", null, 0, 400));
        body.connect(odd, 1, body.addBlock(BlockType.EXIT, "even", null, 0, 500));

        FlowCanvas c = lib.main;
        Block loop = c.addBlock(BlockType.FOR, "i = 1; i <= 4; i = i + 1", null, 0, 100);
        Block inner = c.addBlock(BlockType.WHILE, "j < 4", null, 0, 200);
        Block step = c.addBlock(BlockType.SET, "j = j + 1", null, 0, 300);
        Block far = c.addBlock(BlockType.IF, "i * j > 4", null, 0, 400);
        Block sum = c.addBlock(BlockType.SET, "total = total + j", null, 0, 500);
        Block k = c.addBlock(BlockType.SET, "k = i", null, 0, 600);
        Block down = c.addBlock(BlockType.DO_WHILE, "k > i - 2", null, 0, 700);
        Block call = c.addInstance(d, 0, 800);
        call.setCode("i");
        Block pTotal = c.addBlock(BlockType.PRINT, "\"total \" + total", null, 0, 900);
        Block big = c.addBlock(BlockType.IF, "total > 5", null, 0, 1000);
        Block end = c.addBlock(BlockType.END, 0, 1100);
        chain(c, c.addBlock(BlockType.START, 0, 0), c.addBlock(BlockType.SET, "total = 0", null, 0, 50), loop,
                c.addBlock(BlockType.SET, "j = 0", null, 0, 150), inner, step, far,
                c.addBlock(BlockType.PRINT, "\"stop \" + i + j", null, 0, 450), k, down,
                c.addBlock(BlockType.SET, "k = k - 1", null, 0, 650), down);
        c.connect(far, 1, sum);
        c.connect(sum, 0, inner);
        c.connect(inner, 1, k);
        c.connect(down, 1, call);
        Block pOdd = c.addBlock(BlockType.PRINT, "\"odd \" + i + \" \" + k", null, 0, 850);
        c.connect(call, call.portIndex("odd"), pOdd);
        c.connect(pOdd, 0, loop);
        c.connect(call, call.portIndex("even"), loop);
        c.connect(call, call.portIndex("three"), c.addBlock(BlockType.PRINT, "\"three\"", null, 0, 870));
        c.connect(call.next[call.portIndex("three")], 0, pTotal);
        c.connect(loop, 1, pTotal);
        chain(c, pTotal, big, c.addBlock(BlockType.PRINT, "\"big\"", null, 0, 1050), end);
        c.connect(big, 1, end);
        return lib;
    }

    /**
     * A cycle without a loop block, a block both arms of an If reach without it being their join,
     * and a jump into the middle of a For's body.
     */
    static Library tangled() {
        Library lib = Cli.newLibrary();
        FlowCanvas c = lib.main;
        Block again = c.addBlock(BlockType.SET, "x = x + 1", null, 0, 100);
        Block more = c.addBlock(BlockType.IF, "x < 3", null, 0, 200);
        Block three = c.addBlock(BlockType.IF, "x == 3", null, 0, 300);
        Block one = c.addBlock(BlockType.IF, "x > 1", null, 0, 400);
        Block b = c.addBlock(BlockType.PRINT, "\"B\"", null, 0, 500);
        Block jump = c.addBlock(BlockType.IF, "x == 3", null, 0, 600);
        Block loop = c.addBlock(BlockType.FOR, "j = 0; j < 2; j = j + 1", null, 0, 700);
        Block pj = c.addBlock(BlockType.PRINT, "\"j\" + j", null, 0, 800);
        chain(c, c.addBlock(BlockType.START, 0, 0), c.addBlock(BlockType.SET, "x = 0", null, 0, 30),
                c.addBlock(BlockType.SET, "j = 7", null, 0, 60), again, c.addBlock(BlockType.PRINT, "\"x\" + x", null, 0, 150),
                more, again);
        c.connect(more, 1, three);
        chain(c, three, one, c.addBlock(BlockType.PRINT, "\"C\"", null, 0, 450), jump);
        c.connect(three, 1, b);
        c.connect(one, 1, b);
        c.connect(b, 0, jump);
        c.connect(jump, 0, pj);
        c.connect(jump, 1, loop);
        chain(c, loop, pj, c.addBlock(BlockType.SET, "x = x + 10", null, 0, 900), loop);
        c.connect(loop, 1, c.addBlock(BlockType.PRINT, "\"end \" + x", null, 0, 1000));
        return lib;
    }

    /**
     * Generates C11, C++17, Python, Java and Kotlin with `evia gen`, runs each whose tools are
     * there and compares it with `evia run`; returns the sources by file extension.
     */
    Map<String, String> compare(Library lib) throws Exception {
        assumeTrue(works("gcc", "--version") && works("g++", "--version"), "no gcc/g++");
        Outcome want = interpret(lib, "");
        Path p = dir.resolve("p.evia");
        ProgramIO.save(lib, p);
        assertEquals(0, EviaCmd.run(new String[] {"gen", p.toString(), "-l", "c11,c++17,python,java,kotlin", "-d", dir.toString(), "-q"}));
        assertEquals(0, run("gcc", "-std=c11", "-o", "c", "p.c", "-lm").code());
        assertEquals(0, run("g++", "-std=c++17", "-o", "cpp", "p.cpp").code());
        assertEquals(want, run(dir.resolve("c").toString()), "C11");
        assertEquals(want, run(dir.resolve("cpp").toString()), "C++17");
        assertEquals(want, run(jdk("java"), "p.java"), "Java");
        if (works("python3", "--version")) assertEquals(want, run("python3", "p.py"), "Python");
        // kotlinc: Debian kotlin, or KOTLINC
        String kotlinc = System.getenv().getOrDefault("KOTLINC", "kotlinc");
        if (works(kotlinc, "-version")) {
            assertEquals(0, run(kotlinc, "p.kt", "-include-runtime", "-d", "p.jar").code());
            assertEquals(want, run(jdk("java"), "-jar", "p.jar"), "Kotlin");
        }
        Map<String, String> src = new HashMap<>();
        for (String ext : List.of("c", "cpp", "py", "java", "kt")) src.put(ext, Files.readString(dir.resolve("p." + ext)));
        return src;
    }

    @Test
    void fittingProgramHasNoGotoAndRunsTheSame() throws Exception {
        Library lib = fitting();
        Map<String, String> src = compare(lib);
        for (String ext : List.of("c", "cpp")) {
            String c = src.get(ext);
            assertFalse(c.contains("goto"), c);
            assertTrue(c.contains("do {") && c.contains("while (") && c.contains("for (") && c.contains("break;"), c);
        }
        for (String ext : List.of("py", "java", "kt")) assertFalse(src.get(ext).contains("state = "), src.get(ext));
        // the code viewer marks the lines that open each loop or If, and a Print's statement
        Map<Block, List<int[]>> lines = new HashMap<>();
        List<String> code = CodeGenerator.generate(lib, Target.DEFAULT, lines).lines().toList();
        for (Block b : lib.main.getBlocks()) {
            String want = switch (b.type) {
                case FOR -> "for (";
                case WHILE -> "while (";
                case DO_WHILE -> "do {";
                case IF -> "if (";
                case PRINT -> "rt::print(";
                default -> null;
            };
            if (want == null) continue;
            int[] r = lines.get(b).get(0);
            String marked = String.join("\n", code.subList(r[0], r[1]));
            assertTrue(marked.contains(want) && r[1] - r[0] <= 2, b.type + ": " + marked);
        }
    }

    @Test
    void tangledProgramFallsBackWhereItMustAndRunsTheSame() throws Exception {
        Map<String, String> src = compare(tangled());
        for (String ext : List.of("c", "cpp")) assertTrue(src.get(ext).contains("goto L") && src.get(ext).contains("for ("));
        for (String ext : List.of("py", "java", "kt")) assertTrue(src.get(ext).contains("state = "), src.get(ext));
    }
}
