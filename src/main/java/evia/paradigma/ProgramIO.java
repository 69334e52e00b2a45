/*
 * Converts between a Library's classes and main canvas and a JSON text file. Loading reads and
 * checks the whole file into the private records first, and only then clears and rebuilds the
 * library, so the checks made while reading throw before the library is touched. Class ids are
 * gathered before any method body or the main canvas is read, so a block may refer to any class in
 * the file. Rebuilding keeps a fixed order of classes and methods, then the blocks of every
 * canvas, a library sync, and then the links. Saving walks the same structure into
 * insertion-ordered maps for Json.write.
 */
package evia.paradigma;

import java.awt.Color;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Reads and writes programs ({@code .evia} files): JSON with a "format" number, the classes in
 * order (id, name, color, module, fields, methods with their bodies) and the main canvas. A canvas
 * holds its blocks in order and its links; a link from a class block keeps the exit name, since
 * its port number follows the method's exits.
 */
final class ProgramIO {
    private ProgramIO() {}

    /**
     * Written by save and the only number load accepts; a missing or zero format counts as
     * unreadable, any other number as newer.
     */
    static final int FORMAT = 1;

    // ---- what a file holds, read and checked before the library is touched

    private record BlockRec(int id, BlockType type, String code, int defId,
                            int x, int y, String method, String object) {}
    /**
     * The port is what a plain block's link is rebuilt from; a class block's link uses the exit
     * name instead, which is null for plain blocks.
     */
    private record LinkRec(int from, int port, String exit, int to) {}
    private record CanvasRec(List<BlockRec> blocks, List<LinkRec> links) {}
    private record MethodRec(String name, List<String> params, CanvasRec body) {}
    /**
     * The methods list starts empty and is filled in the second pass of load, once every class id
     * is known.
     */
    private record ClassRec(int id, String name, Color color, String module,
                            List<BlockDef.Field> fields, List<MethodRec> methods) {}

    /**
     * Replaces the library's classes and main program with the program in {@code file}. A file
     * that is not a readable program gives an IOException and leaves the library as it was.
     */
    static void load(Library lib, Path file) throws IOException {
        String text = Files.readString(file, StandardCharsets.UTF_8);
        List<ClassRec> classes = new ArrayList<>();
        CanvasRec main;
        try {
            Map<String, Object> root = Json.obj(Json.parse(text));
            // Json.num defaults to 0, so a file without "format" falls into the first check below.
            long format = Json.num(root, "format", 0);
            if (format == 0) throw new IllegalArgumentException("no format number");
            // This IOException is not an IllegalArgumentException, so it leaves the try as it is
            // instead of becoming the "not readable" message.
            if (format != FORMAT) throw new IOException(file + " is a newer format: update EVIA Paradigma");
            Map<Integer, ClassRec> ids = new HashMap<>();
            List<Object> saved = Json.list(root.get("classes"));
            for (Object o : saved) {
                var c = Json.obj(o);
                List<BlockDef.Field> fields = new ArrayList<>();
                for (Object f : Json.list(c.get("fields"))) {
                    var fm = Json.obj(f);
                    fields.add(new BlockDef.Field(text(fm, "name"), Json.str(fm, "init", "")));
                }
                // A missing color becomes grey; a malformed one makes Color.decode throw
                // NumberFormatException, an IllegalArgumentException, so it is reported as
                // unreadable.
                ClassRec r = new ClassRec(num(c, "id"), text(c, "name"),
                        Color.decode(Json.str(c, "color", "#a0a0a0")), Json.str(c, "module", null),
                        fields, new ArrayList<>());
                ids.put(r.id(), r);
                classes.add(r);
            }
            // Bodies are read once every class id is known, since a method may call any class.
            for (int i = 0; i < classes.size(); i++) {
                // saved and classes were filled in the same order, so index i pairs a saved class
                // object with its record.
                for (Object o : Json.list(Json.obj(saved.get(i)).get("methods"))) {
                    var m = Json.obj(o);
                    List<String> params = new ArrayList<>();
                    for (Object p : Json.list(m.get("params"))) params.add(String.valueOf(p));
                    classes.get(i).methods().add(new MethodRec(text(m, "name"), params, canvas(m, ids)));
                }
            }
            main = canvas(Json.obj(root.get("main")), ids);
        } catch (IllegalArgumentException e) {
            // Every IllegalArgumentException from the Json helpers, num, text and the checks in
            // canvas ends here as one IOException naming the file.
            throw new IOException(file + " is not a readable EVIA Paradigma program: " + e.getMessage());
        }
        // Reached only when the whole file has been read and checked.
        build(lib, classes, main);
    }

    private static CanvasRec canvas(Map<String, Object> c, Map<Integer, ClassRec> classes) {
        List<BlockRec> blocks = new ArrayList<>();
        Set<Integer> ids = new HashSet<>();
        for (Object o : Json.list(c.get("blocks"))) {
            var b = Json.obj(o);
            int id = num(b, "id");
            ids.add(id);
            String t = text(b, "type");
            BlockType type;
            try {
                type = BlockType.valueOf(t);
            } catch (IllegalArgumentException e) {
                throw new IllegalArgumentException("block " + id + " has an unknown type " + t);
            }
            // With "class" absent this is 0, so the checks below use containsKey to tell a missing
            // key from a class whose id is 0.
            int defId = (int) Json.num(b, "class", 0);
            if (b.containsKey("class") && !classes.containsKey(defId))
                throw new IllegalArgumentException("block " + id + " calls an unknown class " + defId);
            if (type == BlockType.CUSTOM && !b.containsKey("class"))
                throw new IllegalArgumentException("block " + id + " calls no class");
            // A block that names no class gets defId -1, which has no entry in the defs map that
            // build fills.
            blocks.add(new BlockRec(id, type, Json.str(b, "code", null), b.containsKey("class") ? defId : -1,
                    num(b, "x"), num(b, "y"), Json.str(b, "method", null), Json.str(b, "object", "")));
        }
        List<LinkRec> links = new ArrayList<>();
        for (Object o : Json.list(c.get("links"))) {
            var l = Json.obj(o);
            // A missing port reads as 0.
            LinkRec r = new LinkRec(num(l, "from"), (int) Json.num(l, "port", 0), Json.str(l, "exit", null), num(l, "to"));
            // Both ends must be blocks of this same canvas, e.g. a link to block 9 of another
            // method's body fails here.
            if (!ids.contains(r.from()) || !ids.contains(r.to()))
                throw new IllegalArgumentException("a link joins block " + r.from() + " to block "
                        + r.to() + ", which are not both there");
            links.add(r);
        }
        return new CanvasRec(blocks, links);
    }

    /** A whole number that must be there. */
    private static int num(Map<String, Object> m, String key) {
        // Missing keys, strings and other non-numbers all throw; intValue drops a fraction, so
        // 12.7 reads as 12.
        if (!(m.get(key) instanceof Number n)) throw new IllegalArgumentException("missing number \"" + key + "\"");
        return n.intValue();
    }

    /** A string that must be there. */
    private static String text(Map<String, Object> m, String key) {
        String s = Json.str(m, key, null);
        if (s == null) throw new IllegalArgumentException("missing text \"" + key + "\"");
        return s;
    }

    /**
     * Classes and all their methods come first, then the blocks of every canvas, then a sync so
     * every class block has its ports, and only then the links, whose ports a class block finds
     * by exit name.
     */
    private static void build(Library lib, List<ClassRec> classes, CanvasRec main) {
        // Safe to clear now, since the records hold everything the file gave.
        lib.clear();
        Map<Integer, BlockDef> defs = new HashMap<>();
        List<FlowCanvas> canvases = new ArrayList<>();
        List<CanvasRec> recs = new ArrayList<>();
        for (ClassRec c : classes) {
            BlockDef d = lib.define(c.id(), c.name(), c.color());
            d.module = c.module();
            d.fields.addAll(c.fields());
            for (MethodRec m : c.methods()) {
                // canvases and recs grow in step, each method body paired with its saved canvas;
                // the main canvas is added last.
                canvases.add(d.addMethod(m.name(), m.params()).body);
                recs.add(m.body());
            }
            defs.put(d.id, d);
        }
        canvases.add(lib.main);
        recs.add(main);
        List<Map<Integer, Block>> blocks = new ArrayList<>();
        for (int i = 0; i < canvases.size(); i++) {
            Map<Integer, Block> byId = new HashMap<>();
            for (BlockRec b : recs.get(i).blocks()) {
                // A plain block's defId of -1 finds no entry in defs, so it gets a null def.
                Block nb = canvases.get(i).addBlock(b.id(), b.type(), b.code(), defs.get(b.defId()), b.x(), b.y());
                if (nb.def != null) nb.setCall(b.method(), b.object());
                byId.put(b.id(), nb);
            }
            blocks.add(byId);
        }
        // Class blocks only get their ports from their methods' exits here, so links cannot be
        // made before this.
        lib.sync();
        for (int i = 0; i < canvases.size(); i++) {
            for (LinkRec l : recs.get(i).links()) {
                Block from = blocks.get(i).get(l.from());
                // A class block's port is looked up by the saved exit name, so the link follows
                // its exit even if the method's exits have been reordered since saving; plain
                // blocks keep the saved number.
                int port = from.def != null ? from.portIndex(l.exit()) : l.port();
                // An exit that no longer exists, or a port the block lacks, drops the link.
                if (port >= 0 && port < from.next.length) canvases.get(i).connect(from, port, blocks.get(i).get(l.to()));
            }
        }
        // One change notice once the whole program is in place.
        lib.changed();
    }

    static void save(Library lib, Path file) throws IOException {
        Map<String, Object> root = new LinkedHashMap<>();
        root.put("format", FORMAT);
        List<Object> classes = new ArrayList<>();
        for (BlockDef d : lib.defs()) {
            Map<String, Object> c = new LinkedHashMap<>();
            c.put("id", d.id);
            c.put("name", d.name);
            // Six hex digits of red, green and blue with alpha dropped; grey 160,160,160 gives
            // "#a0a0a0", the same text load uses when the color is missing.
            c.put("color", String.format("#%06x", d.color.getRGB() & 0xffffff));
            // Left out when null, which load reads back as null.
            if (d.module != null) c.put("module", d.module);
            List<Object> fields = new ArrayList<>();
            for (BlockDef.Field f : d.fields) {
                Map<String, Object> fm = new LinkedHashMap<>();
                fm.put("name", f.name());
                fm.put("init", f.init());
                fields.add(fm);
            }
            c.put("fields", fields);
            List<Object> methods = new ArrayList<>();
            for (Method m : d.methods) {
                Map<String, Object> mm = new LinkedHashMap<>();
                mm.put("name", m.name);
                mm.put("params", m.params);
                // The body's "blocks" and "links" sit beside name and params in the method object,
                // which is where load's canvas call reads them.
                mm.putAll(canvas(m.body));
                methods.add(mm);
            }
            c.put("methods", methods);
            classes.add(c);
        }
        root.put("classes", classes);
        root.put("main", canvas(lib.main));
        // The file is written only after the whole map is built.
        Files.writeString(file, Json.write(root), StandardCharsets.UTF_8);
    }

    private static Map<String, Object> canvas(FlowCanvas c) {
        List<Object> blocks = new ArrayList<>();
        for (Block b : c.getBlocks()) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("id", b.id);
            m.put("type", b.type.name());
            // A null code would come back from load as null, since load reads "code" with a null
            // default.
            m.put("code", b.getCode());
            m.put("x", b.modelX());
            m.put("y", b.modelY());
            if (b.def != null) {
                m.put("class", b.def.id);
                // The method and object keys are left out when null or empty, matching load's
                // defaults of null and "".
                if (b.methodName() != null) m.put("method", b.methodName());
                if (!b.objectName().isEmpty()) m.put("object", b.objectName());
            }
            blocks.add(m);
        }
        List<Object> links = new ArrayList<>();
        for (FlowCanvas.Link l : c.links()) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("from", l.from().id);
            m.put("port", l.port());
            // The exit name is saved beside the port for class blocks, since load finds their port
            // by this name.
            if (l.from().def != null) m.put("exit", l.from().portName(l.port()));
            m.put("to", l.to().id);
            links.add(m);
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("blocks", blocks);
        out.put("links", links);
        return out;
    }

    /**
     * The example: Start, a greeting, a For loop whose body tells odd from even numbers with an
     * If/Else and wires back into the loop, a closing line and End.
     */
    static void loadExample(Library lib) {
        // Unlike load this starts from the cleared library at once; it reads no input that could
        // fail.
        lib.clear();
        FlowCanvas c = lib.main;
        Block start = c.addBlock(BlockType.START, 200, 20);
        Block hello = c.addBlock(BlockType.PRINT, "\"Hello from EVIA Paradigma\"", null, 200, 120);
        Block loop = c.addBlock(BlockType.FOR, "i = 1; i <= 5; i = i + 1", null, 200, 220);
        Block test = c.addBlock(BlockType.IF, "i % 2 == 0", null, 200, 320);
        Block even = c.addBlock(BlockType.PRINT, "i + \" is even\"", null, 60, 420);
        Block odd = c.addBlock(BlockType.PRINT, "i + \" is odd\"", null, 340, 420);
        Block done = c.addBlock(BlockType.PRINT, "\"Done\"", null, 520, 320);
        Block end = c.addBlock(BlockType.END, 520, 420);
        c.connect(start, 0, hello);
        c.connect(hello, 0, loop);
        c.connect(loop, 0, test);
        // The For block's port 0 leads into the body and port 1 to the closing line.
        c.connect(loop, 1, done);
        // The IF block's port 0 goes to the "even" print, port 1 to the "odd" one; for i = 2 the
        // test i % 2 == 0 holds.
        c.connect(test, 0, even);
        c.connect(test, 1, odd);
        // Both branches wire back to the For block, closing the loop so each pass returns to its
        // test.
        c.connect(even, 0, loop);
        c.connect(odd, 0, loop);
        c.connect(done, 0, end);
    }
}
