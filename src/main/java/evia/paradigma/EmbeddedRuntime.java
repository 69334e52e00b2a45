/*
 * Builds the C runtime that goes in front of a compiled program for an embedded board, keeping
 * only the pieces the program's text names. Each piece is C source held in a Java string and
 * registered, by static initializers, under one or more names in one of two ordered registries:
 * one calls the Arduino library and one writes AVR registers directly. assemble collects the
 * identifiers of the program, follows every piece's needs until nothing new turns up, then emits a
 * banner, a head text and the chosen pieces in registration order. source picks the registry from
 * the target's language and hands PIC32 and STM32 targets to their own runtime classes.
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

/** A language's runtime for the EMBEDDED boards: only the blocks and functions the program uses
 *  are kept, each its own named piece that pulls in what it needs in turn. On Arduino the
 *  serial port goes through Serial.
 *
 * The AVR runtime is bare metal: no Arduino library, the ATmega's own UART, timers (PWM),
 * ADC, SPI and TWI registers directly. */
final class EmbeddedRuntime {
    /**
     * MQTT client in C, registered only in the Arduino registry. It calls
     * rt_net_join/connect/write/read, rt_fmt, rt_parse_num, millis and RT_MQTT_CLIENT, which must
     * come earlier in the output. Packets are a type byte, the body length in base-128 groups
     * whose high bit means "more follows", then the body. A 200-byte body gives 200 % 128 = 72
     * with the high bit set (0xC8), then 1, so the header is type, 0xC8, 0x01. Topics have four
     * slots, and a fifth subscription is still sent but has no slot, so rt_mq_poll drops its
     * messages. A payload that is not a number is stored as -1, the same value as "none arrived".
     */
    static final String MQTT_CORE = "/* ---- MQTT 3.1.1, quality of service 0: connect, publish, subscribe, read.\n"
            + "   The newest message of every subscribed topic is kept until MQTT Read takes it. */\n"
            + "#define RT_MQTT_TOPICS 4\n"
            + "#define RT_MQTT_TOPIC_LEN 64\n"
            + "#define RT_MQTT_BUF 256\n"
            + "\n"
            + "static char rt_mq_topic[RT_MQTT_TOPICS][RT_MQTT_TOPIC_LEN];\n"
            + "static double rt_mq_value[RT_MQTT_TOPICS];\n"
            + "static char rt_mq_full[RT_MQTT_TOPICS];\n"
            + "static int rt_mq_topics = 0;\n"
            + "static int rt_mq_ready = 0;\n"
            + "static unsigned int rt_mq_id = 1;\n"
            + "static unsigned long rt_mq_sent = 0;   /* millis() of the last packet sent, for the keep alive */\n"
            + "\n"
            + "/* A text as MQTT writes it: two bytes of length, then the characters. */\n"
            + "static int rt_mq_text(unsigned char *p, const char *s) {\n"
            + "    int n = (int) strlen(s);\n"
            + "    p[0] = (unsigned char) (n >> 8);\n"
            + "    p[1] = (unsigned char) n;\n"
            + "    memcpy(p + 2, s, (size_t) n);\n"
            + "    return n + 2;\n"
            + "}\n"
            + "\n"
            + "/* One packet: the type, the length in MQTT's own format, then the body. */\n"
            + "static int rt_mq_packet(unsigned char type, const unsigned char *body, int n) {\n"
            + "    unsigned char head[5];\n"
            + "    int h = 0;\n"
            + "    unsigned long len = (unsigned long) n;\n"
            + "    rt_mq_sent = millis();\n"
            + "    head[h++] = type;\n"
            + "    do {\n"
            + "        unsigned char d = (unsigned char) (len % 128);\n"
            + "        len /= 128;\n"
            + "        if (len) d |= 0x80;\n"
            + "        head[h++] = d;\n"
            + "    } while (len);\n"
            + "    if (rt_net_write(head, h) != h) return 0;\n"
            + "    return n == 0 || rt_net_write(body, n) == n;\n"
            + "}\n"
            + "\n"
            + "static int mqttConnect(const char *network, const char *password, const char *broker, int port) {\n"
            + "    unsigned char body[RT_MQTT_BUF], ack[4];\n"
            + "    int n = 0;\n"
            + "    rt_mq_ready = 0;\n"
            + "    if (!rt_net_join(network, password)) return 0;\n"
            + "    if (!rt_net_connect(broker, port)) return 0;\n"
            + "    n += rt_mq_text(body + n, \"MQTT\");\n"
            + "    body[n++] = 4;        /* protocol level 4 = MQTT 3.1.1 */\n"
            + "    body[n++] = 0x02;     /* clean session, no will, no user name */\n"
            + "    body[n++] = 0;\n"
            + "    body[n++] = 60;       /* keep alive in seconds */\n"
            + "    n += rt_mq_text(body + n, RT_MQTT_CLIENT);\n"
            + "    if (!rt_mq_packet(0x10, body, n)) return 0;\n"
            + "    if (rt_net_read(ack, 4, 5000) != 4 || (ack[0] & 0xF0) != 0x20 || ack[3] != 0) return 0;\n"
            + "    rt_mq_ready = 1;\n"
            + "    return 1;\n"
            + "}\n"
            + "\n"
            + "static void mqttPublish(const char *topic, const char *text) {\n"
            + "    unsigned char body[RT_MQTT_BUF];\n"
            + "    int n = 0, len = (int) strlen(text);\n"
            + "    if (!rt_mq_ready) return;\n"
            + "    n += rt_mq_text(body + n, topic);\n"
            + "    if (len > (int) sizeof body - n) len = (int) sizeof body - n;\n"
            + "    memcpy(body + n, text, (size_t) len);\n"
            + "    n += len;\n"
            + "    rt_mq_packet(0x30, body, n);\n"
            + "}\n"
            + "\n"
            + "static void mqttPublishNum(const char *topic, double v) {\n"
            + "    char buf[32];\n"
            + "    rt_fmt(v, buf);\n"
            + "    mqttPublish(topic, buf);\n"
            + "}\n"
            + "\n"
            + "static void mqttSubscribe(const char *topic) {\n"
            + "    unsigned char body[RT_MQTT_BUF];\n"
            + "    int n = 0, i;\n"
            + "    if (!rt_mq_ready) return;\n"
            + "    for (i = 0; i < rt_mq_topics; i++) {\n"
            + "        if (strcmp(rt_mq_topic[i], topic) == 0) break;\n"
            + "    }\n"
            + "    if (i == rt_mq_topics && rt_mq_topics < RT_MQTT_TOPICS) {\n"
            + "        strncpy(rt_mq_topic[rt_mq_topics], topic, RT_MQTT_TOPIC_LEN - 1);\n"
            + "        rt_mq_topic[rt_mq_topics][RT_MQTT_TOPIC_LEN - 1] = 0;\n"
            + "        rt_mq_full[rt_mq_topics] = 0;\n"
            + "        rt_mq_topics++;\n"
            + "    }\n"
            + "    body[n++] = (unsigned char) (rt_mq_id >> 8);\n"
            + "    body[n++] = (unsigned char) rt_mq_id;\n"
            + "    rt_mq_id++;\n"
            + "    n += rt_mq_text(body + n, topic);\n"
            + "    body[n++] = 0;        /* quality of service 0 */\n"
            + "    rt_mq_packet(0x82, body, n);\n"
            + "}\n"
            + "\n"
            + "/* Takes in everything that has arrived and keeps the newest message of each subscribed topic. */\n"
            + "static void rt_mq_poll(void) {\n"
            + "    unsigned char type, d, buf[RT_MQTT_BUF];\n"
            + "    if (millis() - rt_mq_sent >= 30000UL) rt_mq_packet(0xC0, 0, 0);   /* PINGREQ well inside the 60 s keep alive */\n"
            + "    while (rt_net_read(&type, 1, 0) == 1) {\n"
            + "        unsigned long len = 0, mult = 1;\n"
            + "        int i, tl;\n"
            + "        do {\n"
            + "            if (rt_net_read(&d, 1, 1000) != 1) return;\n"
            + "            len += (unsigned long) (d & 0x7F) * mult;\n"
            + "            mult *= 128;\n"
            + "        } while (d & 0x80);\n"
            + "        if (len > sizeof buf) {                  /* longer than the buffer: read it and drop it */\n"
            + "            while (len--) {\n"
            + "                if (rt_net_read(&d, 1, 1000) != 1) return;\n"
            + "            }\n"
            + "            continue;\n"
            + "        }\n"
            + "        if (len && rt_net_read(buf, (int) len, 1000) != (int) len) return;\n"
            + "        if ((type & 0xF0) != 0x30 || len < 2) continue;     /* only PUBLISH carries a message */\n"
            + "        tl = (buf[0] << 8) | buf[1];\n"
            + "        if ((unsigned long) tl + 2 > len) continue;\n"
            + "        for (i = 0; i < rt_mq_topics; i++) {\n"
            + "            if ((int) strlen(rt_mq_topic[i]) == tl && memcmp(rt_mq_topic[i], buf + 2, (size_t) tl) == 0) {\n"
            + "                char text[32];\n"
            + "                unsigned long pl = len - 2 - (unsigned long) tl;\n"
            + "                double v;\n"
            + "                if (pl > sizeof text - 1) pl = sizeof text - 1;\n"
            + "                memcpy(text, buf + 2 + tl, (size_t) pl);\n"
            + "                text[pl] = 0;\n"
            + "                rt_mq_value[i] = rt_parse_num(text, &v) ? v : -1.0;\n"
            + "                rt_mq_full[i] = 1;\n"
            + "                break;\n"
            + "            }\n"
            + "        }\n"
            + "    }\n"
            + "}\n"
            + "\n"
            + "/* 1 when a message of that topic is waiting, 0 when none is. */\n"
            + "static double mqttHas(const char *topic) {\n"
            + "    int i;\n"
            + "    if (!rt_mq_ready) return 0.0;\n"
            + "    rt_mq_poll();\n"
            + "    for (i = 0; i < rt_mq_topics; i++) {\n"
            + "        if (strcmp(rt_mq_topic[i], topic) == 0 && rt_mq_full[i]) return 1.0;\n"
            + "    }\n"
            + "    return 0.0;\n"
            + "}\n"
            + "\n"
            + "/* The number in the next message of that topic, or -1 when none has arrived. */\n"
            + "static double mqttRead(const char *topic) {\n"
            + "    int i;\n"
            + "    if (!rt_mq_ready) return -1.0;\n"
            + "    rt_mq_poll();\n"
            + "    for (i = 0; i < rt_mq_topics; i++) {\n"
            + "        if (strcmp(rt_mq_topic[i], topic) == 0 && rt_mq_full[i]) {\n"
            + "            rt_mq_full[i] = 0;\n"
            + "            return rt_mq_value[i];\n"
            + "        }\n"
            + "    }\n"
            + "    return -1.0;\n"
            + "}\n";

    /**
     * Only static registries and builders live here, so the class is never instantiated.
     */
    private EmbeddedRuntime() {}

    /**
     * One chunk of C. defines lists the names that pull it in, and any one of them brings the
     * whole code. needs lists names looked up in turn. As a record it compares by its lists and
     * text, which is what the needed set in assemble uses.
     */
    record Piece(List<String> defines, List<String> needs, String code) {}

    /**
     * Arduino registry, name to piece. The LinkedHashMap keeps insertion order, and assemble emits
     * in that order, so a piece must be registered after every piece whose functions it calls;
     * otherwise its calls would come before the definitions in the output.
     */
    private static final Map<String, Piece> ARDUINO = new LinkedHashMap<>();
    /**
     * AVR registry with the same ordering rule. For example, rt_fail is registered after
     * rt_put_text, rt_newline, rt_put_ram and rt_end, the functions it calls.
     */
    private static final Map<String, Piece> AVR = new LinkedHashMap<>();

    /**
     * Shared by both registries. Digits are built least significant first in tmp, which has room
     * for the 20 digits of the largest 64-bit unsigned value, then copied back reversed. For v =
     * 407, tmp gets '7','0','4' and p receives "407". No terminator is written; the returned end
     * lets rt_fmt place '\0', a '.' or more text there. v = 0 still writes "0", because the
     * do-loop runs once.
     */
    static final String DIGITS = "/* Writes the decimal digits of v at p and returns the end. */\n"
            + "static char *rt_digits(unsigned long long v, char *p) {\n"
            + "    char tmp[21];\n"
            + "    int n = 0;\n"
            + "    do {\n"
            + "        tmp[n++] = (char) ('0' + (int) (v % 10));\n"
            + "        v /= 10;\n"
            + "    } while (v);\n"
            + "    while (n) *p++ = tmp[--n];\n"
            + "    return p;\n"
            + "}\n";

    /** A number as the interpreter prints it, with integer math instead of the C library's formatting. */
    static final String FMT = "/* A number the way the interpreter prints it: whole numbers without \".0\", others with up to\n"
            + "   6 decimals (\"0.25\"), very large or small ones as \"1.5E10\" (buf: 32 chars). */\n"
            + "static void rt_fmt(double d, char *buf) {\n"
            + "    char *p = buf;\n"
            + "    int e = 0;\n"
            + "    unsigned long long scaled, whole, frac;\n"
            + "    if (d != d) {\n"
            + "        strcpy(buf, \"NaN\");\n"
            + "        return;\n"
            + "    }\n"
            + "    if (d < 0) {\n"
            + "        *p++ = '-';\n"
            + "        d = -d;\n"
            + "    }\n"
            + "    if (d - d != 0) {\n"
            + "        strcpy(p, \"Infinity\");\n"
            + "        return;\n"
            + "    }\n"
            + "    if (d == floor(d) && d < 1e15) {\n"
            + "        *rt_digits((unsigned long long) d, p) = '\\0';\n"
            + "        return;\n"
            + "    }\n"
            + "    if (d >= 1e7 || d < 1e-3) {\n"
            + "        while (d >= 10) { d /= 10; e++; }\n"
            + "        while (d < 1) { d *= 10; e--; }\n"
            + "    }\n"
            + "    scaled = (unsigned long long) (d * 1e6 + 0.5);\n"
            + "    whole = scaled / 1000000ULL;\n"
            + "    frac = scaled % 1000000ULL;\n"
            + "    if (e != 0 && whole >= 10) { whole = 1; frac = 0; e++; }\n"
            + "    p = rt_digits(whole, p);\n"
            + "    *p++ = '.';\n"
            + "    if (frac == 0) {\n"
            + "        *p++ = '0';\n"
            + "    } else {\n"
            + "        char f[6];\n"
            + "        int i, n = 6;\n"
            + "        for (i = 5; i >= 0; i--) { f[i] = (char) ('0' + (int) (frac % 10)); frac /= 10; }\n"
            + "        while (f[n - 1] == '0') n--;\n"
            + "        for (i = 0; i < n; i++) *p++ = f[i];\n"
            + "    }\n"
            + "    if (e != 0) {\n"
            + "        *p++ = 'E';\n"
            + "        if (e < 0) { *p++ = '-'; e = -e; }\n"
            + "        p = rt_digits((unsigned long long) e, p);\n"
            + "    }\n"
            + "    *p = '\\0';\n"
            + "}\n";

    /** Input: the whole line must be a number (spaces around it are fine). */
    static final String PARSE = "/* Input: the whole line must be a number (spaces around it are fine). */\n"
            + "static int rt_parse_num(const char *s, double *out) {\n"
            + "    char *end;\n"
            + "    while (*s == ' ' || *s == '\\t') s++;\n"
            + "    if (!*s) return 0;\n"
            + "    *out = strtod(s, &end);\n"
            + "    if (end == s) return 0;\n"
            + "    while (*end == ' ' || *end == '\\t') end++;\n"
            + "    return *end == '\\0';\n"
            + "}\n";

    /**
     * Truncates toward zero and saturates at the largest 32-bit unsigned value: 2.7 gives 2, -5
     * gives 0 and 5e9 gives 4294967295. NaN fails d > 0 and gives 0.
     */
    static final String HELPERS_MS = "/* Delay: a millisecond count (negative waits 0). */\n"
            + "static unsigned long rt_ms(double d) {\n"
            + "    return d > 0 ? (d < 4294967295.0 ? (unsigned long) d : 4294967295UL) : 0UL;\n"
            + "}\n";

    /**
     * Rounds half up inside the range and clamps outside it: 127.4 gives 127, 127.5 gives 128, -3
     * gives 0 and 300 gives 255.
     */
    static final String HELPERS_DUTY = "/* Analog Write: a PWM duty 0..255, rounded and clamped. */\n"
            + "static int rt_duty(double d) {\n"
            + "    return d <= 0 ? 0 : d >= 255 ? 255 : (int) (d + 0.5);\n"
            + "}\n";

    /**
     * Never yields 0, so a rate passed through it can be divided by: 0.4 gives 1, NaN fails d >= 1
     * and gives 1, and 400000.9 gives 400000.
     */
    static final String HELPERS_HZ = "/* UART, SPI and I2C: a rate in Hz, at least 1. */\n"
            + "static unsigned long rt_hz(double d) {\n"
            + "    return d >= 1 ? (d < 4294967295.0 ? (unsigned long) d : 4294967295UL) : 1UL;\n"
            + "}\n";

    /**
     * Splits defines on single spaces and stores the same Piece under every name. With "uartOpen
     * uartWrite uartRead", any of the three brings in all three functions. A later call with an
     * already used name replaces that name's mapping.
     */
    static void piece(Map<String, Piece> map, String defines, String needs, String code) {
        // An empty needs string becomes an empty list because "".split(" ") yields one empty name,
        // which would otherwise be carried along and looked up as a need.
        Piece p = new Piece(List.of(defines.split(" ")),
                needs.isEmpty() ? List.of() : List.of(needs.split(" ")), code);
        // Every name points at one Piece instance; assemble later collapses these back into a
        // single emitted block.
        for (String d : p.defines()) map.put(d, p);
    }

    /** The runtime for a program on an embedded board. */
    static String source(Target t, String program) {
        // PIC32 and STM32 runtimes are built by their own classes from the board chosen in
        // Settings; the PIC32 one also receives the Ethernet setting.
        if (t.lang() == Target.Lang.PIC32) {
            return Pic32Runtime.source(Settings.board(Target.Lang.PIC32), program, Settings.pic32Ethernet());
        }
        if (t.lang() == Target.Lang.STM32) {
            return Stm32Runtime.source(Settings.board(Target.Lang.STM32), program);
        }
        // Any language other than ARDUINO that reaches this point gets the bare-metal AVR registry
        // and head. The title only labels the banner comment of the output.
        boolean arduino = t.lang() == Target.Lang.ARDUINO;
        // The program text is passed whole; assemble scans it for names and never copies it into
        // the result.
        return assemble(arduino ? "Arduino sketch" : "bare-metal AVR", arduino ? ARDUINO_HEAD : AVR_HEAD, arduino ? ARDUINO : AVR, program);
    }

    // ---- the registries: one named piece per function / block / lifecycle step ----

    static { // setup and loop
      // Waits at most 3000 ms for Serial to report ready. The unsigned millis() difference keeps
      // the limit correct across counter wraparound, and a port that is ready at once ends the
      // wait immediately.
      piece(ARDUINO, "rt_begin", "",
            "/* Serial at 115200 baud; boards with native USB (Leonardo, Micro, ESP32-S2/S3/C3/C6/H2)\n"
            + "   get up to 3 seconds for the Serial Monitor to connect. */\n"
            + "static void rt_begin(void) {\n"
            + "    Serial.begin(115200);\n"
            + "    unsigned long t0 = millis();\n"
            + "    while (!Serial && millis() - t0 < 3000) {\n"
            + "    }\n"
            + "}\n");
      // Flushing makes the last printed text leave the port before the program ends.
      piece(ARDUINO, "rt_end", "", "static void rt_end(void) {\n    Serial.flush();\n}\n");
      // Marked noreturn, so callers such as rt_alloc need no code after the call. Its message is
      // an rt_text, a flash string from F() as defined in the Arduino head, and delay keeps the
      // board idle in the endless loop.
      piece(ARDUINO, "rt_fail", "",
            "/* An error stops the program: the message goes to the serial port, then the board waits. */\n"
            + "__attribute__((noreturn)) static void rt_fail(rt_text msg) {\n"
            + "    Serial.print(F(\">> error: \"));\n"
            + "    Serial.println(msg);\n"
            + "    Serial.flush();\n"
            + "    for (;;) delay(1000);\n"
            + "}\n");
    }
    static { // output and input
      // The printing pieces go straight to Serial. rt_text is the flash-string helper type, so
      // literals wrapped in RT_TEXT print from flash.
      piece(ARDUINO, "rt_put_text", "", "static void rt_put_text(rt_text s) { Serial.print(s); }\n");
      piece(ARDUINO, "rt_print_line", "", "static void rt_print_line(rt_text s) { Serial.println(s); }\n");
      piece(ARDUINO, "rt_newline", "", "static void rt_newline(void) { Serial.println(); }\n");
      // rt_fmt needs this digits piece, and both use the same text as the AVR registry.
      piece(ARDUINO, "rt_digits", "", DIGITS);
      // rt_fmt traces: 0.25 is not whole and lies between 1e-3 and 1e7, so scaled = 250000, whole
      // 0, frac 250000, trailing zeros trimmed, giving "0.25". For 1.5e15, which is not below
      // 1e15, dividing by ten fifteen times leaves 1.5, so the output is "1.5E15". For 0.0001234,
      // multiplying four times gives 1.234 and "1.234E-4". If rounding makes whole reach 10, as
      // with 9.9999999e20 (scaled 10000000), the output becomes "1.0E21". For -inf, '-' is written
      // first and d - d is NaN, giving "-Infinity".
      piece(ARDUINO, "rt_fmt", "rt_digits", FMT);
      // 32 bytes fit the longest rt_fmt output. A whole number below 1e15 is at most a sign and 15
      // digits. The exponent form is at most sign, digit, '.', six decimals, 'E', '-' and three
      // exponent digits, which is 14 characters plus '\0'.
      piece(ARDUINO, "rt_put_num", "rt_fmt",
            "static void rt_put_num(double d) {\n    char buf[32];\n    rt_fmt(d, buf);\n    Serial.print(buf);\n}\n");
      // rt_parse_num skips spaces and tabs on both sides of strtod's number. "  3.5 " gives 1 with
      // 3.5, "3.5x" stops at 'x' and gives 0, and "" or "   " give 0 before strtod is called.
      // strtod also accepts forms such as "1e3", which gives 1000.
      piece(ARDUINO, "rt_parse_num", "", PARSE);
      // the network and MQTT
      piece(ARDUINO, "rt_net_join rt_net_connect rt_net_write rt_net_read", "",
            "#include <WiFi.h>\n"
            + "/* ---- the network under MQTT: the board's WiFi and one TCP connection */\n"
            + "#define RT_MQTT_CLIENT \"evia-paradigma\"\n"
            + "static WiFiClient rt_net;\n"
            + "\n"
            + "static int rt_net_join(const char *network, const char *password) {\n"
            + "    unsigned long start;\n"
            + "    if (WiFi.status() == WL_CONNECTED) return 1;\n"
            + "    WiFi.mode(WIFI_STA);\n"
            + "    WiFi.begin(network, password);\n"
            + "    start = millis();\n"
            + "    while (WiFi.status() != WL_CONNECTED) {\n"
            + "        if (millis() - start > 20000UL) return 0;   /* 20 seconds to join */\n"
            + "        delay(100);\n"
            + "    }\n"
            + "    return 1;\n"
            + "}\n"
            + "\n"
            + "static int rt_net_connect(const char *host, int port) {\n"
            + "    rt_net.stop();\n"
            + "    return rt_net.connect(host, (uint16_t) port) ? 1 : 0;\n"
            + "}\n"
            + "\n"
            + "static int rt_net_write(const unsigned char *p, int n) {\n"
            + "    return (int) rt_net.write(p, (size_t) n);\n"
            + "}\n"
            + "\n"
            + "/* Up to n bytes; waits up to ms milliseconds for the first one. */\n"
            + "static int rt_net_read(unsigned char *p, int n, unsigned long ms) {\n"
            + "    unsigned long start = millis();\n"
            + "    int got = 0;\n"
            + "    while (got < n) {\n"
            + "        if (rt_net.available()) {\n"
            + "            int c = rt_net.read();\n"
            + "            if (c < 0) break;\n"
            + "            p[got++] = (unsigned char) c;\n"
            + "            start = millis();\n"
            + "            continue;\n"
            + "        }\n"
            + "        if (!rt_net.connected() && !rt_net.available()) break;\n"
            + "        if (millis() - start >= ms) break;\n"
            + "        delay(1);\n"
            + "    }\n"
            + "    return got;\n"
            + "}\n");
      // needs names only rt_net_join, but that name maps to the one piece defining all four
      // rt_net_ functions, so the whole network layer comes in. rt_net_read restarts its timer
      // after each byte, so ms limits every gap between bytes. With ms = 0, as in rt_mq_poll's
      // first read, it returns 0 at once when nothing waits. rt_net_join returns 1 at once when
      // WiFi is already connected, and rt_net_connect stops any old connection first, so
      // mqttConnect can be called again to reconnect.
      piece(ARDUINO, "mqttConnect mqttPublish mqttPublishNum mqttSubscribe mqttHas mqttRead rt_mq_poll",
            "rt_net_join rt_fmt rt_parse_num", MQTT_CORE);
      // The buffer is static: the returned pointer stays valid until the next call overwrites it.
      // Characters past the 47th are dropped, but reading goes on until Enter. A CR LF pair ends
      // the line at CR, and the next call skips the LF as an empty line. Negative reads are
      // ignored by ch >= 0, and yield() runs while the port is empty.
      piece(ARDUINO, "rt_read_line", "",
            "/* One line from the serial port (Enter, or the Serial Monitor's \"Newline\" ending); empty lines are skipped. */\n"
            + "static const char *rt_read_line(void) {\n"
            + "    static char line[48];\n"
            + "    size_t n = 0;\n"
            + "    for (;;) {\n"
            + "        while (!Serial.available()) yield();\n"
            + "        int ch = Serial.read();\n"
            + "        if (ch == '\\n' || ch == '\\r') {\n"
            + "            if (n > 0) break;\n"
            + "            continue;\n"
            + "        }\n"
            + "        if (ch >= 0 && n + 1 < sizeof line) line[n++] = (char) ch;\n"
            + "    }\n"
            + "    line[n] = '\\0';\n"
            + "    return line;\n"
            + "}\n");
      // Prints e.g. "Enter a value for x: " and returns the parsed number. For the answer "abc" it
      // prints ">> error: 'abc' is not a number", flushes and loops forever, so the program never
      // sees an invalid value.
      piece(ARDUINO, "rt_input_num", "rt_read_line rt_parse_num rt_put_text",
            "/* Input block: asks on the serial port; the answer must be a number. */\n"
            + "static double rt_input_num(rt_text name) {\n"
            + "    double d = 0;\n"
            + "    rt_put_text(F(\"Enter a value for \"));\n"
            + "    rt_put_text(name);\n"
            + "    rt_put_text(F(\": \"));\n"
            + "    const char *line = rt_read_line();\n"
            + "    if (!rt_parse_num(line, &d)) {\n"
            + "        Serial.print(F(\">> error: '\"));\n"
            + "        Serial.print(line);\n"
            + "        Serial.println(F(\"' is not a number\"));\n"
            + "        Serial.flush();\n"
            + "        for (;;) delay(1000);\n"
            + "    }\n"
            + "    return d;\n"
            + "}\n");
    }
    static { // memory
      // calloc returns zeroed memory, and a size of 0 is raised to 1 so success always yields a
      // non-null pointer. A null result goes to rt_fail, which does not return, so callers never
      // receive null.
      piece(ARDUINO, "rt_alloc", "rt_fail",
            "static void *rt_alloc(size_t n) {\n    void *p = calloc(1, n ? n : 1);\n    if (!p) rt_fail(F(\"out of memory\"));\n    return p;\n}\n");
    }
    static { // numeric and argument helpers
      // The three conversion helpers use the same text in both registries and need nothing else.
      piece(ARDUINO, "rt_ms", "", HELPERS_MS);
      piece(ARDUINO, "rt_duty", "", HELPERS_DUTY);
      piece(ARDUINO, "rt_hz", "", HELPERS_HZ);
    }
    static { // UART, SPI, I2C
      // Serial is also the port the printing pieces use, so uartOpen changes the speed of printed
      // text as well, and uartWrite bytes mix with it on one line.
      piece(ARDUINO, "uartOpen uartWrite uartRead", "",
            "/* The serial port is the one Print uses; UART Open changes its speed. */\n"
            + "static void uartOpen(unsigned long baud) { Serial.begin(baud); }\n"
            + "static void uartWrite(uint8_t b) { Serial.write(b); }\n"
            + "static int uartRead(void) { return Serial.read(); }   /* -1 if nothing has arrived */\n");
      // spiOpen only stores the rate and starts the bus; each spiTransfer opens its own
      // transaction with that rate. Until spiOpen runs, the stored rate keeps its 1 MHz start
      // value. One byte is shifted out while one is shifted in, and the received byte is returned.
      piece(ARDUINO, "spiOpen spiTransfer", "",
            "#include <SPI.h>\n"
            + "/* SPI master, mode 0, most significant bit first, on the board's default pins. */\n"
            + "static unsigned long rt_spi_hz = 1000000UL;\n"
            + "static void spiOpen(unsigned long hz) {\n"
            + "    rt_spi_hz = hz;\n"
            + "    SPI.begin();\n"
            + "}\n"
            + "static int spiTransfer(uint8_t b) {\n"
            + "    SPI.beginTransaction(SPISettings(rt_spi_hz, MSBFIRST, SPI_MODE0));\n"
            + "    int r = SPI.transfer(b);\n"
            + "    SPI.endTransaction();\n"
            + "    return r;\n"
            + "}\n");
      // endTransmission(false) keeps the bus through a repeated start between sending the register
      // number and reading. A nonzero status or a short requestFrom makes i2cRead return -1.
      // i2cWrite does not check the status.
      piece(ARDUINO, "i2cOpen i2cWrite i2cRead", "",
            "#include <Wire.h>\n"
            + "/* I2C master on the board's default pins; a device that does not answer reads as -1. */\n"
            + "static void i2cOpen(unsigned long hz) {\n"
            + "    Wire.begin();\n"
            + "    Wire.setClock(hz);\n"
            + "}\n"
            + "static void i2cWrite(uint8_t addr, uint8_t reg, uint8_t value) {\n"
            + "    Wire.beginTransmission(addr);\n"
            + "    Wire.write(reg);\n"
            + "    Wire.write(value);\n"
            + "    Wire.endTransmission();\n"
            + "}\n"
            + "static int i2cRead(uint8_t addr, uint8_t reg) {\n"
            + "    Wire.beginTransmission(addr);\n"
            + "    Wire.write(reg);\n"
            + "    if (Wire.endTransmission(false) != 0) return -1;\n"
            + "    if (Wire.requestFrom(addr, (uint8_t) 1) != 1) return -1;\n"
            + "    return Wire.read();\n"
            + "}\n");
    }

    static { // the bare-metal AVR registers
        // The RT_ macros name USART0 when the chip has UBRR0H and USART1 otherwise, so the rest of
        // the code uses one set of names. rt_putc waits for an empty data register, then clears
        // TXC just before writing, so afterwards TXC means the last byte has fully left. rt_sent
        // records that some byte was written; rt_end and uartOpen wait on TXC only then, because
        // without a transmission TXC would never be set.
        piece(AVR, "rt_uart", "",
            "/* ---- UART: USART0, or USART1 (pins 0 and 1) on the ATmega32U4, 115200 baud 8N1 */\n"
            + "#if defined(UBRR0H)\n"
            + "#define RT_UBRR UBRR0\n"
            + "#define RT_UCSRA UCSR0A\n"
            + "#define RT_UCSRB UCSR0B\n"
            + "#define RT_UCSRC UCSR0C\n"
            + "#define RT_UDR UDR0\n"
            + "#define RT_U2X U2X0\n"
            + "#define RT_RXEN RXEN0\n"
            + "#define RT_TXEN TXEN0\n"
            + "#define RT_UDRE UDRE0\n"
            + "#define RT_RXC RXC0\n"
            + "#define RT_TXC TXC0\n"
            + "#define RT_UCSZ0 UCSZ00\n"
            + "#define RT_UCSZ1 UCSZ01\n"
            + "#else\n"
            + "#define RT_UBRR UBRR1\n"
            + "#define RT_UCSRA UCSR1A\n"
            + "#define RT_UCSRB UCSR1B\n"
            + "#define RT_UCSRC UCSR1C\n"
            + "#define RT_UDR UDR1\n"
            + "#define RT_U2X U2X1\n"
            + "#define RT_RXEN RXEN1\n"
            + "#define RT_TXEN TXEN1\n"
            + "#define RT_UDRE UDRE1\n"
            + "#define RT_RXC RXC1\n"
            + "#define RT_TXC TXC1\n"
            + "#define RT_UCSZ0 UCSZ10\n"
            + "#define RT_UCSZ1 UCSZ11\n"
            + "#endif\n"
            + "static uint8_t rt_sent;   /* something was sent: rt_end waits until it has left */\n"
            + "\n"
            + "static inline void rt_putc(char c) {\n"
            + "    while (!(RT_UCSRA & _BV(RT_UDRE))) {\n"
            + "    }\n"
            + "    RT_UCSRA |= _BV(RT_TXC);   /* writing 1 clears \"transmit complete\" */\n"
            + "    RT_UDR = (uint8_t) c;\n"
            + "    rt_sent = 1;\n"
            + "}\n");
        // Arithmetic runs on local copies of the volatiles and is stored back once. Each overflow
        // is 1.024 ms, which is 1 ms plus three 8 µs steps, and 125 steps make 1 ms. Starting from
        // f = 0, the 42nd overflow brings f to 126, so m gains 2 and f becomes 1. Over 125
        // overflows (128 ms), m advances 125 + 3 = 128.
        piece(AVR, "rt_clock", "",
            "/* ---- time: timer 0 overflows every 1.024 ms (16 MHz / 64 / 256), as on an Arduino */\n"
            + "static volatile unsigned long rt_clock_ms;\n"
            + "static volatile uint8_t rt_clock_fract;\n"
            + "\n"
            + "ISR(TIMER0_OVF_vect) {\n"
            + "    unsigned long m = rt_clock_ms;\n"
            + "    uint8_t f = rt_clock_fract;\n"
            + "    m += 1;\n"
            + "    f += 3;                 /* the extra 0.024 ms, counted in 8 us steps */\n"
            + "    if (f >= 125) {\n"
            + "        f -= 125;\n"
            + "        m += 1;\n"
            + "    }\n"
            + "    rt_clock_fract = f;\n"
            + "    rt_clock_ms = m;\n"
            + "}\n");
        // Sets timer 0 to fast PWM at clock/64 with its overflow interrupt, other timers to 8-bit
        // PWM where the chip has them, and the ADC clock to /128. The UBRR expression rounds
        // F_CPU/(8·baud) − 1 in double-speed mode: at 16 MHz, 16000000/4/115200 = 34 and (34 −
        // 1)/2 = 16, about 117647 baud. sei() comes last, so the timer interrupt first runs once
        // everything is configured; millis and delay advance only after this call.
        piece(AVR, "rt_begin", "rt_uart rt_clock",
            "/* Timers as an Arduino sets them up (8-bit PWM about 1 kHz / 490 Hz, timer 0 also counts\n"
            + "   milliseconds), the ADC, the UART, then interrupts on. */\n"
            + "static void rt_begin(void) {\n"
            + "    TCCR0A = _BV(WGM01) | _BV(WGM00);   /* fast PWM */\n"
            + "    TCCR0B = _BV(CS01) | _BV(CS00);     /* clock / 64 */\n"
            + "    TIMSK0 = _BV(TOIE0);\n"
            + "#if defined(TCCR1B)\n"
            + "    TCCR1B = _BV(CS11) | _BV(CS10);     /* phase-correct 8-bit PWM, clock / 64 */\n"
            + "    TCCR1A = _BV(WGM10);\n"
            + "#endif\n"
            + "#if defined(TCCR2B)\n"
            + "    TCCR2B = _BV(CS22);\n"
            + "    TCCR2A = _BV(WGM20);\n"
            + "#endif\n"
            + "#if defined(TCCR3B)\n"
            + "    TCCR3B = _BV(CS31) | _BV(CS30);\n"
            + "    TCCR3A = _BV(WGM30);\n"
            + "#endif\n"
            + "#if defined(TCCR4E)                    /* ATmega32U4: high-speed timer 4 */\n"
            + "    TCCR4B = _BV(CS42) | _BV(CS41) | _BV(CS40);\n"
            + "    TCCR4D = _BV(WGM40);\n"
            + "    TCCR4A = _BV(PWM4A);\n"
            + "    TCCR4C = _BV(PWM4D);\n"
            + "#elif defined(TCCR4B)\n"
            + "    TCCR4B = _BV(CS41) | _BV(CS40);\n"
            + "    TCCR4A = _BV(WGM40);\n"
            + "#endif\n"
            + "#if defined(TCCR5B)\n"
            + "    TCCR5B = _BV(CS51) | _BV(CS50);\n"
            + "    TCCR5A = _BV(WGM50);\n"
            + "#endif\n"
            + "    ADCSRA = _BV(ADEN) | _BV(ADPS2) | _BV(ADPS1) | _BV(ADPS0);   /* ADC clock / 128 */\n"
            + "    RT_UCSRA = _BV(RT_U2X);\n"
            + "    RT_UBRR = (F_CPU / 4 / 115200 - 1) / 2;\n"
            + "    RT_UCSRC = _BV(RT_UCSZ1) | _BV(RT_UCSZ0);\n"
            + "    RT_UCSRB = _BV(RT_RXEN) | _BV(RT_TXEN);\n"
            + "    sei();\n"
            + "}\n");
        // Waits on TXC only when rt_sent is set, then turns interrupts off and loops in idle
        // sleep. The millisecond count stops, but the timers keep running, so PWM pins hold their
        // duty. The loop puts the core back to sleep whenever it leaves.
        piece(AVR, "rt_end", "rt_uart",
            "/* The program is over: let the UART finish, then sleep for good (PWM keeps running). */\n"
            + "__attribute__((noreturn)) static void rt_end(void) {\n"
            + "    if (rt_sent) {\n"
            + "        while (!(RT_UCSRA & _BV(RT_TXC))) {\n"
            + "        }\n"
            + "    }\n"
            + "    cli();\n"
            + "    set_sleep_mode(SLEEP_MODE_IDLE);\n"
            + "    sleep_enable();\n"
            + "    for (;;) sleep_cpu();\n"
            + "}\n");
    }
    static { // output
        // Every character is fetched with pgm_read_byte, so s must point into flash
        // (RT_TEXT/PSTR); text in RAM goes through rt_put_ram. A '\n' is sent as CR LF so
        // terminals start a new line at the left edge.
        piece(AVR, "rt_put_text", "rt_uart",
            "/* Text kept in flash (RT_TEXT / PSTR), so it doesn't use the chip's small RAM. */\n"
            + "static void rt_put_text(rt_text s) {\n"
            + "    char c;\n"
            + "    while ((c = (char) pgm_read_byte(s++)) != '\\0') {\n"
            + "        if (c == '\\n') rt_putc('\\r');\n"
            + "        rt_putc(c);\n"
            + "    }\n"
            + "}\n");
        // CR then LF, the same pair rt_put_text sends for '\n'.
        piece(AVR, "rt_newline", "rt_uart",
            "static void rt_newline(void) {\n    rt_putc('\\r');\n    rt_putc('\\n');\n}\n");
        // rt_text in the AVR head is a flash pointer, so the line prints from flash before the CR
        // LF.
        piece(AVR, "rt_print_line", "rt_put_text rt_newline",
            "static void rt_print_line(rt_text s) {\n    rt_put_text(s);\n    rt_newline();\n}\n");
        // Sends RAM text such as rt_fmt's buffer or an input line byte by byte, without turning
        // '\n' into CR LF.
        piece(AVR, "rt_put_ram", "rt_uart",
            "static void rt_put_ram(const char *s) {\n    while (*s) rt_putc(*s++);\n}\n");
        // The fixed prefix is a RAM literal, so it goes through rt_put_ram, while msg is a flash
        // string. rt_end does not return, which the noreturn marking requires.
        piece(AVR, "rt_fail", "rt_put_text rt_put_ram rt_newline rt_end",
            "/* An error stops the program: the message goes to the UART, then the chip sleeps. */\n"
            + "__attribute__((noreturn)) static void rt_fail(rt_text msg) {\n"
            + "    rt_put_ram(\">> error: \");\n"
            + "    rt_put_text(msg);\n"
            + "    rt_newline();\n"
            + "    rt_end();\n"
            + "}\n");
    }
    static { // numbers and formatting
        piece(AVR, "rt_digits", "", DIGITS);
        piece(AVR, "rt_fmt", "rt_digits", FMT);
        // rt_fmt writes into a stack buffer in RAM, so the result is sent with rt_put_ram, not the
        // flash-reading rt_put_text.
        piece(AVR, "rt_put_num", "rt_fmt rt_put_ram",
            "static void rt_put_num(double d) {\n    char buf[32];\n    rt_fmt(d, buf);\n    rt_put_ram(buf);\n}\n");
        piece(AVR, "rt_parse_num", "", PARSE);
    }
    static { // input
        // Polls the receive-complete flag directly and blocks until a byte arrives. The 32-byte
        // static buffer keeps up to 31 characters and drops the rest until Enter, and a uint8_t
        // count is enough at this size. CR and LF are handled as in the Arduino version.
        piece(AVR, "rt_read_line", "rt_uart",
            "/* One line from the UART (Enter); empty lines are skipped. */\n"
            + "static const char *rt_read_line(void) {\n"
            + "    static char line[32];\n"
            + "    uint8_t n = 0;\n"
            + "    for (;;) {\n"
            + "        char c;\n"
            + "        while (!(RT_UCSRA & _BV(RT_RXC))) {\n"
            + "        }\n"
            + "        c = (char) RT_UDR;\n"
            + "        if (c == '\\n' || c == '\\r') {\n"
            + "            if (n > 0) break;\n"
            + "            continue;\n"
            + "        }\n"
            + "        if (n + 1 < (uint8_t) sizeof line) line[n++] = c;\n"
            + "    }\n"
            + "    line[n] = '\\0';\n"
            + "    return line;\n"
            + "}\n");
        // The prompt and error texts are RAM literals printed with rt_put_ram, while name is a
        // flash string. On a non-number, rt_end puts the chip to sleep for good, so a bad value is
        // never returned.
        piece(AVR, "rt_input_num", "rt_read_line rt_parse_num rt_put_text rt_put_ram rt_newline rt_end",
            "/* Input block: asks on the UART; the answer must be a number. */\n"
            + "static double rt_input_num(rt_text name) {\n"
            + "    double d = 0;\n"
            + "    const char *line;\n"
            + "    rt_put_ram(\"Enter a value for \");\n"
            + "    rt_put_text(name);\n"
            + "    rt_put_ram(\": \");\n"
            + "    line = rt_read_line();\n"
            + "    if (!rt_parse_num(line, &d)) {\n"
            + "        rt_put_ram(\">> error: '\");\n"
            + "        rt_put_ram(line);\n"
            + "        rt_put_ram(\"' is not a number\");\n"
            + "        rt_newline();\n"
            + "        rt_end();\n"
            + "    }\n"
            + "    return d;\n"
            + "}\n");
    }
    static { // memory and numeric helpers
        // rt_fail reads its message from flash, so the text is wrapped in PSTR here, where the
        // Arduino version uses F().
        piece(AVR, "rt_alloc", "rt_fail",
            "static void *rt_alloc(size_t n) {\n    void *p = calloc(1, n ? n : 1);\n    if (!p) rt_fail(PSTR(\"out of memory\"));\n    return p;\n}\n");
        // The same helper texts as the Arduino registry; they use no registers.
        piece(AVR, "rt_ms", "", HELPERS_MS);
        piece(AVR, "rt_duty", "", HELPERS_DUTY);
        piece(AVR, "rt_hz", "", HELPERS_HZ);
    }
    static { // UART
        // div is F_CPU/(4·baud). At 16 MHz and 9600 baud, div = 416 and (416 − 1)/2 = 207, which
        // fits, so double speed uses UBRR 207. At 300 baud, div = 53333 and (53332)/2 = 26666 >
        // 4095, so normal speed is used: div = 6666 and UBRR = (6665)/2 = 3332, close to 300 baud.
        // It first waits for TXC when something was sent, so bytes already going out keep the old
        // speed. uartRead returns -1 without waiting.
        piece(AVR, "uartOpen uartWrite uartRead", "rt_uart",
            "/* The serial port is the one Print uses (8N1); UART Open changes its speed. */\n"
            + "static void uartOpen(unsigned long baud) {\n"
            + "    unsigned long div = F_CPU / 4 / baud;     /* double-speed mode: UBRR = F_CPU / (8 * baud) - 1 */\n"
            + "    if (rt_sent) {\n"
            + "        while (!(RT_UCSRA & _BV(RT_TXC))) {\n"
            + "        }\n"
            + "    }\n"
            + "    if (div < 2) div = 2;\n"
            + "    if ((div - 1) / 2 > 4095) {               /* too slow for double speed */\n"
            + "        RT_UCSRA = 0;\n"
            + "        div = F_CPU / 8 / baud;               /* UBRR = F_CPU / (16 * baud) - 1 */\n"
            + "        RT_UBRR = (uint16_t) (div < 3 ? 0 : (div - 1) / 2 > 4095 ? 4095 : (div - 1) / 2);\n"
            + "    } else {\n"
            + "        RT_UCSRA = _BV(RT_U2X);\n"
            + "        RT_UBRR = (uint16_t) ((div - 1) / 2);\n"
            + "    }\n"
            + "}\n"
            + "static void uartWrite(uint8_t b) { rt_putc((char) b); }\n"
            + "static int uartRead(void) {\n"
            + "    if (!(RT_UCSRA & _BV(RT_RXC))) return -1;   /* nothing has arrived */\n"
            + "    return RT_UDR;\n"
            + "}\n");
    }
    static { // SPI
        // SS, MOSI and SCK become outputs. SS is driven too, since on these chips a low input on
        // SS would switch the SPI out of master mode. The loop doubles div from 2 while F_CPU/div
        // exceeds hz, stopping at i = 6 (div 128), and i indexes the two flash tables for the SPR
        // bits and SPI2X. At 16 MHz, hz = 1000000 stops at div 16 (i = 3), and hz = 10000000 keeps
        // div 2. spiTransfer busy-waits on SPIF.
        piece(AVR, "spiOpen spiTransfer", "",
            "/* ---- SPI master, mode 0, most significant bit first */\n"
            + "#if defined(__AVR_ATmega328P__)\n"
            + "#define RT_SPI_MASK (_BV(PB2) | _BV(PB3) | _BV(PB5))   /* SS, MOSI, SCK are outputs; MISO is an input */\n"
            + "#else\n"
            + "#define RT_SPI_MASK (_BV(PB0) | _BV(PB1) | _BV(PB2))\n"
            + "#endif\n"
            + "static void spiOpen(unsigned long hz) {\n"
            + "    /* the smallest divider (2 ... 128) that keeps the clock at or below hz */\n"
            + "    static const uint8_t spr[] PROGMEM = { 0, 0, 1, 1, 2, 2, 3 };\n"
            + "    static const uint8_t x2[] PROGMEM = { 1, 0, 1, 0, 1, 0, 0 };\n"
            + "    uint8_t i = 0;\n"
            + "    unsigned long div = 2;\n"
            + "    while (i < 6 && F_CPU / div > hz) {\n"
            + "        div <<= 1;\n"
            + "        i++;\n"
            + "    }\n"
            + "    DDRB |= RT_SPI_MASK;\n"
            + "    SPCR = (uint8_t) (_BV(SPE) | _BV(MSTR) | pgm_read_byte(spr + i));\n"
            + "    SPSR = pgm_read_byte(x2 + i) ? _BV(SPI2X) : 0;\n"
            + "}\n"
            + "static int spiTransfer(uint8_t b) {\n"
            + "    SPDR = b;\n"
            + "    while (!(SPSR & _BV(SPIF))) {\n"
            + "    }\n"
            + "    return SPDR;\n"
            + "}\n");
    }
    static { // I2C and the pin table
        // i2cOpen solves SCL = F_CPU/(16 + 2·TWBR·4^prescale). At 16 MHz and 100 kHz, cycles = 160
        // − 16 = 144 and TWBR = 72 with prescale 0. At 10 kHz, 1584/2 > 255, so prescale 1 gives
        // TWBR 198. rt_twi returns 0 after 250000 idle polls and masks off the prescaler bits of
        // TWSR. A read uses select, a repeated start, then the address with bit 0 set, and takes
        // one byte with no ACK. A stop is always sent, even after a failed step.
        piece(AVR, "i2cOpen i2cWrite i2cRead", "",
            "/* ---- I2C (TWI) master; a device that does not answer reads as -1 */\n"
            + "#define RT_TWI_START 0x08\n"
            + "#define RT_TWI_RESTART 0x10\n"
            + "#define RT_TWI_W_ACK 0x18\n"
            + "#define RT_TWI_DATA_ACK 0x28\n"
            + "#define RT_TWI_R_ACK 0x40\n"
            + "#define RT_TWI_RDATA_NACK 0x58\n"
            + "\n"
            + "static void i2cOpen(unsigned long hz) {\n"
            + "    unsigned long cycles = F_CPU / hz;\n"
            + "    uint8_t prescale = 0;\n"
            + "    unsigned long bit;\n"
            + "#if defined(__AVR_ATmega328P__)\n"
            + "    PORTC |= _BV(PC4) | _BV(PC5);     /* pull-ups on SDA and SCL */\n"
            + "#else\n"
            + "    PORTD |= _BV(PD0) | _BV(PD1);\n"
            + "#endif\n"
            + "    cycles = cycles > 16 ? cycles - 16 : 0;\n"
            + "    while (prescale < 3 && cycles / (2UL << (2 * prescale)) > 255) prescale++;\n"
            + "    bit = cycles / (2UL << (2 * prescale));\n"
            + "    TWSR = prescale;\n"
            + "    TWBR = (uint8_t) (bit > 255 ? 255 : bit);\n"
            + "    TWCR = _BV(TWEN);\n"
            + "}\n"
            + "\n"
            + "/* One step of the bus; returns the status, or 0 if the bus does not move (stuck low). */\n"
            + "static uint8_t rt_twi(uint8_t command) {\n"
            + "    unsigned long n = 250000UL;\n"
            + "    TWCR = _BV(TWINT) | _BV(TWEN) | command;\n"
            + "    while (!(TWCR & _BV(TWINT))) {\n"
            + "        if (--n == 0) return 0;\n"
            + "    }\n"
            + "    return TWSR & 0xF8;\n"
            + "}\n"
            + "\n"
            + "static void rt_twi_stop(void) {\n"
            + "    unsigned long n = 250000UL;\n"
            + "    TWCR = _BV(TWINT) | _BV(TWEN) | _BV(TWSTO);\n"
            + "    while ((TWCR & _BV(TWSTO)) && --n) {\n"
            + "    }\n"
            + "}\n"
            + "\n"
            + "/* START, the device's address (write: 0, read: 1) and the register; 0 if the device does not answer. */\n"
            + "static uint8_t rt_twi_select(uint8_t addr, uint8_t reg) {\n"
            + "    if (rt_twi(_BV(TWSTA)) != RT_TWI_START) return 0;\n"
            + "    TWDR = (uint8_t) (addr << 1);\n"
            + "    if (rt_twi(0) != RT_TWI_W_ACK) return 0;\n"
            + "    TWDR = reg;\n"
            + "    return rt_twi(0) == RT_TWI_DATA_ACK;\n"
            + "}\n"
            + "\n"
            + "static void i2cWrite(uint8_t addr, uint8_t reg, uint8_t value) {\n"
            + "    if (rt_twi_select(addr, reg)) {\n"
            + "        TWDR = value;\n"
            + "        rt_twi(0);\n"
            + "    }\n"
            + "    rt_twi_stop();\n"
            + "}\n"
            + "\n"
            + "static int i2cRead(uint8_t addr, uint8_t reg) {\n"
            + "    int value = -1;\n"
            + "    if (rt_twi_select(addr, reg) && rt_twi(_BV(TWSTA)) == RT_TWI_RESTART) {\n"
            + "        TWDR = (uint8_t) ((addr << 1) | 1);\n"
            + "        if (rt_twi(0) == RT_TWI_R_ACK && rt_twi(0) == RT_TWI_RDATA_NACK) value = TWDR;\n"
            + "    }\n"
            + "    rt_twi_stop();\n"
            + "    return value;\n"
            + "}\n");
        // Each one-byte rt_pins entry keeps the port number in its high nibble and the bit in its
        // low nibble, and rt_pin_timer holds the matching timer output or 0. rt_port_reg returns
        // DDR, PORT or PIN for which = 0, 1 or 2, and 0 for a port the chip lacks. rt_pin_bit
        // ignores pins beyond the table and missing ports. It saves SREG and disables interrupts
        // around the read-modify-write so an interrupt cannot change the register in between;
        // restoring SREG brings back the earlier interrupt state.
        piece(AVR, "rt_pins rt_pin_count", "",
            "/* ---- pins, numbered as on the Arduino board: port (high 4 bits: 1 = A ... 12 = L) and bit,\n"
            + "   and the timer output that can drive the pin with PWM (Arduino's TIMER0A = 1 ... TIMER5C = 18) */\n"
            + "#if defined(__AVR_ATmega328P__)\n"
            + "static const uint8_t rt_pins[] PROGMEM = {\n"
            + "    0x40, 0x41, 0x42, 0x43, 0x44, 0x45, 0x46, 0x47, 0x20, 0x21, 0x22, 0x23, 0x24, 0x25,\n"
            + "    0x30, 0x31, 0x32, 0x33, 0x34, 0x35 };\n"
            + "static const uint8_t rt_pin_timer[] PROGMEM = {\n"
            + "    0, 0, 0, 8, 0, 2, 1, 0, 0, 3, 4, 7, 0, 0, 0, 0, 0, 0, 0, 0 };\n"
            + "#elif defined(__AVR_ATmega2560__)\n"
            + "static const uint8_t rt_pins[] PROGMEM = {\n"
            + "    0x50, 0x51, 0x54, 0x55, 0x75, 0x53, 0x83, 0x84, 0x85, 0x86, 0x24, 0x25, 0x26, 0x27, 0xA1, 0xA0,\n"
            + "    0x81, 0x80, 0x43, 0x42, 0x41, 0x40, 0x10, 0x11, 0x12, 0x13, 0x14, 0x15, 0x16, 0x17, 0x37, 0x36,\n"
            + "    0x35, 0x34, 0x33, 0x32, 0x31, 0x30, 0x47, 0x72, 0x71, 0x70, 0xC7, 0xC6, 0xC5, 0xC4, 0xC3, 0xC2,\n"
            + "    0xC1, 0xC0, 0x23, 0x22, 0x21, 0x20, 0x60, 0x61, 0x62, 0x63, 0x64, 0x65, 0x66, 0x67, 0xB0, 0xB1,\n"
            + "    0xB2, 0xB3, 0xB4, 0xB5, 0xB6, 0xB7 };\n"
            + "static const uint8_t rt_pin_timer[] PROGMEM = {\n"
            + "    0, 0, 10, 11, 2, 9, 12, 13, 14, 8, 7, 3, 4, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,\n"
            + "    0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 18, 17, 16, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,\n"
            + "    0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };\n"
            + "#elif defined(__AVR_ATmega32U4__)\n"
            + "static const uint8_t rt_pins[] PROGMEM = {\n"
            + "    0x42, 0x43, 0x41, 0x40, 0x44, 0x36, 0x47, 0x56, 0x24, 0x25, 0x26, 0x27, 0x46, 0x37, 0x23, 0x21,\n"
            + "    0x22, 0x20, 0x67, 0x66, 0x65, 0x64, 0x61, 0x60, 0x44, 0x47, 0x24, 0x25, 0x26, 0x46, 0x45 };\n"
            + "static const uint8_t rt_pin_timer[] PROGMEM = {\n"
            + "    0, 0, 0, 2, 0, 9, 15, 0, 0, 3, 4, 1, 0, 12, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };\n"
            + "#endif\n"
            + "#define rt_pin_count ((uint8_t) sizeof rt_pins)\n"
            + "\n"
            + "/* The DDR, PORT and PIN registers of a port; 0 if the chip has no such port. */\n"
            + "static volatile uint8_t *rt_port_reg(uint8_t port, uint8_t which) {\n"
            + "    switch (port) {\n"
            + "#if defined(PORTA)\n"
            + "    case 1: return which == 0 ? &DDRA : which == 1 ? &PORTA : &PINA;\n"
            + "#endif\n"
            + "    case 2: return which == 0 ? &DDRB : which == 1 ? &PORTB : &PINB;\n"
            + "    case 3: return which == 0 ? &DDRC : which == 1 ? &PORTC : &PINC;\n"
            + "    case 4: return which == 0 ? &DDRD : which == 1 ? &PORTD : &PIND;\n"
            + "#if defined(PORTE)\n"
            + "    case 5: return which == 0 ? &DDRE : which == 1 ? &PORTE : &PINE;\n"
            + "#endif\n"
            + "#if defined(PORTF)\n"
            + "    case 6: return which == 0 ? &DDRF : which == 1 ? &PORTF : &PINF;\n"
            + "#endif\n"
            + "#if defined(PORTG)\n"
            + "    case 7: return which == 0 ? &DDRG : which == 1 ? &PORTG : &PING;\n"
            + "#endif\n"
            + "#if defined(PORTH)\n"
            + "    case 8: return which == 0 ? &DDRH : which == 1 ? &PORTH : &PINH;\n"
            + "#endif\n"
            + "#if defined(PORTJ)\n"
            + "    case 10: return which == 0 ? &DDRJ : which == 1 ? &PORTJ : &PINJ;\n"
            + "#endif\n"
            + "#if defined(PORTK)\n"
            + "    case 11: return which == 0 ? &DDRK : which == 1 ? &PORTK : &PINK;\n"
            + "#endif\n"
            + "#if defined(PORTL)\n"
            + "    case 12: return which == 0 ? &DDRL : which == 1 ? &PORTL : &PINL;\n"
            + "#endif\n"
            + "    default: return 0;\n"
            + "    }\n"
            + "}\n"
            + "\n"
            + "/* Sets (value 1) or clears (0) a pin's bit in its DDR (which = 0) or PORT (1) register. */\n"
            + "static void rt_pin_bit(uint8_t pin, uint8_t which, uint8_t value) {\n"
            + "    uint8_t code, mask, sreg;\n"
            + "    volatile uint8_t *reg;\n"
            + "    if (pin >= rt_pin_count) return;\n"
            + "    code = pgm_read_byte(rt_pins + pin);\n"
            + "    mask = (uint8_t) (1 << (code & 0x0F));\n"
            + "    reg = rt_port_reg((uint8_t) (code >> 4), which);\n"
            + "    if (!reg) return;\n"
            + "    sreg = SREG;\n"
            + "    cli();\n"
            + "    if (value) *reg |= mask;\n"
            + "    else *reg &= (uint8_t) ~mask;\n"
            + "    SREG = sreg;\n"
            + "}\n");
    }
    static { // PWM helpers, digital and analog I/O, time
        // duty -1 clears the compare-output bit, so the pin follows its PORT bit again, and loads
        // 0 into the compare register. Timer 0 or any number without a case reaches default and
        // does nothing, which digitalWrite and digitalRead rely on for pins without PWM. On the
        // 32U4 timer 4, the COMx0 bit is also cleared so only the normal output mode is set.
        // rt_timer_of gives 0 for pins beyond the table.
        piece(AVR, "rt_pwm", "rt_pins",
            "/* Connects (duty >= 0) or disconnects (-1) a timer output from its pin. */\n"
            + "static void rt_pwm(uint8_t timer, int duty) {\n"
            + "    uint8_t v = (uint8_t) (duty < 0 ? 0 : duty), on = duty >= 0;\n"
            + "#define RT_COM(reg, bit) do { if (on) reg |= _BV(bit); else reg &= (uint8_t) ~_BV(bit); } while (0)\n"
            + "    switch (timer) {\n"
            + "    case 1: RT_COM(TCCR0A, COM0A1); OCR0A = v; break;\n"
            + "    case 2: RT_COM(TCCR0A, COM0B1); OCR0B = v; break;\n"
            + "#if defined(COM1A1)\n"
            + "    case 3: RT_COM(TCCR1A, COM1A1); OCR1A = v; break;\n"
            + "    case 4: RT_COM(TCCR1A, COM1B1); OCR1B = v; break;\n"
            + "#endif\n"
            + "#if defined(COM1C1)\n"
            + "    case 5: RT_COM(TCCR1A, COM1C1); OCR1C = v; break;\n"
            + "#endif\n"
            + "#if defined(COM2A1)\n"
            + "    case 7: RT_COM(TCCR2A, COM2A1); OCR2A = v; break;\n"
            + "    case 8: RT_COM(TCCR2A, COM2B1); OCR2B = v; break;\n"
            + "#endif\n"
            + "#if defined(COM3A1)\n"
            + "    case 9: RT_COM(TCCR3A, COM3A1); OCR3A = v; break;\n"
            + "    case 10: RT_COM(TCCR3A, COM3B1); OCR3B = v; break;\n"
            + "#endif\n"
            + "#if defined(COM3C1)\n"
            + "    case 11: RT_COM(TCCR3A, COM3C1); OCR3C = v; break;\n"
            + "#endif\n"
            + "#if defined(TCCR4E)\n"
            + "    case 12: RT_COM(TCCR4A, COM4A1); TCCR4A &= (uint8_t) ~_BV(COM4A0); OCR4A = v; break;\n"
            + "    case 15: RT_COM(TCCR4C, COM4D1); TCCR4C &= (uint8_t) ~_BV(COM4D0); OCR4D = v; break;\n"
            + "#elif defined(COM4A1)\n"
            + "    case 12: RT_COM(TCCR4A, COM4A1); OCR4A = v; break;\n"
            + "    case 13: RT_COM(TCCR4A, COM4B1); OCR4B = v; break;\n"
            + "    case 14: RT_COM(TCCR4A, COM4C1); OCR4C = v; break;\n"
            + "#endif\n"
            + "#if defined(COM5A1)\n"
            + "    case 16: RT_COM(TCCR5A, COM5A1); OCR5A = v; break;\n"
            + "    case 17: RT_COM(TCCR5A, COM5B1); OCR5B = v; break;\n"
            + "    case 18: RT_COM(TCCR5A, COM5C1); OCR5C = v; break;\n"
            + "#endif\n"
            + "    default: break;\n"
            + "    }\n"
            + "#undef RT_COM\n"
            + "}\n"
            + "\n"
            + "static uint8_t rt_timer_of(uint8_t pin) {\n"
            + "    return pin < rt_pin_count ? pgm_read_byte(rt_pin_timer + pin) : 0;\n"
            + "}\n");
        // OUTPUT sets the DDR bit and leaves PORT as it was. INPUT clears both bits, and
        // INPUT_PULLUP clears DDR and sets PORT, which turns on the pull-up.
        piece(AVR, "pinMode", "rt_pins",
            "static void pinMode(uint8_t pin, uint8_t mode) {\n"
            + "    rt_pin_bit(pin, 0, mode == OUTPUT);                  /* DDR: 1 = output */\n"
            + "    if (mode != OUTPUT) rt_pin_bit(pin, 1, mode == INPUT_PULLUP);   /* PORT: pull-up */\n"
            + "}\n");
        // The timer output is disconnected first, since a connected compare output would keep
        // driving the pin regardless of the PORT bit. Any value other than LOW counts as HIGH.
        piece(AVR, "digitalWrite", "rt_pins rt_pwm",
            "static void digitalWrite(uint8_t pin, uint8_t value) {\n"
            + "    rt_pwm(rt_timer_of(pin), -1);\n"
            + "    rt_pin_bit(pin, 1, value != LOW);\n"
            + "}\n");
        // Out-of-range pins read LOW. PWM is disconnected first, then the pin's bit is read from
        // its PIN register.
        piece(AVR, "digitalRead", "rt_pins rt_pwm",
            "static int digitalRead(uint8_t pin) {\n"
            + "    uint8_t code;\n"
            + "    volatile uint8_t *in;\n"
            + "    if (pin >= rt_pin_count) return LOW;\n"
            + "    rt_pwm(rt_timer_of(pin), -1);\n"
            + "    code = pgm_read_byte(rt_pins + pin);\n"
            + "    in = rt_port_reg((uint8_t) (code >> 4), 2);\n"
            + "    return in && (*in & (1 << (code & 0x0F))) ? HIGH : LOW;\n"
            + "}\n");
        // Values at 0 or below, at 255 or above, or on a pin without a timer output are written
        // digitally, with 128 as the threshold. 200 on a pin without PWM gives HIGH, 255 on a PWM
        // pin disconnects the timer and gives a steady HIGH, and 100 on a PWM pin sets duty 100.
        // pinMode comes first so the pin drives either way.
        piece(AVR, "analogWrite", "rt_pins rt_pwm pinMode digitalWrite",
            "/* PWM on pins with a timer output; other pins are only switched (HIGH from 128 on). */\n"
            + "static void analogWrite(uint8_t pin, int value) {\n"
            + "    uint8_t timer = rt_timer_of(pin);\n"
            + "    pinMode(pin, OUTPUT);\n"
            + "    if (value <= 0 || value >= 255 || timer == 0) {\n"
            + "        digitalWrite(pin, value >= 128 ? HIGH : LOW);\n"
            + "    } else {\n"
            + "        rt_pwm(timer, value);\n"
            + "    }\n"
            + "}\n");
        // A value at or above A0 is turned into an index. On the 328P, A0 is 14, so analogRead(A3)
        // = 17 becomes channel 3, the same as analogRead(3). On the 32U4 the index goes through a
        // flash channel table. Where MUX5 exists, channel bit 3 goes there and ADMUX gets the low
        // three bits. The conversion is started, busy-waited and returned as the 10-bit result.
        piece(AVR, "analogRead", "",
            "/* 0..1023 for 0..5 V (AVcc reference). Accepts A0 ... or the channel number. */\n"
            + "static int analogRead(uint8_t pin) {\n"
            + "    uint8_t ch;\n"
            + "#if defined(__AVR_ATmega32U4__)\n"
            + "    static const uint8_t channels[] PROGMEM = { 7, 6, 5, 4, 1, 0, 8, 10, 11, 12, 13, 9 };\n"
            + "    if (pin >= A0) pin = (uint8_t) (pin - A0);\n"
            + "    ch = pin < sizeof channels ? pgm_read_byte(channels + pin) : pin;\n"
            + "#else\n"
            + "    ch = pin >= A0 ? (uint8_t) (pin - A0) : pin;\n"
            + "#endif\n"
            + "#if defined(MUX5)\n"
            + "    ADCSRB = (uint8_t) ((ADCSRB & ~_BV(MUX5)) | (((ch >> 3) & 1) << MUX5));\n"
            + "#endif\n"
            + "    ADMUX = (uint8_t) (_BV(REFS0) | (ch & 7));\n"
            + "    ADCSRA |= _BV(ADSC);\n"
            + "    while (ADCSRA & _BV(ADSC)) {\n"
            + "    }\n"
            + "    return ADC;\n"
            + "}\n");
        // The four-byte counter is changed by the timer interrupt and takes several instructions
        // to read, so interrupts are held off for the copy. SREG is restored instead of calling
        // sei(), so a caller running with interrupts off keeps them off.
        piece(AVR, "millis", "rt_clock",
            "static unsigned long millis(void) {\n"
            + "    unsigned long m;\n"
            + "    uint8_t sreg = SREG;\n"
            + "    cli();\n"
            + "    m = rt_clock_ms;\n"
            + "    SREG = sreg;\n"
            + "    return m;\n"
            + "}\n");
        // Unsigned subtraction keeps the wait correct across counter wraparound. The count only
        // moves after rt_begin has started timer 0 and enabled interrupts, so the loop depends on
        // that having run.
        piece(AVR, "delay", "millis",
            "static void delay(unsigned long ms) {\n"
            + "    unsigned long start = millis();\n"
            + "    while (millis() - start < ms) {\n"
            + "    }\n"
            + "}\n");
    }

    /**
     * Brings in the Arduino core and C headers, gives LED_BUILTIN a value where the board leaves
     * it undefined, and makes RT_TEXT and rt_text the F() flash-string forms that the Serial-based
     * pieces print.
     */
    private static final String ARDUINO_HEAD = "#include <Arduino.h>\n#include <math.h>\n#include <stdlib.h>\n#include <string.h>\n\n#ifndef LED_BUILTIN\n#define LED_BUILTIN 2   /* classic ESP32 boards don't name their LED; most dev kits have it on GPIO 2 */\n#endif\n#define RT_TEXT(s) F(s)   /* text stays in flash on AVR boards */\ntypedef const __FlashStringHelper *rt_text;\n";
    /**
     * F_CPU defaults to 16 MHz, which every baud, timer and I2C calculation above divides, and an
     * #error stops any chip other than the three handled. The Arduino-style constants follow; A0
     * is 14, 54 or 18 depending on the chip, and A1 onward are offsets from it, the form
     * analogRead converts back to a channel.
     */
    private static final String AVR_HEAD = "#ifndef F_CPU\n#define F_CPU 16000000UL\n#endif\n#include <avr/interrupt.h>\n#include <avr/io.h>\n#include <avr/pgmspace.h>\n#include <avr/sleep.h>\n#include <math.h>\n#include <stdint.h>\n#include <stdlib.h>\n#include <string.h>\n\n#if !defined(__AVR_ATmega328P__) && !defined(__AVR_ATmega2560__) && !defined(__AVR_ATmega32U4__)\n#error \"this runtime knows the ATmega328P (Uno, Nano, Pro Mini), ATmega2560 (Mega) and ATmega32U4 (Leonardo, Micro)\"\n#endif\n\n#define RT_TEXT(s) PSTR(s)   /* text stays in flash */\ntypedef const char *rt_text;\n\n/* Arduino's names, so the program reads the same as the sketch */\n#define HIGH 1\n#define LOW 0\n#define INPUT 0\n#define OUTPUT 1\n#define INPUT_PULLUP 2\n#define LED_BUILTIN 13\n#if defined(__AVR_ATmega328P__)\n#define A0 14\n#elif defined(__AVR_ATmega2560__)\n#define A0 54\n#else\n#define A0 18\n#endif\n#define A1 (A0 + 1)\n#define A2 (A0 + 2)\n#define A3 (A0 + 3)\n#define A4 (A0 + 4)\n#define A5 (A0 + 5)\n#define A6 (A0 + 6)\n#define A7 (A0 + 7)\n#if !defined(__AVR_ATmega328P__)\n#define A8 (A0 + 8)\n#define A9 (A0 + 9)\n#define A10 (A0 + 10)\n#define A11 (A0 + 11)\n#endif\n#if defined(__AVR_ATmega2560__)\n#define A12 (A0 + 12)\n#define A13 (A0 + 13)\n#define A14 (A0 + 14)\n#define A15 (A0 + 15)\n#endif\n";

    /**
     * Matches C identifiers as whole words: "x1" is one name, and digits alone or digits followed
     * by letters are not matched.
     */
    private static final Pattern NAME = Pattern.compile("\\b[A-Za-z_]\\w*\\b");

    /**
     * Produces the runtime for one program: the banner with title, head, then every piece reached
     * from the program's names, in registry order, and a closing rule line.
     */
    static String assemble(String title, String head, Map<String, Piece> pieces, String program) {
        // String literals are blanked to "" first, so comment markers or quotes inside text cannot
        // start a comment, and words in printed text, as in print("delay"), do not pull in pieces.
        // Block and then line comments become spaces so names on either side stay apart.
        String code = program
                .replaceAll("\"(?:\\\\.|[^\"\\\\])*\"", "\"\"")
                .replaceAll("(?s)/\\*.*?\\*/", " ")
                .replaceAll("//[^\n]*", " ");
        // Pieces already taken, kept in discovery order; it also stops a piece's needs from being
        // pushed twice.
        Set<Piece> needed = new LinkedHashSet<>();
        // A stack of names still to look up, first filled with every identifier, keywords and
        // variables included; names with no piece are dropped in the loop.
        List<String> todo = new ArrayList<>();
        Matcher m = NAME.matcher(code);
        while (m.find()) todo.add(m.group());
        // Depth-first walk. For an AVR program calling rt_put_num, that name brings rt_put_num,
        // whose needs rt_put_ram and rt_fmt add rt_uart and rt_digits in turn; popping a name
        // already covered adds nothing. The walk ends because each piece's needs are pushed only
        // once.
        while (!todo.isEmpty()) {
            Piece p = pieces.get(todo.remove(todo.size() - 1));
            // needed.add is false for a piece already present, so shared dependencies and cycles
            // end here.
            if (p != null && needed.add(p)) todo.addAll(p.needs());
        }
        StringBuilder s = new StringBuilder();
        s.append("/* ===================== EVIA Paradigma runtime (").append(title)
         .append(") ===================== */\n").append(head);
        // The LinkedHashSet folds a multi-name piece into one entry at the place of its first
        // name, so registry order, not discovery order, decides the output. In the rt_put_num
        // trace this gives rt_uart, rt_put_ram, rt_digits, rt_fmt, rt_put_num.
        for (Piece p : new LinkedHashSet<>(pieces.values())) {
            if (needed.contains(p)) s.append('\n').append(p.code());
        }
        // Closes the runtime with a rule line so it stands apart from the program code that
        // follows it.
        return s.append("/* =================================================================== */\n").toString();
    }
}
