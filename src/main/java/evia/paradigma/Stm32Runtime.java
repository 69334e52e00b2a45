/*
 * Generates the C source of a bare-metal program for an STM32 board, plus the linker script and
 * the gcc command that builds it. The static block registers the C runtime pieces in PIECES, in
 * the order they must appear. source assembles the program with those pieces twice: the first pass
 * only shows which runtime text gets pulled in. head then scans that text for pin names and writes
 * the includes, family and USART defines, pin numbers, register addresses and start-up code.
 * linkerScript and gcc use the same Board.Stm32 values (chip, memory sizes, CPU flags), so all
 * three outputs describe one chip.
 */
package evia.paradigma;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The bare-metal backend of EVIA Paradigma: STM32 boards, programmed by writing the registers
 * themselves. The runtime is a set of pieces ({@link EmbeddedRuntime}), concatenated in dependency
 * order:
 *
 *   rt_port, rt_is_af, rt_an_pin, rt_an_ch        the pins and the ADC channels, with their clocks
 *   pinMode, digitalWrite, digitalRead            the GPIO ports, set up by writing their registers
 *   analogWrite, analogRead                       TIM2 ... TIM4 PWM, and ADC1
 *   millis, delay                                 SysTick, counting in milliseconds
 *   uartOpen, uartWrite, uartRead                 the USART that Print and Input use
 *   spiOpen, spiTransfer                          SPI1, in master mode 0
 *   i2cOpen, i2cWrite, i2cRead                    I2C1, in master mode at standard or fast speed
 *
 * {@link Board.Stm32} carries the chip; the register addresses below are those of the F1 and F4
 * families. The generated program is a .c file with its own vector table, clock set-up and start-up.
 */
final class Stm32Runtime {

    /**
     * The class has only static members: the piece table and text builders. It is never
     * instantiated.
     */
    private Stm32Runtime() {}

    /**
     * The runtime pieces, in the order the static block registers them. A LinkedHashMap keeps
     * insertion order, and both EmbeddedRuntime.assemble calls in source receive this same map. It
     * is filled once when the class loads, before head or source can run.
     */
    private static final Map<String, EmbeddedRuntime.Piece> PIECES = new LinkedHashMap<>();

    /**
     * Registers one piece of C text in PIECES. Judging by the calls below, defines lists,
     * space-separated, the names the code provides (functions and macros such as RT_HAS_CLOCK),
     * and needs lists the pieces it calls. For example, pinMode needs rt_port and rt_an_pin
     * because it calls both.
     */
    private static void piece(String defines, String needs, String code) {
        EmbeddedRuntime.piece(PIECES, defines, needs, code);
    }

    /* A pin name written by the program or by the board: PA5, PC13 ... and A0 ... A15. */
    private static final Pattern PIN_NAME = Pattern.compile("\\b(P[A-I]\\d{1,2}|A(?:\\d|1[0-5]))\\b");

    /* the register addresses of the two families, and the clock variables */
    private static final String REGISTERS = "\n"
            + "/* ---- registers */\n"
            + "#define RT_REG(a) (*(volatile uint32_t *) (a))\n"
            + "#if defined(RT_F1)\n"
            + "#define RT_RCC_CR RT_REG(0x40021000UL)\n"
            + "#define RT_RCC_CFGR RT_REG(0x40021004UL)\n"
            + "#define RT_RCC_APB2ENR RT_REG(0x40021018UL)\n"
            + "#define RT_RCC_APB1ENR RT_REG(0x4002101CUL)\n"
            + "#define RT_FLASH_ACR RT_REG(0x40022000UL)\n"
            + "#define RT_AFIO_MAPR RT_REG(0x40010004UL)\n"
            + "#define RT_GPIO(port) (0x40010800UL + 0x400UL * (uint32_t) (port))\n"
            + "#define RT_PORTS 5                    /* A ... E */\n"
            + "#define RT_USART1 0x40013800UL\n"
            + "#define RT_ADC1 0x40012400UL\n"
            + "#else\n"
            + "#define RT_RCC_CR RT_REG(0x40023800UL)\n"
            + "#define RT_RCC_PLLCFGR RT_REG(0x40023804UL)\n"
            + "#define RT_RCC_CFGR RT_REG(0x40023808UL)\n"
            + "#define RT_RCC_AHB1ENR RT_REG(0x40023830UL)\n"
            + "#define RT_RCC_APB1ENR RT_REG(0x40023840UL)\n"
            + "#define RT_RCC_APB2ENR RT_REG(0x40023844UL)\n"
            + "#define RT_FLASH_ACR RT_REG(0x40023C00UL)\n"
            + "#define RT_ADC_CCR RT_REG(0x40012304UL)\n"
            + "#define RT_GPIO(port) (0x40020000UL + 0x400UL * (uint32_t) (port))\n"
            + "#define RT_PORTS 9                    /* A ... I */\n"
            + "#define RT_USART1 0x40011000UL\n"
            + "#define RT_ADC1 0x40012000UL\n"
            + "#endif\n"
            + "#define RT_USART2 0x40004400UL\n"
            + "#define RT_SPI1 0x40013000UL\n"
            + "#define RT_I2C1 0x40005400UL\n"
            + "#define RT_TIM(n) (0x40000000UL + 0x400UL * (uint32_t) ((n) - 2))   /* TIM2, TIM3, TIM4 */\n"
            + "#define RT_SYST_CSR RT_REG(0xE000E010UL)\n"
            + "#define RT_SYST_RVR RT_REG(0xE000E014UL)\n"
            + "#define RT_SYST_CVR RT_REG(0xE000E018UL)\n"
            + "#define RT_WAIT 200000UL                /* how long to wait for the hardware before giving up */\n"
            + "\n"
            + "/* the clocks, set by rt_clock_init: the core (HCLK), the two peripheral buses and the timers on APB1 */\n"
            + "static uint32_t rt_hclk, rt_pclk1, rt_pclk2, rt_tclk1;\n";

    /* the vector table, the clock set-up and the start-up, the same shape for the two families */
    private static final String STARTUP = "\n"
            + "/* ---- start-up: the linker script (stm32.ld, see the top of this file) places the vector table first in flash */\n"
            + "extern uint32_t _sidata, _sdata, _edata, _sbss, _ebss, _estack;\n"
            + "int main(void);\n"
            + "void Reset_Handler(void);\n"
            + "void rt_default_handler(void);\n"
            + "void SysTick_Handler(void);              /* the millisecond clock below, or an empty one */\n"
            + "\n"
            + "void rt_default_handler(void) {\n"
            + "    for (;;) {\n"
            + "    }\n"
            + "}\n"
            + "\n"
            + "__attribute__((section(\".isr_vector\"), used))\n"
            + "static void (*const rt_vectors[16])(void) = {\n"
            + "    (void (*)(void)) (uintptr_t) &_estack, Reset_Handler,\n"
            + "    rt_default_handler, rt_default_handler, rt_default_handler, rt_default_handler, rt_default_handler,\n"
            + "    0, 0, 0, 0, rt_default_handler, rt_default_handler, 0, rt_default_handler, SysTick_Handler\n"
            + "};\n"
            + "\n"
            + "static void rt_clock_init(void) {\n"
            + "    uint32_t n;\n"
            + "    RT_RCC_CR |= 1u;                                  /* HSI on (it is after reset) */\n"
            + "#if defined(RT_F1)\n"
            + "    RT_FLASH_ACR = 0x12u;                             /* prefetch, 2 wait states (48 ... 72 MHz) */\n"
            + "    /* PLL = HSI / 2 * 16 = 64 MHz; AHB / 1, APB1 / 2 (32 MHz), APB2 / 1, ADC / 6 (10.7 MHz) */\n"
            + "    RT_RCC_CFGR = (0xEu << 18) | (4u << 8) | (2u << 14);\n"
            + "#elif defined(RT_F407)\n"
            + "    RT_RCC_APB1ENR |= 1u << 28;                       /* PWR */\n"
            + "    RT_FLASH_ACR = (7u << 8) | 5u;                    /* caches and prefetch, 5 wait states */\n"
            + "    /* PLL = HSI / 16 * 336 / 2 = 168 MHz (/ 7 = 48 MHz); APB1 / 4 (42 MHz), APB2 / 2 (84 MHz) */\n"
            + "    RT_RCC_PLLCFGR = 16u | (336u << 6) | (0u << 16) | (7u << 24);\n"
            + "    RT_RCC_CFGR = (5u << 10) | (4u << 13);\n"
            + "#else\n"
            + "    RT_RCC_APB1ENR |= 1u << 28;                       /* PWR */\n"
            + "    RT_FLASH_ACR = (7u << 8) | 2u;                    /* caches and prefetch, 2 wait states */\n"
            + "    /* PLL = HSI / 16 * 336 / 4 = 84 MHz (/ 7 = 48 MHz); APB1 / 2 (42 MHz), APB2 / 1 (84 MHz) */\n"
            + "    RT_RCC_PLLCFGR = 16u | (336u << 6) | (1u << 16) | (7u << 24);\n"
            + "    RT_RCC_CFGR = 4u << 10;\n"
            + "#endif\n"
            + "    RT_RCC_CR |= 1u << 24;                            /* PLL on */\n"
            + "    for (n = 0; n < RT_WAIT && !(RT_RCC_CR & (1u << 25)); n++) {\n"
            + "    }\n"
            + "    if (RT_RCC_CR & (1u << 25)) {\n"
            + "        RT_RCC_CFGR |= 2u;                            /* run from the PLL */\n"
            + "        for (n = 0; n < RT_WAIT && ((RT_RCC_CFGR >> 2) & 3u) != 2u; n++) {\n"
            + "        }\n"
            + "    }\n"
            + "    if (((RT_RCC_CFGR >> 2) & 3u) == 2u) {\n"
            + "#if defined(RT_F1)\n"
            + "        rt_hclk = 64000000UL; rt_pclk1 = 32000000UL; rt_pclk2 = 64000000UL;\n"
            + "#elif defined(RT_F407)\n"
            + "        rt_hclk = 168000000UL; rt_pclk1 = 42000000UL; rt_pclk2 = 84000000UL;\n"
            + "#else\n"
            + "        rt_hclk = 84000000UL; rt_pclk1 = 42000000UL; rt_pclk2 = 84000000UL;\n"
            + "#endif\n"
            + "    } else {                                          /* no PLL: the internal oscillator, same dividers */\n"
            + "#if defined(RT_F1)\n"
            + "        rt_hclk = 8000000UL; rt_pclk1 = 4000000UL; rt_pclk2 = 8000000UL;\n"
            + "#elif defined(RT_F407)\n"
            + "        rt_hclk = 16000000UL; rt_pclk1 = 4000000UL; rt_pclk2 = 8000000UL;\n"
            + "#else\n"
            + "        rt_hclk = 16000000UL; rt_pclk1 = 8000000UL; rt_pclk2 = 16000000UL;\n"
            + "#endif\n"
            + "    }\n"
            + "    rt_tclk1 = rt_pclk1 == rt_hclk ? rt_pclk1 : 2 * rt_pclk1;   /* APB1 divided: its timers run at twice */\n"
            + "}\n"
            + "\n"
            + "void Reset_Handler(void) {\n"
            + "    uint32_t *src = &_sidata, *dst = &_sdata;\n"
            + "    while (dst < &_edata) *dst++ = *src++;\n"
            + "    for (dst = &_sbss; dst < &_ebss; ) *dst++ = 0;\n"
            + "#if !defined(RT_F1)\n"
            + "    RT_REG(0xE000ED88UL) |= 0xFu << 20;               /* the FPU: full access */\n"
            + "    __asm__ volatile (\"dsb\\n\\tisb\");\n"
            + "#endif\n"
            + "    rt_clock_init();\n"
            + "    main();\n"
            + "    for (;;) {\n"
            + "    }\n"
            + "}\n";

    static {
        // rt_port maps a pin number (16 * port + bit) to its GPIO base and switches on that port's
        // clock as a side effect. For PC13 = 45: port 45 >> 4 = 2, so the F1 sets APB2ENR bits 4
        // and 0, and the base is 0x40010800 + 0x800. Any value at or above 16 * RT_PORTS returns
        // 0, including A0 ... A15 (256 and up); every caller treats 0 as "no such pin". On the F1,
        // rt_cfg picks CRH for bits 8 ... 15 and shifts by (bit & 7) * 4, so PC13 lands at bit 20
        // of CRH. On the F4 it writes MODER last, so a pin only enters its new mode once its AF
        // and pull are set.
        piece("rt_port", "",
                "/* ---- pins: the GPIO port of a pin (its clock switched on), or 0 if the chip has no such port */\n"
                + "static uint32_t rt_port(int pin) {\n"
                + "    uint32_t port;\n"
                + "    if (pin < 0 || pin >= 16 * RT_PORTS) return 0;\n"
                + "    port = (uint32_t) pin >> 4;\n"
                + "#if defined(RT_F1)\n"
                + "    RT_RCC_APB2ENR |= (1u << (2 + port)) | 1u;      /* IOPx and AFIO */\n"
                + "#else\n"
                + "    RT_RCC_AHB1ENR |= 1u << port;\n"
                + "#endif\n"
                + "    return RT_GPIO(port);\n"
                + "}\n"
                + "\n"
                + "#if defined(RT_F1)\n"
                + "/* The 4-bit configuration of a pin (CRL for 0 ... 7, CRH for 8 ... 15): 0x2 output, 0x4 input,\n"
                + "   0x8 input with pull, 0x0 analog, 0xB alternate function push-pull, 0xF alternate function open drain. */\n"
                + "static void rt_cfg(int pin, uint32_t cfg) {\n"
                + "    uint32_t gpio = rt_port(pin), sh = ((uint32_t) pin & 7u) * 4u;\n"
                + "    volatile uint32_t *cr;\n"
                + "    if (!gpio) return;\n"
                + "    cr = &RT_REG(gpio + ((pin & 8) ? 4u : 0u));\n"
                + "    *cr = (*cr & ~(0xFu << sh)) | (cfg << sh);\n"
                + "}\n"
                + "#else\n"
                + "/* The mode (0 input, 1 output, 2 alternate function, 3 analog), pull (0 none, 1 up), alternate function\n"
                + "   and output type (1 open drain) of a pin. */\n"
                + "static void rt_cfg(int pin, uint32_t mode, uint32_t pull, uint32_t af, int od) {\n"
                + "    uint32_t gpio = rt_port(pin), bit = (uint32_t) pin & 15u;\n"
                + "    volatile uint32_t *afr;\n"
                + "    if (!gpio) return;\n"
                + "    afr = &RT_REG(gpio + 0x20u + (bit >= 8 ? 4u : 0u));\n"
                + "    *afr = (*afr & ~(0xFu << ((bit & 7u) * 4u))) | (af << ((bit & 7u) * 4u));\n"
                + "    RT_REG(gpio + 0x04u) = (RT_REG(gpio + 0x04u) & ~(1u << bit)) | ((od ? 1u : 0u) << bit);\n"
                + "    RT_REG(gpio + 0x08u) |= 2u << (2 * bit);                 /* fast */\n"
                + "    RT_REG(gpio + 0x0Cu) = (RT_REG(gpio + 0x0Cu) & ~(3u << (2 * bit))) | (pull << (2 * bit));\n"
                + "    RT_REG(gpio + 0x00u) = (RT_REG(gpio + 0x00u) & ~(3u << (2 * bit))) | (mode << (2 * bit));\n"
                + "}\n"
                + "#endif\n");

        // On the F1, a pin counts as alternate function when its MODE bits (the low two) are
        // nonzero, meaning output, and CNF bit 3 is set. So 0xB and 0xF count, while 0x2 (plain
        // output) and 0x8 (input with pull, MODE 0) do not. On the F4 it reads MODER directly. The
        // rt_port call also switches the port's clock on.
        piece("rt_is_af", "rt_port",
                "/* True while a pin is given to a peripheral (PWM, SPI ...) instead of being a plain pin. */\n"
                + "static int rt_is_af(int pin) {\n"
                + "    uint32_t gpio = rt_port(pin), bit = (uint32_t) pin & 15u;\n"
                + "    if (!gpio) return 0;\n"
                + "#if defined(RT_F1)\n"
                + "    {\n"
                + "        uint32_t cfg = (RT_REG(gpio + ((pin & 8) ? 4u : 0u)) >> ((bit & 7u) * 4u)) & 0xFu;\n"
                + "        return (cfg & 3u) != 0 && (cfg & 8u) != 0;\n"
                + "    }\n"
                + "#else\n"
                + "    return ((RT_REG(gpio) >> (2 * bit)) & 3u) == 2u;\n"
                + "#endif\n"
                + "}\n");

        // Inverse of rt_an_ch for real channels. For example, channel 12 gives 32 + 12 - 10 = 34,
        // which is PC2. pinMode, digitalRead, analogWrite and analogRead use it to turn A0 ... A15
        // or a channel into a port pin. A channel outside 0 ... 15 gives -1, which rt_port then
        // rejects.
        piece("rt_an_pin", "",
                "/* The pin of ADC channel 0 ... 15, or -1. */\n"
                + "static int rt_an_pin(int ch) {\n"
                + "    if (ch >= 0 && ch <= 7) return ch;                 /* PA0 ... PA7 */\n"
                + "    if (ch == 8 || ch == 9) return 16 + ch - 8;        /* PB0, PB1 */\n"
                + "    if (ch >= 10 && ch <= 15) return 32 + ch - 10;     /* PC0 ... PC5 */\n"
                + "    return -1;\n"
                + "}\n");

        // An A-name (RT_AN0 + i) gives i directly when i is 0 ... 15. A port pin gives its channel
        // through the same three ranges that rt_an_pin uses, backwards. For example, PB1 = 17
        // gives 8 + 1 = 9, and RT_AN0 + 20 gives -1. A negative pin falls through every test and
        // also gives -1.
        piece("rt_an_ch", "",
                "/* The ADC channel of A0 ... A15 or of a pin, or -1 if the pin has none. */\n"
                + "static int rt_an_ch(int pin) {\n"
                + "    if (pin >= RT_AN0) return pin - RT_AN0 <= 15 ? pin - RT_AN0 : -1;\n"
                + "    if (pin >= 0 && pin <= 7) return pin;\n"
                + "    if (pin == 16 || pin == 17) return 8 + pin - 16;\n"
                + "    if (pin >= 32 && pin <= 37) return 10 + pin - 32;\n"
                + "    return -1;\n"
                + "}\n");

        // A0 ... A15 are first turned into their port pin. If there is no such pin (rt_an_pin
        // gives -1), rt_port returns 0 and nothing changes. On the F1, the pull direction of input
        // mode 0x8 comes from the ODR bit, so INPUT_PULLUP first sets that bit through BSRR
        // (offset 0x10) and only then configures the pin. Any mode other than OUTPUT or
        // INPUT_PULLUP, including INPUT, becomes a floating input.
        piece("pinMode", "rt_port rt_an_pin",
                "static void pinMode(int pin, uint8_t mode) {\n"
                + "    if (pin >= RT_AN0) pin = rt_an_pin(pin - RT_AN0);\n"
                + "    if (!rt_port(pin)) return;\n"
                + "#if defined(RT_F1)\n"
                + "    if (mode == OUTPUT) {\n"
                + "        rt_cfg(pin, 0x2u);\n"
                + "    } else if (mode == INPUT_PULLUP) {\n"
                + "        RT_REG(rt_port(pin) + 0x10u) = 1u << (pin & 15);   /* ODR 1 = pull up */\n"
                + "        rt_cfg(pin, 0x8u);\n"
                + "    } else {\n"
                + "        rt_cfg(pin, 0x4u);\n"
                + "    }\n"
                + "#else\n"
                + "    rt_cfg(pin, mode == OUTPUT ? 1u : 0u, mode == INPUT_PULLUP ? 1u : 0u, 0u, 0);\n"
                + "#endif\n"
                + "}\n");

        // A0 ... A15 are ignored here, unlike in pinMode and digitalRead. If the pin is still
        // driven by a timer, switching it back to a GPIO output first stops the PWM. The write
        // goes through BSRR (F1 0x10, F4 0x18): the low half sets a bit and the high half resets
        // it, so no read-modify-write is needed. For PC13 written LOW, the value is 1 << (13 +
        // 16). Any value other than LOW counts as HIGH.
        piece("digitalWrite", "rt_port rt_is_af pinMode",
                "static void digitalWrite(int pin, uint8_t value) {\n"
                + "    uint32_t gpio;\n"
                + "    if (pin >= RT_AN0) return;\n"
                + "    gpio = rt_port(pin);\n"
                + "    if (!gpio) return;\n"
                + "    if (rt_is_af(pin)) pinMode(pin, OUTPUT);           /* PWM stops, as on an Arduino */\n"
                + "#if defined(RT_F1)\n"
                + "    RT_REG(gpio + 0x10u) = value != LOW ? 1u << (pin & 15) : 1u << ((pin & 15) + 16);\n"
                + "#else\n"
                + "    RT_REG(gpio + 0x18u) = value != LOW ? 1u << (pin & 15) : 1u << ((pin & 15) + 16);\n"
                + "#endif\n"
                + "}\n");

        // Reads IDR (offset 0x08 on the F1, 0x10 on the F4) and reduces the bit to HIGH or LOW. A
        // pin the chip lacks, or an A-name without a pin, reads as LOW rather than failing.
        piece("digitalRead", "rt_port rt_an_pin",
                "static int digitalRead(int pin) {\n"
                + "    uint32_t gpio;\n"
                + "    if (pin >= RT_AN0) pin = rt_an_pin(pin - RT_AN0);\n"
                + "    gpio = rt_port(pin);\n"
                + "    if (!gpio) return LOW;\n"
                + "#if defined(RT_F1)\n"
                + "    return (RT_REG(gpio + 0x08u) & (1u << (pin & 15))) ? HIGH : LOW;\n"
                + "#else\n"
                + "    return (RT_REG(gpio + 0x10u) & (1u << (pin & 15))) ? HIGH : LOW;\n"
                + "#endif\n"
                + "}\n");

        // rt_pwm_of packs timer and channel as 16 * timer + channel. For example, PB7 = 23 gives
        // 64 + 2 = 66, so tim = 66 >> 4 = 4 and ch = 66 & 15 = 2. A value of 0 or less, 255 or
        // more, or a pin without a timer becomes a plain digital write, HIGH from 128 on. A timer
        // is set up only while its CEN bit is clear, so all channels of one timer share its first
        // prescaler. On the F1, tclk1 = 64 MHz, so PSC = 64000000 / 255000 - 1 = 249, ARR 254
        // gives 255 counts, and the rate is about 1004 Hz. CCR = value gives a duty of value /
        // 255. Odd channels use the low byte of their CCMR and even channels the high byte.
        piece("analogWrite", "pinMode digitalWrite rt_port rt_an_pin",
                "/* ---- PWM: the timer (2, 3, 4) and channel (1 ... 4) of a pin, as 16 * timer + channel; 0 if it has none */\n"
                + "static int rt_pwm_of(int pin) {\n"
                + "    switch (pin) {\n"
                + "    case 0: case 1: case 2: case 3: return 32 + pin + 1;          /* PA0 ... PA3: TIM2 CH1 ... CH4 */\n"
                + "    case 6: case 7: return 48 + pin - 5;                          /* PA6, PA7: TIM3 CH1, CH2 */\n"
                + "    case 16: case 17: return 48 + pin - 13;                       /* PB0, PB1: TIM3 CH3, CH4 */\n"
                + "    case 22: case 23: case 24: case 25: return 64 + pin - 21;     /* PB6 ... PB9: TIM4 CH1 ... CH4 */\n"
                + "#if !defined(RT_F1)\n"
                + "    case 5: return 32 + 1;                                        /* PA5: TIM2 CH1 (the Nucleo's LED) */\n"
                + "    case 60: case 61: case 62: case 63: return 64 + pin - 59;     /* PD12 ... PD15: TIM4 (the Discovery's LEDs) */\n"
                + "#endif\n"
                + "    default: return 0;\n"
                + "    }\n"
                + "}\n"
                + "\n"
                + "/* PWM on the pins of TIM2 ... TIM4 at about 1 kHz; other pins are only switched (HIGH from 128 on). */\n"
                + "static void analogWrite(int pin, int value) {\n"
                + "    int tc = rt_pwm_of(pin), tim, ch;\n"
                + "    uint32_t t;\n"
                + "    volatile uint32_t *ccmr;\n"
                + "    if (pin >= RT_AN0) { pin = rt_an_pin(pin - RT_AN0); tc = rt_pwm_of(pin); }   /* A0 ... A15: the pin of that channel */\n"
                + "    if (value <= 0 || value >= 255 || tc == 0) {\n"
                + "        pinMode(pin, OUTPUT);\n"
                + "        digitalWrite(pin, value >= 128 ? HIGH : LOW);\n"
                + "        return;\n"
                + "    }\n"
                + "    tim = tc >> 4;\n"
                + "    ch = tc & 15;\n"
                + "    t = RT_TIM(tim);\n"
                + "    RT_RCC_APB1ENR |= 1u << (tim - 2);              /* TIM2 ... TIM4: bits 0 ... 2 on both families */\n"
                + "    if (!(RT_REG(t) & 1u)) {                         /* not running yet */\n"
                + "        RT_REG(t + 0x28u) = rt_tclk1 / (255u * 1000u) - 1u;   /* PSC */\n"
                + "        RT_REG(t + 0x2Cu) = 254u;                    /* ARR: 255 steps */\n"
                + "        RT_REG(t + 0x14u) = 1u;                      /* EGR: load them */\n"
                + "        RT_REG(t) = (1u << 7) | 1u;                  /* ARPE, CEN */\n"
                + "    }\n"
                + "    ccmr = &RT_REG(t + (ch <= 2 ? 0x18u : 0x1Cu));\n"
                + "    *ccmr = (*ccmr & ~(0xFFu << (ch % 2 ? 0 : 8))) | (0x68u << (ch % 2 ? 0 : 8));   /* PWM mode 1, preload */\n"
                + "    RT_REG(t + 0x34u + 4u * (uint32_t) (ch - 1)) = (uint32_t) value;                 /* CCRx */\n"
                + "    RT_REG(t + 0x20u) |= 1u << (4 * (ch - 1));                                       /* CCxE */\n"
                + "#if defined(RT_F1)\n"
                + "    rt_cfg(pin, 0xBu);\n"
                + "#else\n"
                + "    rt_cfg(pin, 2u, 0u, tim == 2 ? 1u : 2u, 0);\n"
                + "#endif\n"
                + "}\n");

        // The ADC is set up on the first call only, tracked by the static ready flag. On the F1,
        // ADON is followed by a short busy wait before calibration is started and waited on, up to
        // RT_WAIT. On the F4, the ADC clock is APB2 / 4, which is 21 MHz at 84 MHz. Each read
        // turns the pin analog, programs a one-channel sequence, clears SR so an earlier
        // end-of-conversion flag is not mistaken for this one, starts by software and polls EOC.
        // The 12-bit result is shifted right by 2, so 4095 gives 1023 and 2048 gives 512. A pin
        // without a channel returns 0 without touching the ADC.
        piece("analogRead", "rt_port rt_an_ch rt_an_pin",
                "/* 0..1023 for 0 V to the supply (the 12-bit result / 4, as on an Arduino). Accepts A0 ... A15 or a pin. */\n"
                + "static int analogRead(int pin) {\n"
                + "    static uint8_t ready;\n"
                + "    int ch = rt_an_ch(pin), p;\n"
                + "    unsigned long n;\n"
                + "    if (ch < 0) return 0;\n"
                + "    p = rt_an_pin(ch);\n"
                + "    if (!ready) {\n"
                + "#if defined(RT_F1)\n"
                + "        RT_RCC_APB2ENR |= 1u << 9;\n"
                + "        RT_REG(RT_ADC1 + 0x0Cu) = 0x00FFFFFFu;        /* SMPR1: the longest sampling time */\n"
                + "        RT_REG(RT_ADC1 + 0x10u) = 0x3FFFFFFFu;        /* SMPR2 */\n"
                + "        RT_REG(RT_ADC1 + 0x08u) = 1u | (7u << 17) | (1u << 20);   /* ADON, started by SWSTART */\n"
                + "        for (n = 0; n < 1000; n++) {\n"
                + "        }\n"
                + "        RT_REG(RT_ADC1 + 0x08u) |= 1u << 2;           /* calibrate */\n"
                + "        for (n = 0; n < RT_WAIT && (RT_REG(RT_ADC1 + 0x08u) & (1u << 2)); n++) {\n"
                + "        }\n"
                + "#else\n"
                + "        RT_RCC_APB2ENR |= 1u << 8;\n"
                + "        RT_ADC_CCR = 1u << 16;                        /* ADC clock = APB2 / 4 */\n"
                + "        RT_REG(RT_ADC1 + 0x0Cu) = 0x07FFFFFFu;        /* SMPR1: the longest sampling time */\n"
                + "        RT_REG(RT_ADC1 + 0x10u) = 0x3FFFFFFFu;        /* SMPR2 */\n"
                + "        RT_REG(RT_ADC1 + 0x04u) = 0;                  /* 12 bits */\n"
                + "        RT_REG(RT_ADC1 + 0x08u) = 1u;                 /* ADON */\n"
                + "#endif\n"
                + "        ready = 1;\n"
                + "    }\n"
                + "#if defined(RT_F1)\n"
                + "    rt_cfg(p, 0x0u);\n"
                + "#else\n"
                + "    rt_cfg(p, 3u, 0u, 0u, 0);\n"
                + "#endif\n"
                + "    RT_REG(RT_ADC1 + 0x2Cu) = 0;                      /* SQR1: one conversion */\n"
                + "    RT_REG(RT_ADC1 + 0x34u) = (uint32_t) ch;          /* SQR3: of this channel */\n"
                + "    RT_REG(RT_ADC1 + 0x00u) = 0;\n"
                + "#if defined(RT_F1)\n"
                + "    RT_REG(RT_ADC1 + 0x08u) |= 1u << 22;              /* SWSTART */\n"
                + "#else\n"
                + "    RT_REG(RT_ADC1 + 0x08u) |= 1u << 30;\n"
                + "#endif\n"
                + "    for (n = 0; n < RT_WAIT && !(RT_REG(RT_ADC1) & 2u); n++) {\n"
                + "    }\n"
                + "    return (int) ((RT_REG(RT_ADC1 + 0x4Cu) & 0xFFFu) >> 2);\n"
                + "}\n");

        // RT_HAS_CLOCK is defined only when this piece is in the program. rt_begin tests it to
        // start SysTick, and the rt_begin piece tests it to decide whether to supply an empty
        // SysTick_Handler instead. The counter is volatile because the interrupt changes it while
        // the main code reads it.
        piece("millis RT_HAS_CLOCK SysTick_Handler", "",
                "/* ---- time: SysTick interrupts every millisecond */\n"
                + "#define RT_HAS_CLOCK 1\n"
                + "static volatile unsigned long rt_clock_ms;\n"
                + "\n"
                + "void SysTick_Handler(void) {\n"
                + "    rt_clock_ms++;\n"
                + "}\n"
                + "\n"
                + "static unsigned long millis(void) {\n"
                + "    return rt_clock_ms;\n"
                + "}\n");

        // Busy-waits on millis, so SysTick must already run (rt_begin starts it). Otherwise the
        // count stays fixed, and any ms above 0 never ends. The unsigned subtraction millis() -
        // start stays correct when the counter wraps past its maximum.
        piece("delay", "millis",
                "static void delay(unsigned long ms) {\n"
                + "    unsigned long start = millis();\n"
                + "    while (millis() - start < ms) {\n"
                + "    }\n"
                + "}\n");

        // RT_USART, written by head, picks USART1 (APB2, PA9/PA10, clocked by rt_pclk2) or USART2
        // (APB1, PA2/PA3, clocked by rt_pclk1). CR1 is cleared before BRR is written, and UE, TE
        // and RE are set only afterwards. BRR is clk / baud rounded to nearest: for USART2 on the
        // F1 at 115200, (32000000 + 57600) / 115200 = 278. rt_putc waits on TXE with no limit,
        // while rt_uart_flush waits for TC at most RT_WAIT polls. On the F4, the RX pin gets a
        // pull-up.
        piece("rt_uart rt_putc rt_uart_start RT_HAS_UART", "rt_port",
                "/* ---- the USART of Print and Input, 8N1 */\n"
                + "#define RT_HAS_UART 1\n"
                + "#if RT_USART == 1\n"
                + "#define RT_UART RT_USART1\n"
                + "#else\n"
                + "#define RT_UART RT_USART2\n"
                + "#endif\n"
                + "\n"
                + "static void rt_uart_start(unsigned long baud) {\n"
                + "    uint32_t clk;\n"
                + "#if RT_USART == 1\n"
                + "    #if defined(RT_F1)\n"
                + "    RT_RCC_APB2ENR |= 1u << 14;\n"
                + "    rt_cfg(9, 0xBu);                                 /* PA9 TX */\n"
                + "    rt_cfg(10, 0x4u);                                /* PA10 RX */\n"
                + "    #else\n"
                + "    RT_RCC_APB2ENR |= 1u << 4;\n"
                + "    rt_cfg(9, 2u, 0u, 7u, 0);\n"
                + "    rt_cfg(10, 2u, 1u, 7u, 0);\n"
                + "    #endif\n"
                + "    clk = rt_pclk2;\n"
                + "#else\n"
                + "    RT_RCC_APB1ENR |= 1u << 17;\n"
                + "    #if defined(RT_F1)\n"
                + "    rt_cfg(2, 0xBu);                                 /* PA2 TX */\n"
                + "    rt_cfg(3, 0x4u);                                 /* PA3 RX */\n"
                + "    #else\n"
                + "    rt_cfg(2, 2u, 0u, 7u, 0);\n"
                + "    rt_cfg(3, 2u, 1u, 7u, 0);\n"
                + "    #endif\n"
                + "    clk = rt_pclk1;\n"
                + "#endif\n"
                + "    RT_REG(RT_UART + 0x0Cu) = 0;                     /* CR1: off while it is set up */\n"
                + "    RT_REG(RT_UART + 0x08u) = (clk + baud / 2) / baud;   /* BRR */\n"
                + "    RT_REG(RT_UART + 0x0Cu) = (1u << 13) | (1u << 3) | (1u << 2);   /* UE, TE, RE */\n"
                + "}\n"
                + "\n"
                + "static inline void rt_putc(char c) {\n"
                + "    while (!(RT_REG(RT_UART) & (1u << 7))) {         /* TXE */\n"
                + "    }\n"
                + "    RT_REG(RT_UART + 0x04u) = (uint8_t) c;\n"
                + "}\n"
                + "\n"
                + "/* Waits until the last byte has left (TC), but never for ever. */\n"
                + "static void rt_uart_flush(void) {\n"
                + "    unsigned long n;\n"
                + "    for (n = 0; n < RT_WAIT && !(RT_REG(RT_UART) & (1u << 6)); n++) {\n"
                + "    }\n"
                + "}\n");

        // The vector table always names SysTick_Handler, so a program without the millis piece
        // gets an empty one here. This piece tests RT_HAS_CLOCK and RT_HAS_UART with #if, so it
        // only sees them if those pieces come earlier in the concatenated text. The SysTick reload
        // is hclk / 1000 - 1, for example 63999 at 64 MHz for one interrupt per millisecond. CSR =
        // 7 selects the core clock, enables the interrupt and starts the counter. On the F1,
        // SWJ_CFG = 2 in AFIO_MAPR releases the JTAG pins.
        piece("rt_begin", "",
                "#if !defined(RT_HAS_CLOCK)\n"
                + "void SysTick_Handler(void) {             /* this program never starts SysTick */\n"
                + "}\n"
                + "#endif\n"
                + "\n"
                + "/* Starts the millisecond clock and the USART; frees the JTAG pins (PA15, PB3, PB4) on the F1, keeping SWD. */\n"
                + "static void rt_begin(void) {\n"
                + "#if defined(RT_F1)\n"
                + "    RT_RCC_APB2ENR |= 1u;\n"
                + "    RT_AFIO_MAPR = (RT_AFIO_MAPR & ~(7u << 24)) | (2u << 24);\n"
                + "#endif\n"
                + "#if defined(RT_HAS_CLOCK)\n"
                + "    RT_SYST_RVR = rt_hclk / 1000u - 1u;\n"
                + "    RT_SYST_CVR = 0;\n"
                + "    RT_SYST_CSR = 7u;                                /* the core clock, interrupt, on */\n"
                + "#endif\n"
                + "#if defined(RT_HAS_UART)\n"
                + "    rt_uart_start(115200UL);\n"
                + "#endif\n"
                + "}\n");

        // The final loop never returns, but interrupts still run, so SysTick keeps counting. The
        // flush is bounded by RT_WAIT, so rt_end is reached even if the USART never reports TC.
        piece("rt_end", "",
                "/* The program is over: let the USART finish, then stop here (pins and PWM keep their state). */\n"
                + "__attribute__((noreturn)) static void rt_end(void) {\n"
                + "#if defined(RT_HAS_UART)\n"
                + "    rt_uart_flush();\n"
                + "#endif\n"
                + "    for (;;) {\n"
                + "    }\n"
                + "}\n");

        // Each '\n' is sent as "\r\n" for a serial terminal, so "a\nb" goes out as a, CR, LF, b.
        // The string must end in '\0'. Each byte blocks in rt_putc until the transmitter is free.
        piece("rt_put_text", "rt_uart",
                "static void rt_put_text(rt_text s) {\n"
                + "    char c;\n"
                + "    while ((c = *s++) != '\\0') {\n"
                + "        if (c == '\\n') rt_putc('\\r');\n"
                + "        rt_putc(c);\n"
                + "    }\n"
                + "}\n");

        // Always CR then LF, the same pair rt_put_text sends for '\n'.
        piece("rt_newline", "rt_uart",
                "static void rt_newline(void) {\n"
                + "    rt_putc('\\r');\n"
                + "    rt_putc('\\n');\n"
                + "}\n");

        // Prints the text and then the CR LF pair, so each call ends on a fresh line.
        piece("rt_print_line", "rt_put_text rt_newline",
                "static void rt_print_line(rt_text s) {\n"
                + "    rt_put_text(s);\n"
                + "    rt_newline();\n"
                + "}\n");

        // The output reads ">> error: " followed by the message and CR LF. rt_end then flushes the
        // USART and spins, so no caller ever continues past rt_fail. rt_alloc relies on this when
        // memory runs out.
        piece("rt_fail", "rt_put_text rt_newline rt_end",
                "/* An error stops the program: the message goes to the USART, then the chip stops. */\n"
                + "__attribute__((noreturn)) static void rt_fail(rt_text msg) {\n"
                + "    rt_put_text(\">> error: \");\n"
                + "    rt_put_text(msg);\n"
                + "    rt_newline();\n"
                + "    rt_end();\n"
                + "}\n");

        // Digits are collected least significant first in tmp and copied back reversed. For
        // example, v = 305 gives tmp "503" and writes "305". The do-while writes "0" for v = 0. 21
        // bytes cover the 20 digits of the largest unsigned long long. No '\0' is written: callers
        // terminate at the returned end or append more characters there.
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

        // NaN is the only value with d != d. After the sign is taken off, d - d is NaN only for
        // infinity. Whole numbers below 1e15 print as integers, so 42.0 gives "42". Other values
        // at or above 1e7 or below 1e-3 are scaled into 1 ... 10 while e counts the shifts:
        // 0.0001234 gives 1.234 with e = -4, printed "1.234E-4". The fraction is rounded to 6
        // digits and trailing zeros are dropped, so 0.25 gives "0.25" and 3.0000001 gives "3.0".
        // Rounding 9.9999999 up to 10 with an exponent becomes 1.0 with e + 1. -0.0 is not below
        // 0, so it prints as "0".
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

        // The 32-byte stack buffer is the size that rt_fmt's own comment asks for.
        piece("rt_put_num", "rt_fmt rt_put_text",
                "static void rt_put_num(double d) {\n"
                + "    char buf[32];\n"
                + "    rt_fmt(d, buf);\n"
                + "    rt_put_text(buf);\n"
                + "}\n");

        // Leading and trailing spaces and tabs are allowed, but nothing else may follow the
        // number. " 12.5 " returns 1, "12a" returns 0, and an empty or all-blank line returns 0.
        // strtod decides what counts as a number, so forms such as "1e3" are accepted. *out is
        // only written once the line has passed the empty check.
        piece("rt_parse_num", "",
                "/* Input: the whole line must be a number (spaces around it are fine). */\n"
                + "static int rt_parse_num(const char *s, double *out) {\n"
                + "    char *end;\n"
                + "    while (*s == ' ' || *s == '\\t') s++;\n"
                + "    if (!*s) return 0;\n"
                + "    *out = strtod(s, &end);\n"
                + "    if (end == s) return 0;\n"
                + "    while (*end == ' ' || *end == '\\t') end++;\n"
                + "    return *end == '\\0';\n"
                + "}\n");

        // SR is read first. On an overrun (ORE), the following DR read clears the flag and
        // discards that byte, so the RXNE test after it normally reports nothing and returns -1.
        // Otherwise, a set RXNE means DR holds a byte, and reading it clears RXNE.
        piece("rt_getc", "rt_uart",
                "/* The next byte from the USART, or -1 if none has arrived (an overrun is cleared on the way). */\n"
                + "static int rt_getc(void) {\n"
                + "    uint32_t sr = RT_REG(RT_UART);\n"
                + "    if (sr & (1u << 3)) (void) RT_REG(RT_UART + 0x04u);   /* ORE: reading SR then DR clears it */\n"
                + "    if (!(RT_REG(RT_UART) & (1u << 5))) return -1;         /* RXNE */\n"
                + "    return (int) (RT_REG(RT_UART + 0x04u) & 0xFFu);\n"
                + "}\n");

        // Polls rt_getc without a time limit until a line ends. Either CR or LF ends a line, and
        // an end with nothing before it is skipped, so a CRLF pair yields one line, not a line
        // plus an empty one. At most 47 bytes are kept, leaving room for the '\0'; further bytes
        // up to the end of the line are dropped. The result points into a static buffer that the
        // next call overwrites.
        piece("rt_read_line", "rt_getc",
                "/* One line from the USART (Enter); empty lines are skipped. */\n"
                + "static const char *rt_read_line(void) {\n"
                + "    static char line[48];\n"
                + "    unsigned n = 0;\n"
                + "    for (;;) {\n"
                + "        int c;\n"
                + "        while ((c = rt_getc()) < 0) {\n"
                + "        }\n"
                + "        if (c == '\\n' || c == '\\r') {\n"
                + "            if (n > 0) break;\n"
                + "            continue;\n"
                + "        }\n"
                + "        if (n + 1 < sizeof line) line[n++] = (char) c;\n"
                + "    }\n"
                + "    line[n] = '\\0';\n"
                + "    return line;\n"
                + "}\n");

        // The prompt is "Enter a value for <name>: " with no newline, so the reply is typed on the
        // same line. If the line does not parse, the error repeats the line in quotes and rt_end
        // stops the program, so a return always carries a parsed number. d starts at 0 only as an
        // initial value for rt_parse_num to overwrite.
        piece("rt_input_num", "rt_read_line rt_parse_num rt_put_text rt_newline rt_end",
                "/* Input block: asks on the USART; the answer must be a number. */\n"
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
                + "    return d;\n"
                + "}\n");

        // A size of 0 is raised to 1, so a successful call always returns a distinct zero-filled
        // block. A null result from calloc goes to rt_fail, which never returns, so callers need
        // no null check.
        piece("rt_alloc", "rt_fail",
                "static void *rt_alloc(size_t n) {\n"
                + "    void *p = calloc(1, n ? n : 1);\n"
                + "    if (!p) rt_fail(\"out of memory\");\n"
                + "    return p;\n"
                + "}\n");

        // Converts a delay to whole milliseconds, truncating and capping at the largest 32-bit
        // value. 1500.7 gives 1500 and -3 gives 0. NaN also gives 0, because d > 0 is false for
        // it.
        piece("rt_ms", "",
                "/* Delay: a millisecond count (negative waits 0). */\n"
                + "static unsigned long rt_ms(double d) {\n"
                + "    return d > 0 ? (d < 4294967295.0 ? (unsigned long) d : 4294967295UL) : 0UL;\n"
                + "}\n");

        // Rounds half up and clamps to 0 ... 255. 127.5 gives 128, 300 gives 255 and -1 gives 0.
        // analogWrite then treats 0 and 255 as plain LOW and HIGH instead of PWM.
        piece("rt_duty", "",
                "/* Analog Write: a PWM duty 0..255, rounded and clamped. */\n"
                + "static int rt_duty(double d) {\n"
                + "    return d <= 0 ? 0 : d >= 255 ? 255 : (int) (d + 0.5);\n"
                + "}\n");

        // Truncates and clamps to 1 ... 4294967295. 9600.9 gives 9600, while 0, negative numbers
        // and NaN give 1, so the BRR and I2C divisions never divide by zero.
        piece("rt_hz", "",
                "/* UART, SPI and I2C: a rate in Hz, at least 1. */\n"
                + "static unsigned long rt_hz(double d) {\n"
                + "    return d >= 1 ? (d < 4294967295.0 ? (unsigned long) d : 4294967295UL) : 1UL;\n"
                + "}\n");

        // uartOpen flushes first, so a byte still being sent finishes at the old rate before
        // rt_uart_start turns the USART off and sets the new one. uartWrite blocks on TXE like
        // Print. uartRead does not wait and shares rt_getc's overrun handling.
        piece("uartOpen uartWrite uartRead", "rt_uart rt_getc",
                "/* The serial port is the one Print uses; UART Open changes its speed. */\n"
                + "static void uartOpen(unsigned long baud) {\n"
                + "    rt_uart_flush();\n"
                + "    rt_uart_start(baud);\n"
                + "}\n"
                + "static void uartWrite(uint8_t b) { rt_putc((char) b); }\n"
                + "static int uartRead(void) { return rt_getc(); }   /* -1 if nothing has arrived */\n");

        // br selects the fastest clock APB2 / 2^(br + 1) that is not above hz, up to /256. On the
        // F1 at 64 MHz with hz = 1000000, the loop stops at br = 5 because 64 MHz >> 6 = 1 MHz.
        // CR1 is cleared before being rewritten, and SPE is set only after the mode bits. SSM with
        // SSI holds the software slave select high, so the peripheral stays master. On the F4 all
        // three pins use AF5; on the F1, MISO is a plain input. spiTransfer returns the byte
        // clocked in while b went out. Both of its waits end after RT_WAIT polls even without
        // hardware.
        piece("spiOpen spiTransfer", "rt_port",
                "/* ---- SPI1 master, mode 0, most significant bit first: PA5 SCK, PA6 MISO, PA7 MOSI */\n"
                + "static void spiOpen(unsigned long hz) {\n"
                + "    uint32_t br = 0;\n"
                + "    RT_RCC_APB2ENR |= 1u << 12;\n"
                + "    while (br < 7 && (rt_pclk2 >> (br + 1)) > hz) br++;       /* clock = APB2 / 2^(br + 1) */\n"
                + "#if defined(RT_F1)\n"
                + "    rt_cfg(5, 0xBu);\n"
                + "    rt_cfg(6, 0x4u);\n"
                + "    rt_cfg(7, 0xBu);\n"
                + "#else\n"
                + "    rt_cfg(5, 2u, 0u, 5u, 0);\n"
                + "    rt_cfg(6, 2u, 0u, 5u, 0);\n"
                + "    rt_cfg(7, 2u, 0u, 5u, 0);\n"
                + "#endif\n"
                + "    RT_REG(RT_SPI1) = 0;\n"
                + "    RT_REG(RT_SPI1) = (1u << 9) | (1u << 8) | (br << 3) | (1u << 2);   /* SSM, SSI, BR, MSTR */\n"
                + "    RT_REG(RT_SPI1) |= 1u << 6;                                        /* SPE */\n"
                + "}\n"
                + "\n"
                + "static int spiTransfer(uint8_t b) {\n"
                + "    unsigned long n;\n"
                + "    for (n = 0; n < RT_WAIT && !(RT_REG(RT_SPI1 + 0x08u) & 2u); n++) {    /* TXE */\n"
                + "    }\n"
                + "    RT_REG(RT_SPI1 + 0x0Cu) = b;\n"
                + "    for (n = 0; n < RT_WAIT && !(RT_REG(RT_SPI1 + 0x08u) & 1u); n++) {    /* RXNE */\n"
                + "    }\n"
                + "    return (int) (RT_REG(RT_SPI1 + 0x0Cu) & 0xFFu);\n"
                + "}\n");

        // CR2 gets the APB1 clock in MHz: 32 on the F1, 42 on the F4. Up to 100 kHz the code uses
        // standard mode with CCR = pclk1 / (2 * hz), at least 4, so 100 kHz on the F4 gives 210
        // and TRISE gives 43. Above that it uses fast mode with CCR = pclk1 / (3 * hz), so 400 kHz
        // on the F4 gives 35, and TRISE 42 * 300 / 1000 + 1 gives 13. rt_i2c_wait clears AF by
        // writing 1 to every other SR1 bit. Address 0x68 is sent as 0xD0 to write or 0xD1 to read.
        // In i2cRead, ACK is cleared before ADDR and STOP is set before RXNE, the order for a
        // single received byte. Any failed step leaves -1 and ends with STOP.
        piece("i2cOpen i2cWrite i2cRead", "rt_port",
                "/* ---- I2C1 master: PB6 SCL, PB7 SDA (open drain: the bus needs its pull-ups). A device that does not answer reads as -1. */\n"
                + "#define RT_I2C_CR1 RT_REG(RT_I2C1 + 0x00u)\n"
                + "#define RT_I2C_DR RT_REG(RT_I2C1 + 0x10u)\n"
                + "#define RT_I2C_SR1 RT_REG(RT_I2C1 + 0x14u)\n"
                + "#define RT_I2C_SR2 RT_REG(RT_I2C1 + 0x18u)\n"
                + "\n"
                + "static void i2cOpen(unsigned long hz) {\n"
                + "    uint32_t mhz = rt_pclk1 / 1000000u, ccr;\n"
                + "    RT_RCC_APB1ENR |= 1u << 21;\n"
                + "#if defined(RT_F1)\n"
                + "    rt_cfg(22, 0xFu);\n"
                + "    rt_cfg(23, 0xFu);\n"
                + "#else\n"
                + "    rt_cfg(22, 2u, 1u, 4u, 1);\n"
                + "    rt_cfg(23, 2u, 1u, 4u, 1);\n"
                + "#endif\n"
                + "    RT_I2C_CR1 = 1u << 15;                                 /* reset */\n"
                + "    RT_I2C_CR1 = 0;\n"
                + "    RT_REG(RT_I2C1 + 0x04u) = mhz;                         /* CR2: the bus clock in MHz */\n"
                + "    if (hz <= 100000UL) {\n"
                + "        ccr = rt_pclk1 / (2u * hz);\n"
                + "        RT_REG(RT_I2C1 + 0x1Cu) = ccr < 4u ? 4u : ccr;\n"
                + "        RT_REG(RT_I2C1 + 0x20u) = mhz + 1u;                /* TRISE: 1000 ns */\n"
                + "    } else {\n"
                + "        ccr = rt_pclk1 / (3u * hz);\n"
                + "        RT_REG(RT_I2C1 + 0x1Cu) = (1u << 15) | (ccr < 1u ? 1u : ccr);   /* fast mode */\n"
                + "        RT_REG(RT_I2C1 + 0x20u) = mhz * 300u / 1000u + 1u;              /* TRISE: 300 ns */\n"
                + "    }\n"
                + "    RT_I2C_CR1 = 1u;                                       /* PE */\n"
                + "}\n"
                + "\n"
                + "/* Waits for a bit of SR1; 0 if the device said no (AF) or the time ran out. */\n"
                + "static int rt_i2c_wait(uint32_t bit) {\n"
                + "    unsigned long n;\n"
                + "    for (n = 0; n < RT_WAIT; n++) {\n"
                + "        uint32_t sr = RT_I2C_SR1;\n"
                + "        if (sr & bit) return 1;\n"
                + "        if (sr & (1u << 10)) break;                        /* AF: no acknowledge */\n"
                + "    }\n"
                + "    RT_I2C_SR1 = ~(1u << 10) & 0xFFFFu;\n"
                + "    return 0;\n"
                + "}\n"
                + "\n"
                + "static void rt_i2c_stop(void) {\n"
                + "    RT_I2C_CR1 |= 1u << 9;\n"
                + "}\n"
                + "\n"
                + "/* START, the address (with the read bit) and, for a write, the register; 0 if the device does not answer. */\n"
                + "static int rt_i2c_start(uint8_t addr, int read) {\n"
                + "    RT_I2C_CR1 |= 1u << 8;\n"
                + "    if (!rt_i2c_wait(1u)) return 0;                        /* SB */\n"
                + "    RT_I2C_DR = (uint32_t) ((addr << 1) | (read ? 1 : 0));\n"
                + "    return rt_i2c_wait(2u);                                /* ADDR */\n"
                + "}\n"
                + "\n"
                + "static void i2cWrite(uint8_t addr, uint8_t reg, uint8_t value) {\n"
                + "    if (rt_i2c_start(addr, 0)) {\n"
                + "        (void) RT_I2C_SR2;                                 /* reading SR1 then SR2 clears ADDR */\n"
                + "        RT_I2C_DR = reg;\n"
                + "        if (rt_i2c_wait(1u << 7)) {                        /* TXE */\n"
                + "            RT_I2C_DR = value;\n"
                + "            rt_i2c_wait(1u << 2);                          /* BTF */\n"
                + "        }\n"
                + "    }\n"
                + "    rt_i2c_stop();\n"
                + "}\n"
                + "\n"
                + "static int i2cRead(uint8_t addr, uint8_t reg) {\n"
                + "    int value = -1;\n"
                + "    if (rt_i2c_start(addr, 0)) {\n"
                + "        (void) RT_I2C_SR2;\n"
                + "        RT_I2C_DR = reg;\n"
                + "        if (rt_i2c_wait(1u << 2) && rt_i2c_start(addr, 1)) {   /* BTF, then a repeated START */\n"
                + "            RT_I2C_CR1 &= ~(1u << 10);                     /* one byte: no acknowledge */\n"
                + "            (void) RT_I2C_SR2;\n"
                + "            rt_i2c_stop();\n"
                + "            if (rt_i2c_wait(1u << 6)) value = (int) (RT_I2C_DR & 0xFFu);   /* RXNE */\n"
                + "            return value;\n"
                + "        }\n"
                + "    }\n"
                + "    rt_i2c_stop();\n"
                + "    return value;\n"
                + "}\n");
    }

    /**
     * Builds everything the runtime expects ahead of the pieces: includes, family, USART choice,
     * Arduino names, pin numbers, register addresses and start-up code. used is searched for pin
     * names, and the LED name is added so LED_BUILTIN always resolves to a defined pin. Because
     * PIN_NAME requires word boundaries, names such as "A16" or "PAX" are not picked up.
     */
    static String head(Board b, String used) {
        Board.Stm32 c = b.stm32;
        // The names found; the Set keeps one entry per name however often it appears.
        Set<String> names = new HashSet<>();

        /* the pins that the program uses or the board's LED names: only those get a #define */
        Matcher m = PIN_NAME.matcher(used + " " + c.led());
        while (m.find()) names.add(m.group(1));

        StringBuilder s = new StringBuilder();
        // math.h is for floor, stdlib.h for strtod and calloc, and string.h for strcpy, all of
        // which the runtime pieces use.
        s.append("#include <math.h>\n"
                + "#include <stdint.h>\n"
                + "#include <stdlib.h>\n"
                + "#include <string.h>\n"
                + "\n");
        /* the family, which selects the paths of the runtime, then the F407 within the F4 */
        s.append("#define RT_").append(c.f1() ? "F1" : "F4").append(" 1          /* ").append(c.chip())
                .append(" */\n");
        // Only RT_F1 and RT_F407 are tested in the runtime. An F4 chip that is not an F407 gets
        // just RT_F4 and so takes the last branch of each #if chain, such as the 84 MHz clock.
        if (c.family() == Board.Stm32.Family.F407) s.append("#define RT_F407 1\n");

        // Any value other than 1 selects USART2 in the runtime, which is why the pin comment here
        // also names PA2/PA3 for every other value.
        s.append("#define RT_USART ").append(c.usart()).append("    /* Print and Input: USART").append(c.usart())
                .append(c.usart() == 1 ? ", PA9 TX, PA10 RX" : ", PA2 TX, PA3 RX").append(" */\n");

        /* the text type and Arduino's names */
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

        /* the LED of the board, and whether it is lit at LOW */
        s.append("#define LED_BUILTIN ").append(c.led()).append("   /* the LED of this board")
                .append(c.ledLow() ? ", lit at LOW" : "").append(": change it to the pin of yours */\n");

        /* the pin numbers of the names found above, and A0 ... A15 from RT_AN0 on */
        s.append("\n"
                + "/* Pins are numbered 16 * port + bit: PA0 = 0 ... PA15 = 15, PB0 = 16 ... PI15 = 143. "
                + "A0 ... A15 are the ADC channels. */\n");
        // Only the pins whose names were found get a define, with value (port - 'A') * 16 + bit.
        // PC13 gives 45 and PI15 gives 143. A name found with a bit above 15, such as PA20,
        // matches no entry here and is left undefined.
        for (char port = 'A'; port <= 'I'; port++) {
            for (int bit = 0; bit < 16; bit++) {
                String n = "P" + port + bit;
                if (names.contains(n))
                    s.append("#define ").append(n).append(' ').append((port - 'A') * 16 + bit).append('\n');
            }
        }
        // 256 lies above the highest port pin, 143, so A-names never collide with port pins, and
        // rt_port rejects them unless rt_an_pin converts them first.
        s.append("#define RT_AN0 256\n");
        // A0 ... A15 are defined only when used, each as RT_AN0 plus its channel. A3, for example,
        // becomes 259.
        for (int i = 0; i < 16; i++) {
            if (names.contains("A" + i))
                s.append("#define A").append(i).append(" (RT_AN0 + ").append(i).append(")\n");
        }

        /* the register addresses */
        s.append(REGISTERS);

        /* the vector table (stm32.ld places it first in flash), the clocks and the start-up */
        s.append(STARTUP);

        // REGISTERS and STARTUP come last, so the pieces that follow can use RT_REG, the RT_
        // addresses and the clock variables that rt_clock_init sets before main runs.
        return s.toString();
    }

    /** The linker script for this chip: its flash and RAM, the sections and the top of the stack. */
    static String linkerScript(Board.Stm32 c) {
        // Flash starts at 0x08000000 and RAM at 0x20000000, with sizes from the board in KiB.
        // _estack is the top of RAM and becomes word 0 of the vector table. KEEP holds .isr_vector
        // through --gc-sections, and placing it first puts it at the start of flash. .data is
        // stored in flash at _sidata and copied to _sdata ... _edata by Reset_Handler, which also
        // zeroes _sbss ... _ebss. end and _end mark the first free RAM after .bss.
        return """
                /* stm32.ld: EVIA Paradigma's linker script for the %s */
                MEMORY
                {
                  FLASH (rx) : ORIGIN = 0x08000000, LENGTH = %dK
                  RAM (rwx)  : ORIGIN = 0x20000000, LENGTH = %dK
                }
                _estack = ORIGIN(RAM) + LENGTH(RAM);
                ENTRY(Reset_Handler)
                SECTIONS
                {
                  .isr_vector : { KEEP(*(.isr_vector)) } > FLASH
                  .text : { *(.text*) *(.rodata*) KEEP(*(.init)) KEEP(*(.fini)) . = ALIGN(4); } > FLASH
                  .ARM.extab : { *(.ARM.extab*) } > FLASH
                  .ARM.exidx : { *(.ARM.exidx*) } > FLASH
                  .init_array : { KEEP(*(.preinit_array*)) KEEP(*(.init_array*)) } > FLASH
                  .fini_array : { KEEP(*(.fini_array*)) } > FLASH
                  _sidata = LOADADDR(.data);
                  .data : { . = ALIGN(4); _sdata = .; *(.data*) . = ALIGN(4); _edata = .; } > RAM AT > FLASH
                  .bss (NOLOAD) : { . = ALIGN(4); _sbss = .; *(.bss*) *(COMMON) . = ALIGN(4); _ebss = .; } > RAM
                  end = _ebss;
                  _end = end;
                }
                """.formatted(c.chip(), c.flashK(), c.ramK());
    }

    /** The command for arm-none-eabi-gcc: it compiles and links the program into the .elf. */
    static List<String> gcc(Board.Stm32 c, String gcc, String src, String elf, String ld) {
        // The list starts with the compiler path and stays mutable, so callers may append to it.
        List<String> cmd = new ArrayList<>(List.of(gcc));
        // The chip-specific CPU flags come from the board, ahead of the common options.
        cmd.addAll(c.cpuFlags());
        // -lm comes after the source so that the linker resolves the math calls the runtime makes,
        // such as floor.
        cmd.addAll(List.of("-std=gnu11", "-Os", "-Wall", "-Wextra",
                /* one section per function and datum, so --gc-sections drops what is never used */
                "-ffunction-sections", "-fdata-sections",
                /* the start-up is the one in the generated source */
                "-nostartfiles", "--specs=nano.specs", "--specs=nosys.specs", "-Wl,--gc-sections",
                "-T", ld, "-o", elf, src, "-lm"));
        return cmd;
    }

    /* ---- the generated program */
    static String source(Board b, String program) {
        /* a first pass finds the runtime text the program pulls in, so the header names the pins used there too */
        String title = "bare-metal " + b.stm32.chip();
        // The first pass gets an empty header. Its result is only searched for pin names, since
        // the runtime text pulled in can mention pins the program itself never names.
        String body = EmbeddedRuntime.assemble(title, "", PIECES, program);
        // The second pass uses the same pieces and program, so it pulls in the same runtime text,
        // now after the real header built from the program and the first-pass body.
        return EmbeddedRuntime.assemble(title, head(b, program + body), PIECES, program);
    }
}
