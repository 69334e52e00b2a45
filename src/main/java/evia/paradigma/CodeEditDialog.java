package evia.paradigma;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.util.function.Function;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

/**
 * A small, clean dialog for editing one piece of code: a single text field,
 * OK/Cancel and a button to edit the code in an external editor.
 */
final class CodeEditDialog {

    private CodeEditDialog() {
    }

    /**
     * Opens an edit dialog.
     *
     * @param validator maps the entered text to null when it is valid, else the
     *                  error message shown under the field (the dialog stays
     *                  open until the input is valid or the user cancels)
     * @return the validated (trimmed) text, or null when cancelled
     */
    static String show(Component parent, String title, String hint,
                       String initial, Function<String, String> validator) {
        // The parent may itself be a window; otherwise the dialog is owned by the window that
        // contains it.
        Window owner = parent instanceof Window window
                ? window : SwingUtilities.getWindowAncestor(parent);
        // Application modal, so setVisible below blocks until the dialog is disposed and result[0]
        // is read only after that.
        JDialog dialog = new JDialog(owner, title, Dialog.ModalityType.APPLICATION_MODAL);
        AppIcon.apply(dialog);
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);   // the close box cancels, and the window goes

        JTextField field = new JTextField(initial, 44);
        field.setFont(Fonts.mono(Font.PLAIN, 14.0F));
        JLabel hintLabel = new JLabel(hint);
        // A single space rather than empty text keeps the label's height, so the layout does not
        // jump when an error first appears.
        JLabel error = new JLabel(" ");
        error.setForeground(Theme.error());
        JLabel mode = new JLabel(" ");
        mode.setFont(Fonts.mono(Font.BOLD, 12.0F));
        mode.setForeground(Theme.accentText());

        // Holds the accepted text; set by the accept action below.
        String[] result = {null};
        // The trimmed text is both validated and returned. On an error the dialog stays open and
        // the message replaces any earlier one.
        Runnable accept = () -> {
            String text = field.getText().trim();
            String err = validator.apply(text);
            if (err != null) {
                error.setText(err);
            } else {
                result[0] = text;
                dialog.dispose();
            }
        };
        // Vim-style editing of the field: :w, :wq, :x accept, :q cancels
        if (Settings.vimKeys()) {
            VimKeys.install(field, new VimKeys.Host() {
                @Override
                public boolean ex(String cmd) {
                    // Returns true only for the commands handled here and false for any other
                    // command.
                    switch (cmd) {
                        // Every save-style command accepts; if validation fails the dialog stays
                        // open just as with OK.
                        case "w", "wq", "x", "w!" -> accept.run();
                        // Quitting disposes without setting result[0], so the call returns null.
                        case "q", "q!" -> dialog.dispose();
                        default -> {
                            return false;
                        }
                    }
                    return true;
                }

                @Override
                public void status(String text) {
                    // An empty status becomes a space for the same height reason as the labels
                    // above.
                    mode.setText(text.isEmpty() ? " " : text);
                }
            }, true);
        } else {
            mode.setText("Vim keys are off (Settings)");
        }
        field.addActionListener(e -> accept.run());  // Enter
        // Lets the code be edited in an external editor.
        JButton vim = new JButton("Edit in Vim...");
        vim.setToolTipText("Open this code in Vim; save and quit (:wq) to come back");
        vim.addActionListener(e -> {
            // A null result leaves the field as it was.
            String s = ExternalEditor.edit(dialog, field.getText(), "block-code.txt");
            if (s != null) {
                // This field is single line; flatten the result.
                field.setText(s.replace('\n', ' ').strip());
                field.requestFocusInWindow();
            }
        });
        JButton ok = new JButton("OK");
        ok.addActionListener(e -> accept.run());
        JButton cancel = new JButton("Cancel");
        cancel.addActionListener(e -> dialog.dispose());

        JPanel center = new JPanel(new BorderLayout(0, 6));
        center.setBorder(BorderFactory.createEmptyBorder(12, 14, 6, 14));
        center.add(hintLabel, BorderLayout.NORTH);
        center.add(field, BorderLayout.CENTER);
        JPanel south = new JPanel(new BorderLayout());
        south.add(mode, BorderLayout.NORTH);     // Vim status line
        south.add(error, BorderLayout.SOUTH);    // validation error
        center.add(south, BorderLayout.SOUTH);

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(vim);
        buttons.add(Box.createHorizontalStrut(20));
        buttons.add(ok);
        buttons.add(cancel);

        dialog.getContentPane().add(center, BorderLayout.CENTER);
        dialog.getContentPane().add(buttons, BorderLayout.SOUTH);
        // Escape cancels from anywhere in the window, not only from the field.
        dialog.getRootPane().registerKeyboardAction(e -> dialog.dispose(),
                KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
                JComponent.WHEN_IN_FOCUSED_WINDOW);

        dialog.pack();
        dialog.setLocationRelativeTo(parent);
        dialog.setVisible(true);   // returns once the dialog is disposed
        // Null after Cancel, Escape, :q or closing the window; otherwise the text that passed
        // validation.
        return result[0];
    }
}
