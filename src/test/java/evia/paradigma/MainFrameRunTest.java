/*
 * Runs a library on a background thread through MainFrame.RunHost and drives it from the test
 * thread: step pauses, an Input answer, Stop, and error reporting. The runner thread keeps any
 * FlowException on the host, so each test joins the thread and then reads host.error, host.current
 * and the text from host.take. The sleeps give the interpreter time to reach a pause or a delay
 * before the host's state is read.
 */
package evia.paradigma;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** Runs in the editor through the main window's host: Input answered, Step, Stop, errors. */
class MainFrameRunTest {

    /**
     * Starts the prepared library on its own thread; a FlowException is caught and stored in
     * host.error rather than escaping on a thread the test cannot see.
     */
    private static Thread start(Library lib, MainFrame.RunHost host) {
        Thread t = new Thread(() -> {
            try {
                new Interpreter().run(Interpreter.prepare(lib), host);
            } catch (FlowException e) {
                host.error = e;
            }
        });
        t.start();
        return t;
    }

    @Test
    void stepWaitsBeforeEachBlockAndInputTakesTheAnswer() throws Exception {
        Library lib = Cli.newLibrary();
        FlowCanvas c = lib.main;
        Block start = c.addBlock(BlockType.START, 0, 0);
        Block in = c.addBlock(BlockType.INPUT, "n", null, 0, 100);
        Block out = c.addBlock(BlockType.PRINT, "n * 2", null, 0, 200);
        Block end = c.addBlock(BlockType.END, 0, 300);
        Programs.chain(c, start, in, out, end);
        // true starts in stepping mode, so the host pauses before the first block, Start.
        MainFrame.RunHost host = new MainFrame.RunHost(true);
        Thread t = start(lib, host);
        Thread.sleep(200);
        assertSame(start, host.current);
        assertTrue(host.paused);
        // next releases the pause, and the host stops again before the Input block.
        host.next();
        Thread.sleep(200);
        assertSame(in, host.current);
        host.stepping = false;          // Run goes on from a pause
        // The answer 21 goes into n, so the Print block outputs 42; the prompt and the echoed
        // answer are part of the captured text.
        host.answer("21");
        t.join(2000);
        assertFalse(t.isAlive());
        assertNull(host.error);
        assertEquals("Enter a value for n: 21\n42\n", host.take());
    }

    @Test
    void stopEndsAnEndlessDelayLoopQuietly() throws Exception {
        Library lib = Cli.newLibrary();
        FlowCanvas c = lib.main;
        Block start = c.addBlock(BlockType.START, 0, 0);
        Block wait = c.addBlock(BlockType.DELAY, "1000", null, 0, 100);
        c.connect(start, 0, wait);
        // The Delay block links to itself, so the flow never ends by itself and only stop can end
        // the thread.
        c.connect(wait, 0, wait);
        MainFrame.RunHost host = new MainFrame.RunHost(false);
        Thread t = start(lib, host);
        Thread.sleep(300);
        assertTrue(t.isAlive());
        // stop ends the run without an error and without any output.
        host.stop();
        t.join(1000);
        assertFalse(t.isAlive());
        assertNull(host.error);
        assertEquals("", host.take());
    }

    @Test
    void anErrorNamesItsBlock() throws Exception {
        Library lib = Cli.newLibrary();
        FlowCanvas c = lib.main;
        Block start = c.addBlock(BlockType.START, 0, 0);
        Block bad = c.addBlock(BlockType.PRINT, "missing + 1", null, 0, 100);
        c.connect(start, 0, bad);
        MainFrame.RunHost host = new MainFrame.RunHost(false);
        start(lib, host).join(2000);
        assertNotNull(host.error);
        // The error carries the Print block whose expression uses an undefined variable.
        assertSame(bad, host.error.block);
    }
}
