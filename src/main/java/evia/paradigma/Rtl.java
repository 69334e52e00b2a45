/*
 * Builds an in-memory description of one clocked design and renders it as text in one of three
 * hardware description languages. Callers declare signals through in, out, reg, wire and constant,
 * add states with state and fill their bodies and the always list, and may put byte tables in roms
 * and lines in header; write then hands everything to a fresh Writer. Expressions form a sealed
 * tree whose types tyOf derives bottom-up. The Writer uses those types to insert conversions when
 * an expression is assigned to a signal of another type. Each emitted design has one clocked
 * process: the always statements, then a case over the state register.
 */
package evia.paradigma;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A small builder for one synchronous design — ports, registers, wires, constants,
 * byte tables and a single state machine — that emits it as SystemVerilog,
 * Verilog-2001 or VHDL.
 *
 * <p>Expressions carry their operand types, so the emitters can insert the casts each
 * language needs. Table lookups become a function over a {@code case}.
 */
final class Rtl {

    /**
     * Each target's display name and file extension; the emitters themselves only call isVhdl or
     * compare against SYSTEMVERILOG.
     */
    enum Hdl {
        SYSTEMVERILOG("SystemVerilog", ".sv"),
        VERILOG("Verilog-2001", ".v"),
        VHDL("VHDL", ".vhd");

        final String display, ext;

        Hdl(String display, String ext) {
            this.display = display;
            this.ext = ext;
        }

        boolean isVhdl() {
            return this == VHDL;
        }

        /**
         * The line-comment marker for the target, used for header lines and Note statements.
         */
        String comment() {
            return isVhdl() ? "--" : "//";
        }
    }

    final String module;
    /**
     * Emitted as the default value of the CLK_HZ parameter or generic; nothing in the builder uses
     * it otherwise.
     */
    final int clkHz;

    Rtl(String module, int clkHz) {
        this.module = module;
        this.clkHz = clkHz;
    }

    /** A signal type: {@code B} a single bit, {@code U} unsigned, {@code S} signed two's complement. */
    record Ty(char kind, int width) {
        /**
         * Because Ty is a record, any Ty with the same kind and width equals these shared
         * instances, which conv relies on when it skips a conversion.
         */
        static final Ty B = new Ty('B', 1);
        static final Ty S32 = new Ty('S', 32);

        static Ty u(int width) {
            return new Ty('U', width);
        }

        boolean isBit() {
            return kind == 'B';
        }
    }

    // ---- expressions -----------------------------------------------------------------

    // Expression tree; the emitters switch over it.
    sealed interface E permits Lit, Ref, Bin, Un, Mux, ToBit, FromBit, ToS32, Bit, Slice, Cat, RomAt {}

    /** A literal of the given type. */
    record Lit(long value, Ty ty) implements E {}

    record Ref(Sig sig) implements E {}

    /**
     * The operator is given as its Verilog spelling, e.g. "+", "==" or "&&"; the VHDL emitter maps
     * each to its own syntax and throws on any other.
     */
    record Bin(String op, E a, E b) implements E {}

    /**
     * A "-" operator is treated as signed negation and any other spelling as logical negation,
     * both by tyOf and by the VHDL emitter.
     */
    record Un(String op, E a) implements E {}

    /** Each backend's own ternary: {@code cond ? a : b}. */
    record Mux(E cond, E a, E b) implements E {}

    record ToBit(E a) implements E {} // a != 0, as a bit

    record FromBit(E a) implements E {} // a bit as a signed 32-bit 1 or 0

    record ToS32(E a) implements E {} // an unsigned value zero-extended to signed 32 bits

    /**
     * Only a direct signal reference can be indexed, since both emitters print the signal name
     * followed by the index.
     */
    record Bit(Ref a, int index) implements E {}

    record Slice(Ref a, int hi, int lo) implements E {}

    /**
     * Parts are listed most significant first, and the width is the sum of the parts' widths.
     */
    record Cat(List<E> parts) implements E {}

    /** A lookup into a named table: built as a constant memory, addressed combinationally. */
    record RomAt(String rom, E addr) implements E {}

    static E ref(Sig s) {
        return new Ref(s);
    }

    /**
     * Plain integer literals are 32-bit signed, matching Ty.S32; ulit gives an unsigned literal of
     * a chosen width and bit a one-bit one.
     */
    static E lit(long v) {
        return new Lit(v, Ty.S32);
    }

    static E ulit(long v, int w) {
        return new Lit(v, Ty.u(w));
    }

    static E bit(boolean v) {
        return new Lit(v ? 1 : 0, Ty.B);
    }

    static E bin(String op, E a, E b) {
        return new Bin(op, a, b);
    }

    /** The type an expression evaluates to. */
    static Ty tyOf(E e) {
        // Types are derived structurally without checking operands, so an ill-typed tree still
        // gets a type here and only the emitted HDL would reject it.
        return switch (e) {
            case Lit l -> l.ty;
            case Ref r -> r.sig.ty;
            // Arithmetic keeps the left operand's type: bin("+", a u(8) register reference,
            // lit(1)) is u(8) even though the right side is S32, so the caller picks which side
            // sets the width.
            case Bin b -> switch (b.op) {
                case "+", "-", "*" -> tyOf(b.a);
                default -> Ty.B; // a comparison or logical operator
            };
            case Un u -> u.op.equals("-") ? Ty.S32 : Ty.B;
            // A mux takes the type of its true branch; the false branch is not consulted.
            case Mux m -> tyOf(m.a);
            case ToBit b -> Ty.B;
            case FromBit f -> Ty.S32;
            case ToS32 s -> Ty.S32;
            case Bit b -> Ty.B;
            // Bounds are inclusive, so Slice(x, 7, 4) is u(4).
            case Slice s -> Ty.u(s.hi - s.lo + 1);
            // For example, a u(8) slice joined with a bit gives u(9).
            case Cat c -> Ty.u(c.parts.stream().mapToInt(p -> tyOf(p).width).sum());
            // Tables hold bytes, so every lookup is 8-bit unsigned whatever the address type.
            case RomAt r -> Ty.u(8);
        };
    }

    // ---- signals and statements ------------------------------------------------------

    enum Kind {IN, OUT, REG, WIRE, CONST}

    /**
     * The kind decides where a signal is emitted: IN and OUT as ports, CONST as a localparam or
     * constant, REG with a power-on initializer, WIRE as a net driven combinationally.
     */
    static final class Sig {
        final String name;
        final Ty ty;
        final Kind kind;
        final long init;  // power-on value; registers only
        final String intExpr;  // CONST: integer expression, no width
        /**
         * Set right after construction by out and wire; the emitters skip a WIRE or OUT whose
         * driver is null.
         */
        E driver;  // WIRE, OUT
        /**
         * Printed after the declaration of a constant, register or wire when not empty; ports
         * never print it.
         */
        String comment = "";

        Sig(String name, Ty ty, Kind kind, long init, String intExpr) {
            this.name = name;
            this.ty = ty;
            this.kind = kind;
            this.init = init;
            this.intExpr = intExpr;
        }
    }

    /**
     * Statements run on every rising edge of clk and every assignment is rendered as non-blocking,
     * so a register read anywhere in the same cycle sees its old value.
     */
    sealed interface St permits Assign, If, Goto, Note {}

    record Assign(Sig reg, E value) implements St {}

    /**
     * An empty otherwise list emits no else branch.
     */
    record If(E cond, List<St> then, List<St> otherwise) implements St {}

    /**
     * The state name is checked only at emission, by stateName.
     */
    record Goto(String state) implements St {}

    /** A comment in the generated source. */
    record Note(String text) implements St {}

    /**
     * body is the ArrayList created by state(), so callers append statements after creating the
     * state.
     */
    record State(String name, String comment, List<St> body) {}

    /**
     * Ports, declarations and continuous assignments are emitted in this declaration order.
     */
    final List<Sig> sigs = new ArrayList<>();
    /**
     * Emitted at the top of the clocked process, before the state case; since the last
     * non-blocking assignment in a cycle wins, a state body can override what these assign to the
     * same register.
     */
    final List<St> always = new ArrayList<>();
    /**
     * The first state added is the power-on state and the target of the default branch; both
     * emitters read states.get(0), so at least one state must exist before write.
     */
    final List<State> states = new ArrayList<>();
    /**
     * Insertion order is kept so table functions appear in the order they were added.
     */
    final Map<String, byte[]> roms = new LinkedHashMap<>(); // name -> contents; 16-bit address, 8-bit data
    /**
     * Comment lines put at the top of the file; {@link Writer#run} prefixes each with
     * the target's comment marker.
     */
    final List<String> header = new ArrayList<>();

    /**
     * The emitted clocked process refers to an input named clk, which the caller declares through
     * this method.
     */
    Sig in(String name, Ty ty) {
        return add(new Sig(name, ty, Kind.IN, 0, null));
    }

    /** A one-bit output port, driven combinationally. */
    Sig out(String name, E driver) {
        Sig s = add(new Sig(name, Ty.B, Kind.OUT, 0, null));
        s.driver = driver;
        return s;
    }

    /**
     * init becomes a declaration initializer, since the emitted process has no reset branch.
     */
    Sig reg(String name, Ty ty, long init) {
        return add(new Sig(name, ty, Kind.REG, init, null));
    }

    Sig wire(String name, Ty ty, E driver) {
        Sig s = add(new Sig(name, ty, Kind.WIRE, 0, null));
        s.driver = driver;
        return s;
    }

    /**
     * intExpr is pasted verbatim into either target, so it must be valid integer syntax there;
     * VHDL wraps it in to_signed or to_unsigned of the declared width, Verilog uses it as the
     * localparam value.
     */
    Sig constant(String name, Ty ty, String intExpr) {
        return add(new Sig(name, ty, Kind.CONST, 0, intExpr));
    }

    private Sig add(Sig s) {
        // Names are compared across all kinds with a linear scan, so a register and a wire cannot
        // share a name; the signal is not added when this throws.
        for (Sig o : sigs) if (o.name.equals(s.name)) throw new IllegalStateException("signal " + s.name + " declared twice");
        sigs.add(s);
        return s;
    }

    State state(String name, String comment) {
        State s = new State(name, comment, new ArrayList<>());
        states.add(s);
        return s;
    }

    // ---- emission --------------------------------------------------------------------

    /** One target's emitter; holds the indentation and the resolved state indices. */
    private final class Writer {
        /**
         * ind is the indentation depth in units of four spaces, raised and lowered in pairs around
         * each nested block; o collects the whole output.
         */
        final Hdl h;
        final boolean vhdl, sv;
        final StringBuilder o = new StringBuilder();
        final Map<String, Integer> stateIndex = new LinkedHashMap<>();
        int ind;

        Writer(Hdl h) {
            this.h = h;
            vhdl = h.isVhdl();
            sv = h == Hdl.SYSTEMVERILOG;
            // Each state's index is its position in states, e.g. the third state added gets 2;
            // Verilog-2001 output uses these as localparam values.
            for (State s : states) stateIndex.put(s.name, stateIndex.size());
        }

        /**
         * Header lines come first, then a blank line, then the design; since o only grows, each
         * Writer is run once, which write ensures.
         */
        String run() {
            for (String l : header) o.append(h.comment()).append(' ').append(l).append('\n');
            o.append('\n');
            if (vhdl) vhdl(); else verilog();
            return o.toString();
        }

        void line(String s) {
            o.append("    ".repeat(ind)).append(s).append('\n');
        }

        /**
         * Bits needed to number the states, at least one: with 5 states, n - 1 = 4 has 29 leading
         * zeros, giving 3 bits; with 1 or 2 states the result is 1.
         */
        int stateWidth() {
            int n = Math.max(2, states.size());
            return 32 - Integer.numberOfLeadingZeros(n - 1);
        }

        /**
         * Returns the identifier unchanged; references, bit selects, slices and table calls pass
         * their names through it.
         */
        static String q(String s) {
            return s;
        }

        /**
         * signals of a kind, in declaration order
         */
        List<Sig> of(Kind k) {
            List<Sig> r = new ArrayList<>();
            for (Sig s : sigs) if (s.kind == k) r.add(s);
            return r;
        }

        /**
         * The result carries no conversion; assignments and drivers go through conv instead.
         */
        String ex(E e) {
            return vhdl ? exVhdl(e) : exVerilog(e);
        }

        String exVerilog(E e) {
            return switch (e) {
                // Bit literals print as 1'b0 or 1'b1, signed ones as width'sd with a negative
                // value written as a negated positive, e.g. lit(-5) gives (-32'sd5), and unsigned
                // ones as width'd, e.g. ulit(3, 4) gives 4'd3.
                case Lit l -> l.ty.isBit() ? "1'b" + (l.value != 0 ? 1 : 0) : l.ty.kind == 'S'
                        ? (l.value < 0 ? "(-" + l.ty.width + "'sd" + -l.value + ")" : l.ty.width + "'sd" + l.value)
                        : l.ty.width + "'d" + l.value;
                case Ref r -> q(r.sig.name);
                // The operator text is written as given, so Verilog output accepts any spelling
                // while VHDL output rejects unknown ones.
                case Bin b -> "(" + ex(b.a) + " " + b.op + " " + ex(b.b) + ")";
                case Un u -> "(" + u.op + ex(u.a) + ")";
                case Mux m -> "(" + ex(m.cond) + " ? " + ex(m.a) + " : " + ex(m.b) + ")";
                case ToBit b -> "(" + ex(b.a) + " != 0)";
                case FromBit f -> "(" + ex(f.a) + " ? 32'sd1 : 32'sd0)";
                // Pads with enough zero bits to reach 32 and reinterprets as signed, e.g. a u(8)
                // operand x becomes $signed({24'b0, x}), which stays non-negative.
                case ToS32 s -> "$signed({" + (32 - tyOf(s.a).width) + "'b0, " + ex(s.a) + "})";
                case Bit b -> q(b.a.sig.name) + "[" + b.index + "]";
                case Slice s -> q(s.a.sig.name) + "[" + s.hi + ":" + s.lo + "]";
                case Cat c -> {
                    StringBuilder sb = new StringBuilder("{");
                    for (int i = 0; i < c.parts.size(); i++)
                        sb.append(i > 0 ? ", " : "").append(ex(c.parts.get(i)));
                    yield sb.append('}').toString();
                }
                // Calls the function that verilog() emits for each roms entry under the table's
                // name.
                case RomAt r -> q(r.rom) + "(" + ex(r.addr) + ")";
            };
        }

        String exVhdl(E e) {
            return switch (e) {
                case Lit l -> l.ty.isBit() ? (l.value != 0 ? "'1'" : "'0'")
                        : l.ty.kind == 'S' ? "to_signed(" + l.value + ", " + l.ty.width + ")"
                        : "to_unsigned(" + l.value + ", " + l.ty.width + ")";
                case Ref r -> q(r.sig.name);
                case Bin b -> {
                    String a = ex(b.a), c = ex(b.b);
                    Ty t = tyOf(b.a);
                    yield switch (b.op) {
                        case "+", "-" -> "(" + a + " " + b.op + " " + c + ")";
                        // numeric_std makes a product as wide as both operands together, so it is
                        // resized back to the left operand's width to match tyOf.
                        case "*" -> "resize(" + a + " * " + c + ", " + t.width + ")";
                        // VHDL comparisons yield boolean, so b2l turns them into std_logic like
                        // the other bit-valued expressions.
                        case "==" -> "b2l(" + a + " = " + c + ")";
                        case "!=" -> "b2l(" + a + " /= " + c + ")";
                        case "<", "<=", ">", ">=" -> "b2l(" + a + " " + b.op + " " + c + ")";
                        case "&&" -> "(" + a + " and " + c + ")";
                        case "||" -> "(" + a + " or " + c + ")";
                        default -> throw new IllegalStateException("operator " + b.op);
                    };
                }
                case Un u -> u.op.equals("-") ? "(-" + ex(u.a) + ")" : "(not " + ex(u.a) + ")";
                // mux is one of the overloaded helper functions declared at the top of the
                // architecture, picked by the branch types.
                case Mux m -> "mux(" + ex(m.cond) + ", " + ex(m.a) + ", " + ex(m.b) + ")";
                case ToBit b -> "b2l(" + ex(b.a) + " /= 0)";
                case FromBit f -> "mux(" + ex(f.a) + ", to_signed(1, 32), to_signed(0, 32))";
                // resize on an unsigned zero-extends, so the value keeps its magnitude before
                // being reinterpreted as signed.
                case ToS32 s -> "signed(resize(" + ex(s.a) + ", 32))";
                case Bit b -> q(b.a.sig.name) + "(" + b.index + ")";
                case Slice s -> q(s.a.sig.name) + "(" + s.hi + " downto " + s.lo + ")";
                case Cat c -> {
                    StringBuilder sb = new StringBuilder("(");
                    for (int i = 0; i < c.parts.size(); i++)
                        sb.append(i > 0 ? " & " : "").append(ex(c.parts.get(i)));
                    yield sb.append(')').toString();
                }
                // The table function declared in vhdl() takes an unsigned(15 downto 0) argument.
                case RomAt r -> q(r.rom) + "(" + ex(r.addr) + ")";
            };
        }

        /**
         * Renders an expression converted to the given type, inserting the cast or
         * resize the target language needs when the expression's own type differs.
         */
        String conv(Ty to, E e) {
            // Record equality compares kind and width, so u(8) into u(8) emits no conversion while
            // u(8) into u(16) does.
            Ty from = tyOf(e);
            if (to.equals(from)) return ex(e);
            if (vhdl) {
                if (to.isBit()) return "b2l(" + ex(e) + " /= 0)";
                // A bit becomes 1 or 0 with the target's width and signedness.
                if (from.isBit()) return to.kind == 'S'
                        ? "mux(" + ex(e) + ", to_signed(1, " + to.width + "), to_signed(0, " + to.width + "))"
                        : "mux(" + ex(e) + ", to_unsigned(1, " + to.width + "), to_unsigned(0, " + to.width + "))";
                // Reinterprets first, then resizes as unsigned, which keeps the low bits when
                // narrowing.
                if (to.kind == 'U' && from.kind == 'S') return "resize(unsigned(" + ex(e) + "), " + to.width + ")";
                if (to.kind == 'S' && from.kind == 'U') return "signed(resize(" + ex(e) + ", " + to.width + "))";
                if (to.kind == 'U') return "resize(" + ex(e) + ", " + to.width + ")";
                // Same-kind width change: widening sign-extends a signed value and zero-extends an
                // unsigned one.
                return "resize(" + ex(e) + ", " + to.width + ")";
                // same-kind resize works for signed as well
            }
            if (to.isBit()) return "(" + ex(e) + " != 0)";
            // A bit becomes 1 or 0 of the target width using unsigned literals for either target
            // kind; in the signed-from-unsigned case below, the zero padding is at least one bit,
            // so u(32) into S32 still becomes $signed({1'b0, x}).
            if (from.isBit()) return "(" + ex(e) + " ? " + to.width + "'d1 : " + to.width + "'d0)";
            // widening an unsigned into a signed keeps magnitude only if the top bit is clear,
            // so zero-extend explicitly rather than trusting assignment
            if (to.kind == 'S' && from.kind == 'U')
                return "$signed({" + Math.max(1, to.width - from.width) + "'b0, " + ex(e) + "})";
            // Remaining cases are left to Verilog's assignment rules, which truncate or extend to
            // the target width.
            return ex(e);
        }

        void stmts(List<St> list) {
            for (St s : list) stmt(s);
        }

        void stmt(St s) {
            switch (s) {
                case Note n -> line(h.comment() + " " + n.text);
                // Every assignment is non-blocking in both languages, and its value is converted
                // to the register's type.
                case Assign a -> line(a.reg.name + (vhdl ? " <= " : " <= ") + conv(a.reg.ty, a.value) + ";");
                // The state register is always named st, and stateName rejects a target that was
                // never added.
                case Goto g -> line("st " + (vhdl ? "<=" : "<=") + " " + stateName(g.state) + ";");
                case If i -> {
                    if (vhdl) {
                        // a bare literal such as '1' is ambiguous in VHDL; qualify it
                        String c = i.cond instanceof Lit ? "std_logic'(" + ex(i.cond) + ")" : ex(i.cond);
                        // Conditions are one-bit std_logic values, so they are compared with '1'
                        // to get the boolean that VHDL's if requires.
                        line("if " + c + " = '1' then");
                    } else line("if (" + ex(i.cond) + ") begin");
                    ind++;
                    stmts(i.then);
                    ind--;
                    if (!i.otherwise.isEmpty()) {
                        line(vhdl ? "else" : "end else begin");
                        ind++;
                        stmts(i.otherwise);
                        ind--;
                    }
                    line(vhdl ? "end if;" : "end");
                }
            }
        }

        /**
         * Throws on an unknown state, so a misspelled Goto fails when the file is written rather
         * than emitting a reference to an undeclared name.
         */
        String stateName(String s) {
            if (!stateIndex.containsKey(s)) throw new IllegalStateException("no state " + s);
            return "S_" + s;
        }

        /**
         * Verilog range text with a trailing space: empty for a bit, "[7:0] " for u(8), "signed
         * [31:0] " for S32.
         */
        String vtype(Sig s) {
            if (s.ty.isBit()) return "";
            return (s.ty.kind == 'S' ? "signed " : "") + "[" + (s.ty.width - 1) + ":0] ";
        }

        void verilog() {
            // Makes any undeclared identifier an error in SystemVerilog output instead of an
            // implicit net.
            if (sv) o.append("`default_nettype none\n\n");
            line("module " + module + " #(");
            line("    parameter CLK_HZ = " + clkHz + "   // frequency of clk in Hz; a testbench may lower it to simulate faster");
            line(") (");
            ind++;
            List<String> ports = new ArrayList<>();
            // Only IN and OUT signals become ports, in declaration order; the last port gets no
            // trailing comma.
            for (Sig s : sigs) {
                if (s.kind == Kind.IN) ports.add("input  wire " + vtype(s) + s.name);
                else if (s.kind == Kind.OUT) ports.add("output wire " + vtype(s) + s.name);
            }
            for (int i = 0; i < ports.size(); i++)
                line(ports.get(i) + (i + 1 < ports.size() ? "," : ""));
            ind--;
            line(");");
            ind++;
            o.append('\n');
            for (Sig s : of(Kind.CONST))
                line("localparam " + vtype(s) + s.name + " = " + s.intExpr + ";"
                        + (s.comment.isEmpty() ? "" : "   // " + s.comment));
            // SystemVerilog gets an enum of state names, Verilog-2001 one localparam per state
            // holding its index; both are sized by stateWidth.
            int sw = stateWidth();
            if (sv) {
                StringBuilder names = new StringBuilder();
                for (State s : states) names.append(names.length() > 0 ? ", " : "").append("S_").append(s.name);
                line("typedef enum logic [" + (sw - 1) + ":0] {" + names + "} state_t;");
                line("state_t st = S_" + states.get(0).name + ";");
            } else {
                for (State s : states)
                    line("localparam [" + (sw - 1) + ":0] S_" + s.name + " = " + sw + "'d" + stateIndex.get(s.name) + ";");
                line("reg [" + (sw - 1) + ":0] st = S_" + states.get(0).name + ";");
            }
            o.append('\n');
            // Registers take their power-on value through a declaration initializer; wires are
            // declared bare and driven by the assign statements below.
            for (Sig s : of(Kind.REG))
                line((sv ? "logic " : "reg ") + vtype(s) + s.name + " = " + initVerilog(s) + ";"
                        + (s.comment.isEmpty() ? "" : "   // " + s.comment));
            for (Sig s : of(Kind.WIRE))
                line((sv ? "logic " : "wire ") + vtype(s) + s.name + ";"
                        + (s.comment.isEmpty() ? "" : "   // " + s.comment));
            o.append('\n');
            // Each table becomes a function with one case arm per byte; addresses past the table's
            // end hit the default arm and read 0.
            for (var r : roms.entrySet()) {
                line("function [7:0] " + r.getKey() + "(input [15:0] a);");
                ind++;
                line("case (a)");
                ind++;
                byte[] b = r.getValue();
                for (int i = 0; i < b.length; i++)
                    line("16'd" + i + ": " + r.getKey() + " = 8'd" + (b[i] & 0xff) + ";");
                line("default: " + r.getKey() + " = 8'd0;");
                ind--;
                line("endcase");
                ind--;
                line("endfunction");
                o.append('\n');
            }
            // Continuous assignments for each WIRE and OUT that has a driver, converted to the
            // signal's declared type.
            for (Sig s : sigs)
                if (s.kind == Kind.WIRE || s.kind == Kind.OUT)
                    if (s.driver != null) line("assign " + s.name + " = " + conv(s.ty, s.driver) + ";");
            o.append('\n');
            line(sv ? "always_ff @(posedge clk) begin" : "always @(posedge clk) begin");
            ind++;
            // The always statements are emitted once, outside the case, so they apply in every
            // state.
            stmts(always);
            line("case (st)");
            ind++;
            for (State s : states) {
                line("S_" + s.name + ": begin" + (s.comment.isEmpty() ? "" : "   // " + s.comment));
                ind++;
                stmts(s.body);
                ind--;
                line("end");
            }
            // A value of st matching no state returns to the first state.
            line("default: st <= S_" + states.get(0).name + ";");
            ind--;
            line("endcase");
            ind--;
            line("end");
            ind--;
            o.append("\nendmodule\n");
        }

        String initVerilog(Sig s) {
            if (s.ty.isBit()) return "1'b" + (s.init != 0 ? 1 : 0);
            // Non-bit registers reuse the literal rendering, so a signed 8-bit register with init
            // -5 gets (-8'sd5).
            return exVerilog(new Lit(s.init, s.ty));   // as a literal: a negative signed value is (-8'sd5)
        }

        String vhType(Ty t) {
            if (t.isBit()) return "std_logic";
            return (t.kind == 'S' ? "signed" : "unsigned") + "(" + (t.width - 1) + " downto 0)";
        }

        String initVhdl(Sig s) {
            if (s.ty.isBit()) return s.init != 0 ? "'1'" : "'0'";
            // init is printed as a decimal argument, e.g. to_unsigned(3, 4).
            return (s.ty.kind == 'S' ? "to_signed(" : "to_unsigned(") + s.init + ", " + s.ty.width + ")";
        }

        /**
         * Emits the same design in VHDL order: libraries, an entity with the CLK_HZ generic and
         * ports, then architecture declarations, concurrent assignments and one process on
         * rising_edge(clk).
         */
        void vhdl() {
            line("library ieee;");
            line("use ieee.std_logic_1164.all;");
            line("use ieee.numeric_std.all;");
            o.append('\n');
            line("entity " + module + " is");
            ind++;
            line("generic (CLK_HZ : integer := " + clkHz + ");   -- frequency of clk in Hz; a testbench may lower it to simulate faster");
            List<String> ports = new ArrayList<>();
            for (Sig s : sigs) {
                if (s.kind == Kind.IN) ports.add(s.name + " : in " + vhType(s.ty));
                else if (s.kind == Kind.OUT) ports.add(s.name + " : out " + vhType(s.ty));
            }
            line("port (");
            ind++;
            // Port declarations are separated by semicolons, with none after the last.
            for (int i = 0; i < ports.size(); i++) line(ports.get(i) + (i + 1 < ports.size() ? ";" : ""));
            ind--;
            line(");");
            ind--;
            line("end entity;");
            o.append('\n');
            line("architecture rtl of " + module + " is");
            ind++;
            // -- helper functions so VHDL expressions can be written like the Verilog ones ---
            line("function b2l(b : boolean) return std_logic is begin if b then return '1'; else return '0'; end if; end function;");
            // These overloads let exVhdl and conv write a Mux, FromBit or bit-to-number conversion
            // as a function call whose overload is chosen by the branch types.
            line("function mux(c : std_logic; a, b : signed) return signed is begin if c = '1' then return a; else return b; end if; end function;");
            line("function mux(c : std_logic; a, b : unsigned) return unsigned is begin if c = '1' then return a; else return b; end if; end function;");
            line("function mux(c : std_logic; a, b : std_logic) return std_logic is begin if c = '1' then return a; else return b; end if; end function;");
            for (var r : roms.entrySet()) {
                // The return type has no width here; every return is built with to_unsigned(...,
                // 8), matching tyOf's u(8) for lookups.
                line("function " + r.getKey() + "(a : unsigned(15 downto 0)) return unsigned is");
                line("begin");
                ind++;
                // Converting the address to an integer lets each byte index be a plain choice;
                // others covers addresses past the table and returns 0.
                line("case to_integer(a) is");
                ind++;
                byte[] b = r.getValue();
                for (int i = 0; i < b.length; i++)
                    line("when " + i + " => return to_unsigned(" + (b[i] & 0xff) + ", 8);");
                line("when others => return to_unsigned(0, 8);");
                ind--;
                line("end case;");
                ind--;
                line("end function;");
            }
            // The integer expression is sized to the declared width by to_signed or to_unsigned; a
            // one-bit constant is '1' when it is not 0.
            for (Sig s : of(Kind.CONST))
                line("constant " + s.name + " : " + vhType(s.ty) + " := "
                        + (s.ty.isBit() ? "b2l((" + s.intExpr + ") /= 0)"
                        : (s.ty.kind == 'S' ? "to_signed(" : "to_unsigned(") + s.intExpr + ", " + s.ty.width + ")") + ";"
                        + (s.comment.isEmpty() ? "" : "   -- " + s.comment));
            // VHDL output always uses an enumerated state type, so stateWidth and the state
            // indices are not used here.
            StringBuilder names = new StringBuilder();
            for (State s : states) names.append(names.length() > 0 ? ", " : "").append("S_").append(s.name);
            line("type state_t is (" + names + ");");
            line("signal st : state_t := S_" + states.get(0).name + ";");
            for (Sig s : of(Kind.REG))
                line("signal " + s.name + " : " + vhType(s.ty) + " := " + initVhdl(s) + ";"
                        + (s.comment.isEmpty() ? "" : "   -- " + s.comment));
            for (Sig s : of(Kind.WIRE))
                line("signal " + s.name + " : " + vhType(s.ty) + ";"
                        + (s.comment.isEmpty() ? "" : "   -- " + s.comment));
            ind--;
            line("begin");
            ind++;
            // Concurrent assignments for each WIRE and OUT that has a driver, as in the Verilog
            // assign section.
            for (Sig s : sigs)
                if (s.kind == Kind.WIRE || s.kind == Kind.OUT)
                    if (s.driver != null) line(s.name + " <= " + conv(s.ty, s.driver) + ";");
            o.append('\n');
            line("process (clk)");
            line("begin");
            ind++;
            line("if rising_edge(clk) then");
            ind++;
            stmts(always);
            line("case st is");
            ind++;
            for (State s : states) {
                line("when S_" + s.name + " =>" + (s.comment.isEmpty() ? "" : "   -- " + s.comment));
                ind++;
                stmts(s.body);
                // An empty state body gets an explicit null statement.
                if (s.body.isEmpty()) line("null;");
                ind--;
            }
            // Mirrors the Verilog default branch, returning to the first state.
            line("when others => st <= S_" + states.get(0).name + ";");
            ind--;
            line("end case;");
            ind--;
            line("end if;");
            ind--;
            line("end process;");
            ind--;
            line("end architecture;");
        }

    }

    /** Emits the machine in the selected language. */
    String write(Hdl hdl) {
        // Each call gets a new Writer with an empty buffer and zero indentation, so one Rtl can be
        // written for several targets in turn.
        return new Writer(hdl).run();
    }
}
