package evia.paradigma;

import java.util.Comparator;
import java.util.List;

/**
 * A method of a user class: its name, its parameters and the canvas that holds its body, which
 * runs from its Enter block to one of its Exit blocks.
 */
final class Method {

    final BlockDef cls;
    String name;
    List<String> params;
    final FlowCanvas body;

    /** An empty method; the library adds the Enter and Exit blocks of a new one. */
    Method(Library lib, BlockDef cls, String name, List<String> params) {
        this.cls = cls;
        this.name = name;
        this.params = List.copyOf(params);
        this.body = new FlowCanvas(lib, this);
    }

    boolean isConstructor() {
        return BlockDef.CONSTRUCTOR.equals(name);
    }

    /** Name and parameters, e.g. {@code run(a, b)}. */
    String signature() {
        return name + "(" + String.join(", ", params) + ")";
    }

    /** Class and method name, e.g. {@code Gauge.run}. */
    String qualified() {
        return cls.name + "." + name;
    }

    /** The first Enter block of the body, or null. */
    Block enter() {
        for (Block b : body.getBlocks()) {
            if (b.type == BlockType.ENTER) return b;
        }
        return null;
    }

    /**
     * The distinct names of the Exit blocks, left to right as they sit in the body (then top to
     * bottom, then by id); blank names are left out. Each is an output port of the blocks that
     * call this method. The list is a new one on every call, since Block.syncPorts compares it
     * with the copy it keeps.
     */
    List<String> exitNames() {
        return body.getBlocks().stream()
                .filter(b -> b.type == BlockType.EXIT)
                .sorted(Comparator.comparingInt(Block::modelX).thenComparingInt(Block::modelY)
                        .thenComparingInt(b -> b.id))
                .map(b -> b.getCode().trim())
                .filter(s -> !s.isEmpty())
                .distinct()
                .toList();
    }
}
