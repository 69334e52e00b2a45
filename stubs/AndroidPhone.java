// Stands in for a phone with USB debugging on, i.e. the device side of adb (adbd), reached over TCP as with
// wireless debugging. No phone exists here: the real adb (Debian's, or platform-tools from AndroidRepository)
// connects to it and it takes what AndroidBuild.install sends: the push of the APK (sync protocol),
// "pm install" and "am start", and reports each. It keeps installed APKs in memory only.
//
//   java stubs/AndroidPhone.java [--port 15555] [--report FILE]
//   adb connect 127.0.0.1:15555     (then the phone's serial is 127.0.0.1:15555)
//
// Answers: pm install -> "Success" when the pushed file is a zip with AndroidManifest.xml and classes.dex,
// else "Failure [INSTALL_PARSE_FAILED_NOT_APK: ...]"; am start -n PKG/.A -> "Starting: Intent { cmp=PKG/.A }"
// when an installed APK's manifest names PKG, else "Error: Activity class {...} does not exist."
// Every event is printed and, with --report, appended to FILE as one line.
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class AndroidPhone {
    static final int CNXN = 0x4e584e43, OPEN = 0x4e45504f, OKAY = 0x59414b4f, CLSE = 0x45534c43, WRTE = 0x45545257;
    static final int VERSION = 0x01000001, MAXDATA = 256 * 1024;
    static final Map<String, byte[]> files = new HashMap<>();   // pushed files by device path
    static final Map<String, byte[]> installed = new HashMap<>();
    static Path report;

    public static void main(String[] args) throws Exception {
        int port = 15555;
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (args[i].equals("--port")) port = Integer.parseInt(args[i + 1]);
            if (args[i].equals("--report")) report = Path.of(args[i + 1]);
        }
        try (ServerSocket ss = new ServerSocket(port, 4, InetAddress.getLoopbackAddress())) {
            say("phone stand-in listening on 127.0.0.1:" + port + " (adb connect 127.0.0.1:" + port + ")");
            while (true) {
                Socket s = ss.accept();
                new Thread(() -> serve(s), "adbd").start();
            }
        }
    }

    static synchronized void say(String line) {
        System.out.println(line);
        System.out.flush();
        if (report != null)
            try {
                Files.writeString(report, line + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            } catch (IOException ignored) { }
    }

    /** One stream opened by the host: a shell command, or a sync session with its unparsed bytes. */
    static final class Stream {
        final int local, remote;
        final ByteArrayOutputStream in = new ByteArrayOutputStream();
        String sendPath;
        ByteArrayOutputStream file;
        Stream(int local, int remote) { this.local = local; this.remote = remote; }
    }

    static void serve(Socket s) {
        Map<Integer, Stream> streams = new HashMap<>();
        int next = 1;
        try (s; DataInputStream in = new DataInputStream(s.getInputStream()); OutputStream out = s.getOutputStream()) {
            while (true) {
                byte[] h = new byte[24];
                in.readFully(h);
                ByteBuffer b = ByteBuffer.wrap(h).order(ByteOrder.LITTLE_ENDIAN);
                int cmd = b.getInt(), a0 = b.getInt(), a1 = b.getInt(), len = b.getInt();
                byte[] data = new byte[len];
                in.readFully(data);
                if (cmd == CNXN) {
                    // Answers CNXN at once with no AUTH exchange, unlike adbd on a phone with
                    // secure USB debugging, which first asks the host to sign a token; the empty
                    // feature list keeps the host to the plain shell: service and the first sync
                    // requests.
                    send(out, CNXN, VERSION, MAXDATA, ("device::ro.product.name=evia_standin;ro.product.model="
                        + "EVIA_stand_in;ro.product.device=standin;features=\0").getBytes(StandardCharsets.UTF_8));
                    say("connected: " + new String(data, StandardCharsets.UTF_8).replace("\0", ""));
                } else if (cmd == OPEN) {
                    String service = new String(data, StandardCharsets.UTF_8).replace("\0", "");
                    Stream st = new Stream(next++, a0);
                    send(out, OKAY, st.local, st.remote, new byte[0]);
                    if (service.startsWith("shell:")) {
                        String reply = shell(service.substring(6));
                        // The reply and CLSE follow straight away, without waiting for the host's
                        // OKAY that real adbd waits for between writes.
                        if (!reply.isEmpty()) send(out, WRTE, st.local, st.remote, reply.getBytes(StandardCharsets.UTF_8));
                        send(out, CLSE, st.local, st.remote, new byte[0]);
                    } else if (service.startsWith("sync:")) {
                        streams.put(st.local, st);
                    } else {
                        say("unsupported service " + service);
                        send(out, CLSE, st.local, st.remote, new byte[0]);
                    }
                } else if (cmd == WRTE) {
                    send(out, OKAY, a1, a0, new byte[0]);
                    Stream st = streams.get(a1);
                    if (st != null) {
                        st.in.write(data);
                        if (!sync(st, out)) { streams.remove(a1); send(out, CLSE, st.local, st.remote, new byte[0]); }
                    }
                } else if (cmd == CLSE) {
                    streams.remove(a1);
                }
            }
        } catch (IOException e) {
            say("disconnected");
        }
    }

    /** Handles the complete sync requests in the stream's buffer; false after QUIT. */
    static boolean sync(Stream st, OutputStream out) throws IOException {
        byte[] all = st.in.toByteArray();
        int pos = 0;
        boolean open = true;
        while (open && all.length - pos >= 8) {
            ByteBuffer b = ByteBuffer.wrap(all, pos, 8).order(ByteOrder.LITTLE_ENDIAN);
            String id = new String(all, pos, 4, StandardCharsets.US_ASCII);
            b.position(pos + 4);
            int len = b.getInt();
            boolean payload = !id.equals("DONE") && !id.equals("QUIT");
            if (payload && all.length - pos - 8 < len) break;
            String text = payload ? new String(all, pos + 8, len, StandardCharsets.UTF_8) : "";
            switch (id) {
                case "STAT" -> {
                    // The modification time is always 0 here, where a phone reports the file's
                    // own.
                    byte[] r = files.containsKey(text) ? stat(0100644, files.get(text).length) : stat(0, 0);
                    reply(out, st, r);
                }
                case "SEND" -> {
                    // The mode after the comma is dropped, and DONE's length field, the file's
                    // modification time, is ignored; real adbd applies both.
                    st.sendPath = text.substring(0, text.lastIndexOf(','));
                    st.file = new ByteArrayOutputStream();
                }
                case "DATA" -> st.file.write(all, pos + 8, len);
                case "DONE" -> {
                    files.put(st.sendPath, st.file.toByteArray());
                    say("push " + st.sendPath + " (" + st.file.size() + " bytes)");
                    reply(out, st, "OKAY\0\0\0\0".getBytes(StandardCharsets.US_ASCII));
                }
                case "QUIT" -> open = false;
                default -> reply(out, st, fail("unsupported sync request " + id));
            }
            pos += 8 + (payload ? len : 0);
        }
        st.in.reset();
        st.in.write(all, pos, all.length - pos);
        return open;
    }

    static byte[] stat(int mode, int size) {
        return ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN).put("STAT".getBytes(StandardCharsets.US_ASCII))
            .putInt(mode).putInt(size).putInt(0).array();
    }

    static byte[] fail(String msg) {
        byte[] m = msg.getBytes(StandardCharsets.UTF_8);
        return ByteBuffer.allocate(8 + m.length).order(ByteOrder.LITTLE_ENDIAN)
            .put("FAIL".getBytes(StandardCharsets.US_ASCII)).putInt(m.length).put(m).array();
    }

    static void reply(OutputStream out, Stream st, byte[] data) throws IOException {
        send(out, WRTE, st.local, st.remote, data);
    }

    static synchronized void send(OutputStream out, int cmd, int a0, int a1, byte[] data) throws IOException {
        int sum = 0;
        for (byte x : data) sum += x & 0xff;
        out.write(ByteBuffer.allocate(24 + data.length).order(ByteOrder.LITTLE_ENDIAN).putInt(cmd).putInt(a0)
            .putInt(a1).putInt(data.length).putInt(sum).putInt(~cmd).put(data).array());
        out.flush();
    }

    /** The phone's answers to the shell commands adb sends for install and start. */
    static String shell(String line) {
        List<String> w = words(line);
        // Words starting with < or > are dropped rather than redirecting anything; only pm
        // install, am start -n and rm are understood, and anything else gets the shell's not-found
        // line even where a phone has the command.
        w.removeIf(x -> x.startsWith("<") || x.startsWith(">"));
        say("shell: " + String.join(" ", w));
        if (w.size() >= 2 && w.get(0).equals("pm") && w.get(1).equals("install")) {
            String path = w.get(w.size() - 1);
            byte[] apk = files.get(path);
            if (apk == null) return "Failure [INSTALL_FAILED_INVALID_URI: no file " + path + "]\n";
            List<String> names = new ArrayList<>();
            try (ZipInputStream z = new ZipInputStream(new ByteArrayInputStream(apk))) {
                for (ZipEntry e; (e = z.getNextEntry()) != null; ) names.add(e.getName());
            } catch (IOException e) {
                names.clear();
            }
            if (!names.contains("AndroidManifest.xml") || !names.contains("classes.dex"))
                return "Failure [INSTALL_PARSE_FAILED_NOT_APK: Failed to parse " + path + "]\n";
            // Only the manifest bytes are kept and never parsed, unlike pm, which reads the
            // package from them.
            installed.put(path, manifest(apk));
            say("install " + path + " (" + apk.length + " bytes, AndroidManifest.xml and classes.dex)");
            return "Success\n";
        }
        if (w.size() >= 4 && w.get(0).equals("am") && w.get(1).equals("start") && w.get(2).equals("-n")) {
            String cmp = w.get(3), pkg = cmp.substring(0, Math.max(0, cmp.indexOf('/')));
            for (byte[] m : installed.values())
                if (!pkg.isEmpty() && (contains(m, pkg.getBytes(StandardCharsets.UTF_16LE))
                        || contains(m, pkg.getBytes(StandardCharsets.UTF_8)))) {
                    say("start " + cmp);
                    return "Starting: Intent { cmp=" + cmp + " }\n";
                }
            return "Starting: Intent { cmp=" + cmp + " }\nError type 3\nError: Activity class {" + cmp
                + "} does not exist.\n";
        }
        if (w.size() >= 2 && w.get(0).equals("rm")) {
            files.remove(w.get(w.size() - 1));
            return "";
        }
        return "/system/bin/sh: " + (w.isEmpty() ? "" : w.get(0)) + ": not found\n";
    }

    static byte[] manifest(byte[] apk) {
        try (ZipInputStream z = new ZipInputStream(new ByteArrayInputStream(apk))) {
            for (ZipEntry e; (e = z.getNextEntry()) != null; )
                if (e.getName().equals("AndroidManifest.xml")) return z.readAllBytes();
        } catch (IOException ignored) { }
        return new byte[0];
    }

    static boolean contains(byte[] hay, byte[] needle) {
        outer:
        for (int i = 0; i + needle.length <= hay.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return true;
        }
        return false;
    }

    /** Splits a shell command line: spaces separate words, quotes group them. */
    static List<String> words(String line) {
        List<String> w = new ArrayList<>();
        StringBuilder cur = null;
        char q = 0;
        for (char c : line.toCharArray()) {
            if (q != 0) { if (c == q) q = 0; else cur.append(c); continue; }
            if (c == '\'' || c == '"') { q = c; if (cur == null) cur = new StringBuilder(); continue; }
            if (c == ' ') { if (cur != null) w.add(cur.toString()); cur = null; continue; }
            if (cur == null) cur = new StringBuilder();
            cur.append(c);
        }
        if (cur != null) w.add(cur.toString());
        return w;
    }
}
