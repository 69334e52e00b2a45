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
}
