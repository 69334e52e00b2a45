/*
 * Checks what a Gradle-free Android build needs, writes a Gradle project folder around a generated
 * Kotlin activity, and compiles that folder into a signed debug APK by running SDK and JDK tools
 * as child processes. It then installs and starts the APK with adb. writeProject must run before
 * build, because build reads MainActivity.kt and the manifest from the paths that writeProject
 * derives from the same package. The APK that build returns goes to install together with that
 * package. The SDK itself comes in two steps: plan reads the repository index and picks one
 * archive per package for this computer, and installSdk downloads, checks and swaps those archives
 * into the SDK folder. Apart from files on disk and what Settings returns, no state passes between
 * calls.
 */
package evia.paradigma;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Android apps without Gradle: writes an Android Studio project for the generated MainActivity.kt,
 * builds a signed debug APK from it with the Android SDK (aapt2, d8, zipalign, apksigner), the JDK
 * (keytool) and kotlinc, installs it with adb, and installs the SDK itself from Google's repository
 * after its licences have been shown.
 */
final class AndroidBuild {
    /**
     * Every member is static, so the class is never instantiated.
     */
    private AndroidBuild() {}

    /** The SDK parts; AndroidSdkDialog names the same versions. */
    static final String PLATFORM = "android-37.0", BUILD_TOOLS = "37.0.0", PLATFORM_TOOLS = "platform-tools";
    /**
     * These values go both into app/build.gradle.kts and into the aapt2 link and d8 flags, so
     * Android Studio's build and this one target the same API levels.
     */
    static final int MIN_SDK = 24, TARGET_SDK = 36;
    /** Google's SDK repository; the evia.android.repository property points elsewhere (a mirror, file: for tests). */
    static final String REPOSITORY = "https://dl.google.com/android/repository/";
    /** The Android Gradle plugin written into the project, for Android Studio only (EVIA's build needs no Gradle). */
    static final String AGP = "9.2.0";

    /**
     * MULTILINE lets ^ and $ match at every line, so the first line anywhere that holds only a
     * package declaration matches, with or without the Kotlin-optional semicolon. Group 1 is the
     * dotted name, and a match covers the line without its line break.
     */
    private static final Pattern PACKAGE = Pattern.compile(
        "^[ \\t]*package[ \\t]+([A-Za-z_][A-Za-z0-9_]*(?:\\.[A-Za-z_][A-Za-z0-9_]*)*)[ \\t]*;?[ \\t]*$",
        Pattern.MULTILINE);
    /** Java keywords and literals and Kotlin's hard keywords: none may be a segment of an application id. */
    private static final Set<String> KEYWORDS = Set.of("abstract", "assert", "boolean", "break", "byte", "case",
        "catch", "char", "class", "const", "continue", "default", "do", "double", "else", "enum", "extends", "final",
        "finally", "float", "for", "goto", "if", "implements", "import", "instanceof", "int", "interface", "long",
        "native", "new", "package", "private", "protected", "public", "return", "short", "static", "strictfp",
        "super", "switch", "synchronized", "this", "throw", "throws", "transient", "try", "void", "volatile",
        "while", "true", "false", "null", "as", "fun", "in", "is", "object", "typealias", "typeof", "val", "var",
        "when", "_");

    // ==== names ====================================================================================

    /** The default application id for a program: "My Game!" gives am.evia.my_game, "2048" am.evia.app2048. */
    static String packageFor(String base) {
        // Runs of whitespace and hyphens become one underscore, and anything else outside a-z, 0-9
        // and _ is dropped, accents included. For example, "My Game!" becomes "my game!", then
        // "my_game!", then "my_game". "a - b" becomes "a_b".
        String s = base.strip().toLowerCase(Locale.ROOT).replaceAll("[\\s-]+", "_").replaceAll("[^a-z0-9_]", "");
        // A name made only of symbols, such as "!!!", ends up empty here.
        if (s.isEmpty()) s = "program";
        // After the filter, only a digit or an underscore can fail this test, so "2048" becomes
        // "app2048" and "_x" becomes "app_x". The result therefore always starts with a letter, as
        // validPackage requires.
        if (!Character.isLetter(s.charAt(0))) s = "app" + s;
        // A segment that is exactly a keyword, such as "class", becomes "class_", which is not
        // one. As a result, every id this method returns passes validPackage.
        if (KEYWORDS.contains(s)) s += "_";
        return "am.evia." + s;
    }

    /** The name on the code's package line, or null when it has none. */
    static String packageOf(String code) {
        Matcher m = PACKAGE.matcher(code);
        // Only the first package line counts.
        return m.find() ? m.group(1) : null;
    }

    /** An application id Android accepts: two or more segments, each a letter and then letters, digits, _. */
    static boolean validPackage(String pkg) {
        // The dot group must occur at least once, so "blink" alone fails, and so does
        // "am.evia.2048". The keyword test is case-sensitive, so "am.evia.Class" passes.
        if (pkg == null || !pkg.matches("[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z][A-Za-z0-9_]*)+")) return false;
        for (String s : pkg.split("\\."))
            if (KEYWORDS.contains(s)) return false;
        return true;
    }

    // ==== what is there ============================================================================

    /** What a build still lacks, readable after "   - "; the Android SDK always comes first. */
    static List<String> missing() {
        // The checks run in this order so that the SDK entry is first whenever it is listed;
        // buildApk looks only at the first entry to add its hint.
        List<String> m = new ArrayList<>();
        Path sdk = Settings.androidSdk();
        // Because platformJar and buildTools fall back to other versions, any platform with an
        // android.jar and any complete build-tools folder will do. adb is not checked here;
        // install looks for it itself.
        if (!Files.isRegularFile(platformJar(sdk)) || buildTools(sdk) == null)
            m.add("the Android SDK (platform " + PLATFORM + ", build-tools " + BUILD_TOOLS + ", platform-tools) in "
                + sdk + ": Settings > Android > Get Android SDK...");
        Path jdk = Settings.jdkHome();
        // java runs d8 and apksigner, and keytool makes the debug key, so a JDK counts only when
        // it has both programs.
        if (jdk == null || !Files.isRegularFile(Settings.jdkProgram(jdk, "java"))
                || !Files.isRegularFile(Settings.jdkProgram(jdk, "keytool")))
            m.add("a JDK 17 or newer: Settings > Java and Kotlin > Get");
        // kotlinc() gives null both when the setting is blank and when its program cannot be
        // found.
        if (kotlinc() == null) m.add("kotlinc, the Kotlin compiler: Settings > Java and Kotlin > Get");
        return m;
    }

    /** The platform's android.jar: android-37.0, else the newest platform there is, else the path it would have. */
    static Path platformJar(Path sdk) {
        // Never returns null: when nothing is installed, the expected path comes back so that
        // callers can test it and name it in messages.
        Path want = sdk.resolve("platforms").resolve(PLATFORM).resolve("android.jar");
        if (Files.isRegularFile(want)) return want;
        return newest(sdk.resolve("platforms"), d -> Files.isRegularFile(d.resolve("android.jar")))
            .map(d -> d.resolve("android.jar")).orElse(want);
    }

    /** build-tools/37.0.0, else the newest folder with every tool the build runs; null when there is none. */
    private static Path buildTools(Path sdk) {
        // A folder counts only if all four files the build runs are there. exe adds .exe on
        // Windows, while the two jars are the same on every system.
        java.util.function.Predicate<Path> complete = d -> Files.isRegularFile(exe(d, "aapt2"))
            && Files.isRegularFile(exe(d, "zipalign")) && Files.isRegularFile(d.resolve("lib/d8.jar"))
            && Files.isRegularFile(d.resolve("lib/apksigner.jar"));
        Path want = sdk.resolve("build-tools").resolve(BUILD_TOOLS);
        // When the exact version is incomplete or absent, the newest complete folder is used
        // instead.
        return complete.test(want) ? want : newest(sdk.resolve("build-tools"), complete).orElse(null);
    }

    /** The sub-folder with the highest version number (android-36.1 above android-36); names without one last. */
    private static java.util.Optional<Path> newest(Path dir, java.util.function.Predicate<Path> ok) {
        // A missing or unreadable folder makes Files.list throw, and an error during iteration
        // arrives as UncheckedIOException. Both give an empty result.
        try (var s = Files.list(dir)) {
            // Folders are ranked by the version text that version() pulls from each name, and
            // those texts are ordered with Packages.compare.
            return s.filter(ok).max(Comparator.comparing((Path p) -> version(p.getFileName().toString()),
                Packages::compare));
        } catch (IOException | UncheckedIOException e) {
            return java.util.Optional.empty();
        }
    }

    private static String version(String folder) {
        // The first run of digits with its dotted parts is taken: "android-36.1" gives "36.1",
        // "37.0.0" stays "37.0.0", and a name with no digit, such as "preview", gives "0".
        Matcher m = Pattern.compile("\\d+(\\.\\d+)*").matcher(folder);
        return m.find() ? m.group() : "0";
    }

    private static Path exe(Path dir, String name) {
        return dir.resolve(ExternalEditor.WINDOWS ? name + ".exe" : name);
    }

    private static Path adb(Path sdk) {
        return exe(sdk.resolve(PLATFORM_TOOLS), "adb");
    }

    /** kotlinc as command tokens, as CodeViewer runs it, or null when its program is not there. */
    private static List<String> kotlinc() {
        // The setting may be a single program path or a whole command line.
        String k = Settings.kotlinc();
        if (k == null || k.isBlank()) return null;
        boolean oneFile;
        // When the entire setting names an existing file, it stays one token even if it contains
        // spaces, such as a path under "Program Files". Otherwise it is split into tokens, and
        // text that cannot be a path is treated as not a file.
        try { oneFile = Files.isRegularFile(Path.of(k)); }
        catch (InvalidPathException e) { oneFile = false; }
        List<String> cmd = oneFile ? List.of(k) : Settings.split(k);
        if (cmd.isEmpty()) return null;
        String prog = cmd.get(0);
        try {
            // A program given with a separator must exist exactly there. A bare name is looked up
            // in each non-empty PATH folder, and on Windows with .exe, .bat, .cmd or no extension
            // appended.
            if (prog.contains("/") || prog.contains("\\")) return Files.isRegularFile(Path.of(prog)) ? cmd : null;
            for (String dir : System.getenv().getOrDefault("PATH", "").split(java.io.File.pathSeparator))
                for (String ext : ExternalEditor.WINDOWS ? List.of(".exe", ".bat", ".cmd", "") : List.of(""))
                    if (!dir.isEmpty() && Files.isRegularFile(Path.of(dir, prog + ext))) return cmd;
        } catch (InvalidPathException e) {
            // A PATH entry or program name that is not a valid path makes the whole lookup report
            // kotlinc as absent.
            return null;
        }
        return null;
    }

    // ==== the project ==============================================================================

    /** Generates the activity, puts pkg on its package line and writes the project; returns MainActivity.kt. */
    static Path writeProject(Library program, Target t, Path dir, String pkg, String name) throws IOException {
        // This overload rejects a bad id with IllegalArgumentException, while the String overload
        // throws IOException for the same case.
        if (!validPackage(pkg))
            throw new IllegalArgumentException("not a valid application id: " + pkg + " (for example am.evia.blink)");
        // The generator runs on a copy of the target with its language switched to ANDROID.
        String code = CodeGenerator.generate(program, t.withLang(Target.Lang.ANDROID));
        Matcher m = PACKAGE.matcher(code);
        // Only the first package line is replaced; the text before and after it stays, and any
        // semicolon goes with the old line. For example, "package x;\nclass A" becomes "package
        // am.evia.blink\nclass A". Code with no package line gets one on top, followed by a blank
        // line.
        code = m.find() ? code.substring(0, m.start()) + "package " + pkg + code.substring(m.end())
                        : "package " + pkg + "\n\n" + code;
        return writeProject(code, dir, pkg, name);
    }

    /** Writes an Android Studio project for the code into dir (again on every build); returns MainActivity.kt. */
    static Path writeProject(String code, Path dir, String pkg, String name) throws IOException {
        // This overload checks again, since callers can pass code that did not go through the
        // overload above.
        if (!validPackage(pkg)) throw new IOException("not a valid application id: " + pkg);
        if (name == null || name.isBlank()) throw new IOException("the app needs a name (Settings > Android)");
        // The activity's folder follows the package: am.evia.blink gives
        // app/src/main/java/am/evia/blink/MainActivity.kt.
        Path app = dir.resolve("app"), main = app.resolve("src/main");
        Path src = main.resolve("java").resolve(pkg.replace('.', '/')).resolve("MainActivity.kt");
        String label = name.strip();
        // In the project name, every character other than letters, digits, space, _ . and -
        // becomes _, so "My Game!" gives "My Game_".
        write(dir.resolve("settings.gradle.kts"), """
            pluginManagement { repositories { google(); mavenCentral(); gradlePluginPortal() } }
            dependencyResolutionManagement { repositories { google(); mavenCentral() } }
            rootProject.name = "%s"
            include(":app")
            """.formatted(label.replaceAll("[^A-Za-z0-9 _.-]", "_")));
        // The root file declares the plugin version with apply false, and the app module applies
        // the plugin without a version.
        write(dir.resolve("build.gradle.kts"),
            "plugins { id(\"com.android.application\") version \"" + AGP + "\" apply false }\n");
        write(dir.resolve("gradle.properties"), "org.gradle.jvmargs=-Xmx2g\n");
        // local.properties uses Java properties syntax, so backslashes and colons are escaped:
        // C:\sdk is written as C\:\\sdk.
        write(dir.resolve("local.properties"), "sdk.dir=" + Settings.androidSdk().toString()
            .replace("\\", "\\\\").replace(":", "\\:") + "\n");
        write(dir.resolve(".gitignore"), "build/\n.gradle/\nlocal.properties\n.idea/\n*.iml\napp/build/\n");
        // The package serves both as namespace and as applicationId.
        write(app.resolve("build.gradle.kts"), """
            plugins { id("com.android.application") }
            android {
                namespace = "%1$s"
                compileSdk = 37
                defaultConfig {
                    applicationId = "%1$s"
                    minSdk = %2$d
                    targetSdk = %3$d
                    versionCode = 1
                    versionName = "1.0"
                }
            }
            """.formatted(pkg, MIN_SDK, TARGET_SDK));
        // Location permissions only for a program that reads the GPS.
        String gps = code.contains("LocationManager") ? """
                <uses-permission android:name="android.permission.ACCESS_FINE_LOCATION" />
                <uses-permission android:name="android.permission.ACCESS_COARSE_LOCATION" />
                <uses-feature android:name="android.hardware.location.gps" android:required="false" />
            """ : "";
        // The manifest has no package attribute, which Gradle takes from namespace; buildApk adds
        // one for aapt2. The %s sits before <application>, so any GPS lines become children of
        // <manifest>. configChanges keeps the activity from being recreated on rotation, resizing
        // and similar changes.
        write(main.resolve("AndroidManifest.xml"), """
            <?xml version="1.0" encoding="utf-8"?>
            <manifest xmlns:android="http://schemas.android.com/apk/res/android">
            %s    <application android:label="@string/app_name"
                    android:theme="@android:style/Theme.Material.Light.NoActionBar">
                    <activity android:name=".MainActivity" android:exported="true"
                        android:configChanges="orientation|screenSize|screenLayout|smallestScreenSize|keyboardHidden|keyboard|uiMode|density"
                        android:windowSoftInputMode="adjustResize">
                        <intent-filter>
                            <action android:name="android.intent.action.MAIN" />
                            <category android:name="android.intent.category.LAUNCHER" />
                        </intent-filter>
                    </activity>
                </application>
            </manifest>
            """.formatted(gps));
        // XML escaping comes first and handles & before < and >, so the entities it produces are
        // not escaped again. Android's string escaping follows, handling backslash before the
        // quotes so the backslashes it adds are not doubled. For example, Tom's "Game" becomes
        // Tom\'s \"Game\".
        String text = label.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
            .replace("\\", "\\\\").replace("'", "\\'").replace("\"", "\\\"");
        // A leading @ or ? would make Android read the value as a resource or attribute reference.
        // The backslash keeps it literal, so "@home" is written as "\@home".
        if (text.startsWith("@") || text.startsWith("?")) text = "\\" + text;
        write(main.resolve("res/values/strings.xml"), "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n"
            + "    <string name=\"app_name\">" + text + "</string>\n</resources>\n");
        // An activity left under an earlier package would be compiled by Android Studio as well.
        if (Files.isDirectory(main))
            try (var s = Files.walk(main)) {
                // Every file named exactly MainActivity.kt under src/main is deleted except the
                // one about to be written, for example the activity left under am/evia/a after the
                // package changes to am.evia.b. Its now-empty folders stay.
                for (Path p : s.filter(p -> p.getFileName().toString().equals("MainActivity.kt") && !p.equals(src))
                        .toList())
                    Files.delete(p);
            } catch (UncheckedIOException e) {
                // Errors raised while the walk's stream is consumed arrive as
                // UncheckedIOException; rethrowing the cause keeps the method's IOException
                // contract.
                throw e.getCause();
            }
        // The activity is written last, after stale copies are gone.
        write(src, code);
        return src;
    }

    private static void write(Path file, String text) throws IOException {
        // Files.writeString creates the file or truncates an existing one, so each build rewrites
        // the whole project.
        Files.createDirectories(file.getParent());
        Files.writeString(file, text, StandardCharsets.UTF_8);
    }

    // ==== the build ================================================================================

    /** Builds dir/build/NAME-debug.apk from the project without Gradle, logging each step; returns the APK. */
    static Path build(Path dir, String pkg, String name, Consumer<String> log) throws IOException, InterruptedException {
        try {
            // Steps inside buildApk that use streams can fail with UncheckedIOException, so
            // callers only ever see IOException.
            return buildApk(dir, pkg, name, log);
        } catch (UncheckedIOException e) {
            throw e.getCause();
        }
    }

    private static Path buildApk(Path dir, String pkg, String name, Consumer<String> log)
            throws IOException, InterruptedException {
        // All prerequisites are checked before any file is touched, and every missing one is
        // reported in a single message. The hint is added only when the SDK is missing, since
        // missing() puts it first in that case.
        List<String> miss = missing();
        if (!miss.isEmpty())
            throw new IOException("to build an Android app, EVIA Paradigma needs " + String.join("; ", miss)
                + (miss.get(0).startsWith("the Android SDK") ? " (or run evia --android-sdk, which shows Google's"
                    + " licence first)" : ""));
        // These lookups repeat the fallbacks that missing() just checked, so bt and pj point at
        // existing tools here.
        Path sdk = Settings.androidSdk(), bt = buildTools(sdk), pj = platformJar(sdk), jdk = Settings.jdkHome();
        String java = Settings.jdkProgram(jdk, "java").toString();
        Path main = dir.resolve("app/src/main"), out = dir.resolve("build");
        Path src = main.resolve("java").resolve(pkg.replace('.', '/')).resolve("MainActivity.kt");
        // build does not write the project; writeProject must have run with the same package, or
        // this check fails.
        if (!Files.isRegularFile(src)) throw new IOException("the project in " + dir + " has no " + src);
        // Intermediate files from an earlier build are removed, so that old classesN.dex files or
        // a stale APK cannot leak into this one.
        for (String f : List.of("AndroidManifest.xml", "res.zip", "unsigned.apk", "classes.jar", "dex",
                "with-dex.apk", "aligned.apk"))
            Packages.deleteTree(out.resolve(f));
        // d8 writes into this freshly recreated, empty folder.
        Files.createDirectories(out.resolve("dex"));
        // aapt2 wants the package on the manifest, which Gradle projects keep in build.gradle.kts instead.
        write(out.resolve("AndroidManifest.xml"), Files.readString(main.resolve("AndroidManifest.xml"))
            .replaceFirst("<manifest ", "<manifest package=\"" + pkg + "\" "));
        String aapt2 = exe(bt, "aapt2").toString();
        // aapt2 compile turns the res folder into res.zip. aapt2 link then builds unsigned.apk
        // from the manifest, the resources and android.jar; it holds no code yet.
        run(log, null, aapt2, "compile", "--dir", main.resolve("res").toString(), "-o", out.resolve("res.zip").toString());
        run(log, null, aapt2, "link", "-I", pj.toString(), "--manifest", out.resolve("AndroidManifest.xml").toString(),
            "--min-sdk-version", "" + MIN_SDK, "--target-sdk-version", "" + TARGET_SDK, "--version-code", "1",
            "--version-name", "1.0", "--debug-mode", "-o", out.resolve("unsigned.apk").toString(),
            out.resolve("res.zip").toString());
        // The command is copied into a mutable list before the arguments are appended. kotlinc()
        // is not null here because missing() checked it. -include-runtime puts the Kotlin standard
        // library into classes.jar, so d8 converts it along with the app.
        List<String> kc = new ArrayList<>(kotlinc());
        kc.addAll(List.of(src.toString(), "-no-reflect", "-classpath", pj.toString(), "-include-runtime", "-d",
            out.resolve("classes.jar").toString()));
        // Only kotlinc gets JAVA_HOME set, which makes its launcher script use the configured JDK.
        run(log, jdk, kc.toArray(String[]::new));
        // d8 runs from d8.jar through its main class. android.jar is passed as --lib, so it is
        // compiled against but not packaged.
        run(log, null, java, "-cp", bt.resolve("lib/d8.jar").toString(), "com.android.tools.r8.D8", "--debug",
            "--min-api", "" + MIN_SDK, "--lib", pj.toString(), "--output", out.resolve("dex").toString(),
            out.resolve("classes.jar").toString());
        // Zipalign runs after the dex files are added and before signing, because apksigner's
        // signature covers the final, aligned bytes of the file.
        addDex(out.resolve("unsigned.apk"), out.resolve("dex"), out.resolve("with-dex.apk"));
        run(log, null, exe(bt, "zipalign").toString(), "-f", "-p", "4", out.resolve("with-dex.apk").toString(),
            out.resolve("aligned.apk").toString());
        // The key is created once, under the conventional debug alias and passwords, and is reused
        // by every later build.
        Path ks = debugKeystore();
        if (!Files.isRegularFile(ks)) {
            Files.createDirectories(ks.getParent());
            run(log, null, Settings.jdkProgram(jdk, "keytool").toString(), "-genkeypair", "-keystore", ks.toString(),
                "-storepass", "android", "-alias", "androiddebugkey", "-keypass", "android", "-keyalg", "RSA",
                "-keysize", "2048", "-validity", "10000", "-dname", "CN=Android Debug,O=Android,C=US");
        }
        // Characters not allowed in Windows file names, and control characters, become _. For
        // example, "A/B: C" gives "A_B_ C-debug.apk".
        Path apk = out.resolve(name.strip().replaceAll("[/\\\\:*?\"<>|\\p{Cntrl}]", "_") + "-debug.apk");
        String signer = bt.resolve("lib/apksigner.jar").toString();
        // Signing writes the final APK from aligned.apk. v4 signing is turned off, so no .idsig
        // file is written next to it. verify then fails the build through its exit code if the
        // signature does not check out.
        run(log, null, java, "-jar", signer, "sign", "--ks", ks.toString(), "--ks-pass", "pass:android",
            "--key-pass", "pass:android", "--ks-key-alias", "androiddebugkey", "--v4-signing-enabled", "false",
            "--out", apk.toString(), out.resolve("aligned.apk").toString());
        run(log, null, java, "-jar", signer, "verify", apk.toString());
        log.accept("built " + apk);
        return apk;
    }

    /** Android Studio's debug key, so that APKs from both install over each other. */
    private static Path debugKeystore() {
        String home = System.getenv("ANDROID_USER_HOME");
        // ANDROID_USER_HOME is used when it is set and not blank; otherwise the keystore is in
        // .android under the user's home.
        return (home != null && !home.isBlank() ? Path.of(home) : Path.of(System.getProperty("user.home"), ".android"))
            .resolve("debug.keystore");
    }

    /** Copies the APK and adds the dex files; entries stored uncompressed (resources.arsc) stay so. */
    private static void addDex(Path apk, Path dexDir, Path to) throws IOException {
        try (ZipFile in = new ZipFile(apk.toFile());
             ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(to));
             var dex = Files.list(dexDir)) {
            for (ZipEntry e : java.util.Collections.list(in.entries())) {
                // Each entry is copied into a new ZipEntry holding only its name and method, so
                // the compressed size recorded from the input is not reused.
                ZipEntry n = new ZipEntry(e.getName());
                n.setMethod(e.getMethod());
                // For a STORED entry, ZipOutputStream needs the size, compressed size and CRC
                // before putNextEntry, and without compression the two sizes are equal.
                if (e.getMethod() == ZipEntry.STORED) {
                    n.setSize(e.getSize());
                    n.setCompressedSize(e.getSize());
                    n.setCrc(e.getCrc());
                }
                out.putNextEntry(n);
                try (InputStream is = in.getInputStream(e)) { is.transferTo(out); }
                out.closeEntry();
            }
            // Only classes.dex, classes2.dex and so on are taken, in name order, so the APK's
            // content is the same on every run. These entries get the stream's default DEFLATED
            // method.
            for (Path d : dex.filter(p -> p.getFileName().toString().matches("classes\\d*\\.dex")).sorted().toList()) {
                out.putNextEntry(new ZipEntry(d.getFileName().toString()));
                Files.copy(d, out);
                out.closeEntry();
            }
        }
    }

    /** Runs a tool, its output line by line to the log; returns that output. A failure is an IOException. */
    private static String run(Consumer<String> log, Path javaHome, String... cmd)
            throws IOException, InterruptedException {
        // This variant always checks the exit code.
        return run(log, javaHome, true, cmd);
    }

    private static String run(Consumer<String> log, Path javaHome, boolean check, String... cmd)
            throws IOException, InterruptedException {
        // Arguments are joined with single spaces for the log, without quoting.
        log.accept("$ " + String.join(" ", cmd));
        // Merging stderr into stdout lets one reader drain everything, so the tool cannot block on
        // a full, unread pipe.
        ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true);
        if (javaHome != null) pb.environment().put("JAVA_HOME", javaHome.toString());
        // Picks the name used in messages: the jar after -jar, otherwise the program, with its
        // folder and extension removed. For example, ".../lib/apksigner.jar" gives "apksigner",
        // and "kotlinc.bat" gives "kotlinc".
        String tool = Path.of(cmd[cmd.length > 2 && cmd[1].equals("-jar") ? 2 : 0]).getFileName().toString()
            .replaceFirst("\\.(exe|jar|bat|cmd)$", "");
        // d8 is started as java -cp d8.jar com.android.tools.r8.D8, so the class name at index 3
        // identifies it.
        if (cmd.length > 3 && cmd[3].startsWith("com.android.tools.r8.")) tool = "d8";
        Process p;
        try {
            p = pb.start();
        } catch (IOException e) {
            // kotlinc and java point the user to the Java and Kotlin settings; every other tool,
            // keytool included, points to the Android settings.
            throw new IOException(tool + " could not be started (" + e.getMessage() + "): see Settings > "
                + (tool.startsWith("kotlinc") || tool.equals("java") ? "Java and Kotlin" : "Android"));
        }
        StringBuilder all = new StringBuilder();
        try {
            // Closing stdin means a tool that waits for input sees the end of input instead of
            // hanging.
            p.getOutputStream().close();
            try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream(),
                    StandardCharsets.UTF_8))) {
                // The output is read to its end before waitFor, so the process never stalls on a
                // full pipe.
                for (String line; (line = r.readLine()) != null; ) {
                    log.accept(line);
                    all.append(line).append('\n');
                }
            }
            int rc = p.waitFor();
            // Callers that pass check as false, such as adb install, judge the result from the
            // output themselves.
            if (check && rc != 0) throw new IOException(tool + " failed (exit code " + rc + ")");
        } catch (InterruptedException e) {
            // On interrupt, the child process is killed before the interrupt is passed on, so it
            // does not outlive the build.
            p.destroyForcibly();
            throw e;
        }
        return all.toString();
    }

    // ==== the phone ================================================================================

    /** Installs the APK with adb on the phone (serial, or the only one connected) and starts its activity. */
    static void install(Path apk, String pkg, String serial, Consumer<String> log)
            throws IOException, InterruptedException {
        Path adb = adb(Settings.androidSdk());
        if (!Files.isRegularFile(adb))
            throw new IOException("no adb in " + adb.getParent() + ": Settings > Android > Get Android SDK...");
        List<String> phones = new ArrayList<>(), states = new ArrayList<>();
        for (String line : run(log, null, adb.toString(), "devices").split("\n")) {
            String[] f = line.strip().split("\\s+");
            if (f.length == 2 && !line.startsWith("*") && !line.startsWith("List of")) {
                phones.add(f[0]);
                states.add(f[1]);
            }
        }
        boolean chosen = serial != null && !serial.isBlank();
        // When no serial is chosen, i is 0; the checks below make sure exactly one phone is then
        // listed.
        int i = chosen ? phones.indexOf(serial.strip()) : 0;
        // The empty case is checked first, before states.get(i) is ever reached.
        if (phones.isEmpty())
            throw new IOException("no phone found: connect it by USB and turn on USB debugging (Developer options)");
        if (chosen && i < 0)
            throw new IOException("phone " + serial.strip() + " is not connected (adb lists " + String.join(", ", phones)
                + ")");
        if (!chosen && phones.size() > 1)
            throw new IOException("more than one phone (" + String.join(", ", phones)
                + "): choose one in Settings > Android or with --device SERIAL");
        // The state belongs to the chosen phone, or to the only one listed.
        if (states.get(i).equals("unauthorized"))
            throw new IOException("allow USB debugging on the phone (it asks when it is connected), then try again");
        if (!states.get(i).equals("device"))
            throw new IOException("the phone " + phones.get(i) + " is " + states.get(i) + ": reconnect it");
        List<String> base = new ArrayList<>(List.of(adb.toString()));
        // -s is added only for a chosen phone; with a single phone, adb picks it without it.
        if (chosen) base.addAll(List.of("-s", serial.strip()));
        // -r replaces an installed app of the same package. The exit code is not checked here,
        // because the decision rests on the word Success in the output, and known failure codes
        // are turned into hints.
        String out = run(log, null, false, cmd(base, "install", "-r", apk.toString()));
        if (!out.contains("Success")) {
            if (out.contains("INSTALL_FAILED_UPDATE_INCOMPATIBLE"))
                throw new IOException("the phone has " + pkg + " signed with another key: uninstall it there (or adb"
                    + " uninstall " + pkg + ") and install again");
            if (out.contains("INSTALL_FAILED_VERSION_DOWNGRADE"))
                throw new IOException("the phone has a newer version of " + pkg + ": uninstall it first");
            if (out.contains("INSTALL_FAILED_USER_RESTRICTED"))
                throw new IOException("the phone refused the install: allow \"Install via USB\" in Developer options");
            throw new IOException("adb could not install the app: " + out.strip());
        }
        // The component pkg/.MainActivity matches the manifest's relative activity name. am start
        // can finish while printing an error, so its output is searched for "Error".
        out = run(log, null, cmd(base, "shell", "am", "start", "-n", pkg + "/.MainActivity"));
        if (out.contains("Error")) throw new IOException("the app could not be started: " + out.strip());
    }

    private static String[] cmd(List<String> base, String... more) {
        // The base list is copied, so the same base serves both the install and the start command.
        List<String> c = new ArrayList<>(base);
        c.addAll(List.of(more));
        return c.toArray(String[]::new);
    }

    // ==== the SDK from Google ======================================================================

    /** What installSdk downloads: the archives, the licences they come under (id to text) and their size. */
    record Plan(List<Part> parts, Map<String, String> licenses, long bytes) {}

    /** One package: its repository path, archive address, size and SHA-1, and its folder in the SDK. */
    record Part(String path, String url, long size, String sha1, String folder) {}

    /** Reads the repository index and picks the three packages for this computer. */
    static Plan plan() throws IOException {
        // The evia.android.repository system property overrides the default repository.
        String base = System.getProperty("evia.android.repository", REPOSITORY);
        // The trailing slash matters for URI.resolve: without it, an archive's relative url would
        // replace the base's last path segment instead of being appended.
        if (!base.endsWith("/")) base += "/";
        String index = base + "repository2-3.xml";
        org.w3c.dom.Document doc;
        Path file = null;
        try {
            // The index downloads with no progress reporting and is never cancelled; the temporary
            // file is deleted in finally, whether parsing works or not.
            file = Toolchains.download(index, (d, t) -> {}, () -> false);
            var f = DocumentBuilderFactory.newInstance();
            // The parser rejects DOCTYPE declarations, runs in secure-processing mode and does not
            // expand entity references.
            f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            f.setFeature(javax.xml.XMLConstants.FEATURE_SECURE_PROCESSING, true);
            f.setExpandEntityReferences(false);
            doc = f.newDocumentBuilder().parse(file.toFile());
        } catch (UnknownHostException e) {
            // An unreachable host gets a message about the connection instead of the raw
            // exception.
            throw new IOException(e.getMessage() + " cannot be reached (no internet?)");
        } catch (IOException e) {
            throw new IOException("reading " + index + ": " + e.getMessage());
        } catch (Exception e) {
            // Any other failure, such as a parser configuration or XML syntax error, is reported
            // as an unreadable index.
            throw new IOException(index + " is not a readable SDK index: " + e.getMessage());
        } finally {
            if (file != null) Files.deleteIfExists(file);
        }
        Map<String, String> texts = new LinkedHashMap<>();
        // Every licence in the index is collected by id; later, only those the chosen packages
        // refer to go into the plan.
        NodeList ls = doc.getElementsByTagName("license");
        for (int i = 0; i < ls.getLength(); i++) {
            Element l = (Element) ls.item(i);
            texts.put(l.getAttribute("id"), l.getTextContent());
        }
        // The platform string becomes the index's host-os names: a "windows" prefix gives windows,
        // "macos" gives macosx, and anything else gives linux. The arch is aarch64 when the string
        // ends in arm64, otherwise x64.
        String os = Packages.platform(), host = os.startsWith("windows") ? "windows" : os.startsWith("macos")
            ? "macosx" : "linux", arch = os.endsWith("arm64") ? "aarch64" : "x64";
        List<Part> parts = new ArrayList<>();
        Map<String, String> licenses = new LinkedHashMap<>();
        long bytes = 0;
        NodeList ps = doc.getElementsByTagName("remotePackage");
        // The three paths are handled in this fixed order, and the parts list keeps it, so
        // installSdk installs the platform, then build-tools, then platform-tools.
        for (String path : List.of("platforms;" + PLATFORM, "build-tools;" + BUILD_TOOLS, PLATFORM_TOOLS)) {
            Element best = null, archive = null;
            for (int i = 0; i < ps.getLength(); i++) {
                Element p = (Element) ps.item(i);
                if (!p.getAttribute("path").equals(path)) continue;
                Element a = archive(p, host, arch);
                if (a == null) continue;
                // Among the packages with this path that have an archive for this computer, the
                // one with the highest rank is kept, together with its archive.
                if (best == null || rank(p).compareTo(rank(best)) > 0) { best = p; archive = a; }
            }
            if (best == null)
                throw new IOException("Google's SDK index has no " + path + " for " + host + "-" + arch);
            // The licence is read from the first uses-license element; when there is none, the
            // package adds no licence.
            String lic = attr(best, "uses-license", "ref");
            if (!lic.isEmpty()) {
                if (!texts.containsKey(lic)) throw new IOException("Google's SDK index has no licence " + lic);
                licenses.put(lic, texts.get(lic));
            }
            long size = Long.parseLong(text(archive, "size"));
            // The archive url is resolved against the repository base, so relative names land in
            // the same repository. The folder is the path with ; turned into /:
            // "build-tools;37.0.0" gives "build-tools/37.0.0".
            parts.add(new Part(path, URI.create(base).resolve(text(archive, "url")).toString(), size,
                text(archive, "checksum"), path.replace(';', '/')));
            // The total size lets installSdk report progress across the whole plan.
            bytes += size;
        }
        return new Plan(parts, licenses, bytes);
    }

    /** The archive for this computer: one for its system (and processor, when named), or one for any. */
    private static Element archive(Element pkg, String host, String arch) {
        // The order of preference: an archive matching the system with a named, matching processor
        // is returned at once; otherwise the first archive matching the system with no processor
        // named; otherwise the first archive with no system named.
        Element any = null;
        NodeList as = pkg.getElementsByTagName("archive");
        for (int i = 0; i < as.getLength(); i++) {
            Element a = (Element) as.item(i);
            String os = text(a, "host-os"), ar = text(a, "host-arch");
            // The first archive with no system named is held as the fallback.
            if (os.isEmpty() && any == null) any = a;
            if (os.equals(host) && (ar.isEmpty() || ar.equals(arch))) {
                if (!ar.isEmpty()) return a;
                // A system match without a named processor replaces a fallback with no system
                // named, but not an earlier system match, so the first such match wins.
                if (any == null || !text(any, "host-os").isEmpty()) any = a;
            }
        }
        return any;
    }

    /** Stable packages first, then the higher revision, for comparing. */
    private static String rank(Element p) {
        // The rank is "1" for channel-0 and "0" otherwise, followed by major, minor and micro,
        // each zero-padded to eight digits, so comparing the strings compares the numbers. For
        // example, a stable 37.0.0 gives "1000000370000000000000000", which is above any
        // non-stable revision.
        String stable = attr(p, "channelRef", "ref").equals("channel-0") ? "1" : "0";
        Element r = (Element) p.getElementsByTagName("revision").item(0);
        String v = "";
        for (String n : List.of("major", "minor", "micro"))
            v += String.format("%08d", r == null || text(r, n).isEmpty() ? 0 : Integer.parseInt(text(r, n)));
        return stable + v;
    }

    private static String text(Element e, String tag) {
        // getElementsByTagName searches all descendants, not just direct children, so the first
        // element with this tag at any depth is used; "" when there is none.
        NodeList n = e.getElementsByTagName(tag);
        return n.getLength() == 0 ? "" : n.item(0).getTextContent().strip();
    }

    private static String attr(Element e, String tag, String name) {
        NodeList n = e.getElementsByTagName(tag);
        // getAttribute returns "" for an absent attribute, so both a missing element and a missing
        // attribute give "".
        return n.getLength() == 0 ? "" : ((Element) n.item(0)).getAttribute(name);
    }

    /** Downloads, checks and unpacks the plan's packages into sdk, and records the licences as accepted. */
    static void installSdk(Plan plan, Path sdk, Toolchains.Bytes progress, Toolchains.Stop stop,
                           Consumer<String> log) throws IOException, InterruptedException {
        Files.createDirectories(sdk);
        // before counts the bytes of the parts already installed, so progress runs across the
        // whole plan rather than restarting for each part.
        long before = 0;
        for (Part p : plan.parts()) {
            if (stop.cancelled()) throw new IOException("cancelled");
            log.accept("Downloading " + p.path() + " (" + Packages.mb(p.size()) + ")...");
            // The lambda below needs an effectively final copy of before.
            long done = before;
            Path file = Toolchains.download(p.url(), (d, t) -> progress.report(done + d, plan.bytes()), stop);
            // Each part gets its own hidden staging folder: "build-tools/37.0.0" gives
            // ".evia-new-build-tools-37.0.0".
            String id = p.folder().replace('/', '-');
            Path fresh = sdk.resolve(".evia-new-" + id), old = sdk.resolve(".evia-old-" + id);
            try {
                log.accept("Checking " + p.path() + "...");
                String got;
                // The SHA-1 of the archive is compared case-insensitively with the checksum from
                // the index.
                try (InputStream in = Files.newInputStream(file)) { got = hash(in); }
                // Earlier parts are already in place by now, so the message says which parts are
                // installed; when the first part fails, nothing has changed.
                if (!got.equalsIgnoreCase(p.sha1()))
                    throw new IOException("the download of " + p.path() + " is damaged (SHA-1 " + got + ", the index"
                        + " says " + p.sha1() + "): " + (p == plan.parts().get(0) ? "nothing was changed"
                        : "the parts before it are installed, " + p.path() + " and the rest are not") + ". Try again.");
                if (stop.cancelled()) throw new IOException("cancelled");
                log.accept("Unpacking " + p.path() + "...");
                // Staging left over from an interrupted run is cleared first.
                Packages.deleteTree(fresh);
                Files.createDirectories(fresh);
                Toolchains.unpack(file, fresh);
                // Google's archives hold one folder (android-15/, platform-tools/) named unlike the target.
                Path inner = fresh;
                // When the archive holds a single top folder, that folder is unwrapped; otherwise
                // the staging folder itself is moved into place.
                try (var s = Files.list(fresh)) {
                    var all = s.toList();
                    if (all.size() == 1 && Files.isDirectory(all.get(0))) inner = all.get(0);
                }
                // On systems other than Windows, the regular files at the top of each non-platform
                // folder are made executable, for example aapt2, zipalign and adb; subfolders such
                // as lib are left as they are.
                if (!ExternalEditor.WINDOWS && !p.folder().startsWith("platforms"))
                    try (var s = Files.list(inner)) {
                        s.filter(Files::isRegularFile).forEach(f -> f.toFile().setExecutable(true));
                    }
                // This is the last point where cancelling takes effect; after it, the swap always
                // runs to its end.
                if (stop.cancelled()) throw new IOException("cancelled");
                Path target = sdk.resolve(p.folder());
                Files.createDirectories(target.getParent());
                Packages.deleteTree(old);
                // The old folder is moved aside, the new one moved in, and then the old one
                // deleted, so the target holds a complete folder at all times except between the
                // two moves.
                if (Files.exists(target)) Files.move(target, old);
                Files.move(inner, target);
                Packages.deleteTree(old);
            } finally {
                // The archive and the staging folder are removed whether the part succeeded or
                // failed.
                Files.deleteIfExists(file);
                Packages.deleteTree(fresh);
            }
            // A part counts fully toward progress only once it has been installed.
            before += p.size();
            progress.report(before, plan.bytes());
        }
        // The licences shown and accepted, in sdkmanager's form, so Android Studio does not ask again.
        for (var l : plan.licenses().entrySet()) {
            // Each accepted licence lives in a file named after its id under licenses, holding the
            // SHA-1 of the licence text.
            Path f = sdk.resolve("licenses").resolve(l.getKey());
            // The text is trimmed before hashing.
            String h = hash(new java.io.ByteArrayInputStream(l.getValue().trim().getBytes(StandardCharsets.UTF_8)));
            String had = Files.isRegularFile(f) ? Files.readString(f) : "";
            // A hash already in the file is not written again; otherwise it is appended on a new
            // line after the hashes that were there before.
            if (!had.contains(h)) write(f, had + "\n" + h);
        }
        log.accept("Android SDK ready in " + sdk);
    }

    /**
     * The stream is read in 64 KiB blocks, and the digest comes back as 40 lowercase hex digits.
     */
    private static String hash(InputStream in) throws IOException {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            byte[] buf = new byte[1 << 16];
            // The loop ends when read returns -1 at the end of the stream.
            for (int n; (n = in.read(buf)) > 0; ) md.update(buf, 0, n);
            return HexFormat.of().formatHex(md.digest());
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-1, so this case is not expected to occur; it is
            // wrapped to fit the method's IOException signature.
            throw new IOException(e);
        }
    }
}
