/*
 * Converts between JSON text and plain Java values. parse makes a one-use reader that moves a
 * single position through the text, and value chooses a reader from the next character; the object
 * and array readers call value again for nested values. write walks maps, lists and scalars
 * recursively, adding two spaces of indent per level. obj, list, str and num read parsed values,
 * falling back to a default where a cast would fail. Errors give the failing position counted from
 * 1.
 */
package evia.paradigma;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A small JSON reader and writer. Objects read as maps that keep their key order, arrays as
 * lists, every number as a Double, true/false as Boolean and null as null.
 */
final class Json {

    /** Parses a whole JSON text; malformed input gives an IllegalArgumentException. */
    static Object parse(String text) {
        // Whitespace before and after the one value is allowed, but any other trailing text, as in
        // "1 2", is rejected.
        Json p = new Json(text);
        p.skip();
        Object v = p.value();
        p.skip();
        if (p.pos < text.length()) throw p.error("unexpected text after the end");
        return v;
    }

    /** The value as an object, or an empty one when it is none (null included). */
    @SuppressWarnings("unchecked")
    static Map<String, Object> obj(Object value) {
        // A map is returned as the same object, so changes to it show in the parsed tree; the
        // empty fallback map is not stored anywhere.
        return value instanceof Map<?, ?> m ? (Map<String, Object>) m : new LinkedHashMap<>();
    }

    /** The value as an array, or an empty one when it is none (null included). */
    @SuppressWarnings("unchecked")
    static List<Object> list(Object value) {
        return value instanceof List<?> l ? (List<Object>) l : new ArrayList<>();
    }

    /** The string under {@code key}, or {@code def} when it is missing or not a string. */
    static String str(Map<String, Object> m, String key, String def) {
        return m.get(key) instanceof String s ? s : def;
    }

    /** The number under {@code key} as a whole number, or {@code def} when it is missing or not a number. */
    static long num(Map<String, Object> m, String key, long def) {
        // Parsed numbers are Doubles, so longValue cuts toward zero: 2.9 gives 2 and -2.9 gives
        // -2.
        return m.get(key) instanceof Number n ? n.longValue() : def;
    }

    /** Writes maps, lists, strings, numbers, booleans and null as indented JSON text. */
    static String write(Object value) {
        StringBuilder sb = new StringBuilder();
        write(sb, value, "");
        // The text always ends with exactly one newline after the top value.
        return sb.append('\n').toString();
    }

    private static void write(StringBuilder sb, Object v, String indent) {
        // Members are indented two spaces deeper than their container, and the closing bracket
        // lines up with the container's own indent.
        String in = indent + "  ";
        if (v instanceof Map<?, ?> m) {
            if (m.isEmpty()) { sb.append("{}"); return; }
            sb.append("{\n");
            int n = 0;
            for (var e : m.entrySet()) {
                sb.append(in).append(LinuxImages.quote(String.valueOf(e.getKey()))).append(": ");
                write(sb, e.getValue(), in);
                // With three entries n reaches 3 only on the last one, which gets a plain newline
                // instead of a comma.
                sb.append(++n < m.size() ? ",\n" : "\n");
            }
            sb.append(indent).append('}');
        } else if (v instanceof List<?> l) {
            if (l.isEmpty()) { sb.append("[]"); return; }
            sb.append("[\n");
            for (int i = 0; i < l.size(); i++) {
                sb.append(in);
                write(sb, l.get(i), in);
                sb.append(i + 1 < l.size() ? ",\n" : "\n");
            }
            sb.append(indent).append(']');
        } else if (v instanceof String s) {
            sb.append(LinuxImages.quote(s));
        } else if (v instanceof Double d && d == Math.rint(d) && !d.isInfinite()) {
            // Whole numbers are written without ".0".
            sb.append(d.longValue());
        } else {
            // Booleans, null and any other value are written with their toString; a Double that is
            // not whole, such as 2.5, is written as 2.5.
            sb.append(v);
        }
    }

    // ---- reader ---------------------------------------------------------

    private final String s;
    private int pos;

    private Json(String s) {
        this.s = s;
    }

    private IllegalArgumentException error(String what) {
        // pos counts from 0, so an error on the first character reports character 1.
        return new IllegalArgumentException(what + " at character " + (pos + 1));
    }

    private void skip() {
        while (pos < s.length() && Character.isWhitespace(s.charAt(pos))) pos++;
    }

    private Object value() {
        // This is reached on empty or all-whitespace text, or when the text ends after a comma or
        // colon.
        if (pos >= s.length()) throw error("unexpected end of text");
        char c = s.charAt(pos);
        switch (c) {
            case '{': return object();
            case '[': return array();
            case '"': return string();
            default:
        }
        // Literals are matched by prefix only, so in "trueish" true is read and the leftover text
        // fails in the caller.
        if (s.startsWith("true", pos)) { pos += 4; return Boolean.TRUE; }
        if (s.startsWith("false", pos)) { pos += 5; return Boolean.FALSE; }
        if (s.startsWith("null", pos)) { pos += 4; return null; }
        // A value may start only with '-' or a digit, though number() accepts '+' and '.' after
        // the first character.
        if (c == '-' || (c >= '0' && c <= '9')) return number();
        throw error("unexpected '" + c + "'");
    }

    private Map<String, Object> object() {
        Map<String, Object> m = new LinkedHashMap<>();
        // Moves past the opening brace; an empty object returns at once.
        pos++;
        skip();
        if (eat('}')) return m;
        do {
            skip();
            if (pos >= s.length() || s.charAt(pos) != '"') throw error("expected a quoted name");
            String key = string();
            skip();
            if (!eat(':')) throw error("expected ':'");
            skip();
            // A repeated key keeps its first place in the map but takes the last value.
            m.put(key, value());
            skip();
        } while (eat(','));
        if (!eat('}')) throw error("expected ',' or '}'");
        return m;
    }

    private List<Object> array() {
        List<Object> l = new ArrayList<>();
        pos++;
        skip();
        // A trailing comma, as in [1,], fails in value() because ']' does not start a value.
        if (eat(']')) return l;
        do {
            skip();
            l.add(value());
            skip();
        } while (eat(','));
        if (!eat(']')) throw error("expected ',' or ']'");
        return l;
    }

    private String string() {
        StringBuilder sb = new StringBuilder();
        pos++;
        while (true) {
            if (pos >= s.length()) throw error("unterminated string");
            // Raw newlines and other control characters between the quotes are kept as they are.
            char c = s.charAt(pos++);
            if (c == '"') return sb.toString();
            if (c != '\\') { sb.append(c); continue; }
            if (pos >= s.length()) throw error("unterminated string");
            char e = s.charAt(pos++);
            switch (e) {
                case '"', '\\', '/' -> sb.append(e);
                case 'b' -> sb.append('\b');
                case 'f' -> sb.append('\f');
                case 'n' -> sb.append('\n');
                case 'r' -> sb.append('\r');
                case 't' -> sb.append('\t');
                case 'u' -> {
                    if (pos + 4 > s.length()) throw error("short \\u escape");
                    try {
                        // Each escape gives one char, so a surrogate pair written as two escapes
                        // is rebuilt from its two halves.
                        sb.append((char) Integer.parseInt(s.substring(pos, pos + 4), 16));
                    } catch (NumberFormatException x) {
                        throw error("bad \\u escape");
                    }
                    pos += 4;
                }
                default -> throw error("bad escape \\" + e);
            }
        }
    }

    private Double number() {
        int start = pos;
        while (pos < s.length() && "+-0123456789.eE".indexOf(s.charAt(pos)) >= 0) pos++;
        try {
            // The scan takes any run of these characters and leaves checking to Double.valueOf, so
            // "1-2" fails while "1e5" gives 100000.0.
            return Double.valueOf(s.substring(start, pos));
        } catch (NumberFormatException x) {
            // Resetting pos makes the error point at the first character of the number.
            pos = start;
            throw error("bad number");
        }
    }

    private boolean eat(char c) {
        // The character is consumed only when it matches, so callers can test for an optional
        // separator.
        if (pos < s.length() && s.charAt(pos) == c) { pos++; return true; }
        return false;
    }
}
