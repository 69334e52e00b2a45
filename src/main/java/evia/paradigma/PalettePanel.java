/*
 * Builds the side palette of draggable items for a flow canvas and handles what those items do. It
 * lists block types, grouped by edition and by what the target canvas allows, followed by one item
 * per callable method of each user class and a usage note. Each item carries a "TYPE:" or "DEF:"
 * string that a drag or a double-click hands to the canvas. The panel listens to the library only
 * while it is displayed and rebuilds itself completely on every library change.
 */
package evia.paradigma;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.nio.file.Path;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;

/**
 * Bloques disponibles para arrastrar + definiciones creadas por el usuario.
 * Cada ítem de tipo: doble clic crea el bloque en el lienzo visible.
 * Cada ítem de definición trae un submenú con lo que se puede hacer
 * con una clase (abrir / ver código / borrar).
 * El panel se reconstruye cuando la librería cambia.
 */
final class PalettePanel extends JPanel {

    private final Library lib;
    private final FlowCanvas target;
    /**
     * One instance is kept so that removeListener receives the same object that addListener was
     * given.
     */
    private final Runnable rebuild = this::build;
    /**
     * Counts double-click placements. It only ever grows, and the click handler uses it modulo 8.
     */
    private int dropOffset;

    PalettePanel(Library lib, FlowCanvas target) {
        this.lib = lib;
        this.target = target;
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        // The panel is filled at construction, so it has content even before it is shown.
        build();
    }

    @Override public void addNotify() {
        super.addNotify();
        // Rebuilding here picks up library changes made while the panel was detached, when no
        // listener was registered.
        lib.addListener(rebuild);
        build();
    }

    @Override public void removeNotify() {
        // Unregistering here stops the library from rebuilding a panel that is no longer
        // displayed.
        lib.removeListener(rebuild);
        super.removeNotify();
    }

    private void build() {
        // Everything is cleared first, so each rebuild replaces the items rather than appending to
        // them.
        removeAll();
        add(header(evia.paradigma.Text.t("Blocks")));
        for (BlockType t : BlockType.values()) {
            // CUSTOM is skipped because user classes get their own section below. Board and phone
            // types are also skipped here because they have their own sections.
            if (t == BlockType.CUSTOM || t.isBoard() || t.isPhone() || !target.allows(t)) continue;
            add(item(evia.paradigma.Text.t(t.title), t.color, evia.paradigma.Text.t(t.hint),
                    "TYPE:" + t.name(), null, null));
            add(Box.createVerticalStrut(5));
        }
        // DELAY and MILLIS are added here without checking target.allows.
        if (evia.paradigma.App.nativeEdition()) {
            add(Box.createVerticalStrut(10));
            add(header(evia.paradigma.Text.t("Time")));
            for (BlockType t : new BlockType[]{BlockType.DELAY, BlockType.MILLIS}) {
                add(item(evia.paradigma.Text.t(t.title), t.color, evia.paradigma.Text.t(t.hint),
                        "TYPE:" + t.name(), null, null));
                add(Box.createVerticalStrut(5));
            }
        }
        add(Box.createVerticalStrut(10));
        if (!evia.paradigma.App.nativeEdition()) add(header(evia.paradigma.Text.t("Phone")));
        for (BlockType t : BlockType.values()) {
            // In the native edition this exits on the first type, so no phone items and no Phone
            // header appear.
            if (evia.paradigma.App.nativeEdition()) break;
            if (!t.isPhone() || !target.allows(t)) continue;
            add(item(evia.paradigma.Text.t(t.title), t.color,
                    "<html>" + evia.paradigma.Text.t(t.hint) + "<br><i>"
                            + evia.paradigma.Text.t("Language Android reads the phone's sensors; Run simulates them.") + "</i></html>",
                    "TYPE:" + t.name(), null, null));
            add(Box.createVerticalStrut(5));
        }
        add(Box.createVerticalStrut(10));
        if (!evia.paradigma.App.nativeEdition()) add(header(evia.paradigma.Text.t("Board")));
        for (BlockType t : BlockType.values()) {
            // The edition check sits in the filter, so in the native edition every type is
            // skipped.
            if (evia.paradigma.App.nativeEdition() || !t.isBoard() || !target.allows(t)) continue;
            add(item(evia.paradigma.Text.t(t.title), t.color,
                    "<html>" + evia.paradigma.Text.t(t.hint) + "<br><i>"
                            + evia.paradigma.Text.t("Arduino / AVR C code; Run simulates an Arduino Uno.") + "</i></html>",
                    "TYPE:" + t.name(), null, null));
            add(Box.createVerticalStrut(5));
        }
        add(Box.createVerticalStrut(10));
        add(header(evia.paradigma.Text.t("Classes")));

        JButton newBtn = new JButton(evia.paradigma.Text.t("+ New class..."));
        newBtn.setAlignmentX(Component.LEFT_ALIGNMENT);
        newBtn.setMaximumSize(new Dimension(Integer.MAX_VALUE, 30));
        newBtn.addActionListener(e -> newDefinition(this, lib));
        add(newBtn);
        add(Box.createVerticalStrut(6));

        if (lib.defs().isEmpty()) {
            add(note(evia.paradigma.Text.t("None yet. Create one, or select\nblocks and press Ctrl+G to group\nthem into a class.")));
        }
        for (BlockDef d : lib.defs()) {
            // This is true when the canvas is a method body of class d, so the tooltip can warn
            // that the call would be recursive.
            boolean self = target.owner != null && target.owner.cls == d;
            for (Method m : d.callable()) {
                // A class whose only callable method is "run" is labelled by its class signature
                // alone. For a class with "run" and "stop", each item is labelled
                // "Name.method(...)" instead.
                boolean simple = d.callable().size() == 1 && m.name.equals("run");
                String label = simple ? d.signature() : d.name + "." + m.signature();
                // Only the file name of the module path is shown, not the whole path.
                String tip = "<html><b>" + d.name + "." + m.signature() + "</b>"
                        + (d.module != null
                        ? " &nbsp;<i>(module " + java.nio.file.Path.of(d.module).getFileName() + ")</i>" : "")
                        + "<br>" + evia.paradigma.Text.t("exits:") + " " + String.join(", ", m.exitNames()) + "<br>"
                        + evia.paradigma.Text.t("Drag to call it. Double-click to open the class.")
                        + (self ? "<br><i>Calling it from its own class makes it recursive.</i>" : "")
                        + "</html>";
                // The transfer string names both the class id and the method, for example
                // "DEF:7/run". Passing onOpen makes a double-click open the editor instead of
                // placing a block.
                add(item(label, d.color, tip, "DEF:" + d.id + "/" + m.name, () -> lib.openEditor(d), d));
                add(Box.createVerticalStrut(5));
            }
        }
        add(Box.createVerticalStrut(12));
        // A method body gets its own help text because Enter, Exit and this.x only mean something
        // there.
        add(note(target.isBody()
                ? "Inside a method:\n- Enter: where it starts\n- Exit: leaves it; each exit\n  name is an output port\n"
                + "- this.x = field of this object\n  (parameters are fields too;\n"
                + "  fields keep their value\n  between calls)\n"
                + "- plain names = program\n  variables"
                : "How to use:\n" + "- Drag a block onto the canvas\n- Drag from a bottom port"
                + " to\n  another block to connect\n- Double-click a block to edit\n"
                + "- Drag on empty space to select\n  several, Ctrl+click to add\n"
                + "- Ctrl+G: group selection into\n  a class\n"
                + "- Right-click for more options\n\n"
                + "Loops (For, While, Do-While):\n"
                + "  wire the end of the body back\n  into the loop block\n\n"
                + "Expressions:\n"
                + "  + - * / %  == != < <= > >=\n"
                + "  && || !  ( )  \"strings\"  this.x"));
        // The glue keeps items packed at the top. revalidate and repaint are needed because the
        // children changed after the last layout.
        add(Box.createVerticalGlue());
        revalidate();
        repaint();
    }

    private static JLabel header(String text) {
        JLabel l = new JLabel(text);
        l.setFont(l.getFont().deriveFont(Font.BOLD, 14f));
        l.setAlignmentX(Component.LEFT_ALIGNMENT);
        l.setBorder(BorderFactory.createEmptyBorder(0, 0, 6, 0));
        return l;
    }

    private static JTextArea note(String text) {
        JTextArea t = new JTextArea();
        // A caret that follows the text would scroll the palette down to this note.
        ((javax.swing.text.DefaultCaret) t.getCaret()).setUpdatePolicy(javax.swing.text.DefaultCaret.NEVER_UPDATE);
        t.setText(text);
        t.setEditable(false);
        t.setOpaque(false);
        t.setFont(Fonts.ui(Font.PLAIN, 11f));
        t.setForeground(Theme.muted());
        t.setAlignmentX(Component.LEFT_ALIGNMENT);
        return t;
    }

    /**
     * Builds one palette entry that exports transfer by drag. A double-click runs onOpen when one
     * is given, and otherwise places the block on the canvas. A non-null def adds the class
     * context menu.
     */
    private JLabel item(String text, Color color, String tip, String transfer,
                        Runnable onOpen, BlockDef def) {
        JLabel l = new JLabel(text, SwingConstants.CENTER);
        l.setOpaque(true);
        l.setBackground(color);
        l.setForeground(new Color(30, 30, 40));
        l.setFont(l.getFont().deriveFont(Font.BOLD, 13f));
        Color edge = color.darker();
        // Class items get a heavier bottom and right edge, and their padding is trimmed so the
        // total size stays the same. Vertically the plain style gives 1+7+7+1 = 16 and the class
        // style gives 1+7+5+3 = 16. Horizontally both give 22.
        l.setBorder(def == null
                ? BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(edge, 1, true),
                BorderFactory.createEmptyBorder(7, 10, 7, 10))
                : BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(1, 1, 3, 3, edge),
                BorderFactory.createEmptyBorder(7, 10, 5, 8)));
        // An unbounded width lets BoxLayout stretch the item across the panel, while its height is
        // capped at 36.
        l.setMaximumSize(new Dimension(Integer.MAX_VALUE, 36));
        l.setAlignmentX(Component.LEFT_ALIGNMENT);
        l.setToolTipText(tip);
        l.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

        // The item exports its transfer string as plain text, and only COPY is offered, so a drag
        // never moves or removes the palette item.
        l.setTransferHandler(new TransferHandler() {
            @Override protected Transferable createTransferable(JComponent c) {
                return new StringSelection(transfer);
            }
            @Override public int getSourceActions(JComponent c) {
                return COPY;
            }
        });
        l.addMouseListener(new MouseAdapter() {
            // The popup trigger is checked on both press and release because platforms differ on
            // which of these two events reports it.
            @Override public void mousePressed(MouseEvent e) {
                if (e.isPopupTrigger()) popup(e);
                else if (SwingUtilities.isLeftMouseButton(e))
                    l.getTransferHandler().exportAsDrag(l, e, TransferHandler.COPY);
            }
            @Override public void mouseReleased(MouseEvent e) {
                if (e.isPopupTrigger()) popup(e);
            }
            @Override public void mouseClicked(MouseEvent e) {
                // Only left-button double-clicks are handled, and the first click of the pair has
                // already started a drag from mousePressed.
                if (e.getClickCount() != 2 || !SwingUtilities.isLeftMouseButton(e)) return;
                if (onOpen != null) {
                    onOpen.run();
                } else if (!target.isLocked()) {
                    Rectangle r = target.getVisibleRect();
                    // Successive placements step 20 pixels diagonally and wrap after eight. The
                    // first lands at (r.x+140, r.y+80), the third at (r.x+180, r.y+120), and the
                    // ninth back at the first spot.
                    int off = (dropOffset++ % 8) * 20;
                    Block created = target.createFromTransfer(transfer, new Point(r.x + 140 + off, r.y + 80 + off));
                    // createFromTransfer can return null, and selection happens only when a block
                    // was actually created.
                    if (created != null) target.select(created);
                }
            }
            private void popup(MouseEvent e) {
                // Block-type items have no context menu, since only classes can be opened, viewed
                // or deleted.
                if (def == null) return;
                JPopupMenu m = new JPopupMenu();
                JMenuItem open = new JMenuItem("Open class...");
                open.addActionListener(ev -> lib.openEditor(def));
                m.add(open);
                // The source view is offered only outside the native edition.
                if (!evia.paradigma.App.nativeEdition()) {
                    JMenuItem src = new JMenuItem("View source code");
                    src.addActionListener(ev -> lib.viewSource(def));
                    m.add(src);
                }
                JMenuItem del = new JMenuItem("Delete class");
                del.addActionListener(ev -> deleteDefinition(def));
                m.add(del);
                m.show(l, e.getX(), e.getY());
            }
        });
        return l;
    }

    private void deleteDefinition(BlockDef d) {
        // A class that is still in use is refused before any confirmation is asked, so no calls to
        // it are ever left dangling.
        if (lib.isUsed(d)) {
            JOptionPane.showMessageDialog(this, "'" + d.name
                    + "' is still used somewhere. Delete the blocks that call it first.", "Delete", JOptionPane.WARNING_MESSAGE);
            return;
        }
        // Cancelling or closing the dialog leaves the library untouched.
        if (JOptionPane.showConfirmDialog(this, "Delete the class '" + d.name + "'?",
                "Delete", JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION) return;
        lib.remove(d);
    }

    /**
     * This is static so that other components can offer class creation with any parent for the
     * dialogs.
     */
    static void newDefinition(java.awt.Component parent, Library lib) {
        // The suggested default comes from lib.uniqueName, so accepting it as offered normally
        // passes the check below.
        String name = (String) JOptionPane.showInputDialog(parent, "Name of the new class:",
                "New class", JOptionPane.PLAIN_MESSAGE, null, null, lib.uniqueName("MyBlock"));
        // A null result means the dialog was cancelled.
        if (name == null) return;
        name = name.trim();
        // The name is trimmed before checking. A blank or already-taken name is refused with an
        // error.
        if (name.isEmpty() || lib.nameTaken(name, null)) {
            JOptionPane.showMessageDialog(parent, "Choose a unique, non-empty name.",
                    "New class", JOptionPane.ERROR_MESSAGE);
            return;
        }
        // The new class is opened in its editor right away. The palette itself refreshes through
        // its library listener.
        BlockDef d = lib.create(name);
        lib.openEditor(d);
    }
}
