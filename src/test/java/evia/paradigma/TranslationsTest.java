/*
 * Checks the localisation resources against the sources. Every English text given as literals to
 * Text.t in the main package, plus each BlockType title and hint, must have a Russian and an
 * Armenian line with the same format specifiers. Each of the three HTML guides must carry every
 * anchor named in HelpWindow's ANCHORS, and each tutorial in HelpWindow.TUTORIALS must be a PDF
 * resource. Texts and anchors are found by matching source text with regular expressions, not by
 * running that code.
 */
package evia.paradigma;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;

import org.junit.jupiter.api.Test;

/** The Russian and Armenian words, the three guides and the tutorial PDFs cover what the code asks for. */
class TranslationsTest {
    /**
     * Relative to the working directory, so the tests must run from the project root; Files.list
     * reads only this folder, not its subfolders.
     */
    private static final Path SRC = Path.of("src/main/java/evia/paradigma");
    private static final Pattern LITERAL = Pattern.compile("\"((?:\\\\.|[^\"\\\\])*)\"");
    /** Text.t( with one literal, or literals joined by +, as its first argument. */
    private static final Pattern CALL = Pattern.compile(
            "Text\\.t\\(\\s*(" + LITERAL + "(?:\\s*\\+\\s*" + LITERAL + ")*)\\s*[,)]");
    /**
     * One printf-style specifier such as %s, %,d, %1$s or %.2f; %% matches too, so a literal
     * percent must also survive translation.
     */
    private static final Pattern FORMAT = Pattern.compile("%[-#+ 0,(\\d.$]*[a-zA-Z%]");

    @Test
    void everyTextHasRussianAndArmenianWithTheSameFormats() throws IOException {
        Set<String> texts = new TreeSet<>();
        try (var files = Files.list(SRC)) {
            for (Path f : files.filter(p -> p.toString().endsWith(".java")).toList()) {
                // The whole file is matched at once, so a call spread over several lines is found;
                // a call whose first argument holds anything but literals, such as a variable, is
                // skipped.
                Matcher call = CALL.matcher(Files.readString(f));
                while (call.find()) {
                    StringBuilder text = new StringBuilder();
                    // Joins the parts of a + concatenation, so "Open " + "file" is looked up as
                    // Open file.
                    for (Matcher lit = LITERAL.matcher(call.group(1)); lit.find(); ) text.append(unescape(lit.group(1)));
                    texts.add(text.toString());
                }
            }
        }
        // The palette and Block.title() pass these through Text.t as well.
        for (BlockType t : BlockType.values()) {
            // These are fields passed to Text.t elsewhere, so the source scan cannot see them.
            texts.add(t.title);
            texts.add(t.hint);
        }
        // Guards against a pattern that matches almost nothing and would let the check pass with
        // nothing checked.
        assertTrue(texts.size() > 200, "the scan found only " + texts.size() + " texts");
        List<String> bad = new ArrayList<>();
        try {
            for (Text.Lang lang : List.of(Text.Lang.RU, Text.Lang.HY)) {
                // Text.use switches a global language, which is why finally puts English back for
                // later tests.
                Text.use(lang);
                for (String en : texts) {
                    String tr = Text.t(en);
                    // Text.t gives the English back when a line is missing, so a translation left
                    // identical to the English is reported as missing too.
                    if (tr.equals(en)) bad.add(lang.code + " has no line for: " + en);
                    else if (!formats(tr).equals(formats(en))) bad.add(lang.code + " changes the formats of: " + en);
                }
            }
        } finally {
            Text.use(Text.Lang.EN);
        }
        // Comparing with an empty list shows every problem at once in the failure message.
        assertEquals(List.of(), bad);
    }

    @Test
    void everyGuideHasEveryTopicAnchor() throws Exception {
        // The pattern stops at the first closing brace, so the ANCHORS initialiser must contain
        // none.
        Matcher m = Pattern.compile("ANCHORS = \\{([^}]*)}").matcher(Files.readString(SRC.resolve("HelpWindow.java")));
        assertTrue(m.find());
        List<String> anchors = new ArrayList<>();
        for (Matcher lit = LITERAL.matcher(m.group(1)); lit.find(); ) anchors.add(lit.group(1));
        for (String file : List.of("help/guide.html", "help/guide.ru.html", "help/guide.hy.html")) {
            // Read the way JEditorPane does, since scrollToReference only finds <a name="...">.
            HTMLEditorKit kit = new HTMLEditorKit();
            HTMLDocument doc = (HTMLDocument) kit.createDefaultDocument();
            try (InputStream in = Text.class.getResourceAsStream(file)) {
                assertNotNull(in, file);
                kit.read(new InputStreamReader(in, StandardCharsets.UTF_8), doc, 0);
            }
            List<Object> names = new ArrayList<>();
            // Links without a name add null to the list, which does no harm to containsAll.
            for (HTMLDocument.Iterator it = doc.getIterator(HTML.Tag.A); it.isValid(); it.next()) {
                names.add(it.getAttributes().getAttribute(HTML.Attribute.NAME));
            }
            assertTrue(names.containsAll(anchors), file + " has " + names + ", needs " + anchors);
        }
    }

    @Test
    void everyTutorialOfTheMenuIsInTheBuild() throws IOException {
        for (String[] t : HelpWindow.TUTORIALS) {
            // The resource openTutorial copies out; a missing one sends the menu item to the web instead.
            try (InputStream in = HelpWindow.class.getResourceAsStream("help/EVIA-Paradigma-Tutorial." + t[0] + ".pdf")) {
                assertNotNull(in, t[1]);
                assertEquals("%PDF-", new String(in.readNBytes(5), StandardCharsets.US_ASCII), t[1]);
            }
        }
    }

    /**
     * Specifiers are kept in order, so "%d of %s" and "%s: %d" differ and a translation must keep
     * the order as well.
     */
    private static List<String> formats(String s) {
        List<String> out = new ArrayList<>();
        for (Matcher f = FORMAT.matcher(s); f.find(); ) out.add(f.group());
        return out;
    }

    /**
     * Resolves backslash escapes of a literal's body: backslash-n and backslash-t become newline
     * and tab, and any other escaped character stands for itself, so an escaped quote gives a
     * quote.
     */
    private static String unescape(String s) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\') {
                c = s.charAt(++i);
                b.append(c == 'n' ? '\n' : c == 't' ? '\t' : c);
            } else {
                b.append(c);
            }
        }
        return b.toString();
    }
}
