/*
 * Compiles a small typed language straight to x86-64 machine code through NativeAsm, with no libc.
 * Source text goes through lex into tokens, then the inner Parser builds Fn records and fills the
 * shared tables of constants, globals, buffer and string addresses and functions. compile then
 * emits a _start stub and runs one Gen per function, which turns each tree into instructions.
 * Every add call has to come before compile, because Gen resolves names and callees against tables
 * filled by all parses. Every value travels in RAX as 64 bits; floats are raw double bits that
 * enter XMM registers only for arithmetic.
 */
package evia.paradigma;

import static evia.paradigma.NativeAsm.*;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A tiny systems language.
 *
 *   int, float            everything is one of these; a float is its 64 bits
 *   var x: int = e;       locals live in the stack frame
 *   var name: int;        a global; buffer N; and string S = "..." are
 *                         memory and names for memory
 *   while / if / break / continue / return / label / goto
 *   load/store builtins, i2f / f2i, bits / fbits
 *   no libc: syscall(...) goes straight to the kernel
 */
final class NativeLang {

    /**
     * VOID appears only as the return type of a function without ': type' and as the result of the
     * store builtins.
     */
    enum Type { INT, FLOAT, VOID }

    static final class CompileError extends RuntimeException {
        CompileError(String file, int line, String msg) {
            // The message reads file:line: msg, so the file and line travel inside the exception
            // text.
            super(file + ":" + line + ": " + msg);
        }
    }

    // ---- lexer -------------------------------------------------------------

    private record Tok(String kind, String text, int line) {}

    /**
     * Produces a flat token list of kinds id, int, float, str, char and op, always closed by an
     * eof token carrying the last line; the parser stops on that token and its lookahead relies on
     * it to stay in bounds.
     */
    private static List<Tok> lex(String src, String file) {
        List<Tok> out = new ArrayList<>();
        int i = 0, line = 1, n = src.length();
        while (i < n) {
            char c = src.charAt(i);
            if (c == '\n') { line++; i++; continue; }
            if (Character.isWhitespace(c)) { i++; continue; }
            // A line comment stops before its newline, so the next pass of the loop still counts
            // that line.
            if (c == '/' && i + 1 < n && src.charAt(i + 1) == '/') {
                while (i < n && src.charAt(i) != '\n') i++;
                continue;
            }
            if (c == '/' && i + 1 < n && src.charAt(i + 1) == '*') {
                int end = src.indexOf("*/", i + 2);
                if (end < 0) throw new CompileError(file, line, "a comment that never ends");
                // Newlines inside a block comment are still counted, so tokens after it keep
                // correct line numbers.
                for (int k = i; k < end; k++) if (src.charAt(k) == '\n') line++;
                i = end + 2;
                continue;
            }
            if (Character.isLetter(c) || c == '_') {
                int s = i;
                while (i < n && (Character.isLetterOrDigit(src.charAt(i)) || src.charAt(i) == '_')) i++;
                out.add(new Tok("id", src.substring(s, i), line));
                continue;
            }
            if (Character.isDigit(c)) {
                int s = i;
                // Hex literals are always int; underscores are accepted while scanning and removed
                // from the text, so 0xFF_FF becomes 0xFFFF.
                if (c == '0' && i + 1 < n && (src.charAt(i + 1) == 'x' || src.charAt(i + 1) == 'X')) {
                    i += 2;
                    while (i < n && (Character.digit(src.charAt(i), 16) >= 0 || src.charAt(i) == '_')) i++;
                    out.add(new Tok("int", src.substring(s, i).replace("_", ""), line));
                    continue;
                }
                boolean fl = false;
                while (i < n && (Character.isDigit(src.charAt(i)) || src.charAt(i) == '_')) i++;
                // A dot counts as a decimal point only when a digit follows it.
                if (i < n && src.charAt(i) == '.' && i + 1 < n && Character.isDigit(src.charAt(i + 1))) {
                    fl = true;
                    for (i++; i < n && Character.isDigit(src.charAt(i)); i++) { }
                }
                // An exponent alone makes a float, so 1e3 becomes a float token that
                // Double.parseDouble later reads as 1000.0.
                if (i < n && (src.charAt(i) == 'e' || src.charAt(i) == 'E')) {
                    fl = true;
                    i++;
                    if (src.charAt(i) == '+' || src.charAt(i) == '-') i++;
                    while (i < n && Character.isDigit(src.charAt(i))) i++;
                }
                out.add(new Tok(fl ? "float" : "int", src.substring(s, i).replace("_", ""), line));
                continue;
            }
            // Double and single quotes share one scanner, and the closing quote must match the
            // opening one.
            if (c == '"' || c == '\'') {
                StringBuilder sb = new StringBuilder();
                for (i++; i < n && src.charAt(i) != c; ) {
                    char ch = src.charAt(i++);
                    if (ch == '\\') {
                        char e = src.charAt(i++);
                        switch (e) {
                            case 'n' -> sb.append('\n');
                            case 't' -> sb.append('\t');
                            case 'r' -> sb.append('\r');
                            case '0' -> sb.append('\0');
                            case 'u' -> {
                                sb.append((char) Integer.parseInt(src.substring(i, i + 4), 16));
                                i += 4;
                            }
                            // Any other escaped character stands for itself, so \\ gives a
                            // backslash and \" gives a quote.
                            default -> sb.append(e);
                        }
                    } else {
                        sb.append(ch);
                    }
                }
                // Skips the closing quote.
                i++;
                out.add(new Tok(c == '"' ? "str" : "char", sb.toString(), line));
                continue;
            }
            // Three-character operators are tried before two-character ones, so ">>>" is not lexed
            // as ">>" followed by ">".
            String[] ops = {">>>", "<<", ">>", "<=", ">=", "==", "!=", "&&", "||"};
            String op = null;
            for (String o : ops) {
                if (src.startsWith(o, i)) { op = o; break; }
            }
            if (op == null) op = String.valueOf(c);
            // Only the first character is checked, which is enough because every listed
            // multi-character operator starts with an allowed character.
            if ("+-*/%<>=!&|^~(){}[],;:".indexOf(op.charAt(0)) < 0) {
                throw new CompileError(file, line, "unexpected '" + c + "'");
            }
            out.add(new Tok("op", op, line));
            i += op.length();
        }
        out.add(new Tok("eof", "", line));
        return out;
    }

    // ---- syntax tree -------------------------------------------------------

    sealed interface Ex permits Num, Name, Call, Bin, Un {}
    /**
     * bits holds the integer value for INT and the raw IEEE-754 double bits for FLOAT.
     */
    record Num(long bits, Type type) implements Ex {}
    record Name(String name, int line) implements Ex {}
    record Call(String name, List<Ex> args, int line) implements Ex {}
    record Bin(String op, Ex a, Ex b, int line) implements Ex {}
    record Un(String op, Ex a, int line) implements Ex {}

    sealed interface St permits Var, Assign, If, While, Ret, Do, Brk, Cont, Lbl, Goto {}
    /**
     * A null type means the type is taken from init; a null init means the variable starts at
     * zero.
     */
    record Var(String name, Type type, Ex init, int line) implements St {}
    record Assign(String name, Ex value, int line) implements St {}
    /**
     * other is empty when there is no else.
     */
    record If(Ex cond, List<St> then, List<St> other) implements St {}
    record While(Ex cond, List<St> body) implements St {}
    record Ret(Ex value, int line) implements St {}
    record Do(Ex e) implements St {}
    record Brk(int line) implements St {}
    record Cont(int line) implements St {}
    record Lbl(String name) implements St {}
    record Goto(String name, int line) implements St {}

    /**
     * types runs parallel to params; file and line are kept only for error messages.
     */
    record Fn(String name, List<String> params, List<Type> types, Type ret,
              List<St> body, String file, int line) {}

    // ---- what a program is made of ------------------------------------------

    private final Map<String, Long> consts = new HashMap<>();
    /**
     * Says whether the matching consts entry is an integer or double bits.
     */
    private final Map<String, Type> constTypes = new HashMap<>();
    private final Map<String, Type> globals = new HashMap<>();
    /**
     * Names of buffers and named strings, whose value in an expression is their address and not
     * their contents.
     */
    private final Set<String> addresses = new HashSet<>();
    /**
     * Insertion order is kept, so functions are emitted in the order they were defined.
     */
    private final Map<String, Fn> fns = new LinkedHashMap<>();
    /**
     * Maps literal text to its data label; named strings also go in under a prefixed key that
     * points to their label.
     */
    private final Map<String, String> strings = new HashMap<>();
    private final NativeAsm asm = new NativeAsm();

    /**
     * Can be called once per source file; all files share the same tables.
     */
    void add(String src, String file) {
        new Parser(lex(src, file), file).program();
    }

    /**
     * The stub calls the entry function and then exits with status 0 whatever the entry returns.
     * Function bodies are emitted after the stub.
     */
    NativeAsm compile(String entry) {
        if (!fns.containsKey(entry)) throw new IllegalStateException("no function " + entry);
        asm.label("_start");
        asm.call("fn_" + entry);
        asm.movImm(RDI, 0);     // exit code
        asm.movImm(RAX, 60);    // SYS_exit
        asm.syscall();
        for (Fn f : fns.values()) new Gen(f).function();
        return asm;
    }

    /**
     * A string is bytes; the address of one is where its length sits, then the
     * bytes after.
     */
    String stringData(String text) {
        // Identical text shares one label, so each literal is stored once.
        String l = strings.get(text);
        if (l != null) return l;
        // Labels use the map size as a counter; the size grows with every new key, named-string
        // keys included, so labels never repeat.
        l = "str_" + strings.size();
        strings.put(text, l);
        byte[] b = text.getBytes(StandardCharsets.UTF_8);
        // Aligning to 8 keeps the 64-bit length word aligned.
        asm.dataAlign(8);
        asm.dataLabel(l);
        // The length counts UTF-8 bytes, not characters, so "é" stores 2.
        asm.data64(b.length);
        asm.dataBytes(b);
        return l;
    }

    // ---- parsing -----------------------------------------------------------

    private final class Parser {
        /**
         * t is the token list and p the cursor into it.
         */
        final List<Tok> t;
        final String file;
        int p;

        Parser(List<Tok> t, String file) { this.t = t; this.file = file; }

        Tok peek() { return t.get(p); }
        Tok next() { return t.get(p++); }
        /**
         * String and char tokens are excluded so that a literal such as "(" or ')' never matches
         * punctuation.
         */
        boolean is(String s) { return peek().text().equals(s) && !peek().kind().equals("str") && !peek().kind().equals("char"); }

        /**
         * Reports the line and text of the current token, so callers point at where parsing
         * stopped.
         */
        CompileError err(String m) { return new CompileError(file, peek().line(), m + " (at '" + peek().text() + "')"); }

        void expect(String s) { if (!is(s)) throw err("expected '" + s + "'"); p++; }

        String ident() {
            if (!peek().kind().equals("id")) throw err("expected a name");
            return next().text();
        }

        Type type() {
            String n = ident();
            return switch (n) {
                case "int" -> Type.INT;
                case "float" -> Type.FLOAT;
                default -> throw err("unknown type " + n);
            };
        }

        /**
         * Reads top-level declarations until eof; each one starts with a keyword that is lexed as
         * an identifier.
         */
        void program() {
            while (!peek().kind().equals("eof")) {
                String kw = ident();
                switch (kw) {
                    case "const" -> {
                        String name = ident();
                        expect("=");
                        // A const takes a single literal, optionally preceded by a minus sign, and
                        // no expressions.
                        boolean neg = is("-");
                        if (neg) p++;
                        Tok v = next();
                        long bits; Type ty;
                        if (v.kind().equals("float")) {
                            double d = Double.parseDouble(v.text());
                            // For floats the sign is applied to the double before it is turned
                            // into bits, so -1.5 is stored as the bits of -1.5.
                            bits = Double.doubleToRawLongBits(neg ? -d : d);
                            ty = Type.FLOAT;
                        } else {
                            // A char constant takes its UTF-16 code unit, so 'A' gives 65.
                            long x = v.kind().equals("char") ? v.text().charAt(0) : parseInt(v.text());
                            bits = neg ? -x : x;
                            ty = Type.INT;
                        }
                        consts.put(name, bits);
                        constTypes.put(name, ty);
                        expect(";");
                    }
                    case "var" -> {
                        String name = ident();
                        expect(":");
                        Type ty = type();
                        expect(";");
                        globals.put(name, ty);
                        // Each global gets 8 bytes of bss under a "g_" label.
                        asm.bss("g_" + name, 8);
                    }
                    case "buffer" -> {
                        String name = ident();
                        expect("[");
                        // The buffer size must be an integer literal.
                        long size = parseInt(next().text());
                        expect("]");
                        expect(";");
                        addresses.add(name);
                        asm.bss("g_" + name, size);
                    }
                    case "string" -> {
                        String name = ident();
                        expect("=");
                        Tok s = next();
                        if (!s.kind().equals("str")) throw err("expected a string");
                        expect(";");
                        addresses.add(name);
                        // The string's data is emitted now. The prefixed key lets Gen.name load
                        // that data label instead of a "g_" label.
                        String l = stringData(s.text());
                        consts.put("@" + name, 0L);
                        strings.put("\0name:" + name, l);
                    }
                    case "fn" -> function();
                    default -> throw err("expected const, var, buffer, string or fn");
                }
            }
        }

        /**
         * Parameters with no type default to int, and commas between them are optional. A function
         * with no ': type' returns VOID.
         */
        void function() {
            int line = peek().line();
            String name = ident();
            expect("(");
            List<String> ps = new ArrayList<>();
            List<Type> ts = new ArrayList<>();
            while (!is(")")) {
                ps.add(ident());
                if (is(":")) { p++; ts.add(type()); } else ts.add(Type.INT);
                if (is(",")) p++;
            }
            expect(")");
            Type ret = Type.VOID;
            if (is(":")) { p++; ret = type(); }
            List<St> body = block();
            // The duplicate is detected only after its body has been parsed.
            if (fns.put(name, new Fn(name, ps, ts, ret, body, file, line)) != null)
                throw new CompileError(file, line, "function " + name + " defined twice");
        }

        List<St> block() {
            expect("{");
            List<St> out = new ArrayList<>();
            while (!is("}")) out.add(stmt());
            expect("}");
            return out;
        }

        /**
         * Keywords are recognized only at the start of a statement. Anything else is a plain
         * assignment or an expression statement.
         */
        St stmt() {
            int line = peek().line();
            if (peek().kind().equals("id")) {
                switch (peek().text()) {
                    case "var" -> {
                        p++;
                        String n = ident();
                        Type ty = null;
                        if (is(":")) { p++; ty = type(); }
                        Ex init = null;
                        if (is("=")) { p++; init = expr(); }
                        expect(";");
                        return new Var(n, ty, init, line);
                    }
                    case "if" -> {
                        p++;
                        expect("(");
                        Ex c = expr();
                        expect(")");
                        List<St> th = block();
                        List<St> el = List.of();
                        if (is("else")) {
                            p++;
                            // `else if` - hand the whole rest of the chain to one
                            // if statement instead of wrapping it in a block.
                            el = is("if") ? List.of(stmt()) : block();
                        }
                        return new If(c, th, el);
                    }
                    case "while" -> {
                        p++;
                        expect("(");
                        Ex c = expr();
                        expect(")");
                        return new While(c, block());
                    }
                    case "return" -> {
                        p++;
                        // A bare return carries a null value, which Gen accepts only in VOID
                        // functions.
                        Ex v = is(";") ? null : expr();
                        expect(";");
                        return new Ret(v, line);
                    }
                    case "break" -> { p++; expect(";"); return new Brk(line); }
                    case "continue" -> { p++; expect(";"); return new Cont(line); }
                    case "label" -> { p++; String n = ident(); expect(":"); return new Lbl(n); }
                    case "goto" -> { p++; String n = ident(); expect(";"); return new Goto(n, line); }
                    default -> { }
                }
                // An assignment is a name followed by a lone "=" token. The lexer already turns
                // "==" into one token, and the eof token keeps both lookaheads in bounds.
                if (t.get(p + 1).text().equals("=") && !t.get(p + 2).text().equals("=")) {
                    String n = ident();
                    p++;
                    Ex v = expr();
                    expect(";");
                    return new Assign(n, v, line);
                }
            }
            Ex e = expr();
            expect(";");
            return new Do(e);
        }

        // precedence, lowest first
        static final String[][] LEVELS = {
            {"||"}, {"&&"}, {"|"}, {"^"}, {"&"}, {"==", "!="},
            {"<", "<=", ">", ">="}, {"<<", ">>", ">>>"}, {"+", "-"}, {"*", "/", "%"}
        };

        Ex expr() { return level(0); }

        /**
         * Each level parses the tighter level on both sides, and the loop makes operators
         * left-associative, so a - b - c parses as (a - b) - c. The "op" kind check keeps a string
         * token such as "+" from being read as an operator.
         */
        Ex level(int k) {
            if (k == LEVELS.length) return unary();
            Ex a = level(k + 1);
            while (peek().kind().equals("op") && Arrays.asList(LEVELS[k]).contains(peek().text())) {
                Tok op = next();
                a = new Bin(op.text(), a, level(k + 1), op.line());
            }
            return a;
        }

        /**
         * Negating a numeric literal is folded at parse time. A float flips only its sign bit, so
         * -0.0 is a real negative zero; an int is negated. Because unary recurses, --5 folds twice
         * back to 5.
         */
        Ex unary() {
            if (peek().kind().equals("op") && (is("-") || is("!") || is("~"))) {
                Tok op = next();
                Ex a = unary();
                if (op.text().equals("-") && a instanceof Num nm) {
                    return nm.type() == Type.FLOAT
                        ? new Num(nm.bits() ^ 0x8000_0000_0000_0000L, Type.FLOAT)
                        : new Num(-nm.bits(), Type.INT);
                }
                return new Un(op.text(), a, op.line());
            }
            return primary();
        }

        Ex primary() {
            Tok tk = next();
            switch (tk.kind()) {
                case "int" -> { return new Num(parseInt(tk.text()), Type.INT); }
                case "float" -> { return new Num(Double.doubleToRawLongBits(Double.parseDouble(tk.text())), Type.FLOAT); }
                case "char" -> { return new Num(tk.text().charAt(0), Type.INT); }
                // The text is wrapped in a Name; its data is emitted only when Gen reaches this
                // expression.
                case "str" -> { return new Call("@str", List.of(new Name(tk.text(), tk.line())), tk.line()); }
                case "id" -> {
                    if (is("(")) {
                        p++;
                        List<Ex> args = new ArrayList<>();
                        // Commas between arguments are optional, as with parameters.
                        while (!is(")")) {
                            args.add(expr());
                            if (is(",")) p++;
                        }
                        expect(")");
                        return new Call(tk.text(), args, tk.line());
                    }
                    return new Name(tk.text(), tk.line());
                }
                default -> {
                    if (tk.text().equals("(")) {
                        Ex e = expr();
                        expect(")");
                        return e;
                    }
                    // Steps back so the error names the offending token and its line.
                    p--;
                    throw err("expected an expression");
                }
            }
        }
    }

    /**
     * Hex is parsed as unsigned, so 0xFFFFFFFFFFFFFFFF gives -1 instead of failing. A decimal
     * literal outside the long range throws NumberFormatException rather than CompileError.
     */
    private static long parseInt(String s) {
        return s.startsWith("0x") || s.startsWith("0X") ? Long.parseUnsignedLong(s.substring(2), 16)
                                                        : Long.parseLong(s);
    }

    // ---- code generation ---------------------------------------------------

    private final class Gen {
        final Fn f;
        /**
         * Parameter i is stored as -(i+1) so it never collides with local indices 0, 1, 2 and so
         * on.
         */
        final Map<String, Integer> slot = new HashMap<>();   // <0: parameter -(i+1), >=0: local
        /**
         * A local's type is recorded only when its var statement is generated, so a read earlier
         * in code order fails with "used before its var".
         */
        final Map<String, Type> types = new HashMap<>();
        final Map<String, String> labels = new HashMap<>();

        /**
         * A stack of {continue target, break target}, innermost loop on top.
         */
        final Deque<String[]> loops = new ArrayDeque<>();
        int nlocals;
        String retLabel;

        Gen(Fn f) { this.f = f; }

        CompileError err(int line, String m) {
            return new CompileError(f.file(), line, "in " + f.name() + ": " + m);
        }

        /**
         * Slots and labels are collected before the prologue, so the frame size is known up front
         * and a goto can jump forward. An explicit return jumps to retLabel with its value already
         * in RAX; falling off the end returns 0.
         */
        void function() {
            for (int i = 0; i < f.params().size(); i++) {
                slot.put(f.params().get(i), -(i + 1));
                types.put(f.params().get(i), f.types().get(i));
            }
            collect(f.body());
            asm.label("fn_" + f.name());
            asm.push(RBP);
            asm.mov(RBP, RSP);
            if (nlocals > 0) asm.subImm(RSP, 8 * nlocals);
            retLabel = asm.newLabel("ret");
            stmts(f.body());
            asm.movImm(RAX, 0);               // fall-through return value
            asm.label(retLabel);
            asm.mov(RSP, RBP);
            asm.pop(RBP);
            asm.ret();
        }

        /**
         * Walks nested blocks recursively. A name declared again in another block reuses the same
         * slot, so all locals of a function share one flat namespace.
         */
        void collect(List<St> body) {
            for (St s : body) {
                switch (s) {
                    case Var v -> { if (!slot.containsKey(v.name())) slot.put(v.name(), nlocals++); }
                    case If i -> { collect(i.then()); collect(i.other()); }
                    case While w -> collect(w.body());
                    case Lbl l -> labels.put(l.name(), asm.newLabel("L_" + l.name() + "_"));
                    default -> { }
                }
            }
        }

        /**
         * Locals sit below RBP: local 0 at -8, local 1 at -16. The caller pushes arguments left to
         * right, so the last one sits just above the saved RBP and return address, at +16. With 3
         * parameters, parameter 0 (slot -1) is at 16 + 8*(3-1-0) = 32, and parameter 2 (slot -3)
         * is at 16.
         */
        int disp(String name) {
            int s = slot.get(name);
            return s >= 0 ? -8 * (s + 1) : 16 + 8 * (f.params().size() - 1 - (-s - 1));
        }

        void stmts(List<St> body) { for (St s : body) stmt(s); }

        void stmt(St s) {
            switch (s) {
                // With an initializer the type is inferred or checked; without one a type is
                // required and the slot is zeroed.
                case Var v -> {
                    Type ty = v.type();
                    if (v.init() != null) {
                        Type it = expr(v.init());
                        if (ty == null) ty = it;
                        else if (ty != it) throw err(v.line(), "var " + v.name() + " is " + ty + " but its value is " + it);
                        asm.store(RBP, disp(v.name()), RAX);
                    } else {
                        if (ty == null) throw err(v.line(), "var " + v.name() + " needs a type or a value");
                        asm.movImm(RAX, 0);
                        asm.store(RBP, disp(v.name()), RAX);
                    }
                    // Redeclaring a name with a different type is rejected, because both
                    // declarations share one slot.
                    Type before = types.put(v.name(), ty);
                    if (before != null && before != ty) throw err(v.line(), "var " + v.name() + " changes its type");
                }
                // The value is computed into RAX first. Locals are checked before globals, so a
                // local hides a global of the same name. Constants and address names cannot be
                // assigned and fall through to "unknown variable".
                case Assign a -> {
                    Type vt = expr(a.value());
                    if (slot.containsKey(a.name())) {
                        Type ty = types.get(a.name());
                        if (ty == null) throw err(a.line(), a.name() + " is used before its var");
                        if (ty != vt) throw err(a.line(), a.name() + " is " + ty + ", not " + vt);
                        asm.store(RBP, disp(a.name()), RAX);
                    } else if (globals.containsKey(a.name())) {
                        if (globals.get(a.name()) != vt)
                            throw err(a.line(), a.name() + " is " + globals.get(a.name()) + ", not " + vt);
                        asm.leaLabel(RCX, "g_" + a.name());
                        asm.store(RCX, 0, RAX);
                    } else throw err(a.line(), "unknown variable " + a.name());
                }
                // The condition jumps to els when it is zero. Without an else, els and end sit at
                // the same place, so the jump over the else part is left out.
                case If i -> {
                    String els = asm.newLabel("else");
                    String end = asm.newLabel("endif");
                    cond(i.cond(), els);
                    stmts(i.then());
                    if (!i.other().isEmpty()) asm.jmp(end);
                    asm.label(els);
                    stmts(i.other());
                    asm.label(end);
                }
                // The condition is tested again at the top on each pass, so continue jumps there.
                // The loop stack is pushed only around the body, so break and continue target the
                // innermost loop.
                case While w -> {
                    String top = asm.newLabel("while"), end = asm.newLabel("wend");
                    asm.label(top);
                    cond(w.cond(), end);
                    loops.push(new String[]{top, end});
                    stmts(w.body());
                    loops.pop();
                    asm.jmp(top);
                    asm.label(end);
                }
                case Ret r -> {
                    if (r.value() != null) {
                        // The value stays in RAX for the shared epilogue.
                        Type ty = expr(r.value());
                        if (ty != f.ret()) throw err(r.line(), "returns " + ty + " but the function returns " + f.ret());
                    } else if (f.ret() != Type.VOID) throw err(r.line(), "return needs a value");
                    asm.jmp(retLabel);
                }
                case Do d -> expr(d.e());
                case Brk b -> { if (loops.isEmpty()) throw err(b.line(), "break outside a loop"); asm.jmp(loops.peek()[1]); }
                case Cont c -> { if (loops.isEmpty()) throw err(c.line(), "continue outside a loop"); asm.jmp(loops.peek()[0]); }
                // Uses the label created by collect, so a goto placed before this point already
                // has a target.
                case Lbl l -> asm.label(labels.get(l.name()));
                case Goto g -> {
                    String l = labels.get(g.name());
                    if (l == null) throw err(g.line(), "no label " + g.name());
                    asm.jmp(l);
                }
            }
        }

        /**
         * Conditions must be int, and zero means false; control jumps to ifFalse when RAX is zero.
         */
        void cond(Ex c, String ifFalse) {
            Type ty = expr(c);
            if (ty != Type.INT) throw err(lineOf(c), "a condition must be int");
            asm.test(RAX, RAX);
            asm.jcc(E, ifFalse);
        }

        int lineOf(Ex e) { return switch (e) {
            case Num n -> 0;
            case Name n -> n.line();
            case Call c -> c.line();
            case Bin b -> b.line();
            case Un u -> u.line();
        }; }

        /**
         * Each expression leaves its result in RAX and returns its type. RCX and RDX serve as
         * scratch and do not survive a nested expression.
         */
        Type expr(Ex e) {
            switch (e) {
                case Num n -> { asm.movImm(RAX, n.bits()); return n.type(); }
                case Name n -> { return name(n); }
                case Call c -> { return call(c); }
                case Un u -> { return unary(u); }
                case Bin b -> { return binary(b); }
            }
        }

        /**
         * Names are looked up in this order: local or parameter, constant, global, address. A
         * global is loaded through its label; an address name yields the address itself as an int.
         */
        Type name(Name n) {
            String id = n.name();
            if (slot.containsKey(id)) {
                Type ty = types.get(id);
                if (ty == null) throw err(n.line(), id + " is used before its var");
                asm.load(RAX, RBP, disp(id));
                return ty;
            }
            if (consts.containsKey(id)) { asm.movImm(RAX, consts.get(id)); return constTypes.get(id); }
            if (globals.containsKey(id)) {
                asm.leaLabel(RAX, "g_" + id);
                asm.load(RAX, RAX, 0);
                return globals.get(id);
            }
            if (addresses.contains(id)) {
                String l = strings.get("\0name:" + id);
                // A named string resolves to its data label, a buffer to its bss label.
                asm.leaLabel(RAX, l != null ? l : "g_" + id);
                return Type.INT;
            }
            throw err(n.line(), "unknown name " + id);
        }

        Type unary(Un u) {
            Type ty = expr(u.a());
            switch (u.op()) {
                case "-" -> {
                    // Float negation XORs in a mask with only the top bit set, which flips the
                    // sign bit. Integer negation uses neg, and "-" accepts either type.
                    if (ty == Type.FLOAT) { asm.movImm(RCX, Long.MIN_VALUE); asm.xor(RAX, RCX); }
                    else asm.neg(RAX);
                }
                case "!" -> {
                    if (ty != Type.INT) throw err(u.line(), "! needs an int");
                    // ! tests RAX and sets the result from E, so zero becomes true and nonzero
                    // becomes false.
                    asm.test(RAX, RAX);
                    asm.setcc(E);
                }
                default -> {
                    if (ty != Type.INT) throw err(u.line(), "~ needs an int");
                    asm.not(RAX);
                }
            }
            return ty;
        }

        Type binary(Bin b) {
            // The left operand is normalized to 0 or 1 and tested again. && skips the right side
            // when left is 0, and || skips it when left is 1, leaving that 0 or 1 as the result.
            // For 5 && 0, left becomes 1 and falls through, then right normalizes to 0.
            if (b.op().equals("&&") || b.op().equals("||")) {
                String done = asm.newLabel("sc");
                if (expr(b.a()) != Type.INT) throw err(b.line(), b.op() + " needs ints");
                asm.test(RAX, RAX);
                asm.setcc(NE);
                asm.test(RAX, RAX);
                asm.jcc(b.op().equals("&&") ? E : NE, done);   // && stops on 0, || stops on 1
                if (expr(b.b()) != Type.INT) throw err(b.line(), b.op() + " needs ints");
                asm.test(RAX, RAX);
                asm.setcc(NE);
                asm.label(done);
                return Type.INT;
            }
            // The left value is pushed while the right one is computed, because the right side may
            // overwrite any register. Afterwards RAX holds the left value and RCX the right.
            Type ta = expr(b.a());
            asm.push(RAX);
            Type tb = expr(b.b());
            asm.mov(RCX, RAX);
            asm.pop(RAX);
            if (ta != tb) throw err(b.line(), "'" + b.op() + "' between " + ta + " and " + tb);
            return ta == Type.INT ? intOp(b) : floatOp(b);
        }

        /**
         * / and % sign-extend RAX into RDX:RAX with cqo before idiv; the quotient lands in RAX and
         * the remainder in RDX. Shifts take their count from CL, which is why the right operand
         * sits in RCX. Comparisons are signed.
         */
        Type intOp(Bin b) {
            switch (b.op()) {
                case "+" -> asm.add(RAX, RCX);
                case "-" -> asm.sub(RAX, RCX);
                case "*" -> asm.imul(RAX, RCX);
                case "/" -> { asm.cqo(); asm.idiv(RCX); }
                case "%" -> { asm.cqo(); asm.idiv(RCX); asm.mov(RAX, RDX); }
                case "&" -> asm.and(RAX, RCX);
                case "|" -> asm.or(RAX, RCX);
                case "^" -> asm.xor(RAX, RCX);
                case "<<" -> asm.shlCl(RAX);
                case ">>" -> asm.sarCl(RAX);
                case ">>>" -> asm.shrCl(RAX);
                default -> {
                    asm.cmp(RAX, RCX);
                    asm.setcc(switch (b.op()) {
                        case "==" -> E; case "!=" -> NE;
                        case "<" -> L; case "<=" -> LE; case ">" -> G; default -> GE;
                    });
                }
            }
            return Type.INT;
        }

        /**
         * % goes through a NativeAsm helper that works on the raw bits in RAX and RCX. The other
         * operators copy both values into xmm0 and xmm1.
         */
        Type floatOp(Bin b) {
            if (b.op().equals("%")) {            // rax % rcx
                asm.fmodRaxRcx();
                return Type.FLOAT;
            }
            asm.movqXmmFromReg(0, RAX);
            asm.movqXmmFromReg(1, RCX);
            switch (b.op()) {
                case "+" -> asm.addsd(0, 1);
                case "-" -> asm.subsd(0, 1);
                case "*" -> asm.mulsd(0, 1);
                case "/" -> asm.divsd(0, 1);
                case "<", "<=", ">", ">=" -> {
                    // For < and <= the operands are swapped, so every ordered test becomes "above"
                    // or "above or equal". Both are false when either side is NaN. For a < b, xmm1
                    // (b) is compared with xmm0 (a), and A holds when b > a.
                    asm.ucomisd(b.op().startsWith("<") ? 1 : 0, b.op().startsWith("<") ? 0 : 1);
                    asm.setcc(b.op().endsWith("=") ? AE : A);
                    return Type.INT;
                }
                case "==", "!=" -> {
                    asm.ucomisd(0, 1);
                    // An unordered compare sets ZF, so E alone would make NaN == NaN true. ANDing
                    // with NP makes == false for NaN, and ORing with P makes != true for NaN. The
                    // result in AL is then zero-extended.
                    asm.setccCl(b.op().equals("==") ? NP : P);   // setnp, or setp: the unordered case
                    asm.setcc(b.op().equals("==") ? E : NE);
                    if (b.op().equals("==")) asm.andAlCl(); else asm.orAlCl();
                    asm.movzxRaxAl();
                    return Type.INT;
                }
                default -> throw err(b.line(), "'" + b.op() + "' is not for floats");
            }
            // Arithmetic results go back to RAX as raw bits.
            asm.movqRegFromXmm(RAX, 0);
            return Type.FLOAT;
        }

        /**
         * Builtin names are matched before user functions, so a user function with a builtin's
         * name cannot be called.
         */
        Type call(Call c) {
            List<Ex> a = c.args();
            switch (c.name()) {
                case "@str" -> {
                    asm.leaLabel(RAX, stringData(((Name) a.get(0)).name()));
                    return Type.INT;
                }
                case "load64", "load8", "loadf" -> {
                    need(c, 1);
                    want(a.get(0), Type.INT, c);
                    // loadf reads the same 64 bits as load64; only the type it reports differs.
                    if (c.name().equals("load8")) asm.load8(RAX, RAX, 0); else asm.load(RAX, RAX, 0);
                    return c.name().equals("loadf") ? Type.FLOAT : Type.INT;
                }
                case "store64", "store8", "storef" -> {
                    need(c, 2);
                    want(a.get(0), Type.INT, c);
                    // The address is pushed while the value is computed. The value must be FLOAT
                    // for storef and INT otherwise.
                    asm.push(RAX);
                    want(a.get(1), c.name().equals("storef") ? Type.FLOAT : Type.INT, c);
                    asm.mov(RCX, RAX);
                    asm.pop(RAX);
                    if (c.name().equals("store8")) asm.store8(RAX, 0, RCX); else asm.store(RAX, 0, RCX);
                    return Type.VOID;
                }
                case "i2f" -> {
                    need(c, 1);
                    want(a.get(0), Type.INT, c);
                    asm.cvtsi2sd(0, RAX);
                    asm.movqRegFromXmm(RAX, 0);
                    return Type.FLOAT;
                }
                case "f2i" -> {
                    need(c, 1);
                    want(a.get(0), Type.FLOAT, c);
                    asm.movqXmmFromReg(0, RAX);
                    // cvttsd2si truncates toward zero, so 2.9 gives 2 and -2.9 gives -2.
                    asm.cvttsd2si(RAX, 0);
                    return Type.INT;
                }
                // bits and fbits emit no instructions, because the value in RAX is already the raw
                // 64 bits; only the reported type changes.
                case "bits" -> {
                    need(c, 1);
                    want(a.get(0), Type.FLOAT, c);
                    return Type.INT;
                }
                case "fbits" -> {
                    need(c, 1);
                    want(a.get(0), Type.INT, c);
                    return Type.FLOAT;
                }
                case "syscall" -> {
                    if (a.isEmpty() || a.size() > 7) throw err(c.line(), "syscall takes 1 to 7 arguments");
                    // Arguments are evaluated left to right and pushed, then popped in reverse
                    // into the Linux x86-64 syscall registers: number in RAX, arguments in RDI,
                    // RSI, RDX, R10, R8 and R9. The kernel's result comes back in RAX.
                    for (Ex x : a) {
                        want(x, Type.INT, c);
                        asm.push(RAX);
                    }
                    int[] regs = {RAX, RDI, RSI, RDX, R10, R8, R9};   // number, a1, a2, a3, a4, a5, a6
                    for (int i = a.size() - 1; i >= 0; i--) asm.pop(regs[i]);
                    asm.syscall();
                    return Type.INT;
                }
                default -> { }
            }
            Fn callee = fns.get(c.name());
            if (callee == null) throw err(c.line(), "unknown function " + c.name());
            if (callee.params().size() != a.size())
                throw err(c.line(), c.name() + " takes " + callee.params().size() + " arguments, not " + a.size());
            // Arguments are pushed left to right to match the layout disp expects. The caller
            // removes them after the call by adding 8 bytes per argument to RSP.
            for (int i = 0; i < a.size(); i++) {
                want(a.get(i), callee.types().get(i), c);
                asm.push(RAX);
            }
            asm.call("fn_" + c.name());
            if (!a.isEmpty()) asm.addImm(RSP, 8 * a.size());
            return callee.ret();
        }

        /**
         * Checks the builtin's argument count exactly.
         */
        void need(Call c, int n) {
            if (c.args().size() != n) throw err(c.line(), c.name() + " takes " + n + " argument(s)");
        }

        /**
         * Generates the expression into RAX, then rejects it if its type is not the one expected,
         * naming the call in the message.
         */
        void want(Ex e, Type ty, Call c) {
            Type got = expr(e);
            if (got != ty) throw err(c.line(), c.name() + ": expected " + ty + ", got " + got);
        }
    }
}
