/*
 * Builds, as source text, the support code that a generated C++, C, Python, Java or Kotlin program
 * is compiled or run together with. For C++, one of three fixed texts is chosen by language
 * standard and the fast-values flag. For C, only the pieces whose names appear in the program are
 * assembled, following each piece's needs, and they are written in the order they were registered.
 * Python, Java and Kotlin join a shared part with either a fast-values part, where values are
 * plain doubles, or a checked part of dynamically typed values. The C piece table is filled once
 * by the static initializer, which relies on C_PIECES being created above it.
 */
package evia.paradigma;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The runtime support for one target: the small support code a generated program needs
 * (how values are shown, read and combined).
 */
final class Runtimes {

    /** Number text, number parsing and line reading for the classic C++ runtime, without charconv. */
    private static final String CLASSIC_NUMBERS =
            "/// Number text exactly like the interpreter: whole numbers without \".0\", others like Java's Double.toString.\n"
            + "inline std::string str(double d) {\n"
            + "    if (d != d) return \"NaN\";\n"
            + "    if (d == HUGE_VAL) return \"Infinity\";\n"
            + "    if (d == -HUGE_VAL) return \"-Infinity\";\n"
            + "    char buf[64];\n"
            + "    if (d == std::floor(d) && std::fabs(d) < 1e15) {\n"
            + "        snprintf(buf, sizeof buf, \"%.0f\", d == 0 ? 0.0 : d);\n"
            + "        return buf;\n"
            + "    }\n"
            + "    // the shortest digits that read back as the same number\n"
            + "    for (int p = 1; p <= 17; ++p) {\n"
            + "        snprintf(buf, sizeof buf, \"%.*e\", p - 1, d);\n"
            + "        if (std::strtod(buf, 0) == d) break;\n"
            + "    }\n"
            + "    const char* s = buf[0] == '-' ? buf + 1 : buf;\n"
            + "    std::string digits;\n"
            + "    for (; *s && *s != 'e'; ++s) if (*s != '.') digits += *s;\n"
            + "    int exp = std::atoi(s + 1);\n"
            + "    std::string out = d < 0 ? \"-\" : \"\";\n"
            + "    double a = std::fabs(d);\n"
            + "    if (a >= 1e-3 && a < 1e7) {\n"
            + "        if (exp >= 0) {\n"
            + "            std::string::size_type n = static_cast<std::string::size_type>(exp) + 1;\n"
            + "            while (digits.size() < n) digits += '0';\n"
            + "            out += digits.substr(0, n) + \".\" + (digits.size() > n ? digits.substr(n) : std::string(\"0\"));\n"
            + "        } else {\n"
            + "            out += \"0.\" + std::string(static_cast<std::string::size_type>(-exp - 1), '0') + digits;\n"
            + "        }\n"
            + "    } else {\n"
            + "        out += digits.substr(0, 1) + \".\" + (digits.size() > 1 ? digits.substr(1) : std::string(\"0\"));\n"
            + "        char e[16];\n"
            + "        snprintf(e, sizeof e, \"E%d\", exp);\n"
            + "        out += e;\n"
            + "    }\n"
            + "    return out;\n"
            + "}\n\n"
            + "/// Text that reads as a number: digits, sign, point and exponent; spaces around and a leading '+' allowed.\n"
            + "inline bool parse_num(const std::string& s, double& out) {\n"
            + "    std::string::size_type a = s.find_first_not_of(\" \\t\\r\\n\");\n"
            + "    if (a == std::string::npos) return false;\n"
            + "    std::string t = s.substr(a, s.find_last_not_of(\" \\t\\r\\n\") - a + 1);\n"
            + "    if (t.size() > 1 && t[0] == '+') t.erase(0, 1);\n"
            + "    if (t[0] == '+' || t.find_first_not_of(\"0123456789.eE+-\") != std::string::npos) return false;\n"
            + "    char* end = 0;\n"
            + "    double d = std::strtod(t.c_str(), &end);\n"
            + "    if (end != t.c_str() + t.size()) return false;\n"
            + "    out = d;\n"
            + "    return true;\n"
            + "}\n\n"
            + "/// One line from standard input, without the line break.\n"
            + "inline bool read_line(std::string& line) {\n"
            + "    if (!std::getline(std::cin, line)) return false;\n"
            + "    if (!line.empty() && line[line.size() - 1] == '\\r') line.erase(line.size() - 1);\n"
            + "    return true;\n"
            + "}\n";

    /**
     * Only static methods and tables live here, so no instance is ever made.
     */
    private Runtimes() {}

    /** The runtime source text for the given C++ target; it declares namespace {@code evia_rt}. */
    static String cpp(Target t) {
        // Standards from C++17 on get the texts built on std::variant and charconv. Every lower
        // standard goes to classic, which writes the same functions with a plain struct and
        // printf-style formatting.
        if (t.lang().cpp() >= 17) {
            // Dynamic values are a std::variant whose monostate means never assigned, which lets
            // rd name the variable in its error. num skips one leading '+' by hand because
            // std::from_chars rejects it, and it accepts the text only when parsing ends exactly
            // at the last non-blank character, so " 12abc " fails. The inline variable depth is
            // one counter shared by all translation units, and DepthGuard's destructor undoes the
            // increment even while an exception unwinds. The doubled backslashes become single
            // ones in the emitted C++. The replace below changes the banner only if its search
            // string matches the text's first line exactly.
            return t.fast() ? modernFast(t) : """
                    // ===================== EVIA Paradigma runtime =====================
                    #include <cerrno>
                    #include <charconv>
                    #include <cmath>
                    #include <iostream>
                    #include <memory>
                    #include <stdexcept>
                    #include <string>
                    #include <system_error>
                    #include <utility>
                    #include <variant>

                    namespace evia_rt {

                    /// A dynamically typed value: undefined, a number or a string.
                    struct Value {
                        std::variant<std::monostate, double, std::string> v;
                        Value() = default;
                        Value(double d) : v(d) {}
                        Value(std::string s) : v(std::move(s)) {}
                        [[nodiscard]] bool isNum() const { return std::holds_alternative<double>(v); }
                        [[nodiscard]] bool isStr() const { return std::holds_alternative<std::string>(v); }
                        [[nodiscard]] bool defined() const { return !std::holds_alternative<std::monostate>(v); }
                    };

                    inline Value N(double d) { return Value(d); }
                    inline Value S(std::string s) { return Value(std::move(s)); }
                    inline Value B(bool b) { return Value(b ? 1.0 : 0.0); }

                    /// Read a program variable; reading one that was never assigned is an error.
                    inline const Value& rd(const Value& x, const char* name) {
                        if (!x.defined()) throw std::runtime_error(std::string("undefined variable '") + name + "'");
                        return x;
                    }

                    /// Same text as the interpreter: whole numbers without ".0", others like Java's Double.toString.
                    inline std::string str(const Value& x) {
                        if (x.isStr()) return std::get<std::string>(x.v);
                        double d = std::get<double>(x.v);
                        if (std::isnan(d)) return "NaN";
                        if (std::isinf(d)) return d > 0 ? "Infinity" : "-Infinity";
                        if (d == std::rint(d) && std::fabs(d) < 1e15) return std::to_string(static_cast<long long>(d));
                        char buf[64];
                        double a = std::fabs(d);
                        if (a >= 1e-3 && a < 1e7) {
                            auto r = std::to_chars(buf, buf + sizeof buf, d, std::chars_format::fixed);
                            return std::string(buf, r.ptr);
                        }
                        // scientific: 1.2345e+25 -> 1.2345E25,  1e-05 -> 1.0E-5
                        auto r = std::to_chars(buf, buf + sizeof buf, d, std::chars_format::scientific);
                        std::string s(buf, r.ptr);
                        auto e = s.find('e');
                        std::string mant = s.substr(0, e);
                        if (mant.find('.') == std::string::npos) mant += ".0";
                        return mant + "E" + std::to_string(std::stoi(s.substr(e + 1)));
                    }

                    inline double num(const Value& x) {
                        if (x.isNum()) return std::get<double>(x.v);
                        const std::string& s = std::get<std::string>(x.v);
                        auto a = s.find_first_not_of(" \\t\\r\\n");
                        auto b = s.find_last_not_of(" \\t\\r\\n");
                        if (a != std::string::npos) {
                            const char* first = s.data() + a;
                            const char* last = s.data() + b + 1;
                            if (*first == '+' && last - first > 1) ++first;
                            double d = 0;
                            auto r = std::from_chars(first, last, d);
                            if (r.ec == std::errc() && r.ptr == last) return d;
                        }
                        throw std::runtime_error("'" + s + "' is not a number");
                    }

                    inline bool truthy(const Value& x) {
                        if (x.isNum()) return std::get<double>(x.v) != 0.0;
                        return !std::get<std::string>(x.v).empty();
                    }

                    inline double nonZero(double d) {
                        if (d == 0.0) throw std::runtime_error("division by zero");
                        return d;
                    }

                    inline Value operator+(const Value& a, const Value& b) {
                        if (a.isStr() || b.isStr()) return S(str(a) + str(b));
                        return N(num(a) + num(b));
                    }
                    inline Value operator-(const Value& a, const Value& b) { return N(num(a) - num(b)); }
                    inline Value operator*(const Value& a, const Value& b) { return N(num(a) * num(b)); }
                    inline Value operator/(const Value& a, const Value& b) { return N(num(a) / nonZero(num(b))); }
                    inline Value operator%(const Value& a, const Value& b) { return N(std::fmod(num(a), nonZero(num(b)))); }
                    inline Value neg(const Value& a) { return N(-num(a)); }
                    inline Value lnot(const Value& a) { return B(!truthy(a)); }

                    inline bool equal(const Value& a, const Value& b) {
                        if (a.isNum() && b.isNum()) return std::get<double>(a.v) == std::get<double>(b.v);
                        return str(a) == str(b);
                    }
                    inline int compare(const Value& a, const Value& b) {
                        if (a.isStr() && b.isStr()) {
                            int c = std::get<std::string>(a.v).compare(std::get<std::string>(b.v));
                            return (c > 0) - (c < 0);
                        }
                        double x = num(a), y = num(b);
                        return (x > y) - (x < y);
                    }
                    inline Value eq(const Value& a, const Value& b) { return B(equal(a, b)); }
                    inline Value ne(const Value& a, const Value& b) { return B(!equal(a, b)); }
                    inline Value lt(const Value& a, const Value& b) { return B(compare(a, b) < 0); }
                    inline Value le(const Value& a, const Value& b) { return B(compare(a, b) <= 0); }
                    inline Value gt(const Value& a, const Value& b) { return B(compare(a, b) > 0); }
                    inline Value ge(const Value& a, const Value& b) { return B(compare(a, b) >= 0); }

                    inline void print(const Value& x) { std::cout << str(x) << '\\n'; }

                    /// Input block: a line that parses as a number becomes a number, otherwise a string.
                    inline Value input(const char* name) {
                        std::cout << "Enter a value for " << name << ": " << std::flush;
                        std::string line;
                        if (!std::getline(std::cin, line)) throw std::runtime_error("input cancelled");
                        if (!line.empty() && line.back() == '\\r') line.pop_back();
                        try {
                            return N(num(S(line)));
                        } catch (const std::runtime_error&) {
                            return S(line);
                        }
                    }

                    /// Limits nesting of custom block calls, like the interpreter (endless recursion check).
                    inline int depth = 0;
                    struct DepthGuard {
                        DepthGuard() {
                            if (++depth > 400) {
                                --depth;
                                throw std::runtime_error("too many nested method calls (endless recursion?)");
                            }
                        }
                        ~DepthGuard() { --depth; }
                        DepthGuard(const DepthGuard&) = delete;
                        DepthGuard& operator=(const DepthGuard&) = delete;
                    };

                    /// Objects inside an object are created on first use.
                    template <class T>
                    T& obj(std::unique_ptr<T>& p) {
                        if (!p) p = std::make_unique<T>();
                        return *p;
                    }

                    }  // namespace evia_rt
                    // ===================================================================
                    """.replace(
                    "// ===================== EVIA Paradigma runtime =====================",
                    "// ===================== EVIA Paradigma runtime (" + t.lang() + ") =====================");
        }
        // Every standard below 17 lands here, fast or not; classic handles the fast flag itself.
        return classic(t);
    }

    /** The runtime for C++ before C++17, written without charconv and variant. */
    private static String classic(Target t) {
        // The checks below compare this number only with 11 and 14, picking the spellings for
        // deleted functions, std::unique_ptr and std::make_unique.
        int cppStd = t.lang().cpp();
        // C++11 brought deleted functions and std::unique_ptr, so this flag chooses between those
        // spellings and the older ones.
        boolean cpp11 = cppStd >= 11;
        StringBuilder s = new StringBuilder();
        // The banner names the target language and marks the fast-values variant, so the emitted
        // file shows which runtime it carries.
        s.append("// ===================== EVIA Paradigma runtime (").append(t.lang())
                .append(t.fast() ? ", fast values" : "").append(") =====================\n");
        // cmath supplies floor, fabs, fmod and HUGE_VAL, and cstdlib supplies strtod and atoi; the
        // shared number code appended below needs all of them.
        s.append("#include <cmath>\n#include <cstdlib>\n#include <iostream>\n");
        // memory is included only where std::unique_ptr exists, since only the C++11 and later
        // forms of obj use it.
        if (cpp11) s.append("#include <memory>\n");
        // stdio.h provides snprintf for the shared number code. Everything appended after this
        // line sits inside namespace evia_rt until the closing line at the end.
        s.append("#include <stdexcept>\n#include <stdio.h>\n#include <string>\n\nnamespace evia_rt {\n\n");
        // The shared number code comes first because both branches below call str, parse_num or
        // read_line. str tries 1 to 17 significant digits until strtod reads the text back
        // exactly, then places the point. For 123.45 the loop stops at "1.2345e+02", which gives
        // digits 12345 and exponent 2, so three digits go before the point and the result is
        // 123.45. For 1.5e20, a whole number but not below 1e15, the result is 1.5E20. parse_num
        // trims blanks, drops one leading '+', rejects any character other than digits, point,
        // signs and e, and requires strtod to consume the rest.
        s.append(CLASSIC_NUMBERS).append('\n');
        // In this branch input_num is the only function added before obj. A line that parse_num
        // rejects ends the run with the "is not a number" error instead of becoming text, and no
        // Value, operators or DepthGuard are written.
        if (t.fast()) {
            // fast values need no Value type, only number input
            s.append("/// Input block (fast values): the line must be a number.\n"
                    + "inline double input_num(const char* name) {\n"
                    + "    std::cout << \"Enter a value for \" << name << \": \" << std::flush;\n"
                    + "    std::string line;\n"
                    + "    double d = 0;\n"
                    + "    if (!read_line(line)) throw std::runtime_error(\"input cancelled\");\n"
                    + "    if (!parse_num(line, d)) throw std::runtime_error(\"'\" + line + \"' is not a number\");\n"
                    + "    return d;\n"
                    + "}\n\n");
        } else {
            // classic values: dynamically typed values are plain structs
            s.append("/// A dynamically typed value: undefined, a number or a text.\n"
                    + "struct Value {\n"
                    + "    enum Kind { UNDEFINED, NUMBER, TEXT };\n"
                    + "    Kind kind;\n"
                    + "    double n;\n"
                    + "    std::string s;\n"
                    + "    Value() : kind(UNDEFINED), n(0) {}\n"
                    + "    Value(double d) : kind(NUMBER), n(d) {}\n"
                    + "    Value(const std::string& t) : kind(TEXT), n(0), s(t) {}\n"
                    + "    bool isNum() const { return kind == NUMBER; }\n"
                    + "    bool isStr() const { return kind == TEXT; }\n"
                    + "    bool defined() const { return kind != UNDEFINED; }\n"
                    + "};\n\n"
                    + "inline Value N(double d) { return Value(d); }\n"
                    + "inline Value S(const std::string& s) { return Value(s); }\n"
                    + "inline Value B(bool b) { return Value(b ? 1.0 : 0.0); }\n\n"
                    + "/// Read a program variable; reading one that was never assigned is an error.\n"
                    + "inline const Value& rd(const Value& x, const char* name) {\n"
                    + "    if (!x.defined()) throw std::runtime_error(std::string(\"undefined variable '\") + name + \"'\");\n"
                    + "    return x;\n"
                    + "}\n\n"
                    + "inline std::string str(const Value& x) { return x.isStr() ? x.s : str(x.n); }\n\n"
                    + "inline double num(const Value& x) {\n"
                    + "    if (x.isNum()) return x.n;\n"
                    + "    double d = 0;\n"
                    + "    if (!parse_num(x.s, d)) throw std::runtime_error(\"'\" + x.s + \"' is not a number\");\n"
                    + "    return d;\n"
                    + "}\n\n"
                    + "inline bool truthy(const Value& x) { return x.isNum() ? x.n != 0.0 : !x.s.empty(); }\n\n"
                    + "inline double nonZero(double d) {\n"
                    + "    if (d == 0.0) throw std::runtime_error(\"division by zero\");\n"
                    + "    return d;\n"
                    + "}\n\n"
                    + "inline Value operator+(const Value& a, const Value& b) {\n"
                    + "    if (a.isStr() || b.isStr()) return S(str(a) + str(b));\n"
                    + "    return N(a.n + b.n);\n"
                    + "}\n"
                    + "inline Value operator-(const Value& a, const Value& b) { double x = num(a), y = num(b); return N(x - y); }\n"
                    + "inline Value operator*(const Value& a, const Value& b) { double x = num(a), y = num(b); return N(x * y); }\n"
                    + "inline Value operator/(const Value& a, const Value& b) { double x = num(a), y = num(b); return N(x / nonZero(y)); }\n"
                    + "inline Value operator%(const Value& a, const Value& b) { double x = num(a), y = num(b); return N(std::fmod(x, nonZero(y))); }\n"
                    + "inline Value neg(const Value& a) { return N(-num(a)); }\n"
                    + "inline Value lnot(const Value& a) { return B(!truthy(a)); }\n\n"
                    + "inline bool equal(const Value& a, const Value& b) {\n"
                    + "    if (a.isNum() && b.isNum()) return a.n == b.n;\n"
                    + "    return str(a) == str(b);\n"
                    + "}\n"
                    + "inline int compare(const Value& a, const Value& b) {\n"
                    + "    if (a.isStr() && b.isStr()) {\n"
                    + "        int c = a.s.compare(b.s);\n"
                    + "        return (c > 0) - (c < 0);\n"
                    + "    }\n"
                    + "    double x = num(a), y = num(b);\n"
                    + "    return (x > y) - (x < y);\n"
                    + "}\n"
                    + "inline Value eq(const Value& a, const Value& b) { return B(equal(a, b)); }\n"
                    + "inline Value ne(const Value& a, const Value& b) { return B(!equal(a, b)); }\n"
                    + "inline Value lt(const Value& a, const Value& b) { return B(compare(a, b) < 0); }\n"
                    + "inline Value le(const Value& a, const Value& b) { return B(compare(a, b) <= 0); }\n"
                    + "inline Value gt(const Value& a, const Value& b) { return B(compare(a, b) > 0); }\n"
                    + "inline Value ge(const Value& a, const Value& b) { return B(compare(a, b) >= 0); }\n\n"
                    + "inline void print(const Value& x) { std::cout << str(x) << '\\n'; }\n\n"
                    + "/// Input block: a line that reads as a number becomes a number, otherwise a text.\n"
                    + "inline Value input(const char* name) {\n"
                    + "    std::cout << \"Enter a value for \" << name << \": \" << std::flush;\n"
                    + "    std::string line;\n"
                    + "    if (!read_line(line)) throw std::runtime_error(\"input cancelled\");\n"
                    + "    double d = 0;\n"
                    + "    if (parse_num(line, d)) return N(d);\n"
                    + "    return S(line);\n"
                    + "}\n\n"
                    + "/// Limits nesting of method calls, like the interpreter (endless recursion check).\n"
                    + "inline int& depth() {\n"
                    + "    static int d = 0;\n"
                    + "    return d;\n"
                    + "}\n"
                    + "struct DepthGuard {\n"
                    + "    DepthGuard() {\n"
                    + "        if (++depth() > 400) {\n"
                    + "            --depth();\n"
                    + "            throw std::runtime_error(\"too many nested method calls (endless recursion?)\");\n"
                    + "        }\n"
                    + "    }\n"
                    + "    ~DepthGuard() { --depth(); }\n");
            // At this point the checked Value code has been written. Its binary operators convert
            // each operand in its own declarator, which runs left to right, so a failing left
            // operand is reported before the right one. The depth counter is a function-local
            // static inside an inline function, which gives one counter per program without
            // needing a C++17 inline variable. Only the closing of DepthGuard's copy operations
            // depends on the standard.
            if (cpp11) {
                // Deleted copies keep a guard from being duplicated: each extra copy's destructor
                // would lower depth once more than the constructors raised it.
                s.append("    DepthGuard(const DepthGuard&) = delete;\n"
                        + "    DepthGuard& operator=(const DepthGuard&) = delete;\n};\n\n");
            } else {
                // C++98: there is no "delete"; copies are declared private instead
                s.append("private:\n"
                        + "    DepthGuard(const DepthGuard&);\n"
                        + "    DepthGuard& operator=(const DepthGuard&);\n};\n\n");
            }
        }
        // One obj template follows for every standard. It creates the object through its holder on
        // the first call and returns that same object on every later call.
        s.append("/// Objects are created on first use.\n");
        // The three forms differ in holder type. Generated object members must be
        // std::unique_ptr<T> from C++11 on and a raw T* for C++98, to match obj's parameter here.
        // std::make_unique is used only from C++14 on.
        if (cppStd >= 14) {
            s.append("template <class T>\n"
                    + "T& obj(std::unique_ptr<T>& p) {\n"
                    + "    if (!p) p = std::make_unique<T>();\n"
                    + "    return *p;\n"
                    + "}\n");
        } else if (cpp11) {
            // C++11 has no std::make_unique yet
            s.append("template <class T>\n"
                    + "T& obj(std::unique_ptr<T>& p) {\n"
                    + "    if (!p) p.reset(new T());\n"
                    + "    return *p;\n"
                    + "}\n");
        } else {
            // C++98 has no std::unique_ptr either; objects are created once and never freed
            s.append("template <class T>\n"
                    + "T& obj(T*& p) {\n"
                    + "    if (!p) p = new T();\n"
                    + "    return *p;\n"
                    + "}\n");
        }
        // The namespace closing and the bottom banner end every classic variant, fast or not.
        s.append("\n}  // namespace evia_rt\n"
                + "// ===================================================================\n");
        return s.toString();
    }

    /** The C++17 runtime for fast values. */
    private static String modernFast(Target t) {
        // formatted puts the language name into the banner's %s, so any literal percent sign added
        // to this text must be written as %%. str prints whole numbers below 1e15 through long
        // long, so 42.0 becomes 42 and -0.0 becomes 0. Values from 0.001 up to but not including
        // 1e7 use the shortest fixed text, for example 0.25. All other values take the scientific
        // form, where 2.5e+25 becomes 2.5E25 once stoi drops the plus sign. input_num strips a
        // trailing carriage return, skips one leading '+', and accepts only a number that uses up
        // the whole trimmed line.
        return """
                // ===================== EVIA Paradigma runtime (%s, fast values) =====================
                #include <charconv>
                #include <cmath>
                #include <iostream>
                #include <memory>
                #include <stdexcept>
                #include <string>
                #include <system_error>

                namespace evia_rt {

                /// Number text exactly like the interpreter: whole numbers without ".0", others like Java's Double.toString.
                inline std::string str(double d) {
                    if (std::isnan(d)) return "NaN";
                    if (std::isinf(d)) return d > 0 ? "Infinity" : "-Infinity";
                    if (d == std::rint(d) && std::fabs(d) < 1e15) return std::to_string(static_cast<long long>(d));
                    char buf[64];
                    double a = std::fabs(d);
                    if (a >= 1e-3 && a < 1e7) {
                        auto r = std::to_chars(buf, buf + sizeof buf, d, std::chars_format::fixed);
                        return std::string(buf, r.ptr);
                    }
                    auto r = std::to_chars(buf, buf + sizeof buf, d, std::chars_format::scientific);
                    std::string s(buf, r.ptr);
                    auto e = s.find('e');
                    std::string mant = s.substr(0, e);
                    if (mant.find('.') == std::string::npos) mant += ".0";
                    return mant + "E" + std::to_string(std::stoi(s.substr(e + 1)));
                }

                /// Input block (fast values): the line must be a number.
                inline double input_num(const char* name) {
                    std::cout << "Enter a value for " << name << ": " << std::flush;
                    std::string line;
                    if (!std::getline(std::cin, line)) throw std::runtime_error("input cancelled");
                    if (!line.empty() && line.back() == '\\r') line.pop_back();
                    auto a = line.find_first_not_of(" \\t\\r\\n");
                    auto b = line.find_last_not_of(" \\t\\r\\n");
                    if (a != std::string::npos) {
                        const char* first = line.data() + a;
                        const char* last = line.data() + b + 1;
                        if (*first == '+' && last - first > 1) ++first;
                        double d = 0;
                        auto r = std::from_chars(first, last, d);
                        if (r.ec == std::errc() && r.ptr == last) return d;
                    }
                    throw std::runtime_error("'" + line + "' is not a number");
                }

                /// Objects are created on first use.
                template <class T>
                T& obj(std::unique_ptr<T>& p) {
                    if (!p) p = std::make_unique<T>();
                    return *p;
                }

                }  // namespace evia_rt
                // ===================================================================
                """.formatted(t.lang());
    }

    // ---------- C: runtime support pieces, pulled in on demand ----------

    /** A C runtime piece: the names it brings into a file and the pieces it needs itself. */
    private record Piece(List<String> defines, List<String> needs, String code) {}

    /**
     * Maps each name a piece defines to that piece, so a piece with several names is stored once
     * under each of them. Insertion order follows the piece calls in the static initializer, and
     * the pieces are written out in that same order. A piece must therefore be registered after
     * every piece it needs, or its C code would use a name not yet declared.
     */
    private static final Map<String, Piece> C_PIECES = new LinkedHashMap<>();

    /**
     * Both arguments are space-separated name lists. An empty needs string becomes an empty list,
     * because splitting "" would yield one empty name to look up.
     */
    private static void piece(String defines, String needs, String code) {
        Piece p = new Piece(List.of(defines.split(" ")),
                needs.isEmpty() ? List.of() : List.of(needs.split(" ")), code);
        // Every name maps to the same Piece object, so set membership treats all names of one
        // piece as a single entry. Registering a name again would replace its earlier mapping.
        for (String d : p.defines()) C_PIECES.put(d, p);
    }

    /** A runtime name as a single token in program source. */
    private static final Pattern RT_NAME =
            Pattern.compile("\\b(rt_[A-Za-z0-9_]+|RT_[A-Z_]+|Value)\\b");

    /** The runtime as built by {@link EmbeddedRuntime}. */
    static String embedded(Target t, String program) {
        return EmbeddedRuntime.source(t, program);
    }

    /**
     * The C runtime for a program: only the support pieces the program uses, together with
     * the pieces those need in turn.
     */
    static String c(Target t, String program) {
        // keep the C support pieces the program needs (name dependencies followed);
        // names inside strings and comments don't count
        Set<Piece> needed = new LinkedHashSet<>();
        // Literals and comments are blanked before scanning, so names inside them don't pull in
        // pieces. A string literal becomes an empty pair of quotes, and a block or line comment
        // becomes a space. Strings are replaced first so that a // inside quotes is not taken as a
        // comment. For example, printf("rt_add") leaves no rt_add token behind. The string pattern
        // steps over backslash escapes, so an escaped quote does not end the literal.
        String code = program.replaceAll("\"(?:\\\\.|[^\"\\\\])*\"", "\"\"")
                             .replaceAll("(?s)/\\*.*?\\*/", " ")
                             .replaceAll("//[^\n]*", " ");
        // Every match is queued, repeats included. For example, rt_print(rt_add(x, y)) queues
        // rt_print and rt_add.
        Matcher m = RT_NAME.matcher(code);
        List<String> todo = new ArrayList<>();
        while (m.find()) todo.add(m.group(1));
        // A worklist walk over the needs graph: each queued name is looked up, and the needs of
        // its piece are queued in turn. Names with no piece, such as program names that happen to
        // start with rt_, are dropped. For rt_not the walk reaches rt_truthy, rt_B, Value and
        // rt_N.
        while (!todo.isEmpty()) {
            // Taking names from the end makes the walk depth-first. The order of discovery does
            // not affect the output, which follows registration order.
            Piece p = C_PIECES.get(todo.remove(todo.size() - 1));
            // needed.add returns false for a piece already present, so a piece reached twice is
            // neither written twice nor walked again.
            if (p != null && needed.add(p)) todo.addAll(p.needs());
        }
        // _Noreturn is a C11 keyword, so C99 output swaps the NORETURN marker for plain static,
        // while other language values mark the two error functions as never returning.
        String noreturn = t.lang() == Target.Lang.C99 ? "static" : "_Noreturn static";
        StringBuilder s = new StringBuilder();
        s.append("/* ===================== EVIA Paradigma runtime (").append(t.lang())
                .append(t.fast() ? ", fast values" : "").append(") ===================== */\n");
        // These four headers are written even when no piece is needed. math.h gives fabs, floor,
        // fmod and HUGE_VAL; stdio.h gives printf, snprintf and getchar; stdlib.h gives calloc,
        // realloc, strtod and exit; string.h gives strlen, memcpy, strcmp and strchr.
        s.append("#include <math.h>\n#include <stdio.h>\n#include <stdlib.h>\n#include <string.h>\n");
        // Copying the table values into a linked set removes the repeated entries of pieces with
        // several names and keeps registration order. As a result, each needed piece is written
        // after the pieces it uses, whatever order the walk found them in.
        for (Piece p : new LinkedHashSet<>(C_PIECES.values())) {
            // NORETURN appears only in the rt_fail and rt_fail3 pieces, where it becomes the
            // storage class chosen above.
            if (needed.contains(p)) s.append('\n').append(p.code().replace("NORETURN", noreturn));
        }
        s.append("/* =================================================================== */\n");
        return s.toString();
    }

    static {
        // -- values and errors --
        piece("Value RT_UNDEFINED RT_NUMBER RT_TEXT", "", """
                /* A value: undefined, a number or a text. Text kept in variables and fields is owned
                   (malloc); text made while evaluating an expression lives in scratch memory (rt_tmp). */
                typedef struct {
                    int kind;
                    double n;
                    const char *s;
                } Value;
                enum { RT_UNDEFINED, RT_NUMBER, RT_TEXT };
                """);
        // rt_fail flushes standard output before writing to standard error, so earlier program
        // output appears first, then ends the process with exit code 1. rt_context starts empty
        // and is printed before every message. Because the pointer itself is not const, generated
        // code can point it at a prefix while a field's initial value is computed.
        piece("rt_fail rt_context", "", """
                static const char *rt_context = "";   /* prefix while a field gets its initial value */

                NORETURN void rt_fail(const char *msg) {
                    fflush(stdout);
                    fprintf(stderr, ">> error: %s%s\\n", rt_context, msg);
                    exit(1);
                }
                """);
        // rt_fail3 prints three parts in a row without building a buffer, so a message around
        // program text, such as a variable name, needs no allocation. It needs the rt_fail piece
        // for rt_context.
        piece("rt_fail3", "rt_fail", """
                NORETURN void rt_fail3(const char *a, const char *b, const char *c) {
                    fflush(stdout);
                    fprintf(stderr, ">> error: %s%s%s%s\\n", rt_context, a, b, c);
                    exit(1);
                }
                """);
        // -- memory --
        piece("rt_alloc", "rt_fail", """
                static void *rt_alloc(size_t n) {
                    void *p = calloc(1, n ? n : 1);
                    if (!p) rt_fail("out of memory");
                    return p;
                }
                """);
        // rt_tmp hands out bytes from the newest chunk by advancing used. When that chunk has too
        // little room left, it pushes a new chunk of 4096 bytes, or of exactly n bytes if n is
        // larger, and keeps the older chunks in the list until rt_reset. For example, with 100
        // bytes left a request for 200 opens a fresh 4096-byte chunk, while a request for 5000
        // gets a 5000-byte chunk. Chunks come zero-filled, because rt_alloc uses calloc.
        piece("rt_tmp rt_chunk rt_arena", "rt_alloc", """
                /* Scratch memory for text made while evaluating an expression; rt_reset() releases it. */
                typedef struct rt_chunk {
                    struct rt_chunk *next;
                    size_t used, size;
                    char data[];
                } rt_chunk;
                static rt_chunk *rt_arena;

                static char *rt_tmp(size_t n) {
                    char *p;
                    if (!rt_arena || rt_arena->size - rt_arena->used < n) {
                        size_t size = n > 4096 ? n : 4096;
                        rt_chunk *c = (rt_chunk *) rt_alloc(sizeof(rt_chunk) + size);
                        c->next = rt_arena;
                        c->size = size;
                        rt_arena = c;
                    }
                    p = rt_arena->data + rt_arena->used;
                    rt_arena->used += n;
                    return p;
                }
                """);
        // Everything rt_tmp handed out before the call becomes invalid here, so text that must
        // last has to be copied out first, for example with rt_set. Only the newest chunk
        // survives, rewound to empty, so if resets come often the same chunk is reused instead of
        // allocating again.
        piece("rt_reset", "rt_tmp", """
                static void rt_reset(void) {
                    if (!rt_arena) return;
                    while (rt_arena->next) {   /* keep the newest chunk for the next expression */
                        rt_chunk *old = rt_arena->next;
                        rt_arena->next = old->next;
                        free(old);
                    }
                    rt_arena->used = 0;
                }
                """);
        // -- value constructors and rules --
        piece("rt_N", "Value", """
                static Value rt_N(double d) {
                    Value v;
                    v.kind = RT_NUMBER;
                    v.n = d;
                    v.s = NULL;
                    return v;
                }
                """);
        // rt_S keeps the pointer it is given without copying. A text made in scratch memory
        // therefore stays valid only until the next rt_reset, unless it is stored with rt_set.
        piece("rt_S", "Value", """
                static Value rt_S(const char *s) {
                    Value v;
                    v.kind = RT_TEXT;
                    v.n = 0;
                    v.s = s;
                    return v;
                }
                """);
        // Truth values are the numbers 1 and 0, so comparison results can be printed, added or
        // tested like any other number.
        piece("rt_B", "rt_N", "static Value rt_B(int b) { return rt_N(b ? 1.0 : 0.0); }\n");
        // rt_rd returns a copy of the struct, but that copy shares the variable's text pointer,
        // and the variable still owns the text.
        piece("rt_rd", "Value rt_fail3", """
                /* Read a program variable; reading one that was never assigned is an error. */
                static Value rt_rd(const Value *x, const char *name) {
                    if (x->kind == RT_UNDEFINED) rt_fail3("undefined variable '", name, "'");
                    return *x;
                }
                """);
        // The copy is made before the old text is freed, so storing a variable's own value back
        // into it, as in x = x, reads the text while it still exists. Numbers get a NULL text
        // pointer, and only earlier text is freed. dst must therefore already hold a valid Value,
        // for example a zero-filled one, which reads as RT_UNDEFINED.
        piece("rt_set", "Value rt_alloc", """
                /* Store a value in a variable or field; text is copied so it outlives scratch memory. */
                static void rt_set(Value *dst, Value v) {
                    char *copy = NULL;
                    if (v.kind == RT_TEXT) {
                        size_t n = strlen(v.s) + 1;
                        copy = (char *) rt_alloc(n);
                        memcpy(copy, v.s, n);
                    }
                    if (dst->kind == RT_TEXT) free((void *) dst->s);
                    *dst = v;
                    dst->s = copy;
                }
                """);
        // -- number text and parsing --
        piece("rt_fmtbuf", "", """
                /* Number text exactly like the interpreter: whole numbers without ".0", others like Java's Double.toString. */
                static void rt_fmtbuf(double d, char out[48]) {
                    char buf[40], digits[24], *o = out;
                    const char *s;
                    int p, i, nd = 0, exp;
                    double a = fabs(d);
                    if (d != d) {
                        strcpy(out, "NaN");
                        return;
                    }
                    if (a == HUGE_VAL) {
                        strcpy(out, d > 0 ? "Infinity" : "-Infinity");
                        return;
                    }
                    if (d == floor(d) && a < 1e15) {
                        snprintf(out, 48, "%.0f", d == 0 ? 0.0 : d);
                        return;
                    }
                    for (p = 1; p <= 17; p++) {   /* the shortest digits that read back as the same number */
                        snprintf(buf, sizeof buf, "%.*e", p - 1, d);
                        if (strtod(buf, NULL) == d) break;
                    }
                    for (s = buf[0] == '-' ? buf + 1 : buf; *s && *s != 'e'; s++) {
                        if (*s != '.') digits[nd++] = *s;
                    }
                    exp = atoi(s + 1);
                    if (d < 0) *o++ = '-';
                    if (a >= 1e-3 && a < 1e7) {
                        if (exp >= 0) {
                            for (i = 0; i <= exp; i++) *o++ = i < nd ? digits[i] : '0';
                            *o++ = '.';
                            if (nd > exp + 1) {
                                for (i = exp + 1; i < nd; i++) *o++ = digits[i];
                            } else {
                                *o++ = '0';
                            }
                        } else {
                            *o++ = '0';
                            *o++ = '.';
                            for (i = 0; i < -exp - 1; i++) *o++ = '0';
                            for (i = 0; i < nd; i++) *o++ = digits[i];
                        }
                        *o = '\\0';
                    } else {
                        *o++ = digits[0];
                        *o++ = '.';
                        if (nd > 1) {
                            for (i = 1; i < nd; i++) *o++ = digits[i];
                        } else {
                            *o++ = '0';
                        }
                        snprintf(o, 12, "E%d", exp);
                    }
                }
                """);
        // Numbers are formatted into a stack buffer and then copied to scratch memory, because the
        // buffer ends with the call; text values are returned unchanged. rt_fmtbuf follows the
        // same steps as the C++ str. For 0.1 the shortest digits are "1" with exponent -1, giving
        // 0.1. For 1e-5, which is below 0.001, the scientific branch gives 1.0E-5.
        piece("rt_str", "Value rt_fmtbuf rt_tmp", """
                static const char *rt_str(Value x) {
                    char buf[48], *t;
                    if (x.kind == RT_TEXT) return x.s;
                    rt_fmtbuf(x.n, buf);
                    t = rt_tmp(strlen(buf) + 1);
                    strcpy(t, buf);
                    return t;
                }
                """);
        // Trimming and the single-plus rule decide the edge cases. " +5 " reads as 5. A lone "+"
        // is refused, because the plus is skipped only when more follows, and "++5" is refused by
        // the second plus check. The character filter refuses "inf", "nan" and hexadecimal forms,
        // even though strtod would take them. "1e" is refused because strtod stops after the 1. An
        // empty or all-blank text fails the a == b check.
        piece("rt_parse", "", """
                /* Text that reads as a number: digits, sign, point and exponent; spaces around and a leading '+' allowed. */
                static int rt_parse(const char *s, double *out) {
                    const char *a = s, *b = s + strlen(s), *p;
                    char *end;
                    double d;
                    while (*a == ' ' || *a == '\\t' || *a == '\\r' || *a == '\\n') a++;
                    while (b > a && (b[-1] == ' ' || b[-1] == '\\t' || b[-1] == '\\r' || b[-1] == '\\n')) b--;
                    if (b - a > 1 && *a == '+') a++;
                    if (a == b || *a == '+') return 0;
                    for (p = a; p < b; p++) {
                        if (!strchr("0123456789.eE+-", *p)) return 0;
                    }
                    d = strtod(a, &end);
                    if (end != b) return 0;
                    *out = d;
                    return 1;
                }
                """);
        // A number is returned as is; a text must pass rt_parse, or the run ends with the text
        // quoted. For example, a text of " 2.5 " gives 2.5, while "abc" stops with 'abc' is not a
        // number.
        piece("rt_num", "Value rt_parse rt_fail3", """
                static double rt_num(Value x) {
                    double d = 0;
                    if (x.kind == RT_NUMBER) return x.n;
                    if (!rt_parse(x.s, &d)) rt_fail3("'", x.s, "' is not a number");
                    return d;
                }
                """);
        // -- operations --
        piece("rt_truthy", "Value",
                "static int rt_truthy(Value x) { return x.kind == RT_NUMBER ? x.n != 0.0 : x.s[0] != '\\0'; }\n");
        // The argument passes through unchanged unless it compares equal to zero; -0.0 does, so it
        // is refused as well.
        piece("rt_nonzero", "rt_fail", """
                static double rt_nonzero(double d) {
                    if (d == 0.0) rt_fail("division by zero");
                    return d;
                }
                """);
        // If either side is text, both sides become text and are joined in scratch memory, so 1 +
        // "a" gives "1a" and "2" + 3 gives "23". Only two numbers are added arithmetically. The
        // second memcpy copies ny + 1 bytes so the terminator comes along.
        piece("rt_add", "rt_str rt_N rt_S rt_tmp", """
                static Value rt_add(Value a, Value b) {
                    if (a.kind == RT_TEXT || b.kind == RT_TEXT) {
                        const char *x = rt_str(a), *y = rt_str(b);
                        size_t nx = strlen(x), ny = strlen(y);
                        char *t = rt_tmp(nx + ny + 1);
                        memcpy(t, x, nx);
                        memcpy(t + nx, y, ny + 1);
                        return rt_S(t);
                    }
                    return rt_N(a.n + b.n);
                }
                """);
        // Each operand is converted in its own declarator, which C runs left to right, so when
        // both fail the left one is reported. In a plain rt_num(a) - rt_num(b), C leaves the order
        // of the two calls unspecified.
        piece("rt_sub", "rt_num rt_N",
                "static Value rt_sub(Value a, Value b) { double x = rt_num(a), y = rt_num(b); return rt_N(x - y); }\n");
        // Converted the same way as rt_sub, so "3" * 2 gives 6, while "x" * "y" reports 'x'.
        piece("rt_mul", "rt_num rt_N",
                "static Value rt_mul(Value a, Value b) { double x = rt_num(a), y = rt_num(b); return rt_N(x * y); }\n");
        // The divisor is checked only after both conversions, so "x" / 0 reports the text rather
        // than the division by zero.
        piece("rt_div", "rt_num rt_N rt_nonzero",
                "static Value rt_div(Value a, Value b) { double x = rt_num(a), y = rt_num(b); return rt_N(x / rt_nonzero(y)); }\n");
        // fmod keeps the sign of the dividend, so -7 % 3 gives -1 and 7 % -3 gives 1.
        piece("rt_mod", "rt_num rt_N rt_nonzero",
                "static Value rt_mod(Value a, Value b) { double x = rt_num(a), y = rt_num(b); return rt_N(fmod(x, rt_nonzero(y))); }\n");
        // Negation also goes through rt_num, so a numeric text such as "4" yields -4.
        piece("rt_neg", "rt_num rt_N",
                "static Value rt_neg(Value a) { return rt_N(-rt_num(a)); }\n");
        // Yields 1 for the number 0 and for the empty text, and 0 for any other number or text.
        piece("rt_not", "rt_truthy rt_B",
                "static Value rt_not(Value a) { return rt_B(!rt_truthy(a)); }\n");
        // Two numbers compare by value, so 0 and -0.0 are equal. In any other mix, numbers are
        // formatted into local buffers and compared as text, so 3 equals "3" but not "3.0". Using
        // local buffers keeps the comparison out of scratch memory.
        piece("rt_equal", "Value rt_fmtbuf", """
                static int rt_equal(Value a, Value b) {
                    char x[48], y[48];
                    const char *s = a.s, *t = b.s;
                    if (a.kind == RT_NUMBER && b.kind == RT_NUMBER) return a.n == b.n;
                    if (a.kind == RT_NUMBER) {
                        rt_fmtbuf(a.n, x);
                        s = x;
                    }
                    if (b.kind == RT_NUMBER) {
                        rt_fmtbuf(b.n, y);
                        t = y;
                    }
                    return strcmp(s, t) == 0;
                }
                """);
        // Only two texts compare with strcmp, whose result is reduced to -1, 0 or 1. Any other mix
        // converts both sides with rt_num, so 2 < "10" compares the numbers 2 and 10, while "2" <
        // "10" compares text and finds "10" smaller. A NaN on either side gives 0, because both
        // tests are false.
        piece("rt_compare", "rt_num", """
                static int rt_compare(Value a, Value b) {
                    double x, y;
                    if (a.kind == RT_TEXT && b.kind == RT_TEXT) {
                        int c = strcmp(a.s, b.s);
                        return (c > 0) - (c < 0);
                    }
                    x = rt_num(a);
                    y = rt_num(b);
                    return (x > y) - (x < y);
                }
                """);
        // eq and ne share rt_equal and turn its answer into 1 or 0 through rt_B.
        piece("rt_eq", "rt_equal rt_B", "static Value rt_eq(Value a, Value b) { return rt_B(rt_equal(a, b)); }\n");
        piece("rt_ne", "rt_equal rt_B", "static Value rt_ne(Value a, Value b) { return rt_B(!rt_equal(a, b)); }\n");
        // lt, le, gt and ge test the sign that rt_compare returns. Because a NaN operand yields 0,
        // le and ge are then true while lt and gt are false.
        piece("rt_lt", "rt_compare rt_B", "static Value rt_lt(Value a, Value b) { return rt_B(rt_compare(a, b) < 0); }\n");
        piece("rt_le", "rt_compare rt_B", "static Value rt_le(Value a, Value b) { return rt_B(rt_compare(a, b) <= 0); }\n");
        piece("rt_gt", "rt_compare rt_B", "static Value rt_gt(Value a, Value b) { return rt_B(rt_compare(a, b) > 0); }\n");
        piece("rt_ge", "rt_compare rt_B", "static Value rt_ge(Value a, Value b) { return rt_B(rt_compare(a, b) >= 0); }\n");
        // -- input and output --
        piece("rt_print", "Value rt_fmtbuf", """
                static void rt_print(Value x) {
                    char buf[48];
                    if (x.kind == RT_TEXT) {
                        fputs(x.s, stdout);
                    } else {
                        rt_fmtbuf(x.n, buf);
                        fputs(buf, stdout);
                    }
                    putchar('\\n');
                }
                """);
        // Unlike rt_print, this adds no line break and works on a number only, formatting it in a
        // stack buffer without scratch memory.
        piece("rt_put_num", "rt_fmtbuf", """
                static void rt_put_num(double d) {
                    char buf[48];
                    rt_fmtbuf(d, buf);
                    fputs(buf, stdout);
                }
                """);
        // The line is gathered in a heap buffer that doubles once only the terminator slot is
        // left: with cap 128, storing the 128th character first grows it to 256. End of input with
        // nothing read gives NULL, but a last line without a line break is still returned. A
        // trailing carriage return is dropped, then the text moves to scratch memory and the heap
        // buffer is freed, so the result lasts until the next rt_reset.
        piece("rt_readline", "rt_alloc rt_tmp rt_fail", """
                /* One line from standard input in scratch memory, without the line break; NULL at the end of input. */
                static char *rt_readline(void) {
                    size_t len = 0, cap = 128;
                    char *line = (char *) rt_alloc(cap), *t;
                    int ch;
                    while ((ch = getchar()) != EOF && ch != '\\n') {
                        if (len + 1 >= cap) {
                            char *bigger = (char *) realloc(line, cap *= 2);
                            if (!bigger) rt_fail("out of memory");
                            line = bigger;
                        }
                        line[len++] = (char) ch;
                    }
                    if (ch == EOF && len == 0) {
                        free(line);
                        return NULL;
                    }
                    if (len > 0 && line[len - 1] == '\\r') len--;
                    line[len] = '\\0';
                    t = rt_tmp(len + 1);
                    memcpy(t, line, len + 1);
                    free(line);
                    return t;
                }
                """);
        // The prompt is flushed so it shows before the program waits. A line that rt_parse accepts
        // becomes a number. Any other line, including an empty one, becomes a text that points
        // into scratch memory.
        piece("rt_input", "rt_readline rt_parse rt_N rt_S rt_fail", """
                /* Input block: a line that reads as a number becomes a number, otherwise a text. */
                static Value rt_input(const char *name) {
                    char *line;
                    double d = 0;
                    printf("Enter a value for %s: ", name);
                    fflush(stdout);
                    line = rt_readline();
                    if (!line) rt_fail("input cancelled");
                    if (rt_parse(line, &d)) return rt_N(d);
                    return rt_S(line);
                }
                """);
        // Only the parsed number leaves this function, so the scratch line can be released right
        // away. On a bad line, rt_fail3 quotes it and exits before the reset. Blank input is
        // refused too, since rt_parse rejects an empty trimmed text.
        piece("rt_input_num", "rt_readline rt_parse rt_fail rt_fail3 rt_reset", """
                /* Input block (fast values): the line must be a number. */
                static double rt_input_num(const char *name) {
                    char *line;
                    double d = 0;
                    printf("Enter a value for %s: ", name);
                    fflush(stdout);
                    line = rt_readline();
                    if (!line) rt_fail("input cancelled");
                    if (!rt_parse(line, &d)) rt_fail3("'", line, "' is not a number");
                    rt_reset();
                    return d;
                }
                """);
        // -- recursion limit --
        piece("rt_enter rt_depth", "rt_fail", """
                /* Limits nesting of method calls, like the interpreter (endless recursion check). */
                static int rt_depth;

                static void rt_enter(void) {
                    if (++rt_depth > 400) {
                        --rt_depth;
                        rt_fail("too many nested method calls (endless recursion?)");
                    }
                }
                """);
        // rt_enter refuses the 401st nested level and undoes its own increment before failing.
        // Every successful rt_enter must be matched by rt_leave on each way out of a method,
        // because nothing else restores the count.
        piece("rt_leave", "rt_enter", "static void rt_leave(void) { --rt_depth; }\n");
    }


    // ---------- Python, Java and Kotlin: the whole runtime, as text inside the generated file ----------

    /**
     * The Python 3.8+ runtime: names start with rt_, numbers are floats, texts str, an undefined
     * global is None. Safe values get the interpreter's checks; fast values only number text,
     * input and the IEEE division and remainder that Python's operators do not give.
     */
    static String python(Target t) {
        // The shared text appended after the banner serves both variants. Its rt_run raises
        // Python's recursion limit from the default of 1000 to 20000, leaving room for 400 nested
        // program calls that may each take several Python frames. It turns rt_Error into the error
        // line with exit code 1, while rt_Halt ends quietly. rt_str never calls int() on NaN or an
        // infinity, because the chained range test is false for them. For example, 3.0 prints as
        // 3, and 1e15 goes to rt_jstr and prints as 1.0E15.
        StringBuilder s = new StringBuilder();
        // rt_jstr, in the shared text, gets the shortest digits from repr and normalizes them with
        // Decimal. For 123.45 this gives digits 12345 with exponent 2, so the result is 123.45. A
        // single digit is compared against a two-digit form that also reads back; for 1e-5 the
        // form "1.0e-05" is no closer, so the result stays 1.0E-5. rt_parse strips the characters
        // 0 to 32, as Java's trim does, accepts Java's number syntax including Infinity,
        // hexadecimal and type suffixes, and returns None instead of raising.
        s.append("# ===================== EVIA Paradigma runtime (").append(t.lang())
                .append(t.fast() ? ", fast values" : "").append(") =====================\n");
        // Text blocks resolve escapes, so every backslash meant for Python is written twice.
        s.append("""
                import math
                import re
                import sys
                from decimal import Decimal


                class rt_Error(Exception):
                    \"""A run-time error; its message is the interpreter's.\"""


                class rt_Halt(Exception):
                    \"""The End block: the whole program stops.\"""


                def rt_run(main):
                    \"""Runs the program: End stops quietly, an error prints '>> error: ...' on stderr, exit code 1.\"""
                    sys.setrecursionlimit(20000)
                    # lines end at \\n, \\r\\n or \\r, as for Java's readLine
                    sys.stdin.reconfigure(errors="replace", newline=None)
                    try:
                        main()
                    except rt_Halt:
                        pass
                    except rt_Error as e:
                        sys.stdout.flush()
                        sys.stderr.write(">> error: " + e.args[0] + "\\n")
                        sys.stderr.flush()
                        sys.exit(1)
                    sys.stdout.flush()


                def rt_jstr(d):
                    \"""Java's Double.toString: the shortest digits that read back as d.\"""
                    if d != d:
                        return "NaN"
                    if d == math.inf or d == -math.inf:
                        return "Infinity" if d > 0 else "-Infinity"
                    if d == 0.0:
                        return "-0.0" if math.copysign(1.0, d) < 0 else "0.0"
                    a = abs(d)
                    t = Decimal(repr(a)).normalize().as_tuple()
                    digits = "".join(map(str, t.digits))
                    exp = len(digits) - 1 + t.exponent
                    if len(digits) == 1:
                        # Java takes a closer two-digit decimal when there is one (4.9E-324, not 5E-324)
                        two = "%.1e" % a
                        if float(two) == a and abs(Decimal(two) - Decimal(a)) < abs(Decimal(digits + "e" + str(exp)) - Decimal(a)):
                            digits = two[0] + two[2]
                            exp = int(two[4:])
                    if 1e-3 <= a < 1e7:
                        if exp >= 0:
                            text = digits[:exp + 1].ljust(exp + 1, "0") + "." + (digits[exp + 1:] or "0")
                        else:
                            text = "0." + "0" * (-exp - 1) + digits
                    else:
                        text = digits[0] + "." + (digits[1:] or "0") + "E" + str(exp)
                    return "-" + text if d < 0 else text


                def rt_str(x):
                    \"""Text as the interpreter prints it: whole numbers below 1e15 without ".0".\"""
                    if type(x) is float:
                        if -1e15 < x < 1e15 and x == int(x):
                            return str(int(x))
                        return rt_jstr(x)
                    return x


                rt_NUMBER = re.compile("[+-]?(NaN|Infinity|([0-9]+[.]?[0-9]*|[.][0-9]+)([eE][+-]?[0-9]+)?[fFdD]?"
                                       "|0[xX]([0-9a-fA-F]+[.]?[0-9a-fA-F]*|[.][0-9a-fA-F]+)[pP][+-]?[0-9]+[fFdD]?)")
                rt_BLANK = "".join(map(chr, range(33)))


                def rt_parse(s):
                    \"""Java's Double.parseDouble(s.trim()), or None where Java throws.\"""
                    t = s.strip(rt_BLANK)
                    if rt_NUMBER.fullmatch(t) is None:
                        return None
                    t = t.rstrip("fFdD")
                    if "x" in t or "X" in t:
                        try:
                            return float.fromhex(t)
                        except OverflowError:
                            return -math.inf if t[0] == "-" else math.inf
                    return float(t.replace("Infinity", "inf"))


                def rt_readline(name):
                    \"""The Input prompt, then one line without its line break.\"""
                    sys.stdout.write("Enter a value for " + name + ": ")
                    sys.stdout.flush()
                    line = sys.stdin.readline()
                    if not line:
                        raise rt_Error("input cancelled")
                    return line[:-1] if line[-1] == "\\n" else line


                def rt_print(x):
                    sys.stdout.write(rt_str(x) + "\\n")


                def rt_B(b):
                    return 1.0 if b else 0.0
                """);
        // The fast part keeps Python's own operators for most arithmetic and adds only number
        // input, division and remainder. rt_div by zero gives NaN when x is 0 or NaN. Otherwise it
        // gives an infinity whose sign is the product of both signs, so 5 / -0.0 gives -Infinity.
        // rt_mod returns NaN for a zero divisor or an infinite dividend, exactly the cases where
        // math.fmod would raise ValueError. The checked part instead converts operands through
        // rt_num and raises rt_Error on a zero divisor.
        s.append(t.fast() ? """


                def rt_input_num(name):
                    line = rt_readline(name)
                    d = rt_parse(line)
                    if d is None:
                        raise rt_Error("'" + line + "' is not a number")
                    return d


                def rt_div(x, y):
                    \"""x / y with Java's result for a zero divisor (Infinity or NaN) instead of an exception.\"""
                    if y == 0.0:
                        if x != x or x == 0.0:
                            return math.nan
                        return math.copysign(math.inf, x) * math.copysign(1.0, y)
                    return x / y


                def rt_mod(x, y):
                    \"""Java's %: the sign of the dividend, NaN where math.fmod raises.\"""
                    if y == 0.0 or x == math.inf or x == -math.inf:
                        return math.nan
                    return math.fmod(x, y)
                """ : """


                def rt_input(name):
                    \"""Input block: a line that reads as a number becomes a number, otherwise text.\"""
                    line = rt_readline(name)
                    d = rt_parse(line)
                    return line if d is None else d


                def rt_rd(x, name):
                    \"""Reads a global; one that was never set is an error.\"""
                    if x is None:
                        raise rt_Error("undefined variable '" + name + "'")
                    return x


                def rt_num(x):
                    if type(x) is float:
                        return x
                    d = rt_parse(x)
                    if d is None:
                        raise rt_Error("'" + x + "' is not a number")
                    return d


                def rt_truthy(x):
                    return x != 0.0 if type(x) is float else x != ""


                def rt_add(a, b):
                    if type(a) is str or type(b) is str:
                        return rt_str(a) + rt_str(b)
                    return a + b


                def rt_sub(a, b):
                    x = rt_num(a)
                    return x - rt_num(b)


                def rt_mul(a, b):
                    x = rt_num(a)
                    return x * rt_num(b)


                def rt_div(a, b):
                    x = rt_num(a)
                    y = rt_num(b)
                    if y == 0.0:
                        raise rt_Error("division by zero")
                    return x / y


                def rt_mod(a, b):
                    \"""Java's %: the sign of the dividend (math.fmod, not Python's %).\"""
                    x = rt_num(a)
                    y = rt_num(b)
                    if y == 0.0:
                        raise rt_Error("division by zero")
                    if x == math.inf or x == -math.inf:
                        return math.nan
                    return math.fmod(x, y)


                def rt_neg(a):
                    return -rt_num(a)


                def rt_not(a):
                    return 0.0 if rt_truthy(a) else 1.0


                def rt_equal(a, b):
                    \"""Two numbers compare as numbers, anything else by printed text.\"""
                    if type(a) is float and type(b) is float:
                        return a == b
                    return rt_str(a) == rt_str(b)


                def rt_compare(a, b):
                    \"""Two texts in Java's UTF-16 order, anything else as Double.compare of the numbers.\"""
                    if type(a) is str and type(b) is str:
                        if a == b:
                            return 0
                        return -1 if a.encode("utf-16-be", "surrogatepass") < b.encode("utf-16-be", "surrogatepass") else 1
                    x = rt_num(a)
                    y = rt_num(b)
                    if x < y:
                        return -1
                    if x > y:
                        return 1
                    if x == y:
                        # -0.0 comes before 0.0
                        return (math.copysign(1.0, x) > math.copysign(1.0, y)) - (math.copysign(1.0, x) < math.copysign(1.0, y))
                    return (x != x) - (y != y)  # NaN is the greatest


                def rt_eq(a, b):
                    return 1.0 if rt_equal(a, b) else 0.0


                def rt_ne(a, b):
                    return 0.0 if rt_equal(a, b) else 1.0


                def rt_lt(a, b):
                    return 1.0 if rt_compare(a, b) < 0 else 0.0


                def rt_le(a, b):
                    return 1.0 if rt_compare(a, b) <= 0 else 0.0


                def rt_gt(a, b):
                    return 1.0 if rt_compare(a, b) > 0 else 0.0


                def rt_ge(a, b):
                    return 1.0 if rt_compare(a, b) >= 0 else 0.0


                rt_depth = 0


                def rt_enter():
                    \"""Limits nested method calls to 400, like the interpreter.\"""
                    global rt_depth
                    if rt_depth >= 400:
                        raise rt_Error("too many nested method calls (endless recursion?)")
                    rt_depth += 1


                def rt_leave():
                    global rt_depth
                    rt_depth -= 1


                def rt_field(name, init):
                    \"""A field's initial value; its errors name the field.\"""
                    try:
                        return init()
                    except rt_Error as e:
                        raise rt_Error("initial value of field " + name + ": " + e.args[0]) from None
                """);
        // In the checked part just appended, rt_compare orders two texts by their UTF-16
        // big-endian bytes, which is Java's char order, so a character outside the basic plane
        // sorts by its surrogates. Numbers follow Double.compare: -0.0 before 0.0 and NaN above
        // everything, so NaN against 1 gives 1 - 0 = 1. rt_enter tests before counting, so 400 is
        // the deepest allowed level. rt_field puts the field name before the message and drops the
        // chained exception.
        s.append("# ===================================================================\n");
        return s.toString();
    }

    /**
     * The Java 17+ runtime: static members to place inside {@code final class Program}. Values
     * are Object (Double or String, null for an undefined global); fast values are plain doubles.
     * Only java.lang is used unqualified, so the file needs no imports.
     */
    static String java(Target t) {
        StringBuilder s = new StringBuilder();
        // The banner and both text blocks keep a four-space indent, since their closing delimiters
        // sit four columns left of the content; the whole text goes inside the generated class
        // body.
        s.append("    // ===================== EVIA Paradigma runtime (").append(t.lang())
                .append(t.fast() ? ", fast values" : "").append(") =====================\n");
        // Fail and Halt use the four-argument RuntimeException constructor with suppression and
        // stack traces turned off. start catches only these two, so any other exception still
        // escapes with its own trace. str(double) prints whole finite numbers below 1e15 through
        // long, so 7.0 gives 7, while 1e15 goes to Double.toString and gives 1.0E15. IN is one
        // shared UTF-8 reader for all input, and an IOException while reading counts as end of
        // input.
        s.append("""
                    /** A run-time error; its message is the interpreter's. */
                    static final class Fail extends RuntimeException {
                        Fail(String message) { super(message, null, false, false); }
                    }

                    /** The End block: the whole program stops. */
                    static final class Halt extends RuntimeException {
                        Halt() { super(null, null, false, false); }
                    }

                    /** Runs the program: End stops quietly, an error prints ">> error: ..." on stderr, exit code 1. */
                    static void start(Runnable program) {
                        try {
                            program.run();
                        } catch (Halt h) {
                            // End reached
                        } catch (Fail e) {
                            System.out.flush();
                            System.err.println(">> error: " + e.getMessage());
                            System.exit(1);
                        }
                        System.out.flush();
                    }

                    /** Number text as the interpreter prints it: whole numbers below 1e15 without ".0". */
                    static String str(double v) {
                        if (v == Math.rint(v) && !Double.isInfinite(v) && Math.abs(v) < 1e15) return Long.toString((long) v);
                        return Double.toString(v);
                    }

                    static final java.io.BufferedReader IN = new java.io.BufferedReader(
                            new java.io.InputStreamReader(System.in, java.nio.charset.StandardCharsets.UTF_8));

                    /** The Input prompt, then one line. */
                    static String readInput(String name) {
                        System.out.print("Enter a value for " + name + ": ");
                        System.out.flush();
                        String line;
                        try {
                            line = IN.readLine();
                        } catch (java.io.IOException e) {
                            line = null;
                        }
                        if (line == null) throw new Fail("input cancelled");
                        return line;
                    }
                """);
        // Fast values are primitive doubles: inputNum hands the trimmed line to
        // Double.parseDouble, which also accepts forms such as 0x1p3, Infinity or 2d, and B
        // returns a primitive. The checked part works on Object and boxes every number result as
        // Double. Its equal compares two Doubles by primitive value, so 0.0 equals -0.0, while a
        // mix of kinds compares printed text. Its compare relies on Double.compare, which puts
        // -0.0 before 0.0 and NaN last.
        s.append(t.fast() ? """

                    static double inputNum(String name) {
                        String line = readInput(name);
                        try {
                            return Double.parseDouble(line.trim());
                        } catch (NumberFormatException e) {
                            throw new Fail("'" + line + "' is not a number");
                        }
                    }

                    static double B(boolean b) { return b ? 1.0 : 0.0; }
                """ : """

                    static String str(Object x) {
                        return x instanceof Double d ? str(d.doubleValue()) : (String) x;
                    }

                    /** Input block: a line that reads as a number becomes a number, otherwise text. */
                    static Object input(String name) {
                        String line = readInput(name);
                        try {
                            return Double.parseDouble(line.trim());
                        } catch (NumberFormatException e) {
                            return line;
                        }
                    }

                    static void print(Object x) { System.out.println(str(x)); }

                    /** Reads a global; one that was never set is an error. */
                    static Object rd(Object x, String name) {
                        if (x == null) throw new Fail("undefined variable '" + name + "'");
                        return x;
                    }

                    static double num(Object x) {
                        if (x instanceof Double d) return d;
                        try {
                            return Double.parseDouble(((String) x).trim());
                        } catch (NumberFormatException e) {
                            throw new Fail("'" + x + "' is not a number");
                        }
                    }

                    static boolean truthy(Object x) {
                        return x instanceof Double d ? d != 0.0 : !((String) x).isEmpty();
                    }

                    static Object B(boolean b) { return b ? 1.0 : 0.0; }

                    static double nonZero(double d) {
                        if (d == 0.0) throw new Fail("division by zero");
                        return d;
                    }

                    static Object add(Object a, Object b) {
                        if (a instanceof String || b instanceof String) return str(a) + str(b);
                        return num(a) + num(b);
                    }
                    static Object sub(Object a, Object b) { double x = num(a); return x - num(b); }
                    static Object mul(Object a, Object b) { double x = num(a); return x * num(b); }
                    static Object div(Object a, Object b) { double x = num(a); return x / nonZero(num(b)); }
                    static Object mod(Object a, Object b) { double x = num(a); return x % nonZero(num(b)); }
                    static Object neg(Object a) { return -num(a); }
                    static Object not(Object a) { return B(!truthy(a)); }

                    /** Two numbers compare as numbers, anything else by printed text. */
                    static boolean equal(Object a, Object b) {
                        if (a instanceof Double x && b instanceof Double y) return x.doubleValue() == y.doubleValue();
                        return str(a).equals(str(b));
                    }

                    /** Two texts by String.compareTo, anything else as Double.compare of the numbers. */
                    static int compare(Object a, Object b) {
                        if (a instanceof String x && b instanceof String y) return x.compareTo(y);
                        double x = num(a);
                        return Double.compare(x, num(b));
                    }

                    static Object eq(Object a, Object b) { return B(equal(a, b)); }
                    static Object ne(Object a, Object b) { return B(!equal(a, b)); }
                    static Object lt(Object a, Object b) { return B(compare(a, b) < 0); }
                    static Object le(Object a, Object b) { return B(compare(a, b) <= 0); }
                    static Object gt(Object a, Object b) { return B(compare(a, b) > 0); }
                    static Object ge(Object a, Object b) { return B(compare(a, b) >= 0); }

                    static int depth;

                    /** Limits nested method calls to 400, like the interpreter. */
                    static void enter() {
                        if (depth >= 400) throw new Fail("too many nested method calls (endless recursion?)");
                        depth++;
                    }

                    static void leave() { depth--; }

                    /** A field's initial value; its errors name the field. */
                    static Object fieldInit(String name, java.util.function.Supplier<Object> init) {
                        try {
                            return init.get();
                        } catch (Fail e) {
                            throw new Fail("initial value of field " + name + ": " + e.getMessage());
                        }
                    }
                """);
        s.append("    // ===================================================================\n");
        return s.toString();
    }

    /**
     * The Kotlin runtime: top-level declarations beside {@code fun main()}, with the same names
     * as the Java runtime. Values are Any (Double or String, null for an undefined global).
     */
    static String kotlin(Target t) {
        // As for Python and Java, the text is a banner, a shared part, one of two variant parts
        // chosen by t.fast(), and a closing banner.
        StringBuilder s = new StringBuilder();
        // In the shared part, Fail and Halt are plain RuntimeException subclasses. readInput maps
        // both end of input and an IOException to null, and the elvis operator turns that into the
        // input cancelled error. str prints 12.0 as 12 and sends 0.5 through toString as 0.5.
        s.append("// ===================== EVIA Paradigma runtime (").append(t.lang())
                .append(t.fast() ? ", fast values" : "").append(") =====================\n");
        // A $ in this text is Kotlin's own template syntax.
        s.append("""
                /** A run-time error; its message is the interpreter's. */
                class Fail(message: String) : RuntimeException(message)

                /** The End block: the whole program stops. */
                class Halt : RuntimeException()

                /** Runs the program: End stops quietly, an error prints ">> error: ..." on stderr, exit code 1. */
                fun start(program: () -> Unit) {
                    try {
                        program()
                    } catch (h: Halt) {
                        // End reached
                    } catch (e: Fail) {
                        System.out.flush()
                        System.err.println(">> error: " + e.message)
                        System.exit(1)
                    }
                    System.out.flush()
                }

                /** Number text as the interpreter prints it: whole numbers below 1e15 without ".0". */
                fun str(v: Double): String =
                    if (v == Math.rint(v) && !v.isInfinite() && Math.abs(v) < 1e15) v.toLong().toString() else v.toString()

                val IN = java.io.BufferedReader(java.io.InputStreamReader(System.`in`, Charsets.UTF_8))

                /** The Input prompt, then one line. */
                fun readInput(name: String): String {
                    System.out.print("Enter a value for " + name + ": ")
                    System.out.flush()
                    val line: String? = try { IN.readLine() } catch (e: java.io.IOException) { null }
                    return line ?: throw Fail("input cancelled")
                }
                """);
        // Both Kotlin variants trim with the predicate it <= ' ', which removes the same
        // characters as Java's String.trim, before Double.parseDouble. In the checked part, equal
        // copies both sides into Double locals so == compares them as numbers, making 0.0 and -0.0
        // equal. Division and remainder refuse a zero divisor through nonZero, and Kotlin's % on
        // doubles keeps the dividend's sign, so -7 % 3 gives -1.0.
        s.append(t.fast() ? """

                fun inputNum(name: String): Double {
                    val line = readInput(name)
                    try {
                        return java.lang.Double.parseDouble(line.trim { it <= ' ' })
                    } catch (e: NumberFormatException) {
                        throw Fail("'" + line + "' is not a number")
                    }
                }

                fun B(b: Boolean): Double = if (b) 1.0 else 0.0
                """ : """

                fun str(x: Any): String = if (x is Double) str(x.toDouble()) else x as String

                /** Input block: a line that reads as a number becomes a number, otherwise text. */
                fun input(name: String): Any {
                    val line = readInput(name)
                    return try { java.lang.Double.parseDouble(line.trim { it <= ' ' }) } catch (e: NumberFormatException) { line }
                }

                fun print(x: Any) = System.out.println(str(x))

                /** Reads a global; one that was never set is an error. */
                fun rd(x: Any?, name: String): Any = x ?: throw Fail("undefined variable '" + name + "'")

                fun num(x: Any): Double {
                    if (x is Double) return x
                    try {
                        return java.lang.Double.parseDouble((x as String).trim { it <= ' ' })
                    } catch (e: NumberFormatException) {
                        throw Fail("'" + x + "' is not a number")
                    }
                }

                fun truthy(x: Any): Boolean = if (x is Double) x.toDouble() != 0.0 else (x as String).isNotEmpty()

                fun B(b: Boolean): Any = if (b) 1.0 else 0.0

                fun nonZero(d: Double): Double {
                    if (d == 0.0) throw Fail("division by zero")
                    return d
                }

                fun add(a: Any, b: Any): Any = if (a is String || b is String) str(a) + str(b) else num(a) + num(b)
                fun sub(a: Any, b: Any): Any { val x = num(a); return x - num(b) }
                fun mul(a: Any, b: Any): Any { val x = num(a); return x * num(b) }
                fun div(a: Any, b: Any): Any { val x = num(a); return x / nonZero(num(b)) }
                fun mod(a: Any, b: Any): Any { val x = num(a); return x % nonZero(num(b)) }
                fun neg(a: Any): Any = -num(a)
                fun not(a: Any): Any = B(!truthy(a))

                /** Two numbers compare as numbers, anything else by printed text. */
                fun equal(a: Any, b: Any): Boolean {
                    if (a is Double && b is Double) {
                        val x: Double = a.toDouble()
                        val y: Double = b.toDouble()
                        return x == y
                    }
                    return str(a) == str(b)
                }

                /** Two texts by String.compareTo, anything else as Double.compare of the numbers. */
                fun compare(a: Any, b: Any): Int {
                    if (a is String && b is String) return a.compareTo(b)
                    val x = num(a)
                    return java.lang.Double.compare(x, num(b))
                }

                fun eq(a: Any, b: Any): Any = B(equal(a, b))
                fun ne(a: Any, b: Any): Any = B(!equal(a, b))
                fun lt(a: Any, b: Any): Any = B(compare(a, b) < 0)
                fun le(a: Any, b: Any): Any = B(compare(a, b) <= 0)
                fun gt(a: Any, b: Any): Any = B(compare(a, b) > 0)
                fun ge(a: Any, b: Any): Any = B(compare(a, b) >= 0)

                var depth = 0

                /** Limits nested method calls to 400, like the interpreter. */
                fun enter() {
                    if (depth >= 400) throw Fail("too many nested method calls (endless recursion?)")
                    depth++
                }

                fun leave() { depth-- }

                /** A field's initial value; its errors name the field. */
                fun fieldInit(name: String, init: () -> Any): Any {
                    try {
                        return init()
                    } catch (e: Fail) {
                        throw Fail("initial value of field " + name + ": " + e.message)
                    }
                }
                """);
        s.append("// ===================================================================\n");
        return s.toString();
    }
}
