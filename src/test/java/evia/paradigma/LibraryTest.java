/*
 * Checks library rules the editor relies on: grouping selected blocks into a new class without
 * changing the main flow's output, name checks once a class exists, listeners changed during a
 * notification, call ports following a method's exits, and which classes and methods count as
 * used. Each test builds its own library from Cli.newLibrary, so no state is shared between tests.
 */
package evia.paradigma;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The model rules the editor rests on. */
class LibraryTest {

    @Test
    void groupingASelectionKeepsTheProgramRunning() {
        Library lib = Cli.newLibrary();
        FlowCanvas c = lib.main;
        Block start = c.addBlock(BlockType.START, 0, 0);
        Block a = c.addBlock(BlockType.PRINT, "\"a\"", null, 0, 100);
        Block b = c.addBlock(BlockType.PRINT, "\"b\"", null, 0, 200);
        Block end = c.addBlock(BlockType.END, 0, 300);
        Programs.chain(c, start, a, b, end);
        // Before grouping the name is free, so uniqueName returns it as given; once Grouper.group
        // takes it, the next request gets the suffix 2.
        assertEquals("Group", lib.uniqueName("Group"));
        BlockDef d = Grouper.group(c, List.of(a, b), "Group");
        assertEquals("Group2", lib.uniqueName("Group"));
        assertTrue(lib.nameTaken("Group", null));
        // nameTaken ignores the class passed as its second argument, so a class keeping its own
        // name is no clash.
        assertFalse(lib.nameTaken("Group", d));
        assertEquals("run", d.methods.get(0).name);
        // The output is still a then b, so the group's call block was wired between Start and End
        // where the two blocks stood.
        assertEquals("a\nb\n", ProgramIOTest.run(lib));
    }

    @Test
    void bodyChangesResyncCallersAndUsageBlocksDeletion() {
        Library lib = Cli.newLibrary();
        List<String> heard = new ArrayList<>();
        // A one-element array lets the lambda refer to itself, which a local variable cannot do in
        // its own initializer.
        Runnable[] self = new Runnable[1];
        // A listener that removes itself and adds two others while the library notifies.
        self[0] = () -> {
            heard.add("once");
            lib.removeListener(self[0]);
            lib.addListener(() -> heard.add("more"));
            lib.addListener(() -> {});
        };
        lib.addListener(self[0]);
        BlockDef d = lib.create("Gauge");
        Method run = d.methods.get(0);
        assertEquals(List.of("next"), run.exitNames());
        assertEquals("once", heard.get(0));

        Block call = lib.main.addInstance(d, 0, 0);
        assertEquals(1, call.next.length);
        run.body.addBlock(BlockType.EXIT, "done", null, 400, 200);
        // Adding an Exit block to the method body grows the existing call block from one port to
        // two, with the new exit at port 1.
        assertEquals(2, call.next.length);
        assertEquals(1, call.portIndex("done"));
        // A listener added during the first notification is heard by a later one.
        assertTrue(heard.contains("more"));

        Method other = lib.newMethod(d, "reset", List.of());
        // The call in the main flow makes the class and its run method used, while reset has no
        // caller.
        assertTrue(lib.isUsed(d));
        assertTrue(lib.isUsed(run));
        assertFalse(lib.isUsed(other));
        // A call inside the class's own method does not keep the class alive.
        other.body.addInstance(d, 0, 300);
        lib.main.removeBlock(call);
        // With the main call removed, only the self-call inside reset remains, and it does not
        // count.
        assertFalse(lib.isUsed(d));
        lib.remove(d);
        assertTrue(lib.defs().isEmpty());
    }
}
