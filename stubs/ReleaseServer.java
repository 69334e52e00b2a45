// Stands in for GitHub's releases API (api.github.com/repos/OWNER/REPO/releases/latest) and its downloads, as
// Toolchains.latest/download read them, on loopback. For each tool Toolchains can fetch it builds at start a small
// archive named as the real Linux release file, holding the tool's program (a script that prints its name), and
// serves a release JSON listing it. The start prints the -Devia.toolchain.releases.<folder> option for each tool.
//
//   java stubs/ReleaseServer.java [--port 18766] [--dir DIR]
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ReleaseServer {
    /** folder (property suffix), repo, tag, release file, program path inside it. */
    static final String[][] TOOLS = {
        {"arduino-cli", "arduino/arduino-cli", "v1.2.2", "arduino-cli_1.2.2_Linux_64bit.tar.gz", "arduino-cli"},
        {"avr-gcc", "ZakKemble/avr-gcc-build", "v14.1.0-1", "avr-gcc-14.1.0-x64-linux.tar.bz2",
            "avr-gcc-14.1.0-x64-linux/bin/avr-gcc"},
        {"arm-none-eabi-gcc", "xpack-dev-tools/arm-none-eabi-gcc-xpack", "v14.2.1-1.1",
            "xpack-arm-none-eabi-gcc-14.2.1-1.1-linux-x64.tar.gz", "xpack-arm-none-eabi-gcc-14.2.1-1.1/bin/arm-none-eabi-gcc"},
        {"openocd", "xpack-dev-tools/openocd-xpack", "v0.12.0-6", "xpack-openocd-0.12.0-6-linux-x64.tar.gz",
            "xpack-openocd-0.12.0-6/bin/openocd"},
        {"oss-cad-suite", "YosysHQ/oss-cad-suite-build", "2025-01-01", "oss-cad-suite-linux-x64-20250101.tgz",
            "oss-cad-suite/bin/yosys"},
        {"jdk", "adoptium/temurin25-binaries", "jdk-25.0.1+8", "OpenJDK25U-jdk_x64_linux_hotspot_25.0.1_8.tar.gz",
            "jdk-25.0.1+8/bin/javac"},
        {"kotlin", "JetBrains/kotlin", "v2.1.0", "kotlin-compiler-2.1.0.zip", "kotlinc/bin/kotlinc"},
    };

    public static void main(String[] args) throws Exception {
        int port = 18766;
        Path dir = null;
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (args[i].equals("--port")) port = Integer.parseInt(args[i + 1]);
            else if (args[i].equals("--dir")) dir = Path.of(args[i + 1]);
            else throw new IllegalArgumentException("unknown option " + args[i]);
        }
        if (dir == null) dir = Files.createTempDirectory("evia-releases-");
        HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        String base = "http://127.0.0.1:" + s.getAddress().getPort() + "/";
        for (String[] t : TOOLS) {
            Path work = Files.createTempDirectory("evia-rel-"), prog = work.resolve(t[4]);
            Files.createDirectories(prog.getParent());
            Files.writeString(prog, "#!/bin/sh\necho \"" + prog.getFileName() + " " + t[2]
                    + " (from the release stand-in)\"\n");
            prog.toFile().setExecutable(true);
            Path archive = Files.createDirectories(dir.resolve("download/" + t[2])).resolve(t[3]);
            if (t[3].endsWith(".zip")) {
                try (ZipOutputStream z = new ZipOutputStream(Files.newOutputStream(archive))) {
                    z.putNextEntry(new ZipEntry(t[4]));
                    Files.copy(prog, z);
                }
            } else {
                Process tar = new ProcessBuilder("tar", t[3].endsWith(".bz2") ? "-cjf" : "-czf", archive.toString(),
                        "-C", work.toString(), t[4].split("/")[0]).inheritIO().start();
                if (tar.waitFor() != 0) throw new IOException("tar failed for " + t[3]);
            }
            String url = base + "download/" + t[2] + "/" + t[3];
            Path json = Files.createDirectories(dir.resolve("repos/" + t[1] + "/releases")).resolve("latest");
            // GitHub's release JSON carries many more fields, such as ids, dates, content types
            // and an asset for every platform. Here there is only tag_name, name and one Linux
            // asset with name, size and browser_download_url.
            Files.writeString(json, "{\"tag_name\": \"" + t[2] + "\", \"name\": \"" + t[2] + "\", \"assets\": [{\"name\": \""
                    + t[3] + "\", \"size\": " + Files.size(archive) + ", \"browser_download_url\": \"" + url + "\"}]}\n");
            System.out.println("-Devia.toolchain.releases." + t[0] + "=" + base + "repos/" + t[1] + "/releases/latest");
        }
        Path root = dir;
        s.createContext("/", x -> {
            Path f = root.resolve(x.getRequestURI().getPath().substring(1)).normalize();
            boolean ok = f.startsWith(root) && Files.isRegularFile(f);
            // GitHub answers a browser_download_url with a redirect to its storage host. Here the
            // file comes straight back with 200, and any missing path gets 404 with no body.
            x.sendResponseHeaders(ok ? 200 : 404, ok ? Files.size(f) : -1);
            try (OutputStream o = x.getResponseBody()) { if (ok) Files.copy(f, o); }
        });
        s.start();
        System.out.println("(files in " + dir + ")");
    }
}
