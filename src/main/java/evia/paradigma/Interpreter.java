package evia.paradigma;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runs a program graph directly: one block at a time, following the
 * connections and choosing branches at If and loop blocks.
 *
 * <p>Plain variables are the program's globals. Names starting with
 * {@code this.} are fields of the object a class method runs on; a method's
 * parameters are stored as fields of that object as well (see {@link Obj}).
 *
 * <p>Everything the program does outside itself goes through a {@link Host}.
 */
final class Interpreter {
    /**
     * Upper bound on block visits per interpreter, across all call depths.
     */
    static final int MAX_STEPS = 2000000;
    /**
     * Upper bound on nested method calls; constructors count as one level too.
     */
    static final int MAX_DEPTH = 400;
    private static final String NAME = "(?:this\\.)?[A-Za-z_]\\w*";

    /**
     * The embedder's side of a run: it watches blocks run and answers the
     * calls the program makes.
     */
    interface Host {
        /** A top-level block is about to execute. */
        void step(Block b);
        /** Program output. */
        void print(String text);
        /**
         * A prompt for a value.
         * @return the answer, or {@code null} if none was given.
         */
        String input(String varName);
        /** True once the run has been stopped; the program then ends with no warning. */
        boolean cancelled();

        /** A board event from the simulator. No-op by default. */
        default void board(String event) {}
        /** Pace: simulated delay in milliseconds. No-op by default. */
        default void sleep(long ms) {}
    }

    /**
     * A block's code in compiled form: a variable or name, an expression,
     * further argument expressions, and a For loop's init and step.
     */
    record Compiled(String var, Expr expr, List<Expr> args,
                    Assign init, Assign step) {
        /**
         * For blocks without a For setup: init and step are null.
         */
        Compiled(String var, Expr expr, List<Expr> args) {
            this(var, expr, args, null, null);
        }
    }

    /**
     * An assignment in compiled form, as used in a For setup.
     */
    record Assign(String var, Expr expr) {}

    /**
     * (?!=) keeps a comparison like "x == 1" from matching as an assignment. DOTALL lets the
     * expression span lines.
     */
    private static final Pattern ASSIGN =
            Pattern.compile("\\s*((?:this\\.)?[A-Za-z_]\\w*)\\s*=(?!=)(.*)", Pattern.DOTALL);
    private static final Pattern VAR =
            Pattern.compile(NAME);

    /**
     * Turns one block's code into a {@link Compiled}, or throws a
     * {@link FlowException} describing what is wrong.
     */
    static Compiled compile(Block b, String code) {
        return switch (b.type) {
            case START, END, ENTER -> new Compiled(null, null, null);
            case SET -> {
                Matcher m = ASSIGN.matcher(code);
                if (!m.matches()) throw new FlowException("expected  name = expression");
                yield new Compiled(variable(m.group(1)), ExprParser.parse(m.group(2)), null);
            }
            case INPUT -> {
                String name = code.trim();
                if (!VAR.matcher(name).matches()) throw new FlowException("expected a variable name");
                yield new Compiled(variable(name), null, null);
            }
            case MILLIS -> {
                String name = code.trim();
                if (!VAR.matcher(name).matches()) throw new FlowException("expected a variable name");
                yield new Compiled(variable(name), null, null);
            }
            case DIGITAL_READ, ANALOG_READ -> {
                Matcher m = ASSIGN.matcher(code);
                if (!m.matches()) throw new FlowException("expected  name = pin   e.g.  " + b.type.defaultCode);
                yield new Compiled(variable(m.group(1)), ExprParser.parse(m.group(2)), null);
            }
            case PIN_MODE -> {
                List<String> parts = splitTopLevel(code, ',');
                // The size test comes first, so get(1) is only read when there are two parts.
                String mode = parts.size() == 2 ? parts.get(1).trim() : "";
                if (parts.size() != 2 || !BoardSim.MODES.contains(mode))
                    throw new FlowException("expected  pin, OUTPUT   or  pin, INPUT   or  pin, INPUT_PULLUP");
                // The mode sits in the var slot. It is not a variable, so it bypasses variable().
                yield new Compiled(mode, ExprParser.parse(parts.get(0)), null);
            }
            case DIGITAL_WRITE, ANALOG_WRITE -> {
                List<String> parts = splitTopLevel(code, ',');
                if (parts.size() != 2) throw new FlowException("expected  pin, value   e.g.  " + b.type.defaultCode);
                yield new Compiled(null, ExprParser.parse(parts.get(0)),
                        List.of(ExprParser.parse(parts.get(1))));
            }
            case DELAY, UART_OPEN, UART_WRITE, SPI_OPEN, I2C_OPEN -> new Compiled(null, ExprParser.parse(code), null);
            case SENSOR -> {
                Matcher m = ASSIGN.matcher(code);
                String sensor = m.matches() ? m.group(2).trim() : "";
                if (!BoardSim.SENSORS.contains(sensor))
                    throw new FlowException("expected  name = sensor   e.g.  ax = ACCEL_X   (sensors: "
                            + String.join(", ", BoardSim.SENSORS) + ")");
                // The sensor name is stored as a string literal; runGraph casts it back to
                // Expr.Str.
                yield new Compiled(variable(m.group(1)), new Expr.Str(sensor), null);
            }
            case UART_READ -> {
                String name = code.trim();
                if (!VAR.matcher(name).matches()) throw new FlowException("expected a variable name");
                yield new Compiled(variable(name), null, null);
            }
            case SPI_TRANSFER -> {
                Matcher m = ASSIGN.matcher(code);
                if (!m.matches()) throw new FlowException("expected  name = byte   e.g.  " + b.type.defaultCode);
                yield new Compiled(variable(m.group(1)), ExprParser.parse(m.group(2)), null);
            }
            case I2C_WRITE -> {
                List<String> parts = splitTopLevel(code, ',');
                if (parts.size() != 3) throw new FlowException("expected  address, register, value"
                        + "   e.g.  " + b.type.defaultCode);
                yield new Compiled(null, ExprParser.parse(parts.get(0)),
                        List.of(ExprParser.parse(parts.get(1)), ExprParser.parse(parts.get(2))));
            }
            case I2C_READ -> {
                Matcher m = ASSIGN.matcher(code);
                // On no match, parts is empty, so the size check fails before group(1) is read.
                List<String> parts = m.matches() ? splitTopLevel(m.group(2), ',') : List.of();
                if (parts.size() != 2) throw new FlowException("expected  name = address, register"
                        + "   e.g.  " + b.type.defaultCode);
                yield new Compiled(variable(m.group(1)), ExprParser.parse(parts.get(0)),
                        List.of(ExprParser.parse(parts.get(1))));
            }
            case MQTT_CONNECT -> {
                List<String> parts = splitTopLevel(code, ',');
                if (parts.size() != 4) throw new FlowException(
                        "expected  \"network\", \"password\", \"broker\", port"
                                + "   e.g.  " + b.type.defaultCode);
                yield new Compiled(null, ExprParser.parse(parts.get(0)),
                        List.of(ExprParser.parse(parts.get(1)),
                                ExprParser.parse(parts.get(2)),
                                ExprParser.parse(parts.get(3))));
            }
            case MQTT_PUBLISH -> {
                List<String> parts = splitTopLevel(code, ',');
                if (parts.size() != 2) throw new FlowException(
                        "expected  \"topic\", value   e.g.  " + b.type.defaultCode);
                yield new Compiled(null, ExprParser.parse(parts.get(0)),
                        List.of(ExprParser.parse(parts.get(1))));
            }
            case MQTT_SUBSCRIBE -> new Compiled(null, ExprParser.parse(code), null);
            case MQTT_HAS, MQTT_READ -> {
                Matcher m = ASSIGN.matcher(code);
                if (!m.matches()) throw new FlowException(
                        "expected  name = \"topic\"   e.g.  " + b.type.defaultCode);
                yield new Compiled(variable(m.group(1)), ExprParser.parse(m.group(2)), null);
            }
            case PRINT, IF, WHILE, DO_WHILE -> new Compiled(null, ExprParser.parse(code), null);
            case FOR -> {
                List<String> parts = splitTopLevel(code, ';');
                if (parts.size() != 3)
                    throw new FlowException("expected  init; condition; step   e.g.  i = 1; i <= 10; i = i + 1");
                // A blank init or step means none; a blank condition is stored as null and treated
                // as always true.
                Assign init = assignOrNull(parts.get(0), "init");
                Expr cond = parts.get(1).isBlank() ? null : ExprParser.parse(parts.get(1));
                Assign step = assignOrNull(parts.get(2), "step");
                yield new Compiled(null, cond, null, init, step);
            }
            case EXIT -> {
                String name = code.trim();
                if (!BlockDef.isIdentifier(name))
                    throw new FlowException("exit name must be a simple name, e.g. next, done, yes");
                // The exit's name goes in the var slot; runGraph returns it to the caller.
                yield new Compiled(name, null, null);
            }
            case CUSTOM -> {
                Method m = b.method();
                if (m == null) throw new FlowException("class " + b.def.name + " has no method to call");
                // A method name that is set but not found in the class is reported by name.
                if (b.methodName() != null && b.def.method(b.methodName()) == null)
                    throw new FlowException("class " + b.def.name + " has no method '"
                            + b.methodName() + "'");
                if (m.isConstructor()) throw new FlowException("the constructor "
                        + m.qualified() + " runs by itself when the object is created; it can't be called");
                if (!b.objectName().isEmpty() && !BlockDef.isIdentifier(b.objectName()))
                    throw new FlowException("object name '" + b.objectName() + "' must be a simple name");
                // The argument count must equal the parameter count; call relies on this when
                // copying values.
                List<Expr> args = ExprParser.parseList(code);
                int want = m.params.size();
                if (args.size() != want)
                    throw new FlowException(m.qualified() + "("
                            + String.join(", ", m.params) + ") expects " + want
                            + " argument" + (want == 1 ? "" : "s") + ", got " + args.size());
                yield new Compiled(null, null, args);
            }
        };
    }

    private static Assign assignOrNull(String part, String what) {
        if (part.isBlank()) return null;
        Matcher m = ASSIGN.matcher(part);
        if (!m.matches()) throw new FlowException("the " + what + " part must look like  name = expression");
        return new Assign(variable(m.group(1)), ExprParser.parse(m.group(2)));
    }

    /** A board constant can't be used as a variable name. */
    private static String variable(String name) {
        if (BoardSim.isConstant(name))
            throw new FlowException(name + " is a board constant; choose another variable name");
        return name;
    }

    /**
     * Splits {@code s} at {@code sep}, except inside double quotes; inside
     * quotes a backslash keeps the next character with it.
     */
    static List<String> splitTopLevel(String s, char sep) {
        List<String> out = new ArrayList<>();
        StringBuilder cur = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            // A backslash escapes only inside quotes, and only when a character follows. The pair
            // is kept as is, so an escaped quote does not end the quoted part.
            if (ch == '\\' && quoted && i + 1 < s.length()) {
                cur.append(ch).append(s.charAt(++i));
                continue;
            }
            // Quote characters stay in the output parts; only the separator is removed.
            if (ch == '"') quoted = !quoted;
            if (ch == sep && !quoted) { out.add(cur.toString()); cur.setLength(0); }
            else cur.append(ch);
        }
        // The last part is always added, so "a," splits into "a" and an empty part. An input
        // without the separator gives one part.
        out.add(cur.toString());
        return out;
    }

    /** {@code null} when {@code code} compiles; otherwise the message. */
    static String check(Block b, String code) {
        try { compile(b, code); return null; }
        catch (FlowException e) { return e.getMessage(); }
    }

    /**
     * Checks every class and compiles every block, returning the top-level
     * Start — or throwing a {@link FlowException} that names the block at
     * fault where there is one.
     */
    static Block prepare(Library lib) {
        for (BlockDef d : lib.defs()) {
            if (d.callable().isEmpty())
                throw new FlowException("class " + d.name + " has no method that can be called");
            Set<String> names = new HashSet<>();
            for (Method m : d.methods) {
                if (!BlockDef.isIdentifier(m.name))
                    throw new FlowException("method name '" + m.name + "' of class "
                            + d.name + " must be a simple name");
                if (!names.add(m.name))
                    throw new FlowException("class " + d.name + " has two methods named " + m.name);
                if (m.isConstructor() && !m.params.isEmpty())
                    throw new FlowException("the constructor " + m.qualified() + " can't have parameters");
                List<Block> enters = m.body.getBlocks().stream()
                        .filter(b -> b.type == BlockType.ENTER).toList();
                if (enters.size() != 1)
                    throw new FlowException(enters.isEmpty() ? null : enters.get(1),
                            "method " + m.qualified() + " needs exactly one Enter block");
                if (m.exitNames().isEmpty())
                    throw new FlowException(enters.get(0),
                            "method " + m.qualified() + " has no Exit block");
                compileAll(m.body.getBlocks());
                computeLoopBodies(m.body.getBlocks());
            }
            // Cleared so a repeated prepare does not append to the old list. Entries stay
            // index-aligned with fields.
            d.fieldInits.clear();
            Set<String> fieldNames = new HashSet<>();
            for (BlockDef.Field f : d.fields) {
                if (!BlockDef.isIdentifier(f.name()))
                    throw new FlowException("field name '" + f.name() + "' of class "
                            + d.name + " must be a simple name");
                if (!fieldNames.add(f.name()))
                    throw new FlowException("class " + d.name + " declares field " + f.name() + " twice");
                try {
                    // A blank initial value means 0.
                    d.fieldInits.add(ExprParser.parse(f.init().isBlank() ? "0" : f.init()));
                } catch (FlowException e) {
                    throw new FlowException("initial value of field "
                            + d.name + "." + f.name() + ": " + e.getMessage());
                }
            }
            // Object names are checked across all methods of one class together, separately from
            // the main program.
            List<Block> all = new ArrayList<>();
            for (Method m : d.methods) all.addAll(m.body.getBlocks());
            checkObjectNames(all);
        }
        // Main is compiled after all classes have passed their checks.
        compileAll(lib.main.getBlocks());
        computeLoopBodies(lib.main.getBlocks());
        checkObjectNames(lib.main.getBlocks());
        Block start = null;
        for (Block b : lib.main.getBlocks()) if (b.type == BlockType.START) {
            if (start != null) throw new FlowException(b, "more than one Start block");
            start = b;
        }
        if (start == null) throw new FlowException("no Start block - drag one from the palette");
        return start;
    }

    /**
     * Records for each loop block its body: every block reachable from the
     * loop's first body block without passing through the loop itself.
     */
    static void computeLoopBodies(List<Block> blocks) {
        for (Block loop : blocks) {
            if (!loop.type.isLoop()) continue;
            Set<Block> body = new HashSet<>();
            Deque<Block> todo = new ArrayDeque<>();
            // A self-connected loop gets an empty body; runGraph recognises its passes through the
            // selfPass flag instead.
            if (loop.next[0] != null && loop.next[0] != loop) todo.push(loop.next[0]);
            while (!todo.isEmpty()) {
                Block b = todo.pop();
                // The walk stops at the loop itself, so blocks reached only by going back through
                // the loop are not in its body. Anything reachable from the body without the loop
                // is included, even past a later exit.
                if (b == loop || !body.add(b)) continue;
                for (Block n : b.next) if (n != null) todo.push(n);
            }
            loop.loopBody = body;
        }
    }

    /** An object name must refer to the same class everywhere it is used. */
    private static void checkObjectNames(List<Block> blocks) {
        Map<String, BlockDef> classOf = new HashMap<>();
        for (Block b : blocks) if (b.def != null && !b.objectName().isEmpty()) {
            // The first class seen for a name wins; any later block naming the same object with
            // another class is at fault.
            BlockDef prev = classOf.putIfAbsent(b.objectName(), b.def);
            if (prev != null && prev != b.def)
                throw new FlowException(b, "object " + b.objectName()
                        + " is a " + prev.name + " elsewhere, not a " + b.def.name);
        }
    }

    private static void compileAll(List<Block> blocks) {
        for (Block b : blocks)
            try { b.compiled(); } catch (FlowException e) { throw new FlowException(b, e.getMessage()); }
    }

    /** One use of a class, persisting across calls: fields and child objects. */
    private static final class Obj {
        final Map<String, Object> fields = new HashMap<>();
        final Map<Object, Obj> children = new HashMap<>();
    }

    /** End reached: the whole flow stops here. */
    private static final class Halt extends RuntimeException {
        Halt() {
            // No message, no cause, no suppression and no stack trace. Throwing it only unwinds
            // the flow.
            super(null, null, false, false); // flow control, not an error
        }
    }

    /**
     * Where a piece of code is running: plain names are the program's
     * globals, "this." names are fields of {@code obj}.
     */
    private final class Scope implements Expr.Env {
        final Obj obj;
        final Method method; // null in plain top-level code

        Scope(Obj obj, Method method) {
            this.obj = obj;
            this.method = method;
        }

        @Override
        public Object get(String name) {
            if (name.startsWith("this.")) {
                requireObject();
                // An unset field reads as 0.0, while an unknown global is an error. substring(5)
                // drops the "this." prefix.
                return obj.fields.getOrDefault(name.substring(5), 0.0);
            }
            Object v = globals.get(name);
            // A global of the same name is looked up first. variable() keeps compiled blocks from
            // assigning board constant names.
            if (v == null) v = BoardSim.constant(name);
            if (v == null) throw new FlowException("undefined variable '" + name + "'");
            return v;
        }

        void set(String name, Object value) {
            if (name.startsWith("this.")) {
                requireObject();
                obj.fields.put(name.substring(5), value);
            } else {
                globals.put(name, value);
            }
        }

        private void requireObject() {
            if (method == null)
                throw new FlowException("'this' can only be used inside a class method");
        }
    }

    /**
     * Insertion-ordered, so variables() lists globals in the order they were first set.
     */
    private final Map<String, Object> globals = new LinkedHashMap<>();
    private int steps;
    // The simulated board of the current run.
    private BoardSim board;

    /**
     * Collects the bytes the board sends over the UART into lines and prints
     * each line at \n; a pending line is flushed before other output or input.
     */
    private static final class SerialHost implements Host {
        private final Host inner;
        private final StringBuilder line = new StringBuilder();

        SerialHost(Host inner) {
            this.inner = inner;
        }

        void tx(int b) {
            // Byte 10 ends a line and 13 is dropped, so both \n and \r\n line endings work. Bytes
            // outside printable ASCII 32..126 show as '.'.
            if (b == 10) flush();
            else if (b != 13) line.append(b >= 32 && b <= 126 ? (char) b : '.');
        }

        void flush() {
            if (line.length() > 0) {
                inner.print(line.toString());
                line.setLength(0);
            }
        }

        @Override public void step(Block b) { inner.step(b); }

        /**
         * Output from print and input is kept in order with the serial lines.
         */
        @Override public void print(String text) {
            // A pending serial line came first, so it is printed first.
            flush();
            inner.print(text);
        }

        @Override public String input(String varName) {
            flush();
            return inner.input(varName);
        }

        @Override public boolean cancelled() { return inner.cancelled(); }

        @Override public void board(String event) { inner.board(event); }
        @Override public void sleep(long ms) { inner.sleep(ms); }
    }

    /**
     * Runs from {@code start} until End, a dead end or a stop. All output goes
     * through the host.
     */
    void run(Block start, Host real) {
        SerialHost host = new SerialHost(real);
        // Each run gets a new board whose UART output goes through the line-collecting host.
        board = new BoardSim(host::board, host::tx);
        try {
            runGraph(start, new Scope(new Obj(), null), 0, host);
        } catch (Halt halt) {
            // explicit End reached: end silently
        } finally {
            // In finally, so a partial serial line is still printed when the run ends by error.
            host.flush();
        }
    }

    /**
     * Walks the graph from {@code entry} until an Exit (returns the exit's
     * name) or, in top-level code, a dead end (warns and returns
     * {@code null}). End and a stop throw {@link Halt}.
     */
    private String runGraph(Block entry, Scope scope, int depth, Host host) {
        Block cur = entry;
        // A loop is "returned to" when cur is the loop and prev lies in its body. With prev null
        // at entry, the first visit is always the first pass, which runs a For's init or a
        // Do-While body without a test.
        Block prev = null;  // the block `cur` was reached from; null at entry
        boolean selfPass = false;  // the previous pass was a self-edge: run the body again
        while (true) {
            // Cancellation is polled before every block, including blocks inside method bodies, so
            // a stop ends even a deep call chain silently.
            if (host.cancelled()) throw new Halt();
            // One counter covers every block visit at all depths, method bodies included. It
            // counts visits, not time.
            if (++steps > MAX_STEPS) {
                throw new FlowException(cur, "step limit exceeded (infinite loop?)");
            }
            // Only top-level blocks are reported to the host.
            if (depth == 0) host.step(cur);
            Block nxt;
            try {
                Compiled c = cur.compiled();
                // End is checked before anything else and throws Halt. That unwinds every method
                // level and ends the whole program, not just the method.
                if (cur.type == BlockType.END) throw new Halt();
                if (cur.type == BlockType.EXIT) return c.var();
                // True when we are back at a loop from one of its body blocks:
                // either the previous pass was a self-edge, or we arrived from
                // a block of its precomputed body.
                boolean nextPass = selfPass
                        || (prev != null && cur.loopBody.contains(prev));
                selfPass = false;
                nxt = switch (cur.type) {
                    case START, ENTER -> cur.next[0];
                    // Unreachable: End and Exit have already left the loop above.
                    case END, EXIT -> throw new IllegalStateException();
                    case SET -> { scope.set(c.var(), Expr.eval(c.expr(), scope)); yield cur.next[0]; }
                    case INPUT -> {
                        String s = host.input(c.var());
                        // A null answer after a stop ends quietly; a null without a stop is an
                        // error.
                        if (s == null) {
                            if (host.cancelled()) throw new Halt();
                            throw new FlowException("input cancelled");
                        }
                        Object v;
                        // Input that parses as a double after trimming is stored as a number,
                        // including "NaN" and "Infinity". Anything else is kept as the untrimmed
                        // string.
                        try { v = Double.parseDouble(s.trim()); }
                        catch (NumberFormatException e) { v = s; }
                        scope.set(c.var(), v);
                        yield cur.next[0];
                    }
                    case MILLIS -> {
                        scope.set(c.var(), (double) board.millis());
                        yield cur.next[0];
                    }
                    case DIGITAL_READ -> {
                        scope.set(c.var(), board.digitalRead(pinOf(c.expr(), scope)));
                        yield cur.next[0];
                    }
                    case ANALOG_READ -> {
                        scope.set(c.var(), board.analogRead(pinOf(c.expr(), scope)));
                        yield cur.next[0];
                    }
                    case PIN_MODE -> {
                        board.pinMode(pinOf(c.expr(), scope), c.var());
                        yield cur.next[0];
                    }
                    case DIGITAL_WRITE -> {
                        board.digitalWrite(pinOf(c.expr(), scope), Expr.num(Expr.eval(c.args().get(0), scope)));
                        yield cur.next[0];
                    }
                    case ANALOG_WRITE -> {
                        board.analogWrite(pinOf(c.expr(), scope), Expr.num(Expr.eval(c.args().get(0), scope)));
                        yield cur.next[0];
                    }
                    case DELAY -> {
                        double ms = Expr.num(Expr.eval(c.expr(), scope));
                        // Zero and negative delays are skipped. The value is truncated, e.g. 2.9
                        // gives 2 ms on both the board clock and the host pace.
                        if (ms > 0) {
                            board.delay((long) ms);
                            host.sleep((long) ms);
                        }
                        yield cur.next[0];
                    }
                    case UART_OPEN -> {
                        board.uartOpen(Expr.num(Expr.eval(c.expr(), scope)));
                        yield cur.next[0];
                    }
                    case UART_WRITE -> {
                        board.uartWrite(Expr.num(Expr.eval(c.expr(), scope)));
                        yield cur.next[0];
                    }
                    case SPI_OPEN -> {
                        board.spiOpen(Expr.num(Expr.eval(c.expr(), scope)));
                        yield cur.next[0];
                    }
                    case I2C_OPEN -> {
                        board.i2cOpen(Expr.num(Expr.eval(c.expr(), scope)));
                        yield cur.next[0];
                    }
                    case SENSOR -> {
                        scope.set(c.var(), board.sensor(((Expr.Str) c.expr()).value()));
                        yield cur.next[0];
                    }
                    case UART_READ -> {
                        scope.set(c.var(), board.uartRead());
                        yield cur.next[0];
                    }
                    case SPI_TRANSFER -> {
                        scope.set(c.var(), board.spiTransfer(Expr.num(Expr.eval(c.expr(), scope))));
                        yield cur.next[0];
                    }
                    case I2C_WRITE -> {
                        board.i2cWrite(Expr.num(Expr.eval(c.expr(), scope)),
                                Expr.num(Expr.eval(c.args().get(0), scope)),
                                Expr.num(Expr.eval(c.args().get(1), scope)));
                        yield cur.next[0];
                    }
                    case I2C_READ -> {
                        scope.set(c.var(), board.i2cRead(
                                Expr.num(Expr.eval(c.expr(), scope)),
                                Expr.num(Expr.eval(c.args().get(0), scope))));
                        yield cur.next[0];
                    }
                    case MQTT_CONNECT -> {
                        board.mqttConnect(Expr.str(Expr.eval(c.expr(), scope)),
                                Expr.str(Expr.eval(c.args().get(0), scope)),
                                Expr.str(Expr.eval(c.args().get(1), scope)),
                                Expr.num(Expr.eval(c.args().get(2), scope)));
                        yield cur.next[0];
                    }
                    case MQTT_PUBLISH -> {
                        board.mqttPublish(Expr.str(Expr.eval(c.expr(), scope)),
                                Expr.eval(c.args().get(0), scope));
                        yield cur.next[0];
                    }
                    case MQTT_SUBSCRIBE -> {
                        board.mqttSubscribe(Expr.str(Expr.eval(c.expr(), scope)));
                        yield cur.next[0];
                    }
                    case MQTT_HAS -> {
                        scope.set(c.var(), board.mqttHas(Expr.str(Expr.eval(c.expr(), scope))));
                        yield cur.next[0];
                    }
                    case MQTT_READ -> {
                        scope.set(c.var(), board.mqttRead(Expr.str(Expr.eval(c.expr(), scope))));
                        yield cur.next[0];
                    }
                    case PRINT -> {
                        host.print(Expr.str(Expr.eval(c.expr(), scope)));
                        yield cur.next[0];
                    }
                    case IF -> Expr.truthy(Expr.eval(c.expr(), scope)) ? cur.next[0] : cur.next[1];
                    case WHILE -> test(cur, c, scope);
                    // A Do-While runs its body on the first arrival and tests only when coming
                    // back from the body.
                    case DO_WHILE -> nextPass ? test(cur, c, scope) : body(cur);
                    case FOR -> {
                        // First pass runs init, later passes run step; the
                        // test follows either way.
                        Assign a = nextPass ? c.step() : c.init();
                        if (a != null) scope.set(a.var(), Expr.eval(a.expr(), scope));
                        yield test(cur, c, scope);
                    }
                    // A block of a user class calls one of its methods on the
                    // object behind this block, then takes the connection
                    // belonging to the exit it reached.
                    case CUSTOM -> call(cur, c, scope, depth, host);
                };
            } catch (FlowException e) {
                // An error that names no block is blamed on the current one.
                if (e.block == null) e.block = cur;
                throw e;
            }
            // A missing connection ends top-level code with a warning; inside
            // a method it is an error.
            if (nxt == null) {
                // Top level ends with a printed warning and returns null. A method body must
                // always reach an Exit.
                if (scope.method == null) {
                    host.print("(warning: " + cur.title()
                            + " block has no outgoing connection - program ends)");
                    return null;
                }
                throw new FlowException(cur, "method " + scope.method.qualified()
                        + ": this path ends without reaching an Exit block");
            }
            // A loop connected to itself: the next visit counts as a return from its body.
            if (nxt == cur && cur.type.isLoop()) selfPass = true;
            prev = cur;
            cur = nxt;
        }
    }

    private static int pinOf(Expr e, Scope scope) {
        return BoardSim.pin(Expr.num(Expr.eval(e, scope)));
    }

    /** A loop's test: out on a falsy condition — a null condition is always true (for(;;)). */
    private Block test(Block loop, Compiled c, Scope scope) {
        // When there is no body connection, body() returns the loop itself, so the loop keeps
        // testing on each revisit until the condition fails or the step limit is hit.
        boolean go = c.expr() == null || Expr.truthy(Expr.eval(c.expr(), scope));
        return go ? body(loop) : loop.next[1];
    }

    private static Block body(Block loop) {
        return loop.next[0] != null ? loop.next[0] : loop;
    }

    /**
     * Calls one method on the object behind {@code inst}: arguments in the
     * caller's scope, the body in its own, and the connection out is the one
     * under the exit reached. An unnamed block keeps its own object; named
     * blocks share the object of that name.
     */
    private Block call(Block inst, Compiled c, Scope scope, int depth, Host host) {
        // depth is the caller's level; the method body runs one level deeper.
        if (depth + 1 > MAX_DEPTH)
            throw new FlowException(inst, "too many nested method calls (endless recursion?)");
        Method m = inst.method();
        // An unnamed block uses the Block object as its key, so every such block keeps a separate
        // object. Named blocks share the String key; the "obj:" prefix keeps the two kinds of key
        // apart.
        Object key = inst.objectName().isEmpty() ? inst : "obj:" + inst.objectName();
        // Children hang off the caller's object, so the same name inside two different objects
        // refers to two different child objects.
        Obj obj = scope.obj.children.get(key);
        // The new object is registered before construction. A call from the constructor that comes
        // back through this block therefore finds it and does not construct it again.
        if (obj == null) { // first use: the one-time construction
            obj = new Obj();
            scope.obj.children.put(key, obj);
            construct(inst, obj, depth, host);
        }
        // Arguments are evaluated in the caller's scope.
        List<Object> values = new ArrayList<>();
        for (Expr arg : c.args()) values.add(Expr.eval(arg, scope));

        // Parameters overwrite fields of the same name and stay set after the call returns. This
        // works because compile checked that the argument count equals params.size().
        for (int i = 0; i < m.params.size(); i++) obj.fields.put(m.params.get(i), values.get(i));
        String exit = runGraph(m.enter(), new Scope(obj, m), depth + 1, host);

        // A negative index means the reached exit has no port on this block.
        int port = inst.portIndex(exit);
        if (port < 0) throw new FlowException(inst, "unknown exit '" + exit + "'");
        Block nxt = inst.next[port];
        // Inside a method a null is returned, and runGraph then reports the caller's path as
        // ending without an Exit.
        if (nxt == null && scope.method == null) {
            host.print("(warning: exit '" + exit + "' of " + m.qualified()
                    + " is not connected - program ends)");
            throw new Halt();
        }
        return nxt;
    }

    /**
     * Gives a new object its fields' initial values, then runs the class's
     * constructor, if it has one.
     */
    private void construct(Block inst, Obj obj, int depth, Host host) {
        BlockDef d = inst.def;
        Method ctor = d.constructor();
        // Field initializers need a non-null method so that "this." passes requireObject. When
        // there is no constructor, the called method stands in.
        Scope self = new Scope(obj, ctor != null ? ctor : inst.method());
        for (int i = 0; i < d.fields.size(); i++) {
            BlockDef.Field f = d.fields.get(i);
            try {
                // Initializers run in declaration order into the same object. A later field can
                // read an earlier one via "this."; reading a not-yet-set field gives 0.0.
                obj.fields.put(f.name(), Expr.eval(d.fieldInits.get(i), self));
            } catch (FlowException e) {
                throw new FlowException(inst, "initial value of field "
                        + d.name + "." + f.name() + ": " + e.getMessage());
            }
        }
        if (ctor == null) return;
        // The constructor body is one level deeper, like a method call.
        if (depth + 1 > MAX_DEPTH)
            throw new FlowException(inst, "too many nested method calls (endless recursion?)");
        runGraph(ctor.enter(), new Scope(obj, ctor), depth + 1, host);
    }

    /** The program's global variables. */
    Map<String, Object> variables() {
        return globals;
    }
}
