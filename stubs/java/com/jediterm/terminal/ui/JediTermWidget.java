// Stands in for JediTerm's JediTermWidget (com.jediterm, not served by any registry here): a small terminal view.
// A reader thread shows what the connector sends in a character grid (control characters and the cursor and
// erase sequences a shell prompt uses; colours and other modes are read and dropped); typed keys go to the
// connector; a change of size in cells is passed to the connector.
package com.jediterm.terminal.ui;

import com.jediterm.core.util.TermSize;
import com.jediterm.terminal.TtyConnector;
import com.jediterm.terminal.ui.settings.DefaultSettingsProvider;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class JediTermWidget extends JComponent {
    private final Font font;
    private final Color fg, bg;
    private final FontMetrics fm;
    private char[][] grid;
    private int cols, rows, x, y, savedX, savedY;
    /** Set after a character lands in the last column; the next one wraps first. */
    private boolean wrap;
    /** Parser state: 0 text, 1 after ESC, 2 in CSI, 3 in OSC, 4 ESC inside OSC, 5 charset designation. */
    private int state;
    private final StringBuilder params = new StringBuilder();
    private volatile TtyConnector connector;
    private volatile boolean closed;
    private Thread reader;
    /** Writes and resizes leave on their own thread, so a slow connection never holds up the event thread. */
    private final ExecutorService writer = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "terminal-writer");
        t.setDaemon(true);
        return t;
    });

    public JediTermWidget(int columns, int lines, DefaultSettingsProvider settings) {
        font = settings.getTerminalFont();
        fg = settings.getDefaultStyle().getForeground().toAwtColor();
        bg = settings.getDefaultStyle().getBackground().toAwtColor();
        fm = getFontMetrics(font);
        cols = columns;
        rows = lines;
        grid = blank(rows, cols);
        setPreferredSize(new Dimension(cols * fm.charWidth('W'), rows * fm.getHeight()));
        setFocusable(true);
        // Tab goes to the shell, not to the next component.
        setFocusTraversalKeysEnabled(false);
        addKeyListener(new Keys());
        addMouseListener(new MouseAdapter() {
            @Override public void mousePressed(MouseEvent e) {
                requestFocusInWindow();
                if (SwingUtilities.isMiddleMouseButton(e)) paste();
            }
        });
        addFocusListener(new FocusAdapter() {
            @Override public void focusGained(FocusEvent e) { repaint(); }
            @Override public void focusLost(FocusEvent e) { repaint(); }
        });
        addComponentListener(new ComponentAdapter() {
            @Override public void componentResized(ComponentEvent e) { fit(); }
        });
    }

    public void setTtyConnector(TtyConnector c) { connector = c; }

    public TtyConnector getTtyConnector() { return connector; }

    /** Starts the reader thread; each chunk read is shown on the event thread. */
    public void start() {
        TtyConnector c = connector;
        reader = new Thread(() -> {
            char[] buf = new char[4096];
            String end = "[session ended]";
            try {
                int n;
                while (!closed && (n = c.read(buf, 0, buf.length)) >= 0) {
                    String s = new String(buf, 0, n);
                    SwingUtilities.invokeLater(() -> feed(s));
                }
            } catch (IOException | RuntimeException e) {
                end = "[session ended: " + e.getMessage() + "]";
            }
            String last = "\r\n" + end + "\r\n";
            if (!closed) SwingUtilities.invokeLater(() -> feed(last));
        }, "terminal-reader-" + c.getName());
        reader.setDaemon(true);
        reader.start();
    }

    /** Stops reading and writing; the connector itself is left for the caller to close. */
    public void close() {
        closed = true;
        if (reader != null) reader.interrupt();
        writer.shutdown();
    }

    private static char[][] blank(int r, int c) {
        char[][] g = new char[r][c];
        for (char[] row : g) Arrays.fill(row, ' ');
        return g;
    }

    /** Fits the grid to the component and tells the connector about a new size in cells. */
    private void fit() {
        int c = Math.max(1, getWidth() / fm.charWidth('W')), r = Math.max(1, getHeight() / fm.getHeight());
        if (c == cols && r == rows) return;
        // Lines that no longer fit are dropped from the top, so the cursor's line stays in view.
        int drop = Math.max(0, y + 1 - r);
        char[][] g = blank(r, c);
        for (int i = 0; i < r && i + drop < rows; i++)
            System.arraycopy(grid[i + drop], 0, g[i], 0, Math.min(c, cols));
        grid = g;
        cols = c;
        rows = r;
        y -= drop;
        x = Math.min(x, c - 1);
        savedX = Math.min(savedX, c - 1);
        savedY = Math.min(savedY, r - 1);
        wrap = false;
        TtyConnector t = connector;
        if (t != null && !closed) writer.execute(() -> t.resize(new TermSize(c, r)));
        repaint();
    }

    private void send(String s) {
        TtyConnector t = connector;
        if (t == null || closed) return;
        writer.execute(() -> {
            try { t.write(s); } catch (IOException e) { /* the reader reports the end of the session */ }
        });
    }

    private void paste() {
        try {
            String s = (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
            send(s.replace("\r\n", "\r").replace('\n', '\r'));
        } catch (Exception e) { /* nothing to paste */ }
    }

    // ---- the screen ----

    private void feed(String s) {
        for (int i = 0; i < s.length(); i++) put(s.charAt(i));
        repaint();
    }

    private void put(char ch) {
        switch (state) {
            case 1 -> escape(ch);
            case 2 -> {
                if (ch >= 0x40 && ch <= 0x7e) { state = 0; csi(ch); }
                else params.append(ch);
            }
            case 3 -> { if (ch == 7) state = 0; else if (ch == 27) state = 4; }
            case 4 -> state = ch == '\\' ? 0 : 3;
            case 5 -> state = 0;
            default -> text(ch);
        }
    }

    private void text(char ch) {
        switch (ch) {
            case '\r' -> { x = 0; wrap = false; }
            case '\n', 11, 12 -> { lineFeed(); wrap = false; }
            case '\b' -> { if (x > 0) x--; wrap = false; }
            case '\t' -> x = Math.min(cols - 1, (x / 8 + 1) * 8);
            case 27 -> state = 1;
            default -> {
                if (ch < 32 || ch == 127) return;   // BEL, NUL, SO, SI and the rest are not shown
                if (wrap) { x = 0; lineFeed(); wrap = false; }
                grid[y][x] = ch;
                if (x == cols - 1) wrap = true;
                else x++;
            }
        }
    }

    private void lineFeed() {
        if (y == rows - 1) scrollUp();
        else y++;
    }

    private void scrollUp() {
        System.arraycopy(grid, 1, grid, 0, rows - 1);
        grid[rows - 1] = blank(1, cols)[0];
    }

    private void escape(char ch) {
        state = 0;
        switch (ch) {
            case '[' -> { state = 2; params.setLength(0); }
            case ']' -> state = 3;
            case '(', ')', '*', '+' -> state = 5;
            case '7' -> { savedX = x; savedY = y; }
            case '8' -> { x = savedX; y = savedY; wrap = false; }
            case 'D' -> lineFeed();
            case 'E' -> { x = 0; lineFeed(); }
            case 'M' -> {
                if (y > 0) y--;
                else {
                    System.arraycopy(grid, 0, grid, 1, rows - 1);
                    grid[0] = blank(1, cols)[0];
                }
            }
            case 'c' -> { grid = blank(rows, cols); x = y = 0; wrap = false; }
            default -> { }
        }
    }

    /** The n-th number of the CSI parameters, or def when it is missing or 0. */
    private int arg(int n, int def) {
        String[] p = params.toString().split(";", -1);
        if (n >= p.length || p[n].isEmpty()) return def;
        try {
            int v = Integer.parseInt(p[n]);
            return v == 0 ? def : v;
        } catch (NumberFormatException e) {
            return def;
        }
    }

    private void csi(char f) {
        // Private modes (?2004h and the like), colours (m), scroll regions (r) and window ops (t) are dropped.
        if (!params.isEmpty() && "?>=<".indexOf(params.charAt(0)) >= 0) return;
        int n = arg(0, 1);
        char[] line = grid[y];
        switch (f) {
            case 'A' -> y = Math.max(0, y - n);
            case 'B' -> y = Math.min(rows - 1, y + n);
            case 'C' -> x = Math.min(cols - 1, x + n);
            case 'D' -> x = Math.max(0, x - n);
            case 'E' -> { y = Math.min(rows - 1, y + n); x = 0; }
            case 'F' -> { y = Math.max(0, y - n); x = 0; }
            case 'G', '`' -> x = Math.min(cols - 1, n - 1);
            case 'd' -> y = Math.min(rows - 1, n - 1);
            case 'H', 'f' -> { y = Math.min(rows - 1, n - 1); x = Math.min(cols - 1, arg(1, 1) - 1); }
            case 'J' -> {
                int m = arg(0, 0);
                if (m == 0) { Arrays.fill(line, x, cols, ' '); for (int i = y + 1; i < rows; i++) Arrays.fill(grid[i], ' '); }
                else if (m == 1) { Arrays.fill(line, 0, Math.min(x + 1, cols), ' '); for (int i = 0; i < y; i++) Arrays.fill(grid[i], ' '); }
                else for (char[] r : grid) Arrays.fill(r, ' ');
            }
            case 'K' -> {
                int m = arg(0, 0);
                if (m == 0) Arrays.fill(line, x, cols, ' ');
                else if (m == 1) Arrays.fill(line, 0, Math.min(x + 1, cols), ' ');
                else Arrays.fill(line, ' ');
            }
            case 'P' -> {
                n = Math.min(n, cols - x);
                System.arraycopy(line, x + n, line, x, cols - x - n);
                Arrays.fill(line, cols - n, cols, ' ');
            }
            case '@' -> {
                n = Math.min(n, cols - x);
                System.arraycopy(line, x, line, x + n, cols - x - n);
                Arrays.fill(line, x, x + n, ' ');
            }
            case 'X' -> Arrays.fill(line, x, Math.min(cols, x + n), ' ');
            case 's' -> { savedX = x; savedY = y; }
            case 'u' -> { x = savedX; y = savedY; }
            case 'n' -> { if (arg(0, 0) == 6) send("\033[" + (y + 1) + ";" + (x + 1) + "R"); }
            default -> { }
        }
        wrap = false;
    }

    @Override protected void paintComponent(Graphics g) {
        g.setColor(bg);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setFont(font);
        int cw = fm.charWidth('W'), ch = fm.getHeight(), a = fm.getAscent();
        g.setColor(fg);
        for (int r = 0; r < rows; r++) g.drawChars(grid[r], 0, cols, 0, r * ch + a);
        int cx = x * cw, cy = y * ch;
        if (isFocusOwner()) {
            g.fillRect(cx, cy, cw, ch);
            g.setColor(bg);
            g.drawChars(grid[y], x, 1, cx, cy + a);
        } else {
            g.drawRect(cx, cy, cw - 1, ch - 1);
        }
    }

    private final class Keys extends KeyAdapter {
        @Override public void keyPressed(KeyEvent e) {
            String s = switch (e.getKeyCode()) {
                case KeyEvent.VK_ENTER -> "\r";   // Enter leaves as a carriage return of its own
                case KeyEvent.VK_BACK_SPACE -> "\u007f";
                case KeyEvent.VK_ESCAPE -> "\033";
                case KeyEvent.VK_UP -> "\033[A";
                case KeyEvent.VK_DOWN -> "\033[B";
                case KeyEvent.VK_RIGHT -> "\033[C";
                case KeyEvent.VK_LEFT -> "\033[D";
                case KeyEvent.VK_HOME -> "\033[H";
                case KeyEvent.VK_END -> "\033[F";
                case KeyEvent.VK_DELETE -> "\033[3~";
                case KeyEvent.VK_INSERT -> "\033[2~";
                case KeyEvent.VK_PAGE_UP -> "\033[5~";
                case KeyEvent.VK_PAGE_DOWN -> "\033[6~";
                default -> null;
            };
            if (e.getKeyCode() == KeyEvent.VK_V && e.isControlDown() && e.isShiftDown()) {
                paste();
                e.consume();
            } else if (s != null) {
                send(s);
                e.consume();
            }
        }

        @Override public void keyTyped(KeyEvent e) {
            char c = e.getKeyChar();
            // Enter, Backspace, Escape and Delete were sent by keyPressed; Ctrl+Shift+V pasted.
            if (c == KeyEvent.CHAR_UNDEFINED || c == '\n' || c == '\r' || c == '\b' || c == 27 || c == 127
                    || e.isControlDown() && e.isShiftDown()) return;
            // Ctrl with a letter gives its control code (Ctrl+C is 3).
            if (e.isControlDown() && c >= 'a' && c <= 'z') c -= 'a' - 1;
            send(String.valueOf(c));
        }
    }
}
