package evia.paradigma;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.prefs.Preferences;

/**
 * Optional packages: a small JSON index is fetched from the repository, each download
 * is checked against its SHA-256 from that index and then installed under {@link #home()}.
 *
 * <p>This class contains no UI.</p>
 */
final class Packages {

    /** The default repository. */
    static final String DEFAULT_REPO = "https://packages.example/packages/";

    /** The identifier of the application package itself. */
    static final String APP = "app";

    private Packages() {
    }

    /** The repository URL with a trailing slash. */
    static String repo() {
        // The system property comes first, so while it is set setRepo has no visible effect.
        var r = System.getProperty("evia.packages");
        if (r == null || r.isBlank()) {
            r = Preferences.userNodeForPackage(Packages.class)
                           .get("packagesRepo", DEFAULT_REPO);
        }
        return r.endsWith("/") ? r : r + "/";
    }

    /** Saves the repository address into the preferences (null or blank - back to the default). */
    static void setRepo(String url) {
        var u = url == null || url.isBlank() ? DEFAULT_REPO : url.trim();
        Preferences.userNodeForPackage(Packages.class).put("packagesRepo", u);
    }

    /** The platform in the form of the index keys: windows-x64, macos-arm64 and so on. */
    static String platform() {
        var os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        var arch = System.getProperty("os.arch", "").toLowerCase(Locale.ROOT);
        var arm = arch.contains("aarch64") || arch.contains("arm64");
        // Any Windows maps to windows-x64; every system that is neither Windows nor macOS counts
        // as Linux.
        if (os.contains("win")) return "windows-x64";
        if (os.contains("mac")) return arm ? "macos-arm64" : "macos-x64";
        return arm ? "linux-arm64" : "linux-x64";
    }

    /** The root of the packages; the evia.packages.home property overrides it. */
    static Path home() {
        var override = System.getProperty("evia.packages.home");
        if (override != null && !override.isBlank()) return Path.of(override);
        // On Windows, LOCALAPPDATA is used; if it is unset, the user's home is used.
        var base = ExternalEditor.WINDOWS ? System.getenv("LOCALAPPDATA") : null;
        if (base == null) base = System.getProperty("user.home");
        return Path.of(base, ExternalEditor.WINDOWS ? "EVIA Paradigma" : ".evia-paradigma",
                       "packages");
    }

    /** The location of the installed package: home/id. */
    static Path dir(String id) {
        return home().resolve(id);
    }

    // ==== the index ========================================================

    /** A package from the index; available when it has a file for this platform. */
    record Pkg(String id, String name, String group, String about, String version,
               String url, long size, String sha256, long unpacked, boolean recommended) {
        boolean app() { return APP.equals(id); }
        /**
         * url is set only when the chosen file entry has a file, so a package without one is
         * listed but cannot be installed.
         */
        boolean available() { return url != null; }
    }

    /** Progress: the name of the operation and, for the download, the bytes and the size. */
    interface Progress {
        void report(String message, long done, long total);
        boolean cancelled();
    }

    /**
     * Downloads the index of packages: format 1, each package with its files by
     * platform or a platform-independent {@code any} file.
     * In case of failure - IOException with a readable reason.
     */
    static List<Pkg> fetchIndex() throws IOException {
        var base = repo();
        var json = text(base + "index.json");
        Map<String, Object> root;
        try {
            root = Json.obj(Json.parse(json));
        } catch (IllegalArgumentException e) {
            // Whatever came instead of JSON is reported plainly.
            throw new IOException("the package index at " + base
                                  + " is not readable: " + e.getMessage());
        }
        // A missing format reads as 0 and is rejected with the same message as a newer one.
        if (Json.num(root, "format", 0) != 1) {
            throw new IOException("the package index at " + base
                                  + " is a newer format: update EVIA Paradigma");
        }
        var plat = platform();
        var out = new ArrayList<Pkg>();
        for (var o : Json.list(root.get("packages"))) {
            var p = Json.obj(o);
            var id = Json.str(p, "id", null);
            // Other ids are skipped: the id becomes a directory name under home() and the stem of
            // the .new and .old names, and this pattern keeps it one segment with no slash and no
            // leading dot.
            if (id == null || !id.matches("[a-z0-9][a-z0-9._-]*")) continue;
            var files = Json.obj(p.get("files"));
            // The platform's own entry wins over the platform-independent any entry.
            var f = Json.obj(files.containsKey(plat) ? files.get(plat) : files.get("any"));
            var file = Json.str(f, "file", null);
            // The file's own version wins over the package's.
            var version = Json.str(f, "version", Json.str(p, "version", "?"));
            // A relative link resolves against the repository address; an absolute one is kept.
            out.add(new Pkg(id, Json.str(p, "name", id), Json.str(p, "group", ""),
                            Json.str(p, "about", ""), version,
                            file == null ? null : URI.create(base).resolve(file).toString(),
                            Json.num(f, "size", 0), Json.str(f, "sha256", ""),
                            Json.num(f, "unpacked", 0),
                            Boolean.TRUE.equals(p.get("recommended"))));
        }
        return out;
    }

    // ==== the installed versions ================================================

    /** The memory of installed versions: home/installed.properties, {@code id = version}. */
    private static Path record() {
        return home().resolve("installed.properties");
    }

    /** What is installed and in which version. No record file - an empty map. */
    static synchronized Map<String, String> installed() {
        var p = new Properties();
        try (var r = Files.newBufferedReader(record(), StandardCharsets.UTF_8)) {
            p.load(r);
        } catch (IOException e) {
            // A missing or unreadable record gives an immutable empty map, while a read record
            // gives a mutable one.
            return Map.of();
        }
        var m = new LinkedHashMap<String, String>();
        for (var k : p.stringPropertyNames()) m.put(k, p.getProperty(k));
        return m;
    }

    /** Remembers the version of the installed package (null - forgets the package). */
    private static synchronized void remember(String id, String version) throws IOException {
        var p = new Properties();
        // The read, the change and the write all run under the class lock; installed() reenters
        // the same lock.
        p.putAll(installed());
        if (version == null) p.remove(id); else p.setProperty(id, version);
        Files.createDirectories(home());
        // Through a temporary file and an atomic move, so a half-written record
        // never replaces the old one.
        var tmp = record().resolveSibling("installed.properties.tmp");
        try (var w = Files.newBufferedWriter(tmp, StandardCharsets.UTF_8)) {
            p.store(w, "EVIA Paradigma packages: id = installed version");
        }
        Files.move(tmp, record(),
                   StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    /** Whether the index has another version than the installed one; for the app, a newer one than the running. */
    static boolean hasUpdate(Pkg p) {
        if (!p.available()) return false;
        // The app is judged against the running version, not against the record.
        if (p.app()) return compare(p.version(), runningVersion()) > 0;
        // A package without a known installed version is "not installed", not "there is an update".
        var have = installed().get(p.id());
        return have != null && !have.equals(p.version());
    }

    /** The version of the running EVIA. */
    static String runningVersion() {
        return App.VERSION;
    }

    /** Numeric version comparison: 0.8.0 > 0.7.7, 0.8 == 0.8.0. */
    static int compare(String a, String b) {
        // Pieces split on dots and hyphens and are compared as numbers, and missing pieces count
        // as 0: 0.12.1 > 0.9, 0.8 == 0.8.0, and 1.0-rc1 == 1.0, because rc1 counts as 0.
        var x = a.split("[.-]");
        var y = b.split("[.-]");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            long p = i < x.length ? num(x[i]) : 0;
            long q = i < y.length ? num(y[i]) : 0;
            if (p != q) return Long.compare(p, q);
        }
        return 0;
    }

    private static long num(String s) {
        try {
            // Everything from the first non-digit is cut off, so 3rc1 gives 3; an empty rest or a
            // number too large for a long gives 0.
            return Long.parseLong(s.replaceAll("\\D.*", ""));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    // ==== the newest installed app =====================================================

    /**
     * The newest installed EVIA jar later than the given version, skipping the ones
     * marked broken; null if there is none.
     */
    static Path newerApp(String than) {
        var dir = dir(APP);
        if (!Files.isDirectory(dir)) return null;
        try (var s = Files.list(dir)) {
            // The name pattern allows only digits and dots in the version, which appVersion relies
            // on; pruneApps uses the same pattern and both must stay alike.
            return s.filter(p -> p.getFileName().toString()
                        .matches("evia-paradigma-[0-9][0-9.]*\\.jar"))
                    .filter(p -> !Files.exists(p.resolveSibling(p.getFileName() + ".broken")))
                    .filter(p -> compare(appVersion(p), than) > 0)
                    .max(java.util.Comparator.comparing(Packages::appVersion, Packages::compare))
                    .orElse(null);
        } catch (IOException e) {
            return null;
        }
    }

    static String appVersion(Path jar) {
        var n = jar.getFileName().toString();
        // The name must match evia-paradigma-<version>.jar: evia-paradigma-0.12.1.jar gives
        // 0.12.1.
        return n.substring("evia-paradigma-".length(), n.length() - ".jar".length());
    }

    /** Leaves a stamp beside the jar that it did not start, so that newerApp skips it. */
    static void markBroken(Path jar) {
        try {
            // A failed stamp write is ignored, so the jar may be tried again later.
            Files.writeString(jar.resolveSibling(jar.getFileName() + ".broken"),
                              "did not start\n");
        } catch (IOException ignored) {
        }
    }

    // ==== installation ===============================================================

    /**
     * Downloads, checks and installs the package; returns the app jar or the
     * directory of the installed package.
     */
    static Path install(Pkg p, Progress progress)
            throws IOException, InterruptedException {
        if (!p.available()) {
            throw new IOException(p.name() + " has no file for " + platform());
        }
        progress.report("Downloading " + p.name() + " " + p.version() + "...",
                        0, p.size());
        var file = Toolchains.download(p.url(),
                (done, total) -> progress.report(
                        "Downloading " + p.name() + "... " + mb(done)
                        + (total > 0 ? " of " + mb(total) : ""), done, total),
                progress::cancelled);
        try {
            // Reporting -1 for both marks a step without a byte count.
            progress.report("Checking " + p.name() + "...", -1, -1);
            if (!p.sha256().isEmpty()) {
                var got = sha256(file);
                if (!got.equalsIgnoreCase(p.sha256())) {
                    throw new IOException("the download of " + p.name() + " is damaged"
                            + " (SHA-256 " + got + ", the index says " + p.sha256()
                            + "): nothing was changed. Try again.");
                }
            }
            Files.createDirectories(home());
            if (p.app()) {
                var dir = Files.createDirectories(dir(APP));
                var jar = dir.resolve("evia-paradigma-" + p.version() + ".jar");
                // REPLACE_EXISTING lets a reinstall of the same version overwrite its jar.
                Files.move(file, jar, StandardCopyOption.REPLACE_EXISTING);
                // A fresh download clears an earlier broken stamp of the same version.
                Files.deleteIfExists(jar.resolveSibling(jar.getFileName() + ".broken"));
                // Pruning runs after the move, so the new jar is among those listed.
                pruneApps(dir, p.version());
                remember(APP, p.version());
                return jar;
            }
            progress.report("Unpacking " + p.name() + "...", -1, -1);
            // Unpacks alongside, and only then replaces: a failed unpack leaves
            // no half-installed package behind.
            var fresh = home().resolve(p.id() + ".new");
            var old = home().resolve(p.id() + ".old");
            var target = dir(p.id());
            // Leftovers of an earlier interrupted unpack are cleared, so the new files are not
            // mixed with stale ones.
            deleteTree(fresh);
            Files.createDirectories(fresh);
            file = rename(file, p.url());   // the finally below removes it under its new name
            Toolchains.unpack(file, fresh);
            // Many archives hold a single top directory (jdk-25.0.3/, fonts/); that one is taken.
            var inner = single(fresh);
            // The old version is moved aside before the new one is moved in.
            deleteTree(old);
            if (Files.exists(target)) Files.move(target, old);
            Files.move(inner, target);
            // When the archive had no single top directory, fresh itself became target and nothing
            // is left to delete.
            if (!inner.equals(fresh)) deleteTree(fresh);
            deleteTree(old);
            if (!ExternalEditor.WINDOWS) executable(target.resolve("bin"));
            remember(p.id(), p.version());
            return target;
        } finally {
            // The download is removed whatever happens, also after a failed check; when it was
            // already moved, deleteIfExists does nothing.
            Files.deleteIfExists(file);
        }
    }

    /** Removes the package and its record. */
    static void remove(String id) throws IOException {
        deleteTree(dir(id));
        remember(id, null);
    }

    /** Keeps the two newest EVIA builds and the one just installed; deletes the rest. */
    private static void pruneApps(Path dir, String keep) throws IOException {
        List<Path> jars;
        try (var s = Files.list(dir)) {
            jars = s.filter(p -> p.getFileName().toString()
                        .matches("evia-paradigma-[0-9][0-9.]*\\.jar"))
                    .sorted(java.util.Comparator.comparing(Packages::appVersion, Packages::compare)
                            .reversed())
                    .toList();
        }
        // Starting at index 2 spares the two newest; the kept version also survives wherever it
        // sorts. With 0.12.1, 0.11.0, 0.10.2 and 0.9.0 kept, only 0.10.2 is deleted.
        for (int i = 2; i < jars.size(); i++) {
            if (!appVersion(jars.get(i)).equals(keep)) {
                try { Files.deleteIfExists(jars.get(i)); } catch (IOException ignored) { }
            }
        }
    }

    /** Renames the archive to end with the tail of the URL, whose name tells the archive type. */
    private static Path rename(Path file, String url) throws IOException {
        var name = url.substring(url.lastIndexOf('/') + 1);
        // nanoTime keeps the name unique, and the URL tail keeps the extension that tells the
        // archive type.
        var to = file.resolveSibling("evia-pkg-" + System.nanoTime() + "-" + name);
        return Files.move(file, to);
    }

    /** The sole directory inside {@code dir}, or {@code dir} itself. */
    private static Path single(Path dir) throws IOException {
        try (var s = Files.list(dir)) {
            var all = s.toList();
            // Only exactly one entry that is a directory counts; a lone file or several entries
            // give dir itself.
            return all.size() == 1 && Files.isDirectory(all.get(0)) ? all.get(0) : dir;
        }
    }

    private static void executable(Path bin) throws IOException {
        if (!Files.isDirectory(bin)) return;
        // On Unix the tools in bin need the executable bit.
        try (var s = Files.list(bin)) {
            // Only regular files directly in bin are marked executable.
            s.filter(Files::isRegularFile).forEach(f -> f.toFile().setExecutable(true));
        }
    }

    /** Recursively deletes {@code dir}; nothing happens if it is not there. */
    static void deleteTree(Path dir) throws IOException {
        // NOFOLLOW_LINKS makes a dangling link count as present; Files.walk does not follow links,
        // so a link is deleted, not its target.
        if (!Files.exists(dir, LinkOption.NOFOLLOW_LINKS)) return;
        try (var all = Files.walk(dir)) {
            // Reverse order puts children before their parents, so each directory is empty when
            // deleted.
            for (var p : all.sorted(java.util.Comparator.reverseOrder()).toList()) {
                Files.deleteIfExists(p);
            }
        }
    }

    // ==== common ================================================================

    /** The SHA-256 of the file in hex. */
    static String sha256(Path file) throws IOException {
        try (var in = Files.newInputStream(file)) {
            var md = java.security.MessageDigest.getInstance("SHA-256");
            byte[] buf = new byte[1 << 16];
            int n;
            while ((n = in.read(buf)) > 0) md.update(buf, 0, n);
            return java.util.HexFormat.of().formatHex(md.digest());
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    static String mb(long bytes) {
        // Below 1 MiB the size is rounded up to whole KB, so 1500 bytes gives 2 KB; above that one
        // decimal is shown, so 1572864 gives 1.5 MB.
        return bytes < 1 << 20 ? (bytes + 1023) / 1024 + " KB"
                               : String.format(Locale.ROOT, "%.1f MB", bytes / 1048576.0);
    }

    /** Reads the URL as UTF-8 text; a plain GET is enough. */
    private static String text(String url) throws IOException {
        // Non-http addresses, file: for one, are read directly, so the repository may be a local
        // directory; https also starts with http.
        if (!url.startsWith("http")) {
            try (var in = URI.create(url).toURL().openStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        }
        var c = (HttpURLConnection) URI.create(url).toURL().openConnection();
        c.setRequestProperty("User-Agent", "EVIA-Paradigma/" + App.VERSION
                             + " (" + platform() + ")");
        c.setConnectTimeout(15_000);
        c.setReadTimeout(30_000);
        try {
            int code = c.getResponseCode();
            // Any status outside 200 to 299 is an error.
            if (code / 100 != 2) {
                throw new IOException("the package server answered " + code + " for " + url);
            }
            try (var in = c.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } finally {
            c.disconnect();
        }
    }
}
