// Stands in for JediTerm's TtyConnector (com.jediterm, not served by any registry here): the connection a
// JediTermWidget reads from and types into.
package com.jediterm.terminal;

import com.jediterm.core.util.TermSize;

import java.io.IOException;

public interface TtyConnector {
    /** Blocks until there is output; -1 ends the session. */
    int read(char[] buf, int offset, int length) throws IOException;
    void write(byte[] bytes) throws IOException;
    void write(String string) throws IOException;
    boolean isConnected();
    boolean ready() throws IOException;
    int waitFor() throws InterruptedException;
    String getName();
    void close();

    /** Called when the widget's size in cells changes; a connection without a window size ignores it. */
    default void resize(TermSize termSize) {
    }
}
