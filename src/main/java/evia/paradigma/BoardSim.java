package evia.paradigma;

import java.util.HashMap;
import java.util.Map;

/** A simulated board: pins, a clock, sensors, UART/SPI/I2C loop-backs and an MQTT echo.
 *  Everything follows the simulated clock, so a run is repeatable. */
final class BoardSim {

    /** The pin modes a flow may set. */
    static final java.util.Set<String> MODES = java.util.Set.of("OUTPUT", "INPUT", "INPUT_PULLUP");

    /**
     * True for any name constant() maps to a level or pin number, board pin names included.
     */
    static boolean isConstant(String name) { return constant(name) != null; }

    /** The value of a named constant or pin, or null if the name means nothing. */
    static Double constant(String name) {
        // Names match exactly, so case matters: "high" is not a constant. Later patterns are tried
        // only when earlier ones fail.
        return switch (name) {
            case "HIGH" -> 1.0;
            case "LOW" -> 0.0;
            case "LED_BUILTIN" -> 13.0;
            default -> {
                // A0..A15 follow pin 13, so A0 is 14 and A15 is 29.
                if (name.matches("A(\\d|1[0-5])"))                  // Arduino A0..A15
                    yield 14.0 + Integer.parseInt(name.substring(1));
                // Sixteen pins per port, counting from port A: RB5 is 16 * 1 + 5 = 21. These
                // numbers can coincide with Arduino and FPGA numbers.
                if (name.matches("R[A-G](\\d|1[0-5])"))             // R<port><n>
                    yield 16.0 * (name.charAt(1) - 'A') + Integer.parseInt(name.substring(2));
                // Same numbering as the R names, over ports A..I: PC2 is 16 * 2 + 2 = 34.
                if (name.matches("P[A-I](\\d|1[0-5])"))             // P<port><n>
                    yield 16.0 * (name.charAt(1) - 'A') + Integer.parseInt(name.substring(2));
                // Anything else is tried as an FPGA pin name, which may still give null.
                yield fpgaPin(name);
            }
        };
    }

    /** Pin numbers of the FPGA board: LEDs, switches, buttons and the J-header pins.
     *
     *  The onboard buttons can also be named after their place — BTNC and the rest. */
    static Double fpgaPin(String name) {
        // The digits are read as a whole number, so leading zeros pass: SW07 is 23.
        var p = java.util.regex.Pattern.compile("(LED|SW|BTN|J[A-D])(\\d+)").matcher(name);
        if (p.matches()) {
            int n = Integer.parseInt(p.group(2));
            return switch (p.group(1)) {
                // LEDs are 0..15 and switches 16..31; a larger number gives null, never a pin in
                // another range.
                case "LED" -> n <= 15 ? (double) n : null;
                case "SW" -> n <= 15 ? (Double) (16.0 + n) : null;
                // BTN0..BTN3 are 32..35.
                case "BTN" -> n <= 3 ? (Double) (32.0 + n) : null;
                default -> {
                    // Only header pins 1..4 and 7..10 exist. binarySearch on this sorted array
                    // gives their index 0..7, or a negative for any other pin. JB7 is 40 + 8 * 1 +
                    // 4 = 52, so JA..JD cover 40..71.
                    int slot = p.group(1).charAt(1) - 'A';
                    int[] pins = {1, 2, 3, 4, 7, 8, 9, 10};
                    int i = java.util.Arrays.binarySearch(pins, n);
                    yield i < 0 ? null : 40.0 + 8 * slot + i;
                }
            };
        }
        // Reached only when the name is not a known prefix followed by digits. BTNC..BTNR share
        // 32..35 with BTN0..BTN3; BTND is 36, which no numbered name reaches.
        return switch (name) {
            case "BTNC" -> 32.0;
            case "BTNU" -> 33.0;
            case "BTNL" -> 34.0;
            case "BTNR" -> 35.0;
            case "BTND" -> 36.0;
            default -> null;
        };
    }

    static final java.util.List<String> SENSORS = java.util.List.of(
            "ACCEL_X", "ACCEL_Y", "ACCEL_Z", "GYRO_X", "GYRO_Y", "GYRO_Z",
            "LATITUDE", "LONGITUDE", "ALTITUDE", "GPS_ACCURACY", "GPS_FIX");

    /**
     * Matches by prefix, so any name starting with LAT, LON, ALT or GPS counts, not only the names
     * in SENSORS.
     */
    static boolean isGps(String sensor) {
        return sensor.startsWith("LAT") || sensor.startsWith("LON")
                || sensor.startsWith("ALT") || sensor.startsWith("GPS");
    }

    /** A simulated sensor reading that depends only on the clock, so a run is repeatable. */
    double sensor(String name) {
        // Seconds of simulated time. At clock 0, ACCEL_Y reads 0.4 and ACCEL_Z reads 9.81.
        double t = clock / 1000.0;
        return switch (name) {
            case "ACCEL_X" -> round(0.60 * Math.sin(t), 2);
            case "ACCEL_Y" -> round(0.40 * Math.cos(t), 2);
            case "ACCEL_Z" -> round(9.81 + 0.05 * Math.sin(3 * t), 2);
            case "GYRO_X"  -> round(0.02 * Math.cos(t), 3);
            case "GYRO_Y"  -> round(-0.02 * Math.sin(t), 3);
            case "GYRO_Z"  -> round(0.01, 3);
            // The position circles once about every 62.8 s (2π times 10); latitude and longitude
            // each move at most 0.0002.
            case "LATITUDE" -> round(40.1772 + 0.0002 * Math.sin(t / 10), 6);
            case "LONGITUDE" -> round(44.5126 + 0.0002 * Math.cos(t / 10), 6);
            case "ALTITUDE" -> 990.0;
            case "GPS_ACCURACY" -> 5.0;
            case "GPS_FIX" -> 1.0;
            // A name not listed here throws rather than reading 0.
            default -> throw new FlowException("unknown sensor " + name);
        };
    }

    /**
     * Rounds half up at the given place: round(0.12345, 3) is 0.123 and round(2.5, 0) is 3.0. The
     * result is the nearest double, not an exact decimal.
     */
    static double round(double v, int decimals) {
        double f = Math.pow(10, decimals);
        return Math.round(v * f) / f;
    }

    /**
     * Receives each log line, already prefixed with the clock.
     */
    interface Events { void board(String text); }

    private final Events events;
    /** Receives every byte the flow sends over the UART. */
    private final java.util.function.IntConsumer tx;

    /** The board's own clock in milliseconds. Delays advance it instead of waiting. */
    private long clock;

    BoardSim(Events events, java.util.function.IntConsumer tx) {
        this.events = events;
        this.tx = tx;
    }

    long millis() { return clock; }
    /**
     * Zero and negative delays are ignored, so the clock never goes back.
     */
    void delay(long ms) { if (ms > 0) clock += ms; }

    /** A pin is a whole number 0..255. */
    static int pin(double v) {
        // NaN, infinities and fractions all fail: 13.5 and -1 are rejected, while 13.0 gives 13.
        if (Double.isNaN(v) || v < 0 || v > 255 || v != Math.rint(v))
            throw new FlowException("pin must be a whole number 0..255, got " + Expr.str(v));
        return (int) v;
    }

    /** Pins 14..21 are shown by their A name as well. */
    private static String pinName(int p) {
        // Pin 16 shows as "A2 (pin 16)". Only 14..21 get an A name.
        return p >= 14 && p <= 21 ? "A" + (p - 14) + " (pin " + p + ")" : "pin " + p;
    }

    /**
     * For example "[1500 ms] pin 13 HIGH".
     */
    private void event(String s) { events.board("[" + clock + " ms] " + s); }

    /**
     * A pin with no entry reads as INPUT.
     */
    private final Map<Integer, String> mode = new HashMap<>();

    /** What each pin was last driven to. */
    private final Map<Integer, Integer> level = new HashMap<>();

    void pinMode(int p, String m) {
        // Map.put returns the previous mode, so only a change is logged. The first mode set on a
        // pin is always logged.
        if (!m.equals(mode.put(p, m))) event(pinName(p) + " is " + m);
        if (!m.equals("OUTPUT")) level.remove(p);   // only outputs keep a driven level
    }
    void digitalWrite(int p, double v) {
        // Any nonzero value, NaN included, is HIGH.
        int l = v != 0 ? 1 : 0;
        Integer old = level.put(p, l);
        // Only a change is logged. PWM duties share the level map, so HIGH after a duty of 255
        // still logs.
        if (old == null || old != l) event(pinName(p) + (l == 1 ? " HIGH" : " LOW"));
    }
    void analogWrite(int p, double v) {
        // Rounded, then clamped: 127.6 gives 128, 300 gives 255 and -5 gives 0. NaN gives 0
        // through the int cast. A duty of 128 shows as 50%.
        int duty = (int) Math.max(0, Math.min(255, Math.rint(v)));
        Integer old = level.put(p, duty);
        if (old == null || old != duty)
            event(pinName(p) + " PWM " + duty + " (" + Math.round(duty * 100 / 255.0) + "%)");
    }

    /** An output reads back what it was driven to. An input toggles with the clock,
     *  inverted when it has a pull-up. */
    double digitalRead(int p) {
        String m = mode.getOrDefault(p, "INPUT");
        // An output holding a PWM duty above 0 reads back as 1.
        if (m.equals("OUTPUT")) return level.getOrDefault(p, 0) != 0 ? 1.0 : 0.0;
        // At clock 0..999 the input is released and at 1000..1999 pressed, repeating.
        boolean pressed = (clock % 2000) >= 1000;     // toggles every second
        return m.equals("INPUT_PULLUP") ? (pressed ? 0.0 : 1.0) : (pressed ? 1.0 : 0.0);
    }

    /** A slow triangle wave from 0 to 1023 and back, with a period of 4096 ms. */
    double analogRead(int p) {
        long t = clock % 4096;
        // Integer halves: t = 2047 gives 1023, t = 2048 gives (4095 - 2048) / 2 = 1023, and t =
        // 4095 gives 0.
        return t < 2048 ? t / 2 : (4095 - t) / 2;
    }

    /** The UART receive buffer. Whatever was written comes back, like a loop-back wiring. */
    private final java.util.ArrayDeque<Integer> rx = new java.util.ArrayDeque<>();

    /** The registers of the one simulated I2C device. */
    private final int[] i2cDevice = new int[256];
    private boolean uartOn, spiOn, i2cOn;

    /** The address of the one device on the bus. */
    static final int I2C_DEVICE = 0x50;

    /**
     * Like pin(), but with the upper bound given: whole(256, 255, ...) throws.
     */
    private static int whole(double v, int max, String what) {
        if (Double.isNaN(v) || v < 0 || v > max || v != Math.rint(v))
            throw new FlowException(what + " must be a whole number 0.." + max + ", got "
                    + Expr.str(v));
        return (int) v;
    }

    private static String hex(int v) { return String.format("0x%02X", v); }

    /** A transfer rate is a whole number of Hz, 1..100000000. */
    private static int rate(double v, String what) {
        // Also rejects NaN and fractions. The upper bound fits in an int.
        if (Double.isNaN(v) || v < 1 || v > 100_000_000 || v != Math.rint(v))
            throw new FlowException(what + " must be a whole number of Hz, 1..100000000, got "
                    + Expr.str(v));
        return (int) v;
    }

    void uartOpen(double baud) {
        int b = rate(baud, "baud");
        uartOn = true;
        event("UART open " + b + " baud");
    }

    void uartWrite(double v) {
        if (!uartOn) throw new FlowException("UART Write needs a UART Open block before it");
        int b = whole(v, 255, "UART byte");
        rx.addLast(b);                                 // looped, so a flow can read it back
        tx.accept(b);                                  // and passed on to the listener
        // Printable ASCII 32..126 is shown as a character too: 65 logs "UART send 65 'A'".
        event("UART send " + b + (b >= 32 && b < 127 ? " '" + (char) b + "'" : ""));
    }

    /** -1 means nothing answered. */
    double uartRead() {
        if (!uartOn) throw new FlowException("UART Read needs a UART Open block before it");
        Integer b = rx.pollFirst();
        return b == null ? -1.0 : b;
    }

    void spiOpen(double hz) {
        int f = rate(hz, "SPI clock");
        spiOn = true;
        event("SPI open " + f + " Hz, mode 0");
    }

    /** Full duplex, and what is clocked out is clocked back in: the flow reads the byte it sent. */
    double spiTransfer(double v) {
        if (!spiOn) throw new FlowException("SPI Transfer needs an SPI Open block before it");
        int b = whole(v, 255, "SPI byte");
        event("SPI send " + b + ", received " + b);
        // The byte received is always the byte sent.
        return b;
    }

    void i2cOpen(double hz) {
        int f = rate(hz, "I2C clock");
        i2cOn = true;
        event("I2C open " + f + " Hz");
    }

    void i2cWrite(double addr, double reg, double v) {
        if (!i2cOn) throw new FlowException("I2C Write needs an I2C Open block before it");
        // Addresses are 7-bit, 0..127. A register number of 0..255 always fits i2cDevice.
        int a = whole(addr, 127, "I2C address");
        int r = whole(reg, 255, "I2C register");
        int b = whole(v, 255, "I2C value");
        // Any other address is only logged; nothing is stored.
        if (a != I2C_DEVICE) { event("I2C " + hex(a) + " does not answer"); return; }
        i2cDevice[r] = b;
        event("I2C write " + hex(a) + "[" + r + "] = " + b);
    }

    /** The subscribed topics and their unread values. */
    private final java.util.LinkedHashMap<String, java.util.ArrayDeque<Double>> topics
            = new java.util.LinkedHashMap<>();
    private boolean mqttOn;

    /**
     * Surrounding spaces are dropped, so " a/b " and "a/b" are the same topic. Null or blank is
     * rejected.
     */
    private static String topic(String t) {
        String s = t == null ? "" : t.trim();
        if (s.isEmpty()) throw new FlowException("the topic must be a text, e.g. \"evia/value\"");
        return s;
    }

    void mqttConnect(String network, String password, String broker, double port) {
        // The port is checked before the broker. The password is never logged.
        int p = whole(port, 65535, "MQTT port");
        if (broker == null || broker.isBlank())
            throw new FlowException("the broker must be a text, e.g. \"broker.example.com\"");
        mqttOn = true;
        event("MQTT connect " + broker + ":" + p + " over "
            + (network == null || network.isBlank() ? "the network" : network));
    }

    /** What is published is echoed on the same topic when that topic is subscribed,
     *  so a read gets it back. */
    void mqttPublish(String t, Object value) {
        if (!mqttOn) throw new FlowException("MQTT Publish needs an MQTT Connect block before it");
        String topic = topic(t);
        String text = Expr.str(value);                 // what was published, for the log
        // A publish to a topic not yet subscribed is logged but not kept, so a later subscribe
        // does not see it.
        var q = topics.get(topic);
        if (q != null) q.addLast(value instanceof Double d
                ? d : parse(text));                    // a number is kept as a number
        event("MQTT publish " + topic + " = " + text);
    }

    void mqttSubscribe(String t) {
        if (!mqttOn) throw new FlowException("MQTT Subscribe needs an MQTT Connect block before it");
        String topic = topic(t);
        // Subscribing again keeps the unread messages.
        topics.computeIfAbsent(topic, k -> new java.util.ArrayDeque<>());
        event("MQTT subscribe " + topic);
    }

    /** True while the topic has unread messages. */
    double mqttHas(String t) {
        if (!mqttOn) throw new FlowException("MQTT Has Message needs an MQTT Connect block before it");
        // An unsubscribed topic reads 0 here, where mqttRead would throw.
        var q = topics.get(topic(t));
        return q != null && !q.isEmpty() ? 1.0 : 0.0;
    }

    /** A flow that reads before it subscribes is told so, by name. */
    double mqttRead(String t) {
        if (!mqttOn) throw new FlowException("MQTT Read needs an MQTT Connect block before it");
        String topic = topic(t);
        var q = topics.get(topic);
        if (q == null) throw new FlowException("MQTT Read needs an MQTT Subscribe block for "
                + topic + " before it");
        Double v = q.pollFirst();
        if (v == null) return -1.0;                    // nothing new on that topic
        event("MQTT message " + topic + " = " + Expr.str(v));
        return v;
    }

    private static double parse(String text) {
        // Accepts whatever Double.parseDouble accepts after trimming, so " 1e3 " gives 1000.
        try { return Double.parseDouble(text.trim()); }
        catch (NumberFormatException e) { return -1; }
    }

    double i2cRead(double addr, double reg) {
        if (!i2cOn) throw new FlowException("I2C Read needs an I2C Open block before it");
        int a = whole(addr, 127, "I2C address");
        int r = whole(reg, 255, "I2C register");
        // -1 cannot be mistaken for a register value, since registers hold 0..255.
        if (a != I2C_DEVICE) { event("I2C " + hex(a) + " does not answer"); return -1; }
        event("I2C read " + hex(a) + "[" + r + "] = " + i2cDevice[r]);
        // Registers never written read 0.
        return i2cDevice[r];
    }
}
