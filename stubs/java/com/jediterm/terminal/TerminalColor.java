// Stands in for JediTerm's TerminalColor (com.jediterm, not served by any registry here): an RGB colour.
package com.jediterm.terminal;

import java.awt.Color;

public final class TerminalColor {
    private final Color color;

    private TerminalColor(Color color) { this.color = color; }

    public static TerminalColor rgb(int r, int g, int b) { return new TerminalColor(new Color(r, g, b)); }

    public Color toAwtColor() { return color; }
}
