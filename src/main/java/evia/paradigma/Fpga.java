package evia.paradigma;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Everything about FPGA boards and the build toolchains, as one piece of data.
 *
 * <p>A {@link Spec} describes one board completely: the part, the loader's board name, the
 * clock, the LEDs, switches and buttons, the Pmod pins and the UART. The commands of the
 * toolchain depend only on the family and the spec's fields.
 *
 * <h3>Families</h3>
 *
 * The family decides the toolchain and the constraint language:
 *
 * <ul>
 * <li>{@link Family#ARTIX7}: {@code .xdc} constraints; either yosys + nextpnr-xilinx + prjxray,
 *     or {@code vivado -mode batch} with a generated Tcl script;
 * <li>{@link Family#GATEMATE}: {@code .ccf} constraints; yosys with {@code synth_gatemate},
 *     nextpnr for GateMate and gmpack.
 * </ul>
 *
 * The top module is always <b>{@code evia_top}</b>.
 */
final class Fpga
{

    /**
     * Holds only static board data and helpers; never instantiated.
     */
    private Fpga() {}

    /** Toolchain family of a board. */
    enum Family
    {
        /** Xilinx Artix-7: Vivado, or yosys + nextpnr-xilinx + prjxray. */
        ARTIX7("Artix-7"),
        /** Cologne Chip GateMate: yosys + nextpnr + gmpack. */
        GATEMATE("GateMate");

        /** Short human name for lists and status lines. */
        final String display;

        Family(String display)
        {
            this.display = display;
        }
    }

    /**
     * One top-level pin of the generated wrapper.
     *
     * @param index position of the pin in the board's numbering
     * @param port the top-level signal name (and the constraint's port)
     * @param loc the board site (package pin or ccf location, depending on the family)
     * @param io the I/O standard (empty for GateMate)
     * @param dir {@code 'I'}, {@code 'O'}, or {@code 'B'} (bidirectional, the Pmods)
     */
    record Pin(int index, String port, String loc, String io, char dir) {}

    /**
     * One board's complete build data; built by the board methods below.
     */
    record Spec(Family family, String part, String loader, int clkHz, String clkLoc,
            String clkIo, String uartRx, String uartRxLoc, String uartTx, String uartTxLoc, String uartIo,
            String uartNote, List<Pin> pins)
    {

        /**
         * The pin with the given index, or {@code null}.
         */
        Pin pin(int index)
        {
            // Linear scan that returns the first pin with this index. Indices follow the layout
            // LEDs 0.., switches 16.., buttons 32.., Pmods 40..71.
            for (Pin p : pins) {
                if (p.index() == index) {
                    return p;
                }
            }
            // A board without this index gives null, so callers must check before using the pin.
            return null;
        }

        /**
         * Index of the first built-in LED; 0 on every board.
         */
        int builtinLed()
        {
            // Every board here puts LED0 at index 0, because leds() and the GateMate boards both
            // start there.
            return 0;
        }

        /**
         * The board's ports in one readable line, runs collapsed, e.g. {@code
         * "LED0..LED15, SW0..SW15, BTNC, ..."}.
         */
        String describePins()
        {
            // Runs are found in list order, so the board methods must add pins in index order.
            StringBuilder sb = new StringBuilder();
            Pin first = null;
            Pin last = null;
            for (Pin p : pins) {
                // A run needs the next index and the same letter prefix, and the port number must
                // advance by one. JA4 (index 43) to JA7 (index 44) fails the number test, so a
                // header prints as "JA1..JA4, JA7..JA10". When both prefixes match, both ports
                // must end in digits, or parseInt gets an empty string and throws.
                boolean continues = last != null && p.index() == last.index() + 1
                        && p.port().replaceAll("[0-9]+$", "")
                                .equals(last.port().replaceAll("[0-9]+$", ""))
                                // same name prefix, and the port number advances by one
                        && Integer.parseInt(p.port().replaceAll("^[A-Za-z]+", ""))
                           == Integer.parseInt(last.port().replaceAll("^[A-Za-z]+", "")) + 1;
                // A run has just ended, so the previous run is flushed before the new one starts.
                if (!continues && first != null) {
                    sb.append(range(first, last)).append(", ");
                }
                if (!continues) {
                    first = p;
                }
                last = p;
            }
            // first stays null only for an empty pin list, which gives an empty string.
            if (first != null) {
                sb.append(range(first, last));
            }
            return sb.toString();
        }

        /**
         * "LED0..LED3" for a run, just "LED0" for a single pin.
         */
        private static String range(Pin a, Pin b)
        {
            // Compares references: a run of one pin has first and last as the same object.
            return a == b ? a.port() : a.port() + ".." + b.port();
        }
    }

    /** Pmod pin numbers of the eight signal pins of a header. */
    private static final String[] PMOD = {"1", "2", "3", "4", "7", "8", "9", "10"};

    /** Appends one output per location, from index 0. */
    private static void leds(List<Pin> p, String... locs)
    {
        // Index and port number both equal the position, so at most 16 LEDs fit before the
        // switches at 16.
        for (int i = 0; i < locs.length; i++) {
            p.add(new Pin(i, "LED" + i, locs[i], "LVCMOS33", 'O'));
        }
    }

    /** Appends one input per location, from index 16. */
    private static void switches(List<Pin> p, String... locs)
    {
        // Switches occupy 16..31, so more than 16 would collide with the buttons at 32.
        for (int i = 0; i < locs.length; i++) {
            p.add(new Pin(16 + i, "SW" + i, locs[i], "LVCMOS33", 'I'));
        }
    }

    /** Appends one Pmod header ({@code slot} 0..3) at index 40 + 8 * slot. */
    private static void pmod(List<Pin> p, int slot, String name, String... locs)
    {
        // At most eight locations per header, since PMOD has eight entries. Slot 1, pin 10 gets
        // index 40 + 8 + 7 = 55.
        for (int i = 0; i < locs.length; i++) {
            p.add(new Pin(40 + 8 * slot + i, name + PMOD[i], locs[i], "LVCMOS33", 'B'));
        }
    }

    // ---- boards -------------------------------------------------------------

    /**
     * Digilent Nexys A7-100T: 100 MHz clock on E3, USB-UART on C4/D4, 16 LEDs, 16 switches,
     * five buttons and four Pmod headers.
     */
    static Spec nexysA7100T()
    {
        // Build order fixes the list order: LEDs, switches, buttons, then Pmods JA..JD.
        List<Pin> p = new ArrayList<>();
        // SW8 and SW9 use LVCMOS18, unlike the other switches, so their entries are replaced.
        leds(p, "H17", "K15", "J13", "N14", "R18", "V17", "U17", "U16",
                "V16", "T15", "U14", "T16", "V15", "V14", "V12", "V11");
        switches(p, "J15", "L16", "M13", "R15", "R17", "T18", "U18", "R13",
                "T8", "U8", "R16", "T13", "H6", "U12", "U11", "V10");
        // set() keeps the pin's position in the list, and index 24 = 16 + 8 is what switches()
        // gave SW8, so describePins() still sees one SW run. get() throws if SW8 is missing.
        p.set(p.indexOf(p.stream().filter(x -> x.port().equals("SW8")).findFirst().get()),
                new Pin(24, "SW8", "T8", "LVCMOS18", 'I'));
        p.set(p.indexOf(p.stream().filter(x -> x.port().equals("SW9")).findFirst().get()),
                new Pin(25, "SW9", "U8", "LVCMOS18", 'I'));
        // The five push buttons: center, up, left, right, down.
        String[] btn = {"BTNC", "BTNU", "BTNL", "BTNR", "BTND"};
        String[] btnLoc = {"N17", "M18", "P17", "M17", "P18"};
        // Buttons start at 32, after the last switch index 31.
        for (int i = 0; i < 5; i++) {
            p.add(new Pin(32 + i, btn[i], btnLoc[i], "LVCMOS33", 'I'));
        }
        // Pmod headers JA..JD
        pmod(p, 0, "JA", "C17", "D18", "E18", "G17", "D17", "E17", "F18", "G18"); //JA
        pmod(p, 1, "JB", "D14", "F16", "G16", "H14", "E16", "F13", "G13", "H16"); //JB
        pmod(p, 2, "JC", "K1", "F6", "J2", "G6", "E7", "J3", "J4", "E6");         //JC
        pmod(p, 3, "JD", "H4", "H1", "G1", "G3", "H2", "G4", "G2", "F3");         //JD
        return new Spec(Family.ARTIX7, "xc7a100tcsg324-1", "nexys_a7_100", 100_000_000,
                "E3", "LVCMOS33",
                "UART_TXD_IN", "C4", "UART_RXD_OUT", "D4", "LVCMOS33",
                "USB-UART of the board (the COM port that appears when you plug it in)", p);
    }

   

    /** Digilent Arty A7 with the given part and loader name: 100 MHz on E3, UART on A9/D10. */
    private static Spec arty(String part, String loader)
    {
        // Four LEDs (0..3), four switches (16..19) and four buttons (32..35).
        List<Pin> p = new ArrayList<>();
        leds(p, "H5", "J5", "T9", "T10");
        switches(p, "A8", "C11", "C10", "A10");             // SW0..SW3
        String[] btnLoc = {"D9", "C9", "B9", "B8"};     // BTN0..BTN3
        for (int i = 0; i < 4; i++) {
            p.add(new Pin(32 + i, "BTN" + i, btnLoc[i], "LVCMOS33", 'I'));
        }
        pmod(p, 0, "JA", "G13", "B11", "A11", "D12", "D13", "B18", "A18", "K16");
        pmod(p, 1, "JB", "E15", "E16", "D15", "C15", "J17", "J18", "K15", "J15");
        pmod(p, 2, "JC", "U12", "V12", "V10", "V11", "U14", "V14", "T13", "U13");
        pmod(p, 3, "JD", "D4", "D3", "F4", "F3", "E2", "D2", "H2", "G2");
        return new Spec(Family.ARTIX7, part, loader, 100_000_000,
                "E3", "LVCMOS33",
                "uart_txd_in", "A9", "uart_rxd_out", "D10", "LVCMOS33",
                "USB-UART of the board (the COM port that appears when you plug it in)", p);
    }

    /** Digilent Arty A7-35T. */
    static Spec artyA7_35()
    {
        // This part name is rewritten by openPart() for the open toolchain.
        return arty("xc7a35ticsg324-1L", "arty_a7_35t");
    }

    /** Digilent Arty A7-100T; same pins as the 35T, only the part differs. */
    static Spec artyA7_100()
    {
        return arty("xc7a100tcsg324-1", "arty_a7_100t");
    }

    /** Digilent Basys 3: 16 LEDs, 16 switches, BTNC/U/L/R/D and three Pmod headers, xc7a35. */
    static Spec basys3()
    {
        List<Pin> p = new ArrayList<>();
        leds(p, "U16", "E19", "U19", "V19", "W18", "U15", "U14", "V14",
                "V13", "V3", "W3", "U3", "P3", "N3", "P1", "L1");
        switches(p, "V17", "V16", "W16", "W17", "W15", "V15", "W14", "W13",
                "V2", "T3", "T2", "R3", "W2", "U1", "T1", "R2");
        // Basys 3 push buttons: center, up, left, right, down.
        String[] btn = {"BTNC", "BTNU", "BTNL", "BTNR", "BTND"};
        String[] btnLoc = {"U18", "T18", "W19", "T17", "U17"};
        for (int i = 0; i < 5; i++) {
            p.add(new Pin(32 + i, btn[i], btnLoc[i], "LVCMOS33", 'I'));
        }
        // Pmod headers ja..jc (top row 1..4, bottom row 7..10)
        pmod(p, 0, "JA", "J1", "L2", "J2", "G2", "H1", "K2", "H2", "G3");
        pmod(p, 1, "JB", "A14", "A16", "B15", "B16", "A15", "A17", "C15", "C16");
        pmod(p, 2, "JC", "K17", "M18", "N17", "P18", "L17", "M19", "P17", "R18");
        return new Spec(Family.ARTIX7, "xc7a35tcpg236-1", "basys3", 100_000_000,
                "W5", "LVCMOS33", "RsRx",
                "B18", "RsTx",
                "A18", "LVCMOS33",
                "USB-UART of the board (the COM port that appears when you plug it in)", p);
    }

    /**
     * Olimex GateMate evaluation board: 10 MHz clock, one LED, one button, and the UART of the
     * RP2040 on the board.
     */
    static Spec olimexGateMate()
    {
        List<Pin> p = new ArrayList<>();
        // GateMate pins have an empty I/O standard, since .ccf lines carry only the location.
        p.add(new Pin(0, "LED0", "IO_SB_B6", "", 'O'));
        p.add(new Pin(32, "BTN0", "IO_SB_B7", "", 'I'));
        return new Spec(Family.GATEMATE, "CCGM1A1", "olimex_gatemateevb", 10_000_000,
                "IO_SB_A8", "",            // clock input
                "UART_RX", "IO_SA_A6",     // UART from the RP2040
                "UART_TX", "IO_SA_B6", "", // UART to the RP2040
                "the RP2040's debug UART (GPIO12/GPIO13); whether it reaches the USB port depends on the RP2040 firmware",
                p);
    }

    /**
     * Cologne Chip GateMate evaluation board: 10 MHz clock, one LED and no UART.
     */
    static Spec cologneChipGateMate()
    {
        List<Pin> p = new ArrayList<>();
        // Null UART names and locations mark a board without UART, so constraints() must be called
        // with tx and rx false.
        p.add(new Pin(0, "LED0", "IO_EB_B1", "", 'O')); 
        return new Spec(Family.GATEMATE, "CCGM1A1", "gatemate_evb_jtag", 10_000_000,
                "IO_SB_A8", "",
                null, null, null, null, "",
                "", p);
    }

    // ---- constraints --------------------------------------------------------

    /**
     * The constraint lines for the generated project, in the family's language, using the template's
     * port names.
     *
     * @param clkPort the clock's port name in the template
     */
    static String constraints(Spec s, List<Pin> used, boolean tx, boolean rx, String clkPort)
    {
        StringBuilder o = new StringBuilder();
        // The UART ports are always named uart_rx and uart_tx, whatever names the spec holds.
        if (s.family() == Family.ARTIX7) {
            o.append("## Constraints for ").append(s.part()).append("\n");
            o.append("set_property CFGBVS VCCO [current_design]\n");
            o.append("set_property CONFIG_VOLTAGE 3.3 [current_design]\n");
            // Locale.ROOT keeps a decimal point in the numbers that follow, whatever the default
            // locale.
            o.append(String.format(Locale.ROOT, "set_property -dict { PACKAGE_PIN %s IOSTANDARD %s } [get_ports { %s }]\n",
                    s.clkLoc(), s.clkIo(), clkPort));
            // The clock period in ns, with a 50% duty cycle.
            o.append(String.format(Locale.ROOT,
                    "create_clock -add -name sys_clk_pin -period %.2f -waveform {0 %.2f} [get_ports { %s }]\n",
                    1_000_000_000.0 / s.clkHz(), 500_000_000.0 / s.clkHz(), clkPort));
            // Each used pin gets its own location and I/O standard, in the order given.
            for (Pin p : used) {
                o.append(String.format(Locale.ROOT, "set_property -dict { PACKAGE_PIN %s IOSTANDARD %s } [get_ports { %s }]\n",
                        p.loc(), p.io(), p.port()));
            }
            if (rx) {
                o.append(String.format(Locale.ROOT, "set_property -dict { PACKAGE_PIN %s IOSTANDARD %s } [get_ports { %s }]\n",
                        s.uartRxLoc(), s.uartIo(), "uart_rx"));
            }
            if (tx) {
                o.append(String.format(Locale.ROOT, "set_property -dict { PACKAGE_PIN %s IOSTANDARD %s } [get_ports { %s }]\n",
                        s.uartTxLoc(), s.uartIo(), "uart_tx"));
            }
        }
        else {
            // ccf: the clock input gets a Schmitt trigger.
            o.append("# Constraints for the GateMate ").append(s.part()).append("\n");
            // The clock uses the template's port name, not a name from the spec.
            o.append("Pin_in \"").append(clkPort).append("\" Loc = \"").append(s.clkLoc()).append("\" | SCHMITT_TRIGGER=true;\n");
            // Only 'I' becomes Pin_in; both 'O' and the bidirectional 'B' Pmod pins are written as
            // Pin_out.
            for (Pin p : used) {
                o.append(p.dir() == 'I' ? "Pin_in \"" : "Pin_out \"").append(p.port()).append("\" Loc = \"").append(p.loc()).append("\";\n");
            }
            if (rx) {
                o.append("Pin_in \"uart_rx\" Loc = \"").append(s.uartRxLoc()).append("\";\n");
            }
            if (tx) {
                o.append("Pin_out \"uart_tx\" Loc = \"").append(s.uartTxLoc()).append("\";\n");
            }
        }
        return o.toString();
    }

    /**
     * The constraint lines as listed in the template's own "Pin constraints" header comment,
     * without the comment prefix and indentation.
     *
     * @return the constraint text, or an empty string when the header carries no list
     */
    static String constraintsFromHeader(String code, Rtl.Hdl hdl)
    {
        // With prefix c, the line c + " Pin constraints..." starts the block, and c + "   X"
        // contributes "X".
        String c = hdl.comment();
        StringBuilder out = new StringBuilder();
        boolean in = false;
        // The header line itself is not copied; copying starts with the next line.
        for (String line : code.split("\n")) {
            if (!in) {
                in = line.startsWith(c + " Pin constraints");
            }
            else if (line.startsWith(c + "   ")) {
                // Strips the prefix plus the three spaces of indentation.
                out.append(line.substring(c.length() + 3)).append('\n');
            }
            else {
                break; //the first line without the indentation ends the block
            }
        }
        // Empty when no line starts the block, or when the block has no indented lines.
        return out.toString();
    }

    /** The constraint file's extension for a family. */
    static String constraintExt(Spec s)
    {
        // Every non-Artix family gets .ccf, which today means GateMate.
        return s.family() == Family.ARTIX7 ? ".xdc" : ".ccf";
    }

    // ---- commands -----------------------------------------------------------

    /**
     * Where the command-line tools live.
     *
     * @param openSourceArtix use yosys + nextpnr-xilinx + prjxray for the Artix-7 boards instead
     *     of Vivado
     */
    record Tools(boolean openSourceArtix, String vivado, String yosys, String nextpnrGateMate,
                 String gmpack, String loader, String nextpnrXilinx, String chipdbDir,
                 String prjxrayDb, String fasm2frames, String frames2bit)
    {
    }

    /**
     * The part name for the open toolchain: {@code xc7a35ticsg324-1L} is given as
     * {@code xc7a35tcsg324-1}, every other part as it is.
     */
    static String openPart(Spec s)
    {
        // The chipdb file name and the prjxray part directory are built from this name, so it must
        // match those file names.
        return s.part().equals("xc7a35ticsg324-1L") ? "xc7a35tcsg324-1" : s.part();
    }

    /**
     * One build step: the command, and optionally a file to write before running it.
     *
     * @param writeFile path relative to the build directory, or {@code null}
     * @param writeContent what to write there
     */
    record Step(List<String> command, String writeFile, String writeContent)
    {

        /**
         * A step with nothing to write before it runs.
         */
        Step(List<String> command)
        {
            this(command, null, null);
        }
    }

    /**
     * The ordered chain that turns the template into a bitstream, run inside the build directory.
     *
     * @param hdlFile the HDL file's name
     * @param constraintFile the constraint file's name
     */
    static List<Step> buildSteps(Spec s, Rtl.Hdl hdl, Tools t, String hdlFile,
            String constraintFile)
    {
        // Must match the top module named in the wrapper and in vivadoScript().
        String top = "evia_top";
        List<Step> steps = new ArrayList<>();
        String synth = switch (s.family()) {
            case ARTIX7 -> "synth_xilinx -flatten -abc9 -arch xc7 -top " + top;
            case GATEMATE -> "synth_gatemate -top " + top + " -luttree -nomx8";
        };
        // Vivado does the whole flow in one step, writing build.tcl first, so none of the yosys
        // steps are added.
        if (s.family() == Family.ARTIX7 && !t.openSourceArtix()) {
            steps.add(new Step(List.of(t.vivado(), "-mode", "batch", "-source", "build.tcl", "-nojournal", "-nolog"),
                    "build.tcl", vivadoScript(s, hdl, top, hdlFile, constraintFile)));
            return steps;
        }
        String read = switch (hdl) {
            case SYSTEMVERILOG -> "read_verilog -sv " + hdlFile;
            case VERILOG -> "read_verilog " + hdlFile;
            // For VHDL the read command is ghdl inside yosys, which needs the plugin loaded with
            // -m below.
            case VHDL -> "ghdl --std=08 " + hdlFile + " -e " + top;
        };
        // VHDL is read through yosys' ghdl plugin.
        List<String> yosys = new ArrayList<>(List.of(t.yosys(), "-q"));
        if (hdl == Rtl.Hdl.VHDL) {
            yosys.addAll(List.of("-m", "ghdl"));
        }
        // yosys writes top.json, which the place-and-route step below reads; the file names chain
        // every step, so their order matters.
        yosys.addAll(List.of("-p", read + "; " + synth + "; write_json top.json"));
        steps.add(new Step(yosys));
        if (s.family() == Family.GATEMATE) {
            // --freq takes whole MHz: 10_000_000 / 1_000_000 gives 10. Integer division drops
            // fractions, so 12.5 MHz would become 12.
            steps.add(new Step(List.of(t.nextpnrGateMate(), "--device", s.part(), "--json", "top.json",
                    "--vopt", "ccf=" + constraintFile, "--vopt", "out=top_out.txt", "--router", "router2",
                    "--freq", Integer.toString(s.clkHz() / 1_000_000))));
            // gmpack turns the placed design top_out.txt into top.bit, the file uploadStep()
            // loads.
            steps.add(new Step(List.of(t.gmpack(), "top_out.txt", "top.bit")));
        }
        else {
            String part = openPart(s);
            String db = t.prjxrayDb() + "/artix7";
            // Produces top.fasm, which becomes top.frames and then top.bit.
            steps.add(new Step(List.of(t.nextpnrXilinx(), "--chipdb", t.chipdbDir() + "/" + part + ".bin",
                        "--xdc", constraintFile, "--json", "top.json", "--fasm", "top.fasm", "--quiet")));
            steps.add(new Step(List.of(t.fasm2frames(), "--part", part, "--db-root", db,
                        "top.fasm", "top.frames")));
            steps.add(new Step(List.of(t.frames2bit(), "--part_file", db + "/" + part + "/part.yaml",
                        "--part_name", part, "--frm_file", "top.frames", "--output_file", "top.bit")));
        }
        // Every path ends with top.bit in the build directory.
        return steps;
    }

    /**
     * The upload step for {@code top.bit}: Vivado's hardware manager for the Artix boards when
     * Vivado is used, otherwise the loader with the board's name.
     */
    static Step uploadStep(Spec s, Tools t)
    {
        // Same Vivado-or-open choice as buildSteps(), so the board is programmed by the tool that
        // built it.
        if (s.family() == Family.ARTIX7 && !t.openSourceArtix()) {
            return new Step(List.of(t.vivado(), "-mode", "batch", "-source", "program.tcl", "-nojournal", "-nolog"),
                    "program.tcl", vivadoProgramScript("top.bit"));
        }
        // The loader is given the spec's board name, not the part.
        return new Step(List.of(t.loader(), "--board", s.loader(), "top.bit"));
    }

    /**
     * The Vivado non-project batch flow, as a Tcl script: read the sources and constraints,
     * {@code synth_design ... ; write_bitstream}.
     */
    static String vivadoScript(Spec s, Rtl.Hdl hdl, String top, String src, String xdc)
    {
        String read = switch (hdl) {
            case SYSTEMVERILOG -> "read_verilog -sv " + src;
            case VERILOG -> "read_verilog " + src;
            case VHDL -> "read_vhdl -vhdl2008 " + src;
        };
        // A period of 10.00 ns comes from the constraint file; -force lets a rebuild overwrite an
        // old top.bit.
        return read
                + "\nread_xdc " + xdc
                + "\nsynth_design -top " + top + " -part " + s.part()
                + "\nopt_design\nplace_design\nroute_design"
                + "\nwrite_bitstream -force top.bit\n";
    }

    /** The matching Vivado Tcl programming routine (hardware manager, first device on the chain). */
    static String vivadoProgramScript(String bit)
    {
        // Programs only the first device on the JTAG chain (index 0).
        return "open_hw_manager\nconnect_hw_server\nopen_hw_target\n"
                + "set dev [lindex [get_hw_devices] 0]\ncurrent_hw_device $dev\n"
                + "set_property PROGRAM.FILE " + bit + " $dev\nprogram_hw_devices $dev\n"
                + "close_hw_manager\n";
    }
}
