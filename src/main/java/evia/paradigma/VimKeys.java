package evia.paradigma;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.CaretEvent;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.UndoableEditEvent;
import javax.swing.text.AbstractDocument;
import javax.swing.text.BadLocationException;
import javax.swing.text.Caret;
import javax.swing.text.DefaultCaret;
import javax.swing.text.DefaultHighlighter;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;
import javax.swing.undo.CompoundEdit;
import javax.swing.undo.UndoManager;

/// Modal Vim-style keymap for [JTextComponent]s.  Five modes (Normal, Insert,
/// Visual, Visual Line, Command-line), counts, registers (unnamed, 0, + and *,
/// a-z/A-Z), operators (d c y > <), motions (hjkl wWbBeE ge gE ^ 0 $ + - G gg
/// f/F/t/T ; , n N % { }), text objects (iw aw iW aW i" a" i' a' i` a` i( a(
/// ib ab i[ a[ i{ a{ iB aB i< a<), single-key edits (x X s S D C Y r ~ J p P
/// o O), insert entry points (i a I A), searches (/ ? * #), dot-repeat, undo
/// and Ctrl-r redo, and a small Ex line (:N, :$, :s, :noh); every other Ex
/// command goes to the [Host].
///
/// Install via [#install].  Multi-line behaviour (j/k, o/O, J, line motions)
/// engages only when the component is not a [javax.swing.JTextField];
/// [#setEnabled] toggles the layer at runtime.  The [Host] receives every
/// user-facing string via [#status], so the editor chooses where the text
/// shows up.
final class VimKeys extends KeyAdapter
{
/// Status sink and extension hook.  [#status] receives the mode banner or the
/// latest message.  [#ex] sees every Ex command the engine does not implement
/// and returns true when it handled the line; otherwise [VimKeys] reports
/// "Not an editor command".
interface Host
{
   void status(String text);
   default boolean ex(String command) { return false; }
   }


/// Editing mode shown in the status line.
   enum Mode { NORMAL, INSERT, VISUAL, VISUAL_LINE, CMDLINE }


/// Thrown by the key parser when more keys can still make the sequence valid.
   private static final class Incomplete extends RuntimeException
      {
      /**
       * Both suppression and the stack trace are switched off, so this marker is cheap to throw.
       * It is thrown once per keystroke while a sequence is still being typed.
       */
      Incomplete() { super(null, null, false, false); }
      }


/// Thrown when a sequence cannot match anything (bad motion target, empty
/// register, unmatched bracket, unknown prefix key).
   private static final class Bad extends RuntimeException
      {
      /**
       * Both suppression and the stack trace are switched off, so this marker costs little. The
       * handlers only look at its type.
       */
      Bad() { super(null, null, false, false); }
      }


/// A resolved motion endpoint and its kind (EXCL, INCL or LINE).
   private record Motion(int pos, int kind) {}

/// Motion kinds: exclusive, inclusive and linewise.
   private static final int EXCL = 0, INCL = 1, LINE = 2;

/// A delete-or-yank target span; linewise ranges include the trailing newline.
   private record Range(int start, int end, boolean lines) {}


   private final JTextComponent t;
   private final Host host;
   private final boolean multiline;

/// The Vim block caret; the original caret only supplies the blink rate.
   private final VimCaret caret = new VimCaret();
   private final Caret originalCaret;

   private boolean enabled = true;
   private Mode mode = Mode.NORMAL;

// Key accumulator for the Normal/Visual grammar ([count] op [count] motion).
   private final StringBuilder pending = new StringBuilder();
   private final StringBuilder cmdline = new StringBuilder();
   private char cmdPrefix;

/// Visual selection: anchor and active end, both as document offsets.
   private int visualAnchor, visualPos;
   private Object visualTag;
   /**
    * -1 means no visual line range has been remembered yet.
    */
   private int lastVisualStartLine = -1, lastVisualEndLine = -1;
/// Remembered column for j/k; -1 forces a reset to the current column, while
/// Integer.MAX_VALUE is the `$` sentinel that makes every vertical move stick
/// to line ends (Vim's curswant behaviour, in the one field both Normal and
/// Visual mode share).
   private int goalCol = -1;

// Status state and Vim's registers, searches and undo.
   private String message = "";
   private final Map<Character, String> registers = new HashMap<>();
   private final Map<Character, Boolean> registerLines = new HashMap<>();
   private String lastSearch;
   private boolean lastSearchForward = true;
   /**
    * 0 until the first f, F, t or T.
    */
   private char lastFindCmd;
   private char lastFindChar;

   private final UndoManager undo = new UndoManager();
/// A compound edit is one Vim undo unit; the undoable-edit listener adds to it directly.
   private Group group;
   private boolean recordUndo = true;

// Dot-repeat: the change's key string, and the insert session's recording.
   private String lastChange = "";
   private String insertCmd;          // command that opened the session, or null
   private final StringBuilder inserted = new StringBuilder();
   private int insertStart;
   /**
    * While true, insert recording, change recording and error beeps are suppressed.
    */
   private boolean replaying;

   private static final char ESC = 27;
   private static final int SHIFT_WIDTH = 4;


/// Create a controller for [c]; [#install] wires it to the component.
   private VimKeys(JTextComponent c, Host h)
      {
      t = c; host = h; multiline = !(c instanceof javax.swing.JTextField);
      originalCaret = c.getCaret();
      // At most 2000 undo units are kept; each Vim action is one unit.
      undo.setLimit(2000);
      }


/// Install keymap, document listeners, block caret and caret clamping.
   static VimKeys install(JTextComponent c, Host host, boolean startInInsert)
      {
      var v = new VimKeys(c, host);
      c.addKeyListener(v);
      // When there is no previous caret, the block caret blinks every 500 ms.
      v.caret.setBlinkRate(v.originalCaret != null ? v.originalCaret.getBlinkRate() : 500);
      c.setCaret(v.caret);
      c.getDocument().addUndoableEditListener(v::undoableEdit);
      c.getDocument().addDocumentListener(v.insertRecorder);
      c.addCaretListener(v::clampCaret);
      // The group opened first makes the initial typing one undo unit. leaveInsert closes it.
      if (startInInsert) { v.beginGroup(); v.enterInsert(null); }
      else v.setMode(Mode.NORMAL);

      return v;
      }


/// Enable or disable editor-wide modal key handling.
   void setEnabled(boolean on)
      {
      enabled = on;
      pending.setLength(0);
      clearVisual();
      if (on) setMode(Mode.NORMAL);
      else { caret.block = false; t.repaint(); host.status(""); }
      }


/// Whether Vim handling is currently enabled for this controller.
   boolean isEnabled() { return enabled; }

/// The current Vim mode.
   Mode mode() { return mode; }

/// Drop all undo/redo history and any in-progress undo group.
   void resetUndo() { undo.discardAllEdits(); group = null; }


/// Run [r] without recording its document changes in the undo manager.
   void withoutUndo(Runnable r)
      {
      var old = recordUndo; recordUndo = false;
      try { r.run(); } finally { recordUndo = old; }
      }


/// Special keys (arrows, Home/End, Esc, Enter, Delete) arrive here;
/// printable keys are handled in keyTyped.
   public void keyPressed(KeyEvent e)
      {
      if (!enabled) return;
      var k = e.getKeyCode();

      if (mode == Mode.CMDLINE)
         {
         e.consume();
         if (k == KeyEvent.VK_ENTER) runCmdline();
         else if (k == KeyEvent.VK_ESCAPE) setMode(Mode.NORMAL);
         else if (k == KeyEvent.VK_BACK_SPACE)
            {
            // Backspace on an empty command line leaves command-line mode, as in Vim.
            if (cmdline.isEmpty()) setMode(Mode.NORMAL); else cmdline.setLength(cmdline.length() - 1);

            updateStatus();
            }

         return;
         }

      // Ctrl-[ acts as Esc.
      if (k == KeyEvent.VK_ESCAPE || (e.isControlDown() && k == KeyEvent.VK_OPEN_BRACKET))
         {
         if (mode == Mode.INSERT) { e.consume(); leaveInsert(); }
         else if (mode == Mode.VISUAL || mode == Mode.VISUAL_LINE) { e.consume(); exitVisual(); }
         else if (!pending.isEmpty()) { e.consume(); pending.setLength(0); updateStatus(); }
         // Esc in plain Normal mode with nothing pending passes through to the component.
         return;
         }

      if (mode == Mode.INSERT)
         {
         if (k == KeyEvent.VK_ENTER && multiline && !e.isControlDown())
            {
            // Continue the current line's indentation (Vim's autoindent).
            e.consume();
            var text = text();
            int pos = t.getCaretPosition();
            // replaceSelection also replaces any selected text.
            t.replaceSelection("\n" + indentOf(text, lineStart(text, pos)));
            }
         return;  // all other insert-mode input is plain typing
         }
      if (e.isControlDown() && k == KeyEvent.VK_R)
         {
         e.consume();
         // Ctrl-r is consumed in every mode but redoes only in Normal mode.
         if (mode == Mode.NORMAL) runCommand(this::redo);
         return;
         }

      // Map special keys onto their Vim equivalents and feed the same
      // grammar; unmapped keys are left to the component.
      String mapped = switch (k)
         {
         case KeyEvent.VK_LEFT,  KeyEvent.VK_BACK_SPACE -> "h";
         case KeyEvent.VK_RIGHT                         -> "l";
         case KeyEvent.VK_UP                            -> "k";
         case KeyEvent.VK_DOWN                          -> "j";
         case KeyEvent.VK_HOME                          -> "0";
         case KeyEvent.VK_END                           -> "$";
         case KeyEvent.VK_DELETE                        -> "x";
         // An empty mapping consumes Tab and feeds nothing.
         case KeyEvent.VK_TAB                           -> "";      // swallowed outside Insert mode
         case KeyEvent.VK_ENTER                         -> multiline ? "+" : null;
         default                                        -> null;
         };

      if (mapped == null) return;
      // Ctrl or Meta combinations of these keys are left to the component.
      if (!e.isControlDown() && !e.isMetaDown())
         {
         e.consume();
         for (char ch : mapped.toCharArray()) feed(ch);
         }
      }


   public void keyTyped(KeyEvent e)
      {
      if (!enabled || mode == Mode.INSERT) return;
      char ch = e.getKeyChar();
      // A Ctrl combination is left alone unless AltGr is also down, so AltGr-typed characters
      // still arrive.
      if (e.isControlDown() && !e.isAltGraphDown() || e.isMetaDown()) return;

      e.consume();
      // Control characters are consumed and ignored.
      if (ch == KeyEvent.CHAR_UNDEFINED || ch < 32 || ch == 127) return;
      if (mode == Mode.CMDLINE) { cmdline.append(ch); updateStatus(); return; }
      feed(ch);
      }


/// Process one typed normal/visual key or insert-mode character.
   private void feed(char ch)
      {
      if (mode == Mode.INSERT)
         {
         if (ch == ESC) leaveInsert(); else t.replaceSelection(String.valueOf(ch));
         return;
         }

      message = "";
      pending.append(ch);
      var keys = pending.toString();
      var wasVisual = mode == Mode.VISUAL || mode == Mode.VISUAL_LINE;

      beginGroup();
      try
         {
         if (wasVisual) visual(keys); else normal(keys);
         pending.setLength(0);
         }
      // Incomplete: the sequence may still grow, so the pending keys stay.
      catch (Incomplete need) {}
      catch (Bad bad) { pending.setLength(0); if (!replaying) UIManager.getLookAndFeel().provideErrorFeedback(t); }
      catch (BadLocationException e) { pending.setLength(0); }

      // In Insert mode the group stays open, so the typing joins the command's undo step.
      if (mode != Mode.INSERT) endGroup();  // insert typing continues the group
      updateStatus();
      }


/// Run one editor action as a single undo group.
   private void runCommand(Runnable r)
      {
      beginGroup();
      r.run();
      endGroup();
      updateStatus();
      }


// ---- normal mode ----------------------------------------------------------

/// The Normal-mode grammar with Vim's shared fallback motions.
   private void normal(String keys) throws BadLocationException
      {
      var p = new KeyParser(keys);
      Character reg = null;
      // A `"x` prefix selects register x for the rest of the command.
      if (p.peek() == '"') { p.next(); reg = p.next(); }
      // n1 is 0 when no count was typed, so motions can tell "no count" apart from a count of 1.
      int n1 = p.count(); int count = Math.max(1, n1); char c = p.next();

      var text = text();
      // The offset is clamped to the current text length.
      int pos  = Math.min(t.getCaretPosition(), text.length());
      int ls   = lineStart(text, pos), le = lineEnd(text, pos);

      switch (c)
         {
         // ---- operators --------------------------------------------------
         case 'd', 'c', 'y', '>', '<' -> operator(c, n1, p, reg, keys, text, pos);

         // ---- operator shorthands ----------------------------------------
         case 'S', 'Y', 'D', 'C', 'X' ->
            {
            char op = switch (c) { case 'S' -> 'c'; case 'Y' -> 'y'; case 'D' -> 'd'; case 'C' -> 'c'; default -> 'x';};
            if (c == 'C' || c == 'D')
               {
               // The end is the end of the line count-1 lines down. 3D on the second line clears
               // to the end of the fourth line, or to the last line if there are fewer.
               int end = lineEnd(text, lineStartOf(text, Math.min(lineOf(text, pos) + count - 1, lineCount(text) - 1)));
               apply(c == 'D' ? 'd' : 'c', new Range(pos, end, false), reg, keys);
               }
            else
               {
               if (c == 'X')
                  {
                  // X deletes before the caret but never across the start of the line.
                  if (pos <= ls) throw new Bad();
                  apply('d', new Range(Math.max(ls, pos - count), pos, false), reg, keys);
                  }
               else apply(op, lineRange(text, pos, count), reg, keys);
               }
            }

         // ---- single-key edits -------------------------------------------
         case 'x' ->
            {
            if (pos >= le) throw new Bad();
            apply('d', new Range(pos, Math.min(pos + count, le), false), reg, keys);
            }

         case 'r' ->
            {
            var ch = p.next();
            // r needs count characters on the line. For example, 3rx with two characters left is
            // rejected.
            if (pos + count > le) throw new Bad();
            replace(pos, pos + count, String.valueOf(ch).repeat(count));
            setCaretNormal(pos + count - 1);
            lastChange = keys;
            }

         case '~' ->
            {
            int end = Math.min(pos + count, le);
            if (pos >= end) throw new Bad();
            replace(pos, end, toggleCase(text.substring(pos, end)));
            setCaretNormal(end);
            lastChange = keys;
            }

         case 'J' -> { join(Math.max(2, count)); lastChange = keys; }

         // ---- insert entry points ----------------------------------------
         case 'i' -> enterInsertAt(pos, keys);
         // a inserts after the caret character, except at the line end or on an empty line.
         case 'a' -> enterInsertAt(pos < le ? pos + 1 : pos, keys);
         case 'I' -> enterInsertAt(firstNonBlank(text, ls), keys);
         case 'A' -> enterInsertAt(le, keys);

         case 'o', 'O' ->
            {
            if (!multiline) throw new Bad();
            var indent = indentOf(text, ls);
            if (c == 'o')
               {
               insert(le, "\n" + indent);
               // For example, with le = 10 and indent "  ", the caret goes to 13, after the indent
               // on the new line.
               enterInsertAt(le + 1 + indent.length(), keys);
               }
            else
               {
               insert(ls, indent + "\n");
               enterInsertAt(ls + indent.length(), keys);
               }
            }

         case 'p', 'P' -> { put(count, c == 'p', reg); lastChange = keys; }

         case 'u' -> { for (int i = 0; i < count; i++) undoOnce(); }

         // ---- modes, repeat and search -----------------------------------
         case 'v' -> enterVisual(false);
         case 'V' -> enterVisual(true);

         case '.' -> repeatLastChange();

         case ':', '/', '?' -> startCmdline(c);

         // This parses as (c == 'n') == lastSearchForward: n keeps the last search direction and N
         // reverses it.
         case 'n', 'N' -> searchNext(c == 'n' == lastSearchForward, count, pos, true);

         case '*', '#' ->
            {
            var w = wordAt(text, pos);
            if (w == null) throw new Bad();
            // The word is quoted literally and bounded by \b, so * matches whole words only.
            lastSearch = "\\b" + Pattern.quote(w) + "\\b";
            lastSearchForward = c == '*';
            searchNext(lastSearchForward, count, pos, true);
            }

         // Plain motions move the caret (shared implementation in motion()).
         default ->
            {
            p.back();
            var m = motion(p, count, n1 > 0, pos, text, (char) 0);
            // A text object (Range) has no meaning without an operator.
            if (m instanceof Motion mo) setCaretNormal(mo.pos()); else throw new Bad();
            }
         }
      }


/// Complete `op[count]motion`, plus the doubled linewise form such as `dd`.
   private void operator(char op, int n1, KeyParser p, Character reg, String keys,
                         String text, int pos) throws BadLocationException
      {
      if (p.peek() == op)  // dd, yy, cc, >>, <<
         {
         p.next();
         apply(op, lineRange(text, pos, Math.max(1, n1)), reg, keys);
         return;
         }

      int n2 = p.count();
      // Counts before the operator and before the motion multiply: 2d3w acts on 6 words.
      int count = Math.max(1, n1) * Math.max(1, n2);
      var m = motion(p, count, n1 > 0 || n2 > 0, pos, text, op);
      Range r;
      if (m instanceof Range rr)
         r = rr;
      else
         {
         var mo = (Motion) m;
         // A LINE motion acts on every line from the caret line to the target line, in either
         // direction.
         if (mo.kind() == LINE)  // j k G gg + - cover whole lines
            {
            int a = Math.min(pos, mo.pos()), b = Math.max(pos, mo.pos());
            r = linesBetween(text, a, b);
            }
         else
            {
            int a = Math.min(pos, mo.pos()), b = Math.max(pos, mo.pos());
            // An inclusive motion also covers the character under its endpoint, capped at the text
            // end.
            if (mo.kind() == INCL) b = Math.min(b + 1, text.length());
            r = new Range(a, b, false);
            }
         }

      apply(op, r, reg, keys);
      }


/// Apply an operator to [r], updating caret, registers and dot-repeat.
   private void apply(char op, Range r, Character reg, String keys) throws BadLocationException
      {
      var text = text();
      int start = r.start();
      int end = Math.min(r.end(), text.length());

      // Shifting never touches the registers.
      if (op == '>' || op == '<') { shift(r, op == '>'); lastChange = keys; return; }
      if (op == '~') { replace(start, end, toggleCase(text.substring(start, end))); setCaretNormal(start); return; }

      var yanked = text.substring(start, end);
      // Linewise register text always ends in a newline. put() and regLines() depend on that for
      // clipboard registers.
      if (r.lines() && !yanked.endsWith("\n")) yanked += "\n";
      // Only yanks (delete == false) update register 0; deletes and changes leave it.
      store(reg, yanked, r.lines(), op != 'y');

      switch (op)
         {
         case 'y' ->
            {
            // Charwise yank returns the caret to the range start; linewise yank
            // leaves it.
            if (!r.lines()) setCaretNormal(start);
            int n = r.lines() ? (int) yanked.chars().filter(ch -> ch == '\n').count() : 0;
            // Only yanks of more than two lines report a count.
            if (n > 2) message = n + " lines yanked";
            }

         case 'c' ->
            {
            if (r.lines())
               {
               // Linewise change keeps the first line's indentation.
               var indent = indentOf(text, start);
               // The range's trailing newline is spared, so the changed line still exists and
               // holds only its old indentation.
               int e = end > start && text.charAt(end - 1) == '\n' ? end - 1 : end;
               replace(start, e, indent);
               enterInsertAt(start + indent.length(), keys);
               }
            else
               {
               remove(start, end - start);
               enterInsertAt(start, keys);
               }
            }

         case 'd' ->
            {
            if (r.lines())
               {
               int s = start, e = end;
               // Consume the trailing newline, or the preceding one when
               // deleting the last lines and they have none.
               if (e >= text.length() && s > 0 && (e == s || text.charAt(e - 1) != '\n')) s--;
               remove(s, e - s);
               String nt = text(); int at = Math.min(start, nt.length());
               setCaretNormal(firstNonBlank(nt, lineStart(nt, at)));
               }
            else { remove(start, end - start); setCaretNormal(start); }

            lastChange = keys;
            }

         default -> throw new Bad();
         }
      }


/// Evaluate one complete motion or text object; operators share this mapping.
   private Object motion(KeyParser p, int count, boolean hasCount, int pos, String text, char op)
      {
      int len  = text.length();
      int ls   = lineStart(text, pos), le = lineEnd(text, pos);
      char m = p.next();

      boolean keepGoal = false;
      Motion result;

      switch (m)
         {
         // Horizontal motions; operator() builds ranges from the kind.
         case 'h' -> result = new Motion(Math.max(ls, pos - count), EXCL);
         // Without an operator the caret may go no further than the last character. With an
         // operator it may reach the line end, so "dl" on the last character still deletes it.
         case ' ', 'l' -> result = new Motion(Math.min(op != 0 ? le : Math.max(ls, le - 1), pos + count), EXCL);
         case '0' -> result = new Motion(ls, EXCL);
         case '^' -> result = new Motion(firstNonBlank(text, ls), EXCL);
         case '$' ->
            {
            // $ with a count lands on the end of count-1 lines down.
            int line = Math.min(lineOf(text, pos) + count - 1, lineCount(text) - 1);
            int e = lineEnd(text, lineStartOf(text, line)), s = lineStartOf(text, line);
            // The MAX_VALUE goal keeps later j/k moves on line ends until another motion resets
            // it.
            // On an empty line nothing is included, so d$ or y$ there leaves the newline alone.
            result = new Motion(Math.max(s, e - 1), e > s ? INCL : EXCL); goalCol = Integer.MAX_VALUE; keepGoal = true;
            }

         case 'g' ->
            {
            var g = p.next();
            if (g == 'g')  // gg: first line, or line N with a count
               {
               // gg counts lines from 1 and clamps to the last line. For example, 5gg in a 3-line
               // buffer goes to line 3.
               int line = hasCount ? Math.min(count, lineCount(text)) - 1 : 0;
               result = new Motion(firstNonBlank(text, lineStartOf(text, line)), LINE);
               }
            else if (g == 'e' || g == 'E')
               {
               int q = pos; for (int i = 0; i < count; i++) q = wordEndBackward(text, q, g == 'E');
               result = new Motion(q, INCL);
               }
            else throw new Bad();
            }

         // Vertical motions keep a column goal; without an operator the caret
         // stops on the line's last character.
         case 'j', 'k' ->
            {
            if (!multiline) throw new Bad();
            int line = lineOf(text, pos) + (m == 'j' ? count : -count);
            if (line < 0 || line >= lineCount(text)) throw new Bad();
            // The goal column is captured only on the first of a run of vertical moves. Every
            // other motion resets it to -1 below, so j/k return to the column where the run
            // started.
            if (goalCol < 0) goalCol = pos - ls;

            int s = lineStartOf(text, line), e = lineEnd(text, s);
            // The long arithmetic keeps the Integer.MAX_VALUE `$` goal from overflowing. For
            // example, s = 100 plus MAX_VALUE would wrap as an int, but here the min clamps it to
            // the line's last character (or to the line end under an operator).
            int target = (int) Math.min((long) s + goalCol, Math.max(s, op != 0 ? e : e - 1));
            // Kind LINE makes dj/dk/yj act on whole lines, even though the caret target is a
            // column.
            result = new Motion(Math.max(s, target), LINE); keepGoal = true;
            }

         case 'G' ->
            {
            int line = hasCount ? Math.min(count, lineCount(text)) - 1 : lineCount(text) - 1;
            result = new Motion(firstNonBlank(text, lineStartOf(text, line)), LINE);
            }

         case '+', '-' ->
            {
            if (!multiline) throw new Bad();
            int line = lineOf(text, pos) + (m == '+' ? count : -count);
            if (line < 0 || line >= lineCount(text)) throw new Bad();
            result = new Motion(firstNonBlank(text, lineStartOf(text, line)), LINE);
            }

         case 'w', 'W' ->
            {
            boolean big = m == 'W';
            int q = pos;
            // cw/cW act like ce/cE when pressed on a word character.
            if (op == 'c' && pos < len && !Character.isWhitespace(text.charAt(pos)))
               {
               // The first step stays put when the caret already sits on a word end, so "cw" on a
               // one-letter word changes just that letter.
               for (int i = 0; i < count; i++) q = i == 0 && atWordEnd(text, q, big) ? q : wordEnd(text, q, big);
               result = new Motion(q, INCL);
               }
            else
               {
               for (int i = 0; i < count; i++) q = wordForward(text, q, big);
               if (op != 0)  // operators stop at the end of the previous line
                  {
                  int lsq = lineStart(text, q);
                  // When the word motion crosses a line break and only blanks precede the target,
                  // an operator stops at the end of the previous line. For "foo\n  bar", dw on 'f'
                  // lands on offset 6 and is pulled back to 3, so "foo" is deleted and the newline
                  // is kept.
                  if (lsq > pos && text.substring(lsq, q).isBlank()) q = Math.max(pos, lsq - 1);
                  }
               result = new Motion(q, EXCL);
               }
            }

         case 'b', 'B' ->
            {
            int q = pos;
            for (int i = 0; i < count; i++) q = wordBackward(text, q, m == 'B');
            result = new Motion(q, EXCL);
            }

         case 'e', 'E' ->
            {
            int q = pos;
            for (int i = 0; i < count; i++) q = wordEnd(text, q, m == 'E');
            result = new Motion(q, INCL);
            }

         case '{', '}' ->
            {
            int q = pos;
            for (int i = 0; i < count; i++) q = paragraph(text, q, m == '}');
            result = new Motion(q, EXCL);
            }

         case '%' -> result = new Motion(matchBracket(text, pos), INCL);

         case 'f', 'F', 't', 'T' ->
            {
            char ch = p.next();
            lastFindCmd = m; lastFindChar = ch;
            result = find(text, pos, m, ch, count);
            }

         case ';', ',' ->
            {
            if (lastFindCmd == 0) throw new Bad();
            char cmd = lastFindCmd;
            if (m == ',')  // reverse direction
               cmd = switch (cmd) { case 'f' -> 'F'; case 'F' -> 'f'; case 't' -> 'T'; default -> 't'; };

            result = find(text, pos, cmd, lastFindChar, count);
            }

         case 'n', 'N' ->
            {
            int q = searchFrom(text, pos, m == 'n' == lastSearchForward, count);
            if (q < 0) throw new Bad();
            result = new Motion(q, EXCL);
            }

         case 'i', 'a' ->
            {
            if (op == 0) throw new Bad();
            // Text objects need an operator, or Visual mode, which passes 'v'.
            return textObject(text, pos, p.next(), m == 'a');
            }

         default -> throw new Bad();
         }

      // Every motion except j, k and $ clears the remembered column.
      if (!keepGoal) goalCol = -1;
      return result;
      }


// ---- f/t ------------------------------------------------------------------

/// Move within the current line to the [count]th occurrence of a target char.
   private Motion find(String text, int pos, char cmd, char ch, int count)
      {
      int ls = lineStart(text, pos), le = lineEnd(text, pos);
      int q = pos;
      for (int i = 0; i < count; i++)
         {
         if (cmd == 'f' || cmd == 't')
            {
            // A `t` whose target is directly after the caret would not move. The first step
            // therefore searches one character further. For example, with "a,b,c", the caret on
            // 'a' and the command "t,", the search skips the comma at 1, finds the one at 3, and
            // stops on 'b'.
            int from = q + 1 + (cmd == 't' && i == 0 && q + 1 < le && text.charAt(q + 1) == ch ? 1 : 0);
            int f = text.indexOf(ch, from);
            // A match on a later line does not count; f/t stay within the current line.
            if (f < 0 || f >= le) throw new Bad();
            q = f;
            }
         else
            {
            // T must get off an adjacent match or it repeats the last jump.
            int from = q - 1 - (cmd == 'T' && i == 0 && q - 1 >= ls && text.charAt(q - 1) == ch ? 1 : 0);
            int f = from < ls ? -1 : text.lastIndexOf(ch, from);
            if (f < ls) throw new Bad();
            q = f;
            }
         }

      // t and T stop one character short of the match.
      if (cmd == 't') q--;
      if (cmd == 'T') q++;
      // Forward finds are inclusive and backward ones are exclusive, so dF deletes up to the match
      // but not the character under the caret.
      return new Motion(q, (cmd == 'f' || cmd == 't') ? INCL : EXCL);
      }


// ---- text objects ---------------------------------------------------------
// Quotes pair up along the current line; a quote preceded by a backslash does
// not count.  The first pair that encloses the caret, or lies after it, wins.
/// Resolve an `i`/`a` text object after its object character has arrived.
   private Range textObject(String text, int pos, char obj, boolean around)
      {
      switch (obj)
         {
         case 'w', 'W' ->
            {
            boolean big = obj == 'W';
            if (pos >= text.length()) throw new Bad();

            int cls = cls(text.charAt(pos), big);
            int s = pos;
            int e = pos;
            while (s > 0 && cls(text.charAt(s - 1), big) == cls && text.charAt(s - 1) != '\n') s--;
            while (e < text.length() && cls(text.charAt(e), big) == cls && text.charAt(e) != '\n') e++;

            // `aw` takes trailing blanks when present, otherwise leading ones.
            if (around)
               {
               var end = e; while (end < text.length() && (text.charAt(end) == ' ' || text.charAt(end) == '\t')) end++;
               // aw takes trailing blanks when there are any, and only otherwise takes leading
               // blanks.
               if (end > e) e = end; else while (s > 0 && (text.charAt(s - 1) == ' ' || text.charAt(s - 1) == '\t')) s--;
               }

            return new Range(s, e, false);
            }

         case '"', '\'', '`' ->
            {
            int ls = lineStart(text, pos), le = lineEnd(text, pos);
            int open = -1, close = -1;
            for (int i = ls; i < le; i++)
               if (text.charAt(i) == obj && (i <= ls || text.charAt(i - 1) != '\\'))
                  {
                  if (open < 0) open = i;
                  else
                     {
                     // The first pair that encloses the caret, or opens after it, is taken. A pair
                     // wholly before the caret is dropped and pairing starts again.
                     if (pos >= open && pos <= i || open > pos) { close = i; break; }
                     open = -1;
                     }
                  }

            if (open < 0 || close < 0) throw new Bad();
            // The inner form excludes the quotes; the outer form includes them.
            return around ? new Range(open, close + 1, false) : new Range(open + 1, close, false);
            }

         default ->
            {
            char o =
               switch (obj)
                  {
                  case '(', ')', 'b' -> '(';
                  case '[', ']' -> '[';
                  case '{', '}', 'B' -> '{';
                  case '<', '>' -> '<';
                  default -> throw new Bad();
                  };

            char c = o == '(' ? ')' : o == '[' ? ']' : o == '{' ? '}' : '>';
            if (text.isEmpty()) throw new Bad();
            int depth = 0, open = -1;
            for (int i = pos; i >= 0; i--)
               {
               // The Math.min keeps charAt in bounds when the caret sits at the text end. The i <
               // length tests then ignore that clamped character.
               char ch = text.charAt(Math.min(i, text.length() - 1));
               // A closing bracket under the caret does not raise the depth, so with the caret on
               // ')' the pair it closes is chosen. An opening bracket under the caret is taken as
               // the open bracket at once.
               if (i < text.length() && ch == c && i != pos) depth++;
               else if (i < text.length() && ch == o) { if (depth == 0) { open = i; break; } depth--; }
               }

            if (open < 0) throw new Bad();

            // The pair is counted from the open bracket on; matchBracket leaves out '<' and '>'.
            int close = -1;
            for (int j = open, d = 0; j < text.length() && close < 0; j++)
               if (text.charAt(j) == o) d++; else if (text.charAt(j) == c && --d == 0) close = j;
            if (close <= open) throw new Bad();
            return around ? new Range(open, close + 1, false) : new Range(open + 1, close, false);
            }
         }
      }


// ---- Visual mode ----------------------------------------------------------

/// Begin visual mode at the caret, linewise or charwise, and show it.
   private void enterVisual(boolean lines)
      {
      visualAnchor = visualPos = t.getCaretPosition();
      setMode(lines ? Mode.VISUAL_LINE : Mode.VISUAL);
      showVisual();
      }


/// Visual selection: counts measure the motions that grow it, and any
/// operator (plus r/p) acts and returns to Normal mode.
   private void visual(String keys) throws BadLocationException
      {
      var p = new KeyParser(keys);
      Character reg = null;
      if (p.peek() == '"') { p.next(); reg = p.next(); }
      int n1 = p.count(); int count = Math.max(1, n1); char c = p.next();

      var text = text();
      switch (c)
         {
         case 'v' -> { if (mode == Mode.VISUAL) exitVisual(); else { setMode(Mode.VISUAL); showVisual(); } }
         case 'V' -> { if (mode == Mode.VISUAL_LINE) exitVisual(); else { setMode(Mode.VISUAL_LINE); showVisual(); } }
         // o swaps the anchor and the active end; the caret follows the active end.
         case 'o' -> { int a = visualAnchor; visualAnchor = visualPos; visualPos = a; showVisual(); }
         case ':' ->
            {
            // Selected lines define an Ex range the command may consume.
            rememberVisualLines(text);
            clearVisual();
            setMode(Mode.NORMAL);
            startCmdline(':');
            // The prefilled "'<,'>" is one of the ranges SUBST accepts; it resolves to the lines
            // remembered just above.
            cmdline.append("'<,'>");
            updateStatus();
            }

         case 'r' ->
            {
            var ch = p.next();
            var r = visualRange(text);
            var sb = new StringBuilder();
            // Newlines survive a visual r, so the line structure is unchanged.
            for (int i = r.start(); i < r.end(); i++) sb.append(text.charAt(i) == '\n' ? '\n' : ch);
            clearVisual(); setMode(Mode.NORMAL);
            replace(r.start(), r.end(), sb.toString());
            setCaretNormal(r.start());
            }

         case 'd', 'x', 'c', 's', 'y', 'Y', 'X', 'D', 'U', 'u', '~', '>', '<', 'J' ->
            {
            var r = visualRange(text);
            rememberVisualLines(text);
            // In Visual mode, X and D delete whole lines ('L'), and Y yanks whole lines.
            var op = switch (c) { case 'x' -> 'd'; case 's' -> 'c'; case 'Y' -> 'Y'; case 'X', 'D' -> 'L'; default -> c; };
            // Normal mode is set before the operator runs, so a 'c' can still switch to Insert
            // afterwards without being overridden.
            clearVisual(); setMode(Mode.NORMAL);
            switch (op)
               {
               case 'U', 'u' ->
                  {
                  var s = text.substring(r.start(), r.end());
                  replace(r.start(), r.end(), op == 'U' ? s.toUpperCase() : s.toLowerCase());
                  setCaretNormal(r.start());
                  }
               case 'L' -> apply('d', linesBetween(text, r.start(), Math.max(r.start(), r.end() - 1)), reg, "");
               case 'Y' -> apply('y', linesBetween(text, r.start(), Math.max(r.start(), r.end() - 1)), reg, "");
               case 'J' ->
                  {
                  t.setCaretPosition(r.start());
                  int lines = lineOf(text, Math.max(r.start(), r.end() - 1)) - lineOf(text, r.start()) + 1;
                  join(Math.max(2, lines));
                  }
               default -> apply(op, r, reg, "");
               }

            lastChange = "";  // visual changes are not repeatable with '.'
            }

         case 'p', 'P' ->
            {
            var r = visualRange(text);
            var s = regText(reg);
            clearVisual(); setMode(Mode.NORMAL);
            replace(r.start(), r.end(), s);
            // The caret lands on the last pasted character; the replaced text is not stored in any
            // register.
            setCaretNormal(r.start() + Math.max(0, s.length() - 1));
            }

         default ->
            {
            p.back();
            // Passing 'v' as the operator allows text objects and lets l reach the line end.
            var m = motion(p, count, n1 > 0, visualPos, text, 'v');
            if (m instanceof Range r)  // text object
               { visualAnchor = r.start(); visualPos = Math.max(r.start(), r.end() - 1); }
            else visualPos = Math.min(((Motion) m).pos(), Math.max(0, text.length() - 1));
            showVisual();
            }
         }
      }


   private Range visualRange(String text)
      {
      // Charwise selection is inclusive of both ends, hence b + 1.
      int a = Math.min(visualAnchor, visualPos), b = Math.max(visualAnchor, visualPos);
      if (mode == Mode.VISUAL_LINE) return linesBetween(text, a, b);

      return new Range(a, Math.min(b + 1, text.length()), false);
      }


/// Remember the current selected line range for Ex commands such as `:s`.
   private void rememberVisualLines(String text)
      {
      lastVisualStartLine = lineOf(text, Math.min(visualAnchor, visualPos));
      lastVisualEndLine = lineOf(text, Math.max(visualAnchor, visualPos));
      }

   private void showVisual()
      {
      clearVisualHighlight();
      var r = visualRange(text());
      try
         {
         // Used when the look and feel supplies no selection color.
         Color sel = t.getSelectionColor() != null ? t.getSelectionColor() : new Color(0xB4C8F0);
         visualTag = t.getHighlighter().addHighlight(r.start(), r.end(),
            new DefaultHighlighter.DefaultHighlightPainter(sel));
         }
      catch (BadLocationException e) {}

      // The caret sits on the active end of the selection.
      t.setCaretPosition(Math.min(visualPos, text().length()));
      }


   private void exitVisual()
      {
      clearVisual();
      setMode(Mode.NORMAL);
      setCaretNormal(visualPos);
      updateStatus();
      }

   private void clearVisual() { clearVisualHighlight(); }

   private void clearVisualHighlight()
      {
      if (visualTag != null) { t.getHighlighter().removeHighlight(visualTag); visualTag = null; }
      }


// ---- insert mode ----------------------------------------------------------

/// Position the caret and start an insert session recorded for dot-repeat.
   private void enterInsertAt(int pos, String keys)
      {
      t.setCaretPosition(Math.min(pos, text().length()));
      enterInsert(keys);
      }


/// Record a fresh insert session for dot-repeat and switch to Insert mode.
   private void enterInsert(String keys)
      {
      insertCmd = keys;
      inserted.setLength(0);
      insertStart = t.getCaretPosition();
      setMode(Mode.INSERT);
      }


   private void leaveInsert()
      {
      // For example, "cw" followed by typing "bar" records "cwbar" plus ESC. Dot-repeat feeds that
      // string back through the same path.
      // An empty command (Visual c or s) is not repeatable, and its typed text must not become one.
      if (!replaying && insertCmd != null && !insertCmd.isEmpty()) lastChange = insertCmd + inserted + ESC;
      insertCmd = null;
      setMode(Mode.NORMAL);
      // The group is closed only now, so the command that entered Insert mode and the text typed
      // afterwards form a single undo step.
      endGroup();

      // Vim steps the caret back when leaving insert mode.
      var text = text();
      int pos = t.getCaretPosition();
      // On an empty line, or at column 0, the caret does not move.
      if (pos > lineStart(text, pos)) pos--;
      setCaretNormal(pos);
      updateStatus();
      }


/// Record what an insert session types, for dot-repeat.
   private final DocumentListener insertRecorder = new DocumentListener()
      {
      public void insertUpdate(DocumentEvent e)
         {
         if (mode != Mode.INSERT || replaying) return;
         int rel = e.getOffset() - insertStart;
         // Insertions outside the recorded span, such as before the session start or past its end,
         // are not recorded.
         if (rel < 0 || rel > inserted.length()) return;
         try { inserted.insert(rel, e.getDocument().getText(e.getOffset(), e.getLength())); }
         catch (BadLocationException ex) { /* best-effort recording */ }
         }

      public void removeUpdate(DocumentEvent e)
         {
         if (mode != Mode.INSERT || replaying) return;
         int rel = e.getOffset() - insertStart;
         // Removals before the session start just shift where recording began.
         if (rel < 0) { insertStart = Math.max(0, insertStart - e.getLength()); return; }
         int end = Math.min(inserted.length(), rel + e.getLength());
         if (rel < end) inserted.delete(rel, end);
         }

      public void changedUpdate(DocumentEvent e) { }
      };


// ---- command line (: / ?) -------------------------------------------------

/// Show a command/search prompt in the status line.
   private void startCmdline(char prefix)
      {
      cmdPrefix = prefix;
      cmdline.setLength(0);
      setMode(Mode.CMDLINE);
      updateStatus();
      }


/// Execute the pending Ex command as one undoable editor action.
   private void runCmdline()
      {
      var cmd = cmdline.toString();
      char pre = cmdPrefix;
      // Normal mode is set before the command runs, so its caret moves clamp to line content.
      setMode(Mode.NORMAL);

      // Every edit the command makes lands in one undo step.
      beginGroup();
      try
         {
         if (pre == '/' || pre == '?')
            {
            // An empty "/" or "?" repeats the last pattern, in the new direction.
            if (!cmd.isEmpty()) lastSearch = cmd;
            lastSearchForward = pre == '/';
            searchNext(lastSearchForward, 1, t.getCaretPosition(), false);
            }
         else ex(cmd.trim());
         }
      finally
         {
         // Without this close, the open group would swallow later edits.
         endGroup();
         }

      updateStatus();
      }


   /**
    * Group 1 is the optional range (%, '<,'>, ., $, N, N,M or N,$). Group 2 is the pattern, group
    * 3 the replacement and group 4 the flags g/i. A "\/" in the pattern or replacement stands for
    * a literal slash.
    */
   private static final Pattern SUBST =
      Pattern.compile("(%|'<,'>|\\.|\\$|\\d+(?:,(?:\\d+|\\$))?)?s/((?:\\\\/|[^/])*)/((?:\\\\/|[^/])*)(?:/([gi]*))?");

// ---- Ex commands ----------------------------------------------------------

/// Dispatch the Ex command subset that can operate on this editor model.
   private void ex(String cmd)
      {
      if (cmd.isEmpty()) return;
      var text = text();

      if (cmd.matches("\\d+") || cmd.equals("$"))
         {
         // ":0" and ":1" both go to the first line; numbers past the end go to the last line.
         int line = cmd.equals("$") ? lineCount(text) - 1
               : Math.max(0, Math.min(Integer.parseInt(cmd), lineCount(text)) - 1);
         setCaretNormal(firstNonBlank(text, lineStartOf(text, line)));
         return;
         }

      var m = SUBST.matcher(cmd);
      if (m.matches())
         {
         // "\/" is unescaped to a plain slash before the pattern is compiled.
         substitute(text, m.group(1), m.group(2).replace("\\/", "/"),
                    m.group(3).replace("\\/", "/"), m.group(4) == null ? "" : m.group(4));
         return;
         }

      // There is no search highlighting to clear; accept the command silently.
      if (cmd.equals("noh") || cmd.equals("nohlsearch")) return;

      // Everything past the built-ins belongs to the host: it sees the raw
      // command line and may claim it.
      if (!host.ex(cmd)) message = "E492: Not an editor command: " + cmd;
      }


   private void substitute(String text, String range, String pat, String rep, String flags)
      {
      int cur = lineOf(text, t.getCaretPosition());
      int from = cur, to = cur, last = lineCount(text) - 1;

      if (range != null)
         switch (range)
            {
            case "%" -> { from = 0; to = last; }
            case "." -> {}
            case "$" -> { from = to = last; }
            case "'<,'>" ->
               {
               // E20 is reported until a visual selection has been used with ':' or an operator.
               if (lastVisualStartLine < 0) { message = "E20: Mark not set"; return; }
               from = lastVisualStartLine; to = Math.min(lastVisualEndLine, last);
               }
            default ->
               {
               var parts = range.split(",");
               // Ex line numbers count from 1; the model's lines count from 0.
               from = Integer.parseInt(parts[0]) - 1;
               to = parts.length > 1 ? (parts[1].equals("$") ? last : Integer.parseInt(parts[1]) - 1) : from;
               }
            }

      if (pat.isEmpty())
         {
         if (lastSearch == null) { message = "E35: No previous regular expression"; return; }
         pat = lastSearch;
         }

      Pattern p;
      try { p = Pattern.compile(pat, flags.contains("i") ? Pattern.CASE_INSENSITIVE : 0); }
      catch (PatternSyntaxException e) { message = "E486: Bad pattern: " + pat; return; }

      lastSearch = pat;
      // Escape a literal "$" and turn Vim's & and \N into Java's $0 and $N.
      String javaRep =
         rep.replace("$", "\\$").replaceAll("(?<!\\\\)&", "\\$0").replaceAll("\\\\(\\d)", "\\$$1");
      from = Math.max(0, from); to = Math.min(to, last);
      if (from > to) return;

      int s = lineStartOf(text, from), e = lineEnd(text, lineStartOf(text, to));
      var out = new StringBuilder();
      int changed = 0;
      // The -1 limit keeps trailing empty lines, so rejoining the pieces reproduces the range
      // exactly.
      var lines = text.substring(s, e).split("\n", -1);
      for (int i = 0; i < lines.length; i++)
         {
         var mm = p.matcher(lines[i]);
         // Matching is done line by line, so a pattern never spans a newline.
         var nl = flags.contains("g") ? mm.replaceAll(javaRep) : mm.replaceFirst(javaRep);
         if (!nl.equals(lines[i])) changed++;
         out.append(i == 0 ? "" : "\n").append(nl);
         }

      if (changed == 0) { message = "E486: Pattern not found: " + pat; return; }

      try { replace(s, e, out.toString()); } catch (BadLocationException ex) { return; }
      // The caret goes to the first non-blank character of the range's last line.
      setCaretNormal(firstNonBlank(text(), lineStartOf(text(), to)));
      message = changed + " line" + (changed == 1 ? "" : "s") + " changed";
      }


// ---- search, registers, undo ----------------------------------------------

/// Search for the next match and move the caret to its start.
   private void searchNext(boolean forward, int count, int pos, boolean bad)
      {
      if (lastSearch == null) { message = "E35: No previous regular expression"; return; }
      int q = searchFrom(text(), pos, forward, count);
      if (q < 0)
         {
         message = "E486: Pattern not found: " + lastSearch;
         if (bad && !replaying) UIManager.getLookAndFeel().provideErrorFeedback(t);
         return;
         }
      setCaretNormal(q);
      }


   private int searchFrom(String text, int pos, boolean forward, int count)
      {
      if (lastSearch == null) return -1;
      Pattern p;
      try { p = Pattern.compile(lastSearch); }
      catch (PatternSyntaxException e) { p = Pattern.compile(Pattern.quote(lastSearch)); }
      var m = p.matcher(text);

      int q = pos;
      for (int i = 0; i < count; i++)
         {
         int found = -1;
         if (forward)
            {
            // Starting one past q skips a match at the caret itself. Failing that, the search
            // wraps to the start of the text.
            if (m.find(Math.min(q + 1, text.length()))) found = m.start();
            else if (m.find(0)) found = m.start();  // wrap
            }
         else
            {
            int lastBefore = -1, lastAny = -1; m.reset();
            while (m.find())
               {
               if (m.start() < q) lastBefore = m.start();
               lastAny = m.start();
               // This stops the scan once an empty match reaches the end of the text.
               if (m.end() == m.start() && m.end() >= text.length()) break;
               }
            // The backward search takes the last match before q, or, when there is none, wraps to
            // the last match in the text.
            found = lastBefore >= 0 ? lastBefore : lastAny;
            }

         if (found < 0) return -1;
         q = found;
         }

      return q;
      }


/// Paste from the selected register after or before the caret.
   private void put(int count, boolean after, Character reg) throws BadLocationException
      {
      var s = regText(reg);
      var lines = regLines(reg);
      // Putting from an empty register is an error.
      if (s.isEmpty()) throw new Bad();

      var text = text();
      int pos = Math.min(t.getCaretPosition(), text.length());

      if (lines && multiline)
         {
         var block = s.repeat(count);
         if (!block.endsWith("\n")) block += "\n";

         int le = lineEnd(text, pos);
         // Putting after the last line when the text has no trailing newline moves the newline to
         // the front. The text then neither gains a trailing newline nor loses the block's last
         // line.
         if (after && le >= text.length())
            {
            insert(text.length(), "\n" + block.substring(0, block.length() - 1));
            // The old text's length + 1 is the start of the new line in the new text.
            setCaretNormal(firstNonBlank(text(), text.length() + 1));
            }
         else
            {
            int at = after ? le + 1 : lineStart(text, pos);
            insert(at, block);
            setCaretNormal(firstNonBlank(text(), at));
            }
         }
      else
         {
         // Charwise put; linewise text in a single-line field is flattened
         // onto one line.
         var chunk = (lines ? s.replace("\n", " ").strip() : s).repeat(count);
         // p inserts after the caret character, except on an empty line or at the line end.
         int at = after && pos < lineEnd(text, pos) ? pos + 1 : pos;
         insert(at, chunk);
         // The caret ends on the last pasted character.
         setCaretNormal(at + chunk.length() - 1);
         }
      }


/// Join the current and following lines, collapsing the boundary whitespace.
   private void join(int lines) throws BadLocationException
      {
      if (!multiline) throw new Bad();
      for (int i = 1; i < lines; i++)
         {
         var text = text();
         int pos = t.getCaretPosition();
         int le = lineEnd(text, pos);
         // Only a first join with no next line is an error; later steps just stop.
         if (le >= text.length())
            {
            if (i == 1) throw new Bad();
            break;
            }

         int ns = le + 1;
         while (ns < text.length() && (text.charAt(ns) == ' ' || text.charAt(ns) == '\t')) ns++;
         int te = le;
         while (te > lineStart(text, pos) && (text.charAt(te - 1) == ' ' || text.charAt(te - 1) == '\t')) te--;

         // No space is added when the next line is empty, starts with ')', or the current line is
         // all blanks.
         boolean noSpace = ns >= text.length() || text.charAt(ns) == '\n'
               || text.charAt(ns) == ')' || te == lineStart(text, pos);
         replace(te, ns, noSpace ? "" : " ");
         // The caret stays at the join point, so the next step joins the following line onto this
         // one.
         t.setCaretPosition(te);
         }

      setCaretNormal(t.getCaretPosition());
      }


/// Indent or dedent whole lines within a computed range.
   private void shift(Range r, boolean right) throws BadLocationException
      {
      var text = text();
      int first = lineOf(text, r.start());
      int last = lineOf(text, Math.max(r.start(), r.end() - 1));
      int count = last - first + 1;

      for (int line = first; line <= last; line++)
         {
         // Each line is re-read because earlier edits shift the offsets.
         var nt = text();  // re-read: edits shift offsets
         int s = lineStartOf(nt, line), e = lineEnd(nt, s);
         if (right)
            {
            // Vim leaves blank lines alone when shifting.
            if (e > s) insert(s, " ".repeat(SHIFT_WIDTH));
            }
         else
            {
            int n = 0;
            while (n < SHIFT_WIDTH && s + n < e && nt.charAt(s + n) == ' ') n++;
            if (n == 0 && s < e && nt.charAt(s) == '\t') n = 1;   // a tab is one whole level
            if (n > 0) remove(s, n);
            }
         }

      var nt = text();
      setCaretNormal(firstNonBlank(nt, lineStartOf(nt, first)));
      if (count > 2) message = count + " lines " + (right ? ">" : "<") + "ed 1 time";
      }


/// Undo one recorded group and move the caret to the new document position.
   private void undoOnce()
      {
      // The open group is closed first, so the edits of the action in progress can be undone too.
      endGroup();
      if (undo.canUndo()) { undo.undo(); setCaretNormal(t.getCaretPosition()); }
      else message = "Already at oldest change";
      }


   private void redo()
      {
      if (undo.canRedo()) { undo.redo(); setCaretNormal(t.getCaretPosition()); }
      else message = "Already at newest change";
      }


/// Replay the previous change through this controller's normal edit path.
   private void repeatLastChange()
      {
      // A '.' while replaying is rejected, so the recorded keys cannot repeat themselves.
      if (lastChange.isEmpty() || replaying) throw new Bad();

      // Feed the recorded keys through the same grammar from the current
      // position, counts included.
      var keys = lastChange;
      replaying = true;
      try
         {
         pending.setLength(0);
         // Replay calls normal() directly, not feed(), so the whole repeat lands in the single
         // group opened by the '.' key.
         for (char ch : keys.toCharArray())
            if (mode == Mode.INSERT)
               if (ch == ESC) leaveInsert(); else t.replaceSelection(String.valueOf(ch));
            else
               {
               pending.append(ch);
               try { normal(pending.toString()); pending.setLength(0); }
               catch (Incomplete need) {}
               catch (BadLocationException | Bad bad) { pending.setLength(0); break; }
               }

         // A recording that ends inside Insert mode is still closed, so the repeat never leaves
         // the editor in Insert mode.
         if (mode == Mode.INSERT) leaveInsert();
         }
      finally { replaying = false; pending.setLength(0); }
      }


   private void store(Character reg, String s, boolean lines, boolean delete)
      {
      if (reg != null && (reg == '+' || reg == '*'))
         {
         // The + and * registers write through to the system clipboard.
         try { Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(s), null); }
         catch (Exception e) { /* clipboard unavailable */ }
         }

      char key = reg == null ? '"' : Character.toLowerCase(reg);
      // An uppercase register appends: "Ayw adds the word to register a.
      if (reg != null && Character.isUpperCase(reg)) s = registers.getOrDefault(key, "") + s;

      registers.put(key, s); registerLines.put(key, lines);
      // Every write to a named register also updates the unnamed one, so a plain p sees it.
      if (key != '"') { registers.put('"', s); registerLines.put('"', lines); }

      if (!delete) { registers.put('0', s); registerLines.put('0', lines); }
      }


   private String regText(Character reg)
      {
      if (reg != null && (reg == '+' || reg == '*'))
         {
         try
            {
            var o = Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
            return o == null ? "" : o.toString();
            }
         catch (Exception e) { return ""; }
         }

      return registers.getOrDefault(reg == null ? '"' : Character.toLowerCase(reg), "");
      }


   private boolean regLines(Character reg)
      {
      // Clipboard text counts as linewise when it ends in a newline.
      if (reg != null && (reg == '+' || reg == '*')) return regText(reg).endsWith("\n");
      return registerLines.getOrDefault(reg == null ? '"' : Character.toLowerCase(reg), false);
      }


/// Bridge document undo events into the current undo group or history.
   private void undoableEdit(UndoableEditEvent e)
      {
      // With Vim enabled, edits go to the open group or the history unless
      // withoutUndo is active; with Vim disabled every edit is recorded.
      if (recordUndo && enabled)
         {
         if (group != null) group.addEdit(e.getEdit());
         else undo.addEdit(e.getEdit());
         }
      else if (!enabled) undo.addEdit(e.getEdit());
      }


// ---- edit groups (one group == one undo unit) -----------------------------

   private static final class Group extends CompoundEdit
      {
      boolean isEmpty() { return edits.isEmpty(); }
      }

/// Open a compound-edit group for a Vim action.
   private void beginGroup() { if (group == null) group = new Group(); }


/// Close the open compound-edit group and add it to undo history.
   private void endGroup()
      {
      if (group == null) return;
      var g = group;
      group = null;
      g.end();
      // Empty groups are not added, so u never uses up a step that changed nothing.
      if (!g.isEmpty()) undo.addEdit(g);
      }


// ---- document helpers -----------------------------------------------------

   private String text()
      {
      try { var d = t.getDocument(); return d.getText(0, d.getLength()); }
      catch (BadLocationException e) { return ""; }
      }


   private void insert(int at, String s) throws BadLocationException { t.getDocument().insertString(at, s, null); }
   private void remove(int at, int len) throws BadLocationException { if (len > 0) t.getDocument().remove(at, len); }


/// Replace a model range through AbstractDocument's atomic path when possible.
   private void replace(int start, int end, String s) throws BadLocationException
      {
      var d = t.getDocument();
      // AbstractDocument replaces in one call; other documents get a remove followed by an insert.
      if (d instanceof AbstractDocument ad) ad.replace(start, end - start, s, null);
      else { d.remove(start, end - start); d.insertString(start, s, null); }
      }


/// Place the caret, keeping it off the line end outside Insert mode.
   private void setCaretNormal(int pos)
      {
      var text = text();
      pos = Math.max(0, Math.min(pos, text.length()));

      if (mode != Mode.INSERT)  // Normal caret sits on real line content only
         {
         int ls = lineStart(text, pos), le = lineEnd(text, pos);
         // On a nonempty line the caret moves from the line end back to the last character. On an
         // empty line it stays at the line start.
         if (pos >= le && le > ls) pos = le - 1;
         }

      t.setCaretPosition(pos);
      }


   /// Mouse clicks and other caret moves can leave the Normal-mode caret on
   /// the end of a nonempty line; step it back onto the last character.
   private void clampCaret(CaretEvent e)
      {
      // Only a plain Normal-mode caret is clamped; selections are left alone.
      if (!enabled || mode != Mode.NORMAL || e.getDot() != e.getMark()) return;

      var text = text();
      int pos = e.getDot();
      if (pos <= 0 || pos > text.length() || pos != lineEnd(text, pos) || pos <= lineStart(text, pos)) return;

      // The move is deferred. It is made only if the caret and the mode are still the same when it
      // runs.
      SwingUtilities.invokeLater(() ->
         {
         if (t.getCaretPosition() == pos && mode == Mode.NORMAL) t.setCaretPosition(pos - 1);
         });
      }


// ---- line/word structure --------------------------------------------------

   static int lineStart(String s, int pos)
      {
      // A newline at pos belongs to the line it ends. For example, with "ab\ncd", pos 2 gives 0
      // and pos 3 gives 3; pos 0 gives 0.
      int i = s.lastIndexOf('\n', Math.min(pos, s.length()) - 1);
      return i + 1;
      }


   static int lineEnd(String s, int pos)
      {
      // This returns the offset of the line's newline, or the text length on the last line.
      int i = s.indexOf('\n', pos);
      return i < 0 ? s.length() : i;
      }


   static int lineOf(String s, int pos)
      {
      int n = 0;
      for (int i = 0; i < Math.min(pos, s.length()); i++) if (s.charAt(i) == '\n') n++;
      return n;
      }


   static int lineCount(String s)
      {
      int n = 1;  // a buffer ending in '\n' has that empty final line
      for (int i = 0; i < s.length(); i++) if (s.charAt(i) == '\n') n++;
      return n;
      }


   static int lineStartOf(String s, int line)
      {
      int pos = 0;
      for (int i = 0; i < line; i++)
         {
         int nl = s.indexOf('\n', pos);
         // Asking for a line past the end yields the start of the last line.
         if (nl < 0) return pos;
         pos = nl + 1;
         }

      return pos;
      }


   private static int firstNonBlank(String s, int ls)
      {
      int i = ls;
      while (i < s.length() && (s.charAt(i) == ' ' || s.charAt(i) == '\t')) i++;
      return i;
      }


/// Return the leading whitespace of the line starting at [ls].
   private static String indentOf(String s, int ls) { return s.substring(ls, firstNonBlank(s, ls)); }


/// Expand from a position to whole lines for `dd`-style linewise operators.
   private Range lineRange(String text, int pos, int count)
      {
      int first = lineOf(text, pos);
      int last = Math.min(first + count - 1, lineCount(text) - 1);
      return linesBetween(text, pos, lineStartOf(text, last));
      }


/// Convert two offsets to the lines covered, including the final newline.
   private static Range linesBetween(String text, int a, int b)
      {
      int s = lineStart(text, a);
      int e = lineEnd(text, b);
      // The range covers the final newline, except when the last line has none.
      return new Range(s, Math.min(e + 1, text.length()), true);
      }


   // 0 blank, 1 word char, 2 punctuation (WORDs treat both as 1)
   private static int cls(char c, boolean big)
      {
      if (Character.isWhitespace(c)) return 0;
      if (big) return 1;
      // Letters, digits and '_' are word characters; any other non-blank character is punctuation.
      return Character.isLetterOrDigit(c) || c == '_' ? 1 : 2;
      }


/// Find the next word start, treating blank-line boundaries as word boundaries.
   private static int wordForward(String s, int pos, boolean big)
      {
      int n = s.length();
      if (pos >= n) return n;

      int c = cls(s.charAt(pos), big), i = pos;
      if (c != 0) while (i < n && cls(s.charAt(i), big) == c) i++;

      while (i < n && cls(s.charAt(i), big) == 0)
         {
         // An empty line is a word (Vim's default 'w' stops there), so a
         // boundary at its start is reachable from the line above.
         if (s.charAt(i) == '\n' && i + 1 < n && s.charAt(i + 1) == '\n') return i + 1;
         i++;
         }

      return i;
      }


   private static int wordBackward(String s, int pos, boolean big)
      {
      int i = pos - 1;
      while (i > 0 && cls(s.charAt(i), big) == 0) i--;
      // Reaching the text start returns 0, even when that is whitespace.
      if (i <= 0) return 0;

      int c = cls(s.charAt(i), big);
      while (i > 0 && cls(s.charAt(i - 1), big) == c) i--;

      return i;
      }


   private static int wordEnd(String s, int pos, boolean big)
      {
      int n = s.length();
      int i = pos + 1;
      while (i < n && cls(s.charAt(i), big) == 0) i++;
      // Running off the end lands on the last character, or on 0 for empty text.
      if (i >= n) return Math.max(0, n - 1);

      int c = cls(s.charAt(i), big);
      while (i + 1 < n && cls(s.charAt(i + 1), big) == c) i++;

      return i;
      }


/// True when pos is already the last character of its Vim word.
/// cw/cW on a word character behaves like ce/cE (Vim's documented quirk).
   private static boolean atWordEnd(String s, int pos, boolean big)
      {
      if (pos + 1 >= s.length()) return true;
      int c = cls(s.charAt(pos), big);
      return c != 0 && cls(s.charAt(pos + 1), big) != c;
   }


   private static int wordEndBackward(String s, int pos, boolean big)
      {
      int i = pos >= s.length() ? s.length() - 1 : pos;
      if (i <= 0) return 0;

      int c = cls(s.charAt(i), big);
      while (i > 0 && c != 0 && cls(s.charAt(i - 1), big) == c) i--;
      // Now in the previous word (or whitespace): move to that word's end.
      i--;
      while (i > 0 && cls(s.charAt(i), big) == 0) i--;

      return Math.max(0, i);
      }


/// Move to the blank line past the next or previous paragraph, or to the
/// start or end of the text when there is none.
   private static int paragraph(String s, int pos, boolean forward)
      {
      int line = lineOf(s, pos), lines = lineCount(s);
      int step = forward ? 1 : -1;
      int l = line + step;
      // Skip blank lines, then the paragraph, landing on the empty boundary.
      while (l >= 0 && l < lines && isBlankLine(s, l)) l += step;
      while (l >= 0 && l < lines && !isBlankLine(s, l)) l += step;

      // Running past the first or last line lands on the start or end of the text.
      if (l < 0) return 0;
      if (l >= lines) return s.length();
      return lineStartOf(s, l);
      }


   private static boolean isBlankLine(String s, int line)
      {
      int st = lineStartOf(s, line);
      return s.substring(st, lineEnd(s, st)).isBlank();
      }


/// Find the bracket matching the first ()[]{} at or after pos on its line,
/// counting nesting.
   private static int matchBracket(String s, int pos)
      {
      int le = lineEnd(s, pos);
      int i = pos;
      while (i < le && "()[]{}".indexOf(s.charAt(i)) < 0) i++;
      if (i >= le) throw new Bad();  // no bracket on the rest of the line
      char c = s.charAt(i);
      int k = "()[]{}".indexOf(c);
      // The index k pairs the brackets: an even k is an opening bracket and scans forward, an odd
      // k a closing one and scans backward.
      char open = "([{".charAt(k / 2), close = ")]}".charAt(k / 2);

      int depth = 0;
      if (k % 2 == 0)
         for (int j = i; j < s.length(); j++)
            {
            if (s.charAt(j) == open) depth++;
            else if (s.charAt(j) == close && --depth == 0) return j;
            }
      else
         for (int j = i; j >= 0; j--)
            {
            if (s.charAt(j) == close) depth++;
            else if (s.charAt(j) == open && --depth == 0) return j;
            }

      throw new Bad();
      }


   /// The word under or immediately after [pos], for * and #.
   private static String wordAt(String s, int pos)
      {
      // On a non-word character, * searches the next word to the right of
      // the cursor on the line (Vim's documented behaviour).
      int i = pos;
      // On a non-word character, the scan looks right for a word, but only up to the end of the
      // line.
      if (i >= s.length() || cls(s.charAt(i), false) != 1)
         {
         while (i < s.length() && s.charAt(i) != '\n' && cls(s.charAt(i), false) != 1) i++;
         if (i >= s.length() || cls(s.charAt(i), false) != 1) return null;
         pos = i;
         }

      int a = pos, b = pos;
      while (a > 0 && cls(s.charAt(a - 1), false) == 1) a--;
      while (b < s.length() && cls(s.charAt(b), false) == 1) b++;
      return s.substring(a, b);
      }


   private static String toggleCase(String s)
      {
      var sb = new StringBuilder(s.length());
      for (char c : s.toCharArray()) sb.append(Character.isUpperCase(c) ? Character.toLowerCase(c) : Character.toUpperCase(c));
      return sb.toString();
      }


// ---- mode and display -----------------------------------------------------

   private void setMode(Mode m)
      {
      mode = m;
      // The block caret shows only in Normal and Visual mode, and only while Vim handling is
      // enabled.
      caret.block = enabled && m != Mode.INSERT && m != Mode.CMDLINE;
      t.repaint();
      updateStatus();
      }


/// Render mode, pending keys and latest message into one host status string.
   private void updateStatus()
      {
      if (!enabled) return;
      String s = switch (mode)
         {
         case NORMAL -> message.isEmpty() ? "NORMAL" : message;
         case INSERT -> "-- INSERT --";
         case VISUAL -> "-- VISUAL --";
         case VISUAL_LINE -> "-- VISUAL LINE --";
         case CMDLINE -> cmdPrefix + cmdline.toString();
         };

      if (mode != Mode.CMDLINE && !pending.isEmpty()) s += "    " + pending;
      if (mode != Mode.CMDLINE && mode != Mode.NORMAL && !message.isEmpty()) s += "    " + message;
      // In Normal mode a message replaces the banner; any pending keys follow it.
      if (mode == Mode.NORMAL && !message.isEmpty() && !pending.isEmpty()) s = message + "    " + pending;
      host.status(s);
      }


// ---- key-string parser ----------------------------------------------------

   private static final class KeyParser
      {
      final String s; int i;
      KeyParser(String s) { this.s = s; }

      /**
       * Running out of keys means more input may still complete the sequence. feed() catches this
       * and keeps the pending keys.
       */
      char next() { if (i >= s.length()) throw new Incomplete(); return s.charAt(i++); }
      /**
       * Returns 0 at the end of the keys, which never equals an operator or '"', so the optional
       * parts are skipped.
       */
      char peek() { return i < s.length() ? s.charAt(i) : 0; }
      /**
       * Steps back exactly one next(), so motion() can re-read the character that the command
       * switch did not claim.
       */
      void back() { i--; }

      int count()
         {
         int start = i, n = 0;
         // A leading '0' is not a count digit, so a bare "0" reaches the motion switch as "line
         // start". A zero after another digit still counts: "10j" yields 10, while "0" yields 0
         // and leaves the index where it was.
         while (i < s.length() && Character.isDigit(s.charAt(i)) && !(i == start && s.charAt(i) == '0'))
            { n = n * 10 + (s.charAt(i) - '0'); i++; }
         return n;
         }
      }


// ---- caret ----------------------------------------------------------------

/// Java's caret paints only the thin I-beam; Vim's Normal mode shows a block
/// over the current character.  Swap between the two without losing any
/// DefaultCaret behaviour (blinking, selection tracking, scroll reveal).
   static final class VimCaret extends DefaultCaret
      {
      boolean block = true;

/// Route painting between Swing's line caret and Vim's character block.
      @Override
      public void paint(Graphics g)
         {
         if (!block) { super.paint(g); return; }

         var c = getComponent();
         if (c == null || !isVisible()) return;
         try
            {
            // The caret's model position is converted to view coordinates; the block starts at
            // that rectangle.
            var r = c.modelToView2D(getDot()).getBounds();
            var fm = c.getFontMetrics(c.getFont());
            int w = fm.charWidth('m');
            // At a character cell, cover that character as Vim's block does;
            // at line ends and tabs use the width of 'm'.
            if (getDot() < c.getDocument().getLength())
               {
               char ch = c.getDocument().getText(getDot(), 1).charAt(0);
               if (ch != '\n' && ch != '\t') w = Math.max(2, fm.charWidth(ch));
               }
            g.setColor(c.getCaretColor());
            // XOR painting with the background inverts the character under the block, so it stays
            // readable.
            g.setXORMode(c.getBackground());  // inverts whatever it covers
            g.fillRect(r.x, r.y, w, r.height);
            g.setPaintMode();
            }
         catch (BadLocationException e) { /* caret damaged mid-edit */ }
         }


/// Request repainting of Vim's current character-cell caret rectangle.
      @Override
      protected synchronized void damage(Rectangle r)
         {
         if (r == null) return;
         // In block mode the cell is wider than Swing's line caret, so widen
         // the damaged area before repainting.
         var c = getComponent();
         x = r.x; y = r.y; height = r.height;
         width = c == null ? 24 : Math.max(24, c.getFontMetrics(c.getFont()).getMaxAdvance());
         repaint();
         }
      }
   }
