// Stands in for Google's Android SDK repository (https://dl.google.com/android/repository/): writes an index
// repository2-3.xml in Google's format with the three packages AndroidBuild installs, platforms;android-37.0,
// build-tools;37.0.0 and platform-tools, and their zip archives, each zip holding one folder as Google's do.
// The parts are real tools this machine can have, so the download and then the build run for real:
//   platform      android.jar = the framework classes of Maven Central's org.robolectric:android-all plus the
//                 framework resources (resources.arsc, res/) of Debian's android-framework-res
//   build-tools   aapt2, aapt and zipalign from Debian (packages aapt, zipalign), lib/d8.jar = Maven Central's
//                 com.android.tools:r8, lib/apksigner.jar = Debian's apksigner with its libapksig-java
//   platform-tools adb from Debian (package adb)
// The licence in the index is a stand-in text, not Google's. Maven artifacts missing from ~/.m2 are fetched
// with mvn; the Debian parts must be installed:  apt-get install aapt zipalign apksigner adb android-framework-res
//
//   java stubs/AndroidRepository.java DIR [--port 18767] [--wrong-sha PATH]
//
// Without --port it only writes DIR (archives already there are kept) and prints the setting to use,
// -Devia.android.repository=file:DIR/ . With --port it also serves DIR on 127.0.0.1 until killed.
// --wrong-sha PATH puts a wrong checksum into the index for that package (e.g. platform-tools).
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class AndroidRepository {
    static final String R8 = "com.android.tools:r8:8.5.35";
    static final String ANDROID_ALL = "org.robolectric:android-all:14-robolectric-10818077";
    static final String FRAMEWORK_RES = "/usr/share/android-framework-res/framework-res.apk";
    static final String DEBIAN_BT = "/usr/lib/android-sdk/build-tools/debian/";
    static final String LICENSE = """
        Stand-in licence for testing EVIA Paradigma's Android SDK download.

        This repository is not Google's. Its packages are put together on this machine from Debian's
        Android tools and from Maven Central (r8, Robolectric's android-all). Each part keeps its own
        licence (Apache License 2.0 for the Android Open Source Project parts).""";

    public static void main(String[] args) throws Exception {
        Path dir = Path.of(args[0]).toAbsolutePath();
        int port = 0;
        Set<String> wrong = new HashSet<>();
        for (int i = 1; i + 1 < args.length; i += 2) {
            if (args[i].equals("--port")) port = Integer.parseInt(args[i + 1]);
            if (args[i].equals("--wrong-sha")) wrong.add(args[i + 1]);
        }
        Files.createDirectories(dir);
        Path platform = dir.resolve("platform-37.0_r01.zip"), tools = dir.resolve("build-tools_r37-linux.zip"),
             ptools = dir.resolve("platform-tools_r37.0.0-linux.zip");
        if (!Files.exists(platform)) platform(platform);
        if (!Files.exists(tools)) {
            Path d8 = maven(R8);
            // Google's build-tools archive also holds the d8 and apksigner launcher scripts, aidl,
            // dexdump and more. This one has only these six entries, with d8 and apksigner as bare
            // jars under lib/.
            zip(tools, "android-37/", List.of(
                new Item("aapt2", Path.of(DEBIAN_BT + "aapt2")), new Item("aapt", Path.of(DEBIAN_BT + "aapt")),
                new Item("zipalign", Path.of(DEBIAN_BT + "zipalign")), new Item("lib/d8.jar", d8),
                new Item("lib/apksigner.jar", apksigner(dir)),
                new Item("source.properties", "Pkg.Desc=Android SDK Build-Tools 37 (stand-in)\nPkg.Revision=37.0.0\n")));
        }
        if (!Files.exists(ptools))
            zip(ptools, "platform-tools/", List.of(
                new Item("adb", Path.of("/usr/lib/android-sdk/platform-tools/adb")),
                new Item("source.properties", "Pkg.Desc=Android SDK Platform-Tools (stand-in)\nPkg.Revision=37.0.0\n")));
        StringBuilder x = new StringBuilder("""
            <?xml version="1.0" encoding="UTF-8" standalone="no"?>
            <sdk:sdk-repository xmlns:common="http://schemas.android.com/repository/android/common/02" \
            xmlns:generic="http://schemas.android.com/repository/android/generic/02" \
            xmlns:sdk="http://schemas.android.com/sdk/android/repo/repository2/03" \
            xmlns:sdk-common="http://schemas.android.com/sdk/android/repo/common/03" \
            xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance">
                <license id="android-sdk-license" type="text">""" + LICENSE + """
            </license>
                <license id="android-sdk-preview-license" type="text">Stand-in preview licence: no package uses it.</license>
                <channel id="channel-0">stable</channel>
            """);
        pkg(x, "platforms;android-37.0", "sdk:platformDetailsType", "37.0.1", "Android SDK Platform 37.0", platform,
            null, wrong);
        // Google's index gives build-tools and platform-tools one archive per host OS (linux,
        // macosx, windows). Here each has only a linux archive.
        pkg(x, "build-tools;37.0.0", "generic:genericDetailsType", "37.0.0", "Android SDK Build-Tools 37", tools,
            "linux", wrong);
        pkg(x, "platform-tools", "generic:genericDetailsType", "37.0.0", "Android SDK Platform-Tools", ptools,
            "linux", wrong);
        x.append("</sdk:sdk-repository>\n");
        Files.writeString(dir.resolve("repository2-3.xml"), x);
        System.out.println("-Devia.android.repository=" + dir.toUri());
        if (port == 0) return;
        HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        s.createContext("/", ex -> {
            // Unlike Google's HTTPS host, files here are served over plain HTTP on loopback only.
            // A path outside DIR, or one not naming a regular file, gets 404 with no body.
            Path f = dir.resolve(ex.getRequestURI().getPath().replaceFirst("^/+", "")).normalize();
            if (!f.startsWith(dir) || !Files.isRegularFile(f)) { ex.sendResponseHeaders(404, -1); ex.close(); return; }
            ex.sendResponseHeaders(200, Files.size(f));
            try (OutputStream o = ex.getResponseBody()) { Files.copy(f, o); }
        });
        s.start();
        System.out.println("serving on http://127.0.0.1:" + port + "/ (-Devia.android.repository=http://127.0.0.1:"
            + port + "/)");
    }

    record Item(String name, Path file, String text) {
        Item(String name, Path file) { this(name, file, null); }
        Item(String name, String text) { this(name, null, text); }
    }

    static void pkg(StringBuilder x, String path, String type, String rev, String name, Path zip, String os,
                    Set<String> wrong) throws Exception {
        String[] r = rev.split("\\.");
        String sha = sha1(zip);
        // Google's index always carries each archive's true SHA-1. With --wrong-sha, the hex
        // digest here is shifted one place left and given a new last digit (1 when the dropped
        // first digit was 0, else 0). It keeps its 40 digits but no longer matches the zip.
        if (wrong.contains(path)) sha = sha.substring(1) + (sha.charAt(0) == '0' ? '1' : '0');
        x.append("    <remotePackage path=\"").append(path).append("\">\n")
         .append("        <type-details xsi:type=\"").append(type).append("\"/>\n")
         .append("        <revision><major>").append(r[0]).append("</major><minor>").append(r[1])
         .append("</minor><micro>").append(r[2]).append("</micro></revision>\n")
         .append("        <display-name>").append(name).append(" (stand-in)</display-name>\n")
         .append("        <uses-license ref=\"android-sdk-license\"/>\n")
         .append("        <channelRef ref=\"channel-0\"/>\n")
         .append("        <archives>\n            <archive>\n                <complete>\n")
         .append("                    <size>").append(Files.size(zip)).append("</size>\n")
         .append("                    <checksum type=\"sha1\">").append(sha).append("</checksum>\n")
         .append("                    <url>").append(zip.getFileName()).append("</url>\n")
         .append("                </complete>\n")
         .append(os == null ? "" : "                <host-os>" + os + "</host-os>\n")
         .append("            </archive>\n        </archives>\n    </remotePackage>\n");
    }

    /** android.jar: the framework's resources from Debian, then every class of android-all. */
    static void platform(Path zip) throws Exception {
        Path all = maven(ANDROID_ALL);
        Path jar = Files.createTempFile("android", ".jar");
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(jar))) {
            Set<String> seen = new HashSet<>();
            for (Path from : List.of(Path.of(FRAMEWORK_RES), all))
                try (ZipFile in = new ZipFile(from.toFile())) {
                    for (ZipEntry e : java.util.Collections.list(in.entries())) {
                        String n = e.getName();
                        if (e.isDirectory() || n.startsWith("META-INF/") || (from == all && !n.endsWith(".class"))
                                || !seen.add(n)) continue;
                        ZipEntry z = new ZipEntry(n);
                        byte[] data;
                        try (InputStream is = in.getInputStream(e)) { data = is.readAllBytes(); }
                        if (n.equals("resources.arsc")) {   // stored, as in Google's android.jar
                            java.util.zip.CRC32 crc = new java.util.zip.CRC32();
                            crc.update(data);
                            z.setMethod(ZipEntry.STORED);
                            z.setSize(data.length);
                            z.setCrc(crc.getValue());
                        }
                        out.putNextEntry(z);
                        out.write(data);
                        out.closeEntry();
                    }
                }
        }
        try {
            zip(zip, "android-37/", List.of(new Item("android.jar", jar), new Item("source.properties",
                "Pkg.Desc=Android SDK Platform 37.0 (stand-in)\nPkg.Revision=1\nAndroidVersion.ApiLevel=37\n"
                + "Platform.Version=17\n")));
        } finally {
            Files.delete(jar);
        }
    }

    /** Debian's apksigner.jar finds libapksig through an absolute Class-Path: both go into one jar. */
    static Path apksigner(Path dir) throws Exception {
        Path jar = dir.resolve("apksigner-standin.jar");
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(jar))) {
            out.putNextEntry(new ZipEntry("META-INF/MANIFEST.MF"));
            out.write("Manifest-Version: 1.0\nMain-Class: com.android.apksigner.ApkSignerTool\n\n".getBytes());
            Set<String> seen = new HashSet<>(Set.of("META-INF/MANIFEST.MF"));
            for (String from : List.of("/usr/share/java/apksigner.jar", "/usr/share/java/apksig.jar"))
                try (ZipFile in = new ZipFile(from)) {
                    for (ZipEntry e : java.util.Collections.list(in.entries())) {
                        if (e.isDirectory() || !seen.add(e.getName())) continue;
                        out.putNextEntry(new ZipEntry(e.getName()));
                        try (InputStream is = in.getInputStream(e)) { is.transferTo(out); }
                    }
                }
        }
        jar.toFile().deleteOnExit();
        return jar;
    }

    static void zip(Path zip, String top, List<Item> items) throws Exception {
        Path part = zip.resolveSibling(zip.getFileName() + ".part");
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(part))) {
            for (Item i : items) {
                out.putNextEntry(new ZipEntry(top + i.name()));
                if (i.file() != null) Files.copy(i.file(), out);
                else out.write(i.text().getBytes());
                out.closeEntry();
            }
        }
        Files.move(part, zip);
    }

    /** The artifact's jar in ~/.m2, fetched with mvn when it is not there yet. */
    static Path maven(String gav) throws Exception {
        String[] g = gav.split(":");
        Path jar = Path.of(System.getProperty("user.home"), ".m2", "repository", g[0].replace('.', '/'), g[1], g[2],
            g[1] + "-" + g[2] + ".jar");
        if (!Files.isRegularFile(jar)) {
            List<String> cmd = new ArrayList<>(List.of("mvn", "-q", "dependency:get", "-Dartifact=" + gav,
                "-Dtransitive=false"));
            if (new ProcessBuilder(cmd).inheritIO().start().waitFor() != 0 || !Files.isRegularFile(jar))
                throw new IOException("mvn could not fetch " + gav);
        }
        return jar;
    }

    static String sha1(Path f) throws Exception {
        MessageDigest md = MessageDigest.getInstance("SHA-1");
        try (InputStream in = Files.newInputStream(f)) {
            byte[] b = new byte[1 << 16];
            for (int n; (n = in.read(b)) > 0; ) md.update(b, 0, n);
        }
        return HexFormat.of().formatHex(md.digest());
    }
}
