/*
 * Exercises Android support from program name to installed app: application ids derived from names
 * and package lines, the choice of platform jar in an SDK folder, an SDK installed from a
 * repository index only once its licence is accepted and each archive's checksum matches, project
 * output for a chosen package, and one full build signed and installed through the real adb on a
 * local phone process. The tests share the user Preferences node that Settings reads and the
 * system property that points AndroidBuild at a repository, so forget() clears both after each
 * test.
 */
package evia.paradigma;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.prefs.Preferences;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AndroidBuildTest {
    /**
     * The same node Settings uses, so a test can put keys such as kotlinc directly and must remove
     * them afterwards.
     */
    private static final Preferences PREFS = Preferences.userNodeForPackage(Settings.class);

    @AfterEach
    void forget() {
        // Without this, an SDK path or kotlinc set by one test would stay in the user's real
        // preferences and steer later tests.
        PREFS.remove("androidSdk");
        PREFS.remove("kotlinc");
        System.clearProperty("evia.android.repository");
    }

    @Test
    void applicationIdsFromNamesAndCode() {
        // Traced from the cases: "My Game!" is lowercased, its space becomes an underscore and the
        // "!" is dropped; a name starting with a digit gets "app" in front; a keyword gets a
        // trailing underscore; a name with no usable letters falls back to "program".
        assertEquals("am.evia.my_game", AndroidBuild.packageFor("My Game!"));
        assertEquals("am.evia.app2048", AndroidBuild.packageFor("2048"));
        assertEquals("am.evia.class_", AndroidBuild.packageFor("class"));
        assertEquals("am.evia.program", AndroidBuild.packageFor("Привет"));
        // A package line inside a comment is skipped, so only the first real package line counts.
        assertEquals("am.evia.demo", AndroidBuild.packageOf("// header\n// package x.y\n\npackage am.evia.demo\n"));
        assertNull(AndroidBuild.packageOf("fun main() {}\n"));
        assertFalse(AndroidBuild.validPackage("demo"));
        // A single segment and a segment that is a keyword are both refused.
        assertFalse(AndroidBuild.validPackage("am.evia.fun"));
        assertTrue(AndroidBuild.validPackage("com.example.App_2"));
    }

    @Test
    void sdkLookupTakesTheNewestPlatformAndReportsTheSdkFirst(@TempDir Path sdk) throws Exception {
        Settings.setAndroidSdk(sdk.toString());
        // The SDK folder is empty here, so the SDK itself heads the list of what is missing.
        assertTrue(AndroidBuild.missing().get(0).startsWith("the Android SDK"));
        // With no platforms folder there is nothing to compare, and platformJar names android-37.0
        // without checking that it exists.
        assertEquals(sdk.resolve("platforms/android-37.0/android.jar"), AndroidBuild.platformJar(sdk));
        for (String p : List.of("android-35", "android-36.1", "android-36"))
            Files.createDirectories(sdk.resolve("platforms").resolve(p)).resolve("android.jar").toFile().createNewFile();
        // Platform numbers compare as numbers, so 36.1 beats 36 and 35, and an installed platform
        // is preferred to the default.
        assertEquals(sdk.resolve("platforms/android-36.1/android.jar"), AndroidBuild.platformJar(sdk));
    }

    /** A repository in Google's format with small archives; the platform-tools checksum can be spoiled. */
    private static void repository(Path dir, boolean wrongSha) throws Exception {
        Files.createDirectories(dir);
        // Two licences are declared but only one is referenced, so the plan must keep only
        // referenced ones; the padding around the text checks that it is trimmed before hashing.
        StringBuilder x = new StringBuilder("<?xml version=\"1.0\"?>\n<sdk:sdk-repository xmlns:sdk="
            + "\"http://schemas.android.com/sdk/android/repo/repository2/03\">\n"
            + "<license id=\"android-sdk-license\" type=\"text\">  Terms for the test.  </license>\n"
            + "<license id=\"unused-license\" type=\"text\">Not referenced.</license>\n");
        // Each row gives the package path, the single entry inside its zip, and a host OS; rows
        // with a host OS also get a Windows archive pointing at a file that does not exist, so the
        // installer must pick the archive for the host it runs on.
        String[][] parts = {{"platforms;android-37.0", "android-37/android.jar", ""},
                            {"build-tools;37.0.0", "android-15/aapt2", "linux"},
                            {"platform-tools", "platform-tools/adb", "linux"}};
        for (String[] p : parts) {
            Path zip = dir.resolve(p[0].replace(';', '_') + ".zip");
            try (ZipOutputStream z = new ZipOutputStream(Files.newOutputStream(zip))) {
                z.putNextEntry(new ZipEntry(p[1]));
                z.write(p[0].getBytes(StandardCharsets.UTF_8));
            }
            String sha = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(Files.readAllBytes(zip)));
            // Replaces every occurrence of the first hex digit with another letter, so the
            // checksum keeps its length but no longer matches.
            if (wrongSha && p[0].equals("platform-tools")) sha = sha.replace(sha.charAt(0), sha.charAt(0) == 'a' ? 'b' : 'a');
            x.append("<remotePackage path=\"").append(p[0]).append("\"><revision><major>1</major></revision>")
             .append("<uses-license ref=\"android-sdk-license\"/><channelRef ref=\"channel-0\"/><archives>")
             .append(p[2].isEmpty() ? "" : "<archive><complete><size>1</size><checksum type=\"sha1\">0</checksum>"
                 + "<url>nothing.zip</url></complete><host-os>windows</host-os></archive>")
             .append("<archive><complete><size>").append(Files.size(zip)).append("</size><checksum type=\"sha1\">")
             .append(sha).append("</checksum><url>").append(zip.getFileName()).append("</url></complete>")
             .append(p[2].isEmpty() ? "" : "<host-os>" + p[2] + "</host-os>").append("</archive></archives></remotePackage>\n");
        }
        Files.writeString(dir.resolve("repository2-3.xml"), x + "</sdk:sdk-repository>\n");
    }

    @Test
    void sdkIsInstalledOnlyAfterTheLicenceAndChecked(@TempDir Path tmp) throws Exception {
        // The non-empty host OS in the index is linux, and the test checks executable bits.
        assumeTrue(!ExternalEditor.WINDOWS);
        Path repo = tmp.resolve("repo"), sdk = tmp.resolve("sdk");
        repository(repo, false);
        System.setProperty("evia.android.repository", repo.toUri().toString());
        AndroidBuild.Plan plan = AndroidBuild.plan();
        assertEquals(List.of("android-sdk-license"), List.copyOf(plan.licenses().keySet()));
        // One part for each row of the repository: platform, build tools and platform tools.
        assertEquals(3, plan.parts().size());

        // Without --accept-license the command ends with 2 and nothing is unpacked.
        assertEquals(2, Cli.run(new String[] {"--android-sdk", sdk.toString()}));
        assertFalse(Files.exists(sdk.resolve("platforms")));
        assertEquals(0, Cli.run(new String[] {"--android-sdk", sdk.toString(), "--accept-license"}));
        // Zip entries land under a folder named from the package path, not the zip's own top
        // folder: android-37/android.jar ends up in platforms/android-37.0.
        assertTrue(Files.isRegularFile(sdk.resolve("platforms/android-37.0/android.jar")));
        assertTrue(Files.isExecutable(sdk.resolve("build-tools/37.0.0/aapt2")));
        assertTrue(Files.isExecutable(sdk.resolve("platform-tools/adb")));
        // The accepted licence is recorded as the SHA-1 of its trimmed text.
        assertTrue(Files.readString(sdk.resolve("licenses/android-sdk-license")).contains(HexFormat.of().formatHex(
            MessageDigest.getInstance("SHA-1").digest("Terms for the test.".getBytes(StandardCharsets.UTF_8)))));

        // A damaged download leaves its part as it was and says so; a cancel leaves no half-unpacked folder.
        repository(repo, true);
        // Marks the installed adb so the test can tell whether the failed part was replaced.
        Files.writeString(sdk.resolve("platform-tools/adb"), "old");
        // The arguments after the SDK folder are a progress callback, a cancel check and a log
        // sink; here nothing reports and nothing cancels.
        IOException e = assertThrows(IOException.class, () -> AndroidBuild.installSdk(AndroidBuild.plan(), sdk,
            (d, t) -> {}, () -> false, s -> {}));
        assertTrue(e.getMessage().contains("damaged") && e.getMessage().contains("platform-tools and the rest are not"),
            e.getMessage());
        assertEquals("old", Files.readString(sdk.resolve("platform-tools/adb")));
        List<String> log = new ArrayList<>();
        e = assertThrows(IOException.class, () -> AndroidBuild.installSdk(AndroidBuild.plan(), sdk, (d, t) -> {},
            () -> log.contains("Unpacking platforms;android-37.0..."), log::add));
        assertEquals("cancelled", e.getMessage());
        try (var s = Files.list(sdk)) {
            // Work folders starting with ".evia-" must be gone after the cancel.
            assertTrue(s.noneMatch(p -> p.getFileName().toString().startsWith(".evia-")));
        }
    }

    @Test
    void projectIsWrittenWithTheGivenPackage(@TempDir Path tmp) throws Exception {
        // The space in the file name is what makes the package hello_world.
        Path prog = tmp.resolve("Hello World.evia"), dir = tmp.resolve("app");
        assertEquals(0, Cli.run(new String[] {"--example", prog.toString()}));
        assertEquals(0, Cli.run(new String[] {"--android", prog.toString(), dir.toString()}));
        // The activity's folder mirrors the package segments.
        Path src = dir.resolve("app/src/main/java/am/evia/hello_world/MainActivity.kt");
        assertEquals("am.evia.hello_world", AndroidBuild.packageOf(Files.readString(src)));
        assertTrue(Files.readString(src).contains("class MainActivity : android.app.Activity()"));
        Path gen = tmp.resolve("gen.kt");
        // gen with the android language must agree with the project on the package.
        assertEquals(0, EviaCmd.run(new String[] {"gen", prog.toString(), "-l", "android", "-o", gen.toString()}));
        assertEquals("am.evia.hello_world", AndroidBuild.packageOf(Files.readString(gen)));
        String manifest = Files.readString(dir.resolve("app/src/main/AndroidManifest.xml"));
        assertFalse(manifest.contains("package="));
        assertFalse(manifest.contains("ACCESS_FINE_LOCATION"));
        assertTrue(Files.readString(dir.resolve("app/src/main/res/values/strings.xml")).contains(">Hello World<"));
        // another package: the activity moves and the old one is removed
        assertEquals(0, Cli.run(new String[] {"--android", prog.toString(), dir.toString(), "--package", "am.evia.other"}));
        assertFalse(Files.exists(src));
        // "bad" has one segment, so it is refused with exit code 2.
        assertEquals(2, Cli.run(new String[] {"--android", prog.toString(), dir.toString(), "--package", "bad"}));
    }

    private static String installFails(Path apk, String serial) {
        // Returns the message of the IOException that install throws for that serial.
        return assertThrows(IOException.class, () -> AndroidBuild.install(apk, "am.evia.demo", serial, s -> {})).getMessage();
    }

    /**
     * The whole way on real tools: the stand-in SDK repository (stubs/AndroidRepository.java, from Debian's aapt,
     * zipalign, apksigner, adb, android-framework-res and Maven Central's r8 and android-all) is downloaded and
     * unpacked, the example is built into a signed APK and installed on the stand-in phone (stubs/AndroidPhone.java)
     * through the real adb, whose answers then name the phone's problems. Needs those Debian packages and kotlinc
     * (Settings, or the KOTLINC variable).
     */
    @Test
    void buildAndInstallOnTheStandInPhone(@TempDir Path tmp) throws Exception {
        assumeTrue(Files.isRegularFile(Path.of("/usr/share/android-framework-res/framework-res.apk"))
            && Files.isRegularFile(Path.of("/usr/lib/android-sdk/platform-tools/adb"))
            && Files.isRegularFile(Path.of("/usr/share/java/apksig.jar")), "apt-get install aapt zipalign apksigner"
            + " adb android-framework-res");
        // The KOTLINC variable overrides the stored preference; changed() makes Settings look
        // again before kotlincVersion is asked.
        if (System.getenv("KOTLINC") != null) PREFS.put("kotlinc", System.getenv("KOTLINC"));
        Settings.changed();
        assumeTrue(Settings.kotlincVersion() != null, "no kotlinc");
        // The running JDK's java runs the helper programs as single source files.
        String java = Settings.jdkProgram(Path.of(System.getProperty("java.home")), "java").toString();
        Path repo = Path.of("target/android-repository").toAbsolutePath(), sdk = tmp.resolve("sdk");
        assertEquals(0, new ProcessBuilder(java, "stubs/AndroidRepository.java", repo.toString()).inheritIO().start()
            .waitFor());
        System.setProperty("evia.android.repository", repo.toUri().toString());
        assertEquals(0, Cli.run(new String[] {"--android-sdk", sdk.toString(), "--accept-license"}));
        Settings.setAndroidSdk(sdk.toString());
        assertEquals(List.of(), AndroidBuild.missing());

        int port;
        // Binding to port 0 gets a free port, which is released at once for the phone process to
        // listen on.
        try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
        Path report = tmp.resolve("phone.log"), adb = sdk.resolve("platform-tools/adb");
        Process phone = new ProcessBuilder(java, "stubs/AndroidPhone.java", "--port", "" + port, "--report",
            report.toString()).redirectErrorStream(true).redirectOutput(tmp.resolve("phone.out").toFile()).start();
        String home = System.getProperty("user.home");
        // A fresh home means the debug signing key is created in the temp folder; the finally
        // block restores the old value.
        System.setProperty("user.home", tmp.toString());   // a fresh debug key
        try {
            // Waits up to 30 seconds for the report file, the phone's sign that it is listening.
            for (int i = 0; i < 100 && !Files.exists(report); i++) Thread.sleep(300);
            String serial = "127.0.0.1:" + port;
            assertEquals(0, new ProcessBuilder(adb.toString(), "connect", serial).inheritIO().start().waitFor());
            Path prog = tmp.resolve("demo.evia"), dir = tmp.resolve("Demo");
            assertEquals(0, Cli.run(new String[] {"--example", prog.toString()}));
            assertEquals(0, Cli.run(new String[] {"--android", prog.toString(), dir.toString(), "--install",
                "--device", serial}));
            Path apk = dir.resolve("build/demo-debug.apk");
            try (ZipFile z = new ZipFile(apk.toFile())) {
                assertTrue(z.getEntry("classes.dex") != null && z.getEntry("AndroidManifest.xml") != null);
            }
            assertEquals(0, new ProcessBuilder(java, "-jar", sdk.resolve("build-tools/37.0.0/lib/apksigner.jar")
                .toString(), "verify", apk.toString()).inheritIO().start().waitFor());
            String log = Files.readString(report);
            // The phone's report records the pushed APK and the activity start, showing that
            // install also launched the app.
            assertTrue(log.contains("install /data/local/tmp/demo-debug.apk") && log.contains(
                "start am.evia.demo/.MainActivity"), log);

            // the phone's problems: a wrong serial, a phone gone offline, no phone
            assertTrue(installFails(apk, "127.0.0.1:1").contains("phone 127.0.0.1:1 is not connected"));
            phone.destroy();
            phone.waitFor(10, TimeUnit.SECONDS);
            String offline = "";
            // adb may take a while to notice the stopped phone, so install is retried up to 20
            // times, 300 ms apart, until it reports offline.
            for (int i = 0; i < 20 && !offline.contains("is offline"); i++, Thread.sleep(300)) offline = installFails(apk, serial);
            assertTrue(offline.contains("the phone " + serial + " is offline"), offline);
            assertEquals(0, new ProcessBuilder(adb.toString(), "disconnect", serial).inheritIO().start().waitFor());
            // Once adb forgets the serial, there is no phone at all.
            assertTrue(installFails(apk, serial).startsWith("no phone found"));
        } finally {
            System.setProperty("user.home", home);
            phone.destroy();
            phone.waitFor(10, TimeUnit.SECONDS);
            // Stops the adb server that connect started so it does not outlive the test.
            new ProcessBuilder(adb.toString(), "kill-server").start().waitFor(10, TimeUnit.SECONDS);
        }
    }
}
