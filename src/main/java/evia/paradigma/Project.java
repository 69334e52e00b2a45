package evia.paradigma;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.Normalizer;
import java.util.stream.Stream;

/**
 * A project: a folder holding a {@code .eviaproj} file, which names the main program, e.g.
 * {@code {"format": 1, "main": "blink.evia"}}. Without "main" the program is named like the
 * project file: Blink.eviaproj gives Blink.evia.
 */
final class Project {

    static final String EXT = ".eviaproj";

    final Path file;
    final String main;

    private Project(Path file, String main) {
        this.file = file;
        this.main = main;
    }

    /** The project whose file lies in {@code dir} (the first by name if there are several), or null. */
    static Project inFolder(Path dir) throws IOException {
        Path found;
        try (Stream<Path> s = Files.list(dir)) {
            found = s.filter(p -> p.getFileName().toString().endsWith(EXT) && Files.isRegularFile(p))
                    .sorted().findFirst().orElse(null);
        }
        return found == null ? null : load(found);
    }

    static Project load(Path file) throws IOException {
        String text = Files.readString(file, StandardCharsets.UTF_8);
        var root = Json.obj(parse(file, text));
        // A missing format reads as 0 and is rejected like a newer one.
        if (Json.num(root, "format", 0) != 1)
            throw new IOException(file + " is a newer format: update EVIA Paradigma");
        String base = file.getFileName().toString();
        base = base.substring(0, base.length() - (base.endsWith(EXT) ? EXT.length() : 0));
        return new Project(file, Json.str(root, "main", base + ".evia"));
    }

    private static Object parse(Path file, String text) throws IOException {
        try {
            return Json.parse(text);
        } catch (IllegalArgumentException e) {
            throw new IOException(file + " is not a readable project file: " + e.getMessage());
        }
    }

    /** The main program, resolved against the project folder. */
    Path mainProgram() {
        return file.toAbsolutePath().getParent().resolve(main);
    }

    /**
     * A name fit for a folder and a GitHub repository: accents dropped, every run of other
     * characters than letters, digits, '.', '_' and '-' turned into one '-'. "Mi Semáforo!" gives
     * "Mi-Semaforo"; a name with nothing left gives "program".
     */
    static String safeName(String name) {
        String s = Normalizer.normalize(name, Normalizer.Form.NFD).replaceAll("\\p{M}+", "");
        s = s.replaceAll("[^A-Za-z0-9._-]+", "-").replaceAll("^[-.]+|[-.]+$", "");
        return s.isEmpty() ? "program" : s;
    }

    /** Where new projects go: "EVIA Paradigma" in the user's Documents folder, or in the home folder. */
    static Path defaultParent() {
        Path home = Path.of(System.getProperty("user.home"));
        Path docs = home.resolve("Documents");
        return (Files.isDirectory(docs) ? docs : home).resolve("EVIA Paradigma");
    }
}
