package evia.paradigma;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Turns a selection of blocks into a class method: the selected blocks become the body of a new
 * method of a new class defined in this document, and a custom instance block takes their place in
 * the enclosing method. Links crossing the selection become calls to that method, with one named
 * output per distinct block the selection leads out to.
 */
final class Grouper {
    private Grouper() {}

    static BlockDef group(FlowCanvas c, Collection<Block> selected, String name) {
        // Duplicates are dropped while the caller's order is kept.
        Set<Block> sel = new LinkedHashSet<>(selected);
        if (sel.isEmpty()) throw new FlowException("nothing selected");
        for (Block b : sel) {
            switch (b.type) {
                case START, END, ENTER, EXIT -> throw new FlowException(b.type.title + " blocks can't be moved into a class");
            }
        }

        // Partition the links into those entering, leaving and staying inside the selection.
        List<FlowCanvas.Link> incoming = new ArrayList<>();
        List<FlowCanvas.Link> outgoing = new ArrayList<>();
        List<FlowCanvas.Link> internal = new ArrayList<>();
        Set<Block> entries = new LinkedHashSet<>();
        // Links touching no selected block are ignored. The last branch is the one where both ends
        // are selected.
        for (FlowCanvas.Link l : c.links()) {
            boolean fromIn = sel.contains(l.from());
            boolean toIn = sel.contains(l.to());
            if (!fromIn && toIn) {
                incoming.add(l);
                entries.add(l.to());
            } else if (fromIn && !toIn) {
                outgoing.add(l);
            } else if (fromIn) {
                internal.add(l);
            }
        }
        // Several links into the same block are fine; only distinct entry blocks count.
        if (entries.size() > 1) {
            throw new FlowException("the selection is entered at " + entries.size()
                    + " different blocks; a method can only have one entry point");
        }
        // No external entry: start at the topmost block (ties broken leftward).
        Block entry = entries.isEmpty()
                ? sel.stream().min(Comparator.comparingInt(Block::modelY).thenComparingInt(Block::modelX)).orElseThrow()
                : entries.iterator().next();

        // One exit per distinct target outside the selection, ordered left to right.
        List<Block> targets = outgoing.stream().map(FlowCanvas.Link::to).distinct()
                .sorted(Comparator.comparingInt(Block::modelX)).toList();
        Map<Block, String> exitName = new LinkedHashMap<>();
        Set<String> used = new LinkedHashSet<>();
        for (Block t : targets) {
            // A single target is always "next". Otherwise names repeat with a suffix from 2, for
            // example out, out2, out3.
            String base = targets.size() == 1 ? "next" : suggestName(outgoing, t);
            String n = base;
            for (int i = 2; used.contains(n); i++) n = base + i;
            used.add(n);
            exitName.put(t, n);
        }

        int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, maxBottom = 0;
        for (Block b : sel) {
            minX = Math.min(minX, b.modelX());
            minY = Math.min(minY, b.modelY());
        }

        // Build the method, remembering where every copied block landed.
        BlockDef def = c.lib.create(name);
        Method method = def.methods.get(0);
        FlowCanvas body = method.body;
        // The fresh method's own exit blocks are dropped, and exits are rebuilt per target below.
        for (Block b : List.copyOf(body.getBlocks())) if (b.type == BlockType.EXIT) body.removeBlock(b);
        Map<Block, Block> copy = new HashMap<>();
        for (Block b : sel) {
            // The selection is shifted so its top-left lands at (60, 120), leaving room for the
            // enter block at y 20. For example, (300, 500) with minimum (200, 400) lands at (160,
            // 220).
            Block nb = body.addBlock(b.type, b.getCode(), b.def, b.modelX() - minX + 60, b.modelY() - minY + 120);
            if (b.def != null) nb.setCall(b.methodName(), b.objectName());
            copy.put(b, nb);
            maxBottom = Math.max(maxBottom, nb.modelY() + nb.modelBounds().height);
        }
        Block enter = method.enter();
        enter.place(copy.get(entry).modelX(), 20);
        body.connect(enter, 0, copy.get(entry));
        for (FlowCanvas.Link l : internal) body.connect(copy.get(l.from()), l.port(), copy.get(l.to()));
        Map<Block, Block> exitBlock = new HashMap<>();
        int x = 40;
        for (Block t : targets) {
            // Exits sit in a row 230 apart, 60 below the lowest copied block.
            exitBlock.put(t, body.addBlock(BlockType.EXIT, exitName.get(t), null, x, maxBottom + 60));
            x += 230;
        }
        // A selection leading nowhere still gets one exit named "next".
        if (targets.isEmpty()) body.addBlock(BlockType.EXIT, "next", null, 40, maxBottom + 60);
        // Several links to the same target all share that target's single exit.
        for (FlowCanvas.Link l : outgoing) body.connect(copy.get(l.from()), l.port(), exitBlock.get(l.to()));

        // This runs before the instance block is created and its ports are looked up by exit name.
        c.lib.sync();

        // Replace the selection with a call to the new method at its top-left position and re-route.
        Block inst = c.addBlock(BlockType.CUSTOM, "", def, minX, minY);
        inst.setCall(method.name, "");
        for (FlowCanvas.Link l : incoming) c.connect(l.from(), l.port(), inst);
        // Exactly one link per target, however many links led there.
        for (Block t : targets) c.connect(inst, inst.portIndex(exitName.get(t)), t);
        // The originals are removed only after the rerouted links are made from the recorded
        // endpoints.
        for (Block b : sel) c.removeBlock(b);
        c.select(inst);
        c.lib.changed();
        return def;
    }

    /** A readable exit name from what sits behind the link: yes/no for if branches, out otherwise. */
    private static String suggestName(List<FlowCanvas.Link> outgoing, Block target) {
        for (FlowCanvas.Link l : outgoing) {
            if (l.to() == target && l.from().type == BlockType.IF) return l.port() == 0 ? "yes" : "no";
        }
        return "out";
    }
}
