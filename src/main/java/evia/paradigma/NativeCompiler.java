/*
 * Lowers a Paradigma program to NativeLang source text, then has NativeLang compile it with the
 * bundled runtime sources, links the result and writes an ELF image. compile calls lower, which
 * works in two phases. First it names the classes and collects the program variables, each class's
 * slot names and the objects each graph calls into shared maps. Then it emits text through line
 * into one buffer: variables, main, each class's code, the main graph's lazy getters and
 * program_run. Offsets and getters read the collected maps, so collection must finish before any
 * emission. Graph writes one block graph as labels and gotos, and FAST switches all emitted code
 * between float numbers and the 64-bit values of the safe runtime.
 */
package evia.paradigma;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Translates a Paradigma program into a native executable: the program is
 * lowered onto {@link NativeLang} source, compiled together with the bundled
 * runtime sources, linked and written out as an ELF image.
 */
final class NativeCompiler {

    /**
     * Supplies the class definitions and the main canvas that every phase walks.
     */
    private final Library lib;
    /**
     * Copied from the target once. It selects float variables, loadf/storef and fast.er, versus
     * 64-bit values, UNDEF initialisation and safe.er.
     */
    private final boolean FAST;

    private NativeCompiler(Library lib, Target target) {
        this.lib = lib;
        this.FAST = target.fast();
    }

    /** The compiled program: the bytes to install and the lowered source (for inspection). */
    record Result(byte[] executable, String lowered) {}

    /**
     * Every emitted line is appended here, and lower returns the whole buffer; compile builds a
     * fresh instance for each program.
     */
    private final StringBuilder out = new StringBuilder();
    /**
     * Insertion order follows lib.defs(), so classes are emitted in definition order.
     */
    private final Map<BlockDef, String> className = new LinkedHashMap<>();     // ordered: def
    /** Program variable names, sorted. */
    private final Set<String> globals = new TreeSet<>();
    /** Ordered slot names of each class: fields, method parameters and other this. names. */
    private final Map<BlockDef, List<String>> fields = new HashMap<>();
    /** Objects owned by each class (null: the main graph), by member name. */
    private final Map<BlockDef, LinkedHashMap<String, BlockDef>> children = new HashMap<>();

    /**
     * The three sources are added in a fixed order: common.er, then fast.er or safe.er to match
     * the target's FAST choice, then the lowered program under the name "program". NativeLang
     * compiles from the entry function main.
     */
    static Result compile(Library lib, Target t) {
        Interpreter.prepare(lib);
        NativeCompiler c = new NativeCompiler(lib, t);
        String program = c.lower();
        NativeLang l = new NativeLang();
        l.add(read("common.er"), "common.er");
        l.add(read(t.fast() ? "fast.er" : "safe.er"), t.fast() ? "fast.er" : "safe.er");
        l.add(program, "program");
        NativeAsm asm = l.compile("main");
        // The data address is computed from the compiled code size, so linking can only happen
        // after compilation; the image starts at _start.
        NativeAsm.Linked linked = asm.link(NativeElf.codeAddr(), NativeElf.dataAddr(asm.code.size()), "_start");
        return new Result(NativeElf.write(linked), program);
    }

    /** Loads a bundled runtime source from the native/ resources. */
    static String read(String name) {
        // A relative name, so the resource is looked up under native/ beside this class's package.
        try (InputStream in = NativeCompiler.class.getResourceAsStream("native/" + name)) {
            // A missing resource fails with IllegalStateException; read errors are rethrown
            // unchecked.
            if (in == null) throw new IllegalStateException("native/" + name + " is missing from the application");
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) { throw new UncheckedIOException(e); }
    }

    private void line(String s) { out.append(s).append('\n'); }

    /**
     * Emits the whole lowered program: the program variables, main, the code
     * of each class, the lazy getters of the main graph's objects and the main
     * graph itself.
     */
    private String lower() {
        // Class names are made unique against each other by appending the def id.
        Set<String> used = new HashSet<>();
        // Each class gets "c_" plus its sanitized name. A clash appends the def id: two classes
        // both named Motor become c_Motor and c_Motor_<id of the second>. The suffixed name is
        // also recorded.
        for (BlockDef d : lib.defs()) {
            String n = "c_" + sanitize(d.name);
            if (!used.add(n)) n = n + "_" + d.id;
            used.add(n);
            className.put(d, n);
        }

        // Main is scanned with no owner, so any this. name in it throws, and all its variables
        // become globals.
        collectNames(lib.main.getBlocks(), null);
        // For each class, its name set is registered in fieldsOf before its bodies are scanned,
        // because addName adds this. names to that set.
        for (BlockDef d : lib.defs()) {
            // Slot order: declared fields, method parameters, then other this. names in first-use order.
            LinkedHashSet<String> f = new LinkedHashSet<>();
            // The LinkedHashSet keeps the first position of a name. A parameter that shares a
            // field's name therefore shares that field's slot.
            for (BlockDef.Field x : d.fields) f.add(x.name());
            for (Method m : d.methods) f.addAll(m.params);
            // Must come before the collectNames calls below, which look the set up through
            // fieldsOf.
            fieldsOf.put(d, f);

            for (Method m : d.methods) collectNames(m.body.getBlocks(), d);
            for (Expr e : d.fieldInits) collectExpr(e, d, null);
            // Frozen into a list here: a name's index times 8 becomes its byte offset.
            fields.put(d, new ArrayList<>(f));
        }
        // Main graph objects are keyed "o<block id>" when anonymous and "obj_<name>" when named.
        children.put(null, objectMembers(lib.main, "o", new LinkedHashSet<>(), null));
        // One named set is shared across all of a class's methods, so an object name used in
        // several methods gives one slot. Anonymous calls get "o_<method>_<block id>".
        for (BlockDef d : lib.defs()) {
            LinkedHashMap<String, BlockDef> all = new LinkedHashMap<>(); Set<String> named = new LinkedHashSet<>();
            for (Method m : d.methods) all.putAll(objectMembers(m.body, "o_" + sanitize(m.name) + "_", named, null));
            children.put(d, all);
        }
        // The program's variables.
        String type = FAST ? "float" : "int";
        line("// ---- program variables");
        // The names come from a TreeSet, so variables are declared in sorted order.
        for (String g : globals) line("var v_" + g + ": " + type + ";");
        // An m_ slot that still reads 0 means its object has not been created yet (see the getters
        // below).
        for (String m : children.get(null).keySet()) line("var m_" + m + ": int;");
        line("");
        line("fn main() {");
        line("    runtime_init();");
        // In safe mode each global starts as UNDEF before the program graph runs.
        if (!FAST) for (String g : globals) line("    v_" + g + " = UNDEF;");
        line("    program_run();");
        line("    exit_program(0);");
        line("}");

        // Classes.
        for (BlockDef d : lib.defs()) classCode(d);
        // Lazy getters of the objects used by the main graph.
        for (Map.Entry<String, BlockDef> e : children.get(null).entrySet()) {
            // Each getter creates its object with the class's _new on first call, caches it in
            // m_<member> and returns the cached object afterwards.
            line("");
            line("fn get_main_" + e.getKey() + "(): int {");
            line("    if (m_" + e.getKey() + " == 0) { m_" + e.getKey() + " = " + className.get(e.getValue()) + "_new(); }");
            line("    return m_" + e.getKey() + ";");
            line("}");
        }

        // The program's graph.
        line("");
        // The main graph is written as the body of program_run, which main calls once.
        line("fn program_run() {");
        Block start = null;
        // If several START blocks exist, the last one in getBlocks order is taken as the entry.
        for (Block b : lib.main.getBlocks()) if (b.type == BlockType.START) start = b;
        // Null owner and null class mark the main graph: END jumps to done and this. is rejected.
        new Graph(null, null).write(start);
        line("}");
        return out.toString();
    }

    /**
     * Working name sets per class, grown while names are collected; fields holds the ordered lists
     * made from them.
     */
    private final Map<BlockDef, LinkedHashSet<String>> fieldsOf = new HashMap<>();

    /**
     * Each slot is 8 bytes. For slots [speed, x], x lies at offset 8. An unknown name throws
     * instead of producing an offset.
     */
    private int offset(BlockDef d, String field) {
        int i = fields.get(d).indexOf(field);
        if (i < 0) throw new IllegalStateException("no field " + field + " in " + d.name);
        return 8 * i;
    }

    /**
     * Object slots follow all the field slots. With 3 field slots, the second child is at 8 * (3 +
     * 1) = 32.
     */
    private int childOffset(BlockDef d, String member) {
        int i = new ArrayList<>(children.get(d).keySet()).indexOf(member);
        return 8 * (fields.get(d).size() + i);
    }

    /** Emits a class's constructor, the getters of its objects and its methods. */
    private void classCode(BlockDef d) {
        String cn = className.get(d);
        // One 8-byte slot per field name and per owned object. Max(size, 8) keeps the allocation
        // at least 8 bytes, so a class with neither still allocates 8.
        int size = 8 * (fields.get(d).size() + children.get(d).size());
        line("");
        line("// ---- class " + comment(d.name));
        line("fn " + cn + "_new(): int {");
        line("    var self = alloc(" + Math.max(size, 8) + ");");
        Method ctor = d.constructor();
        // Initial values are compiled in the constructor's context, or in the first method's
        // context when there is no constructor; only the owner differs, and it affects error
        // messages.
        Graph w = new Graph(ctor != null ? ctor : d.methods.get(0), d);
        // fieldInits is paired by index with fields, and the fields are initialised in declaration
        // order.
        for (int i = 0; i < d.fields.size(); i++) {
            BlockDef.Field f = d.fields.get(i);
            Expr e = d.fieldInits.get(i);
            int off = offset(d, f.name());
            // In FAST mode a text initial value throws through needNumber during compilation.
            if (FAST) {
                line("    storef(self + " + off + ", " + w.fastNum(e, null) + ");");
            } else if (!(e instanceof Expr.Num) && !(e instanceof Expr.Str)) {
                // A computed initial value names its field in run-time error messages.
                line("    err_prefix = " + string("initial value of field " + d.name + "." + f.name() + ": ") + ";");
                // err_prefix is cleared right after the store, so only this computed value is
                // labelled.
                line("    store64(self + " + off + ", " + w.expr(e, null) + ");");
                line("    err_prefix = 0;");
            } else {
                // Literals are stored without a prefix.
                line("    store64(self + " + off + ", " + w.expr(e, null) + ");");
            }
        }
        // The constructor runs after all fields are set. Each argument is loaded from the
        // parameter's own slot, so a parameter that shares a field's name receives that field's
        // initial value.
        if (ctor != null) {
            StringBuilder args = new StringBuilder("self");
            for (String p : ctor.params) args.append(", ").append(FAST ? "loadf" : "load64").append("(self + ").append(offset(d, p)).append(")");
            line("    " + cn + "_m_" + ctor.name + "(" + args + ");");
        }
        line("    return self;");
        line("}");
        // One lazy getter per owned object. It loads the object slot, creates the object on first
        // use and stores it back, so later calls return the same object.
        for (Map.Entry<String, BlockDef> o : children.get(d).entrySet()) {
            int off = childOffset(d, o.getKey());
            line("");
            line("fn " + cn + "_get_" + o.getKey() + "(self): int {");
            line("    var o = load64(self + " + off + ");");
            line("    if (o == 0) {");
            line("        o = " + className.get(o.getValue()) + "_new();");
            line("        store64(self + " + off + ", o);");
            line("    }");
            line("    return o;");
            line("}");
        }

        for (Method m : d.methods) {
            // Parameters are named p_<name>. In FAST mode they are typed float; the return value
            // is always the int exit index.
            StringBuilder sig = new StringBuilder("fn " + cn + "_m_" + m.name + "(self");
            for (String p : m.params) sig.append(", p_").append(p).append(FAST ? ": float" : "");
            line("");
            // The comment lists the exits in the order whose indexes EXIT blocks return.
            line("// " + comment(m.qualified()) + "; exits: " + String.join(", ", m.exitNames()));
            line(sig + "): int {");
            // A method returns its exit index from EXIT after leave(). An END block ends the
            // whole program, as in the interpreter.
            line("    enter();");
            // Parameters are copied into their slots, so the body reads them through this.<name>
            // like any other slot.
            for (String p : m.params) line("    " + (FAST ? "storef" : "store64") + "(self + " + offset(d, p) + ", p_" + p + ");");
            new Graph(m, d).write(m.enter());
            line("}");
        }
    }

    // ---------------- block graphs ----------------

    private final class Graph {
        /**
         * Non-null for methods, and also for the constructor context used by field initial values.
         */
        final Method owner;                  // null for the main graph
        /**
         * Null in main, which makes every this. access throw a FlowException.
         */
        final BlockDef cls;

        Graph(Method owner, BlockDef cls) { this.owner = owner; this.cls = cls; }

        /**
         * Numbers the temporaries of each call (t<n>_o, t<n>_a<i>) so names stay unique within one
         * graph.
         */
        private int temp;

        /** Kinds of fast expression values. */
        static final int NUM = 0, BOOL = 1, TEXT = 2;

        void stmt(String s) { line("    " + s); }

        /**
         * A depth-first walk from entry collects the reachable blocks; only they get labels, in
         * discovery order. Null edges are skipped here and become missing-edge code in target.
         */
        void write(Block entry) {
            // Declared once per graph, because every CUSTOM dispatch reads and writes it.
            stmt("var rt_x = 0;");   // exit index returned by the last method call
            // One label per reachable block; edges are gotos.
            Set<Block> seen = new LinkedHashSet<>(); Deque<Block> todo = new ArrayDeque<>(List.of(entry));
            // Adding to seen stops cycles, so loops are visited only once.
            while (!todo.isEmpty()) { Block b = todo.pop(); if (!seen.add(b)) continue; for (Block n : b.next) if (n != null) todo.push(n); }
            stmt("goto B" + entry.id + ";");
            for (Block b : seen) block(b);
            // END blocks and unconnected edges in main jump here, and execution falls off the end
            // of program_run.
            if (owner == null) line("label done:");              // shared end of main
        }

        void block(Block b) {
            Interpreter.Compiled c = b.compiled();
            line("label B" + b.id + ":   // " + comment(describe(b)));
            switch (b.type) {
                // START and ENTER only pass control along port 0.
                case START, ENTER -> go(b, 0);
                case SET -> { assign(c.var(), value(c.expr(), b), b); go(b, 0); }
                case PRINT -> { print(c.expr(), b); go(b, 0); }
                // The variable's name is passed as the prompt text.
                case INPUT -> { assign(c.var(), (FAST ? "input_num(" : "input(") + string(c.var()) + ")", b); go(b, 0); }
                case DELAY -> { stmt((FAST ? "delay(" : "delay_v(") + value(c.expr(), b) + ");"); go(b, 0); }
                case MILLIS -> { assign(c.var(), FAST ? "millis()" : "millis_v()", b); go(b, 0); }
                // Port 0 is the true branch; a false condition falls through to port 1.
                case IF -> { stmt("if (" + cond(c.expr(), b) + ") { " + target(b, 0) + " }"); stmt(target(b, 1)); }
                // In a method, END exits the whole program at once instead of returning to the
                // caller.
                case END -> stmt(owner == null ? "goto done;" : "exit_program(0);");   // End in a method ends the whole program
                // leave() pairs with the enter() at the method's start. The returned number is the
                // exit's index in owner.exitNames(): with exits [done, fail], EXIT 'fail' returns
                // 1.
                case EXIT -> { stmt("leave();"); stmt("return " + owner.exitNames().indexOf(c.var()) + ";   // exit '" + comment(c.var()) + "'"); }
                case CUSTOM -> {
                    call(b, c);
                    // With one exit the exit index is ignored. Otherwise port i is taken when rt_x
                    // equals i, and any other value fails at run time.
                    if (b.next.length == 1) go(b, 0);
                    else {
                        // dispatch on the exit index the method returned
                        for (int i = 0; i < b.next.length; i++)
                            stmt("if (rt_x == " + i + ") { " + target(b, i) + " }");
                        stmt("fail(\"bad exit index\");");
                    }
                }
                case FOR, WHILE, DO_WHILE -> loop(b, c);
                // Blocks other than those handled above, such as board blocks, are rejected during
                // compilation with a message naming the block type.
                default -> throw b.type == BlockType.SENSOR
                        ? new FlowException(b, "the Phone Sensor block reads a phone's sensors: choose Language Android (Run simulates them on the computer)")
                        : new FlowException(b, "the " + b.type.title + " block runs on a microcontroller: choose Language Arduino or AVR C (Run simulates the board on the computer)");
            }
        }

        /**
         * Port 0 is the body and port 1 the exit. An empty or self-looping body is replaced by a
         * jump to the _next label. Edges back from the body land on _next (see target), so each
         * loop type chooses what _next does.
         */
        void loop(Block l, Interpreter.Compiled c) {
            String id = "B" + l.id;
            boolean emptyBody = l.next[0] == null || l.next[0] == l;
            String body = emptyBody ? "goto " + id + "_next;" : target(l, 0);
            String test = c.expr() == null ? null : cond(c.expr(), l);
            switch (l.type) {
                // The initialiser runs only on entry from outside the loop. _next runs the step
                // and falls into _test, so a back edge steps and then re-tests.
                case FOR -> {                                            // init; test; body; step; test; …
                    if (c.init() != null) assign(c.init().var(), value(c.init().expr(), l), l);
                    stmt("goto " + id + "_test;");
                    line("label " + id + "_next:");
                    if (c.step() != null) assign(c.step().var(), value(c.step().expr(), l), l);
                    line("label " + id + "_test:");
                    testThen(l, test, body);
                }
                // For WHILE, _next is the test itself.
                case WHILE -> {
                    line("label " + id + "_next:");
                    testThen(l, test, body);
                }
                // For DO_WHILE, the body runs once before the first test; back edges then re-test
                // at _next.
                default -> {                                             // DO_WHILE: body; test; body; …
                    stmt(body);
                    line("label " + id + "_next:");
                    testThen(l, test, body);
                }
            }
        }

        void testThen(Block l, String test, String body) {
            // A loop without a condition never reaches port 1.
            if (test == null) { stmt(body); return; }   // no condition: the body always runs
            stmt("if (" + test + ") { " + body + " }");
            stmt(target(l, 1));
        }

        /** Jump along edge {@code port} of {@code b}; an edge from a loop's body
         *  (or the loop itself) back to its header lands on the header's _next label. */
        String target(Block b, int port) {
            // A null edge yields failure code instead of a jump.
            Block tg = b.next[port];
            if (tg == null) return missing(b, port);
            // A jump is a back edge when the target is a loop and the source lies in its body or
            // is the loop itself. For example, the last body block of a WHILE jumps to B<id>_next,
            // while entry from outside goes to B<id> and runs the FOR initialiser.
            boolean back = tg.type.isLoop() && (tg.loopBody.contains(b) || b == tg);
            return "goto B" + tg.id + (back ? "_next" : "") + ";";
        }

        void go(Block b, int port) { stmt(target(b, port)); }

        /** Code for an unconnected edge: a method fails, the main graph warns and ends. */
        String missing(Block b, int port) {
            // In a method an open edge fails at run time. In main it prints a warning and ends the
            // program; for a call block, the warning names the unconnected exit.
            if (owner != null) return "fail(" + string("method " + owner.qualified() + ": this path ends without reaching an Exit block") + ");";
            String msg = b.def != null
                    ? "(warning: exit '" + b.portName(port) + "' of " + b.method().qualified() + " is not connected - program ends)"
                    : "(warning: " + b.title() + " block has no outgoing connection - program ends)";
            return "out_line(" + string(msg) + "); goto done;";
        }

        /**
         * Calls a method on its lazily created object (get_main_&lt;member&gt; in
         * main, the class getter inside a method); the returned exit index lands
         * in rt_x.
         */
        void call(Block b, Interpreter.Compiled c) {
            // Member names must match the keys built by objectMembers: "obj_<name>" when named,
            // "o<id>" in main, "o_<method>_<id>" in a method. An anonymous call block 12 in method
            // run uses o_run_12.
            String member = !b.objectName().isEmpty() ? "obj_" + b.objectName() : owner == null ? "o" + b.id : "o_" + sanitize(owner.name) + "_" + b.id;
            // The object is fetched, or created, before the arguments are evaluated left to right
            // into temporaries.
            int n = temp++;
            String obj = "t" + n + "_o";
            stmt("var " + obj + " = " + (owner == null ? "get_main_" + member + "()" : className.get(cls) + "_get_" + member + "(self)") + ";");
            List<String> args = new ArrayList<>();
            for (int i = 0; i < c.args().size(); i++) {
                String a = "t" + n + "_a" + i;
                stmt("var " + a + " = " + value(c.args().get(i), b) + ";");
                args.add(a);
            }
            // The callee's class is the block's def, not the current class; its exit index lands
            // in rt_x for the dispatch in block.
            stmt("rt_x = " + className.get(b.def) + "_m_" + b.method().name + "(" + obj + (args.isEmpty() ? "" : ", " + String.join(", ", args)) + ");");
        }

        /**
         * this.<name> stores into the slot of the current class and throws in main; any other name
         * writes the global v_<name>.
         */
        void assign(String var, String code, Block b) {
            if (var.startsWith("this.")) {
                if (cls == null) throw new FlowException(b, "'this' can only be used inside a class method");
                stmt((FAST ? "storef" : "store64") + "(self + " + offset(cls, var.substring(5)) + ", " + code + ");");
            } else stmt("v_" + var + " = " + code + ";");
        }

        String value(Expr e, Block b) {
            return FAST ? fastNum(e, b) : expr(e, b);
        }

        /** In FAST mode a text value is printed part by part, numbers through out_num. */
        void print(Expr e, Block b) {
            // In safe mode, printing a value of any kind is left to the runtime print.
            if (!FAST) { stmt("print(" + expr(e, b) + ");"); return; }
            F f = fast(e, b);
            // A TEXT value prints each of its parts, and anything else prints as a single number.
            // For example, "x = " + x prints out_str("x = "), then out_num(v_x), then byte 10 as
            // the newline.
            List<F> parts = f.kind == TEXT ? f.parts : List.of(f);
            for (F p : parts)
                stmt(p.kind == TEXT
                ? "out_str(" + string(p.text) + ");" : "out_num(" + numCode(p) + ");");
            stmt("out_byte(10);");
        }

        /**
         * In FAST mode the condition becomes native boolean code; in safe mode the boxed value
         * goes through truthy.
         */
        String cond(Expr e, Block b) { return FAST ? boolCode(fast(e, b), b) : "truthy(" + expr(e, b) + ")"; }

        String expr(Expr e, Block b) {
            return switch (e) {
                // A number literal is emitted as the hex of its raw double bits.
                case Expr.Num n -> hex(Double.doubleToRawLongBits(n.value()));
                case Expr.Str s -> "box_str(" + string(s.value()) + ")";
                case Expr.Var v -> read(v.name(), b);
                case Expr.Binary x -> {
                        String l = expr(x.left(), b), r = expr(x.right(), b);
                        yield switch (x.op()) {
                            // Logical operators take truthy of each side and rebox the result
                            // through B.
                            case "&&" -> "B(truthy(" + l + ") && truthy(" + r + "))";
                            case "||" -> "B(truthy(" + l + ") || truthy(" + r + "))";
                            case "+"  -> "v_add(" + l + ", " + r + ")";
                            case "-"  -> "v_sub(" + l + ", " + r + ")";
                            case "*"  -> "v_mul(" + l + ", " + r + ")";
                            case "/"  -> "v_div(" + l + ", " + r + ")";
                            case "%"  -> "v_mod(" + l + ", " + r + ")";
                            case "==" -> "v_eq(" + l + ", " + r + ")";
                            case "!=" -> "v_ne(" + l + ", " + r + ")";
                            case "<"  -> "v_lt(" + l + ", " + r + ")";
                            case "<=" -> "v_le(" + l + ", " + r + ")";
                            case ">"  -> "v_gt(" + l + ", " + r + ")";
                            case ">=" -> "v_ge(" + l + ", " + r + ")";
                            default -> throw new FlowException(b, "unknown operator " + x.op());
                        };
                    }
                // Operator "-" maps to v_neg, and any other unary operator to v_not.
                case Expr.Unary u -> (u.op().equals("-") ? "v_neg(" : "v_not(") + expr(u.operand(), b) + ")";
            };
        }

        // ======== FAST numeric expressions ========

        /** A fast expression: its code and kind (NUM, BOOL or TEXT); a TEXT
         *  value carries its printable parts instead of code. */
        record F(String code, int kind, List<F> parts, String text) {}

        /**
         * Infers each value's kind during compilation. Strings become TEXT with one part. A + with
         * a TEXT side concatenates by flattening parts: ("a" + 1) + "b" gives parts [a, 1, b].
         * Every other operator requires numbers on both sides.
         */
        F fast(Expr e, Block b) {
            return switch (e) {
                case Expr.Num n -> new F(floatLit(n.value()), NUM, null, null);
                case Expr.Str s -> new F(null, TEXT, List.of(new F(null, TEXT, List.of(), s.value())), s.value());
                case Expr.Var v -> new F(read(v.name(), b), NUM, null, null);
                case Expr.Unary u -> {
                    F x = fast(u.operand(), b);
                    needNumber(x, b);
                    // Negation turns a BOOL into a number through b2f. "!" turns a NUM into a
                    // boolean by comparing it with 0.0.
                    yield u.op().equals("-") ? new F("(-" + numCode(x) + ")", NUM, null, null) : new F("(!" + boolCode(x, b) + ")", BOOL, null, null);
                }
                case Expr.Binary x -> {
                    F l = fast(x.left(), b), r = fast(x.right(), b);
                    String op = x.op();
                    if (op.equals("+") && (l.kind == TEXT || r.kind == TEXT)) {
                        List<F> parts = new ArrayList<>();
                        parts.addAll(l.kind == TEXT ? l.parts : List.of(l));
                        parts.addAll(r.kind == TEXT ? r.parts : List.of(r));
                        yield new F(null, TEXT, parts, null);
                    }
                    needNumber(l, b);
                    needNumber(r, b);
                    yield switch (op) {
                        case "&&", "||" -> new F("(" + boolCode(l, b) + " " + op + " " + boolCode(r, b) + ")", BOOL, null, null);
                        // Arithmetic results are NUM; comparisons and logical operators give BOOL.
                        case "+", "-", "*", "/", "%" -> new F("(" + numCode(l) + " " + op + " " + numCode(r) + ")", NUM, null, null);
                        case "==", "!=", "<", "<=", ">", ">=" -> new F("(" + numCode(l) + " " + op + " " + numCode(r) + ")", BOOL, null, null);
                        default -> throw new FlowException(b, "unknown operator " + op);
                    };
                }
            };
        }

        /**
         * A BOOL used where a number is needed is converted through b2f.
         */
        String numCode(F f) { return f.kind == BOOL ? "b2f(" + f.code + ")" : f.code; }

        /**
         * Throws for TEXT, so text can never reach a FAST variable or argument.
         */
        String fastNum(Expr e, Block b) { F f = fast(e, b); needNumber(f, b); return numCode(f); }

        /**
         * A NUM used as a condition counts as true when it is not 0.0.
         */
        String boolCode(F f, Block b) { needNumber(f, b); return f.kind == BOOL ? f.code : "(" + f.code + " != 0.0)"; }

        void needNumber(F f, Block b) {
            if (f.kind != TEXT) return;
            // The message quotes the first literal part when there is one: "hi" + x assigned in a
            // SET reports "hi", and other cases report the word text.
            String sample = !f.parts.isEmpty() && f.parts.get(0).text != null ? "\"" + f.parts.get(0).text + "\"" : "text";
            throw new FlowException(b, "fast values only hold numbers; " + sample
                    + " can only be printed. Choose Values: Safe to use text in variables, arguments, conditions or comparisons");
        }

        /**
         * Board constants are inlined as literals and never read from variables. This matches
         * collectExpr, which skips them, so they get no declared variable.
         */
        String read(String name, Block b) {
            if (name.startsWith("this.")) {
                if (cls == null) throw new FlowException(b, "'this' can only be used inside a class method");
                return (FAST ? "loadf" : "load64") + "(self + " + offset(cls, name.substring(5)) + ")";
            }
            Double board = BoardSim.constant(name);
            if (board != null) return FAST ? floatLit(board) : hex(Double.doubleToRawLongBits(board));
            if (FAST) return "v_" + name;
            // Safe reads go through the runtime rd, which receives the name as a string literal
            // alongside the value.
            return "rd(v_" + name + ", " + string(name) + ")";
        }
    }

    // ---------------- name collection ----------------

    /**
     * The objects called by the blocks of a canvas: one per anonymous call
     * block, one per object name.
     */
    private LinkedHashMap<String, BlockDef> objectMembers(FlowCanvas c, String anonPrefix, Set<String> named, Object unused) {
        // Non-call blocks are skipped. An anonymous call gets its own object per block; a named
        // object is added only the first time its name enters the named set, even across canvases
        // that share the set.
        LinkedHashMap<String, BlockDef> r = new LinkedHashMap<>();
        for (Block b : c.getBlocks()) {
            if (b.def == null) continue;               // not a method call
            if (b.objectName().isEmpty()) { r.put(anonPrefix + b.id, b.def); continue; }
            if (named.add(b.objectName())) r.put("obj_" + b.objectName(), b.def);
        }
        return r;
    }

    /**
     * Finds every variable a graph writes or reads. For a class owner, this. names go into that
     * class's slot set; all other names become globals.
     */
    private void collectNames(List<Block> blocks, BlockDef owner) {
        for (Block b : blocks) {
            Interpreter.Compiled c = b.compiled();
            boolean assigns = switch (b.type) {
                // Only these block types write their variable; the others only contribute the
                // names read in their expressions.
                case SET, INPUT, MILLIS, DIGITAL_READ, ANALOG_READ, UART_READ, SPI_TRANSFER, I2C_READ, SENSOR -> true;
                default -> false;
            };
            if (assigns && c.var() != null) addName(c.var(), owner, b);
            if (c.expr() != null) collectExpr(c.expr(), owner, b);
            if (c.args() != null) for (Expr a : c.args()) collectExpr(a, owner, b);
            // A FOR initialiser and step each assign a variable and read an expression.
            for (Interpreter.Assign a : new Interpreter.Assign[] { c.init(), c.step() })
                if (a != null) { addName(a.var(), owner, b); collectExpr(a.expr(), owner, b); }
        }
    }

    private void collectExpr(Expr e, BlockDef owner, Block b) {
        switch (e) {
            // Board constants are skipped because read inlines them, so they never become declared
            // variables.
            case Expr.Var v    -> { if (!BoardSim.isConstant(v.name())) addName(v.name(), owner, b); }   // board constants are not variables
            case Expr.Unary u  -> collectExpr(u.operand(), owner, b);
            case Expr.Binary x -> { collectExpr(x.left(), owner, b); collectExpr(x.right(), owner, b); }
            case Expr.Num n    -> {}
            case Expr.Str s    -> {}
        }
    }

    private void addName(String name, BlockDef owner, Block b) {
        if (name.startsWith("this.")) {
            // this. outside a class is rejected with a FlowException. Inside one, the owner's set
            // must already be in fieldsOf.
            if (owner == null) throw new FlowException(b, "'this' can only be used inside a class method");
            fieldsOf.get(owner).add(name.substring(5));
        }
        else globals.add(name);
    }

    // ---------------- helpers ----------------

    private static String sanitize(String name) {
        // Keeps ASCII letters, ASCII digits and underscores and turns every other character into
        // _, so "Röbot 2" becomes "R_bot_2". An empty name becomes "x".
        StringBuilder sb = new StringBuilder();
        for (char ch : name.toCharArray()) sb.append(ch < 128 && Character.isLetterOrDigit(ch) || ch == '_' ? ch : '_');
        return sb.isEmpty() ? "x" : sb.toString();
    }

    /** A hex literal of a 64-bit pattern. */
    private static String hex(long bits) { return "0x" + Long.toHexString(bits); }

    /** A FAST number literal, given by its double bits. */
    private static String floatLit(double d) { return "fbits(" + hex(Double.doubleToRawLongBits(d)) + ")"; }

    /** A NativeLang string literal. */
    private static String string(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (char c : s.toCharArray()) switch (c) {
            case '\\' -> sb.append("\\\\");
            case '"' -> sb.append("\\\"");
            case '\n' -> sb.append("\\n");
            case '\t' -> sb.append("\\t");
            case '\r' -> sb.append("\\r");
            default -> { if (c < 32 || c == 127) sb.append(String.format("\\u%04x", (int) c)); else sb.append(c); }
        }
        return sb.append('"').toString();
    }

    /**
     * Builds the text shown in each block label's comment: a call shows its object and class with
     * the method and code, and other blocks show their title and code.
     */
    private static String describe(Block b) {
        if (b.def != null) {
            String obj = b.objectName().isEmpty() ? b.def.name : b.objectName() + " : " + b.def.name;
            return "[" + obj + "] ." + (b.methodName() == null ? "?" : b.methodName()) + "(" + b.getCode() + ")";
        }
        // Strip removes the trailing space left when the block has no code.
        return ("[" + b.type.title + "] " + b.getCode()).strip();
    }

    /** Flattens text into a one-line comment. */
    private static String comment(String s) { return s.replace('\n', ' ').replace('\r', ' '); }
}
