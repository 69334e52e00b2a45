package evia.paradigma;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

/** What the tests that run programs share: outcomes of `evia run` and of a built program, wiring, tools, class Acc. */
final class Programs {
    private Programs() {}

    record Outcome(String out, String err, int code) {}

    /** What `evia run` prints for {@code stdin}, and its exit code. */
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

    static void chain(FlowCanvas c, Block... blocks) {
        for (int i = 0; i + 1 < blocks.length; i++) c.connect(blocks[i], 0, blocks[i + 1]);
    }

    /**
     * Class Acc (a field total from 0.1, a parameter n added to it, exit big once {@code test} holds, else small),
     * called with i in the For {@code loop} that follows {@code before} in main; its exits print {@code small} and
     * {@code big} and go round again. Returns the For, whose way out is left to the caller.
     */
    static Block acc(Library lib, Block before, String test, String loop, String small, String big) {
        BlockDef d = lib.create("Acc");
        d.fields.add(new BlockDef.Field("total", "0.1"));
        Method m = d.methods.get(0);
        m.params = List.of("n");
        FlowCanvas body = m.body;
        body.removeBlock(body.getBlocks().stream().filter(b -> b.type == BlockType.EXIT).findFirst().orElseThrow());
        Block t = body.addBlock(BlockType.IF, test, null, 60, 200);
        chain(body, m.enter(), body.addBlock(BlockType.SET, "this.total = this.total + this.n", null, 60, 100), t,
                body.addBlock(BlockType.EXIT, "big", null, 300, 300));
        body.connect(t, 1, body.addBlock(BlockType.EXIT, "small", null, 40, 300));

        FlowCanvas c = lib.main;
        Block l = c.addBlock(BlockType.FOR, loop, null, 0, 200);
        Block call = c.addInstance(d, 0, 300);
        call.setCode("i");
        chain(c, before, l, call);
        for (String[] exit : new String[][] {{"small", small}, {"big", big}}) {
            Block p = c.addBlock(BlockType.PRINT, exit[1], null, 0, 400);
            c.connect(call, call.portIndex(exit[0]), p);
            c.connect(p, 0, l);
        }
        return l;
    }
}
