package evia.paradigma;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** The model rules the editor rests on, and the JSON reader. */
class LibraryTest {

    @Test
    void groupingASelectionKeepsTheProgramRunning() {
        Library lib = Cli.newLibrary();
        FlowCanvas c = lib.main;
        Block start = c.addBlock(BlockType.START, 0, 0);
        Block a = c.addBlock(BlockType.PRINT, "\"a\"", null, 0, 100);
        Block b = c.addBlock(BlockType.PRINT, "\"b\"", null, 0, 200);
        Block end = c.addBlock(BlockType.END, 0, 300);
        c.connect(start, 0, a);
        c.connect(a, 0, b);
        c.connect(b, 0, end);
        assertEquals("Group", lib.uniqueName("Group"));
        BlockDef d = Grouper.group(c, List.of(a, b), "Group");
        assertEquals("Group2", lib.uniqueName("Group"));
        assertTrue(lib.nameTaken("Group", null));
        assertFalse(lib.nameTaken("Group", d));
        assertEquals("run", d.methods.get(0).name);
        assertEquals("a\nb\n", ProgramIOTest.run(lib));
    }

    @Test
    void bodyChangesResyncCallersAndUsageBlocksDeletion() {
        Library lib = Cli.newLibrary();
        List<String> heard = new ArrayList<>();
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
        assertEquals(20, run.enter().modelY());
        assertEquals(List.of("next"), run.exitNames());
        assertNotSame(run.exitNames(), run.exitNames());
        assertEquals("once", heard.get(0));

        Block call = lib.main.addInstance(d, 0, 0);
        assertEquals(1, call.next.length);
        run.body.addBlock(BlockType.EXIT, "done", null, 400, 200);
        assertEquals(2, call.next.length);
        assertEquals(1, call.portIndex("done"));
        assertTrue(heard.contains("more"));

        Method other = lib.newMethod(d, "reset", List.of());
        assertTrue(lib.isUsed(d));
        assertTrue(lib.isUsed(run));
        assertFalse(lib.isUsed(other));
        // A call inside the class's own method does not keep the class alive.
        other.body.addInstance(d, 0, 300);
        lib.main.removeBlock(call);
        assertFalse(lib.isUsed(d));
        lib.remove(d);
        assertTrue(lib.defs().isEmpty());
    }

    @Test
    void jsonReadsWhatPackagesAndLsblkSend() {
        var m = Json.obj(Json.parse(" {\"size\": 8004304896, \"f\": 1.5, \"ok\": true, \"model\": null,"
                + " \"s\": \"a\\\"\\\\\\n\\u00e9\", \"l\": [1, {}]} "));
        assertEquals(8004304896L, Json.num(m, "size", 0));
        assertEquals(Double.valueOf(1.5), m.get("f"));
        assertEquals(Boolean.TRUE, m.get("ok"));
        assertEquals("x", Json.str(m, "model", "x"));
        assertEquals("a\"\\\né", Json.str(m, "s", null));
        assertEquals(List.of(1.0, Map.of()), Json.list(m.get("l")));
        assertTrue(Json.obj(null).isEmpty());
        assertTrue(Json.list(m.get("children")).isEmpty());
        assertEquals(m, Json.parse(Json.write(m)));
        for (String bad : List.of("", "{", "[1,]", "{\"a\" 1}", "\"\\x\"", "1 2", "tru"))
            assertThrows(IllegalArgumentException.class, () -> Json.parse(bad), bad);
    }
}
