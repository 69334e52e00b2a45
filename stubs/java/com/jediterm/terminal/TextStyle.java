// Stands in for JediTerm's TextStyle (com.jediterm, not served by any registry here): foreground and background.
package com.jediterm.terminal;

public class TextStyle {
    private final TerminalColor foreground, background;

    public TextStyle(TerminalColor foreground, TerminalColor background) {
        this.foreground = foreground;
        this.background = background;
    }

    public TerminalColor getForeground() { return foreground; }
    public TerminalColor getBackground() { return background; }
}
