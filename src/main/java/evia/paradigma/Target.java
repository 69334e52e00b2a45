/*
 * Describes a code-generation target as an immutable record of language, control-flow style and
 * value mode. The Lang enum carries per-language facts such as compiler standard, file extension
 * and display tag. The compact constructor forces fast values on microcontroller and FPGA
 * languages, so every Target built through new, parse or the with methods keeps that rule. key and
 * parse turn a target into a slash-separated string and back, and unknown or missing parts fall
 * back to the defaults.
 */
package evia.paradigma;

import java.util.Locale;

/**
 * Where a program is going: the language it is written in, the shape of its
 * control flow, and which way its values go.
 */
record Target(Lang lang, Flow flow, Values values) {

    /** Embedded targets (microcontrollers and FPGAs) always use fast values. */
    Target {
        // Reassigning the component parameter here changes what is stored, so new Target(Lang.AVR,
        // Flow.STRUCTURED, Values.SAFE) holds FAST.
        if (lang.embedded()) values = Values.FAST;
    }

    static final Target DEFAULT = new Target(Lang.CPP20, Flow.STRUCTURED, Values.SAFE);

    enum Lang {
        C99("C99", "c99", 99, "ISO C 1999"),
        C11("C11", "c11", 11, "ISO C 2011"),
        C17("C17", "c17", 17, "ISO C 2018"),
        CPP98("C++98", "c++98", 98, "ISO C++ 1998"),
        CPP11("C++11", "c++11", 11, "ISO C++ 2011"),
        CPP14("C++14", "c++14", 14, "ISO C++ 2014"),
        CPP17("C++17", "c++17", 17, "ISO C++ 2017"),
        CPP20("C++20", "c++20", 20, "ISO C++ 2020"),
        PYTHON("Python 3", "python3", 0, "Python 3.8 or newer, nothing to compile"),
        JAVA("Java", "java", 0, "Java 17 or newer: one file, run with the JDK"),
        KOTLIN("Kotlin", "kotlin", 0, "Kotlin/JVM: one file, built with kotlinc"),
        ANDROID("Android", "android", 0,
                "an Android app in Kotlin: Print on the screen, Input in a text field"),
        ARDUINO("Arduino", "gnu++17", 0,
                "Arduino sketch: AVR, ESP32 and STM32 boards"),
        AVR("AVR C", "gnu11", 0, "bare-metal avr-gcc, no Arduino core"),
        PIC32("PIC32 C", "gnu99", 0,
                "bare-metal xc32-gcc for PIC32MX, no Harmony"),
        STM32("STM32 C", "gnu11", 0,
                "bare-metal arm-none-eabi-gcc for STM32F1/F4, no HAL"),
        SYSTEMVERILOG("SystemVerilog", "", 0, "FPGA: Artix-7 and GateMate"),
        VERILOG("Verilog-2001", "", 0, "FPGA: Artix-7 and GateMate"),
        VHDL("VHDL", "", 0, "FPGA: Artix-7 and GateMate");

        final String display;
        final String std;        // compiler standard (-std=) for C and C++; empty for FPGAs
        final String note;       // plain words, for beginners
        /**
         * The year drives cpp(); for C and C++, tag() takes the last four characters of note
         * instead.
         */
        final int    year;       // two-digit standard year; 0 for the other languages

        Lang(String d, String s, int y, String n) { display = d; std = s; year = y; note = n; }

        /**
         * C covers every compiled language whose std is not a C++ dialect: the three host C
         * standards plus AVR, PIC32 and STM32 (gnu11, gnu99, gnu11). Arduino is excluded by name,
         * and its gnu++17 std would also rule it out.
         */
        boolean isC() {
            return this != ARDUINO && this != PYTHON && !jvm() && !fpga()
                    && !std.startsWith("c++") && !std.startsWith("gnu++");
        }
        boolean python()  { return this == PYTHON; }
        boolean jvm()     { return this == JAVA || this == KOTLIN || this == ANDROID; }
        /** Microcontrollers and FPGAs. */
        boolean embedded(){ return this == ARDUINO || this == AVR || this == PIC32 || this == STM32 || fpga(); }
        boolean fpga()    { return this == SYSTEMVERILOG || this == VERILOG || this == VHDL; }

        /** The HDL of an FPGA language. */
        Rtl.Hdl hdl() {
            return switch (this) {
                case SYSTEMVERILOG -> Rtl.Hdl.SYSTEMVERILOG;
                case VERILOG -> Rtl.Hdl.VERILOG;
                case VHDL -> Rtl.Hdl.VHDL;
                default -> throw new IllegalStateException(display + " is not an FPGA language");
            };
        }

        /** Short name used in saved target keys. */
        String key()      { return switch (this) {
            // Non-C languages get fixed short names; C and C++ fall through to their std, such as
            // "c11" or "c++17", so every key is distinct.
            case PYTHON -> "python"; case JAVA -> "java"; case KOTLIN -> "kotlin";
            case ANDROID -> "android";
            case ARDUINO -> "arduino"; case AVR -> "avr"; case PIC32 -> "pic32";
                case STM32 -> "stm32"; case SYSTEMVERILOG -> "sv";
            case VERILOG -> "verilog"; case VHDL -> "vhdl"; default -> std; }; }

        /**
         * CPP20 gives "2020" from "ISO C++ 2020" and AVR gives "registers"; only the C and C++
         * standards reach the substring branch.
         */
        String tag() { return this == PYTHON ? "3.8+" : this == JAVA ? "JDK 17+"
                : this == KOTLIN ? "JVM" : this == ANDROID ? "Kotlin app"
                : fpga() ? "Artix-7, GateMate" : embedded()
                    ? (this == ARDUINO ? "AVR, ESP32, STM32" : this == PIC32 ? "PIC32MX"
                            : this == STM32 ? "STM32F1/F4" : "registers")
                    : note.substring(note.length() - 4); }      // the year at the end of the note

        /** C++ standard number (3 for C++98), 0 for the other languages. */
        int cpp()         { return isC() || this == PYTHON || jvm() ? 0 : year == 98 ? 3 : year; }

        /**
         * The .c/.cpp fallback relies on isC, so AVR, PIC32 and STM32 get .c and every C++
         * standard gets .cpp.
         */
        String ext()      { return this == PYTHON ? ".py"
                : this == JAVA ? ".java" : this == KOTLIN || this == ANDROID ? ".kt"
                : this == ARDUINO ? ".ino" : this == SYSTEMVERILOG ? ".sv"
                : this == VERILOG ? ".v" : this == VHDL ? ".vhd"
                : isC() ? ".c" : ".cpp"; }

        @Override public String toString() { return display; }
    }

    /** The same diagram can be wired into either. */
    enum Flow {
        STRUCTURED("Structured"),
        GOTO("Goto");
        final String display;
        Flow(String display) { this.display = display; }
        @Override public String toString() { return display; }
    }

    /**
     * SAFE: numbers and text with the interpreter's checks. FAST: plain doubles,
     * no runtime checks.
     */
    enum Values {
        SAFE("Safe"),
        FAST("Fast");
        final String display;
        Values(String display) { this.display = display; }
        @Override public String toString() { return display; }
    }

    boolean isC()       { return lang.isC(); }
    boolean embedded()  { return lang.embedded(); }
    boolean fast()      { return values == Values.FAST; }

    /** A host C++ target older than C++17. */
    boolean cppBefore17() {
        // Only host C++ reaches the year test: CPP98 (cpp 3), CPP11 and CPP14 give true, while
        // CPP17 and CPP20 give false.
        return !isC() && !embedded() && !lang.python() && !lang.jvm() && lang.cpp() < 17;
    }

    /** The name users know the language by. */
    String languageName() {
        if (lang.fpga() || lang.jvm()) return lang.display;     // their own names
        if (lang.python()) return "Python";
        if (lang == Lang.ARDUINO) return "Arduino";
        if (lang == Lang.AVR) return "AVR C";
        if (lang == Lang.PIC32) return "PIC32 C";
        if (lang == Lang.STM32) return "STM32 C";
        return isC() ? "C" : "C++";
    }

    String ext() { return lang.ext(); }

    /** A readable summary of the target. */
    String describe() {
        // For example "C++20, structured flow, safe values".
        return lang.display + ", " + flow.display.toLowerCase(Locale.ROOT)
                + " flow, " + values.display.toLowerCase(Locale.ROOT) + " values";
    }

    // ------------------------------------------------------------------- file

    String key() {
        // Built from enum constant names rather than display strings, for example
        // "c++20/goto/fast", so the key does not depend on the texts shown to users.
        return lang.key() + "/" + flow.name().toLowerCase(Locale.ROOT)
                + "/" + values.name().toLowerCase(Locale.ROOT);
    }

    static Target parse(String key) {
        if (key == null || key.isBlank()) return DEFAULT;
        // The key is trimmed and lowercased first, so "C++20/GOTO/Fast" parses like its lowercase
        // form.
        String[] p = key.trim().toLowerCase(Locale.ROOT).split("/");
        Lang lang = langOf(p[0]);
        // Any second part other than "goto", or none, means structured; any third part other than
        // "fast" means safe, though the constructor still forces fast for embedded languages.
        Flow flow = p.length > 1 && p[1].equals("goto") ? Flow.GOTO : Flow.STRUCTURED;
        Values values = p.length > 2 && p[2].equals("fast") ? Values.FAST : Values.SAFE;
        // An unknown language keeps the parsed flow and values but takes C++20, the language of
        // DEFAULT.
        return new Target(lang == null ? DEFAULT.lang : lang, flow, values);
    }

    static Lang langOf(String s) {
        // Accepts aliases: "cpp17" and "cxx17" become "c++17", "py" and "python3" become "python",
        // and "kt" becomes "kotlin". The result is then matched against each Lang's key, so parse
        // reads back what key writes.
        String k = s.trim().toLowerCase(Locale.ROOT).replace("cpp", "c++").replace("cxx", "c++");
        if (k.equals("py") || k.equals("python3")) k = "python";
        if (k.equals("kt")) k = "kotlin";
        for (Lang l : Lang.values()) if (l.key().equals(k)) return l;
        // null tells parse that the name was not recognised.
        return null;
    }

    /**
     * Each with method goes through the constructor, so switching to an embedded language also
     * forces fast values.
     */
    Target withLang(Lang l)   { return new Target(l, flow, values); }
    Target withFlow(Flow f)   { return new Target(lang, f, values); }
    Target withValues(Values v) { return new Target(lang, flow, v); }
}
