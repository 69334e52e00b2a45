package evia.paradigma;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.event.KeyEvent;
import javax.swing.JTextArea;

import org.junit.jupiter.api.Test;

/** The Vim keys of the code editors, typed into a text area as a person types them. */
class VimKeysTest {
    private final JTextArea area = new JTextArea();
    private final VimKeys vim = VimKeys.install(area, text -> {}, false);

    /** Each key goes to Vim first; what it leaves (Insert mode) the text area inserts. \u001b is Esc. */
    private void type(String keys) {
        for (char ch : keys.toCharArray()) {
            if (ch == 27) {
                vim.keyPressed(new KeyEvent(area, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ESCAPE, KeyEvent.CHAR_UNDEFINED));
                continue;
            }
            KeyEvent e = new KeyEvent(area, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, ch);
            vim.keyTyped(e);
            if (!e.isConsumed()) area.replaceSelection(String.valueOf(ch));
        }
    }

    /** di< empties the angle brackets around the caret; '.' does not repeat a Visual change. */
    @Test
    void angleBracketsAndVisualChanges() {
        area.setText("List<Map<K, V>> x;");
        area.setCaretPosition(9);
        type("di<");
        assertEquals("List<Map<>> x;", area.getText());

        area.setText("one two");
        area.setCaretPosition(4);
        type("vlcX\u001b.");
        assertEquals("one Xo", area.getText());
    }
}
