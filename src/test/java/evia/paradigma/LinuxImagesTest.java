package evia.paradigma;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The Linux image workspace, as `evia --linux` writes it. */
class LinuxImagesTest {

    /** The chosen system, board and options reach build.sh, and the password stays in secrets/. */
    @Test
    void theCommandLineWritesTheWorkspace(@TempDir Path tmp) throws Exception {
        Path pw = Files.writeString(tmp.resolve("pw"), "secret1\n");
        Path ws = tmp.resolve("ws");
        assertEquals(0, Cli.run(new String[] {"--linux", ws.toString(), "--system", "yocto", "--board", "bbb",
                "--hostname", "lab-board", "--packages", "htop nano", "--python", "--password-file", pw.toString()}));
        String sh = Files.readString(ws.resolve("build.sh"));
        assertTrue(sh.contains("HOSTNAME_=lab-board\n") && sh.contains("MACHINE_=beaglebone-yocto\n")
                && sh.contains("IMAGE_INSTALL:append = \" python3 htop nano\""), sh);
        assertEquals("secret1", Files.readString(ws.resolve("secrets/root-password")));
        assertEquals(0, Programs.run(tmp, "", "bash", "-n", ws.resolve("build.sh").toString()).code());
    }

    /** A root password with no openssl on the host stops configure; with openssl the first boot sets it. */
    @Test
    void aPasswordNeedsOpenssl(@TempDir Path tmp) throws Exception {
        Path pw = Files.writeString(tmp.resolve("pw"), "secret1\n");
        Path ws = tmp.resolve("ws");
        assertEquals(0, Cli.run(new String[] {"--linux", ws.toString(), "--system", "openwrt", "--password-file", pw.toString()}));
        Files.createDirectory(tmp.resolve("bin"));     // what configure runs, but openssl
        Programs.run(tmp, "", "bash", "-c", "for c in bash dirname nproc mkdir chmod; do ln -s \"$(command -v $c)\" bin/; done");
        Programs.Outcome o = Programs.run(tmp, "", "env", "PATH=" + tmp.resolve("bin"), "bash", "ws/build.sh", "configure");
        assertTrue(o.code() != 0 && o.err().contains("openssl is needed"), o.err());
        if (Programs.works("openssl", "version")) {
            assertEquals(0, Programs.run(tmp, "", "bash", "ws/build.sh", "configure").code());
            assertTrue(Files.readString(ws.resolve("files/etc/uci-defaults/90-evia")).contains("|^root:[^:]*:|root:$6$"));
        }
    }
}
