/*
 * Draws one node of a flow chart as a Swing component on a FlowCanvas and handles the mouse
 * gestures on it. A block is either a preset kind or an instance of a user class (def). For a
 * class instance, the exit names of the chosen method decide its out-ports. Outgoing links live in
 * next, one slot per port. Position and width are kept in unzoomed model units and scaled by the
 * canvas zoom in applyZoom and paintComponent. refresh() recomputes ports, width and tooltip, and
 * drops the compiled form so that compiled() rebuilds it on demand.
 */
package evia.paradigma;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Point2D;
import java.awt.geom.RoundRectangle2D;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

public final class Block extends JComponent {

    /**
     * w is clamped to 170..360 and excludes padding. The component adds PAD on each side, so
     * TOTAL_H is 54 + 16 = 70 and DEFAULT_TOTAL_W is 170 + 16 = 186.
     */
    static final int MIN_W = 170, MAX_W = 360, H = 54;
    static final int PORT_R = 6;
    static final int PAD = 8;
    static final int TOTAL_H = H + PAD * 2;
    static final int DEFAULT_TOTAL_W = MIN_W + PAD * 2;

    private static final Font TITLE_FONT = Fonts.ui(Font.BOLD, 11);
    private static final Font CODE_FONT = Fonts.mono(Font.PLAIN, 13);
    private static final Font PORT_FONT = Fonts.ui(Font.BOLD, 10);

    final int id;
    final BlockType type;     // preset kind
    final BlockDef def;       // non-null when this is an instance of a user class
    private String methodName; // chosen method (custom blocks)
    private String objectName = "";
    /**
     * Defaults to an immutable empty set, so a block that is not a loop has no body members.
     */
    Set<Block> loopBody = Set.of(); // loop blocks
    /**
     * Has one slot per port: ports.size() for class blocks and type.outputs otherwise. A null slot
     * means that exit is unlinked.
     */
    Block[] next; // out-exits; for class blocks aligned with the method's exit names

    private List<String> ports; // exit (port) names, cached; empty for std.

    private String code;  // source text; for custom blocks the argument list
    private Interpreter.Compiled compiled;

    private int w = MIN_W;
    private int mx, my; // model position

    private boolean selected;
    private boolean active;
    private boolean error;

    private final FlowCanvas canvas;

    Block(FlowCanvas c, int id, BlockType type, String code, BlockDef def) {
        this.canvas = c;
        this.id = id;
        this.type = type;
        this.def = def;
        // Ports must be computed before next is sized, because next is allocated to match them. A
        // CUSTOM block without a def fails here with a NullPointerException.
        if (type == BlockType.CUSTOM) {
            Objects.requireNonNull(def, "custom block without definition");
            this.ports = exitNamesOf(method());
            this.next = new Block[ports.size()];
        } else {
            this.ports = List.of();
            this.next = new Block[type.outputs];
        }
        // A null code argument falls back to the type's default text, so code is non-null for
        // every preset type whose defaultCode is set.
        this.code = code == null ? type.defaultCode : code;

        setOpaque(false);
        // Runs before the listeners are added. It also fixes the initial width, which depends on
        // the code and on next.length.
        refresh();

        MouseHandler m = new MouseHandler();
        addMouseListener(m);
        addMouseMotionListener(m);
    }

    FlowCanvas canvas() {
        return canvas;
    }

    String getCode() {
        return code;
    }

    void setCode(String c) {
        this.code = c;
        refresh();
    }

    /** Refresh after any change that may alter ports or size. */
    void refresh() {
        // Clearing the cache makes the next compiled() call compile the current code afresh.
        // syncPorts runs before resize because the width depends on next.length.
        compiled = null;
        if (def != null) {
            syncPorts();
        }
        resize();
        updateTooltip();
        repaint();
    }

    Interpreter.Compiled compiled() {
        // Compiles lazily and reuses the result until refresh or setCode clears it.
        if (compiled == null) compiled = Interpreter.compile(this, code);
        return compiled;
    }

    // ---- the method a class block calls --------------------------------

    /** The method this instance calls: its choice if it still exists, else the default. */
    Method method() {
        if (def == null) return null;
        // Falls back to the default when no name was chosen or the chosen method no longer exists.
        // The result is null only when def is null or the class has no callable method.
        Method m = methodName == null ? null : def.method(methodName);
        return m != null ? m : def.defaultMethod();
    }

    String methodName() {
        return methodName;
    }

    String objectName() {
        return objectName;
    }

    /** Bind the block to a method and object, as chosen in the dialog. */
    void setCall(String method, String object) {
        this.methodName = method;
        // A null object is stored as "", so title() and the tooltip can rely on isEmpty().
        this.objectName = object == null ? "" : object.trim();
        refresh();
    }

    private static List<String> exitNamesOf(Method m) {
        return m == null ? List.of() : m.exitNames();
    }

    /** Adapt the ports to the current method, keeping links that still fit. */
    private void syncPorts() {
        List<String> names = exitNamesOf(method());
        // When the exit names are unchanged, the existing next array is kept and every link
        // survives.
        if (names.equals(ports)) return;
        Block[] nx = new Block[names.size()];
        for (int i = 0; i < names.size(); i++) {
            // Links are matched by exit name, not by position. For example, ports [ok, fail] with
            // next [A, B] and new names [fail, retry] give nx = [B, null].
            int j = ports.indexOf(names.get(i));
            if (j >= 0) nx[i] = next[j];   // keep the link when the exit name still exists
        }
        next = nx;
        ports = names;
    }

    /** Index of the exit with this name. */
    int portIndex(String name) {
        // Returns -1 when no exit has that name. Preset blocks have an empty port list, so for
        // them it always returns -1.
        return ports.indexOf(name);
    }

    String portName(int i) {
        // Preset blocks have no named exits, so this returns null for them.
        return def != null ? ports.get(i) : null;
    }

    // ---- presentation ---------------------------------------------------

    String title() {
        if (def == null) return Text.t(type.title).toUpperCase(Text.locale());
        // An object name "g" on class "Gauge" gives "g : Gauge". Without an object name the title
        // is just the class name.
        return objectName.isEmpty() ? def.name : objectName + " : " + def.name;
    }

    Color color() {
        return def != null ? def.color : type.color;
    }

    boolean editable() {
        return type.hasCode;
    }

    /** What the block face shows as its body text. */
    private String displayCode() {
        if (def != null) {
            Method m = method();
            if (m == null) return "(no method)";
            // the method name is shown unless it is the sole "run" method
            boolean showName = def.callable().size() > 1 || !m.name.equals("run");
            if (showName) return "." + m.name + "(" + code + ")";
            return m.params.isEmpty() ? "" : "(" + code + ")";
        }
        // Newlines become spaces so that multi-line code fits the single text line on the face.
        return type.hasCode ? code.replace('\n', ' ') : "";
    }

    private void resize() {
        FontMetrics cm = getFontMetrics(CODE_FONT);
        FontMetrics tm = getFontMetrics(TITLE_FONT);
        // The width is the wider of the body text and the title, plus 26 px. With more than two
        // exits each gets at least 64 so the ports do not crowd. Four exits need 256, while six
        // need 384, which is clamped to MAX_W 360.
        int need = Math.max(cm.stringWidth(displayCode()), tm.stringWidth(title())) + 26;
        if (next.length > 2) need = Math.max(need, next.length * 64);
        w = Math.max(MIN_W, Math.min(MAX_W, need));
        applyZoom();
    }

    // ---- geometry (model space) -----------------------------------------

    int modelX() {
        return mx;
    }

    int modelY() {
        return my;
    }

    Rectangle modelBounds() {
        // Includes the padding: (w + 16) by 70 in model units.
        return new Rectangle(mx, my, w + PAD * 2, TOTAL_H);
    }

    void place(int x, int y) {
        mx = x;
        my = y;
        applyZoom();
    }

    /** Size and position scale with the canvas zoom; model unchanged. */
    void applyZoom() {
        double z = canvas.zoom();
        // The position is rounded but the size is rounded up, so the scaled body is not clipped.
        // At zoom 1.5 a 186-wide block becomes 279 px.
        setBounds((int) Math.round(mx * z), (int) Math.round(my * z),
                (int) Math.ceil((w + PAD * 2) * z), (int) Math.ceil(TOTAL_H * z));
        repaint();
    }

    void setSelected(boolean v) {
        selected = v;
        repaint();
    }

    void setActive(boolean v) {
        active = v;
        repaint();
    }

    void setError(boolean v) {
        error = v;
        repaint();
    }

    boolean isSelectedBlock() {
        return selected;
    }

    private void updateTooltip() {
        // & is replaced first so the &lt; produced next is not escaped a second time.
        String esc = code.replace("&", "&amp;").replace("<", "&lt;");
        if (def != null) {
            Method m = method();
            setToolTipText("<html><b>" + (objectName.isEmpty() ? "" : objectName + " : ")
                    + def.name + "</b>" + (m == null ? "" : "." + m.signature())
                    + " &nbsp;(class)<br>exits: " + String.join(", ", ports)
                    + "<br>Double-click to choose method, object and arguments</html>");
        } else if (type.hasCode) {
            setToolTipText("<html><b>" + Text.t(type.title) + "</b>: <code>" + esc
                    + "</code><br>" + Text.t("Double-click to edit") + "</html>");
        } else {
            setToolTipText(type.hint);
        }
    }

    // ---- ports (block-local, unzoomed coordinates) ------------------------

    Point inPortLocal() {
        return new Point(PAD + w / 2, PAD);
    }

    Point outPortLocal(int i) {
        int n = next.length;
        // Exits are spaced evenly across the body. With w = 170 and two exits, x is 8 + 56 = 64
        // and 8 + 113 = 121. A single exit is centred.
        int x = (n == 1) ? PAD + w / 2 : PAD + w * (i + 1) / (n + 1);
        return new Point(x, PAD + H);
    }

    Point inPort() {
        Point p = inPortLocal();
        p.translate(mx, my);
        return p;
    }

    Point outPort(int i) {
        Point p = outPortLocal(i);
        p.translate(mx, my);
        return p;
    }

    /** Out-port index under a point in this component's coordinates, or -1. */
    private int outPortAt(Point pixel) {
        double z = canvas.zoom();
        // Converts the pixel back to unzoomed block-local units before comparing it with the port
        // centres. The hit radius is PORT_R + 4 = 10 model units.
        Point2D local = new Point2D.Double(pixel.x / z, pixel.y / z);
        for (int i = 0; i < next.length; i++) {
            if (local.distance(outPortLocal(i)) <= PORT_R + 4) return i;
        }
        return -1;
    }

    private String portLabel(int i) {
        if (type == BlockType.IF) return i == 0 ? "then" : "else";
        if (type.isLoop()) return i == 0 ? "body" : "done";
        // Class exits are labelled only when there is more than one, since a lone exit needs no
        // name.
        if (def != null && next.length > 1) return ports.get(i);
        return null;
    }

    private Color portColor(int i) {
        if (type == BlockType.IF) return i == 0 ? new Color(60, 170, 70) : new Color(210, 60, 50);
        if (type.isLoop()) return i == 0 ? new Color(60, 170, 70) : new Color(90, 90, 100);
        return Color.DARK_GRAY;
    }

    // ---- painting ---------------------------------------------------------

    @Override
    protected void paintComponent(Graphics g0) {
        // Works on a copy so the hints, scale and strokes do not leak into the caller's Graphics.
        // The copy is disposed at the end.
        Graphics2D g = (Graphics2D) g0.create();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
        // After this scale all drawing uses the same unzoomed coordinates as outPortLocal and
        // outPortAt.
        g.scale(canvas.zoom(), canvas.zoom());

        Color base = color();
        RoundRectangle2D body = new RoundRectangle2D.Float(PAD, PAD, w, H, 14, 14);

        // drop shadow
        g.setColor(new Color(0, 0, 0, 35));
        g.fill(new RoundRectangle2D.Float(PAD + 3, PAD + 3, w, H, 14, 14));

        // class blocks read as objects: two stacked fills offset by a sliver
        if (def != null) {
            // The back card is offset 5 right and 5 up; the top PAD of 8 leaves room for it inside
            // the component.
            RoundRectangle2D back = new RoundRectangle2D.Float(PAD + 5, PAD - 5, w, H, 14, 14);
            g.setColor(blend(base, Color.WHITE, 0.25f));
            g.fill(back);
            g.setStroke(new BasicStroke(1.2f));
            g.setColor(blend(base, Color.BLACK, 0.45f));
            g.draw(back);
        }

        // gradient fill of the rounded body
        g.setPaint(new GradientPaint(0, PAD, blend(base, Color.WHITE, 0.45f),
                0, PAD + H, base));
        g.fill(body);

        // border: state color beats selection beats plain
        Color border;
        float width;
        // Error wins over the running highlight, and that wins over selection. This keeps a
        // failing block visible even while it is selected.
        if (error) {
            border = new Color(220, 30, 30);
            width = 3f;
        } else if (active) {
            border = new Color(255, 150, 0);
            width = 3.5f;
        } else if (selected) {
            border = Theme.select();
            width = 2.5f;
        } else {
            border = blend(base, Color.BLACK, 0.45f);
            width = 1.2f;
        }
        g.setStroke(new BasicStroke(width));
        g.setColor(border);
        g.draw(body);

        // title
        g.setFont(def != null ? TITLE_FONT.deriveFont(12.5f) : TITLE_FONT);
        g.setColor(new Color(0, 0, 0, def != null ? 200 : 150));
        g.drawString(title(), PAD + 9, PAD + 15);

        // body text
        String text = displayCode();
        if (!text.isEmpty()) {
            g.setFont(CODE_FONT);
            g.setColor(new Color(20, 20, 30));
            // The limit w - 18 leaves a 9-unit margin on each side, matching the x offset PAD + 9.
            g.drawString(ellipsize(text, g.getFontMetrics(), w - 18), PAD + 9, PAD + 38);
        }

        // ports
        if (type.hasInput) drawPort(g, inPortLocal(), Color.WHITE);
        g.setFont(PORT_FONT);
        for (int i = 0; i < next.length; i++) {
            Point p = outPortLocal(i);
            Color c = portColor(i);
            drawPort(g, p, c);
            String label = portLabel(i);
            if (label != null) {
                g.setColor(type == BlockType.IF || type.isLoop() ? c.darker() : new Color(40, 40, 50));
                g.drawString(label, p.x + PORT_R + 3, p.y - 3);
            }
        }
        g.dispose();
    }

    private static void drawPort(Graphics2D g, Point p, Color fill) {
        Ellipse2D e = new Ellipse2D.Float(p.x - PORT_R, p.y - PORT_R, PORT_R * 2f, PORT_R * 2f);
        g.setColor(fill);
        g.fill(e);
        g.setStroke(new BasicStroke(1.5f));
        g.setColor(new Color(40, 40, 40));
        g.draw(e);
    }

    private static String ellipsize(String s, FontMetrics fm, int max) {
        if (fm.stringWidth(s) <= max) return s;
        while (!s.isEmpty() && fm.stringWidth(s + "...") > max) s = s.substring(0, s.length() - 1);
        return s + "...";
    }

    /**
     * Interpolates each channel linearly: t = 0 gives a and t = 1 gives b. Alpha is not carried
     * over. For example, red 200 blended toward white at 0.45 gives 200 + 55 × 0.45 ≈ 225.
     */
    static Color blend(Color a, Color b, float t) {
        return new Color(
                Math.round(a.getRed() + (b.getRed() - a.getRed()) * t),
                Math.round(a.getGreen() + (b.getGreen() - a.getGreen()) * t),
                Math.round(a.getBlue() + (b.getBlue() - a.getBlue()) * t));
    }

    // ---- interaction ------------------------------------------------------

    private final class MouseHandler extends MouseAdapter {
        /**
         * The press point in component pixels; it is null when no block drag is in progress.
         */
        private Point dragOffset;
        private boolean connecting;
        private boolean moved;

        private Point toCanvas(MouseEvent e) {
            return SwingUtilities.convertPoint(Block.this, e.getPoint(), canvas);
        }

        @Override
        public void mousePressed(MouseEvent e) {
            canvas.requestFocusInWindow();
            // Canvas panning takes precedence over every block gesture. The popup trigger is
            // checked on press and again on release because platforms report it on different
            // events.
            if (canvas.panPress(e)) return;
            if (e.isPopupTrigger()) {
                popup(e);
                return;
            }
            if (!SwingUtilities.isLeftMouseButton(e)) return;

            int port = outPortAt(e.getPoint());
            // Pressing an out-port starts a link. On a locked canvas the press falls through to
            // selection and dragging instead.
            if (port >= 0 && !canvas.isLocked()) {
                connecting = true;
                canvas.beginConnect(Block.this, port, toCanvas(e));
                return; // no drag for this gesture
            }

            // A plain press on a block that is already selected keeps the whole selection, so a
            // group can be dragged together.
            if (e.isShiftDown() || e.isControlDown() || e.isMetaDown()) {
                canvas.toggleSelect(Block.this);
            } else if (!selected) {
                canvas.select(Block.this);
            }
            dragOffset = e.getPoint();
            moved = false;
            // Z-order 0 paints last, so the pressed block appears above overlapping ones.
            getParent().setComponentZOrder(Block.this, 0); // raise to front
        }

        @Override
        public void mouseDragged(MouseEvent e) {
            if (canvas.panDrag(e)) return;
            if (connecting) {
                canvas.updateConnect(toCanvas(e));
                return;
            }
            // Dragging needs a press that set dragOffset and a block that is still selected, since
            // a modifier press may have just deselected it.
            if (dragOffset == null || !selected) return;
            double z = canvas.zoom();
            // The pixel delta is divided by the zoom to get model units; at zoom 2 a 10 px move
            // becomes 5.
            int dx = (int) Math.round((e.getX() - dragOffset.x) / z);
            int dy = (int) Math.round((e.getY() - dragOffset.y) / z);
            canvas.moveSelectionBy(dx, dy);
            moved = true;
        }

        @Override
        public void mouseReleased(MouseEvent e) {
            if (canvas.panRelease(e)) return;
            if (connecting) {
                connecting = false;
                canvas.endConnect(toCanvas(e));
            }
            // Only an actual move reports a change, so a plain click leaves the canvas unmodified.
            if (moved) canvas.changed();
            dragOffset = null;
            moved = false;
            if (e.isPopupTrigger()) popup(e);
        }

        @Override
        public void mouseClicked(MouseEvent e) {
            if (SwingUtilities.isLeftMouseButton(e) && e.getClickCount() == 2) {
                canvas.editBlock(Block.this);
            }
        }

        @Override
        public void mouseMoved(MouseEvent e) {
            boolean over = outPortAt(e.getPoint()) >= 0;
            // The crosshair signals that a press here starts a link rather than a move.
            setCursor(Cursor.getPredefinedCursor(over ? Cursor.CROSSHAIR_CURSOR : Cursor.MOVE_CURSOR));
        }

        private void popup(MouseEvent e) {
            // Selecting first makes the menu act on this block unless it is already part of the
            // selection.
            if (!selected) canvas.select(Block.this);
            canvas.showBlockMenu(Block.this, e.getX(), e.getY());
        }
    }
}
