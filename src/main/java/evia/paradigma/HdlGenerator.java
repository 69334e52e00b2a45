package evia.paradigma;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Turns the flowchart into a clocked HDL module for a real FPGA: a finite state
 * machine (one state per block, plus states of their own for each division)
 * and the 32-bit integer maths. Numbers are two's-complement; / and %
 * truncate toward zero.
 *
 * What an FPGA can't do is rejected up front in English ({@link FlowException}):
 * there is no keyboard and no analogue input.
 */
final class HdlGenerator {
    private final Library lib;
    private final Fpga.Spec spec;
    private final String boardName;
    private final Rtl rtl;

    /** What the caller gets back. */
    record Result(String hdl, String constraints, String module, List<Fpga.Pin> pins, boolean uart) {}

    static Result generate(Library lib, Rtl.Hdl hdl, Fpga.Spec spec, String boardName, String module) {
        return new HdlGenerator(lib, spec, boardName, module).run(hdl);
    }

    // ---- numbering of the flowchart -------------------------------------
    /** Every reachable block gets a stable id, used to name its state. */
    private final Map<Block, Integer> ids = new LinkedHashMap<>();

    /** Every flowchart variable, and the signal that holds it. */
    private final Map<String, Rtl.Sig> vars = new LinkedHashMap<>();

    // ---- the hardware the program needs ---------------------------------
    /** A board pin the program touches, with what it does. */
    private static final class Use {
        final Fpga.Pin pin;
        boolean wantOut, wantIn;
        boolean digital, analog;
        Block first;           // where it was first used, for errors
        // output resources
        Rtl.Sig level, duty, enable;
        // input resources
        Rtl.Sig sync1, sync2, port;
        Use(Fpga.Pin pin, Block first) { this.pin = pin; this.first = first; }
    }

    private final Map<Integer, Use> uses = new TreeMap<>();
    private boolean needTx, needRx, needMillis, needPwm;
    /** The single baud rate of every UART block in the program. */
    private int baud = 115200;
    private Block baudBlock;
    private Rtl.Sig clk;

    // ---- shared machinery ------------------------------------------------
    private Rtl.Sig txLine, txBusy, txBaud, txBits, txShift, txByte;
    private Rtl.Sig rxLine, rxS1, rxS2, rxBusy, rxBaud, rxBits, rxShift, rxByte, rxValid;
    private Rtl.Sig msCnt, msSub, pwmDiv, dlyMs, dlySub, cycMs, baudDiv, baudHalf;
    /** One restoring divider shared by every division of every block. */
    private Rtl.Sig dvA, dvB, dvR, dvN, dvSa, dvSb;
    private Rtl.Sig prIdx, prEnd;
    private Rtl.Sig pnMag, pnNeg, pnI, pnDig, pnSt;
    private final Map<Integer, Rtl.Sig> divTemp = new HashMap<>();
    private int pwmBits;
    private boolean needDiv, needPrint;
    private final ByteArrayBuilder strings = new ByteArrayBuilder();

    /** Appends strings to one ROM, returning where each starts. */
    private static final class ByteArrayBuilder {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        int add(byte[] b) {
            int at = out.size();
            out.write(b, 0, b.length);
            return at;
        }
    }

    private HdlGenerator(Library lib, Fpga.Spec spec, String boardName, String module) {
        this.lib = lib;
        this.spec = spec;
        this.boardName = boardName;
        this.rtl = new Rtl(module, spec.clkHz());
    }

    private Result run(Rtl.Hdl hdl) {
        if (!lib.defs().isEmpty())
            throw new FlowException("custom blocks (classes) are not supported when generating for an FPGA yet");

        Block start = Interpreter.prepare(lib);
        // Breadth-first numbering from START, so the state order reads like the flowchart.
        ArrayDeque<Block> todo = new ArrayDeque<>();
        todo.add(start);
        ids.put(start, 0);
        while (!todo.isEmpty()) {
            Block b = todo.poll();
            for (Block n : b.next)
                if (n != null && !ids.containsKey(n)) {
                    ids.put(n, ids.size());
                    todo.add(n);
                }
        }

        // Decide up front which hardware the chart needs, and reject
        // the blocks an FPGA can't do at all.
        scan();

        declare();

        // Each block becomes at least one state; divisions and waits add states of their own.
        for (Block b : ids.keySet())
            emit(b);
        rtl.state("HALT", "program finished: stays here");

        // The pins the program uses, and their constraints.
        List<Fpga.Pin> pins = new ArrayList<>();
        for (Use u : uses.values()) pins.add(u.pin);
        boolean uart = needTx || needRx;
        String xdc = Fpga.constraints(spec, pins, needTx, needRx, "clk");

        rtl.header.add("Generated by EVIA Paradigma - do not edit by hand, change the flowchart instead.");
        rtl.header.add("Board: " + boardName + " (" + spec.part() + "), clock " + spec.clkHz() / 1e6 + " MHz");
        rtl.header.add("Numbers are signed 32-bit whole numbers that wrap around; / and % truncate toward zero"
                + " and give 0 for a zero divisor.");
        rtl.header.add("Each block takes one clock cycle; Delay counts exact clock cycles.");
        rtl.header.add("");
        rtl.header.add("Pin constraints (" + (spec.family() == Fpga.Family.ARTIX7 ? "Vivado .xdc" : "GateMate .ccf")
                + "), also written next to this file by the command line:");
        for (String l : xdc.split("\n")) rtl.header.add("  " + l);

        return new Result(rtl.write(hdl), xdc, rtl.module, pins, uart);
    }

    // ==========================================================
    // Prepass: what does the whole program use?
    // ==========================================================

    /** Reject, in English, the parts of the language an FPGA cannot do. */
    private void scan() {
        for (Block b : ids.keySet()) {
            switch (b.type) {
                case INPUT -> throw new FlowException(b, "Input needs a keyboard; an FPGA program has none. "
                        + "Use a switch or button (Digital Read) or UART Read instead.");
                case ANALOG_READ -> throw new FlowException(b, "Analog Read is not available on these FPGA boards yet"
                        + " (no ADC is connected).");
                case SPI_OPEN, SPI_TRANSFER, I2C_OPEN, I2C_WRITE, I2C_READ, MQTT_CONNECT,
                        MQTT_PUBLISH, MQTT_SUBSCRIBE, MQTT_HAS, MQTT_READ ->
                        throw new FlowException(b, b.type.title
                                + " is not supported when generating for an FPGA yet."
                                + " UART, digital pins and PWM are.");
                case CUSTOM, ENTER, EXIT ->
                        throw new FlowException(b, "custom blocks are not supported when generating for an FPGA yet");
                case SENSOR -> throw new FlowException(b, "the Phone Sensor block reads a phone's sensors:"
                        + " choose Language Android (Run simulates them on the computer)");
                default -> {}
            }
        }
        // Every variable a block sets becomes a register.
        for (Block b : ids.keySet()) {
            Interpreter.Compiled c = b.compiled();
            switch (b.type) {
                case SET, DIGITAL_READ, MILLIS, UART_READ -> variable(b, c.var());
                case FOR -> {
                    if (c.init() != null) variable(b, c.init().var());
                    if (c.step() != null) variable(b, c.step().var());
                }
                default -> {}
            }
        }
        // The hardware, and the one-direction rule of a real pin.
        for (Block b : ids.keySet()) {
            Interpreter.Compiled c = b.compiled();
            switch (b.type) {
                case PIN_MODE -> {
                    Use u = use(b, c.expr());
                    if (c.var().equals("OUTPUT")) u.wantOut = true; else u.wantIn = true;
                }
                case DIGITAL_WRITE -> { Use u = use(b, c.expr()); u.wantOut = true; u.digital = true; }
                case ANALOG_WRITE -> { Use u = use(b, c.expr()); u.wantOut = true; u.analog = true; needPwm = true; }
                case DIGITAL_READ -> { Use u = use(b, c.expr()); u.wantIn = true; }
                case PRINT -> { needTx = true; needPrint = true; }
                case UART_OPEN -> {
                    Long v = fold(c.expr());
                    if (v == null || v < 300 || v > 4000000)
                        throw new FlowException(b, "the baud rate must be a constant number from 300"
                                + " to 4000000, e.g. 115200");
                    if (baudBlock != null && baud != v)
                        throw new FlowException(b, "all UART Open blocks must use the same baud rate ("
                                + baud + " here)");
                    baud = (int) (long) v;
                    baudBlock = b;
                    needTx = true;
                }
                case UART_WRITE -> needTx = true;
                case UART_READ -> needRx = true;
                case MILLIS -> needMillis = true;
                default -> {}
            }
        }
        for (Use u : uses.values()) {
            if (u.wantIn && u.wantOut)
                throw new FlowException(u.first, "pin " + u.pin.port() + " is used both as an input and as"
                        + " an output - an FPGA pin has one direction in a design");
            if (u.wantOut && u.pin.dir() == 'I')
                throw new FlowException(u.first, u.pin.port() + " is an input on this board (switch or button),"
                        + " it can't be written");
            if (u.wantIn && u.pin.dir() == 'O')
                throw new FlowException(u.first, u.pin.port() + " is an output on this board (LED), it can't be"
                        + " read");
        }
        if ((needTx || needRx) && (spec.uartTx() == null))
            throw new FlowException("the board " + boardName + " has no serial port wired in this design;"
                    + " remove Print and the UART blocks");
        if (needRx && (spec.uartRx() == null))
            throw new FlowException("the board " + boardName + " has no serial input");
        if (spec.clkHz() / baud < 4)
            throw new FlowException("baud rate " + baud + " is too fast for a "
                    + (spec.clkHz() / 1_000_000) + " MHz clock");
    }

    private void variable(Block b, String name) {
        if (name.startsWith("this."))
            throw new FlowException(b, "this." + name.substring(5) + " only exists inside a class");
        if (vars.containsKey(name)) return;
        for (String o : vars.keySet())
            if (o.equalsIgnoreCase(name))
                throw new FlowException(b, "variables " + o + " and " + name + " differ only in"
                        + " upper/lower case; VHDL can't tell them apart");
        vars.put(name, null);
    }

    /** Folds the pin expression to a constant, or fails. */
    private Use use(Block b, Expr pinExpr) {
        Long v = fold(pinExpr);
        if (v == null) throw new FlowException(b, "the pin must be a constant on an FPGA (a number or a name"
                + " such as LED0, SW3, BTNC, JA1), not a variable");
        Fpga.Pin pin = spec.pin((int) (long) v);
        if (pin == null)
            throw new FlowException(b, "pin " + v + " does not exist on " + boardName
                    + ". Available: " + spec.describePins());
        pinOf.put(b, pin.index());
        Use u = uses.get(pin.index());
        if (u == null) {
            u = new Use(pin, b);
            uses.put(pin.index(), u);
        }
        return u;
    }

    /** Which pin each pin-block resolved to, so states can find their hardware. */
    private final Map<Block, Integer> pinOf = new HashMap<>();

    // ==========================================================
    // Declarations
    // ==========================================================

    private void declare() {
        clk = rtl.in("clk", Rtl.Ty.B);
        List<Rtl.St> always = rtl.always;

        for (String name : vars.keySet()) {
            Rtl.Sig s = rtl.reg("v_" + name, Rtl.Ty.S32, 0L);
            s.comment = name;
            vars.put(name, s);
        }
        cycMs = rtl.constant("CYC_MS", Rtl.Ty.u(32), "CLK_HZ / 1000");
        cycMs.comment = "clock cycles per millisecond";

        boolean anyDelay = ids.keySet().stream().anyMatch(b -> b.type == BlockType.DELAY);
        if (anyDelay) {
            dlyMs = rtl.reg("dly_ms", Rtl.Ty.S32, 0L);
            dlySub = rtl.reg("dly_sub", Rtl.Ty.u(32), 0L);
        }
        // The millisecond counter: a prescaler, and a second counter incremented
        // once per prescaler wrap.
        if (needMillis) {
            msCnt = rtl.reg("ms_cnt", Rtl.Ty.S32, 0L);
            msSub = rtl.reg("ms_sub", Rtl.Ty.u(32), 0L);
            always.add(new Rtl.If(
                    Rtl.bin("==", Rtl.ref(msSub), Rtl.bin("-", Rtl.ref(cycMs), Rtl.ulit(1, 32))),
                    List.of(new Rtl.Assign(msSub, Rtl.ulit(0, 32)),
                            new Rtl.Assign(msCnt, Rtl.bin("+", Rtl.ref(msCnt), Rtl.lit(1L)))),
                    List.of(new Rtl.Assign(msSub, Rtl.bin("+", Rtl.ref(msSub), Rtl.ulit(1, 32))))));
        }

        // The PWM carrier: a free-running counter whose top bits compare 0..255
        // duty values.
        if (needPwm) {
            // Wide enough that the top 8 bits wrap at about 1.5 kHz, at least 8 bits.
            pwmBits = Math.max(8, (int) Math.round(Math.log(spec.clkHz() / 1500.0) / Math.log(2)));
            pwmDiv = rtl.reg("pwm_div", Rtl.Ty.u(pwmBits), 0L);
            pwmDiv.comment = "free-running; the top 8 bits are the PWM phase (about 1.5 kHz)";
            always.add(new Rtl.Assign(pwmDiv, Rtl.bin("+", Rtl.ref(pwmDiv), Rtl.ulit(1, pwmBits))));
        }

        // Pin resources.
        List<Use> outs = new ArrayList<>();
        for (Use u : uses.values()) {
            String p = u.pin.port();
            if (u.wantOut) {
                u.level = rtl.reg("o_" + p, Rtl.Ty.B, 0L);
                if (u.analog) {
                    u.duty = rtl.reg("pd_" + p, Rtl.Ty.u(8), 0L);
                    u.enable = rtl.reg("pe_" + p, Rtl.Ty.B, 0L);
                }
                outs.add(u);
            } else {
                u.port = rtl.in(p, Rtl.Ty.B);
                u.sync1 = rtl.reg("s1_" + p, Rtl.Ty.B, 0L);
                u.sync2 = rtl.reg("s2_" + p, Rtl.Ty.B, 0L);
                u.sync1.comment = "two flip-flops keep the asynchronous input from upsetting the logic";
                always.add(new Rtl.Assign(u.sync1, Rtl.ref(u.port)));
                always.add(new Rtl.Assign(u.sync2, Rtl.ref(u.sync1)));
            }
        }

        // The UART, one baud for the whole design.
        if (needTx || needRx) {
            baudDiv = rtl.constant("BAUD_DIV", Rtl.Ty.u(32), "CLK_HZ / " + baud);
            baudDiv.comment = "clock cycles per serial bit at " + baud + " baud";
            baudHalf = rtl.constant("BAUD_HALF", Rtl.Ty.u(32), "CLK_HZ / " + baud + " / 2");
        }
        if (needTx) {
            txLine = rtl.reg("tx_line", Rtl.Ty.B, 1L);
            txBusy = rtl.reg("tx_busy", Rtl.Ty.B, 0L);
            txBaud = rtl.reg("tx_baud", Rtl.Ty.u(32), 0L);
            txBits = rtl.reg("tx_bits", Rtl.Ty.u(4), 0L);
            txShift = rtl.reg("tx_shift", Rtl.Ty.u(10), 0x3FFL);
            txByte = rtl.reg("tx_byte", Rtl.Ty.u(8), 0L);
            Rtl.E last = Rtl.bin("-", Rtl.ref(baudDiv), Rtl.ulit(1, 32));
            List<Rtl.St> loadBit = List.of(
                    new Rtl.Assign(txLine, new Rtl.Bit(r(txShift), 0)),
                    new Rtl.Assign(txShift, new Rtl.Cat(List.of(Rtl.bit(true), new Rtl.Slice(r(txShift), 9, 1)))),
                    new Rtl.Assign(txBits, Rtl.bin("-", Rtl.ref(txBits), Rtl.ulit(1, 4))));
            always.add(new Rtl.If(Rtl.ref(txBusy), List.of(
                    new Rtl.If(Rtl.bin("==", Rtl.ref(txBaud), last),
                            List.of(new Rtl.Assign(txBaud, Rtl.ulit(0, 32)),
                                    new Rtl.If(Rtl.bin("==", Rtl.ref(txBits), Rtl.ulit(0, 4)),
                                            List.of(new Rtl.Assign(txBusy, Rtl.bit(false))), loadBit)),
                            List.of(new Rtl.Assign(txBaud, Rtl.bin("+", Rtl.ref(txBaud), Rtl.ulit(1, 32)))))),
                    List.of()));
        }
        if (needRx) {
            rxLine = rtl.in("uart_rx", Rtl.Ty.B);
            rxS1 = rtl.reg("rx_s1", Rtl.Ty.B, 1L);
            rxS2 = rtl.reg("rx_s2", Rtl.Ty.B, 1L);
            rxBusy = rtl.reg("rx_busy", Rtl.Ty.B, 0L);
            rxBaud = rtl.reg("rx_baud", Rtl.Ty.u(32), 0L);
            rxBits = rtl.reg("rx_bits", Rtl.Ty.u(4), 0L);
            rxShift = rtl.reg("rx_shift", Rtl.Ty.u(8), 0L);
            rxByte = rtl.reg("rx_byte", Rtl.Ty.u(8), 0L);
            rxValid = rtl.reg("rx_valid", Rtl.Ty.B, 0L);
            always.add(new Rtl.Assign(rxS1, Rtl.ref(rxLine)));
            always.add(new Rtl.Assign(rxS2, Rtl.ref(rxS1)));
            Rtl.E limit = new Rtl.Mux(Rtl.bin("==", Rtl.ref(rxBits), Rtl.ulit(0, 4)),
                    Rtl.bin("-", Rtl.ref(baudHalf), Rtl.ulit(1, 32)),
                    Rtl.bin("-", Rtl.ref(baudDiv), Rtl.ulit(1, 32)));
            List<Rtl.St> sample = List.of(
                    new Rtl.Assign(rxBaud, Rtl.ulit(0, 32)),
                    new Rtl.If(Rtl.bin("==", Rtl.ref(rxBits), Rtl.ulit(0, 4)), List.of(
                            // the start bit half a period after the falling edge
                            new Rtl.If(Rtl.ref(rxS2), List.of(new Rtl.Assign(rxBusy, Rtl.bit(false))),
                                    List.of(new Rtl.Assign(rxBits, Rtl.ulit(1, 4))))),
                            List.of(new Rtl.If(Rtl.bin("<", Rtl.ref(rxBits), Rtl.ulit(9, 4)),
                                    List.of(new Rtl.Assign(rxShift,
                                                    new Rtl.Cat(List.of(Rtl.ref(rxS2),
                                                            new Rtl.Slice(r(rxShift), 7, 1)))),
                                            new Rtl.Assign(rxBits, Rtl.bin("+", Rtl.ref(rxBits), Rtl.ulit(1, 4)))),
                                    // the stop bit
                                    List.of(new Rtl.Assign(rxByte, Rtl.ref(rxShift)),
                                            new Rtl.Assign(rxValid, Rtl.bit(true)),
                                            new Rtl.Assign(rxBusy, Rtl.bit(false)))))));
            // While idle, a low line (the start bit) arms the receiver.
            always.add(new Rtl.If(Rtl.ref(rxBusy),
                    List.of(new Rtl.If(Rtl.bin("==", Rtl.ref(rxBaud), limit), sample,
                            List.of(new Rtl.Assign(rxBaud, Rtl.bin("+", Rtl.ref(rxBaud), Rtl.ulit(1, 32)))))),
                    List.of(new Rtl.If(new Rtl.Un("!", Rtl.ref(rxS2)),
                            List.of(new Rtl.Assign(rxBusy, Rtl.bit(true)),
                                    new Rtl.Assign(rxBaud, Rtl.ulit(0, 32)),
                                    new Rtl.Assign(rxBits, Rtl.ulit(0, 4))),
                            List.of()))));
        }

        // Drive the pins. PWM is a comparator against the carrier's top 8 bits.
        for (Use u : outs) {
            Rtl.E drive = Rtl.ref(u.level);
            if (u.analog) {
                Rtl.E phase = new Rtl.Slice(r(pwmDiv), pwmBits - 1, pwmBits - 8);
                Rtl.E on = Rtl.bin("||", Rtl.bin("<", phase, Rtl.ref(u.duty)),
                        Rtl.bin("==", Rtl.ref(u.duty), Rtl.ulit(255, 8)));
                drive = new Rtl.Mux(Rtl.ref(u.enable), on, Rtl.ref(u.level));
            }
            rtl.out(u.pin.port(), drive);
        }
        if (needTx) rtl.out("uart_tx", Rtl.ref(txLine));

        // A shared divider: one datapath reused, a load and an iteration state per division.
        needDiv = ids.keySet().stream().anyMatch(b ->
                divs(b) > 0 || forDivs(b) > 0 || printDivs(b) > 0);
        if (needDiv) {
            dvA = rtl.reg("dv_a", Rtl.Ty.u(32), 0L);
            dvB = rtl.reg("dv_b", Rtl.Ty.u(32), 0L);
            dvR = rtl.reg("dv_r", Rtl.Ty.u(32), 0L);
            dvN = rtl.reg("dv_n", Rtl.Ty.u(8), 0L);
            dvSa = rtl.reg("dv_sa", Rtl.Ty.B, 0L);
            dvSb = rtl.reg("dv_sb", Rtl.Ty.B, 0L);
            dvA.comment = "divider: dividend, becomes the quotient";
        }
        // The shared string printer's cursor and its number unit.
        if (needPrint) {
            prIdx = rtl.reg("pr_idx", Rtl.Ty.u(16), 0L);
            prEnd = rtl.reg("pr_end", Rtl.Ty.u(16), 0L);
            pnMag = rtl.reg("pn_mag", Rtl.Ty.u(32), 0L);
            pnNeg = rtl.reg("pn_neg", Rtl.Ty.B, 0L);
            pnI = rtl.reg("pn_i", Rtl.Ty.u(4), 0L);
            pnDig = rtl.reg("pn_dig", Rtl.Ty.u(8), 0L);
            pnSt = rtl.reg("pn_st", Rtl.Ty.B, 0L);
        }
    }

    private static Rtl.Ref r(Rtl.Sig s) {
        return new Rtl.Ref(s);
    }

    /** The signed 32-bit value of a constant expression, or null if it is not one. */
    private Long fold(Expr e) {
        return switch (e) {
            case Expr.Num n -> n.value() == Math.rint(n.value()) && Math.abs(n.value()) < 1e10
                    ? (long) (int) (long) n.value() : null;
            case Expr.Str s -> null;
            case Expr.Var v -> {
                if (vars.containsKey(v.name())) yield null;
                if (v.name().equals("LED_BUILTIN")) yield (long) spec.builtinLed();
                Double d = BoardSim.constant(v.name());
                yield d != null ? (long) (double) d : null;
            }
            case Expr.Unary u -> {
                Long x = fold(u.operand());
                yield x == null ? null : u.op().equals("-")
                        ? (long) (int) (-x) : (x == 0L ? 1L : 0L);
            }
            case Expr.Binary b -> {
                Long x = fold(b.left()), y = fold(b.right());
                if (x == null || y == null) yield null;
                int p = (int) (long) x, q = (int) (long) y;
                yield switch (b.op()) {
                    case "+" -> (long) (p + q);
                    case "-" -> (long) (p - q);
                    case "*" -> (long) (p * q);
                    case "/" -> q == 0 ? 0L : (long) (p / q);
                    case "%" -> q == 0 ? 0L : (long) (p % q);
                    case "==" -> p == q ? 1L : 0L;
                    case "!=" -> p != q ? 1L : 0L;
                    case "<" -> p < q ? 1L : 0L;
                    case "<=" -> p <= q ? 1L : 0L;
                    case ">" -> p > q ? 1L : 0L;
                    case ">=" -> p >= q ? 1L : 0L;
                    case "&&" -> (p != 0 && q != 0) ? 1L : 0L;
                    case "||" -> (p != 0 || q != 0) ? 1L : 0L;
                    default -> null;
                };
            }
        };
    }

    // ==========================================================
    // Expression lowering: each runtime division gets states of its own
    // ==========================================================

    /** A pending division: its operands, whether it is %, and the temp. */
    private record Div(Rtl.E a, Rtl.E b, boolean mod, Rtl.Sig result) {}

    /** The divisions met while lowering the current state, in order. */
    private final List<Div> pending = new ArrayList<>();

    /** A temporary that holds one division's result. */
    private Rtl.Sig divTemp(int k) {
        return divTemp.computeIfAbsent(k, i -> rtl.reg("dq" + i, Rtl.Ty.S32, 0L));
    }

    /** Counts the runtime / and % in an expression (fully-constant ones fold away). */
    private int divCount(Expr e) {
        if (e == null || fold(e) != null) return 0;
        return switch (e) {
            case Expr.Unary u -> divCount(u.operand());
            case Expr.Binary b -> divCount(b.left()) + divCount(b.right())
                    + (b.op().equals("/") || b.op().equals("%") ? 1 : 0);
            default -> 0;
        };
    }

    /** Per-state runtime divisions: each gets an "a" load state and a "b" iteration. */
    private int divs(Block b) {
        Interpreter.Compiled c = b.compiled();
        return switch (b.type) {
            case SET, DELAY, UART_WRITE -> divCount(c.expr());
            case IF, WHILE, DO_WHILE -> divCount(c.expr());
            case FOR -> divCount(c.expr());
            case DIGITAL_WRITE, ANALOG_WRITE -> divCount(c.args().get(0));
            default -> 0;
        };
    }

    /** Division states a Print block adds across all of its text parts. */
    private int printDivs(Block b) {
        if (b.type != BlockType.PRINT) return 0;
        List<Part> ps = new ArrayList<>();
        parts(b.compiled().expr(), ps, b);
        int n = 0;
        for (Part p : ps)
            if (p.number() != null) n += divCount(p.number());
        return n;
    }

    /** A For compiles to a test state plus optional init/step states with their own divisions. */
    private int forDivs(Block b) {
        if (b.type != BlockType.FOR) return 0;
        Interpreter.Compiled c = b.compiled();
        int fromInit = c.init() == null ? 0 : divCount(c.init().expr());
        int fromStep = c.step() == null ? 0 : divCount(c.step().expr());
        return Math.max(fromInit, fromStep);
    }

    /**
     * Lowers an expression to a pure comb expression over registered signals,
     * turning each runtime divide/modulus into a temp reference (filled by
     * {@link #flushDivs} in its own state).
     */
    private Rtl.E lower(Expr e, Block b) {
        Long c = fold(e);
        if (c != null) {
            if (c == -2147483648L)
                throw new FlowException(b, "-2147483648 is out of range here, use -2147483647");
            return Rtl.lit(c);
        }
        return switch (e) {
            case Expr.Num n -> throw new FlowException(b, "an FPGA program uses whole numbers; "
                    + Expr.str(n.value()) + " is not one");
            case Expr.Str s -> throw new FlowException(b, "text can only be printed; it can't be"
                    + " stored or compared on an FPGA");
            case Expr.Var v -> {
                Rtl.Sig s = vars.get(v.name());
                if (s == null) throw new FlowException(b, "'" + v.name() + "' is used but never set"
                        + " (and is not a board name like LED0 or HIGH)");
                yield Rtl.ref(s);
            }
            case Expr.Unary u -> u.op().equals("-") ? new Rtl.Un("-", lower(u.operand(), b))
                    : new Rtl.FromBit(lowerBit(e, b));
            case Expr.Binary x -> switch (x.op()) {
                case "+", "-", "*" -> Rtl.bin(x.op(), lower(x.left(), b), lower(x.right(), b));
                case "/", "%" -> {
                    Rtl.E a = lower(x.left(), b), bb = lower(x.right(), b);
                    Rtl.Sig t = divTemp(pending.size());
                    pending.add(new Div(a, bb, x.op().equals("%"), t));
                    yield Rtl.ref(t);
                }
                default -> new Rtl.FromBit(lowerBit(e, b));
            };
        };
    }

    /** Lowers a condition to one bit; non-zero is true. */
    private Rtl.E lowerBit(Expr e, Block b) {
        Long c = fold(e);
        if (c != null) return Rtl.bit(c != 0);
        if (e instanceof Expr.Unary u && u.op().equals("!"))
            return new Rtl.Un("!", lowerBit(u.operand(), b));
        if (e instanceof Expr.Binary x) switch (x.op()) {
            case "&&", "||" -> {
                return Rtl.bin(x.op(), lowerBit(x.left(), b), lowerBit(x.right(), b));
            }
            case "==", "!=", "<", "<=", ">", ">=" -> {
                return Rtl.bin(x.op(), lower(x.left(), b), lower(x.right(), b));
            }
            default -> {
            }
        }
        return new Rtl.ToBit(lower(e, b));
    }

    /**
     * Turns the divisions lowered for one state into their own states: for each,
     * a load state and one iteration state that loops 32 times. The last one
     * goes on to the state {@code main}.
     */
    private void flushDivs(String base, String main, int expected) {
        if (pending.size() != expected)
            throw new IllegalStateException("division count " + pending.size() + " != " + expected
                    + " in " + base);
        for (int k = 0; k < pending.size(); k++) {
            Div d = pending.get(k);
            String a = base + "_d" + k + "a", n = base + "_d" + k + "b";
            String after = (k + 1 < pending.size()) ? base + "_d" + (k + 1) + "a" : main;

            Rtl.State s = rtl.state(a, "division " + (d.mod() ? "%" : "/") + ": load");
            s.body().add(new Rtl.Assign(dvA, new Rtl.Mux(Rtl.bin("<", d.a(), Rtl.lit(0L)),
                    new Rtl.Un("-", d.a()), d.a())));
            s.body().add(new Rtl.Assign(dvB, new Rtl.Mux(Rtl.bin("<", d.b(), Rtl.lit(0L)),
                    new Rtl.Un("-", d.b()), d.b())));
            s.body().add(new Rtl.Assign(dvR, Rtl.ulit(0, 32)));
            s.body().add(new Rtl.Assign(dvN, Rtl.ulit(32, 8)));
            s.body().add(new Rtl.Assign(dvSa, Rtl.bin("<", d.a(), Rtl.lit(0L))));
            s.body().add(new Rtl.Assign(dvSb, Rtl.bin("<", d.b(), Rtl.lit(0L))));
            s.body().add(new Rtl.Goto(n));

            Rtl.State it = rtl.state(n, "division " + (d.mod() ? "%" : "/") + ": 32 shift-and-subtract steps");
            Rtl.E shifted = new Rtl.Cat(List.of(new Rtl.Slice(r(dvR), 30, 0), new Rtl.Bit(r(dvA), 31)));
            Rtl.E shiftedA = new Rtl.Slice(r(dvA), 30, 0);
            List<Rtl.St> step = List.of(
                    new Rtl.If(Rtl.bin(">=", shifted, Rtl.ref(dvB)),
                            List.of(new Rtl.Assign(dvR, Rtl.bin("-", shifted, Rtl.ref(dvB))),
                                    new Rtl.Assign(dvA, new Rtl.Cat(List.of(shiftedA, Rtl.bit(true))))),
                            List.of(new Rtl.Assign(dvR, shifted),
                                    new Rtl.Assign(dvA, new Rtl.Cat(List.of(shiftedA, Rtl.bit(false)))))),
                    new Rtl.Assign(dvN, Rtl.bin("-", Rtl.ref(dvN), Rtl.ulit(1, 8))));
            // On the final count: quotient -> A, remainder -> R. Apply the sign;
            // a zero divisor gives 0.
            Rtl.E mag = d.mod() ? Rtl.ref(dvR) : Rtl.ref(dvA);
            Rtl.E neg = d.mod() ? Rtl.ref(dvSa) : Rtl.bin("!=", Rtl.ref(dvSa), Rtl.ref(dvSb));
            Rtl.E signed_ = new Rtl.Mux(neg, Rtl.bin("-", Rtl.ulit(0, 32), mag), mag);
            Rtl.E resultE = new Rtl.Mux(Rtl.bin("==", Rtl.ref(dvB), Rtl.ulit(0, 32)),
                    Rtl.ulit(0, 32), signed_);
            it.body().add(new Rtl.If(Rtl.bin("==", Rtl.ref(dvN), Rtl.ulit(0, 8)),
                    List.of(new Rtl.Assign(d.result(), resultE), new Rtl.Goto(after)), step));
        }
        pending.clear();
    }

    // ==========================================================
    // The states: one per flowchart block
    // ==========================================================

    private String name(Block b) {
        return "B" + ids.get(b);
    }

    /** The first state of a unit: its first division's load state if it has divisions, else the unit itself. */
    private static String unit(String base, int n) {
        return n > 0 ? base + "_d0a" : base;
    }

    /**
     * The state a control edge enters. END has no state: the program
     * simply stops, i.e. it parks in HALT.
     */
    private String entry(Block to, Block from) {
        if (to == null || to.type == BlockType.END) return "HALT";
        String n = name(to);
        return switch (to.type) {
            case FOR -> {
                Interpreter.Compiled c = to.compiled();
                boolean again = to.loopBody.contains(from);
                if (again)
                    yield c.step() == null ? unit(n, divs(to)) : unit(n + "s", divCount(c.step().expr()));
                yield c.init() == null ? unit(n, divs(to)) : unit(n + "i", divCount(c.init().expr()));
            }
            case DO_WHILE -> (to.loopBody.contains(from) || to.next[0] == null || to.next[0] == to)
                    ? unit(n, divs(to)) : entry(to.next[0], to);
            default -> unit(n, divs(to));
        };
    }

    /** A branch on the condition, or a plain goto when the condition folded to a constant. */
    private Rtl.St branch(Block b, Rtl.E cond) {
        if (cond instanceof Rtl.Lit l)
            return new Rtl.Goto(go(b, l.value() != 0 ? 0 : 1));
        return new Rtl.If(cond, List.of(new Rtl.Goto(go(b, 0))), List.of(new Rtl.Goto(go(b, 1))));
    }

    private String go(Block from, int port) {
        return entry(from.next[port], from);
    }

    private String label(Block b) {
        String code = b.type.hasCode ? b.getCode().trim().replace('\n', ' ') : "";
        return b.type.title + (code.isEmpty() ? "" : ": " + code);
    }

    /** The states of one flowchart block. */
    private void emit(Block b) {
        Interpreter.Compiled c = b.compiled();
        String n = name(b);
        switch (b.type) {
            case SET -> {
                Rtl.State s = rtl.state(n, label(b));
                Rtl.E v = lower(c.expr(), b);
                s.body().add(new Rtl.Assign(vars.get(c.var()), v));
                s.body().add(new Rtl.Goto(go(b, 0)));
                flushDivs(n, n, divCount(c.expr()));
            }
            case DIGITAL_READ -> {
                Use u = uses.get(pinOf.get(b));
                Rtl.State s = rtl.state(n, label(b));
                // The two-flop synchroniser output, not the raw pin.
                s.body().add(new Rtl.Assign(vars.get(c.var()),
                        new Rtl.FromBit(Rtl.ref(u.sync2))));
                s.body().add(new Rtl.Goto(go(b, 0)));
            }
            case MILLIS -> {
                Rtl.State s = rtl.state(n, label(b));
                s.body().add(new Rtl.Assign(vars.get(c.var()), Rtl.ref(msCnt)));
                s.body().add(new Rtl.Goto(go(b, 0)));
            }
            case UART_READ -> {
                Rtl.State s = rtl.state(n, label(b));
                s.body().add(new Rtl.If(Rtl.ref(rxValid),
                        List.of(new Rtl.Assign(vars.get(c.var()), new Rtl.ToS32(Rtl.ref(rxByte))),
                                new Rtl.Assign(rxValid, Rtl.bit(false))),
                        List.of(new Rtl.Assign(vars.get(c.var()), Rtl.lit(-1L)))));
                s.body().add(new Rtl.Goto(go(b, 0)));
            }
            case FOR -> {
                if (c.init() != null) {
                    Rtl.State s = rtl.state(n + "i", "For init: " + label(b));
                    Rtl.E v = lower(c.init().expr(), b);
                    s.body().add(new Rtl.Assign(vars.get(c.init().var()), v));
                    s.body().add(new Rtl.Goto(unit(n, divCount(c.expr()))));
                    flushDivs(n + "i", n + "i", divCount(c.init().expr()));
                }
                if (c.step() != null) {
                    Rtl.State s = rtl.state(n + "s", "For step");
                    Rtl.E v = lower(c.step().expr(), b);
                    s.body().add(new Rtl.Assign(vars.get(c.step().var()), v));
                    s.body().add(new Rtl.Goto(unit(n, divCount(c.expr()))));
                    flushDivs(n + "s", n + "s", divCount(c.step().expr()));
                }
                Rtl.State s = rtl.state(n, "For test");
                if (c.expr() == null) {
                    s.body().add(new Rtl.Goto(go(b, 0)));
                } else {
                    Rtl.E cond = lowerBit(c.expr(), b);
                    s.body().add(branch(b, cond));
                    flushDivs(n, n, divCount(c.expr()));
                }
            }
            case PIN_MODE ->
                // The direction was decided in scan() from how the pin is used.
                    rtl.state(n, label(b)).body().add(new Rtl.Goto(go(b, 0)));
            case DIGITAL_WRITE -> {
                Use u = uses.get(pinOf.get(b));
                Rtl.State s = rtl.state(n, label(b));
                Rtl.E v = lowerBit(c.args().get(0), b);
                s.body().add(new Rtl.Assign(u.level, v));
                if (u.analog) s.body().add(new Rtl.Assign(u.enable, Rtl.bit(false)));
                s.body().add(new Rtl.Goto(go(b, 0)));
                flushDivs(n, n, divCount(c.args().get(0)));
            }
            case ANALOG_WRITE -> {
                Use u = uses.get(pinOf.get(b));
                Rtl.State s = rtl.state(n, label(b));
                Rtl.E v = lower(c.args().get(0), b);
                Rtl.E clamp = new Rtl.Mux(Rtl.bin("<", v, Rtl.lit(0L)), Rtl.lit(0L),
                        new Rtl.Mux(Rtl.bin(">", v, Rtl.lit(255L)), Rtl.lit(255L), v));
                s.body().add(new Rtl.Assign(u.duty, clamp));
                s.body().add(new Rtl.Assign(u.enable, Rtl.bit(true)));
                s.body().add(new Rtl.Goto(go(b, 0)));
                flushDivs(n, n, divCount(c.args().get(0)));
            }
            case DELAY -> {
                // Wait the given number of milliseconds, counted in clock cycles.
                Rtl.State s = rtl.state(n, label(b));
                Rtl.E v = lower(c.expr(), b);
                s.body().add(new Rtl.Assign(dlyMs, v));
                s.body().add(new Rtl.Assign(dlySub, Rtl.ulit(0, 32)));
                s.body().add(new Rtl.Goto(n + "w"));
                flushDivs(n, n, divCount(c.expr()));
                Rtl.State w = rtl.state(n + "w", "waiting");
                w.body().add(new Rtl.If(Rtl.bin("<=", Rtl.ref(dlyMs), Rtl.lit(0L)),
                        List.of(new Rtl.Goto(go(b, 0))),
                        List.of(new Rtl.If(Rtl.bin("==", Rtl.ref(dlySub),
                                        Rtl.bin("-", Rtl.ref(cycMs), Rtl.ulit(1, 32))),
                                List.of(new Rtl.Assign(dlySub, Rtl.ulit(0, 32)),
                                        new Rtl.Assign(dlyMs, Rtl.bin("-", Rtl.ref(dlyMs), Rtl.lit(1L)))),
                                List.of(new Rtl.Assign(dlySub, Rtl.bin("+", Rtl.ref(dlySub), Rtl.ulit(1, 32))))))));
            }
            case PRINT -> emitPrint(b, c);
            case UART_WRITE -> {
                Rtl.State s = rtl.state(n, label(b));
                Rtl.E v = lower(c.expr(), b);
                s.body().add(new Rtl.Assign(txByte, v));
                s.body().add(new Rtl.Goto(n + "s"));
                flushDivs(n, n, divCount(c.expr()));
                Rtl.State w = rtl.state(n + "s", "send when the transmitter is free");
                List<Rtl.St> send = new ArrayList<>();
                txStart(send, new Rtl.Cat(List.of(Rtl.bit(true), Rtl.ref(txByte), Rtl.bit(false))));
                send.add(new Rtl.Goto(go(b, 0)));
                w.body().add(new Rtl.If(new Rtl.Un("!", Rtl.ref(txBusy)), send, List.of()));
            }
            case UART_OPEN ->
                // The rate was checked in scan(); this state only passes on.
                    rtl.state(n, label(b) + " (baud rate " + baud + " is set for the whole design)")
                            .body().add(new Rtl.Goto(go(b, 0)));
            case IF -> {
                Rtl.State s = rtl.state(n, label(b));
                Rtl.E cond = lowerBit(c.expr(), b);
                s.body().add(branch(b, cond));
                flushDivs(n, n, divCount(c.expr()));
            }
            case WHILE, DO_WHILE -> {
                Rtl.State s = rtl.state(n, label(b));
                Rtl.E cond = lowerBit(c.expr(), b);
                s.body().add(branch(b, cond));
                flushDivs(n, n, divCount(c.expr()));
            }
            case START -> rtl.state(n, "Start").body().add(new Rtl.Goto(go(b, 0)));
            case END -> {}                                                  // never has its own state
            default -> throw new FlowException(b, b.type.title + " is not supported when generating for an FPGA");
        }
    }

    /** Starts sending a 10-bit frame (stop bit, data byte, start bit). */
    private void txStart(List<Rtl.St> to, Rtl.E frame) {
        to.add(new Rtl.Assign(txShift, frame));
        to.add(new Rtl.Assign(txBaud, Rtl.bin("-", Rtl.ref(baudDiv), Rtl.ulit(1, 32))));
        to.add(new Rtl.Assign(txBits, Rtl.ulit(10, 4)));
        to.add(new Rtl.Assign(txBusy, Rtl.bit(true)));
    }

    /** One printed part: a constant run of text, or a number computed at runtime. */
    private record Part(String text, Expr number) {}

    private static boolean textual(Expr e) {
        return e instanceof Expr.Str
                || (e instanceof Expr.Binary b && b.op().equals("+") && (textual(b.left()) || textual(b.right())));
    }

    /** Splits the print expression into additions of text and numbers, in order. */
    private void parts(Expr e, List<Part> out, Block blk) {
        if (e instanceof Expr.Str s) {
            out.add(new Part(s.value(), null));
        } else if (e instanceof Expr.Binary b && b.op().equals("+") && textual(e)) {
            parts(b.left(), out, blk);
            parts(b.right(), out, blk);
        } else {
            Long c = fold(e);
            if (c != null) out.add(new Part(Long.toString(c), null));
            else out.add(new Part(null, e));
        }
    }

    /** The first state of part j: its first division if its number has any. */
    private String partEntry(String n, List<Part> ps, int j) {
        Part p = ps.get(j);
        return unit(n + "p" + j, p.text() != null ? 0 : divCount(p.number()));
    }

    /** Print: text parts are sent from a ROM, numbers digit by digit, then CR LF. */
    private void emitPrint(Block b, Interpreter.Compiled c) {
        String n = name(b);
        List<Part> raw = new ArrayList<>();
        parts(c.expr(), raw, b);
        raw.add(new Part("\r\n", null));
        // Adjacent text parts are merged into one.
        List<Part> ps = new ArrayList<>();
        for (Part p : raw)
            if (p.text() != null && !ps.isEmpty() && ps.get(ps.size() - 1).text() != null)
                ps.set(ps.size() - 1, new Part(ps.get(ps.size() - 1).text() + p.text(), null));
            else ps.add(p);

        // Print's own state enters the first part; each part hands over to the next.
        Rtl.State s = rtl.state(n, label(b));
        s.body().add(new Rtl.Goto(partEntry(n, ps, 0)));

        for (int j = 0; j < ps.size(); j++) {
            String q = n + "p" + j;
            String after = (j + 1 < ps.size()) ? partEntry(n, ps, j + 1) : go(b, 0);
            Part p = ps.get(j);
            if (p.text() != null) {
                for (char ch : p.text().toCharArray())
                    if (ch > 126 || (ch < 32 && ch != '\r' && ch != '\n' && ch != '\t'))
                        throw new FlowException(b, "only plain ASCII text can be sent over the serial port"
                                + " (found character code " + (int) ch + ")");
                byte[] bytes = p.text().getBytes(StandardCharsets.US_ASCII);
                int off = strings.add(bytes);
                if (off + bytes.length > 65535)
                    throw new FlowException(b, "too much text to print");
                Rtl.State a = rtl.state(q, "text \"" + p.text().replace("\r", "\\r").replace("\n", "\\n") + "\"");
                a.body().add(new Rtl.Assign(prIdx, Rtl.ulit(off, 16)));
                a.body().add(new Rtl.Assign(prEnd, Rtl.ulit(off + bytes.length, 16)));
                a.body().add(new Rtl.Goto(q + "b"));

                Rtl.State w = rtl.state(q + "b", "send one character at a time");
                List<Rtl.St> send = new ArrayList<>();
                txStart(send, new Rtl.Cat(List.of(Rtl.bit(true),
                        new Rtl.RomAt("msg", Rtl.ref(prIdx)), Rtl.bit(false))));
                send.add(new Rtl.Assign(prIdx, Rtl.bin("+", Rtl.ref(prIdx), Rtl.ulit(1, 16))));
                w.body().add(new Rtl.If(Rtl.bin("==", Rtl.ref(prIdx), Rtl.ref(prEnd)),
                        List.of(new Rtl.Goto(after)),
                        List.of(new Rtl.If(new Rtl.Un("!", Rtl.ref(txBusy)), send, List.of()))));
            } else {
                // A number, sent as decimal digits.
                Rtl.State a = rtl.state(q, "number");
                Rtl.E v = lower(p.number(), b);
                a.body().add(new Rtl.Assign(pnNeg, Rtl.bin("<", v, Rtl.lit(0L))));
                a.body().add(new Rtl.Assign(pnMag, new Rtl.Mux(Rtl.bin("<", v, Rtl.lit(0L)),
                        new Rtl.Un("-", v), v)));
                a.body().add(new Rtl.Assign(pnI, Rtl.ulit(0, 4)));
                a.body().add(new Rtl.Assign(pnDig, Rtl.ulit(0, 8)));
                a.body().add(new Rtl.Assign(pnSt, Rtl.bit(false)));
                a.body().add(new Rtl.Goto(q + "s"));
                flushDivs(q, q, divCount(p.number()));

                // The minus, sent as a byte of its own.
                Rtl.State sign = rtl.state(q + "s", "minus sign");
                List<Rtl.St> minus = new ArrayList<>();
                txStart(minus, new Rtl.Cat(List.of(Rtl.bit(true), Rtl.ulit('-', 8), Rtl.bit(false))));
                minus.add(new Rtl.Assign(pnNeg, Rtl.bit(false)));
                minus.add(new Rtl.Goto(q + "x"));
                sign.body().add(new Rtl.If(Rtl.ref(pnNeg),
                        List.of(new Rtl.If(new Rtl.Un("!", Rtl.ref(txBusy)), minus, List.of())),
                        List.of(new Rtl.Goto(q + "x"))));

                // 2147483647: ten digit positions, the highest power first.
                Rtl.E pow = Rtl.ulit(1, 32);
                for (int k = 8; k >= 0; k--) {
                    long p10 = 1;
                    for (int t = 0; t < 9 - k; t++) p10 *= 10;
                    pow = new Rtl.Mux(Rtl.bin("==", Rtl.ref(pnI), Rtl.ulit(k, 4)), Rtl.ulit(p10, 32), pow);
                }
                Rtl.State ex = rtl.state(q + "x", "count how many times this power of ten fits");
                ex.body().add(new Rtl.If(Rtl.bin(">=", Rtl.ref(pnMag), pow),
                        List.of(new Rtl.Assign(pnMag, Rtl.bin("-", Rtl.ref(pnMag), pow)),
                                new Rtl.Assign(pnDig, Rtl.bin("+", Rtl.ref(pnDig), Rtl.ulit(1, 8)))),
                        List.of(new Rtl.Goto(q + "e"))));

                Rtl.State em = rtl.state(q + "e", "send the digit (no leading zeros)");
                // Move on to the next digit position, or finish after the last one.
                List<Rtl.St> advance = List.of(
                        new Rtl.If(Rtl.bin("==", Rtl.ref(pnI), Rtl.ulit(9, 4)),
                                List.of(new Rtl.Goto(after)),
                                List.of(new Rtl.Assign(pnI, Rtl.bin("+", Rtl.ref(pnI), Rtl.ulit(1, 4))),
                                        new Rtl.Assign(pnDig, Rtl.ulit(0, 8)),
                                        new Rtl.Goto(q + "x"))));
                List<Rtl.St> digit = new ArrayList<>();
                txStart(digit, new Rtl.Cat(List.of(Rtl.bit(true),
                        Rtl.bin("+", Rtl.ref(pnDig), Rtl.ulit('0', 8)), Rtl.bit(false))));
                digit.add(new Rtl.Assign(pnSt, Rtl.bit(true)));
                digit.addAll(advance);
                Rtl.E emit = Rtl.bin("||", Rtl.bin("||",
                        Rtl.bin("!=", Rtl.ref(pnDig), Rtl.ulit(0, 8)), Rtl.ref(pnSt)),
                        Rtl.bin("==", Rtl.ref(pnI), Rtl.ulit(9, 4)));
                em.body().add(new Rtl.If(emit,
                        List.of(new Rtl.If(new Rtl.Un("!", Rtl.ref(txBusy)), digit, List.of())),
                        advance));
            }
        }
        if (!strings.out.toString().isEmpty() || needPrint)
            rtl.roms.put("msg", strings.out.toByteArray());
    }
}
