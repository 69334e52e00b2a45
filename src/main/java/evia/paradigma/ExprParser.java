/*
 * Turns an expression source string into an Expr tree by recursive descent, with one method for
 * each precedence level, from or, and, equality, relational, additive and multiplicative down to
 * unary and primary. Each binary level loops, so operators of equal precedence group to the left:
 * "a-b-c" becomes (a-b)-c. All methods share the cursor pos into src, and eat and primary skip
 * whitespace before they match anything. parse and parseList reject any text left after the last
 * expression, and every error is a FlowException carrying a one-based column.
 */
package evia.paradigma;

import java.util.ArrayList;
import java.util.List;

/**
 * Recursive descent parser for expressions: || && == != < <= > >= + - * / %,
 * unary - and !, numbers, "strings", true/false, names, this.field and brackets.
 */
final class ExprParser {

	private final String src;
	private int pos;

	private ExprParser(String src) { this.src = src; }

	/**
	 * Uses a fresh parser for each call. For "1 2", the 1 is read and whitespace is skipped to pos
	 * 2, so the call fails at column 3.
	 */
	static Expr parse(String src) {
		ExprParser p = new ExprParser(src);
		Expr e = p.or();
		p.skipWs();
		if (p.pos < src.length()) throw p.error("unexpected '" + src.charAt(p.pos) + "'");
		return e;
	}

	/** a comma separated list of expressions (empty list when the source is blank). */
	static List<Expr> parseList(String src) {
		ExprParser p = new ExprParser(src);
		List<Expr> out = new ArrayList<>();
		p.skipWs();
		// Blank or whitespace-only source gives an empty list. A trailing comma, as in "a,", fails
		// with "unexpected end of expression".
		if (p.pos >= src.length()) return out;
		do {
			out.add(p.or());
		} while (p.eat(","));
		p.skipWs();
		if (p.pos < src.length()) throw p.error("unexpected '" + src.charAt(p.pos) + "'");
		return out;
	}

	/** All tokens are matched after skipping whitespace, so an expression may be spread on several lines.
	 * A number is read without its sign: a leading '-' is a unary minus. */

	private Expr or() {
		Expr e = and();
		while (eat("||")) e = new Expr.Binary("||", e, and());
		return e;
	}

	private Expr and() {
		Expr e = eq();
		while (eat("&&")) e = new Expr.Binary("&&", e, eq());
		return e;
	}

	private Expr eq() {
		Expr e = rel();
		while (true) {
			if (eat("==")) e = new Expr.Binary("==", e, rel());
			else if (eat("!=")) e = new Expr.Binary("!=", e, rel());
			else return e;
		}
	}

	private Expr rel() {
		Expr e = add();
		while (true) {
			// "<=" and ">=" must be tried before "<" and ">", because eat matches prefixes;
			// otherwise "a<=b" would read "<" and then fail on "=".
			if (eat("<=")) e = new Expr.Binary("<=", e, add());
			else if (eat(">=")) e = new Expr.Binary(">=", e, add());
			else if (eat("<")) e = new Expr.Binary("<", e, add());
			else if (eat(">")) e = new Expr.Binary(">", e, add());
			else return e;
		}
	}

	private Expr add() {
		Expr e = mul();
		while (true) {
			if (eat("+")) e = new Expr.Binary("+", e, mul());
			else if (eat("-")) e = new Expr.Binary("-", e, mul());
			else return e;
		}
	}

	private Expr mul() {
		Expr e = unary();
		while (true) {
			if (eat("*")) e = new Expr.Binary("*", e, unary());
			else if (eat("/")) e = new Expr.Binary("/", e, unary());
			else if (eat("%")) e = new Expr.Binary("%", e, unary());
			else return e;
		}
	}

	private Expr unary() {
		// Recursing lets "--x" and "!!x" nest. Unary binds tighter than multiplication, so "-2*3"
		// is (-2)*3.
		if (eat("-")) return new Expr.Unary("-", unary());
		if (eat("!")) return new Expr.Unary("!", unary());
		return primary();
	}

	private Expr primary() {
		skipWs();
		if (pos >= src.length()) throw error("unexpected end of expression");
		char c = src.charAt(pos);
		// Digits and dots are consumed greedily, so "1.2.3" or a lone "." reaches parseDouble and
		// becomes "bad number".
		if (Character.isDigit(c) || c == '.') {
			int start = pos;
			while (pos < src.length() && (Character.isDigit(src.charAt(pos)) || src.charAt(pos) == '.')) pos++;
			try {
				return new Expr.Num(Double.parseDouble(src.substring(start, pos)));
			} catch (NumberFormatException e) {
				throw error("bad number '" + src.substring(start, pos) + "'");
			}
		}
		if (c == '"') {
			pos++;
			StringBuilder sb = new StringBuilder();
			while (pos < src.length() && src.charAt(pos) != '"') {
				char ch = src.charAt(pos++);
				// A backslash as the last character is kept literally, and the loop then ends with
				// "missing closing quote".
				if (ch == '\\' && pos < src.length()) {
					char esc = src.charAt(pos++);
					sb.append(switch (esc) {
						case 'n' -> '\n';
						case 't' -> '\t';
						default -> esc;          // \" gives a literal quote, \\ a backslash
					});
				} else sb.append(ch);
			}
			if (pos >= src.length()) throw error("missing closing quote");
			pos++;
			return new Expr.Str(sb.toString());
		}
		if (Character.isLetter(c) || c == '_') {
			int start = pos;
			while (pos < src.length() && (Character.isLetterOrDigit(src.charAt(pos)) || src.charAt(pos) == '_')) pos++;
			String name = src.substring(start, pos);
			if (name.equals("this") && pos < src.length() && src.charAt(pos) == '.') {
				pos++;   // this.field: refer to a value of the scope without any name ambiguity
				int fs = pos;
				while (pos < src.length() && (Character.isLetterOrDigit(src.charAt(pos)) || src.charAt(pos) == '_')) pos++;
				// The field must be non-empty and must not start with a digit, so "this." and
				// "this.1" both fail. A bare "this" falls through as an ordinary name.
				if (fs == pos || Character.isDigit(src.charAt(fs))) throw error("expected a field name after 'this.'");
				return new Expr.Var("this." + src.substring(fs, pos));
			}
			return switch (name) {
				// Booleans are plain numbers, 1 and 0.
				case "true" -> new Expr.Num(1);
				case "false" -> new Expr.Num(0);
				default -> new Expr.Var(name);
			};
		}
		if (eat("(")) {
			Expr e = or();
			if (!eat(")")) throw error("missing ')'");
			return e;
		}
		throw error("unexpected '" + c + "'");
	}

	private boolean eat(String token) {
		skipWs();
		// The match is a plain prefix test with no word boundary.
		if (src.startsWith(token, pos)) {
			pos += token.length();
			return true;
		}
		return false;
	}

	private void skipWs() {
		while (pos < src.length() && Character.isWhitespace(src.charAt(pos))) pos++;
	}

	private FlowException error(String message) {
		return new FlowException("syntax error at column " + (pos + 1) + ": " + message);
	}
}
