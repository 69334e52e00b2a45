/*
 * Lists the serial ports of the current machine as Port records of a path and a description, using
 * one of three scanners picked by operating system. On Linux and macOS it lists /dev and filters
 * device names. On Windows it runs two system commands through run and merges their output. Every
 * scanner orders ports with natural, so numbered names sort by number, and scan turns any
 * exception into an empty list so callers never see a failure.
 */
package evia.paradigma;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Finds the serial ports present on this machine. Linux, macOS and Windows each
 * expose the same kind of device in their own place.
 */
final class SerialPorts {

    private SerialPorts() {}

    /**
     * A port's device path or COM name plus a description that may be empty; toString then shows
     * just the name, otherwise for example "/dev/ttyUSB0  -  USB to serial adapter".
     */
    record Port(String name, String description) {
        @Override public String toString() {
            return description.isEmpty() ? name : name + "  -  " + description;
        }
    }

    static List<Port> scan() {
        try {
            // The Windows flag is tested first; os.name is only used to tell macOS from everything
            // else, and everything else is scanned as Linux.
            if (ExternalEditor.WINDOWS) return windows();
            String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
            return os.contains("mac") ? mac() : linux();
        } catch (Exception e) {
            return List.of();
        }
    }

    // ttyACM/ttyUSB/ttyXRUSB are USB devices, ttyAMA is an on-board UART,
    // rfcomm is a Bluetooth link.
    private static final Pattern LINUX_PORT = Pattern.compile("tty(ACM|USB|AMA|XRUSB)\\d+|rfcomm\\d+");

    private static List<Port> linux() throws IOException {
        // Maps a real device name such as ttyUSB0 to the tidied name of its by-id link; a link
        // whose target cannot be resolved is skipped, so that device falls back to linuxKind.
        Map<String, String> byId = new LinkedHashMap<>();
        Path ids = Path.of("/dev/serial/by-id");
        if (Files.isDirectory(ids)) {
            try (Stream<Path> s = Files.list(ids)) {
                for (Path link : s.toList()) {
                    try {
                        // toRealPath follows the symlink, so the key is the bare device name that
                        // the /dev listing below produces.
                        String dev = link.toRealPath().getFileName().toString();
                        byId.put(dev, tidyId(link.getFileName().toString()));
                    } catch (IOException ignored) {}
                }
            }
        }

        List<Port> out = new ArrayList<>();
        try (Stream<Path> s = Files.list(Path.of("/dev"))) {
            // matches() needs the whole name to fit LINUX_PORT, so ttyUSB0 is kept but ttyUSB
            // alone or ttyS0 is not.
            s.map(p -> p.getFileName().toString())
             .filter(n -> LINUX_PORT.matcher(n).matches())
             .sorted(SerialPorts::natural)
             .forEach(n -> out.add(new Port("/dev/" + n, byId.getOrDefault(n, linuxKind(n)))));
        }
        return out;
    }

    // "usb-1a86_USB_Serial-if00-port0" -> "1a86 USB Serial"
    static String tidyId(String id) {
        // Strips the usb- prefix and the trailing interface part, so
        // "usb-Maker_Board_0A1F-if00-port0" becomes "Maker_Board_0A1F".
        String s = id.replaceFirst("^usb-", "").replaceFirst("-if\\d+(-port\\d+)?$", "");
        int serial = s.lastIndexOf('_');
        // A last underscore part of four or more hex digits is taken as a serial number and
        // dropped, so that example ends as "Maker Board"; serial > 0 leaves a name that starts
        // with an underscore alone.
        if (serial > 0 && s.substring(serial + 1).matches("[0-9A-Fa-f]{4,}")) s = s.substring(0, serial);
        return s.replace('_', ' ').trim();
    }

    private static String linuxKind(String name) {
        if (name.startsWith("ttyACM")) return "USB (native, e.g. Uno, Leonardo, ESP32-S3)";
        if (name.startsWith("ttyUSB")) return "USB to serial adapter";
        if (name.startsWith("rfcomm")) return "Bluetooth";
        // ttyAMA and ttyXRUSB get no description, so their Port shows only the path.
        return "";
    }

    private static List<Port> mac() throws IOException {
        List<Port> out = new ArrayList<>();
        try (Stream<Path> s = Files.list(Path.of("/dev"))) {
            // Only the call-out devices (cu.*), minus the built-in ones.
            s.map(p -> p.getFileName().toString())
             .filter(n -> n.startsWith("cu."))
             .filter(n -> !n.equals("cu.Bluetooth-Incoming-Port"))
             .filter(n -> !n.equals("cu.debug-console"))
             .sorted(SerialPorts::natural)
             .forEach(n -> out.add(new Port("/dev/" + n, macKind(n))));
        }
        // Ports with "usb" in the name first.
        out.sort((a, b) -> Boolean.compare(!a.name().contains("usb"), !b.name().contains("usb")));
        // List.sort is stable, so the usb-first pass keeps the natural order within each group;
        // the "usb" test is case-sensitive and runs on the full /dev path.
        return out;
    }

    private static String macKind(String name) {
        String n = name.toLowerCase(Locale.ROOT);
        // Checked from most specific to least: a "wchusbserial" name also contains "usbserial" and
        // would otherwise get the generic label.
        if (n.contains("slab")) return "Silicon Labs CP210x";
        if (n.contains("wchusbserial")) return "WCH CH340";
        if (n.contains("usbmodem")) return "USB (native)";
        if (n.contains("usbserial")) return "USB to serial adapter";
        return "";
    }

    // ---------------------------------------------------------------- Windows

    private static final Pattern COM = Pattern.compile("\\b(COM\\d+)\\b");

    private static List<Port> windows() {
        Map<String, String> names = new LinkedHashMap<>();
        // Each Plug and Play device whose name holds "(COM" yields one line such as "USB Serial
        // Device (COM3)"; the command gets 8 seconds.
        String ps = run(List.of("powershell", "-NoProfile", "-NonInteractive", "-Command",
                "Get-CimInstance Win32_PnPEntity -Filter \"Name like '%(COM%'\" | " +
                "ForEach-Object { $_.Name }"), 8);
        for (String line : ps.split("\\R")) {
            // Splits such a line into description and port, so the example maps COM3 to "USB
            // Serial Device"; lines without a trailing (COMn) are ignored.
            Matcher m = Pattern.compile("^(.*?)\\s*\\((COM\\d+)\\)\\s*$").matcher(line.trim());
            if (m.matches()) names.put(m.group(2), m.group(1));
        }

        List<String> ports = new ArrayList<>();
        // The registry listing supplies the main port list; ports seen only by PowerShell are
        // appended afterwards, and each port is added once.
        for (String line : run(List.of("reg", "query", "HKLM\\HARDWARE\\DEVICEMAP\\SERIALCOMM"), 5).split("\\R")) {
            Matcher m = COM.matcher(line);
            String last = null;
            while (m.find()) last = m.group(1);
            // Each line shows the device's path first and then its port name:
            // the port name is the last one on the line.
            if (last != null && !ports.contains(last)) ports.add(last);
        }
        for (String p : names.keySet()) if (!ports.contains(p)) ports.add(p);
        // Sorting after the merge means COM3 from the registry and COM10 from PowerShell still
        // come out as COM3, COM10.
        ports.sort(SerialPorts::natural);

        List<Port> out = new ArrayList<>();
        // A port found only in the registry gets an empty description; if both commands fail, each
        // returns an empty string and the list is empty.
        for (String p : ports) out.add(new Port(p, names.getOrDefault(p, "")));
        return out;
    }

    // ---------------------------------------------------------------- helpers

    // Runs a command with its output sent to a temporary file and returns that
    // output, or "" on failure or timeout.
    private static String run(List<String> cmd, int seconds) {
        Path out = null;
        try {
            // Writing to a file means nothing has to drain the process's output while waitFor
            // blocks.
            out = Files.createTempFile("evia-ports", ".txt");
            Process p = new ProcessBuilder(cmd).redirectErrorStream(true)
                    .redirectOutput(out.toFile()).start();
            // Closing stdin gives the child end-of-input at once, so a command that reads input
            // does not wait for it.
            p.getOutputStream().close();
            // A timeout must not hang the editor.
            if (!p.waitFor(seconds, TimeUnit.SECONDS)) {
                p.destroyForcibly();
                return "";
            }
            return Files.readString(out, StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        } finally {
            // The temp file is removed on every path, including timeout and failure.
            if (out != null) try { Files.deleteIfExists(out); } catch (IOException ignored) {}
        }
    }

    /**
     * Natural order: /dev/ttyUSB2 before /dev/ttyUSB10, COM9 before COM10.
     */
    static int natural(String a, String b) {
        Matcher ma = Pattern.compile("^(.*?)(\\d+)$").matcher(a);
        Matcher mb = Pattern.compile("^(.*?)(\\d+)$").matcher(b);
        // Numbers are compared only when both names end in digits and share the same prefix:
        // "COM9" vs "COM10" gives prefix "COM" and 9 < 10, while "ttyACM0" vs "ttyUSB1" falls back
        // to plain string order.
        if (ma.matches() && mb.matches() && ma.group(1).equals(mb.group(1))) {
            return Long.compare(Long.parseLong(ma.group(2)), Long.parseLong(mb.group(2)));
        }
        return a.compareTo(b);
    }
}
