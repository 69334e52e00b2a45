/*
 * Builds a toolbar row of combo boxes that edits the shared Settings target and the board used for
 * embedded builds. User selections go out through changed and the board listener. Every Settings
 * change comes back through refresh on the event thread, which rewrites all combos from the stored
 * target. The updating flag marks those programmatic rewrites so their action events are not sent
 * back to Settings. In the native edition the row is cut down to the values choice and a fixed
 * label.
 */
package evia.paradigma;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * The language, flow and values choices, plus the board for embedded targets;
 * changes go to {@link Settings}.
 */
final class TargetBar extends JPanel {

    private final JComboBox<Target.Lang>   lang   = new JComboBox<>(Target.Lang.values());
    private final JComboBox<Target.Flow>   flow   = new JComboBox<>(Target.Flow.values());
    private final JComboBox<Target.Values> values = new JComboBox<>(Target.Values.values());
    private final JComboBox<Board>         board  = new JComboBox<>();
    private final JLabel                   boardLabel = new JLabel(Text.t(" Board:"));
    /**
     * True while refresh sets the combos, and the listeners ignore events fired during that time.
     * Without it, setting the language first would store a target built from the new language and
     * the not-yet-updated flow and values.
     */
    private boolean updating;

    // Tooltip of the values choice when it can be changed.
    private static final String valuesTip =
            "<html><b>Safe</b>: numbers and text with the interpreter's checks"
            + " (undefined variables, division by zero ...)<br>"
            + "<b>Fast</b>: plain <code>double</code> numbers, text only in Print,"
            + " no runtime checks</html>";

    TargetBar() {
        super(new FlowLayout(FlowLayout.LEFT, 4, 0));
        setOpaque(false);

        lang.setToolTipText(Text.t("Language of the generated code"));
        // Show every language without scrolling.
        lang.setMaximumRowCount(Target.Lang.values().length);
        // Show each language with its tag.
        lang.setRenderer(new DefaultListCellRenderer() {
            @Override public Component getListCellRendererComponent(
                    JList<?> list, Object value, int index, boolean selected, boolean focus) {
                super.getListCellRendererComponent(list, value, index, selected, focus);
                // Shows entries such as "C++20  (2020)" or "Arduino  (AVR, ESP32, STM32)"; the
                // closed, non-editable combo draws its selection with the same renderer.
                if (value instanceof Target.Lang l) setText(l.display + "  (" + l.tag() + ")");
                return this;
            }
        });
        flow.setToolTipText("<html><b>Structured</b>: if/else, for, while, do-while"
                + " and switch (labels only where the wiring needs them)<br>"
                + "<b>Goto</b>: every block is a label and every wire a jump -"
                + " closest to the block diagram</html>");
        values.setToolTipText(valuesTip);

        add(new JLabel(Text.t("Language:"))); add(lang);
        add(new JLabel(Text.t(" Flow:"))); add(flow);
        add(new JLabel(Text.t(" Values:"))); add(values);
        // The board that Build and Upload use.
        board.setToolTipText("<html>The board that Build and Upload use. For microcontrollers the "
                + "generated code is the same for every board:<br>pins are written as LED_BUILTIN, "
                + "A0 ... and each board's headers say where they are.<br>For an FPGA the board "
                + "decides the chip, the clock and the pin constraints.</html>");
        board.setMaximumRowCount(Board.values().length);
        add(boardLabel);
        add(board);
        // Not focusable, so clicking a choice does not take keyboard focus from other components.
        for (JComboBox<?> c : new JComboBox<?>[]{lang, flow, values, board}) c.setFocusable(false);

        // The native edition builds Linux x86-64 executables only, so it offers
        // just the values choice.
        if (App.nativeEdition()) {
            // Hiding before removing keeps lang, flow and board invisible even though refresh
            // keeps updating them; only values is made visible again.
            for (Component c : getComponents()) c.setVisible(false);
            removeAll();
            add(new JLabel(Text.t(" Values:")));
            values.setVisible(true);
            add(values);
            JLabel what = new JLabel(Text.t("  Executable: Linux x86-64"));
            what.setToolTipText(Text.t("Build makes a program for Linux on 64-bit"
                    + " Intel and AMD processors, straight from the blocks"));
            add(what);
        }

        // Called before the listeners are attached, so the first fill of the combos cannot reach
        // Settings.
        refresh();
        lang.addActionListener(e -> changed());
        flow.addActionListener(e -> changed());
        values.addActionListener(e -> changed());
        board.addActionListener(e -> { if (!updating && board.getSelectedItem() instanceof Board b)
            Settings.setBoard(b); });

        // invokeLater runs the refresh on the Swing event thread, whatever thread Settings calls
        // back on.
        Settings.onChange(() -> SwingUtilities.invokeLater(this::refresh));
    }

    private void changed() {
        if (updating) return;
        // The casts hold because each combo contains only constants of its own enum.
        Settings.setTarget(new Target(
                (Target.Lang) lang.getSelectedItem(),
                (Target.Flow) flow.getSelectedItem(),
                (Target.Values) values.getSelectedItem()));
    }

    private void refresh() {
        Target t = Settings.target();
        updating = true;
        try {
            lang.setSelectedItem(t.lang());
            flow.setSelectedItem(t.flow());
            values.setSelectedItem(t.values());
            // An FPGA has no flow choice.
            flow.setEnabled(!t.lang().fpga());
            // Embedded targets always use fast values.
            values.setEnabled(!t.embedded());
            // The tooltip says why.
            values.setToolTipText(t.lang().fpga()
                    ? "FPGAs use whole numbers: signed 32-bit, text only in Print"
                    : t.embedded()
                    ? "Microcontrollers use fast values: numbers only, text only in Print"
                    : valuesTip);

            // The board list is rebuilt on each refresh and keeps only boards that support the
            // current language; Settings.board then picks the selection for that language.
            board.removeAllItems();
            for (Board b : Board.values()) if (b.supports(t.lang())) board.addItem(b);
            board.setSelectedItem(Settings.board(t.lang()));
            board.setVisible(t.embedded() && !App.nativeEdition());
            boardLabel.setVisible(t.embedded() && !App.nativeEdition());
            // In the native edition, values stays editable even for embedded languages, overriding
            // the embedded rule set earlier in refresh.
            if (App.nativeEdition()) values.setEnabled(true);
            // Lets the layout reflow after combos were shown, hidden or refilled.
            revalidate();
        } finally {
            // Reset in finally, so an exception inside refresh cannot leave the listeners muted.
            updating = false;
        }
    }

    /** Never grows past the preferred size. */
    @Override public java.awt.Dimension getMaximumSize() {
        // A layout that honours maximum sizes keeps the bar at its natural width instead of
        // stretching it.
        return getPreferredSize();
    }
}
