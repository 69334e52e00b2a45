// Stands in for JediTerm's DefaultSettingsProvider (com.jediterm, not served by any registry here): the colours
// and font a JediTermWidget draws with; subclasses override them.
package com.jediterm.terminal.ui.settings;

import com.jediterm.terminal.TerminalColor;
import com.jediterm.terminal.TextStyle;

import java.awt.Font;

public class DefaultSettingsProvider {
    public TerminalColor getDefaultForeground() { return TerminalColor.rgb(0, 0, 0); }
    public TerminalColor getDefaultBackground() { return TerminalColor.rgb(255, 255, 255); }
    public TextStyle getDefaultStyle() { return new TextStyle(getDefaultForeground(), getDefaultBackground()); }
    public Font getTerminalFont() { return new Font(Font.MONOSPACED, Font.PLAIN, 1).deriveFont(getTerminalFontSize()); }
    public float getTerminalFontSize() { return 14; }
}
