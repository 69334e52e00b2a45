/*
 * Shows a modal dialog that sets which method a call block runs, on which named object and with
 * which argument text. The methods come from the block's class, and the object choices are
 * gathered from other blocks of the same class on the canvas. OK, Enter and the Vim write commands
 * all run one accept step, which keeps the change only if Interpreter.check reports no error.
 * Cancel, Escape and the Vim quit commands close without changing the block.
 */
package evia.paradigma;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

/** Edits a call block: which method of a class to call, on which object, with what arguments. */
final class InstanceDialog {
    private InstanceDialog() { }

    /**
     * Does not return until the dialog closes, because the dialog is application-modal and shown
     * as the last step.
     */
    static void edit(Component parent, Block block) {
        BlockDef def = block.def;
        // The dialog's owner is parent itself when it is a window, otherwise the window that
        // contains it.
        Window owner = parent instanceof Window w ? w : SwingUtilities.getWindowAncestor(parent);
        JDialog dlg = new JDialog(owner, "Call " + def.name, Dialog.ModalityType.APPLICATION_MODAL);
        AppIcon.apply(dlg);
        JComboBox<String> method = new JComboBox<>();
        for (Method m : def.callable()) method.addItem(m.signature());
        Method current = block.method();
        // Preselects the block's current method; with none, the combo box keeps its first entry.
        if (current != null) method.setSelectedItem(current.signature());
        Set<String> names = new LinkedHashSet<>();
        // The empty name, listed first, means an object of this block alone; the LinkedHashSet
        // drops repeated names and keeps canvas order.
        names.add("");
        for (Block other : block.canvas().getBlocks()) if (other.def == def && !other.objectName().isEmpty())
            names.add(other.objectName());
        JComboBox<String> object = new JComboBox<>(names.toArray(new String[0]));
        object.setEditable(true);
        object.setSelectedItem(block.objectName());
        object.setToolTipText("Blocks with the same object name share one object. Empty = this block has its own object.");
        JTextField args = new JTextField(block.getCode(), 36);
        args.setFont(Fonts.mono(Font.PLAIN, 14f));
        JLabel mode = new JLabel(" ");
        mode.setFont(Fonts.mono(Font.BOLD, 12f));
        mode.setForeground(Theme.accentText());
        JLabel error = new JLabel(" ");
        error.setForeground(Theme.error());
        Runnable accept = () -> {
            // A selected index of -1 falls back to the first callable method.
            Method chosen = def.callable().get(Math.max(0, method.getSelectedIndex()));
            String obj = String.valueOf(object.getSelectedItem() == null ? "" : object.getSelectedItem()).trim();
            if (!obj.isEmpty() && !BlockDef.isIdentifier(obj)) {
                error.setText("Object name must be a simple name, e.g. counter");
                return;
            }
            String oldMethod = block.methodName();
            String oldObject = block.objectName();
            // The call is set on the block before the check because check reads the block's method
            // and object; on an error the old pair is restored, so a rejected edit leaves the
            // block as it was.
            block.setCall(chosen.name, obj);
            String err = Interpreter.check(block, args.getText().trim());
            if (err != null) {
                block.setCall(oldMethod, oldObject);
                error.setText(err);
                return;
            }
            // Stores the same trimmed text that passed the check.
            block.setCode(args.getText().trim());
            block.setError(false);
            block.canvas().repaint();
            dlg.dispose();
        };
        if (Settings.vimKeys()) {
            VimKeys.install(args, new VimKeys.Host() {
                @Override public boolean ex(String cmd) {
                    switch (cmd) {
                        // w, wq and x accept, and q or q! close; any other command returns false,
                        // marking it as not handled here.
                        case "w", "wq", "x" -> accept.run();
                        case "q", "q!" -> dlg.dispose();
                        default -> { return false; }
                    }
                    return true;
                }
                // An empty status becomes a space so the label keeps its height.
                @Override public void status(String text) { mode.setText(text.isEmpty() ? " " : text); }
            }, true);
        }
        // Enter in the arguments field accepts, the same as OK.
        args.addActionListener(e -> accept.run());
        JPanel form = new JPanel(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new Insets(4, 4, 4, 4);
        gbc.anchor = GridBagConstraints.WEST;
        gbc.gridx = 0; gbc.gridy = 0;
        form.add(new JLabel("Method:"), gbc);
        gbc.gridx = 1; gbc.fill = GridBagConstraints.HORIZONTAL;
        form.add(method, gbc);
        gbc.gridx = 0; gbc.gridy = 1; gbc.fill = GridBagConstraints.NONE;
        form.add(new JLabel("Object:"), gbc);
        gbc.gridx = 1; gbc.fill = GridBagConstraints.HORIZONTAL;
        form.add(object, gbc);
        gbc.gridx = 0; gbc.gridy = 2; gbc.fill = GridBagConstraints.NONE;
        form.add(new JLabel("Arguments:"), gbc);
        gbc.gridx = 1; gbc.fill = GridBagConstraints.HORIZONTAL;
        form.add(args, gbc);
        gbc.gridx = 1; gbc.gridy = 3; form.add(mode, gbc);
        gbc.gridy = 4; form.add(error, gbc);
        form.setBorder(BorderFactory.createEmptyBorder(10, 10, 4, 10));

        JButton vim = new JButton("Edit in Vim...");
        vim.addActionListener(e -> {
            String text = ExternalEditor.edit(dlg, args.getText(), "arguments.txt");
            // Line breaks from the outside editor become spaces because the arguments are one
            // line; null leaves the field unchanged.
            if (text != null) args.setText(text.replace('\n', ' ').strip());
        });
        JButton open = new JButton("Open class " + def.name + "...");
        // Closes this dialog without applying its fields, then opens the class editor.
        open.addActionListener(e -> { dlg.dispose(); block.canvas().lib.openEditor(def); });
        JButton ok = new JButton("OK"); ok.addActionListener(e -> accept.run());
        JButton cancel = new JButton("Cancel"); cancel.addActionListener(e -> dlg.dispose());
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(open); buttons.add(vim); buttons.add(Box.createHorizontalStrut(16));
        buttons.add(ok); buttons.add(cancel);

        dlg.getContentPane().add(new JLabel("<html><div style='padding:8px 12px 0 12px'>Call a method of a <b>"
                + def.name + "</b> object. Blocks that use the same object name share the object and its fields.</div></html>"),
                BorderLayout.NORTH);
        dlg.getContentPane().add(form, BorderLayout.CENTER);
        dlg.getContentPane().add(buttons, BorderLayout.SOUTH);
        // Enter elsewhere in the dialog presses OK, and Escape closes it like Cancel.
        dlg.getRootPane().setDefaultButton(ok);
        dlg.getRootPane().registerKeyboardAction(e -> dlg.dispose(),
                KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
        dlg.pack();
        dlg.setLocationRelativeTo(parent);
        // Requested before setVisible, which does not return until the dialog closes.
        args.requestFocusInWindow();
        dlg.setVisible(true);
    }
}
