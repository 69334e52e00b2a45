/*
 * Swing window that edits one class definition in place: its name, color, field list and methods.
 * Tab 0 is a table whose FieldsModel reads and writes def.fields directly, and each later tab
 * holds one method's header above its body canvas, with a palette docked beside it. Each edit of
 * def is reported through lib.changed(). refresh() resyncs the title, name field, color button,
 * module label, tab titles and table without rebuilding anything. rebuildTabs() recreates every
 * tab and runs whenever the method list grows or shrinks. Tab i+1 always shows def.methods index
 * i, and refresh, showMethod and rebuildTabs all depend on that.
 */
package evia.paradigma;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Rectangle;
import java.nio.file.Path;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.AbstractTableModel;

/**
 * Window for one class: its name, color, fields and methods. Each method
 * gets its own tab with the palette docked at the left; the constructor is
 * a regular method named {@code init}.
 */
final class ClassEditor extends JFrame {

    /**
     * Shared library that supplies the main canvas, all canvases, name checks, method creation and
     * change notification.
     */
    private final Library lib;
    /**
     * Class being edited; every action below changes this object directly rather than a copy.
     */
    private final BlockDef def;

    private final JTextField nameField = new JTextField(14);
    private final JButton colorBtn = new JButton("Color");
    private final JLabel moduleLabel = new JLabel();
    private final JTabbedPane tabs = new JTabbedPane();

    /**
     * One model for the fields table; refresh() fires its change event, and each rebuilt Fields
     * tab wraps this same model.
     */
    private final FieldsModel fieldsModel = new FieldsModel();

    ClassEditor(Library lib, BlockDef def) {
        this.lib = lib;
        this.def = def;
        // Closing only hides the frame, so the window and its tabs can be shown again as they
        // were.
        setDefaultCloseOperation(HIDE_ON_CLOSE);
        setSize(1120, 760);
        AppIcon.apply(this);

        // top bar: name, color, add-method, usage
        JPanel top = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 6));
        top.add(new JLabel("Class:"));
        top.add(nameField);
        JButton rename = new JButton("Rename");
        // The button and Enter in the name field both run the same rename check.
        rename.addActionListener(e -> rename());
        nameField.addActionListener(e -> rename());
        top.add(rename);
        top.add(colorBtn);
        colorBtn.addActionListener(e -> {
            // showDialog returns null on Cancel, so the color is only replaced when the user picks
            // one.
            Color c = JColorChooser.showDialog(this, "Color of " + def.name, def.color);
            if (c != null) {
                def.color = c;
                lib.changed();
                refresh();
            }
        });
        JButton addMethod = new JButton("+ Method...");
        addMethod.addActionListener(e -> addMethod(false));
        JButton addCtor = new JButton("+ Constructor");
        addCtor.setToolTipText("A method named init that runs once when an object is created");
        addCtor.addActionListener(e -> addMethod(true));
        JButton place = new JButton("Use in main program");
        place.setToolTipText("Adds a block that calls this class to the main program");
        place.addActionListener(e -> {
            // A block is placed only when the main canvas is unlocked and the class has a default
            // method. It lands 60 px right and down of the visible area's corner, so a view
            // scrolled to (400, 200) places it at (460, 260), and the new block is then selected.
            if (!lib.main.isLocked() && def.defaultMethod() != null) {
                Rectangle v = lib.main.getVisibleRect();
                lib.main.select(lib.main.addInstance(def, v.x + 60, v.y + 60));
            }
        });
        JButton source = new JButton("View code");
        source.addActionListener(e -> lib.viewSource(def));
        // The code viewer button is hidden in the native edition.
        source.setVisible(!App.nativeEdition());
        top.add(addMethod);
        top.add(addCtor);
        top.add(place);
        top.add(source);
        top.add(moduleLabel);
        getContentPane().add(top, BorderLayout.NORTH);

        getContentPane().add(tabs, BorderLayout.CENTER);
        JLabel help = new JLabel("""
            <html>Fields belong to each object and keep their values between calls; read and write them as \
            <code>this.name</code>. Each method runs from <b>Enter</b> to an <b>Exit</b>; every Exit name \
            is an output port. The constructor <code>init</code> runs once when an object is created.</html>""");
        help.setBorder(BorderFactory.createEmptyBorder(4, 8, 4, 8));
        getContentPane().add(help, BorderLayout.SOUTH);

        // Tabs must exist before refresh(), because refresh only retitles tabs that are already
        // there.
        rebuildTabs();
        refresh();
    }

    BlockDef def() {
        return def;
    }

    void refresh() {
        setTitle("Class " + def.name + " - EVIA Paradigma");
        nameField.setText(def.name);
        colorBtn.setBackground(def.color);
        colorBtn.setForeground(new Color(30, 30, 40));
        // A null module means the class lives in the program; otherwise only the module path's
        // file name is shown.
        moduleLabel.setText(def.module == null ? "  stored in the program"
                : "  stored in module " + Path.of(def.module).getFileName());
        // keep tab titles (signatures, constructor marker) current
        for (int i = 1; i < tabs.getTabCount() && i - 1 < def.methods.size(); i++) {
            tabs.setTitleAt(i, tabTitle(def.methods.get(i - 1)));
        }
        // Makes the table re-read every row after changes made outside it.
        fieldsModel.fireTableDataChanged();
    }

    void showMethod(Method m) {
        // indexOf gives -1 for a method that is not in this class, and then the selection is left
        // alone.
        int i = def.methods.indexOf(m);
        if (i >= 0) {
            tabs.setSelectedIndex(i + 1);   // tab 0 is Fields
        }
    }

    private static String tabTitle(Method m) {
        return m.isConstructor() ? "init() - constructor" : m.signature();
    }

    private void rebuildTabs() {
        // The old selection is restored only if it is still in range. With tabs 0..3 and tab 3
        // selected, deleting a method leaves tabs 0..2, so index 3 is dropped and the pane's own
        // choice stands.
        int sel = tabs.getSelectedIndex();
        tabs.removeAll();
        tabs.addTab("Fields", fieldsPanel());
        for (Method m : def.methods) {
            tabs.addTab(tabTitle(m), methodPanel(m));
        }
        if (sel >= 0 && sel < tabs.getTabCount()) {
            tabs.setSelectedIndex(sel);
        }
    }

    // ------------------------------------------------------------- fields

    private final class FieldsModel extends AbstractTableModel {
        /**
         * Row r is always def.fields.get(r); the model keeps no state of its own, so it stays in
         * step with any change to that list once an event fires.
         */
        @Override public int getRowCount() {
            return def.fields.size();
        }
        @Override public int getColumnCount() {
            return 2;
        }
        @Override public String getColumnName(int c) {
            return c == 0 ? "Field" : "Initial value (expression)";
        }
        /**
         * Both the name and the initial value can be edited in every row.
         */
        @Override public boolean isCellEditable(int r, int c) {
            return true;
        }
        @Override public Object getValueAt(int r, int c) {
            BlockDef.Field f = def.fields.get(r);
            return c == 0 ? f.name() : f.init();
        }
        @Override public void setValueAt(Object v, int r, int c) {
            BlockDef.Field f = def.fields.get(r);
            String s = String.valueOf(v).trim();
            if (c == 0) {
                // A name another field has is refused, as the add button never makes one.
                if (!BlockDef.isIdentifier(s) || !s.equals(f.name()) && def.hasField(s)) {
                    JOptionPane.showMessageDialog(ClassEditor.this,
                            "A field name must be a simple, unused name, e.g. count");
                    return;
                }
                // Field is replaced by a new instance that keeps the unchanged component.
                def.fields.set(r, new BlockDef.Field(s, f.init()));
            } else {
                try {
                    // Parsing only validates the text and its result is discarded. An empty value
                    // is checked as "0", but the empty text itself is what gets stored.
                    ExprParser.parse(s.isEmpty() ? "0" : s);
                } catch (FlowException e) {
                    JOptionPane.showMessageDialog(ClassEditor.this, e.getMessage(),
                            "Initial value", JOptionPane.ERROR_MESSAGE);
                    return;
                }
                def.fields.set(r, new BlockDef.Field(f.name(), s));
            }
            lib.changed();
        }
    }

    private JComponent fieldsPanel() {
        JTable table = new JTable(fieldsModel);
        table.setRowHeight(24);
        table.setFont(Fonts.mono(Font.PLAIN, 13f));
        JButton add = new JButton("+ Field");
        add.addActionListener(e -> {
            // Picks the first free name in the series field, field2, field3, and so on; with field
            // and field2 taken this yields field3.
            String base = "field", n = base;
            int i = 2;
            while (def.hasField(n)) {
                n = base + i;
                i++;
            }
            def.fields.add(new BlockDef.Field(n, "0"));
            fieldsModel.fireTableDataChanged();
            lib.changed();
            int row = def.fields.size() - 1;
            // Opens the new row's name cell for editing straight away.
            table.editCellAt(row, 0);
        });
        JButton remove = new JButton("Remove");
        remove.addActionListener(e -> {
            int r = table.getSelectedRow();
            if (r < 0) {
                return;
            }
            // A pending edit is committed before removal. Committing writes only a cell and never
            // reorders rows, so the row index r read above is still valid.
            if (table.isEditing()) {
                table.getCellEditor().stopCellEditing();
            }
            def.fields.remove(r);
            fieldsModel.fireTableDataChanged();
            lib.changed();
        });
        JButton up = new JButton("Up");
        up.addActionListener(e -> move(table, -1));
        JButton down = new JButton("Down");
        down.addActionListener(e -> move(table, 1));
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT));
        buttons.add(add);
        buttons.add(remove);
        buttons.add(up);
        buttons.add(down);
        JPanel p = new JPanel(new BorderLayout());
        p.add(new JLabel("""
            <html><div style='padding:8px'>Fields get their initial values, in this order, when an object \
            is created; the constructor runs after that. Initial values can use program variables and \
            earlier fields (<code>this.name</code>). Fields you only use as <code>this.x</code> without \
            declaring them start at 0.</div></html>"""), BorderLayout.NORTH);
        p.add(new JScrollPane(table), BorderLayout.CENTER);
        p.add(buttons, BorderLayout.SOUTH);
        return p;
    }

    private void move(JTable table, int delta) {
        // A pending edit is committed first, so it lands on the row it was typed into, as in Remove.
        if (table.isEditing()) table.getCellEditor().stopCellEditing();
        // The first row cannot move up and the last cannot move down. With 3 fields, moving row 2
        // down gives to = 3, which is out of range, so nothing happens.
        int r = table.getSelectedRow(), to = r + delta;
        if (r < 0 || to < 0 || to >= def.fields.size()) {
            return;
        }
        // Removing and then inserting swaps neighbors: with [a, b, c], r = 0 and to = 1, removing
        // a gives [b, c] and inserting it at 1 gives [b, a, c].
        def.fields.add(to, def.fields.remove(r));
        fieldsModel.fireTableDataChanged();
        // Re-selecting the moved row lets repeated Up or Down presses keep moving the same field.
        table.setRowSelectionInterval(to, to);
        lib.changed();
    }

    // ------------------------------------------------------------ methods

    private JComponent methodPanel(Method m) {
        JTextField name = new JTextField(m.name, 12);
        JTextField params = new JTextField(String.join(", ", m.params), 18);
        params.setToolTipText("Comma separated, e.g.  a, b   - inside the method use this.a, this.b");
        JButton apply = new JButton("Apply");
        // All three triggers share one action that reads both text fields when it runs, not when
        // the panel is built.
        Runnable doApply = () -> applyMethod(m, name.getText().trim(), params.getText());
        apply.addActionListener(e -> doApply.run());
        name.addActionListener(e -> doApply.run());
        params.addActionListener(e -> doApply.run());
        JButton delete = new JButton("Delete method");
        delete.addActionListener(e -> deleteMethod(m));
        JButton src = new JButton("View code");
        src.addActionListener(e -> lib.viewSource(m));
        src.setVisible(!App.nativeEdition());
        JPanel head = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 4));
        head.add(new JLabel(m.isConstructor() ? "Constructor:" : "Method:"));
        head.add(name);
        // A constructor shows no parameters field and its name cannot be edited, so Apply
        // resubmits its current name and parameters unchanged.
        if (!m.isConstructor()) {
            head.add(new JLabel("Parameters:"));
            head.add(params);
        }
        head.add(apply);
        head.add(delete);
        head.add(src);
        name.setEditable(!m.isConstructor());

        // The method's own canvas goes straight into the scroll pane, and the palette is bound to
        // that same canvas so its blocks land in this method.
        JScrollPane bodyScroll = new JScrollPane(m.body);
        bodyScroll.getVerticalScrollBar().setUnitIncrement(16);
        JScrollPane paletteScroll = new JScrollPane(new PalettePanel(lib, m.body));
        paletteScroll.setBorder(BorderFactory.createEmptyBorder());
        paletteScroll.setPreferredSize(new Dimension(220, 100));
        JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, paletteScroll, bodyScroll);
        split.setDividerLocation(220);

        JPanel p = new JPanel(new BorderLayout());
        p.add(head, BorderLayout.NORTH);
        p.add(split, BorderLayout.CENTER);
        return p;
    }

    private void applyMethod(Method m, String newName, String paramText) {
        // Name, clash and parameters are all checked before anything is changed, so a rejected
        // Apply leaves the method untouched.
        // init is refused for an ordinary method, as in addMethod, because that name marks the constructor.
        if (!BlockDef.isIdentifier(newName) || !m.isConstructor() && newName.equals("init")) {
            JOptionPane.showMessageDialog(this, "A method name must be a simple name (not init), e.g. add",
                    "Method", JOptionPane.ERROR_MESSAGE);
            return;
        }
        Method other = def.method(newName);
        // Finding the method itself is not a clash, so Apply with an unchanged name passes this
        // check.
        if (other != null && other != m) {
            JOptionPane.showMessageDialog(this, def.name + " already has a method " + newName,
                    "Method", JOptionPane.ERROR_MESSAGE);
            return;
        }
        List<String> params;
        try {
            // parseParams reports bad input as IllegalArgumentException, and its message is shown
            // as the error.
            params = BlockDef.parseParams(paramText);
        } catch (IllegalArgumentException ex) {
            JOptionPane.showMessageDialog(this, ex.getMessage(), "Parameters",
                    JOptionPane.ERROR_MESSAGE);
            return;
        }
        if (!newName.equals(m.name)) {
            // rename references first, before the method changes name
            for (FlowCanvas c : lib.canvases()) {
                for (Block b : c.getBlocks()) {
                    if (b.def == def && m.name.equals(b.methodName())) {
                        b.setCall(newName, b.objectName());
                    }
                }
            }
        }
        m.name = newName;
        // An unmodifiable copy, so later changes to the parsed list cannot reach the method.
        m.params = List.copyOf(params);
        lib.changed();
        // Only titles are refreshed; the tab and its panel stay in place, since the method list
        // did not change.
        refresh();
    }

    private void addMethod(boolean constructor) {
        String name;
        if (constructor) {
            // A class gets at most one constructor; asking again selects the existing one.
            if (def.constructor() != null) {
                showMethod(def.constructor());   // already has one -> show it
                return;
            }
            name = "init";
        } else {
            // The suggested name is "method" plus the method count plus one, e.g. method3 for two
            // methods; it may still clash and then be refused below.
            name = (String) JOptionPane.showInputDialog(this, "Name of the new method:",
                    "New method", JOptionPane.PLAIN_MESSAGE, null, null, "method" + (def.methods.size() + 1));
            // A null result means the dialog was cancelled.
            if (name == null) {
                return;
            }
            name = name.trim();
            if (!BlockDef.isIdentifier(name) || def.method(name) != null || name.equals("init")) {
                JOptionPane.showMessageDialog(this, "Choose a new, simple name (not init), e.g. reset",
                        "New method", JOptionPane.ERROR_MESSAGE);
                return;
            }
        }
        Method m = lib.newMethod(def, name, List.of());
        lib.changed();
        // Tabs are rebuilt before showMethod so the new method's tab exists to be selected.
        rebuildTabs();
        showMethod(m);
        refresh();
    }

    private void deleteMethod(Method m) {
        // When def.callable() holds a single entry, deleting an ordinary method is refused; a
        // constructor skips this check.
        if (!m.isConstructor() && def.callable().size() == 1) {
            JOptionPane.showMessageDialog(this, "A class needs at least one method that blocks can call.");
            return;
        }
        // A method still referenced by blocks cannot be deleted.
        if (lib.isUsed(m)) {
            JOptionPane.showMessageDialog(this,
                    m.qualified() + " is still called somewhere. Change or delete those blocks first.");
            return;
        }
        // Only an explicit OK deletes the method; closing or cancelling the dialog keeps it.
        if (JOptionPane.showConfirmDialog(this, "Delete method " + m.qualified() + "?",
                "Delete method", JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION) {
            return;
        }
        def.methods.remove(m);
        lib.changed();
        rebuildTabs();
        refresh();
    }

    private void rename() {
        String name = nameField.getText().trim();
        // Any non-empty trimmed text is accepted unless the library reports the name as taken.
        if (name.isEmpty() || lib.nameTaken(name, def)) {
            JOptionPane.showMessageDialog(this, "Choose a unique, non-empty name.", "Name",
                    JOptionPane.ERROR_MESSAGE);
            return;
        }
        def.name = name;
        lib.changed();
        refresh();
    }
}
