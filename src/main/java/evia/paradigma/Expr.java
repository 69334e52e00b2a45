/*
 * An expression tree of sealed records together with its interpreter: `eval` walks it recursively
 * and reads variables through `Env`. Truth values are the numbers 1.0 and 0.0. `num`, `str` and
 * `truthy` are the one set of conversion rules, and all runtime errors are thrown as
 * `FlowException`.
 */
package evia.paradigma;

/**
 * Ausdruecke der EVIA-Sprache: Zahlen, Texte, Variablen und Verknuepfungen.
 *
 * <p>Die Sprache kennt genau zwei Werttypen: Zahl ({@code Double}) und Text
 * ({@code String}).</p>
 */
sealed interface Expr permits Expr.Num, Expr.Str, Expr.Var, Expr.Unary, Expr.Binary {

    /** Variablen-Zugriff beim Auswerten. */
    interface Env {
        Object get(String name); // Double oder String
    }

    record Num(double value) implements Expr {}

    record Str(String value) implements Expr {}

    record Var(String name) implements Expr {}

    /** {@code -x} oder {@code !x}. */
    record Unary(String op, Expr operand) implements Expr {}

    record Binary(String op, Expr left, Expr right) implements Expr {}

    // ---------------------------------------------------------------- Auswertung

    static Object eval(Expr e, Env vars) {
        return switch (e) {
            case Num n -> n.value();
            case Str s -> s.value();
            case Var v -> vars.get(v.name());
            case Unary u -> {
                Object x = eval(u.operand(), vars);
                // "-" negates the number; any other operator is treated as logical not, e.g. `!""`
                // gives 1.0 and `!5` gives 0.0.
                yield u.op().equals("-") ? -num(x) : bool(!truthy(x));
            }
            case Binary b -> binary(b, vars);
        };
    }

    private static Object binary(Binary b, Env vars) {
        String op = b.op();
        // && und || sind die einzigen Operatoren, die nicht beide Seiten auswerten
        if (op.equals("&&")) return bool(truthy(eval(b.left(), vars))
                && truthy(eval(b.right(), vars)));
        if (op.equals("||")) return bool(truthy(eval(b.left(), vars))
                || truthy(eval(b.right(), vars)));

        Object l = eval(b.left(), vars);
        Object r = eval(b.right(), vars);
        return switch (op) {
            // One String side is enough to concatenate through `str`: 2 + "x" gives "2x", 1.5 + ""
            // gives "1.5".
            case "+" -> l instanceof String || r instanceof String
                    ? str(l) + str(r) : num(l) + num(r);
            case "-" -> num(l) - num(r);
            case "*" -> num(l) * num(r);
            // Both / and % reject a zero divisor instead of giving Infinity or NaN.
            case "/" -> num(l) / nonZero(num(r));
            case "%" -> num(l) % nonZero(num(r));
            // Two numbers compare numerically; any other pair compares by `str` text, so 3 == "3"
            // is true but 3 == "3.0" is false.
            case "==" -> bool(equal(l, r));
            case "!=" -> bool(!equal(l, r));
            case "<" -> bool(compare(l, r) < 0);
            case "<=" -> bool(compare(l, r) <= 0);
            case ">" -> bool(compare(l, r) > 0);
            case ">=" -> bool(compare(l, r) >= 0);
            default -> throw new FlowException("unknown operator " + op);
        };
    }

    // --------------------------------------------------------- Typumwandlungen

    /** Zahl aus einem Wert; Text ohne Zahlform ist ein Fehler, kein stiller Null-Wert. */
    static double num(Object x) {
        // Text is trimmed and parsed: " 4 " gives 4.0 and "abc" throws; `parseDouble` also accepts
        // "NaN" and "Infinity".
        if (x instanceof Double d) return d;
        try {
            return Double.parseDouble(x.toString().trim());
        } catch (NumberFormatException e) {
            throw new FlowException("'" + x + "' is not a number");
        }
    }

    /** Text wie er ausgegeben wird: ganze Zahlen ohne {@code .0}. */
    static String str(Object x) {
        if (x instanceof Double d) {
            double v = d;
            // Whole, finite values below 1e15 print as a long: 3.0 gives "3" and -0.0 gives "0",
            // while 2.5 gives "2.5" and 1e15 gives "1.0E15". NaN fails the `rint` test and prints
            // "NaN".
            if (v == Math.rint(v) && !Double.isInfinite(v) && Math.abs(v) < 1e15) {
                return Long.toString((long) v);
            }
            return Double.toString(v);
        }
        return String.valueOf(x);
    }

    static boolean truthy(Object x) {
        // NaN is not equal to 0.0, so it counts as true; any non-empty text, "0" included, is true
        // as well.
        if (x instanceof Double d) return d != 0.0;
        return !x.toString().isEmpty();
    }

    private static Double bool(boolean b) {
        return b ? 1.0 : 0.0;
    }

    private static double nonZero(double d) {
        if (d == 0.0) throw new FlowException("division by zero");
        return d;
    }

    private static boolean equal(Object l, Object r) {
        if (l instanceof Double a && r instanceof Double b) return a.doubleValue() == b.doubleValue();
        return str(l).equals(str(r));
    }

    private static int compare(Object l, Object r) {
        // Only two Strings compare as text; a mixed pair compares as numbers, so "10" < 9 is false
        // and "a" < 1 throws.
        if (l instanceof String a && r instanceof String b) return a.compareTo(b);
        return Double.compare(num(l), num(r));
    }
}
