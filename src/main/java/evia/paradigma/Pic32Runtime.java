/*
 * Builds the C source of a program for a PIC32 board as text. A static initializer registers the
 * runtime as named C snippets in PIECES, and a second one registers an Ethernet network snippet in
 * ETHERNET. source decides between bare metal and Harmony, lays ETHERNET over a copy of PIECES for
 * Harmony, and hands the snippets and the program to EmbeddedRuntime.assemble. head writes the
 * header that goes in front: includes, clock settings, Arduino-style constants, #defines for only
 * the pin names the code mentions, and the pin routing macros for the board's family. Both maps
 * are filled once during class initialization, and this class only reads them after that.
 */
package evia.paradigma;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The C runtime for the PIC32 boards: bare metal with MPLAB XC32, or an application
 * in a Harmony project when MQTT goes over Ethernet.
 *
 * <p>Bare metal needs no crystal: the internal 8 MHz oscillator runs through the PLL
 * at 30 MHz. On the chips with peripheral pin select the pins are chosen in software
 * (UART on RB13/RB3, SPI on RA1/RA4/RB14, I2C fixed RB8/RB9); the others have fixed
 * pins.</p>
 *
 * <p>The time comes from the MIPS core timer (one tick every second system clock),
 * and MQTT under Harmony goes through its TCP/IP stack over Ethernet.</p>
 */
final class Pic32Runtime {
    /**
     * A private constructor, so the class is used only through its static members.
     */
    private Pic32Runtime() {}

    /**
     * The bare-metal runtime snippets, filled by the static block below; the LinkedHashMap keeps
     * them in registration order. source passes this map directly for bare metal and copies it
     * before laying the Ethernet snippet over it, so this class never changes it after
     * initialization.
     */
    private static final Map<String, EmbeddedRuntime.Piece> PIECES = new LinkedHashMap<>();
    /**
     * Registers one snippet in PIECES. defines is a space-separated list of the C names the
     * snippet declares, needs lists the snippets whose functions its code calls (pinMode, for
     * example, calls rt_port_reg, rt_digital, rt_pullup, rt_an_pin and rt_pwm_stop), and code is
     * the C text.
     */
    private static void piece(String defines, String needs, String code) { EmbeddedRuntime.piece(PIECES, defines, needs, code); }
    /** The pin's name: "RB5". */
    private static String pin(char port, int bit) { return "R" + port + bit; }
    /**
     * Finds pin names in group 1: RA0 to RG99 (port letter plus one or two digits), or A0 to A15.
     * The word boundaries stop matches inside longer names, so RT_AN0 yields nothing while RB13
     * yields RB13. For A12 the \d branch leaves no word boundary after the 1, so the match
     * backtracks to 1[0-5]; A16 matches nothing. RB20 does match, but head only defines bits 0 to
     * 15.
     */
    private static final Pattern PIN_NAME =
            Pattern.compile("\\b(R[A-G]\\d{1,2}|A(?:\\d|1[0-5]))\\b");

    static {
        // ---- pins: the three registers of a pin -------------------------------------------
        piece("rt_port_reg", "",
                "/* ---- pins: the TRIS (0), LAT (1) or PORT (2) register of a port (A = 0 ... G = 6); 0 if the chip has no such port.\n"
                + "   Every register has CLR, SET and INV twins right behind it: reg[1] clears bits, reg[2] sets them. */\n"
                + "static volatile uint32_t *rt_port_reg(uint8_t port, uint8_t which) {\n"
                + "    switch (port) {\n"
                + "#if defined(_PORTA_BASE_ADDRESS)\n"
                + "    case 0: return which == 0 ? &TRISA : which == 1 ? &LATA : &PORTA;\n"
                + "#endif\n"
                + "#if defined(_PORTB_BASE_ADDRESS)\n"
                + "    case 1: return which == 0 ? &TRISB : which == 1 ? &LATB : &PORTB;\n"
                + "#endif\n"
                + "#if defined(_PORTC_BASE_ADDRESS)\n"
                + "    case 2: return which == 0 ? &TRISC : which == 1 ? &LATC : &PORTC;\n"
                + "#endif\n"
                + "#if defined(_PORTD_BASE_ADDRESS)\n"
                + "    case 3: return which == 0 ? &TRISD : which == 1 ? &LATD : &PORTD;\n"
                + "#endif\n"
                + "#if defined(_PORTE_BASE_ADDRESS)\n"
                + "    case 4: return which == 0 ? &TRISE : which == 1 ? &LATE : &PORTE;\n"
                + "#endif\n"
                + "#if defined(_PORTF_BASE_ADDRESS)\n"
                + "    case 5: return which == 0 ? &TRISF : which == 1 ? &LATF : &PORTF;\n"
                + "#endif\n"
                + "#if defined(_PORTG_BASE_ADDRESS)\n"
                + "    case 6: return which == 0 ? &TRISG : which == 1 ? &LATG : &PORTG;\n"
                + "#endif\n"
                + "    default: return 0;\n"
                + "    }\n"
                + "}\n");
        // digital, pull-up, the pin of a channel
        piece("rt_digital", "",
                "/* Switches a pin's analog function off (reset leaves the analog pins analog). */\n"
                + "static void rt_digital(uint8_t port, uint32_t mask) {\n"
                + "#if RT_FAMILY == 1\n"
                + "    switch (port) {\n"
                + "#if defined(_ANSELA_ANSA0_POSITION)\n"
                + "    case 0: ANSELACLR = mask; break;\n"
                + "#endif\n"
                + "#if defined(_ANSELB_ANSB0_POSITION)\n"
                + "    case 1: ANSELBCLR = mask; break;\n"
                + "#endif\n"
                + "#if defined(_ANSELC_ANSC0_POSITION)\n"
                + "    case 2: ANSELCCLR = mask; break;\n"
                + "#endif\n"
                + "    default: break;\n"
                + "    }\n"
                + "#else\n"
                + "    if (port == 1) AD1PCFGSET = mask;   /* AN0 ... AN15 are RB0 ... RB15; 1 = digital */\n"
                + "#endif\n"
                + "}\n");
        // Registers rt_pullup. On RT_FAMILY 1, ports A to C each have a CNPU register, and the
        // pin's bit is set or cleared through its SET/CLR twin. On other families only CNPUE
        // exists, so the pin is first mapped to its change notice number. Worked: RD5 is port 3,
        // bit 5, so cn = 9 + 5 = 14 and CNPUESET = 1 << 14. RB15 gives 12. RB8 or RC1 give -1, so
        // the call changes nothing. pinMode passes on = 0 for INPUT and OUTPUT, so a pull-up left
        // by INPUT_PULLUP is switched off again.
        piece("rt_pullup", "",
                "/* The internal pull-up of a pin (change notice pull-up). */\n"
                + "static void rt_pullup(uint8_t port, uint8_t bit, int on) {\n"
                + "#if RT_FAMILY == 1\n"
                + "    uint32_t mask = 1UL << bit;\n"
                + "    switch (port) {\n"
                + "#if defined(_CNPUA_CNPUA0_POSITION)\n"
                + "    case 0: if (on) CNPUASET = mask; else CNPUACLR = mask; break;\n"
                + "#endif\n"
                + "#if defined(_CNPUB_CNPUB0_POSITION)\n"
                + "    case 1: if (on) CNPUBSET = mask; else CNPUBCLR = mask; break;\n"
                + "#endif\n"
                + "#if defined(_CNPUC_CNPUC0_POSITION)\n"
                + "    case 2: if (on) CNPUCSET = mask; else CNPUCCLR = mask; break;\n"
                + "#endif\n"
                + "    default: break;\n"
                + "    }\n"
                + "#else\n"
                + "    /* the change notice input (CN) of the pin; pins without one have no pull-up */\n"
                + "    int cn = -1;\n"
                + "    switch (port) {\n"
                + "    case 1: cn = bit <= 5 ? 2 + bit : bit == 15 ? 12 : -1; break;       /* RB0 ... RB5 = CN2 ... CN7, RB15 = CN12 */\n"
                + "    case 3: cn = bit >= 4 && bit <= 7 ? 9 + bit : -1; break;            /* RD4 ... RD7 = CN13 ... CN16 */\n"
                + "    case 5: cn = bit == 4 || bit == 5 ? 13 + bit : -1; break;           /* RF4, RF5 = CN17, CN18 */\n"
                + "    case 6: cn = bit >= 6 && bit <= 9 ? 2 + bit : -1; break;            /* RG6 ... RG9 = CN8 ... CN11 */\n"
                + "    default: break;\n"
                + "    }\n"
                + "    if (cn >= 0) {\n"
                + "        if (on) CNPUESET = 1UL << cn;\n"
                + "        else CNPUECLR = 1UL << cn;\n"
                + "    }\n"
                + "#endif\n"
                + "}\n");
        // the pin of an analog channel 0..15
        piece("rt_an_pin", "",
                "/* The pin of an analog input AN0 ... AN15, or -1 if no pin of this chip has it. */\n"
                + "static int rt_an_pin(int ch) {\n"
                + "#if RT_FAMILY == 1\n"
                + "    switch (ch) {\n"
                + "    case 0: return RA0;\n"
                + "    case 1: return RA1;\n"
                + "    case 2: case 3: case 4: case 5: return RB0 + (ch - 2);\n"
                + "    case 9: case 10: case 11: case 12: return RB0 + (24 - ch);   /* AN9 ... AN12 = RB15 ... RB12 */\n"
                + "    default: return -1;\n"
                + "    }\n"
                + "#else\n"
                + "    return ch >= 0 && ch <= 15 ? RB0 + ch : -1;\n"
                + "#endif\n"
                + "}\n");
        // PWM: the output compare modules on timer 2
        piece("rt_pwm_stop rt_oc_of rt_oc_route rt_oc_set rt_pwm_on", "",
                "/* ---- PWM: the output compare modules OC1 ... OC4 (OC5) on timer 2, 8 bits, about 1.8 kHz */\n"
                + "static uint8_t rt_pwm_on;     /* bit n - 1: OCn is running */\n"
                + "\n"
                + "static uint8_t rt_oc_of(int pin) {\n"
                + "#if RT_FAMILY == 1\n"
                + "    switch (pin) {\n"
                + "    case RB15: return 1;\n"
                + "    case RB8: return 2;\n"
                + "    case RB9: return 3;\n"
                + "    case RB2: return 4;\n"
                + "    default: return 0;\n"
                + "    }\n"
                + "#else\n"
                + "    return pin >= RD0 && pin <= RD4 ? (uint8_t) (pin - RD0 + 1) : 0;   /* OC1 ... OC5 are RD0 ... RD4 */\n"
                + "#endif\n"
                + "}\n"
                + "\n"
                + "/* Connects (on) or disconnects the pin of an output compare module (pin select chips only). */\n"
                + "static void rt_oc_route(uint8_t oc, int on) {\n"
                + "#if RT_FAMILY == 1\n"
                + "    rt_pps(1);\n"
                + "    switch (oc) {\n"
                + "    case 1: RPB15R = on ? 5 : 0; break;\n"
                + "    case 2: RPB8R = on ? 5 : 0; break;\n"
                + "    case 3: RPB9R = on ? 5 : 0; break;\n"
                + "    case 4: RPB2R = on ? 5 : 0; break;\n"
                + "    default: break;\n"
                + "    }\n"
                + "    rt_pps(0);\n"
                + "#else\n"
                + "    (void) oc;\n"
                + "    (void) on;\n"
                + "#endif\n"
                + "}\n"
                + "\n"
                + "#define RT_OC_CASE(n) case n: \\\n"
                + "    if (on) { \\\n"
                + "        OC##n##RS = duty; \\\n"
                + "        if (!OC##n##CONbits.ON) { OC##n##R = duty; OC##n##CON = 6; OC##n##CONbits.ON = 1; } \\\n"
                + "    } else { \\\n"
                + "        OC##n##CONbits.ON = 0; \\\n"
                + "    } \\\n"
                + "    break;\n"
                + "/* Starts the output compare module with a duty 1 ... 254 (of 256), or stops it. */\n"
                + "static void rt_oc_set(uint8_t oc, uint32_t duty, int on) {\n"
                + "    switch (oc) {\n"
                + "    RT_OC_CASE(1)\n"
                + "    RT_OC_CASE(2)\n"
                + "    RT_OC_CASE(3)\n"
                + "    RT_OC_CASE(4)\n"
                + "#if RT_FAMILY != 1\n"
                + "    RT_OC_CASE(5)\n"
                + "#endif\n"
                + "    default: break;\n"
                + "    }\n"
                + "}\n"
                + "\n"
                + "/* Takes a pin away from PWM before it is used as plain output or input. */\n"
                + "static void rt_pwm_stop(int pin) {\n"
                + "    uint8_t oc = rt_oc_of(pin);\n"
                + "    if (oc && (rt_pwm_on & (1u << (oc - 1)))) {\n"
                + "        rt_oc_set(oc, 0, 0);\n"
                + "        rt_oc_route(oc, 0);\n"
                + "        rt_pwm_on &= (uint8_t) ~(1u << (oc - 1));\n"
                + "    }\n"
                + "}\n");
        // pins
        piece("pinMode", "rt_port_reg rt_digital rt_pullup rt_an_pin rt_pwm_stop",
                "static void pinMode(int pin, uint8_t mode) {\n"
                + "    uint8_t port;\n"
                + "    volatile uint32_t *tris;\n"
                + "    if (pin >= RT_AN0) pin = rt_an_pin(pin - RT_AN0);\n"
                + "    if (pin < 0) return;\n"
                + "    port = (uint8_t) (pin >> 4);\n"
                + "    tris = rt_port_reg(port, 0);\n"
                + "    if (!tris) return;\n"
                + "    rt_pwm_stop(pin);\n"
                + "    rt_digital(port, 1UL << (pin & 15));\n"
                + "    if (mode == OUTPUT) tris[1] = 1UL << (pin & 15);   /* TRIS: 0 = output */\n"
                + "    else tris[2] = 1UL << (pin & 15);\n"
                + "    rt_pullup(port, (uint8_t) (pin & 15), mode == INPUT_PULLUP);\n"
                + "}\n");
        // Registers digitalWrite. Pins are numbered 16 * port + bit, so RB5 = 21 gives port 21 >>
        // 4 = 1 and mask 1 << (21 & 15) = 1 << 5. Negative numbers and analog aliases from RT_AN0
        // up are ignored here, unlike in pinMode. lat[2] and lat[1] are the LAT SET and CLR twins,
        // so only that one bit changes. Any value other than LOW counts as HIGH. rt_pwm_stop first
        // takes the pin off a running output compare module and clears its bit in rt_pwm_on.
        piece("digitalWrite", "rt_port_reg rt_pwm_stop",
                "static void digitalWrite(int pin, uint8_t value) {\n"
                + "    volatile uint32_t *lat;\n"
                + "    if (pin < 0 || pin >= RT_AN0) return;\n"
                + "    lat = rt_port_reg((uint8_t) (pin >> 4), 1);\n"
                + "    if (!lat) return;\n"
                + "    rt_pwm_stop(pin);\n"
                + "    if (value != LOW) lat[2] = 1UL << (pin & 15);\n"
                + "    else lat[1] = 1UL << (pin & 15);\n"
                + "}\n");
        // Registers digitalRead. It reads the PORT register (which = 2), the level on the pin, not
        // the latch. A number out of range, or on a port the chip lacks, reads LOW. TRIS is left
        // as pinMode set it, but PWM on the pin is stopped, as in digitalWrite. Example: RB5 = 21
        // tests bit 5 of PORTB.
        piece("digitalRead", "rt_port_reg rt_pwm_stop",
                "static int digitalRead(int pin) {\n"
                + "    volatile uint32_t *port;\n"
                + "    if (pin < 0 || pin >= RT_AN0) return LOW;\n"
                + "    port = rt_port_reg((uint8_t) (pin >> 4), 2);\n"
                + "    if (!port) return LOW;\n"
                + "    rt_pwm_stop(pin);\n"
                + "    return (*port & (1UL << (pin & 15))) ? HIGH : LOW;\n"
                + "}\n");
        // Registers analogWrite with its timer helper. rt_pwm_timer sets timer 2 to the peripheral
        // clock / 64 with PR2 = 255, a period of 256 counts; at 30 MHz that is 30000000 / 64 / 256
        // ≈ 1831 Hz. Later calls see T2CONbits.ON set and leave the timer alone. Values 0 and 255,
        // and pins with no module, fall back to digitalWrite with the 128 threshold: 200 gives
        // HIGH, 100 gives LOW. pinMode(pin, OUTPUT) stops a module already running on the pin, so
        // each PWM call passes through the start branch of rt_oc_set again. The pin is then
        // routed, the duty loaded and the module's bit set in rt_pwm_on, where rt_pwm_stop finds
        // it later.
        piece("analogWrite", "pinMode digitalWrite rt_oc_of rt_oc_route rt_oc_set rt_an_pin",
                "static void rt_pwm_timer(void) {\n"
                + "    if (!T2CONbits.ON) {\n"
                + "        T2CON = 0x0060;     /* clock / 64 */\n"
                + "        PR2 = 255;\n"
                + "        TMR2 = 0;\n"
                + "        T2CONbits.ON = 1;\n"
                + "    }\n"
                + "}\n"
                + "\n"
                + "/* PWM on the pins of an output compare module; other pins are only switched (HIGH from 128 on). */\n"
                + "static void analogWrite(int pin, int value) {\n"
                + "    uint8_t oc = rt_oc_of(pin);\n"
                + "    if (pin >= RT_AN0) { pin = rt_an_pin(pin - RT_AN0); oc = rt_oc_of(pin); }   /* A0 ... A15: the pin of that channel */\n"
                + "    pinMode(pin, OUTPUT);\n"
                + "    if (value <= 0 || value >= 255 || oc == 0) {\n"
                + "        digitalWrite(pin, value >= 128 ? HIGH : LOW);\n"
                + "    } else {\n"
                + "        rt_pwm_timer();\n"
                + "        rt_oc_route(oc, 1);\n"
                + "        rt_oc_set(oc, (uint32_t) value, 1);\n"
                + "        rt_pwm_on |= (uint8_t) (1u << (oc - 1));\n"
                + "    }\n"
                + "}\n");
        // analogRead, 0..1023 for 0 V to the supply (10 bits)
        piece("analogRead", "rt_port_reg rt_an_pin",
                "/* 0..1023 for 0 V to the supply (10 bits). Accepts A0 ... A15 or the channel number. */\n"
                + "static int analogRead(int pin) {\n"
                + "    static uint8_t ready;\n"
                + "    int ch = pin >= RT_AN0 ? pin - RT_AN0 : pin, p;\n"
                + "    if (ch < 0 || ch > 15) return 0;\n"
                + "    if (!ready) {\n"
                + "        AD1CON1 = 0x00E0;      /* integer result, the converter ends sampling by itself */\n"
                + "        AD1CON2 = 0;           /* reference: the supply */\n"
                + "        AD1CON3 = 0x1F02;      /* sample for 31 Tad, Tad = 6 clocks (200 ns) */\n"
                + "        AD1CON1bits.ON = 1;\n"
                + "        ready = 1;\n"
                + "    }\n"
                + "    p = rt_an_pin(ch);\n"
                + "    if (p >= 0) {\n"
                + "        volatile uint32_t *tris = rt_port_reg((uint8_t) (p >> 4), 0);\n"
                + "        if (tris) tris[2] = 1UL << (p & 15);\n"
                + "#if RT_FAMILY == 1\n"
                + "        if ((p >> 4) == 0) ANSELASET = 1UL << (p & 15);\n"
                + "        else ANSELBSET = 1UL << (p & 15);\n"
                + "#else\n"
                + "        AD1PCFGCLR = 1UL << ch;   /* 0 = analog */\n"
                + "#endif\n"
                + "    }\n"
                + "    AD1CHSbits.CH0SA = (unsigned) ch;\n"
                + "    AD1CON1bits.DONE = 0;\n"
                + "    AD1CON1bits.SAMP = 1;\n"
                + "    while (!AD1CON1bits.DONE) {\n"
                + "    }\n"
                + "    return (int) ADC1BUF0;\n"
                + "}\n");
        // the core timer: one tick every second system clock (15000 per millisecond at 30 MHz)
        piece("millis RT_HAS_CLOCK", "",
                "/* ---- time: the core timer counts every second system clock (RT_SYSCLK / 2000 per millisecond). millis() adds up\n"
                + "   what has passed since it was last asked, so it must be called before the counter wraps (4 minutes at 30 MHz; Delay does). */\n"
                + "#define RT_HAS_CLOCK 1\n"
                + "static uint32_t rt_clock_last;\n"
                + "static uint32_t rt_clock_ticks;\n"
                + "static unsigned long rt_clock_ms;\n"
                + "\n"
                + "static unsigned long millis(void) {\n"
                + "    uint32_t now = _CP0_GET_COUNT();\n"
                + "    rt_clock_ticks += now - rt_clock_last;\n"
                + "    rt_clock_last = now;\n"
                + "    while (rt_clock_ticks >= RT_SYSCLK / 2000UL) {\n"
                + "        rt_clock_ticks -= RT_SYSCLK / 2000UL;\n"
                + "        rt_clock_ms++;\n"
                + "    }\n"
                + "    return rt_clock_ms;\n"
                + "}\n");
        // Registers delay. millis() - start is unsigned, so the difference stays right even when
        // the millisecond count wraps, and 0 ms returns at once. Calling millis on every pass also
        // keeps the core timer bookkeeping current, which millis needs before its counter wraps
        // during a long wait. RT_PUMP runs on each pass too.
        piece("delay", "millis",
                "static void delay(unsigned long ms) {\n"
                + "    unsigned long start = millis();\n"
                + "    while (millis() - start < ms) {\n"
                + "        RT_PUMP();      /* nothing in a bare-metal program; runs the TCP/IP stack under Harmony */\n"
                + "    }\n"
                + "}\n");
        // UART1, 115200 baud
        piece("rt_uart rt_putc rt_uart_start RT_HAS_UART", "",
                "/* ---- UART1, 115200 baud 8N1 (the high-speed divider: baud = peripheral clock / (4 * (U1BRG + 1))) */\n"
                + "#define RT_HAS_UART 1\n"
                + "static void rt_uart_start(unsigned long baud) {\n"
                + "    unsigned long brg = (RT_PBCLK / 4 + baud / 2) / baud;\n"
                + "    brg = brg > 0 ? brg - 1 : 0;\n"
                + "    U1MODE = 0;\n"
                + "    U1STA = 0;\n"
                + "    U1BRG = brg > 65535UL ? 65535UL : brg;\n"
                + "    U1MODEbits.BRGH = 1;\n"
                + "    U1MODEbits.ON = 1;\n"
                + "    U1STAbits.UTXEN = 1;\n"
                + "    U1STAbits.URXEN = 1;\n"
                + "}\n"
                + "\n"
                + "static inline void rt_putc(char c) {\n"
                + "    while (U1STAbits.UTXBF) {\n"
                + "    }\n"
                + "    U1TXREG = (uint8_t) c;\n"
                + "}\n");
        // helpers called by the program
        piece("rt_begin", "",
                "/* Starts the clock, makes every pin digital and starts the UART. */\n"
                + "static void rt_begin(void) {\n"
                + "#if RT_FAMILY == 1\n"
                + "    ANSELA = 0;\n"
                + "    ANSELB = 0;\n"
                + "#else\n"
                + "    AD1PCFG = 0xFFFF;\n"
                + "#endif\n"
                + "#if defined(RT_HAS_CLOCK)\n"
                + "    rt_clock_last = _CP0_GET_COUNT();\n"
                + "#endif\n"
                + "#if defined(RT_HAS_UART)\n"
                + "    RT_UART_PINS();\n"
                + "    rt_uart_start(115200UL);\n"
                + "#endif\n"
                + "}\n");
        // Registers rt_end. TRMT is set only once the transmit shift register is empty, so the
        // wait lets the last characters, such as the message rt_fail prints, leave before the chip
        // spins forever. Nothing calls RT_PUMP in the final loop, so under Harmony the TCP/IP
        // stack is no longer serviced.
        piece("rt_end", "",
                "/* The program is over: let the UART finish, then stop here (pins and PWM keep their state). */\n"
                + "__attribute__((noreturn)) static void rt_end(void) {\n"
                + "#if defined(RT_HAS_UART)\n"
                + "    while (!U1STAbits.TRMT) {\n"
                + "    }\n"
                + "#endif\n"
                + "    for (;;) {\n"
                + "    }\n"
                + "}\n");
        // Registers rt_put_text, which sends characters up to the terminating NUL and turns each
        // '\n' into "\r\n". An empty string sends nothing; "Hi\n" goes out as 'H', 'i', '\r',
        // '\n'.
        piece("rt_put_text", "rt_uart",
                "static void rt_put_text(rt_text s) {\n"
                + "    char c;\n"
                + "    while ((c = *s++) != '\\0') {\n"
                + "        if (c == '\\n') rt_putc('\\r');\n"
                + "        rt_putc(c);\n"
                + "    }\n"
                + "}\n");
        // rt_newline sends the same \r\n pair that rt_put_text sends for a '\n', straight through
        // rt_putc.
        piece("rt_newline", "rt_uart", "static void rt_newline(void) {\n    rt_putc('\\r');\n    rt_putc('\\n');\n}\n");
        // rt_print_line is rt_put_text followed by rt_newline, so a text that already ends in '\n'
        // gives two line breaks.
        piece("rt_print_line", "rt_put_text rt_newline",
                "static void rt_print_line(rt_text s) {\n    rt_put_text(s);\n    rt_newline();\n}\n");
        // Registers rt_fail. rt_end never returns, so the noreturn attribute holds and code after
        // a call to rt_fail is never reached. The output reads ">> error: ", then the message,
        // then \r\n, and rt_end waits for it to leave the UART.
        piece("rt_fail", "rt_put_text rt_newline rt_end",
                "/* An error stops the program: the message goes to the UART, then the chip stops. */\n"
                + "__attribute__((noreturn)) static void rt_fail(rt_text msg) {\n"
                + "    rt_put_text(\">> error: \");\n"
                + "    rt_put_text(msg);\n"
                + "    rt_newline();\n"
                + "    rt_end();\n"
                + "}\n");
        // Registers rt_digits. It builds the digits least significant first in tmp, then copies
        // them reversed to p. 21 bytes is more than the 20 digits of the largest 64-bit unsigned
        // value. The do-while writes "0" for v = 0. No terminator is written: callers put '\0' or
        // more text at the returned end. Example: 305 fills tmp with 5, 0, 3 and writes "305".
        piece("rt_digits", "",
                "/* Writes the decimal digits of v at p and returns the end. */\n"
                + "static char *rt_digits(unsigned long long v, char *p) {\n"
                + "    char tmp[21];\n"
                + "    int n = 0;\n"
                + "    do {\n"
                + "        tmp[n++] = (char) ('0' + (int) (v % 10));\n"
                + "        v /= 10;\n"
                + "    } while (v);\n"
                + "    while (n) *p++ = tmp[--n];\n"
                + "    return p;\n"
                + "}\n");
        // Registers rt_fmt. NaN is caught by d != d before the sign is handled, and infinity by d
        // - d != 0 after it, so -Infinity keeps its minus. Whole numbers below 1e15 print without
        // a point: 1.5e10 gives "15000000000". Other values from 1e7 up or below 1e-3 are scaled
        // into 1..10 with a power e. Rounding is to 6 decimals with trailing zeros cut: 0.25 gives
        // scaled 250000, frac 250000, digits trimmed to "25", so "0.25". 12345678.9 gives e = 7,
        // scaled 1234568, so "1.234568E7". If rounding makes whole 10, it becomes 1.0 and e goes
        // up by one.
        piece("rt_fmt", "rt_digits",
                "/* A number the way the interpreter prints it: whole numbers without \".0\", others with up to\n"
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
                + "}\n");
        // Registers rt_put_num with the 32-byte buffer rt_fmt asks for. The longest whole-number
        // output, a minus and 15 digits, needs 17 bytes with the terminator.
        piece("rt_put_num", "rt_fmt rt_put_text",
                "static void rt_put_num(double d) {\n    char buf[32];\n    rt_fmt(d, buf);\n    rt_put_text(buf);\n}\n");
        // Registers rt_parse_num. Leading spaces and tabs are skipped, strtod reads the number,
        // and only spaces or tabs may follow. So " 2.5 " stores 2.5 and returns 1, while "2.5x",
        // "x" and an empty or blank line return 0. On "2.5x", *out already holds 2.5 although 0 is
        // returned, so callers must check the return value first, as rt_input_num and rt_mq_poll
        // do.
        piece("rt_parse_num", "",
                "/* Input: the whole line must be a number (spaces around it are fine). */\n"
                + "static int rt_parse_num(const char *s, double *out) {\n    char *end;\n"
                + "    while (*s == ' ' || *s == '\\t') s++;\n"
                + "    if (!*s) return 0;\n"
                + "    *out = strtod(s, &end);\n"
                + "    if (end == s) return 0;\n"
                + "    while (*end == ' ' || *end == '\\t') end++;\n"
                + "    return *end == '\\0';\n}\n");
        // Registers rt_read_line, which blocks, polling URXDA, until a non-empty line arrives.
        // line holds at most 47 characters plus the NUL; later characters of a longer line are
        // dropped, not carried into the next call. \r or \n ends the line only once something is
        // stored, so the \n of a \r\n pair and blank lines are skipped. The buffer is static, so
        // each call overwrites the text the previous call returned.
        piece("rt_read_line", "rt_uart",
                "/* One line from the UART (Enter); empty lines are skipped. */\n"
                + "static const char *rt_read_line(void) {\n"
                + "    static char line[48];\n"
                + "    unsigned n = 0;\n"
                + "    for (;;) {\n"
                + "        char c;\n"
                + "        if (U1STAbits.OERR) U1STAbits.OERR = 0;   /* an overrun stops the receiver until it is cleared */\n"
                + "        while (!U1STAbits.URXDA) {\n"
                + "        }\n"
                + "        c = (char) U1RXREG;\n"
                + "        if (c == '\\n' || c == '\\r') {\n"
                + "            if (n > 0) break;\n"
                + "            continue;\n"
                + "        }\n"
                + "        if (n + 1 < sizeof line) line[n++] = c;\n"
                + "    }\n"
                + "    line[n] = '\\0';\n"
                + "    return line;\n}\n");
        // Registers rt_input_num. It prints "Enter a value for <name>: " and reads one line. On a
        // line that is not a number, it echoes the line in quotes and stops the chip through
        // rt_end rather than asking again, so it only ever returns parsed values. The answer "12"
        // returns 12.0; "twelve" prints ">> error: 'twelve' is not a number".
        piece("rt_input_num", "rt_read_line rt_parse_num rt_put_text rt_newline rt_end",
                "/* Input block: asks on the UART; the answer must be a number. */\n"
                + "static double rt_input_num(rt_text name) {\n"
                + "    double d = 0;\n"
                + "    const char *line;\n"
                + "    rt_put_text(\"Enter a value for \");\n"
                + "    rt_put_text(name);\n"
                + "    rt_put_text(\": \");\n"
                + "    line = rt_read_line();\n"
                + "    if (!rt_parse_num(line, &d)) {\n"
                + "        rt_put_text(\">> error: '\");\n"
                + "        rt_put_text(line);\n"
                + "        rt_put_text(\"' is not a number\");\n"
                + "        rt_newline();\n"
                + "        rt_end();\n"
                + "    }\n"
                + "    return d;\n}\n");
        // Registers rt_alloc. calloc gives zeroed memory. A 0-byte request is raised to 1, so an
        // empty allocation is not mistaken for running out of memory. A failed allocation ends the
        // program through rt_fail, so callers never receive a null pointer.
        piece("rt_alloc", "rt_fail",
                "static void *rt_alloc(size_t n) {\n"
                + "    void *p = calloc(1, n ? n : 1);\n"
                + "    if (!p) rt_fail(\"out of memory\");\n"
                + "    return p;\n"
                + "}\n");
        // Registers rt_ms, which turns a Delay value into whole milliseconds. The fraction is cut
        // (2.9 becomes 2). Zero, negatives and NaN become 0, since d > 0 is false for them. Values
        // of 4294967295 or more are held at that largest 32-bit value before the cast.
        piece("rt_ms", "",
                "/* Delay: a millisecond count (negative waits 0). */\n"
                + "static unsigned long rt_ms(double d) {\n    return d > 0 ? (d < 4294967295.0 ? (unsigned long) d : 4294967295UL) : 0UL;\n}\n");
        // Registers rt_duty. Values are rounded half up and clamped: 127.5 gives 128, 254.6 gives
        // (int) 255.1 = 255, -3 gives 0 and 300 gives 255. analogWrite then treats 0 and 255 as
        // plain LOW and HIGH, not PWM.
        piece("rt_duty", "",
                "/* Analog Write: a PWM duty 0..255, rounded and clamped. */\n"
                + "static int rt_duty(double d) {\n    return d <= 0 ? 0 : d >= 255 ? 255 : (int) (d + 0.5);\n}\n");
        // Registers rt_hz. Any rate below 1, including 0 and negatives, becomes 1. 9600.7 is
        // truncated to 9600, and values from 4294967295 up stay at that limit.
        piece("rt_hz", "",
                "/* UART, SPI and I2C: a rate in Hz, at least 1. */\n"
                + "static unsigned long rt_hz(double d) {\n    return d >= 1 ? (d < 4294967295.0 ? (unsigned long) d : 4294967295UL) : 1UL;\n}\n");
        // UART1: the serial port is the one Print uses
        piece("uartOpen uartWrite uartRead", "rt_uart",
                "/* The serial port is the one Print uses; UART Open changes its speed. */\n"
                + "static void uartOpen(unsigned long baud) {\n"
                + "    while (!U1STAbits.TRMT) {\n"
                + "    }\n"
                + "    rt_uart_start(baud);\n"
                + "}\n"
                + "static void uartWrite(uint8_t b) { rt_putc((char) b); }\n"
                + "static int uartRead(void) {\n"
                + "    if (U1STAbits.OERR) U1STAbits.OERR = 0;\n"
                + "    if (!U1STAbits.URXDA) return -1;   /* nothing has arrived */\n"
                + "    return (int) (U1RXREG & 0xFF);\n"
                + "}\n");
        // SPI master, mode 0, MSB first
        piece("spiOpen spiTransfer", "",
                "/* ---- SPI master, mode 0, most significant bit first: clock = peripheral clock / (2 * (SPIxBRG + 1)) */\n"
                + "static void spiOpen(unsigned long hz) {\n"
                + "    unsigned long brg = RT_PBCLK / (2 * hz);\n"
                + "    brg = brg > 0 ? brg - 1 : 0;\n"
                + "    RT_SPI_PINS();\n"
                + "    RT_SPICON = 0;\n"
                + "    (void) RT_SPIBUF;\n"
                + "    RT_SPIBRG = brg > 511UL ? 511UL : brg;\n"
                + "    RT_SPICONbits.MSTEN = 1;\n"
                + "    RT_SPICONbits.CKE = 1;      /* mode 0: clock idles low, data changes on the falling edge */\n"
                + "    RT_SPICONbits.ON = 1;\n"
                + "}\n"
                + "static int spiTransfer(uint8_t b) {\n"
                + "    RT_SPIBUF = b;\n"
                + "    while (!RT_SPISTATbits.SPIRBF) {\n"
                + "    }\n"
                + "    return (int) (RT_SPIBUF & 0xFF);\n"
                + "}\n");
        // the network under MQTT: a WiFi module with AT firmware on UART2
        piece("rt_net_join rt_net_connect rt_net_write rt_net_read", "millis delay",
                "/* ---- the network under MQTT: a WiFi module with AT firmware (ESP8266 or ESP32) on UART2, 115200 baud.\n"
                + "   Wire the module's RX to the chip's UART2 TX, its TX to UART2 RX, and give it its own 3.3 V supply. */\n"
                + "#define RT_MQTT_CLIENT \"evia-paradigma\"\n"
                + "#define RT_AT_RING 512\n"
                + "\n"
                + "static unsigned char rt_at_ring[RT_AT_RING];\n"
                + "static unsigned int rt_at_head = 0, rt_at_tail = 0;\n"
                + "static int rt_at_pending = 0;           /* bytes of the message the module is still sending */\n"
                + "static char rt_at_line[64];\n"
                + "static int rt_at_fill = 0;\n"
                + "static int rt_at_started = 0;\n"
                + "\n"
                + "static void rt_at_begin(void) {\n"
                + "    unsigned long brg = (RT_PBCLK / 4 + 115200UL / 2) / 115200UL;\n"
                + "    brg = brg > 0 ? brg - 1 : 0;\n"
                + "    RT_AT_PINS();\n"
                + "    U2MODE = 0;\n"
                + "    U2STA = 0;\n"
                + "    U2BRG = brg > 65535UL ? 65535UL : brg;\n"
                + "    U2MODEbits.BRGH = 1;\n"
                + "    U2MODEbits.ON = 1;\n"
                + "    U2STAbits.UTXEN = 1;\n"
                + "    U2STAbits.URXEN = 1;\n"
                + "    rt_at_started = 1;\n"
                + "}\n"
                + "\n"
                + "static void rt_at_putc(char c) {\n"
                + "    while (U2STAbits.UTXBF) {\n"
                + "    }\n"
                + "    U2TXREG = (unsigned char) c;\n"
                + "}\n"
                + "\n"
                + "static void rt_at_send(const char *s) {\n"
                + "    while (*s) rt_at_putc(*s++);\n"
                + "}\n"
                + "\n"
                + "/* A whole number 0..99999 as text (printf is far too big for this chip). */\n"
                + "static void rt_at_num(char *p, int v) {\n"
                + "    char t[8];\n"
                + "    int n = 0;\n"
                + "    if (v <= 0) {\n"
                + "        *p++ = '0';\n"
                + "        *p = 0;\n"
                + "        return;\n"
                + "    }\n"
                + "    while (v > 0 && n < (int) sizeof t) {\n"
                + "        t[n++] = (char) ('0' + v % 10);\n"
                + "        v /= 10;\n"
                + "    }\n"
                + "    while (n) *p++ = t[--n];\n"
                + "    *p = 0;\n"
                + "}\n"
                + "\n"
                + "static int rt_at_getc(void) {\n"
                + "    if (U2STAbits.OERR) U2STAbits.OERR = 0;      /* the module ran ahead: start again */\n"
                + "    if (!U2STAbits.URXDA) return -1;\n"
                + "    return (int) (U2RXREG & 0xFF);\n"
                + "}\n"
                + "\n"
                + "/* Keeps the bytes of +IPD messages, and collects the module's answers line by line.\n"
                + "   Returns 1 when the line now holds a complete answer. */\n"
                + "static int rt_at_step(void) {\n"
                + "    int c = rt_at_getc();\n"
                + "    if (c < 0) return 0;\n"
                + "    if (rt_at_pending > 0) {\n"
                + "        unsigned int next = (rt_at_head + 1) % RT_AT_RING;\n"
                + "        if (next != rt_at_tail) {\n"
                + "            rt_at_ring[rt_at_head] = (unsigned char) c;\n"
                + "            rt_at_head = next;\n"
                + "        }\n"
                + "        rt_at_pending--;\n"
                + "        return 0;\n"
                + "    }\n"
                + "    if (c == '\\n' || c == '\\r') {\n"
                + "        int had = rt_at_fill;\n"
                + "        rt_at_line[rt_at_fill] = 0;\n"
                + "        rt_at_fill = 0;\n"
                + "        return had > 0;\n"
                + "    }\n"
                + "    if (rt_at_fill < (int) sizeof rt_at_line - 1) rt_at_line[rt_at_fill++] = (char) c;\n"
                + "    rt_at_line[rt_at_fill] = 0;\n"
                + "    if (c == ':' && strncmp(rt_at_line, \"+IPD,\", 5) == 0) {   /* +IPD,<length>: then the bytes */\n"
                + "        rt_at_pending = atoi(rt_at_line + 5);\n"
                + "        rt_at_fill = 0;\n"
                + "        rt_at_line[0] = 0;\n"
                + "    }\n"
                + "    if (c == '>' && rt_at_fill == 1) return 1;                /* the module is waiting for the data */\n"
                + "    return 0;\n"
                + "}\n"
                + "\n"
                + "/* Waits for a line that holds {@code want}; 0 if \"ERROR\" or \"FAIL\" comes first, or the time runs out. */\n"
                + "static int rt_at_wait(const char *want, unsigned long ms) {\n"
                + "    unsigned long start = millis();\n"
                + "    while (millis() - start < ms) {\n"
                + "        if (!rt_at_step()) continue;\n"
                + "        if (strstr(rt_at_line, want)) return 1;\n"
                + "        if (strstr(rt_at_line, \"ERROR\") || strstr(rt_at_line, \"FAIL\")) return 0;\n"
                + "    }\n"
                + "    return 0;\n"
                + "}\n"
                + "\n"
                + "static int rt_at_cmd(const char *cmd, const char *want, unsigned long ms) {\n"
                + "    rt_at_send(cmd);\n"
                + "    rt_at_send(\"\\r\\n\");\n"
                + "    return rt_at_wait(want, ms);\n"
                + "}\n"
                + "\n"
                + "static int rt_net_join(const char *network, const char *password) {\n"
                + "    char cmd[160];\n"
                + "    if (!rt_at_started) {\n"
                + "        rt_at_begin();\n"
                + "        delay(500);\n"
                + "    }\n"
                + "    rt_at_cmd(\"AT\", \"OK\", 2000);\n"
                + "    if (!rt_at_cmd(\"AT+CWMODE=1\", \"OK\", 2000)) return 0;\n"
                + "    strcpy(cmd, \"AT+CWJAP=\\\"\");\n"
                + "    strncat(cmd, network, 64);\n"
                + "    strcat(cmd, \"\\\",\\\"\");\n"
                + "    strncat(cmd, password, 64);\n"
                + "    strcat(cmd, \"\\\"\");\n"
                + "    if (!rt_at_cmd(cmd, \"OK\", 20000)) return 0;      /* already joined answers OK too */\n"
                + "    return 1;\n"
                + "}\n"
                + "\n"
                + "static int rt_net_connect(const char *host, int port) {\n"
                + "    char cmd[160], num[12];\n"
                + "    rt_at_cmd(\"AT+CIPMUX=0\", \"OK\", 2000);\n"
                + "    rt_at_cmd(\"AT+CIPCLOSE\", \"OK\", 2000);\n"
                + "    strcpy(cmd, \"AT+CIPSTART=\\\"TCP\\\",\\\"\");\n"
                + "    strncat(cmd, host, 96);\n"
                + "    strcat(cmd, \"\\\",\");\n"
                + "    rt_at_num(num, port);\n"
                + "    strcat(cmd, num);\n"
                + "    rt_at_head = rt_at_tail = 0;\n"
                + "    rt_at_pending = 0;\n"
                + "    return rt_at_cmd(cmd, \"OK\", 10000);\n"
                + "}\n"
                + "\n"
                + "static int rt_net_write(const unsigned char *p, int n) {\n"
                + "    char cmd[32];\n"
                + "    int i;\n"
                + "    strcpy(cmd, \"AT+CIPSEND=\");\n"
                + "    rt_at_num(cmd + strlen(cmd), n);\n"
                + "    if (!rt_at_cmd(cmd, \">\", 5000)) return 0;\n"
                + "    for (i = 0; i < n; i++) rt_at_putc((char) p[i]);\n"
                + "    if (!rt_at_wait(\"SEND OK\", 10000)) return 0;\n"
                + "    return n;\n"
                + "}\n"
                + "\n"
                + "/* Up to n bytes of the connection; waits up to ms milliseconds for the first one. */\n"
                + "static int rt_net_read(unsigned char *p, int n, unsigned long ms) {\n"
                + "    unsigned long start = millis();\n"
                + "    int got = 0;\n"
                + "    while (got < n) {\n"
                + "        if (rt_at_tail != rt_at_head) {\n"
                + "            p[got++] = rt_at_ring[rt_at_tail];\n"
                + "            rt_at_tail = (rt_at_tail + 1) % RT_AT_RING;\n"
                + "            start = millis();\n"
                + "            continue;\n"
                + "        }\n"
                + "        rt_at_step();\n"
                + "        if (rt_at_tail != rt_at_head) continue;\n"
                + "        if (millis() - start >= ms) break;\n"
                + "    }\n"
                + "    return got;\n"
                + "}\n");
        // MQTT 3.1.1, quality of service 0
        piece("mqttConnect mqttPublish mqttPublishNum mqttSubscribe mqttHas mqttRead rt_mq_poll",
                "rt_net_join rt_fmt rt_parse_num",
                "/* ---- MQTT 3.1.1, quality of service 0: connect, publish, subscribe, read.\n"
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
                + "}\n");
        // I2C1 master
        piece("i2cOpen i2cWrite i2cRead", "",
                "/* ---- I2C master (I2C1); a device that does not answer reads as -1 */\n"
                + "static void i2cOpen(unsigned long hz) {\n"
                + "    /* clock = 1 / (2 * (I2C1BRG + 2) / peripheral clock + 104 ns) */\n"
                + "    unsigned long brg = RT_PBCLK / (2 * hz);\n"
                + "    brg = brg > 5 ? brg - (RT_PBCLK / 1000000UL) * 104UL / 1000UL - 2 : 2;\n"
                + "    RT_I2C_PINS();\n"
                + "    I2C1CON = 0;\n"
                + "    I2C1STAT = 0;\n"
                + "    I2C1BRG = brg > 4095UL ? 4095UL : brg;\n"
                + "    I2C1CONbits.ON = 1;\n"
                + "}\n"
                + "\n"
                + "/* Waits until the bus is idle; 0 if it never is (stuck low). */\n"
                + "static int rt_i2c_wait(void) {\n"
                + "    unsigned long n = 400000UL;\n"
                + "    while (((I2C1CON & 0x1F) || I2C1STATbits.TRSTAT) && --n) {\n"
                + "    }\n"
                + "    return n != 0;\n"
                + "}\n"
                + "\n"
                + "static int rt_i2c_send(uint8_t b) {\n"
                + "    I2C1TRN = b;\n"
                + "    return rt_i2c_wait() && !I2C1STATbits.ACKSTAT;\n"
                + "}\n"
                + "\n"
                + "static void rt_i2c_stop(void) {\n"
                + "    I2C1STATbits.BCL = 0;\n"
                + "    I2C1CONbits.PEN = 1;\n"
                + "    rt_i2c_wait();\n"
                + "}\n"
                + "\n"
                + "/* START, the device's address for writing and the register; 0 if the device does not answer. */\n"
                + "static int rt_i2c_select(uint8_t addr, uint8_t reg) {\n"
                + "    if (!rt_i2c_wait()) return 0;\n"
                + "    I2C1CONbits.SEN = 1;\n"
                + "    return rt_i2c_wait() && rt_i2c_send((uint8_t) (addr << 1)) && rt_i2c_send(reg);\n"
                + "}\n"
                + "\n"
                + "static void i2cWrite(uint8_t addr, uint8_t reg, uint8_t value) {\n"
                + "    if (rt_i2c_select(addr, reg)) rt_i2c_send(value);\n"
                + "    rt_i2c_stop();\n"
                + "}\n"
                + "\n"
                + "static int i2cRead(uint8_t addr, uint8_t reg) {\n"
                + "    int value = -1;\n"
                + "    if (rt_i2c_select(addr, reg)) {\n"
                + "        I2C1CONbits.RSEN = 1;\n"
                + "        if (rt_i2c_wait() && rt_i2c_send((uint8_t) ((addr << 1) | 1))) {\n"
                + "            unsigned long n = 400000UL;\n"
                + "            I2C1CONbits.RCEN = 1;\n"
                + "            while (!I2C1STATbits.RBF && --n) {\n"
                + "            }\n"
                + "            if (n) {\n"
                + "                value = (int) (I2C1RCV & 0xFF);\n"
                + "                I2C1CONbits.ACKDT = 1;   /* the last byte: NACK */\n"
                + "                I2C1CONbits.ACKEN = 1;\n"
                + "                rt_i2c_wait();\n"
                + "            }\n"
                + "        }\n"
                + "    }\n"
                + "    rt_i2c_stop();\n"
                + "    return value;\n"
                + "}\n");
    }

    /** The header: device configuration, the clock and the pin table of one board. */
    static String head(Board b, String used) {
        // Bare metal is the default: the same header as head with eth false.
        return head(b, used, false);
    }

    /** The header, for a Harmony project when {@code eth} is set, else for bare metal. */
    static String head(Board b, String used, boolean eth) {
        // The pin names that head will define. A HashSet ignores repeats, so a pin used many times
        // gets one #define.
        Set<String> names = new HashSet<>();
        // Scans the used text together with b.led, so a pin name in b.led is defined even when the
        // program never mentions it; LED_BUILTIN below expands to b.led as written.
        Matcher m = PIN_NAME.matcher(used + " " + b.led);
        while (m.find()) names.add(m.group(1));
        // The header is appended in order: the platform part, the common constants, the pin
        // numbers, then the routing macros.
        StringBuilder s = new StringBuilder();
        if (eth) {
            // Harmony: the project's own files configure the device and the clock
            s.append("/* An application for an MPLAB X Harmony project: the device configuration, the clock and main()\n"
                    + "   belong to the project's own files, and MQTT goes through its TCP/IP stack.\n"
                    + "   Add this file to the project and call app_run() from main() in place of its idle loop. */\n"
                    + "#include \"definitions.h\"\n"
                    + "#include <cp0defs.h>\n"
                    + "#include <math.h>\n"
                    + "#include <stdint.h>\n"
                    + "#include <stdlib.h>\n"
                    + "#include <string.h>\n"
                    + "\n"
                    + "#define RT_PUMP() SYS_Tasks()      /* keeps the TCP/IP stack running while the program waits */\n"
                    + "\n"
                    + "#ifndef RT_SYSCLK\n"
                    + "#  if defined(CPU_CLOCK_FREQUENCY)\n"
                    + "#    define RT_SYSCLK CPU_CLOCK_FREQUENCY\n"
                    + "#  else\n"
                    + "#    define RT_SYSCLK 80000000UL    /* the Ethernet Starter Kit II runs at 80 MHz */\n"
                    + "#  endif\n"
                    + "#endif\n"
                    + "#ifndef RT_PBCLK\n"
                    + "#  if defined(PERIPHERAL_CLOCK_FREQUENCY)\n"
                    + "#    define RT_PBCLK PERIPHERAL_CLOCK_FREQUENCY\n"
                    + "#  else\n"
                    + "#    define RT_PBCLK RT_SYSCLK\n"
                    + "#  endif\n"
                    + "#endif\n"
                    + "#define RT_FAMILY ").append(b.family).append('\n');
        } else {
            s.append("#include <xc.h>\n"
                    + "#include <cp0defs.h>\n"
                    + "#include <math.h>\n"
                    + "#include <stdint.h>\n"
                    + "#include <stdlib.h>\n"
                    + "#include <string.h>\n"
                    + "\n"
                    + "/* ---- device configuration: the internal 8 MHz oscillator, divided by 2, times 15, divided by 2\n"
                    + "   gives a 30 MHz system clock; the peripheral clock is the same (no crystal needed) */\n"
                    + "#pragma config FNOSC = FRCPLL\n"
                    + "#pragma config FPLLIDIV = DIV_2\n"
                    + "#pragma config FPLLMUL = MUL_15\n"
                    + "#pragma config FPLLODIV = DIV_2\n"
                    + "#pragma config FPBDIV = DIV_1\n"
                    + "#pragma config POSCMOD = OFF\n"
                    + "#pragma config FSOSCEN = OFF\n"
                    + "#pragma config IESO = OFF\n"
                    + "#pragma config OSCIOFNC = OFF\n"
                    + "#pragma config FCKSM = CSDCMD\n"
                    + "#pragma config FWDTEN = OFF\n");
            // Only family 1 gets JTAGEN, IOL1WAY and PMDL1WAY. With IOL1WAY off, IOLOCK can be
            // cleared again after it was set, which rt_pps needs each time a pin is rerouted, for
            // example on every PWM start in rt_oc_route.
            if (b.family == 1) s.append("#pragma config JTAGEN = OFF\n"
                    + "#pragma config IOL1WAY = OFF\n"
                    + "#pragma config PMDL1WAY = OFF\n");
            // The bare-metal clocks. millis counts 30000000 / 2000 = 15000 core ticks per
            // millisecond. rt_uart_start gets U1BRG = (30000000 / 4 + 57600) / 115200 - 1 = 65 - 1
            // = 64, which is 30000000 / (4 * 65) ≈ 115385 baud. RT_PUMP does nothing here, so
            // delay only waits.
            s.append("\n"
                + "#define RT_SYSCLK 30000000UL\n"
                + "#define RT_PBCLK 30000000UL\n"
                + "#define RT_PUMP() (void) 0\n"
                + "#define RT_FAMILY ").append(b.family).append('\n');
        }
        // Common to both builds. rt_text is the string type the print, input and error functions
        // take, and RT_TEXT leaves a literal unchanged. INPUT, OUTPUT and INPUT_PULLUP are the
        // mode values pinMode compares against.
        s.append("\n"
                + "#define RT_TEXT(s) s\n"
                + "typedef const char *rt_text;\n"
                + "\n"
                + "/* Arduino's names, so the program reads the same as the sketch */\n"
                + "#define HIGH 1\n"
                + "#define LOW 0\n"
                + "#define INPUT 0\n"
                + "#define OUTPUT 1\n"
                + "#define INPUT_PULLUP 2\n");
        // b.led is written as is. When it is a pin name such as RB5, the C compiler needs a
        // #define for that name, which the pin loop below writes because b.led was scanned with
        // the program.
        s.append("#define LED_BUILTIN ").append(b.led)
                .append("   /* the LED of this board: change it to the pin of yours */\n");
        // The loops below compute the numbering described here: RB5 is 1 * 16 + 5 = 21, and the
        // runtime gets port 1 and bit 5 back with pin >> 4 and pin & 15.
        s.append("\n/* Pins are numbered 16 * port + bit: RA0 = 0 ... RA15 = 15, RB0 = 16 ... RG15 = 111. "
                + "A0 ... A15 are the analog inputs AN0 ... AN15. */\n");
        // Ports A to G in order, so the defines come out sorted by number whatever order the names
        // were found in.
        for (char port = 'A'; port <= 'G'; port++) {
            // Only bits 0 to 15 exist per port, so a matched name such as RB20 is never defined.
            for (int bit = 0; bit < 16; bit++) {
                // pin(port, bit) rebuilds a name as R, port letter and bit with no leading zero,
                // so only names written that way match; RB05 in the text would not define RB5.
                if (names.contains(pin(port, bit))) {
                    // Example: RG15 gives 6 * 16 + 15 = 111, the highest port pin number.
                    s.append("#define ").append(pin(port, bit)).append(' ').append((port - 'A') * 16 + bit).append('\n');
                }
            }
        }
        // RT_AN0 is 256, above the highest port pin 111, so one int carries both kinds. pinMode
        // and analogWrite map numbers from 256 up through rt_an_pin, while digitalWrite and
        // digitalRead ignore them. It is always written because runtime code compares against it
        // whatever names were found.
        s.append("#define RT_AN0 256\n");
        // An alias A<i> is written only when that name was seen. A3 becomes (RT_AN0 + 3) = 259,
        // and analogRead takes 259 - 256 = channel 3.
        for (int i = 0; i < 16; i++) if (names.contains("A" + i)) s.append("#define A").append(i).append(" (RT_AN0 + ").append(i).append(")\n");
        s.append('\n');
        // Family 1 routes peripherals through pin select. rt_pps(1) runs the SYSKEY sequence and
        // clears IOLOCK; rt_pps(0) sets IOLOCK and writes SYSKEY again. Every route register write
        // sits between those two calls, in each *_PINS macro and in rt_oc_route. Each macro also
        // makes its pins digital and sets their directions: RX and SDI as inputs, TX, SDO and SCK
        // as outputs. RT_I2C_PINS is empty on both families.
        if (b.family == 1) {
            // peripheral pin select: the pins are routed in software
            s.append("/* ---- peripheral pin select: UART1 RX = RB13, TX = RB3; SPI1 SDI = RA1, SDO = RA4, SCK = RB14;\n"
                    + "   I2C1 SCL = RB8, SDA = RB9 (fixed pins) */\n"
                    + "static inline void rt_pps(int unlock) {\n"
                    + "    if (unlock) {\n"
                    + "        SYSKEY = 0;\n"
                    + "        SYSKEY = 0xAA996655;\n"
                    + "        SYSKEY = 0x556699AA;\n"
                    + "        CFGCONbits.IOLOCK = 0;\n"
                    + "    } else {\n"
                    + "        CFGCONbits.IOLOCK = 1;\n"
                    + "        SYSKEY = 0x33333333;\n"
                    + "    }\n"
                    + "}\n"
                    + "#define RT_UART_PINS() do { rt_pps(1); U1RXR = 3; RPB3R = 1; rt_pps(0); \\\n"
                    + "    ANSELBCLR = (1UL << 13) | (1UL << 3); TRISBSET = 1UL << 13; TRISBCLR = 1UL << 3; } while (0)\n"
                    + "/* UART2 (the WiFi module): RX = RB5, TX = RB1 */\n"
                    + "#define RT_AT_PINS() do { rt_pps(1); U2RXR = 1; RPB1R = 2; rt_pps(0); \\\n"
                    + "    ANSELBCLR = (1UL << 5) | (1UL << 1); TRISBSET = 1UL << 5; TRISBCLR = 1UL << 1; } while (0)\n"
                    + "#define RT_SPI_PINS() do { rt_pps(1); SDI1R = 0; RPA4R = 3; rt_pps(0); \\\n"
                    + "    ANSELACLR = 1UL << 1; ANSELBCLR = 1UL << 14; TRISASET = 1UL << 1; TRISACLR = 1UL << 4; \\\n"
                    + "    TRISBCLR = 1UL << 14; } while (0)\n"
                    + "#define RT_I2C_PINS() do { } while (0)\n"
                    + "#define RT_SPICON SPI1CON\n"
                    + "#define RT_SPICONbits SPI1CONbits\n"
                    + "#define RT_SPISTATbits SPI1STATbits\n"
                    + "#define RT_SPIBRG SPI1BRG\n"
                    + "#define RT_SPIBUF SPI1BUF\n");
        } else {
            // fixed pins; the UART1 TX and the I2C1 pins depend on the package
            String tx = b.pkg == 'H' && b.family == 3 ? "3" : "8";
            // Other families use fixed pins. tx is 3 only for pkg 'H' with family 3, otherwise 8.
            // It goes into both this comment and RT_UART_PINS, so the two agree. The I2C pins
            // depend only on pkg 'L', and since RT_I2C_PINS is empty they appear only in this
            // comment.
            s.append("/* ---- fixed pins: UART1 RX = RF2, TX = RF").append(tx)
                    .append("; SPI2 SDI = RG7, SDO = RG8, SCK = RG6; I2C1 ")
                    .append(b.pkg == 'L' ? "SCL = RA14, SDA = RA15" : "SCL = RG2, SDA = RG3")
                    .append(" */\n");
            // RT_UART_PINS sets only directions: RF2 in, RF<tx> out, through the TRISF SET and CLR
            // twins. rt_begin has already made the analog pins digital with AD1PCFG = 0xFFFF
            // before it calls this macro.
            s.append("#define RT_UART_PINS() do { TRISFSET = 1UL << 2; TRISFCLR = 1UL << ").append(tx).append("; } while (0)\n");
            // UART2 pins for the WiFi module. RT_AT_PINS is used only by rt_at_begin, which
            // rt_net_join calls the first time it runs.
            s.append("/* UART2 (the WiFi module): RX = RF4, TX = RF5 */\n");
            // RF4 becomes an input for the module's transmit line, and RF5 an output for its
            // receive line.
            s.append("#define RT_AT_PINS() do { TRISFSET = 1UL << 4; TRISFCLR = 1UL << 5; } while (0)\n");
            // SPI2 on these chips: RG7 in, RG6 and RG8 out. The RT_SPI* aliases let spiOpen and
            // spiTransfer use SPI2 here and SPI1 on pin select chips. Divider example at 30 MHz: 1
            // MHz gives brg = 30000000 / 2000000 - 1 = 14, a clock of 30000000 / (2 * 15) = 1 MHz.
            s.append("#define RT_SPI_PINS() do { TRISGSET = 1UL << 7; TRISGCLR = (1UL << 6) | (1UL << 8); } while (0)\n"
                + "#define RT_I2C_PINS() do { } while (0)\n"
                + "#define RT_SPICON SPI2CON\n"
                + "#define RT_SPICONbits SPI2CONbits\n"
                + "#define RT_SPISTATbits SPI2STATbits\n"
                + "#define RT_SPIBRG SPI2BRG\n"
                + "#define RT_SPIBUF SPI2BUF\n");
        }
        // The finished header; source passes it as the header argument of the second
        // EmbeddedRuntime.assemble call.
        return s.toString();
    }

    /** The finished bare-metal C source for {@code program} on board {@code b}. */
    static String source(Board b, String program) { return source(b, program, false); }

    /** Whether the project builds on Harmony: the MQTT calls and Ethernet selected. */
    static boolean harmony(String program, boolean ethernetSetting) {
        // Harmony applies only when both hold. A program whose text lacks mqttConnect stays bare
        // metal even with Ethernet selected, and MQTT without the setting uses the WiFi module
        // network piece. The test is a plain substring search, so the name anywhere in the program
        // text counts.
        return ethernetSetting && program.contains("mqttConnect");
    }

    /**
     * Builds the source for bare metal or for Harmony; eth comes in as the Ethernet setting and is
     * narrowed by harmony before anything else uses it.
     */
    static String source(Board b, String program, boolean eth) {
        // From here on eth means a Harmony build, and it selects both the snippet map and the
        // header branch.
        eth = harmony(program, eth);
        // Bare metal uses PIECES itself, since nothing below changes it.
        Map<String, EmbeddedRuntime.Piece> pieces = PIECES;
        if (eth) {
            // A copy, so PIECES keeps the WiFi network snippet for later bare-metal builds.
            pieces = new LinkedHashMap<>(PIECES);
            // ETHERNET's snippet is registered with the same defines list as the WiFi network
            // snippet. putAll overwrites an entry with an equal key in place, keeping its position
            // in the LinkedHashMap order.
            pieces.putAll(ETHERNET);
        }
        // The title drops the first two characters of b.pic and names the kind of build; both
        // assemble calls get the same title.
        String title = eth ? "PIC32 " + b.pic.substring(2) + " on Harmony"
                : "bare-metal PIC32 " + b.pic.substring(2);
        // First pass, with an empty header. Its result is scanned only for pin names, because the
        // runtime snippets use names of their own, such as RA0, RB0 and RB15 in rt_an_pin and
        // rt_oc_of, that need #defines even when the program never mentions them.
        String body = EmbeddedRuntime.assemble(title, "", pieces, program);
        // Second pass, with the real header. head scans the program plus the first result, so when
        // the assembled text includes rt_an_pin, RA0 = 0 and RB0 = 16 are defined even if the
        // program names neither.
        return EmbeddedRuntime.assemble(title, head(b, program + body, eth), pieces, program);
    }

    /**
     * MQTT under Harmony: the chip's Ethernet port through the TCP/IP stack. These network
     * pieces take the place of the WiFi module's ones.
     */
    private static final Map<String, EmbeddedRuntime.Piece> ETHERNET = new LinkedHashMap<>();
    static {
        // Registers the Harmony network snippet under the same four names as the WiFi one; it
        // needs only millis because it never calls delay. rt_net_join ignores the network name and
        // password, takes the "eth0" handle or the first interface, and runs SYS_Tasks for up to
        // 30 s until the link is up and an address is set. rt_net_connect closes any earlier
        // socket, reads host as an IPv4 address or resolves it by DNS within 10 s, then waits up
        // to 15 s for the connection. rt_net_write puts as much as the socket has room for and
        // stops after 5 s without progress. rt_net_read also returns early when the connection
        // drops.
        EmbeddedRuntime.piece(ETHERNET, "rt_net_join rt_net_connect rt_net_write rt_net_read", "millis",
                "/* ---- the network under MQTT: the chip's Ethernet port through Harmony's TCP/IP stack.\n"
                + "   The address comes from DHCP, so MQTT Connect's network name and password are not used here. */\n"
                + "#define RT_MQTT_CLIENT \"evia-paradigma\"\n"
                + "\n"
                + "static TCP_SOCKET rt_sock = INVALID_SOCKET;\n"
                + "\n"
                + "/* Waits for the cable and for an address from DHCP. */\n"
                + "static int rt_net_join(const char *network, const char *password) {\n"
                + "    TCPIP_NET_HANDLE net = TCPIP_STACK_NetHandleGet(\"eth0\");\n"
                + "    unsigned long start = millis();\n"
                + "    (void) network;\n"
                + "    (void) password;\n"
                + "    if (net == 0) net = TCPIP_STACK_IndexToNet(0);\n"
                + "    while (millis() - start < 30000UL) {\n"
                + "        SYS_Tasks();\n"
                + "        if (TCPIP_STACK_NetIsLinked(net) && TCPIP_STACK_NetAddress(net) != 0) return 1;\n"
                + "    }\n"
                + "    return 0;                      /* no cable, or no answer from DHCP */\n"
                + "}\n"
                + "\n"
                + "static int rt_net_connect(const char *host, int port) {\n"
                + "    IP_MULTI_ADDRESS addr;\n"
                + "    unsigned long start;\n"
                + "    if (rt_sock != INVALID_SOCKET) {\n"
                + "        TCPIP_TCP_Close(rt_sock);\n"
                + "        rt_sock = INVALID_SOCKET;\n"
                + "    }\n"
                + "    if (!TCPIP_Helper_StringToIPAddress(host, &addr.v4Add)) {    /* a name, so ask the DNS */\n"
                + "        if (TCPIP_DNS_Resolve(host, TCPIP_DNS_TYPE_A) != TCPIP_DNS_RES_OK) return 0;\n"
                + "        start = millis();\n"
                + "        while (TCPIP_DNS_IsResolved(host, &addr, IP_ADDRESS_TYPE_IPV4) == TCPIP_DNS_RES_PENDING) {\n"
                + "            SYS_Tasks();\n"
                + "            if (millis() - start > 10000UL) return 0;\n"
                + "        }\n"
                + "    }\n"
                + "    rt_sock = TCPIP_TCP_ClientOpen(IP_ADDRESS_TYPE_IPV4, (uint16_t) port, &addr);\n"
                + "    if (rt_sock == INVALID_SOCKET) return 0;\n"
                + "    start = millis();\n"
                + "    while (!TCPIP_TCP_IsConnected(rt_sock)) {\n"
                + "        SYS_Tasks();\n"
                + "        if (millis() - start > 15000UL) {\n"
                + "            TCPIP_TCP_Close(rt_sock);\n"
                + "            rt_sock = INVALID_SOCKET;\n"
                + "            return 0;\n"
                + "        }\n"
                + "    }\n"
                + "    return 1;\n"
                + "}\n"
                + "\n"
                + "static int rt_net_write(const unsigned char *p, int n) {\n"
                + "    int done = 0;\n"
                + "    unsigned long start = millis();\n"
                + "    if (rt_sock == INVALID_SOCKET) return 0;\n"
                + "    while (done < n) {\n"
                + "        uint16_t room = TCPIP_TCP_PutIsReady(rt_sock);\n"
                + "        if (room > 0) {\n"
                + "            uint16_t want = (uint16_t) (n - done);\n"
                + "            uint16_t put = TCPIP_TCP_ArrayPut(rt_sock, p + done, room < want ? room : want);\n"
                + "            done += put;\n"
                + "            start = millis();\n"
                + "        }\n"
                + "        SYS_Tasks();\n"
                + "        if (millis() - start > 5000UL) break;\n"
                + "        if (!TCPIP_TCP_IsConnected(rt_sock)) break;\n"
                + "    }\n"
                + "    TCPIP_TCP_Flush(rt_sock);\n"
                + "    return done;\n"
                + "}\n"
                + "\n"
                + "/* Up to n bytes; waits up to ms milliseconds for the first one. */\n"
                + "static int rt_net_read(unsigned char *p, int n, unsigned long ms) {\n"
                + "    int got = 0;\n"
                + "    unsigned long start = millis();\n"
                + "    if (rt_sock == INVALID_SOCKET) return 0;\n"
                + "    while (got < n) {\n"
                + "        if (TCPIP_TCP_GetIsReady(rt_sock) > 0) {\n"
                + "            got += (int) TCPIP_TCP_ArrayGet(rt_sock, p + got, (uint16_t) (n - got));\n"
                + "            start = millis();\n"
                + "            continue;\n"
                + "        }\n"
                + "        SYS_Tasks();\n"
                + "        if (millis() - start >= ms) break;\n"
                + "        if (!TCPIP_TCP_IsConnected(rt_sock)) break;\n"
                + "    }\n"
                + "    return got;\n"
                + "}\n");
    }
}
