/*
 * Exercises package install, update, removal and index checks against a file: repository built in
 * a temporary folder. setUp points the evia.packages and evia.packages.home system properties at
 * that folder, and tearDown clears them so they do not reach other tests. serve packs a one-script
 * tarball with the system tar, writes index.json listing it with its SHA-256 beside an entry with
 * the id Bad/Id, and returns the one package fetchIndex accepts. Each test calls serve before
 * install, because install reads the archive and checksum that serve put in the index.
 */
package evia.paradigma;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The package jobs against a file: repository whose archives and checksums are made here. */
class PackagesInstallTest {
    /**
     * A fresh folder for each test holds the repository, the sources to pack and the install home.
     */
    @TempDir Path tmp;
    Path repo;

    @BeforeEach void setUp() throws IOException {
        // repo is the files folder; its parent is the repository root, where index.json is written
        // and the property points.
        repo = Files.createDirectories(tmp.resolve("repo/files"));
        // The repository is given as a file: URI of the root, while the home is a plain path.
        System.setProperty("evia.packages", repo.getParent().toUri().toString());
        System.setProperty("evia.packages.home", tmp.resolve("home").toString());
    }

    @AfterEach void tearDown() {
        System.clearProperty("evia.packages");
        System.clearProperty("evia.packages.home");
    }

    /** Serves tool-VERSION.tar.gz (tool-VERSION/bin/tool) in the index; badSha gives a wrong checksum. */
    private Packages.Pkg serve(String version, boolean badSha) throws Exception {
        Path top = Files.createDirectories(tmp.resolve("src/tool-" + version + "/bin"));
        Files.writeString(top.resolve("tool"), "#!/bin/sh\necho " + version + "\n");
        String name = "tool-" + version + ".tar.gz";
        // Debian package tar (always present).
        assertEquals(0, new ProcessBuilder("tar", "-czf", repo.resolve(name).toString(), "-C",
                tmp.resolve("src").toString(), "tool-" + version).start().waitFor());
        String sha = Packages.sha256(repo.resolve(name));
        // Replacing every occurrence of the first hex digit with a different digit yields a
        // checksum that cannot match; for example a leading 'a' becomes 'b' wherever it appears.
        if (badSha) sha = sha.replace(sha.charAt(0), sha.charAt(0) == 'a' ? 'b' : 'a');
        // Each call overwrites index.json, so only the latest served version is listed, while
        // older archives stay in files/.
        Files.writeString(repo.resolveSibling("index.json"), "{\"format\":1,\"packages\":["
                + "{\"id\":\"Bad/Id\"},{\"id\":\"tool\",\"group\":\"G\",\"version\":\"" + version + "\","
                + "\"files\":{\"any\":{\"file\":\"files/" + name + "\",\"sha256\":\"" + sha + "\"}}}]}");
        var idx = Packages.fetchIndex();
        // The Bad/Id entry is dropped, leaving only tool.
        assertEquals(1, idx.size(), "the bad id is skipped");
        return idx.get(0);
    }

    /**
     * Ignores every report and never cancels, so each install runs to its end.
     */
    private static Packages.Progress quiet() {
        return new Packages.Progress() {
            public void report(String message, long done, long total) { }
            public boolean cancelled() { return false; }
        };
    }

    @Test void installUpdateAndRemove() throws Exception {
        var p = serve("1.0", false);
        // Nothing is installed yet, so the listed package is not an update.
        assertFalse(Packages.hasUpdate(p));
        Path dir = Packages.install(p, quiet());
        assertEquals(Packages.dir("tool"), dir);
        // The archive's single top folder, tool-1.0, is not kept: its contents land straight in
        // the package folder, so the script sits at dir/bin/tool.
        assertTrue(Files.isExecutable(dir.resolve("bin/tool")), "the single top folder becomes the package");
        assertEquals("1.0", Packages.installed().get("tool"));

        var newer = serve("1.1", false);
        assertTrue(Packages.hasUpdate(newer));
        // Installing 1.1 over 1.0 replaces the script in the same folder and leaves no tool.old
        // folder in the home.
        Packages.install(newer, quiet());
        assertEquals("1.1", Packages.installed().get("tool"));
        assertTrue(Files.readString(dir.resolve("bin/tool")).contains("1.1"));
        assertFalse(Files.exists(Packages.home().resolve("tool.old")));

        // Removal deletes the package folder and drops tool from the installed map.
        Packages.remove("tool");
        assertFalse(Files.exists(dir));
        assertNull(Packages.installed().get("tool"));
    }

    @Test void damagedDownloadIsRefusedAndChangesNothing() throws Exception {
        Packages.install(serve("1.0", false), quiet());
        var bad = serve("2.0", true);
        // The checksum mismatch makes install throw, and the installed 1.0 copy keeps its version
        // and its script.
        var e = assertThrows(IOException.class, () -> Packages.install(bad, quiet()));
        assertTrue(e.getMessage().contains("is damaged"), e.getMessage());
        assertEquals("1.0", Packages.installed().get("tool"));
        assertTrue(Files.readString(Packages.dir("tool").resolve("bin/tool")).contains("1.0"));
    }

    @Test void unreadableOrNewerIndexIsReported() throws Exception {
        Files.createDirectories(repo);
        // An index that is not JSON is reported as not readable.
        Files.writeString(repo.resolveSibling("index.json"), "<html>");
        assertTrue(assertThrows(IOException.class, Packages::fetchIndex).getMessage().contains("is not readable"));
        // A format above 1 is refused as a newer format, even with an empty package list.
        Files.writeString(repo.resolveSibling("index.json"), "{\"format\":2,\"packages\":[]}");
        assertTrue(assertThrows(IOException.class, Packages::fetchIndex).getMessage().contains("newer format"));
    }
}
