/*
 * Builds block programs in code, saves them, runs evia gen on them and compiles the result with
 * gcc or g++, then compares the compiled program's Outcome with the interpreter's for the same
 * stdin. Beside that it checks the build lines written for boards, drives the embedded MQTT client
 * over a simulated network in C, compares FPGA output with HdlGenerator, runs the check and watch
 * commands, and checks the wording of generation errors. Every test works in its own temporary
 * folder dir, where build runs commands and generated files are written.
 */
package evia.paradigma;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;
import static evia.paradigma.Programs.*;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Generated code (`evia gen`) against the interpreter (`evia run`): C and C++ built with the
 * system's compilers print the same stdout and stderr and end with the same exit code. The
 * compilers come from Debian's packages gcc and g++; the board builds from gcc-avr with avr-libc,
 * and gcc-arm-none-eabi with libnewlib-arm-none-eabi. A test whose compiler is missing is skipped.
 */
class CodeGeneratorTest {

    /**
     * A fresh folder for each test, since JUnit injects instance fields per test.
     */
    @TempDir Path dir;

    /** Runs a command in the test folder; fails on a non-zero exit code or any compiler warning. */
    void build(List<String> cmd) throws Exception {
        // stderr is merged so compiler warnings land in the log, and the empty-log assertion then
        // fails on any warning.
        Process p = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true).start();
        String log = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, p.waitFor(), log);
        assertEquals("", log, String.join(" ", cmd));
    }

    /** `evia gen` of {@code lib} with the options, then the compiler, then the program on {@code stdin}. */
    Outcome generateAndRun(Library lib, String lang, String values, String stdin) throws Exception {
        Path file = dir.resolve("p.evia");
        ProgramIO.save(lib, file);
        // A "+" becomes "p", so c++14 with safe values gives p-cpp14-safe and the binaries for
        // each language sit side by side.
        String name = "p-" + lang.replace("+", "p") + "-" + values;
        boolean cpp = lang.startsWith("c++");
        Path src = dir.resolve(name + (cpp ? ".cpp" : ".c"));
        assertEquals(0, EviaCmd.run(new String[] {"gen", file.toString(), "-l", lang, "--flow", "goto",
                "--values", values, "-o", src.toString()}));
        // lang goes straight to -std, so it must be a standard name gcc accepts; -lm links the
        // math library.
        build(List.of(cpp ? "g++" : "gcc", "-std=" + lang, "-Wall", "-Wextra", "-o", name, src.toString(), "-lm"));
        return run(dir, stdin, dir.resolve(name).toString());
    }

    /**
     * Position is fixed because layout plays no part in what is generated.
     */
    static Block add(FlowCanvas c, BlockType t, String code) { return c.addBlock(t, code, null, 60, 60); }

    /**
     * A class with a field, a parameter and two exits, called in a For loop; a While and a
     * Do-While loop; text and numbers; Input; then a division by zero.
     */
    static Library safeProgram() {
        Library lib = Cli.newLibrary();
        FlowCanvas c = lib.main;
        Block k = add(c, BlockType.INPUT, "k");
        chain(c, add(c, BlockType.START, ""), k);
        // The block acc returns is the loop, whose exit 1 continues the program.
        Block loop = acc(lib, k, "this.total > 3", "i = 1; i <= 4; i = i + 1", "\"small \" + i / 3", "\"big \" + i");
        Block w0 = add(c, BlockType.SET, "s = \"\""), w = add(c, BlockType.WHILE, "s < \"aaa\""), w1 = add(c, BlockType.SET, "s = s + \"a\"");
        c.connect(loop, 1, w0);
        // w1 leads back to w, closing the While loop; w's exit 1 leaves it.
        chain(c, w0, w, w1, w);
        Block dw = add(c, BlockType.DO_WHILE, "k > 3"), d1 = add(c, BlockType.SET, "k = k - 1");
        Block pk = add(c, BlockType.PRINT, "s + \" \" + k + \" \" + (k == \"2\")"), bad = add(c, BlockType.PRINT, "k / (k - 3)");
        c.connect(w, 1, dw);
        // With input 5, k drops to 4 then 3 and the loop stops at 3 > 3, so bad divides by zero.
        chain(c, dw, d1, dw);
        c.connect(dw, 1, pk);
        chain(c, pk, bad);
        return lib;
    }

    @Test
    void cAndCppPrintWhatTheInterpreterPrints() throws Exception {
        assumeTrue(works("gcc", "--version") && works("g++", "--version"));
        Library lib = safeProgram();
        Outcome want = interpret(lib, "5\n");
        // For i = 1, 1 / 3 must print as 0.3333333333333333 in C too, and the division by zero
        // must reach stderr.
        assertTrue(want.out().contains("small 0.3333333333333333") && want.err().contains("division by zero"), want.toString());
        for (String lang : new String[] {"c99", "c17", "c++98", "c++14", "c++20"})
            assertEquals(want, generateAndRun(lib, lang, "safe", "5\n"), lang);
    }

    /** Fast values: plain numbers; text only in Print. */
    @Test
    void fastValuesPrintWhatTheInterpreterPrints() throws Exception {
        assumeTrue(works("gcc", "--version") && works("g++", "--version"));
        Library lib = Cli.newLibrary();
        FlowCanvas c = lib.main;
        Block loop = add(c, BlockType.FOR, "i = 1; i <= 5; i = i + 1"), sum = add(c, BlockType.SET, "x = x + i * 0.5");
        chain(c, add(c, BlockType.START, ""), add(c, BlockType.SET, "x = 0"), loop, sum, loop);
        Block in = add(c, BlockType.INPUT, "n");
        c.connect(loop, 1, in);
        chain(c, in, add(c, BlockType.PRINT, "\"x=\" + x + \" \" + (x > 3 && !(n == 1))"),
                add(c, BlockType.PRINT, "n % 4 - -1 / 3"), add(c, BlockType.END, ""));
        Outcome want = interpret(lib, "7\n");
        // Worked through: x sums i * 0.5 for i = 1..5, giving 7.5; with n = 7, x > 3 && !(n == 1)
        // prints 1; 7 % 4 - -1 / 3 is 3 + 0.333..., printed as 3.3333333333333335.
        assertEquals("Enter a value for n: x=7.5 1\n3.3333333333333335\n", want.out());
        for (String lang : new String[] {"c11", "c++14", "c++20"})
            assertEquals(want, generateAndRun(lib, lang, "fast", "7\n"), lang);
    }

    /** An LED that blinks and says so on the serial port. */
    static Library blink() {
        Library lib = Cli.newLibrary();
        FlowCanvas c = lib.main;
        // While "1" never ends, the usual shape of a board's main loop; Millis stores the time in
        // t for the Print.
        Block w = add(c, BlockType.WHILE, "1"), on = add(c, BlockType.DIGITAL_WRITE, "LED_BUILTIN, HIGH");
        chain(c, add(c, BlockType.START, ""), add(c, BlockType.PIN_MODE, "LED_BUILTIN, OUTPUT"), w, on,
                add(c, BlockType.PRINT, "\"on \" + t"), add(c, BlockType.DELAY, "500"),
                add(c, BlockType.DIGITAL_WRITE, "LED_BUILTIN, LOW"), add(c, BlockType.MILLIS, "t"), w);
        return lib;
    }

    /** The build line in a generated file's header, split into words. */
    static List<String> buildLine(Path file) throws IOException {
        for (String l : Files.readAllLines(file))
            if (l.startsWith("// Build: ")) return new ArrayList<>(List.of(l.substring(10).split(" ")));
        throw new AssertionError("no build line in " + file);
    }

    @Test
    void boardsBuildWithTheirHeadersBuildLine() throws Exception {
        Path file = dir.resolve("blink.evia");
        ProgramIO.save(blink(), file);
        assertEquals(0, EviaCmd.run(new String[] {"gen", file.toString(), "-l", "arduino", "-b", "uno", "-o", dir.resolve("blink/blink.ino").toString()}));
        assertTrue(Files.readString(dir.resolve("blink/blink.ino")).contains("// Build: arduino-cli compile --fqbn arduino:avr:uno program"));
        assertEquals(0, EviaCmd.run(new String[] {"gen", file.toString(), "-l", "pic32", "-b", "pic32mx250f128b", "-o", dir.resolve("p.c").toString()}));
        String pic = Files.readString(dir.resolve("p.c"));
        // No PIC32 compiler is run; only the header command and the main function with rt_begin
        // are checked.
        assertTrue(pic.contains("xc32-gcc -mprocessor=32MX250F128B") && pic.contains("\nint main(void) {\n    rt_begin();"), pic);

        // MQTT over the chip's Ethernet makes a Harmony application
        Library mqtt = Cli.newLibrary();
        chain(mqtt.main, add(mqtt.main, BlockType.START, ""), add(mqtt.main, BlockType.MQTT_CONNECT, "\"net\", \"pw\", \"broker\", 1883"),
                add(mqtt.main, BlockType.MQTT_PUBLISH, "\"evia/v\", 42"));
        ProgramIO.save(mqtt, dir.resolve("mqtt.evia"));
        assertEquals(0, EviaCmd.run(new String[] {"gen", dir.resolve("mqtt.evia").toString(), "-l", "pic32", "-b", "pic32mx795f512l",
                "--net", "ethernet", "-o", dir.resolve("h.c").toString()}));
        String harmony = Files.readString(dir.resolve("h.c"));
        // With Ethernet on this chip, the program body goes into app_run, and the published number
        // is written as the literal 42.0.
        assertTrue(harmony.contains("\nvoid app_run(void) {") && harmony.contains("mqttPublishNum(\"evia/v\", 42.0);"), harmony);

        if (works("avr-gcc", "--version")) {
            assertEquals(0, EviaCmd.run(new String[] {"gen", file.toString(), "-l", "avr", "-b", "uno", "-o", dir.resolve("program.c").toString()}));
            // The file's own build line is run in the test folder, so it must build there without
            // a single warning.
            build(buildLine(dir.resolve("program.c")));
        }
        if (works("arm-none-eabi-gcc", "--version")) {
            assertEquals(0, EviaCmd.run(new String[] {"gen", file.toString(), "-l", "stm32", "-b", "bluepill-f103c8", "-o", dir.resolve("program.c").toString()}));
            // The STM32 output brings a linker script next to the source, which its build line
            // needs.
            assertTrue(Files.exists(dir.resolve("stm32.ld")));
            build(buildLine(dir.resolve("program.c")));
        }
    }

    /** The boards' MQTT client pings the broker within its 60 s keep alive while the program only reads. */
    @Test
    void mqttPingsWhileTheProgramOnlyReads() throws Exception {
        assumeTrue(works("gcc", "--version"));
        // The network under the runtime's MQTT: what is written is kept, what is read comes from `in`.
        String net = """
                #include <stdio.h>
                #include <string.h>
                #define RT_MQTT_CLIENT "evia-test"
                static unsigned long now;
                static unsigned long millis(void) { return now; }
                static unsigned char sent[512];
                static const unsigned char *in;
                static int nsent, nin;
                static int rt_net_join(const char *n, const char *p) { return n && p; }
                static int rt_net_connect(const char *h, int port) { return h && port; }
                static int rt_net_write(const unsigned char *p, int n) { memcpy(sent + nsent, p, n); nsent += n; return n; }
                static int rt_net_read(unsigned char *p, int n, unsigned long ms) {
                    int k = n < nin ? n : nin;
                    (void) ms;
                    memcpy(p, in, k); in += k; nin -= k;
                    return k;
                }
                static void rt_fmt(double v, char *b) { sprintf(b, "%g", v); }
                static int rt_parse_num(const char *s, double *v) { return sscanf(s, "%lf", v) == 1; }
                """;
        // Preloads four bytes as the broker's answer to the connect, clears nsent after
        // subscribing so only later writes count, then moves the clock to 45 s before a read that
        // finds nothing; the test expects exactly two bytes written, the ping within the 60 s keep
        // alive.
        String main = """
                int main(void) {
                    static const unsigned char ack[] = {0x20, 2, 0, 0};
                    in = ack; nin = 4;
                    if (!mqttConnect("net", "pw", "broker", 1883)) return 1;
                    mqttSubscribe("evia/t");
                    nsent = 0;
                    now = 45000;
                    mqttRead("evia/t");
                    printf("%d %02x %02x\\n", nsent, sent[0], sent[1]);
                    return 0;
                }
                """;
        // Order matters: the network functions must be defined before the runtime that calls them,
        // and main comes last.
        Files.writeString(dir.resolve("mqtt.c"), net + EmbeddedRuntime.MQTT_CORE + main);
        // Unused static helpers would otherwise warn, and build fails on any warning.
        build(List.of("gcc", "-Wall", "-Wno-unused-function", "-o", "mqtt", "mqtt.c"));
        assertEquals("2 c0 00\n", run(dir, "", dir.resolve("mqtt").toString()).out());
    }

    @Test
    void fpgaGetsHdlGeneratorsTextAndConstraints() throws Exception {
        Library lib = Cli.newLibrary();
        Block w = add(lib.main, BlockType.WHILE, "1"), r = add(lib.main, BlockType.DIGITAL_READ, "s = SW0");
        chain(lib.main, add(lib.main, BlockType.START, ""), w, r, add(lib.main, BlockType.DIGITAL_WRITE, "LED0, s"), w);
        Path file = dir.resolve("top.evia");
        ProgramIO.save(lib, file);
        assertEquals(0, EviaCmd.run(new String[] {"gen", file.toString(), "-l", "sv", "-b", "basys3", "-o", dir.resolve("top.sv").toString()}));
        // The written file must match HdlGenerator's output for the board exactly, so the command
        // adds nothing to it.
        assertEquals(HdlGenerator.generate(lib, Rtl.Hdl.SYSTEMVERILOG, Board.BASYS3.fpga(), Board.BASYS3.display, "evia_top").hdl(),
                Files.readString(dir.resolve("top.sv")));
        // The constraints file is written beside the HDL file and names the pins the program uses.
        assertTrue(Files.readString(dir.resolve("top.xdc")).contains("LED0"));
    }

    /** `evia check` and `evia watch` go through generate; watch writes again when the program is saved. */
    @Test
    void checkAndWatch() throws Exception {
        Path file = dir.resolve("p.evia");
        ProgramIO.save(safeProgram(), file);
        assertEquals(0, EviaCmd.run(new String[] {"check", file.toString(), "-l", "c99,c11,c17,c++98,c++11,c++14,c++17,c++20"}));
        // Text in a variable is refused with fast values, so check ends with 1.
        assertEquals(1, EviaCmd.run(new String[] {"check", file.toString(), "--values", "fast", "-l", "c11"}));

        Path out = dir.resolve("w.c");
        // watch keeps running until its thread is interrupted.
        Thread watch = new Thread(() -> EviaCmd.run(new String[] {"watch", file.toString(), "-l", "c11", "-o", out.toString()}));
        watch.start();
        try {
            for (int i = 0; i < 100 && !Files.exists(out); i++) Thread.sleep(100);
            // The first output appears within about 10 seconds and contains the accumulator
            // class's method.
            assertTrue(Files.readString(out).contains("c_Acc_m_run"));
            Library other = Cli.newLibrary();
            chain(other.main, add(other.main, BlockType.START, ""), add(other.main, BlockType.PRINT, "\"saved again\""));
            ProgramIO.save(other, file);
            // Setting the time 5 s ahead makes the save surely look newer than the one watch has
            // already seen.
            Files.setLastModifiedTime(file, FileTime.fromMillis(System.currentTimeMillis() + 5000));
            for (int i = 0; i < 100 && !Files.readString(out).contains("saved again"); i++) Thread.sleep(100);
            assertTrue(Files.readString(out).contains("rt_print(rt_S(\"saved again\"));"));
        } finally {
            watch.interrupt();
            // The join is bounded so a watch that ignores the interrupt cannot hang the test.
            watch.join(5000);
        }
    }

    /** What can't be generated is a FlowException that says why. */
    @Test
    void errorsNameTheReason() {
        Library fastText = Cli.newLibrary();
        chain(fastText.main, add(fastText.main, BlockType.START, ""), add(fastText.main, BlockType.SET, "s = \"a\""));
        // A target string reads as language, flow and values separated by slashes.
        FlowException e = assertThrows(FlowException.class, () -> CodeGenerator.generate(fastText, Target.parse("c11/goto/fast")));
        assertEquals("fast values only hold numbers; \"a\" can only be printed. Choose Values: Safe to use text in variables,"
                + " arguments, conditions or comparisons", e.getMessage());
        // AVR uses fast values without being told, so the same program fails with the
        // microcontroller wording.
        assertTrue(assertThrows(FlowException.class, () -> CodeGenerator.generate(fastText, Target.parse("avr")))
                .getMessage().endsWith("Microcontrollers use fast values: numbers only, text only in Print"));

        Library self = Cli.newLibrary();
        chain(self.main, add(self.main, BlockType.START, ""), add(self.main, BlockType.SET, "this.x = 1"));
        assertEquals("'this' can only be used inside a class method",
                assertThrows(FlowException.class, () -> CodeGenerator.generate(self, Target.parse("c++20"))).getMessage());

        assertEquals("the Pin Mode block runs on a microcontroller: choose Language Arduino or AVR C (Run simulates the board on the computer)",
                assertThrows(FlowException.class, () -> CodeGenerator.generate(blink(), Target.parse("c11/goto"))).getMessage());

        Library mqtt = Cli.newLibrary();
        // The topic is an expression, not a fixed text; AVR is refused for lacking a network
        // before the topic is looked at, while Arduino gets as far as the topic.
        chain(mqtt.main, add(mqtt.main, BlockType.START, ""), add(mqtt.main, BlockType.MQTT_SUBSCRIBE, "\"a\" + 1"));
        assertEquals("the MQTT Subscribe block needs a network: choose Language Arduino (ESP32 boards) or PIC32 C",
                assertThrows(FlowException.class, () -> CodeGenerator.generate(mqtt, Target.parse("avr"))).getMessage());
        assertTrue(assertThrows(FlowException.class, () -> CodeGenerator.generate(mqtt, Target.parse("arduino"))).getMessage()
                .startsWith("the texts of MQTT Subscribe are fixed, not variables"));
    }
}
