package evia.paradigma;

import java.util.List;
import java.util.Locale;
import java.util.function.Supplier;

/**
 * The supported target boards: Arduino AVR, ESP32, PIC32, STM32 and FPGA boards.
 */
enum Board {
    /**
     * AVR boards give the fqbn, the avr-gcc -mmcu value and the avrdude programmer with its baud
     * rate as one string. Leonardo and Micro use avr109 at 57600, Mega uses wiring.
     */
    UNO("Arduino Uno", "arduino:avr:uno", "atmega328p", "arduino -b 115200"),
    NANO("Arduino Nano", "arduino:avr:nano:cpu=atmega328", "atmega328p", "arduino -b 115200"),
    MEGA("Arduino Mega 2560", "arduino:avr:mega:cpu=atmega2560", "atmega2560", "wiring -b 115200"),
    LEONARDO("Arduino Leonardo", "arduino:avr:leonardo", "atmega32u4", "avr109 -b 57600"),
    MICRO("Arduino Micro", "arduino:avr:micro", "atmega32u4", "avr109 -b 57600"),
    PRO_MINI("Arduino Pro Mini (5 V, 16 MHz)", "arduino:avr:pro:cpu=16MHzatmega328",
        "atmega328p", "arduino -b 57600"),
    /**
     * ESP32 boards have no mcu or programmer, so isAvr is false. They are recognised by the
     * "esp32:" fqbn prefix instead.
     */
    ESP32("ESP32", "esp32:esp32:esp32", null, null),
    ESP32_S2("ESP32-S2", "esp32:esp32:esp32s2", null, null),
    ESP32_S3("ESP32-S3", "esp32:esp32:esp32s3", null, null),
    ESP32_C3("ESP32-C3", "esp32:esp32:esp32c3", null, null),
    ESP32_C6("ESP32-C6", "esp32:esp32:esp32c6", null, null),
    ESP32_H2("ESP32-H2", "esp32:esp32:esp32h2", null, null),
    // PIC32: processor, family, package letter and LED pin.
    PIC32MX150F128B("PIC32MX150F128B (28 pins)", "32MX150F128B", 1, 'B', "RB2"),
    PIC32MX250F128B("PIC32MX250F128B (chipKIT DP32)", "32MX250F128B", 1, 'B', "RB2"),
    PIC32MX270F256B("PIC32MX270F256B (28 pins)", "32MX270F256B", 1, 'B', "RB2"),
    PIC32MX320F128H("PIC32MX320F128H (chipKIT Uno32)", "32MX320F128H", 3, 'H', "RF0"),
    PIC32MX340F512H("PIC32MX340F512H (chipKIT uC32)", "32MX340F512H", 3, 'H', "RF0"),
    PIC32MX440F256H("PIC32MX440F256H (64 pins)", "32MX440F256H", 3, 'H', "RF0"),
    PIC32MX460F512L("PIC32MX460F512L (Cerebot MX4cK)", "32MX460F512L", 3, 'L', "RB10"),
    PIC32MX695F512L("PIC32MX695F512L (chipKIT WF32)", "32MX695F512L", 5, 'L', "RF0"),
    PIC32MX795F512L("PIC32MX795F512L (chipKIT Max32)", "32MX795F512L", 5, 'L', "RC1"),
    /**
     * Same processor as PIC32MX795F512L; only the display name and LED pin differ.
     */
    PIC32_ESK2("PIC32 Ethernet Starter Kit II (MX795F512L)", "32MX795F512L", 5, 'L', "RD0"),
    CHIPKIT_PRO_MX7("chipKIT Pro MX7 (MX795F512L)", "32MX795F512L", 5, 'L', "RG12"),
    // STM32 boards
    BLUEPILL_F103C8("Blue Pill (STM32F103C8)",
        "STMicroelectronics:stm32:GenF1:pnum=BLUEPILL_F103C8",
        new Stm32(Stm32.Family.F1, "STM32F103C8", 64, 20, 1, "PC13", true)),

    /**
     * Stm32 arguments are family, chip, flash KiB, RAM KiB, USART, LED pin and active-low LED. The
     * two pill boards use USART1 and an active-low LED on PC13.
     */
    BLACKPILL_F411CE("Black Pill (STM32F411CE)",
        "STMicroelectronics:stm32:GenF4:pnum=BLACKPILL_F411CE",
        new Stm32(Stm32.Family.F4, "STM32F411CE", 512, 128, 1, "PC13", true)),

    NUCLEO_F401RE("Nucleo-F401RE",
        "STMicroelectronics:stm32:Nucleo_64:pnum=NUCLEO_F401RE",
        new Stm32(Stm32.Family.F4, "STM32F401RE", 512, 96, 2, "PA5", false)),

    NUCLEO_F411RE("Nucleo-F411RE",
        "STMicroelectronics:stm32:Nucleo_64:pnum=NUCLEO_F411RE",
        new Stm32(Stm32.Family.F4, "STM32F411RE", 512, 128, 2, "PA5", false)),

    DISCO_F407VG("STM32F4DISCOVERY (STM32F407VG)",
        "STMicroelectronics:stm32:Disco:pnum=DISCO_F407VG",
        new Stm32(Stm32.Family.F407, "STM32F407VG", 1024, 128, 2, "PD12", false)),

    /**
     * The F429 shares the F407 family, so it gets the 168 MHz clock, the Cortex-M4 flags and the
     * stm32f4x OpenOCD config.
     */
    DISCO_F429ZI("32F429IDISCOVERY (STM32F429ZI)",
        "STMicroelectronics:stm32:Disco:pnum=DISCO_F429ZI",
        new Stm32(Stm32.Family.F407, "STM32F429ZI", 2048, 192, 1, "PG13", false)),

    /**
     * FPGA boards pass a method reference, so a spec is built only when fpga() is called.
     */
    NEXYS_A7_100T("Digilent Nexys A7-100T (Artix-7)", Fpga::nexysA7100T),
    ARTY_A7_35("Digilent Arty A7-35 (Artix-7)", Fpga::artyA7_35),
    ARTY_A7_100("Digilent Arty A7-100 (Artix-7)", Fpga::artyA7_100),
    BASYS3("Digilent Basys 3 (Artix-7)", Fpga::basys3),
    OLIMEX_GATEMATE("Olimex GateMateA1-EVB (GateMate)", Fpga::olimexGateMate),
    CCGM1A1_EVB("Cologne Chip GateMate A1 evaluation board", Fpga::cologneChipGateMate);

    final String display;
    final String fqbn;        // empty for PIC32 and FPGA boards
    final String mcu;         // avr-gcc -mmcu; null for non-AVR boards
    final String programmer;  // avrdude programmer and baud rate
    final String pic;         // XC32 -mprocessor; null for non-PIC32 boards
    /**
     * family and pkg are 0 on every non-PIC32 board.
     */
    final int family;
    final char pkg;
    final String led;         // on PIC32, a pin name such as "RB2"
    private final Supplier<Fpga.Spec> fpga;   // lazy
    final Stm32 stm32;        // null for non-STM32 boards

    /**
     * STM32 chip facts: family, chip name, flash and RAM in KiB, USART number,
     * LED pin and whether the LED is active-low.
     */
    record Stm32(Family family, String chip, int flashK, int ramK, int usart, String led, boolean ledLow) {

        enum Family {F1, F4, F407}

        boolean f1() {
            return family == Family.F1;
        }

        /** GCC CPU/FPU flags for this family. */
        List<String> cpuFlags() {
            // F4 and F407 both get the Cortex-M4 hard-float flags.
            return f1() ? List.of("-mcpu=cortex-m3", "-mthumb", "-mfloat-abi=soft")
                : List.of("-mcpu=cortex-m4", "-mthumb", "-mfpu=fpv4-sp-d16", "-mfloat-abi=hard");
        }

        /** OpenOCD target config for this family. */
        String openocdTarget() {
            return f1() ? "target/stm32f1x.cfg" : "target/stm32f4x.cfg";
        }

        /** System clock in Hz. */
        long sysclk() {
            // There is no default branch, so a new Family fails to compile until it has a clock
            // here.
            return switch (family) {
                case F1 -> 64_000_000L;
                case F4 -> 84_000_000L;
                case F407 -> 168_000_000L;
            };
        }
    }

    Board(String display, Supplier<Fpga.Spec> fpga) {
        this.display = display;
        this.fqbn = "";
        this.mcu = null;
        this.programmer = null;
        this.pic = null;
        this.family = 0;
        this.pkg = 0;
        this.led = null;
        this.fpga = fpga;
        this.stm32 = null;
    }

    Board(String display, String fqbn, String mcu, String programmer) {
        this.display = display;
        this.fqbn = fqbn;
        this.mcu = mcu;
        this.programmer = programmer;
        this.pic = null;
        this.family = 0;
        this.pkg = 0;
        this.led = null;
        this.fpga = null;
        this.stm32 = null;
    }

    /**
     * led is copied from the record so that board.led is set for STM32 just as for PIC32.
     */
    Board(String display, String fqbn, Stm32 stm32) {
        this.display = display;
        this.fqbn = fqbn;
        this.mcu = null;
        this.programmer = null;
        this.pic = null;
        this.family = 0;
        this.pkg = 0;
        this.led = stm32.led();
        this.fpga = null;
        this.stm32 = stm32;
    }

    Board(String display, String pic, int family, char pkg, String led) {
        this.display = display;
        this.fqbn = "";
        this.mcu = null;
        this.programmer = null;
        this.pic = pic;
        this.family = family;
        this.pkg = pkg;
        this.led = led;
        this.fpga = null;
        this.stm32 = null;
    }

    boolean isAvr() {
        return mcu != null;
    }

    boolean isEsp32() {
        return fqbn != null && fqbn.startsWith("esp32:");
    }

    /**
     * Decided by exclusion: a new kind of board must be added to this list, or it is taken as
     * Arduino AVR.
     */
    boolean isArduinoAvr() {
        return !isEsp32() && !isPic32() && !isFpga() && !isStm32();
    }

    boolean isStm32() {
        return stm32 != null;
    }

    boolean isPic32() {
        return pic != null;
    }

    boolean isFpga() {
        return fpga != null;
    }

    /**
     * Valid only when isFpga(). On any other board the supplier is null and this throws
     * NullPointerException.
     */
    Fpga.Spec fpga() {
        return fpga.get();
    }

    /** The key that selects this board, e.g. "pro-mini". */
    String key() {
        // For example, PRO_MINI gives "pro-mini" and ESP32_S3 gives "esp32-s3".
        return name().toLowerCase(Locale.ROOT).replace('_', '-');
    }

    /** Whether this board can compile the given target language. */
    boolean supports(Target.Lang lang) {
        return switch (lang) {
            case AVR -> isAvr();
            // That covers the AVR, ESP32 and STM32 boards.
            case ARDUINO -> !isPic32() && !isFpga();   // every board but PIC32 and FPGA
            case PIC32 -> isPic32();
            case STM32 -> isStm32();
            case VERILOG, SYSTEMVERILOG, VHDL -> isFpga();
            default -> false;
        };
    }

    /** Parses a board key or fqbn; unknown or absent selects the Arduino Uno. */
    static Board parse(String key) {
        if (key == null)
            return UNO;
        // Only the key is normalized. The fqbn is compared against the trimmed input, because the
        // replace would alter fqbn underscores such as "pnum=BLUEPILL_F103C8".
        String normalized = key.trim().toLowerCase(Locale.ROOT).replace('_', '-');
        // The first board in declaration order that matches wins; an empty fqbn (PIC32, FPGA)
        // matches nothing.
        for (Board b : values())
            if (b.key().equals(normalized) || !b.fqbn.isEmpty() && b.fqbn.equalsIgnoreCase(key.trim()))
                return b;
        return UNO;
    }

    /** The selected board when it compiles the language, else the language's default. */
    static Board forLang(Board b, Target.Lang lang) {
        // For example, an ESP32 asked for AVR falls back to UNO, and a PIC32 board asked for STM32
        // falls back to the Blue Pill.
        return b.supports(lang) ? b
            : lang == Target.Lang.PIC32 ? PIC32MX250F128B
            : lang == Target.Lang.STM32 ? BLUEPILL_F103C8
            : lang.fpga() ? NEXYS_A7_100T
            : UNO;
    }

    /** The avr-gcc command that compiles src into elf. */
    String avrGcc(String src, String elf) {
        // F_CPU is fixed at 16 MHz for every AVR board. -lm comes after the source so the math
        // library resolves its calls.
        return "avr-gcc -mmcu=" + mcu + " -DF_CPU=16000000UL -std=gnu11 -Os -Wall -Wextra "
            + "-o " + elf + " " + src + " -lm";
    }

    /** The XC32 command that compiles src into elf with the given compiler. */
    String xc32(String gcc, String src, String elf) {
        // The linker symbol reserves a minimum heap of 2048 bytes.
        return gcc + " -mprocessor=" + pic + " -std=gnu99 -Os -Wall -Wextra "
            + "-Wl,--defsym=_min_heap_size=2048 -o " + elf + " " + src + " -lm";
    }

    @Override
    public String toString() {
        // Wherever a board is turned into text, it shows its display name rather than the constant
        // name.
        return display;
    }
}
