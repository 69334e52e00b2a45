/*
 * Builds a single Swing window where each tab is a JediTerm terminal fed by a TtyConnector: a
 * serial port opened through jSerialComm, or a remote shell opened through JSch. The UART button
 * opens a Serial on the event thread. The SSH button runs Ssh.connect in a SwingWorker and adds
 * the tab in done(). Both paths end in addSession, and both the tab's close button and the
 * window-closed handler go through closeTab, which closes the widget and then its connector.
 * Stream holds the reader, writer and open flag that Serial and Ssh fill in. While connecting,
 * JSch asks its questions from the worker thread, so Asker and ask use onEdt to show dialogs on
 * the event thread and wait for the answer.
 */
package evia.paradigma;

import com.fazecast.jSerialComm.SerialPort;
import com.fazecast.jSerialComm.SerialPortInvalidPortException;
import com.fazecast.jSerialComm.SerialPortTimeoutException;
import com.jcraft.jsch.ChannelShell;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.UserInfo;
import com.jediterm.core.util.TermSize;
import com.jediterm.terminal.TerminalColor;
import com.jediterm.terminal.TextStyle;
import com.jediterm.terminal.TtyConnector;
import com.jediterm.terminal.ui.JediTermWidget;
import com.jediterm.terminal.ui.settings.DefaultSettingsProvider;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

/**
 * A terminal, for the two things you want next to your code: the board's serial
 * port (UART), and a shell on another machine (SSH), each in a tab. JediTerm
 * draws it; we only plug a connection in.
 */
final class TerminalWindow extends JFrame {
    /**
     * Shared window: DISPOSE_ON_CLOSE leaves it non-displayable, so the next open builds a fresh
     * one instead of showing a disposed frame.
     */
    private static TerminalWindow instance;

    static void open(Component parent) {
        if (instance == null || !instance.isDisplayable()) instance = new TerminalWindow();
        instance.setLocationRelativeTo(parent);
        instance.setVisible(true);
        instance.toFront();
    }

    private final JTabbedPane tabs = new JTabbedPane();
    private final JLabel status = new JLabel(" ");

    private TerminalWindow() {
        super(Text.t("Terminal") + " - EVIA Paradigma");
        AppIcon.apply(this);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);

        JComboBox<String> port = new JComboBox<>();
        port.setEditable(true);
        // A fixed width for the editable box.
        port.setPrototypeDisplayValue("/dev/cu.usbmodem14101XXXX");
        // Refills the port list and then picks a selection in this order: text already in the
        // editor, the saved port, the first port found, else empty. For example, with nothing
        // typed, no saved port and two ports found, the first found port is selected.
        Runnable scan = () -> {
            Object typed = port.getEditor().getItem();   // do not throw away a path a person
            port.removeAllItems();                       // is in the middle of typing
            for (SerialPort sp : SerialPort.getCommPorts()) port.addItem(sp.getSystemPortPath());
            String saved = Settings.serialPort();
            port.setSelectedItem(typed != null && !typed.toString().isBlank() ? typed
                    : !saved.isEmpty() ? saved : port.getItemCount() > 0 ? port.getItemAt(0) : "");
        };
        scan.run();
        JButton scanBtn = new JButton(Text.t("Scan"));
        scanBtn.addActionListener(e -> scan.run());

        // Editable, so a rate that is not in the list can be typed in.
        JComboBox<Integer> baud = new JComboBox<>(new Integer[]{300, 1200, 2400, 4800, 9600, 19200,
                38400, 57600, 115200, 230400, 460800, 921600, 1_000_000, 2_000_000});
        baud.setEditable(true);
        // Rates outside the list can be typed, because the button parses the editor text rather
        // than the selected item.
        baud.setSelectedItem(115200);

        // What Enter sends depends on the board, so it is yours to choose.
        JComboBox<String> enter = new JComboBox<>(new String[]{"CR", "LF", "CR LF"});
        enter.setToolTipText(Text.t("What the Enter key sends"));

        JCheckBox echo = new JCheckBox(Text.t("Local echo"));
        echo.setToolTipText(Text.t("Show what you type: most boards do not send it back"));

        JButton uartBtn = new JButton(Text.t("Open UART"));

        JTextField host = new JTextField(14);
        JTextField user = new JTextField(System.getProperty("user.name", ""), 8);
        // Port range 1 to 65535, default 22; the "#" pattern shows the number without grouping
        // separators.
        JSpinner sshPort = new JSpinner(new SpinnerNumberModel(22, 1, 65535, 1));
        sshPort.setEditor(new JSpinner.NumberEditor(sshPort, "#"));
        JPasswordField password = new JPasswordField(8);
        password.setToolTipText(Text.t("Leave empty to use a key (or to be asked)"));
        // Prefilled with the first standard key found under ~/.ssh, or empty.
        JTextField key = new JTextField(defaultKey(), 14);
        key.setToolTipText(Text.t("A private key file, e.g. ~/.ssh/id_ed25519; empty for none"));
        JButton keyBtn = new JButton("...");
        keyBtn.addActionListener(e -> {
            JFileChooser fc = new JFileChooser(Path.of(System.getProperty("user.home"), ".ssh").toFile());
            // The chooser starts in ~/.ssh and shows hidden files, so dot-named files there can be
            // picked.
            fc.setFileHidingEnabled(false);
            if (fc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION)
                key.setText(fc.getSelectedFile().getPath());
        });
        JButton sshBtn = new JButton(Text.t("Connect SSH"));

        JPanel uartRow = row(new JLabel(Text.t("UART:")), port, scanBtn,
                new JLabel(Text.t("Baud:")), baud, new JLabel(Text.t("Enter sends:")), enter, echo, uartBtn);
        JPanel sshRow = row(new JLabel("SSH:"), new JLabel(Text.t("Host:")), host,
                new JLabel(Text.t("Port:")), sshPort, new JLabel(Text.t("User:")), user,
                new JLabel(Text.t("Password:")), password, new JLabel(Text.t("Key:")), key, keyBtn, sshBtn);
        // Two equal-height rows: UART controls above, SSH controls below.
        JPanel top = new JPanel(new GridLayout(2, 1));
        top.add(uartRow);
        top.add(sshRow);

        uartBtn.addActionListener(e -> {
            // Reads the editor rather than the selection, so a typed path that Scan did not list
            // is still used.
            String name = String.valueOf(port.getEditor().getItem()).trim();
            if (name.isEmpty()) {
                status.setText(Text.t("Choose a serial port first (Scan lists the ones plugged in)."));
                return;
            }
            int rate;
            // Any non-numeric text, such as "fast", stops here with a message and opens nothing.
            try { rate = Integer.parseInt(String.valueOf(baud.getEditor().getItem()).trim()); }
            catch (NumberFormatException ex) {
                status.setText(Text.t("The baud rate must be a number."));
                return;
            }
            // Index 0 (CR) is the default; 1 maps to LF and 2 to CR LF. The string becomes
            // Serial's newline.
            String nl = switch (enter.getSelectedIndex()) {
                case 1 -> "\n"; case 2 -> "\r\n"; default -> "\r"; };
            try {
                // Runs on the event thread; the port name is saved to Settings only after the open
                // succeeds.
                Serial c = Serial.open(name, rate, nl, echo.isSelected());
                Settings.setSerialPort(name);
                addSession(name + " @ " + rate, c);
                status.setText(Text.t("%s is open at %d baud. Closing the tab closes the port (Upload needs it free).", name, rate));
            } catch (IOException ex) {
                status.setText(Text.t("Could not open %s: %s", name, ex.getMessage()));
            }
        });

        sshBtn.addActionListener(e -> {
            String h = host.getText().trim(), u = user.getText().trim();
            if (h.isEmpty() || u.isEmpty()) {
                status.setText(Text.t("Give the host and the user name."));
                return;
            }
            int sshPortNumber = (Integer) sshPort.getValue();
            // The password is held as a char array and wiped in done() whether or not the
            // connection worked.
            char[] pw = password.getPassword();
            String k = key.getText().trim();
            // Disabled until done() runs, so a second click cannot start a parallel connect.
            sshBtn.setEnabled(false);
            status.setText(Text.t("Connecting to %s...", h));
            new SwingWorker<Ssh, Void>() {
                @Override protected Ssh doInBackground() throws Exception {
                    // JSch asks back (host key, key passphrase) while this blocks, so
                    // it talks to the window through onEdt instead.
                    return Ssh.connect(TerminalWindow.this, h, sshPortNumber, u, pw, k);
                }
                @Override protected void done() {
                    sshBtn.setEnabled(true);
                    Arrays.fill(pw, '\0');
                    try {
                        Ssh s = get();
                        addSession(u + "@" + h, s);
                        status.setText(Text.t("Connected to %s.", h));
                    } catch (Exception ex) {
                        // get() wraps the failure from doInBackground, so the cause's message is
                        // shown rather than the wrapper's.
                        Throwable c = ex.getCause() == null ? ex : ex.getCause();
                        status.setText(Text.t("Could not connect to %s: %s", h, c.getMessage()));
                    }
                }
            }.execute();
        });

        JPanel empty = new JPanel(new GridBagLayout());
        empty.add(new JLabel("<html><div style='width:420px'>"
                + Text.t("Open a board's serial port (UART), or connect to another computer over SSH. Each session gets a tab; closing the tab ends it.") + "</div></html>"));

        JPanel center = new JPanel(new CardLayout());
        center.add(empty, "empty");
        center.add(tabs, "tabs");
        // Shows the help panel whenever no tab remains and the tab pane otherwise; removing the
        // last tab also fires this listener.
        tabs.addChangeListener(e -> ((CardLayout) center.getLayout()).show(center,
                tabs.getTabCount() == 0 ? "empty" : "tabs"));

        JPanel p = new JPanel(new BorderLayout(0, 4));
        p.setBorder(BorderFactory.createEmptyBorder(6, 8, 6, 8));
        p.add(top, BorderLayout.NORTH);
        p.add(center, BorderLayout.CENTER);
        p.add(status, BorderLayout.SOUTH);
        setContentPane(p);
        setSize(1200, 680);

        // After dispose, every remaining session is closed by repeatedly closing tab 0, so serial
        // ports are released along with the window.
        addWindowListener(new WindowAdapter() {
            @Override public void windowClosed(WindowEvent e) {
                while (tabs.getTabCount() > 0) closeTab(0);
            }
        });
    }

    /**
     * One left-aligned row with 6 px gaps, filled in argument order.
     */
    private static JPanel row(Component... cs) {
        JPanel r = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 2));
        for (Component c : cs) r.add(c);
        return r;
    }

    /**
     * Tries ed25519, then ecdsa, then rsa, and returns the first that is a regular file; with none
     * it returns "", meaning no key.
     */
    private static String defaultKey() {
        Path ssh = Path.of(System.getProperty("user.home"), ".ssh");
        for (String n : new String[]{"id_ed25519", "id_ecdsa", "id_rsa"})
            if (Files.isRegularFile(ssh.resolve(n))) return ssh.resolve(n).toString();
        return "";
    }

    /**
     * A 100×30 widget, the same size Ssh asks for its pty. The connector is set before start().
     * The tab gets a custom header with a close button.
     */
    private void addSession(String title, TtyConnector c) {
        JediTermWidget w = new JediTermWidget(100, 30, new Look());
        w.setTtyConnector(c);
        w.start();
        tabs.addTab(title, w);
        int i = tabs.indexOfComponent(w);
        JPanel tab = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
        tab.setOpaque(false);
        tab.add(new JLabel(title));
        JButton x = new JButton("x");
        x.setMargin(new Insets(0, 4, 0, 4));
        x.setToolTipText(Text.t("Close this session"));
        // The index is looked up at click time because closing earlier tabs shifts the indices.
        x.addActionListener(e -> closeTab(tabs.indexOfComponent(w)));
        tab.add(x);
        tabs.setTabComponentAt(i, tab);
        tabs.setSelectedIndex(i);
        w.requestFocusInWindow();
    }

    /**
     * A negative index, which indexOfComponent returns for a widget that is already gone, does
     * nothing.
     */
    private void closeTab(int i) {
        if (i < 0) return;
        Component c = tabs.getComponentAt(i);
        tabs.removeTabAt(i);
        if (c instanceof JediTermWidget w) {
            // The connector is fetched before the widget is closed, then closed itself, which for
            // Serial frees the port.
            TtyConnector t = w.getTtyConnector();
            w.close();
            if (t != null) t.close();
        }
    }

    /**
     * Terminal colours follow the theme's console colours, converted to RGB, with a 14-point
     * monospace font.
     */
    private static final class Look extends DefaultSettingsProvider {
        @Override public TerminalColor getDefaultForeground() {
            Color c = Theme.consoleFg();
            return TerminalColor.rgb(c.getRed(), c.getGreen(), c.getBlue());
        }
        @Override public TerminalColor getDefaultBackground() {
            Color c = Theme.consoleBg();
            return TerminalColor.rgb(c.getRed(), c.getGreen(), c.getBlue());
        }
        @Override public TextStyle getDefaultStyle() {
            return new TextStyle(getDefaultForeground(), getDefaultBackground());
        }
        @Override public Font getTerminalFont() { return Fonts.mono(Font.PLAIN, getTerminalFontSize()); }
        @Override public float getTerminalFontSize() { return 14; }
    }

    /** Where the bytes come from, minus how they get there. */
    private abstract static class Stream implements TtyConnector {
        /**
         * Filled in by each subclass's constructor; the base methods only forward to these.
         */
        protected Reader in;
        protected OutputStream out;
        /**
         * Volatile because close() sets it on one thread while JediTerm's reader and waitFor loops
         * test it on others.
         */
        protected volatile boolean open = true;

        @Override public int read(char[] buf, int offset, int length) throws IOException {
            return in.read(buf, offset, length);
        }
        @Override public void write(byte[] bytes) throws IOException { out.write(bytes); out.flush(); }
        @Override public void write(String s) throws IOException { write(s.getBytes(StandardCharsets.UTF_8)); }
        @Override public boolean isConnected() { return open; }
        @Override public boolean ready() throws IOException { return in.ready(); }
        /**
         * Polls every 200 ms until the session is marked closed, then reports exit code 0.
         */
        @Override public int waitFor() throws InterruptedException {
            while (open) Thread.sleep(200);
            return 0;
        }
    }

    /**
     * Serial session; with local echo, typed characters are queued in echoed and handed to the
     * terminal ahead of port data.
     */
    static final class Serial extends Stream {
        private final SerialPort port;
        private final String name;
        private final String newline;
        private final boolean echo;
        private final ConcurrentLinkedQueue<Character> echoed = new ConcurrentLinkedQueue<>();
        /**
         * The raw stream is kept so read can test available() without going through the decoder.
         */
        private final InputStream raw;

        private Serial(SerialPort port, String name, String newline, boolean echo) {
            this.port = port;
            this.name = name;
            this.newline = newline;
            this.echo = echo;
            this.raw = port.getInputStream();
            this.in = new InputStreamReader(raw, StandardCharsets.UTF_8);
            this.out = port.getOutputStream();
        }

        /**
         * Opens the port as 8 data bits, one stop bit, no parity and no flow control; an unknown
         * name and a failed open give the same message.
         */
        static Serial open(String name, int baud, String newline, boolean echo) throws IOException {
            SerialPort p;
            try {
                p = SerialPort.getCommPort(name);
            } catch (SerialPortInvalidPortException missing) {   // a name that is no port at all
                throw new IOException(unavailable());
            }
            p.setComPortParameters(baud, 8, SerialPort.ONE_STOP_BIT, SerialPort.NO_PARITY);
            p.setFlowControl(SerialPort.FLOW_CONTROL_DISABLED);
            // A read waits at most 50 ms for its first byte.
            p.setComPortTimeouts(SerialPort.TIMEOUT_READ_SEMI_BLOCKING, 50, 0);
            if (!p.openPort())
                throw new IOException(unavailable());
            return new Serial(p, name, newline, echo);
        }

        /**
         * Adds the dialout hint only when the OS is neither Windows nor a Mac.
         */
        private static String unavailable() {
            return Text.t("the port is busy, missing, or needs permission")
                    + (ExternalEditor.WINDOWS || System.getProperty("os.name", "").toLowerCase().contains("mac")
                    ? "" : " (Linux: add yourself to the dialout group, then log in again)");
        }

        /**
         * Loops while open. Echoed characters are returned first, up to length. With no data
         * waiting it sleeps 20 ms and then checks the port: a port that has closed ends the stream
         * with -1. A read timeout loops again, and an interrupt restores the flag and returns -1.
         */
        @Override public int read(char[] buf, int offset, int length) throws IOException {
            while (open) {
                int n = 0;
                Character c;
                while (n < length && (c = echoed.poll()) != null) buf[offset + n++] = c;
                if (n > 0) return n;
                try {
                    // Both are checked because the decoder can hold characters already taken from
                    // raw.
                    if (raw.available() <= 0 && !in.ready()) {
                        Thread.sleep(20);
                        if (!port.isOpen()) { open = false; return -1; }
                        continue;
                    }
                    return in.read(buf, offset, length);
                } catch (SerialPortTimeoutException e) {
                    // No byte within the timeout is not the end of the stream.
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return -1;
                }
            }
            return -1;
        }

        /**
         * Enter arrives as "\r" and becomes the chosen newline. With echo on, a newline echoes as
         * "\r\n" so the cursor returns to column 0. For example, with LF chosen, Enter sends "\n"
         * and echoes "\r\n", while typing "a" sends and echoes "a".
         */
        @Override public void write(byte[] bytes) throws IOException {
            String s = new String(bytes, StandardCharsets.UTF_8);
            // JediTerm sends a bare carriage return on Enter.
            if (s.equals("\r")) s = newline;
            if (echo) for (char ch : (s.equals(newline) ? "\r\n" : s).toCharArray())
                // Echo DEL as a backspace.
                echoed.add(ch == 0x7f ? '\b' : ch);
            super.write(s.getBytes(StandardCharsets.UTF_8));
        }

        @Override public String getName() { return name; }
        /**
         * The flag is cleared first so read's loop stops, then the port is closed.
         */
        @Override public void close() {
            open = false;
            port.closePort();
        }
    }

    /**
     * SSH session: a JSch shell channel with its streams wired into Stream.
     */
    static final class Ssh extends Stream {
        private final Session session;
        private final ChannelShell shell;
        private final String name;

        private Ssh(Session session, ChannelShell shell, String name) throws IOException {
            this.session = session;
            this.shell = shell;
            this.name = name;
            this.in = new InputStreamReader(shell.getInputStream(), StandardCharsets.UTF_8);
            this.out = shell.getOutputStream();
        }

        /**
         * Steps in order: ensure the known_hosts file exists, load the key if given, create the
         * session, connect within 20 s with a keepalive every 30 s, then open an xterm-256color
         * shell sized 100×30 and connect it within 10 s.
         */
        static Ssh connect(Component parent, String host, int port, String user, char[] password, String key)
                throws Exception {
            JSch jsch = new JSch();
            // Known hosts persist across runs, or every connection asks again.
            Path known = Path.of(System.getProperty("user.home"), ".ssh", "known_hosts");
            Files.createDirectories(known.getParent());
            if (!Files.exists(known)) Files.createFile(known);
            jsch.setKnownHosts(known.toString());
            // A leading tilde becomes the home directory, so "~/.ssh/id_rsa" becomes home +
            // "/.ssh/id_rsa".
            String k = key.startsWith("~") ? System.getProperty("user.home") + key.substring(1) : key;
            if (!k.isEmpty() && Files.isRegularFile(Path.of(k))) {
                // If loading the key throws, the passphrase is asked for and the key is added
                // again with it; cancelling ends the connect with "cancelled".
                try { jsch.addIdentity(k); }
                catch (JSchException e) {
                    String pass = TerminalWindow.ask(parent, Text.t("Passphrase of the key %s:", k));
                    if (pass == null) throw new IOException(Text.t("cancelled"));
                    jsch.addIdentity(k, pass);
                }
            }
            Session s = jsch.getSession(user, host, port);
            // An empty array sets no password, leaving the key or Asker's prompt to authenticate.
            if (password.length > 0) s.setPassword(new String(password));
            // A host we have never seen must be asked about; StrictHostKeyChecking no
            // would accept anything, and quietly.
            s.setConfig("StrictHostKeyChecking", "ask");
            s.setUserInfo(new Asker(parent));
            s.setServerAliveInterval(30_000);
            s.connect(20_000);
            try {
                // Any failure from here on disconnects the session before rethrowing.
                ChannelShell ch = (ChannelShell) s.openChannel("shell");
                ch.setPtyType("xterm-256color", 100, 30, 0, 0);
                // The Ssh, and with it the shell's streams, is built before the channel connects,
                // so the shell's first output has somewhere to go.
                Ssh ssh = new Ssh(s, ch, user + "@" + host);
                ch.connect(10_000);
                return ssh;
            } catch (Exception e) {
                s.disconnect();   // no shell: the connection is not left open
                throw e;
            }
        }

        /**
         * Once the shell's stream ends, open is cleared, so waitFor returns and isConnected turns
         * false.
         */
        @Override public int read(char[] buf, int offset, int length) throws IOException {
            // Once the stream has ended, the session is over.
            int n = super.read(buf, offset, length);
            if (n < 0) open = false;
            return n;
        }

        // Tell the remote shell the new window size.
        @Override public void resize(TermSize size) {
            // Pixel sizes are passed as 0; only columns and rows are sent.
            shell.setPtySize(size.getColumns(), size.getRows(), 0, 0);
        }

        /**
         * Needs both the local flag and the JSch channel to report a live session.
         */
        @Override public boolean isConnected() { return open && shell.isConnected(); }
        @Override public String getName() { return name; }
        /**
         * The channel is closed before its session.
         */
        @Override public void close() {
            open = false;
            shell.disconnect();
            session.disconnect();
        }
    }

    /** JSch's questions about a host or a key, asked where they can be answered. */
    private record Asker(Component parent) implements UserInfo {
        /**
         * Static, so the last answer to promptPassword is what getPassword returns.
         */
        private static volatile String last;

        @Override public String getPassphrase() { return null; }
        @Override public String getPassword() { return last; }
        @Override public boolean promptPassword(String message) {
            last = TerminalWindow.ask(parent, message);
            return last != null;
        }
        @Override public boolean promptPassphrase(String message) { return false; }
        @Override public boolean promptYesNo(String message) {
            // An array, so the lambda can store the answer; it starts at NO, so an invokeAndWait
            // that fails counts as no.
            int[] r = {JOptionPane.NO_OPTION};
            TerminalWindow.onEdt(() -> r[0] = JOptionPane.showConfirmDialog(
                    parent, message, "SSH", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE));
            return r[0] == JOptionPane.YES_OPTION;
        }
        @Override public void showMessage(String message) {
            TerminalWindow.onEdt(() -> JOptionPane.showMessageDialog(
                    parent, message, "SSH", JOptionPane.INFORMATION_MESSAGE));
        }
    }

    /**
     * Shows a masked input dialog on the event thread and blocks the caller until it closes; it
     * returns the text only on OK and null on cancel or close.
     */
    private static String ask(Component parent, String message) {
        String[] r = {null};
        onEdt(() -> {
            JPasswordField f = new JPasswordField(24);
            JPanel p = new JPanel(new BorderLayout(0, 6));
            p.add(new JLabel(message), BorderLayout.NORTH);
            p.add(f, BorderLayout.CENTER);
            JOptionPane pane = new JOptionPane(p, JOptionPane.QUESTION_MESSAGE, JOptionPane.OK_CANCEL_OPTION);
            JDialog d = pane.createDialog(parent, "SSH");
            // Focus has to follow the window, or the first thing you type goes
            // to wherever it happened to be.
            d.addWindowFocusListener(new WindowAdapter() {
                @Override public void windowGainedFocus(WindowEvent e) { f.requestFocusInWindow(); }
            });
            d.setVisible(true);
            // getValue is an Integer only after a button press; closing the dialog leaves another
            // value, which this comparison treats as cancel.
            if (Integer.valueOf(JOptionPane.OK_OPTION).equals(pane.getValue()))
                r[0] = new String(f.getPassword());
        });
        return r[0];
    }

    /**
     * On the event thread the task runs directly, because invokeAndWait cannot be called from
     * there. Elsewhere the caller waits for it, and a failure is swallowed, so the result holder
     * keeps its default.
     */
    private static void onEdt(Runnable r) {
        if (SwingUtilities.isEventDispatchThread()) r.run();
        else try { SwingUtilities.invokeAndWait(r); } catch (Exception ignored) {}
    }
}
