package evia.paradigma;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * A user-defined class: named, with fields and methods, and instantiated by the
 * blocks that carry its name.
 */
final class BlockDef {

    /** Name of the constructor method. */
    static final String CONSTRUCTOR = "init";

    /**
     * One letter or underscore, then word characters. Java's \w is ASCII-only unless flags say
     * otherwise.
     */
    private static final Pattern IDENT = Pattern.compile("[A-Za-z_]\\w*");

    final int id;
    String name;
    Color color;

    String module;

    /** A declared field with its initializer text. */
    record Field(String name, String init) {}

    final List<Field> fields = new ArrayList<>();
    final List<Method> methods = new ArrayList<>();

    final List<Expr> fieldInits = new ArrayList<>();

    private final Library lib;

    BlockDef(Library lib, int id, String name, Color color) {
        this.lib = lib;
        this.id = id;
        this.name = name;
        this.color = color;
    }

    Method addMethod(String name, List<String> params) {
        Method m = new Method(lib, this, name, params);
        methods.add(m);
        return m;
    }

    /** The method named {@code name}, or null. */
    Method method(String name) {
        // The first method with the name wins if names repeat.
        for (Method m : methods) {
            if (m.name.equals(name)) return m;
        }
        return null;
    }

    /** The methods a block can call: everything but the constructor. */
    List<Method> callable() {
        // Declaration order is kept; defaultMethod relies on it.
        return methods.stream().filter(m -> !m.isConstructor()).toList();
    }

    /** The method a block calls by default: the first callable one, or null. */
    Method defaultMethod() {
        List<Method> c = callable();
        return c.isEmpty() ? null : c.get(0);
    }

    Method constructor() {
        return method(CONSTRUCTOR);
    }

    /** The class signature. A class with only {@code run} keeps the compact form {@code Gauge(x, y)}. */
    String signature() {
        List<Method> c = callable();
        // The compact form applies only when run is the sole callable method; the constructor is
        // not counted.
        if (c.size() == 1 && c.get(0).name.equals("run")) {
            return name + "(" + String.join(", ", c.get(0).params) + ")";
        }
        return name;
    }

    boolean hasField(String f) {
        for (Field x : fields) if (x.name().equals(f)) return true;
        return false;
    }

    // ---- header parsing (word-only names) ---------------------------------

    /** Split a comma-separated parameter list, rejecting invalid names and duplicates. */
    static List<String> parseParams(String text) {
        List<String> out = new ArrayList<>();
        // Empty pieces are skipped, so "" gives an empty list and "a,,b" gives [a, b]. The
        // duplicate check is case-sensitive.
        for (String p : text.split(",")) {
            String s = p.trim();
            if (s.isEmpty()) continue;
            if (!IDENT.matcher(s).matches())
                throw new IllegalArgumentException("'" + s + "' is not a valid parameter name");
            if (out.contains(s)) throw new IllegalArgumentException("parameter '" + s + "' appears twice");
            out.add(s);
        }
        return out;
    }

    static boolean isIdentifier(String s) {
        // Null is reported as not an identifier instead of throwing.
        return s != null && IDENT.matcher(s).matches();
    }
}
