package evia.paradigma;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;

import org.junit.jupiter.api.Test;

/** The terminal's serial side. */
class TerminalWindowTest {

    /** A name that is no port is told like a port that does not open, so the Open button can show it. */
    @Test
    void aMissingPortIsReported() {
        IOException e = assertThrows(IOException.class, () -> TerminalWindow.Serial.open("/dev/ttyFAKE0", 9600, "\r", false));
        assertTrue(e.getMessage().startsWith("the port is busy, missing, or needs permission"), e.getMessage());
    }
}
