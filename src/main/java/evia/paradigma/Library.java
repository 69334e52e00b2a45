package evia.paradigma;

import java.awt.Color;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JOptionPane;

/**
 * The program: the main canvas and the user classes, in the order they were declared. Whoever
 * creates a library gives it its main canvas; listeners hear of every change to the classes.
 */
final class Library {

    /** Colors handed to new classes in turn. */
    private static final Color[] COLORS = {
        new Color(150, 190, 240), new Color(240, 170, 200), new Color(170, 220, 160),
        new Color(245, 200, 140), new Color(200, 180, 240), new Color(140, 215, 215),
    };

    FlowCanvas main;
    /** The file the program was opened from or last saved to, or null: names the generated code. */
    Path file;

    private final List<BlockDef> defs = new ArrayList<>();
    /** One editor per class, made on first use and reused. */
    private final List<ClassEditor> editors = new ArrayList<>();
    /** The window for generated code, made on first use. */
    private CodeViewer viewer;
    private final List<Runnable> listeners = new ArrayList<>();
    private int nextId = 1;

    /** The classes in declaration order. */
    List<BlockDef> defs() {
        return Collections.unmodifiableList(defs);
    }

    /** A new class with a method {@code run} that goes straight from Enter to its Exit "next". */
    BlockDef create(String name) {
        BlockDef d = define(nextId, name, COLORS[(nextId - 1) % COLORS.length]);
        newMethod(d, "run", List.of());
        changed();
        return d;
    }

    /** Adds an empty class with this id; later classes get higher ids. */
    BlockDef define(int id, String name, Color color) {
        BlockDef d = new BlockDef(this, id, name, color);
        defs.add(d);
        nextId = Math.max(nextId, id + 1);
        return d;
    }

    /** Adds a method whose body has an Enter block wired to an Exit named "next". */
    Method newMethod(BlockDef def, String name, List<String> params) {
        Method m = def.addMethod(name, params);
        Block enter = m.body.addBlock(BlockType.ENTER, 60, 20);
        Block exit = m.body.addBlock(BlockType.EXIT, "next", null, 60, 200);
        m.body.connect(enter, 0, exit);
        return m;
    }

    /** The class with this id, or null. */
    BlockDef byId(int id) {
        for (BlockDef d : defs) {
            if (d.id == id) return d;
        }
        return null;
    }

    /** True when a class other than {@code except} (which may be null) has this name. */
    boolean nameTaken(String name, BlockDef except) {
        for (BlockDef d : defs) {
            if (d != except && d.name.equals(name)) return true;
        }
        return false;
    }

    /** {@code base} if no class has that name, else the first free of base2, base3, ... */
    String uniqueName(String base) {
        String n = base;
        for (int i = 2; nameTaken(n, null); i++) n = base + i;
        return n;
    }

    /** True when a block outside the class's own methods calls it. */
    boolean isUsed(BlockDef d) {
        for (FlowCanvas c : canvases()) {
            if (c.owner != null && c.owner.cls == d) continue;
            for (Block b : c.getBlocks()) {
                if (b.def == d) return true;
            }
        }
        return false;
    }

    /** True when a block outside the method itself calls it (by name or as the default method). */
    boolean isUsed(Method m) {
        for (FlowCanvas c : canvases()) {
            if (c == m.body) continue;
            for (Block b : c.getBlocks()) {
                if (b.def == m.cls && b.method() == m) return true;
            }
        }
        return false;
    }

    void remove(BlockDef d) {
        defs.remove(d);
        closeEditors();
        changed();
    }

    /** Removes every class and empties the main canvas. */
    void clear() {
        defs.clear();
        closeEditors();
        nextId = 1;
        main.clear();
        changed();
    }

    void addListener(Runnable r) {
        listeners.add(r);
    }

    void removeListener(Runnable r) {
        listeners.remove(r);
    }

    /** A method body changed: the blocks that call a class take on its current exits. */
    void sync() {
        for (FlowCanvas c : canvases()) {
            for (Block b : c.getBlocks()) {
                if (b.def != null) b.refresh();
            }
            c.repaint();
        }
        // A copy, because a listener may register or remove others while it runs.
        for (Runnable r : List.copyOf(listeners)) r.run();
    }

    /** A class changed (name, color, fields or methods). */
    void changed() {
        sync();
    }

    /** The main canvas, then the body of every method of every class. */
    List<FlowCanvas> canvases() {
        List<FlowCanvas> out = new ArrayList<>();
        out.add(main);
        for (BlockDef d : defs) {
            for (Method m : d.methods) out.add(m.body);
        }
        return out;
    }

    /** Shows the class's editor, made the first time, and returns it. */
    ClassEditor openEditor(BlockDef d) {
        ClassEditor ed = null;
        for (ClassEditor e : editors) {
            if (e.def() == d) ed = e;
        }
        if (ed == null) {
            ed = new ClassEditor(this, d);
            ed.setLocationRelativeTo(main);
            editors.add(ed);
        }
        ed.refresh();
        ed.setVisible(true);
        ed.toFront();
        return ed;
    }

    /** Editors of classes that are gone are closed. */
    private void closeEditors() {
        editors.removeIf(e -> {
            if (defs.contains(e.def())) return false;
            e.dispose();
            return true;
        });
    }

    /**
     * Generates the whole program for the chosen target and shows it, with the lines of
     * {@code what} (a Block, BlockDef or Method; null marks nothing) marked. A change of target
     * while the window is shown generates it again.
     */
    void viewSource(Object what) {
        if (viewer == null) {
            viewer = new CodeViewer();
            viewer.setLocationRelativeTo(main);
        }
        viewer.setRegenerator(() -> viewSource(what));
        Path project = null;
        try {
            Path dir = file == null ? null : file.toAbsolutePath().getParent();
            if (dir != null && Project.inFolder(dir) != null) project = dir;
        } catch (IOException ignored) { }
        final Path android = project == null ? null : project.resolve("Android");
        viewer.setAndroidDir(android == null ? null : () -> android);
        Target t = Settings.target();
        Map<Block, List<int[]>> lines = new HashMap<>();
        String code;
        try {
            code = CodeGenerator.generate(this, t, lines);
        } catch (FlowException e) {
            JOptionPane.showMessageDialog(viewer.isVisible() ? viewer : main, e.getMessage(),
                    "View code", JOptionPane.ERROR_MESSAGE);
            return;
        }
        List<Block> blocks = switch (what) {
            case Block b -> List.of(b);
            case Method m -> m.body.getBlocks();
            case BlockDef d -> d.methods.stream().flatMap(m -> m.body.getBlocks().stream()).toList();
            case null, default -> List.of();
        };
        List<int[]> marks = new ArrayList<>();
        for (Block b : blocks) marks.addAll(lines.getOrDefault(b, List.of()));
        String name = file == null ? "program" : file.getFileName().toString().replaceFirst("\\.evia$", "");
        viewer.show(code, name, marks, t);
        viewer.setVisible(true);
        viewer.toFront();
    }
}
