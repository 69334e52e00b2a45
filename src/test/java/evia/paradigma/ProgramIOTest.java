/*
 * Saves, loads and runs programs through the command-line entry points and checks their failure
 * paths. run executes a library with Cli.runProgram, sends output and error text into one UTF-8
 * buffer, asserts exit code 0 and returns the text; LibraryTest also calls it. The tests cover the
 * new command and its refusal to overwrite, a class round trip through a file, loading from a
 * project folder or a .eviaproj file, and exit code 2 for missing, empty or malformed input, where
 * a failed load must leave the library as it was.
 */
package evia.paradigma;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Saving, loading and running programs through the command line, and its error paths. */
class ProgramIOTest {

    @TempDir Path dir;

    /**
     * Output and error text share one buffer with autoflush, so a message on either stream appears
     * in the returned string in the order it was printed.
     */
    static String run(Library lib) {
        var out = new ByteArrayOutputStream();
        var ps = new PrintStream(out, true, StandardCharsets.UTF_8);
        assertEquals(0, Cli.runProgram(lib, ps, ps));
        return out.toString(StandardCharsets.UTF_8);
    }

    @Test
    void newThenRun() throws IOException {
        Path file = dir.resolve("app.evia");
        // new is given a path without an extension and writes app.evia.
        assertEquals(0, EviaCmd.run(new String[] {"new", dir.resolve("app").toString()}));
        assertTrue(Files.exists(file));
        // A second new on the existing file fails with code 2 and leaves the file in place.
        assertEquals(2, EviaCmd.run(new String[] {"new", file.toString()}), "never overwrites");
        assertEquals("Hello from EVIA Paradigma\n1 is odd\n2 is even\n3 is odd\n4 is even\n5 is odd\nDone\n",
                run(Cli.load(file.toString())));
    }

    /** A class with a field and a two-exit method, called in a loop: the same output after a round trip. */
    @Test
    void classProgramRoundTrips() throws IOException {
        Library lib = Cli.newLibrary();
        BlockDef d = lib.create("Sign");
        d.fields.add(new BlockDef.Field("calls", "10"));
        Method m = d.methods.get(0);
        m.params = List.of("n");
        FlowCanvas body = m.body;
        // The default Exit block is removed, so the method leaves only through the pos and neg
        // exits added below.
        body.removeBlock(body.getBlocks().stream().filter(b -> b.type == BlockType.EXIT).findFirst().orElseThrow());
        Block set = body.addBlock(BlockType.SET, "this.calls = this.calls + 1", null, 60, 120);
        Block print = body.addBlock(BlockType.PRINT, "this.calls", null, 60, 220);
        // Port 0 of the If leads to neg and port 1 to pos, so a negative n leaves through neg.
        Block test = body.addBlock(BlockType.IF, "this.n < 0", null, 60, 320);
        // "pos" sits left of "neg", so its port comes first although it was added last.
        Block neg = body.addBlock(BlockType.EXIT, "neg", null, 300, 420);
        Block pos = body.addBlock(BlockType.EXIT, "pos", null, 40, 420);
        body.connect(m.enter(), 0, set);
        body.connect(set, 0, print);
        body.connect(print, 0, test);
        body.connect(test, 0, neg);
        body.connect(test, 1, pos);
        assertEquals(List.of("pos", "neg"), m.exitNames());

        FlowCanvas c = lib.main;
        Block start = c.addBlock(BlockType.START, 0, 0);
        Block loop = c.addBlock(BlockType.FOR, "i = -1; i <= 1; i = i + 1", null, 0, 100);
        Block call = c.addInstance(d, 0, 200);
        // The call's code is its argument list, here i, which the method reads as this.n.
        call.setCode("i");
        Block pn = c.addBlock(BlockType.PRINT, "\"neg\"", null, 0, 300);
        Block pp = c.addBlock(BlockType.PRINT, "\"pos\"", null, 200, 300);
        Block end = c.addBlock(BlockType.END, 300, 100);
        c.connect(start, 0, loop);
        c.connect(loop, 0, call);
        c.connect(loop, 1, end);
        // Ports are found by exit name rather than by a fixed index.
        c.connect(call, call.portIndex("neg"), pn);
        c.connect(call, call.portIndex("pos"), pp);
        c.connect(pn, 0, loop);
        c.connect(pp, 0, loop);
        String before = run(lib);
        // calls starts at 10 and each call adds 1 before printing: i = -1 prints 11 and neg, i = 0
        // prints 12 and pos, i = 1 prints 13 and pos, since only n below zero takes neg.
        assertEquals("11\nneg\n12\npos\n13\npos\n", before);

        Path file = dir.resolve("sign.evia");
        ProgramIO.save(lib, file);
        Library back = Cli.load(file.toString());
        assertEquals(before, run(back));
        BlockDef d2 = back.defs().get(0);
        // The class keeps its id and its colour through save and load, not only its behaviour.
        assertEquals(d.id, d2.id);
        assertEquals(d.color, d2.color);
        // Loading into a used library replaces what it held.
        ProgramIO.load(back, file);
        assertEquals(1, back.defs().size());
        assertEquals(before, run(back));
    }

    @Test
    void projectFolderAndFileLoadTheirMainProgram() throws IOException {
        Path p = Files.createDirectories(dir.resolve("Blink"));
        // --example writes the example program into the folder, and the minimal .eviaproj file
        // marks that folder as a project.
        assertEquals(0, Cli.run(new String[] {"--example", p.resolve("Blink.evia").toString()}));
        Files.writeString(p.resolve("Blink.eviaproj"), "{\"format\": 1}");
        // Loading the folder and loading its .eviaproj file both reach the Blink.evia program,
        // which starts with the greeting and ends with Done.
        assertTrue(run(Cli.load(p.toString())).startsWith("Hello"));
        assertTrue(run(Cli.load(p.resolve("Blink.eviaproj").toString())).endsWith("Done\n"));
        // safeName turns a space into a hyphen, drops the accent and the exclamation mark; a name
        // with nothing usable left becomes program.
        assertEquals("Mi-Semaforo", Project.safeName("Mi Semáforo!"));
        assertEquals("program", Project.safeName(" ?? "));
    }

    @Test
    void errorsEndWithExitCode2() throws IOException {
        String missing = dir.resolve("missing.evia").toString();
        // Cli.load throws for a missing file, and the run command turns the same failure into exit
        // code 2.
        assertThrows(NoSuchFileException.class, () -> Cli.load(missing));
        assertEquals(2, EviaCmd.run(new String[] {"run", missing}));

        // An empty folder has no .eviaproj file, so it is refused as a project.
        Path empty = Files.createDirectories(dir.resolve("empty"));
        var e = assertThrows(IOException.class, () -> Cli.load(empty.toString()));
        assertTrue(e.getMessage().endsWith("is not an EVIA Paradigma project (no .eviaproj file)"));
        assertEquals(2, EviaCmd.run(new String[] {"run", empty.toString()}));

        // The inputs are cut-off JSON, plain text, an object without a format, format 2, an
        // unknown block type, and a custom block naming class 3, which the file does not define.
        for (String bad : List.of("{\"format\": 1,", "hello", "{}", "{\"format\": 2}",
                "{\"format\": 1, \"main\": {\"blocks\": [{\"id\": 1, \"type\": \"NOPE\", \"x\": 0, \"y\": 0}]}}",
                "{\"format\": 1, \"main\": {\"blocks\": [{\"id\": 1, \"type\": \"CUSTOM\", \"class\": 3, \"x\": 0, \"y\": 0}]}}")) {
            Path f = Files.writeString(dir.resolve("bad.evia"), bad);
            Library lib = Cli.newLibrary();
            // The example program is loaded first, so its 8 blocks show that a failed load leaves
            // the library unchanged.
            ProgramIO.loadExample(lib);
            assertThrows(IOException.class, () -> ProgramIO.load(lib, f), bad);
            assertEquals(8, lib.main.getBlocks().size(), "a bad file leaves the program as it was");
            assertEquals(2, EviaCmd.run(new String[] {"run", f.toString()}), bad);
        }
    }
}
