// Stands in for the EVIA package server (Packages.DEFAULT_REPO): serves index.json and the package files on
// loopback. It builds the archives itself at start (small tools whose bin/ program prints its name and version,
// with an EVIA-VERSION file) and computes their sizes and SHA-256 sums.
//
//   java stubs/PackageServer.java [--port 18765] [--dir DIR] [--version ID=VER]... [--wrong-sha ID]...
//                                 [--app VER [--app-jar target/evia-paradigma.jar]]
//
// --version serves another version of a package (to offer an update), --wrong-sha serves a wrong checksum for
// it, --app serves that jar as the `app` package in the given version. The files stay in DIR, so
// -Devia.packages=file:DIR/ works too.
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class PackageServer {
    public static void main(String[] args) throws Exception {
        int port = 18765;
        Path dir = null, appJar = Path.of("target/evia-paradigma.jar");
        String app = null;
        Map<String, String> versions = new HashMap<>(Map.of("pic32prog", "2.1", "openocd", "0.12.0"));
        List<String> wrong = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            String v = args[++i];
            switch (args[i - 1]) {
                case "--port" -> port = Integer.parseInt(v);
                case "--dir" -> dir = Path.of(v);
                case "--version" -> versions.put(v.substring(0, v.indexOf('=')), v.substring(v.indexOf('=') + 1));
                case "--wrong-sha" -> wrong.add(v);
                case "--app" -> app = v;
                case "--app-jar" -> appJar = Path.of(v);
                default -> throw new IllegalArgumentException("unknown option " + args[i - 1]);
            }
        }
        if (dir == null) dir = Files.createTempDirectory("evia-packages-");
        Path files = Files.createDirectories(dir.resolve("files"));
        // The same keys Packages.platform() gives.
        String os = System.getProperty("os.name").toLowerCase(Locale.ROOT);
        String arch = System.getProperty("os.arch").contains("aarch64") ? "arm64" : "x64";
        String plat = os.contains("win") ? "windows-x64" : (os.contains("mac") ? "macos-" : "linux-") + arch;

        List<String> entries = new ArrayList<>();
        String v = versions.get("pic32prog");
        entries.add(entry("pic32prog", "pic32prog", "PIC32", "Uploads PIC32 programs.", v, true, plat,
                tool(files, "pic32prog", v, ".tar.gz"), wrong));
        v = versions.get("openocd");
        entries.add(entry("openocd", "OpenOCD", "STM32", "Uploads to STM32 boards.", v, false, "any",
                tool(files, "openocd", v, ".zip"), wrong));
        if (app != null) {
            Path jar = Files.copy(appJar, files.resolve("evia-paradigma-" + app + ".jar"),
                    java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            entries.add(entry("app", "EVIA Paradigma", "EVIA", "The editor itself.", app, false, "any",
                    new Path[]{jar, jar}, wrong));
        }
        Files.writeString(dir.resolve("index.json"),
                "{\"format\": 1, \"packages\": [\n" + String.join(",\n", entries) + "\n]}\n");

        Path root = dir;
        HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        s.createContext("/", x -> {
            Path f = root.resolve(x.getRequestURI().getPath().substring(1)).normalize();
            boolean ok = f.startsWith(root) && Files.isRegularFile(f);
            x.sendResponseHeaders(ok ? 200 : 404, ok ? Files.size(f) : -1);
            try (OutputStream o = x.getResponseBody()) { if (ok) Files.copy(f, o); }
        });
        s.start();
        System.out.println("-Devia.packages=http://127.0.0.1:" + s.getAddress().getPort() + "/  (files in " + dir + ")");
    }

    /** One index entry; the file is named relative to the repository, with its size and SHA-256. */
    static String entry(String id, String name, String group, String about, String version, boolean recommended,
                        String plat, Path[] made, List<String> wrong) throws Exception {
        String sha = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(made[0])));
        // A wrong checksum: the right one with its first digit changed.
        if (wrong.contains(id)) sha = (sha.charAt(0) == '0' ? "1" : "0") + sha.substring(1);
        return String.format(Locale.ROOT, "  {\"id\": \"%s\", \"name\": \"%s\", \"group\": \"%s\", \"about\": \"%s\","
                        + " \"version\": \"%s\", \"recommended\": %s, \"files\": {\"%s\": {\"file\": \"files/%s\","
                        + " \"size\": %d, \"sha256\": \"%s\", \"unpacked\": %d}}}",
                id, name, group, about, version, recommended, plat, made[0].getFileName(), Files.size(made[0]), sha,
                size(made[1]));
    }

    /** Makes id-version/{bin/id, EVIA-VERSION} and packs it; returns the archive and the unpacked tree. */
    static Path[] tool(Path files, String id, String version, String ext) throws Exception {
        Path work = Files.createTempDirectory("evia-pkg-"), top = work.resolve(id + "-" + version);
        Files.createDirectories(top.resolve("bin"));
        Files.writeString(top.resolve("bin/" + id), "#!/bin/sh\necho \"" + id + " " + version
                + " (from the package stand-in)\"\n");
        top.resolve("bin/" + id).toFile().setExecutable(true);
        Files.writeString(top.resolve("EVIA-VERSION"), id + " " + version + "\n");
        Path archive = files.resolve(id + "-" + version + ext);
        if (ext.equals(".zip")) {
            try (ZipOutputStream z = new ZipOutputStream(Files.newOutputStream(archive));
                 Stream<Path> all = Files.walk(top)) {
                for (Path p : all.filter(Files::isRegularFile).toList()) {
                    z.putNextEntry(new ZipEntry(work.relativize(p).toString().replace('\\', '/')));
                    Files.copy(p, z);
                }
            }
        } else {
            Process tar = new ProcessBuilder("tar", "-czf", archive.toString(), "-C", work.toString(),
                    top.getFileName().toString()).inheritIO().start();
            if (tar.waitFor() != 0) throw new IOException("tar failed");
        }
        return new Path[]{archive, top};
    }

    static long size(Path p) throws IOException {
        try (Stream<Path> all = Files.walk(p)) {
            long n = 0;
            for (Path f : all.filter(Files::isRegularFile).toList()) n += Files.size(f);
            return n;
        }
    }
}
