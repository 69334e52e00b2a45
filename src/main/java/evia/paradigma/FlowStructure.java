package evia.paradigma;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The structured form of one graph (main or a method) for the code generator's structured flow,
 * the same for every language: For, While and Do-While blocks become loops around their body, an
 * If block or a class call with several exits becomes a choice whose arms meet again at the block
 * that follows both (the immediate post-dominator), and every other block a statement.
 *
 * <p>A wire into a loop block means what the interpreter makes of it: from the loop itself or a
 * block of its {@code loopBody} it is a next pass (continue), from anywhere else a first arrival
 * (the loop statement). Where the wiring does not fit these shapes (a cycle without a loop block, a
 * jump into another branch's middle, a block reached from two places that are not a join) the
 * wire becomes a {@link Jump} of kind GOTO to a label; C, C++ and the board languages write it as
 * a goto, the other languages write the whole graph in the goto flow instead ({@link #fits}).
 * Every block is written once, except End and Exit blocks, which hold no statement of their own
 * and are written wherever a wire reaches them.
 */
final class FlowStructure {

    /** A piece of structured code. */
    sealed interface Node permits Stmt, Cond, Loop, Jump, End {}

    /** A block that goes on along its only wire: its statement (Start and Enter have none). */
    record Stmt(Block b) implements Node {}

    /**
     * An If block (arms then, else) or a class call with several exits (one arm per exit, in port
     * order). {@code escapes}: an arm breaks out of the innermost enclosing loop, which a C switch
     * would catch.
     */
    record Cond(Block b, List<List<Node>> arms, boolean escapes) implements Node {}

    /**
     * A For, While or Do-While block with the body it repeats. {@code next}: every wire into it is a
     * next pass, so a For starts with its step and a Do-While with its test.
     */
    record Loop(Block b, List<Node> body, boolean next) implements Node {}

    enum Kind { BREAK, CONTINUE, GOTO }

    /**
     * A jump. BREAK and CONTINUE name their loop, {@code depth} the number of loops between (0:
     * the innermost), {@code overSwitch} whether a class call's switch lies between. GOTO names
     * the block and whether the wire is a next pass ({@code next}: the loop's L&lt;id&gt;_next label).
     */
    record Jump(Kind kind, Block target, int depth, boolean overSwitch, boolean next) implements Node {}

    /** The end of a path: an End or Exit block ({@code port} -1), or the unconnected wire {@code port} of {@code b}. */
    record End(Block b, int port) implements Node {}

    /** The structured code of the graph. */
    final List<Node> body = new ArrayList<>();
    /** Blocks a GOTO or a C jump out of several loops lands on (L&lt;id&gt;), loops whose next pass one lands on (L&lt;id&gt;_next). */
    final Set<Block> labels = new HashSet<>(), nextLabels = new HashSet<>();
    /** Loops that a break or continue names because it leaves more than the innermost loop, or a switch (Java, Kotlin). */
    final Set<Block> named = new HashSet<>();
    private boolean gotos, deep;

    private final Map<Block, Set<Block>> interior = new HashMap<>();
    /** For and Do-While blocks that no wire reaches as a first arrival. */
    private final Set<Block> entersNext = new HashSet<>();
    /** The block after each loop, where a break lands. */
    private final Map<Block, Block> follow = new HashMap<>();
    private final Map<Block, Block> join = new HashMap<>();
    private final Set<Block> done = new HashSet<>();
    private final Set<Block> waiting = new LinkedHashSet<>();

    /** Where a sequence ends by falling through: at {@code b}, reached as a next pass or not. */
    private record Stop(Block b, boolean next) {}

    /** An enclosing loop (with the block after it) or, with loop null, a class call's switch. */
    private record Frame(Block loop, Block follow, boolean followNext, Frame outer, boolean[] escapes) {}

    /** Analyses the graph from {@code entry}; {@code blocks} are the blocks reachable from it. */
    FlowStructure(Block entry, List<Block> blocks) {
        for (Block b : blocks) if (b.type.isLoop()) {
            Set<Block> in = interior(entry, b, blocks);
            Block after = follow(b, blocks);
            // a loop that never ends by its test: what follows its exit comes after it
            if (after != null && in.contains(after)) in.removeAll(reach(after, b));
            interior.put(b, in);
            follow.put(b, after);
            if (b.type != BlockType.WHILE) entersNext.add(b);
        }
        for (Block p : blocks) for (Block n : p.next) if (n != null && !next(p, n)) entersNext.remove(n);
        joins(blocks);
        done.add(entry);
        body.add(new Stmt(entry));
        seq(body, entry, 0, null, null);
        // Blocks only a goto reaches are written after the rest, each under its label.
        while (!waiting.isEmpty()) {
            Block b = waiting.iterator().next();
            waiting.remove(b);
            if (done.contains(b)) continue;
            inline(body, b, null, null);
        }
    }

    /**
     * Whether the graph fits without goto; a language without labelled break and continue
     * ({@code labelled} false) also needs every break and continue to leave only the innermost loop.
     */
    boolean fits(boolean labelled) { return !gotos && (labelled || !deep); }

    /** Whether a wire from {@code p} into {@code n} is a next pass of loop {@code n} (the interpreter's rule). */
    static boolean next(Block p, Block n) {
        return n != null && n.type.isLoop() && (p == n || n.loopBody.contains(p));
    }

    /** Whether loop {@code l}'s test never fails: no condition, or a constant that is not 0. */
    static boolean forever(Block l) {
        Expr e = l.compiled().expr();
        return e == null || e instanceof Expr.Num n && n.value() != 0;
    }

    /**
     * The block after loop {@code l}: its done wire, or for a loop that never ends by its test
     * and has no done wire, the one block that its body leaves to (besides End and Exit), if any.
     */
    private static Block follow(Block l, List<Block> blocks) {
        if (l.next[1] != null || !forever(l)) return l.next[1];
        // the body blocks that lead back to the loop
        Set<Block> back = new HashSet<>(Set.of(l));
        for (boolean changed = true; changed; ) {
            changed = false;
            for (Block b : blocks)
                if (!back.contains(b) && l.loopBody.contains(b))
                    for (Block n : b.next) if (back.contains(n)) { back.add(b); changed = true; break; }
        }
        Block x = null;
        for (Block p : back)
            for (Block n : p == l ? new Block[0] : p.next)
                if (n != null && !back.contains(n) && n.type != BlockType.END && n.type != BlockType.EXIT) {
                    if (x != null && x != n || !same(n, next(p, n), next(l, n))) return null;
                    x = n;
                }
        return x;
    }

    /** The blocks reachable from {@code from} without passing {@code stop}. */
    private static Set<Block> reach(Block from, Block stop) {
        Set<Block> seen = new HashSet<>();
        Deque<Block> todo = new ArrayDeque<>(List.of(from));
        while (!todo.isEmpty()) {
            Block b = todo.pop();
            if (b == stop || !seen.add(b)) continue;
            for (Block n : b.next) if (n != null) todo.push(n);
        }
        return seen;
    }

    /** The blocks of loop {@code l}'s body that nothing but its body wire reaches: they are written inside the loop. */
    private static Set<Block> interior(Block entry, Block l, List<Block> blocks) {
        Set<Block> outside = new HashSet<>();
        Deque<Block> todo = new ArrayDeque<>(List.of(entry));
        while (!todo.isEmpty()) {
            Block b = todo.pop();
            if (!outside.add(b)) continue;
            for (int i = 0; i < b.next.length; i++)
                if (b.next[i] != null && !(b == l && i == 0)) todo.push(b.next[i]);
        }
        Set<Block> in = new HashSet<>();
        for (Block b : blocks) if (l.loopBody.contains(b) && !outside.contains(b)) in.add(b);
        return in;
    }

    /**
     * The join of every If and multi-exit call: its immediate post-dominator over the wires that
     * are not next passes, where End, Exit, unconnected wires and next passes lead to one sink.
     */
    private void joins(List<Block> blocks) {
        int n = blocks.size(), sink = n;
        Map<Block, Integer> index = new HashMap<>();
        for (int i = 0; i < n; i++) index.put(blocks.get(i), i);
        int[][] succ = new int[n][];
        for (int i = 0; i < n; i++) {
            Block b = blocks.get(i);
            boolean end = b.type == BlockType.END || b.type == BlockType.EXIT;
            succ[i] = new int[end ? 1 : b.next.length];
            for (int k = 0; k < succ[i].length; k++) {
                Block t = end ? null : b.next[k];
                succ[i][k] = t == null || next(b, t) || !index.containsKey(t) ? sink : index.get(t);
            }
        }
        BitSet[] pdom = new BitSet[n + 1];
        for (int i = 0; i < n; i++) { pdom[i] = new BitSet(); pdom[i].set(0, n + 1); }
        pdom[sink] = new BitSet();
        pdom[sink].set(sink);
        for (boolean changed = true; changed; ) {
            changed = false;
            for (int i = n - 1; i >= 0; i--) {
                BitSet s = new BitSet();
                s.set(0, n + 1);
                for (int k : succ[i]) s.and(pdom[k]);
                s.set(i);
                if (!s.equals(pdom[i])) { pdom[i] = s; changed = true; }
            }
        }
        // A block on a cycle that never reaches the sink has no join.
        BitSet ends = new BitSet();
        ends.set(sink);
        for (boolean changed = true; changed; ) {
            changed = false;
            for (int i = 0; i < n; i++)
                if (!ends.get(i)) for (int k : succ[i]) if (ends.get(k)) { ends.set(i); changed = true; break; }
        }
        for (int i = 0; i < n; i++) {
            Block b = blocks.get(i);
            if (b.next.length < 2 || b.type.isLoop() || !ends.get(i)) continue;
            // The immediate post-dominator is the strict one that all the others post-dominate.
            BitSet strict = (BitSet) pdom[i].clone();
            strict.clear(i);
            for (int d = strict.nextSetBit(0); d >= 0 && d < n; d = strict.nextSetBit(d + 1))
                if (pdom[d].equals(strict)) { join.put(b, blocks.get(d)); break; }
        }
    }

    /** Writes the wire ({@code p}, {@code port}) and what follows it into {@code out}, until the sequence ends. */
    private void seq(List<Node> out, Block p, int port, Stop stop, Frame f) {
        Node j = wire(p, p.next[port], port, stop, f);
        if (j == FALL) return;
        if (j != null) out.add(j);
        else inline(out, p.next[port], stop, f);
    }

    /** Writes block {@code n} here and goes on after it. */
    private void inline(List<Node> out, Block n, Stop stop, Frame f) {
        while (true) {
            done.add(n);
            Block from = n;
            Block to;
            int port = 0;
            if (n.type.isLoop()) {
                List<Node> body = new ArrayList<>();
                Block after = follow.get(n);
                if (n.next[0] != null)
                    seq(body, n, 0, new Stop(n, true), new Frame(n, after, next(n, after), f, null));
                trim(body, n);
                out.add(new Loop(n, body, entersNext.contains(n)));
                port = 1;
                to = after;
            } else if (n.next.length > 1) {
                Block m = join.get(n);
                if (m != null && !(m.type == BlockType.END || m.type == BlockType.EXIT)
                        && (done.contains(m) || !inside(m, f))) m = null;
                Stop s = m != null ? new Stop(m, next(n, m)) : stop;
                // A class call's exits become a switch, which catches a plain break in C and Java.
                boolean[] escapes = {false};
                Frame af = n.type == BlockType.IF ? f : new Frame(null, null, false, f, escapes);
                List<List<Node>> arms = new ArrayList<>();
                for (int i = 0; i < n.next.length; i++) {
                    List<Node> arm = new ArrayList<>();
                    seq(arm, n, i, s, af);
                    arms.add(arm);
                }
                out.add(new Cond(n, arms, escapes[0]));
                if (m == null) return;
                to = m;
            } else {
                out.add(new Stmt(n));
                to = n.next[0];
            }
            Node j = wire(from, to, port, stop, f);
            if (j == FALL) return;
            if (j != null) { out.add(j); return; }
            n = to;
        }
    }

    /** Marks "fall through to the stop": nothing to write. */
    private static final Node FALL = new End(null, -2);

    /**
     * What the wire from {@code p} (port {@code port}) to {@code n} becomes here: FALL, a jump or
     * an end, or null when {@code n} is written right here.
     */
    private Node wire(Block p, Block n, int port, Stop stop, Frame f) {
        if (n == null) return new End(p, port);
        boolean next = next(p, n);
        if (stop != null && n == stop.b() && same(n, next, stop.next())) return FALL;
        if (n.type == BlockType.END || n.type == BlockType.EXIT) return new End(n, -1);
        int depth = 0;
        boolean overSwitch = false;
        for (Frame x = f; x != null; x = x.outer()) {
            if (x.loop() == null) { overSwitch = true; continue; }
            if (n == x.loop() && next) return jump(Kind.CONTINUE, x.loop(), depth, overSwitch, f);
            if (n == x.follow() && same(n, next, x.followNext())) {
                if (depth > 0) (x.followNext() ? nextLabels : labels).add(n);
                return jump(Kind.BREAK, x.loop(), depth, overSwitch, f);
            }
            depth++;
        }
        // A next pass into a loop written elsewhere, or into a For or Do-While that first
        // arrivals also reach, lands on its L<id>_next.
        if (done.contains(n) || !inside(n, f) || next && n.type != BlockType.WHILE && !entersNext.contains(n)) {
            gotos = true;
            (next ? nextLabels : labels).add(n);
            if (!done.contains(n)) waiting.add(n);
            return new Jump(Kind.GOTO, n, 0, false, next);
        }
        return null;
    }

    /** Whether arriving at {@code n} as a next pass or not ({@code a}, {@code b}) does the same: always for a While, which tests either way. */
    private static boolean same(Block n, boolean a, boolean b) { return a == b || n.type == BlockType.WHILE; }

    private Node jump(Kind k, Block loop, int depth, boolean overSwitch, Frame f) {
        if (depth > 0) {
            deep = true;
            if (k == Kind.CONTINUE) nextLabels.add(loop);
        }
        if (depth > 0 || overSwitch) named.add(loop);
        // A plain break out of a switch: the switches it crosses must not catch it.
        if (k == Kind.BREAK && depth == 0)
            for (Frame x = f; x != null && x.loop() == null; x = x.outer()) x.escapes()[0] = true;
        return new Jump(k, loop, depth, overSwitch, false);
    }

    /** Whether {@code n} may be written inside the innermost enclosing loop (anywhere at the top). */
    private boolean inside(Block n, Frame f) {
        for (Frame x = f; x != null; x = x.outer()) if (x.loop() != null) return interior.get(x.loop()).contains(n);
        return true;
    }

    /** Whether the end of {@code ns} is never reached: it ends in a jump or an end (in every arm). */
    static boolean ends(List<Node> ns) {
        if (ns.isEmpty()) return false;
        return switch (ns.get(ns.size() - 1)) {
            case Jump j -> true;
            case End e -> true;
            case Cond c -> c.arms().stream().allMatch(FlowStructure::ends);
            case Loop l -> forever(l.b()) && !breaks(l.body(), l.b());
            case Stmt s -> false;
        };
    }

    /** Whether a break in {@code ns} leaves {@code loop}. */
    private static boolean breaks(List<Node> ns, Block loop) {
        for (Node n : ns)
            if (n instanceof Jump j && j.kind() == Kind.BREAK && j.target() == loop
                    || n instanceof Cond c && c.arms().stream().anyMatch(a -> breaks(a, loop))
                    || n instanceof Loop l && breaks(l.body(), loop)) return true;
        return false;
    }

    /** Drops the continue that ends a loop body anyway. */
    private static void trim(List<Node> body, Block loop) {
        if (body.isEmpty()) return;
        Node last = body.get(body.size() - 1);
        if (last instanceof Jump j && j.kind() == Kind.CONTINUE && j.target() == loop && j.depth() == 0)
            body.remove(body.size() - 1);
        else if (last instanceof Cond c)
            for (List<Node> arm : c.arms()) trim(arm, loop);
    }
}
