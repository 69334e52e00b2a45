/*
 * Provides the editing surface for one flowchart, holding `Block` components at absolute
 * positions, a list of those blocks and a selection set, with edges stored in each block's `next`
 * array and gathered as `Link` records for painting and hit-testing. Mouse presses go first to
 * middle-button panning, then to the connection popup, then to rubber-band selection, while the
 * wheel either zooms or is re-sent to the enclosing scroll pane. Zoom is the factor from model to
 * pixel coordinates: blocks apply it themselves, `blockMoved` scales the preferred size, and
 * `paintComponent` scales the graphics so curves are built in model units. When the canvas edits a
 * method body, adding, removing or editing an EXIT block asks the library to resync. The `locked`
 * flag stops most editing entry points: deleting, grouping, editing, menus, popups and drops.
 */
package evia.paradigma;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.geom.CubicCurve2D;
import java.awt.geom.Path2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;

/** The drawing surface: blocks, selection, rubber band, drag-and-drop, running markers, zoom and panning. */
public final class FlowCanvas extends JPanel {
    /**
     * Shared library used for resyncing, unique names, lookups by id, source views and opening
     * class editors.
     */
    final Library lib;
    /**
     * Being non-null switches `allows` and `changed` to method-body behaviour through `isBody`.
     */
    final Method owner; //the method being edited within the class, or null for the main program

    /**
     * One outgoing edge, where `port` is the index into `from.next` that holds `to`.
     */
    record Link(Block from, int port, Block to) {}

    /**
     * Blocks in insertion order, which is also the order links are listed and hit-tested; every
     * entry is also a child component, so both must be changed together.
     */
    private final List<Block> blocks = new ArrayList<>();
    /**
     * Insertion-ordered and duplicate-free; every member also has `setSelected(true)`, and the
     * methods below keep that flag in step with the set.
     */
    private final Set<Block> selection = new LinkedHashSet<>();
    /**
     * Kept one above the highest id ever added, so adding id 7 explicitly makes the next default
     * block id 8.
     */
    private int nextId = 1;
    /**
     * The single block marked as running, or null; `setActive` unmarks the previous one.
     */
    private Block active;
    private boolean locked;

    /**
     * State of a connection being dragged from an output port; `connPoint` is in model coordinates
     * and both are null when no drag is in progress.
     */
    private Block connFrom;
    private int connPort;
    private Point connPoint;

    /**
     * `bandStart` is the pixel where a left press began; `band` exists only once the mouse is
     * dragged, so a plain click selects nothing.
     */
    private Point bandStart;
    private Rectangle band;

    /**
     * Screen coordinates are used because the canvas itself moves under the pointer while panning;
     * `panView` is the viewport position at the press.
     */
    private Point panFrom;
    private Point panView;

    FlowCanvas(Library lib, Method owner) {
        // Null layout, so blocks are positioned only by `place`.
        super(null);
        this.lib = lib;
        this.owner = owner;
        setTransferHandler(new BlockDropHandler());
        setFocusable(true);
        setPreferredSize(new Dimension(1000, 800));

        MouseAdapter m = new MouseAdapter() {
            @Override public void mousePressed(MouseEvent e) {
                // Panning takes precedence, then a connection popup, and only then does the press
                // affect selection.
                requestFocusInWindow();
                if (panPress(e)) return;
                if (maybePopup(e)) return;
                // With Shift, Ctrl or Meta held, the band adds to the existing selection instead
                // of replacing it.
                if (!e.isShiftDown() && !e.isControlDown() && !e.isMetaDown()) clearSelection();
                if (SwingUtilities.isLeftMouseButton(e)) bandStart = e.getPoint();
            }
            @Override public void mouseDragged(MouseEvent e) {
                if (panDrag(e)) return;
                if (bandStart == null) return;
                // Rebuilt from the start point on every drag, so dragging up or left also yields a
                // positive-size rectangle.
                band = new Rectangle(bandStart);
                band.add(e.getPoint());
                repaint();
            }
            @Override public void mouseReleased(MouseEvent e) {
                if (panRelease(e)) return;
                if (band != null) {
                    // Uses intersects rather than contains, so partly covered blocks are selected;
                    // band and block bounds are both in pixels, so this holds at any zoom.
                    for (Block b : blocks) if (band.intersects(b.getBounds())) addToSelection(b);
                }
                band = null;
                bandStart = null;
                repaint();
                // The popup is also checked on release because some platforms report the popup
                // trigger only then.
                maybePopup(e);
            }
        };
        addMouseListener(m);
        addMouseMotionListener(m);

        addMouseWheelListener(this::wheel);

        // Delete and Backspace share one action name, so both keys run the same deletion.
        bindKey(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), "delete", this::deleteSelection);
        bindKey(KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, 0), "delete", this::deleteSelection);
        bindKey(KeyStroke.getKeyStroke(KeyEvent.VK_A, InputEvent.CTRL_DOWN_MASK), "selectAll", this::selectAll);
        bindKey(KeyStroke.getKeyStroke(KeyEvent.VK_G, InputEvent.CTRL_DOWN_MASK), "group", this::groupSelection);
    }

    /** Middle button starts panning the enclosing viewport. */
    boolean panPress(MouseEvent e) {
        if (!SwingUtilities.isMiddleMouseButton(e)) return false;
        JViewport vp = (JViewport) SwingUtilities.getAncestorOfClass(JViewport.class, this);
        // A middle press is still consumed when there is no viewport, but nothing pans.
        if (vp == null) return true;
        panFrom = e.getLocationOnScreen();
        panView = vp.getViewPosition();
        setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        return true;
    }

    boolean panDrag(MouseEvent e) {
        // With no pan in progress, middle-button drags are still reported as handled so they do
        // not reach band selection.
        if (panFrom == null) return SwingUtilities.isMiddleMouseButton(e);
        JViewport vp = (JViewport) SwingUtilities.getAncestorOfClass(JViewport.class, this);
        if (vp == null) return true;
        Point now = e.getLocationOnScreen();
        Dimension view = vp.getExtentSize();
        // Moving the mouse right drags the view left: view x 300 and a 50 px move give 250,
        // clamped to 0..(width - extent); if the canvas is narrower than the viewport, the clamp
        // ends at 0.
        int x = Math.max(0, Math.min(getWidth() - view.width, panView.x - (now.x - panFrom.x)));
        int y = Math.max(0, Math.min(getHeight() - view.height, panView.y - (now.y - panFrom.y)));
        vp.setViewPosition(new Point(x, y));
        return true;
    }

    boolean panRelease(MouseEvent e) {
        // Only a release that ends an active pan is consumed; otherwise band selection finishes
        // normally.
        if (panFrom == null) return false;
        panFrom = null;
        panView = null;
        setCursor(Cursor.getDefaultCursor());
        return true;
    }

    private void bindKey(KeyStroke ks, String name, Runnable r) {
        // `WHEN_IN_FOCUSED_WINDOW` lets these shortcuts fire while any component of the window has
        // focus, not only the canvas.
        getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(ks, name);
        getActionMap().put(name, new AbstractAction() {
            @Override public void actionPerformed(ActionEvent e) { r.run(); }
        });
    }

    boolean isBody() { return owner != null; }

    /**
     * START and END belong only to the main program, EXIT only to method bodies, and ENTER can
     * never be added through this check.
     */
    boolean allows(BlockType t) {
        return switch (t) {
            case START, END -> !isBody();
            case EXIT -> isBody();
            case ENTER -> false;
            default -> true;
        };
    }

    /**
     * Read-only view; changes must go through `addBlock`, `removeBlock` or `clear` so the child
     * components stay in step.
     */
    List<Block> getBlocks() { return Collections.unmodifiableList(blocks); }

    Block addBlock(BlockType type, int x, int y) {
        return addBlock(nextId, type, type.defaultCode, null, x, y);
    }
    /** Adds a block with the given code instead of the type's default. */
    Block addBlock(BlockType type, String code, BlockDef def, int x, int y) {
        return addBlock(nextId, type, code, def, x, y);
    }
    /** Drop a class instance on the canvas, running its default method. */
    Block addInstance(BlockDef def, int x, int y) {
        return addInstance(def, def.defaultMethod(), x, y);
    }
    /** Drop a class instance on the canvas running the given method. */
    Block addInstance(BlockDef def, Method m, int x, int y) {
        // Prefills the arguments with the method's parameter names, so params `a` and `b` give "a,
        // b"; with no method, the code is empty and no call is set.
        String args = m == null ? "" : String.join(", ", m.params);
        Block b = addBlock(nextId, BlockType.CUSTOM, args, def, x, y);
        if (m != null) b.setCall(m.name, "");
        return b;
    }
    /**
     * The explicit id lets callers recreate blocks with their stored ids while `nextId` still
     * advances past them.
     */
    Block addBlock(int id, BlockType type, String code, BlockDef def, int x, int y) {
        Block b = new Block(this, id, type, code, def);
        b.place(x, y);
        add(b);
        // Z-order 0 puts the new block on top of existing ones.
        setComponentZOrder(b, 0);
        blocks.add(b);
        nextId = Math.max(nextId, id + 1);
        // Grows the canvas if the new block lies near or past its edge.
        blockMoved();
        // An EXIT block in a method body changes what the library sees, so it resyncs.
        if (type == BlockType.EXIT) changed();
        return b;
    }

    void removeBlock(Block b) {
        // ENTER blocks cannot be removed; the user only hears a beep.
        if (b.type == BlockType.ENTER) { Toolkit.getDefaultToolkit().beep(); return; }
        // Clears every port that points at the removed block, so no link is left dangling.
        for (Block other : blocks)
            for (int i = 0; i < other.next.length; i++)
                if (other.next[i] == b) other.next[i] = null;
        blocks.remove(b);
        selection.remove(b);
        remove(b);
        if (active == b) active = null;
        repaint();
        if (b.type == BlockType.EXIT) changed();
    }

    /**
     * Overwrites whatever the port held, so each output port has at most one target.
     */
    void connect(Block from, int port, Block to) { from.next[port] = to; repaint(); }

    void clear() {
        blocks.clear();
        selection.clear();
        removeAll();
        active = null;
        // Restarting ids at 1 lets a reload reuse the stored ids; `blockMoved` then shrinks the
        // preferred size back to the 1000×800 minimum.
        nextId = 1;
        blockMoved();
    }

    boolean hasStart() { return blocks.stream().anyMatch(b -> b.type == BlockType.START); }

    /**
     * Links are listed block by block and port by port, which fixes the hit-test priority in
     * `linkAt`.
     */
    List<Link> links() {
        List<Link> out = new ArrayList<>();
        for (Block b : blocks)
            for (int i = 0; i < b.next.length; i++)
                if (b.next[i] != null) out.add(new Link(b, i, b.next[i]));
        return out;
    }

    /** A method body changed, so let the library resync. */
    void changed() { if (isBody()) lib.sync(); }

    Set<Block> selection() { return Collections.unmodifiableSet(selection); }

    /**
     * Replaces the selection with just `b`, or empties it when `b` is null.
     */
    void select(Block b) {
        clearSelection();
        if (b != null) addToSelection(b);
    }

    void addToSelection(Block b) {
        selection.add(b);
        b.setSelected(true);
    }

    void toggleSelect(Block b) {
        if (selection.remove(b)) b.setSelected(false);
        else addToSelection(b);
    }

    void clearSelection() {
        // Flags are cleared before the set is emptied so no block stays drawn as selected.
        for (Block b : selection) b.setSelected(false);
        selection.clear();
    }

    void selectAll() { for (Block b : blocks) addToSelection(b); }

    /**
     * Moves the selection but clamps the step so no selected block goes left of 0 or above 0: with
     * minX 15 and dx -40, dx becomes -15. With an empty selection the minima stay at `MAX_VALUE`
     * and nothing moves.
     */
    void moveSelectionBy(int dx, int dy) {
        int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE;
        for (Block b : selection) {
            minX = Math.min(minX, b.modelX());
            minY = Math.min(minY, b.modelY());
        }
        dx = Math.max(dx, -minX);
        dy = Math.max(dy, -minY);
        for (Block b : selection) b.place(b.modelX() + dx, b.modelY() + dy);
        blockMoved();
    }

    void deleteSelection() {
        if (locked) return;
        // Iterates over a copy because `removeBlock` removes each block from `selection` while the
        // loop runs.
        for (Block b : List.copyOf(selection)) removeBlock(b);
    }

    /** Move the selection into a new class. */
    void groupSelection() {
        if (locked || selection.isEmpty()) return;
        // Pre-filled with a library-unique suggestion; the cast is valid because no choice list is
        // given, so the result is typed text or null on cancel.
        String name = (String) JOptionPane.showInputDialog(this,
                "Name of the new class (" + selection.size() + " blocks will be moved into it):",
                "Group into class", JOptionPane.PLAIN_MESSAGE, null, null, lib.uniqueName("Group"));
        if (name == null) return;
        name = name.trim();
        // Blank names and names already in the library are refused before any block is moved.
        if (name.isEmpty() || lib.nameTaken(name, null)) {
            JOptionPane.showMessageDialog(this, Text.t("Choose a unique, non-empty name."),
                    "Group", JOptionPane.ERROR_MESSAGE);
            return;
        }
        try {
            // A refusal from the grouper is shown as a dialog instead of propagating.
            Grouper.group(this, selection, name);
        } catch (FlowException e) {
            JOptionPane.showMessageDialog(this, e.getMessage(),
                    "Cannot group", JOptionPane.ERROR_MESSAGE);
        }
    }

    void setActive(Block b) {
        if (active != null) active.setActive(false);
        active = b;
        if (b != null) {
            b.setActive(true);
            // Scrolls the viewport so the running block is visible.
            scrollRectToVisible(b.getBounds());
        }
    }

    void setError(Block b) {
        if (b != null) {
            // Error marks add up across calls; only `clearMarks` or a successful edit removes
            // them.
            b.setError(true);
            scrollRectToVisible(b.getBounds());
        }
    }

    void clearMarks() {
        setActive(null);
        for (Block b : blocks) b.setError(false);
    }

    void setLocked(boolean v) { locked = v; }
    boolean isLocked() { return locked; }

    /**
     * Computes the size in model units, at least 1000×800 and 200 beyond the farthest block edge,
     * then scales it by zoom: a block ending at x 1100 gives width 1300, which is 650 px at zoom
     * 0.5.
     */
    void blockMoved() {
        int w = 1000, h = 800;
        for (Block b : blocks) {
            Rectangle r = b.modelBounds();
            w = Math.max(w, r.x + r.width + 200);
            h = Math.max(h, r.y + r.height + 200);
        }
        setPreferredSize(new Dimension((int) Math.ceil(w * zoom),
                (int) Math.ceil(h * zoom)));
        revalidate();
        repaint();
    }

    /**
     * Pixels per model unit, kept within `MIN_ZOOM..MAX_ZOOM` by `setZoom`.
     */
    private double zoom = 1.0;
    static final double MIN_ZOOM = 0.25;
    static final double MAX_ZOOM = 3.0;

    /**
     * Run after every zoom change that actually happens, and not when `setZoom` returns early.
     */
    private final List<Runnable> zoomListeners = new ArrayList<>();
    double zoom() { return zoom; }
    void onZoom(Runnable r) { zoomListeners.add(r); }

    /** anchor is in panel coordinates; null = viewport centre. */
    void setZoom(double z, Point anchor) {
        // Values within 0.02 of 1 snap to exactly 1, so 0.99 becomes 1.0; an unchanged value
        // returns before blocks or listeners are touched.
        z = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, z));
        if (Math.abs(z - 1.0) < 0.02) z = 1.0;   // settle on 100%
        if (z == zoom) return;
        JViewport vp = (JViewport) SwingUtilities.getAncestorOfClass(JViewport.class, this);
        Rectangle view = getVisibleRect();
        if (anchor == null) anchor = new Point(view.x + view.width / 2, view.y + view.height / 2);
        // The anchor's offset inside the visible area, which is kept at the same screen spot after
        // zooming.
        Point onScreen = new Point(anchor.x - view.x, anchor.y - view.y);
        // Converted with the old zoom before it is replaced, so this is the model point that stays
        // under the anchor.
        double ax = anchor.x / zoom, ay = anchor.y / zoom;   // anchor in model coords
        zoom = z;
        for (Block b : blocks) b.applyZoom();
        blockMoved();                                        // resize + repaint
        if (vp != null) {
            // Sets the view size directly because `revalidate` only queues layout, and the
            // position computed next needs the new size.
            vp.setViewSize(getPreferredSize());
            Dimension size = getPreferredSize(), ext = vp.getExtentSize();
            // Anchor pixel 400 with view x 100 gives screen offset 300; zooming 1→2 makes ax 400
            // map to 800, so the view moves to 500.
            int vx = (int) Math.round(ax * zoom) - onScreen.x;
            int vy = (int) Math.round(ay * zoom) - onScreen.y;
            vx = Math.max(0, Math.min(vx, Math.max(0, size.width - ext.width)));
            vy = Math.max(0, Math.min(vy, Math.max(0, size.height - ext.height)));
            vp.setViewPosition(new Point(vx, vy));
        }
        // Iterates a copy so a listener can register another listener without disturbing the loop.
        for (Runnable r : List.copyOf(zoomListeners)) r.run();
    }

    /**
     * Steps of 1.25 are exact inverses, so zooming in then out returns to the same value.
     */
    void zoomIn() { setZoom(zoom * 1.25, null); }
    void zoomOut() { setZoom(zoom / 1.25, null); }
    void zoomReset() { setZoom(1.0, null); }

    /** Fit all blocks in the viewport, scaled but never past 100 %. */
    void zoomToFit() {
        if (blocks.isEmpty()) { zoomReset(); return; }
        Rectangle all = null;
        for (Block b : blocks) all = all == null ? b.modelBounds() : all.union(b.modelBounds());
        JViewport vp = (JViewport) SwingUtilities.getAncestorOfClass(JViewport.class, this);
        Dimension ext = vp != null ? vp.getExtentSize() : getVisibleRect().getSize();
        // Fits the area from the origin to the farthest block edge with a 40 px margin and never
        // above 1: an 800 px-wide viewport and a right edge at 1520 give 0.5.
        double z = Math.min(1.0, Math.min((ext.width - 40.0) / (all.x + all.width),
                (ext.height - 40.0) / (all.y + all.height)));
        setZoom(z, null);
        // Shows the origin, because the fit was computed from (0,0).
        if (vp != null) vp.setViewPosition(new Point(0, 0));
    }

    private void wheel(MouseWheelEvent e) {
        boolean ctrl = e.isControlDown() || e.isMetaDown();
        // When the setting makes the wheel zoom, a plain wheel zooms and Ctrl, Meta or Shift
        // scroll; otherwise only Ctrl or Meta zoom.
        boolean zoomGesture = Settings.wheelZooms() ? (!ctrl && !e.isShiftDown()) : ctrl;
        if (zoomGesture) {
            // One notch up (rotation -1) multiplies the zoom by 1.1, anchored at the pointer.
            setZoom(zoom * Math.pow(1.1, -e.getPreciseWheelRotation()), e.getPoint());
            return;
        }
        JScrollPane sp = (JScrollPane) SwingUtilities.getAncestorOfClass(JScrollPane.class, this);
        if (sp == null) return;
        // Because the canvas has its own wheel listener, AWT does not pass wheel events up to the
        // scroll pane, so an equivalent event is rebuilt in the pane's coordinates with only Shift
        // kept of the modifiers.
        MouseWheelEvent plain = new MouseWheelEvent(sp, e.getID(), e.getWhen(),
                e.isShiftDown() ? InputEvent.SHIFT_DOWN_MASK : 0,
                SwingUtilities.convertPoint(this, e.getPoint(), sp).x,
                SwingUtilities.convertPoint(this, e.getPoint(), sp).y,
                e.getXOnScreen(), e.getYOnScreen(), e.getClickCount(), false,
                e.getScrollType(), e.getScrollAmount(), e.getWheelRotation(),
                e.getPreciseWheelRotation());
        sp.dispatchEvent(plain);
    }

    /**
     * Pixel to model: at zoom 2, pixel (101, 40) becomes (51, 20) after rounding.
     */
    Point toModel(Point p) { return new Point((int) Math.round(p.x / zoom), (int) Math.round(p.y / zoom)); }

    void beginConnect(Block from, int port, Point p) {
        connFrom = from;
        connPort = port;
        // Stored in model units because the preview curve is drawn after the graphics are scaled.
        connPoint = toModel(p);
        repaint();
    }

    void updateConnect(Point p) {
        connPoint = toModel(p);
        repaint();
    }

    void endConnect(Point p) {
        // Outside any block, `getComponentAt` returns the canvas itself, so the type test fails
        // and no link is made.
        Component c = getComponentAt(p);
        // Self-links and targets whose type takes no input are refused.
        if (c instanceof Block target && target != connFrom && target.type.hasInput) {
            connect(connFrom, connPort, target);
        }
        connFrom = null;
        connPoint = null;
        repaint();
    }

    void editBlock(Block b) {
        if (locked) return;
        // Class instances always use the instance dialog, whatever `editable` says.
        if (b.def != null) {
            InstanceDialog.edit(this, b);
            blockMoved();
            return;
        }
        if (!b.editable()) return;
        String prompt = b.def != null ? "Arguments for " + b.def.signature() + "  (comma separated):" : b.type.hint;
        // The validator lets the dialog check the code before accepting it; null means the edit
        // was cancelled.
        String code = CodeEditDialog.show(this, "Edit " + b.title(), prompt, b.getCode(), c -> Interpreter.check(b, c));
        if (code == null) return;
        b.setCode(code);
        // A successful edit clears any earlier error mark on the block.
        b.setError(false);
        blockMoved();
        if (b.type == BlockType.EXIT) changed();
    }

    void showBlockMenu(Block b, int x, int y) {
        if (locked) return;
        JPopupMenu menu = new JPopupMenu();
        int n = selection.size();
        // With several blocks selected, the menu offers only group and delete for the whole
        // selection.
        if (n > 1) {
            JMenuItem grp = new JMenuItem("Group " + n + " blocks into class...   Ctrl+G");
            grp.addActionListener(e -> groupSelection());
            menu.add(grp);
            JMenuItem del = new JMenuItem("Delete " + n + " blocks");
            del.addActionListener(e -> deleteSelection());
            menu.add(del);
        } else {
            if (b.editable()) {
                JMenuItem edit = new JMenuItem(b.def != null ? "Method, object and arguments..." : "Edit...");
                edit.addActionListener(e -> editBlock(b));
                menu.add(edit);
            }
            if (!App.nativeEdition()) {
                JMenuItem src = new JMenuItem(Text.t("View source code"));
                src.addActionListener(e -> lib.viewSource(b));
                menu.add(src);
            }
            if (b.def != null) {
                JMenuItem open = new JMenuItem("Open class " + b.def.name + "...");
                open.addActionListener(e -> lib.openEditor(b.def));
                menu.add(open);
            }
            // This groups the current selection rather than `b` alone; fixed-structure types never
            // get the option.
            if (b.type != BlockType.START && b.type != BlockType.END && b.type != BlockType.ENTER
                    && b.type != BlockType.EXIT) {
                JMenuItem grp = new JMenuItem(Text.t("Make class from this..."));
                grp.addActionListener(e -> groupSelection());
                menu.add(grp);
            }
            if (b.next.length > 0) {
                JMenuItem disc = new JMenuItem(Text.t("Remove outgoing connections"));
                // Clears only this block's ports; links from other blocks into it remain.
                disc.addActionListener(e -> {
                    Arrays.fill(b.next, null);
                    repaint();
                });
                menu.add(disc);
            }
            if (b.type != BlockType.ENTER) {
                JMenuItem del = new JMenuItem(Text.t("Delete block"));
                del.addActionListener(e -> removeBlock(b));
                menu.add(del);
            }
        }
        menu.show(b, x, y);
    }

    private final class BlockDropHandler extends TransferHandler {
        @Override public boolean canImport(TransferSupport s) {
            // Only string drops are accepted, and none while locked.
            return !locked && s.isDrop() && s.isDataFlavorSupported(DataFlavor.stringFlavor);
        }
        @Override public boolean importData(TransferSupport s) {
            // Checked again because `importData` can be reached without a prior `canImport`.
            if (!canImport(s)) return false;
            try {
                String data = (String) s.getTransferable().getTransferData(DataFlavor.stringFlavor);
                Point p = s.getDropLocation().getDropPoint();
                Block b = createFromTransfer(data, p);
                if (b == null) return false;
                select(b);
                return true;
            } catch (Exception e) {
                return false;
            }
        }
    }

    /** Create the block described by a palette/tree drag payload at a pixel position. */
    Block createFromTransfer(String data, Point pixel) {
        Point p = toModel(pixel);
        // Shifts the block up and left by fixed offsets so it lands around the pointer, never at
        // negative coordinates.
        int x = Math.max(0, p.x - 93);
        int y = Math.max(0, p.y - 35);
        if (data.startsWith("DEF:")) {
            // "DEF:12/run" gives id 12 and method "run"; the limit of 2 keeps any further slashes
            // in the method part.
            String[] parts = data.substring(4).split("/", 2);
            BlockDef d = lib.byId(Integer.parseInt(parts[0]));
            if (d == null) return null;
            Method m = parts.length > 1 ? d.method(parts[1]) : d.defaultMethod();
            // An unknown method name falls back to the class's default method.
            return addInstance(d, m != null ? m : d.defaultMethod(), x, y);
        }
        if (data.startsWith("TYPE:")) {
            // "TYPE:IF" gives `BlockType.IF`; an unknown name throws and is caught by the drop
            // handler.
            BlockType t = BlockType.valueOf(data.substring(5));
            if (!allows(t)) return null;
            // At most one Start block may exist on a canvas.
            if (t == BlockType.START && hasStart()) {
                JOptionPane.showMessageDialog(this, Text.t("Only one Start block is allowed."));
                return null;
            }
            return addBlock(t, x, y);
        }
        return null;
    }

    private boolean maybePopup(MouseEvent e) {
        // Only right-clicks on a connection get this popup; otherwise the press goes on to
        // selection handling.
        if (!e.isPopupTrigger() || locked) return false;
        Link l = linkAt(e.getPoint());
        if (l == null) return false;
        JPopupMenu menu = new JPopupMenu();
        JMenuItem del = new JMenuItem(Text.t("Delete connection"));
        del.addActionListener(ev -> {
            // Deleting a connection just empties the source port.
            l.from().next[l.port()] = null;
            repaint();
        });
        menu.add(del);
        menu.show(this, e.getX(), e.getY());
        return true;
    }

    /** Hit-test near a link, using the real curve geometry. */
    private Link linkAt(Point pixel) {
        Point p = toModel(pixel);
        // The pick tolerance stays 10 px on screen: at zoom 2 the stroke is 5 model units wide.
        java.awt.BasicStroke hit = new java.awt.BasicStroke((float) (10 / zoom));
        for (Link l : links()) {
            Shape s = linkShape(l.from().outPort(l.port()), l.to().inPort());
            // The first link in `links` order that is under the pointer wins.
            if (hit.createStrokedShape(s).contains(p)) return l;
        }
        return null;
    }

    /**
     * A link from an output port to the target's input port. Forward connections are one smooth
     * curve; when the target is not clearly below the source, the curve detours through a free
     * vertical lane beside the blocks.
     */
    CubicCurve2D linkShape(Point a, Point b) {
        // Forward case, with the target more than 30 units below: a.y 100 and b.y 300 give dy 100,
        // and dy is never below 40.
        if (b.y > a.y + 30) {
            double dy = Math.max(40, (b.y - a.y) / 2.0);
            return new CubicCurve2D.Double(a.x, a.y, a.x, a.y + dy, b.x, b.y - dy, b.x, b.y);
        }
        // A cubic's midpoint x is 0.125(a.x + b.x) + 0.75·cx when both inner controls share cx, so
        // cx is solved from it: a.x = b.x = 200 and lane 80 give cx 40.
        double lane = freeLane(a, b);
        // Control x chosen so that the curve's midpoint lies on the lane.
        double cx = (lane - 0.125 * (a.x + b.x)) / 0.75;
        // Controls 110 below the source and 110 above the target make the curve leave downward and
        // enter from above.
        return new CubicCurve2D.Double(a.x, a.y, cx, a.y + 110, cx, b.y - 110, b.x, b.y);
    }

    /**
     * An empty vertical corridor to the left or right of both endpoints, searched outward
     * until one is found that touches no block.
     */
    private double freeLane(Point a, Point b) {
        // The corridor spans both endpoints plus 60 above and below.
        int top = Math.min(a.y, b.y) - 60;
        int bottom = Math.max(a.y, b.y) + 60;
        int left = Math.min(a.x, b.x);
        int right = Math.max(a.x, b.x);
        // Try the left side first when the source is left of the target.
        boolean preferLeft = a.x <= b.x;
        // Tries offsets 110, 150, … 630 from the endpoints' outer edge, taking the preferred side
        // first at each distance; x below 12 is skipped so the lane stays on the canvas.
        for (int k = 110; k <= 650; k += 40) {
            int[] lanes = preferLeft ? new int[]{left - k, right + k} : new int[]{right + k, left - k};
            for (int x : lanes) {
                if (x >= 12 && laneIsFree(x, top, bottom)) return x;
            }
        }
        // Used when no tried lane is free, so the curve may then cross blocks.
        return preferLeft ? Math.max(12, left - 130) : right + 130;
    }

    private boolean laneIsFree(int x, int top, int bottom) {
        // The lane is 16 units wide, centred on x.
        java.awt.Rectangle lane = new java.awt.Rectangle(x - 8, top, 16, bottom - top);
        for (Block b : blocks) if (lane.intersects(b.modelBounds())) return false;
        return true;
    }

    /**
     * Method bodies and the main program use different background colours.
     */
    @Override public Color getBackground() { return Theme.canvas(isBody()); }

    @Override protected void paintComponent(Graphics graphics) {
        super.paintComponent(graphics);
        // Works on a copy so scaling and strokes do not leak into the caller's graphics; it is
        // disposed at the end.
        Graphics2D g = (Graphics2D) graphics.create();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        g.setColor(Theme.grid(isBody()));
        Rectangle clip = g.getClipBounds();
        // Doubles the grid step until dots are at least 10 px apart: zoom 0.25 gives 5, then 10.
        double step = 20 * zoom;
        while (step < 10) step *= 2;
        int dot = zoom >= 0.75 ? 2 : 1;
        // Only dots inside the clip are drawn, starting from the first grid index at or before its
        // left and top edges.
        for (int ix = (int) (clip.x / step); ix * step < clip.x + clip.width; ix++)
            for (int iy = (int) (clip.y / step); iy * step < clip.y + clip.height; iy++)
                g.fillRect((int) Math.round(ix * step), (int) Math.round(iy * step), dot, dot);

        // Drawn before scaling because the band is in pixel coordinates.
        if (band != null) {
            g.setColor(Theme.selectFill());
            g.fill(band);
            g.setColor(Theme.selectLine());
            g.setStroke(new BasicStroke(1f));
            g.draw(band);
        }

        // Connection curves live in model coordinates; scale once instead of thinking in pixels.
        g.scale(zoom, zoom);

        g.setStroke(new BasicStroke(2.2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        for (Link l : links()) {
            Color c;
            // IF port 0 and a loop's port 0 use the "true" colour, other IF ports the "false"
            // colour, and everything else the plain wire colour.
            if (l.from().type == BlockType.IF) {
                c = l.port() == 0 ? Theme.wireTrue() : Theme.wireFalse();
            } else if (l.from().type.isLoop() && l.port() == 0) {
                c = Theme.wireTrue();
            } else {
                c = Theme.wire();
            }
            g.setColor(c);
            CubicCurve2D curve = linkShape(l.from().outPort(l.port()), l.to().inPort());
            g.draw(curve);
            drawArrow(g, curve);
        }

        // Dashed preview from the source port to the pointer while a connection is being dragged.
        if (connFrom != null && connPoint != null) {
            g.setColor(Theme.select());
            g.setStroke(new BasicStroke(2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND,
                    1f, new float[]{6f, 5f}, 0f));
            g.draw(linkShape(connFrom.outPort(connPort), connPoint));
        }
        g.dispose();
    }

    /** A small arrowhead at the target end of a connection. */
    private static void drawArrow(Graphics2D g, CubicCurve2D c) {
        // The direction from the second control point to the end point is the curve's tangent at
        // the target.
        double angle = Math.atan2(c.getY2() - c.getCtrlY2(), c.getX2() - c.getCtrlX2());
        double tipX = c.getX2(), tipY = c.getY2() - 6;   // stand clear of the port anchor
        // Two barbs 11 units long, each 25° from the reversed tangent, form the head.
        double len = 11, spread = Math.toRadians(25);
        Path2D head = new Path2D.Double();
        head.moveTo(tipX, tipY);
        head.lineTo(tipX - len * Math.cos(angle - spread), tipY - len * Math.sin(angle - spread));
        head.lineTo(tipX - len * Math.cos(angle + spread), tipY - len * Math.sin(angle + spread));
        head.closePath();
        g.fill(head);
    }
}
